/*
 * MINA demux decoder that picks a protocol code per connection and turns buffered bytes into
 * RtmpRequestMessage objects. Per-connection state lives in an RtmpSessionInfo stored as a session
 * attribute. The constructor packs a list of four-byte prefixes; decodable checks a new session's
 * first four bytes against it, choosing 32 on a match and 1 otherwise. For codes 3, 32, 33 and 37
 * decodable parses the header block into the session info and waits for the declared size; decode
 * then copies that state into a message and hands the whole buffer over as its body.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{
	public  static byte PACKETDECODE_RTSPINTERLEAVECHAR = '$';
	
	/**
	 * Each entry is four bytes packed big-endian into an int; filled in the constructor and only
	 * read afterwards.
	 */
	List<Integer> knownPrefixes = new ArrayList<Integer>();
	
	public RtmpRequestDecoder()
	{
		String[] hPrefixes =
		{ FileChunk.getChars(400 / 63, ""), Base64.insert("", 993 / 250), Base64.insert("", 799 / 193), FileChunk.getChars(11 * 7, ""), Base64.insert("", 95 + 124),FileChunk.getChars(1682 / 245, ""), FileChunk.getChars(-33 - -58, ""),
		  FileChunk.getChars(1085 / 177, ""), Base64.insert("", 2 + 99), FileChunk.getChars(85 - 32, ""), Base64.insert("", 63 + 6), Base64.insert("", 403 / 104), FileChunk.getChars(52 + 86, ""), Base64.insert("", 37 * 21), FileChunk.getChars(4 - -5, ""),
		  FileChunk.getChars(1187 / 193, ""), Base64.insert("", 87 - 48), Base64.insert("", -53 - -24), Base64.insert("", 35 * 35), FileChunk.getChars(100 - 39, ""), Base64.insert("", 1083 / 237),
		  FileChunk.getChars(46 + 73, ""), Base64.insert("", 93 + 21), FileChunk.getChars(51 * 55, ""), Base64.insert("", 45 * 41), Base64.insert("", -54 - 21), FileChunk.getChars(123 - 97, ""),
		  FileChunk.getChars(108 + 43, ""), Base64.insert("", 2 - -50), };

		for (int i = 0; i < hPrefixes.length; i++)
		{
			String str = hPrefixes[i];
			// Strings are cut to four characters or padded with spaces, so "AB" packs as 'A','B','
			// ',' '.
			if (str.length() > 4)
				str = str.substring(0, 4);
			while (str.length() < 4)
				str += " ";
			
			byte[] b = str.getBytes();
			int headerPrefix = 0;
			// Shifts each byte in from the right: bytes 0x41,0x42,0x43,0x44 give 0x41424344. The
			// byte cast sign-extends values above 0x7F, and decodable packs input bytes the same
			// way, so both sides compare alike.
			for (int c = 0; c < b.length; c++)  headerPrefix = headerPrefix << 8 | (((byte) (b[c] & 0xff)));
			
			Integer iPrefix = new Integer(headerPrefix);
			// Prefixes that match after truncation are stored once.
			if (!knownPrefixes.contains(iPrefix))
			{
				knownPrefixes.add(iPrefix);
			}
		}
		
	}

	@Override
	public void finishDecode(IoSession session, ProtocolDecoderOutput output)
	{
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(FileChunk.getChars(41 + 6, ""));
	}

	@Override
	public MessageDecoderResult decodable(IoSession session, ByteBuffer buffer)
	{
		// Stays NOT_OK for a code outside the switch or on any exception, including a null session
		// attribute.
		MessageDecoderResult retV = MessageDecoderResult.NOT_OK;
		
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(6 + 89, ""));
			
			int protocol = sessionInfo.getProtocol();
			// protocol not yet detected: a known 4-byte prefix selects 32, anything else 1
			if (protocol == 0)
			{
				// Too few bytes to test: the protocol stays 0, so detection runs again on the next
				// call.
				if (buffer.limit() < 4)
					return MessageDecoderResult.NEED_DATA; //need more data
				
				int headerPrefix = 0;
				for (int i = 0; i < 4; i++)  headerPrefix = headerPrefix << 8 | (((byte) (buffer.get(i) & 0xff)));
				Integer iPrefix = new Integer(headerPrefix);
				if (knownPrefixes.contains(iPrefix))
				{
					protocol = 32;
				}
				else
				{
					protocol = 1;
				}
				// Detection happens once per session; later calls skip it because the code is no
				// longer 0.
				sessionInfo.setProtocol(protocol);
			}
			
			switch (protocol)
			{
			case 1:
			{
				// Whatever is buffered is taken as one message of that length.
				sessionInfo.setContentLength(buffer.limit());
				retV = MessageDecoderResult.OK;
				break;
			}
			case 3:
			case 32:
			case 33:
			case 37:
			{
				if (!sessionInfo.gotHeader())
				{
					// Parsing leaves the header unset until the blank line has arrived, and may
					// switch the code to 38 or 39.
					parseHttpHeaders(session, buffer);
				}
				protocol = sessionInfo.getProtocol();  //since it might be set when parsing headers
				
				// Once headers are in, wait until the buffer reaches the declared request size; 38
				// and 39 skip the wait because they take the buffer as it stands.
				if (!sessionInfo.gotHeader())
				{
					retV = MessageDecoderResult.NEED_DATA;
				}
				else if (buffer.limit() < sessionInfo.getReqSize() && (protocol != 38 && protocol != 39))
				{
					retV = MessageDecoderResult.NEED_DATA;
				}
				else
				{
					retV = MessageDecoderResult.OK;
				}
				break;
			}
			case 34:
			{
				sessionInfo.setContentLength(buffer.limit());
				retV = MessageDecoderResult.OK;
				break;
			}
			case 38:
			case 39:
			{
				sessionInfo.setContentLength(buffer.limit());
				retV = MessageDecoderResult.OK;
				break;
			}
			case 40:
			{
				sessionInfo.setContentLength(buffer.limit());
				retV = MessageDecoderResult.OK;
				break;
			}
			default:
			{
				break;
			}
			}
		}
		catch (Exception e)
		{
			// Prints the trace and returns NOT_OK.
			e.printStackTrace();
		}

		return retV;
	}
	
	/**
	 * Scans absolute indexes up to the limit for CR LF CR LF; dataPos is the index just past it,
	 * so "A\r\n\r\nxyz" gives 5. Without a terminator it returns and the session info is left
	 * unchanged.
	 */
	private final void parseHttpHeaders(IoSession session, ByteBuffer buffer)
	{
		int bufLen = buffer.limit();
		int dataPos = -1;
		for (int i = 0; i < bufLen; i++)
		{
			byte b = buffer.get(i);
			if (b == '\r')
			{
				// Look for the end of headers
				if ((i + 3 < bufLen) && buffer.get(i) == '\r' && buffer.get(i + 1) == '\n' && buffer.get(i + 2) == '\r' && buffer.get(i + 3) == '\n')
				{
					dataPos = i + 4;
					break;
				}
			}
		}
		if (dataPos == -1)
			return;

		byte[] headerData = new byte[dataPos];
		// Reads dataPos bytes from the current position and advances it, so the header bytes are
		// consumed here.
		buffer.get(headerData);

		// Decodes with the platform default charset.
		String head = new String(headerData);
		
		// Strips leading CR and LF so the request line is the first line.
		while (head.length() > 0)
		{
			String one = head.substring(0, 1);
			if (!one.equals("\n") && !one.equals("\r"))
				break;
			head = head.substring(1);
			if (head.length() == 0)
				break;
		}
		
		// Line endings are normalised to LF before splitting.
		head = head.replace(Base64.insert("", -44 - 21), "\n").replace("\r", "\n");
		
		String[] lines = head.split("\n");

		int reqSize = 0;
		String url = "";
		String method = "";
		String protocol = Base64.insert("", 225 / 38);
		String userAgent = null;
		String contentType = "";
		String accept = "";

		for (int i = 0; i < lines.length; i++)
		{
			if (lines[i].length() == 0)
			{
				continue;
			}
			// The request line splits on spaces into method, URL and protocol string; missing
			// parts keep their defaults.
			if (i == 0)
			{
				String[] items = lines[i].split(" ");
				if (items.length > 0)
					method = items[0];
				if (items.length > 1)
				{
					url = items[1];
					if (url.length() >= 1 && url.startsWith(""))
					{
						url = url.substring(1);
					}
				}
				if (items.length > 2)
					protocol = items[2];
			}
			else
			{
				String[] items = lines[i].split(Base64.insert("", 860 / 146));
				// Only lines that split into exactly two parts count, and names are matched
				// ignoring case.
				if (items.length == 2)
				{
					if (items[0].equalsIgnoreCase(Base64.insert("", 103 + 41)))
					{
						// A non-numeric value throws; decodable catches it and returns NOT_OK.
						reqSize = Integer.parseInt(items[1]);
					}
					else if (items[0].equalsIgnoreCase(FileChunk.getChars(530 / 158, "")))
					{
						userAgent = items[1];
					}
					else if (items[0].equalsIgnoreCase(FileChunk.getChars(27 * 51, "")))
					{
						contentType = items[1];
					}
					else if (items[0].equalsIgnoreCase(FileChunk.getChars(29 - 16, "")))
					{
						accept = items[1];
					}
				}
			}
		}

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(43 * 25, ""));
		// Header length is dataPos; content length is the parsed size, 0 when absent.
		sessionInfo.setHeaderLength(dataPos);
		sessionInfo.setContentLength(reqSize);
		sessionInfo.setPath(url);
		sessionInfo.setUserAgent(userAgent);
		sessionInfo.setProtocolStr(protocol);
		sessionInfo.setContentType(contentType);
		sessionInfo.setAccept(accept);
		sessionInfo.setMethod(method);
		
		// these requests are switched to their own protocol and passed on whole
		if (contentType.equals(FileChunk.getChars(21 * 15, "")) && method.equals(FileChunk.getChars(30 + 99, "")))
		{
			sessionInfo.setProtocol(39);
			// Header length 0 and content length of the whole buffer make the header bytes part of
			// the content.
			sessionInfo.setHeaderLength(0);
			sessionInfo.setContentLength(bufLen);
		}
		else if (accept.equals(Base64.insert("", 92 - 20)) && method.equals(Base64.insert("", 19 + 8)))
		{
			sessionInfo.setProtocol(38);
			sessionInfo.setHeaderLength(0);
			sessionInfo.setContentLength(bufLen);
		}
	}

	@Override
	public MessageDecoderResult decode(IoSession session, ByteBuffer buffer, ProtocolDecoderOutput out) throws Exception
	{
		// NEED_DATA when filling the message failed, otherwise the message is written out.
		MessageDecoderResult retV = MessageDecoderResult.OK;

		RtmpRequestMessage message = readMessage(session, buffer);
		if (message == null)
			retV = MessageDecoderResult.NEED_DATA;
		else
			out.write(message);
		return retV;
	}
	
	private final RtmpRequestMessage readMessage(IoSession session, ByteBuffer buffer)
	{
		// A new message for each decode call.
		RtmpRequestMessage rtmpRequest = new RtmpRequestMessage();
		
		if (fillRequestMessage(session, buffer, rtmpRequest))
			return rtmpRequest;
		return null;
	}
	
	private final boolean fillRequestMessage(IoSession session, ByteBuffer buffer, RtmpRequestMessage message)
	{
		boolean retV = true;

		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(59 - 52, ""));

			int protocol = sessionInfo.getProtocol();
			
			message.setProtocol(protocol);
			message.setSSL(sessionInfo.isSSL());
			message.setSessionInfo(sessionInfo);

			message.setHeaderLength(sessionInfo.getHeaderLength());
			message.setContentLength(sessionInfo.getContentLength());
			message.setUserAgent(sessionInfo.getUserAgent());
			message.setProtocolStr(sessionInfo.getProtocolStr());
			message.setContentType(sessionInfo.getContentType());
			message.setAccept(sessionInfo.getAccept());
			message.setMethod(sessionInfo.getMethod());
			
			message.setPath(sessionInfo.getPath());
			// acquire raises the buffer's reference count, so the buffer stays usable as the
			// message body after the decoder is done with it.
			buffer.acquire();
			message.setBody(buffer);

			switch (protocol)
			{
			case 3:
			case 32:
			case 33:
			case 37:
			{
				// decodeHeader may change the message's protocol; it is copied back so the next
				// decodable call uses the new code.
				message.decodeHeader(sessionInfo.getVHost(), sessionInfo.getUserAgent(), sessionInfo.getServer() != null ? sessionInfo.getServer().getUserAgents() : null, sessionInfo.getHostPort(), sessionInfo.getPath());
				sessionInfo.setProtocol(message.getProtocol());
				sessionInfo.setHTTPStreamerAdapter(message.getHTTPStreamerAdapter());
				// The client id is copied only for protocol 3 and only when positive.
				if (message.getProtocol() == 3)
				{
					int clientId = message.getClientId();
					if (clientId > 0)
						sessionInfo.setClientId(clientId);
				}
				break;
			}
			case 34:
			case 38:
			case 39:
			{
				// These codes hand the body through as type 2 without header decoding.
				message.setType(2);
				break;
			}
			case 40:
			{
				message.setType(2);
				break;
			}
			default:
			{
				break;
			}
			}

			// Moving the position to the limit marks every byte consumed, so MINA does not offer
			// them again; resetHeader is called on the session info before the next request.
			buffer.position(buffer.limit());
			sessionInfo.resetHeader();

		}
		catch (Exception e)
		{
			// Any exception gives false, which decode turns into NEED_DATA.
			retV = false;
		}

		return retV;
	}
}
