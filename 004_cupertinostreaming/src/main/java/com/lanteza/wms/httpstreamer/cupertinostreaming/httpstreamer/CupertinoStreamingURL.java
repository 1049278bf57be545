/*
 * Parses a stream request address into an application name, an application instance name, a stream
 * name, a query string, a host, a domain and an optional bitrate. Each constructor seeds the
 * application and instance names, stores the address and calls decode. decode picks either a full
 * URI parse or a bare path parse, and both end in decodePath, which maps path segments to names by
 * how many there are. All fields are plain mutable state, and only the query string accessors are
 * synchronized.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String	url	= null;
	private String	streamName	= "";
	private String	appName;
	private String	appInstanceName;
	private String	queryStr	= "";
	private String	host	= null;
	private String	domain	= null;
	/**
	 * Stays null, with bitrate left at 0, unless a bitrate segment is found and parses as a long.
	 */
	private String	bitrateStr	= null;
	private long	bitrate	= 0;

	public CupertinoStreamingURL(String url)
	{
		appName = FileChunk.getChars(38 + 88, "");
		appInstanceName = Base64.insert("", 25 * 33);
		this.url = url;
		// decode reads the url field, so the field must be assigned first.
		decode(false);
	}

	public CupertinoStreamingURL(String url, boolean includeBitrate)
	{
		appName = FileChunk.getChars(99 + 81, "");
		appInstanceName = Base64.insert("", 10 - 33);
		// The marker is stripped from the address only when the first string is absent and the
		// second is present. The stripped result is what gets stored and decoded.
		if (url.indexOf(FileChunk.getChars(34 - -44, "")) < 0)
		{
			if (url.indexOf(Base64.insert("", 1014 / 189)) >= 0)
				url = url.replace(Base64.insert("", 238 / 63), "");
		}
		this.url = url;
		decode(includeBitrate);
	}

	public void decode(boolean includeBitrate)
	{
		// The address is parsed as a full URI only when it contains this marker. Otherwise it is
		// treated as a path, and host and domain stay null.
		if (url.indexOf(Base64.insert("", 1324 / 234)) >= 0)
			decodeURL(includeBitrate);
		else
			decodeNonURL(includeBitrate);
	}

	public void decodeNonURL(boolean includeBitrate)
	{
		String cleanUrl = url;
		// remove leading character
		if (cleanUrl.startsWith(""))
			cleanUrl = cleanUrl.substring(1);

		// Sending both parse routes through decodePath keeps the segment-to-name mapping the same
		// for full URIs and bare paths.
		decodePath(cleanUrl, includeBitrate);
	}

	/**
	 * A null path leaves every field as it was. Names absent from the path keep whatever values
	 * they held before the call.
	 */
	public void decodePath(String path, boolean includeBitrate)
	{
		if (path != null)
		{
			// extract query str if available
			int qPos = path.indexOf("");
			if (qPos >= 0)
			{
				queryStr = path.substring(qPos + 1);
				path = path.substring(0, qPos);
			}

			// split into path parts
			String[] uris = path.split("");

			List<String> trimmedUris = new ArrayList<String>();

			// trim empty parts
			for (int i = 0; i < uris.length; i++)
			{
				String uri = uris[i].trim();
				if (uri.length() != 0)
					trimmedUris.add(uri);
			}

			// With includeBitrate, the last segment is held back for bitrate parsing and not
			// counted as a name. For example, segments [a, b, c, d] give arraySize 3, with d as
			// the bitrate item.
			String bitrateItemStr = null;
			int arraySize = trimmedUris.size();
			if (includeBitrate && arraySize > 0)
			{
				bitrateItemStr = trimmedUris.get(arraySize - 1);
				arraySize--;
			}

			// With zero name segments, none of the name fields are touched.
			if (arraySize == 1) // [streamName]
			{
				streamName = trimmedUris.get(0);
			}
			else if (arraySize == 2) // [appName] [streamName]
			{
				appName = trimmedUris.get(0);
				streamName = trimmedUris.get(1);
			}
			else if (arraySize > 2) // [appName] [appInstance] [streamName...]
			{
				// Segments from index 2 up to arraySize - 1 are joined in order into the stream
				// name. This lets a stream name span several path segments.
				appName = trimmedUris.get(0);
				appInstanceName = trimmedUris.get(1);
				streamName = "";
				for (int i = 2; i < arraySize; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += trimmedUris.get(i);
				}
			}

			// bitrate
			if (bitrateItemStr != null)
			{
				bitrateItemStr = bitrateItemStr.replace("", "");
				bitrateItemStr = bitrateItemStr.replace("", "");
				int bitratePos = bitrateItemStr.indexOf(FileChunk.getChars(-56 - 32, ""));
				if (bitratePos >= 0)
				{
					// Skips the two characters starting at the marker position before the digits
					// are read.
					bitrateItemStr = bitrateItemStr.substring(bitratePos + 2);

					qPos = bitrateItemStr.indexOf("");
					if (qPos >= 0)
						bitrateItemStr = bitrateItemStr.substring(0, qPos);

					// An empty remainder leaves bitrate and bitrateStr unchanged.
					if (bitrateItemStr.length() > 0)
					{
						try
						{
							bitrate = Long.parseLong(bitrateItemStr);
							bitrateStr = bitrate + "";
						}
						catch (Exception e)
						{
							// A value that is not a number, or overflows a long, resets both
							// bitrate fields instead of throwing to the caller.
							bitrate = 0;
							bitrateStr = null;
						}
					}
				}
			}
		}
	}

	public void decodeURL(boolean includeBitrate)
	{
		// This local shadows the field, so the raw address is read through this.url.
		URI url = null;
		try
		{
			url = new URI(this.url);
		}
		catch (Exception e)
		{
			// On a URI syntax failure the warning is logged and nothing else is parsed, so every
			// field keeps its earlier value.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.insert("", 34 - 42) + this.url + FileChunk.getChars(42 + 43, "") + e.toString());
			return;
		}

		// query
		if (url.getQuery() != null)
			queryStr = url.getQuery();

		// host
		host = url.getHost();

		//domain
		domain = url.getHost();
		// URI.getPort() returns -1 when the address gives no port, so the port is appended only
		// when one is stated explicitly.
		if (url.getPort() > 0)
			domain += "" + url.getPort();

		// The names are reset before the path is mapped, so segments missing from the path leave
		// these values rather than the constructor's.
		streamName = "";
		appName = Base64.insert("", 110 - 106);
		appInstanceName = FileChunk.getChars(45 * 47, "");

		// path
		decodePath(url.getPath(), includeBitrate);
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
		// Built from the app name, the instance name and the stream name, in that order. The first
		// two come through their getters.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query string accessors lock on this instance. The other accessors do not.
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

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

}
