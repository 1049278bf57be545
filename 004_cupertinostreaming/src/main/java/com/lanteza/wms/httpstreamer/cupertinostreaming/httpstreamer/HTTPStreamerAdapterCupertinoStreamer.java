/*
 * Serves HTTP playlist, encryption-key and media-chunk requests for live, DVR and file-based
 * streams; each request arrives as an RTMP request message on an Apache MINA session. service
 * receives every message. It sends ordinary messages to serviceMsg, which picks a handler from a
 * byte-range header or the path suffix. For type 3 messages it instead re-runs a parked request or
 * closes idle TCP sessions. Each handler parses the URL into a RequestInfo, finds or creates an
 * HTTP streamer session keyed by a session id in the query string, validates it, and writes
 * headers and bytes to the response. A handler that finds its stream not ready sets a pending
 * flag, and the RTMP request is parked on the RtmpSessionInfo so later type 3 messages re-run it
 * until requestTimeout runs out.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Holds settings read once in init and shared by every handler call. Each handler keeps its
 * per-request state in a local RequestInfo, so concurrent requests share only these fields and the
 * inherited packetizer, repeater and DVR adapter references.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase
{
    private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;
        
	/**
	 * Set by init when the class logger has debug enabled. It gates the extra request, routing and
	 * byte-count log lines in the handlers.
	 */
	protected boolean debugLog = false;
	/**
	 * Milliseconds a parked request may keep waiting. service compares it with the age of the
	 * pending RTMP request and answers 404 once the age is larger. For example, a request created
	 * 9000 ms ago against 8000 gets 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which service closes a session marked close-on-idle, counted only
	 * while nothing is queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Milliseconds of idle time, or of an unchanged queued-write count, after which service closes
	 * a session. It applies to sessions not marked close-on-idle, and to stalled writes on any
	 * session.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Content types for responses. Playlists and availability replies use the playlist type. Media
	 * chunks choose video, MP3 or AAC by the chunk's stream mode, and key replies use the key
	 * type. init may replace each default with a property value.
	 */
	protected String playlistMimeType = Base64.insert("", 105 + 94);
	protected String videoMimeType = FileChunk.getChars(36 - -52, "");
	protected String audioAACMimeType = Base64.insert("", 780 / 127);
	protected String audioMP3MimeType = Base64.insert("", 45 * 25);
	protected String keyMimeType = Base64.insert("", 30 - -26);
	
	/**
	 * Query parameter names. The audio-only name selects audio renditions and is written into
	 * generated playlists. The start and duration names override the session's play window with
	 * whole numbers.
	 */
	protected String audioOnlyQueryParameter = FileChunk.getChars(-46 - -49, "");
	protected String playStartQueryParameter = Base64.insert("", 96 + 51);
	protected String playDurationQueryParameter = Base64.insert("", -27 - -53);
	
	
	/**
	 * Scratch state for one request, filled by parse. The handled and pending flags drive the
	 * shared tail of each handler: an unhandled request is either parked for a retry from service
	 * or answered with 404.
	 */
	class RequestInfo
	{
		boolean handled = false;
		boolean pending = false;

		RtmpSessionInfo sessionInfo = null;
		String requestUri = null;
		
		CupertinoStreamingURL streamingUrl = null;
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String queryStr = null;
		long bitrate = 0;
		Map<String, String> queryParams = null;
		boolean audioOnly = false;
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		String playlistHostDomain = null;
		String playlistBaseUrl = null;
		
		IApplicationInstance appInstance = null;
		
		/**
		 * Returns true only when the URI header is present and an application context exists for
		 * the app and instance named in the URL. On false the caller breaks out without setting
		 * handled or pending, so the request ends as 404.
		 */
		final boolean parse(IHTTPRequest req, String prefix)
		{
			boolean ok = false;

			// The URI is read from a request header, not from the message path. It is URL-decoded
			// before CupertinoStreamingURL splits it into app, instance, stream, query string and
			// bitrate.
			requestUri = req.getHeader(Base64.insert("", 46 - 30));
			if (requestUri != null)
			{
				requestUri = HTTPStreamerUtils.urlDecode(requestUri);

				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(120 - 54, "") + prefix + Base64.insert("", 784 / 127) + requestUri);

				streamingUrl = new CupertinoStreamingURL(requestUri, true);
		        appName = streamingUrl.getAppName();
				appInstanceName = streamingUrl.getAppInstanceName();
				streamName = streamingUrl.getStreamName();
				queryStr = streamingUrl.getQueryStr();
				bitrate = streamingUrl.getBitrate();
				queryParams = HTTPUtils.splitQueryStr(queryStr);
				queryParams.containsKey(audioOnlyQueryParameter);
				// Audio-only is turned on by the mere presence of the parameter name in the query
				// map; its value is never read.
				audioOnly = queryParams.containsKey(audioOnlyQueryParameter);
				
                appContext = (HTTPStreamerApplicationContextCupertinoStreamer)getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext == null)
				{
	                WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 5 * 47) + prefix + Base64.insert("", 15 * 41) + requestUri + FileChunk.getChars(7 * 19, "") + appName + "" + appInstanceName);
				}
				else
				{
					// Base URL precedence: a configured host domain wins, then the value of a
					// request header. Either one is prefixed with the context's protocol. With
					// neither, the base URL is the empty string, so the base-URL placeholders in
					// playlists become empty.
					playlistHostDomain = appContext.getPlaylistHostDomain();
					playlistBaseUrl = req.getHeader(Base64.insert("", 365 / 115));
					if (playlistHostDomain != null)
						playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistHostDomain;
					else if (playlistBaseUrl != null)
                		playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistBaseUrl;
					else
						playlistBaseUrl = "";
					
					// ok becomes true only here, after appInstance is set. Callers that get true
					// can therefore use appInstance and appContext without null checks.
					appInstance = appContext.getAppInstance();
					ok = true;
				}
			}

			return ok;
		}
		
	}
	
	
	@Override
	public void init()
	{
		super.init();
		// Every DVR branch in the handlers casts dvrPlayerAdapter to DvrPlayerAdapterCupertino, so
		// the object created here must stay of that class.
		dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

		// Each lookup falls back to the field's current value. A missing property therefore keeps
		// the default assigned at declaration, and calling init again keeps earlier overrides.
		playlistMimeType = getProperties().getPropertyStr(FileChunk.getChars(841 / 161, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.insert("", 326 / 87), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.insert("", 1088 / 169), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(FileChunk.getChars(9 * 3, ""), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(FileChunk.getChars(6 - -2, ""), keyMimeType);
		
		requestTimeout = getProperties().getPropertyInt(FileChunk.getChars(30 + 56, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.insert("", 31 * 51), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.getChars(-44 - 10, ""), tcpKeepAliveTimeout);

		audioOnlyQueryParameter = getProperties().getPropertyStr(Base64.insert("", 107 + 18), audioOnlyQueryParameter);		
		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.getChars(114 - 111, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.getChars(265 / 39, ""), playDurationQueryParameter);

		// debugLog is only ever switched on here and never off. It follows the logger level at
		// init time, not later level changes.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}
	
	/**
	 * Reads one property with a default of 10000, then a second property whose default is that
	 * result, so the second wins whenever it is set. With neither set the result is 10000. With
	 * only the first set to 6000 it is 6000. With the second set to 2000 it is 2000 either way.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance) {
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int chunkDuration = props.getPropertyInt(Base64.insert("", 11 * 39), 10000);
		return props.getPropertyInt(Base64.insert("", 57 * 35), chunkDuration);
	}
	
	@Override
	public boolean canHandle(String requestStr)
	{
        int questionMarkPos = requestStr.indexOf("");
        if (questionMarkPos >= 0)
        	requestStr = requestStr.substring(0, questionMarkPos);

		// Acceptance is left to the base adapter. The path and the boolean result are only logged
		// when debugLog is on.
		boolean handled = super.canHandle(requestStr);
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).debug(FileChunk.getChars(13 + 80, "") + requestStr + Base64.insert("", 1110 / 224) + handled);
		return handled;
	}
	
	
	/**
	 * Entry point for every message on the MINA session. A type 3 message brings no new request
	 * here: it re-runs a parked request if there is one, and otherwise does idle housekeeping.
	 * Every other type goes straight to serviceMsg with the same timestamp.
	 */
	public void service(IoSession session, RtmpRequestMessage req, RtmpResponseMessage res)
	{
		long curTime = System.currentTimeMillis();

		if (req.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", -13 - -61));
			// The pending request is cleared before it is re-run, so the handler can park it again
			// with setPendingRequest if its stream is still not ready. isPendingRequest afterwards
			// shows whether that happened.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();

			if (pendingRequest != null)
			{
				serviceMsg(curTime, session, pendingRequest, res);

				// A request parked again is dropped with 404 once its age since creation exceeds
				// requestTimeout. Without this check, a stream that never appears would keep the
				// request parked on every type 3 message.
				if (sessionInfo.isPendingRequest())
				{
					if (curTime - pendingRequest.getCreateTime() > requestTimeout)
					{
		                WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 122 - 35) + requestTimeout);
						sessionInfo.getAndClearPendingRequest();
						res.setResponseCode(404);
					}
				}
			}
			else
			{
				
				// Idle housekeeping. tcpIdleTime is measured from the session's last I/O time, and
				// scheduledWriteBytes is what MINA still has queued for writing on the session.
				long tcpIdleTime = curTime - session.getLastIoTime();
				long scheduledWriteBytes = session.getScheduledWriteBytes();
				boolean sessionFreed = false;
				if (scheduledWriteBytes <= 0)
				{
					// With nothing queued, the stall tracker resets to -1. A close-on-idle session
					// closes after tcpTimeToLive, any other after tcpKeepAliveTimeout. With the
					// defaults, 600 ms idle closes only a close-on-idle session, while 6000 ms
					// closes both kinds.
					sessionInfo.setLastBytesToWriteBytes(-1);
					if (sessionInfo.isCloseOnIdle())
					{
						if (tcpIdleTime >= tcpTimeToLive)
						{
							session.close();
						}					
					}
					else
					{
						if (tcpIdleTime >= tcpKeepAliveTimeout)
						{
							session.close();
							sessionFreed = true;
						}					
					}
				}
				else
				{
					// With bytes still queued, a first or changed count restarts the stall timer.
					// The same count held longer than tcpKeepAliveTimeout means the writes are not
					// draining, and the session is closed. For example, 4096 bytes seen at t=0 and
					// still 4096 at t=5001 closes it.
					long lastBytesToWrite = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWrite == -1 || lastBytesToWrite != scheduledWriteBytes)
					{
						sessionInfo.setLastBytesToWriteBytes(scheduledWriteBytes);
						sessionInfo.setLastBytesToWriteTimecode(curTime);					
					}
					else if (curTime - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
					{
						session.close();
						sessionFreed = true;
					}					
				}
				
				// Sessions left open keep their HTTP streamer sessions alive by touching each with
				// the current time. This runs even when no request is being served.
				if (!sessionFreed)
				{
					Set<IHTTPStreamerSession> hsSet = (Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession();

					for (IHTTPStreamerSession session2 : hsSet)
						session2.touch(curTime);				
				}
			}
		}
		else
		{
			serviceMsg(curTime, session, req, res);
		}
	}

	
	/**
	 * Wraps the RTMP request and response in HTTP streamer objects, resets close-on-idle, and
	 * routes the request. A byte-range header match takes priority. After that, fixed path
	 * suffixes pick the playlist, key or media handler, and a path matching none calls no handler.
	 * Exceptions are logged and swallowed, so the response keeps whatever state it had when one
	 * was thrown.
	 */
	public void serviceMsg(long curTime, IoSession session, RtmpRequestMessage req, RtmpResponseMessage res)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 65 - 12));

			String requestStr = req.getPath();

			if (debugLog)
	            WMSLoggerFactory.getLogger(logClass).debug(FileChunk.getChars(-27 - -36, "") + requestStr);

			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(req);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(res);

			IVHost vhost = req.getVHost();

			String httpByeRange = httpRequest.getHeader(Base64.insert("", 79 + 73));

			// A request header compared case-insensitively with a fixed value decides
			// close-on-idle. The flag is set on every request, so a later request without the
			// match clears it again.
			String httpConnectionType = httpRequest.getHeader(Base64.insert("", 839 / 124));
			boolean closeOnIdle = false;
			if (httpConnectionType != null && httpConnectionType.equalsIgnoreCase(FileChunk.getChars(96 - 72, "")))
				closeOnIdle = true;
			sessionInfo.setCloseOnIdle(closeOnIdle);

			// A non-empty byte-range header whose text after the separator equals a fixed value
			// turns the request into an availability check. It is then not served as a playlist,
			// key or media request.
			boolean checkAvailibilty=false;
			if (httpByeRange != null)
			{
				httpByeRange = httpByeRange.trim();
				
				if (httpByeRange.length() > 0)
				{
					int equalsPos = httpByeRange.indexOf("");
					if (equalsPos >= 0)
					{
						String strHttpRangeTail = httpByeRange.substring(equalsPos+1);
						if (strHttpRangeTail.equals(FileChunk.getChars(80 + 118, "")))
							checkAvailibilty = true;
					}
				}
			}

	        int questionMarkPos = requestStr.indexOf("");
	        if (questionMarkPos >= 0)
	        	requestStr = requestStr.substring(0, questionMarkPos);
			
			// route to the proper handler
			
			if (checkAvailibilty)
		        onCheckAvailibility(curTime, session, vhost, httpRequest, httpResponse);
			else if (requestStr.endsWith(Base64.insert("", 21 - 15)) || requestStr.endsWith(FileChunk.getChars(806 / 176, "")))
		        onPlaylist(curTime, session, vhost, httpRequest, httpResponse);
			else if (requestStr.endsWith(FileChunk.getChars(4 - 3, "")))
		        onEncKey(curTime, session, vhost, httpRequest, httpResponse);
			else if (requestStr.endsWith(FileChunk.getChars(59 * 19, "")) || requestStr.endsWith(Base64.insert("", 10 + 41)) || requestStr.endsWith(Base64.insert("", 44 + 125)))
		        onMediaFile(curTime, session, vhost, httpRequest, httpResponse);
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(29 * 35, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	
    /**
     * Answers whether a stream can be played by writing a short fixed body chosen by stream kind.
     * Like the other handlers it runs inside do/while(false), so any break jumps to the shared
     * tail. There, an unhandled request is parked when pending is set and otherwise answered with
     * 404.
     */
    public void onCheckAvailibility(long curTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
		RequestInfo info = new RequestInfo();
        info.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 96 + 81));
        
        try
        {
            do
            {
                // parse request url
                
                if (info.parse(httpRequest, FileChunk.getChars(37 * 53, "")) == false)
                	break;

                setThreadContext(info.appInstance);

                // isLive and isRepeater come from the application instance and isDvr from the
                // query parameters. The DVR id used for stream manager lookups depends on isDvr
                // and isRepeater.
                boolean isLive = isLive(info.appInstance);
                boolean isRepeater = isRepeater(info.appInstance);
                boolean isDvr = isDvr(info.queryParams);
                String dvrId = determineDvrId(isDvr, isRepeater);

                
                // determine stream name for incoming request
                
				HTTPStreamerStreamNameParts sp = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), info.appInstance, isRepeater, info.streamName);
				// A name that cannot be resolved ends in 404. No session is looked up in this
				// handler, so resolution and the file checks use a throwaway session built from
				// the request.
				if (sp.resolvedName == null)
					break;
				
				String checkStr = "";

				// Only the first matching branch runs: content type 2 checks that the file exists,
				// then come the DVR, live and plain-file cases. Each success stores a different
				// fixed body in checkStr.
				int contentType = info.appInstance.getMediaReaderContentType(sp.streamExt);
				if (contentType == 2)
				{
					if (HTTPStreamerSessionCupertino.doesFileExist(info.appContext, info.streamName, sp.streamExt, sp.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)) == true)
						checkStr = FileChunk.getChars(17 * 7, "");
					else
					{
						// file does not exist
						break;
					}
				}
				else if (isDvr == true)
				{
					// The repeater is started before the manager lookup. A repeater with no
					// manager yet marks the request pending instead of failing, so a retry from
					// service can find the stream later. A non-repeater logs and ends in 404.
					if (isRepeater == true)
						startDvrRepeat(info.appContext, sp.repeaterName);

					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, sp.resolvedName, isRepeater == false);
					if (dvrStreamManager == null)
					{
						if (isRepeater == true)
						{
							info.pending = true;	// wait for stream to come online, we'll eventually timeout on the session if we never see it
							break;
						}

			            WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(59 * 51, ""), FileChunk.getChars(-38 - 14, ""), info.requestUri, sp.resolvedName));
			            break;
					}
					else
						checkStr = Base64.insert("", 47 * 29);
				}
				else if (isLive == true)
				{
					MediaStreamMap mediaStreams = info.appInstance.getStreams();
					if (isRepeater == true)
						startLiveStreamRepeat(info.appContext, sp.repeaterName);
					// Same pattern for live streams: when no packetizer exists for the resolved
					// name, a repeater parks the request, while an origin logs a warning and
					// answers 404.
					ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(sp.resolvedName, super.liveStreamPacketizer, false);
					if (liveStreamPacketizer == null)
					{
						if (isRepeater == true)
						{
							info.pending = true;	// wait for stream to come online, we'll eventually timeout on the session if we never see it
							break;
						}
						
			            WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(8 - -42, "")+info.requestUri+FileChunk.getChars(876 / 137, "") + sp.resolvedName);
						break;
					}
					else
						checkStr = FileChunk.getChars(277 / 48, "");
				}
				else
				{
					if (HTTPStreamerSessionCupertino.doesFileExist(info.appContext, info.streamName, sp.streamExt, sp.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)) == true)
						checkStr = Base64.insert("", 870 / 235);
					else
					{
						// file does not exist
						break;
					}
				}

				// Availability replies reuse the playlist content type and cache control, plus a
				// date header. handled is set only after the body write returns, so an exception
				// while writing leaves the request to end in 404.
				httpResponse.setHeader(FileChunk.getChars(45 + 14, ""), playlistMimeType);      
                httpResponse.setHeader(Base64.insert("", 13 * 13), info.appContext.getCacheControlPlaylist());      
                httpResponse.setHeader(FileChunk.getChars(214 / 32, ""), getHTTPDate());             
                httpResponse.getOutputStream().write(checkStr.getBytes());
				info.handled = true;
            }
            while(false);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(12 - -42, "")+e.toString());
            e.printStackTrace();
        }
            
        if (info.handled == false)
        {
	        if (info.pending)
	            info.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
	        else
				httpResponse.setResponseCode(404);
        }
    }
    

    /**
     * Returns the given session unchanged when it is non-null. Otherwise it builds a new Cupertino
     * session that only carries the request details, for name resolution and file checks. Unlike
     * createSession, it does not call the base createSession or record a stream domain.
     */
    public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession session, IHTTPRequest httpRequest)
    {
    	IHTTPStreamerSession phantomSession = session;
    	
    	if (phantomSession == null)
    	{
    		phantomSession = new HTTPStreamerSessionCupertino();
    		
    		if (httpRequest != null)
				phantomSession.extractHTTPRequestInfo(httpRequest);
    	}
    	
		return phantomSession;
    }

    
    /**
     * Builds a Cupertino session from the request, records the host's stream domain string, and
     * hands the session to the base createSession with the requested id. onPlaylist then compares
     * the resulting id with the requested one to see whether that id was kept.
     */
    protected IHTTPStreamerSession createSession(IHTTPRequest httpRequest, IApplicationInstance appInstance, String sessionId, String streamDomainStr) {
		IHTTPStreamerSession newSession = new HTTPStreamerSessionCupertino();
		newSession.extractHTTPRequestInfo(httpRequest);
		newSession.addStreamDomainStr(streamDomainStr);
		createSession(newSession, appInstance, sessionId);
		return newSession;
    }
    
    
    /**
     * Serves both the top-level multi-bitrate playlist and per-rendition chunk lists from the same
     * URL form. It finds or creates the session, gathers DVR data for new sessions, checks that
     * repeater streams exist, validates the session, then builds one of three outputs and fills in
     * placeholders. Any step that finds data not ready sets pending, so service re-runs the
     * request later.
     */
    public void onPlaylist(long curTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
		RequestInfo info = new RequestInfo();
        info.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", -29 - 51));
            
        try
        {
            do
            {
                // parse request url
                
                if (info.parse(httpRequest, Base64.insert("", 683 / 151)) == false)
                	break;

                setThreadContext(info.appInstance);

                String hostDomain = getStreamDomainStr(info.appInstance, info.streamName);				
                // The session id comes from the query string. With no id, or an id the HTTP
                // streamer context does not know, a new session is created through createSession.
                String sessionId = parseSessionId(info.queryStr);
                
                HTTPStreamerContext httpContext = vhost.getHTTPStreamerContext();
                IHTTPStreamerSession hsSession = null;
                boolean bNewSessionCreated = false;
                
                if (sessionId != null)
                	hsSession = httpContext.getSessions().getSession(sessionId);

                boolean bBitrateChangeRequest = false;
                
                if (hsSession == null)
                {
                	bNewSessionCreated = true;
            		hsSession = createSession(httpRequest, info.appInstance, sessionId, hostDomain);
            		
                	// bBitrateChangeRequest is true when a new session did not keep the requested
                	// id, for example a first request with no id. Such a request gets the
                	// generated multi-bitrate playlist. A request with a known id, or whose id was
                	// kept, gets a chunk list.
                	if (sessionId != null && sessionId.equals(hsSession.getSessionId()))
                		bBitrateChangeRequest = false;
                	else
                		bBitrateChangeRequest = true;
                }

                boolean isLive = isLive(info.appInstance);
                boolean isRepeater = isRepeater(info.appInstance);
                boolean isDvr = isDvr(info.queryParams);
                String dvrId = determineDvrId(isDvr, isRepeater);

                DvrPlaylistRequest dvrPlaylistRequest = null;
                IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;

                // get updated stream name
                
                IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(hsSession, httpRequest);
				HTTPStreamerStreamNameParts sp = resolveStreamName(phantomSession, info.appInstance, isRepeater, info.streamName);
				if (sp.resolvedName == null)
					break;
				
				if (hsSession == null)
				{
	                WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(11 * 51, "")+info.requestUri+Base64.insert("", 46 - 34)+info.appName+""+info.appInstanceName);
				}
				else
				{
					// start dvr repeaters for the streams of a new session
					
		            if (bNewSessionCreated && isDvr && isRepeater)
		            {
						// Only a new DVR session on a repeater starts repeaters here. With content
						// type 2, one repeater is started for every stream the index lists, and a
						// name that fails to resolve stops that loop. That break leaves only the
						// for loop, not the request.
						int contentType = info.appInstance.getMediaReaderContentType(sp.streamExt);
						if (contentType == 2)
						{
							HTTPStreamerSessionCupertino hsCupertinoSession = (HTTPStreamerSessionCupertino)hsSession;
							IHTTPStreamerCupertinoIndex index = hsCupertinoSession.getIndex(info.appContext, hsSession, info.streamName, sp.streamExt, sp.resolvedName, 0, 0);
							if (index != null)
							{
								List<String> streamNameList = index.getStreamNames();
								for(int i=0; i<streamNameList.size(); i++)
								{
									String streamName = streamNameList.get(i);
									
									HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), info.appInstance, isRepeater, streamName);
									if (streamParts.resolvedName == null)
										break;

									if (isRepeater == true)
										startDvrRepeat(info.appContext, streamParts.repeaterName);
								}
							}
						}
						else
						{
							if (sp.resolvedName == null)
								break;

							if (isRepeater == true)
								startDvrRepeat(info.appContext, sp.repeaterName);
						}
		            }

		            
		            // determine what information we need to construct the playlist
					
					if (isDvr == true)
					{
						// A new DVR session builds its playlist request and, for content type 2, a
						// multi-bitrate alignment. An existing session reuses both from its
						// DvrSessionInfo, where they are saved further down for new sessions.
						if (bNewSessionCreated == true)
						{
							int contentType = info.appInstance.getMediaReaderContentType(sp.streamExt);
							if (contentType == 2)
							{
								HTTPStreamerSessionCupertino hsCupertinoSession = (HTTPStreamerSessionCupertino)hsSession;
								IHTTPStreamerCupertinoIndex index = hsCupertinoSession.getIndex(info.appContext, hsSession, info.streamName, sp.streamExt, sp.resolvedName, 0, 0);
								List<IDvrStreamStore> dvrStoreList = new ArrayList<IDvrStreamStore>();
								List<Long> bitrateList = new ArrayList<Long>();
								
								if (index != null)
								{
									List<Long> bitrateList2 = index.getStreamBitrates();
									List<String> streamNameList = index.getStreamNames();
									
									// Stream names and bitrates from the index are read by
									// position, so the two lists must match in length and order. A
									// stream whose manager or store is missing marks pending on a
									// repeater and is only logged otherwise. The remaining streams
									// still go into the lists.
									for(int i=0; i<streamNameList.size(); i++)
									{
										String streamName = streamNameList.get(i);
										long bitrate = bitrateList2.get(i);
										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamName, true);
										if (dvrStreamManager == null)
										{
											if (isRepeater == true)
											{
												info.pending = true;	// wait for stream to come online, we'll eventually timeout on the session if we never see it
											}
								            else
								            	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(440 / 94, ""), FileChunk.getChars(39 * 49, ""), info.requestUri, streamName));
										}
										else
										{
											String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, hsSession, streamName);
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
											if (dvrStreamStore == null)
											{
												if (isRepeater == true)
												{
													info.pending = true;	// wait for stream to come online, we'll eventually timeout on the session if we never see it
												}
									            else
									            	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 33 - -42), FileChunk.getChars(25 * 45, ""), info.requestUri, streamVersion));
											}
											else
											{
												dvrStoreList.add(dvrStreamStore);
												bitrateList.add(bitrate);
											}
										}
									}
									
									// The playlist request is built from the collected stores. The
									// alignment is built from the parallel bitrate and store
									// lists. When no store was found, both stay null.
									if (dvrStoreList.isEmpty() == false)
									{
										if (dvrPlaylistRequest == null)
											dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, dvrStoreList, info.queryParams);
										if (dvrPlaylistAlignment == null)
											dvrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(info.appContext, bitrateList, dvrStoreList);
									}
								}
							}
							else
							{
								// Without content type 2, a single store is looked up by the
								// resolved name. A missing manager or store marks pending and
								// stops on a repeater; elsewhere it is logged and ends in 404.
								IDvrStreamStore dvrStreamStoreExt = null;
								String streamVersion = sp.resolvedName;
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamVersion, true);
								if (dvrStreamManager == null)
								{
									if (isRepeater == true)
									{
										info.pending = true;	// wait for stream to come online, we'll eventually timeout on the session if we never see it
										break;
									}
									
						            WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-62 - -2, ""), FileChunk.getChars(95 + 82, ""), info.requestUri, streamVersion));
	    							break;
								}
								else
								{
									streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, hsSession, streamVersion);
									dvrStreamStoreExt = dvrStreamManager.getStreamStore(streamVersion);
									if (dvrStreamStoreExt == null)
									{
										if (isRepeater == true)
										{
											info.pending = true;	// wait for stream to come online, we'll eventually timeout on the session if we never see it
											break;
										}
						            	
							            WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(856 / 190, ""), Base64.insert("", -42 - 13), info.requestUri, streamVersion));
	    								break;
									}
									else if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, dvrStreamStoreExt, info.queryParams);
								}
							}
						}
						else
						{
							if (hsSession != null)
							{
								// A session without DvrSessionInfo leaves both the playlist
								// request and the alignment null for the rest of this request.
								DvrSessionInfo sessionInfo = hsSession.getDvrSessionInfo();
								if (sessionInfo != null)
								{
									dvrPlaylistRequest = sessionInfo.getPlaylistRequest();
									dvrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(hsSession);
								}
							}
						}

						// Pending set by any DVR lookup above stops the request here, before the
						// session is given its stream name or DVR info, so the retry starts from
						// the same state.
						if (info.pending)
							break;
					}
					
					if (bNewSessionCreated == true)
					{
						// Only a new session records its extension, resolved name and
						// DvrSessionInfo. The alignment is stored by id, and onMediaFile later
						// recovers it through getPlaylistAlignment on the session.
						hsSession.setStreamExt(sp.streamExt);
						hsSession.setStreamName(sp.resolvedName);
						
						if (isDvr == true)
						{
							String playlistAlignmentId = null;
							if (dvrPlaylistAlignment != null)
								playlistAlignmentId = dvrPlaylistAlignment.getId();
							hsSession.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrId, null, dvrPlaylistRequest, playlistAlignmentId));
						}
					}
		            // The session id goes into the query parameters, so every URL built from
		            // queryStr carries it; origQueryStr is the same map without DVR parameters.
		            // The session is also attached to the RTMP session info, so service keeps
		            // touching it while the connection is idle.
		            info.queryParams.put(Base64.insert("", 186 / 56), hsSession.getSessionId());
		            String queryStr = HTTPUtils.assembleQueryStr(info.queryParams);
		            String origQueryStr = HTTPUtils.assembleQueryStr(getQueryMapNoDvr(info.queryParams));		// original query string without DVR parameters
		            info.sessionInfo.addHTTPSession(hsSession);
                    
                    
					// determine if we can service request now or if it needs to stay pending until more data is added
					
					if (isDvr == true && isRepeater && info.appInstance.getMediaReaderContentType(sp.streamExt) != 2)
					{
						// Readiness gate for repeaters outside content type 2. A DVR stream must
						// already have a manager and a store, and a live stream a packetizer;
						// otherwise the request is parked. A store found here is not kept, because
						// the chunk-list path looks it up again.
						if (isRepeater == true)
							startDvrRepeat(info.appContext, sp.repeaterName);

						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, sp.resolvedName, false);
						if (dvrStreamManager == null)
						{
							if (isRepeater == true)
							{
								info.pending = true;	// wait for stream to come online, we'll eventually timeout on the session if we never see it
								break;
							}

				            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 1044 / 155), Base64.insert("", 1101 / 189), info.requestUri, sp.resolvedName));
		    				break;
						}
						else
						{
							String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, hsSession, sp.resolvedName);
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
							if (dvrStreamStore == null)
							{
								if (isRepeater == true)
								{
									info.pending = true;	// wait for stream to come online, we'll eventually timeout on the session if we never see it
									break;
								}
								
				            	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 89 + 99), FileChunk.getChars(37 * 39, ""), info.requestUri, streamVersion));
		    					break;
							}
						}
					}
					else if (isLive == true && isRepeater && info.appInstance.getMediaReaderContentType(sp.streamExt) != 2)
					{
						MediaStreamMap mediaStreams = info.appInstance.getStreams();
						if (isRepeater == true)
							startLiveStreamRepeat(info.appContext, sp.repeaterName);
						ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(sp.resolvedName, super.liveStreamPacketizer, false);
						if (liveStreamPacketizer == null)
						{
							if (isRepeater == true)
							{
								info.pending = true;	// wait for stream to come online, we'll eventually timeout on the session if we never see it
								break;
							}
							
				            WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(34 - -5, "")+info.requestUri+FileChunk.getChars(7 * 51, "") + sp.resolvedName);
    						break;
						}
					}
					
					if (hsSession != null)
					{
		            	// Validation runs once per session. It attaches the adapter's inherited
		            	// DVR or live packetizer, calls markSessionValid with the remote address,
		            	// and fixes the session type from isLive and isDvr. A session that is
		            	// already validated only gets touched.
		            	if (hsSession.isValidated() == false)
		            	{
		            		if (isDvr == true)
		            			hsSession.setLiveStreamingPacketizer(dvrPacketizer);
		            		else
		    					hsSession.setLiveStreamingPacketizer(liveStreamPacketizer);
		    				
							markSessionValid(info.appInstance, sp.resolvedName, sp.streamExt, info.queryStr, Base64.insert("", 48 - -51), hsSession, httpRequest.getRemoteAddr());
		    				hsSession.setSessionType(determineSessionType(isLive, isDvr));
		            	}
					    
		            	hsSession.touch(curTime);
					}
				    
					// A session that markSessionValid did not validate is refused with 403. Only
					// validated new sessions reach notifySessionCreate.
					if (hsSession.isValidated() == false)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 52 + 57)+info.requestUri+FileChunk.getChars(55 * 25, ""));
						httpResponse.setResponseCode(403);
						info.handled = true;
						break;								
					}

					if (bNewSessionCreated == true)
						notifySessionCreate(hsSession, info.appInstance);
					
					// The play window starts from the session's values. Query parameters override
					// them, and a value that does not parse as a long is ignored: 5000 sets
					// playStart to 5000, while abc keeps the session value.
					long playStart = (hsSession == null) ? 0 : hsSession.getPlayStart();
					long playDuration = (hsSession == null) ? -1 : hsSession.getPlayDuration();

					// override play start with query string param

					String queryParamPlayStart = info.queryParams.get(playStartQueryParameter);
					if (queryParamPlayStart != null)
					{
						try
						{
							playStart = Long.parseLong(queryParamPlayStart);
						}
						catch (Exception e)
						{}
					}

					String queryParamPlayDuration = info.queryParams.get(playDurationQueryParameter);
					if (queryParamPlayDuration != null)
					{
						try
						{
							playDuration = Long.parseLong(queryParamPlayDuration);
						}
						catch (Exception e)
						{}
					}

					// Refusals are checked in order. A session that is not accepted gets 403. A
					// redirect session answers with its redirect. A host outside the session's
					// stream domains gets 403, but only while domain protection is active.
					if (hsSession.isAcceptSession() == false)
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(17 * 9, "")+info.requestUri+FileChunk.getChars(1457 / 210, "")+hsSession.getSessionId()+"");
						httpResponse.setResponseCode(403);
						info.handled = true;
						break;
					}

					if (hsSession.isRedirectSession() == true)
					{
						WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(496 / 95, "")+info.requestUri+FileChunk.getChars(46 - 61, "")+hsSession.getSessionId()+Base64.insert("", 13 + 73)+hsSession.getRedirectSessionURL());
						hsSession.doSessionRedirect(httpResponse);
						info.handled = true;
						break;
					}
					
					if (hsSession.isValidStreamDomainStr(hostDomain) == false && info.appContext.isStreamDomainProtectionActive())
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(-49 - -20, "")+info.requestUri+Base64.insert("", 5 * 7)+hsSession.getSessionId()+Base64.insert("", 48 + 8)+hostDomain+FileChunk.getChars(-8 - -37, "")+hsSession.validStreamDomainToString());
						httpResponse.setResponseCode(403);
						info.handled = true;
						break;									
					}

	                
					// create response content
					
		            String outputStr = "";
		            boolean outstrReady = false;
		            // A positive bitrate in the URL means the client already chose a rendition.
		            // Without one, content type 2 is served from its index playlist, and other
		            // content gets the generated multi-bitrate playlist or a chunk list depending
		            // on bBitrateChangeRequest.
		            boolean requestHasQueryStrBandwidth = info.bitrate > 0;
		            
					HTTPStreamerSessionCupertino hsCupertinoSession = null;
					IHTTPStreamerCupertinoIndex cupertinoIndex = null;
					
	                // For content type 2, the session's index is loaded with the play window. Its
	                // raw stream names become valid domains for the session, and its streams are
	                // locked on the live or DVR repeater to match isRepeater and isDvr. A missing
	                // index ends in 404.
	                int contentType = info.appInstance.getMediaReaderContentType(sp.streamExt);
	                if (contentType == 2)
	                {
        				hsCupertinoSession = (HTTPStreamerSessionCupertino)hsSession;
        				cupertinoIndex = hsCupertinoSession.getIndex(info.appContext, hsSession, info.streamName, sp.streamExt, sp.resolvedName, playStart, playDuration);
						if (cupertinoIndex == null)
							break;

						if (hsSession != null)
						{
							hsSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());
							if (isRepeater && !isDvr)
								hsSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, info.appContext.getStreamTypeStr());
							else if (isDvr && isRepeater)
								hsSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, info.appContext.getStreamTypeStr());
						}
	                }

    	            // Three outputs are possible. With no URL bitrate and content type 2, the
    	            // index supplies the playlist. A bitrate-change request gets a generated
    	            // multi-bitrate playlist. Anything else gets the chunk list for one rendition.
    	            // In the first two cases the session's user query string is appended to both
    	            // query strings.
    	            if (requestHasQueryStrBandwidth == false && contentType == 2)
					{
    	            	// add the query parms from the session in

		                String userQueryStr = hsSession.getUserQueryStr();
		                if (userQueryStr != null)
		                {
		                	if (queryStr.length() > 0)
		                		queryStr += "";
		                	queryStr += userQueryStr;	
		                	origQueryStr += userQueryStr;	
		                }

						if (cupertinoIndex == null)
							break;
        				
        				// outstrReady marks text whose placeholders are substituted before
        				// sending. The generated multi-bitrate playlist leaves it false and is
        				// sent as built.
        				outputStr = cupertinoIndex.getPlaylistStr(info.audioOnly);
        				outstrReady = true;
					}
					else if (bBitrateChangeRequest == true)
					{
						// build the multi-bitrate playlist

		                String userQueryStr = hsSession.getUserQueryStr();
		                if (userQueryStr != null)
		                {
		                	if (queryStr.length() > 0)
		                		queryStr += "";
		                	queryStr += userQueryStr;	
		                	origQueryStr += userQueryStr;	
		                }
			            
			            String baseRequestStr = info.requestUri;
						int chunkIndex = baseRequestStr.indexOf("");
						if (chunkIndex > 0)
							baseRequestStr = baseRequestStr.substring(0, chunkIndex);
	
			            // Flags and defaults from the application context. Calculated bitrates
			            // replace the configured defaults only when their flag is on and the
			            // result is positive. Codec and resolution attributes are dropped unless
			            // their calculate flags are set.
			            boolean autoCreateMultibitratePlaylist = info.appContext.isAutoCreateMultibitratePlaylist();
			            
			            boolean isUseCalculatedVideoBitrate = info.appContext.isUseCalculatedVideoBitrate();
			            boolean isUseCalculatedAudioBitrate = info.appContext.isUseCalculatedAudioBitrate();
			            boolean isCalculatePlaylistBitrates = info.appContext.isCalculatePlaylistBitrates();
			            
			        	boolean isCalculateCodecs = info.appContext.isCalculateCodecs();
			            boolean isCalculateResolution = info.appContext.isCalculateResolution();
			            
					    boolean isRelativePlaylistPlaylists = info.appContext.isRelativePlaylistPlaylists();
	
			            int videoBitrate = info.appContext.getDefaultVideoBitrate();
			            int audioBitrate = info.appContext.getDefaultAudioBitrate();
	
			            int audioBitrateCalc = audioBitrate;
			            int videoBitrateCalc = videoBitrate;
			            
			            String chunkListName = info.appContext.getChunklistName();
	
			            int maxCalulatedAudioBitrate = info.appContext.getMaxCalulatedAudioBitrate();
			            int maxCalulatedVideoBitrate = info.appContext.getMaxCalulatedVideoBitrate();
			            int bitrateAdjustmentFactor = info.appContext.getBitrateAdjustmentFactor();
	
			            boolean isAudioOnly = false;
			            String videoCodecsParam = "";
			            String audioCodecsParam = "";
			            String resolutionParam = "";

			            LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = null;
						IHTTPStreamerCupertinoIndex index2 = null;
				        DvrPlaylistRequest dvrPlaylistRequest2 = null;

        				// Stream details are gathered only when auto-creation or bitrate
        				// calculation is on. Otherwise the configured default bitrates and empty
        				// attributes are used as they are.
        				if (autoCreateMultibitratePlaylist || isCalculatePlaylistBitrates)
			            {
        					hsCupertinoSession = (HTTPStreamerSessionCupertino)hsSession;

        					if (isDvr == true)
							{
								if (isRepeater == true)		// trigger repeaters (in case the repeater is new)
									startDvrRepeat(info.appContext, sp.repeaterName);

								String streamVersion = sp.resolvedName;
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamVersion, true);
								if (dvrStreamManager == null)
								{
									if (isRepeater == true)
										info.pending = true;	// wait for stream to come online, we'll eventually timeout on the session if we never see it
									else
							            WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(1138 / 177, ""), Base64.insert("", 70 - 10), info.requestUri, streamVersion));
								}
								else
								{
									streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, hsSession, streamVersion);
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
									if (dvrStreamStore == null)
									{
										if (isRepeater == true)
											info.pending = true;	// wait for stream to come online, we'll eventually timeout on the session if we never see it
										else
							            	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 38 - 23), Base64.insert("", 9 * 15), info.requestUri, streamVersion));
									}
									else
									{
			        					IDvrManifest dvrManifest = dvrStreamStore.getManifest();

			        					// The playlist request is converted to the store's time
			        					// scale. Its start then picks the audio codec entry and
			        					// the point at which bitrates are measured.
			        					dvrPlaylistRequest2 = DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), dvrPlaylistRequest);

			        					// For DVR, the audio-only entry is offered only when
			        					// auto-creation is on and the store has video.
			        					isAudioOnly = info.appContext.isAutoCreateMultibitratePlaylist();

			        					if (dvrStreamStore.hasVideo() == false)
			        						isAudioOnly = false;

										String audioCodecs = null;
										if (dvrStreamStore.hasAudio())
										{
				                			DvrManifestCodecEntry codecEntry = dvrManifest.getCodecEntryForTime(dvrPlaylistRequest2.getPlaylistStart());
				                			if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
				                				audioCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecEntry.getAudioCodec());				

						        			// The video figure starts as the audio bitrate and
						        			// then adds the video bitrate, so it ends up as the
						        			// total. For example, 128000 audio plus 1000000 video
						        			// gives 1128000. The code passes 8 in the audio branch
						        			// and 9 in the video branch.
						        			audioBitrateCalc = dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, dvrPlaylistRequest2.getPlaylistStart());
						        			
						        			videoBitrateCalc = audioBitrateCalc;
										}
										
										String videoCodecs = null;
										String resolution = null;
										if (dvrStreamStore.hasVideo())
										{
				                			DvrManifestCodecEntry codecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(0);	// get first video codec entry
				                			if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
				                			{
				                				MediaCodecInfoVideo codecInfoVideo = codecEntry.getVideoCodec();
				                				videoCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, false);
				                				resolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(codecInfoVideo);
				                			}
				                			
						        			videoBitrateCalc += dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, dvrPlaylistRequest2.getPlaylistStart());
										}
				
										// When both codec strings exist they are joined with a
										// fixed separator. The combined string goes to the main
										// entry's attribute and the audio string alone to the
										// audio-only entry's attribute.
										String totalCodecs = null;
				                		if (videoCodecs != null && audioCodecs != null)
				                			totalCodecs = videoCodecs + FileChunk.getChars(51 * 31, "") + audioCodecs;
				                		else if (videoCodecs != null)
				                			totalCodecs = videoCodecs;
				                		else if (audioCodecs != null)
				                			totalCodecs = audioCodecs;
				                		
										if (audioCodecs != null)
											audioCodecsParam = FileChunk.getChars(68 + 69, "") + audioCodecs + "";
										if (totalCodecs != null)
											videoCodecsParam = FileChunk.getChars(-57 - 20, "") + totalCodecs + "";
										if (resolution != null)
											resolutionParam = Base64.insert("", 19 * 47) + resolution;
									}
								}
							}
							else if (isLive == true)
							{
								MediaStreamMap mediaStreams = info.appInstance.getStreams();
								if (isRepeater == true)
									startLiveStreamRepeat(info.appContext, sp.repeaterName);
								ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(sp.resolvedName, super.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (isRepeater == true)
										info.pending = true;	// wait for stream to come online, we'll eventually timeout on the session if we never see it
									else
							            WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(459 / 69, "")+info.requestUri+Base64.insert("", 42 - -54) + sp.resolvedName);
								}
								else
								{
				                    // For live streams, the Cupertino packetizer supplies the
				                    // audio-only rendition flag, codec strings and resolution
				                    // directly. Each attribute is set only when its string is
				                    // non-null.
				                    liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
				                    isAudioOnly = liveStreamPacketizerCupertino.isAudioOnlyRendition();
			
				                    String codecsStr = liveStreamPacketizerCupertino.getCodecsStr();
				                    if (codecsStr != null)
				                    	videoCodecsParam = Base64.insert("", 86 + 111) + codecsStr + "";
				                    
				                    String codecsAudioStr = liveStreamPacketizerCupertino.getCodecsAudioStr();
				                    if (codecsAudioStr != null)
				                    	audioCodecsParam = Base64.insert("", 13 * 53) + codecsAudioStr + "";
				                    
				                    String resolution = liveStreamPacketizerCupertino.getResolutionStr();
				                    if (resolution != null)
				                    	resolutionParam = FileChunk.getChars(59 * 51, "") + resolution;
								}
							}
							else
							{
								index2 = hsCupertinoSession.getIndex(info.appContext, hsSession, info.streamName, sp.streamExt, sp.resolvedName, playStart, playDuration);
								if (index2 != null)
								{
									// For files, the audio-only entry is offered when the index
									// reports both an audio and a video bitrate above 0.
									isAudioOnly = index2.getAudioBitrate() > 0 && index2.getVideoBitrate() > 0;
									                                            
				                    String codecsStr = index2.getCodecsStr();
				                    if (codecsStr != null)
				                    	videoCodecsParam = FileChunk.getChars(1069 / 224, "") + codecsStr + "";
				                    
				                    String codecsAudioStr = index2.getCodecsAudioStr();
				                    if (codecsAudioStr != null)
				                    	audioCodecsParam = FileChunk.getChars(51 * 39, "") + codecsAudioStr + "";
				                    
				                    String resolution = index2.getResolutionStr();
				                    if (resolution != null)
				                    	resolutionParam = Base64.insert("", 11 - -48) + resolution;
								}
							}
			            }
	        				
						// A pending lookup from the DVR or live branch stops here, before any
						// playlist text is built.
						if (info.pending)
							break;

						if (isUseCalculatedVideoBitrate)
			            {
			            	// The calculated source is the live packetizer's figure, else the DVR
			            	// total, else the index's audio plus video plus ID3 bitrate. A
			            	// positive value is scaled by bitrateAdjustmentFactor percent in long
			            	// arithmetic, then capped when a positive maximum is set. For example,
			            	// 1128000 at 110 gives 1240800, or 1000000 under that cap. Zero keeps
			            	// the default.
			            	long videoBitrateCalc2 = 0;
							if (liveStreamPacketizerCupertino != null)
								videoBitrateCalc2 = liveStreamPacketizerCupertino.getCalculatedBitrate();
							else if (isDvr)
								videoBitrateCalc2 = videoBitrateCalc;
							else if (index2 != null)
								videoBitrateCalc2 = index2.getAudioBitrate() + index2.getVideoBitrate() + index2.getID3Bitrate(false);
							
							if (videoBitrateCalc2 > 0)
								videoBitrateCalc2 = videoBitrateCalc2 * bitrateAdjustmentFactor / 100;
							
			            	if (videoBitrateCalc2 > 0)
			            	{
			            		videoBitrate = (int)videoBitrateCalc2;
			            		if (maxCalulatedVideoBitrate > 0)
			            		{
			            			if (videoBitrate > maxCalulatedVideoBitrate)
			            				videoBitrate = maxCalulatedVideoBitrate;
			            		}
			            	}
			            }
			            
			            if (isUseCalculatedAudioBitrate)
			            {
			            	// Same steps for audio. The index figure here is audio plus the ID3
			            	// bitrate with true passed. For example, 128000 at factor 100 stays
			            	// 128000, and a positive maximum below it would replace it.
			            	long audioBitrateCalc2 = 0;
							if (liveStreamPacketizerCupertino != null)
								audioBitrateCalc2 = liveStreamPacketizerCupertino.getCalculatedAudioBitrate();
							else if (isDvr)
								audioBitrateCalc2 = audioBitrateCalc;
							else if (index2 != null)
								audioBitrateCalc2 = index2.getAudioBitrate() + index2.getID3Bitrate(true);
							
							if (audioBitrateCalc2 > 0)
								audioBitrateCalc2 = audioBitrateCalc2 * bitrateAdjustmentFactor / 100;
							
							if (audioBitrateCalc2 > 0)
			            	{
			            		audioBitrate = (int)audioBitrateCalc2;
			            		if (maxCalulatedAudioBitrate > 0)
			            		{
			            			if (audioBitrate > maxCalulatedAudioBitrate)
			            				audioBitrate = maxCalulatedAudioBitrate;
			            		}
			            	}
			            }
			            
			            // Codec and resolution attributes are computed first and blanked
			            // afterwards. The calculate flags therefore change only the text written,
			            // not which stream details were looked up.
			            if (isCalculateCodecs == false)
			            {
			            	videoCodecsParam = "";
			            	audioCodecsParam = "";
			            }

			            if (isCalculateResolution == false)
			            	resolutionParam = "";

			            // create the playlist
			            
			            int extXVersion = HTTPStreamerApplicationContextCupertinoStreamer.EXTXVERSIONDEFAULT;
			            if (info.appContext != null && info.appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			            	extXVersion = info.appContext.getExtXVersion();

			            // The playlist is assembled as text: a fixed header, a version line only
			            // when extXVersion is above 0, then one entry line with the chosen
			            // bitrate, codecs and resolution, followed by its URL line.
			            StringBuffer playlist = new StringBuffer();
			            playlist.append(Base64.insert("", 62 - 3));
			            if (extXVersion > 0)
			            	playlist.append(Base64.insert("", 25 * 25).replace("", extXVersion+"")+"\n");
			            
			            playlist.append(FileChunk.getChars(-33 - -26, "") + videoBitrate + videoCodecsParam + resolutionParam + "\n");
			            String chunkPlaylistPath = null;
			            // Relative mode points at the configured chunk list name plus a fixed
			            // suffix. Otherwise the URL is the base URL plus the URL-encoded request
			            // path. Both forms carry queryStr, and with it the session id.
			            if (isRelativePlaylistPlaylists)
			            	chunkPlaylistPath = chunkListName+Base64.insert("", 19 * 31);
			            else
			            	chunkPlaylistPath = info.playlistBaseUrl+""+HTTPStreamerUtils.urlEncode(baseRequestStr);
			            playlist.append(chunkPlaylistPath+""+queryStr + "\n");
			            
			            // The audio-only entry repeats the URL with the audio-only parameter name
			            // added to the query. A later request for it therefore sets audioOnly in
			            // parse.
			            if (autoCreateMultibitratePlaylist)
			            {
			            	if (isAudioOnly)
			            	{
			            		playlist.append(FileChunk.getChars(37 * 63, "") + audioBitrate + audioCodecsParam + "\n");
			            		if (isRelativePlaylistPlaylists)
					            	chunkPlaylistPath = chunkListName+FileChunk.getChars(12 - 13, "");
					            else
					            	chunkPlaylistPath = info.playlistBaseUrl+""+HTTPStreamerUtils.urlEncode(baseRequestStr);
					            playlist.append(chunkPlaylistPath+""+audioOnlyQueryParameter+""+queryStr + "\n");
			            	}
			            }
			            outputStr = playlist.toString();
					}
					else
					{
						// build the chunk list for the requested rendition

						HTTPStreamerStreamNameParts bitrateSp = sp;
						String rewrittenStreamName = info.streamName;

						// A URL bitrate on content type 2 is mapped to the index stream with that
						// bitrate, and the name is resolved again. With no match, the request's
						// own stream and name parts are used.
						if (info.bitrate > 0 && contentType == 2)
						{
							hsCupertinoSession = (HTTPStreamerSessionCupertino)hsSession;
							IHTTPStreamerCupertinoIndex bitrateIndex = hsCupertinoSession.getIndex(info.appContext, hsSession, info.streamName, sp.streamExt, sp.resolvedName, playStart, playDuration);
							if (bitrateIndex != null)
							{
								String bitrateStreamName = bitrateIndex.getStreamNameByBitrate(info.bitrate);
								if (bitrateStreamName != null)
								{
									rewrittenStreamName = bitrateStreamName;
									bitrateSp = resolveStreamName(hsSession, info.appInstance, isRepeater, rewrittenStreamName);
								}
							}
						}

						if (isDvr == true)
						{
							if (isRepeater == true)
								startDvrRepeat(info.appContext, sp.repeaterName);

							String streamVersion = bitrateSp.resolvedName;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamVersion, true);
							if (dvrStreamManager == null)
							{
								if (isRepeater == true)
								{
									info.pending = true;	// wait for stream to come online, we'll eventually timeout on the session if we never see it
									break;
								}

					            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 205 / 68), FileChunk.getChars(6 - -17, ""), info.requestUri, streamVersion));
	    						break;
							}

							streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, hsSession, streamVersion);
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
							if (dvrStreamStore == null)
							{
								if (isRepeater == true)
								{
									info.pending = true;	// wait for stream to come online, we'll eventually timeout on the session if we never see it
									break;
								}

				            	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-35 - -34, ""), Base64.insert("", 53 + 22), info.requestUri, streamVersion));
	    						break;
							}

							// A store whose playlist is not ready, or a playlist that renders to
							// no bytes, parks the request instead of sending an empty list.
							if (dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest) == false)
							{
								info.pending = true;
								break;
							}

							// The multi-bitrate builder is used only when an alignment with more
							// than one entry exists. Both builders receive the same store,
							// audio-only flag, playlist request and alignment.
							boolean isMultibitrate = dvrPlaylistAlignment != null && dvrPlaylistAlignment.size() > 1;
							byte[] playlistBytes;
							if (isMultibitrate)
								playlistBytes = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(info.appContext, dvrStreamStore, info.audioOnly, dvrPlaylistRequest, dvrPlaylistAlignment);
							else
								playlistBytes = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getAbsolutePlaylist(info.appContext, dvrStreamStore, info.audioOnly, dvrPlaylistRequest, dvrPlaylistAlignment);

							if (ArrayUtils.isEmpty(playlistBytes))
							{
								info.pending = true;
								break;
							}

							// Two tokens in the DVR playlist text are replaced here: one with the
							// query string without DVR parameters, one with the full query string.
							// The remaining tokens are handled in the shared substitution below.
							outputStr = new String(playlistBytes)
									.replace(FileChunk.getChars(13 * 57, ""), origQueryStr)
									.replace(FileChunk.getChars(117 + 13, ""), queryStr);
						}
						else if (isLive == true)
						{
							MediaStreamMap mediaStreams = info.appInstance.getStreams();
							if (isRepeater == true)
								startLiveStreamRepeat(info.appContext, bitrateSp.repeaterName);
							ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(bitrateSp.resolvedName, super.liveStreamPacketizer, false);
							if (liveStreamPacketizer == null)
							{
								if (isRepeater == true)
								{
									info.pending = true;	// wait for stream to come online, we'll eventually timeout on the session if we never see it
									break;
								}

					            WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 1703 / 254)+info.requestUri+FileChunk.getChars(62 - -31, "") + bitrateSp.resolvedName);
	    						break;
							}

							// The live playlist text is taken before the emptiness check. An empty
							// packetizer playlist parks the request until chunks exist, and the
							// text taken is then not sent.
							outputStr = info.audioOnly ? ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistAudioStr() : ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistStr();
							if (((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyPlaylist())
							{
								info.pending = true;
								break;
							}
						}
						else
						{
							hsCupertinoSession = (HTTPStreamerSessionCupertino)hsSession;
							// Files are served from the index for the bitrate-mapped name and
							// parts. A missing index ends in 404.
							IHTTPStreamerCupertinoIndex chunkIndex = hsCupertinoSession.getIndex(info.appContext, hsSession, rewrittenStreamName, bitrateSp.streamExt, bitrateSp.resolvedName, playStart, playDuration);
							if (chunkIndex == null)
								break;

							outputStr = chunkIndex.getPlaylistStr(info.audioOnly);
						}

						outstrReady = true;
					}
	                
					// Output that is empty on a repeater means the stream is not there yet, so the
					// request is parked. Empty output elsewhere falls through to 404.
					if (outputStr != null && outputStr.length() > 0)
					{
			            if (outstrReady)
			            {
				            // A positive URL bitrate fills its token with a fixed prefix plus the
				            // number; otherwise the token becomes empty. App, instance and stream
				            // names are URL-encoded before substitution, and the parameter-name
				            // tokens take the configured names.
				            String bitrateStr = "";
				        	if (info.bitrate > 0)
				        		bitrateStr = FileChunk.getChars(21 * 7, "")+info.bitrate; 
				        	
				            outputStr = outputStr
				        			.replace(Base64.insert("", 210 / 32), info.playlistBaseUrl)				            
				        			.replace(FileChunk.getChars(25 - 52, ""), HTTPStreamerUtils.urlEncode(info.appName))
				        			.replace(Base64.insert("", -43 - 63), HTTPStreamerUtils.urlEncode(info.appInstanceName))
				        			.replace(Base64.insert("", 59 * 41), HTTPStreamerUtils.urlEncode(info.streamName))
				        			.replace(FileChunk.getChars(947 / 176, ""), bitrateStr)
				        			.replace(Base64.insert("", 23 * 15), origQueryStr)
				        			.replace(FileChunk.getChars(676 / 104, ""), queryStr)
									.replace(Base64.insert("", 27 * 15), ""+audioOnlyQueryParameter)
									.replace(Base64.insert("", 13 * 27), ""+playStartQueryParameter)
									.replace(FileChunk.getChars(43 * 13, ""), ""+playDurationQueryParameter);
			            }
				            
						// send the response
						
						if (hsSession != null)
							hsSession.addUserHTTPHeaders(httpResponse);
						
			            // The session's user headers go first, then content type, cache control
			            // and date. The session counter records body length plus header size as
			            // one message.
			            httpResponse.setHeader(FileChunk.getChars(29 * 11, ""), playlistMimeType);      
			            httpResponse.setHeader(FileChunk.getChars(105 / 34, ""), info.appContext.getCacheControlPlaylist());
			            httpResponse.setHeader(FileChunk.getChars(11 * 47, ""), getHTTPDate());             
			            
	                	byte[] outputBytes = outputStr.getBytes();
			            httpResponse.getOutputStream().write(outputBytes);

			            info.handled = true;

						if (outputBytes != null)
						{
							if (hsSession != null)
								hsSession.getIOPerformanceCounter().incrementMessagesOut(outputBytes.length+httpResponse.getHeaderSize(), 1);
						}
					}
					else if (isRepeater)
					{
						info.pending = true;	// wait for stream to come online, we'll eventually timeout on the session if we never see it
						break;
					}
				}
            }
            while(false);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 62 - -16)+e.toString());
            e.printStackTrace();
        }
            
        if (info.handled == false)
        {
	        if (info.pending)
	            info.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
	        else
				httpResponse.setResponseCode(404);
        }
    }
	
    
    /**
     * Serves the encryption key for a stream. It follows the playlist handler's session steps,
     * then finds the CupertinoEncInfo for the DVR, live or file case. Only info marked internal is
     * served, and module hooks may refuse or redirect before the key is written.
     */
    public void onEncKey(long curTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
		RequestInfo info = new RequestInfo();
        info.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 50 + 68));
            
        try
        {
            do
            {
                // parse request url
                
                if (info.parse(httpRequest, Base64.insert("", -46 - -19)) == false)
                	break;

                setThreadContext(info.appInstance);
                
                // Key requests are refused with 403 unless enabled in the application context. The
                // check comes before any session is looked up or created.
                if (info.appContext.isEnableOnEncKey() == false)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(61 - -28, "")+info.requestUri+Base64.insert("", 59 - -43));
					httpResponse.setResponseCode(403);
					info.handled = true;
					break;
				}

                String hostDomain = getStreamDomainStr(info.appInstance, info.streamName);				
                boolean isLive = isLive(info.appInstance);
                boolean isRepeater = isRepeater(info.appInstance);
                boolean isDvr = isDvr(info.queryParams);
                String dvrId = determineDvrId(isDvr, isRepeater);
                String sessionId = parseSessionId(info.queryStr);
                
                HTTPStreamerContext httpContext = vhost.getHTTPStreamerContext();
                IHTTPStreamerSession hsSession = null;
                boolean bNewSessionCreated = false;

                if (sessionId != null)
                	hsSession = httpContext.getSessions().getSession(sessionId);
                
                if (hsSession == null)
                {
            		hsSession = createSession(httpRequest, info.appInstance, sessionId, hostDomain);
                	bNewSessionCreated = true;
                }
            	
                // get updated stream name
                
                IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(hsSession, httpRequest);
				HTTPStreamerStreamNameParts sp = resolveStreamName(phantomSession, info.appInstance, isRepeater, info.streamName);
				if (sp.resolvedName == null)
					break;
				
				// A new session created here gets a DvrSessionInfo without a playlist request or
				// alignment, unlike one created by the playlist handler.
				if (bNewSessionCreated == true)
				{
					hsSession.setStreamExt(sp.streamExt);
					hsSession.setStreamName(sp.resolvedName);
					
					if (isDvr == true)
						hsSession.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrId));
				}

				boolean isSessionActive = true;
				if (hsSession != null)
				{
	            	if (hsSession.isValidated() == false)
	            	{
						markSessionValid(info.appInstance, sp.resolvedName, sp.streamExt, info.queryStr, Base64.insert("", 13 * 35), hsSession, httpRequest.getRemoteAddr());
	            	}
				    
	            	hsSession.touch(curTime);
					// isSessionActive is read after touch. An inactive session stops without
					// setting handled and so ends in 404.
					isSessionActive = hsSession.isActive();
	            	
					info.sessionInfo.addHTTPSession(hsSession);
				}

				if (hsSession == null)
					break;
			    
				if (hsSession.isValidated() == false)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(732 / 155, "")+info.requestUri+Base64.insert("", 43 * 41));
					httpResponse.setResponseCode(403);
					info.handled = true;
					break;
				}
				
				if (isSessionActive == false)
					break;

					
				// get encryption key and return it
				
				long playStart = 0;
				long playDuration = -1;
				
				if (hsSession != null)
				{
					playStart = hsSession.getPlayStart();
					playDuration = hsSession.getPlayDuration();
				}

				String queryParamPlayStart = info.queryParams.get(playStartQueryParameter);
				if (queryParamPlayStart != null)
				{
					try
					{
						playStart = Long.parseLong(queryParamPlayStart);
					}
					catch (Exception e)
					{}
				}

				String queryParamPlayDuration = info.queryParams.get(playDurationQueryParameter);
				if (queryParamPlayDuration != null)
				{
					try
					{
						playDuration = Long.parseLong(queryParamPlayDuration);
					}
					catch (Exception e)
					{}
				}

				// add session in to request

                info.queryParams.put(FileChunk.getChars(13 + 84, ""), hsSession.getSessionId());
               
				HTTPStreamerSessionCupertino hsCupertinoSession = null;
				IHTTPStreamerCupertinoIndex index = null;
				CupertinoEncInfo encInfo = null;

				String rewrittenStreamName = info.streamName;
				
				// The same bitrate mapping as the playlist handler. On content type 2, the
				// session's index also adds valid domains and locks repeater streams before the
				// mapped name replaces sp.
				if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(sp.streamExt) == 2)
				{
					hsCupertinoSession = (HTTPStreamerSessionCupertino)hsSession;
					index = hsCupertinoSession.getIndex(info.appContext, hsSession, info.streamName, sp.streamExt, sp.resolvedName, playStart, playDuration);
					if (index != null)
					{
						if (hsSession != null)
						{
							hsSession.addStreamDomainStrs(index.getStreamNamesRaw());
							if (isRepeater && !isDvr)
								hsSession.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, info.appContext.getStreamTypeStr());
							else if (isDvr && isRepeater)
								hsSession.lockRepeaterStreams(index.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, info.appContext.getStreamTypeStr());
						}
						
						String bitrateStreamName = index.getStreamNameByBitrate(info.bitrate);
						if (bitrateStreamName != null)
						{
							rewrittenStreamName = bitrateStreamName;
							sp = resolveStreamName(hsSession, info.appInstance, isRepeater, rewrittenStreamName);
						}
					}
				}
				
				if (isDvr == true)
				{
					IDvrStreamStore dvrStreamStoreExt = null;
					String streamName = sp.resolvedName;
					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamName, true);
					if (dvrStreamManager == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 39 * 11)+info.requestUri+FileChunk.getChars(11 * 59, "") + streamName);
						break;						
					}
					
					String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, hsSession, streamName);
					dvrStreamStoreExt = dvrStreamManager.getStreamStore(streamVersion);
					if (dvrStreamStoreExt == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(63 - 7, "")+info.requestUri+FileChunk.getChars(35 * 27, "") + streamVersion);
						break;
					}

					// For DVR, no key is read from the store. A fixed default key string and its
					// bytes are wrapped in a new CupertinoEncInfo marked internal, so this branch
					// always reaches the hooks below.
					String defaultEncKey = Base64.insert("", -34 - 51);
					encInfo = new CupertinoEncInfo(defaultEncKey, defaultEncKey.getBytes(), Base64.insert("", 292 / 48));
					encInfo.setInternal(true);
				}
				else if (isLive == true)
				{
					MediaStreamMap mediaStreams = info.appInstance.getStreams();
					ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(sp.resolvedName, super.liveStreamPacketizer, false);
					if (liveStreamPacketizer == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(-50 - -30, "")+info.requestUri+Base64.insert("", 61 - 47) + super.liveStreamPacketizer);
						break;
					}

					LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
					// Live keys come from the packetizer and file keys from the index. Either may
					// return null or info not marked internal, and both cases end in 404.
					encInfo = liveStreamPacketizerCupertino.getEncryptionInfo();
				}
				else
				{
					hsCupertinoSession = (HTTPStreamerSessionCupertino)hsSession;
					index = hsCupertinoSession == null ? null : hsCupertinoSession.getIndex(info.appContext, hsSession, rewrittenStreamName, sp.streamExt, sp.resolvedName, playStart, playDuration);
					if (index == null)
						break;
					encInfo = index.getEncInfo();
				}
				
				if (encInfo != null && encInfo.isInternal() == true)
				{
					// The request hook runs before the accept and redirect checks, so a module can
					// refuse or redirect the session. The data hook then receives the key bytes
					// before the headers and body are written.
					info.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)hsSession, httpRequest, httpResponse);

					if (hsSession.isAcceptSession() == false)
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(54 + 20, "")+info.requestUri+FileChunk.getChars(48 - -54, ""));
						httpResponse.setResponseCode(403);
						info.handled = true;
						break;
					}

					if (hsSession.isRedirectSession() == true)
					{
						WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(19 * 35, "")+info.requestUri+Base64.insert("", 83 + 2)+hsSession.getSessionId()+FileChunk.getChars(35 + 118, "")+hsSession.getRedirectSessionURL());
						hsSession.doSessionRedirect(httpResponse);
						info.handled = true;
						break;
					}

					// A null key leaves handled false, so the request ends in 404 even though the
					// session passed every check.
					byte[] key = encInfo.getEncKeyBytes();
					if (key != null)
					{
						info.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)hsSession, httpRequest, httpResponse, key);
					
						if (hsSession != null)
							hsSession.addUserHTTPHeaders(httpResponse);

						httpResponse.setHeader(Base64.insert("", 101 - 5), keyMimeType);      
					    httpResponse.setHeader(Base64.insert("", 355 / 69), info.appContext.getCacheControlEncKey());
					    httpResponse.setHeader(Base64.insert("", 61 - 31), getHTTPDate());             
					    httpResponse.getOutputStream().write(key);

						if (key != null)
						{
							if (hsSession != null)
								hsSession.getIOPerformanceCounter().incrementMessagesOut(key.length+httpResponse.getHeaderSize(), 1);
						}
					    
	                	info.handled = true;
					}
				}
            }
            while(false);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(25 + 93, "")+e.toString());
            e.printStackTrace();
        }
            
        if (info.handled == false)
        {
	        if (info.pending)
	            info.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
	        else
				httpResponse.setResponseCode(404);    
        }
    }

    
    /**
     * Serves one media chunk by file name. After the shared session checks, it picks a source by
     * session type: 3 uses the DVR store, 2 the session's index, and anything else the live
     * packetizer. It then writes the chunk's blocks and updates the byte counters.
     */
    public void onMediaFile(long curTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
    {
		RequestInfo info = new RequestInfo();
        info.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 37 * 21));
            
        int totalBytes = 0;
        
        try
        {
            do
            {
                // parse request url
                
                if (info.parse(httpRequest, Base64.insert("", 109 + 65)) == false)
                	break;
                
                setThreadContext(info.appInstance);

                String hostDomain = getStreamDomainStr(info.appInstance, info.streamName);								
                boolean isLive = isLive(info.appInstance);
                boolean isRepeater = isRepeater(info.appInstance);
                boolean isDvr = isDvr(info.queryParams);
                String dvrId = determineDvrId(isDvr, isRepeater);
                String sessionId = parseSessionId(info.queryStr);
                
                HTTPStreamerContext httpContext = vhost.getHTTPStreamerContext();
                IHTTPStreamerSession hsSession = null;
                boolean bNewSessionCreated = false;

                if (sessionId != null)
                	hsSession = httpContext.getSessions().getSession(sessionId);
                
                if (hsSession == null)
                {
            		hsSession = createSession(httpRequest, info.appInstance, sessionId, hostDomain);
            		
                	bNewSessionCreated = true;
                }
            	
                
                // get updated stream name
                
                IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(hsSession, httpRequest);
				HTTPStreamerStreamNameParts sp = resolveStreamName(phantomSession, info.appInstance, isRepeater, info.streamName);
				if (sp.resolvedName == null)
					break;
				
				if (bNewSessionCreated == true)
				{
					hsSession.setStreamExt(sp.streamExt);
					hsSession.setStreamName(sp.resolvedName);
					
					if (isDvr == true)
						hsSession.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrId));
				}

				boolean isSessionActive = true;
				int sessionType = 0;
				if (hsSession != null)
				{
	            	if (hsSession.isValidated() == false)
	            	{
						markSessionValid(info.appInstance, sp.resolvedName, sp.streamExt, info.queryStr, Base64.insert("", -40 - -18), hsSession, httpRequest.getRemoteAddr());
	            	}
				    
	            	hsSession.touch(curTime);
					isSessionActive = hsSession.isActive();
					sessionType = hsSession.getSessionType();
	            	
					info.sessionInfo.addHTTPSession(hsSession);
				}
			    
				// Unlike the key handler, a new session here is announced through
				// notifySessionCreate once it is validated. Stream domain protection is also
				// checked before the session's active flag.
				if (hsSession.isValidated() == false)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 94 - 14)+info.requestUri+FileChunk.getChars(41 * 39, ""));
					httpResponse.setResponseCode(403);
					info.handled = true;
					break;
				}
				
				if (bNewSessionCreated == true)
					notifySessionCreate(hsSession, info.appInstance);

				if (hsSession.isValidStreamDomainStr(hostDomain) == false && info.appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(791 / 131, "")+info.requestUri+Base64.insert("", -29 - -26)+hostDomain+FileChunk.getChars(6 - 49, "")+hsSession.validStreamDomainToString());
					httpResponse.setResponseCode(403);
					info.handled = true;
					break;
				}
				
				// An inactive session ends in 404 before the accept and redirect checks run.
				if (isSessionActive == false)
					break;
				
					
				if (hsSession != null && hsSession.isAcceptSession() == false)
				{
					WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(55 + 69, "")+info.requestUri+Base64.insert("", 40 + 100));
					httpResponse.setResponseCode(403);
					info.handled = true;
					break;
				}

				if (hsSession.isRedirectSession() == true)
				{
					WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(7 - -25, "")+info.requestUri+Base64.insert("", 18 + 82)+hsSession.getSessionId()+Base64.insert("", 57 - 21)+hsSession.getRedirectSessionURL());
					hsSession.doSessionRedirect(httpResponse);
					info.handled = true;
					break;
				}


				// the media chunk filename is the last part of the request url
				
				int requestPos = info.requestUri.lastIndexOf("");
				if (requestPos >= 0)
				{
					String chunkName = info.requestUri.substring(requestPos+1);
	
					int chunkQueryStringPos = chunkName.indexOf("");
					if (chunkQueryStringPos >= 0)
						chunkName = chunkName.substring(0, chunkQueryStringPos);
	
					// sessionType is taken from the session. When it is still 0, it is derived
					// from isLive and isDvr before the source is chosen.
					if (sessionType == 0)
						sessionType = determineSessionType(isLive, isDvr);
					

					// get stream for request
					
					long playStart = 0;
					long playDuration = -1;
					
					if (hsSession != null)
					{
						playStart = hsSession.getPlayStart();
						playDuration = hsSession.getPlayDuration();
					}

					// Query parameters override the session's play window here too. Unparsable
					// values are ignored, so the index lookup below uses the session's window.
					String queryParamPlayStart = info.queryParams.get(playStartQueryParameter);
					if (queryParamPlayStart != null)
					{
						try
						{
							playStart = Long.parseLong(queryParamPlayStart);
						}
						catch (Exception e)
						{}
					}

					String queryParamPlayDuration = info.queryParams.get(playDurationQueryParameter);
					if (queryParamPlayDuration != null)
					{
						try
						{
							playDuration = Long.parseLong(queryParamPlayDuration);
						}
						catch (Exception e)
						{}
					}

					HTTPStreamerStreamNameParts bitrateSp = sp;
					String rewrittenStreamName = info.streamName;
					
					if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(sp.streamExt) == 2)
					{
						HTTPStreamerSessionCupertino hsCupertinoSession = (HTTPStreamerSessionCupertino)hsSession;
						IHTTPStreamerCupertinoIndex index = hsCupertinoSession.getIndex(info.appContext, hsSession, info.streamName, sp.streamExt, sp.resolvedName, playStart, playDuration);
						if (index != null)
						{
							if (hsSession != null)
							{
								hsSession.addStreamDomainStrs(index.getStreamNamesRaw());
								if (isRepeater && !isDvr)
									hsSession.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, info.appContext.getStreamTypeStr());
								else if (isDvr && isRepeater)
									hsSession.lockRepeaterStreams(index.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, info.appContext.getStreamTypeStr());
							}

							String bitrateStreamName = index.getStreamNameByBitrate(info.bitrate);
							if (bitrateStreamName != null)
							{
								rewrittenStreamName = bitrateStreamName;
								bitrateSp = resolveStreamName(hsSession, info.appInstance, isRepeater, rewrittenStreamName);
							}
						}
					}
					
					LiveStreamPacketizerCupertinoChunk chunk = null;

					if (sessionType == 3)
					{
						// The repeater is started before the DVR lookup. The chunk is then fetched
						// with the session's stored alignment, so a name taken from a
						// multi-bitrate list maps to the right store and index.
						if (isRepeater == true)		// trigger repeaters (in case the repeater is new)
							startDvrRepeat(info.appContext, sp.repeaterName);

						String streamVersion = bitrateSp.resolvedName;
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamVersion, true);
						if (dvrStreamManager == null)
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", -40 - 20), FileChunk.getChars(59 * 37, ""), info.requestUri, streamVersion));
    						break;
						}

						streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, hsSession, streamVersion);
						IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
						if (dvrStreamStore == null)
						{
		            		WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(68 + 4, ""), FileChunk.getChars(-17 - 12, ""), info.requestUri, streamVersion));
    						break;
						}

						IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;

						if (hsSession != null)
						{
							dvrPlaylistAlignment = dvrPlayerAdapter.getPlaylistAlignment(hsSession);
						}

						chunk = getDvrCupertinoFragments(info.appContext, dvrStreamStore, chunkName, dvrPlaylistAlignment);
					}
					else if (sessionType == 2)
					{
						IHTTPStreamerCupertinoIndex index = hsSession == null ? null : ((HTTPStreamerSessionCupertino)hsSession).getIndex(info.appContext, hsSession, rewrittenStreamName, bitrateSp.streamExt, bitrateSp.resolvedName, playStart, playDuration);
						if (index == null)
							break;
					
						// The chunk is looked up by name and audio-only flag, then passed to the
						// session's logVODChunk.
						chunk = index.getChunk(chunkName, info.audioOnly);

						((HTTPStreamerSessionCupertino)hsSession).logVODChunk(chunk);
					}
					else
					{
						MediaStreamMap mediaStreams = info.appInstance.getStreams();
						if (isRepeater == true)
							startLiveStreamRepeat(info.appContext, bitrateSp.repeaterName);
						ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(bitrateSp.resolvedName, super.liveStreamPacketizer, false);
						if (liveStreamPacketizer == null)
						{
						    WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 18 - 33)+info.requestUri+Base64.insert("", 1604 / 235) + bitrateSp.resolvedName);
    						break;
						}
						
						// Live chunks are looked up by file name in the audio or main chunk set of
						// the packetizer, then passed to the session's logLiveChunk.
						chunk = info.audioOnly ? ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkAudioByFilename(chunkName) : ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkByFilename(chunkName);
						
						((HTTPStreamerSessionCupertino)hsSession).logLiveChunk(chunk);
					}
					
					if (chunk != null)
					{
	        			// The play event is logged only once per session, guarded by
	        			// checkAndSetPlayLogged.
	        			if (hsSession.checkAndSetPlayLogged() == false)
	        			{
	        				WMSLoggerFactory.getLogger(logClass).info(null, hsSession.getStream(), FileChunk.getChars(-41 - 1, ""), "", 200, hsSession.getStreamName());
	        			}

	        			// Stream mode 2 selects the MP3 audio content type and mode 3 the AAC one.
	        			// Any other mode keeps the video content type.
	        			String mimeType = videoMimeType;
	        			switch(chunk.getStreamMode())
	        			{
	        				case 2:
	        					mimeType = audioMP3MimeType;
	        					break;
	        				case 3:
	        					mimeType = audioAACMimeType;
	        					break;
	        			}
	        			
	        			if (hsSession != null)
							hsSession.addUserHTTPHeaders(httpResponse);

	        			httpResponse.setHeader(FileChunk.getChars(17 * 31, ""), mimeType);      
						// Cacheable chunks get a fixed cache-control value. Others use the
						// application context's media chunk setting.
						httpResponse.setHeader(Base64.insert("", 102 + 19), chunk.isCacheable() ? Base64.insert("", 49 - -57) : info.appContext.getCacheControlMediaChunk());
					    httpResponse.setHeader(FileChunk.getChars(29 * 35, ""), getHTTPDate());             
						
			    		OutputStream os = httpResponse.getOutputStream();

			    		// When the output stream supports the faster write interface, each block
			    		// goes to its write method with true; otherwise a plain OutputStream write
			    		// is used. totalBytes sums block lengths, so blocks of 188 and 376 bytes
			    		// give 564.
			    		IFasterByteArrayWriteReference byteArrayWriteReference = null;
			    		if (os instanceof IFasterByteArrayWriteReference)
			    			byteArrayWriteReference = (IFasterByteArrayWriteReference)os;
			    		
						for(LiveStreamingCupertinoBlock hlsBlock2 : chunk.getBlockList())
						{
			    			if (byteArrayWriteReference != null)
			    				byteArrayWriteReference.write(hlsBlock2.getBuffer(), hlsBlock2.getOffset(), hlsBlock2.getLen(), true);
			    			else
			    				os.write(hlsBlock2.getBuffer(), hlsBlock2.getOffset(), hlsBlock2.getLen());
							totalBytes += hlsBlock2.getLen();
						}

						if (debugLog)
							WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(60 - 40, "")+totalBytes);

						// The stream's counter gets body bytes only, while the session's counter
						// adds the response header size.
						if (hsSession != null)
						{
							IMediaStream stream = hsSession.getStream();
							if (stream != null)
								stream.getMediaIOPerformance().incrementMessagesOut(totalBytes, 1);
							hsSession.getIOPerformanceCounter().incrementMessagesOut(totalBytes+httpResponse.getHeaderSize(), 1);
						}
						
			            info.handled = true;
					}
				}
            }
            while(false);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(61 - -49, "")+e.toString());
            e.printStackTrace();
        }
            
        if (info.handled == false)
        {
	        if (info.pending)
	            info.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
	        else
				httpResponse.setResponseCode(404);    
        }
    }

    
    /**
     * Turns a chunk file name into DVR audio and video chunks. The name yields an index and a
     * stream mode. If an alignment is given and has an entry for this store and index, that entry
     * supplies the actual store, index and time delta. The result is null when the store is null
     * or neither chunk exists.
     */
    protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, String fileName, IDvrMbrPlaylistAlignment dvrPlaylistAlignment)
	{
    	int streamIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(fileName);
		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(fileName);
		// Both the AAC and MP3 stream modes count as audio, which skips the video lookups below.
		boolean isAudio = streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC || streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3;
		
		IDvrStreamStore dvrStreamStore2 = dvrStreamStore;
		long streamIndex2 = streamIndex;
		long deltaTime = 0;
		
		DvrMbrAlignedEntry alignedEntry = null;
		
		if (dvrPlaylistAlignment != null)
			alignedEntry = dvrPlaylistAlignment.getAlignedEntryByIndex(dvrStreamStore, streamIndex);
		
		if (alignedEntry != null)
		{
			dvrStreamStore2 = alignedEntry.actualStore;
			streamIndex2 = alignedEntry.actualStoreIndex;
			// deltaTime is passed on to convertDvrChunks. Without an alignment entry it stays 0,
			// and the requested store and index are used unchanged.
			deltaTime = alignedEntry.delta;
		}

		DvrChunk dvrVideoChunk = null;
		DvrManifestEntry videoManifestEntry = null;
		DvrChunk dvrAudioChunk = null;
		DvrManifestEntry audioManifestEntry = null;
		
		if (dvrStreamStore2 != null)
		{
			if (isAudio == false && dvrStreamStore2.hasVideo())
        	{
				// Video and audio are fetched at the same index. The code passes 9 for the video
				// lookups and 8 for the audio ones.
				videoManifestEntry = dvrStreamStore2.getRecordedEntryByIndex(9, (int)streamIndex2);
				dvrVideoChunk = dvrStreamStore2.getDvrChunkByIndex(9, (int)streamIndex2);
        	}
    		if (dvrStreamStore2.hasAudio())
    		{
				audioManifestEntry = dvrStreamStore2.getRecordedEntryByIndex(8, (int)streamIndex2);
        		dvrAudioChunk = dvrStreamStore2.getDvrChunkByIndex(8, (int)streamIndex2);
    		}
        		
    		// A chunk fails only when both tracks are missing; one present track is enough. The
    		// warning includes both manifest entries, which may be null.
    		if (dvrVideoChunk == null && dvrAudioChunk == null)
    		{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 1425 / 243), FileChunk.getChars(446 / 121, ""), dvrStreamStore2.getContextStr(), (int)streamIndex2, audioManifestEntry, videoManifestEntry));
    			return null;
    		}		
        	
    		// The conversion receives the stream mode, both entries, both chunks and the delta
    		// time. The result is cast to LiveStreamPacketizerCupertinoChunk so the media handler
    		// can write its blocks.
    		LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)dvrPlayerAdapter).convertDvrChunks(appContext, dvrStreamStore2, streamMode, videoManifestEntry, dvrVideoChunk, audioManifestEntry, dvrAudioChunk, deltaTime);			
    		
    		return chunk;
		}
    	
		return null;
	}
}
