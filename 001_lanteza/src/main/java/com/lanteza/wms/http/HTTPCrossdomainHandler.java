/*
 * Serves a cross-domain policy body for a virtual host, reading it from a file whose path may hold
 * variables expanded from the host's name and home path. setProperties may replace the path, and
 * expansion happens lazily on the first lookup after setVHost has supplied a host. File content is
 * cached and re-read once more than CROSSDOMAIN_READ_FREQUENCY milliseconds have passed. When
 * nothing has been read, a built-in default body is assembled instead.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	/**
	 * Cache lifetime in milliseconds: content read at t=0 serves a request at t=9000, and a
	 * request at t=10001 reads the file again.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;
		
	private IVHost vHost = null;
	
	private String crossdomainPath = Base64.insert("", 73 + 39);
	/**
	 * Becomes true only when a host was available, so expansion is done once and later calls reuse
	 * the expanded path.
	 */
	private boolean pathExpanded = false;
	/**
	 * Stays -1 until a file is read, so the age test always passes and each request checks the
	 * file again.
	 */
	private long lastReadTime = -1;
	private String crossdomainContent = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;

    public void setVHost(IVHost vHost)
    {
    	this.vHost = vHost;
    }
	
   	public File getCrossdomainFile()
   	{
   		if (!pathExpanded)
   		{
   			// Without a host, the unexpanded path is returned and expansion is retried on the next
   			// call.
   			if (vHost != null)
   			{
	   	    	Map<String, String> envMap = new HashMap<String, String>();
	   	    	envMap.put(Base64.insert("", 86 - 18), vHost.getName());
	   	    	envMap.put(FileChunk.getChars(45 * 29, ""), vHost.getHomePath());
	   			
	   			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, envMap);
	   			pathExpanded = true;
   			}
   		}
		return new File(crossdomainPath);
   	}
   	
	public void setProperties(WMSProperties props)
	{
		if (props != null)
		{
			// The current path acts as the default when the property is absent.
			crossdomainPath = props.getPropertyStr(Base64.insert("", 393 / 61), crossdomainPath);			
		}
	}

	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest httpReq)
	{
    	String host = httpReq.getHeader(FileChunk.getChars(-12 - -54, ""));
    	// A missing header is treated as empty text before the substring test.
    	if (host == null)
    		host = "";
    	
    	return (host.indexOf(FileChunk.getChars(991 / 156, "")) >= 0);
	}
	
    public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes)
    { 	
        long timeNow = System.currentTimeMillis();
        if (crossdomainContent == null || timeNow-lastReadTime > CROSSDOMAIN_READ_FREQUENCY)
        {
			File crossDomainFile = getCrossdomainFile();
	        // A missing file leaves lastReadTime unchanged, so earlier cached content stays and
	        // the file is checked again on the next request.
	        if (crossDomainFile.exists())
	        {
	            BufferedReader reader = null;
	            try
	    		{
	            	StringBuffer sb = new StringBuffer();
	            	
	                reader = new BufferedReader(new FileReader(crossDomainFile));
	                String line = null;
	                
	                while((line = reader.readLine()) != null)
	                {
	                	// Every line, including the last, is rejoined with a newline, whatever
	                	// line endings the file used.
	                	sb.append(line+"\n");
	                }
	                
	                crossdomainContent = sb.toString();
	    		}
	    		catch (Exception e) {}
	            finally 
	            {
					if (reader != null) 
					{
						try { reader.close();} catch (Exception e) {}
					}
	            }
	
	            // This runs even after a read error, so a failed read is not retried until the
	            // interval has passed.
	            lastReadTime = timeNow;
	        }        	
        }

        	
        // The fallback is stored in the field, so it is served until a readable file replaces it.
        if (crossdomainContent == null)
        {
        	crossdomainContent = "";
        	crossdomainContent += FileChunk.getChars(34 + 24, "");
        	crossdomainContent += FileChunk.getChars(17 * 57, "");
        	crossdomainContent += FileChunk.getChars(44 - 21, "");
        	crossdomainContent += FileChunk.getChars(45 * 49, "");
        }
    	
    	// Returning false lets the caller answer the request some other way.
    	if (crossdomainContent.length() == 0)
    		return false;  // can't be handled
    		        
        try
		{
        	// Headers are set before any body bytes are written.
        	httpRes.setHeader(FileChunk.getChars(36 - 6, ""), "");
        	httpRes.setHeader(Base64.insert("", 32 - 36), "");
        	httpRes.setHeader(FileChunk.getChars(3 - 56, ""), "");
        	httpRes.getOutputStream().write(crossdomainContent.getBytes());
		}
		catch (Exception e)
		{
			// A write failure is only logged, and the request still counts as handled.
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(Base64.insert("", 11 * 13)+e.toString());
		}
        
        return true;
    }

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}


}
