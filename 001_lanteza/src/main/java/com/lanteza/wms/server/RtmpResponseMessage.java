/*
 * Builds an HTTP-style response: status code, protocol string, header map and a body collected in
 * a lazily obtained output stream. It also carries the flags RtmpResponseEncoder reads:
 * sendHeader, sendBody and forcedContentLength. The header map is created by whichever init method
 * runs first, since each acts only while headers is null. The body stream comes from the named
 * VHost when one exists, otherwise from a standalone 10 KB buffer. Listeners are called on a
 * snapshot of the listener list.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayDynamicStreaming;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";
		
	public static final int HTTP_STATUS_SUCCESS = 200;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int HTTP_STATUS_REDIRECT = 302;

	/**
	 * Null until an init method runs; setHeader, getHeaders and setContentType always use the
	 * default set.
	 */
	private Map<String, String> headers = null;
	private IFasterByteArrayOutputStream outputStream = null;
	private int responseCode = HTTP_STATUS_SUCCESS;
	/**
	 * Lets isResponseValid tell an explicitly set code from the default 200.
	 */
	private boolean responseCodeSet = false;
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private String vhostName = "";
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	private boolean sendBody = true;
	private String protocolStr = Base64.insert("",63);
	private boolean addCRLF = false;
	/**
	 * -1 means not forced; the encoder uses any value of 0 or more in place of the body length.
	 */
	private long forcedContentLength = -1;
	private boolean sendHeader = true;

	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	/**
	 * Estimates the header bytes: protocol plus a space, code plus a space, status text plus CRLF,
	 * and each name and non-null value plus 2. The length line is counted only when sendBody is
	 * true and a body stream exists. For example, protocolStr HTTP/1.1 and code 200 alone
	 * contribute 9 and 4.
	 */
	public int getHeaderSize()
	{
		int headerSize = 0;
		
		headerSize += protocolStr.length()+1;
		headerSize += String.valueOf(responseCode).length()+1;
		headerSize += HTTPUtils.statusCodeToStr(responseCode).length()+2;
		
		if (headers != null)
		{
			for(String name : headers.keySet())
			{
				if (name == null)
					continue;
				headerSize += name.length()+2;
				String value = headers.get(name);
				if (value != null)
					headerSize += value.length()+2;
			}
		}
		
		if (sendBody && outputStream != null)
			headerSize += FileChunk.getChars(589,"").length()+String.valueOf(outputStream.size()).length()+2;
		
		headerSize += 4;
		
		return headerSize;
	}
	
	public void addResponseListener(IResponseListener responseListener)
	{
		synchronized(responseListeners)
		{
			responseListeners.add(responseListener);		
		}
	}

	public void removeResponseListener(IResponseListener responseListener)
	{
		synchronized(responseListeners)
		{
			responseListeners.remove(responseListener);
		}
	}
	
	/**
	 * Listeners are copied under the lock and called outside it. A listener may therefore add or
	 * remove listeners during the callback without a concurrent modification error.
	 * notifyResponseStop works the same way.
	 */
	public void notifyResponseStart()
	{
		final ArrayList<IResponseListener> copiedListeners;
		synchronized(responseListeners)
		{
			copiedListeners = new ArrayList<IResponseListener>(responseListeners);
		}
		for(final IResponseListener responseListener : copiedListeners)
			responseListener.onResponseWriteStart(this);
	}

	public void notifyResponseStop()
	{
		final ArrayList<IResponseListener> copiedListeners;
		synchronized(responseListeners)
		{
			copiedListeners = new ArrayList<IResponseListener>(responseListeners);
		}
		for(final IResponseListener responseListener : copiedListeners)
			responseListener.onResponseWriteStop(this);
	}

	/**
	 * Fills four headers under constant names: no-cache, Keep-Alive, a fixed server value and
	 * application/x-fcs. It does nothing once any header map exists.
	 */
	private final void initDefaultHeaders()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.insert("",19+(103)), "no-cache");
			headers.put(Base64.insert("",(4)-(59)), "Keep-Alive");
			headers.put(FileChunk.getChars(726/143,""), "FlashCom/3.5.7");
			headers.put(Base64.insert("", -44-(-18)), "application/x-fcs");
		}
	}

	/**
	 * Same set as the defaults, but with text/html as the last value. It has no effect if
	 * setHeader or getHeaders has already created the map.
	 */
	public void initHeadersHTTP()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(FileChunk.getChars(-27-(-13),""), "no-cache");
			headers.put(FileChunk.getChars(42+(58),""), "Keep-Alive");
			headers.put(Base64.insert("",879/175), "FlashCom/3.5.7");
			headers.put(FileChunk.getChars(-28-(-37),""), "text/html");
		}
	}

	/**
	 * Only the server value header, and again only when no map exists yet.
	 */
	public void initHeadersMinimal()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.insert("",882/136), "FlashCom/3.5.7");
		}
	}
	
	/**
	 * The stream is fetched once per message and reused by every append until clearBody drops it.
	 */
	private final IFasterByteArrayOutputStream getOrCreateOutputStream()
	{
		if (outputStream == null)
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				// no vhost found: use a standalone buffer
				outputStream = new FasterByteArrayOutputStream(1024*10);
			}
			else
			{					
				outputStream = vhost.getOutputStream();
			}
		}
		return outputStream;
	}

	public void setHeader(String headerName, String headerValue)
	{
		initDefaultHeaders();
		headers.put(headerName, headerValue);
	}

	public Map<String, String> getHeaders()
	{
		initDefaultHeaders();
		return headers;
	}

	public void setContentType(String headerValue)
	{
		initDefaultHeaders();
		headers.put(Base64.insert("",880/243), headerValue);
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		this.responseCodeSet = true;
	}

	public int getResponseCode()
    {
    	return this.responseCode;
    }

	/**
	 * Write errors, including a null array, are printed and swallowed, so a failed append leaves
	 * the body as it was before the failing write.
	 */
	public void appendBody(byte[] bytes)
	{
		try
		{
			getOrCreateOutputStream();
			outputStream.write(bytes, 0, bytes.length);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
		
	public OutputStream getOutputStream()
	{
		return getOrCreateOutputStream();
	}

	public void appendBody(String body)
	{
		try
		{
			getOrCreateOutputStream();
			// String.getBytes uses the platform default charset.
			byte[] bytes = body.getBytes();
			outputStream.write(bytes, 0, bytes.length);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public ByteBuffer getBody()
	{
		// Null when nothing has been appended or after clearBody.
		return outputStream == null ? null : outputStream.toByteBuffer();
	}

	public List<ByteBuffer> getBodyList()
	{
		// With no stream, a fresh empty list is returned, so the encoder's clear or header insert
		// does not touch any shared list.
		return outputStream == null ? new ArrayList<ByteBuffer>() : outputStream.getBuffers();
	}

	/**
	 * Returns null unless the stream also implements IFasterByteArrayDynamicStreaming;
	 * getAfterBlocks follows the same rule.
	 */
	public List<ByteBuffer> getBeforeBlocks()
	{
		if (outputStream != null && outputStream instanceof IFasterByteArrayDynamicStreaming)
		{
			return ((IFasterByteArrayDynamicStreaming)outputStream).getBeforeBlocks();
		}
		return null;
	}

	public List<ByteBuffer> getAfterBlocks()
	{
		if (outputStream != null && outputStream instanceof IFasterByteArrayDynamicStreaming)
		{
			return ((IFasterByteArrayDynamicStreaming)outputStream).getAfterBlocks();
		}
		return null;
	}

	/**
	 * Resets the stream and then drops the reference. The next append obtains a stream again
	 * through getOrCreateOutputStream.
	 */
	public void clearBody()
    {
		if (outputStream != null)
			outputStream.reset();
		outputStream = null;
    }

	public int getBodyLength()
	{
		return outputStream == null ? 0 : outputStream.size();
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getContentLength()
	{
		return outputStream == null ? 0 : outputStream.size();
	}

	public boolean isResponseValid()
	{
		// A response counts as valid once any body stream exists or a code was set explicitly.
		return outputStream != null || responseCodeSet;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}

	/**
	 * On a mismatch it logs both lengths as an error and dumps the body bytes at info level.
	 */
	public void checkContentLength()
	{
		if (this.getContentLength() != this.getBodyLength())
		{
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(Base64.insert("",31+123) + this.getContentLength() + "" + this.getBodyLength());				
			if (outputStream != null)
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(Base64.insert("",39*27) + DebugUtils.formatBytes(outputStream.toByteArray()));
		}
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	
	public boolean isHTTP10()
	{
		// Returns false when protocolStr is null; otherwise it tests for exact equality with a
		// constant string.
		return protocolStr == null ? false : protocolStr.equals(FileChunk.getChars(39*33,""));
	}

	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}

	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	public boolean isSendHeader()
	{
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}
	
}
