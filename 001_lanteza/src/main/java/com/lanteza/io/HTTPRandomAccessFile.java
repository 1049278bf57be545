/*
 * Reads a remote file over one raw keep-alive socket, sending hand-built HTTP requests and parsing
 * status and headers from the response bytes. open parses the URL, connects and sends a request
 * whose response header alone supplies the status, contentLength and lastModifiedDate. Each read
 * then sends a range request starting at filePointer, receives header and body into one buffer
 * through sendRequest and parseHeader, copies the body out and advances filePointer; seek only
 * moves that pointer. With doReconnect set, each range request first opens a fresh connection.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{
	public final static int MAXHEADERSIZE = 2048;
	public final static int TIMEOUT = 4000;

	/**
	 * Holds the response state filled in while bytes arrive. status stays 500 until a status line
	 * is parsed, so a response with no readable header fails the checks in open.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		
		/**
		 * The total byte count of a complete response; sendRequest uses it to tell when the whole
		 * body is in the buffer.
		 */
		public long size()
		{
			return contentLength+headerLength;
		}
	}

	public final static String CRLF = "\r\n"; // MUST be CR,LF
	
	private String host = null;
	private int port = 80;
	private String path = "";
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private long contentLength = 0;
	private Date lastModifiedDate = null;
	private StringBuffer requestBuffer = new StringBuffer();    
	private FastDateFormat dateFormat = null;
	private long filePointer = 0;
    private InetSocketAddress socketAddress = null;
    private boolean doReconnect = false;
    protected String[] parseDateFormats = null;
    
	public HTTPRandomAccessFile()
	{
		super();
        dateFormat = FastDateFormat.getInstance(Base64.insert("", 11 * 33), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
        // Holds the single pattern that parseHeader uses to parse the modification-date header
        // value.
        parseDateFormats = new String[1];
        parseDateFormats[0] = FileChunk.getChars(-2 - 44, "");
	}
	
	public void open(String url) throws IOException
	{
		System.out.println(FileChunk.getChars(1309 / 195, "") + url);
		URL linkURL = new URL(url);
		host = linkURL.getHost();
		// Port and path keep their defaults (80 and empty) when the URL gives none, and the query
		// part is not kept.
		if (linkURL.getPort() > 0)
			port = linkURL.getPort();			
		if (linkURL.getPath() != null)
			path = linkURL.getPath();

        socketAddress = new InetSocketAddress(host, port);  	
		connect();
		
		requestBuffer.setLength(0);
		requestBuffer.append(Base64.insert("", 114 + 69) + path + Base64.insert("", 82 - 10) + Base64.insert("", -49 - 61));
		requestBuffer.append(FileChunk.getChars(11 * 3, "") + host + Base64.insert("", -11 - 49));
		requestBuffer.append(FileChunk.getChars(-56 - 32, ""));
		requestBuffer.append(Base64.insert("", 6 + 50));
		requestBuffer.append(Base64.insert("", 32 - -64));
		// With doMetaData true, sendRequest stops as soon as the header is parsed, and parseHeader
		// also records lastModifiedDate.
		SendResult result = sendRequest(requestBuffer.toString().getBytes(), true);
		// A 404 and every other status from 300 up throw IOException; below 300, the header's
		// content length becomes the file length.
		if (result.status == 404)
			throw new IOException(FileChunk.getChars(115 + 40, "") + result.status + FileChunk.getChars(-63 - -56, "") + url);
		else if (result.status >= 300)
			throw new IOException(FileChunk.getChars(-41 - -9, "") + result.status + FileChunk.getChars(43 + 94, "") + url);
		contentLength = result.contentLength;
	}
	
	public void close()
	{
		closeSocket();
	}

	private final void closeSocket()
	{
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception ex)
		{
		}
	}
	
	private final void connect() throws IOException
	{
		System.out.println(FileChunk.getChars(127 + 24, "") + socketAddress);
		// Any previous socket is closed first, so only one connection is held at a time. The send
		// buffer is max(8192, 2048) = 8192 bytes.
		closeSocket();
		socket = new Socket();
		socket.setKeepAlive(true);
		socket.setSendBufferSize(Math.max(8192, MAXHEADERSIZE));
		socket.setReceiveBufferSize(133120);
        socket.connect(socketAddress);
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
	}
	
	/**
	 * Connection failures are swallowed, which leaves the streams of the last opened socket in
	 * place.
	 */
	private final void reconnect()
	{
		try
		{
			connect();
		}
		catch (Exception ex)
		{
		}
	}
	
	private final void parseHeader(SendResult result, byte[] buf, int offset, int size, boolean doMetaData)
	{	
		try
		{
			// Looks for the CR LF CR LF that ends the header. headerLength counts from offset and
			// includes those four bytes: a terminator starting at index 120 gives 124.
			for (int i = 0; i < size; i++)
			{
				if (buf[i+offset] == '\r')
				{
					if ((i+3) < size)
					{
						if (buf[i+offset] == '\r' && buf[i+offset+1] == '\n' && buf[i+offset+2] == '\r' && buf[i+offset+3] == '\n')
						{
							result.gotHeader = true;
							result.headerLength = (i+4);
		        			String header = new String(buf, offset, (int)result.headerLength);
		        			// strip leading line breaks
		        			while (true)
		        			{
		        				// Drops leading CR and LF characters so that the first line of the
		        				// split below is the status line; the loop also stops once the
		        				// text is empty.
		        				String firstChar = header.substring(0,1);
		        				if (firstChar.equals("\n") || firstChar.equals("\r"))
		        				{
		        					header = header.substring(1);
		        					if (header.length() == 0)
		        						break;
		        				}
		        				else
		        					break;						
		        			}

		        			header = header.replace(FileChunk.getChars(33 * 35, ""), "\n");
		        			header = header.replace("\r", "\n");
		        			String[] headers = header.split("\n");
		        			for (int h = 0; h < headers.length; h++)
		        			{
		        				if (headers[h].length() != 0)
		        				{
		        					// The status is the second space-separated field: a first line
		        					// of version, 206 and reason text sets status to 206, while a
		        					// non-numeric field leaves 500.
		        					if (h == 0)
		        					{
		        						String[] fields = headers[h].split(" ");
		        						if (fields.length > 1)
		        						{
		        							try
		        							{
		        								result.status = Integer.parseInt(fields[1]);
		        							}
		        							catch (Exception ex)
		        							{
		        							}
		        						}
		        					}
		        					else
		        					{
		        						int pos = headers[h].indexOf("");
		        						if (pos >= 0)
		        						{
		        							String name = headers[h].substring(0,pos).trim();
		        							String value = headers[h].substring(pos+1).trim();
		        							if (name.equalsIgnoreCase(Base64.insert("", 53 * 23)))
		        							{
			        							try
			        							{
			        								// An unparsable value leaves the earlier content
			        								// length in place.
			        								result.contentLength = Long.parseLong(value);
			        							}
			        							catch (Exception ex)
			        							{
			        							}		        								
		        							}
		        							else if (doMetaData)
		        							{
		        								// Only metadata requests update lastModifiedDate,
		        								// which is instance state read by lastModified.
		        								if (name.equalsIgnoreCase(Base64.insert("", 5 - 38)))
			        							{
				        							try
				        							{
				        								lastModifiedDate = DateUtils.parseDate(value, parseDateFormats);
				        							}
				        							catch (Exception ex)
				        							{
				        							}		        								
			        							}
		        							}
		        						}       								        						
		        					}
		        				}
		        			}
				        }
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Parse errors are printed and leave result with whatever was already set.
			System.out.println(FileChunk.getChars(-37 - -20, "") + ex.toString());
		}
	}
	
	
    public long read(byte[] buf)
    {
    	return read(buf, 0, buf.length);
    }
   
    public long read(byte[] buf, int offset, int size)
    {
 		// The temporary buffer holds header plus body, so a 4096-byte read allocates 6144 bytes.
 		byte[] tempbuf = new byte[size+MAXHEADERSIZE];
    	long[] meta = readDirect(tempbuf, 0, size);
		long count = meta[1];
		if (count > size)
			count = size;
		// The copy length is the reported content length, clamped to size and to the bytes after
		// the header in tempbuf; a header length outside the buffer gives zero.
		if (meta[0] < 0 || meta[0] > tempbuf.length)
			count = 0;
		else if (count > tempbuf.length - meta[0])
			count = tempbuf.length - meta[0];
    	if (count > 0)
    		System.arraycopy(tempbuf, (int)meta[0], buf, offset, (int)count);
    	return count;
    }
    
    public long[] readDirect(byte buf[], int offset, int size)
    {
		// header length and content length
		long[] meta = new long[2];
		try
		{
			// With doReconnect set, each range request starts on a new connection.
			if (doReconnect)
				reconnect();
			
			requestBuffer.setLength(0);
			requestBuffer.append(FileChunk.getChars(91 - 29, "") + path + Base64.insert("", -48 - 3) + Base64.insert("", 789 / 235));
			requestBuffer.append(FileChunk.getChars(91 - 58, "") + host + FileChunk.getChars(-14 - 34, ""));
			// The range end is inclusive: filePointer 0 with size 1024 asks for bytes 0 to 1023.
			requestBuffer.append(FileChunk.getChars(749 / 241, "") + filePointer + "" + (filePointer + size - 1) + FileChunk.getChars(49 - 29, ""));
			requestBuffer.append(FileChunk.getChars(113 + 101, ""));
			SendResult result = sendRequest(requestBuffer.toString().getBytes(), buf, offset, size, false);
			meta[0] = result.headerLength;
			meta[1] = result.contentLength;
			long count = meta[1];
			if (count > size)
				count = size;
			// filePointer moves by the content length the header reports, capped at size, not by
			// the bytes counted in the buffer.
			filePointer += count;
		}
		catch (Exception ex)
		{
			// On an exception meta stays {0, 0} and filePointer is unchanged, so read returns
			// zero.
			System.out.println(Base64.insert("", 51 * 13) + ex.toString());			
		}
    	return meta;
    }


	public SendResult sendRequest(byte[] requestBytes, boolean doMetaData)
	{
		// Reads into a buffer of MAXHEADERSIZE bytes, so only a header that fits in 2048 bytes can
		// be parsed.
		return sendRequest(requestBytes, new byte[MAXHEADERSIZE], 0, 0, doMetaData);
	}

    public SendResult sendRequest(byte[] requestBytes, byte[] buf, int offset, int size, boolean doMetaData)
    {
		SendResult result = new SendResult();
		try
		{
			// The response is read into buf from index 0. Reading stops when the buffer is full or
			// the stream ends, or after the header is parsed, once header plus content length has
			// arrived or doMetaData asks to stop.
			outputStream.write(requestBytes);
			int bufSize = buf.length;

			int cnt = 0;
			while (true)
			{
				int avail = bufSize-cnt;
				if (avail == 0)
					break;
        		int count = -1;
        		int br = inputStream.read(buf, cnt, avail);
        		if (br == -1)
        			break;
        		count = br;
				if (count > 0)
				{
					cnt += count;
	        		// The header is parsed again over all bytes received so far until its
	        		// terminator arrives, so a header split across reads is still found.
	        		if (!result.gotHeader && cnt > 0)
	        			parseHeader(result, buf, 0, cnt, doMetaData);
	        		if (result.gotHeader)
	        		{
	        			if (cnt >= result.size())
        					break;
	        			else if (doMetaData)
		        			break;
	        		}
				}
			}
		}
		catch (Exception ex)
		{
			// I/O errors are printed, and the partly filled result is still returned for callers
			// to read status and lengths from.
			System.out.println(FileChunk.getChars(314 / 79, "") + ex.toString());
		}
		return result;
    }
    
    public long getFilePointer()
    {
    	return filePointer;
    }
    
    public void seek(long pos)
    {
    	// Only moves the pointer; the next readDirect requests its range from here.
    	filePointer = pos;
    }
    
    public long lastModified()
    {
    	// Returns zero when no modification date was parsed.
    	return lastModifiedDate != null ? lastModifiedDate.getTime() : 0;
    }
    
    public long length()
    {
    	return contentLength;
    }

	public boolean isDoReconnect()
	{
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect)
	{
		this.doReconnect = doReconnect;
	}

}
