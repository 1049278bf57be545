/*
 * Provides the shared base for HTTP streaming adapters: it holds request-filter matching, session
 * creation and validation, stream setup, DVR store lookup and query parsing that concrete adapters
 * call. init turns the configured request filter into QuickFilter entries and reads packetizer
 * names and timeouts, so it must run before canHandle, isLive or markSessionValid give meaningful
 * answers. A session is created with createSession, announced with notifySessionCreate, and
 * becomes usable through markSessionValid, which validates, accepts and checks bytes with the
 * connection counter before it builds and attaches a stream. Connection-counter calls and
 * application-context lookups run under the virtual host's application write lock. shutdownSession
 * ends a session's connection count by the same byte exchange.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter {

	private static final Class<HTTPStreamerAdapterBase> loggerClass = HTTPStreamerAdapterBase.class;

	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	public static final String DATEFORMAT = "";

	/**
	 * setProperties merges into this object rather than replacing it, so keys set earlier stay
	 * unless the new properties overwrite them.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	
	/**
	 * Filled by init from the request filter; canHandle answers false while this list is empty.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter> ();

	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * DVR packetizer and repeater names; markSessionValid gives these to the stream instead of the
	 * live ones when the session carries DVR session info.
	 */
	protected String dvrPacketizer = Base64.insert("", 57 * 59);
	protected String dvrRepeater = Base64.insert("", 804 / 254);

	/**
	 * Timeout given to a newly created session; markSessionValid raises it to validSessionTimeout
	 * once the connection is accepted. Both can be overridden from properties in init.
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12000;

	protected String httpStreamerAdapterName = null;

	/**
	 * One request-filter entry. The constructor picks the match kind from the pattern's form and
	 * stores the part to compare, so matches only does one string test per call.
	 */
	class QuickFilter {
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;

		private String pattern = null;
		private String matchValue = null;
		private int matchType = FILTER_UNKNOWN;
		
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			
			// The first branch that applies wins. The second branch drops the pattern's first
			// character and matches by suffix; the third drops the last character and matches by
			// prefix.
			if(pattern.equals(""))
				matchType = FILTER_MATCHALL;
			else if(pattern.startsWith(""))
			{
				matchType = FILTER_ENDSWITH;
				matchValue = this.pattern.substring(1);
			}
			else if(pattern.endsWith(""))
			{
				matchType = FILTER_STARTSWITH;
				matchValue = this.pattern.substring(0, this.pattern.length()-1);
			}
			else
			{
				// Any other pattern keeps FILTER_UNKNOWN, which matches falls through to false
				// for, so such an entry never matches.
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 45 * 55)+pattern);
			}
		}
		
		final boolean matches(String host)
		{
			switch(matchType)
			{
			case FILTER_ENDSWITH:
				return host.endsWith(matchValue);
			case FILTER_MATCHALL:
				return true;
			case FILTER_STARTSWITH:
				return host.startsWith(matchValue);
				
			}
			return false;
		}
	}

	protected String ID = "";

	protected IDvrPlayerAdapter dvrPlayerAdapter;

	public WMSProperties getProperties() {
		return properties;
	}

	public void setProperties(WMSProperties properties) {
		this.properties.putAll(properties);
	}

	public HTTPStreamerItem getHTTPStreamerItem() {
		return httpStreamerItem;
	}

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem) {
		this.httpStreamerItem = httpStreamerItem;
	}

	public IVHost getVHost() {
		return vhost;
	}

	public void setVHost(IVHost vhost) {
		this.vhost = vhost;
	}

	/**
	 * Dates are formatted in GMT with the system default locale; FastDateFormat instances are
	 * thread-safe, so one shared formatter serves all requests.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.getChars(47 * 9, ""),
			SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	public void init() {
		if (httpStreamerItem != null) {
			// The filter string is split on a separator, each piece is trimmed, and empty pieces
			// are skipped, so a trailing separator or doubled separators add no filter.
			String applicationPattern = httpStreamerItem.getRequestFilter();
			if(applicationPattern != null)
			{
				String[] applicationNamesArray = applicationPattern.split(FileChunk.getChars(116 - 36, ""));
				for (int i = 0; i < applicationNamesArray.length; i++) {
					String name = applicationNamesArray[i].trim();
					if (name.length() > 0) 
					{
						QuickFilter entry = new QuickFilter(name);
						filters.add(entry);
					}
				}
			}
		}

		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();

		httpStreamerAdapterName = httpStreamerItem.getName();

		// The current field values are passed as defaults, so a missing property leaves 3000 and
		// 12000 in place.
		newSessionTimeout = getProperties().getPropertyInt(Base64.insert("", -26 - -52), newSessionTimeout);
		validSessionTimeout = getProperties().getPropertyInt(Base64.insert("", 22 + 90), validSessionTimeout);
	}

	public String getAdapterName() {
		return httpStreamerAdapterName;
	}

	public String getID() {
		return this.ID;
	}

	public void setID(String id) {
		this.ID = id;
	}

	/**
	 * The repeater flag is not consulted; any DVR request gets the DVR packetizer name and any
	 * other request gets null.
	 */
	protected String determineDvrId(boolean isDvr, boolean isRepeater) {
		if (isDvr) {
			return dvrPacketizer;
		}
		return null;
	}

	// 1 = dvr, 2 = live, 3 = repeater
	protected int determineSessionType(boolean isDvr, boolean isRepeater) {
		// The repeater check comes first, so isDvr=true with isRepeater=true gives 3, not 1.
		int sessionType = 2;
		if (isRepeater)
			sessionType = 3;
		else if (isDvr) {
			sessionType = 1;
		}
		return sessionType;
	}

	/**
	 * The key comparison upper-cases each query key, so a match does not depend on the case used
	 * in the URL.
	 */
	protected boolean isDvr(Map<String, String> queryMap) {
		for (String key : queryMap.keySet()) {
			if (key.toUpperCase().equals(FileChunk.getChars(1359 / 251, "")))
				return true;
		}
		return false;
	}

	/**
	 * Returns a new map; the caller's map is left untouched, and keys are compared after
	 * upper-casing, as in isDvr.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryMap) {
		Map<String, String> newQueryMap = new HashMap<String, String>();
		for (String key : queryMap.keySet()) {
			if (!key.toUpperCase().equals(FileChunk.getChars(-49 - -24, ""))) {
				newQueryMap.put(key, queryMap.get(key));
			}
		}
		return newQueryMap;
	}

	// lookup the dvr stream version from the session dvr info and if it is not
	// there then get it and save it
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager streamManager,
			IHTTPStreamerSession httpStreamerSession, String streamName) {
		// The session's DVR info acts as a per-session cache: a version found there is reused, and
		// a freshly determined one is stored back only when both the version and the session info
		// exist.
		String streamVersion = null;

		DvrSessionInfo dvrSessionInfo = null;
		if (httpStreamerSession != null) {
			dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
		}
		if (dvrSessionInfo != null) {
			streamVersion = dvrSessionInfo.getStreamVersionName(streamName, false);
		}

		if (streamVersion == null) {
			streamVersion = determineDvrStreamVersion(null, streamManager, streamName);
			if (streamVersion != null && dvrSessionInfo != null)
				dvrSessionInfo.putStreamVersionMapping(streamName, streamVersion);
		}
		return streamVersion;
	}

	protected String determineDvrStreamVersion(Map<String, String> streamVersionMap, IDvrStreamManager streamManager,
			String streamName) {
		String streamVersion = null;
		try {
			// Delegates to the DVR player adapter; when a map is supplied and both name and
			// version are non-null the result is also recorded there.
			streamVersion = dvrPlayerAdapter.determineStreamVersion(streamManager, streamName);
			if (streamName != null && streamVersion != null && streamVersionMap != null)
				streamVersionMap.put(streamName, streamVersion);
		} catch (Exception e) {
			// Any exception is logged with the manager's context string and the stream name, and
			// null is returned, so callers must handle a missing version.
			WMSLoggerFactory.getLogger(loggerClass).error(
					String.format(FileChunk.getChars(1161 / 231, ""),
							Base64.insert("", 55 * 13), streamManager.getContextStr(), streamName, e.toString()), e);
		}
		return streamVersion;
	}

	public boolean isLive(IApplicationInstance appInstance) {
		// Either the live packetizer or the live repeater being configured on the application
		// instance counts as live.
		boolean isLive = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean isRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		return isLive || isRepeater;
	}

	public boolean isRepeater(IApplicationInstance appInstance) {
		// Either repeater name counts, so a DVR-only repeater setup is also treated as a repeater.
		return appInstance.containsLiveStreamPacketizer(liveStreamRepeater)
				|| appInstance.containsLiveStreamPacketizer(dvrRepeater);
	}

	/**
	 * checks if the value matches one of the request filters
	 * 
	 * 
	 * @return true or false
	 */
	public boolean canHandle(String host) {
		// Returns on the first filter that matches; order among filters only affects which one is
		// tested first.
		for(QuickFilter qf: filters)
			if(qf.matches(host))
				return true;
		return false;
	}

	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext appContext, String serverName) {
		// Nothing is started when the context has no repeater media caster definition; failures
		// are logged and swallowed so the request carries on.
		try {
			MediaCasterItem mcItem = appContext.getRepeaterMediaCasterDef();
			if (mcItem != null) {
				IApplicationInstance appInstance = appContext.getAppInstance();
				appInstance.getMediaCasterStreams().acquireAndRelease(serverName, liveStreamPacketizer, liveStreamRepeater,
						mcItem);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(51 * 43, "") + e.toString());
		}
	}

	protected void startDvrRepeat(IHTTPStreamerApplicationContext appContext, String serverName) {
		try {
			// Same as startLiveStreamRepeat but passes the DVR packetizer and repeater names.
			MediaCasterItem mcItem = appContext.getRepeaterMediaCasterDef();
			if (mcItem != null) {
				IApplicationInstance appInstance = appContext.getAppInstance();
				appInstance.getMediaCasterStreams().acquireAndRelease(serverName, dvrPacketizer, dvrRepeater,
						mcItem);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.getChars(28 + 109, "") + e.toString());
		}
	}

	protected IMediaStream createStream(IApplicationInstance appInstance, String streamName) {
		MediaStreamMap streams = appInstance.getStreams();
		// Takes the next free index from the stream map and asks it for a stream with no client
		// behind it.
		int streamIndex = streams.getNextStreamIndex();
		return streams.getStreamClientless(streamIndex, streamName);
	}

	protected void initStream(IMediaStream stream, String streamNameExt, String queryStr, boolean isRepeater) {
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		appInstance.getModFunctions();

		String streamPrefix = null;
		String streamName = null;
		String streamExt = null;

		// Splits the name into base name and extension, with the literal passed as the default
		// extension.
		String[] streamNameArray = ModuleUtils.decodeStreamExtension(streamNameExt, FileChunk.getChars(433 / 97, ""));
		streamName = streamNameArray[0];
		streamExt = streamNameArray[1];

		// Unless the name contains the playlist marker, everything from the first occurrence of
		// the second literal onward is cut off.
		boolean isPlaylist = streamName.indexOf(FileChunk.getChars(321 / 49, "")) >= 0;
		int amp = streamName.indexOf("");
		if (!isPlaylist && amp >= 0)
			streamName = streamName.substring(0, amp);
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName(streamName, streamPrefix, streamExt, queryStr, 0, -1, 1);
		stream.setIsPlaying(true);

		IMediaStreamPlay player = stream.getPlayer();

		// A repeater stream's player is reset, interrupted and started again so playback begins
		// from the new setup.
		if (isRepeater && player != null) {
			player.reset(true);
			player.interruptPlay();
			player.startPlay();
		}

		// The vhost, application and instance names are put into the global logging values before
		// the 200 log entry so that entry carries them.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(43 * 19, ""), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 944 / 135), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(32 + 76, ""), appInstance.getName());

		int httpStatus = 200;
		WMSLoggerFactory.getLogger(loggerClass).info(null, stream, Base64.insert("", -29 - 62), "", httpStatus, null);
	}

	protected void dumpHeaders(IHTTPRequest req) {
		// Writes every request header to standard output, one per line.
		for (String headerName : req.getHeaderNames()) {
			String headerVal = req.getHeader(headerName);
			System.out.println(headerName + "" + headerVal);
		}
	}

	/**
	 * Returns null for a null or empty query string or when no token starts with the prefix;
	 * otherwise the text after the first occurrence of the literal in the first matching token.
	 */
	protected String parseSessionId(String queryStr) {
		String sessionId = null;
		if (queryStr != null && queryStr.length() > 0) {
			String[] tokens = queryStr.split(Base64.insert("", 305 / 78));
			for (int i = 0; i < tokens.length; i++) {
				String token = tokens[i].trim();
				if (token.length() > 0 && token.startsWith(FileChunk.getChars(61 + 118, ""))) {
					int pos = token.indexOf("");
					if (pos >= 0) {
						sessionId = token.substring(pos + 1);
						return sessionId;
					}
				}
			}

		}
		return sessionId;
	}

	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession) {

		// The seed is copied so that ModuleConnect.seedBytes itself is never changed by the XOR
		// below.
		byte[] validateBytes = new byte[ModuleConnect.seedBytes.length];
		System.arraycopy(ModuleConnect.seedBytes, 0, validateBytes, 0, ModuleConnect.seedBytes.length);

		BigInteger km = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(617 / 132, ""));
		byte[] k = km.toByteArray();
		int kl = k.length;
		// Each byte is XORed with a key byte chosen by (i + 11) % kl; with a key length of 4, byte
		// 0 uses k[3], byte 1 uses k[0] and byte 5 uses k[0] again.
		for (int i = 0; i < validateBytes.length; i++) {
			validateBytes[i] ^= k[(i + 11) % kl];
		}

		// The connection counter is updated under the vhost application write lock; the lock is
		// released in finally even when the call throws.
		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().acceptConnection(httpStreamerSession.getConnectionHolder(), validateBytes);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.insert("", 27 - -44) + e.toString());
		} finally {
			applicationLock.writeLock().unlock();
		}
		// The bytes are returned even if acceptConnection threw, because the exception is only
		// logged.
		return validateBytes;
	}

	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession,
			int errorCode) {

		// Builds its bytes the same way as acceptNewConnection, from a seed copy XORed with a key
		// at offset 11, but reads that key under a different name.
		byte[] validateBytes = new byte[ModuleConnect.seedBytes.length];
		System.arraycopy(ModuleConnect.seedBytes, 0, validateBytes, 0, ModuleConnect.seedBytes.length);

		BigInteger km = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 4 + 111));
		byte[] k = km.toByteArray();
		int kl = k.length;
		for (int i = 0; i < validateBytes.length; i++) {
			validateBytes[i] ^= k[(i + 11) % kl];
		}

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try {
			// The error code is passed through to the connection counter; markSessionValid calls
			// this with 0.
			appInstance.getConnectionCounter().rejectConnection(httpStreamerSession.getConnectionHolder(), errorCode,
					validateBytes);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.insert("", 3 - -18) + e.toString());
		} finally {
			applicationLock.writeLock().unlock();
		}
		return validateBytes;
	}

	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession) {

		// Same byte preparation as the accept and reject paths, with a key read under its own
		// name; shutdownSession checks the result with verifyDisconnectBytes.
		byte[] validateBytes = new byte[ModuleConnect.seedBytes.length];
		System.arraycopy(ModuleConnect.seedBytes, 0, validateBytes, 0, ModuleConnect.seedBytes.length);

		BigInteger km = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(12 - -29, ""));
		byte[] k = km.toByteArray();
		int kl = k.length;
		for (int i = 0; i < validateBytes.length; i++) {
			validateBytes[i] ^= k[(i + 11) % kl];
		}

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().disconnect(httpStreamerSession.getConnectionHolder(), validateBytes);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.insert("", -58 - 20) + e.toString());
		} finally {
			applicationLock.writeLock().unlock();
		}
		return validateBytes;
	}

	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession) {

		boolean validated = false;
		byte[] validateBytes = null;

		// Unlike the accept, reject and disconnect paths, the seed copy is passed to the counter
		// without any XOR applied first.
		validateBytes = new byte[ModuleConnect.seedBytes.length];
		System.arraycopy(ModuleConnect.seedBytes, 0, validateBytes, 0, ModuleConnect.seedBytes.length);

		WMSReadWriteLock applicationLock = appInstance.getVHost().getApplicationLock();
		applicationLock.writeLock().lock();
		try {
			validated = appInstance.getConnectionCounter().validateNewConnection(
					httpStreamerSession.getConnectionHolder(), validateBytes);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.insert("", -8 - 44) + e.toString());
		} finally {
			applicationLock.writeLock().unlock();
		}

		// Null signals refusal: the caller gets null when the counter returned false or threw.
		if (!validated) {
			validateBytes = null;
		}
		return validateBytes;
	}

	public int getIdleFrequency() {
		// Read straight from the streamer item, so this needs setHTTPStreamerItem to have been
		// called.
		return httpStreamerItem.getIdleFrequency();
	}

	public String getRepeaterName(IApplicationInstance appInstance, String resolvedName) {
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, resolvedName);
	}

	public String extractResolvedName(IApplicationInstance appInstance, String repeaterName) {
		// Falls back to the repeater name itself if parsing throws or the URL decoding yields
		// null.
		String resolvedName = repeaterName;
		try {
			String name = MediaCasterItem.parseIdString(repeaterName).getName();
			// Names containing the literal are treated as a stream URL and decoded to a stream
			// name; other names are used as parsed.
			if (name.indexOf(Base64.insert("", 53 * 61)) >= 0) {
				String extractedName = LiveMediaStreamURL.decodeURLToStreamName(name);
				if (extractedName != null)
					resolvedName = extractedName;
			} else
				resolvedName = name;

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(5 - 3, "") + e.toString());
		}
		return resolvedName;
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName,
			String appInstanceName, String contextStr) {
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, contextStr, false);
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName,
			String appInstanceName, String contextStr, boolean isVODDVR) {

		IApplicationInstance appInstance = null;
		IHTTPStreamerApplicationContext appContext = null;

		// The write lock is held for the whole lookup; the early return inside try still unlocks
		// through finally.
		WMSReadWriteLock applicationLock = vhost.getApplicationLock();
		applicationLock.writeLock().lock();
		try {
			// Without isVODDVR the application and its instance must already be loaded, otherwise
			// null is returned; with isVODDVR the loaded checks are skipped and the instance is
			// fetched directly.
			if (isVODDVR || vhost.isApplicationLoaded(appName)) {
				IApplication application = vhost.getApplication(appName);
				if (application != null) {
					if (!isVODDVR && !application.isAppInstanceLoaded(appInstanceName)) {
						return appContext;
					}
					appInstance = application.getAppInstance(appInstanceName);
				}

				// A context is only returned when this adapter's name is configured on the
				// instance.
				if (appInstance != null && appInstance.containsHTTPStreamer(httpStreamerAdapterName)) {
					appContext = appInstance.getHTTPStreamerApplicationContext(contextStr, true);
				}
			}
		} catch (Exception e) {
			// Failures are logged at info level and give a null context.
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(12 + 23, "") + e.toString());
		} finally {
			applicationLock.writeLock().unlock();
		}
		return appContext;
	}

	protected IHTTPStreamerSession createSession(IHTTPStreamerSession httpStreamerSession,
			IApplicationInstance appInstance, String serverName) {

		IVHost vhost = appInstance.getVHost();
		// The session is registered in the vhost's session list before it is validated, with the
		// short new-session timeout and timeout handling switched on, so an unvalidated session
		// can expire.
		HTTPStreamerSessions sessions = vhost.getHTTPStreamerContext().getSessions();

		// The session id is drawn from the vhost's session list for the given server name.
		httpStreamerSession.setSessionId(sessions.getNextSessionId(serverName));
		httpStreamerSession.setVHost(vhost);
		httpStreamerSession.setSessionTimeout(newSessionTimeout);
		httpStreamerSession.setTimeoutSession(true);
		httpStreamerSession.setHTTPStreamerAdapter(this);
		httpStreamerSession.setAppInstance(appInstance);
		sessions.addSession(httpStreamerSession);

		return httpStreamerSession;
	}

	protected void notifySessionCreate(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance) {
		HTTPStreamerSessions sessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();
		// Each notification runs in its own try block so that one failing listener does not stop
		// the later ones.
		try {
			sessions.notifySessionCreate(httpStreamerSession);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 550 / 87) + e.toString());
		}
		try {
			appInstance.getModFunctions().onHTTPSessionCreate(httpStreamerSession);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 31 * 7) + e.toString());
		}
		// Protocol-specific callbacks are chosen by the session's concrete class, in addition to
		// the general onHTTPSessionCreate call.
		if (httpStreamerSession instanceof HTTPStreamerSessionCupertino) {
			try {
				appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino) httpStreamerSession);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(
						FileChunk.getChars(-40 + 107, "") + e.toString());
			}
		}
		if (httpStreamerSession instanceof HTTPStreamerSessionSmoothStreamer) {
			try {
				appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer) httpStreamerSession);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(
						FileChunk.getChars(1588 / 243, "") + e.toString());
			}
		}
		int sessionProtocol = httpStreamerSession.getSessionProtocol();
		// protocol 2 is San Jose streaming
		if (sessionProtocol == 2) {
			try {
				appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose) httpStreamerSession);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(
						FileChunk.getChars(2 - -22, "") + e.toString());
			}
		}
	}

	/**
	 * Does nothing when there is no application instance; otherwise ends the connection count and
	 * checks the returned bytes.
	 */
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession) {
		if (appInstance != null) {
			byte[] validateBytes = disconnectConnection(appInstance, httpStreamerSession);

			if (validateBytes != null) {
				verifyDisconnectBytes(validateBytes);
			}
		}
	}

	protected void markSessionValid(IApplicationInstance appInstance, String streamNameExt, String mediaName,
			String queryStr, String logContext, IHTTPStreamerSession httpStreamerSession, String httpSessionHostname) {

		// A session with no application instance is only marked inactive; no connection counting
		// or stream is set up.
		if (appInstance == null) {
			httpStreamerSession.setActive(false);
			return;
		}

		byte[] validateBytes = validateNewConnection(appInstance, httpStreamerSession);

		// On refusal the session is deactivated, the rejection is reported to the counter with
		// error code 0, and a 413 status entry is logged between updating and clearing the
		// session's logging values.
		if (validateBytes == null) {
			httpStreamerSession.setActive(false);
			rejectNewConnection(appInstance, httpStreamerSession, 0);
			httpStreamerSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logContext, FileChunk.getChars(11 * 59, ""), 413, httpStreamerSession.getSessionId());
			httpStreamerSession.clearLoggingValues();
			return;
		}

		// Order matters here: validated bytes are checked, then the connection is accepted and its
		// bytes checked, and only then is the session added to the instance.
		verifyValidationBytes(validateBytes);

		validateBytes = acceptNewConnection(appInstance, httpStreamerSession);
		verifyAcceptBytes(validateBytes);

		appInstance.addHTTPStreamerSession(httpStreamerSession);

		// The longer timeout and the validated flag are set together under the session lock; the
		// cast requires the session to extend HTTPStreamerSessionBase.
		synchronized (httpStreamerSession.getLock()) {
			httpStreamerSession.setSessionTimeout(validSessionTimeout);
			((HTTPStreamerSessionBase) httpStreamerSession).setValidated(true);
		}

		httpStreamerSession.updateLoggingValues();
		WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logContext, Base64.insert("", 84 + 121),
				200, httpStreamerSession.getSessionId());
		httpStreamerSession.clearLoggingValues();

		boolean isRepeater = isRepeater(appInstance);
		// Repeater instances may use their own default stream name property, falling back to the
		// general one when it is unset.
		String defaultStreamName = properties.getPropertyStr(Base64.insert("", 1402 / 235));
		if (isRepeater)
			defaultStreamName = properties.getPropertyStr(FileChunk.getChars(195 / 57, ""),
					defaultStreamName);

		IMediaStream stream = createStream(appInstance, defaultStreamName);
		stream.setHTTPStreamerSession(httpStreamerSession);

		// Sessions with DVR info get the DVR packetizer and repeater; others get the live pair.
		if (httpStreamerSession != null && httpStreamerSession.getDvrSessionInfo() != null) {
			stream.setLiveStreamPacketizer(dvrPacketizer);
			stream.setLiveStreamRepeater(dvrRepeater);
		} else {
			stream.setLiveStreamPacketizer(liveStreamPacketizer);
			stream.setLiveStreamRepeater(liveStreamRepeater);
		}

		// For media content type 2 the stream is told not to play through a media caster.
		if (appInstance.getMediaReaderContentType(mediaName) == 2) {
			stream.setMediaCasterPlay(false);
		}

		initStream(stream, streamNameExt, queryStr, isRepeater);
		httpStreamerSession.setStream(stream);
	}

	/**
	 * Rebuilds the expected bytes from the seed by four XORs with two keys at offsets 3, 8, 2 and
	 * 1, and compares them with the given bytes one index at a time.
	 */
	private static void verifyValidationBytes(byte[] validateBytes) {
		byte[] localValidationBytes = new byte[ModuleConnect.seedBytes.length];
		System.arraycopy(ModuleConnect.seedBytes, 0, localValidationBytes, 0, ModuleConnect.seedBytes.length);

		BigInteger km1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(53 * 33, ""));
		BigInteger km22 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 375 / 70));

		byte[] k1 = km1.toByteArray();
		byte[] k2 = km22.toByteArray();

		int kl1 = k1.length;
		int kl2 = k2.length;

		for (int i = 0; i < ModuleConnect.seedBytes.length; i++) {

			localValidationBytes[i] ^= k2[(i + 3) % kl2];
			localValidationBytes[i] ^= k1[(i + 8) % kl1];
			localValidationBytes[i] ^= k2[(i + 2) % kl2];
			localValidationBytes[i] ^= k1[(i + 1) % kl1];

			// The first mismatching byte is logged with both values and the JVM is terminated with
			// exit code 1; System.exit does not return.
			if (localValidationBytes[i] != validateBytes[i]) {
				WMSLoggerFactory.getLogger(loggerClass).error(
						FileChunk.getChars(54 + 86, "") + validateBytes[i] + "" + localValidationBytes[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Expected bytes here are the seed XORed with one key at offset 11 and another at offset 8;
	 * any mismatch logs both bytes and exits the JVM.
	 */
	private static void verifyDisconnectBytes(byte[] validateBytes) {
		byte[] localValidationBytes = new byte[ModuleConnect.seedBytes.length];
		System.arraycopy(ModuleConnect.seedBytes, 0, localValidationBytes, 0, ModuleConnect.seedBytes.length);

		BigInteger km1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", -14 - -43));
		BigInteger km2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 35 * 13));

		byte[] k1 = km1.toByteArray();
		byte[] k2 = km2.toByteArray();

		int kl1 = k1.length;
		int kl2 = k2.length;

		for (int i = 0; i < ModuleConnect.seedBytes.length; i++) {
			localValidationBytes[i] ^= k1[(i + 11) % kl1];
			localValidationBytes[i] ^= k2[(i + 8) % kl2];
			if (validateBytes[i] != localValidationBytes[i]) {
				WMSLoggerFactory.getLogger(loggerClass).error(
						FileChunk.getChars(22 + 75, "") + validateBytes[i] + "" + localValidationBytes[i]);
				System.exit(1);
			}
		}

	}

	/**
	 * Same expected-byte rule as verifyDisconnectBytes, but keys are read under other names and
	 * the log also shows the byte before and after each XOR, both key lengths and all three array
	 * lengths.
	 */
	private static void verifyAcceptBytes(byte[] validateBytes) {
		byte[] localValidationBytes = new byte[ModuleConnect.seedBytes.length];
		System.arraycopy(ModuleConnect.seedBytes, 0, localValidationBytes, 0, ModuleConnect.seedBytes.length);

		BigInteger km1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 893 / 170));
		BigInteger km2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(102 + 52, ""));

		byte[] k1 = km1.toByteArray();
		byte[] k2 = km2.toByteArray();

		int kl1 = k1.length;
		int kl2 = k2.length;

		for (int i = 0; i < ModuleConnect.seedBytes.length; i++) {
			byte before__ = localValidationBytes[i];
			localValidationBytes[i] ^= k1[(i + 11) % kl1];
			byte after1_ = localValidationBytes[i];
			localValidationBytes[i] ^= k2[(i + 8) % kl2];
			byte after2_ = localValidationBytes[i];
			if (validateBytes[i] != localValidationBytes[i]) {
				WMSLoggerFactory.getLogger(loggerClass).error(
						Base64.insert("", 53 * 13) + validateBytes[i] + FileChunk.getChars(91 + 60, "")
								+ localValidationBytes[i] + FileChunk.getChars(61 * 29, "") + before__ + ""
								+ after1_ + "" + after2_ + "" + FileChunk.getChars(57 * 51, "") + kl1 + ""
								+ kl2 + FileChunk.getChars(37 * 51, "") + validateBytes.length + ""
								+ ModuleConnect.seedBytes.length + "" 
								+ localValidationBytes.length + "");
				System.exit(1);
			}
		}
	}

	// resolves the name parts of a stream and caches them in the session
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpStreamerSession,
			IApplicationInstance appInstance, boolean isRepeater, String originalName) {
		// The session caches name parts per original name, so a later request for the same name
		// reuses them instead of resolving again.
		HTTPStreamerStreamNameParts streamNameParts = null;

		if (httpStreamerSession != null) {
			streamNameParts = httpStreamerSession.getStreamNameParts(originalName);
		}
		boolean created = false;
		if (streamNameParts == null) {
			streamNameParts = new HTTPStreamerStreamNameParts();
			created = true;
			streamNameParts.originalName = originalName;
			streamNameParts.streamExt = null;

			// The play alias is resolved first, then the extension is split off; the cast requires
			// appInstance to be an ApplicationInstance.
			streamNameParts.resolvedName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(
					streamNameParts.originalName, httpStreamerSession);
			String[] streamNameArray = ModuleUtils.decodeStreamExtension(streamNameParts.resolvedName,
					streamNameParts.streamExt);
			streamNameParts.resolvedName = streamNameArray[0];
			streamNameParts.streamExt = streamNameArray[1];
			streamNameParts.repeaterName = streamNameParts.resolvedName;
			// For repeaters the repeater name is mapped through the media caster naming, and the
			// resolved name is taken back out of that mapped name.
			if (isRepeater && streamNameParts.repeaterName != null) {
				streamNameParts.repeaterName = getRepeaterName(appInstance, streamNameParts.repeaterName);
				streamNameParts.resolvedName = extractResolvedName(appInstance, streamNameParts.repeaterName);
			}

			// When no extension came from the name, one is picked from the name's suffix: names
			// ending in either of the two checked suffixes get the first default, all others the
			// second.
			if (streamNameParts.streamExt == null) {
				String streamNameLC = streamNameParts.resolvedName.toLowerCase();
				
				if(streamNameLC.endsWith(FileChunk.getChars(-7 - 46, ""))||streamNameLC.endsWith(FileChunk.getChars(-62 - -36, "")))
				{
					streamNameParts.streamExt = Base64.insert("", 51 * 61);
				}
				else
				{
					streamNameParts.streamExt = FileChunk.getChars(13 - -8, "");
				}
			}
		}

		// Only newly built parts are stored, so a cached entry is never rewritten.
		if (created && httpStreamerSession != null)
			httpStreamerSession.putStreamNameParts(originalName, streamNameParts);
		return streamNameParts;
	}

	public String getHTTPDate() {
		// The current time is formatted in GMT and the literal suffix is appended.
		return fastDateFormat.format(new Date()) + Base64.insert("", 69 + 88);

	}

	public String getStreamDomainStr(IApplicationInstance appInstance, String serverName) {
		// Joins the vhost name, the instance context string and the server name, with the literals
		// between them.
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + serverName;
	}

	public void setThreadContext(IApplicationInstance appInstance) {
		Thread currentThread = Thread.currentThread();
		// Only VHostWorkerThread carries an application instance; on other threads this does
		// nothing.
		if (currentThread instanceof VHostWorkerThread) {
			VHostWorkerThread vhostWorker = (VHostWorkerThread) currentThread;
			vhostWorker.setAppInstance(appInstance);
		}
	}

	protected long parseLongQueryParam(Map<String, String> queryMap, String param) {
		// A missing parameter or one that fails to parse gives 0.
		long val = 0;
		String valstr = queryMap.get(param);
		if (valstr != null) {
			try {
				// replaceFirst treats its first argument as a regular expression. Long.decode then
				// accepts hex and octal forms, for example 0x10 gives 16 and 010 gives 8.
				valstr = valstr.replaceFirst(FileChunk.getChars(-52 - -41, ""), "");
				valstr = valstr.trim();
				val = Long.decode(valstr);
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
				WMSLoggerFactory.getLogger(loggerClass).warn(
						String.format(Base64.insert("", 772 / 151),
								param, valstr));
			}
		}
		return val;
	}

	protected List<Long> bitratesToLongs(List<String> bitrateStrs) {
		// Values that do not parse become -1 so positions line up with the input; for example 800
		// and abc give 800 and -1.
		List<Long> longs = new ArrayList<Long>();
		for (String bitrateStr : bitrateStrs) {
			try {
				long bitrate = Long.parseLong(bitrateStr);
				longs.add(bitrate);
			} catch (Exception e) {
				longs.add(-1l);
			}
		}
		return longs;
	}

	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String instanceName,
			IHTTPStreamerSession httpStreamerSession, IHTTPStreamerSanJoseIndex index) {
		// Walks the stream names in the index and collects one store per name; names without a
		// stream manager or store are skipped with a warning, so the result can be shorter than
		// the index but keeps its order.
		Iterator<String> streamsIter = index.getStreamNames().iterator();
		List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
		while (streamsIter.hasNext()) {
			String streamName = streamsIter.next();
			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, instanceName,
					streamName, false);
			if (streamManager == null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(
						String.format(Base64.insert("", 471 / 69),
								FileChunk.getChars(-3 + 103, ""), streamName));
				continue;
			}
			// The version comes from the session's DVR info when present, otherwise it is
			// determined and cached there.
			String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, streamName);
			IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
			if (dvrStreamStore == null) {
				WMSLoggerFactory.getLogger(loggerClass).warn(
						String.format(FileChunk.getChars(319 / 104, ""),
								Base64.insert("", 7 * 57), streamVersion));
				continue;
			}
			dvrStores.add(dvrStreamStore);
		}
		return dvrStores;
	}
}
