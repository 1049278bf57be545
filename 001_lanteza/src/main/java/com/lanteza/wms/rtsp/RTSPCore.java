/*
 * Carries out the RTSP request methods for one RTPSession and appends the reply to
 * responseMessages. Each public handler calls the session's matching on* callback when a session
 * is present, and that callback can mark the session invalid. Most handlers then run their work
 * inside a do/while(false) block, where break skips to building the response, and record the
 * outcome in a fresh RTPRequestStatus. describe, announce and setup use openRTSPStream to build
 * and register the session's RTPStream; setup first looks for a stream the session or the
 * RTPContext cache already holds, and parseSetupMode chooses play (1) or record (2) from the
 * transport header. teardown detaches the stream and shuts the session down; an exception in any
 * handler is logged, and if it comes before addMessage no reply is appended.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds no per-request state: every handler is static, and the fields are the constant header
 * values copied into responses.
 */
public class RTSPCore
{
	/**
	 * Value given to one header on every response this class builds, in each handler.
	 */
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_SESSION = "";
	public static final String HEADER_TRANSPORT = "";
	public static final String HEADER_PUBLIC = "";
	/**
	 * Header value sent in both the redirect and the normal DESCRIBE reply.
	 */
	public static final String HEADER_USERAGENT = "";

	/**
	 * Builds an RTPStream for the request URL, registers it with rtpSession and then names it from
	 * the resolved play alias before creating it. mode is 1 for play and 2 for record as the
	 * callers pass it; appendTrackInfo goes to getRTPUrl, and only setup passes true. If an
	 * exception is thrown, the method logs it and returns whatever stream was built up to that
	 * point, which may be null or only partly set up.
	 */
	private static RTPStream openRTSPStream(RTPRequestStatus responseStatus, RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages, int mode, String sdpData, boolean appendTrackInfo)
	{
		RTPStream rtpStream = null;
		try
		{
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(requestMessage, appendTrackInfo);
			String urlId = rtpUrl.getUrlId();
			RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
			// A null sdpData (describe, setup) gives an empty stream; announce passes the request
			// body, which decodeStreamInfo turns into a stream description.
			if (sdpData == null)
			{
				rtpStream = new RTPStream(rtpContext, urlId);
			}
			else
			{
				rtpStream = RTPUtils.decodeStreamInfo(rtpContext, urlId, sdpData);
			}

			String ipAddress = requestMessage.getWMSSessionInfo().getIpAddress();

			// These are set before addRTSPStream so the session registers a stream that is already
			// marked as RTSP and has its mode and client address.
			rtpStream.setRTSP(true);
			rtpStream.setMode(mode);
			rtpStream.setOutHost(ipAddress);

			rtpSession.addRTSPStream(rtpStream);

			// A host decoded from the SDP is kept; the URL host only fills the gap when none was
			// decoded.
			if (rtpStream.getHost() == null)
				rtpStream.setHost(rtpUrl.getHost());
			rtpStream.setAppName(rtpUrl.getAppName());
			rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());

			String streamQuery = rtpUrl.getQueryStr();
			String streamName = rtpUrl.getStreamName();
			String enc_str_pre1 = Base64.insert("", 1534 / 233);
			// The name that is used from here on is the alias result, not the name in the URL; the
			// cast means the session's application instance must be an ApplicationInstance.
			streamName = ((ApplicationInstance)rtpSession.getAppInstance()).internalResolvePlayAlias(streamName, rtpSession);
			// A null alias answers 404 and invalidates the session, but the stream is still
			// returned without a name or createStream call, so callers must check the status.
			if (streamName == null)
			{
				RTSPStatics.setStatus(responseStatus, 404);
				rtpSession.setSessionValid(false);
			}
			else
			{
				// Index 0 becomes the stream name and index 1 the extension; both, plus the query
				// string, are stored before createStream so creation sees them.
				String[] streamFileInfo = ModuleUtils.decodeStreamExtension(streamName, enc_str_pre1);
				String streamFileName = streamFileInfo[0];
				String streamFileExt = streamFileInfo[1];
				rtpStream.setStreamName(streamFileName);
				rtpStream.setStreamNameLogging(streamFileName);
				rtpStream.setStreamExt(streamFileExt);
				rtpStream.setStreamQueryStr(streamQuery);

				rtpStream.createStream(responseStatus);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(9 * 61, "") + e.toString());
			e.printStackTrace();
		}
		return rtpStream;

	}

	/**
	 * Passes the stream's own name as a one-item list to lockRepeaterStreams; it must run after
	 * openRTSPStream has set that name.
	 */
	private static void lockStreamForRepeaters(RTPStream rtpStream)
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(rtpStream.getStreamName());
		rtpStream.lockRepeaterStreams(streamNames);
	}

	/**
	 * Answers DESCRIBE with the stream's SDP. It may defer the request while a published stream is
	 * not ready, or answer with a redirect chosen by the session callback. The flags skipDescribe
	 * and redirected choose which of the three endings runs after the block.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus responseStatus = new RTPRequestStatus();
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;
			boolean skipDescribe = false;
			boolean redirected = false;
			String sdp = null;
			String userAgent = requestMessage.getHeader(FileChunk.getChars(25 - 23, ""));

			// A stream already on the session is reused; otherwise one is opened in play mode (1)
			// with no SDP.
			rtpStream = rtpSession.getRTSPStream();
			if (rtpStream == null)
			{
				rtpStream = openRTSPStream(responseStatus, rtpSession, requestMessage, responseMessages, 1, null, false);
			}

			boolean isLastDefer = true;
			// Runs once; each break lands at the status check below with responseStatus as it
			// stands.
			do
			{
				if (rtpSession != null)
				{
					rtpSession.onDescribe(requestMessage, responseMessages);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(responseStatus, 403);
						break; // ERROR Session not valid
					}
					else if (rtpSession.isRedirectSession())
					{
						RTSPStatics.setStatus(responseStatus, rtpSession.getRedirectSessionCode());
						RTSPResponseMessage responseMessage = new RTSPResponseMessage();
						responseMessage.setResponseCode(responseStatus.getResponseCode());
						String responseMessageStr = rtpSession.getRedirectSessionMessage();
						if (responseMessageStr != null)
							responseMessage.setResponseMessage(responseMessageStr);
						responseMessage.setCSeq(requestMessage.getCSeq());
						responseMessage.setHeader(FileChunk.getChars(43 - 34, ""), RTSPCore.HEADER_USERAGENT);

						String redirectURL = rtpSession.getRedirectSessionURL();
						if (redirectURL != null)
							responseMessage.setHeader(Base64.insert("", 552 / 148), redirectURL);

						if (rtpSession != null)
							responseMessage.setSession(rtpSession.getSessionId());

						responseMessages.addMessage(responseMessage);
						redirected = true;
						WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.insert("", 96 + 103) + userAgent + Base64.insert("", 473 / 78) + responseMessageStr + "" + rtpSession.getRedirectSessionCode() + Base64.insert("", 107 - 89) + redirectURL);
						break; // ERROR We are redirecting session
					}
				}

				// Repeater streams are locked before the application instance is read and the
				// stream is described.
				lockStreamForRepeaters(rtpStream);

				appInstance = rtpStream.getAppInstance();
				// With no application instance for the stream's app name, the reply is 403 and the
				// session is invalidated.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(-45 - 13, "") + rtpStream.getAppName() + FileChunk.getChars(-11 - -7, ""));
					RTSPStatics.setStatus(responseStatus, 403);
					rtpSession.setSessionValid(false);
					break;
				}

				if (rtpSession != null)
				{
					rtpSession.setDescribe(true);
				}

				// While this is not the last deferred try and no publisher is ready, no SDP is
				// built. For example, a first try with isLastDefer false and isPublishStreamReady
				// false sets skipDescribe; the last try describes whatever the stream holds.
				isLastDefer = requestMessage.isLastDefer();
				if (isLastDefer || rtpStream.isPublishStreamReady())
				{
					sdp = rtpStream.describe(rtpSession, responseStatus);
					if (sdp != null && rtpSession.isDebugRTSPSession())
					{
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.getChars(1443 / 224, "") + sdp);
					}
				}
				else
				{
					skipDescribe = true;
				}
			}
			while (false);

			// On failure the session is invalidated, shut down and flagged closed, and sdp is
			// cleared so the reply carries no body.
			if (!responseStatus.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(responseStatus);
				responseMessages.setIsDidClose(true);
				sdp = null;
			}

			// A deferred request gets no reply now; setDefer hands it back to be retried.
			if (skipDescribe)
				requestMessage.setDefer(true);
			else if (!redirected)
			{
				RTSPResponseMessage responseMessage = new RTSPResponseMessage();
				responseMessage.setResponseCode(responseStatus.getResponseCode());
				responseMessage.setResponseMessage(responseStatus.getResponseMessage());
				responseMessage.setCSeq(requestMessage.getCSeq());
				responseMessage.setHeader(Base64.insert("", 46 - -53), RTSPCore.HEADER_CONTEXT);

				// The same timestamp, formatted in the system default time zone and locale, fills
				// two headers.
				Date dateNow = new Date();
				FastDateFormat httpHdrsDateFmt = FastDateFormat.getInstance(Base64.insert("", 23 + 82), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				String dateStr = httpHdrsDateFmt.format(dateNow);
				responseMessage.setHeader(Base64.insert("", -12 - -7), dateStr);
				responseMessage.setHeader(Base64.insert("", 529 / 80), dateStr);
				responseMessage.setHeader(Base64.insert("", 31 - -29), RTSPCore.HEADER_USERAGENT);

				// streamName here is taken from the user-agent text, not from the stream: when the
				// agent string contains a marker, a trimmed form of it is echoed back in one more
				// header.
				String streamName = null;
				if (userAgent != null && userAgent.indexOf(FileChunk.getChars(5 * 41, "")) >= 0)
				{
					streamName = userAgent.trim();

					int endPos = streamName.indexOf("");
					if (endPos >= 0)
						streamName = streamName.substring(0, endPos);
					if (!streamName.endsWith(""))
						streamName = streamName + "";
				}
				if (streamName != null)
					responseMessage.setHeader(Base64.insert("", 92 - 17), streamName);

				if (rtpSession != null)
					responseMessage.setSession(rtpSession.getSessionId());

				// The SDP is written as the body using the platform default charset; if the write
				// fails it is logged and the reply is still added.
				if (sdp != null)
				{
					try
					{
						responseMessage.getOutputStream().write(sdp.getBytes());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 299 / 56) + e.toString());
					}
				}

				responseMessages.addMessage(responseMessage);
				// Only valid sessions are logged; the logging values are filled just before the
				// log call and cleared right after it.
				if (rtpSession.isSessionValid())
				{
					rtpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.insert("", 117 + 99), "", 200, rtpSession.getSessionId());
					rtpSession.clearLoggingValues();
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(9 * 53, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers ANNOUNCE: the request body is the SDP for an incoming publish, opened as a
	 * record-mode (2) stream and announced. Unlike describe, a reply is always built, with the
	 * status as it ends up.
	 */
	public static void announce(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus responseStatus = new RTPRequestStatus();
			RTPStream rtpStream = null;
			IApplicationInstance appInstance = null;
			do
			{
				if (rtpSession != null)
				{
					rtpSession.onAnnounce(requestMessage, responseMessages);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(responseStatus, 403);
						break; // ERROR Session not valid
					}
				}

				RTPContext rtpContext = requestMessage.getVHost().getRTPContext();

				// The body is logged only when the session has RTSP debugging on.
				String sdp = requestMessage.getBodyAsString();
				if (sdp != null)
				{
					if (rtpSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.insert("", -20 - -61) + sdp);
				}

				rtpStream = RTSPCore.openRTSPStream(responseStatus, rtpSession, requestMessage, responseMessages, 2, sdp, false);

				// With no session the stream is parked in the context cache, where setup can later
				// take it by URL id; otherwise it is added to the session again, after the add
				// inside openRTSPStream.
				if (rtpSession == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					rtpSession.addRTSPStream(rtpStream);

				appInstance = rtpStream.getAppInstance();
				// No application instance means 403 and an invalid session, and rtpStream.announce
				// is skipped.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.insert("", -2 - 63) + rtpStream.getAppName() + FileChunk.getChars(927 / 157, ""));
					RTSPStatics.setStatus(responseStatus, 403);
					rtpSession.setSessionValid(false);
					break;
				}

				if (rtpSession != null)
				{
					rtpSession.setAnnounce(true);
				}

				rtpStream.announce(responseStatus);

				if (rtpSession.isSessionValid())
				{
					rtpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.insert("", 33 * 15), "", 200, rtpSession.getSessionId());
					rtpSession.clearLoggingValues();
				}
			}
			while (false);

			// Same failure path as describe: invalidate, shut down and flag the connection closed
			// before the reply is built.
			if (!responseStatus.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(responseStatus);
				responseMessages.setIsDidClose(true);
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(responseStatus.getResponseCode());
			responseMessage.setResponseMessage(responseStatus.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.insert("", 69 + 18), RTSPCore.HEADER_CONTEXT);
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());

			responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", -64 - -45) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Only runs the session callback and replies with CSeq, the context header and the session id;
	 * no response code is set here. An invalid session returns at once, so no reply is appended.
	 */
	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus responseStatus = new RTPRequestStatus();
			do
			{
				if (rtpSession != null)
				{
					rtpSession.onGetParameter(requestMessage, responseMessages);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(responseStatus, 403);
						return; // ERROR Session not valid
					}
				}
			}
			while (false);

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(FileChunk.getChars(5 + 125, ""), RTSPCore.HEADER_CONTEXT);
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());

			responseMessages.addMessage(responseMessage);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 1 + 113) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as getParameter, driven by onSetParameter.
	 */
	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus responseStatus = new RTPRequestStatus();
			do
			{
				if (rtpSession != null)
				{
					rtpSession.onSetParameter(requestMessage, responseMessages);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(responseStatus, 403);
						return; // ERROR Session not valid
					}
				}
			}
			while (false);

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(FileChunk.getChars(33 * 33, ""), RTSPCore.HEADER_CONTEXT);
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());

			responseMessages.addMessage(responseMessage);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(690 / 152, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as getParameter, with two more headers: one with an empty value and one
	 * carrying HEADER_PUBLIC.
	 */
	public static void options(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus responseStatus = new RTPRequestStatus();
			do
			{
				if (rtpSession != null)
				{
					rtpSession.onOptions(requestMessage, responseMessages);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(responseStatus, 403);
						return; // ERROR Session not valid
					}
				}
			}
			while (false);

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(FileChunk.getChars(51 * 7, ""), RTSPCore.HEADER_CONTEXT);
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			responseMessage.setHeader(FileChunk.getChars(3 - 7, ""), "");
			responseMessage.setHeader(FileChunk.getChars(44 + 90, ""), RTSPCore.HEADER_PUBLIC);
			responseMessages.addMessage(responseMessage);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(29 * 23, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Pauses the session's current stream and replies with the resulting status.
	 */
	public static void pause(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			requestMessage.getTrackId();

			RTPStream rtpStream = null;
			RTPRequestStatus responseStatus = new RTPRequestStatus();
			IApplicationInstance appInstance = null;

			do
			{
				if (rtpSession != null)
				{
					rtpSession.onPause(requestMessage, responseMessages);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(responseStatus, 403);
						break; // ERROR Session not valid
					}
				}

				// Get the current RTPStream
				rtpStream = rtpSession.getRTSPStream();
				// With no stream on the session, the value of one request header is logged and the
				// reply still goes out with the status unchanged.
				if (rtpStream == null)
				{
					String sessionKey = requestMessage.getHeader(FileChunk.getChars(58 + 41, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 20 + 71) + sessionKey);
					break;
				}

				appInstance = rtpStream.getAppInstance();
				rtpStream.pause(responseStatus);
			}
			while (false);

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(responseStatus.getResponseCode());
			responseMessage.setResponseMessage(responseStatus.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.insert("", 21 + 28), RTSPCore.HEADER_CONTEXT);
			responseMessage.setSession(rtpSession.getSessionId());
			responseMessages.addMessage(responseMessage);

			// appInstance stays null when the block broke early, and that is the object handed to
			// getLoggerObj.
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.insert("", 1 - 18), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(971 / 192, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Plays the session's stream over the range the request gives, then replies with the range the
	 * stream actually accepted and any RTP-info.
	 */
	public static void play(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			requestMessage.getTrackId();

			RTPStream rtpStream = null;
			RTPRequestStatus responseStatus = new RTPRequestStatus();
			RTPStreamPlayResult playResult = null;
			IApplicationInstance appInstance = null;

			// -1.0 means no range; the two values stay at -1.0 when the request has no range
			// header.
			double startParam = -1.0;
			double endParam = -1.0;

			do
			{
				if (rtpSession != null)
				{
					rtpSession.onPlay(requestMessage, responseMessages);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(responseStatus, 403);
						break; // ERROR Session not valid
					}
				}

				// Get the current RTPStream
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String sessionKey = requestMessage.getHeader(FileChunk.getChars(-6 - 62, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(59 - -7, "") + sessionKey);
					break;
				}

				String rangeHeader = requestMessage.getHeader(FileChunk.getChars(85 - 73, ""));
				if (rangeHeader != null)
				{
					double[] params = RTPUtils.decodeRangeHeader(rangeHeader);
					startParam = params[0];
					endParam = params[1];

					// A negative end from decodeRangeHeader becomes the stream duration: decoded
					// values {10.0, -1.0} with a 60.0 duration ask play for 10.0 to 60.0.
					if (endParam < 0)
						endParam = rtpStream.getDuration();
				}

				// The range the stream reports back replaces the one requested, and that reported
				// range is what the reply echoes.
				playResult = rtpStream.play(responseStatus, startParam, endParam);
				startParam = playResult.getRangeStart();
				endParam = playResult.getRangeStop();

				// The stream is tied to the client's WMS session only once play has run.
				rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());

				appInstance = rtpStream.getAppInstance();
			}
			while (false);

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(responseStatus.getResponseCode());
			responseMessage.setResponseMessage(responseStatus.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.insert("", 735 / 203), RTSPCore.HEADER_CONTEXT);
			responseMessage.setSession(rtpSession.getSessionId());

			// A live stream gets a fixed header. A stored stream gets a range with both ends when
			// both are non-negative (start 10.0, end 60.0), a start-only form when only the start
			// is (start 5.0, end -1.0), and no range header otherwise.
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
				{
					responseMessage.setHeader(Base64.insert("", 53 - -51), "");
				}
				else
				{
					if (startParam >= 0.0 && endParam >= 0.0)
					{
						responseMessage.setHeader(Base64.insert("", 87 - 11), FileChunk.getChars(25 * 7, "") + startParam + "" + endParam);
					}
					else if (startParam >= 0.0)
					{
						responseMessage.setHeader(Base64.insert("", -29 - 47), Base64.insert("", 328 / 75) + startParam + "");
					}
				}
			}

			// RTP-info
			if (playResult != null && playResult.getRTPInfo() != null)
				responseMessage.setHeader(FileChunk.getChars(413 / 78, ""), playResult.getRTPInfo());

			// playResult is null when the block broke early, so such a reply has no RTP-info
			// header.
			responseMessages.addMessage(responseMessage);

			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.getChars(49 - 33, ""), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 648 / 170) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors play, but calls rtpStream.record for a publishing client; the range decoding, the
	 * reply headers and the logging follow the same rules.
	 */
	public static void record(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			requestMessage.getTrackId();

			RTPStream rtpStream = null;
			RTPRequestStatus responseStatus = new RTPRequestStatus();
			RTPStreamPlayResult playResult = null;
			IApplicationInstance appInstance = null;

			double startParam = -1.0;
			double endParam = -1.0;

			do
			{
				if (rtpSession != null)
				{
					rtpSession.onRecord(requestMessage, responseMessages);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(responseStatus, 403);
						break; // ERROR Session not valid
					}
				}

				// Get the current RTPStream
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String sessionKey = requestMessage.getHeader(Base64.insert("", 25 + 19));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(-52 - 46, "") + sessionKey);
					break;
				}

				String rangeHeader = requestMessage.getHeader(Base64.insert("", 725 / 213));
				if (rangeHeader != null)
				{
					double[] params = RTPUtils.decodeRangeHeader(rangeHeader);
					startParam = params[0];
					endParam = params[1];

					// As in play, a negative end is replaced by the stream duration before record
					// is called.
					if (endParam < 0)
						endParam = rtpStream.getDuration();
				}

				// The stream's reported range replaces the requested one, which drives the range
				// header below.
				playResult = rtpStream.record(responseStatus, startParam, endParam);
				startParam = playResult.getRangeStart();
				endParam = playResult.getRangeStop();

				rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());

				appInstance = rtpStream.getAppInstance();
			}
			while (false);

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(responseStatus.getResponseCode());
			responseMessage.setResponseMessage(responseStatus.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.insert("", 59 * 41), RTSPCore.HEADER_CONTEXT);
			responseMessage.setSession(rtpSession.getSessionId());

			// Live streams get the fixed header; otherwise the range header has both ends or the
			// start alone, depending on which values are non-negative.
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
				{
					responseMessage.setHeader(Base64.insert("", -18 - -39), "");
				}
				else
				{
					if (startParam >= 0.0 && endParam >= 0.0)
					{
						responseMessage.setHeader(FileChunk.getChars(53 * 55, ""), FileChunk.getChars(-59 - 5, "") + startParam + "" + endParam);
					}
					else if (startParam >= 0.0)
					{
						responseMessage.setHeader(FileChunk.getChars(14 + 44, ""), Base64.insert("", -27 - 40) + startParam + "");
					}
				}
			}

			// RTP-info
			if (playResult != null && playResult.getRTPInfo() != null)
				responseMessage.setHeader(Base64.insert("", 52 - 34), playResult.getRTPInfo());

			responseMessages.addMessage(responseMessage);

			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.insert("", 43 * 51), "", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", -38 - 13) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as getParameter, driven by onRedirect; it only acknowledges the request.
	 */
	public static void redirect(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus responseStatus = new RTPRequestStatus();
			do
			{
				if (rtpSession != null)
				{
					rtpSession.onRedirect(requestMessage, responseMessages);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(responseStatus, 403);
						return; // ERROR Session not valid
					}
				}
			}
			while (false);

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(FileChunk.getChars(1105 / 179, ""), HEADER_CONTEXT);
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			responseMessages.addMessage(responseMessage);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(3 * 43, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reads the transport header to choose the stream mode for a setup that has no earlier
	 * describe or announce: 1 (play) unless a matching part names the record case, giving 2.
	 */
	private static int parseSetupMode(String transportStr)
	{
		// default to play
		int mode = 1;

		if (transportStr != null)
		{
			String separator = Base64.insert("", 37 * 7);
			// The header is split twice, and each piece is lower-cased, trimmed and stripped of
			// spaces before it is matched, so the match ignores case and spacing.
			String[] parts = transportStr.split(separator);
			for (int i = 0; i < parts.length; i++)
			{
				String[] subParts = parts[i].split(FileChunk.getChars(1380 / 242, ""));
				for (int j = 0; j < subParts.length; j++)
				{
					String part = subParts[j];

					part = part.toLowerCase().trim();
					if (part.length() > 0)
					{
						part = part.replace(" ", "");

						// Only pieces that begin with the mode key are checked; the text after the
						// key's position is searched for the play or record token.
						if (part.startsWith(Base64.insert("", 1345 / 212)))
						{
							int start = part.indexOf("");
							if (start >= 0)
							{
								part = part.substring(start + 1);
								if (part.contains(Base64.insert("", 5 * 35)))
								{
									mode = 1;
									// break leaves only the inner loop, so a later matching part
									// can still overwrite mode; the last match wins.
									break;
								}
								else if (part.contains(FileChunk.getChars(41 * 53, "")))
								{
									mode = 2;
									break;
								}
							}
						}
					}
				}
			}
		}

		return mode;
	}

	/**
	 * Answers SETUP for one track. It finds or builds the stream, picks the track, sets its
	 * transport and starts it in the stream's mode, then returns the negotiated transport.
	 */
	public static void setup(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus responseStatus = new RTPRequestStatus();
			RTPStream rtpStream = null;
			RTPTrack rtpTrack = null;
			String transportStr = null;
			boolean play = false;
			do
			{
				if (rtpSession != null)
				{
					rtpSession.onSetup(requestMessage, responseMessages);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(responseStatus, 403);
						break; // ERROR Session not valid
					}
				}

				// Get the current RTPStream
				rtpStream = rtpSession.getRTSPStream();

				// Get the transport string
				transportStr = requestMessage.getHeader(FileChunk.getChars(58 + 35, ""));
				// Without a transport header the block ends with the status untouched, so the
				// reply still goes out.
				if (transportStr == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 981 / 241));
					break;
				}

				String controlTrackStr = requestMessage.getHeader(Base64.insert("", -41 - -43));

				// If the RTP Stream is null then an aggregate control session
				// may have been setup.  If so take the RTPStream from the
				// cache and mark it as belonging to this RTPSession.
				if (rtpStream == null)
				{
					RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(requestMessage, true);

					RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
					rtpStream = rtpContext.uncacheRTPStream(rtpUrl.getUrlId());
					// With nothing cached either, the stream is opened here and either described
					// (mode 1, after locking repeaters) or announced (mode 2), as a describe or
					// announce request would have done.
					if (rtpStream == null)
					{
						int mode = parseSetupMode(transportStr);
						rtpStream = openRTSPStream(responseStatus, rtpSession, requestMessage, responseMessages, mode, null, true);
						if (rtpStream != null)
						{
							switch (mode)
							{
								case 1:
									lockStreamForRepeaters(rtpStream);
									rtpSession.setDescribe(true);
									rtpStream.describe(rtpSession, responseStatus);
									break;
								case 2:
									rtpSession.setAnnounce(true);
									rtpStream.announce(responseStatus);
									break;
							}
						}
					}
					if (rtpStream != null)
						rtpSession.addRTSPStream(rtpStream);
				}

				// If the stream is null the request is invalid
				if (rtpStream == null)
				{
					String streamStr = requestMessage.getHeader(Base64.insert("", 29 - 61));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 17 - 7) + streamStr);
					break;
				}
				// A session that never announced or described has no track name; it is switched to
				// MPEG-TS output on the stream track and flagged to play straight after setup.
				String requestFileName = rtpSession.isAnnounceOrDescribe() ? requestMessage.getTrackId() : null;

				// Get the associated track
				if (requestFileName == null)
				{
					rtpStream.setMPEGTSOut(true);
					rtpStream.switchSetupToMPEGTS();

					rtpTrack = rtpStream.getStreamTrack();
					play = true;
				}
				else if (requestFileName.equals(rtpStream.getStreamName()))
				{
					rtpTrack = rtpStream.getStreamTrack();
					if (rtpTrack == null && rtpStream.isMPEGTSOut() == false)
					{
						rtpStream.setMPEGTSOut(true);
						rtpStream.switchSetupToMPEGTS();
						rtpTrack = rtpStream.getStreamTrack();
					}
				}
				else
				{
					rtpTrack = rtpStream.getTrack(requestFileName);
					if (rtpTrack == null)
					{
						// An exact lookup by name comes first; sloppyGetTrack is only the second
						// try.
						rtpTrack = rtpStream.sloppyGetTrack(requestFileName);
					}
				}

				// The last fallback is a lookup under one fixed track name; if that also fails the
				// request is logged and no track is set up.
				if (rtpTrack == null)
				{
					rtpTrack = rtpStream.getTrack(Base64.insert("", 1012 / 197));
				}

				if (rtpTrack == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(341 / 75, "") + requestFileName);
					break;
				}

				// If the stream doesn't exist it needs to be created
				if (rtpStream.streamExists() == false)
				{
					rtpStream.createStream(responseStatus);
				}

				// Ports are cleared and the setup URL stored before rtpTrack.setup parses
				// transportStr.
				rtpTrack.clearPorts();
				rtpTrack.setRTSPSetupURL(controlTrackStr);

				// Setup the RTPTrack
				rtpTrack.setup(responseStatus, transportStr);

				// Rebuild the transport string from the track's setup
				if (responseStatus.isGood())
					transportStr = rtpTrack.getTransportStr(transportStr);

				// Play or record the track
				if (rtpStream.getMode() == 1)
					rtpTrack.play(responseStatus, false);
				else
					rtpTrack.record(responseStatus, false);

				// Only the MPEG-TS path above sets play; there the whole stream starts and joins
				// the WMS session within this same request.
				if (play)
				{
					rtpStream.play(responseStatus);
					rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());
				}
			}
			while (false);

			if (!responseStatus.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(responseStatus);
				responseMessages.setIsDidClose(true);
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(responseStatus.getResponseCode());
			responseMessage.setResponseMessage(responseStatus.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.insert("", -42 - 1), RTSPCore.HEADER_CONTEXT);
			responseMessage.setSession(rtpSession.getSessionId());
			// The transport and the two date headers are added only on success; a failed setup
			// replies with just the status, CSeq and session.
			if (responseStatus.isGood())
			{
				Date dateNow = new Date();
				responseMessage.setHeader(FileChunk.getChars(17 * 39, ""), transportStr);
				FastDateFormat httpHdrsDateFmt = FastDateFormat.getInstance(Base64.insert("", 949 / 226), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				String dateStr = httpHdrsDateFmt.format(dateNow);
				responseMessage.setHeader(Base64.insert("", 244 / 46), dateStr);
				responseMessage.setHeader(FileChunk.getChars(-17 - 13, ""), dateStr);
			}
			responseMessages.addMessage(responseMessage);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(55 * 43, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Ends the session: runs the callback, detaches the stream from the client's WMS session,
	 * shuts the session down and flags the connection closed. The reply carries the status left by
	 * shutdown.
	 */
	public static void teardown(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			if (rtpSession != null)
				rtpSession.onTeardown(requestMessage, responseMessages);

			RTPRequestStatus responseStatus = new RTPRequestStatus();

			// The stream is detached before shutdown, while the session still holds it.
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
				rtpStream.detachFromWMSSession(requestMessage.getWMSSessionInfo());

			if (rtpSession != null)
				rtpSession.shutdown(responseStatus);

			responseMessages.setIsDidClose(true);

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(responseStatus.getResponseCode());
			responseMessage.setResponseMessage(responseStatus.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.insert("", 56 - 46), RTSPCore.HEADER_CONTEXT);
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			responseMessages.addMessage(responseMessage);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 15 - -7) + e.toString());
			e.printStackTrace();
		}
	}
}
