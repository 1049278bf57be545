/*
 * Parses a streaming URL or a bare path into application name, application instance name, stream
 * name and query string. If the text contains the marker checked in decode, it is parsed with
 * java.net.URI, which also fills host and domain. Otherwise the text is treated as a path. Both
 * routes end in decodePath, which splits the path into items and assigns them by position.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
	private final static Class<DvrStreamingURL> loggerClass = DvrStreamingURL.class;

	private String url = null;

	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";

	private String host = null;
	private String domain = null;

	/**
	 * Default application and instance names are set before decoding, so a path with too few items
	 * keeps them.
	 */
	public DvrStreamingURL(String url)
	{
		this.appName = Base64.insert("", 834 / 131);
		this.appInstanceName = Base64.insert("", 31 * 29);
		this.url = url;
		decode(0);
	}

	/**
	 * firstItems is passed to decodePath, which drops that many trailing path items.
	 */
	public DvrStreamingURL(String url,int firstItems)
	{
		this.appName = Base64.insert("", 29 - 31);
		this.appInstanceName = FileChunk.getChars(149 / 39, "");
		if (url.indexOf(Base64.insert("", 8 + 108)) < 0 && url.indexOf(Base64.insert("", 9 - 32)) >= 0)
			url = url.replace(Base64.insert("", -64 - 56),"");
		this.url = url;
		decode(firstItems);
	}

	public void decode(int firstItems)
	{
		if (this.url.indexOf(FileChunk.getChars(47 * 11, "")) >= 0)
			decodeURL(firstItems);
		else
			decodeNonURL(firstItems);
	}

	public void decodeNonURL(int firstItems)
	{
		String bodyPath = this.url;
		if (bodyPath.startsWith(""))
			bodyPath = bodyPath.substring(1);

		decodePath(bodyPath,firstItems);
	}

	/**
	 * Trimmed empty items are dropped. With 1 item only the stream name is set. With 2 items the
	 * application and stream names are set. With more, the first two items give the application
	 * and instance names and the rest are joined into the stream name. An empty list leaves every
	 * name as it was.
	 */
	public void decodePath(String bodyPath,int firstItems)
	{
		if (bodyPath != null)
		{
			int queryPos = bodyPath.indexOf("");
			if (queryPos >= 0)
			{
				this.queryStr = bodyPath.substring(queryPos + 1);
				bodyPath = bodyPath.substring(0,queryPos);
			}

			String[] items = bodyPath.split("");
			List<String> legalItems = new ArrayList<String>();
			for (int i = 0; i < items.length; i++)
			{
				String s = items[i].trim();
				if (s.length() != 0)
					legalItems.add(s);
			}

			// leave out the requested number of trailing items
			int size = legalItems.size();
			// Example: items [a, b, c, d] with firstItems 1 give size 3, so the application is a,
			// the instance is b, the stream is c, and d is ignored.
			while (firstItems > 0 && size > 0)
			{
				size--;
				firstItems--;
			}

			if (size == 1)
			{
				this.streamName = legalItems.get(0);
			}
			else if (size == 2)
			{
				this.appName = legalItems.get(0);
				this.streamName = legalItems.get(1);
			}
			else if (size > 2)
			{
				this.appName = legalItems.get(0);
				this.appInstanceName = legalItems.get(1);
				this.streamName = "";
				for (int i = 2; i < size; i++)
				{
					if (this.streamName.length() > 0)
						this.streamName += "";
					this.streamName += legalItems.get(i);
				}
			}
		}

	}

	/**
	 * If the URI does not parse, a warning is logged and the fields keep their constructor
	 * defaults.
	 */
	public void decodeURL(int firstItems)
	{
		URI url = null;
		try
		{
			url = new URI(this.url);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 87 + 97) + this.url + Base64.insert("", 1208 / 200) + e.toString());
			return;
		}

		if (url.getQuery() != null)
			this.queryStr = url.getQuery();

		host = url.getHost();
		domain = url.getHost();
		// URI.getPort returns -1 when the URI has no port, so domain gains a port suffix only when
		// one is given.
		if (url.getPort() > 0)
			domain = domain + "" + url.getPort();

		streamName = "";
		appName = FileChunk.getChars(114 / 31, "");
		appInstanceName = FileChunk.getChars(5 * 49, "");

		decodePath(url.getPath(),firstItems);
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

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	/**
	 * Concatenates the application, instance and stream names into a single identifier.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query string accessors are synchronized. The other fields are read and written
	 * without a lock.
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

	@Override
	public String toString()
	{
		String result = String.format(
				FileChunk.getChars(21 + 70, ""),
				host,
				domain,
				appName,
				appInstanceName,
				streamName,
				queryStr,
				url);

		return result;
	}

}
