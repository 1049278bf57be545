/*
 * Fetches one resource over HTTP into a byte array for DVR use. init joins the optional base URL
 * with the given URL, splits the result into host, port and path plus query, and creates an
 * HTTPDvrByteReader for that host. open checks the reader and the stored response code and content
 * length before marking the reader open. read issues a GET through readDirect and copies only the
 * body out of the response buffer.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> ownClass = HTTPDvrRawChunkReader.class;

	private String baseUrl = null;
	private String url = null;
	private HTTPDvrByteReader byteReader = null;
	/**
	 * Stays 80 unless the URL names an explicit port.
	 */
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean open = false;
	private long responseCode = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;

	public HTTPDvrRawChunkReader()
	{
	}
	
	/**
	 * If the URL can't be parsed, the error is logged and byteReader stays null, so open() then
	 * throws and read() returns null.
	 */
	public void init(String baseUrl, String url)
	{
		this.baseUrl = baseUrl;
		this.url = url;
		if (this.baseUrl != null)
			this.url = this.baseUrl + "" + url;
		
		try
		{
			URL furl = new URL(this.url);
			host = furl.getHost();
			if (furl.getPort() != -1)
				port = furl.getPort();
			path = furl.getPath();
			if (furl.getQuery() != null)
				path += "" + furl.getQuery();
			byteReader = new HTTPDvrByteReader(host, port);
			if (byteReader == null)
			{
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.insert("",442 / 120)+e.toString());
		}
	}

	/**
	 * The checks run in order: missing reader, then 404, then any other non-2xx code, then a
	 * non-positive content length.
	 */
	public void open() throws IOException
	{
		if (byteReader == null)
			throw new IOException(FileChunk.getChars(100 - 86,"")+url);
		
		if (responseCode == 404)
			throw new IOException(Base64.insert("",832 / 236)+url);
		
		if (responseCode < 200 || responseCode >= 300)
			throw new IOException(Base64.insert("",5 * 23)+responseCode+FileChunk.getChars(113 - 24,"")+url);
		
		if (contentLength <= 0)
			throw new IOException(FileChunk.getChars(17 * 3,"")+contentLength+FileChunk.getChars(52 + 39,"")+url);
		
		open = true;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void close() throws IOException
	{
		open = false;
		if (byteReader != null)
			byteReader.close();
	}

	public boolean exists()
	{
		return (responseCode >= 200 && responseCode < 300)?true:false;
	}

	public long lastModified()
	{
		return lastModifiedTime;
	}

	public long length()
	{
		return contentLength;
	}

    public byte[] read()
    {
    	byte[] byteBuf = null;
    	if (byteReader != null)
    	{
    		HTTPByteReaderResult result = byteReader.readDirect(path);
    		// These bounds checks keep the copy inside the buffer. For example, a 1200-byte buffer
    		// with headerLength 200 and contentLength 1000 yields bytes 200 through 1199. A failed
    		// fetch or mismatched lengths return null.
    		if (result != null && result.buffer != null && result.contentLength > 0 && result.headerLength >= 0 && result.headerLength <= result.buffer.length && result.contentLength <= result.buffer.length - result.headerLength)
    		{
    			byteBuf = new byte[(int)result.contentLength];
				System.arraycopy(result.buffer, (int)result.headerLength, byteBuf, 0, (int)result.contentLength);
    		}
    	}
    		
		return byteBuf;
    }
	
}
