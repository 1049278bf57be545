/*
 * Abstract base for a media caster, holding the state that brings one source stream into an
 * application instance: merged configuration, a list of network sessions, connect and
 * stream-timeout timestamps, and a running flag. Sessions are guarded by `lock`, and the most
 * recently added one counts as current. Changes to the running flag are made under their own lock,
 * and the application instance is notified only on a real transition. `init` must run first,
 * because methods such as `setStream`, `getIdleTimeout` and the validator calls read `appInstance`
 * and `mediaCasterDef`.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * Static, so one switch turns debug logging in the session methods on or off for every caster
	 * at once.
	 */
	public static boolean debugLog = false;
	
	protected IApplicationInstance appInstance = null;
	protected String mediaCasterId = FileChunk.getChars(25 * 59, "");
	protected IMediaStream stream = null;
	protected String streamExt = FileChunk.getChars(35 + 91, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * A value of -1 means no time has been recorded yet; `getReconnectDelay` treats any negative
	 * last attempt as "no attempt yet".
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;
	protected int streamTimeout = 0;
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;
	protected boolean streamIsRunning = false;
	/**
	 * Used only by `setStreamRunning` for its compare-and-set; the plain getter and setter for
	 * `streamIsRunning` do not take this lock.
	 */
	protected Object streamIsRunningLock = new Object();
	
	/**
	 * Kept in the order sessions were added, and the last element is the current session. Every
	 * access in this class holds `lock`.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	protected Object lock = new Object();
	
	/**
	 * In milliseconds, 3000 by default, and `init` may replace it from the merged properties.
	 */
	protected int reconnectWaitTime = 3 * 1000;
	protected int mediaCasterType = 0; 

	/**
	 * Clears both values under `lock`; the plain setters for the same fields do not lock.
	 */
	public void resetStreamTimeout()
	{
		synchronized (lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}

	/**
	 * Produces one entry per session, made of its index, a separator and its hash code. It is also
	 * called from `addSession` and `removeSession` while `lock` is already held, which works
	 * because Java monitors are reentrant.
	 */
	public String getSessionListDebug()
	{
		String ret = "";
		IoSession session = null;
		
		synchronized (lock)
		{
			int i = 0;
			for(Iterator<IoSession> it = sessions.iterator();it.hasNext();)
			{
				session = it.next();
				ret += ""+i+FileChunk.getChars(67 + 65, "")+session.hashCode()+" ";
				i++;
			}
		}
		return ret+"";
	}
	
	/**
	 * Compares by reference against the last-added session, so an equal but distinct object is not
	 * current; with no sessions the result is false.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean isCurrent = false;
		IoSession lastSession = null;
		
		synchronized (lock)
		{
			if (sessions.size() > 0)
			{
				lastSession = sessions.get(sessions.size()-1);
				isCurrent = lastSession == session;
				
				if (debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.insert("", 41 * 17)+session.hashCode()+""+getSessionListDebug());
			}
		}
	
		return isCurrent;
	}
	
	/**
	 * Returns null when no session is tracked.
	 */
	public IoSession getLastSession()
	{
		IoSession session = null;

		synchronized (lock)
		{
			if (sessions.size() > 0)
			{
				session = sessions.get(sessions.size()-1);
			}
		}
		return session;
	}
	
	/**
	 * Duplicates are not checked, so adding the same session twice lists it twice, and it stays
	 * current until something newer is added.
	 */
	public void addSession(IoSession session)
	{
		synchronized (lock)
		{
			sessions.add(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.getChars(41 * 49, "")+session.hashCode()+""+getSessionListDebug());
		}
	}

	public void removeSession(IoSession session)
	{
		synchronized (lock)
		{
			// `List.remove` drops only the first match by `equals`; removing an absent session
			// changes nothing.
			sessions.remove(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.insert("", 29 * 63)+session.hashCode()+""+getSessionListDebug());
		}
	}

	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		
		// Definition properties are copied first and the application instance's media caster
		// properties second, so if `cloneProperties` overwrites existing keys, the
		// application-level values win.
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(),properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(),properties);
		
		// The current value, normally 3000, is the fallback when the property is absent.
		this.reconnectWaitTime = this.properties.getPropertyInt(FileChunk.getChars(49 - -4, ""), reconnectWaitTime);
	}
	
	/**
	 * The flag is compared and updated under `streamIsRunningLock`, but the notification is sent
	 * after the lock is released. Setting the same value twice sends nothing, and no notification
	 * is sent when `appInstance` is null. The cast requires the instance to be an
	 * `ApplicationInstance`.
	 */
	protected void setStreamRunning(boolean isRunning)
	{
		boolean newState = false;
		synchronized(streamIsRunningLock)
		{
			if (streamIsRunning != isRunning)
			{
				streamIsRunning = isRunning;
				newState = true;
			}
		}
		if (newState)
		{
			if (appInstance != null)
			{
				if (isRunning)
					((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
				else
					((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
			}
		}
	}
	
	public IVHost getVHost()
	{
		IVHost vhost = null;
		if (appInstance != null)
		{
			vhost = appInstance.getVHost();
		}
		return vhost;
	}

	public String getMediaCasterId() {
		return mediaCasterId;
	}

	public void setMediaCasterId(String mediaCasterId) {
		this.mediaCasterId = mediaCasterId;
	}

	public IMediaStream getStream() {
		return stream;
	}

	/**
	 * Requires `appInstance` to be a non-null `ApplicationInstance`, because the notification call
	 * casts it without a check.
	 */
	public void setStream(IMediaStream stream) {
		
		this.stream = stream;
		
		((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}
	
	public MediaCasterItem getMediaCasterDef() {
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef) {
		this.mediaCasterDef = mediaCasterDef;
	}
	
	/**
	 * Reads the definition, so `mediaCasterDef` must already be set.
	 */
	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}

	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}

	/**
	 * In this class it only logs a warning; `doWatchdog` likewise just returns false.
	 */
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(FileChunk.getChars(59 * 37, ""));
	}

	public boolean doWatchdog()
	{
		return false;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public int getStreamTimeout() {
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout) {
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime() {
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime) {
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq() {
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq) {
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason() {
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason) {
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime() {
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime) {
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset() {
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset) {
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}
	
	/**
	 * True while at least one session is tracked.
	 */
	public boolean isSession()
	{
		boolean ret = false;
		synchronized (lock)
		{
			ret = sessions.size() > 0;
		}
		return ret;
	}
	
	public boolean isStream()
	{
		return stream != null;
	}

	public long getConnectLastAttempt() {
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt) {
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess() {
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess) {
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset() {
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset) {
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning() {
		return streamIsRunning;
	}

	public void setStreamIsRunning(boolean streamIsRunning) {
		this.streamIsRunning = streamIsRunning;
	}

	public Object getStreamIsRunningLock() {
		return streamIsRunningLock;
	}

	public int getReconnectWaitTime() {
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime) {
		this.reconnectWaitTime = reconnectWaitTime;
	}

	/**
	 * Returns how many milliseconds remain before a retry is allowed. For example, with a wait of
	 * 3000, a last attempt at 10000 and now at 11200, `waitFor` is 1200 and the delay is 1800. If
	 * now is 13500, `waitFor` is 3500, which is not below the wait, so the delay is 0. It is also
	 * 0 when the clock has not moved past the last attempt or no attempt has been recorded.
	 */
	protected int getReconnectDelay(long nowTimeMs)
	{
		int reconnectDelay = 0;
		if (connectLastAttempt >= 0)
		{
			long waitFor = nowTimeMs-connectLastAttempt;
			if (waitFor > 0 && waitFor < reconnectWaitTime)
			{
				reconnectDelay = (int)(reconnectWaitTime - waitFor);
			}
		}
		return reconnectDelay;
	}
	
	public int getMediaCasterType() {
		return mediaCasterType;
	}

	public void setMediaCasterType(int type) {
		this.mediaCasterType = type;
	}
	
	/**
	 * Allows the caster (returns true) when there is no application instance or no validator;
	 * otherwise the validator's answer decides.
	 */
	protected boolean validateMediaCaster()
	{
		boolean ret = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster validator = appInstance.getMediaCasterValidator();
			if (validator != null)
				ret = validator.onValidateMediaCaster(appInstance, this);
		}
		return ret;
	}

	/**
	 * Uses the same default-to-true rule as `validateMediaCaster`, but calls the validator's reset
	 * hook.
	 */
	protected boolean resetMediaCaster()
	{
		boolean ret = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster validator = appInstance.getMediaCasterValidator();
			if (validator != null)
				ret = validator.onResetMediaCaster(appInstance, this);
		}
		return ret;
	}
}
