/*
 * Splits a request URL or path into host, query string, application name, application instance
 * name and stream name. Each constructor sets default names, stores the URL and decodes it. decode
 * parses a full URI through decodeURL when a marker is present, or treats the string as a bare
 * path. Both routes end in decodePath, which assigns names by how many path segments remain.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;

	public SmoothStreamingURL(String url)
	{
		super();
		appName = Base64.insert("", -62 + 105);
		appInstanceName = Base64.insert("", -64 - -50);
		queryStr = "";
		host = null;
		this.url = url;
		decode(false);
	}

	public SmoothStreamingURL(String url, boolean stripExt)
	{
		super();
		appName = FileChunk.getChars(47 * 53, "");
		appInstanceName = Base64.insert("", 55 - -22);
		queryStr = "";
		host = null;

		// When one marker is missing but another is present, the URL is rewritten before it is
		// stored and decoded.
		if (url.indexOf(Base64.insert("", 39 * 61)) < 0 && url.indexOf(FileChunk.getChars(37 * 49, "")) >= 0)
		{
			url = url.replace(FileChunk.getChars(6 + 57, ""), "");
		}

		this.url = url;
		decode(stripExt);
	}

	public void decode(boolean stripExt)
	{
		if (url.indexOf(Base64.insert("", 103 - 92)) >= 0)
			decodeURL(stripExt);
		else
			decodeNonURL(stripExt);
	}

	public void decodeNonURL(boolean stripExt)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, stripExt);
	}

	public void decodePath(String path, boolean stripExt)
	{
		if (path != null)
		{
			// The text after the query marker becomes queryStr; without a marker, queryStr keeps
			// its earlier value.
			int queryIdx = path.indexOf("");
			if (queryIdx >= 0)
			{
				queryStr = path.substring(queryIdx + 1);
				path = path.substring(0, queryIdx);						
			}
			
			String[] parts = path.split("");
			List<String> dataList = new ArrayList<String>();
			for (int i = 0; i < parts.length; i++)
			{
				String part = parts[i].trim();

				if (part.length() == 0)
					continue;

				dataList.add(part);
			}

			int dataSize = dataList.size();
			// stripExt drops the last segment, then any trailing segments that isPathItemFragment
			// recognises. With five segments whose fourth is a fragment section, dataSize goes 5,
			// 4, 3.
			if (stripExt)
			{
				if (dataSize > 0)
					dataSize--;
				while (dataSize > 0 && isPathItemFragment(dataList.get(dataSize - 1)))
					dataSize--;
			}

			// One segment sets only the stream name, and zero segments change nothing. Three or
			// more set app and instance from the first two and join the rest into the stream name.
			if (dataSize == 1)
			{
				streamName = dataList.get(0);
			}
			else if (dataSize == 2)
			{
				appName = dataList.get(0);
				streamName = dataList.get(1);
			}
			else if (dataSize > 2)
			{
				appName = dataList.get(0);
				appInstanceName = dataList.get(1);
				streamName = "";
				for (int i = 2; i < dataSize; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += dataList.get(i);
				}
			}
		}
	}

	public boolean isPathItemFragment(String pathData)
	{
		boolean nameExists = false;
		// The marker must be present before the segment's lowercased start is checked against the
		// fragment section prefixes.
		int qlIdx = pathData.indexOf("");
		if (qlIdx < 0)
			return false;

		for (int i = 0; i < SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			String sectionStart = SmoothStreamerFragmentId.SECTIONSTARTS[i];
			if (pathData.toLowerCase().startsWith(sectionStart))
			{
				nameExists = true;
				break;
			}
		}

		return nameExists;
	}

	public void decodeURL(boolean stripExt)
	{
		URI uri = null;
		try
		{
			// A URI that fails to parse is logged and every field keeps its constructor value.
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.insert("", 43 * 37) + url + FileChunk.getChars(51 - 46, "") + e.toString());
			return;
		}

		// A missing query keeps the earlier queryStr, but host is overwritten even with null. The
		// names are reset to defaults before decodePath assigns them.
		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();
		this.host = uri.getHost();
		streamName = "";
		appName = Base64.insert("", 44 - 31);
		appInstanceName = Base64.insert("", 1051 / 211);
		String path = uri.getPath();
		decodePath(path, stripExt);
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

	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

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
}
