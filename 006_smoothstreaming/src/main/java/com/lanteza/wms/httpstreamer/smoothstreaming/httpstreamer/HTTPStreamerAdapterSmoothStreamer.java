/*
 * Serves Smooth Streaming HTTP requests that arrive over the server's MINA sessions. service sends
 * type 3 messages to a retry-and-idle pass and all others to serviceMsg, which dispatches by path
 * suffix to the manifest, media fragment, data fragment and client access policy handlers. Each
 * media handler resolves the application context, the stream name and the live, DVR, repeater or
 * on-demand mode, then finds or creates an HTTP streamer session. It then writes content, answers
 * 403, redirects, or parks the request on the connection's RtmpSessionInfo as pending when content
 * isn't ready, so the next type 3 pass reruns it until requestTimeout expires. Sessions seen on a
 * connection are recorded on that RtmpSessionInfo so the idle pass can keep them alive.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Smooth Streaming adapter built on HTTPStreamerAdapterBase. It holds per-adapter timeouts, the
 * query parameter names and the cached policy text. It relies on inherited members for application
 * contexts, stream name resolution, session creation and validation, the live and DVR packetizer
 * names, and the DVR player adapter created in init.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Logger key used by every log call in this adapter.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> CLASS = HTTPStreamerAdapterSmoothStreamer.class;

	/**
	 * Static, so one switch covers every adapter instance; when true the handlers print the
	 * decoded path, each manifest and each fragment size to standard output.
	 */
	public static boolean doDebug = false;

	/**
	 * Milliseconds between rereads of the policy file. The comparison is strictly greater-than, so
	 * a read at 10000 serves the cache through 15000 and rereads on a request at 15001.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;

	/**
	 * Default policy file path, overridable from adapter properties in init. It may hold path
	 * variables that getClientAccessPolicyFile expands once, then replaces in place with the
	 * expanded form.
	 */
	protected String clientAccessPolicyPath = Base64.insert("", 246 / 45);
	/**
	 * Becomes true once the path has been expanded. It stays false while the inherited vhost is
	 * null, so expansion is retried on each lookup until a host is known.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time of the last read attempt on an existing policy file; -1 before any read.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Policy text served to clients. It is null until a read succeeds, and a null or empty value
	 * makes the policy handler answer 404.
	 */
	protected String clientAccessPolicyStr = null;

	/**
	 * Milliseconds a pending (suspended) request may keep being retried by service before it is
	 * dropped with a 404; the default is 12000 and can be set in init.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle milliseconds after which a connection flagged close-on-idle is closed by service, with
	 * nothing left to write; the default is 500.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Milliseconds service allows for an idle keep-alive connection, or for queued write bytes
	 * that don't drain, before closing it; the default is 5000.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Debug record for one fragment request still awaiting a response: its fragment type and its
	 * start timecode as a string key.
	 */
	class DebugRequest
	{
		/**
		 * Fragment type as parsed from the URL; the handlers treat 8 as audio and 9 as video.
		 */
		int fragmentType = 0;
		String timecodeKey = null;
	}
	
	/**
	 * Debug grouping of outstanding fragment requests by the session id parsed from the fragment
	 * URL. The map is keyed by timecode string and is guarded by the lock on debugSessions.
	 */
	class DebugSession
	{
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();			
		String sessionId = null;
	}
	
	/**
	 * Background thread that prints the outstanding debug requests once a second for as long as
	 * the process runs.
	 */
	class DebugThread extends Thread
	{
		/**
		 * Adapter whose debug map is dumped; it must be set before the thread starts.
		 */
		HTTPStreamerAdapterSmoothStreamer adapter;
		
		@Override
		public void run()
		{
			System.out.println(Base64.insert("", 2 - -25));
			
			// The loop has no exit condition. If dumpDebugRequests throws, the sleep is skipped,
			// the error is printed and the next dump is attempted at once.
			while(true)
			{
				try
				{
					adapter.dumpDebugRequests();
					Thread.sleep(1000);
				}
				catch(Exception e)
				{
					System.out.println(Base64.insert("", -17 - 37) + e.toString());
				}
			}
		}
	}
	
	/**
	 * Outstanding fragment requests per session id. While this is null, every debug tracking block
	 * is skipped. All reads and writes synchronize on the map itself.
	 */
	private Map<String, DebugSession> debugSessions = null;
	/**
	 * Thread that dumps debugSessions; started only from the constructor, and only when the map is
	 * non-null.
	 */
	private DebugThread debugThread = null;

	/**
	 * Query parameter name holding a play start offset. It is read from manifest and fragment
	 * queries and also substituted into generated manifests, so the client echoes it back under
	 * the same name.
	 */
	protected String playStartQueryParameter = FileChunk.getChars(93 - 46, "");
	/**
	 * Query parameter name holding a play duration; it is handled the same way as
	 * playStartQueryParameter.
	 */
	protected String playDurationQueryParameter = FileChunk.getChars(31 - 62, "");
	
	/**
	 * Field initializers run before this body, so debugSessions is still null here and the debug
	 * thread is not started from this constructor.
	 */
	public HTTPStreamerAdapterSmoothStreamer() 
	{
		if (debugSessions != null)
			debugThread.start();
	}
	
	/**
	 * Runs super.init first so the inherited properties are available, then overrides each setting
	 * from adapter properties. Each setting falls back to the value it already holds.
	 */
	@Override
	public void init() 
	{
		super.init();
		
		// The DVR player adapter is created here. Every DVR branch in the handlers casts it to
		// DvrPlayerAdapterSmoothStreaming, so those paths need init to have run.
		dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();

		// Policy path override; read before any expansion, so it may contain path variables too.
		clientAccessPolicyPath = properties.getPropertyStr(FileChunk.getChars(271 / 52, ""), clientAccessPolicyPath);

		// Timeout overrides in milliseconds; the property name is fixed and the current value is
		// the default.
		requestTimeout = getProperties().getPropertyInt(FileChunk.getChars(-67 + 100, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.getChars(33 * 53, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.insert("", 66 + 78), tcpKeepAliveTimeout);
		
		
		// Parameter names can be renamed per deployment; manifests then carry the renamed keys.
		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.getChars(39 * 3, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.getChars(51 * 27, ""), playDurationQueryParameter);		
	}

	/**
	 * Cuts the path at the marker string when it is present, then lets the base class decide
	 * whether this adapter handles what remains; the result is logged when doDebug is set.
	 */
	@Override
	public boolean canHandle(String pathStr)
	{
		int pos = pathStr.indexOf("");
		if(pos >= 0)
			pathStr = pathStr.substring(0, pos);
		
		boolean rc = super.canHandle(pathStr);
		
		if (doDebug)
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(17 * 51, "") + pathStr + FileChunk.getChars(25 - -9, "") + rc);
		
		return rc;
	}

	/**
	 * Builds one text block listing each session key, request key and fragment type, and prints it
	 * when non-empty. It needs debugSessions to be non-null, because synchronizing on null throws
	 * NullPointerException.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer buf = new StringBuffer();
		
		buf.append(FileChunk.getChars(15 * 17, ""));
		// The map is locked for the whole walk, so the handlers can't add or remove entries
		// mid-iteration, which would otherwise risk a ConcurrentModificationException from the
		// HashMap iterators.
		synchronized(debugSessions)
		{
			Iterator<String> sessionKeys = debugSessions.keySet().iterator();
			while (sessionKeys.hasNext())
			{
				String sessionKey = sessionKeys.next();
				DebugSession debugSession = debugSessions.get(sessionKey);
				// Defensive skip in case a key maps to a null session.
				if (debugSession == null)
					continue;
				Iterator<String> reqKeys = debugSession.requests.keySet().iterator();
				while (reqKeys.hasNext())
				{
					String reqKey = reqKeys.next();
					DebugRequest req = debugSession.requests.get(reqKey);
					buf.append(FileChunk.getChars(-65 - -35, "") + sessionKey + "" + reqKey + "" + req.fragmentType + "\n");
				}
			}
		}
		
		if (buf.length() > 0)
			System.out.println(buf.toString());
	}

			
	/**
	 * Entry point for every message on a connection. Type 3 messages don't carry a new request:
	 * they retry the request parked on the connection or, when none is parked, run idle and
	 * stalled-write checks. Any other type is handled directly by serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage msg, RtmpResponseMessage output)
	{
		long curTime = System.currentTimeMillis();
		
		// In the type 3 branch, the pending request is taken and cleared before it is rerun. If
		// the rerun suspends again, the handler parks it anew, which is what isPendingRequest
		// detects below.
		if(msg.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(-37 - 21, ""));
			msg = rtmpSessionInfo.getAndClearPendingRequest();

			if(msg != null)
			{
				// Reruns the parked request with the current time, through the same dispatch as a
				// fresh request.
				serviceMsg(curTime, session, msg, output);

				// If the request is still pending, check for a timeout
				if(rtmpSessionInfo.isPendingRequest())
				{
					// The age is measured from the request's creation, not from the last retry.
					// For example, with the default 12000, a request created at 1000 and still
					// pending at 14000 is 13000 old, so it is cleared and answered 404.
					if((curTime - msg.getCreateTime()) > requestTimeout)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 83 - 42) + requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						output.setResponseCode(404);
					}
				}
			}
			else
			{
				// Milliseconds since the last I/O on the connection; used by both idle rules
				// below.
				long lastIoTime = curTime - session.getLastIoTime();   
				long curBytesToWriteBytes = session.getScheduledWriteBytes();
				boolean setKillSession = false;
				
				// Bytes still queued for writing. While this count is positive, the code watches
				// for a stall instead of idling.
				if(curBytesToWriteBytes > 0)
				{
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					
					// A stall means the queued byte count hasn't changed since it was last
					// recorded. For example, 4096 bytes recorded at 20000 and still 4096 at 25001
					// exceeds the 5000 default, so the connection is closed. Any change in the
					// count records a new baseline instead.
					if(lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == curBytesToWriteBytes) 
					{
						if(curTime - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							session.close();
							setKillSession = true;
						}
					}
					else
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(curBytesToWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(curTime);
					}

				}
				else
				{
					// Nothing is queued, so the stall baseline is reset to the unset value -1.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					
					// Close-on-idle connections use the short tcpTimeToLive limit and don't set
					// the kill flag, so their sessions are still touched below. Keep-alive
					// connections use tcpKeepAliveTimeout and skip the touch once closed.
					if(rtmpSessionInfo.isCloseOnIdle())
					{
						if(lastIoTime >= tcpTimeToLive)
							session.close();
					}
					else
					{
						if(lastIoTime >= tcpKeepAliveTimeout)
						{
							setKillSession = true;
							session.close();
						}
					}
				}
				
				// Refreshes every HTTP session seen on this connection, so players that are simply
				// waiting keep their sessions from expiring.
				if(!setKillSession)
				{
					Set<IHTTPStreamerSession> httpSessions = rtmpSessionInfo.getHTTPSession();
					Iterator<IHTTPStreamerSession> it = httpSessions.iterator();
					while (it.hasNext())
					{
						IHTTPStreamerSession httpSession = it.next();
						httpSession.touch(curTime);
					}
				}
			}
		}
		else
			serviceMsg(curTime, session, msg, output);
	}
	
	/**
	 * Wraps the raw message in HTTP request and response adapters, records whether the connection
	 * should close when idle, and dispatches on the path suffix. A path matching none of the four
	 * suffixes gets no handler, and any exception is logged and swallowed.
	 */
	public void serviceMsg(long curTime, IoSession session,
			RtmpRequestMessage msg, RtmpResponseMessage output)
	{
		try
		{
			// The per-connection RtmpSessionInfo is stored as a session attribute; service and
			// every handler read it under an attribute key.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", -41 - -50));
			String pathStr = msg.getPath();
			
			// The path is cut at the marker string, when present, before its suffix is tested.
			int pos = pathStr.indexOf("");
			if(pos >= 0)
				pathStr = pathStr.substring(0, pos);
			
			HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(msg);
			HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(output);

			IVHost vhost = msg.getVHost();

			// The close-on-idle flag is recomputed on every request from a request header,
			// compared case-insensitively with a fixed value. A later request without that value
			// clears it again.
			String connReqValue = httpStreamerRequest.getHeader(FileChunk.getChars(63 + 47, ""));
			boolean isCloseOnIdle = false;
			if(connReqValue != null && connReqValue.equalsIgnoreCase(FileChunk.getChars(30 + 60, "")))
				isCloseOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(isCloseOnIdle);

			// Suffix order matters only if suffixes overlap: the manifest test runs first, then
			// the two media fragment suffixes, the data fragment suffix and the policy suffix.
			if(pathStr.endsWith(FileChunk.getChars(51 * 27, "")))
				onManifest(curTime, session, vhost, httpStreamerRequest, httpStreamerResponse);
			else if(pathStr.endsWith(Base64.insert("", 12 + 58)) || pathStr.endsWith(FileChunk.getChars(434 / 138, "")))
				onISMVData(curTime, session, vhost, httpStreamerRequest, httpStreamerResponse);
			else if(pathStr.endsWith(Base64.insert("", 63 * 29)))
				onISMDData(curTime, session, vhost, httpStreamerRequest, httpStreamerResponse);
			else if(pathStr.endsWith(Base64.insert("", 288 / 84)))
				onClientAccessPolicy(curTime, session, vhost, httpStreamerRequest, httpStreamerResponse);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", 80 + 49) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Expands the configured path on the first call made once the vhost is known, then returns a
	 * new File for the stored path on every call. The two path variables map to the virtual host's
	 * name and its home path.
	 */
	public File getClientAccessPolicyFile()
	{
		if(!this.clientAccessPolicyResolved && vhost != null)
		{
			Map<String, String> pathVars = new HashMap<String, String>();

			pathVars.put(Base64.insert("", -64 + 96), vhost.getName());
			pathVars.put(Base64.insert("", 606 / 181), vhost.getHomePath());

			// The expanded path overwrites clientAccessPolicyPath, so expansion happens once and
			// later calls reuse the result.
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, pathVars);

			this.clientAccessPolicyResolved = true;
		}

		return new File(clientAccessPolicyPath);
	}

	/**
	 * Serves the policy file text from the cache and rereads the file when the cache is empty or
	 * stale. It answers 404 when no non-empty text is available.
	 */
	public void onClientAccessPolicy(long curTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			// A reread happens when nothing is cached yet or when more than
			// CLIENTACCESSPOLICY_READ_FREQUENCY ms have passed. A missing file leaves both the
			// cache and the timestamp unchanged, so earlier text keeps being served.
			if (clientAccessPolicyStr == null || (curTime-lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File file = getClientAccessPolicyFile();
				if (file.exists())
				{
					BufferedReader in = null;
					// Read the policy file from the filesystem
					try
					{
						StringBuffer strBuf = new StringBuffer();
						
						in =  new BufferedReader(new FileReader(file));
						String str = null;
						// Lines are rejoined with a newline, so the cached text ends with one
						// newline even if the file's last line didn't.
						while((str = in.readLine()) != null)
							strBuf.append(str + "\n");
						
						clientAccessPolicyStr = strBuf.toString();
					}
					catch (Exception e) {}
					finally
					{
						if (in != null)
						{
							try { in.close(); }
							catch (Exception e) {}
						}
					}
					
					// The timestamp is updated even when the read threw, so a failed read isn't
					// retried for another five seconds and the previous text stays cached.
					lastClientAccessPolicyRead = curTime;
				}
			}

			// Null means nothing was ever read; an empty string comes from an empty file. Both
			// answer 404.
			boolean isValid = true;
			
			if (clientAccessPolicyStr == null)
				isValid = false;
			else if (clientAccessPolicyStr.length() == 0)
				isValid = false;
			

			try
			{
				// Three fixed headers are set before the body, because headers have to be in place
				// before content is written to the output stream.
				if (isValid)
				{
					httpResponse.setHeader(FileChunk.getChars(51 * 59, ""), "");
					httpResponse.setHeader(Base64.insert("", 23 * 21), "");
					httpResponse.setHeader(FileChunk.getChars(265 / 58, ""), "");
					httpResponse.getOutputStream().write(clientAccessPolicyStr.getBytes());
				}
				else
					httpResponse.setResponseCode(404);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(-28 - 26, "") + e.toString());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(126 + 92, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the given session unchanged or, when it is null, a new Smooth Streaming session
	 * loaded with the request's information. This method doesn't register that session anywhere;
	 * the handlers use it only so stream name resolution has a session to read.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession rc = httpSession;
		
		if (rc == null)
		{
			rc = new HTTPStreamerSessionSmoothStreamer();
			if (httpRequest != null)
				rc.extractHTTPRequestInfo(httpRequest);
		}
		
		return rc;
	}
	
	/**
	 * Builds a Smooth Streaming session from the request, adds the stream domain string, and
	 * registers it through the base createSession overload under sessionId. The manifest handler
	 * passes null there; the fragment handlers pass the id parsed from the URL.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest httpRequest, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionSmoothStreamer();
		httpSession.extractHTTPRequestInfo(httpRequest);
		httpSession.addStreamDomainStr(streamDomainStr);
		createSession(httpSession, appInstance, sessionId);
		return httpSession;
	}
	
	/**
	 * Builds and returns the client manifest. It parses the content path, resolves the app context
	 * and stream, and checks that the live or DVR resources exist and are ready, suspending the
	 * request when they aren't. It then creates and validates a session, assembles the manifest
	 * text for DVR, live playlist, single live or on-demand content, substitutes session
	 * placeholders, and writes headers and body.
	 */
	public void onManifest(long curTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// doClientClose stays true until a response is written or a 403 or redirect is sent. When
		// it is still true after the try, the tail either parks the request (requestSuspended) or
		// answers 404.
		boolean doClientClose = true;
		boolean requestSuspended = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 61 - -10));
		
		// break request leaves the labeled try block and falls through to that tail, so every
		// early exit below ends as either a pending retry or a 404.
		request:
		try
		{
			// The content path comes from a request header and is URL-decoded before parsing.
			// Without the header, nothing is written and the request gets a 404.
			String contentPath = httpRequest.getHeader(Base64.insert("", 16 - 44));
			if(contentPath != null)
			{
				String contentPathDecoded = HTTPStreamerUtils.urlDecode(contentPath);
				if(doDebug)
					System.out.println(Base64.insert("", 23 - -33) + contentPathDecoded);
				
				SmoothStreamingURL smPath = new SmoothStreamingURL(contentPathDecoded, true);
				String appName = smPath.getAppName();
				String appInstanceName = smPath.getAppInstanceName();
				String streamName = smPath.getStreamName();
				String query = smPath.getQueryStr();
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(query);
				
				// A missing application context is only logged; the request then falls through to
				// 404.
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 16 - 1) + contentPathDecoded + FileChunk.getChars(50 - -63, "") + appName + "" + appInstanceName);
				else
				{
					// Null when the context isn't the Smooth Streaming subtype. The live branch
					// supplies a default for that case, but the playlist manifest paths call it
					// directly.
					HTTPStreamerApplicationContextSmoothStreamer ssappContext = appContext instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer)appContext : null;
					
					// Get the application instance and update the thread context
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
		
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
		
					// Determine the kind of stream requested
					boolean isLive = isLive(appInstance);
					// The mode flags are independent: DVR is chosen by the query and takes
					// precedence below, live applies otherwise, and with neither the request is
					// served from an on-demand index.
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(queryMap);
					IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;
					Map<String, String> dvrStreamVersions = new HashMap<String, String>();
					DvrPlaylistRequest dvrPlaylistRequest = null;
		
					// The DVR id depends on both flags and is reused for every stream manager
					// lookup and for the session's DVR info.
					String dvrAppInstance = determineDvrId(isDvr, isRepeater);
					
					// Name resolution runs before a session exists, so a phantom session built
					// from the request is supplied. A null resolved name skips the whole request
					// and ends in 404.
					HTTPStreamerStreamNameParts smilStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
					if (smilStreamNameParts.resolvedName != null)
					{
						ILiveStreamPacketizer liveStreamPacketizer = null;
						SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = null;
						boolean isLivePlaylistContent = false;
		
						// The DVR checks run before any session is created, so a stream that isn't
						// ready suspends the request without creating a session.
						if (isDvr)
						{
							// The code treats media reader content type 2 as playlist content,
							// which it parses into per-bitrate entries.
							isLivePlaylistContent = (appInstance.getMediaReaderContentType(smilStreamNameParts.streamExt) == 2);
		
							if (isLivePlaylistContent)
							{
								smoothStreamingLivePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, smilStreamNameParts.resolvedName, smilStreamNameParts.streamExt, createPhantomSessionIfNeeded(null, httpRequest));
								if (smoothStreamingLivePlaylist == null)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", -9 - 19) + contentPathDecoded);
									break request;
								}

								// All entries are checked before giving up. Marking the result
								// invalid and continuing means a repeater's DVR repeat is started
								// for every entry, not just the first one that fails.
								boolean isValidDvrResources = true;

								List<String> smoothStreamingBitrates = smoothStreamingLivePlaylist.getBitrates();
								// The numeric bitrates feed the multi-bitrate alignment lookup and
								// keep the playlist's bitrate order.
								List<Long> streamBitrates = bitratesToLongs(smoothStreamingBitrates);
								Iterator<String> it = smoothStreamingBitrates.iterator();		
								List<IDvrStreamStore> streamStores = new ArrayList<IDvrStreamStore>();
								
								while (it.hasNext())
								{
									String bitrate = it.next();
									
									SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(bitrate);
									
									// An entry whose name doesn't resolve ends the loop without
									// marking the result invalid, so the later entries go
									// unchecked and the stores collected so far are used.
									HTTPStreamerStreamNameParts smilStreamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, entry.getStreamName());
									if (smilStreamNameParts2.resolvedName == null)
										break;
									
									// For a repeater the DVR repeat is started before the manager
									// lookup, so a missing manager right after start is treated as
									// not ready yet and the request is suspended rather than
									// answered 404.
									if (isRepeater)
										startDvrRepeat(appContext, smilStreamNameParts2.repeaterName);

									String streamName2 = smilStreamNameParts2.resolvedName;
									
									IDvrStreamManager tmpDvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrAppInstance, streamName2, true);
									if (tmpDvrStreamManager == null)
									{
										if (isRepeater)
											requestSuspended = true;
										else
											WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.insert("", 49 + 113), FileChunk.getChars(372 / 106, ""), contentPathDecoded, streamName2));
										isValidDvrResources = false;
										continue;
									}
									
									// The version picked for each stream is recorded in
									// dvrStreamVersions, which later goes into the session's DVR
									// info so fragment requests read the same stored version.
									String dvrStreamVersion =  determineDvrStreamVersion(dvrStreamVersions, tmpDvrStreamManager, streamName2);
									
									IDvrStreamStore tmpDvrStreamStore = tmpDvrStreamManager.getStreamStore(dvrStreamVersion);
									if (tmpDvrStreamStore == null)
									{
										if (isRepeater)
											requestSuspended = true;
										else
											WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.getChars(1025 / 202, ""), Base64.insert("", 19 + 65), contentPathDecoded, dvrStreamVersion));
										isValidDvrResources = false;
										continue;
									}
									
									streamStores.add(tmpDvrStreamStore);
								}
								
								// A suspended repeater request breaks here with requestSuspended
								// set, so the tail parks it for retry; a non-repeater failure was
								// logged and becomes a 404.
								if (!isValidDvrResources)
									break request;
								
								// One playlist request is built from all collected stores and the
								// query, then reused for readiness, alignment and the session.
								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, streamStores, queryMap);
								
								// Not ready yet, for example too little recorded, suspends the
								// request so service retries it until requestTimeout.
								if (!dvrPlayerAdapter.isPlaylistReady(streamStores, dvrPlaylistRequest))
								{
									isValidDvrResources = false;
									requestSuspended = true;
								}
								
								if (!isValidDvrResources)
									break request;
								
								// The alignment across bitrates is looked up once; its id is
								// stored in the session's DVR info for fragment requests.
								if (dvrMbrPlaylistAlignment == null)
									dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(appContext, streamBitrates, streamStores);
							}
							else
							{
								// The single-stream DVR path does the same checks for the one
								// resolved name. Each failure breaks at once, since there is
								// nothing else to start.
								if (smilStreamNameParts.resolvedName == null)
									break request;
								
								if (isRepeater)
									startDvrRepeat(appContext, smilStreamNameParts.repeaterName);
								
								String streamName2 = smilStreamNameParts.resolvedName;
								IDvrStreamManager tmpDvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrAppInstance, streamName2, true);
								if (tmpDvrStreamManager == null)
								{
									if (isRepeater)
										requestSuspended = true;
									else
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.insert("", 326 / 91), Base64.insert("", 459 / 122), contentPathDecoded, streamName2));
									break request;
								}
								
								String dvrStreamVersion =  determineDvrStreamVersion(dvrStreamVersions, tmpDvrStreamManager, streamName2);
								
								IDvrStreamStore tmpDvrStreamStore = tmpDvrStreamManager.getStreamStore(dvrStreamVersion);
								if (tmpDvrStreamStore == null)
								{
									if (isRepeater)
										requestSuspended = true;
									else
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.getChars(416 / 73, ""), Base64.insert("", 486 / 76), contentPathDecoded, dvrStreamVersion));
									break request;
								}
								
								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, tmpDvrStreamStore, queryMap);
								
								// Readiness is checked against this one store; not ready means the
								// request is suspended.
								if (!dvrPlayerAdapter.isPlaylistReady(tmpDvrStreamStore, dvrPlaylistRequest))
								{
									requestSuspended = true;
									break request;
								}
							}
						}
						else if (isLive)
						{
							MediaStreamMap mediaStreams = appInstance.getStreams();
		
							isLivePlaylistContent = (appInstance.getMediaReaderContentType(smilStreamNameParts.streamExt) == 2);
							// Minimum playlist duration a live packetizer must reach before a
							// manifest is served. It defaults to 20000 when the context isn't the
							// Smooth Streaming subtype.
							int minUnmatchedLivePlaylistDuration = ssappContext != null ? ssappContext.getMinPlaylistStartDuration() : 20000;         

							if (isLivePlaylistContent)
							{
								smoothStreamingLivePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, smilStreamNameParts.resolvedName, smilStreamNameParts.streamExt, createPhantomSessionIfNeeded(null, httpRequest));
								if (smoothStreamingLivePlaylist == null)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(63 * 41, "") + contentPathDecoded);
									break request;
								}
								
								boolean isValidLiveResources = true;
		
								// Each entry's packetizer must exist and pass the duration test. A
								// failure on any entry blocks the manifest, and the loop keeps
								// going so a repeater's stream repeat starts for every entry.
								Iterator<String> it = smoothStreamingLivePlaylist.getBitrates().iterator();
								while (it.hasNext())
								{
									String bitrate = it.next();
									SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(bitrate);
									HTTPStreamerStreamNameParts smilStreamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, entry.getStreamName());
									if (smilStreamNameParts2.resolvedName == null)
										break;					
									
									if (isRepeater)
										startLiveStreamRepeat(appContext,smilStreamNameParts2.repeaterName);
									
									// The packetizer is looked up by resolved name and packetizer
									// type. The false argument is passed as is; whatever it
									// controls, a null return is handled as not ready.
									ILiveStreamPacketizer livePacketizer = mediaStreams.getLiveStreamPacketizer(smilStreamNameParts2.resolvedName, super.liveStreamPacketizer, false);
									if (livePacketizer == null)
									{
										if (isRepeater)
											requestSuspended = true;
										else
											WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 21 * 51) + smilStreamNameParts2.resolvedName + FileChunk.getChars(958 / 174, "") + super.liveStreamPacketizer);
										isValidLiveResources = false;
										continue;
									}
									
									// A packetizer whose playlist is still shorter than the
									// minimum suspends the request rather than serving a manifest
									// with too few chunks.
									if (!((LiveStreamPacketizerSmoothStreaming)livePacketizer).testPlaylistDuration(minUnmatchedLivePlaylistDuration))
									{
										isValidLiveResources = false;
										requestSuspended = true;
									}
								}
								
								if (!isValidLiveResources)
									break request;
							}
							else
							{
								if (smilStreamNameParts.resolvedName == null)
									break request;
								
								if (isRepeater)
									startLiveStreamRepeat(appContext, smilStreamNameParts.repeaterName);
								
								// The single live packetizer found here is kept in
								// liveStreamPacketizer and reused below to build the manifest.
								liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(smilStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (isRepeater)
										requestSuspended = true;
									else
										WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(6 - 63, "") + contentPathDecoded + Base64.insert("", 73 + 17) + super.liveStreamPacketizer);
									break request;
								}		
								else if (!((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).testPlaylistDuration(minUnmatchedLivePlaylistDuration))
								{
									requestSuspended = true;
									break request;
								}
							}
						}
		
						// Get the session when available
						IHTTPStreamerSession httpSession = null;
						// httpSession starts null, so every manifest request creates a new
						// session. Fragment requests later find it by the session id written into
						// the manifest.
						boolean createdSession = false;
						
						if (httpSession == null)
						{
							createdSession = true;
							httpSession = createSession(httpRequest, appInstance, null, streamDomainStr);
						}
						
						// The stream name, extension and, for DVR, the collected versions,
						// playlist request and alignment id are set on the new session before
						// validation.
						if (createdSession)
						{
							httpSession.setStreamExt(smilStreamNameParts.streamExt);
							httpSession.setStreamName(smilStreamNameParts.resolvedName);
							
							if (isDvr)
							{
								String dvrMbrPlaylistAlignmentId = null;
								if (dvrMbrPlaylistAlignment != null)
									dvrMbrPlaylistAlignmentId = dvrMbrPlaylistAlignment.getId();
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrAppInstance, dvrStreamVersions, dvrPlaylistRequest, dvrMbrPlaylistAlignmentId));
							}
						}
						
						if (httpSession == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(39 + 79, "") + contentPathDecoded + Base64.insert("", 241 / 37) + appName + "" + appInstanceName);
							break request;
						}
						
						// The session is recorded on the connection before the accept, redirect
						// and domain checks, so the idle pass in service touches it from then on.
						rtmpSessionInfo.addHTTPSession(httpSession);
		
						// Validation happens once per session. DVR sessions get the DVR packetizer
						// name, others the live one, then markSessionValid runs and the session
						// type is set from the live and DVR flags.
						if (!httpSession.isValidated())
						{
							if (isDvr)
								httpSession.setLiveStreamingPacketizer(dvrPacketizer);
							else
								httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
		
							markSessionValid(appInstance, smilStreamNameParts.resolvedName, smilStreamNameParts.streamExt, query, FileChunk.getChars(426 / 136, ""), httpSession, httpRequest.getRemoteAddr());
							
							int sessionType = determineSessionType(isLive, isDvr);
							httpSession.setSessionType(sessionType);
						}
						
						if (createdSession)
							notifySessionCreate(httpSession, appInstance);
						
						// A rejected session gets 403, and a redirected one gets the redirect
						// response. Both clear doClientClose so the tail doesn't overwrite them
						// with 404.
						if (!httpSession.isAcceptSession())
						{
							httpResponse.setResponseCode(403);
							doClientClose = false;
							return;
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 1078 / 201) + contentPathDecoded + Base64.insert("", 23 * 41) + httpSession.getSessionId() + FileChunk.getChars(915 / 237, "") + httpSession.getRedirectSessionURL() );
							httpSession.doSessionRedirect(httpResponse);
							doClientClose = false;
							return;
						}
		
		
						// A domain mismatch is rejected only when the context has stream domain
						// protection active.
						if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
						{
							httpResponse.setResponseCode(403);
							doClientClose = false;
							return;
						}
						
						// Update the latest time
						if (httpSession != null)
							httpSession.touch(curTime);
		
						// The parsed playlist is stored on the session so later fragment requests
						// can map bitrates back to stream names without parsing again.
						if (isLivePlaylistContent)
						{
							// Store a reference to the playlist object				
							((HTTPStreamerSessionSmoothStreamer)httpSession).setLivePlaylist(smoothStreamingLivePlaylist);
						}
					
						// Stop if the session has expired
						if (!httpSession.isActive())
							break request;
		
						// Play start and duration default to the session's values; query values
						// override them when they parse as longs, and unparsable values are
						// ignored.
						long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
						long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
		
						// remove takes both parameters out of the query map, so they are left out
						// of queryFiltered, which is built from what remains.
						String playStartStr = queryMap.remove(playStartQueryParameter);
						if (playStartStr != null)
						{
							try
							{
								playStart = Long.parseLong(playStartStr);
							}
							catch(Exception e){}
						}
		
						String playDurationStr = queryMap.remove(playDurationQueryParameter);
						if (playDurationStr != null)
						{
							try
							{
								playDuration = Long.parseLong(playDurationStr);
							}
							catch(Exception e){}
						}
				
						// The remaining query, plus the session's user query when set, forms the
						// string inserted into manifest placeholders. Fragment requests then carry
						// the same parameters.
						String queryFiltered = HTTPUtils.assembleQueryStr(queryMap);
						String userQueryStr = httpSession.getUserQueryStr();
						if (userQueryStr != null)
						{
							if (queryFiltered.length() > 0)
								queryFiltered += "";
					
							queryFiltered += userQueryStr;
						}
				
						// Generate the manifest
						String contentManifest = "";
						// Always true here, so the session placeholder substitution below always
						// runs.
						boolean addSessionParameters = true;
		        
						// Manifest content depends on mode: DVR single stream, DVR playlist, live
						// playlist, single live stream, or on-demand index.
						if (isLive || isDvr)
						{
							if (isDvr)
							{
								if (!isLivePlaylistContent)
								{
									String streamName2 = smilStreamNameParts.resolvedName;
							
									IDvrStreamManager tmpDvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrAppInstance, streamName2, true);
									if (tmpDvrStreamManager == null)
										break request;
							
									// The manager and store are looked up again, using the version
									// the session already holds, or determining one if it holds
									// none.
									String dvrStreamVersion = getOrDetermineDvrStreamVersion(tmpDvrStreamManager, httpSession, streamName2);
							
									IDvrStreamStore tmpDvrStreamStore = tmpDvrStreamManager.getStreamStore(dvrStreamVersion);
									if (tmpDvrStreamStore == null)
										break request;
							
									if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, tmpDvrStreamStore, queryMap);
							
									// The DVR adapter renders the manifest bytes from the store
									// and playlist request. An empty result ends with 404.
									byte[] playlist = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getAbsolutePlaylist(appContext, tmpDvrStreamStore, dvrPlaylistRequest);
									if (ArrayUtils.isEmpty(playlist))
										break request;
							
									contentManifest = new String(playlist);
								}
								else if (smoothStreamingLivePlaylist != null)
								{
									// The DVR playlist manifest uses the playlist request saved in
									// the session's DVR info, not the one built earlier in this
									// call.
									DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
									DvrPlaylistRequest playlistRequest = dvrSessionInfo.getPlaylistRequest();
							
									// timeOffset carries over between entries. An entry with no
									// converted playlist start reuses the previous entry's offset
									// when its bitrate is computed.
									long timeOffset = 0;	
									Map<String, String> bitratesMap = new HashMap<String, String>();
									boolean validBitrates = true;
									// This path calls the Smooth Streaming context directly, so it
									// needs that subtype.
									boolean useSMILBitrates = ssappContext.isSmoothStreamingUseSMILBitrates();
							
									Iterator<String> it = smoothStreamingLivePlaylist.getBitrates().iterator();
									while (it.hasNext())
									{
										String bitrate = it.next();
										SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(bitrate);
										HTTPStreamerStreamNameParts smilStreamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, entry.getStreamName());					
										if (smilStreamNameParts2.resolvedName == null)
											break;
								
										String streamName2 = smilStreamNameParts2.resolvedName;
								
										IDvrStreamManager tmpDvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrAppInstance, streamName2, true);
										if (tmpDvrStreamManager == null)
											continue;
								
										IDvrStreamStore tmpDvrStreamStore = tmpDvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(tmpDvrStreamManager, httpSession, streamName2));
										if (tmpDvrStreamStore == null)
											continue;
								
										// get the timescale bitrate
										String bitrate2 = bitrate;
										// When the entry has a positive video bitrate of its own,
										// that value replaces the playlist key as the bitrate used
										// with SMIL bitrates.
										if (entry.getEntryBitrateVideo() > 0)
											bitrate2 = entry.getEntryBitrateVideo() + "";
								
										// Check the time scale
										if (playlistRequest != null)
										{
											// The session's playlist request is converted to this
											// store's time scale, so the bitrate is measured from
											// the requested start.
											DvrPlaylistRequest timeScaleDvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(tmpDvrStreamStore, playlistRequest);
											if (timeScaleDvrPlaylistRequest != null)
												timeOffset = timeScaleDvrPlaylistRequest.getPlaylistStart();
										}
								
										// SMIL bitrates come from the playlist; otherwise the DVR
										// adapter measures them from the store for fragment type 9
										// at timeOffset. Remapping needs distinct values: if two
										// keys, 300000 and 600000, both compute to 450000, the
										// second collision marks the map invalid and the playlist
										// keeps its original keys.
										String calcBitrate = useSMILBitrates ? bitrate2 : dvrPlayerAdapter.calcBitrate(tmpDvrStreamStore, 9, timeOffset) +"";
								
										// Check if this is a unique bitrate
										if (bitratesMap.containsValue(calcBitrate))
											validBitrates = false;
										else
											bitratesMap.put(bitrate, calcBitrate);
									}
							
									// remap the bitrates
									if (validBitrates)
										smoothStreamingLivePlaylist.remapBitrates(bitratesMap);
							
									// build the manifest
									contentManifest = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getMultibitratePlaylist(appContext, queryMap, appInstance, dvrSessionInfo, smilStreamNameParts.resolvedName, !useSMILBitrates, smoothStreamingLivePlaylist, playlistRequest, dvrMbrPlaylistAlignment);
							
									// Every playlist stream name is added to the session's allowed
									// domain strings, and repeater streams are locked to the DVR
									// packetizer and repeater for this session.
									if (httpSession != null)
									{
										List<String> streamNames = smoothStreamingLivePlaylist.getStreamNames();
										httpSession.addStreamDomainStrs(streamNames);
										if (isRepeater)
											httpSession.lockRepeaterStreams(streamNames, dvrPacketizer, dvrRepeater, appContext.getStreamTypeStr());
									}
								}					
							}				
							else if (isLivePlaylistContent)
							{
								if (smoothStreamingLivePlaylist != null)
								{
									// The live playlist manifest is assembled from pieces of XML
									// cached by each packetizer. One stream, the audio source,
									// supplies the shared outer parts, audio block, data and
									// protection; every stream supplies a video quality level.
									String smoothStreamingMedia = "";
									boolean isVideo = false;
									String streamIndexVideo = "";
									String qualityLevelVideo = "";
									String samplesVideo = "";
									boolean isAudio = false;
						
									boolean isData = false;
									boolean isProtection = false;
									String streamIndexAudio = "";
									String qualityLevelAudio = "";
									String samplesAudio = "";
									String data = "";
									String protection = "";
						
									MediaStreamMap mediaStreams = appInstance.getStreams();
									Map<String, String> bitratesMap = new HashMap<String, String>();
									boolean validBitrates = true;
									boolean useSMILBitrates = ssappContext.isSmoothStreamingUseSMILBitrates();
									String audioSourceStreamName = null;
									String audioStreamName = smoothStreamingLivePlaylist.getAudioStreamName();
									String videoStreamName = null;	
						  
									// The first pass picks the video stream (the first entry with
									// a packetizer) and the audio source (the entry whose name
									// matches the playlist's audio stream), and builds the bitrate
									// remap the same way as the DVR path.
									Iterator<String> it = smoothStreamingLivePlaylist.getBitrates().iterator();
									while (it.hasNext())
									{
										String bitrate = it.next();
										SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(bitrate);
										HTTPStreamerStreamNameParts smilStreamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, entry.getStreamName());					
							
										if (smilStreamNameParts2.resolvedName == null)
											break;
							
										ILiveStreamPacketizer liveStreamPacketizer2 = mediaStreams.getLiveStreamPacketizer(smilStreamNameParts2.resolvedName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizer2 == null)
											continue;
							
										LiveStreamPacketizerSmoothStreaming smoothStreamingLivePacketizer = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer2;
							
										// The first resolved stream that has a packetizer is the
										// fallback audio source.
										if (videoStreamName == null)
											videoStreamName = smilStreamNameParts2.resolvedName;
							
										if (smilStreamNameParts2.resolvedName.equals(audioStreamName))
											audioSourceStreamName = smilStreamNameParts2.resolvedName;
							
										// get the timescale bitrate
										String bitrate2 = bitrate;
										if (entry.getEntryBitrateVideo() > 0)
											bitrate2 = entry.getEntryBitrateVideo() + "";
		
										// Without SMIL bitrates, the packetizer's measured video
										// bitrate is used; duplicates disable the remap exactly as
										// in the DVR path.
										String calcBitrate = useSMILBitrates ? bitrate2 : smoothStreamingLivePacketizer.getVideoBitrate() +"";
							
										// Check if this is a unique bitrate
										if (bitratesMap.containsValue(calcBitrate))
											validBitrates = false;
										else
											bitratesMap.put(bitrate, calcBitrate);			
									}
						
									// remap the bitrates
									if (validBitrates)
										smoothStreamingLivePlaylist.remapBitrates(bitratesMap);
						
									// Without a matching audio stream, take the audio from the first stream
									if (audioSourceStreamName == null)
										audioSourceStreamName = videoStreamName;
						
									// The second pass runs after the remap, so the bitrate keys it
									// reads are the remapped values written into each quality
									// level.
									it = smoothStreamingLivePlaylist.getBitrates().iterator();
									// i numbers the quality levels emitted, counting only entries
									// with a packetizer. After the loop it holds the level count,
									// for example 3 for three live streams.
									int i = 0;
									while (it.hasNext())
									{
										String bitrate = it.next();
										SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(bitrate);
										HTTPStreamerStreamNameParts smilStreamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, entry.getStreamName());
		
										// Stop at the first unresolved stream
										if (smilStreamNameParts2.resolvedName == null)
											break;
							
										ILiveStreamPacketizer liveStreamPacketizer2 = mediaStreams.getLiveStreamPacketizer(smilStreamNameParts2.resolvedName, super.liveStreamPacketizer, false);
		
										if (liveStreamPacketizer2 == null)
											continue;
		
										LiveStreamPacketizerSmoothStreaming smoothStreamingLivePacketizer = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer2;
							
										// Grab the bitrate			
										String xmlQualityLevelVideo = smoothStreamingLivePacketizer.getXMLQualityLevelVideo();
										// Two placeholders in the packetizer's quality level XML
										// are replaced: one with the entry's bitrate key, the
										// other with an index string built from the current i.
										xmlQualityLevelVideo = xmlQualityLevelVideo.replace(Base64.insert("", 22 + 126), bitrate);
										xmlQualityLevelVideo = xmlQualityLevelVideo.replace(FileChunk.getChars(407 / 120, ""), Base64.insert("", 123 + 26) + i + "");
										i++;				
							
										// Grab the stream info for the audio
										if (smilStreamNameParts2.resolvedName.equals(audioSourceStreamName))
										{
											// The audio source stream decides which track types
											// are written, and supplies the outer media element,
											// audio index and samples, data and protection pieces.
											// Its video quality level is assigned rather than
											// appended, while the other streams append theirs.
											isVideo = smoothStreamingLivePacketizer.isXMLIsVideo();
											isAudio = smoothStreamingLivePacketizer.isXMLIsAudio();
											isData = smoothStreamingLivePacketizer.isXMLIsData();
											isProtection = smoothStreamingLivePacketizer.isXMLIsProtection();
		
											// Grab the audio quality level info
											String xmlQualityLevelAudio = smoothStreamingLivePacketizer.getXMLQualityLevelAudio();				
											int audioBitrate = smoothStreamingLivePacketizer.getAudioBitrate();
											String audioBitrateStr = audioBitrate + "";
											String audioEntryBitrate = null;
								
											// The audio bitrate comes from the packetizer by
											// default. When SMIL bitrates are on and the playlist
											// gives one, the playlist's per-entry audio bitrate is
											// preferred, then its audio bitrate string.
											if (smoothStreamingLivePlaylist.getEntryBitrateAudio() > 0)
												audioEntryBitrate = smoothStreamingLivePlaylist.getEntryBitrateAudio() + "";
											else if (smoothStreamingLivePlaylist.getAudioBitrate() != null)
												audioEntryBitrate = smoothStreamingLivePlaylist.getAudioBitrate();
		
											// Check if we want to replace the audio bitrate in the stream name
											if (useSMILBitrates && audioEntryBitrate != null)
												audioBitrateStr = audioEntryBitrate;
								
											// The chosen audio bitrate is written into the audio
											// quality level placeholder.
											xmlQualityLevelAudio = xmlQualityLevelAudio.replace(Base64.insert("", 290 / 90), audioBitrateStr);
								
											smoothStreamingMedia = smoothStreamingLivePacketizer.getXMLSmoothStreamingMedia();
											streamIndexVideo = smoothStreamingLivePacketizer.getXMLStreamIndexVideo();
											qualityLevelVideo = xmlQualityLevelVideo;
											samplesVideo = smoothStreamingLivePacketizer.getXMLSamplesVideo();
								
											streamIndexAudio = smoothStreamingLivePacketizer.getXMLStreamIndexAudio();
											qualityLevelAudio = xmlQualityLevelAudio;
											samplesAudio = smoothStreamingLivePacketizer.getXMLSamplesAudio();
											data = smoothStreamingLivePacketizer.getXMLData();
											protection = smoothStreamingLivePacketizer.getXMLProtection();
										}
										else
											qualityLevelVideo += xmlQualityLevelVideo;
		
									}
		
									// Assembly order is a fixed header, the media element, the
									// audio block, the video block, data, protection and a fixed
									// trailer. The audio and video blocks appear only when the
									// audio source reports those tracks.
									StringBuffer manifestBuffer = new StringBuffer();
									manifestBuffer.append(Base64.insert("", 438 / 115));
									manifestBuffer.append(smoothStreamingMedia);
						
									if (isAudio)
									{
										manifestBuffer.append(streamIndexAudio);
										manifestBuffer.append(qualityLevelAudio);
										manifestBuffer.append(samplesAudio);
										manifestBuffer.append(FileChunk.getChars(38 - 25, ""));
									}
		
									if (isVideo)
									{
										// The level count i is written into the video stream
										// index, so it declares as many quality levels as were
										// emitted.
										manifestBuffer.append(streamIndexVideo.replace(FileChunk.getChars(1269 / 190, ""),  i + ""));
										manifestBuffer.append(qualityLevelVideo);
										manifestBuffer.append(samplesVideo);
										manifestBuffer.append(FileChunk.getChars(845 / 156, ""));
									}
						
									if (isData)
										manifestBuffer.append(data);
		
									if (isProtection)
										manifestBuffer.append(protection);
		
									manifestBuffer.append(Base64.insert("", 1309 / 219));
						
									contentManifest = manifestBuffer.toString();
								}
						
								if (httpSession != null)
								{
									List<String> streamNames = smoothStreamingLivePlaylist.getStreamNames();
									httpSession.addStreamDomainStrs(streamNames);
									if (isRepeater)
										httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
								}
							}
							else
							{
								// A single live stream uses the packetizer's cached manifest text,
								// with its video and audio bitrate placeholders replaced by the
								// packetizer's current bitrates.
								if (liveStreamPacketizer == null)
									break request;
						
								String baseName = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLISMC();
								int bitrateValue = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoBitrate();
								int bitrateValueAudio = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioBitrate();
								contentManifest = baseName.replace(Base64.insert("", -45 - 22), bitrateValue + "").replace(FileChunk.getChars(-11 - 19, ""), bitrateValueAudio + "");
							}
						}
						else
						{
							// pull the index
							IHTTPStreamerSmoothStreamerIndex ismIndex = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, appContext, smilStreamNameParts.streamExt, smilStreamNameParts.resolvedName, playStart, playDuration);
							// On-demand content comes from the session's index, loaded for the
							// resolved name and the play start and duration. A null index ends
							// with 404.
							if (ismIndex == null)
								break request;
							
							httpSession.addStreamDomainStrs(ismIndex.getStreamNames());
							contentManifest = ismIndex.getPlaylistStr();
						}
		
						httpSession.touch(curTime);
						if (addSessionParameters)
						{
							// Placeholders in the manifest are replaced with the two parameter
							// names, the filtered query (two forms, each empty when there is no
							// query) and the session id. This is how later fragment URLs carry the
							// session.
							String queryParams = queryFiltered.replace("", Base64.insert("", 12 - -61));
							contentManifest = contentManifest.replace(FileChunk.getChars(-27 - 52, ""), playStartQueryParameter)
									.replace(Base64.insert("", 5 * 17), playDurationQueryParameter)
									.replace(FileChunk.getChars(55 * 7, ""), queryParams.length() > 0 ? "" + queryParams : "")
									.replace(Base64.insert("", 1325 / 193), queryParams.length() > 0 ? "" + queryParams + FileChunk.getChars(681 / 116, "") : "")
									.replace(FileChunk.getChars(25 * 29, ""), httpSession.getSessionId());
						}
				
						if (doDebug)
							System.out.println(FileChunk.getChars(-66 - -8, "") + contentManifest);
		
						if (httpSession != null)
						{	
							httpSession.addUserHTTPHeaders(httpResponse);
						}
				
						// Fixed response headers plus the current HTTP date are set before the
						// body is written.
						httpResponse.setHeader(Base64.insert("", -23 - -40), "");
						httpResponse.setHeader(Base64.insert("", -40 - -19), "");
						httpResponse.setHeader(FileChunk.getChars(803 / 164, ""), "");
						httpResponse.setHeader(Base64.insert("", 6 + 111), getHTTPDate());
				
						// The byte count logged below is the body length plus the response header
						// size, counted as one outgoing message on the session.
						byte[] contentBytes = contentManifest.getBytes();
						httpResponse.getOutputStream().write(contentBytes);
						doClientClose = false;
		
						// Update the latest time
						httpSession.touch(curTime);
		            
						// Log the number of bytes transmitted		
						if (contentBytes != null && httpSession != null)
							httpSession.getIOPerformanceCounter().incrementMessagesOut(contentBytes.length + httpResponse.getHeaderSize(), 1);				
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(-59 - -53, "") + e.toString());
			e.printStackTrace();
		}

		// Reached after any break request, an exception or a normal return path that never wrote.
		// Suspended requests are parked on the connection for service to retry, and everything
		// else is answered 404.
		if (doClientClose)
		{
			if (requestSuspended)
				rtmpSessionInfo.setPendingRequest( ((HTTPStreamerRequest)httpRequest).getRTMPRequest() );
			else
				httpResponse.setResponseCode(404);
		}
	}
	
	
	/**
	 * Serves one audio or video fragment. It parses the fragment id from the path, finds the
	 * session named in the URL or creates it under that id, validates it, and fetches the fragment
	 * list by mode: DVR by chunk index or time, live from the packetizer, or on demand from the
	 * index. It then streams the fragment buffers out. A fragment that isn't available yet
	 * suspends the request for retry.
	 */
	public void onISMVData(long curTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean doClientClose = true;
		boolean requestSuspended = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(1434 / 214, ""));
		
		request:
		try
		{
			// The same content path header and parsing as the manifest handler; the fragment id is
			// parsed from the decoded path.
			String contentPath = httpRequest.getHeader(FileChunk.getChars(165 / 42, ""));
			if(contentPath != null)
			{
				String contentPathDecoded = HTTPStreamerUtils.urlDecode(contentPath);

				SmoothStreamingURL smPath = new SmoothStreamingURL(contentPathDecoded, true);			
				String appName = smPath.getAppName();
				String appInstanceName = smPath.getAppInstanceName();
				String streamName = smPath.getStreamName();
				String query = smPath.getQueryStr();
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(query);
				
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 43 * 29) + contentPathDecoded + Base64.insert("", 39 - 16) + appName + "" + appInstanceName);
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer ssAppContext = (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer)appContext : null;
	
					// Get the application instance and update the thread context
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
	
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
			
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(queryMap);
					
					String dvrAppInstance = determineDvrId(isDvr, isRepeater);
	
					// get out the media stream name and streaming format
					SmoothStreamerFragmentId fragId = SmoothStreamerFragmentId.parseURL(contentPathDecoded);
					// An unparsable fragment path is logged and answered 404.
					if(fragId == null)
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 827 / 204) + contentPathDecoded + "");
					else
					{
						DebugSession debugSession = null;
						DebugRequest debugRequest = null;
						
						// Debug tracking records each fragment request under its session id until
						// it is served; nothing is recorded while debugSessions is null.
						if (debugSessions != null)
						{
							synchronized(debugSessions)
							{
								debugSession = debugSessions.get(fragId.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = fragId.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}
								
								// The lookup uses the chunk id as the key, while the new record is
								// stored, and later removed, under the start timecode string.
								debugRequest = debugSession.requests.get(fragId.getChunkId() + "");
								if (debugRequest == null)
								{
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = fragId.getFragmentType();
									debugRequest.timecodeKey = fragId.getStartTimecode() + "";
									debugSession.requests.put(debugRequest.timecodeKey, debugRequest);
								}
							}
						}
						
						// The session id comes from the fragment URL, which the manifest filled in
						// through its session id placeholder.
						String sessionId = fragId.getSessionId();
		
			
						// Get the session when available
						HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
						IHTTPStreamerSession httpSession = null;
						boolean createdSession = false;

						// A known id reuses the registered session. An unknown id, for example
						// after expiry or a server restart, creates and registers a new session
						// under the same id. With no id, no session is used.
						if (sessionId != null)
						{
							httpSession = httpStreamerContext.getSessions().getSession(sessionId);
							if (httpSession == null && fragId != null)
							{
								httpSession = createSession(httpRequest, appInstance, sessionId, streamDomainStr);
								createdSession = true;
							}
						}
				                
						// The phantom helper keeps resolution working when there is no session; an
						// unresolved name ends with 404.
						HTTPStreamerStreamNameParts smilStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, streamName);
						if (smilStreamNameParts.resolvedName != null)
						{
							// A session created here gets stream info and a DVR info with only the
							// app instance and DVR id, without the playlist request and alignment
							// a manifest-created session carries.
							if (createdSession)
							{
								httpSession.setStreamExt(smilStreamNameParts.streamExt);
								httpSession.setStreamName(smilStreamNameParts.resolvedName);
		        							
								if (isDvr)
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrAppInstance));
							}
	        						
							// Only an active session continues. With no session, or an expired
							// one, activeSession stays false, nothing is written, and the request
							// ends with 404.
							boolean activeSession = false;
	
							if (httpSession != null)
							{
								// Validation, touch and connection registration happen before the
								// active check, so even an inactive session is recorded on the
								// connection.
								if (!httpSession.isValidated())
									markSessionValid(appInstance, smilStreamNameParts.resolvedName, smilStreamNameParts.streamExt, query, Base64.insert("", 42 + 70), httpSession, httpRequest.getRemoteAddr());
	    
								// update the access time
								httpSession.touch(curTime);				
	
								activeSession = httpSession.isActive();
								httpSession.getSessionType();
								rtmpSessionInfo.addHTTPSession(httpSession);
							}
	    							
							// Check if the session expired
							if (activeSession)
							{
								if (createdSession)
									notifySessionCreate(httpSession, appInstance);
	    								
								if (!httpSession.isAcceptSession())
								{
									httpResponse.setResponseCode(403);
									doClientClose = false;
									return;
								}
								else if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 55 * 7) + contentPathDecoded + FileChunk.getChars(117 - 103, "") + httpSession.getSessionId() + Base64.insert("", 52 - 50) + httpSession.getRedirectSessionURL() );
									httpSession.doSessionRedirect(httpResponse);
									doClientClose = false;
									return;
								}
	    								
								if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
								{
									httpResponse.setResponseCode(403);
									doClientClose = false;
									return;
								}
		    							
	
								// Unlike the manifest handler, get leaves the parameters in the
								// query map. The parsed values are only used for the on-demand
								// index lookup.
								long playStart = httpSession == null ? 0 : httpSession.getPlayStart();									
								long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
							
								String playStartStr = queryMap.get(playStartQueryParameter);
								if (playStartStr != null)
								{
									try
									{
										playStart = Long.parseLong(playStartStr);
									}
									catch(Exception e){}
								}
							
								String playDurationStr = queryMap.get(playDurationQueryParameter);
								if (playDurationStr != null)
								{
									try
									{
										playDuration = Long.parseLong(playDurationStr);
									}
									catch(Exception e){}
								}					
							
								// Look up the requested fragments
								PacketFragmentList frags = null;
								// frags stays null when content isn't available; that null is
								// turned into a suspended request below.
								SmoothStreamingLivePlaylist smoothStreamingLivePlaylist = null;
									
								if (isDvr)
								{
									// In DVR mode only audio and video fragment types are served;
									// any other type breaks to 404.
									boolean isLivePlaylistContent = (appInstance.getMediaReaderContentType(smilStreamNameParts.streamExt) == 2);
										
									// 8 is an audio fragment, 9 a video fragment
									int fragType = fragId.getFragmentType();
									if(fragType == 8 || fragType == 9)
									{
										// The fragment start timecode is divided by 10000 for the
										// time-based DVR lookup; for example 20000000 becomes
										// 2000.
										long dvrTimecode = fragId.getStartTimecode() / 10000L;											

										if (isLivePlaylistContent)
										{
											// Playlist mode needs the playlist saved on the
											// session by the manifest handler. A session created
											// from a fragment URL has none and ends with 404.
											smoothStreamingLivePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
											if (smoothStreamingLivePlaylist == null)
												break request;
												
											if (fragType == 8)
											{
												// Audio always comes from the first playlist entry,
												// since the manifest took audio from a single
												// stream.
												SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(0);	
													
												HTTPStreamerStreamNameParts smilStreamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, entry.getStreamName());					
												if (smilStreamNameParts2.resolvedName == null)
													break request;
													
												if (isRepeater)
													startDvrRepeat(ssAppContext, smilStreamNameParts2.repeaterName);
													
												String streamName2 = smilStreamNameParts2.resolvedName;
													
												IDvrStreamManager tmpDvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrAppInstance, streamName2, true);
												if (tmpDvrStreamManager == null)
													break request;
													
												IDvrStreamStore tmpDvrStreamStore = tmpDvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(tmpDvrStreamManager, httpSession, streamName2));
												if (tmpDvrStreamStore == null)
													break request;
													
												// With a chunks section, the URL's chunk id is
												// offset by the session's first chunk index, so 5
												// with a first index of 120 asks for chunk 125.
												// Otherwise the fragment is found by time.
												if (fragId.hasChunksSection())
												{
													long chunkIndex = fragId.getChunkId();
														
													long firstChunkIndex = getDvrFirstChunkIndex(httpSession);
													IDvrMbrPlaylistAlignment dvrMbrAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
													frags = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, tmpDvrStreamStore, fragType, chunkIndex + firstChunkIndex, dvrMbrAlignment);
														
												}
												else
													frags = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, tmpDvrStreamStore, fragType, dvrTimecode);													
											}
											else if (fragType == 9)
											{
												// Video looks up the entry by the requested bitrate,
												// which matches the remapped key written into the
												// manifest, and falls back to the first entry when
												// no key matches.
												SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(fragId.getBitrate() + "");
												if (entry == null)
													entry = smoothStreamingLivePlaylist.get(0);
													
												HTTPStreamerStreamNameParts smilStreamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, entry.getStreamName());					
												if (smilStreamNameParts2.resolvedName == null)
													break request;
													
												if (isRepeater)
													startDvrRepeat(ssAppContext, smilStreamNameParts2.repeaterName);
													
												String streamName2 = smilStreamNameParts2.resolvedName;
													
												IDvrStreamManager tmpDvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrAppInstance, streamName2, true);
												if (tmpDvrStreamManager == null)
													break request;
													
												IDvrStreamStore tmpDvrStreamStore = tmpDvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(tmpDvrStreamManager, httpSession, streamName2));
												if (tmpDvrStreamStore == null)
													break request;
													
												if (fragId.hasChunksSection())
												{
													long chunkIndex = fragId.getChunkId();
														
													long firstChunkIndex = getDvrFirstChunkIndex(httpSession);
													IDvrMbrPlaylistAlignment dvrMbrAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
													frags = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, tmpDvrStreamStore, fragType, chunkIndex + firstChunkIndex, dvrMbrAlignment);
														
												}
												else
													frags = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, tmpDvrStreamStore, fragType, dvrTimecode);													
													
												// Fall back to the first playlist entry
												if(frags == null && entry.getIndex() > 0)
												{
													// When a non-first entry produced nothing, the same
													// lookup is repeated on the first entry, so the
													// client still receives video instead of waiting.
													entry = smoothStreamingLivePlaylist.get(0);
														
													smilStreamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, entry.getStreamName());					
													if (smilStreamNameParts2.resolvedName == null)
														break request;
														
													streamName2 = smilStreamNameParts2.resolvedName;
														
													tmpDvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrAppInstance, streamName2, true);
													if (tmpDvrStreamManager == null)
														break request;
														
													tmpDvrStreamStore = tmpDvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(tmpDvrStreamManager, httpSession, streamName2));
													if (tmpDvrStreamStore == null)
														break request;
														
													if (fragId.hasChunksSection())
													{
														long chunkIndex = fragId.getChunkId();
															
														long firstChunkIndex = getDvrFirstChunkIndex(httpSession);
														IDvrMbrPlaylistAlignment dvrMbrAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
														frags = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, tmpDvrStreamStore, fragType, chunkIndex + firstChunkIndex, dvrMbrAlignment);
															
													}
													else
														frags = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, tmpDvrStreamStore, fragType, dvrTimecode);													
												}
											}
										}
										else
										{
											// Non-playlist DVR content is always fetched by time,
											// even if the URL has a chunks section.
											if (isRepeater)
												startDvrRepeat(ssAppContext, smilStreamNameParts.repeaterName);
												
											// get the dvr stream manager
											String dvrStreamName = smilStreamNameParts.resolvedName;
											IDvrStreamManager tmpDvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrAppInstance, dvrStreamName, true);
											if (tmpDvrStreamManager == null)
											{
												WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.insert("", 18 - 21), FileChunk.getChars(83 + 50, ""), contentPathDecoded, dvrStreamName));
												break request;
											}												
												
											String dvrStreamVersion = getOrDetermineDvrStreamVersion(tmpDvrStreamManager, httpSession, dvrStreamName);								
											IDvrStreamStore tmpDvrStreamStore = tmpDvrStreamManager.getStreamStore(dvrStreamVersion);
											if (tmpDvrStreamStore == null)
											{
												WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.insert("", 13 * 49), Base64.insert("", 6 + 29), contentPathDecoded, dvrStreamVersion));
												break request;
											}
												
											frags = ((DvrPlayerAdapterSmoothStreaming)dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, tmpDvrStreamStore, fragType, dvrTimecode);			
										}
									}
									else
										break request;
								}
								else if (isLive)
								{
									boolean isLivePlaylistContent = (appInstance.getMediaReaderContentType(smilStreamNameParts.streamExt) == 2);
									MediaStreamMap mediaStreams = appInstance.getStreams();
									// The key frame alignment tolerance is passed to every live
									// video lookup. The call needs the Smooth Streaming context
									// subtype. After the lookup, the fragment id and its result
									// are logged on the session.
									int keyFrameAlignmentTolerance = ssAppContext.getKeyFrameAlignmentTolerance();
										
									if (isLivePlaylistContent)
									{				
										smoothStreamingLivePlaylist = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
										if (smoothStreamingLivePlaylist == null)
											break request;
											
										// The live playlist mapping mirrors the DVR one: audio
										// from entry 0, video by bitrate key with a fallback to
										// entry 0.
										if (fragId.getFragmentType() == 8)
										{
											SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(0);
											HTTPStreamerStreamNameParts smilStreamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, entry.getStreamName());					
											if (smilStreamNameParts2.resolvedName == null)
												break request;
												
											ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(smilStreamNameParts2.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
												break request;
												
											// The fragment's info flag is passed through to the
											// packetizer with the start timecode; a null return
											// means the fragment isn't packetized yet.
											frags = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragId.getStartTimecode(), fragId.isInfo());
												
										}
										else if (fragId.getFragmentType() == 9)
										{
											SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(fragId.getBitrate() + "");
											if (entry == null)
												entry = smoothStreamingLivePlaylist.get(0);
												
											HTTPStreamerStreamNameParts smilStreamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, entry.getStreamName());					
											if (smilStreamNameParts2.resolvedName == null)
												break request;
												
											ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(smilStreamNameParts2.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
												break request;
											 
											frags = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragId.getStartTimecode(), fragId.isInfo(), keyFrameAlignmentTolerance);
					                  
											// Fall back to the first playlist entry
											if(frags == null && entry.getIndex() > 0)
											{
												entry = smoothStreamingLivePlaylist.get(0);
                              
												smilStreamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, entry.getStreamName());					
												if (smilStreamNameParts2.resolvedName == null)
													break request;
                              
												liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(smilStreamNameParts2.resolvedName, super.liveStreamPacketizer, false);
												if (liveStreamPacketizer == null)
													break request;
                              
												frags = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragId.getStartTimecode(), fragId.isInfo(), keyFrameAlignmentTolerance);
                              
											}
										}
									}
									else
									{
										// get the fragment
										ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(smilStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
										// A single live stream is served by fragment type; any
										// type other than 8 or 9 leaves frags null, which suspends
										// the request.
										if (liveStreamPacketizer == null)
										{
											WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(43 * 37, "") + contentPathDecoded + FileChunk.getChars(17 - 7, "") + super.liveStreamPacketizer);
											break request;
										}		
										else if (fragId.getFragmentType() == 9)
											frags = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragId.getStartTimecode(), fragId.isInfo(), keyFrameAlignmentTolerance);
										else if (fragId.getFragmentType() == 8)
											frags = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragId.getStartTimecode(), fragId.isInfo());
															
									}
										
									((HTTPStreamerSessionSmoothStreamer)httpSession).logLiveFragment(fragId, frags);
								}
								else
								{
									// On demand, the session's index is loaded with the play start
									// and duration, then asked for the fragment by type, bitrate,
									// chunk id and info flag; the attempt is logged on the
									// session.
									HTTPStreamerSessionSmoothStreamer ssHTTPSession = (HTTPStreamerSessionSmoothStreamer)httpSession;
										
									// pull the index
									IHTTPStreamerSmoothStreamerIndex ismIndex = ssHTTPSession.getIndex(httpSession, appContext, smilStreamNameParts.streamExt, smilStreamNameParts.resolvedName, playStart, playDuration);
									if (ismIndex == null)
										break request;
										
									// pull out the requested fragment
									frags = ismIndex.getFragment(fragId.getFragmentType(), fragId.getBitrate(), fragId.getChunkId(), fragId.isInfo());
									ssHTTPSession.logVODFragment(fragId, frags);		
								}
									
								// Suspend the request until the content is available
								if (frags == null)
								{
									// No fragment yet: the request is parked, and service reruns
									// it on each type 3 pass until it succeeds or requestTimeout
									// passes. The play start is logged once per session, checked
									// before headers are set.
									if (doDebug)
										System.out.println(Base64.insert("", 99 + 43) + contentPathDecoded + "");
									requestSuspended = true;
									break request;
								}
	
						        
								// Log the play starting		
								if (!httpSession.checkAndSetPlayLogged())
									WMSLoggerFactory.getLogger(CLASS).info(null, httpSession.getStream(), Base64.insert("", 37 * 21), "", 200, httpSession.getStreamName());
									
								// Set the headers
								if (httpSession != null)
								{
									httpSession.addUserHTTPHeaders(httpResponse);
								}
									
								httpResponse.setHeader(Base64.insert("", 9 * 45), "");
								httpResponse.setHeader(Base64.insert("", 1516 / 243), "");
								httpResponse.setHeader(Base64.insert("", 58 - 54), "");
								httpResponse.setHeader(FileChunk.getChars(447 / 138, ""), getHTTPDate());
		
								// When the output stream supports direct byte array writes, each
								// fragment buffer is handed over through that interface; otherwise
								// it is copied with a plain write.
								OutputStream contentBodyOutputStream = httpResponse.getOutputStream();
		
								IFasterByteArrayWriteReference contentByteRefOut = null;
								if(contentBodyOutputStream instanceof IFasterByteArrayWriteReference)
									contentByteRefOut = (IFasterByteArrayWriteReference)contentBodyOutputStream;
									
								int contentLength = 0;

								// Fragments are written in list order, with each buffer's offset
								// and length, so a fragment split over several buffers arrives
								// contiguous.
								for (IPacketFragment frag : (List<IPacketFragment>)(List)frags.getFragments())
								{
									if(contentByteRefOut != null)
										contentByteRefOut.write(frag.getBuffer(), frag.getOffset(), frag.getLen(), true);
									else
										contentBodyOutputStream.write(frag.getBuffer(), frag.getOffset(), frag.getLen());
									// contentLength sums the body bytes only. It is counted on the
									// media stream's I/O counter when the session has a stream,
									// and again, plus header size, on the session counter.
									contentLength += frag.getLen();
								}
									
								// Log the bytes sent
								if (httpSession != null)
								{
									IMediaStream stream = httpSession.getStream();
									if (stream != null)
										stream.getMediaIOPerformance().incrementMessagesOut(contentLength, 1);

									httpSession.getIOPerformanceCounter().incrementMessagesOut(contentLength + httpResponse.getHeaderSize(), 1);
								}
									
								if (doDebug)
									System.out.println(Base64.insert("", 93 - 85) + contentPathDecoded + FileChunk.getChars(45 + 44, "") + contentLength);
									
								doClientClose = false;
	                	
								// After a successful write, the debug record is removed using the
								// same timecode key it was stored under.
								if (debugSessions != null)
								{
									synchronized(debugSessions)
									{
										if (debugRequest != null)
											debugSession.requests.remove(fragId.getStartTimecode() + "");
									}
								}
							}
						}
					}	
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", 49 - 21) + e.toString());
			e.printStackTrace();
		}

		// Same tail as the manifest handler: a suspended request is parked for retry, anything
		// else unanswered gets 404.
		if (doClientClose)
		{
			if (requestSuspended)
				rtmpSessionInfo.setPendingRequest( ((HTTPStreamerRequest)httpRequest).getRTMPRequest() );
			else
				httpResponse.setResponseCode(404);
		}
	}
	
	/**
	 * Serves data track fragments. It follows the same parsing, debug tracking, session lookup or
	 * creation and validation steps as onISMVData, but serves only live, non-DVR streams, taking
	 * the bytes from the packetizer's data packet. Any other mode writes nothing and ends with
	 * 404, and a packet that isn't available yet suspends the request.
	 */
	public void onISMDData(long curTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean doClientClose = true;
		boolean requestSuspended = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 729 / 238));
		
		try
		{
			String contentPath = httpRequest.getHeader(FileChunk.getChars(66 + 123, ""));
			if(contentPath != null)
			{
				String contentPathDecoded = HTTPStreamerUtils.urlDecode(contentPath);
				SmoothStreamingURL smPath = new SmoothStreamingURL(contentPathDecoded, true);			
				
				String appName = smPath.getAppName();
				String appInstanceName = smPath.getAppInstanceName();
				String streamName = smPath.getStreamName();
				String query = smPath.getQueryStr();
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(query);
				
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 57 * 61) + contentPathDecoded + FileChunk.getChars(53 - -13, "") + appName + "" + appInstanceName);
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer ssAppContext = (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer)appContext : null;
					
					// Get the application instance and update the thread context
					IApplicationInstance appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
			
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(queryMap);
					
					String dvrAppInstance = determineDvrId(isDvr, isRepeater);
	
					// get out the media stream name and streaming format
					SmoothStreamerFragmentId fragId = SmoothStreamerFragmentId.parseURL(contentPathDecoded);
					if(fragId == null)
						WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(-43 - -4, "") + contentPathDecoded + "");
					else
					{
						DebugSession debugSession = null;
						DebugRequest debugRequest = null;
						
						if (debugSessions != null)
						{
							synchronized(debugSessions)
							{
								debugSession = debugSessions.get(fragId.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = fragId.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}
								
								debugRequest = debugSession.requests.get(fragId.getChunkId() + "");
								if (debugRequest == null)
								{
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = fragId.getFragmentType();
									debugRequest.timecodeKey = fragId.getStartTimecode() + "";
									debugSession.requests.put(debugRequest.timecodeKey, debugRequest);
								}
							}
						}
						
						String sessionId = fragId.getSessionId();
		
			
						// Get the session when available
						HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
						IHTTPStreamerSession httpSession = null;
						boolean createdSession = false;
						
						// As with media fragments, the session is the one named in the fragment
						// URL, created under that id when it isn't registered.
						if (sessionId != null)
						{	
							httpSession = httpStreamerContext.getSessions().getSession(sessionId);
							if (httpSession == null && fragId != null)
							{
								httpSession = createSession(httpRequest, appInstance, sessionId, streamDomainStr);
								createdSession = true;
							}
						}
	
						HTTPStreamerStreamNameParts smilStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isRepeater, streamName);
						if (smilStreamNameParts.resolvedName != null)
						{
							if (createdSession)
							{
								httpSession.setStreamExt(smilStreamNameParts.streamExt);
								httpSession.setStreamName(smilStreamNameParts.resolvedName);
		        							
								if (isDvr)
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrAppInstance));
							}
	        						
							boolean activeSession = false;
	
							if (httpSession != null)
							{
								if (!httpSession.isValidated())
									markSessionValid(appInstance, smilStreamNameParts.resolvedName, smilStreamNameParts.streamExt, query, Base64.insert("", -66 - 6), httpSession, httpRequest.getRemoteAddr());
	    
								// update the access time
								httpSession.touch(curTime);				
	
								activeSession = httpSession.isActive();
								httpSession.getSessionType();
								rtmpSessionInfo.addHTTPSession(httpSession);
							}
	    							
							// Check if the session expired
							if (activeSession)
							{
								if (createdSession)
									notifySessionCreate(httpSession, appInstance);
	    								
								if (!httpSession.isAcceptSession())
								{
									httpResponse.setResponseCode(403);
									doClientClose = false;
									return;
								}
								else if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", -46 - -11) + contentPathDecoded + FileChunk.getChars(48 + 123, "") + httpSession.getSessionId() + Base64.insert("", 37 - -31) + httpSession.getRedirectSessionURL() );
									httpSession.doSessionRedirect(httpResponse);
									doClientClose = false;
									return;
								}
	    								
								if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
								{
									httpResponse.setResponseCode(403);
									doClientClose = false;
									return;
								}
		    							
								// Data fragments are only served for live streams
								if (!isDvr && isLive)
								{
									// The packetizer is found by the resolved stream name; a
									// missing packetizer is logged and the request ends with 404.
									ILiveStreamPacketizer liveStreamPacketizer = appInstance.getStreams().getLiveStreamPacketizer(smilStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
										WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(4 - -31, "") + contentPathDecoded + FileChunk.getChars(-53 - 26, "") + super.liveStreamPacketizer);
									else
									{
										// The packetizer is asked for the data packet at the
										// fragment's start timecode, honouring the info flag; null
										// means the data isn't there yet.
										byte[] data = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getDataPacket(fragId.getStartTimecode(), fragId.isInfo());
										
										if (data == null)
										{
											if (doDebug)
												System.out.println(Base64.insert("", 63 - 32) + contentPathDecoded + "");
											// Parking the request lets service retry it until the
											// data packet appears or requestTimeout passes.
											requestSuspended = true;
										}
										else
										{
											// Log the play starting		
											if (!httpSession.checkAndSetPlayLogged())
												WMSLoggerFactory.getLogger(CLASS).info(null, httpSession.getStream(), FileChunk.getChars(41 * 3, ""), "", 200, httpSession.getStreamName());
											
											if (httpSession != null)
											{
												httpSession.addUserHTTPHeaders(httpResponse);
											}
			        		
											// Log the play starting		
											if (!httpSession.checkAndSetPlayLogged())
												WMSLoggerFactory.getLogger(CLASS).info(null, httpSession.getStream(), FileChunk.getChars(29 * 7, ""), "", 200, httpSession.getStreamName());
									
											if (httpSession != null)
											{
												httpSession.addUserHTTPHeaders(httpResponse);
											}
		
											// Set the headers
											httpResponse.setHeader(FileChunk.getChars(24 + 66, ""), "");
											httpResponse.setHeader(Base64.insert("", 609 / 157), "");
											httpResponse.setHeader(FileChunk.getChars(21 * 51, ""), "");
											httpResponse.setHeader(FileChunk.getChars(3 * 49, ""), getHTTPDate());
		
											// The data packet is written as a single byte array
											// after the headers; doClientClose is cleared so the
											// tail leaves the response alone.
											httpResponse.getOutputStream().write(data);
											doClientClose = false;
									
											if (doDebug)
												System.out.println(FileChunk.getChars(110 - 15, "") + contentPathDecoded + FileChunk.getChars(35 * 41, "") + data.length);
							
											doClientClose = false;
							
											if (debugSessions != null)
											{
												synchronized(debugSessions)
												{
													if (debugRequest != null)
														debugSession.requests.remove(fragId.getStartTimecode() + "");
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
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(652 / 156, "") + e.toString());
			e.printStackTrace();
		}

		// A suspended request is parked on the connection; anything not written, including a
		// non-live or DVR request, becomes 404.
		if (doClientClose)
		{
			if (requestSuspended)
				rtmpSessionInfo.setPendingRequest( ((HTTPStreamerRequest)httpRequest).getRTMPRequest() );
			else
				httpResponse.setResponseCode(404);
		}
	}
	
	/**
	 * Returns the first chunk index stored in the session's DVR info, which the fragment handler
	 * adds to chunk ids from URLs. It returns 0 when there is no session or no DVR info, leaving
	 * chunk ids unchanged.
	 */
	private final long getDvrFirstChunkIndex(IHTTPStreamerSession httpSession)
	{
		long firstChunkIndex = 0;
        	
		if (httpSession != null)
		{
			DvrSessionInfo sessionInfo = httpSession.getDvrSessionInfo();
			if (sessionInfo != null)
				firstChunkIndex = sessionInfo.getFirstChunkIndex();
		}
        	
		return firstChunkIndex;
	}
}
