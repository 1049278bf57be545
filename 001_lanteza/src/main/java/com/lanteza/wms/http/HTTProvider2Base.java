package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
		protected WMSProperties properties = new WMSProperties();

		class QuickFilter
		{
			public static final int FILTER_UNKNOWN = -1;
			public static final int FILTER_STARTSWITH = 1;
			public static final int FILTER_ENDSWITH = 2;
			public static final int FILTER_REGEX = 3;
			public static final int FILTER_MATCHALL = 4;

			private String			pattern 											= null;
			private String			value 												= null;
			private int 				matchType 										= FILTER_UNKNOWN;

			public QuickFilter(String matchPattern)
			{
				this.pattern = matchPattern;

				if (pattern.equals("*"))
					matchType = FILTER_MATCHALL;
				else if (pattern.startsWith("*"))
				{
					matchType = FILTER_ENDSWITH;
					value = this.pattern.substring(1);					
				}
				else if (pattern.endsWith("*"))
				{
					matchType = FILTER_STARTSWITH;
					value = this.pattern.substring(0, this.pattern.length() - 1);															
				}
				else
					WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(Base64.insert("LQRWzf|bhh|=Rpav:Dc~{r\\rpi{m:!Abjkis(akehak/dy{`4s\u007f{l|h!<", 934 / 189) + pattern);
			}

			final boolean matches(String value)
			{
				switch (matchType)
				{
					case FILTER_STARTSWITH:
						return value.startsWith(this.value);
					case FILTER_ENDSWITH:
						return value.endsWith(this.value);
					case FILTER_MATCHALL:
						return true;
				}

				return false;
			}
			final String stripMatch(String s)
			{
				switch (matchType)
				{
					case FILTER_STARTSWITH:
						return s.substring(this.value.length());
					case FILTER_ENDSWITH:
						return s.substring(0, s.length() - this.value.length());
				}
				return s;
			}
		}

		protected List<QuickFilter>	filters 									= new ArrayList<QuickFilter>();
		protected String 				requestFilters	= "*";

		protected IAuthenticate authenticateHandler = null;
		protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
		protected String authenticationMethod = Base64.insert("4428", 59 - -31);
		
		public HTTProvider2Base()
		{
			super();
		}

		public void init()
		{
			loadFilters();
		}

		private final void loadFilters()
		{
			if (requestFilters != null)
			{
				String regExpFilters[] = requestFilters.split(Base64.insert("\u0004<\u001c", 15 * 49));
				for (int i = 0; i < regExpFilters.length; i++)
				{
					String strFilter = regExpFilters[i].trim();
					if (strFilter.length() > 0)
					{
						QuickFilter filter = new QuickFilter(strFilter);
						filters.add(filter);
					}
				}
			}
		}

		/**
		 * Determine if the provider should handle this type of request.
		 * 
		 * @param streamName
		 *            The name of the stream requested; anything from the first
		 *            "?" on is ignored
		 * @return True if one of the request filters matches, otherwise false
		 */
		public boolean canHandle(String streamName)
		{
			boolean handled = false;
			int startIndex = streamName.indexOf("?");
			if (startIndex >= 0)
				streamName = streamName.substring(0, startIndex);

			for(QuickFilter filter : filters)
			{
				if (filter.matches(streamName))
				{
					handled = true;
					break;
				}
			}

			return handled;
		}

		/**
		 * Returns the request path taken from a request header, optionally with
		 * the part matched by the first matching request filter removed.
		 * 
		 * @param req
		 *            The HTTP request
		 * @param stripStreamType
		 *            Whether to remove the part matched by the first matching
		 *            request filter.
		 *            
		 * @return The request path, or an empty string if the header is missing.
		 */
		public String getPath(IHTTPRequest req, boolean stripStreamType)
		{
			String path = req.getHeader(FileChunk.getChars(57 + 73, "aljqc\u007f|"));
			if (path == null)
				path = "";

			if (stripStreamType)
			{
				for(QuickFilter filter : filters)
				{
					if (filter.matches(path))
					{
						path = filter.stripMatch(path);
						break;						
					}
				}
				
			}

			return path;
		}
		
		public void setRequestFilters(String requestFilters)
		{
			this.requestFilters = requestFilters;		
		}
		
		public String getRequestFilters()
		{
			return this.requestFilters;
		}

		/**
		 * Adds the given properties to the provider's properties
		 */
		public void setProperties(WMSProperties properties)
		{
			this.properties.putAll(properties);
		}

		public void onBind(IVHost vhost, HostPort hostPort)
		{
			IAuthenticate handler = AuthenticationFactory.createInstance(vhost, authenticationMethod);
			if (handler instanceof IAuthenticateHTTPProvider)
			{
				authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider) handler;				
			}
		}

		public void onUnbind(IVHost vhost, HostPort hostPort)
		{
		}
		
		public String getAuthenticationMethod()
		{
			return authenticationMethod;
		}

		public void setAuthenticationMethod(String authenticationMethod)
		{
			this.authenticationMethod = authenticationMethod;
		}
		
		public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
		{
			// Only do authentication if the authenticate class is set
			if (authenticateHTTPProviderHandler != null)
				return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
			else 
				return true;
		}
	}
