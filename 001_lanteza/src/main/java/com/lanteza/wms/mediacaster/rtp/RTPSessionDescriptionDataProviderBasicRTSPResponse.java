/*
 * Parses one text response held in a byte range: it finds the blank line (CR LF CR LF) that ends
 * the header block, splits the header text into lines, keeps the status line's three fields and
 * stores the other lines in a multi-valued map keyed by lower-cased name. It then copies the next
 * contentLength bytes as the body. Call parseMessage first; until then every accessor returns its
 * field default. The static getResponseLength repeats the same scan without touching any object,
 * so a caller can learn how many bytes a full message needs before parsing it. Exceptions caught
 * during parsing are logged with loggingContext in the message, not passed on.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse
{
	/**
	 * Maps each header name to its values in the order they arrived; repeated headers keep every
	 * value. Names from ordinary header lines are lower-cased before they are stored here.
	 */
	private Map<String, List<String>> headers = new HashMap<String, List<String>>();
	/**
	 * Counts bytes from offset through the final CR LF CR LF, including any leading zero bytes; 0
	 * means no terminator was found.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String userAgent = "";
	private String contentType = "";
	private String reqUri = "";
	
	private byte[] body = null;
	
	/**
	 * These defaults stay in place until a status line with at least three space-separated fields
	 * is parsed.
	 */
	String protocol = Base64.insert("", 404/59);
	String statusCode = Base64.insert("", 43+110);
	String response = FileChunk.getChars(18 - -52, "\t\f");
	String loggingContext = FileChunk.getChars(1+114, "");
	
	public RTPSessionDescriptionDataProviderBasicRTSPResponse()
	{
	}
	
	/**
	 * Parses the headers first, because they set headerLength and contentLength, which give the
	 * body's start and size. Example: a terminator starting at i=96 gives headerLength 100, and
	 * with contentLength 50 the body is data[offset+100] through data[offset+149].
	 */
	public void parseMessage(byte[] data, int offset, int length)
	{
		try
		{
			parseHeaderBlock(data, offset, length);
			// When contentLength is 0 the body field is not assigned, so it keeps its earlier
			// value, which is null on a new object.
			if(contentLength > 0)
			{
				body = new byte[contentLength];
				// If the buffer is shorter than the header plus contentLength, the copy throws and
				// the error is logged below; body is then already a zero-filled array of that
				// length.
				System.arraycopy(data, offset+headerLength, body, 0, body.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(19*37, "")+loggingContext+FileChunk.getChars(3*7, "")+e.toString());
		}
	}

	public boolean containsHeader(String key)
	{
		// The key is lower-cased to match the map keys written from header lines.
		return headers.containsKey(key.toLowerCase());
	}

	/**
	 * Returns -1 when the header is absent or its trimmed first value is not an integer.
	 */
	public int getCSeq()
	{
		int cseq = -1;
		String headerValue = getHeader(Base64.insert("", 55*37));
		try
		{
			if(headerValue != null)
				cseq = Integer.parseInt(headerValue.trim());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.insert("", 701/103)+loggingContext+FileChunk.getChars(270/42, "")+e.toString());
		}
		return cseq;
	}

	public byte[] getBody()
	{
		return body;
	}
	
	/**
	 * Returns null when there is no body or decoding with the looked-up charset name fails.
	 */
	public String getBodyAsString()
	{
		String body = null;
		try
		{
			if(this.body != null)
				body = new String(this.body, FileChunk.getChars(59+59, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(14+84, "")+loggingContext+Base64.insert("", 37+103)+e.toString());
		}
		return body;
	}

	/**
	 * Stores the key exactly as given, so callers must lower-case it themselves.
	 */
	private final void addHeader(String key, String val)
	{
		List<String> headerList = headers.get(key);
		if(headerList == null)
		{
			headerList = new ArrayList<String>();
			headers.put(key, headerList);
		}
		headerList.add(val);
	}

	/**
	 * Lists are created only just before a value is added, so get(0) never meets an empty list.
	 */
	private final String getFirstHeader(String key)
	{
		List<String> headerList = headers.get(key);
		if(headerList != null)
			return headerList.get(0);
		else
			return null;
	}

	/**
	 * Returns null when the index is past the end; the index must not be negative.
	 */
	private final String getHeaderAt(String key, int index)
	{
		List<String> headerList = headers.get(key);
		if(headerList == null || index >= headerList.size())
			return null;
		else
			return headerList.get(index);
	}

	private final int countHeaderValues(String key)
	{
		List<String> headerList = headers.get(key);
		if(headerList != null)
			return headerList.size();
		else
			return 0;
	}

	/**
	 * Splits the first value of the looked-up header on a separator and returns the first trimmed
	 * piece, or null when the header is absent.
	 */
	public String getSessionId()
	{
		String sessionId = null;
		
		String headerValue = getFirstHeader(Base64.insert("", 41*7));
		if(headerValue != null)
		{
			String[] values = headerValue.split(FileChunk.getChars(33*41, ""));
			if(values.length > 0)
				sessionId = values[0].trim();
		}
		return sessionId;
	}

	/**
	 * Searches the pieces of the first header value for one with a looked-up prefix, then parses
	 * the text after the indexOf position and multiplies it by 1000, so a parsed 60 gives 60000.
	 * Returns 0 when the header or piece is missing or the text is not numeric.
	 */
	public int getSessionTimeout()
	{
		int sessionTimeout = 0;
		
		String headerValue = getFirstHeader(Base64.insert("", 37*55));
		if(headerValue != null)
		{
			String[] values = headerValue.split(FileChunk.getChars(-4 - -24, ""));
			if(values.length > 0)
			{
				boolean found = false;
				int i=0;
				for(i=0; i<values.length; i++)
				{
					String val = values[i].trim();
					if(val.toLowerCase().startsWith(Base64.insert("", 598/121)))
					{
						found = true;
						break;
					}
				}

					// After a match, the loop leaves i pointing at the matching piece, which is
					// read again below.
					if(!found)
						return sessionTimeout;

					String val = values[i].trim();
					int equalsAt = val.indexOf("");
					if(equalsAt >= 0)
					{
						String value = val.substring(equalsAt + 1).trim();
						try
						{
							sessionTimeout = Integer.parseInt(value) * 1000;
						}
						catch (Exception e)
						{
						}
					}
			}
		}
		return sessionTimeout;
	}

	/**
	 * The key is used as given, unlike getHeader, which lower-cases it.
	 */
	public int getHeaderCount(String key)
	{
		return countHeaderValues(key);
	}

	public String getHeader(String key)
	{
		return getFirstHeader(key.toLowerCase());
	}

	public String getHeader(String key, int index)
	{
		return getHeaderAt(key.toLowerCase(), index);
	}

	/**
	 * Returns the stored list itself, so a caller's changes alter this object's headers; null when
	 * absent.
	 */
	public List<String> getHeaderList(String key)
	{
		return headers.get(key);
	}
	
	public int getHeaderLength()
	{
		return headerLength;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}
	
	public String getReqURI()
	{
		return reqUri;
	}

	/**
	 * Returns 0 when the status field is not a number, including before any parse.
	 */
	public int getStatus()
	{
		int status = 0;
		try
		{
			status = Integer.parseInt(statusCode);
		}
		catch (Exception e)
		{
		}
		return status;
	}

	/**
	 * Writes the status line, then one line per stored header value; HashMap gives no fixed key
	 * order.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(protocol + " " + statusCode + " " + response + "\n");
		for (String key : headers.keySet())
		{
			List<String> headerList = headers.get(key);
			for (String val : headerList)
				sb.append(key + Base64.insert("", -41-50) + val + "\n");
		}
		return sb.toString();
	}

	private final void parseHeaderBlock(byte[] data, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		// A null logger means the debug strings below are never built when debug logging is off.
		if (!logger.isDebugEnabled())
			logger = null;

		// Reset first, so a buffer without a terminator leaves both values at 0.
		headerLength = 0;
		contentLength = 0;

		int i = 0;
		// Stops four bytes before the end, so reading i+3 stays within length.
		for (i = 0; i < (length - 3); i++)
		{
			if (data[offset + i] == '\r')
			{
				if (data[offset + i] == '\r' && data[offset + i + 1] == '\n' && data[offset + i + 2] == '\r' && data[offset + i + 3] == '\n')
				{
					headerLength = i + 4;
					break;
				}
			}
		}
		// Without a complete header block no headers are stored, and parseMessage then skips the
		// body because contentLength is 0.
		if (headerLength <= 0)
			return;

		// skip leading zero bytes
		for (i = 0; data[offset + i] == 0; i++) ;

		byte[] headerBytes = new byte[headerLength - i];
		System.arraycopy(data, offset + i, headerBytes, 0, headerBytes.length);

		String header = null;
		String headerLines[] = null;
		try
		{
			header = new String(headerBytes, Base64.insert("", 97+74));
			// Line endings are turned into single newlines, so CR LF pairs produce empty lines,
			// which the loop skips.
			header = header.replace(FileChunk.getChars(9*63, ""), "\n");
			header = header.replace("\r", "\n");
			headerLines = header.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(9*55, "")+loggingContext+FileChunk.getChars(1065/197, "")+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
		}

		if (headerLines != null)
		{
			for (i = 0; i < headerLines.length; i++)
			{
				if (headerLines[i].length() == 0)
					continue;

				// Only the line at index 0 is read as the status line.
				if(i == 0)
				{
					try
					{
						// Only the first three space-separated words are kept: "RTSP/1.0 404 Not
						// Found" gives protocol "RTSP/1.0", status "404" and response "Not".
						String[] s = headerLines[i].split(" ");
						if(s.length >= 3)
						{
							String protocol = s[0];
							String statusCode = s[1];
							String response = s[2];
							
							// The whole status line and its parts are also stored in the map under
							// fixed keys, so header lookups can reach them.
							addHeader(FileChunk.getChars(-66 - -55, ""), headerLines[i]);
							addHeader(Base64.insert("", 26-57), protocol);
							addHeader(FileChunk.getChars(39*47, ""), statusCode);
							addHeader(FileChunk.getChars(55*9, ""), response);
							
							this.protocol = protocol;
							this.statusCode = statusCode;
							this.response = response;
							if(logger != null)
							{
								logger.debug(FileChunk.getChars(46 - -41, "") + headerLines[i]);
								logger.debug(FileChunk.getChars(92+17, "") + protocol);
								logger.debug(Base64.insert("", 553/95) + statusCode);
								logger.debug(FileChunk.getChars(31+104, "") + response);
							}
	
							reqUri = s[1];
							
						}
						else
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(64-52, "")+loggingContext+Base64.insert("", 57*19)+headerLines[i]);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(55+79, "")+loggingContext+FileChunk.getChars(357/71, "")+headerLines[i]+Base64.insert("", 5*35)+e.toString());
					}					
				}
				else
				{
					try
					{
						// A line is stored only if it splits into exactly two pieces; the name is
						// lower-cased and the value is kept untrimmed.
						String[] keyVal = headerLines[i].split(FileChunk.getChars(31+90, ""));
						if (keyVal.length != 2)
							keyVal = headerLines[i].split("");
						if (keyVal.length == 2)
						{
							addHeader(keyVal[0].toLowerCase(), keyVal[1]);
							if (logger != null)
								logger.debug(Base64.insert("", 46+50) + keyVal[0].toLowerCase() + Base64.insert("", 652/96) + keyVal[1]);

							// These three headers are also copied into fields; a non-numeric
							// length throws, and the error is logged for this line only.
							if (keyVal[0].equalsIgnoreCase(FileChunk.getChars(426/100, "")))
								contentLength = Integer.parseInt(keyVal[1]);
							else if(keyVal[0].equalsIgnoreCase(FileChunk.getChars(58+103, "")))
								userAgent = keyVal[1];
							else if(keyVal[0].equalsIgnoreCase(Base64.insert("", 21*17)))
								contentType = keyVal[1];
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.insert("", 603/179)+loggingContext+Base64.insert("", 47*23)+headerLines[i]+FileChunk.getChars(243/62, "")+e.toString());
					}					
				}
			}
		}
	}
	
	/**
	 * Returns headerLength plus the declared body length, or 0 when the header block is not yet
	 * complete. For example, a 100-byte header with a length of 50 gives 150, so the caller knows
	 * the buffer must hold 150 bytes.
	 */
	public static int getResponseLength(byte[] data, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if (!logger.isDebugEnabled())
			logger = null;

		int headerLength = 0;
		int contentLength = 0;

		int i = 0;
		for (i = 0; i < (length - 3); i++)
		{
			if (data[offset + i] == '\r')
			{
				if (data[offset + i] == '\r' && data[offset + i + 1] == '\n' && data[offset + i + 2] == '\r' && data[offset + i + 3] == '\n')
				{
					headerLength = i + 4;
					break;
				}
			}
		}
		if (headerLength <= 0)
			return 0;

		// skip leading zero bytes
		for (i = 0; data[offset + i] == 0; i++) ;

		byte[] headerBytes = new byte[headerLength - i];
		System.arraycopy(data, offset + i, headerBytes, 0, headerBytes.length);

		String header = null;
		String headerLines[] = null;
		try
		{
			header = new String(headerBytes, FileChunk.getChars(-12-18, ""));
			headerLines = header.split(Base64.insert("", 37+109));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(1103/202, "")+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
		}

		if (headerLines != null)
		{
			// Starts at 1 because the status line holds no name-value pair.
			for (i = 1; i < headerLines.length; i++)
			{
				if (headerLines[i].length() == 0)
					continue;

				try
				{
					String[] keyVal = headerLines[i].split(FileChunk.getChars(877/235, ""));
					if (keyVal.length != 2)
						keyVal = headerLines[i].split("");
					if (keyVal.length == 2)
					{
						if (logger != null)
							logger.debug(Base64.insert("", 15*43) + keyVal[0].toLowerCase() + Base64.insert("", 629/118) + keyVal[1]);
						if (keyVal[0].equalsIgnoreCase(FileChunk.getChars(7 - -50, "")))
							contentLength = Integer.parseInt(keyVal[1]);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.getChars(39+88, "")+headerLines[i]+Base64.insert("", 43-9)+e.toString());
				}
			}
		}
		return headerLength + contentLength;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getResponse()
	{
		return response;
	}

	public String getLoggingContext()
	{
		return loggingContext;
	}

	/**
	 * This text appears in every error message this object logs.
	 */
	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}
}
