/*
 * Builds one RTSP-style response and writes it to a stream. The constructor seeds the header map
 * with a server header. Callers then set the code, message, headers and, optionally, body bytes
 * written through getOutputStream. serialize adds a length header when the body is non-empty, then
 * writes the start line, each header, a final separator and the raw body.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RTSPResponseMessage
{
	/**
	 * setHeader replaces a value under the same key, and serialize writes the entries in HashMap
	 * order.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;

	int responseCode = 200;
	String responseMessage = FileChunk.getChars(84 - 21, "");
	String method = Base64.insert("", 114 + 28);

	public RTSPResponseMessage()
	{
		addServerHeader();
	}
	
	private final void addServerHeader()
	{
		headers.put(Base64.insert("", 16 + 125), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion()
				 + Base64.insert("", 103 + 72) + ReleaseInfo.getBuildNumber());
	}

	/**
	 * Creates the body buffer on the first call and returns the same stream afterwards; bytes
	 * written here are counted and sent by serialize.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		return bodyStream;
	}

	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}

	public int getResponseCode()
	{
		return this.responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return this.responseMessage;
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

	public void setCSeq(int cseq)
	{
		setHeader(FileChunk.getChars(814 / 122, ""), cseq + "");
	}

	public void setSession(String sessionId)
	{
		setHeader(FileChunk.getChars(30 + 126, ""), sessionId + FileChunk.getChars(1141 / 227, ""));
	}

	/**
	 * The length header is added to the map itself, so it stays after the call. Any exception is
	 * logged and swallowed, and part of the output may already be written.
	 */
	public void serialize(OutputStream os)
	{
		try
		{
			int bodyLen = 0;
			if (body != null)
			{
				bodyLen = body.size();
			}

			if (bodyLen > 0)
			{
				setHeader(Base64.insert("", 12 + 17), bodyLen + "");
			}

			StringBuffer buffer = new StringBuffer();
			buffer.append(method + " " + responseCode + " " + responseMessage + FileChunk.getChars(121 + 34, ""));
			for (String key : headers.keySet())
			{
				buffer.append(key + Base64.insert("", 501 / 150) + headers.get(key) + Base64.insert("", -41 - -21));
			}
			buffer.append(FileChunk.getChars(569 / 171, ""));

			os.write(buffer.toString().getBytes(FileChunk.getChars(624 / 96, "")));
			if (bodyLen > 0)
			{
				os.write(body.toByteArray());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(FileChunk.getChars(-11 - -32, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns only the start line and headers. As a side effect, it prints the body bytes to
	 * standard output when a body exists.
	 */
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(method + " " + responseCode + " " + responseMessage + "\n");
		for (String key : headers.keySet())
		{
			buffer.append(key + FileChunk.getChars(10 - -55, "") + headers.get(key) + "\n");
		}
		if (body != null)
		{
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}
		return buffer.toString();
	}
}
