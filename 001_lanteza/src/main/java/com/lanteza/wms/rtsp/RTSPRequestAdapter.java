/*
 * Dispatches RTSP traffic that arrives on a server connection and routes each request to RTSPCore.
 * service first retries any request an earlier call deferred. It then sends tunneling GET and POST
 * traffic to the tunnel handlers, plain bytes to decodeMessage, and idle ticks to the idle
 * handlers. decodeMessage splits the accumulated bytes into interleaved RTP frames and complete
 * RTSP requests, keeping any unconsumed tail as the single leftover in RtmpSessionInfo.
 * handleMessage resolves or creates the RTPSession, authenticates it and calls the RTSPCore method
 * for its code, storing a pending request on deferral. Session creation runs connection-counter
 * checks under the vhost application write lock and compares derived key bytes, terminating the
 * process if a byte differs.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.WriteListenerFilter;

public class RTSPRequestAdapter
{
	/**
	 * Finds the existing RTPSession using only the RTSP session id recorded in the request's
	 * session info. Returns null when the vhost, its RTP context, its session table or that id is
	 * missing, and never creates a session.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage request)
	{
		RTPSession rtpSession = null;
		IVHost vhost = request.getVHost();
		if (vhost == null)
			return null;
		RTPContext rtspContext = vhost.getRTPContext();
		if (rtspContext == null)
			return null;
		
		RTPSessions sessions = rtspContext.getSessions();
		if (sessions == null)
			return null;

		String sessionId = null;
		if (sessionId == null) 
		{
			RtmpSessionInfo sessionInfo = request.getSessionInfo();
			if (sessionInfo != null)
			{
				sessionId = sessionInfo.getRTSPSessionId();
			}
		}
		
		if (sessionId == null)
			return null;

		// The lookup itself can yield null when the recorded id is no longer registered in the
		// table.
		rtpSession = sessions.getSession(sessionId);
		
		return rtpSession;
	}

	/**
	 * Resolves the RTPSession for one RTSP request, first by the id already set on the request,
	 * then by a header value, and creates a session only when create is true and no registered
	 * session matches. handleMessage passes create false for OPTIONS and debugSession true for
	 * SETUP. Creation needs an application instance named by the request URL; without one the
	 * method returns null. A known id is written back to the request unless it came from the
	 * request, and the session is touched before returning.
	 */
	public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage rtspRequest, boolean create, boolean debugSession)
	{
		RTPSession rtpSession = null;
		RtmpSessionInfo sessionInfo = rtspRequest.getWMSSessionInfo();
		
		IVHost vhost = rtspRequest.getVHost();
		// Assumes the request has a vhost with an RTP context; no null checks are made here,
		// unlike getSessionNoCreate.
		RTPSessions sessions = vhost.getRTPContext().getSessions();
		
		String sessionId = null;
		// Stays true unless the id was already set on the request, so the id is written back only
		// when it came from the header or was newly created.
		boolean setSession = true;
		
		if (sessionId == null)
		{
			sessionId = rtspRequest.getSessionId();
			if (sessionId != null)
				setSession = false;
		}
		
		if (sessionId == null)
		{
			sessionId = rtspRequest.getHeader(Base64.insert("", 901 / 153));
		}
		
		
		// An id that maps to no registered session is dropped, so a stale client id leads to
		// creating a fresh session when create is set instead of failing.
		if (sessionId != null)
		{
			rtpSession = sessions.getSession(sessionId);
			if (rtpSession == null)
				sessionId = null;
		}
		
		if (sessionId == null && create)
		{
			RTPUrl rtpUrl = getRTPUrl(rtspRequest, debugSession);
			String applicationName = rtpUrl.getAppName();
			String instanceName = rtpUrl.getAppInstanceName();
			
			IApplicationInstance appInstance = null;
			IAuthenticateRTSP authPlayHandler = null;
			IAuthenticateRTSP authPublishHandler = null;
			// The application and instance lookup holds the vhost application write lock, released
			// in finally even if the lookup throws. An exception is logged and leaves appInstance
			// null, which skips session creation below.
			WMSReadWriteLock lock = vhost.getApplicationLock();
			lock.writeLock().lock();
			try {
				IApplication application = vhost.getApplication(applicationName);
				if (application != null) {
					appInstance = application.getAppInstance(instanceName);
				} else
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.insert("", 53 - -8) + applicationName + Base64.insert("", 844 / 185));
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.insert("", 21 * 51) + e.toString());
			} finally {
				lock.writeLock().unlock();
			}
			
			if (appInstance != null)
			{
				// The instance RTP properties may override the request timeout used by service for
				// deferred requests; the current session info value is the default when the
				// property is absent.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(FileChunk.getChars(10 - 48, ""), sessionInfo.getRTSPRequestTimeout()));
				
				String publishAuthMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthMethod = appInstance.getRTPPlayAuthenticationMethod();
				
				// Handlers are built only when both a publish and a play method are configured.
				// Equal names yield one authenticator shared by both roles; otherwise each role
				// keeps its authenticator only if it implements IAuthenticateRTSP. A role left
				// without a handler later makes selectAuthenticateHandler return null, which
				// answers 403.
				if (publishAuthMethod != null && playAuthMethod != null)
				{
					IAuthenticate authPlay = null;
					
					if (publishAuthMethod.equals(playAuthMethod))
					{
						authPlay = AuthenticationFactory.createInstance(appInstance, publishAuthMethod);
						if (authPlay != null)
							authPublishHandler = authPlayHandler = (IAuthenticateRTSP)authPlay;
					} else {
						IAuthenticate authPublish = AuthenticationFactory.createInstance(appInstance, publishAuthMethod);
						if (authPublish != null)
						{
							if (authPublish instanceof IAuthenticateRTSP)
								authPublishHandler = (IAuthenticateRTSP)authPublish;
						}
						
						authPlay = AuthenticationFactory.createInstance(appInstance, playAuthMethod);
						if (authPlay != null)
						{
							if (authPlay instanceof IAuthenticateRTSP)
								authPlayHandler = (IAuthenticateRTSP)authPlay;
						}
					}
				}
				
			}

			if (appInstance != null)
			{
				// The new id comes from the session table. The session is bound to the instance
				// and the connection before the connection counter is consulted, because the
				// counter calls use the session's connection holder.
				sessionId = sessions.getNextSessionId();
				
				rtpSession = new RTPSession(sessionId);
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(FileChunk.getChars(5 - -35, ""), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				
				rtpSession.setAppInstance(appInstance);
				rtpSession.setIoSession((BaseIoSession)ioSession);
				
				//ValidateConnectionBytes

	            byte lcBytes[] = validateConnectionBytes(appInstance, rtpSession);
	            // validateConnectionBytes returns null when the counter refuses the connection,
	            // and the session is then marked invalid and not connected. Otherwise the key
	            // bytes are checked and the connection accepted. In both branches the bytes
	            // returned by reject or accept go to reportKeyMismatch, which ends the process on
	            // any difference.
	            if (lcBytes == null)
	            {
	            	rtpSession.setSessionValid(false);
					byte[] verifyBytes = rejectConnectionBytes(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					
					reportKeyMismatch(verifyBytes);					
				} else {
					//VerifyKeyBytes
					verifyKeyBytes(lcBytes);
					//AcceptConnection
					byte[] verifyBytes = acceptConnectionBytes(appInstance, rtpSession);
					rtpSession.setConnected(true);
					
					reportKeyMismatch(verifyBytes);
				}

				// This and the following header reads use constant header names and fill the
				// session's referrer, request URI, user agent and cookie fields.
				rtpSession.setReferrer(rtspRequest.getHeader(Base64.insert("", 3 * 15)));
				
				String requestHeader = rtspRequest.getHeader(Base64.insert("", 17 - -56));
				
				String uriString = requestHeader;
				String queryStr = null;
				String serverIp = null;
				// 554, the standard RTSP port, is kept unless a parsed URI supplies a positive
				// port.
				int serverPort = 554;

				if (uriString != null)
				{
					int pos = uriString.indexOf("");
					if (pos >= 0)
						uriString = uriString.substring(0, pos);
				}
				
				URI uri = null;
				// A URI object is attempted only when the header contains a given marker. A parse
				// failure is swallowed and leaves uri null, and the query is then cut from the raw
				// header text instead.
				if (requestHeader != null)
				{
					if (requestHeader.indexOf(Base64.insert("", 285 / 77)) >= 0)
						try {
							uri = new URI(requestHeader);
						} catch(Exception e) {
							// ignore, can't parse bad uri
						};
				}
				
				if (uri != null)
				{
					if (uri.getHost() != null)
						serverIp = uri.getHost();

					// URI.getPort returns -1 when no port is present, so the > 0 test keeps the
					// default in that case.
					if (uri.getPort() > 0)
						serverPort = uri.getPort();

					if (uri.getQuery() != null)
						queryStr = uri.getQuery();
				} else if (requestHeader != null) {
					int pos = requestHeader.indexOf("");
					if (pos >= 0) {
						queryStr = requestHeader.substring(pos + 1);
					}
				}
					
				rtpSession.setUri(uriString);
				rtpSession.setServerIp(serverIp);
				rtpSession.setServerPort(serverPort);
				rtpSession.setQueryStr(queryStr);
				rtpSession.setUserAgent(rtspRequest.getHeader(Base64.insert("", -23 - -42)));
				rtpSession.setCookieStr(rtspRequest.getHeader(FileChunk.getChars(564 / 110, "")));
				rtpSession.setAuthenticatePublishHandler(authPublishHandler);
				rtpSession.setAuthenticatePlayHandler(authPlayHandler);
				
				if (appInstance == null)
					rtpSession.setSessionValid(false);
				
				rtpSession.setIp(rtspRequest.getIp());
	
				// The session's write listener is attached to the connection before the session is
				// published in the table and creation listeners are notified.
				WriteListenerFilter.addWriteListener(ioSession, rtpSession.getRTPWriteListener());
				
				sessions.addSession(rtpSession);
				sessions.notifySessionCreate(appInstance, rtpSession);
			}
		}
		
		// Writes the resolved or newly created id onto the request so later handling of this
		// request sees it.
		if (sessionId != null && setSession) {
			rtspRequest.setSessionId(sessionId);
		}
		
		// touch runs on every successful lookup or creation, not only on new sessions.
		if (rtpSession != null)
			rtpSession.touch();
		
		return rtpSession;
	}
	
	/**
	 * Decodes with a named charset and echoes input and output to standard output. If decoding
	 * throws, the error is logged and the input is returned unchanged.
	 */
	public static String urlDecode(String inputStr)
	{
		String outputStr = inputStr;
		try {
			outputStr = URLDecoder.decode(outputStr, Base64.insert("", 9 * 51));
			
			System.out.println(FileChunk.getChars(11 * 51, "") + inputStr + "" + outputStr);
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.getChars(106 + 90, "") + inputStr + Base64.insert("", 423 / 120) + e.toString());
		}
		
		return outputStr;
	}
	
	/**
	 * URL-encodes the input and then applies four literal replacements to the encoded text. On an
	 * exception the original input is returned and the error is logged.
	 */
	public static String urlEncode(String inputStr)
	{
		String outputStr = inputStr;
		try {
			outputStr = URLEncoder.encode(outputStr, Base64.insert("", 49 + 26));
			outputStr = outputStr.replace(FileChunk.getChars(460 / 107, ""), "").replace(Base64.insert("", 7 - 18),"");
			outputStr = outputStr.replace(Base64.insert("", 92 - 74),"").replace(FileChunk.getChars(3 * 13, ""),"");
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.getChars(-8 - -44, "") + inputStr + FileChunk.getChars(45 - -21, "") + e.toString());
		}
		
		return outputStr;
	}
	
	/**
	 * Builds an RTPUrl from one request header. Returns null when that header is absent (logged as
	 * a warning) or when construction throws (logged with a stack trace), so callers receive null
	 * in both cases.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage rtspRequest, boolean debugSession)
	{
		RTPUrl rtpUrl = null;
		
		try {
			String requestStr = rtspRequest.getHeader(FileChunk.getChars(21 + 38, ""));
			
			if (requestStr == null)
			{
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.insert("", 39 * 41));
			} else {
				rtpUrl = new RTPUrl(requestStr, debugSession);
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(463 / 107, "") + e.toString());
			e.printStackTrace();
		}
			
		return rtpUrl;
	}
	
	/**
	 * Handles one message from the connection. A pending request saved by an earlier deferral is
	 * retried first and counts as timed out once its age exceeds the session info's RTSP request
	 * timeout in milliseconds. If the retry defers again, the new message is not processed in this
	 * call. Type 2 carries bytes and type 3 is an idle tick; each is routed by protocol to the
	 * tunneling or plain handler.
	 */
	public static void service(IoSession ioSession,  RtmpRequestMessage request, RtmpResponseMessage response) 
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		
		int timeoutInMilliSec = sessionInfo.getRTSPRequestTimeout();
		
		boolean processNewRequest = true;
		
		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			// message type 2: bytes
			if (request.getType() == 2) {
				
				RtmpLeftover leftover = null;
				int leftoverLen = 0;
				// New bytes are added after any existing leftover in one fresh buffer, stored back
				// as the only leftover, so they wait while the pending request is retried.
				// Example: a 10-byte leftover and a body limit of 50 give a 60-byte buffer with
				// the old 10 bytes first.
				if (sessionInfo.isLeftover())
				{
					leftover = sessionInfo.getLeftovers().get(0);
					leftoverLen = leftover.len;
					sessionInfo.clearLeftover();
				}
				
				// The body is copied from index 0 of its backing array up to its limit.
				byte buf[] = request.getBody().array();
				int byteCount = request.getBody().limit();
				int offset = 0;
				int i = 0;
				
				byte []newBuf = new byte[leftoverLen + byteCount];
				
				if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, newBuf, i, leftover.len);
					i += leftover.len;
				}
				
				System.arraycopy(buf, offset, newBuf, i, byteCount);

				leftover = new RtmpLeftover();
				leftover.buffer = newBuf;
				leftover.offset = 0;
				leftover.len = newBuf.length;
				sessionInfo.addLeftover(leftover);				
			}
			
			byte[] pendingBuffer = pendingRequest.getBody().array();
			int pendingBufferLen = pendingRequest.getBody().remaining();
			// The pending body is passed as its backing array, with offset arrayOffset plus
			// position and length equal to the remaining bytes.
			int pendingBufferOffset = pendingRequest.getBody().arrayOffset() + pendingRequest.getBody().position();
			
			// Example: with a 30000 ms timeout and a pending request created 31000 ms ago, timeout
			// is true. handleMessage returns true on renewed deferral, making processNewRequest
			// false.
			processNewRequest = !handleMessage(ioSession, pendingRequest, response, true, (System.currentTimeMillis() - pendingRequest.getCreateTime()) > timeoutInMilliSec, pendingBuffer, pendingBufferOffset, pendingBufferLen);
		}
		
		if (!processNewRequest)
			return;
		
		int protocol = request.getProtocol();
		
		// service the request; protocol 38 is tunneling GET, 39 is tunneling POST
		switch (request.getType()) {
		
			case 2:
			{
				if (protocol == 38)
				{
					handleTunellingGET(ioSession, request, response);
				} else if (protocol == 39)
				{
					handleTunellingPOST(ioSession, request, response);
				} else {
					// after a pending request its bytes already stand in the leftover
					if (pendingRequest != null)
						request.getBody().limit(0);
					// With the limit set to 0 after a pending retry, decodeMessage works on the
					// leftover alone, so the new bytes are not parsed twice.
					decodeMessage(ioSession, request, response);
				}
				break;
			}
			case 3:
			{
				if (protocol == 38 || protocol == 39)
				{
					handleTunnelingIdle(ioSession, request, response);
				} else {
					handleIdle(ioSession, request, response);
				}
				break;
			}
		}
	}

	/**
	 * Prepends any leftover to the body and walks the buffer. A frame starting with '$' is
	 * interleaved data with a channel byte and a 16-bit big-endian length. Anything else must be a
	 * complete RTSP request sized by quickParseHeader. The walk stops at an incomplete frame, an
	 * incomplete request or a deferred request, and the unconsumed tail becomes the new leftover.
	 */
	public static void  decodeMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		
		byte buf[] = request.getBody().array();
		int byteCount = request.getBody().limit();
		int offset = 0;
		int i = 0;
		
		if (sessionInfo.isLeftover())
		{
			RtmpLeftover leftover = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();
			
			byte []newBuf = new byte[byteCount + leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, newBuf, 0, leftover.len);
			System.arraycopy(buf, offset, newBuf, leftover.len, byteCount);

			buf = newBuf;
			
			byteCount = buf.length;
		}
		
		do
		{
			// '$' marks interleaved RTP data
			if (buf[i] == 36)
			{
				if ((byteCount - i) < 4)
					break;
				// Example: bytes 24 00 01 2C give channel 0 and length 0x012C = 300, so 304 bytes
				// must be available from i before the frame is handled.
				int interleaveLength = ((buf[i + 2] & 0xFF) << 8) + (buf[i + 3] & 0xFF);
				if ((byteCount - i) < interleaveLength + 4)
					break;
			
				// The handler is chosen by channel number. A frame on a channel without a handler
				// is still consumed, so parsing continues past it.
				IRTPMessageHandler rtspRPTMessageHandler = sessionInfo.getRTPInterleaveHandler(buf[i + 1] & 0xFF);
				if (rtspRPTMessageHandler != null)
					rtspRPTMessageHandler.handleMessage(null, buf, i + 4, interleaveLength);

				i += interleaveLength + 4;
			} else {
				
				// Check to see if we have a complete RTSP request
				int[] requestHeaderInfo = RTSPRequestMessage.quickParseHeader(buf, i, byteCount - i);
				
				if (requestHeaderInfo == null)
					break;
				
				if ((byteCount - i) < requestHeaderInfo[0] + requestHeaderInfo[1])
					break;
				
				boolean defer = handleMessage(ioSession, request, response, false, false, buf, i, requestHeaderInfo[0] + requestHeaderInfo[1]);
				
				// The index moves past the request before the deferral check, so a deferred
				// request is not also kept in the leftover; handleMessage has already saved it as
				// the pending request.
				i += requestHeaderInfo[0] + requestHeaderInfo[1];
				
				if (defer) {
					break;
				}
			}
		} while (i < byteCount);
		
		// Example: byteCount 120 with i stopped at 100 stores the last 20 bytes as the leftover
		// for the next call.
		if (i < byteCount)
		{
			// We have some left over bytes for the next packet
			byte leftoverBuf[] = new byte[byteCount - i];
			System.arraycopy(buf, i, leftoverBuf, 0, byteCount - i);
			
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = leftoverBuf;
			leftover.offset = 0;
			leftover.len = leftoverBuf.length;
			
			sessionInfo.addLeftover(leftover);
		}
	}
	
	// authentication method 1 is play, 2 is publish
	private static IAuthenticateRTSP selectAuthenticateHandler(RTPSession rtpSession, int method)
	{
		// Maps the method code to a role and records it on the session. DESCRIBE and PLAY choose
		// play, ANNOUNCE and RECORD choose publish, and SETUP keeps the last role or picks play if
		// none is set. Other codes keep the last role, and code 0 is logged. Returns null for a
		// null session or when the chosen role has no handler.
		IAuthenticateRTSP authenticateRTSP = null;
		if (rtpSession == null)
			return null;
		
		// A stored value of 0 means no role has been chosen yet for this session.
		int authMethod = rtpSession.getLastAuthenticateMethod();
		
		switch (method) {
		
			case 0:
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.getChars(553 / 116, "") + method);
				break;
			}
			case 1: // describe
			{
				authMethod = 1;
				break;
			}
			case 6: // play
			{
				authMethod = 1;
				break;
			}
			case 2: // announce
			{
				authMethod = 2;
				break;
			}
			case 7: // record
			{
				authMethod = 2;
				break;
			}
			case 9: // setup
			{
				if (authMethod == 0)
					authMethod = 1;
				break;
			}
		}
		
		// Storing the role lets later requests without their own mapping, such as PAUSE or
		// TEARDOWN, reuse it. Example: ANNOUNCE stores 2 and a following SETUP keeps 2, so the
		// publish handler is used.
		rtpSession.setLastAuthenticateMethod(authMethod);
		
		switch (authMethod) {
		
			case 1:
			{
				authenticateRTSP = rtpSession.getAuthenticatePlayHandler();
				break;
			}
			case 2:
			{
				authenticateRTSP = rtpSession.getAuthenticatePublishHandler();
				break;
			}
		}
		
		return authenticateRTSP;
	}
	
	/**
	 * Parses one RTSP request from buf[offset, offset+length) and resolves its session. OPTIONS
	 * and GET_PARAMETER are answered directly; other methods are authenticated and then passed to
	 * RTSPCore. If the request is marked deferred, a pending request built from this byte range is
	 * saved and true is returned so callers stop parsing. Otherwise any queued responses are
	 * serialized. Exceptions are logged and the method returns false.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse, boolean pendingRequest, boolean timeout, byte buf[], int offset, int length) {
		
		boolean defer = false;
		
		RTSPRequestMessage rtspRequest = new RTSPRequestMessage(rtmpRequest, buf, offset, length);
		RTSPResponseMessages rtspResponses = new RTSPResponseMessages(rtmpResponse);
		// The timeout flag computed by service is stored on the request as its last-defer state.
		rtspRequest.setLastDefer(timeout);
		
		try {
			int method = rtspRequest.getMethod();
			// method 4 is OPTIONS, 9 is SETUP
			RTPSession rtpSession = getSession(ioSession, rtspRequest, method != 4, method == 9);
			
			if (rtpSession != null && rtpSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.insert("", 20 - -59) + rtspRequest.toString());
			
			// OPTIONS and GET_PARAMETER are answered without authentication
			if (method == 4 || method == 3)
			{
				if (rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
						rtpStream.touch();
				}
				// rtpSession may be null here, since OPTIONS never creates one.
				RTSPCore.options(rtpSession, rtspRequest, rtspResponses);
			} else {
				boolean authenticationSuccess = true;
				
				IAuthenticateRTSP authenticator = selectAuthenticateHandler(rtpSession, method);
				
				if (authenticator != null)
				{
					authenticationSuccess = authenticator.authenticateRTSP(rtpSession, rtspRequest, rtspResponses);
				} else {
					// Without a handler for the chosen role, the reply is 403 carrying the
					// request's CSeq, and the RTSP method is not run.
					RTPRequestStatus requestStatus = new RTPRequestStatus();
					RTSPStatics.setStatus(requestStatus, 403);
					
					RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
					rtspResponse.setResponseCode(requestStatus.getResponseCode());
					rtspResponse.setResponseMessage(requestStatus.getResponseMessage());
					rtspResponse.setCSeq(rtspRequest.getCSeq());
					rtspResponses.addMessage(rtspResponse);

					authenticationSuccess = false;
				}
			
				if (authenticationSuccess)
				{
					// The connect line is logged once per session, at its first successful
					// authentication.
					if (!rtpSession.isLoggedConnect()) 
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.insert("", 39 * 9), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();						
						rtpSession.setLoggedConnect(true);
					}
					
					// Binds the session's application instance to the current worker thread before
					// the RTSPCore call runs on it.
					setThreadContext(rtpSession.getAppInstance());
					
					if (rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
							rtpStream.touch();
					}
					
					// Dispatch uses the numeric method code; code 0 stands for an unrecognised
					// method, which is only logged by its method string.
					switch (method) {
					
						case 0:
						{
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.getChars(127 + 64, "") + rtspRequest.getMethodString());
							break;
						}
						case 2:
						{
							RTSPCore.announce(rtpSession, rtspRequest, rtspResponses);
							break;
						}
						case 1:
						{
							RTSPCore.describe(rtpSession, rtspRequest, rtspResponses);
							break;
						}
						case 3:
						{
							RTSPCore.getParameter(rtpSession, rtspRequest, rtspResponses);
							break;
						}
						case 4:
						{
							RTSPCore.options(rtpSession, rtspRequest, rtspResponses);
							break;
						}
						case 5:
						{
							RTSPCore.pause(rtpSession, rtspRequest, rtspResponses);
							break;
						}
						case 6:
						{
							RTSPCore.play(rtpSession, rtspRequest, rtspResponses);
							break;
						}
						case 7:
						{
							RTSPCore.record(rtpSession, rtspRequest, rtspResponses);
							break;
						}
						case 8:
						{
							RTSPCore.redirect(rtpSession, rtspRequest, rtspResponses);
							break;
						}
						case 9:
						{
							RTSPCore.setup(rtpSession, rtspRequest, rtspResponses);
							break;
						}
						case 10:
						{
							RTSPCore.setParameter(rtpSession, rtspRequest, rtspResponses);
							break;
						}
						case 11:
						{
							RTSPCore.teardown(rtpSession, rtspRequest, rtspResponses);
							break;
						}
					}
				}
			}
			
			// Deferral is checked after the core call. The pending request is built from exactly
			// this request's byte range, so service can replay it through
			// getAndClearPendingRequest on the next message.
			if (rtspRequest.isDefer())
			{
				rtmpRequest.getSessionInfo().setPendingRequest(rtmpRequest.clone(buf, offset, length));
				defer = true;
				
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.getChars(1741 / 252, ""));
				}
					
			} else if (rtspResponses.getMessageCount() > 0) {
				
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.getChars(94 - 55, "") + rtspResponses.toString());
				}
				
				// Responses are written only when at least one was queued; an empty list sends
				// nothing.
				rtspResponses.serialize();
			}
			
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.getChars(23 - -47, "") + e.toString());
			e.printStackTrace();
		}

		return defer;
	}
	
	/**
	 * Has an effect only on VHostWorkerThread; on any other thread the call does nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);		
	}
	
	/**
	 * On an idle tick for a valid session with a stream, closes the connection when the session is
	 * flagged for client shutdown or the bytes queued for writing exceed the stream's positive
	 * maximum. Closing also closes every POST connection of a linked tunneling session. Otherwise
	 * the stream does its idle work and, when a stream property is set, a bare response is sent at
	 * most every 10 seconds.
	 */
	public static void handleIdle(IoSession ioSession,  RtmpRequestMessage request, RtmpResponseMessage response) {
		RTPSession rtpSession = getSessionNoCreate(request);
		
		if (rtpSession != null && rtpSession.isSessionValid())
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				IMediaStream stream = rtpStream.getStream();
				if (stream != null)
				{
					boolean shutdownClient = rtpSession.isShutdownClient();
					int rtspMaximumPendingWriteBytes = rtpStream.getRTSPMaximumPendingWriteBytes();
					// A maximum of 0 or less disables the pending-bytes check, leaving only the
					// shutdown flag able to close. Example: maximum 500000 and 600000 scheduled
					// bytes closes the connection.
					if (shutdownClient || rtspMaximumPendingWriteBytes>0)
					{
						int scheduledBytes = ioSession.getScheduledWriteBytes();
						if (shutdownClient || scheduledBytes >rtspMaximumPendingWriteBytes )
						{	
							String connectInfo = "";
							
							IApplicationInstance appInstance = rtpStream.getAppInstance();
							if (appInstance != null) { 
								connectInfo += appInstance.getContextStr() + "";			
							}
							connectInfo += stream.getName();
							
							if (shutdownClient)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.getChars(37 - 21, "") + rtpStream.getSession().getSessionId() + "" + connectInfo + Base64.insert("", 11 - -32));							
							}

							if (scheduledBytes >rtspMaximumPendingWriteBytes )
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.insert("", 56 - 13) + rtpStream.getSession().getSessionId() + "" + connectInfo + FileChunk.getChars(30 - 7, "") + scheduledBytes + "" +rtspMaximumPendingWriteBytes );							
							}
							try {
								ioSession.close();
							} catch(Exception e) {
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.getChars(13 - -59, "") + e.toString());
							}
							
							String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
							if (rtspTunnelingSessionId != null)
							{
								RTPContext rtpContext = rtpSession.getVHost().getRTPContext();
								RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
								if (rtspTunnelingSession != null)
								{
									rtspTunnelingSession.closeAllPOSTSessions();
								}							
							}
							// Returning here keeps idle output off a connection that has just been
							// closed.
							return;
						}
					}

					// The write listener is added to the response before idle work, so writes
					// produced by rtpStream.idle are reported to the session.
					response.addResponseListener(rtpSession.getRTPWriteListener());
					
					rtpStream.idle(ioSession, response);
					
					// When enabled, send an extra response to the client at most every 10 seconds
					WMSProperties props = stream.getProperties();
					
					if(props.getPropertyBoolean(Base64.insert("", -41 - 42), false)){
						long now = System.currentTimeMillis();
						
						// -1 means no time has been stored yet; the first tick only records now. A
						// later tick sends a response only when at least 10000 ms have passed
						// since the stored time, and it records the new time first.
						Long lastCheck = props.getPropertyLong(FileChunk.getChars(13 - -13, ""), -1L);
						
						if(lastCheck.longValue() == -1){
							props.setProperty(FileChunk.getChars(44 + 102, ""), new Long(now));
						}else if(now - lastCheck.longValue() >= 10000){
							props.setProperty(Base64.insert("", 39 * 19), new Long(now));
							
							try{
								RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
								// CSeq is set to -1 because this response answers no client
								// request; it still carries the session id.
								rtspResponse.setCSeq(-1);
								if (rtpSession != null)
									rtspResponse.setSession(rtpSession.getSessionId());
								
								RTSPResponseMessages rtspResponses = new RTSPResponseMessages(response);
								
								rtspResponses.addMessage(rtspResponse);
								
								if (rtspResponses.getMessageCount() > 0)
									rtspResponses.serialize();
							}catch(Exception e){
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.getChars(89 + 117, "") + e.toString());
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reads the session info stored on the connection. Tunneling connections close their GET or
	 * POST side of the tunnel; plain connections shut down the RTP session found by the recorded
	 * id. Nothing happens without session info or without a recorded id.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.getChars(338 / 88, ""));
		if (sessionInfo != null)
		{
			int protocol = sessionInfo.getProtocol();
			if (protocol == 38)
			{
				closeTunellingGET(vhost, ioSession);
			} else if (protocol == 39)
			{
				closeTunellingPOST(vhost, ioSession);
			} else {
				String sessionId = sessionInfo.getRTSPSessionId();
				if (sessionId != null)
				{			
					RTPContext rtspContext = vhost.getRTPContext();
					RTPSession rtpSession = rtspContext.getSessions().getSession(sessionId);
					if (rtpSession != null)
						rtspContext.shutdownRTPSession(rtpSession);
				}
			}
		}
	}
	
	// Support for connection counter
	
    private static byte[] acceptConnectionBytes(IApplicationInstance appInstance, RTPSession rtpSession)
    {
        // Copies the module's lc bytes and XORs byte i with byte (i + 11) mod length of a key
        // taken from a shared BigInteger; with a 16-byte key, byte 0 uses key byte 11 and byte 5
        // uses key byte 0. The result goes to acceptConnection under the application write lock,
        // which is released in finally, and is returned whether or not that call threw.
        byte connectionBytes[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, connectionBytes, 0, ModuleConnect.lc.length);
        BigInteger bigint = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 9 + 76));
        byte keyBytes[] = bigint.toByteArray();
        for(int i = 0; i < connectionBytes.length; i++)
            connectionBytes[i] ^= keyBytes[(i + 11) % keyBytes.length];

        IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try {
	        appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), connectionBytes);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.getChars(1042 / 160, "") + e.toString());
		} finally {
			lock.writeLock().unlock();
		}

        return connectionBytes;
    }

    /**
     * Derives the bytes the same way as acceptConnectionBytes but reports a rejection with the
     * given cause, which session creation passes as 0. The lock is held for the counter call only,
     * and the derived bytes are returned even if the call throws.
     */
    private static byte[] rejectConnectionBytes(IApplicationInstance appInstance, RTPSession rtpSession, int changeReasonCause)
    {
        byte connectionBytes[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, connectionBytes, 0, ModuleConnect.lc.length);
        BigInteger bigint = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 5 * 55));
        byte keyBytes[] = bigint.toByteArray();
        for(int i = 0; i < connectionBytes.length; i++)
            connectionBytes[i] ^= keyBytes[(i + 11) % keyBytes.length];

        IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
        try {
	       	appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), changeReasonCause, connectionBytes);
        } catch(Exception e) {
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.getChars(33 * 35, "") + e.toString());
		} finally {
			lock.writeLock().unlock();
		}

        return connectionBytes;
    }

    /**
     * Passes an unmodified copy of lc to validateNewConnection under the application write lock.
     * Returns that copy only when the call returns true; a false result or a thrown exception
     * gives null.
     */
    private static byte[] validateConnectionBytes(IApplicationInstance appInstance, RTPSession rtpSession)
    {
        boolean success = false;
        byte connectionBytes[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, connectionBytes, 0, ModuleConnect.lc.length);

        IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		
		try {
	    	success = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), connectionBytes);
        } catch(Exception e) {
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.getChars(14 + 74, "") + e.toString());
		} finally {
			lock.writeLock().unlock();
		}

        return success ? connectionBytes : null;
    }

    /**
     * Recomputes each lc byte by XORing it with four key bytes from two BigIntegers, at index
     * offsets 3, 8, 2 and 1 modulo each key's length. The result is compared with lcBytes, and the
     * first differing byte is logged and ends the process with status 1. lcBytes must be at least
     * as long as lc.
     */
    private static void verifyKeyBytes(byte lcBytes[])
    {
        byte connectionBytes[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, connectionBytes, 0, ModuleConnect.lc.length);
        BigInteger firstKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 437 / 135));
        BigInteger secondKey = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(15 + 29, ""));
        byte firstKeyBytes[] = firstKey.toByteArray();
        byte secondKeyBytes[] = secondKey.toByteArray();
        for(int i = 0; i < ModuleConnect.lc.length; i++)
        {
            connectionBytes[i] ^= secondKeyBytes[(i + 3) % secondKeyBytes.length];
            connectionBytes[i] ^= firstKeyBytes[(i + 8) % firstKeyBytes.length];
            connectionBytes[i] ^= secondKeyBytes[(i + 2) % secondKeyBytes.length];
            connectionBytes[i] ^= firstKeyBytes[(i + 1) % firstKeyBytes.length];
            if(connectionBytes[i] != lcBytes[i]){
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(39 - 37, "") + lcBytes[i] + "" + connectionBytes[i]);
                System.exit(1);
            }
        }

    }

    /**
     * Recomputes each lc byte by XORing it with one key at offset 11 and a second at offset 8,
     * modulo their lengths, and compares the result with lcBytes. The first mismatch logs the
     * index, both values, the intermediate values and all lengths, then ends the process with
     * status 1.
     */
    private static void reportKeyMismatch(byte lcBytes[])
    {
        byte myLcBytes[] = new byte[ModuleConnect.lc.length];
        System.arraycopy(ModuleConnect.lc, 0, myLcBytes, 0, ModuleConnect.lc.length);
        BigInteger bigint1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(60 + 14, ""));
        BigInteger bigint2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(18 - 4, ""));
        byte publisher[] = bigint1.toByteArray();
        byte publisher2[] = bigint2.toByteArray(); 
        for(int i = 0; i < ModuleConnect.lc.length; i++)
        {
        	byte saved1 = myLcBytes[i];
            myLcBytes[i] ^= publisher[(i + 11) % publisher.length];
            byte saved2 = myLcBytes[i];
            myLcBytes[i] ^= publisher2[(i + 8) % publisher2.length];
            byte saved3 = myLcBytes[i];
            if(lcBytes[i] != myLcBytes[i])
            {
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 6 - -14) + i + Base64.insert("", 7 * 57) + 
						lcBytes[i] + Base64.insert("", 27 * 43) + myLcBytes[i] + 
						Base64.insert("", 551 / 82) + saved1 + "" + saved2 + "" + saved3 + "" +
						FileChunk.getChars(11 * 35, "") + publisher.length + "" + publisher2.length + 
						FileChunk.getChars(-31 + 122, "") + lcBytes.length + "" + ModuleConnect.lc.length + "" + myLcBytes.length + "");
                System.exit(1);
            }
        }
    }
    
    /**
     * Assumes the connection carries session info. Looks up the tunneling session by the recorded
     * id and lets it close this POST connection; it returns quietly when no id or no tunnel is
     * found.
     */
    public static void closeTunellingPOST(IVHost vhost, IoSession ioSession)
    {
    	RTPContext rtpContext = vhost.getRTPContext();
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.insert("", 63 * 35));
    	String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
    	if (rtspTunnelingSessionId == null)
    		return;
    	
    	RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
    	if (tunnelingSession == null)
    		return;
    	
    	tunnelingSession.closeSessionPOST(vhost, ioSession);
    }
    
    /**
     * Mirrors closeTunellingPOST for the GET side: it needs session info, returns quietly without
     * an id or tunnel, and otherwise delegates to closeSessionGET.
     */
    public static void closeTunellingGET(IVHost vhost, IoSession ioSession)
    {
    	RTPContext rtpContext = vhost.getRTPContext();
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.getChars(441 / 69, ""));
    	String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
    	if (rtspTunnelingSessionId == null)
    		return;
    	
    	RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
    	if (tunnelingSession == null)
    		return;
    	
    	tunnelingSession.closeSessionGET(vhost, ioSession);
    }
    
    /**
     * Builds a reply header text that includes ReleaseInfo's project, version and build number and
     * the current time formatted in the default zone and locale. It resolves the tunneling id from
     * the session info or derives it from the request, closing the connection if none results. It
     * then registers a new tunneling session with this connection as its response side and writes
     * the header; a write failure is only logged.
     */
    public static void handleTunellingGET(IoSession ioSession,  RtmpRequestMessage request, RtmpResponseMessage response)
    {
    	FastDateFormat sdf = FastDateFormat.getInstance(Base64.insert("", 19 - -57), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
    	String dateTimeStr = sdf.format(new Date());
    	
    	StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(31 - 42, ""));
		
		sb.append(Base64.insert("", 865 / 190) + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + FileChunk.getChars(119 + 45, "") + ReleaseInfo.getBuildNumber() + Base64.insert("", 1263 / 243));

		sb.append(FileChunk.getChars(-2 - -13, ""));
		sb.append(Base64.insert("", 6 + 5) + dateTimeStr + Base64.insert("", 1226 / 182));
		sb.append(FileChunk.getChars(-65 - -45, ""));
		
		sb.append(FileChunk.getChars(281 / 43, ""));
		
		sb.append(Base64.insert("", 59 * 11));
		
		RTPContext rtpContext = request.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
    	String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
    	if (rtspTunnelingSessionId == null)
    	{
    		rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, request);
    		if (rtspTunnelingSessionId == null)
    		{
    			ioSession.close();
    			return;
    		}
    		// The derived id is saved in the session info so later idle ticks and the close path
    		// find the same tunnel.
    		sessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
    	}
    	
    	RTSPTunnelingSession tunnelingSession = new RTSPTunnelingSession(rtpContext, rtspTunnelingSessionId);
    	// The tunnel must be registered here before POST traffic arrives, because
    	// handleTunellingPOST closes any POST connection whose id has no registered tunnel.
    	rtpContext.putRTSPTunnelingSession(rtspTunnelingSessionId, tunnelingSession);
    	tunnelingSession.setResponseSession(ioSession);
    	
    	try {
    		response.getOutputStream().write(sb.toString().getBytes());
    	} catch(Exception e) {
    		WMSLoggerFactory.getLogger(null).error(Base64.insert("", -24 - -8) + e.toString());
    	}
    }
    
    /**
     * Forwards POST traffic to a tunnel registered earlier by a GET. newEntry is true only when
     * the id is resolved from the request on this call, that is, on the first POST message of the
     * connection. A missing id or an unknown tunnel closes the connection with a warning.
     */
    public static void handleTunellingPOST(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
    {
    	RTPContext rtpContext = request.getVHost().getRTPContext();
    	RtmpSessionInfo sessionInfo = request.getSessionInfo();
    	boolean newEntry = false;
    	String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
    	if (rtspTunnelingSessionId == null)
    	{
    		rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, request);
    		if (rtspTunnelingSessionId == null)
    		{
    			ioSession.close();
    			WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 47 * 35));
    			return;
    		}
    		sessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
    		newEntry = true;
    	}
    	
    	RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
    	if (tunnelingSession == null)
    	{
			ioSession.close();
			WMSLoggerFactory.getLogger(null).warn(Base64.insert("", -24 + 31) + rtspTunnelingSessionId);
			return;
    	}
    	
    	tunnelingSession.handleMessage(ioSession, request, response, newEntry);
    }
    
    /**
     * Forwards idle ticks to the tunneling session named in the session info. It does nothing when
     * no id is recorded or no tunnel is registered under it.
     */
    public static void handleTunnelingIdle(IoSession ioSession,  RtmpRequestMessage request, RtmpResponseMessage response)
    {
    	RTPContext rtpContext = request.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
    	String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
    	if (rtspTunnelingSessionId == null)
    		return;

    	RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
    	if (tunnelingSession == null)
	    	return;
	    	
    	tunnelingSession.handleIdle(ioSession, request, response);
    }
    
}
