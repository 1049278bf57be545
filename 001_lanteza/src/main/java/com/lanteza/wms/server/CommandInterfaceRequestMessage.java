/*
 * Holds one request as a path, method, protocol string, content length, headers, query parameters,
 * body bytes and the MINA session it came in on. Callers fill it through setters, then call
 * decodeMessage to parse query parameters out of the path. Lookups of headers and query parameters
 * ignore case: each put also records the lower-cased name mapped to the name as stored, and the
 * getters go through that index.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage
{
	private String path = "";
	private String method = "";
	private String protocolStr = Base64.insert("", -66 - -34);
	private int contentLength = 0;
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Lower-cased header name to the name as last passed to setHeader; getHeader resolves through
	 * this map.
	 */
	private Map<String, String> lowerHeaderNames = new HashMap<String, String>();
	private Map<String, String> queryParams = new HashMap<String, String>();
	/**
	 * Same index for query parameter names, filled by decodeMessage.
	 */
	private Map<String, String> lowerQueryNames = new HashMap<String, String>();
	private byte[] body = null;
	
	/**
	 * Only stored and returned here.
	 */
	private IoSession ioSession = null;
	
	/**
	 * Must run after setPath. It hands the text after the index that indexOf returns to
	 * HTTPUtils.splitQueryStr and copies every pair into queryParams, recording each lower-cased
	 * name as well. Any exception is swallowed, so pairs added before the failure stay.
	 */
	public void decodeMessage()
	{
		try
		{
			if (path != null)
			{
				int qp = path.indexOf("");
				if (qp >= 0)
				{
					String queryStr = path.substring(qp + 1);
					Map<String, String> map = HTTPUtils.splitQueryStr(queryStr);
					if (map != null)
					{
						for (String name : map.keySet())
						{
							queryParams.put(name, map.get(name));
							lowerQueryNames.put(name.toLowerCase(), name);
						}
					}
				}
			}
		}
		catch( Exception e )
		{

		}
	}

	/**
	 * When names differ only in case, both stay in headers but the index points to the later one:
	 * setHeader("Host","a") then setHeader("HOST","b") makes getHeader("host") return "b", while
	 * getHeaderNames holds both.
	 */
	public void setHeader(String name, String value)
	{
		headers.put(name, value);
		this.lowerHeaderNames.put(name.toLowerCase(), name);
	}

	/**
	 * Returns null when no header of that name was set in any case; a null name throws from
	 * toLowerCase.
	 */
	public String getHeader(String name)
	{
		String retV = null;
		String upperName = this.lowerHeaderNames.get(name.toLowerCase());
		if (upperName != null)
			retV = headers.get(upperName);
		return retV;
	}

	public String getQueryParam(String name)
	{
		String retV = null;
		String upperName = this.lowerQueryNames.get(name.toLowerCase());
		if (upperName != null)
			retV = queryParams.get(upperName);
		return retV;
	}

	/**
	 * A fresh set, so callers may change it without touching the message.
	 */
	public Set<String> getQueryNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(queryParams.keySet());
		return names;
	}
	
	public Set<String> getHeaderNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(headers.keySet());
		return names;
	}

	/**
	 * @return the path
	 */
	public String getPath()
	{
		return path;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(String path)
	{
		this.path = path;
	}

	/**
	 * @return the method
	 */
	public String getMethod()
	{
		return method;
	}

	/**
	 * @param method the method to set
	 */
	public void setMethod(String method)
	{
		this.method = method;
	}

	/**
	 * @return the protocolStr
	 */
	public String getProtocolStr()
	{
		return protocolStr;
	}

	/**
	 * @param protocolStr the protocolStr to set
	 */
	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	
	/**
	 * @return the contentLength
	 */
	public int getContentLength()
	{
		return contentLength;
	}

	/**
	 * @param contentLength the contentLength to set
	 */
	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	/**
	 * @return the headers
	 */
	public Map<String, String> getHeaderMap()
	{
		// The live map: entries put through it skip lowerHeaderNames, so getHeader cannot find
		// them.
		return headers;
	}

	/**
	 * @return the body
	 */
	public byte[] getBody()
	{
		return body;
	}

	/**
	 * @param body the body to set
	 */
	public void setBody(byte[] body)
	{
		this.body = body;
	}

	public IoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
}
