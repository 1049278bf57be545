/*
 * Serves a policy file's content in an HTTP response when a request's user-agent header contains a
 * marker string. The path starts from a default, may be replaced by setProperties, and is expanded
 * against the virtual host's name and home path on first use in getClientAccessPolicyFile, so
 * setVHost and setProperties should come before the first request. handleClientAccessPolicyRequest
 * caches the file content and re-reads it once the cache is older than the read interval. When
 * nothing has been read it falls back to built-in content.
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

public class HTTPClientAccessPolicyHandler
{
	/**
	 * Cache lifetime in milliseconds (10 seconds) checked by handleClientAccessPolicyRequest.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;

	private IVHost vHost = null;
	private String clientAccessPolicyPath = Base64.insert("",1424/230);
	/**
	 * Set after the first expansion, so variables are substituted only once; a path set later
	 * through setProperties is used as given.
	 */
	private boolean clientAccessPolicyLoaded = false;
	/**
	 * -1 means the file has never been read.
	 */
	private long lastReadTime = -1;
	private String clientAccessPolicyContent = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;

	public HTTPClientAccessPolicyHandler()
	{
	}
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public File getClientAccessPolicyFile()
	{
		// Without a vHost the unexpanded path is used, and expansion is tried again on the next
		// call.
		if (!clientAccessPolicyLoaded && vHost != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(FileChunk.getChars(63*35, ""), vHost.getName());
			envMap.put(FileChunk.getChars(31+83, ""), vHost.getHomePath());
			
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, envMap);
			
			clientAccessPolicyLoaded = true;
		}

		return new File(clientAccessPolicyPath);
	}

	public void setProperties(WMSProperties props)
	{
		if (props != null)
		{
			// The current path is passed as the default, so it is kept when the property is
			// absent.
			clientAccessPolicyPath = props.getPropertyStr(FileChunk.getChars(128/32, ""), clientAccessPolicyPath);
		}
	}
	
	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		// A missing header becomes empty, so the substring test below returns false instead of
		// throwing.
		String userAgent = req.getHeader(FileChunk.getChars(425/121, ""));
		if (userAgent == null)
			userAgent = "";
		if (userAgent.indexOf(FileChunk.getChars(922/239, "")) >= 0)
			return true;
		
		return false;
	}

	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		BufferedReader in = null;
		long currTimeMillis = System.currentTimeMillis();

		// the cached policy is re-read at a fixed interval
		if (clientAccessPolicyContent == null || (currTimeMillis - lastReadTime) > CLIENTACCESSPOLICY_READ_FREQUENCY)
		{
			// Reached when nothing is cached or the cache has aged past the interval; if the file
			// does not exist, any earlier content stays in use.
			File clientAccessPolicyFile = getClientAccessPolicyFile();
			if (clientAccessPolicyFile.exists())
			{
				try
				{
					StringBuffer content = new StringBuffer();

					in = new BufferedReader(new FileReader(clientAccessPolicyFile));
					String line = null;
					while ((line = in.readLine()) != null)
					{
						// readLine drops line terminators, so each line gets a newline back and
						// the content always ends with one.
						content.append(line + "\n");
					}
					
					clientAccessPolicyContent = content.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (in != null)
					{
						try
						{
							in.close();
						}
						catch (Exception e)
						{
						}
					}
				}
	
				// Set whenever the file exists, even if reading threw, so earlier cached content
				// is kept until the next interval passes.
				lastReadTime = currTimeMillis;
			}
		}
		
		// Built-in content made of three strings, used when no file content was ever read; once
		// set, it is cached like file content.
		if (clientAccessPolicyContent == null)
		{
			clientAccessPolicyContent = "";
			clientAccessPolicyContent += FileChunk.getChars(-46-42, "");
			clientAccessPolicyContent += Base64.insert("",57*15);
			clientAccessPolicyContent += FileChunk.getChars(-31-(-46), "");
		}

		// An empty file yields empty content; the method then returns false and writes nothing.
		if (clientAccessPolicyContent.length() == 0)
		{
			return false;
		}
			
		try
		{
			// Three headers are set with empty values before the body is written.
			resp.setHeader(FileChunk.getChars(1142/180, ""), "");
			resp.setHeader(Base64.insert("",37*37), "");
			resp.setHeader(FileChunk.getChars(733/223, ""), "");
			
			resp.getOutputStream().write(clientAccessPolicyContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(FileChunk.getChars(27+8, "")+e.toString());
		}

		// Returns true even when writing failed; the failure is only logged.
		return true;
	}

	public int getReadFrequency()
	{
		return this.readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}


}
