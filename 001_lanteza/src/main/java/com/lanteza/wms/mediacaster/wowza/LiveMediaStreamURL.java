/*
 * Describes a live stream address (method, domain, port, application, instance and stream name)
 * and parses such addresses from strings with java.net.URI. decodeURL splits its input into
 * several candidate addresses and parses each the same way as decodeSingleURL: an optional
 * pre-split for the stream name, then mapping path segments to application, instance and stream
 * name. The port defaults to 1935 when the URI has none. Entries without a host are dropped, and
 * both parsers return null rather than an empty result when nothing usable is found.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LiveMediaStreamURL
{
	/**
	 * These fields start empty rather than null; toString and toLogString skip any of them that
	 * are null or empty.
	 */
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	private String method = FileChunk.getChars(-48-62, "");
	/**
	 * The same default the parsers use when the URI gives no port.
	 */
	private int port = 1935;
	
	public LiveMediaStreamURL()
	{
		
	}
	
	public String getAppInstance()
	{
		return appInstance;
	}
	
	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
	}
	
	public String getApplication()
	{
		return application;
	}
	
	public void setApplication(String application)
	{
		this.application = application;
	}
	
	public String getDomain()
	{
		return domain;
	}
	
	public void setDomain(String domain)
	{
		this.domain = domain;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}
	
	public String getMethod()
	{
		return method;
	}
	
	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public String toString()
	{
		// Output order is method, a fixed separator, domain, port, then application, instance and
		// stream name, each only when non-empty.
		String ret = method+Base64.insert("", 27*27);
		ret += domain+"";
		ret += port;
		if (this.application != null && this.application.length() > 0)
			ret += ""+this.application;
		if (this.appInstance != null && this.appInstance.length() > 0)
			ret += ""+this.appInstance;
		if (this.streamName != null && this.streamName.length() > 0)
			ret += ""+this.streamName;

		return ret;
	}
	
	public String toLogString()
	{
		// Builds the same layout as toString, but with its own fixed text after the method.
		String ret = method+FileChunk.getChars(15*47, "");
		ret += domain+"";
		ret += port;
		if (this.application != null && this.application.length() > 0)
			ret += ""+this.application;
		if (this.appInstance != null && this.appInstance.length() > 0)
			ret += ""+this.appInstance;
		if (this.streamName != null && this.streamName.length() > 0)
			ret += ""+this.streamName+"";

		return ret;		
	}

	public static String decodeURLToStreamName(String decodeURL)
	{
		String ret = null;
    	// Parses with the default that a second path segment is the stream name, and takes only
    	// the first entry's name; returns null when nothing parses.
    	LiveMediaStreamURL [] urls = decodeURL(decodeURL);
    	if (urls != null && urls.length > 0)
    		ret = urls[0].getStreamName();
    	
    	return ret;
	}
	
	public static LiveMediaStreamURL [] decodeURL(String decodeURL)
	{
		return decodeURL(decodeURL, true);
	}
	
	public static LiveMediaStreamURL [] decodeURL(String decodeURL, boolean secondpartIsStreamNameDefault)
	{
    	LiveMediaStreamURL [] ret = null;
    	
    	try
    	{
    		List<LiveMediaStreamURL> urlList = new ArrayList<LiveMediaStreamURL>();

            // Each piece is parsed on its own. A null input throws here, which the outer catch
            // logs, and the method then returns null.
            String decodeStrings[] = decodeURL.split(Base64.insert("", 48 - -57));
    		
            for(int idx=0; idx< decodeStrings.length; idx++)
            {
            	String decodeString = decodeStrings[idx];
            	// A per-entry copy, so clearing it for one entry does not change how the next
            	// entry is read.
            	boolean secondpartIsStreamName = secondpartIsStreamNameDefault;
                
            	String host = null;
            	int port = -1;
            	
            	String url_path = null;
            	
            	String application = "";
            	String appInstance = "";
            	String streamName = "";
            	
            	// When both markers are found, the text after pos3 becomes the stream name and
            	// only the text before it goes to URI parsing. The flag is then cleared, so a
            	// two-segment path is read as application and instance.
            	if (secondpartIsStreamName)
            	{
	            	int pos1 = decodeString.indexOf(Base64.insert("", 257/59));
	            	if (pos1 >= 0)
	            	{
	            		int pos2 = decodeString.indexOf(Base64.insert("", 698/124),pos1+1);
	            		if (pos2 >= 0)
	            		{
	            			int pos3 = decodeString.lastIndexOf("", pos2);
	            			if (pos3 >= 0)
	            			{
	            				streamName = decodeString.substring(pos3+1);
	            				decodeString = decodeString.substring(0,pos3);
	            				secondpartIsStreamName = false;
	            			}
	            		}
	            	}
            	}
            	
            	// A parse failure is logged and leaves host null, so this entry is dropped further
            	// down.
            	try
            	{
                	URI uri;
                	uri = new URI(decodeString);
        			host = uri.getHost();
        			port = uri.getPort();
        			url_path = uri.getPath();
        		}
        		catch (Exception e)
        		{
        			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.insert("", 9*7)+decodeString+FileChunk.getChars(58 - -5, "")+e.toString());
        			e.printStackTrace();
        		}

            	// URI.getPort returns -1 when the string has no port.
            	if (port == -1)
                	port = 1935;
            	
            	if (url_path != null && url_path.length() > 0)
            	{
            		// Strips the leading slash so the split does not produce an empty first
            		// segment.
            		if (url_path.charAt(0) == '/')
            			url_path = url_path.substring(1);
            		
        			String [] url_parts = url_path.split(Base64.insert("", 278/91));
        			// Example: the path "live/inst/cam1" gives application "live", instance "inst"
        			// and stream name "cam1". Any further segments are appended to the stream
        			// name.
        			if (url_parts.length >= 3)
        			{
        				// /application/appInstanceName/streamName
        				application = url_parts[0];
        				appInstance = url_parts[1];
        				streamName = "";
        				for(int i=2;i<url_parts.length;i++)
        				{
        					if (streamName.length() > 0)
        						streamName += "";
        					streamName += url_parts[i];
        				}
        			}
        			else if (url_parts.length == 2)
        			{
        				application = url_parts[0];
        				// With the flag still set, "live/cam1" gives stream name "cam1" and leaves
        				// the instance empty; with the flag cleared, "cam1" becomes the instance.
        				if (secondpartIsStreamName)
        					streamName = url_parts[1];
        				else
        					appInstance = url_parts[1];
        			}
        			else if (url_parts.length == 1)
        				application = url_parts[0];
            	}
            	
            	url_path = null;
            	
            	// Only entries whose URI has a host are kept, so relative strings or ones that
            	// failed to parse produce nothing.
            	if (host != null)
            	{
                	LiveMediaStreamURL url = new LiveMediaStreamURL();
            		url.setDomain(host);
            		url.setPort(port);
            		url.setApplication(application);
            		url.setAppInstance(appInstance);
            		url.setStreamName(streamName);
            		
            		urlList.add(url);
            	}
            }
            
            // An empty list leaves ret null, so callers must check for null rather than for a
            // zero-length array.
            if (urlList.size() > 0)
            {
            	ret = urlList.toArray(new LiveMediaStreamURL[0]);
            }
    	}
    	catch(Exception e)
    	{
    		// Because ret is set only after the loop, an exception partway through discards any
    		// entries already parsed and returns null.
    		WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.insert("", 49*47)+e.toString());
    	}
    		
		return ret;
	}
	
	/**
	 * Applies the same per-entry logic as decodeURL to a single string without splitting it, and
	 * returns null when no host is found or an error occurs.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String decodeString, boolean secondpartIsStreamName)
	{
    	LiveMediaStreamURL ret = null;
    	
    	try
    	{
            
        	String host = null;
        	int port = -1;
        	
        	String url_path = null;
        	
        	String application = "";
        	String appInstance = "";
        	String streamName = "";
        	
        	// The same stream-name pre-split as in decodeURL; a successful split makes a
        	// two-segment path be read as application and instance.
        	if (secondpartIsStreamName)
        	{
            	int pos1 = decodeString.indexOf(FileChunk.getChars(997/246, ""));
            	if (pos1 >= 0)
            	{
            		int pos2 = decodeString.indexOf(FileChunk.getChars(45*37, ""),pos1+1);
            		if (pos2 >= 0)
            		{
            			int pos3 = decodeString.lastIndexOf("", pos2);
            			if (pos3 >= 0)
            			{
            				streamName = decodeString.substring(pos3+1);
            				decodeString = decodeString.substring(0,pos3);
            				secondpartIsStreamName = false;
            			}
            		}
            	}
        	}
        	
        	try
        	{
	        	URI uri;

	        	uri = new URI(decodeString);
			
				host = uri.getHost();
				port = uri.getPort();
				url_path = uri.getPath();
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.getChars(984/167, "")+decodeString+Base64.insert("", 35*47)+e.toString());
				e.printStackTrace();
			}

        	// Falls back to 1935 when the URI has no port or failed to parse.
        	if (port == -1)
            	port = 1935;
        	
        	if (url_path != null && url_path.length() > 0)
        	{
        		if (url_path.charAt(0) == '/')
        			url_path = url_path.substring(1);
        		
    			String [] url_parts = url_path.split(Base64.insert("", 823/138));
    			if (url_parts.length >= 3)
    			{
    				// /application/appInstanceName/streamName
    				application = url_parts[0];
    				appInstance = url_parts[1];
    				streamName = "";
    				for(int i=2;i<url_parts.length;i++)
    				{
    					if (streamName.length() > 0)
    						streamName += "";
    					streamName += url_parts[i];
    				}
    			}
    			else if (url_parts.length == 2)
    			{
    				application = url_parts[0];
    				if (secondpartIsStreamName)
    					streamName = url_parts[1];
    				else
    					appInstance = url_parts[1];
    			}
    			else if (url_parts.length == 1)
    				application = url_parts[0];
        	}
        	
        	// Without a host, ret stays null.
        	if (host != null)
        	{
        		ret = new LiveMediaStreamURL();
        		ret.setDomain(host);
        		ret.setPort(port);
        		ret.setApplication(application);
        		ret.setAppInstance(appInstance);
        		ret.setStreamName(streamName);
            }
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.insert("", -35+100)+e.toString());
    	}
    		
		return ret;
	}

}
