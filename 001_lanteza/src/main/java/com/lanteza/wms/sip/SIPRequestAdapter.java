/*
 * Turns raw connection messages that carry SIP text into session lookups and method dispatch.
 * service is the entry point. It first retries any deferred pending request. It then passes a data
 * message (type 2) to decodeMessage, which splits the buffered bytes into '$' interleaved RTP
 * frames and SIP messages, and an idle message (type 3) to handleIdle. Bytes that do not yet form
 * a complete unit are kept as a leftover in the per-connection RtmpSessionInfo and joined to the
 * next body. handleMessage resolves or creates an RTPSession through getSession, authenticates,
 * calls the matching SIPCore handler, and then either serializes the queued responses or stores
 * the message as the pending request.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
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

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * Has no fields and only static methods; all per-connection state lives in RtmpSessionInfo,
 * RTPSession and the vhost's RTP context.
 */
public class SIPRequestAdapter
{
	/**
	 * Finds an existing RTPSession from the RTSP session id held in the request's session info and
	 * never creates one. It returns null when the vhost, RTP context, session table, session info
	 * or id is missing, or when the id is not registered. handleIdle uses it.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage request)
	{
		RTPSession rtpSession = null;
		IVHost vhost = request.getVHost();
		if(vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if(rtpContext != null)
			{
				RTPSessions rtpSessions = rtpContext.getSessions();
				if(rtpSessions != null)
				{
					String sessionId = null;
					if(sessionId == null)
					{
						RtmpSessionInfo rtpSessionInfo = request.getSessionInfo();
						if(rtpSessionInfo != null)
							sessionId = rtpSessionInfo.getRTSPSessionId();
					}
					
					if(sessionId != null)
						rtpSession = rtpSessions.getSession(sessionId);
				}
			}
		}
		return rtpSession;
	}
	
	/**
	 * Resolves the session for a parsed SIP request and, when create is true and none matches,
	 * builds and registers a new one. newSession records that the parsed request carried no id of
	 * its own, so the id resolved here is written back into the request at the end.
	 */
	public static RTPSession getSession(IoSession ioSession, SIPRequestMessage request, boolean create)
	{
		RTPSession rtpSession = null;
		RtmpSessionInfo rtpSessionInfo = request.getWMSSessionInfo();
		IVHost vhost = request.getVHost();
		// Unlike getSessionNoCreate there are no null checks here, so the request must carry a
		// vhost with an RTP context.
		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();

		boolean newSession = false;
		String sessionId = null;
		if(sessionId == null)
		{
			sessionId = request.getSessionId();
			if(sessionId == null)
				newSession = true;
		}
		
		if(sessionId == null)
			sessionId = request.getHeader(FileChunk.getChars(-49 - 16, ""));
				
		// A known id yields the stored session; an id that is not in the table is cleared, so a
		// stale id leads to a fresh session when create is true.
		if(sessionId != null)
		{
			rtpSession = rtpSessions.getSession(sessionId);
			if(rtpSession == null)
				sessionId = null;
		}
		
		if(sessionId == null && create)
		{
			// App and instance names come from the URL header, parsed with strict set to false.
			SIPUrl sipUrl = getSIPUrl(request, false);
			String appName = sipUrl.getAppName();
			String appInstanceName = sipUrl.getAppInstanceName();
			
			IAuthenticateSIP authenticatePublish = null;		
			IAuthenticateSIP authenticatePlay = null;		

			IAuthenticate authenticate = null;

			IApplicationInstance appInstance = null;
			IApplication application = null;

			// The application lookup runs under the vhost application write lock, and finally
			// releases it even when getApplication throws. An exception is only logged and leaves
			// appInstance null, so no session is created and null is returned.
			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				application = vhost.getApplication(appName);
				if(application != null)
					appInstance = application.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.insert("", 34 - -52)+appName+Base64.insert("", 47 * 3));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.getChars(43 * 31, "")+e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
			
			if (appInstance != null)
			{
				// The instance's RTP properties may override the per-connection request timeout;
				// the current timeout is the default when the property is absent. service later
				// compares a pending request's age against this value.
				rtpSessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(FileChunk.getChars(55 * 3, ""),rtpSessionInfo.getRTSPRequestTimeout()));

				String publishAuthenticateMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthenticateMethod = appInstance.getRTPPlayAuthenticationMethod();
				
				// When both method names are equal, one authenticator instance serves publish and
				// play. Otherwise each is created separately and kept only if it implements
				// IAuthenticateSIP. If either name is null, both handlers stay null and
				// handleMessage answers 403 for every method except OPTIONS.
				if(publishAuthenticateMethod != null && playAuthenticateMethod != null)
				{
					if(publishAuthenticateMethod.equals(playAuthenticateMethod))
					{
						authenticate = AuthenticationFactory.createInstance(appInstance, publishAuthenticateMethod);
						if(authenticate != null)
						{
							authenticatePlay = (IAuthenticateSIP)authenticate;
							authenticatePublish = (IAuthenticateSIP)authenticate;
						}			
					}	
					else
					{
						authenticate = AuthenticationFactory.createInstance(appInstance, publishAuthenticateMethod);
						if(authenticate != null && authenticate instanceof IAuthenticateSIP)
							authenticatePublish = (IAuthenticateSIP)authenticate;	

						authenticate = AuthenticationFactory.createInstance(appInstance, playAuthenticateMethod);
						if(authenticate != null && authenticate instanceof IAuthenticateSIP)
							authenticatePlay = (IAuthenticateSIP)authenticate;				
					}
				}
			}
			
			if (appInstance != null)
			{
				// The new id comes from the session table; the debug flag defaults to the
				// session's own current value when the property is absent.
				sessionId = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(sessionId);
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(FileChunk.getChars(-33 - -1, ""), rtpSession.isDebugRTSPSession()));

				rtpSession.setRTSPTunnelingSessionId(rtpSessionInfo.getRTSPTunnelingSessionId());

				rtpSession.setAppInstance(appInstance);
				byte[] rejectKey;
				// buildValidationKey returns null when the connection counter refuses the
				// connection or throws. The session is then marked invalid and not connected, and
				// a rejection with code 0 is recorded. Otherwise the key must pass verifyKey
				// before the connection is accepted. Both paths finish with verifyKeyDiagnostics
				// on the key returned by the counter call, and either check ends the process on a
				// mismatch.
				byte[] validateKey = buildValidationKey(appInstance, rtpSession);
				if(validateKey == null)
				{
					rtpSession.setSessionValid(false);
					rejectKey = buildRejectKey(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					verifyKeyDiagnostics(rejectKey);
				}
				else
				{
					verifyKey(validateKey);
					byte[] acceptKey = buildAcceptKey(appInstance, rtpSession);
					rtpSession.setConnected(true);
					verifyKeyDiagnostics(acceptKey);
				}
				rtpSession.setReferrer(request.getHeader(FileChunk.getChars(519 / 94, "")));

				String uri = null;
				String serverIp = null;
				// 554 stays the port unless the header value parses as a URI with a positive port.
				int serverPort = 554;
				String queryStr = null;
				
				String proxyReq=request.getHeader(Base64.insert("", 114 + 45));
				String uriStr=proxyReq;
				
				if(uriStr != null)
				{
					int pos = uriStr.indexOf("");
					if(pos >= 0)
						uriStr = uriStr.substring(0,pos);
				}
				
				URI proxyUri=null;
				
	            // The header value is parsed as a URI only when it contains the constant string. A
	            // parse failure just leaves proxyUri null, so the plain-string branch below takes
	            // the query instead.
	            if(proxyReq != null)
	            {
	            	if(proxyReq.indexOf(FileChunk.getChars(35 * 37, "")) >= 0)
	            	{
	            		try {
	            			proxyUri = new URI(proxyReq);
						} catch (Exception e) {
							proxyUri=null;
						}
	            	}	
	            }
	            
				// Host, port and query each override their defaults on their own; a part missing
				// from the URI keeps the default (null ip, port 554, null query).
				if(proxyUri != null)
				{
					if(proxyUri.getHost() != null)
						serverIp = proxyUri.getHost();
					
					if(proxyUri.getPort() > 0)
						serverPort = proxyUri.getPort();
					
					if(proxyUri.getQuery() != null)
						queryStr = proxyUri.getQuery();
				}	
				else if(proxyReq != null)
				{
					int pos = proxyReq.indexOf("");
					if(pos >= 0)
						queryStr = proxyReq.substring(pos + 1);
				}
				
				rtpSession.setUri(uriStr);
				rtpSession.setServerIp(serverIp);
				rtpSession.setServerPort(serverPort);
				rtpSession.setQueryStr(queryStr);
				rtpSession.setUserAgent(request.getHeader(Base64.insert("", 43 * 3)));
				rtpSession.setCookieStr(request.getHeader(FileChunk.getChars(49 * 15, "")));

				// Both casts require any SIP authenticator to also implement IAuthenticateRTSP; a
				// null handler casts without error.
				rtpSession.setAuthenticatePublishHandler((IAuthenticateRTSP)authenticatePublish);
				rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP)authenticatePlay);

				if(appInstance == null)
					rtpSession.setSessionValid(false);

				rtpSession.setIp(request.getIp());
				
				// The session's write listener is attached to this MINA connection before the
				// session is added to the table and the creation is announced for the instance.
				WriteListenerFilter.addWriteListener(ioSession, rtpSession.getRTPWriteListener());
				
				rtpSessions.addSession(rtpSession);
				
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
			}
		}
		
		// Only a request that arrived without an id of its own gets the resolved id, which is
		// either the header value or the newly created one.
		if(sessionId != null && newSession)
		{
			request.setSessionId(sessionId);
		}

		// Every request that resolves to a session, new or existing, refreshes it with touch.
		if(rtpSession != null)
			rtpSession.touch();

		return rtpSession;
	}
	
	/**
	 * On an unsupported charset or a malformed escape, the exception is logged and the input is
	 * returned unchanged.
	 */
	public static String urlDecode(String value)
	{
		String retval = value;

		try
		{
			retval = URLDecoder.decode(retval, FileChunk.getChars(642 / 117, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.insert("", -22 - -1) + value + Base64.insert("", 92 + 1) + e.toString());
		}
		
		return retval;
	}
	
	/**
	 * Encodes with the charset constant, then replaces four constant substrings with empty strings
	 * in order. On failure the exception is logged and the input comes back unchanged.
	 */
	public static String urlEncode(String value)
	{
		String retval = value;
		try
		{
			retval = URLEncoder.encode(value, Base64.insert("", 59 * 33));
			
			retval = retval.replace(Base64.insert("", 23 * 63), "");
			retval = retval.replace(FileChunk.getChars(32 - 35, ""), "");

			retval = retval.replace(FileChunk.getChars(15 * 25, ""), "");
			retval = retval.replace(FileChunk.getChars(17 * 9, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.insert("", 920 / 241) + value + FileChunk.getChars(31 * 21, "") + e.toString());
		}
		
		return retval;
	}
		
	/**
	 * Builds a SIPUrl from a request header. It returns null, with a warning, when the header is
	 * absent or the SIPUrl constructor throws; strict is passed to the constructor unchanged.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage request, boolean strict)
	{
		SIPUrl sipUrl = null;
		
		try
		{
			String uri=request.getHeader(FileChunk.getChars(3 * 43, ""));
			
			if(uri == null)
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(FileChunk.getChars(108 + 4, ""));
			else
				sipUrl = new SIPUrl(uri, strict);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SIPCore.class).warn(FileChunk.getChars(-9 - -13, "") + e.toString());
			e.printStackTrace();
		}

		return sipUrl;
	}
	
	/**
	 * Entry for each incoming message on a connection. A pending request is always retried first,
	 * and the new message is decoded only when that retry is not deferred again.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		boolean decodeMessage = true;
		
		RtmpSessionInfo rtpSessionInfo = request.getSessionInfo();

		int timeout = rtpSessionInfo.getRTSPRequestTimeout();

		// get pending request
		RtmpRequestMessage pendingRequest = rtpSessionInfo.getAndClearPendingRequest();

		// getAndClearPendingRequest removes the pending request; handleMessage stores it again if
		// it defers once more.
		if (pendingRequest != null)
		{
			// While a request is pending, a new data body is appended after the existing leftover
			// so its bytes keep their order. For example, a 10-byte leftover and a 40-byte body
			// become one 50-byte leftover. Only the first leftover is used, and clearLeftover
			// drops it.
			if (request.getType() == 2)
			{
				RtmpLeftover leftover = null;
				int leftoverLen = 0;
				
				if (rtpSessionInfo.isLeftover())
				{
					leftover = rtpSessionInfo.getLeftovers().get(0);
					leftoverLen = leftover.len;
					rtpSessionInfo.clearLeftover();
				}
				
				byte[] body = request.getBody().array();
				int bodyLen = request.getBody().limit();
				
				byte[] leftoverData = new byte[leftoverLen + bodyLen];
				
				int pos=0;
				if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, leftoverData, pos, leftover.len);
					pos+=leftover.len;
				}
				
				System.arraycopy(body, 0, leftoverData, pos, bodyLen);
				
				leftover = new RtmpLeftover();
				leftover.buffer = leftoverData;
				leftover.offset = 0;
				leftover.len = leftoverData.length;
				rtpSessionInfo.addLeftover(leftover);
			}
			
			boolean lastDefer = false;
			
			// Once the pending request is older than the timeout in milliseconds, the handler is
			// told this is its last deferral. For example, created at 1000, now 7000 and timeout
			// 5000 gives 6000 > 5000.
			if ((System.currentTimeMillis() - pendingRequest.getCreateTime() ) > timeout)
				lastDefer = true;

			// A second deferral sets decodeMessage to false; the new body then waits in the
			// leftover until a later call.
			decodeMessage = !handleMessage(ioSession, pendingRequest, response, true, lastDefer, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset() + pendingRequest.getBody().position(), pendingRequest.getBody().remaining());
		}

		if (decodeMessage)
		{
			request.getProtocol();
			switch (request.getType())
			{
				// A zero limit stops the body from being appended a second time, since its bytes
				// were already joined to the leftover above.
				case 2:
					// after a pending request its bytes already stand in the leftover
					if (pendingRequest != null)
						request.getBody().limit(0);
					decodeMessage(ioSession, request, response);
					break;

				// An idle tick carries no body to parse.
				case 3:
					handleIdle(ioSession, request, response);
					break;

				default:
					break;
			}
		}
	}
	

	/**
	 * Walks the leftover plus the new body, handling each complete interleaved frame or SIP
	 * message in order. Any incomplete tail, or everything after a deferred message, is stored as
	 * the next leftover.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo rtpSessionInfo = request.getSessionInfo();
		boolean deferMessage = false;

		int pos = 0;
		byte[] body = request.getBody().array();
		int bodyLen = request.getBody().limit();
		
		// Only the first stored leftover is joined, in front of the body. For example, 12 leftover
		// bytes and a 30-byte body give a 42-byte buffer.
		if (rtpSessionInfo.isLeftover())
		{
			RtmpLeftover leftover = rtpSessionInfo.getLeftovers().get(0);
			rtpSessionInfo.clearLeftover();
			
			byte[] leftoverData = new byte[bodyLen + leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, leftoverData, 0, leftover.len);
			System.arraycopy(body, 0, leftoverData, leftover.len, bodyLen);
			
			body = leftoverData;
			bodyLen = body.length;
		}
		
		// A frame starting with '$' has a 4-byte header: marker, channel, and a 16-bit big-endian
		// payload length.
		do
		{
			// '$' starts an interleaved RTP frame
			if(body[pos] == 36)
			{
				// Fewer than 4 bytes cannot hold the frame header, so the loop stops and the bytes
				// become leftover.
				if(bodyLen - pos < 4)
					break;

				// For example, bytes 0x01 and 0x2C give 300, so the whole frame needs 304 bytes
				// from pos.
				int rptLen = ((body[pos + 2] & 0xff) << 8) + (body[pos + 3] & 0xff);

				if(bodyLen - pos < rptLen + 4)
					break;

				// A frame on a channel with no handler is skipped but still consumed.
				IRTPMessageHandler rtpInterleaveHandler = rtpSessionInfo.getRTPInterleaveHandler(body[pos + 1] & 0xff);

				if(rtpInterleaveHandler != null)
					rtpInterleaveHandler.handleMessage(null, body, pos + 4, rptLen);

				pos += rptLen + 4;
			}
			else
			{
				// quickParseHeader returns the header length and the content length, or null when
				// the header is not yet complete.
				int[] headerLen = SIPRequestMessage.quickParseHeader(body, pos, bodyLen - pos);
				if(headerLen == null)
					break;

				if (bodyLen - pos < headerLen[0] + headerLen[1])
					break;

				// Only this message's slice of the buffer is parsed, while the outer request
				// object is shared by every message in the body.
				deferMessage = handleMessage(ioSession, request, response, false, false, body, pos, headerLen[0] + headerLen[1]);
				
				pos += headerLen[0] + headerLen[1];
				// After a deferral the remaining bytes are not handled, so later messages keep
				// their order behind the pending one.
				if(deferMessage)
					break;
			}
		}
		while (pos < bodyLen);

		// For example, a 100-byte buffer stopped at pos 70 leaves a 30-byte leftover.
		if (pos < bodyLen)
		{
			byte[] leftoverData = new byte[bodyLen - pos];
			System.arraycopy(body, pos, leftoverData, 0, bodyLen - pos);

			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = leftoverData;
			leftover.offset = 0;
			leftover.len = leftoverData.length;
			rtpSessionInfo.addLeftover(leftover);
		}
	}

	/**
	 * Parses one SIP message, runs it, and returns true when it was deferred and saved as the
	 * pending request. Any exception is logged, and the message then counts as not deferred.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response, boolean fromPending,
			boolean isLastDefer, byte[] body, int offset, int length)
	{
		boolean deferMessage = false;
		
		// parse request
		SIPRequestMessage sipRequest = new SIPRequestMessage(request, body, offset, length);
		
		// create SIP response
		SIPResponseMessages sipResponse = new SIPResponseMessages(response);

		sipRequest.setLastDefer(isLastDefer);
		try
		{
			// Every method except OPTIONS (code 4) may create a session, so on the OPTIONS path
			// rtpSession can be null.
			int sipMethod = sipRequest.getMethod();

			// method 4 is OPTIONS
			RTPSession rtpSession = getSession(ioSession, sipRequest, sipMethod != 4);

			if (rtpSession != null && rtpSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.insert("", 82 + 102) + sipRequest.toString());

			// The OPTIONS branch refreshes the stream when one exists and skips authentication and
			// connect logging.
			if (sipMethod == 4)
			{ //Support of "OPTIONS" without initializing existing session
				if (rtpSession != null)
				{
					RTPStream stream = rtpSession.getRTSPStream();
					if (stream != null) stream.touch();
				}
				SIPCore.options(rtpSession, sipRequest, sipResponse);
			}
			else
			{
				boolean execute = true;

				// With no authenticator, whether from a missing session or missing handlers, a 403
				// response carrying the request's CSeq is queued and no SIP method runs.
				IAuthenticateSIP authenticate = selectAuthenticateHandler(rtpSession, sipMethod);
				if(authenticate != null)
				{
					execute = authenticate.authenticateSIP(rtpSession, sipRequest, sipResponse);
				}	
				else
				{
					RTPRequestStatus rtpStatus = new RTPRequestStatus();
					SIPStatics.setStatus(rtpStatus, 403);
					SIPResponseMessage httpResponseHeader = new SIPResponseMessage();
					httpResponseHeader.setResponseCode(rtpStatus.getResponseCode());
					httpResponseHeader.setResponseMessage(rtpStatus.getResponseMessage());
					httpResponseHeader.setCSeq(sipRequest.getCSeq(), sipRequest.getMethodString());
					sipResponse.addMessage(httpResponseHeader);				
					execute = false;
				}
				if(execute)
				{
					int statusCode = 200; 

					// The connect entry is written once per session, guarded by the loggedConnect
					// flag; logging values are filled only around that single call.
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, Base64.insert("", 82 - 17), "", statusCode, rtpSession.getSessionId());
						
						rtpSession.clearLoggingValues();
							
						rtpSession.setLoggedConnect(true);
					}

					// Binds the app instance to the current thread only when it is a
					// VHostWorkerThread; on any other thread this does nothing.
					setThreadContext(rtpSession.getAppInstance());

					if (rtpSession != null)
					{
						RTPStream stream = rtpSession.getRTSPStream();
						if (stream != null) stream.touch();
					}

					// Maps parsed method codes to SIPCore handlers. Code 0 is logged as a warning,
					// and any other unknown code runs nothing and queues no response.
					switch (sipMethod)
					{
						case 1:
							SIPCore.invite(rtpSession, sipRequest, sipResponse);
							break;
						case 2:
							SIPCore.ack(rtpSession, sipRequest, sipResponse);
							break;
						case 5:
							SIPCore.bye(rtpSession, sipRequest, sipResponse);
							break;
						case 3:
							SIPCore.cancel(rtpSession, sipRequest, sipResponse);
							break;
						case 11:
							SIPCore.register(rtpSession, sipRequest, sipResponse);
							break;
						case 6:
							SIPCore.refer(rtpSession, sipRequest, sipResponse);
							break;
						case 7:
							SIPCore.notify(rtpSession, sipRequest, sipResponse);
							break;
						case 8:
							SIPCore.message(rtpSession, sipRequest, sipResponse);
							break;
						case 9:
							SIPCore.subscribe(rtpSession, sipRequest, sipResponse);
							break;
						case 10:
							SIPCore.info(rtpSession, sipRequest, sipResponse);
							break;
						case 4:
							SIPCore.options(rtpSession, sipRequest, sipResponse);
							break;
						case 0:
							WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.insert("", -30 - -29) + sipRequest.getMethodString());
							break;
						default:
							break;
					}
				}
			}

			// A deferred message is cloned from just its own bytes and becomes the pending request
			// that service retries first on the next call. Responses queued in this pass are not
			// sent.
			if (sipRequest.isDefer())
			{
				RtmpSessionInfo rtpSessionInfo = request.getSessionInfo();
				rtpSessionInfo.setPendingRequest(request.clone(body, offset, length));

				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.getChars(15 * 61, ""));

				deferMessage = true;
			}
			else
			{
				// Responses are written only when at least one was queued.
				if (sipResponse.getMessageCount() > 0)
				{
					if (rtpSession != null && rtpSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.insert("", 533 / 138) + sipResponse.toString());

					sipResponse.serialize();
				}
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.insert("", 31 * 57) + e.toString());
			e.printStackTrace();
		}
		

		return (deferMessage);
	}
	
	/**
	 * Records the instance on a VHostWorkerThread.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if(Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)(Thread.currentThread())).setAppInstance(appInstance);
		}		
	}

	/**
	 * Runs on idle ticks for a valid session with a media stream. It closes the connection when
	 * the client is flagged for shutdown or too many bytes wait to be written; otherwise it lets
	 * the stream do idle work and may send a keepalive.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPSession rtpSession = getSessionNoCreate(request);
		if(rtpSession != null && rtpSession.isSessionValid())
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			
			if(rtpStream != null)
			{
				IMediaStream stream = rtpStream.getStream();
				if(stream != null)
				{
					boolean forceClose = rtpSession.isShutdownClient();
					int maxPendingWriteBytes = rtpStream.getRTSPMaximumPendingWriteBytes();
					// A limit of zero or less turns off the byte check, leaving only the shutdown
					// flag able to close the connection.
					if(forceClose || (maxPendingWriteBytes > 0))
					{
						// For example, a limit of 1,000,000 with 1,200,000 bytes scheduled
						// triggers the close.
						int writeBytes = ioSession.getScheduledWriteBytes();

	        			// check if we need to close the connection
	        			if(forceClose || (writeBytes > maxPendingWriteBytes))
	        			{
	        				String streamNames = "";
	        				IApplicationInstance appInstance = rtpStream.getAppInstance();
	        				if(appInstance != null)
	        					streamNames += appInstance.getContextStr()+"";

	        				// streamNames joins the instance context string and the stream name
	        				// for the log lines below.
	        				streamNames += stream.getName();
	        				// close connection
	        				if(forceClose)
	        				{
	    	        			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.insert("", -38 - -60) + rtpStream.getSession().getSessionId() + "" + streamNames+FileChunk.getChars(23 * 3, ""));
	        				}
	        				if(writeBytes > maxPendingWriteBytes)
	        				{
	    	        			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.getChars(-23 - -17, "") + rtpStream.getSession().getSessionId() + "" + streamNames+FileChunk.getChars(19 * 19, "")+writeBytes+""+maxPendingWriteBytes);
	        				}
		        			try
		        			{
		        				// A failed close is only logged; the tunnel cleanup below still
		        				// runs.
		        				ioSession.close();
		        			}
		        			catch (Exception e)
		        			{
		    	        		WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.getChars(34 + 66, "") + e.toString());
		        			}
	        				// For a tunneled session, the companion POST connections of the same
	        				// tunnel are closed as well.
	        				String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
	        				if(rtspTunnelingSessionId!= null)
	        				{
	        					RTSPTunnelingSession rtspTunnelingSession = rtpSession.getVHost().getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
	        					if(rtspTunnelingSession != null)
	        					{
	        						rtspTunnelingSession.closeAllPOSTSessions();
	        					}
	        				}
	        				
	        				// After a close, idle processing and the keepalive are skipped.
	        				return;
	        			}
					}
					
        			// The session's write listener is added to this response before the stream
        			// writes into it during idle.
        			response.addResponseListener(rtpSession.getRTPWriteListener());
        			rtpStream.idle(ioSession, response);
        			
        			// Keepalives apply only to streams whose boolean property is set.
        			WMSProperties streamProps = stream.getProperties();
        			
        			// send keepalive at most every 10 seconds
		            if(streamProps.getPropertyBoolean(Base64.insert("", 45 * 45),false))
		            {
		            	long now = System.currentTimeMillis();
		            	Long keepAliveValue = streamProps.getPropertyLong(Base64.insert("", 104 + 104),-1L);
		            	
		            	// The first tick only records the current time. After that, a keepalive
		            	// goes out once at least 10000 ms have passed since the stored time. For
		            	// example, stored 20000: no keepalive at 29999, one at 30000, and the
		            	// stored time becomes 30000.
		            	if(keepAliveValue == -1)
		            		streamProps.setProperty(Base64.insert("", -38 - -35), new Long(now));
		            	else if((now-keepAliveValue) >= 10000)
		            	{
		            		streamProps.setProperty(FileChunk.getChars(21 * 15, ""), new Long(now));
			            	
			            	try
			            	{
			            		SIPResponseMessage httpHeaderResponse = new SIPResponseMessage();
			            		// The keepalive is a standalone response with CSeq -1 and the
			            		// session id when there is a session, written through the idle
			            		// response.
			            		httpHeaderResponse.setCSeq(-1, FileChunk.getChars(7 * 25, ""));
			            		if(rtpSession != null)
			            		{
			            			httpHeaderResponse.setSession(rtpSession.getSessionId());
			            		}
			            		SIPResponseMessages sipResponseMessage = new SIPResponseMessages(response);
			            		
			            		sipResponseMessage.addMessage(httpHeaderResponse);
			            		if(sipResponseMessage.getMessageCount() > 0)
			            		{
			            			sipResponseMessage.serialize();
			            		}		            		
			            	}
			            	catch(Exception e)
			            	{
			    	        	WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.getChars(19 * 41, "") + e.toString());
			    	        	e.printStackTrace();
			            	}
		            	}
		            }
					
				}
			}
		}
	}
	
	/**
	 * Reads the session info stored as an attribute on the MINA connection and shuts down the RTP
	 * session named by its RTSP session id. It does nothing when the attribute, the id or the
	 * registered session is missing.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
        RtmpSessionInfo rtpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.insert("", 1166 / 187));
        if (rtpSessionInfo != null)
        {
            rtpSessionInfo.getProtocol();
            
            //Shutdown RTSP session
            String rtspSessionId = rtpSessionInfo.getRTSPSessionId();
            if (rtspSessionId != null)
            {
                RTPContext rtpContext = vhost.getRTPContext();
                RTPSessions rtpSessions = rtpContext.getSessions();
                RTPSession rtpSession = rtpSessions.getSession(rtspSessionId);

                if (rtpSession != null)
                    rtpContext.shutdownRTPSession(rtpSession);
            }
        }
	}

    /**
     * Copies the shared seed bytes and XORs each one with a byte of a BigInteger from
     * MediaStreamBase.sinfo, taken at offset 11 with wraparound. For example, a 5-byte value gives
     * index (i+11)%5. The result goes to acceptConnection under the vhost application write lock.
     * It is returned even when that call throws, since the exception is only logged.
     */
    private static byte[] buildAcceptKey(IApplicationInstance appInstance, RTPSession rtpSession) {
        byte[] acceptKey = new byte[ModuleConnect.seedBytes.length];
        System.arraycopy(ModuleConnect.seedBytes, 0, acceptKey, 0, ModuleConnect.seedBytes.length);
        BigInteger senc2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", -54 - -15));
        byte[] sencBytes2 = senc2.toByteArray();
        for (int i = 0; i < acceptKey.length; i++) {
            acceptKey[i] ^= sencBytes2[(i + 11) % sencBytes2.length];
        }
        WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
        applicationLock.writeLock().lock();
        try {
            appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), acceptKey);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.insert("", 51 * 53) + e.toString());
            return acceptKey;
        } finally {
            applicationLock.writeLock().unlock();
        }
        return acceptKey;
    }

    /**
     * Built the same way as the accept key but passed to rejectConnection together with the code
     * rc; getSession passes 0. The key is still returned after a logged exception.
     */
    private static byte[] buildRejectKey(IApplicationInstance appInstance, RTPSession rtpSession, int rc) {
        byte[] rejectKey = new byte[ModuleConnect.seedBytes.length];
        System.arraycopy(ModuleConnect.seedBytes, 0, rejectKey, 0, ModuleConnect.seedBytes.length);
        BigInteger senc2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 96 + 8));
        byte[] sencBytes2 = senc2.toByteArray();
        for (int i = 0; i < rejectKey.length; i++) {
            rejectKey[i] ^= sencBytes2[(i + 11) % sencBytes2.length];
        }
        WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
        applicationLock.writeLock().lock();
        try {
            appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), rc, rejectKey);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.insert("", 33 - -49) + e.toString());
            return rejectKey;
        } finally {
            applicationLock.writeLock().unlock();
        }
        return rejectKey;
    }

    /**
     * Hands a fresh copy of the seed bytes to validateNewConnection under the vhost application
     * write lock. The array is returned, as left by that call, only when it reports true; a false
     * result or an exception gives null.
     */
    private static byte[] buildValidationKey(IApplicationInstance appInstance, RTPSession rtpSession) {
        boolean result = false;
        byte[] key = new byte[ModuleConnect.seedBytes.length];
        System.arraycopy(ModuleConnect.seedBytes, 0, key, 0, ModuleConnect.seedBytes.length);
        WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
        applicationLock.writeLock().lock();
        try {
           result = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), key);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.insert("", 60 - 11) + e.toString());
        } finally {
            applicationLock.writeLock().unlock();
        }
        if (result == false) {
            return null;
        } else {
            return key;
        }
    }

    /**
     * Recomputes the expected bytes from the seed, XORing in four BigInteger byte arrays at
     * offsets 3, 8, 2 and 1 with wraparound, and compares them byte by byte. The first mismatch
     * logs both bytes and ends the JVM with status 1. key must be at least as long as the seed.
     */
    private static void verifyKey(byte[] key)
    {
        byte[] verifyKey = new byte[ModuleConnect.seedBytes.length];
        System.arraycopy(ModuleConnect.seedBytes, 0, verifyKey, 0, ModuleConnect.seedBytes.length);
        BigInteger senc1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(77 + 4, ""));
        BigInteger senc2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", -43 - 11));

        byte[] sencBytes1 = senc1.toByteArray();
        byte[] sencBytes2 = senc2.toByteArray();

        for (int i = 0; i < ModuleConnect.seedBytes.length; i++)
        {
        	verifyKey[i] ^= sencBytes2[(i + 3) % sencBytes2.length];
        	verifyKey[i] ^= sencBytes1[(i + 8) % sencBytes1.length];
        	verifyKey[i] ^= sencBytes2[(i + 2) % sencBytes2.length];
        	verifyKey[i] ^= sencBytes1[(i + 1) % sencBytes1.length];
            if (verifyKey[i] != key[i])
            {
                WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(92 - 35, "") + key[i] + "" + verifyKey[i]);
                System.exit(1);
            }
        }
    }

    /**
     * Recomputes the expected bytes from the seed with two XOR passes, at offset 11 for senc1 and
     * offset 8 for senc2, and compares them byte by byte. On the first mismatch it logs the index,
     * both bytes, the intermediate values and the array lengths, then exits the JVM with status 1.
     */
    private static void verifyKeyDiagnostics(byte[] key)
    {
        byte[] verifyKey = new byte[ModuleConnect.seedBytes.length];
        System.arraycopy(ModuleConnect.seedBytes, 0, verifyKey, 0, ModuleConnect.seedBytes.length);
        BigInteger senc1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 72 - 56));
        BigInteger senc2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(66 + 113, ""));

        byte[] sencBytes1 = senc1.toByteArray();
        byte[] sencBytes2 = senc2.toByteArray();

        for (int i = 0; i < ModuleConnect.seedBytes.length; i++)
        {
            byte a1 = verifyKey[i];
            
            // The compound assignments update verifyKey in place, so a2 holds the byte after the
            // first XOR and a3 the byte after both.
            byte a2 = verifyKey[i] ^= sencBytes1[(i + 11) % sencBytes1.length];
            byte a3 = verifyKey[i] ^= sencBytes2[(i + 8) % sencBytes2.length];

            if (key[i] != verifyKey[i])
            {
                WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-27 - -25, "") + i+
						 Base64.insert("", 116 + 48) + key[i] + Base64.insert("", -64 - 2) + verifyKey[i]+
						 FileChunk.getChars(36 + 27, "") + a1 + "" + a2 + "" + a3 + ""+
						 Base64.insert("", 78 + 118) + sencBytes1.length + "" + sencBytes2.length+
						 Base64.insert("", 684 / 171) + key.length + "" + ModuleConnect.seedBytes.length + "" + verifyKey.length+""
                		);
                System.exit(1);
            }
        }
    }
    /**
     * Returns null for a missing session; otherwise it chooses between the session's play and
     * publish SIP authenticators.
     */
    private static IAuthenticateSIP selectAuthenticateHandler(RTPSession rtpSession, int sipMethod)
    {
    	IAuthenticateSIP rtpAuthhandler = null;

    	if (rtpSession == null)
    		return null;
    	
    	rtpSession.getLastAuthenticateMethod();
    	
    	// every method is authenticated against the play handler
    	int lastAuthMethod = 1;
    	
    	// The value stored on the session is always 1 here.
    	rtpSession.setLastAuthenticateMethod(lastAuthMethod);
        
        switch (lastAuthMethod)
        {
            case 1:
                rtpAuthhandler = (IAuthenticateSIP)rtpSession.getAuthenticatePlayHandler();
                break;
            case 2:
                rtpAuthhandler = (IAuthenticateSIP)rtpSession.getAuthenticatePublishHandler();
                break;
            default:
                break;
        }
        
        return rtpAuthhandler;
    }    
}
