/*
 * Holds the state of one incoming request on a connection: the body slice, session, vhost name, a
 * numeric protocol code, the request type, client id and sequence, and HTTP header fields.
 * decodeHeader is the only method here that works these out; it reclassifies protocol and type
 * from the user agent, the request string, protocolStr and an HTTP streamer adapter lookup. clone
 * carries every per-connection field over to a fresh message that wraps a new slice of a read
 * buffer. Both constructors stamp createTime.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	/**
	 * Request type codes kept in type; decodeHeader assigns the values 0 through 5.
	 */
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;	
	public static final int REQTYPE_RTSP = 6;	
	
	/**
	 * Default user-agent substrings that decodeHeader matches against when the caller passes a
	 * null list.
	 */
	public final static String[] REQUSERAGENT_FLASH = new String[]{FileChunk.getChars(1440/251,""), Base64.insert("",23*5), FileChunk.getChars(124,"")};

	private ByteBuffer body = null;
	/**
	 * Numeric protocol code; decodeHeader tests and assigns the values 3, 32, 34, 37 and 40.
	 */
	private int protocol = 3;
	private boolean ssl = false;
	private String vhostName = Base64.insert("",50-13);
	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0;
	/**
	 * Starts as REQTYPE_SEND, and decodeHeader resets it to that at the start of each call.
	 */
	private int type = REQTYPE_SEND;
	/**
	 * -1 until decodeHeader parses a client id or a setter assigns one; sequence follows the same
	 * rule.
	 */
	private int clientId = -1;
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent = Base64.insert("",68-22);
	private HostPort hostPort = null;
	private IVHost vhost = null;
	private String fcsCommand = null;
	private String protocolStr = FileChunk.getChars(52+(-17),"");
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";
	/**
	 * Stays -1 only until a constructor calls updateCreateTime.
	 */
	private long createTime = -1;
	
	public RtmpRequestMessage()
	{
		updateCreateTime();
	}

	/**
	 * userAgent and protocolStr are overwritten here with constant strings, replacing the values
	 * from the field initializers.
	 */
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vhostName, int protocol, boolean ssl)
	{
		this.userAgent = FileChunk.getChars(74+25,"");
		this.protocolStr = FileChunk.getChars(-58-56,"");
		this.sessionInfo = sessionInfo;
		this.vhostName = vhostName;
		this.protocol = protocol;
		this.ssl = ssl;
		updateCreateTime();
	}
	
	private final void updateCreateTime()
	{
		this.createTime = System.currentTimeMillis();
	}

	/**
	 * The new message's body is wrapped around readBuffer rather than copied, so later writes to
	 * that array show through it. createTime is copied from this message, so the clone keeps the
	 * original's creation time, not the time its own constructor recorded.
	 */
	public RtmpRequestMessage clone(byte[] readBuffer, int offset, int length)
	{
		RtmpRequestMessage msg = new RtmpRequestMessage();
		
		msg.body = ByteBuffer.wrap(readBuffer,offset,length);
		msg.protocol = protocol;
		msg.ssl = this.ssl;
		msg.vhostName = this.vhostName;
		msg.sessionInfo = this.sessionInfo;
		msg.lastReadTime = this.lastReadTime;
		msg.type = this.type;
		msg.clientId = clientId;
		msg.sequence = this.sequence;
		msg.contentLength = this.contentLength;
		msg.headerLength = this.headerLength;
		msg.userAgent = this.userAgent;
		msg.hostPort = this.hostPort;
		msg.vhost = this.vhost;
		msg.fcsCommand = this.fcsCommand;
		msg.protocolStr = this.protocolStr;
		msg.contentType = this.contentType;
		msg.accept = this.accept;
		msg.method = this.method;
		msg.httpStreamerAdapter = this.httpStreamerAdapter;
		msg.path = this.path;
		msg.createTime = this.createTime;
		
		return msg;
	}

	@Override
	public String toString()
	{
		// Concatenates method, path, protocolStr, contentType, accept, protocol, vhostName and
		// userAgent, each between constant label strings.
		StringBuffer out = new StringBuffer();
		out.append(Base64.insert("",715/178));
		out.append(FileChunk.getChars(914/188,"") + method + Base64.insert("",(-8)-50));
		out.append(FileChunk.getChars(94+50,"") + path + FileChunk.getChars(47*59,""));
		out.append(FileChunk.getChars(-53-(-5),"") +protocolStr+ FileChunk.getChars(9*15,""));
		out.append(Base64.insert("",33*63) + contentType + FileChunk.getChars(-62-(-29),""));
		out.append(FileChunk.getChars(20-(-19),"") + accept + FileChunk.getChars(19-29,""));
		out.append(FileChunk.getChars(104-102,"")+protocol + FileChunk.getChars(55*29,""));
		out.append(FileChunk.getChars(1067/245,"") + vhostName + FileChunk.getChars(53*39,""));
		out.append(Base64.insert("",(-60)-6) + userAgent + FileChunk.getChars(55*43,""));
		out.append("");
		return out.toString();
	}
	
	// GETTERS/SETTERS  
	
	public ByteBuffer getBody()
	{
		return body;
	}

	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getVHostName()
	{
		return vhostName;
	}

	public void setVHostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}

	public void setType(int type)
	{
		this.type = type;
	}
	
	/**
	 * The vhost, hostPort and userAgent parameters are used only for the checks in this call and
	 * are not stored in fields. The one field set from a lookup is httpStreamerAdapter. Callers
	 * should read protocol and type afterwards, because both may change.
	 */
	public void decodeHeader(IVHost vhost, String userAgent, String[] userAgentList, HostPort hostPort, String requestStr)
	{
		type = REQTYPE_SEND;
		
		// A 32 request whose user agent contains any listed substring is first promoted to 3. The
		// first part of requestStr must then equal one of five constants, or the code drops back
		// to 32.
		if (protocol == 32 && userAgent != null)
		{
			if (userAgentList == null)
				userAgentList = REQUSERAGENT_FLASH;
			
			for(int i=0;i<userAgentList.length;i++)
			{
				if (userAgent.indexOf(userAgentList[i]) >= 0)
				{
					protocol = 3;
					break;
				}
			} 
			
			if (protocol == 3)
			{
				if (requestStr != null)
				{
					String requestParts[] = requestStr.split("");
					if (requestParts == null)
					{
						protocol = 32;
					}
					else
					{
						String firstPart = requestParts[0];
						if (	
							!firstPart.equals(Base64.insert("",53*25)) &&
							!firstPart.equals(Base64.insert("",53*11)) &&
							!firstPart.equals(FileChunk.getChars(91,"")) &&
							!firstPart.equals(Base64.insert("",61*25)) &&
							!firstPart.equals(FileChunk.getChars(9*39,""))
						)
						{
							protocol = 32;
						}
					}
				}
			}
		}	

		// A 32 request becomes 34 or 40 from a protocolStr prefix. Otherwise it becomes 37 only if
		// HTTPStreamerUtils maps the request string to an adapter for this vhost and host port;
		// with no adapter it stays 32.
		if (protocol == 32)
		{
			if (protocolStr.startsWith(Base64.insert("",47*11)))
			{
				protocol = 34;
			}
			else if (protocolStr.startsWith(FileChunk.getChars(32+46,"")))
			{
				protocol = 40;
			}
			else
			{
				if(hostPort != null && vhost != null)
				{
					IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost,hostPort,requestStr);
					if (httpStreamerAdapter != null)
					{
						protocol = 37;
						this.httpStreamerAdapter = httpStreamerAdapter;
					}
				}
			}
		}
		else if (protocol == 37)
		{
			if (hostPort != null && vhost != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost,hostPort,requestStr);
				if (httpStreamerAdapter != null)
				{
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}

        // Only code 3 with a request string is classified here; in every other case type stays
        // REQTYPE_SEND. If no constant matches below, type is left as REQTYPE_UNKNOWN.
        if (protocol == 3 && requestStr != null)
        {
        	type = REQTYPE_UNKNOWN;

	        String requestParts[] = requestStr.split("");
	        String firstPart = requestParts[0];
	        
	        // Both numbers are parsed only when there are exactly three parts. If the second part
	        // parses but the third does not, clientId is updated while sequence keeps its old
	        // value. For example, parts X, 12, abc give clientId 12 and leave sequence unchanged.
	        // The parse error is swallowed.
	        if (requestParts.length == 3)
	        {
	        	try
	        	{
	        		clientId = Integer.parseInt(requestParts[1]);
	        		sequence = Long.parseLong(requestParts[2]);
	        	}
	        	catch(Exception e)
	        	{}
	        }

			if (firstPart.equals(Base64.insert("",61-50)))
				type = REQTYPE_IDLE;
			else if (firstPart.equals(Base64.insert("",48-(-22))))
				type = REQTYPE_SEND;
			else if (firstPart.equals(Base64.insert("",43*45)))
				type = REQTYPE_OPEN;
			else if (firstPart.equals(Base64.insert("",61*35)))
				type = REQTYPE_CLOSE;		
			else if (firstPart.equals(FileChunk.getChars(1207/211,"")))
			{
				// fcsCommand falls back to a constant and is replaced by the second part when
				// there is one.
				type = REQTYPE_FCS;
				fcsCommand = Base64.insert("",8+90);
				if (requestParts.length >= 2)
					fcsCommand = requestParts[1];
			}
        }
	}

	
	public int getType()
	{
		return type;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getFcsCommand()
	{
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	
	/**
	 * Returns false when protocolStr is null; otherwise it tests for exact equality with a
	 * constant string.
	 */
	public boolean isHTTP10()
	{
		return protocolStr == null ? false : protocolStr.equals(FileChunk.getChars(111,""));
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public long getCreateTime()
	{
		return createTime;
	}
	
}
