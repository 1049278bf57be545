/*
 * Holds the per-client state of one RTSP/RTP session: its tracks, client and server addresses,
 * authentication handlers, redirect settings, packetizer overrides and I/O counters. Tracks are
 * stored twice, in a map keyed by stream id for lookup and in an insertion-ordered list whose last
 * entry acts as the session's current stream for logging and I/O accounting. setAppInstance
 * registers the session with an application and arms shutdown. Each arming lets shutdown run its
 * body once, releasing the connection count under the vhost's application write lock,
 * unregistering the session and shutting down each track. RTSP method callbacks are fanned out to
 * registered action listeners over a snapshot of the listener list, and updateLoggingValues and
 * clearLoggingValues put and remove global logger values that describe the session.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession {

	/**
	 * Values for lastAuthenticateMethod, which starts at AUTHMETHOD_UNKNOWN and changes only
	 * through setLastAuthenticateMethod.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;

	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * Tracks keyed by stream id. addRTSPStream and removeRTSPStream update this map and
	 * streamsOrder together, so both normally hold the same tracks.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	/**
	 * Tracks in the order they were added. getRTSPStream() returns the last one, which makes the
	 * newest remaining track the session's current stream.
	 */
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	protected IVHost vhost = null;
	protected String userAgent = FileChunk.getChars(31 * 35, "");
	protected String cookieStr = null;
	protected String ip = FileChunk.getChars(10 + 113, "");
	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
	protected IApplicationInstance appInstance = null;
	protected IApplicationInstance appInstanceShutdown = null;	// non-null until the session has been shut down once
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	/**
	 * Bound to this session when it is created. shutdown unhooks it and sets the field to null, so
	 * getRTPWriteListener returns null after shutdown.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	/**
	 * Wall-clock milliseconds at construction.
	 */
	protected long timeCreated = -1;
	/**
	 * Running I/O totals for the session. The two snapshot fields below belong to addIOPerformance
	 * and addIOPerformance2 respectively, so two consumers can each collect deltas without
	 * consuming the other's.
	 */
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	/**
	 * Starts with a null connection; the constructor then sets its connection type. The holder is
	 * passed to the connection counter on disconnect.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;
	protected RTPIdleHandler idleHandler = null;
	protected String serverIp = null;
	/**
	 * Default port used in logging values until setServerPort is called.
	 */
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	/**
	 * Guarded by synchronizing on this list itself; dispatch works on a copy made by
	 * copyActionListeners.
	 */
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Stays -1 until setAppInstance copies the application's RTP idle frequency into it.
	 */
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;
	/**
	 * Both range bounds start at -1.0 and change only through their setters.
	 */
	protected double rtspPlayRangeStart = -1.0;
	protected double rtspPlayRangeStop = -1.0;
	protected boolean shutdownClient = false;
	/**
	 * The three packetizer override maps stay null until the first matching put call. Lookups fall
	 * back to the RTPContext when a map is null or has no entry for the payload id.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	protected boolean redirectSession = false;
	/**
	 * Default status code for redirects. It is used unless redirectSession(url, code) or
	 * setRedirectSessionCode changes it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = FileChunk.getChars(494 / 75, "");
	protected String redirectSessionURL = null;
	/**
	 * Guards only appInstanceShutdown, and is shared by shutdown and setAppInstance.
	 */
	protected Object lock = new Object();
	/**
	 * The MINA session that doIdle drives. While it is null, doIdle does nothing.
	 */
	protected BaseIoSession ioSession = null;

	/**
	 * The base name becomes the session id. updateLoggingValues later parses the id with
	 * Integer.parseInt, so a non-numeric id makes that call throw NumberFormatException.
	 */
	public RTPSession(String baseName) {
		sessionId = baseName;
		timeCreated = System.currentTimeMillis();
		connectionHolder.setConnectionType(1);
	}

	/**
	 * Marks the RTP session as good.
	 */
	public void acceptSession()
	{
		isSessionValid = true;
	}
	
	/**
	 * Marks the RTP session as bad.
	 */
	public void rejectSession()
	{
		isSessionValid = false;
	}
	
	/**
	 * Returns the RTSP session id for this session.
	 * 
	 * @return RTSP session id.
	 */
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void addRTSPStream(RTPStream RTPStream) {
		// Sets the back-reference before storing. Appending to streamsOrder makes this track the
		// current one returned by getRTSPStream().
		RTPStream.setSession(this);
		streams.put(RTPStream.getStreamId(), RTPStream);
		streamsOrder.add(RTPStream);
	}

	public RTPStream removeRTSPStream(String trackId) {
		// Removes the track from both structures. For an unknown id it returns null and leaves the
		// list alone.
		RTPStream sd = streams.remove(trackId);
		if(sd != null)
			streamsOrder.remove(sd);

		return sd;
	}

	public RTPStream getRTSPStream(String streamId) {
		return streams.get(streamId);
	}

	/**
	 * Returns the most recently added track still present, or null when there is none. Example:
	 * add tracks a and b and it returns b; remove b and it returns a.
	 */
	public RTPStream getRTSPStream() {
		RTPStream rs = null;
		if(streamsOrder.size() > 0)
			rs = streamsOrder.get(streamsOrder.size() - 1);
		return rs;
	}

	public IVHost getVHost() {
		return vhost;
	}

	public void setVHost(IVHost vhost) {
		this.vhost = vhost;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
	public void touch()
	{
		// Forwards the touch to each track, iterating the map rather than the ordered list.
		for(RTPStream rtpStream : streams.values())
		{
			rtpStream.touch();
		}
	}

	/**
	 * Disconnects all active connections and shuts down the RTP session.
	 */
	public void shutdown()
	{
		shutdown(new RTPRequestStatus());
	}

	/**
	 * The synchronized test-and-clear of appInstanceShutdown lets the rest of this method run only
	 * once per setAppInstance call. Any later or concurrent caller finds null and returns at once.
	 * Everything after the block runs without holding the lock.
	 */
	public void shutdown(RTPRequestStatus requestStatus)
	{
		boolean doShutdown = false;
		synchronized (lock)
		{
			if (appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				doShutdown = true;
			}
		}
		
		if (!doShutdown)
			return;
		
		// Only a session marked connected releases its connection count. The token from the
		// counter disconnect is then checked, and the session is marked disconnected afterwards.
		if (isConnected())
		{
			if (appInstance != null)
			{
				byte info[] = disconnectConnectionCounter(appInstance);
				if (info != null)
				{
					verifyDisconnectToken(info);
				}
			}
			setConnected(false);
		}

		// Unregisters the session from the application it was added to in setAppInstance.
		appInstance.removeRTPSession(this);

		// Each track is shut down in turn. An exception from one track is logged and does not stop
		// the remaining tracks.
		for (RTPStream gs : streams.values())
		{
			try
			{
				gs.shutdown(requestStatus);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(61 * 51, "") + e.toString());
			}
		}
		// Both collections are cleared only after every track has been shut down.
		streams.clear();
		streamsOrder.clear();
		
		// Unhooks the write listener before dropping the reference.
		if (rtpWriteListener != null)
			rtpWriteListener.unhook();
		
		rtpWriteListener = null;
	}
	
	/**
	 * Builds the disconnect token from the seed bytes, passes it to the
	 * connection counter's disconnect() under the application write lock
	 * and returns it.
	 * 
	 * @param appInstance application instance
	 * @return disconnect token
	 */
	private final byte[] disconnectConnectionCounter(IApplicationInstance appInstance)
	{
		byte[] retArray = null;
		
		// create initial array from seedBytes
		retArray = new byte[ModuleConnect.seedBytes.length];
		System.arraycopy(ModuleConnect.seedBytes, 0, retArray, 0, ModuleConnect.seedBytes.length);
		
		// Key bytes come from a BigInteger held in MediaStreamBase.sinfo. Its toByteArray length
		// sets the cycle used by the XOR loop.
		byte[] tmpBigIntArray = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 19 - -61))).toByteArray();
				
		// xor/obscure the token
		for (int i = 0; i < retArray.length; i++)
		{
			// Byte i is XORed with key byte (i + 11) mod n. For example, with n = 4, i = 0 uses
			// index 3 and i = 1 uses index 0.
			retArray[i] = (byte)(retArray[i] ^ (byte)tmpBigIntArray[(i + 11) % tmpBigIntArray.length]);
		}
		
		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		// The write lock is taken before the try and released in finally, so a failing disconnect
		// still releases it. The failure is only logged, and the token is returned either way.
		appLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), retArray);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(FileChunk.getChars(32 + 32, "") + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		
		return retArray;
	}
	
	/**
	 * Rebuilds the expected bytes from a fresh copy of the seed, XORing byte i with the first
	 * key's byte (i + 11) mod n1 and then the second key's byte (i + 8) mod n2. For example, with
	 * n2 = 5, i = 0 uses index 3 of the second key. At the first byte that differs it logs both
	 * values and calls System.exit(1), which ends the whole JVM. The token must be at least
	 * seedBytes.length long.
	 */
	private final void verifyDisconnectToken(byte[] token)
	{
		// check that the token matches the expected value
		byte[] checkArray = new byte[ModuleConnect.seedBytes.length];
		
		System.arraycopy(ModuleConnect.seedBytes, 0, checkArray, 0, ModuleConnect.seedBytes.length);
		
		BigInteger verify1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(14 + 57, ""));
		BigInteger verify2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 768 / 223));
		
		byte[] verifyByte1 = verify1.toByteArray();
		byte[] verifyByte2 = verify2.toByteArray();
		
		for (int i = 0; i < ModuleConnect.seedBytes.length; i++)
		{
			checkArray[i] = (byte)(checkArray[i] ^ (byte)verifyByte1[(i + 11) % verifyByte1.length]);
			checkArray[i] = (byte)(checkArray[i] ^ (byte)verifyByte2[(i + 8) % verifyByte2.length]);
			if (token[i] != checkArray[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(17 * 15, "") + token[i] + "" + checkArray[i]);
				System.exit(1);
			}
		}
	}	

	public boolean isSessionValid() {
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid) {
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler() {
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(
			IAuthenticateRTSP authenticatePublishHandler) {
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler() {
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(
			IAuthenticateRTSP authenticateHandler) {
		this.authenticatePlayHandler = authenticateHandler;
	}

	public int getLastAuthenticateMethod() {
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod) {
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Registers the session with the new application before storing it, then arms shutdown by
	 * setting appInstanceShutdown under the lock. Passing null clears both fields, so a later
	 * shutdown returns without doing anything. The idle frequency is copied only for a non-null
	 * application.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
		{
			appInstance.addRTPSession(this);
		}
		this.appInstance = appInstance;
		synchronized (lock)
		{
			this.appInstanceShutdown = appInstance;
		}
		if (appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect() {
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect) {
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe() {
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe) {
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce() {
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce) {
		this.isAnnounce = isAnnounce;
	}

	public boolean isAnnounceOrDescribe()
	{
		// Uses the non-short-circuit | on two plain booleans, which gives the same result as ||.
		return isAnnounce | isDescribe;
	}
	
	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}

	/**
	 * Adds to the given counter the bytes moved since this method's previous successful call, then
	 * moves the snapshot forward. Example: snapshot 1000 bytes out, current 1500, so 500 is added
	 * and the snapshot becomes 1500. With no current track, or a track without a stream, nothing
	 * is added and the snapshot stays put, so those bytes are counted at the next successful call.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		RTPStream gs = getRTSPStream();
		if(gs == null)
			return;

		if(gs.getStream() != null)
		{
			IOPerformanceCounter currentIOPerformance = getIOPerformanceCounter().clone(); // get the current byte in/out
			ioPerformanceCounter.addDifference(currentIOPerformance, totalIOPerformanceLast); // add the difference since the last lastTotalPerformance
			totalIOPerformanceLast = currentIOPerformance; // update the lastTotalPerformance
		}
	}

	/**
	 * Works like addIOPerformance but keeps its own snapshot in totalIOPerformance2Last, so calls
	 * to one method never change the deltas the other reports.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounter)
	{
		RTPStream gs = getRTSPStream();
		if(gs == null)
			return;

		if(gs.getStream() != null)
		{
			IOPerformanceCounter currentIOPerformance = getIOPerformanceCounter().clone(); // get the current byte in/out
			ioPerformanceCounter.addDifference(currentIOPerformance, totalIOPerformance2Last); // add the difference since the last lastTotalPerformance
			totalIOPerformance2Last = currentIOPerformance; // update the lastTotalPerformance
		}
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public String getQueryStr() {
		return queryStr;
	}

	public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	/**
	 * Needs appInstance, its application and the vhost to be non-null, and needs a session id that
	 * parses as an int. Otherwise the first lines throw.
	 */
	public void updateLoggingValues() {
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(50 - 17, ""), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 16 + 56), ip);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 531 / 108), "");
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(468 / 155, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(117 + 84, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 51 * 17), getVHost().getName());

		String s;

		// The logged URI is the stored uri with the query string appended when the query string is
		// non-empty.
		s = getUri();
		String qs = getQueryStr();		
		if(qs != null && qs.length() > 0)
			s += "" + qs;
		
		String ref = getReferrer();
		if(ref == null)
			ref = "";
		ref.replace("", FileChunk.getChars(43 - 63, ""));

		// The server address prefix is added only when the URI is non-null and its lower-cased
		// form lacks a particular substring. The prefix is built from serverIp and serverPort.
		String ips = "";
		if(s != null && s.toLowerCase().indexOf(Base64.insert("", 114 + 23)) < 0)
		{
			ips = Base64.insert("", -26 - 20) + serverIp + "" + serverPort;
			if(!s.startsWith(""))
				ips = "" + ips;
		}

		// The stream name comes from the current track. When there is no track, the value is
		// removed so that a name left from an earlier call is not logged.
		String streamName = null;
		RTPStream gs = getRTSPStream();
		if(gs != null)
			streamName = gs.getStreamNameLogging();

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-11 - -29, ""), ips+s);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(56 + 18, ""), ips+uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(53 * 19, ""), ips+s);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 55 + 11), ips+uri);
		if(streamName != null)
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-50 - -41, ""), streamName);
		else
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 82 + 9));
		// The query-string values are put when a query exists and removed otherwise, so stale
		// values from a previous request do not carry over.
		if(qs != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(104 - 4, ""), qs);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(704 / 201, ""), qs);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(77 + 90, ""), qs);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(13 * 9, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 11 - 63));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 40 + 36));
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(712 / 113, ""), referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 352 / 51), userAgent);

		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 55 - -39), serverIp);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(25 * 17, ""), serverPort);

		// Byte counts are logged as zero when the session has no current track, even if the
		// counter holds traffic.
		long bytesIn = 0;
		long bytesOut = 0;
		if(gs != null)
		{
			bytesOut = getIOPerformanceCounter().getMessagesOutBytes();
			bytesIn = getIOPerformanceCounter().getMessagesInBytes();
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1205 / 230, ""), new Long(bytesOut));
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 10 + 39), new Long(bytesIn));
		// The elapsed timer value is divided by 1000.0. For example, 2500 becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 389 / 123), new Double(elapsedTime.getTime()/1000.0));

		// Media reader values are put only when the current track has a reader; they are not
		// removed otherwise. The duration is also divided by 1000.0.
		IMediaReader mediaReader = (gs != null ? gs.getMediaReader() : null);
		if(mediaReader != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(57 * 37, ""), mediaReader.getPath());
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 98 + 81), mediaReader.getMediaExtension());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-15 - 47, ""), new Long(mediaReader.getLength()));
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 77 - 44), new Double(mediaReader.getDuration() / 1000.0));
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 1 - -19), new Long(gs.getVODLastTimeTC()));
		}
	}

	/**
	 * Removes a fixed set of 25 global logger values, whether or not they were put.
	 */
	public void clearLoggingValues() {
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 33 * 39));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 1336 / 225));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -21 - -26));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 329 / 74));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-23 - -50, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 6 + 38));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(634 / 117, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 112 + 116));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(532 / 157, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(20 + 14, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 47 * 45));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 23 * 19));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 47 * 57));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 209 / 31));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(35 * 31, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(19 * 63, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 62 + 11));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(25 * 19, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 86 + 44));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 31 * 53));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(47 + 119, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 41 * 19));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 103 + 86));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -19 - 51));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(25 - 18, ""));
	}	

	/**
	 * Registration order is kept and is the order of dispatch. Adding the same listener twice
	 * makes it receive each event twice.
	 */
	public void addActionListener(IRTSPActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	public void removeActionListener(IRTSPActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}

	/**
	 * Returns a snapshot, or null when no listeners are registered. Callbacks then run outside the
	 * list's lock, so a listener can add or remove listeners during dispatch without a
	 * ConcurrentModificationException. Such a change takes effect from the next event.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> listeners = null;
		synchronized(actionListeners)
		{
			if(actionListeners.size() > 0)
			{
				listeners = new ArrayList<IRTSPActionNotify>();
				listeners.addAll(actionListeners);
			}
		}

		return listeners;
	}

	/**
	 * All of the on* dispatch methods below follow this pattern: listeners run synchronously on
	 * the caller's thread in registration order. An exception from one listener propagates to the
	 * caller and skips the listeners after it.
	 */
	public void onDescribe(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if(listeners != null)
		{
			for(IRTSPActionNotify l : listeners)
				l.onDescribe(this, requestMessage, responseMessage);
		}
	}

	public void onAnnounce(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if(listeners != null)
		{
			for(IRTSPActionNotify l : listeners)
				l.onAnnounce(this, requestMessage, responseMessage);
		}
	}

	public void onGetParameter(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if(listeners != null)
		{
			for(IRTSPActionNotify l : listeners)
				l.onGetParameter(this, requestMessage, responseMessage);
		}
	}
	
	public void onSetParameter(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if(listeners != null)
		{
			for(IRTSPActionNotify l : listeners)
				l.onSetParameter(this, requestMessage, responseMessage);
		}
	}

	public void onOptions(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if(listeners != null)
		{
			for(IRTSPActionNotify l : listeners)
				l.onOptions(this, requestMessage, responseMessage);
		}
	}
	
	public void onPause(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if(listeners != null)
		{
			for(IRTSPActionNotify l : listeners)
				l.onPause(this, requestMessage, responseMessage);
		}
	}

	public void onPlay(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if(listeners != null)
		{
			for(IRTSPActionNotify l : listeners)
				l.onPlay(this, requestMessage, responseMessage);
		}
	}

	public void onRecord(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if(listeners != null)
		{
			for(IRTSPActionNotify l : listeners)
				l.onRecord(this, requestMessage, responseMessage);
		}
	}

	public void onRedirect(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if(listeners != null)
		{
			for(IRTSPActionNotify l : listeners)
				l.onRedirect(this, requestMessage, responseMessage);
		}
	}

	public void onSetup(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if(listeners != null)
		{
			for(IRTSPActionNotify l : listeners)
				l.onSetup(this, requestMessage, responseMessage);
		}
	}
	
	public void onTeardown(RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessage)
	{
		List<IRTSPActionNotify> listeners = copyActionListeners();
		if(listeners != null)
		{
			for(IRTSPActionNotify l : listeners)
				l.onTeardown(this, requestMessage, responseMessage);
		}
	}

	public int getIdleFrequency() {
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency) {
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession() {
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession) {
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId() {
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String tunnelingSessionId) {
		this.rtspTunnelingSessionId = tunnelingSessionId;
	}

	public double getRTSPPlayRangeStart() {
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double playRangeStart) {
		this.rtspPlayRangeStart = playRangeStart;
	}

	public double getRTSPPlayRangeStop() {
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double playRangeStop) {
		this.rtspPlayRangeStop = playRangeStop;
	}

	public String getCookieStr() {
		return cookieStr;
	}

	public void setCookieStr(String cookieStr) {
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient() {
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient) {
		this.shutdownClient = shutdownClient;
	}

	/**
	 * Looks up the session's own override for the payload id first, then falls back to the
	 * context's item for the given application. Example: after putAudioPacketizerItem(96, name),
	 * payload 96 uses the session item and payload 97 comes from the context.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext context, IApplicationInstance appInstance, int payloadId) {
		RTPPacketizerItem item = null;
		
		if(item == null && audioPacketizers != null)
			item = audioPacketizers.get(new Integer(payloadId));
		
		if(item == null)
			item = context.getAudioPacketizerItem(appInstance, payloadId);

		return item;
	}

	public RTPPacketizerItem getVideoPacketizerItem(RTPContext context, IApplicationInstance appInstance, int payloadId) {
		RTPPacketizerItem item = null;
		
		if(item == null && videoPacketizers != null)
			item = videoPacketizers.get(new Integer(payloadId));
		
		if(item == null)
			item = context.getVideoPacketizerItem(appInstance, payloadId);

		return item;
	}

	public RTPPacketizerItem getStreamPacketizerItem(RTPContext context, IApplicationInstance appInstance, int payloadId) {
		RTPPacketizerItem item = null;
		
		if(item == null && streamPacketizers != null)
			item = streamPacketizers.get(new Integer(payloadId));
		
		if(item == null)
			item = context.getStreamPacketizerItem(appInstance, payloadId);

		return item;
	}

	/**
	 * Creates the map on first use. A second put with the same payload id replaces the earlier
	 * item.
	 */
	public void putAudioPacketizerItem(int payloadId, String packetizer) {
		if(audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(new Integer(payloadId), new RTPPacketizerItem(packetizer));
	}

	public void putVideoPacketizerItem(int payloadId, String packetizer) {
		if(videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(new Integer(payloadId), new RTPPacketizerItem(packetizer));
	}

	public void putStreamPacketizerItem(int payloadId, String packetizer) {
		if(streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		streamPacketizers.put(new Integer(payloadId), new RTPPacketizerItem(packetizer));
	}

	public ElapsedTimer getElapsedTime() {
		return elapsedTime;
	}
	
	public String getTimeRunning() {
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds() {
		return elapsedTime.getTimeSeconds();
	}

	public boolean isRedirectSession() {
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession) {
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode() {
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode) {
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL() {
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSesssionURL) {
		this.redirectSessionURL = redirectSesssionURL;
	}
	
	/**
	 * Sets only the flag and URL, so the status code stays at its current value, 302 unless
	 * changed.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionMessage() {
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage) {
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	/**
	 * Raises the MINA idle count for BOTH_IDLE and fires sessionIdle through the filter chain.
	 * Filters and the handler therefore react as if the I/O layer itself had detected idleness.
	 * Without an ioSession nothing happens.
	 */
	public void doIdle()
	{
		if (ioSession != null)
		{
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
	}
	
}
