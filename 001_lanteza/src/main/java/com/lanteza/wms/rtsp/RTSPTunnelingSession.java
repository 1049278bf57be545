/*
 * Joins one response IoSession with any number of request IoSessions under a single tunneling id.
 * Base64 bytes arriving on a request session are buffered per connection. They are decoded once a
 * full RTSP message is present. The decoded message is passed to RTSPRequestAdapter as if it had
 * arrived on the response session. Closing the response session shuts down the RTP session found
 * under the RTSP session id seen in decoded traffic. All mutable state is guarded by one lock
 * object, and the static helpers read that lock from outside.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession
{
	/**
	 * Guards every field below, and also each RequestSession's pending buffer. It is exposed
	 * through getLock and read directly by the static getResponseSession.
	 */
	private Object lock = new Object();
	private RTPContext rtpContext = null;
	private String tunnelingSessionId = null;
	/**
	 * Set only once, from the first decoded message after which the response session info reports
	 * an id. It is later used to find the RTP session to shut down.
	 */
	private String rtspSessionId = null;
	private IoSession responseSession = null;
	/**
	 * One entry per request IoSession, created on its first message and removed by
	 * closeSessionPOST or shutdown.
	 */
	private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	/**
	 * Stays -1 until closeSessionGET detaches the current response session, which then records the
	 * wall-clock time in milliseconds.
	 */
	private long closeTime = -1;
	
	/**
	 * Follows session attribute, then tunneling id, then the vhost RTP context's registry. It
	 * returns null as soon as any step yields nothing. The instance getter also locks, which is
	 * harmless because Java monitors are reentrant.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession session)
	{
		IoSession responseSession = null;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("",33*19));
		if (sessionInfo != null)
		{
			String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
			if (tunnelingSessionId != null)
			{
				RTPContext rtpContext = vhost.getRTPContext();
				RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
				if (tunnelingSession != null)
				{
					synchronized(tunnelingSession.lock)
					{
						responseSession = tunnelingSession.getResponseSession();					
					}
				}
			}			
		}
		return responseSession;
	}

	public static String requestToSessionId(RTPContext rtpContext, IoSession session, RtmpRequestMessage requestMessage)
	{
		// This default text is kept as the prefix when the remote address is not an
		// InetSocketAddress.
		String result = FileChunk.getChars(790/221,"");
		SocketAddress socketAddress = session.getRemoteAddress();
		if (socketAddress instanceof InetSocketAddress)
		{
			InetSocketAddress inetSocketAddress = (InetSocketAddress)socketAddress;
			InetAddress inetAddress = inetSocketAddress.getAddress();
			result = inetAddress.toString().replace("","");
		}
		
		String sessionID = null;
		
		// Only the header part, whose size quickParseHeader reports, is fully parsed to look for
		// the session header field.
		byte[] data = requestMessage.getBody().array();
		if (data != null)
		{
			// h[0] is the header size
			int h[] = RTSPRequestMessage.quickParseHeader(data, 0, data.length);
			if (h != null && h[0] > 0)
			{
				Map<String, String> headerFields = RTSPRequestMessage.fullParseHeader(data, 0, h[0]);
				if (headerFields != null)
				{
					String sessionIDHeader = headerFields.get(Base64.insert("",1127));
					if (sessionIDHeader != null)
						sessionID = sessionIDHeader;
				}
			}
		}
		
		
		// Returns null whenever the header field is absent. Otherwise the result is the address
		// text followed directly by the session id, with no separator.
		return sessionID == null ? null : result + ""+sessionID;
	}
	
	public RTSPTunnelingSession(RTPContext rtpContext, String tunnelingSessionId)
	{
		this.rtpContext = rtpContext;
		this.tunnelingSessionId = tunnelingSessionId;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public IoSession getResponseSession()
	{
		synchronized(lock)
		{
			return responseSession;					
		}
	}

	public void setResponseSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(null).info(Base64.insert("",337/64)+tunnelingSessionId + "");
		synchronized(lock)
		{
			responseSession = session;					
		}
	}

	public RTPContext getRTPContext()
	{
		synchronized(lock)
		{
			return rtpContext;
		}
	}
	
	public String getRTSPTunnelingSessionId()
	{
		synchronized(lock)
		{
			return tunnelingSessionId;
		}
	}
	
	public void handleMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean autoHeaderDetect)
	{
		synchronized(lock)
		{
			// The request session is registered before the response-session check. A request
			// connection is therefore tracked even when its data is dropped because no response
			// session exists yet.
			RequestSession requestSession = requestSessions.get(session);
			if (requestSession == null)
			{
				requestSession = new RequestSession(session);
				requestSessions.put(session, requestSession);
				
				WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(88+86,"") + tunnelingSessionId + "");
			}
			
			if (responseSession == null)
				return;
			
			byte buff[] = requestMessage.getBody().array();
			
			int p = 0;
			int l = requestMessage.getContentLength();
			// With header detection, the body starts after the RTSP header, so the offset moves by
			// the header size and the length shrinks by the same amount.
			if (autoHeaderDetect)
			{
				int h[] = RTSPRequestMessage.quickParseHeader(buff, 0, buff.length);
				if (h != null)
				{
					p = h[0];
					l = l - p;
				}
			}

			// ignore messages that only have header fields
			if (l < 0)
				return;
			
			// combine with old data
			if (requestSession.pendingData != null)
			{
				// Earlier leftover bytes go first and the new bytes follow, so a base64 quad split
				// across two POST bodies is rejoined before decoding.
				byte newBuff[] = new byte[l+requestSession.pendingData.length];
				int cp = 0;
				System.arraycopy(requestSession.pendingData, 0, newBuff, cp, requestSession.pendingData.length);
				cp+=requestSession.pendingData.length;
				System.arraycopy(buff, p, newBuff, cp, l);
				cp+=l;
				
				p = 0;
				l = cp;
				buff = newBuff;

				requestSession.pendingData = null;
			}
			
			if (l <= 0)
				return;
			
			// Only whole 4-character quads are decoded. For example, l=10 gives l2=8, and the last
			// 2 characters wait for more data.
			int l2 = l - (l % 4);
			if (l2 <= 0)
				return;

			// a message encoded on its own ends in its '=' padding: decode no further, the rest is handled below
			int pad = new String(buff, p, l2).indexOf('=');
			// Stops the decode at the end of the quad holding the first '='. For example, pad=9
			// gives 9-1+4=12.
			if (pad >= 0)
				l2 = pad - (pad % 4) + 4;

			byte decodedBuff[] = null;
			
			try
			{
				// decode only whole base64 quads
				decodedBuff = Base64.decode(new String(buff,p,l2));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(-65-(-22),"") + tunnelingSessionId + Base64.insert("",297) +e.toString());
			}

			// On a decode failure the method returns without storing any pending data. This
			// includes any bytes that were combined above.
			if (decodedBuff == null)
				return;
			
			int decodedBuffLength = decodedBuff.length; 
			
			boolean messageComplete = false;
			// h[0] is the header size, h[1] the content length; once the first message is complete the whole
			// chunk is handed on, as decodeMessage frames each message in it
			int h[] = RTSPRequestMessage.quickParseHeader(decodedBuff, 0, decodedBuffLength);
			if (h != null)
			{
				// The message is complete when the decoded bytes cover header size plus content
				// length. For example, a header of 80 and content of 20 needs at least 100 decoded
				// bytes.
				if (decodedBuffLength >= (h[0]+h[1]))
				{
					messageComplete = true;	
				}
			}
			
			if (!messageComplete)
			{
				System.out.println(Base64.insert("",87+107)+l);
				// Incomplete input is kept in its encoded form, all l bytes from p. The whole text
				// is decoded again once more data arrives.
				requestSession.pendingData = new byte[l];
				System.arraycopy(buff, p, requestSession.pendingData, 0, requestSession.pendingData.length);

				return;
			}
			
			
			// m is the encoded length of the decoded bytes, ceil(n/3)*4. For example, n=100 gives
			// 33*4+4=136. Any encoded bytes past m are kept as pending for the next message.
			int m = ((decodedBuffLength/3)<<2) + ((decodedBuffLength % 3)>0?4:0);
			if (m < l)
			{
				requestSession.pendingData = new byte[l-m];
				System.arraycopy(buff, p+m, requestSession.pendingData, 0, requestSession.pendingData.length);
			}
			
			try
			{
				IVHost vhost = rtpContext.getVHost();

				// The message is rebuilt against the response session's info. The adapter
				// therefore answers, and tracks RTSP state, on the response connection rather than
				// on this request connection.
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)responseSession.getAttribute(Base64.insert("",40-(-8)));
				RtmpRequestMessage requestMessage2 = new RtmpRequestMessage(sessionInfo, vhost.getName(), 34, false);
				requestMessage2.setVHost(vhost);
				requestMessage2.setBody(ByteBuffer.wrap(decodedBuff,0,decodedBuffLength));
				RTSPRequestAdapter.decodeMessage(responseSession, requestMessage2, responseMessage);
				// After decoding, the session id is copied only if none is held yet, so a later id
				// never replaces the first.
				String newRTSPSessionId = sessionInfo.getRTSPSessionId();
				if (rtspSessionId == null && newRTSPSessionId != null)
					rtspSessionId = newRTSPSessionId;	
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.insert("",125+68) + tunnelingSessionId + FileChunk.getChars(47-(-3),"") +e.toString());
			}

			// the chunk holds further messages, each encoded on its own: handle them now, not when more data comes
			if (l - m >= 4)
			{
				// The recursive call runs on the same thread while still holding the reentrant
				// lock. It passes an empty body with header detection off, so its input comes from
				// the pending remainder stored above.
				RtmpRequestMessage rest = new RtmpRequestMessage();
				rest.setBody(ByteBuffer.wrap(new byte[0]));
				handleMessage(session, rest, responseMessage, false);
			}
		}
	}
	
	public void handleIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		synchronized(lock)
		{
			// Idle handling is forwarded only while a response session is attached; otherwise it
			// does nothing.
			if (responseSession != null)
				RTSPRequestAdapter.handleIdle(responseSession, requestMessage, responseMessage);
		}		
	}
	
	public long getCloseTime()
	{
		synchronized(lock)
		{
			return closeTime;
		}
	}

	public void closeSessionGET(IVHost vhost,IoSession session)
	{
		boolean found = false;
		RTPSessions rtpSessions = null;
		RTPSession rtpSession = null;
		
		synchronized(lock)
		{
			// Only the current response session counts. A close for any other IoSession leaves
			// state untouched and logs found=false.
			if (responseSession == session)
			{
				if (rtspSessionId != null)
				{
					rtpSessions = rtpContext.getSessions();					
					rtpSession = rtpSessions.getSession(rtspSessionId);
				}
				responseSession = null;
				
				closeTime = System.currentTimeMillis();
				found = true;
			}
		}
		
		try
		{
			// The RTP shutdown runs after the lock is released, using the values captured inside
			// it. A failure is logged and does not undo the detach above.
			if (rtpSessions != null && rtpSession != null)
			{
				if (rtpSession.isConnected())
					rtpContext.shutdownRTPSession(rtpSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("",5*17)+tunnelingSessionId + Base64.insert("",115-99) + e.toString());
		}
		
		WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(974/210,"")+tunnelingSessionId + Base64.insert("",897/202) + found);
	}
	
	public void closeSessionPOST(IVHost vhost,IoSession session)
	{
		RequestSession requestSession = null;
		synchronized(lock)
		{
			// Only the map entry is removed. The IoSession itself is not closed here.
			requestSession = requestSessions.remove(session);
		}
		WMSLoggerFactory.getLogger(null).info(Base64.insert("",57)+tunnelingSessionId + FileChunk.getChars(-48-29,"") + (requestSession != null));		
	}

	public void closeAllPOSTSessions()
	{
		
		List<RequestSession> closeList = new ArrayList<RequestSession>();
		
		// copy under the lock, close outside of it
		synchronized(lock)
		{
			closeList.addAll(requestSessions.values());
		}
		
		// Closing does not remove entries from requestSessions, and a failed close is logged while
		// the loop goes on.
		for(RequestSession requestSession : closeList)
		{
			try
			{
				requestSession.session.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(968/182,"")+tunnelingSessionId + Base64.insert("",30) + e.toString());
			}
		}
	}

	public void shutdown()
	{
		synchronized(lock)
		{
			// Clears the references without closing any IoSession, and closeTime is left as it
			// was.
			requestSessions.clear();
			responseSession = null;
		}
		WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(-44-38,"")+tunnelingSessionId + "");
	}
	
	/**
	 * Per-request-connection state: the IoSession and its encoded bytes that do not yet form a
	 * complete message. pendingData is read and written only under the outer lock.
	 */
	class RequestSession
	{
		IoSession session = null;
		byte[] pendingData = null;
		
		public RequestSession(IoSession session)
		{
			this.session = session;
		}
	}

}
