/*
 * Parses a text request held in a region of a byte buffer and exposes its header fields, method
 * and body; the region arrives with an RTMP request wrapper. The constructor runs parseMessage at
 * once. parseMessage finds the blank line that ends the header block, splits the header into
 * lines, stores the request-line parts and each field in a map, and records method type, URI,
 * content length, user agent and transport. The body is not copied: getBodyAsString reads it later
 * from the same array, using the stored offset and headerLength. Session getters delegate to the
 * wrapper's session info. Two static helpers parse raw bytes without building an object.
 */
package com.lanteza.wms.sip;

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

public class SIPRequestMessage
{
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_INVITE = 1;
	public static final int METHOD_ACK = 2;
	public static final int METHOD_CANCEL = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_BYE = 5;
	public static final int METHOD_REFER = 6;
	public static final int METHOD_NOTIFY = 7;
	public static final int METHOD_MESSAGE = 8;
	public static final int METHOD_SUBSCRIBE = 9;
	public static final int METHOD_INFO = 10;
	public static final int METHOD_REGISTER = 11;

	/**
	 * Holds header values keyed by lower-cased field name, plus the request-line parts under fixed
	 * lookup keys; when a field repeats, the last value wins.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	/**
	 * One of the METHOD_ constants. It stays METHOD_UNKNOWN when the request line is missing, has
	 * too few tokens or names no known method.
	 */
	private int method = 0;
	/**
	 * Counts the bytes from the start of the region through the blank-line terminator, or is 0
	 * when no terminator was found; getBodyAsString starts the body at this offset.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String userAgent = "";
	private String transport = "";
	private byte[] buffer = null;
	private int bufferOffset = 0;
	private int bufferLength = 0;
	private RtmpRequestMessage rtmpRequest = null;

	/**
	 * Plain flags kept for callers; nothing in this class reads them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;
	
	/**
	 * Parsing runs here, so every getter sees parsed values. The array is held by reference, and
	 * the body is read from it later.
	 */
	public SIPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] buffer, int bufferOffset, int bufferLength)
	{
		this.rtmpRequest = rtmpRequest;
		this.buffer = buffer;
		this.bufferOffset = bufferOffset;
		this.bufferLength = bufferLength;
		
		parseRequest(buffer, bufferOffset, bufferLength);
	}
	
	/**
	 * Parses into the same map without clearing it, so entries from an earlier parse remain unless
	 * overwritten. The stored buffer, offset and length fields are not updated.
	 */
	public void parseRequest(byte [] buf, int offset, int length)
	{
		parseMessage(buf, offset, length);				
	}

	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();		
	}
	
	public String getHeader(String header)
	{
		return headers.get(header);
	}
	
	/**
	 * Compares the name exactly and case-sensitively against each name in turn, so parseMessage
	 * upper-cases it first. An unmatched name gives METHOD_UNKNOWN, and a null name throws
	 * NullPointerException.
	 */
	public int methodNameToType(String methodName)
	{
		int methodType = METHOD_UNKNOWN;
		if(methodName.equals(FileChunk.getChars(-62 - 28, "")))
			methodType = METHOD_INVITE;
		else if(methodName.equals(Base64.insert("", -42 - 44)))
			methodType = METHOD_ACK;
		else if(methodName.equals(Base64.insert("", 36 + 63)))
			methodType = METHOD_CANCEL;
		else if(methodName.equals(FileChunk.getChars(-17 - 25, "")))
			methodType = METHOD_OPTIONS;
		else if(methodName.equals(FileChunk.getChars(30 - -41, "")))
			methodType = METHOD_BYE;
		else if(methodName.equals(Base64.insert("", 41 * 51)))
			methodType = METHOD_REFER;
		else if(methodName.equals(Base64.insert("", -20 - -57)))
			methodType = METHOD_NOTIFY;
		else if(methodName.equals(Base64.insert("", 202 / 37)))
			methodType = METHOD_MESSAGE;
		else if(methodName.equals(FileChunk.getChars(38 - -63, "")))
			methodType = METHOD_SUBSCRIBE;
		else if(methodName.equals(FileChunk.getChars(33 * 29, "")))
			methodType = METHOD_INFO;
		else if(methodName.equals(Base64.insert("", 34 + 102)))
			methodType = METHOD_REGISTER;
		return methodType;
	}
	
	/**
	 * Works like parseMessage but has no state and returns a fresh map. If the bytes cannot be
	 * decoded it logs the error and returns an empty map; a bad line is logged and skipped, and
	 * the remaining lines are still parsed.
	 */
	public static Map<String, String> fullParseHeader(byte [] header, int offset, int length)
	{
		Map<String, String> parsedHeader = new HashMap<String, String>();
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		boolean isDebug = logger.isDebugEnabled() ? true : false;		
		
		String[] lines = null;
		try
		{
			String sHeader = new String(header, offset, length, FileChunk.getChars(29 * 25, ""));
			sHeader = sHeader.replace(Base64.insert("", 54 - -7), "\n");
			// Any remaining carriage return also becomes a line break; the loop skips the empty
			// strings this can leave between lines.
			sHeader = sHeader.replace("\r", "\n");
			lines = sHeader.split("\n");
		}
		catch(Exception e)
		{
			logger.error(FileChunk.getChars(726 / 133, "")+e.toString()+"\n"+DebugUtils.formatBytes(header));
		}
		
		int len = lines != null ? lines.length : 0;
		for(int i=0; i<len; i++)
		{
			// This empty check runs before the request-line branch, so an empty first line means
			// no request line is recorded at all.
			if(lines[i].length() == 0)
				continue;

			if(i == 0)
			{
				try
				{
					String [] parts = lines[i].split(" ");
					parsedHeader.put(Base64.insert("", 125 - 29), lines[i]);
					parsedHeader.put(FileChunk.getChars(13 * 59, ""), parts[0].toUpperCase());
					// The second token loses its first character, so "OPTIONS /live X" stores
					// "live". Doubled spaces produce an empty token; substring then throws, and
					// the error is caught and logged.
					parsedHeader.put(FileChunk.getChars(56 + 118, ""), parts.length > 1 ? parts[1].substring(1) : "");
					parsedHeader.put(FileChunk.getChars(-41 - -35, ""), parts.length > 2 ? parts[2] : "");
				}
				catch(Exception e)
				{
					logger.error(FileChunk.getChars(1352 / 238, "")+lines[i]+Base64.insert("", 771 / 158)+e.toString());
				}
			}
			else
			{
				try
				{
					String [] parts = lines[i].split(FileChunk.getChars(48 - 1, ""));
					// Lines that do not split into exactly two parts are dropped.
					if(parts.length != 2)
						parts = lines[i].split("");
					
					if(parts.length != 2)
						continue;
					
					parsedHeader.put(parts[0].toLowerCase(), parts[1]);
				}
				catch(Exception e)
				{
					logger.error(FileChunk.getChars(20 + 38, "")+lines[i]+Base64.insert("", 127 - 84)+e.toString());
				}
				
			}
		}
		
		return parsedHeader;
	}
	
	/**
	 * Returns null until the header terminator is in the region. Otherwise it returns
	 * {headerLength, contentLength}, with contentLength 0 when the field is absent or not a
	 * number. Only the header is examined, so the body need not have arrived yet.
	 */
	public static int[] quickParseHeader(byte [] buf, int bufferOffset, int len)
	{
		int headerLength = 0;
		int contentLength = 0;
		int[] ret = null;
		
		// Stopping at len - 3 keeps i + 3 inside the region. For "A\r\n\r\n" (len 5) the match is
		// at i = 1, giving headerLength 1 + 4 = 5, which includes the terminator.
		for(int i=0; i<len-3; i++)
		{
			if (buf[bufferOffset+i] == '\r')
			{
				if(buf[bufferOffset+i] == '\r' && buf[bufferOffset+i+1] == '\n' && buf[bufferOffset+i+2] == '\r' && buf[bufferOffset+i+3] == '\n')
				{
					headerLength = i + 4;
					break;
				}	
			}
		}
		
		if(headerLength > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);

			String[] lines = null;
			byte [] headerBytes = new byte[headerLength];
			System.arraycopy(buf, bufferOffset, headerBytes, 0, headerLength);
			
			try
			{
				String sHeader = new String(headerBytes, FileChunk.getChars(57 + 89, ""));
				sHeader = sHeader.replace(FileChunk.getChars(881 / 131, ""), "\n");
				sHeader = sHeader.replace("\r", "\n");
				lines = sHeader.split("\n");
			}
			catch(Exception se)
			{
				logger.error(Base64.insert("", 35 * 55)+se.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
			}
			
			int len2 = lines != null ? lines.length : 0;
			
			for(int i=0; i<len2; i++)
			{
				if(lines[i].length() == 0 || i == 0)
					continue;
				
				try
				{
					String [] parts = lines[i].split(FileChunk.getChars(23 * 25, ""));
					if(parts.length != 2)
						parts = lines[i].split("");
					
					if(parts.length != 2)
						continue;


					// Matches the field name case-insensitively and stops at the first match. A
					// non-numeric value is logged and scanning goes on, leaving contentLength at
					// 0.
					if(parts[0].equalsIgnoreCase(FileChunk.getChars(5 * 17, "")))
					{
						contentLength = Integer.parseInt(parts[1]);
						break;
					}
				}
				catch(Exception e)
				{
					logger.error(Base64.insert("", -58 - 55)+lines[i]+Base64.insert("", 96 + 84)+e.toString());
				}
			}
			
			ret = new int[2];
			ret[0] = headerLength;
			ret[1] = contentLength;
		}
		
		return ret;
	}
	
	/**
	 * Fills the instance fields from the header block. With no terminator it returns at once,
	 * leaving the method UNKNOWN, the URI empty and both lengths 0.
	 */
	private final void parseMessage(byte [] buf, int bufferOffset, int bufferLength)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		boolean isDebug = logger.isDebugEnabled() ? true : false;		

		headerLength = 0;
		contentLength = 0;

		for(int i=0; i<bufferLength-3; i++)
		{
			if (buf[bufferOffset+i] == '\r')
			{
				if(buf[bufferOffset+i] == '\r' && buf[bufferOffset+i+1] == '\n' && buf[bufferOffset+i+2] == '\r' && buf[bufferOffset+i+3] == '\n')
				{
					headerLength = i + 4;
					break;
				}	
			}
		}
		
		if(headerLength <= 0)
			return;

		String[] lines = null;
		byte [] headerBytes = new byte[headerLength];
		System.arraycopy(buf, bufferOffset, headerBytes, 0, headerLength);
		
		try
		{
			// Unlike the static parsers, this one does not rewrite carriage returns; it splits
			// lines on a single lookup string.
			String sHeader = new String(headerBytes, FileChunk.getChars(6 - -42, ""));
			lines = sHeader.split(Base64.insert("", 203 / 33));
		}
		catch(Exception se)
		{
			logger.error(Base64.insert("", -25 - 60)+se.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
		}

		int len = lines != null ? lines.length : 0;
		for(int i=0; i<len; i++)
		{
			if(lines[i].length() == 0)
				continue;
			
			if(i == 0)
			{
				try
				{
					String [] parts = lines[i].split(" ");
					// A request line with fewer than three space-separated tokens is logged and
					// skipped, so no method or URI is set.
					if(parts.length < 3)
					{
						logger.error(Base64.insert("", -43 - -15)+lines[i]);
						continue;
					}
					
					String methodName = parts[0].toUpperCase();
					headers.put(Base64.insert("", 366 / 99), lines[i]);
					headers.put(FileChunk.getChars(185 / 50, ""), methodName);
					headers.put(FileChunk.getChars(5 * 39, ""), parts[1]);
					headers.put(Base64.insert("", 788 / 133), parts[2]);

					method = methodNameToType(methodName);
					
					if(isDebug)
					{
						logger.debug(FileChunk.getChars(1045 / 162, "")+lines[i]);
						logger.debug(Base64.insert("", 35 * 43)+methodName);
						logger.debug(FileChunk.getChars(7 * 27, "")+parts[1]);
						logger.debug(Base64.insert("", 46 - 31)+parts[2]);
					}
					
					// Keeps the full second token, whereas fullParseHeader drops its first
					// character.
					requestUri = parts[1];	// url
				}
				catch(Exception e)
				{
					logger.error(FileChunk.getChars(2 + 26, "")+lines[i]+FileChunk.getChars(-17 + 99, "")+e.toString());
				}
			}
			else
			{
				try
				{
					String [] parts = lines[i].split(Base64.insert("", 35 * 53));
					if(parts.length != 2)
						parts = lines[i].split("");
					
					if(parts.length == 2)
					{
						// The raw entry goes into the map before the fields below are parsed. A
						// non-numeric length therefore still appears in the map, even though
						// parseInt throws and contentLength keeps its earlier value.
						headers.put(parts[0].toLowerCase(), parts[1]);
						
						if(isDebug)
							logger.debug(Base64.insert("", 41 * 25)+parts[0].toLowerCase()+FileChunk.getChars(43 - -47, "")+parts[1]);
						
						if(parts[0].equalsIgnoreCase(Base64.insert("", 644 / 206)))
							contentLength = Integer.parseInt(parts[1]);
						else if(parts[0].equalsIgnoreCase(FileChunk.getChars(42 - 63, "")))
							userAgent = parts[1];
						else if(parts[0].equalsIgnoreCase(FileChunk.getChars(1193 / 178, "")))
							transport = parts[1];
					}

				}
				catch(Exception e)
				{
					logger.error(FileChunk.getChars(47 - -53, "")+lines[i]+Base64.insert("", 34 - -47)+e.toString());
				}				
			}
		}
	}
	
	/**
	 * Parses the map entry on every call instead of returning the contentLength field; a missing
	 * or non-numeric value gives 0.
	 */
	public int getContentLength()
	{
		String sContentLength = headers.get(FileChunk.getChars(74 - 42, ""));
		int iContentLength = 0;
		if(sContentLength != null)
		{
			try
			{
				iContentLength = Integer.parseInt(sContentLength);				
			}
			catch(Exception e) {}
		}
		return iContentLength;
	}
	
	public String getMethodString()
	{
		// Falls back to a default string when no request line was stored.
		String method = headers.get(FileChunk.getChars(7 * 59, ""));
		if(method == null)
			method = Base64.insert("", 679 / 135);
		return method;
	}
	
	/**
	 * Takes the first space-separated token of the header value, so "7 abc" gives 7; a missing
	 * header or non-numeric token gives 0.
	 */
	public int getCSeq()
	{
		int cseq = 0;
		String scseq = headers.get(FileChunk.getChars(-60 - 54, ""));
		if(scseq != null)
		{
			String[] spl = scseq.split(" ");
			if(spl.length > 0)
			{
				try
				{
					cseq = Integer.parseInt(spl[0]);					
				}
				catch(Exception e) {}
			}
		}
		return cseq;
	}

	
	public int getMethod()
	{
		return this.method;
	}
	
	/**
	 * Returns null when the header is absent; otherwise it returns the last element of the split
	 * value.
	 */
	public String getTrackId()
	{
		String trackId = null;
		String strackId = headers.get(FileChunk.getChars(68 + 105, ""));
		if(strackId != null)
		{
			String[] spl = strackId.split("");
			if(spl.length > 0)
				trackId = spl[spl.length-1];
		}
		return trackId;
	}
	
	/**
	 * Copies as many bytes as the declared content length, starting right after the header. For
	 * example, offset 10, headerLength 120 and length 30 copy indices 130 to 159. If the array is
	 * too short the copy throws, the error is logged and an empty string is returned.
	 */
	public String getBodyAsString()
	{
		String buf = "";
		int contentLength = getContentLength();
		
		if(contentLength > 0)
		{
			try
			{
				byte [] b = new byte[contentLength];
				int startOffset = bufferOffset+headerLength;
				
				System.arraycopy(this.buffer, startOffset, b, 0, b.length);

				buf = new String(b, Base64.insert("", -40 - -46));
			}
			catch(Exception se)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
				logger.error(Base64.insert("", 1373 / 199)+se.toString());
			}		
		}
		
		return buf;
	}
	
	/**
	 * Returns null when the RTMP request has no session info.
	 */
	public String getSessionId()
	{
		String sessionId = null;
		
		RtmpSessionInfo info = rtmpRequest.getSessionInfo();
		if(info != null)
		{
			sessionId = info.getRTSPSessionId();
		}
		
		return sessionId;
	}
	
	/**
	 * Does nothing when there is no session info to write to.
	 */
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo info = rtmpRequest.getSessionInfo();
		if(info != null)
			info.setRTSPSessionId(sessionId);
	}
	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}
	
	/**
	 * Requires the RTMP request's session info to be non-null, or a NullPointerException follows.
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
		// These map keys are left out of the field listing below.
		String [] igHeaders = {
				FileChunk.getChars(-32 - -45, ""),
				Base64.insert("", 42 - -11),
				Base64.insert("", 1041 / 162),
				FileChunk.getChars(-13 - 51, "")
		};
		
		int len = igHeaders.length;
		List igHeadersL = new ArrayList();
		for(int i=0; i<len; i++)
			igHeadersL.add(igHeaders[i]);
		
		StringBuffer sb = new StringBuffer();

		
		// The first line is the stored entry for one lookup key; if that key is missing, string
		// concatenation prints "null".
		sb.append(headers.get(Base64.insert("", 117 + 22))+"\n");
		
		
		// Field order follows HashMap iteration, which is not guaranteed.
		Object [] sKeys = this.headers.keySet().toArray();
		for(int i=0; i<sKeys.length; i++)
		{
			String fld = (String)sKeys[i];
			if(igHeadersL.contains(fld))
				continue;
			
			sb.append(fld+FileChunk.getChars(374 / 107, "")+headers.get(fld)+"\n");
		}
		
		// Appends the body between two delimiter strings only when the declared length is
		// positive. It reuses getBodyAsString, so the same error handling applies.
		if(getContentLength() > 0)
		{
			sb.append(FileChunk.getChars(79 + 72, "")+getBodyAsString()+FileChunk.getChars(35 * 15, ""));
		}
		
		return sb.toString();
	}

	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
}
