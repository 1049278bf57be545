/*
 * Answers HTTP streaming requests that arrive as request messages on a MINA IoSession, for live,
 * edge (repeater), DVR and VOD streams. service either retries a request parked on the
 * connection's RtmpSessionInfo or, for message type 3 with nothing parked, runs idle and
 * stalled-write checks; every other message goes to serviceMsg. serviceMsg routes by URI shape to
 * onPlaylist (manifest text or ABST bytes), onMediaFile (fragment blocks) or onCrossdomain (a
 * cached file). When a packetizer or DVR store isn't ready, onPlaylist parks the request as
 * pending so later type-3 calls retry it until requestTimeout expires. init must run first,
 * because it reads the timeouts, MIME types and query parameter names from the adapter properties
 * and installs the DVR player adapter that later casts rely on.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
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
 * One adapter instance serves every connection routed to it, so the crossdomain cache fields and
 * the configured values below are shared by all requests.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Minimum milliseconds between rereads of the crossdomain file. For example, a read at time
	 * 10000 is reused for a request at 14000 and reread for a request at 15001, because
	 * onCrossdomain rereads only when the gap exceeds this value.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

	private static final Class<HTTPStreamerAdapterSanJoseStreamer> selfClass = HTTPStreamerAdapterSanJoseStreamer.class;
	/**
	 * Set once in init from the logger's debug level; it gates the info-level tracing of URIs,
	 * session ids and response bytes.
	 */
	protected boolean debugLog = false;

	/**
	 * Milliseconds a parked request may keep being retried, measured from the request's creation
	 * time. A request created at 1000 and still pending on a tick at 9001 has waited 8001 ms,
	 * which exceeds 8000, so it is dropped with a 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which service closes a connection whose last request asked for
	 * close-on-idle.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds after which other connections are closed. It is also the time a non-zero
	 * count of scheduled write bytes may stay unchanged before the connection is treated as
	 * stalled and closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Default MIME types; init replaces each one with its adapter property when that property is
	 * set.
	 */
	protected String playlistMimeType = Base64.insert("", 296 / 98);
	protected String videoMimeType = FileChunk.getChars(-3 - 53, "");
	protected String audioAACMimeType = Base64.insert("", 268 / 78);
	protected String audioMP3MimeType = FileChunk.getChars(63 * 37, "");
	protected String keyMimeType = FileChunk.getChars(-19 - -35, "");

	/**
	 * Path of the crossdomain file. It may hold variables that getCrossdomainFile expands once,
	 * using the vhost name and home path.
	 */
	protected String crossdomainPath = FileChunk.getChars(100 + 71, "");

	/**
	 * True once crossdomainPath has been expanded, so the expansion is not redone on later
	 * requests.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * Time of the last read attempt on an existing crossdomain file; -1 means the file has never
	 * been read.
	 */
	protected long lastCrossdomainRead = -1;
	/**
	 * Cached crossdomain content. Null or empty makes onCrossdomain answer 404.
	 */
	protected String crossdomainStr = null;

	/**
	 * Names of the query parameters whose numeric values override the session's play start and
	 * duration in onPlaylist.
	 */
	protected String playStartQueryParameter = Base64.insert("", 866 / 144);
	protected String playDurationQueryParameter = Base64.insert("", -7 - -24);

	public HTTPStreamerAdapterSanJoseStreamer()
	{
	}

	/**
	 * super.init runs first so the adapter properties are loaded before they are read. Each
	 * property read falls back to the field's current value, so a missing property keeps the
	 * default.
	 */
	@Override
	public void init()
	{
		super.init();

		// Later code casts this adapter to DvrPlayerAdapterSanJose to build DVR manifests and
		// chunks, so it must be installed here before any request is served.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();

		crossdomainPath = super.properties.getPropertyStr(Base64.insert("", 10 + 112), crossdomainPath);

		playlistMimeType = getProperties().getPropertyStr(Base64.insert("", 59 - 7), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.insert("", 54 + 118), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(FileChunk.getChars(321 / 71, ""), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(FileChunk.getChars(360 / 54, ""), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.insert("", 688 / 135), keyMimeType);

		requestTimeout = getProperties().getPropertyInt(Base64.insert("", 11 * 13), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.insert("", 114 - 109), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.getChars(96 + 30, ""), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(Base64.insert("", 58 - -46), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.getChars(258 / 57, ""), playDurationQueryParameter);

		// The debug flag is read once, so a later change of log level does not affect this adapter
		// until init runs again.
		if (WMSLoggerFactory.getLogger(selfClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Passes the URI to the base class check first. A URI the base class rejects is still accepted
	 * if it contains this adapter's own marker. The decision is logged when debug is on.
	 */
	@Override
	public boolean canHandle(String uri)
	{
		int paramsPos = uri.indexOf("");
		if (paramsPos >= 0)
			uri = uri.substring(0, paramsPos);

		boolean handle = super.canHandle(uri);
		if (!handle)
			handle = uri.indexOf(Base64.insert("", 43 - -30)) >= 0;

		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(7 - 33, "") + uri + FileChunk.getChars(103 + 96, "") + handle);

		return handle;
	}

	/**
	 * Type-3 messages carry no request of their own here: each one either retries the parked
	 * request or, if none is parked, checks the connection for idleness and stalled writes. Every
	 * other message is served directly.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long now = System.currentTimeMillis();

		if (rtmpRequest.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 285 / 63));
			// The parked request is taken off and cleared before it is reprocessed. onPlaylist
			// parks it again if the data is still not ready, which is why isPendingRequest is
			// checked right afterwards.
			RtmpRequestMessage pendingRtmpRequest = sessionInfo.getAndClearPendingRequest();
			if (pendingRtmpRequest != null) // request pending waiting for data
			{
				serviceMsg(now, session, pendingRtmpRequest, rtmpResponse); // process pending request

				if (sessionInfo.isPendingRequest()) // if still pending then check for timeout
				{
					// The timeout is counted from the request's creation, not from the last retry,
					// so repeated retries cannot extend it.
					if (now - pendingRtmpRequest.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.getChars(-53 - 29, "") + requestTimeout);

						// Clearing the request again drops the copy that was re-parked during this
						// retry, which stops any further retries before the 404 is set.
						sessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}

			}
			else
			{
				// The idle interval counts time since the last read or write of any kind on the
				// connection.
				long idleInterval = now - session.getLastIoTime(); // time since last read or write op

				long bytesToWrite = session.getScheduledWriteBytes();
				boolean closeSession = false;
				if (bytesToWrite <= 0) // if no outstanding writes
				{
					// Setting -1 resets the stalled-write baseline, so tracking starts fresh the
					// next time writes queue up.
					sessionInfo.setLastBytesToWriteBytes(-1);

					// This branch closes the connection but leaves closeSession false, so the HTTP
					// sessions below are still touched on this pass.
					if (sessionInfo.isCloseOnIdle()) // close idle connection after tcpTimeToLive
					{
						if (idleInterval >= tcpTimeToLive)
							session.close();
					}
					else if (idleInterval >= tcpKeepAliveTimeout) // disconnect client if client is idle for keepalive
					{
						session.close();
						closeSession = true;
					}
				}
				else
				{
					// if same number of bytes to write and time since last write is greater than tcpKeepAliveTimeout then disconnect user.
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();

					// A stall is detected when the queued byte count has not changed since the
					// recorded baseline. For example: 1000 bytes are recorded at t=0; at t=3000
					// the count is still 1000, but 3000 is not above 5000, so the connection is
					// kept; at t=6000 it is still 1000, so the connection is closed. If the count
					// changes to 800, the baseline moves to 800 at the current time.
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWrite)
					{
						if (now - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							session.close();
							closeSession = true;
						}
					}
					else
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(now);
					}
				}

				// Each HTTP streamer session attached to this connection is touched with the
				// current time, so those sessions keep their activity time while the connection
				// stays open.
				if (!closeSession)
				{
					@SuppressWarnings({ "unchecked", "rawtypes" })
					Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>) (Set) sessionInfo.getHTTPSession();
					for (IHTTPStreamerSession httpSession : httpSessions)
						httpSession.touch(now);
				}

			}
		}
		else
		{
			serviceMsg(now, session, rtmpRequest, rtmpResponse);
		}
	}

	@SuppressWarnings("unused")
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", -17 - 29));

			String originalUri = rtmpRequest.getPath();
			// Removes one trailing character when the path ends with the given suffix, so the
			// suffix checks below see a normalized path.
			if (originalUri.endsWith(Base64.insert("", -42 - 28)))
				originalUri = originalUri.substring(0, originalUri.length() - 1);

			if (debugLog)
				WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(1264 / 251, "") + originalUri);

			IHTTPRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
			IHTTPResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);
			IVHost vhost = rtmpRequest.getVHost();

			// check keep alive
			httpRequest.getHeader(Base64.insert("", -26 + 57));
			String connectionVal = httpRequest.getHeader(FileChunk.getChars(57 * 63, ""));

			// closeOnIdle is decided again on every request from the header value in connectionVal
			// (compared ignoring case). service uses it to choose between tcpTimeToLive and
			// tcpKeepAliveTimeout.
			boolean closeOnIdle = false;
			if ((connectionVal != null && connectionVal.equalsIgnoreCase(Base64.insert("", 27 * 29))))
				closeOnIdle = true;

			sessionInfo.setCloseOnIdle(closeOnIdle);

			int paramsPos = originalUri.indexOf("");
			if (paramsPos >= 0)
				originalUri = originalUri.substring(0, paramsPos);

			// The playlist suffixes are tested first, then the media marker anywhere in the path,
			// then the crossdomain suffix. A URI matching none of them leaves the response
			// unchanged. The isF4M flag tells onPlaylist which of the two playlist suffixes
			// matched.
			if (originalUri.endsWith(Base64.insert("", 304 / 84)) || originalUri.endsWith(FileChunk.getChars(39 * 25, "")))
			{
				onPlaylist(now, session, vhost, httpRequest, httpResponse, originalUri.endsWith(Base64.insert("", 11 * 27)));
			}
			else if (originalUri.indexOf(FileChunk.getChars(-19 - 42, "")) >= 0)
			{
				onMediaFile(now, session, vhost, httpRequest, httpResponse);
			}
			else if (originalUri.endsWith(Base64.insert("", 292 / 46)))
			{
				onCrossdomain(now, session, vhost, httpRequest, httpResponse);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.insert("", 49 + 88) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the given session, or a new HTTPStreamerSessionSanJose that carries only the
	 * request's info. The new session is never passed to createSession, so it is used only as
	 * input to resolveStreamName.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession inSession, IHTTPRequest httpreq)
	{
		IHTTPStreamerSession session = inSession;
		if (session == null)
		{
			session = new HTTPStreamerSessionSanJose();
			if (httpreq != null)
				session.extractHTTPRequestInfo(httpreq);
		}
		return session;
	}

	/**
	 * Builds the session, copies the request info and the stream domain string into it, and then
	 * hands it to the base createSession under the given id, which may be null.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest httpreq, IApplicationInstance appInstance, String id, String streamDomainStr)
	{
		IHTTPStreamerSession session = new HTTPStreamerSessionSanJose();
		session.extractHTTPRequestInfo(httpreq);
		session.addStreamDomainStr(streamDomainStr);
		createSession(session, appInstance, id);
		return session;
	}

	/**
	 * Expands crossdomainPath at most once, using a map of the vhost name and home path. While
	 * vhost is null the path stays unexpanded and expansion is tried again on the next call.
	 */
	public File getCrossdomainFile()
	{
		if (!crossdomainResolved && super.vhost != null)
		{
			Map<String, String> keysMap = new HashMap<String, String>();
			keysMap.put(FileChunk.getChars(52 - 18, ""), super.vhost.getName());
			keysMap.put(Base64.insert("", 49 - 43), super.vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, keysMap);
			crossdomainResolved = true;
		}
		return new File(crossdomainPath);
	}

	/**
	 * Serves the cached crossdomain text and rereads the file when nothing is cached or more than
	 * CROSSDOMAIN_READ_FREQUENCY ms have passed. A missing file leaves lastCrossdomainRead
	 * unchanged, so its existence is checked again on every request while any earlier content
	 * keeps being served.
	 */
	public void onCrossdomain(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			if (crossdomainStr == null || timeNow - lastCrossdomainRead > CROSSDOMAIN_READ_FREQUENCY)
			{
				File crossdomainFile = getCrossdomainFile();
				if (crossdomainFile.exists())
				{
					BufferedReader reader = null;
					try
					{
						StringBuffer buff = new StringBuffer();
						reader = new BufferedReader(new FileReader(crossdomainFile));
						String line = null;
						while ((line = reader.readLine()) != null)
							buff.append(line + "\n");
						// The cache is replaced only after the whole file has been read, so an
						// exception partway through keeps the previous content.
						crossdomainStr = buff.toString();
					}
					catch (Exception e)
					{
					}
					finally
					{
						if (reader != null)
						{
							try
							{
								reader.close();
							}
							catch (Exception e2)
							{
							}
						}
					}

					// The read time is recorded even when the read threw, so a failing file is not
					// retried until the refresh interval has passed again.
					lastCrossdomainRead = timeNow;
				}
			}

			boolean success = true;
			// Null means the file has never been read successfully. Empty means the file was read
			// but held no lines. Both give 404.
			if (crossdomainStr == null)
				success = false;
			else if (crossdomainStr.length() == 0)
				success = false;

			try
			{
				if (success)
				{
					httpResponse.setHeader(Base64.insert("", 17 * 43), "");
					httpResponse.setHeader(Base64.insert("", 325 / 54), "");
					httpResponse.setHeader(FileChunk.getChars(69 + 123, ""), "");
					// Converts the text with the platform default charset before writing it.
					httpResponse.getOutputStream().write(crossdomainStr.getBytes());
				}
				else
				{
					httpResponse.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(FileChunk.getChars(9 * 3, "") + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.insert("", 23 * 13) + e.toString());
			e.printStackTrace();
		}
	}

	@SuppressWarnings({ "unchecked" })
	public void onPlaylist(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse, boolean isF4M)
	{
		// Set once any response is committed (data, 403 or redirect). It stops the final block
		// from parking the request or overwriting the response with 404.
		boolean sentOHeaders = false;
		boolean pendingResponse = false;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 958 / 175));

		String id = null;
		// Collects the stream versions chosen for a request that has no session yet. They are
		// stored in the new session's DvrSessionInfo, so later requests reuse the same versions.
		Map<String,String> dvrStreamNameVersionMap = new HashMap<String,String>();
		DvrPlaylistRequest playlistRequest = null;
		IDvrMbrPlaylistAlignment playlistAlignment = null;

		processing:
		{
			try
			{
				String streamingUrlStr = null;

				String urlPath = null;
				// The streaming URL comes from a request header and is URL-decoded before parsing.
				// A missing header skips everything and ends in 404.
				urlPath = httpRequest.getHeader(FileChunk.getChars(22 + 124, ""));

				if (urlPath != null)
				{
					streamingUrlStr = HTTPStreamerUtils.urlDecode(urlPath);
					if (streamingUrlStr.endsWith(FileChunk.getChars(45 + 114, "")))
						streamingUrlStr = streamingUrlStr.substring(0, streamingUrlStr.length() - 1);

					// Parsed with mode 1, whereas onMediaFile uses mode 2 for fragment URLs.
					SanJoseStreamingURL sanjoseUrl = new SanJoseStreamingURL(streamingUrlStr, 1);

					String appName = sanjoseUrl.getAppName();
					String appInstanceName = sanjoseUrl.getAppInstanceName();
					String streamName = sanjoseUrl.getStreamName();
					httpRequest.getHeader(Base64.insert("", 51 * 21));

					String originalQueryStr = sanjoseUrl.getQueryStr();
					Map<String, String> httpQueryMap = HTTPUtils.splitQueryStr(originalQueryStr);

					// The query is split and reassembled into originalQueryStr2. That string later
					// gets the session's user query appended and is written into the URLs inside
					// the manifest.
					String originalQueryStr2 = HTTPUtils.assembleQueryStr(httpQueryMap);

					// stream name whose ABST request is recorded for the session
					String abstStreamName = null;

					String errorDesc = "" + streamingUrlStr + FileChunk.getChars(96 + 97, "") + appName + "" + appInstanceName;

					// A missing application context is not retried: the block exits without
					// pendingResponse, so the request gets 404.
					IHTTPStreamerApplicationContext httpAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (httpAppContext == null)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.insert("", 3 - 17) + errorDesc + Base64.insert("", 42 - 12) + appName + "" + appInstanceName);
						break processing;
					}

					IApplicationInstance appInstance = httpAppContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					String bitrateStr = null;

					HTTPStreamerContext httpContext = vhost.getHTTPStreamerContext();

					boolean isLive = isLive(appInstance);
					boolean isEdge = isRepeater(appInstance);
					// DVR mode is decided from the query parameters here, whereas onMediaFile
					// decides it from the URL path through isDvrRequest.
					boolean isDvr = isDvr(httpQueryMap);

					String dvrId = determineDvrId(isDvr, isEdge);

					IHTTPStreamerSession httpSession = null;
					// Only non-F4M requests are parsed for a fragment id with a session id and
					// bitrate. For F4M requests id stays null, so a new session is created further
					// down.
					if (!isF4M)
					{
						SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(streamingUrlStr, false);
						if (fragmentId != null)
						{
							id = fragmentId.getSessionId();
							if (fragmentId.getBitrate() > 0)
								bitrateStr = fragmentId.getBitrate() + "";
							if (id != null)
								httpSession = httpContext.getSessions().getSession(id);
						}
					}

					// The DVR readiness check. When getMediaReaderContentType returns 2, the name
					// is treated as an index listing several streams, and each stream needs a DVR
					// stream manager and store. Otherwise only the single resolved stream is
					// checked.
					if (isDvr)
					{
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isEdge, streamName);

						if (streamNameParts.resolvedName == null)
							break processing;

						if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							IHTTPStreamerSanJoseIndex indexLive = null;
							if (httpSession != null)
								indexLive = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							else
								indexLive = HTTPStreamerSessionSanJose.createIndexLive(httpAppContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);

							if (indexLive == null)
								break processing;

							// An index with no bitrates ends the request as 404, not as pending.
							if (indexLive.getBitrates().isEmpty())
								break processing;

							Iterator<String> streamNameItr = indexLive.getStreamNames().iterator();

							List<IDvrStreamStore> dvrIndexStoreList = new ArrayList<IDvrStreamStore>();
							while(streamNameItr.hasNext())
							{
								String populatedStreamName = streamNameItr.next();

								// On an edge, the DVR repeater is started for every stream in the
								// index, so the stores can fill while the request waits.
								if (isEdge)
									startDvrRepeat(httpAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, populatedStreamName));

								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, populatedStreamName, true);
								// A missing manager or store marks the request pending but lets
								// the loop continue, so every stream in the index gets its repeat
								// call in this pass.
								if(dvrStreamManager == null)
								{
									pendingResponse = true;
									continue;
								}

								String streamVersionName = null;

								// Without a session, a version is chosen and recorded in
								// dvrStreamNameVersionMap. With a session, the version pinned
								// earlier and the session's saved playlist request are reused.
								if (httpSession == null)
								{
									streamVersionName = determineDvrStreamVersion(dvrStreamNameVersionMap, dvrStreamManager, populatedStreamName);
								}
								else
								{
									DvrSessionInfo sessionStreamNames = httpSession.getDvrSessionInfo();
									streamVersionName = sessionStreamNames.getStreamVersionName(populatedStreamName, false);
									playlistRequest = sessionStreamNames.getPlaylistRequest();
								}

								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
								if(dvrStreamStore == null)
								{
									pendingResponse = true;
									continue;
								}

								dvrIndexStoreList.add(dvrStreamStore);
							}

							if (pendingResponse)
								break processing;

							// A playlist request is built from the query only when the session
							// didn't provide one. Null means the data isn't ready yet, so the
							// request is parked.
							if (playlistRequest == null)
								playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, dvrIndexStoreList, httpQueryMap);

							if (playlistRequest == null)
							{
								pendingResponse = true;
								break processing;
							}

							// A multi-bitrate alignment is built across the index's bitrates and
							// stores. Its id is saved with a new session so fragment requests can
							// find it again.
							if (playlistAlignment == null)
								playlistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(httpAppContext, indexLive.getBitrates(), dvrIndexStoreList);

							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrIndexStoreList, playlistRequest))
							{
								pendingResponse = true;
								break processing;
							}
						}
						else
						{
							if (isEdge)
								startDvrRepeat(httpAppContext, streamNameParts.repeaterName);

							// Single-stream DVR follows the same steps as the loop above, but any
							// missing piece exits immediately as pending.
							String populatedStreamName = streamNameParts.resolvedName;
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, populatedStreamName, true);
							if(dvrStreamManager == null)
							{
								pendingResponse = true;
								break processing;
							}

							String streamVersionName = null;

							if (httpSession == null)
							{
								streamVersionName = determineDvrStreamVersion(dvrStreamNameVersionMap, dvrStreamManager, populatedStreamName);
							}
							else
							{
								DvrSessionInfo sessionStreamNames = httpSession.getDvrSessionInfo();
								streamVersionName = sessionStreamNames.getStreamVersionName(populatedStreamName, false);
								playlistRequest = sessionStreamNames.getPlaylistRequest();
							}

							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
							if(dvrStreamStore == null)
							{
								pendingResponse = true;
								break processing;
							}

							if (playlistRequest == null)
								playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, dvrStreamStore, httpQueryMap);

							if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
							{
								pendingResponse = true;
								break processing;
							}
						}
					}
					else if (isEdge && isLive)
					{
						MediaStreamMap mediaStreamMap = appInstance.getStreams();

						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isEdge, streamName);

						if (streamNameParts.resolvedName == null)
							break processing;

						if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						{
							IHTTPStreamerSanJoseIndex indexLive = null;
							if (httpSession != null)
								indexLive = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
							else
								indexLive = HTTPStreamerSessionSanJose.createIndexLive(httpAppContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);

							if (indexLive == null)
								break processing;

							List<String> streamNames = indexLive.getStreamNames();
							Iterator<String> streamNameItr = streamNames.iterator();

							while(streamNameItr.hasNext())
							{
								String populatedStreamName = streamNameItr.next();

								if (isEdge)
									startLiveStreamRepeat(httpAppContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, populatedStreamName));

								ILiveStreamPacketizer livePacketizer = mediaStreamMap.getLiveStreamPacketizer(populatedStreamName, super.liveStreamPacketizer, false);
								if(livePacketizer == null)
								{
									pendingResponse = true;
									continue;
								}

								if (!((LiveStreamPacketizerSanJose)livePacketizer).isPlaylistReady())
									pendingResponse = true;
							}

							if (pendingResponse)
								break processing;
						}
						else
						{
							if (isEdge)
								startLiveStreamRepeat(httpAppContext, streamNameParts.repeaterName);
							ILiveStreamPacketizer livePacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if(livePacketizer == null)
							{
								pendingResponse = true;
								break processing;
							}

							if (!((LiveStreamPacketizerSanJose)livePacketizer).isPlaylistReady())
							{
								pendingResponse = true;
								break processing;
							}
						}
					}
					else if (isLive)
					{
						// Origin live readiness covers only the single-stream case; an index type
						// passes through unchecked. abstStreamName is set so that, once the ABST
						// bytes are written, the stream is recorded as having had its first ABST
						// request.
						MediaStreamMap mediaStreamMap = appInstance.getStreams();

						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isEdge, streamName);
						if (streamNameParts.resolvedName == null)
							break processing;

						if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
						{
							abstStreamName = streamNameParts.resolvedName;
							ILiveStreamPacketizer livePacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
							if(livePacketizer == null)
							{
								if (isEdge)
									pendingResponse = true;
								break processing;
							}

							// A packetizer that exists but whose playlist isn't ready is always
							// parked for retry.
							if (!((LiveStreamPacketizerSanJose)livePacketizer).isPlaylistReady())
							{
								pendingResponse = true;
								break processing;
							}
						}
					}

					if (debugLog)
						WMSLoggerFactory.getLogger(selfClass).info(Base64.insert("", -58 - 13) + id);

					boolean allowUserSession = true;

					boolean isNewSession = false;

					// The session is created only after the readiness checks pass, so requests
					// that are still waiting never create sessions.
					if (httpSession == null)
					{
						isNewSession = true;
						httpSession = createSession(httpRequest, appInstance, id, streamDomainStr);
					}

					// The stream name is resolved again, now with the real session, because the
					// phantom sessions used above carried only request info.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isEdge, streamName);
					if (streamNameParts.resolvedName == null)
						break processing;

					if (httpSession == null)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.insert("", 1241 / 181) + streamingUrlStr + Base64.insert("", 739 / 111) + appName + "" + appInstanceName);
					}
					else
					{
						if (isNewSession)
						{
							// A new session records its stream name and extension. For DVR it also
							// gets the chosen versions, playlist request and alignment id, which
							// later fragment requests read back.
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);
							if (isDvr)
							{
								String playlistAlignmentId = null;
								if (playlistAlignment != null)
									playlistAlignmentId = playlistAlignment.getId();
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrStreamNameVersionMap, playlistRequest, playlistAlignmentId));
							}
						}

						httpQueryMap.put(Base64.insert("", 3 - -3), httpSession.getSessionId());

						// Attaching the session to the connection lets service touch it on idle
						// ticks.
						sessionInfo.addHTTPSession(httpSession);

						if (httpSession != null)
						{
							// Validation runs once per session. It selects the DVR or live
							// packetizer, calls markSessionValid with the original query and
							// client address, and stores the session type that onMediaFile later
							// branches on.
							if (!httpSession.isValidated())
							{
								if (isDvr)
									httpSession.setLiveStreamingPacketizer(super.dvrPacketizer);
								else
									httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);

								markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, originalQueryStr, Base64.insert("", 79 + 98), httpSession, httpRequest.getRemoteAddr());
								int sessionType = determineSessionType(isLive, isDvr);
								httpSession.setSessionType(sessionType);
							}
							httpSession.touch(timeNow);
						}

						// A session that validation rejected gets 403 and no playlist.
						if (!httpSession.isValidated())
						{
							WMSLoggerFactory.getLogger(selfClass).warn(Base64.insert("", 21 * 21));
							httpResponse.setResponseCode(403);
							sentOHeaders = true;
							allowUserSession = false;
						}

						if (allowUserSession)
						{
							// Creation is announced only for new sessions that passed validation,
							// before the accept, redirect and domain checks.
							if (isNewSession)
							{
								notifySessionCreate(httpSession, appInstance);
							}

							// The checks run in order (accept, then redirect, then stream-domain
							// protection), and the first one that fails commits the response. The
							// domain check applies only while protection is active for the
							// application.
							if (!httpSession.isAcceptSession())
							{
								httpResponse.setResponseCode(403);
								sentOHeaders = true;
								allowUserSession = false;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(selfClass).info(Base64.insert("", 31 * 27) + streamingUrlStr + Base64.insert("", 45 * 51) + httpSession.getSessionId() + FileChunk.getChars(13 * 33, "") + httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(httpResponse);
								sentOHeaders = true;
								allowUserSession = false;
							}
							else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpAppContext.isStreamDomainProtectionActive())
							{
								httpResponse.setResponseCode(403);
								sentOHeaders = true;
								allowUserSession = false;
							}

							if (allowUserSession)
							{
								// The session's user query is appended to the reassembled query,
								// so URLs generated in the manifest carry both.
								String userSessQueryStr = httpSession.getUserQueryStr();
								if (userSessQueryStr != null)
								{
									if (originalQueryStr2.length() > 0)
										originalQueryStr2 += "";
									originalQueryStr2 += userSessQueryStr;
								}

								// Play start and duration default to the session's values, and the
								// configured query parameters override them. For example, a start
								// value of 30000 sets playStart to 30000, while a value that
								// doesn't parse as a long is ignored and keeps the session value.
								long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
								long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();

								// override playStart and playDuration values if specified in query string
								String playStartStr = httpQueryMap.get(playStartQueryParameter);
								if (playStartStr != null)
								{
									try
									{
										playStart = Long.parseLong(playStartStr);
									}
									catch (Exception e)
									{
									}
								}

								String playDurationStr = httpQueryMap.get(playDurationQueryParameter);
								if (playDurationStr != null)
								{
									try
									{
										playDuration = Long.parseLong(playDurationStr);
									}
									catch (Exception e)
									{
									}
								}

								// -1 and a null chunkRange mean the debug headers are left out.
								// Both are filled only when fragment-request debugging is enabled
								// for the application.
								int abstBootVer = -1;

								String responseStr = null;
								byte[] responseData = null;
								long[] chunkRange = null;

								String contentType = null;

								if (isDvr)
								{
									if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
										if (indexLive == null)
											break processing;

										// Every stream name in the index is added to the session's
										// stream domains, so fragment requests for any bitrate
										// pass the domain check. On an edge, the repeater streams
										// are also locked to the session.
										if (httpSession != null)
										{
											List<String> streamNames = indexLive.getStreamNames();
											httpSession.addStreamDomainStrs(streamNames);
											if (isEdge)
											{
												httpSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, httpAppContext.getStreamTypeStr());
											}
										}

										// The multi-bitrate F4M for DVR. It collects a store for
										// every stream, passing false for the last
										// getStreamManager argument, unlike the readiness phase.
										// Missing pieces park the request on an edge; on an origin
										// they are logged, and the request ends as 404 once the
										// loop finishes.
										if (isF4M)
										{
											DvrSessionInfo sessionStreamNames = httpSession.getDvrSessionInfo();
											DvrPlaylistRequest dvrPlaylistRequest = sessionStreamNames.getPlaylistRequest();

											Iterator<String> streamNameItr = indexLive.getStreamNames().iterator();
											boolean success = true;
											List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
											while(streamNameItr.hasNext())
											{
												String populatedStreamName = streamNameItr.next();
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, populatedStreamName, false);
												if(dvrStreamManager == null)
												{
													success = false;
													if (isEdge)
													{
														pendingResponse = true;
														continue;
													}
													WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(52 - 59, ""), Base64.insert("", -30 - 16), streamingUrlStr, populatedStreamName));
													continue;
												}
												String streamVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, populatedStreamName);
												IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
												if (dvrStreamStore == null)
												{
													success = false;
													if (isEdge)
													{
														pendingResponse = true;
														continue;
													}
													WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(53 * 23, ""), FileChunk.getChars(25 * 3, ""), streamingUrlStr, streamVersionName));
													continue;
												}

												dvrStores.add(dvrStreamStore);
											}

											if (!success)
												break processing;

											// Falls back to building a playlist request from the
											// query when the session has none. If the stores
											// aren't ready for it, the request is parked.
											if (dvrPlaylistRequest == null)
												dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, dvrStores, httpQueryMap);

											if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStores, dvrPlaylistRequest))
											{
												success = false;
												pendingResponse = true;
											}

											if (!success)
												break processing;

											// The manifest is built from the session's DVR info,
											// the index, the playlist request and the alignment
											// computed in the readiness phase. A null result is
											// logged and ends in 404.
											responseStr = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultibitratePlaylistF4M(httpAppContext, streamingUrlStr, appInstance, sessionStreamNames, streamNameParts.resolvedName, indexLive, dvrPlaylistRequest, playlistAlignment);
											if (responseStr == null)
											{
												WMSLoggerFactory.getLogger(selfClass).warn(Base64.insert("", -23 - -54) + streamingUrlStr + Base64.insert("", 43 + 17) + streamNameParts.resolvedName);
												break processing;
											}
										}
										else
										{
											// For ABST, the bitrate from the fragment id picks one
											// stream of the index. A bitrate with no matching
											// stream leaves responseData null, which further down
											// becomes pending on an edge and 404 elsewhere.
											String streamKey = indexLive.bitrateStrToStreamName(bitrateStr);
											if (streamKey != null)
											{
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamKey, false);
												if(dvrStreamManager == null)
												{
													if (isEdge)
													{
														pendingResponse = true;
														break processing;
													}
													WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.insert("", 91 + 97), FileChunk.getChars(114 + 109, ""), streamingUrlStr, streamKey));
													break processing;
												}

												String streamVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamKey);
												IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
												if (dvrStreamStore == null)
												{
													if (isEdge)
													{
														pendingResponse = true;
														break processing;
													}
													WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.insert("", 62 - -11), Base64.insert("", -62 - 63), streamingUrlStr, streamVersionName));
													break processing;
												}
												// This uses the playlistRequest from the readiness
												// phase, not the one just read from the session in
												// the F4M branch.
												responseData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultiBitratePlaylistAbst(httpAppContext, dvrStreamStore, playlistRequest, playlistAlignment);
											}
										}
									}
									else
									{
										// Single-stream DVR: the store is located as above,
										// readiness is rechecked, and then either F4M text or ABST
										// bytes are produced from the same store and playlist
										// request.
										String populatedStreamName = streamNameParts.resolvedName;
										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, populatedStreamName, false);
										if(dvrStreamManager == null)
										{
											if (isEdge)
											{
												pendingResponse = true;
												break processing;
											}
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.getChars(34 - 27, ""), FileChunk.getChars(951 / 153, ""), streamingUrlStr, populatedStreamName));
											break processing;
										}

										String streamVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, populatedStreamName);
										IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
										if (dvrStreamStore == null)
										{
											if (isEdge)
											{
												pendingResponse = true;
												break processing;
											}
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.insert("", 91 + 93), Base64.insert("", 11 * 25), streamingUrlStr, streamVersionName));
											break processing;
										}

										if (playlistRequest == null)
											playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, dvrStreamStore, httpQueryMap);

										if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
										{
											pendingResponse = true;
											break processing;
										}

										if (isF4M)
										{
											responseStr = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistF4M(httpAppContext, dvrStreamStore, playlistRequest);
											if (responseStr == null)
											{
												WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.getChars(98 + 85, "") + streamingUrlStr + Base64.insert("", 17 * 53) + streamVersionName);
												break processing;
											}
										}
										else
										{
											byte[] abst = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistAbst(httpAppContext, dvrStreamStore, playlistRequest);
											if (abst == null)
											{
												WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.getChars(2 - -27, "") + streamingUrlStr + FileChunk.getChars(-36 - -41, "") + streamVersionName);
												break processing;
											}
											responseData = abst;
										}
									}
								}
								else if (isLive)
								{
									MediaStreamMap mediaStreamMap = appInstance.getStreams();
									if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
										if (indexLive == null)
											break processing;

										if (httpSession != null)
										{
											List<String> streamNames = indexLive.getStreamNames();
											httpSession.addStreamDomainStrs(streamNames);
											if (isEdge)
											{
												httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, httpAppContext.getStreamTypeStr());
											}
										}

										if (isF4M)
										{
											// orderedKeyList keeps the index's stream order for
											// the manifest, and the map gives each stream's
											// packetizer. Any stream that is missing or not ready
											// discards the whole manifest for this attempt.
											Map<String, LiveStreamPacketizerSanJose> livePacketizerMap = new HashMap<String, LiveStreamPacketizerSanJose>();
											List<String> orderedKeyList = new ArrayList<String>();
											Iterator<String> streamNameItr = indexLive.getStreamNames().iterator();
											boolean success = true;
											while(streamNameItr.hasNext())
											{
												String streamKey = streamNameItr.next();

												ILiveStreamPacketizer livePacketizer = mediaStreamMap.getLiveStreamPacketizer(streamKey, super.liveStreamPacketizer, false);
												if(livePacketizer == null)
												{
													success = false;
													if (isEdge)
													{
														pendingResponse = true;
														continue;
													}
													WMSLoggerFactory.getLogger(selfClass).warn(Base64.insert("", 8 + 71) + streamingUrlStr + Base64.insert("", 620 / 157) + streamNameParts.resolvedName);
													continue;
												}
												LiveStreamPacketizerSanJose liveSanJose = (LiveStreamPacketizerSanJose)livePacketizer;
												if (!liveSanJose.isPlaylistReady())
												{
													success = false;
													pendingResponse = true;
													continue;
												}
												livePacketizerMap.put(streamKey, liveSanJose);
												orderedKeyList.add(streamKey);
											}

											if (!success)
												break processing;

											responseStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(streamNameParts.resolvedName, indexLive, orderedKeyList, livePacketizerMap);
										}
										else
										{
											String streamKey = indexLive.bitrateStrToStreamName(bitrateStr);
											if (streamKey != null)
											{
												abstStreamName = streamKey;
												ILiveStreamPacketizer livePacketizer = mediaStreamMap.getLiveStreamPacketizer(streamKey, super.liveStreamPacketizer, false);
												if(livePacketizer == null)
												{
													if (isEdge)
													{
														pendingResponse = true;
														break processing;
													}
													WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.getChars(63 * 3, "") + streamingUrlStr + FileChunk.getChars(105 + 89, "") + streamNameParts.resolvedName);
													break processing;
												}
												LiveStreamPacketizerSanJose liveSanJose = (LiveStreamPacketizerSanJose)livePacketizer;

												// isFirstABSTRequest chooses start data for the
												// session's first ABST request on this stream and
												// full data after that. The data and the debug chunk
												// range and bootstrap version are read inside the
												// packetizer's lock. The stream is marked as
												// requested only after the response is written.
												Object abstLock = liveSanJose.getLock();
												boolean useStartData = true;
												useStartData = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(abstStreamName);

												synchronized (abstLock)
												{
													responseData = useStartData ?
															liveSanJose.getABSTStartData() :
															liveSanJose.getABSTFullData();
													if (((HTTPStreamerApplicationContextSanJoseStreamer)httpAppContext).isSanjoseDebugFragmentRequestErrors())
													{
														chunkRange = liveSanJose.getChunkRange();
														abstBootVer = liveSanJose.getABSTBoostrapVersion();
													}
												}

											}
										}
									}
									else
									{
										// Single-stream live: the packetizer must be ready, and
										// then serves either its playlist text or its ABST data,
										// chosen the same way as above.
										abstStreamName = streamNameParts.resolvedName;
										ILiveStreamPacketizer livePacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
										if(livePacketizer == null)
										{
											if (isEdge)
											{
												pendingResponse = true;
												break processing;
											}
											WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.getChars(9 * 21, "") + streamingUrlStr + FileChunk.getChars(1532 / 237, "") + streamNameParts.resolvedName);
											break processing;
										}
										LiveStreamPacketizerSanJose liveSanJose = (LiveStreamPacketizerSanJose)livePacketizer;

										if (!liveSanJose.isPlaylistReady())
										{
											pendingResponse = true;
											break processing;
										}

										if (isF4M)
										{
											responseStr = liveSanJose.getPlaylistStr();
										}
										else
										{
											Object abstLock = liveSanJose.getLock();
											boolean useStartData = true;
											useStartData = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(abstStreamName);

											synchronized (abstLock)
											{
												responseData = useStartData ?
														liveSanJose.getABSTStartData() :
														liveSanJose.getABSTFullData();
												if (((HTTPStreamerApplicationContextSanJoseStreamer)httpAppContext).isSanjoseDebugFragmentRequestErrors())
												{
													chunkRange = liveSanJose.getChunkRange();
													abstBootVer = liveSanJose.getABSTBoostrapVersion();
												}
											}
										}
									}
								}
								else // VOD
								{
									// The VOD index is built for the session with the effective
									// play start and duration. It supplies the F4M text, or the
									// ABST bytes for the requested bitrate.
									IHTTPStreamerSanJoseIndex indexVod = ((HTTPStreamerSessionSanJose)httpSession).getIndex(httpAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
									if (indexVod == null)
										break processing;

									if (isF4M)
									{
										responseStr = indexVod.getPlaylistStr();
									}
									else
									{
										byte[] abst = indexVod.getABSTData(bitrateStr);
										responseData = abst;
									}
								}

								// Fills the placeholders in the manifest text. The query
								// placeholder gets the combined query or nothing. A second
								// placeholder gets a marker plus a Base64 form of the query, or is
								// removed when the query is empty. The session-id placeholder gets
								// this session's id.
								if (responseStr != null && allowUserSession)
								{
									String tempQuery = originalQueryStr2.replace("", FileChunk.getChars(648 / 100, ""));
									String urlExt = responseStr.replace(FileChunk.getChars(43 - -56, ""), tempQuery.length() > 0 ? "" + tempQuery : "");
									String urlExt2 = null;
									if (originalQueryStr2.length() > 0)
									{
										String qsB64 = Base64.encodeBytes(originalQueryStr2.getBytes(Base64.insert("", 294 / 85)), 8);
										qsB64 = qsB64.replace("", "");
										qsB64 = qsB64.replace("", "");
										urlExt2 = urlExt.replace(Base64.insert("", 11 - -23), FileChunk.getChars(57 * 11, "") + qsB64);
									}
									else
									{
										urlExt2 = urlExt.replace(FileChunk.getChars(55 - 36, ""), "");
									}

									responseStr = urlExt2;
									responseStr = responseStr.replace(Base64.insert("", 1079 / 155), httpSession.getSessionId());
								}

								String metaInfo = "";
								// Text responses are turned into bytes with the platform default
								// charset and get one content type. Binary ABST data gets the
								// other.
								if (responseStr != null)
								{
									responseData = responseStr.getBytes();
									contentType = FileChunk.getChars(31 * 61, "");
								}
								else
								{
									contentType = Base64.insert("", 508 / 113);
								}

								// No body on an edge means the repeater may still be filling, so
								// the request is parked. Elsewhere it falls through to 404.
								if (responseData == null)
								{
									if (isEdge)
										pendingResponse = true;
								}
								else
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(selfClass).info(contentType + FileChunk.getChars(921 / 174, "") + DebugUtils.formatBytes(responseData, 0, 32));

									if (httpSession != null)
										httpSession.addUserHTTPHeaders(httpResponse);
									httpResponse.setHeader(Base64.insert("", 14 - 34), contentType);
									httpResponse.setHeader(Base64.insert("", 63 * 45), "");
									httpResponse.setHeader(FileChunk.getChars(37 - 42, ""), getHTTPDate());
									if (abstBootVer >= 0)
										httpResponse.setHeader(Base64.insert("", 35 * 15), abstBootVer + "");
									// The debug header value is the two chunk range numbers joined
									// into one string.
									if (chunkRange != null)
										httpResponse.setHeader(FileChunk.getChars(444 / 73, ""), chunkRange[0] + "" + chunkRange[1]);
									httpResponse.getOutputStream().write(responseData);

									sentOHeaders = true;

									// Only ABST responses mark the first request as done. VOD
									// leaves abstStreamName null, so it never switches between
									// start and full data.
									if (!isF4M)
									{
										if (abstStreamName != null)
											((HTTPStreamerSessionSanJose)httpSession).addFirstABSTRequest(abstStreamName);
									}

									// The session's byte counter includes the response header size
									// as well as the body.
									if (responseData != null && httpSession != null)
										httpSession.getIOPerformanceCounter().incrementMessagesOut(responseData.length + httpResponse.getHeaderSize(), 1);

								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(FileChunk.getChars(-33 - -31, "") + e.toString());
				e.printStackTrace();
			}
		}

		// Nothing committed: a pending request is parked on the connection for service to retry on
		// later type-3 ticks, and anything else gets 404.
		if (!sentOHeaders)
		{
			if (pendingResponse)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
			}
		}
	}

	@SuppressWarnings("unused")
	public void onMediaFile(long timeNow, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean returnValue = false;
		boolean pendingResponse = false;
		IDvrMbrPlaylistAlignment playlistAlignment = null;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 13 * 45));
		Map<String,String> dvrStreamNameVersionMap = new HashMap<String,String>();

		int ioPerformanceBytesWritten = 0;

		processing:
		{
			try
			{
				String streamingUrlStr = httpRequest.getHeader(FileChunk.getChars(12 + 56, ""));
				if (streamingUrlStr != null)
				{
					streamingUrlStr = HTTPStreamerUtils.urlDecode(streamingUrlStr);
					if (debugLog)
						WMSLoggerFactory.getLogger(selfClass).info(Base64.insert("", 553 / 149) + streamingUrlStr);

					// Parsed with mode 2, the fragment-URL form, unlike onPlaylist.
					SanJoseStreamingURL sanjoseUrl = new SanJoseStreamingURL(streamingUrlStr, 2);
					String appName = sanjoseUrl.getAppName();
					String appInstanceName = sanjoseUrl.getAppInstanceName();
					String streamName = sanjoseUrl.getStreamName();
					String originalQueryStr = sanjoseUrl.getQueryStr();

					IHTTPStreamerApplicationContext httpAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (httpAppContext == null)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.insert("", 8 + 83) + streamingUrlStr + FileChunk.getChars(120 - 29, "") + appName + "" + appInstanceName);
						break processing;
					}

					IApplicationInstance appInstance = httpAppContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					boolean isLive = isLive(appInstance);
					boolean isEdge = isRepeater(appInstance);
					// DVR is recognized from the URL path here, not from query parameters as in
					// onPlaylist.
					boolean isDvr = isDvrRequest(streamingUrlStr);
					String dvrId = determineDvrId(isDvr, isEdge);

					SanJoseFragmentId fragmentId = SanJoseFragmentId.parseURL(streamingUrlStr, true);
					String id = fragmentId.getSessionId();
					String bitrateStr = "";
					if (fragmentId.getBitrate() > 0)
						bitrateStr = fragmentId.getBitrate() + "";

					// The query carried inside the fragment id is appended to the URL query, so
					// markSessionValid sees both.
					String finalQueryStr = fragmentId.getQueryStr();
					if (finalQueryStr.length() > 0)
					{
						if (originalQueryStr.length() > 0)
							originalQueryStr += "";
						originalQueryStr += finalQueryStr;
					}

					HTTPStreamerContext httpContext = vhost.getHTTPStreamerContext();
					IHTTPStreamerSession httpSession = null;
					if (id != null)
						httpSession = httpContext.getSessions().getSession(id);

					boolean isNewSession = false;

					// An unknown or absent session id creates a new session, so a fragment request
					// can start a session without a prior playlist request.
					if (httpSession == null)
					{
						httpSession = createSession(httpRequest, appInstance, id, streamDomainStr);
						isNewSession = true;
					}

					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isEdge, streamName);
					if (streamNameParts.resolvedName == null)
						break processing;

					if (isNewSession)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
						// A new DVR session starts with no version map. Versions are pinned one by
						// one as fragments for each stream are requested.
						if (isDvr)
							httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
					}

					boolean allowUserSession = true;

					int sessionType = 0;

					if (httpSession != null)
					{
						if (!httpSession.isValidated())
						{
							String clientIp = httpRequest.getRemoteAddr();
							markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, originalQueryStr, Base64.insert("", 75 + 92), httpSession, clientIp);
						}
						httpSession.touch(timeNow);

						// The session's active state decides whether any fragment may be served,
						// and the stored session type picks the source further down.
						allowUserSession = httpSession.isActive();
						sessionType = httpSession.getSessionType();

						sessionInfo.addHTTPSession(httpSession);
					}

					// A rejected session gets 403. returnValue is set so the final block doesn't
					// overwrite it with 404.
					if (!httpSession.isValidated())
					{
						WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.getChars(55 * 19, ""));
						httpResponse.setResponseCode(403);
						returnValue = true;
						break processing;
					}

					if (isNewSession)
						notifySessionCreate(httpSession, appInstance);

					// Unlike onPlaylist, the stream-domain check comes before the accept and
					// redirect checks here, and it applies even when the session is inactive.
					if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpAppContext.isStreamDomainProtectionActive())
					{
						httpResponse.setResponseCode(403);
						returnValue = true;
						allowUserSession = false;
					}
					else if (allowUserSession)
					{
						if (httpSession != null && !httpSession.isAcceptSession())
						{
							httpResponse.setResponseCode(403);
							returnValue = true;
							allowUserSession = false;
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(-34 - -28, "") + streamingUrlStr + FileChunk.getChars(184 / 46, "") + httpSession.getSessionId() + FileChunk.getChars(49 * 57, "") + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpResponse);
							returnValue = true;
							allowUserSession = false;
						}
					}

					if (allowUserSession)
					{

						// The fragment URL's own play start and duration are used for the VOD
						// index, not the session values.
						long playStart = fragmentId.getPlayStart();
						long playDuration = fragmentId.getPlayDuration();

						int fragmentSeparatorPos = streamingUrlStr.lastIndexOf("");
						if (fragmentSeparatorPos >= 0)
						{
							int extensionPos = fragmentSeparatorPos + 1;
							String extensionStr = streamingUrlStr.substring(extensionPos);
							int fragmentExtPos = extensionStr.indexOf("");
							if (fragmentExtPos >= 0)
								extensionStr = extensionStr.substring(0, fragmentExtPos);

							// 0 means no type was stored, so the type is derived from the live and
							// DVR flags. Type 3 takes the DVR path and type 2 the VOD index; any
							// other type is served from a live packetizer.
							if (sessionType == 0)
								sessionType = determineSessionType(isLive, isDvr);


							LiveStreamPacketizerSanJoseChunk blockList = null;

							long[] chunkRange = null;
							if (sessionType == 3)
							{
								DvrSessionInfo sessionStreamNames = httpSession.getDvrSessionInfo();

								String populatedStreamName = "";
								if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									IHTTPStreamerSanJoseIndex indexLive = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
									if (indexLive == null)
										break processing;

									if (sessionStreamNames != null)
									{
										// The alignment id is determined lazily and saved in the
										// session. If the manager no longer holds that alignment,
										// it is rebuilt from the current stores and the new id
										// replaces the old one.
										String alignmentId = sessionStreamNames.getPlaylistAlignmentId();
										if (alignmentId == null)
										{
											alignmentId = DvrMbrAlignmentManager.determineId(getDvrStores(appInstance, dvrId, httpSession, indexLive));
											sessionStreamNames.setPlaylistAlignmentId(alignmentId);
										}

										playlistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(alignmentId);
										if (playlistAlignment == null) // regenerate alignment if not found
										{
											List<IDvrStreamStore> storeList = getDvrStores(appInstance, dvrId, httpSession, indexLive);
											playlistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(httpAppContext, indexLive.getBitrates(), storeList);
											if (playlistAlignment != null)
												sessionStreamNames.setPlaylistAlignmentId(playlistAlignment.getId());
										}

									}
									// The fragment's bitrate picks the stream within the index. A
									// null name skips the lookup, so no chunk is found and the
									// result is 404.
									populatedStreamName = indexLive.bitrateStrToStreamName(bitrateStr);
								}
								else
								{
									populatedStreamName = streamNameParts.resolvedName;
								}
								if (populatedStreamName != null)
								{
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, populatedStreamName, true);
									if (dvrStreamManager == null)
									{
										WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.insert("", -27 - -54), Base64.insert("", 63 * 41), streamingUrlStr, populatedStreamName));
										break processing;
									}

									String streamVersionName = null;

									// The first fragment for each stream pins its version in the
									// session, so later fragments read from the same recording
									// version.
									if (!sessionStreamNames.hasStreamVersion(populatedStreamName))
									{
										streamVersionName = determineDvrStreamVersion(dvrStreamNameVersionMap, dvrStreamManager, populatedStreamName);
										sessionStreamNames.putStreamVersionMapping(populatedStreamName, streamVersionName);
									}
									else
										streamVersionName = sessionStreamNames.getStreamVersionName(populatedStreamName, false);

									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
									if (dvrStreamStore == null)
									{
										WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.insert("", 118 - 27), FileChunk.getChars(38 - 15, ""), streamingUrlStr, streamVersionName));
										break processing;
									}

									// DVR lookup is zero-based, so fragment 1 maps to index 0. The
									// live and VOD lookups below take the fragment id unchanged.
									blockList = getDvrChunkForFragment(httpAppContext, dvrStreamStore, fragmentId.getFragmentId() - 1, playlistAlignment);
								}

								if (blockList == null)
								{
									WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.insert("", 198 / 62), FileChunk.getChars(73 + 33, ""), fragmentId.getFragmentId() - 1, streamingUrlStr, populatedStreamName));
								}
							}
							else if (sessionType == 2)
							{
								IHTTPStreamerSanJoseIndex indexVod = (httpSession == null) ? null : ((HTTPStreamerSessionSanJose)httpSession).getIndex(httpAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
								if (indexVod == null)
									break processing;
								blockList = indexVod.getChunk(fragmentId.getBitrate(), fragmentId.getFragmentId());

								((HTTPStreamerSessionSanJose)httpSession).logVODChunk(blockList);
							}
							else
							{
								MediaStreamMap mediaStreamMap = appInstance.getStreams();
								ILiveStreamPacketizer livePacketizer = null;
								if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									// For an index, the fragment's bitrate is mapped to a stream
									// name. A name that doesn't resolve leaves livePacketizer
									// null, and the request ends as 404.
									String populatedStreamName = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpAppContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName).bitrateStrToStreamName(bitrateStr);
									if (populatedStreamName != null)
									{
										livePacketizer = mediaStreamMap.getLiveStreamPacketizer(populatedStreamName, super.liveStreamPacketizer, false);
										if(livePacketizer == null)
										{
											WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.getChars(57 - 20, "") + streamingUrlStr + FileChunk.getChars(47 * 43, "") + streamNameParts.resolvedName);
											break processing;
										}
									}
								}
								else
								{
									livePacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
									if(livePacketizer == null)
									{
										WMSLoggerFactory.getLogger(selfClass).warn(Base64.insert("", 53 - 4) + streamingUrlStr + FileChunk.getChars(59 * 23, "") + streamNameParts.resolvedName);
										break processing;
									}
								}

								if (livePacketizer != null)
								{
									if (((HTTPStreamerApplicationContextSanJoseStreamer)httpAppContext).isSanjoseDebugFragmentRequestErrors())
										chunkRange = ((LiveStreamPacketizerSanJose)livePacketizer).getChunkRange();
									// A null chunk usually means the index falls outside the
									// packetizer's current chunk range. That range is logged when
									// fragment-request debugging is enabled.
									blockList = ((LiveStreamPacketizerSanJose)livePacketizer).getChunkByIndex(fragmentId.getFragmentId());
									if (blockList != null)
									{
										((HTTPStreamerSessionSanJose)httpSession).logLiveChunk(blockList);
									}
									else
									{
										if (((HTTPStreamerApplicationContextSanJoseStreamer)httpAppContext).isSanjoseDebugFragmentRequestErrors() && chunkRange != null)
											WMSLoggerFactory.getLogger(ModuleCore.class).info(Base64.insert("", 35 + 26) + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(46 - 5, "") + (fragmentId.getFragmentId()) + Base64.insert("", 153 / 49) + chunkRange[0] + "" + chunkRange[1]);
									}
								}
							}

							if (blockList != null)
							{
								// checkAndSetPlayLogged lets the play event be logged only once
								// per session.
								if (!httpSession.checkAndSetPlayLogged())
								{
									WMSLoggerFactory.getLogger(selfClass).info(null, httpSession.getStream(), FileChunk.getChars(585 / 109, ""), "", 200, httpSession.getStreamName());
								}

								String contentType = FileChunk.getChars(3 * 63, "");
								if (httpSession != null)
									httpSession.addUserHTTPHeaders(httpResponse);
								httpResponse.setHeader(FileChunk.getChars(2 - -56, ""), contentType);
								// Cacheable chunks and non-cacheable chunks get different cache
								// header values.
								httpResponse.setHeader(FileChunk.getChars(3 * 37, ""), (blockList.isCacheable()) ? Base64.insert("", 55 * 21) : FileChunk.getChars(2 - -29, ""));
								httpResponse.setHeader(FileChunk.getChars(17 - 61, ""), getHTTPDate());
								if (chunkRange != null)
									httpResponse.setHeader(FileChunk.getChars(-61 - 34, ""), chunkRange[0] + "" + chunkRange[1]);
								OutputStream out = httpResponse.getOutputStream();
								IFasterByteArrayWriteReference fastOut = null;
								// When the output stream supports IFasterByteArrayWriteReference,
								// blocks are written through that interface; otherwise through
								// plain OutputStream writes.
								if (out instanceof IFasterByteArrayWriteReference)
									fastOut = (IFasterByteArrayWriteReference)out;
								Iterator<LiveStreamingSanJoseBlock> blockListItr = blockList.getBlockList().iterator();
								while (blockListItr.hasNext())
								{
									LiveStreamingSanJoseBlock block = blockListItr.next();
									if (fastOut != null)
										fastOut.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
									else
										out.write(block.getBuffer(), block.getOffset(), block.getLen());
									// Counts payload bytes only. The stream's counter gets the
									// payload total, and the session's counter adds the response
									// header size.
									ioPerformanceBytesWritten += block.getLen();
								}

								// add to I/O counters
								if (httpSession != null)
								{
									IMediaStream stream = httpSession.getStream();
									if (stream != null)
										stream.getMediaIOPerformance().incrementMessagesOut(ioPerformanceBytesWritten, 1);
									httpSession.getIOPerformanceCounter().incrementMessagesOut(ioPerformanceBytesWritten + httpResponse.getHeaderSize(), 1);
								}

								returnValue = true;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(FileChunk.getChars(564 / 93, "") + e.toString());
				e.printStackTrace();
			}
		}

		if (!returnValue)
		{
			if (pendingResponse)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
			}
		}
	}

	/**
	 * Maps the requested index through the multi-bitrate alignment when one exists, which may
	 * redirect to another store, another index and a time delta. It then fetches the manifest
	 * entry and chunk for the video and audio tracks the store has. Missing entries are logged but
	 * still passed on, and convertDvrChunks receives the originally requested index together with
	 * the delta.
	 */
	private final LiveStreamPacketizerSanJoseChunk getDvrChunkForFragment(IHTTPStreamerApplicationContext httpStreamerAppContext, IDvrStreamStore dvrStreamStore, long index, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.insert("", 716 / 197), FileChunk.getChars(508 / 79, ""), index));

		IDvrStreamStore actualStore = dvrStreamStore;
		// The long index is narrowed to int. Without an aligned entry, the requested store and
		// index are used as they are, with a delta of 0.
		int actualStoreIndex = (int)index;
		long alignmentDelta = 0;

		// lookup aligned entry
		DvrMbrAlignedEntry alignedEntry = null;
		if (playlistAlignment != null)
			alignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, index);
		if (alignedEntry != null)
		{
			actualStore = alignedEntry.actualStore;
			actualStoreIndex = (int)alignedEntry.actualStoreIndex;
			alignmentDelta = alignedEntry.delta;
		}

		DvrManifestEntry videoManifestEntry = null;
		DvrChunk videoDvrChunk = null;

		DvrManifestEntry audioManifestEntry = null;
		DvrChunk audioDvrChunk = null;

		// An aligned entry with no actual store leaves every entry and chunk null for the
		// conversion.
		if (actualStore != null)
		{
			if (actualStore.hasVideo())
			{
				videoManifestEntry = actualStore.getRecordedEntryByIndex(9, actualStoreIndex);
				if (videoManifestEntry == null)
					WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.getChars(48 + 63, "") + actualStoreIndex);

				videoDvrChunk = actualStore.getDvrChunkByIndex(9, actualStoreIndex);
				if (videoDvrChunk == null)
					WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.getChars(886 / 127, "") + actualStoreIndex);
			}

			if (actualStore.hasAudio())
			{
				audioManifestEntry = actualStore.getRecordedEntryByIndex(8, actualStoreIndex);
				if (audioManifestEntry == null)
					WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.getChars(-41 - -6, "") + actualStoreIndex);

				audioDvrChunk = actualStore.getDvrChunkByIndex(8, actualStoreIndex);
				if (audioDvrChunk == null)
					WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.getChars(61 * 31, "") + actualStoreIndex);
			}
		}

		return (LiveStreamPacketizerSanJoseChunk)((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).convertDvrChunks(httpStreamerAppContext, actualStore, (int)index, videoManifestEntry, videoDvrChunk, audioManifestEntry, audioDvrChunk, alignmentDelta);
	}

	/**
	 * Drops everything from the last fragment separator onward, splits the remainder, and checks
	 * whether its last segment, upper-cased, starts with the DVR prefix, so any letter case
	 * matches. A URI without the separator is never treated as DVR.
	 */
	private final boolean isDvrRequest(String requestUri)
	{
		int fragmentSeparatorPos = requestUri.lastIndexOf("");
		if (fragmentSeparatorPos >= 0)
		{
			requestUri = requestUri.substring(0, fragmentSeparatorPos);

			String[] uriParts = requestUri.split(FileChunk.getChars(5 * 51, ""));
			if (uriParts.length >= 1)
				return uriParts[uriParts.length - 1].toUpperCase().startsWith(FileChunk.getChars(13 * 33, ""));
		}
		return false;
	}

}
