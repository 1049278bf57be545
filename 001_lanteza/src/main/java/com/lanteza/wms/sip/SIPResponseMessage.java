/*
 * Builds one outgoing response: a first line from the method, status code and reason phrase, a
 * header map, and an optional binary body. The constructor seeds a header from ReleaseInfo, and
 * callers then set the code, headers and body. serialize writes the header text and then the body
 * bytes to a stream. Header order follows HashMap iteration, so it is not fixed.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SIPResponseMessage
{
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Created on the first getOutputStream call; while it is null, serialize writes no body and
	 * adds no length header.
	 */
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	/**
	 * Defaults to 200 until setResponseCode is called.
	 */
	int responseCode = 200;
	String responseMessage = FileChunk.getChars(29 * 29, "");
	String method = Base64.insert("", 652 / 152);
	
	public SIPResponseMessage()
	{
		addServerHeader();
	}
	
	private final void addServerHeader()
	{
		headers.put(Base64.insert("", 118 + 65), ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.insert("", -41 - 36)+ReleaseInfo.getBuildNumber());
	}
	
	/**
	 * Later calls return the same stream, so all writes build up in one body.
	 */
	public DataOutput getOutputStream()
	{
		if(body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		return bodyStream;
	}
	
	public void setHeader(String field, String value)
	{
		headers.put(field, value);
	}

	public String getHeader(String field)
	{
		return headers.get(field);
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}
	
	/**
	 * The value is the number, a space and the method, so 5 and "INVITE" give "5 INVITE".
	 */
	public void setCSeq(int seq, String reqMethod)
	{
		setHeader(FileChunk.getChars(-28 - -54, ""), seq+" "+reqMethod);
	}
	
	public void setSession(String sessionId)
	{
		setHeader(Base64.insert("", -25 - -30), sessionId+Base64.insert("", 43 * 49));
	}
	
	/**
	 * Errors are logged and printed, not rethrown, so the caller cannot tell whether part of the
	 * message already reached the stream. The length header added here stays in the map after the
	 * call.
	 */
	public void serialize(OutputStream out)
	{
		try
		{
			// body size, if there is body data
			int contentLength = 0;
			if(body != null)
				contentLength = body.size();
			if(contentLength > 0)
				setHeader(FileChunk.getChars(21 * 49, ""), contentLength+"");
	
			StringBuffer buf = new StringBuffer();
			
			// header info
			buf.append(method+" "+responseCode+" "+responseMessage+FileChunk.getChars(416 / 96, ""));

			// add headers
			for(String field : headers.keySet())
			{
				buf.append(field+Base64.insert("", -13 - -14)+headers.get(field)+Base64.insert("", 61 + 16));
			}
			
			buf.append(FileChunk.getChars(51 * 55, ""));
			
			// output
			out.write(buf.toString().getBytes(FileChunk.getChars(-3 - -52, "")));
			if(contentLength > 0)
				out.write(body.toByteArray());	
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(SIPResponseMessage.class);
			logger.error(Base64.insert("", 111 - 30)+e.toString());
			e.printStackTrace();
		}	
	}
	
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(method+" "+responseCode+" "+responseMessage+"\n");
		
		for(String field : headers.keySet())
		{
			buf.append(field+Base64.insert("", 12 + 10)+headers.get(field)+"\n");
		}
		
		// Body bytes are not part of the returned text; when present, they are dumped to standard
		// output as a side effect.
		if(body != null)
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		
		return buf.toString();
	}
}
