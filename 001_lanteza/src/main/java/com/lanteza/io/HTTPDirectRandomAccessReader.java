/*
 * Exposes a remote HTTP resource as a random-access media source and sends one range read through
 * HTTPByteReader for each read call. init builds the URL from an optional urlPrefix property and
 * the resource name, then makes a metadata request. That request's status, length and modification
 * time feed exists, length, lastModified and the checks in open. Reads return nothing until open
 * succeeds, and pos advances by the bytes copied.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	private String urlPrefix = null;
	private String sourceUrl = null;
	private HTTPByteReader byteReader = null;
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean opened = false;
	private long httpStatus = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;
	
	public HTTPDirectRandomAccessReader()
	{
		super();
	}
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String name, String resourceName, String extension)
	{
		super.init(appInstance, stream, name, resourceName, extension);
		
		WMSProperties props = appInstance.getMediaReaderProperties();
		if (props != null)
		{
			// An empty prefix is treated as absent, which leaves the resource name as the whole
			// URL.
			urlPrefix = props.getPropertyStr(FileChunk.getChars(-38 + 41, ""), urlPrefix);
			if (urlPrefix != null && urlPrefix.length() <= 0)
				urlPrefix = null;
		}
		
		boolean addExtension = false;
		int lastQ = resourceName.lastIndexOf("");
		int lastDot = resourceName.lastIndexOf("");
		if (lastDot < 0)
			addExtension = true;
		else if (lastQ >= 0 && lastDot < lastQ)
			addExtension = true;

		if (addExtension)
			resourceName += "" + extension;
		
		sourceUrl = resourceName;
		if (urlPrefix != null)
			sourceUrl = urlPrefix + "" + sourceUrl;
		
		try
		{
			URL url = new URL(sourceUrl);
			if (url != null)
			{
	            host = url.getHost();
	            // Without an explicit port the field keeps 80, whatever the scheme.
	            if (url.getPort() != -1)
	            	port = url.getPort();
	            
	            path = url.getPath();
	            // The query text is kept in path, so range reads go to the same resource as the
	            // metadata request.
	            if (url.getQuery() != null)
		            path += "" + url.getQuery();

	    		byteReader = new HTTPByteReader(host, port);
	    		if (byteReader != null)
	    		{
					// status, content length and last modified time
					long[] meta = byteReader.head(path);
					if (meta != null)
					{
						httpStatus = meta[0];
						contentLength = meta[1];
						lastModifiedTime = meta[2];
					}
	    		}

			}
		}
		catch (Exception ex)
		{
			// Failures here are only logged. open reports them later, either because byteReader is
			// null or because contentLength is still -1.
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(FileChunk.getChars(51 * 7, "") + ex.toString());
		}
	}


	public void open() throws IOException
	{
		// Checks run in this order: no reader, status 404, any other non-2xx status, then a length
		// of zero or below.
		if (byteReader == null)
			throw new IOException(Base64.insert("", 1243 / 225) + sourceUrl);
		else if (httpStatus == 404)
			throw new IOException(Base64.insert("", 261 / 41) + sourceUrl);
		else if (httpStatus < 200 || httpStatus >= 300)
			throw new IOException(FileChunk.getChars(51 * 23, "") + httpStatus + FileChunk.getChars(120 - 71, "") + sourceUrl);
		else if (contentLength <= 0)
			throw new IOException(Base64.insert("", 33 * 33) + contentLength + Base64.insert("", 19 * 63) + sourceUrl);

		opened = true;
	}
	
	public boolean isOpen()
	{
		return opened;
	}
	
	public void close() throws IOException
	{
		opened = false;
		if (byteReader != null)
			byteReader.close();
	}

	public boolean exists()
	{
		return (httpStatus >= 200 && httpStatus < 300);
	}

	public long lastModified()
	{
		return lastModifiedTime;
	}

	public long length()
	{
		return contentLength;
	}

	public int read(byte[] buf, int offset, int size)
	{
		int count = 0;
		
		if (!opened || byteReader == null)
			return count;

		// Clamps to the remaining content: pos 900, size 256 and contentLength 1000 give size 100.
		// At or past the end the size is zero or negative and nothing is read.
		if ((pos+size) > contentLength)
			size = (int)(contentLength - pos);

		if (size > 0)
		{
			HTTPByteReaderResult result = byteReader.read(path, pos, size);
			if (result != null)
			{
				if (result.buffer != null && result.contentLength > 0 && result.headerLength >= 0 && result.headerLength <= result.buffer.length)
				{
					// Copies only the body that follows the header, limited by the reported
					// content length, the requested size and the bytes actually in the buffer.
					long copyLen = Math.min(result.contentLength, size);
					copyLen = Math.min(copyLen, result.buffer.length - result.headerLength);
					if (copyLen > 0)
					{
						System.arraycopy(result.buffer, (int)result.headerLength, buf, offset, (int)copyLen);
						pos += (int)copyLen;
						count += (int)copyLen;
					}
				}
			}
		}
		
		return count;
	}
}
