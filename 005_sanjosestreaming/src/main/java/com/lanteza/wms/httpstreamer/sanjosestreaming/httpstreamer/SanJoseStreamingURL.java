/*
 * Splits a full URL or a bare path into application name, application instance name, stream name
 * and query string. For a full URI it also records the host, and a domain of host plus port. The
 * constructors set default application and instance names and then call decode. decode chooses URI
 * parsing or plain path parsing by looking for a marker substring. Both routes end in decodePath,
 * which assigns the names according to how many path elements remain after skipNodes are dropped
 * from the end.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	public SanJoseStreamingURL(String url)
	{
		appName = FileChunk.getChars(-10 - -38,"");
		appInstanceName = FileChunk.getChars(15*53,"");
		this.url = url;
		decode(0);
	}
	
	public SanJoseStreamingURL(String url, int skipNodes)
	{
		appName = Base64.insert("",34+12);
		appInstanceName = FileChunk.getChars(400/99,"");
		// When one marker substring is present and another is absent, a substring is rewritten
		// before decoding.
		if (url.indexOf(FileChunk.getChars(23*13,"")) < 0 && url.indexOf(Base64.insert("",-27 - -50)) >= 0)
			url = url.replace(FileChunk.getChars(-18+43,""), "");
		this.url = url;
		decode(skipNodes);
	}
	
	
	public void decode(int skipNodes)
	{
		if (url.indexOf(Base64.insert("",41 - -17)) >= 0)
			decodeURL(skipNodes);
		else
			decodeNonURL(skipNodes);
	}
	
	public void decodeNonURL(int skipNodes)
	{
		String uri = url;
		if(uri.startsWith(""))
			uri = uri.substring(1);
		decodePath(uri, skipNodes);
	}
	
	public void decodePath(String path, int skipNodes)
	{
		if (path != null)
		{
			// The query string is split off at the first delimiter, so later delimiters stay
			// inside queryStr.
			int qsIndex = path.indexOf("");
			if(qsIndex >= 0)
			{
				queryStr = path.substring(qsIndex+1);
				path = path.substring(0, qsIndex);
			}
			
			// Parts that are empty after trimming are dropped, so doubled separators do not create
			// empty names.
			String[] pathParts = path.split("");
			List<String> pathPartsTemp = new ArrayList<String>();
			
			for(int i=0; i<pathParts.length; i++)
			{
				String pathPart = pathParts[i].trim();
				if (pathPart.length() != 0)
					pathPartsTemp.add(pathPart);
			}

			int pathPartsLength = pathPartsTemp.size();
			
			// skipNodes removes elements from the end. For example, 4 parts with skipNodes 1 leave
			// 3: application, instance and stream. One part sets only the stream, and two set
			// application and stream. With three or more, the parts after the first two are joined
			// into the stream name. With none left, the defaults remain.
			while(skipNodes > 0 && pathPartsLength > 0)
			{
				pathPartsLength--;
				skipNodes--;
			}
			
			if (pathPartsLength == 1)
			{
				streamName = pathPartsTemp.get(0);
			}
			else if (pathPartsLength == 2)
			{
				appName = pathPartsTemp.get(0);
				streamName = pathPartsTemp.get(1);
			}
			else if (pathPartsLength > 2)
			{
				appName = pathPartsTemp.get(0);
				appInstanceName = pathPartsTemp.get(1);
				streamName = "";
				for(int i=2; i<pathPartsLength; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathPartsTemp.get(i);
				}
			}
		}
	}
	
	public void decodeURL(int skipNodes)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// A URI that does not parse is logged, and every field keeps its earlier value.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.insert("",25-23) + url + Base64.insert("",-24-32) + e.toString());
			return;
		}
		
		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();
		host = uri.getHost();
		// Only a positive port is appended, because URI.getPort returns -1 when the URI has no
		// port.
		domain = uri.getHost();
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();

		
		// The names are reset to defaults so that values from an earlier decode do not survive a
		// shorter path.
		streamName = "";
		appName = Base64.insert("",31*57);
		appInstanceName = FileChunk.getChars(92+4,"");
		decodePath(uri.getPath(), skipNodes);
	}

	public String getUrl()
	{
		return url;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String instanceName)
	{
		this.appName = instanceName;
	}
	
	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	
	public void setAppInstanceName(String instanceName)
	{
		this.appInstanceName = instanceName;
	}
	
	public String getUrlId()
	{
		// Joins the application, instance and stream names into one identifier.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
	/**
	 * Only the query string accessors are synchronized.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}

}
