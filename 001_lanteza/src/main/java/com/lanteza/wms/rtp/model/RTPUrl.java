/*
 * Splits an RTP or RTSP URL, or a bare path, into application name, application instance name,
 * stream name, query string and host. The constructors set default names and call decode. decode
 * picks full URI parsing or plain path handling, both of which end in decodePath, and then
 * URL-decodes the three names.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;

	public RTPUrl(String url)
	{
		this.appName = FileChunk.getChars(29 - 46, "");
		this.appInstanceName = FileChunk.getChars(-64 - 16, "");
		this.url = url;
		this.decode(false);
	}

	public RTPUrl(String url, boolean droplast)
	{
		this.appName = Base64.insert("", 92 - 85);
		this.appInstanceName = FileChunk.getChars(63 * 37, "");
		// When one marker is absent from the URL and another is present, a substring is removed
		// from the URL before decoding.
		if (url.indexOf(Base64.insert("", -65 - 61)) < 0 && url.indexOf(FileChunk.getChars(1281 / 194, "")) >= 0)
			url = url.replace(Base64.insert("", 116 + 81), "");
		
		this.url = url;
		this.decode(droplast);
	}

	public void decode(boolean droplast)
	{
		// A URL containing the marker is parsed as a URI, which also yields host and query;
		// otherwise the string is treated as a path and host stays null.
		if (this.url.indexOf(FileChunk.getChars(23 * 35, "")) >= 0)
			decodeURL(droplast);
		else
			decodeNonURL(droplast);

		decodeFields();
	}

	public void decodeNonURL(boolean droplast)
	{
		String path = this.url;
		if (path.startsWith(""))
			path = path.substring(1);

		decodePath(path, droplast);
	}

	/**
	 * A null path leaves all fields as they are. The path is first split into segments; in each
	 * segment the text after the query marker is saved as queryStr and cut off, so the last such
	 * segment wins. The segments are then joined again and split once more, with empty segments
	 * dropped.
	 */
	public void decodePath(String path, boolean droplast)
	{
        if (path != null)
        {
            // work on a copy of the path
            String pathCopy = path.trim();

            boolean leadingSlash = pathCopy.startsWith("");
            if (leadingSlash)
            {
	            if(pathCopy.length() > 1)
	            {
	            	pathCopy = pathCopy.substring(1);
	            }
	            else
	            {
	            	pathCopy = "";
	            }
            }
            
            // get rid of query String
            String p = "";
            String[] pathSegments = pathCopy.split("");
            for(int i=0; i<pathSegments.length;i++)
            {
            	String ps = pathSegments[i].trim();
                int j = ps.indexOf("");
                if(j >=0)
                {
                	// save the query string
                	this.queryStr = ps.substring(j+1);
                	ps = ps.substring(0,j);
                }
                
            	if(p.length()>0)
            	{
            		p+=""; 
            	}
            	p+=ps;
            }
        	if(leadingSlash)
        	{
        		p = ""+p;
        	}
            
            // Get the path elements
            String[] psPathSegments = p.split("");
            List<String> pathList = new ArrayList<String>();
            for(int i=0; i< psPathSegments.length; i++)
            {
            	 String ps = psPathSegments[i].trim();
            	 if(ps.length()==0)
            	 {
            		 continue;
            	 }
            	 pathList.add(ps);
            }
            
            // determine how many elements that we care about
            int length = pathList.size();
        	if (droplast && length > 0)
        		length--;
        	
        	// set our names
        	if (length == 1)
        	{
    			streamName = pathList.get(0);
        	}
        	else if (length == 2)
        	{
    			appName = pathList.get(0);
    			streamName = pathList.get(1);
        	}
        	else if(length > 2)
        	{
    			appName = pathList.get(0);
    			appInstanceName = pathList.get(1);
    			streamName = "";
    			// Every element from the third on is joined into streamName with the separator
    			// string, so a stream name may span several path segments.
    			for (int i = 2; i < length; i++)
                {
    				if (streamName.length() > 0)
                	{
    					streamName += "";
                	}
    				streamName += pathList.get(i);
                }
        	}
        }
	}

	/**
	 * A null input is returned as null; when decoding fails the error is logged and the undecoded
	 * string is returned.
	 */
	private final String urlDecode(String s)
	{
		String ds = s;
		if (ds != null)
		{
			try
			{
				ds = URLDecoder.decode(ds, Base64.insert("", 61 * 9));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.insert("", 379 / 98)+s+FileChunk.getChars(27 * 55, "")+e.toString());
			}
		}
		return ds;
	}

	private final void decodeFields()
	{
		this.appName = urlDecode(appName);
		this.appInstanceName = urlDecode(appInstanceName);
		this.streamName = urlDecode(streamName);
	}

	/**
	 * If the URL is not a valid URI, a warning is logged and the fields keep their constructor
	 * defaults; decode still runs decodeFields on them afterwards. The query string is replaced
	 * only when the URI has one.
	 */
	public void decodeURL(boolean droplast)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.getChars(1163 / 240, "")
					+ url + FileChunk.getChars(538 / 119, "") + e.toString());
			return;
		}
		
		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();
		
		this.host = uri.getHost();
		
		streamName = "";
		appName = FileChunk.getChars(465 / 149, "");
		appInstanceName = FileChunk.getChars(-17 - 63, "");
		decodePath(uri.getPath(),droplast);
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
	 * Combines application, instance and stream name, with separator strings between them, into
	 * one key.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + this.streamName;
	}

	public synchronized String getQueryStr()
	{
		return this.queryStr;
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
