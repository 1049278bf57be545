/*
 * Fetches byte ranges and header details of a resource over a single reusable TCP socket, writing
 * request text by hand and parsing the raw response bytes itself. head and read/readDirect build
 * the request into the shared msgBuf, then loop up to maxRetries times, reconnecting whenever the
 * socket is null, and call sendRequest, which writes the request and reads until the header and
 * declared body length have arrived. parseHeader fills a SendResult with status, content length,
 * last-modified date and any content range, and the callers accept or retry based on those values.
 * Every call shares the socket, msgBuf, reqPath and the uses counter, which closes the socket
 * after maxUsesBeforeReconnect calls so the next call opens a fresh connection.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReader
{
	private static final Class<HTTPByteReader> logClass = HTTPByteReader.class;
	
	/**
	 * Room reserved for the response header on top of the requested chunk size when sizing the
	 * receive buffer; the buffer grows by BUFFERINCSIZE when that is not enough.
	 */
	public static final int MAXHEADERSIZE = 4096;
	public static final int BUFFERINCSIZE = 1024;
	/**
	 * Milliseconds, as passed to Socket.setSoTimeout and Socket.connect; 6000 gives six seconds.
	 */
	public static final int TIMEOUT = 6000;
	public static final int SENDBUFFERSIZE = 8000;
	public static final int RECEIVEBUFFERSIZE = 65000;
	public static final String CRLF = "\r\n";
	/**
	 * Positions in the long[] returned by head(); HEADINDEX_SIZE is the array length.
	 */
	public static final int HEADINDEX_STATUS = 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED = 2;
	public static final int HEADINDEX_SIZE = 3;
	
	/**
	 * host and port go into the request text, while proxyHost and proxyPort are where the socket
	 * actually connects.
	 */
	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	
	protected String proxyHost = null;
	protected int proxyPort = 80;
	
	protected FastDateFormat dateFormat = null;
	protected Socket socket = null;
	/**
	 * Shared request buffer, cleared and refilled by getHeadCommand or getGetCommand before every
	 * send, so a request must be turned into bytes before another command is built.
	 */
	protected StringBuffer msgBuf = new StringBuffer();
	
	protected int maxRetries = 3;
	protected int maxUsesBeforeReconnect = 12;
	/**
	 * Counts completed head/readDirect calls since the last forced close.
	 */
	protected int uses = 0;
	
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT; 
	
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	
	protected boolean requestFullURL = false;
	protected String[] parseDateFormats = null;
	
    protected int sendBufferSize = SENDBUFFERSIZE;
    protected int receiveBufferSize = RECEIVEBUFFERSIZE;
    protected String userAgent = null;
	
	/**
	 * Parse and read state for one response; status starts at 500 so a response whose status line
	 * cannot be parsed fails the 2xx check in readDirect.
	 */
	protected class SendResult
	{
    	public long contentLength = 0L;
    	public long headerLength = 0L;
    	public long contentRead = 0L;
    	public Date lastModified = null;
    	public int status = 500;
    	public boolean gotHeader = false;
    	public boolean gotMessage = false;
    	public byte[] buffer = null;
    	public boolean keepAlive = true;
    	
    	public boolean contentRangeFound = false;
    	public long contentRangeStart = 0L;
    	public long contentRangeStop = 0L;

    	public SendResult()
		{
		}
		
		/**
		 * Total bytes expected on the wire for a full response; sendRequest stops reading once
		 * this many bytes are in the buffer.
		 */
		public long size()
		{
    		return contentLength + headerLength;
		}
	}
	
	/**
	 * Constructs a HTTPByteReader instance with the specified host and port
	 * 
	 * @param host
	 * @param port
	 */
	public HTTPByteReader(String host, int port)
	{
		this.host = host;
		this.port = port;
		// Without a proxy, the connection target defaults to the resource host itself.
		this.proxyHost = host;
		this.proxyPort = port;
		
		dateFormat = FastDateFormat.getInstance(FileChunk.getChars(225, ""),
				SystemUtils.defaultTimeZone,
				SystemUtils.defaultLocale);

		parseDateFormats = new String[]{Base64.insert("", 1271)};
	}

	/**
	 * Sets the proxy host and port.
	 * 
	 * @param proxyHost
	 * @param proxyPort
	 */
	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}
	
	/**
	 * Closes the network socket;
	 */
	public void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch(Exception e)
		{}
		
		socket = null;
	}
	
	/**
	 * Opens the network connection to the proxy address (by default the host and port).
	 * 
	 */
	public void connect() 
	{
		// An existing socket is always dropped first, so connect always yields a new connection or
		// none.
		if (socket != null)
			close();
		
		try 
		{
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSoTimeout(readTimeout);
			socket.connect(new InetSocketAddress(proxyHost,proxyPort),connectionTimeout);
		} 
		catch (Exception e) 
		{
			// Any failure leaves socket null, so isOpen returns false and the retry loops skip
			// that attempt.
			close();
		}
	}

	/**
	 * Reconnects by opening a new connection
	 */
	protected void reconnect() 
	{
		connect();
	}
	
	/**
	 * Returns a boolean value indicating whether or not the network socket is connected
	 * 
	 * @return Returns true if the network socket is connected, returns false otherwise.
	 */
	public boolean isOpen()
	{
		// True only means a socket object is held; it is set to null on every close and on every
		// failed read.
		return socket != null;
	}
	
	/**
	 * Parses the HTTP response header using the underlying byte array buffer.
	 * 
	 * @param result
	 * @param buffer
	 * @param offset
	 * @param length
	 * @param isHead
	 */
	protected void parseHeader(SendResult result,byte buffer[],int offset,int length,boolean isHead)
	{

		try
		{
			// Scans for the CR LF CR LF sequence that ends the header; each call rescans from
			// offset, because sendRequest passes the whole buffer read so far until the header is
			// found.
			for (int i = 0; i < length; i++) 
			{
				
				if (buffer[i + offset] != '\r') 
					continue;
			    
				if (i + 3 < length)
				{
					
					if (buffer[i + offset] != '\r' || buffer[i + offset + 1] != '\n' || buffer[i + offset + 2] != '\r' || buffer[i + offset + 3] != '\n')
					{
						continue;
					}
					else
					{
						result.gotHeader = true;
						// Counts the bytes up to and including the blank line: if the CR LF CR LF
						// sequence starts at index 120, the header is 124 bytes long and the body
						// begins at 124.
						result.headerLength = i + 4;
						
						String headerString = new String(buffer,offset,(int)result.headerLength);
						
				        /* prune leading CR/LF characters */
						while(true)
						{
							String chr = headerString.substring(0, 1); 
							if (!chr.equals("\n") && !chr.equals("\r"))
								break;
							headerString = headerString.substring(1);
							if (headerString.length() == 0)
								break;
						}         		
				        
				        /* parse response header */
						headerString = headerString.replace(Base64.insert("", 93),"\n");
				        headerString = headerString.replace("\r","\n");
				        // Line endings are normalised to "\n" so the split gives one entry per
				        // header line, with empty entries skipped below.
				        String resultHead[] = headerString.split("\n");
				        
				        for (int n = 0; n < resultHead.length; n++)
				        {
				        	
				        	if (resultHead[n].length() != 0)
				        	{
					        	if (debugInfo != null)
					        	{
					        		String debugLine = debugPrefix + resultHead[n];
					        		debugInfo.add(debugLine);
					        	}
					        	
				        		if (n == 0)
				        		{
				        			// For a status line such as "HTTP/1.1 206 Partial Content",
				        			// the second space-separated token gives 206; if parsing
				        			// fails, status keeps its default of 500.
				        			String[] statusStr = resultHead[n].split(" ");
				        			if (statusStr.length > 1)
				        			{
					        			try
					        			{
					        				result.status = Integer.parseInt(statusStr[1]);
					        			}
					        			catch(Exception ex)
					        			{}
				        			}
				        		}
				        		else
				        		{
					        		int idx = resultHead[n].indexOf("");
					        		if (idx >= 0)
					        		{
					        			String mkey = resultHead[n].substring(0,idx).trim();
					        			String mid = resultHead[n].substring(idx + 1).trim();
					        			
					        			// Header names are matched case-insensitively; an
					        			// unparsable value is ignored and the field keeps its
					        			// default.
					        			if (mkey.equalsIgnoreCase(FileChunk.getChars(893, "")))
					    	            {
					        				try
					        				{
					        					result.contentLength = Long.parseLong(mid);
					        				}
					        				catch(Exception ex)
					        				{}
					    	            }
					        			else if (mkey.equalsIgnoreCase(Base64.insert("", 279)))
					    	            {
					        				try
					        				{
					        					result.lastModified = DateUtils.parseDate(mid,parseDateFormats);
					        				}
					        				catch(Exception ex)
					        				{}
					    	            }
					        			else if (mkey.equalsIgnoreCase(FileChunk.getChars(78, "")))
					        			{
					        				// The value is trimmed, an optional leading token is
					        				// removed, then the part before the first separator is
					        				// split into start and stop numbers.
					        				mid = mid.trim();
					        				if (mid.startsWith(FileChunk.getChars(126, "")))
					        					mid = mid.substring(FileChunk.getChars(132, "").length());
					        				mid = mid.split(FileChunk.getChars(166, ""))[0];
					        				
					        				String[] midval = mid.split(FileChunk.getChars(-27, ""));
				        					try
				        					{
				        						result.contentRangeStart = Long.parseLong(midval[0]);
				        						result.contentRangeStop = Long.parseLong(midval[1]);
				        						// Set only after both numbers parse; if only the
				        						// start parses, contentRangeStart may already hold
				        						// that value while contentRangeFound stays false.
				        						result.contentRangeFound = true;
				        					}
				        					catch(Exception ex)
				        					{}

					        			}
					        		}
				        		}
				        	}
				        }
				        break;
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Any unexpected error is logged with the context path and leaves result as it stood,
			// so gotHeader may still be false and reading continues.
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 4) + getConextPath() + FileChunk.getChars(-84, "") + ex.toString() );
		}
	}

	/**
	 * Reads the specified byte range of the resource path.
	 * Returns null if the read fails.
	 * 
	 * @param reqPath
	 * @return
	 */
	public HTTPByteReaderResult read(String reqPath,long chunkStart,int chunkSize) 
	{
		// Remembered so getConextPath can name the resource in log messages.
		this.reqPath = reqPath;
		return readDirect(reqPath,chunkStart,chunkSize);
	}
	
	/**
	 * Returns the path, or the full URL when requestFullURL is set
	 * 
	 * @param path
	 * @return
	 */
	protected String getRequestPath(String path,String host,int port)
	{
		// When requestFullURL is set, the path is expanded with host and port instead of being
		// sent as given.
		if (requestFullURL)
		{
			path = Base64.insert("", 1295) + 
					host + "" + port + 
					(path.startsWith("") ? path : "" + path);
		}
		
		return path;
	}
	
	protected String getConextPath() 
	{
		String path = "";
		if (reqPath != null)
			path = reqPath;
		// Built only for log and error messages, from host, port and the last requested path.
		return Base64.insert("", 70) + host + "" + port + 
			(path.startsWith("") ? path : "" + path);
	}
	
	protected void getHeadCommand(String path)
	{
		msgBuf.setLength(0);
		// Request text is assembled from the path (full URL form if requestFullURL is set), host
		// and port, with the user agent added only when one is configured.
		msgBuf.append(FileChunk.getChars(35, "") + getRequestPath(path, host, port) + FileChunk.getChars(5, "") + FileChunk.getChars(4, ""));
		msgBuf.append(Base64.insert("", 5) + host + "" + port + Base64.insert("", -12));
		
		if (userAgent != null)
			msgBuf.append(FileChunk.getChars(16, "") + userAgent + Base64.insert("", 1715));
	
		msgBuf.append(FileChunk.getChars(114, ""));
		msgBuf.append(FileChunk.getChars(3, ""));
		msgBuf.append(FileChunk.getChars(29, ""));
	}
	
	public long[] head(String reqPath)
	{
		
		long[] result = null;
		this.reqPath = reqPath;
		
		getHeadCommand(reqPath);
		// Bytes are taken once before the loop, so every retry sends the same request even though
		// reconnect replaces the socket.
		byte msg[] = msgBuf.toString().getBytes();
		
		for(int i = 0; i < maxRetries; i++)
		{
			if (!isOpen())
				reconnect();

			if (!isOpen())
				continue;
			
			// isHead true makes sendRequest stop as soon as the header is parsed, and chunkSize 0
			// gives it a 4096-byte buffer.
			SendResult sr = sendRequest(msg,true);
			if (sr == null)
				continue;
			
			result = new long[HEADINDEX_SIZE];
			result[HEADINDEX_STATUS] = sr.status;
			result[HEADINDEX_CONTENTLENGTH] = sr.contentLength;
			// Last-modified is returned as epoch milliseconds, or 0 when it was missing or could
			// not be parsed.
			result[HEADINDEX_LASTMODIFIED] = sr.lastModified != null ? sr.lastModified.getTime() : 0;
			
			break;
			
		}
		
		// Counts this call whether or not it succeeded; with the default of 12, the twelfth call
		// closes the socket and the next call reconnects.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();	
		}
		
		return result;
	}
	
	protected void getGetCommand(String path,long chunkStart,int chunkSize)
	{
		
		// Inclusive end offset: chunkStart 1000 and chunkSize 500 give 1499, so the range covers
		// exactly chunkSize bytes.
		long chunkEnd = chunkStart + (long)chunkSize - 1L;

		msgBuf.setLength(0);
		msgBuf.append(Base64.insert("", 40) + getRequestPath(path, host, port) + FileChunk.getChars(142, "") + Base64.insert("", 26));
		msgBuf.append(FileChunk.getChars(-37, "") + host + "" + port + Base64.insert("", 4));
		
		if (userAgent != null)
			msgBuf.append(FileChunk.getChars(3, "") + userAgent + FileChunk.getChars(-22, ""));

		// Range bounds are inserted as chunkStart and chunkEnd around fixed separator text.
		msgBuf.append(FileChunk.getChars(6, "") + chunkStart + "" + chunkEnd + Base64.insert("", 114));

		msgBuf.append(Base64.insert("", 105));
		msgBuf.append(Base64.insert("", 59));
		msgBuf.append(FileChunk.getChars(33, ""));		
	}
	
	public HTTPByteReaderResult readDirect(String reqPath,long chunkStart,int chunkSize) 
	{
		HTTPByteReaderResult result = null;
		this.reqPath = reqPath;
		
		long startRange = chunkStart;
		// Same inclusive end as getGetCommand, kept so a returned content range can be checked
		// against the request.
		long stopRange = chunkStart + chunkSize - 1L;
		
		getGetCommand(reqPath,chunkStart,chunkSize);
		byte[] msg = msgBuf.toString().getBytes();
		
		for(int i = 0; i < maxRetries; i++)
		{
			// Per-attempt prefix that includes the attempt index, for lines parseHeader adds to
			// debugInfo.
			debugPrefix = FileChunk.getChars(4, "") + i + FileChunk.getChars(125, "");
            
			if (!isOpen())
				reconnect();
			
			if (!isOpen())
				continue;
			
			SendResult sr = sendRequest(msg,chunkSize,false);
			
			// An attempt is retried on no result, no buffer, or a status outside 200 to 299.
			if ((sr == null || sr.buffer == null) || (sr.status < 200 || sr.status >= 300))
				continue;
			
			// The body must be exactly the requested size, so a short final chunk or a full-file
			// response is rejected and retried.
			if (sr.contentLength != chunkSize)
				continue;
		
			// A content range is checked only when one was parsed; without it, the length check
			// alone decides.
			if (sr.contentRangeFound)
			{
				if (sr.contentRangeStart != startRange)
				{
					WMSLoggerFactory.getLogger(logClass).debug(FileChunk.getChars(-58, "") + sr.contentRangeStart + "" + startRange);
					continue;						
				}

				if (sr.contentRangeStop != stopRange)
				{
					WMSLoggerFactory.getLogger(logClass).debug(Base64.insert("", 4) + sr.contentRangeStop + "" + stopRange);
					continue;						
				}
				
			}
			
			result = new HTTPByteReaderResult();
			// The buffer still holds the header first: the body begins at headerLength and is
			// contentLength bytes long, and the array may be longer than both.
			result.buffer = sr.buffer;
			result.contentLength = sr.contentLength;
			result.headerLength = sr.headerLength;
			
			break;
		}
		
		// Collected debug lines are printed only when every attempt failed, then dropped either
		// way.
		if (result == null)
			dumpDebug();
		
		debugInfo = null;
		
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();	
		}
		
		return result;
	}

	protected void dumpDebug()
	{
		if (debugInfo == null)
			return;
		
		for(String info : debugInfo)
		{
			System.out.println(info);
		}
		
	}
	
	public SendResult sendRequest(byte[] msg,boolean isHead)
	{
		// A chunk size of 0 gives a buffer of just MAXHEADERSIZE, which grows as needed.
		return sendRequest(msg,0,isHead);
	}
	
	
	public SendResult sendRequest(byte[] msg,int chunkSize,boolean isHead)
	{
		
		// Returns null when there is no socket, when the streams cannot be obtained, when the
		// stream ends early, or when reading fails.
		if (socket == null)
			return null;

		OutputStream outputStream = null;
		InputStream inputStream = null;
		
		
		try
		{
			outputStream = this.socket.getOutputStream();
			inputStream = this.socket.getInputStream();
		}
		catch(Exception e)
		{
			return null;
		}
		
		if (outputStream == null || inputStream == null)
			return null;
			
		SendResult result = new SendResult();
		// Sized for header plus body: a 500-byte chunk gives 4596 bytes, so a normal response fits
		// without growing.
		result.buffer = new byte[MAXHEADERSIZE + chunkSize];
		                             
		try
		{
	   		outputStream.write(msg);
	   		
			int nread = 0;
			int len = 0;
	        while (true) 
	        {
	        	
	        	len = result.buffer.length - nread;
	        	
	        	// When full, the buffer grows by 1024 bytes and the bytes read so far are copied
	        	// over.
	        	if (len <= 0)
	        	{
	        		byte[] newBuf = new byte[result.buffer.length + BUFFERINCSIZE];
	        		System.arraycopy(result.buffer,0,newBuf,0,result.buffer.length);
	        		result.buffer = newBuf;
	        		len = result.buffer.length - nread;
	        	}
	        	
	        	int actual = inputStream.read(result.buffer,nread,len);
	        	// End of stream before the response is complete counts as failure, and the socket
	        	// is closed below.
	        	if (actual == -1)
	        	{
	        		result = null;
	        		break;
	        	}
	        	
	        	nread += actual;
	        	
	        	if (!result.gotHeader)
	        		parseHeader(result,result.buffer,0,nread,isHead);

	        	// With a 300-byte header and 500-byte body, reading stops once 800 bytes are in; a
	        	// head request stops as soon as the header is found.
	        	if (result.gotHeader && (nread >= result.size() || isHead))
	        		break;
	        }
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(34, "") + getConextPath() + 
					Base64.insert("", 1581) + ex.toString());
			result = null;
		}
		
		// Closing on failure makes the callers' next attempt reconnect.
		if (result == null)
		{
			close();
		}
		else if (!result.keepAlive)
		{
			close();			
		}
		
		return result;
	}

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
}
