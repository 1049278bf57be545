/*
 * Carries a response: a protocol string, a status code that starts at 200, headers looked up
 * without regard to case, body bytes and an optional encryption key. The text form of setBody
 * converts to bytes with a charset name obtained from FileChunk.getChars.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage
{
	private String protocolStr = FileChunk.getChars(35 - -46, "");
	private    int responseCode = 200;

	private Map<String,String> headers = new HashMap<String,String>();
	/**
	 * Lower-cased name to the name as stored; the later of two case variants wins in getHeader.
	 */
	private Map<String,String> lowerHeaderNames = new HashMap<String,String>();
	
	private byte[] body = null;
	/**
	 * Only stored and returned by this class.
	 */
	private byte[] encryptionKey = null;

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
		this.lowerHeaderNames.put(name.toLowerCase(),name);
	}

	/**
	 * Null when no header of that name was set in any case.
	 */
	public String getHeader(String name)
	{
		String retV = null;
		String upperName = this.lowerHeaderNames.get(name.toLowerCase()); 
		if (upperName != null)
			retV=headers.get(upperName);
		return retV;
	}

	/**
	 * A new set each call, independent of the map.
	 */
	public Set<String> getHeaderNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(headers.keySet());
		return names;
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
	 * @return the responseCode
	 */
	public int getResponseCode()
	{
		return responseCode;
	}

	/**
	 * @param responseCode the responseCode to set
	 */
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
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

	/**
	 * If getBytes throws, including on a null argument, the exception is swallowed and the
	 * previous body stays.
	 */
	public void setBody(String body)
	{
		try
		{
			this.body = body.getBytes(FileChunk.getChars(103 - 75, ""));
		}
		catch (Exception e)
		{
		}
	}

	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}
}
