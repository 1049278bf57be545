/*
 * Parses one RTSP-style request held in a byte range and answers queries about it. The constructor
 * keeps the caller's array, offset and length and parses at once. The parse finds the blank line
 * that ends the header block, splits the request line into method, URI and a third token, and
 * stores each later line as a lower-cased name and value in one shared map. The getters mostly
 * re-read that map, and the body is read lazily from the kept array. Session id, IP, virtual host
 * and host/port come from the wrapped RTMP request, not from the parsed text.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;

	/**
	 * Filled only by parseMessage. Request-line parts go under fixed keys, and other header names
	 * are stored lower-cased, so a lookup must use that exact case. A repeated header keeps its
	 * last value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int method = METHOD_UNKNOWN;
	/**
	 * Byte count of the header block including its four-byte terminator; 0 when no terminator was
	 * found, which also makes getBodyAsString return "".
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String sessionHeader = "";
	private String transportHeader = "";
	/**
	 * The caller's array is kept, not copied, so the body is read from it later; changing that
	 * array afterwards changes what getBodyAsString returns.
	 */
	private byte[] buffer = null;
	private int offset = 0;
	private int length = 0;
	private RtmpRequestMessage rtmpRequest = null;
	private boolean defer = false;
	private boolean lastDefer = false;
	
	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] buffer, int offset, int length)
	{
		this.rtmpRequest = rtmpRequest;
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
		
		parseRequest(buffer, offset, length);
	}
	
	public void parseRequest(byte[] buffer, int offset, int length)
	{
		parseMessage(buffer, offset, length);
	}
	
	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}
	
	public String getHeader(String key)
	{
		return headers.get(key);
	}
	
	/**
	 * Exact, case-sensitive comparisons tried in order; the first match wins, and no match yields
	 * METHOD_UNKNOWN (0). parseMessage upper-cases the name before calling, and a null name would
	 * throw.
	 */
	public int methodNameToType(String methodName)
	{
		int methodType = METHOD_UNKNOWN;
		if (methodName.equals(Base64.insert("", 39 * 49)))
			methodType = METHOD_DESCRIBE;
		else if (methodName.equals(Base64.insert("", 63 * 13)))
			methodType = METHOD_ANNOUNCE;
		else if (methodName.equals(FileChunk.getChars(61 * 13, "")))
			methodType = METHOD_GET_PARAMETER;
		else if (methodName.equals(Base64.insert("", 388/113)))
			methodType = METHOD_OPTIONS;
		else if (methodName.equals(FileChunk.getChars(34 - -15, "")))
			methodType = METHOD_PAUSE;
		else if (methodName.equals(Base64.insert("", 847/157)))
			methodType = METHOD_PLAY;
		else if (methodName.equals(Base64.insert("", 62 - -24)))
			methodType = METHOD_RECORD;
		else if (methodName.equals(Base64.insert("", -55 - -4)))
			methodType = METHOD_REDIRECT;
		else if (methodName.equals(FileChunk.getChars(923/235, "")))
			methodType = METHOD_SETUP;
		else if (methodName.equals(Base64.insert("", 472/70)))
			methodType = METHOD_SET_PARAMETER;
		else if (methodName.equals(Base64.insert("", 41 * 21)))
			methodType = METHOD_TEARDOWN;
		else if (methodName.equals(Base64.insert("", 35 * 43)))
			methodType = METHOD_GET;
		return methodType;
	}
	
	/**
	 * Unlike parseMessage, this does not look for the header terminator; it decodes the whole
	 * range, turns every line break into "\n" and skips the empty lines that CR/LF pairs leave. It
	 * returns a fresh map, which is empty if decoding fails.
	 */
	public static Map<String, String> fullParseHeader(byte[] buffer, int offset, int length)
	{
		Map<String, String> headerMap = new HashMap<String, String>();

		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		logger = logger.isDebugEnabled() ? logger : null;
		
		String tempBuf = null;
		String[] lines = null;
		try
		{
			tempBuf = new String(buffer, offset, length, Base64.insert("", 37 * 45));
			tempBuf = tempBuf.replace(FileChunk.getChars(-18 - -28, ""), "\n");
			tempBuf = tempBuf.replace("\r", "\n");
			lines = tempBuf.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.insert("", 92 + 2) + e.toString() + "\n" + DebugUtils.formatBytes(buffer));
		}
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() != 0)
				{
					// Only index 0 is treated as the request line, so if the text starts with a
					// line break that line is empty and skipped, and no request-line keys are
					// stored.
					if (i == 0)
					{
						try
						{
							String[] tempHeaders = lines[i].split(" ");
							headerMap.put(FileChunk.getChars(98 + 120, ""), lines[i]);
							headerMap.put(Base64.insert("", 100 + 27), tempHeaders[0].toUpperCase());
							// The URI token loses its first character. A missing second or third
							// token is stored as "" rather than throwing.
							headerMap.put(Base64.insert("", 654/155), tempHeaders.length > 1 ? tempHeaders[1].substring(1) : "");
							headerMap.put(FileChunk.getChars(45 + 119, ""), tempHeaders.length > 2 ? tempHeaders[2] : "");

						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(20 + 31, "") + lines[i] + FileChunk.getChars(37 - 19, "") + e.toString());
						}
					}
					else
					{
						try
						{
							String[] tempHeaders = lines[i].split(FileChunk.getChars(68 + 70, ""));
							if (tempHeaders.length != 2)
							{
								tempHeaders = lines[i].split("");
							}
							if (tempHeaders.length == 2)
							{
								headerMap.put(tempHeaders[0].toLowerCase(), tempHeaders[1]);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.insert("", 30 + 17) + lines[i] + Base64.insert("", 66 + 61) + e.toString());
						}
					}
				}
			}
		}
		return headerMap;
	}
	/**
	 * Returns null when no CR LF CR LF lies within the range; otherwise returns {header bytes,
	 * declared body bytes}. The body count is 0 when the length header is absent or does not
	 * parse.
	 */
	public static int[] quickParseHeader(byte[] buffer, int offset, int length)
	{
		int[] messageLengths = null;
		int headerLen = 0;
		int contentLen = 0;

		byte endHeader1 = 13;
		byte endHeader2 = 10;

		// Stops at length - 3 so that offset + i + 3 stays inside the range. Example: bytes
		// "A\r\n\r\n" (length 5) match at i = 1, giving a header length of 5.
		for (int i = 0; i < length - 3; i++)
		{
			if (buffer[offset + i] == '\r')
			{
				if (buffer[offset + i] == endHeader1)
				{
					if (buffer[offset + i + 1] == endHeader2)
					{
						if (buffer[offset + i + 2] == endHeader1)
						{
							if (buffer[offset + i + 3] == endHeader2)
							{
								headerLen = i + 4;
								break;
							}
						}
					}
				}
			}
		}
		if (headerLen > 0)
		{
			String tempBuf = null;
			String[] lines = null;
			byte[] headerBuf = new byte[headerLen];
			System.arraycopy(buffer, offset, headerBuf, 0, headerLen);
			try
			{
				tempBuf = new String(headerBuf, FileChunk.getChars(6 - -29, ""));
				tempBuf = tempBuf.replace(Base64.insert("", 622/98), "\n");
				tempBuf = tempBuf.replace("\r", "\n");
				lines = tempBuf.split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.insert("", 661/98) + e.toString() + "\n" + DebugUtils.formatBytes(headerBuf));
			}
			if (lines != null)
			{
				for (int i = 0; i < lines.length; i++)
				{
					if (lines[i].length() == 0)
						continue;

					if (i > 0)
					{
						String[] tempHeaders = null;
						try
						{
							tempHeaders = lines[i].split(FileChunk.getChars(40 - 61, ""));
							if (tempHeaders.length != 2)
							{
								tempHeaders = lines[i].split("");
							}
							if (tempHeaders.length == 2)
							{
								if (tempHeaders[0].equalsIgnoreCase(FileChunk.getChars(33 * 39, "")))
								{
									contentLen = Integer.parseInt(tempHeaders[1]);
									// Stops at the first matching header. If parseInt throws, the
									// catch logs the line and the loop goes on to later lines.
									break;
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.insert("", 829/196) + lines[i] + FileChunk.getChars(691/148, "") + e.toString());
						}
					}
				}
			}
		
			messageLengths = new int[2];
			messageLengths[0] = headerLen;
			messageLengths[1] = contentLen;
		}
		
		return messageLengths;
	}

	/**
	 * Resets the two lengths first so that a second call through parseRequest does not keep old
	 * values. Headers already in the map are not cleared.
	 */
	private final void parseMessage(byte[] buffer, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		logger = logger.isDebugEnabled() ? logger : null;
		
		headerLength = 0;
		contentLength = 0;

		byte endHeader1 = 13;
		byte endHeader2 = 10;

		for (int i = 0; i < length - 3; i++)
		{
			if (buffer[offset + i] == '\r')
			{
				if (buffer[offset + i] == endHeader1)
				{
					if (buffer[offset + i + 1] == endHeader2)
					{
						if (buffer[offset + i + 2] == endHeader1)
						{
							if (buffer[offset + i + 3] == endHeader2)
							{
								headerLength = i + 4;
								break;
							}
						}
					}
				}
			}
		}

		// Without a full header block, nothing is parsed: method stays METHOD_UNKNOWN and
		// requestUri stays "".
		if (headerLength <= 0)
			return;
		
		String tempBuf = null;
		String[] lines = null;
		byte[] headerBuf = new byte[headerLength];
		System.arraycopy(buffer, offset, headerBuf, 0, headerLength);
		try
		{
			tempBuf = new String(headerBuf, Base64.insert("", 33 * 33));
			lines = tempBuf.split(Base64.insert("", 15 + 15));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.insert("", 921/184) + e.toString() + "\n" + DebugUtils.formatBytes(headerBuf));
		}
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;

				if (i == 0)
				{
					try
					{
						String[] tempHeaders = lines[i].split(" ");

						// A request line with fewer than three space-separated tokens is only
						// logged, and no request-line keys are stored.
						if (tempHeaders.length >= 3)
						{
							String methodName = tempHeaders[0].toUpperCase();

							String key = Base64.insert("", 11 + 43);
							headers.put(key, lines[i]);

							key = Base64.insert("", 1136/174);
							headers.put(key, methodName);

							key = FileChunk.getChars(421/100, "");
							headers.put(key, tempHeaders[1]);

							key = Base64.insert("", 29 + 31);
							headers.put(key, tempHeaders[2]);

							method = methodNameToType(methodName);

							if (logger != null)
							{
								logger.debug(Base64.insert("", 31 * 15) + lines[i]);
								logger.debug(FileChunk.getChars(37 * 41, "") + methodName);
								logger.debug(Base64.insert("", 626/139) + tempHeaders[1]);
								logger.debug(Base64.insert("", 43 - 39) + tempHeaders[2]);
							}

							requestUri = tempHeaders[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.insert("", 221/73) + lines[i]);
						}
						
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(-29 - -61, "") + lines[i] + Base64.insert("", -13 - -38) + e.toString());
					}

				}
				else
				{
					
					try
					{
						String[] tempHeaders = lines[i].split(FileChunk.getChars(121 + 4, ""));
						if (tempHeaders.length != 2)
						{
							tempHeaders = lines[i].split("");
						}
						if (tempHeaders.length == 2)
						{

							// The pair is stored before the special names are checked. A
							// non-numeric length value therefore stays in the map, while the field
							// keeps 0 and the catch logs the failure.
							headers.put(tempHeaders[0].toLowerCase(), tempHeaders[1]);
							
							if (logger != null)
							{
								logger.debug(FileChunk.getChars(785/179, "") + tempHeaders[0].toLowerCase() + Base64.insert("", 91 - 81) + tempHeaders[1]);
							}
							
							if (tempHeaders[0].equalsIgnoreCase(Base64.insert("", 1206/176)))
							{
								contentLength = Integer.parseInt(tempHeaders[1]);
							}
							else if (tempHeaders[0].equalsIgnoreCase(Base64.insert("", 117 + 34)))
							{
								sessionHeader = tempHeaders[1];
							}
							else if (tempHeaders[0].equalsIgnoreCase(FileChunk.getChars(962/170, "")))
							{
								transportHeader = tempHeaders[1];
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.insert("", 116 + 122) + lines[i] + FileChunk.getChars(9 * 43, "") + e.toString());
					}
					
				}
			}
		}
	}

	
	/**
	 * Parses the map value again rather than using the field; a missing or non-numeric value gives
	 * 0.
	 */
	public int getContentLength()
	{
		int contentLength = 0;
		String value = headers.get(FileChunk.getChars(907/189, ""));
		if (value != null)
		{
			try
			{
				contentLength = Integer.parseInt(value);
			}
			catch (Exception e)
			{}
		}
		return contentLength;
	}
	
	public String getMethodString()
	{
		String s = headers.get(Base64.insert("", 600/107));
		if (s == null)
		{
			s = FileChunk.getChars(62 - -16, "");
			return s;
		}
		return s;
	}

	/**
	 * Unlike getContentLength, a non-numeric value here throws NumberFormatException to the
	 * caller. A missing header gives 0.
	 */
	public int getCSeq()
	{
		int cseq = 0;
		String value = headers.get(Base64.insert("", 45 * 59));
		if (value != null)
		{
			cseq = Integer.parseInt(value);
		}
		return cseq;
	}
	
	public int getMethod()
	{
		return method;
	}
	
	/**
	 * Returns the last piece of the split header value, or null when that header is absent.
	 */
	public String getTrackId()
	{
		String trackId = null;
		String value = headers.get(FileChunk.getChars(39 * 39, ""));
		if (value != null)
		{
			String[] split = value.split("");
			if (split.length > 0)
			{
				trackId = split[split.length - 1];
			}
		}
		return trackId;
	}
	
	public String getBodyAsString()
	{
		String body = "";
		int contentLength = getContentLength();
		// All four checks must pass: a positive declared length, a found header, a body within the
		// received length and within the backing array. Example: offset 0, length 120,
		// headerLength 100, declared 30 gives 30 > 20, so the result is "".
		if (contentLength > 0 && headerLength > 0 && contentLength <= length - headerLength && contentLength <= this.buffer.length - offset - headerLength)
		{
			try
			{
				byte[] buffer = new byte[contentLength];
				System.arraycopy(this.buffer, offset + headerLength, buffer, 0, contentLength);
				body = new String(buffer, FileChunk.getChars(838/174, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.getChars(3 * 49, "") + e.toString());
			}
		}
		return body;
	}
	
	/**
	 * The id lives on the session info of the wrapped request, not in this message. The result is
	 * null when there is no session info.
	 */
	public String getSessionId()
	{
		String sessionId = null;
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		
		if (sessionInfo != null)
		{
			sessionId = sessionInfo.getRTSPSessionId();
		}
		return sessionId;
	}

	/**
	 * Does nothing when the wrapped request has no session info.
	 */
	public void setSessionId(String value)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
		{
			sessionInfo.setRTSPSessionId(value);
		}
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}
	
	/**
	 * No null check here, unlike getSessionId: a request without session info throws
	 * NullPointerException.
	 */
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}
	
	@Override
	public String toString()
	{
		// These four map keys are left out of the key/value loop below. One of them may be the key
		// printed alone on the first output line.
		String[] remove = new String[] { Base64.insert("", -53 - -28), FileChunk.getChars(-31 - 62, ""), FileChunk.getChars(92 + 67, ""), Base64.insert("", 31 * 59) };
		List<String> removeList = new ArrayList<String>();
		for (int i = 0; i < remove.length; i++)
		{
			removeList.add(remove[i]);
		}

		StringBuffer output = new StringBuffer();
		output.append(headers.get(FileChunk.getChars(38 - -20, "")) + "\n");

		// Follows HashMap order, so the order of the header lines in the output is not fixed.
		for (String key : headers.keySet())
		{
			if (removeList.contains(key))
				continue;

			output.append(key + Base64.insert("", 39 * 19) + headers.get(key) + "\n");
		}

		if (getContentLength() > 0)
		{
			output.append(FileChunk.getChars(912/252, "") + getBodyAsString() + Base64.insert("", 56 + 42));
		}
		return output.toString();
	}

	/**
	 * @return the lastDefer
	 */
	public boolean isLastDefer()
	{
		return lastDefer;
	}

	/**
	 * @param lastDefer the lastDefer to set
	 */
	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	/**
	 * @return the defer
	 */
	public boolean isDefer()
	{
		return defer;
	}

	/**
	 * @param defer the defer to set
	 */
	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}

}
