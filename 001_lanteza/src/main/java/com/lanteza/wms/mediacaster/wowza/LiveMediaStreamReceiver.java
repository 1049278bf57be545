/*
 * Pulls a live stream from a remote server over an AMF-based NetConnection and republishes it as a
 * local clientless stream in an application instance. init builds and opens the local stream, then
 * connect resolves the stream alias to a list of candidate URLs and starts a Reconnector on the
 * vhost thread pool, which tries the URLs in turn until openSession returns a session. The
 * connection then moves through callbacks in order: HandshakeResult sends the connect call,
 * ConnectResult answers any challenge and asks for a stream, StreamCreateResult registers status
 * handlers and starts playback, and StreamOnStatus drives publish and unpublish notices.
 * IdleHandler and PingResult ping quiet connections and reset them when a ping fails, and
 * doWatchdog resets when no new packets arrive within streamTimeout. The URL array, its index and
 * tryConnect are shared under lock, and the reconnector flags under lockReconnector.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;
		
	/**
	 * While true, a closed session or a reset starts a new Reconnector and the Reconnector keeps
	 * trying; disconnect and a failed URL decode clear it, which ends all reconnecting.
	 */
	protected boolean tryConnect  = false;
	/**
	 * URL index the next Reconnector run starts from; connect sets it to 0, advanceUrlIndex to the
	 * next URL, resetConnection to its argument, and the run reduces it modulo the array length.
	 */
	protected int tryConnectStart  = 0;
	/**
	 * Guarded by lockReconnector; set only by startReconnector and cleared on every exit path of
	 * Reconnector.run, so at most one Reconnector task is active at a time.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * True while doWatchdog runs its check; the Reconnector loop skips its connect attempt while
	 * it is set, so a watchdog reset and a reconnect attempt do not overlap.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();

	/**
	 * Candidate source URLs decoded from the resolved alias; null after disconnect or a failed
	 * decode, and read and replaced under lock.
	 */
	protected LiveMediaStreamURL[] liveMediaStreamURL = null;
	/**
	 * Index of the URL in use by the current or last attempt; every advance wraps modulo the array
	 * length, e.g. index 2 of 3 URLs wraps to 0.
	 */
	protected int liveMediaStreamURLIndex = 0;
	protected NetConnection netConnection = null;
	/**
	 * Handed to each new NetConnection through setHandshakeResult; openSession also passes a fresh
	 * HandshakeResult to connect.
	 */
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	/**
	 * Installed on the NetConnection by HandshakeResult so that idle and session events reach this
	 * receiver.
	 */
	protected IdleHandler idleHandler = new IdleHandler(this);

    /**
     * Timecode taken from the remote status info when the stream starts; 0 when the info carries
     * none, and reset to 0 by resetStream.
     */
    protected long streamTimecodeOffset = 0;
    /**
     * True once a play-publish notice has been sent, so the next start first sends a matching
     * unpublish and notices stay paired.
     */
    protected boolean notifyUnpublish = false;
    /**
     * When non-null, sent to the remote side in an extra call right after a successful connect.
     */
    protected String setStreamType = null;
	/**
	 * When true, StreamCreateResult makes one extra call with the stream name before playback.
	 */
	protected boolean callFCSubscribe = false;

	/**
	 * When true and the application instance equals a fixed default name, HandshakeResult builds
	 * the connect path from the application alone.
	 */
	protected boolean removeDefaultAppInstance = false;
	
	/**
	 * Application, instance and stream name of the current URL joined together; used only as
	 * context in log lines.
	 */
	protected String contextStr;

	/**
	 * Sets the initial log context and the media caster type before init is called.
	 */
	public LiveMediaStreamReceiver()
	{
		super();
		contextStr = FileChunk.getChars(-15 - -32, "");
		mediaCasterType = 1;
		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(41 * 31, ""));
	}
	
	/**
	 * Reads optional overrides from the properties, each falling back to the current field value
	 * when missing. It then creates a clientless stream at the next free index with the
	 * definition's stream type and marks it open, not playing and not recording. After naming the
	 * stream, it passes in the packetizer and repeater names, announces the publish and starts
	 * connecting.
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String idString, String recordExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, idString, recordExt);

		WMSProperties props = getProperties();

		if (props != null) 
		{
			this.streamTimeout = props.getPropertyInt(FileChunk.getChars(23 * 37, ""), this.streamTimeout);
			this.setStreamType = props.getPropertyStr(FileChunk.getChars(37 - -36, ""), this.setStreamType);
			this.callFCSubscribe = props.getPropertyBoolean(FileChunk.getChars(41 * 61, ""), this.callFCSubscribe);
			this.callFCSubscribe = props.getPropertyBoolean(FileChunk.getChars(66 - 64, ""), this.callFCSubscribe);
			this.removeDefaultAppInstance = props.getPropertyBoolean(Base64.insert("", 73 + 10), this.removeDefaultAppInstance);
		}

		MediaStreamMap streams = appInstance.getStreams(); 
		// A clientless stream has no client of its own; its packets come from the remote
		// connection.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterDef.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null, stream, FileChunk.getChars(29 - 25, ""), "", 200, null);

		boolean record = false;
		// Keeps the stream's own append flag so setAppend below leaves it unchanged.
		boolean append = stream.isAppend();
		
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(record);
		stream.setAppend(append);
		stream.setName(idString);
		stream.setExt(recordExt);
    	stream.setQueryStr("");
    	
    	// pass in the live stream packetizer and repeater names
    	stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());
    	
    	// Must happen before connect, because startReconnector reaches the thread pool through
    	// getStream().
    	this.setStream(stream);

		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(7 - 21, "") + idString + Base64.insert("", 517 / 109) + stream.getName());
		
		// The prefix test uses the lower-cased id, so a warning is logged when the id starts with
		// any of the four prefixes in any letter case.
		String idStringLC = idString.toLowerCase();
		if (idStringLC.startsWith(FileChunk.getChars(49 * 57, "")) 
		|| idStringLC.startsWith(Base64.insert("", 29 * 55)) 
		|| idStringLC.startsWith(Base64.insert("", 21 * 9)) 
		|| idStringLC.startsWith(Base64.insert("", 217 / 54)))
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(57 * 3, "") + idString + FileChunk.getChars(530 / 92, ""));
		stream.notifyActionPublish(idString, record, append);

		// The name used for alias resolution is derived from idString through the definition, not
		// the raw idString.
		String streamName = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(idString)).getName();
		connect(streamName);
	}
	
	/**
	 * Points the next reconnect at the URL after the current one without changing the current
	 * index; e.g. with 3 URLs and current index 2, the next run starts at 0.
	 */
	private final void advanceUrlIndex()
	{
		synchronized(lock)
		{
			tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
		}
	}

	/**
	 * Resolves the alias outside the lock, then decodes it under the lock. Returns true only when
	 * decoding yields a URL array, and in that case resets the start index to 0 and starts the
	 * reconnector. Otherwise it clears tryConnect so nothing retries.
	 */
	public boolean connect(String streamName)
	{
		boolean result = false;
		
		String urlStr;
		{			
		    urlStr = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, this);			
		}			

		synchronized(lock)
		{			
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(urlStr);
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 15 * 61) + urlStr + "" + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				tryConnect = true;
				tryConnectStart = 0;
				result = true;
				startReconnector();
				
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 38 - 3));
				tryConnect = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Replaces the URL array from mediaCasterId without touching the index, tryConnect or the
	 * reconnector; a later attempt uses the new array, and the run reduces the index modulo its
	 * length.
	 */
	public void resolveURL()
	{	
		String streamName = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId)).getName();
		
		String urlStr;
		{			
	        urlStr = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName, this);		
		}			
		
		synchronized(lock)
		{			
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(urlStr);
		}
	}

	/**
	 * The check-and-set under lockReconnector lets several callers (connect, sessionClosed,
	 * resetConnection) request a reconnect while only one Reconnector task is launched; the task
	 * is submitted after the lock is released.
	 */
	private final void startReconnector()
	{
		boolean startReconnector = false;
		synchronized(lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				isReconnectorRunning = true;
				startReconnector = true;
			}
		}
		if (startReconnector)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	} 
	
	/**
	 * One task runs the whole reconnect cycle: it resets the local stream, builds a new
	 * NetConnection and loops over the URLs with a delay until a session opens or reconnecting is
	 * no longer wanted.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver receiver = null; 
		public Reconnector(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		public void run()
		{
			try
			{
				// Closes and reopens the local stream and clears timeout tracking, so data from
				// the new connection starts from a clean state.
				resetStream();
				
				IApplicationInstance appInstance = getAppInstance(); 
				IMediaStream stream = getStream();
				// Each run gets a new NetConnection with a fresh id; the field is replaced and
				// later callbacks and the watchdog use the new one.
				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);			
				
				synchronized(lock)
				{
					// The modulo keeps a start index set against an earlier, longer URL array
					// inside the current one.
					liveMediaStreamURLIndex = tryConnectStart;
					liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
					String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
					String appInst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
					String srcName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					contextStr = app+""+appInst+""+srcName;
				}
				
				while(true)
				{
					// wait between connect attempts
					long timeNow = System.currentTimeMillis();
					// The delay is floored at 100 ms, so the loop always sleeps and never spins,
					// even when getReconnectDelay returns 0 or less.
					int delay = getReconnectDelay(timeNow);
					delay = Math.max(delay, 100);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(7 * 45, "") + delay);
					if (delay > 0)
						Thread.sleep(delay);

					// A running watchdog pass defers this attempt to the next sleep instead of
					// ending the loop.
					synchronized(lockReconnector)
					{
						if (isReconnectorWatchdog)
							continue;
					}

					// Read before the exit check below; an invalid stream item ends reconnecting.
					boolean isAlwaysEnabled = getMediaCasterStreamItem().isValid();
					
					long connectedAt = System.currentTimeMillis();
					// Stamps the attempt time and restarts the stream timeout before every try, so
					// the watchdog does not count the connect time as missing data.
					setConnectLastAttempt(connectedAt);
					resetStreamTimeout();
	
					synchronized(lock)
					{
						// Exits when disconnect has cleared the URLs or tryConnect, or when the
						// stream item is invalid; the running flag is cleared so a later
						// startReconnector can launch a new task.
						if (liveMediaStreamURL == null || !tryConnect || !isAlwaysEnabled)
						{
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							break;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
	
						// Runs while holding lock, so other users of lock wait until the connect
						// returns or reaches its timeout.
						IoSession session = openSession();
						
						// On success the session is recorded and the running flag is cleared
						// before the success notice; the rest of the setup continues in
						// HandshakeResult.
						if (session != null)
						{
							setConnectLastSuccess(connectedAt);
							addSession(session);
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
							break;
						}
						else
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
						}				
						
						// After a failure it rotates to the next URL and updates the log context;
						// e.g. with 2 URLs, index 1 becomes 0 for the next try.
						liveMediaStreamURLIndex = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
						String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String appInst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String srcName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = app+""+appInst+""+srcName;
					}
				};
			}
			catch(Exception e)
			{
				// Any exception, including an interrupt during the sleep, ends this run; the
				// running flag is cleared below so a later request can start a new task.
				WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", 64 + 101) + e.toString());
				e.printStackTrace();
				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}
		}
	}

	/**
	 * Returns the session of the newly connected NetConnection, or null when there are no URLs or
	 * connect throws; the Reconnector treats null as a failed attempt.
	 */
	private final IoSession openSession()
	{
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.insert("", 367 / 57) + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
		
		if (liveMediaStreamURL == null)
    		return null;

    	int connectTimeout = this.getMediaCasterDef().getConnectionTimeout();
    	IoSession session = null;
    	String domain = null;		
		int port = -1;
		try
    	{
			synchronized(lock)
			{			
				domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
		    	port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
		    	// Uses the definition's connection timeout; the handshake result passed here
		    	// continues the setup once the handshake completes.
		    	netConnection.connect(domain, port, connectTimeout, new HandshakeResult(this));			
				session = netConnection.getSession();
			}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", -65 - 3) + domain + "" + port + Base64.insert("", 72 + 59) + e.toString());
    	}
		
		return session;
	}

	/**
	 * Drops the current session and restarts from urlIndex. Timecodes are reset and players are
	 * told the stream was unpublished before reconnecting, and the reconnector is started only
	 * while tryConnect is set.
	 */
	public void resetConnection(int urlIndex)
	{
		synchronized(lock)
		{
			tryConnectStart = urlIndex;
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 27 * 49) + session);
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			
			resetStreamTimecodes();
			getAppInstance().getStreams().notifyPlayUnpublish(getStream());
	
			if (tryConnect)
	    		startReconnector();
		}
	}

	/**
	 * Restarts the connection from the first URL.
	 */
	@Override
	public void forceReset()
	{
		resetConnection(0);
	}

	/**
	 * Only streams that implement IMediaStreamTimecodeControl can be reset; for any other stream
	 * type a warning is logged and nothing changes.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream activeStream = this.getStream();
		if (activeStream != null)
		{
			if (activeStream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(59 * 13, ""));
				IMediaStreamTimecodeControl activeStreamTimeCode = (IMediaStreamTimecodeControl)activeStream;
				activeStreamTimeCode.resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(3 * 47, ""));
			}
		}
	}
	
	/**
	 * Clears the per-connection state: offset, unpublish pairing, and missing-data time and last
	 * sequence, where -1 means none seen yet, so the watchdog starts counting afresh.
	 */
	public void resetStream()
	{
		IMediaStream activeStream = this.getStream();
		streamTimecodeOffset = 0;
		notifyUnpublish = false;
		streamMissingTime = -1;
		streamLastSeq = -1;
		this.setStreamRunning(false);
		if (activeStream != null)
		{
			// Closing and reopening under the stream's monitor leaves the stream open and ready
			// for new packets.
			synchronized(activeStream)
			{
				activeStream.close();
				activeStream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.insert("", -37 - -62) + activeStream.getName());
			}
		}
	}

	/**
	 * Stops the receiver for good. Clearing the URLs and tryConnect makes the Reconnector exit at
	 * its next check and keeps sessionClosed and resetConnection from restarting it. It then
	 * unpublishes the local stream and removes it from the stream map.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(416 / 86, "") + session);
	
			liveMediaStreamURL = null;
			tryConnect = false;
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
	
			IMediaStream activeStream = getStream();
			if (activeStream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				// The source index is read before closing so the stream can still be removed from
				// the map afterwards.
				int srcIdx = getStream().getSrc();
				
				// A failure while unpublishing is only logged; the stream is still removed and the
				// reference cleared.
				try
				{
					activeStream.close();
					activeStream.publish();
					activeStream.stopPublishing();
					activeStream.notifyActionUnPublish(activeStream.getName(), activeStream.isRecord(), activeStream.isAppend());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(693 / 217, "") + e.toString());
				}
				streams.removeStream(srcIdx);
								
				setStream(null);
			}
		}
	}

	/**
	 * Players are not tracked; both registration methods do nothing.
	 */
	public void registerPlayer(IMediaStreamPlay player)
    {
    }
    
    public void unregisterPlayer(IMediaStreamPlay player)
    {
    }

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 82 + 54));
	}

	/**
	 * Only the close of the current session restarts reconnecting, and only while tryConnect is
	 * set; closes of older sessions are just removed.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 48 - 7));
		synchronized(lock)
		{
	    	boolean currentSession = isCurrentSession(session);
			removeSession(session);
			WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", -20 - 17) + currentSession + FileChunk.getChars(38 - 51, "") + tryConnect);
			
			if (currentSession && tryConnect)
				startReconnector();
		}
	}
	
	/**
	 * The immediate flag is ignored; shutdown always performs a full disconnect.
	 */
	public void shutdown(boolean immediate)
	{ 
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(44 - -28, "")+ liveMediaStreamURL);
		disconnect();
	} 
	
	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}

	/**
	 * Reads the field under lock because each Reconnector run replaces it.
	 */
	public NetConnection getNetConnection()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 807 / 121));
		NetConnection result = null;
		synchronized(lock)
		{
			result = netConnection;
		}
		return result;
	}

    public boolean isTryConnect()
    {
    	return tryConnect;
    }
    
    public void setTryConnect(boolean tryConnect)
    {
    	this.tryConnect = tryConnect;
    }
	
    public int getTryConnectStart()
    {
    	return tryConnectStart;
    }

    public void setTryConnectStart(int tryConnectStart)
    {
    	this.tryConnectStart = tryConnectStart;
    }

	public boolean isReconnectorRunning()
    {
		synchronized(lockReconnector)
		{
			return isReconnectorRunning;
		}
    }
    
	public int getLiveMediaStreamURLIndex()
    {
    	return liveMediaStreamURLIndex;
    }

    public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
    {
    	this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
    }

	public String getSetStreamType()
    {
    	return setStreamType;
    }

    public void setSetStreamType(String setStreamType)
    {
    	this.setStreamType = setStreamType;
    }

	@Override
	public boolean isStreamIsRunning()
    {
    	return streamIsRunning;
    }

	@Override
	public void setStreamIsRunning(boolean streamIsRunning)
    {
    	this.streamIsRunning = streamIsRunning;
    }

	public void setStreamTimecodeOffset(long streamTimecodeOffset)
    {
    	this.streamTimecodeOffset = streamTimecodeOffset;
    }

	/**
	 * Returns -2 when there is no connection; the local copy keeps the field from changing between
	 * the null check and the call.
	 */
	public long getNetConnectionLastValidateTime()
    {
		long result = -2;
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
			result = netConnection.getLastValidateTime();
		
		return result;
    }

	public long getNetConnectionLastIdlePingTime()
    {
		long result = -2;
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
			result = netConnection.getLastIdlePingTime();
		
		return result;
    }

	
	/**
	 * Skips the check and returns false while the Reconnector runs. Otherwise it sets the watchdog
	 * flag so reconnect attempts wait, and clears it afterwards even when the check throws. The
	 * result is always false, because doWatchdogInternal only returns false.
	 */
	@Override
	public boolean doWatchdog()
    {
		boolean result = false;
		synchronized(lockReconnector)
		{
			if (isReconnectorRunning)
				return false;
			isReconnectorWatchdog = true;
		}
		
		try
		{
			result = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(73 + 91, "") + e.toString());
		}
		
		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
		
		return result;
    }
	
	/**
	 * First adds the connection's IO counters to the application instance. When
	 * validateMediaCaster passes, it records a reason code: 1 when the timeout is off, 3 with no
	 * URLs, 2 with no session, 4 with no stream, 100 when data is flowing and 101 when no new data
	 * arrived. It resets the connection when data has been missing for longer than streamTimeout.
	 */
	public boolean doWatchdogInternal()
    {
		// add the connection's IO statistics to the application instance counter
		try
		{
			synchronized(lock)
			{			
				if (getStream() != null && netConnection != null)
				{
					IApplicationInstance appInstance = getAppInstance(); 
					if (appInstance != null)
					{
						IOPerformanceCounter ioPerf = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(ioPerf);
					}	
				}
			}
		}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 710 / 164) + e.toString()); 
    	}

		// When validation fails, neither the reason code nor the time is updated on this pass.
		if (validateMediaCaster())
		{
	    	long now = System.currentTimeMillis();
	    	boolean streamReset = false;
	    	boolean noData = false; 
			int result = 0;
			
			if (streamTimeout <= 0)
			{
				result = 1;
			}
			else
			{
				synchronized(lock)
				{
					if (liveMediaStreamURL == null)
						result = 3;
					else if (getLastSession() == null)
						result = 2;
					else
					{
						IMediaStream stream = getStream();
						if (stream == null)
							result = 4;
						else
						{
							result = 100;
							
					    	// Progress means a new sequence number: from the packetizer's repeater
					    	// when a repeater is set, otherwise from the last play packet. The
					    	// same number as on the previous pass counts as no data.
					    	long streamCurSeq = -1;
							if (stream.getLiveStreamRepeater() != null)
							{
								String liveStreamPacketizer = stream.getLiveStreamPacketizer();
								if (liveStreamPacketizer != null)
								{
									String streamName = stream.getName();
									if (streamName != null)
									{
										String id = MediaCasterItem.parseIdString(streamName).getName();
										// When the id contains a certain marker, it is decoded
										// from its URL form to the stream name the packetizer is
										// registered under; if decoding fails, the raw id is kept.
										int index = id.indexOf(FileChunk.getChars(87 - 85, ""));
										if (index >= 0)
										{
											String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(id);
											if (decodedStreamName != null)
												id = decodedStreamName;
										}
										ILiveStreamPacketizer livePacketizer = stream.getStreams().getLiveStreamPacketizer(id, liveStreamPacketizer, false);
										if (livePacketizer == null)
										{
											noData = true;
										}
										else
										{
											streamCurSeq = livePacketizer.getRepeaterLastSeqence();
											if (streamCurSeq != streamLastSeq)
											{
												streamLastSeq = streamCurSeq;
											}
											else
												noData = true;
										}
									}
								}
							}
							else
							{
								// An empty packet list counts as no data.
								List<AMFPacket> packets = stream.getPlayPackets();
								if (packets.size() == 0)
									noData = true;
								else
								{
									AMFPacket packet = packets.get(packets.size()-1);
									streamCurSeq = packet.getSeq();
									if (streamCurSeq != streamLastSeq)
									{
										streamLastSeq = streamCurSeq;
									}
									else
										noData = true;
								}
							}
							
							// The first pass without data only stamps the time; a later pass
							// resets once the gap exceeds streamTimeout. E.g. with streamTimeout
							// 12000 and data missing from t=0, a pass at t=13000 resets, and any
							// new data clears the stamp.
							if (noData)
							{
								result = 101;
								if (streamMissingTime == -1)
									streamMissingTime = now;
								else
								{
									if (now-streamMissingTime > streamTimeout)
										streamReset = true;
								}
							}
							else
							{
								streamMissingTime = -1;
							}
								
			
							// reset the media caster (if possible)
						    if(streamReset)
						    { 
						    	// The stream is marked not running first, whether or not
						    	// resetMediaCaster then allows the reset.
						    	this.setStreamRunning(false);

							    if (liveMediaStreamURL.length > 0)
								{
							    	if (resetMediaCaster())
							    	{
										setStreamTimeoutLastReset(now);
										// Moves on to the next URL, e.g. index 1 of 3 becomes 2.
										// resetConnection takes lock again, which Java monitors
										// allow for the thread that already holds it.
										int nextURLIndex = (this.liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
										WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 303 / 59));
										resetConnection(nextURLIndex);					
							    	}
								}
						    }
						    else if (!noData)
						    	this.setStreamRunning(true);
						}
					}
				}
			}
			// Reason and time are recorded on every validated pass, including when the timeout is
			// off.
			this.setStreamTimeoutReason(result);
			this.setStreamTimeoutLastTime(now);
		}
		return false;
    }
    
	/**
	 * Receives onStatus events from the remote stream and turns two status values into
	 * play-publish and play-unpublish notices for the local stream, keeping them paired through
	 * notifyUnpublish.
	 */
	class StreamOnStatus extends com.lanteza.wms.module.ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;
		public StreamOnStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList parameters)
		{
			
			// The info object is expected at parameter index 3; shorter lists are ignored.
			if (3 < parameters.size())
			{
				AMFDataObj infoObj = parameters.getObject(3);
				String levelStr = infoObj.getString(FileChunk.getChars(546 / 90, ""));
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 22 - 42) + contextStr + Base64.insert("", 743 / 188) + levelStr);
				if(levelStr.equals(FileChunk.getChars(35 - 54, "")))
				{
					// A second start without a stop in between first sends the missing unpublish.
					if (notifyUnpublish)
					{
						resetStreamTimecodes();
						receiver.getAppInstance().getStreams().notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}
			    	
			    	long timecode = 0;
			    	// The timecode is optional; when it is missing or fails to parse, the offset
			    	// becomes 0.
			    	if (infoObj.containsKey(FileChunk.getChars(-51 + 70, "")))
			    	{
			    		try
			    		{
			    			String timecodeStr = infoObj.getString(Base64.insert("", 656 / 102));
			    			if (timecodeStr != null)
			    			{
			    				if (timecodeStr.endsWith(""))
			    					timecodeStr = timecodeStr.substring(0, timecodeStr.length()-1);
			    				
			    				timecode = Long.parseLong(timecodeStr);
			    			}
			    			
			    			WMSLoggerFactory.getLogger(CLASS).debug(Base64.insert("", 72 + 52) + timecode);
			    		}
			    		catch(Exception e)
			    		{
			    			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(10 - 53, "") + e.toString());
			    		}
			    	}
					
			    	// The offset is stored before the publish notice, so players notified here can
			    	// read it through getStreamTimecodeOffset.
			    	streamTimecodeOffset = timecode;
			    	receiver.getAppInstance().getStreams().notifyPlayPublish(receiver.getStream());
					notifyUnpublish = true;
				}
				// The stop path always resets timecodes and sends an unpublish, even without an
				// earlier publish.
				if(levelStr.equals(FileChunk.getChars(33 * 49, "")))
				{
					resetStreamTimecodes();
					receiver.getAppInstance().getStreams().notifyPlayUnpublish(receiver.getStream());
					notifyUnpublish = false;
				}
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(-10 - -15, "") + levelStr);
			}
		}
	}
	
	/**
	 * Only logs a field of the second parameter when debug logging is on; play status changes no
	 * state.
	 */
	class StreamOnPlayStatus extends com.lanteza.wms.module.ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;
		public StreamOnPlayStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList parameters)
		{
			String fcStr = parameters.getObject(1).getString(Base64.insert("", 1104 / 183));
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(-34 - -60, "") + contextStr + Base64.insert("", 59 * 7) + fcStr);
		}
	}
	
	/**
	 * Handles the reply to the connect call. On the accepted code it answers an optional
	 * challenge, takes the client id, optionally sends the stream type and asks for a stream. On
	 * any other code, or when there is no info object, it points the next attempt at the following
	 * URL and closes the session.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		public ConnectResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList parameters)
		{
			AMFDataObj infoObj = this.getParamObj(parameters, 3);
			if (infoObj != null)
			{
				int liveRCapabilities = 0;

				// AMF numbers arrive as Double and are truncated to int; the capabilities stay 0
				// when the key is absent.
				if (infoObj.containsKey(FileChunk.getChars(14 + 96, "")))
					liveRCapabilities = ((Double)infoObj.get(Base64.insert("", 28 - -3)).getValue()).intValue();
				
				netConnection.setLiveRepeaterCapabilities(liveRCapabilities);

				@SuppressWarnings("unused")
				String levelStr = infoObj.getString(Base64.insert("", 74 + 106));
				
				String codeStr = infoObj.getString(Base64.insert("", 9 + 87));
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 38 - -6) + contextStr + Base64.insert("", 853 / 253) + codeStr);
				if (codeStr.equals(FileChunk.getChars(431 / 95, "")))
				{	
					// A challenge is answered only when the application defines a key; a missing
					// key or a failed decryption is logged and setup continues without a reply.
					String challengeResponse = infoObj.getString(Base64.insert("", 19 * 57));
					
					if (challengeResponse != null)
					{
						String encryptionKey = appInstance.getProperties().getPropertyStr(Base64.insert("", 10 - -35));
						if (encryptionKey == null)
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 57 * 59));
						else
						{
							String decryptionResponse = null;
							// Any decryption exception is ignored and leaves the response null,
							// which the next branch logs as a failure.
							try {decryptionResponse = TEA.decrypt(challengeResponse, encryptionKey);} catch(Exception e) {}
							if (decryptionResponse == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(35 + 51, ""));
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 63 - 7));
								connection.call(Base64.insert("", 37 + 117), null, new AMFDataItem(decryptionResponse));
							}
						}
					}
					// The client id from the server is set on the connection before any further
					// call is made.
					int clientIdNum = infoObj.getInt(FileChunk.getChars(85 - 42, ""));
					connection.setClientId(clientIdNum);
						if (MediaCaster.debugLog)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", -65 - -30) + contextStr + Base64.insert("", 4 - -38) + clientIdNum);
					
					if (setStreamType != null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(1040 / 248, "") + setStreamType);
						connection.call(FileChunk.getChars(63 - 8, ""), null, new AMFDataItem(setStreamType));
					}
					
					// create the stream
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(39 + 43, "") + contextStr + FileChunk.getChars(35 * 5, "") + clientIdNum);
					connection.call(Base64.insert("", 491 / 127), new StreamCreateResult(receiver));
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(57 * 21, "") + codeStr);
					// Setting the next start index before closing means any reconnect that follows
					// begins at the next URL.
					advanceUrlIndex();
					IoSession session = getLastSession();
					if (session != null)
						session.close();
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 45 * 59));
				advanceUrlIndex();
				IoSession session = getLastSession();
				if (session != null)
					session.close();
			}
		}
	}

	/**
	 * Handles the reply to the stream request: it binds the new remote stream to the connection,
	 * registers both status handlers and issues the calls that start playback of the current URL's
	 * stream name.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		public StreamCreateResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList parameters)
		{
			// The new stream id is at parameter index 3; the lookup with true is expected to
			// return a stream for that id, and nothing happens if it returns null.
			int streamid = parameters.getInt(3);
			IMediaStream mediaSream = connection.getStreams().getStream(connection, streamid, true);
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 15 * 13) + contextStr + Base64.insert("", -11 - 34) + mediaSream);
			if (mediaSream!= null)
			{
				mediaSream.setNetConnection(connection);
				mediaSream.registerOnStatus(new StreamOnStatus(receiver));
				mediaSream.registerOnPlayStatus(new StreamOnPlayStatus(receiver));
				String streamName = null;
				synchronized(lock)
				{
					streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}

				// The optional extra call is made before playback.
				if (callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(113 - 21, ""));
					connection.call(FileChunk.getChars(780 / 252, ""), null, streamName);
				}
				
				String liveStreamPacketizer = mediaCasterStreamItem.getLiveStreamPacketizer();
		    	String liveStreamRepeater = mediaCasterStreamItem.getLiveStreamRepeater();

		    	// The packetizer and repeater names are sent only when a packetizer is configured.
		    	if (liveStreamPacketizer != null)
		    		connection.call(FileChunk.getChars(320 / 83, ""), mediaSream, null, liveStreamPacketizer, liveStreamRepeater);
					
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 117 + 70) + contextStr + FileChunk.getChars(58 - 47, "") +streamName);
			        // This call runs whether or not a packetizer is set and starts playback with
			        // the stream name read under lock above.
			        connection.call(FileChunk.getChars(17 * 53, ""), mediaSream, null, streamName);
			}	
		}
	}
	
	/**
	 * Runs when the handshake completes: it installs the idle handler and builds the connect
	 * parameters from the current URL, then sends the connect call with ConnectResult as the reply
	 * handler.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		public HandshakeResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList parameters)
		{
			AMFDataObj connectParamsObject = new AMFDataObj();

			netConnection.setIdleHandler(idleHandler);

			String connectPath = null;
			String connectURI = FileChunk.getChars(542 / 97, "");
			String app = null;
			String appInst = null;
			String urlString = null;
			String queryStr = "";
			synchronized(lock)
			{
				app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				appInst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				
				// An empty application instance is replaced with a fixed default before the
				// connect path is built.
				if (appInst.length() == 0)
					appInst = Base64.insert("", -18 - -19);
				
				if (removeDefaultAppInstance && Base64.insert("", 626 / 138).equals(appInst))
					connectPath = app;
				else
					connectPath = app+""+appInst;
				
				// The application's repeater query string is trimmed and stripped of up to two
				// leading characters, and appended only when something is left.
				String propQueryStr = appInstance.getRepeaterQueryString();
				if (propQueryStr != null)
				{
					propQueryStr = propQueryStr.trim();
					if (propQueryStr.startsWith(""))
						propQueryStr = propQueryStr.substring(1);
					if (propQueryStr.startsWith(""))
						propQueryStr = propQueryStr.substring(1);
					if (propQueryStr.length() > 0)
						queryStr = "" + propQueryStr;
				}
				
				// The URL is assembled from the same domain, port, path and query that the connect
				// call uses.
				urlString = Base64.insert("", 38 - 37) + liveMediaStreamURL[liveMediaStreamURLIndex].getDomain() + ""+ liveMediaStreamURL[liveMediaStreamURLIndex].getPort() + ""+ connectPath + queryStr;
			}
			
			// The remaining entries are fixed values sent with every connect.
			connectParamsObject.put(FileChunk.getChars(-18 - -49, ""), new AMFDataItem(connectPath+queryStr));
			connectParamsObject.put(Base64.insert("", 391 / 121), new AMFDataItem(connectURI));
			connectParamsObject.put(FileChunk.getChars(27 * 23, ""), new AMFDataItem(Base64.insert("", 69 - 6)));
			connectParamsObject.put(Base64.insert("", 626 / 103), new AMFDataItem(urlString));
			connectParamsObject.put(FileChunk.getChars(67 + 65, ""), new AMFDataItem(false));
			connectParamsObject.put(FileChunk.getChars(189 / 37, ""), new AMFDataItem(3191.0));
			connectParamsObject.put(Base64.insert("", 1010 / 239), new AMFDataItem(252.0));
			connectParamsObject.put(Base64.insert("", 7 * 63), new AMFDataItem());
			connectParamsObject.put(Base64.insert("", 92 + 121), new AMFDataItem(4096.0));
			connectParamsObject.put(Base64.insert("", 726 / 224), new AMFDataItem(1));
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", -29 - 46) + contextStr + FileChunk.getChars(-2 - 54, "") + connectPath+queryStr);
	    	connection.callConnect(new ConnectResult(receiver), connectParamsObject);
			
    		WMSLoggerFactory.getLogger(CLASS).debug(Base64.insert("", 90 + 57));
		}
	}

	/**
	 * Checks the answer to one ping. It keeps the session's written-byte and write-request counts
	 * from when the ping was sent, so a missing reply can still be accepted when the connection
	 * showed activity in the meantime.
	 */
	class PingResult implements INetConnectionPingResult
	{
		private long pingTime = 0;
    	private long writtenBytes = 0;
    	private long firstWriteRequestId = -1;

		/**
		 * The written-byte and write-request counts are 0 and -1 when there is no session.
		 */
		public PingResult(INetConnection connection, long pingTime)
		{
			this.pingTime = pingTime;
			IoSession session = ((NetConnection)connection).getSession(); 
			if (session != null)
			{
				writtenBytes = session.getWrittenBytes();
				firstWriteRequestId = session.getWrittenWriteRequests();
			}
		}
		
		/**
		 * Other activity keeps the connection, e.g. written bytes 5000 at ping time and 5200 now,
		 * or a validate time newer than pingTime. A missing reply is excused only when the last
		 * ping's write id is unset or differs from the current write-request count.
		 */
		public void onResult(INetConnection connection,long pingInterval,int pingResult, boolean isPingReply)
		{
			boolean result = isPingReply;

	    	long currentWrittenBytes = 0;
	    	long currentFirstWriteRequestId = -1;
			// The write id stored by the previous result; the same value again means the same
			// write is still pending.
			long lastPingWriteRequestId = ((NetConnection)connection).getLastPingWriteId();
			
			IoSession session = ((NetConnection)connection).getSession(); 
			if (session != null)
			{
		    	currentWrittenBytes = session.getWrittenBytes();
		    	currentFirstWriteRequestId = session.getWrittenWriteRequests();
			}

			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(-11 - 27, "") + contextStr + Base64.insert("", 13 * 61) + isPingReply);

			// no ping reply and not a repeated failure with the same pending write
			if (!result && (lastPingWriteRequestId == -1 || lastPingWriteRequestId != currentFirstWriteRequestId))
			{
				// bytes were written since the ping was sent
				if (writtenBytes > 0 && currentWrittenBytes > 0	&& writtenBytes != currentWrittenBytes)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(57 + 58, "") + connection.getClientId() + FileChunk.getChars(44 + 21, "") + writtenBytes + ""+currentWrittenBytes);
					result = true;
				}
				// the connection was validated since the ping was sent
				if (pingTime != connection.getLastValidateTime())
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.insert("", -56 - -46) + connection.getClientId() + FileChunk.getChars(59 * 15, "") + pingTime + ""+connection.getLastValidateTime());
					result = true;
				}
			}

			// reset the last write id (regardless)
			((NetConnection)connection).setLastPingWriteId(currentFirstWriteRequestId);
				
			// A failed ping restarts from the first URL; success ends validation and stamps the
			// time, which lets IdleHandler start the next ping after the timeout.
			if (!result)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(1257 / 239, ""));
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(31 * 19, ""));

				connection.setValidatingConnection(false);
				connection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}

	/**
	 * Sends a ping when the connection has been quiet for more than 10 seconds, with only one ping
	 * in flight at a time, and passes session open and close events to the receiver.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver receiver = null;
		public long lastPing = -1;
		public boolean inPing = false;
		public IdleHandler(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onIdle(INetConnection connection, IoSession session)
		{
			long now = System.currentTimeMillis();

			// Fixed at 10 seconds, so the pingTimeout > 0 test below always passes.
			long pingTimeout = 10 * 1000;
			
			long lastValidateTime = connection.getLastValidateTime();
			
			// unknown last validate time
			if (lastValidateTime == 0)
			{
				// The first idle event only stamps the time; e.g. a last validation at 1000 means
				// a ping goes out on the first idle event after 11000.
				connection.setLastValidateTime(now);
			}
			else
			// if a ping is not in progress and it has been pingTimeout milliseconds since the last validation
			if (!connection.isValidatingConnection() && pingTimeout > 0 && now-lastValidateTime > pingTimeout)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", -53 - 61) + contextStr + Base64.insert("", 111 - 45));
					
				connection.setValidatingConnection(true);
				// The same fresh time goes into the connection and into PingResult, so PingResult
				// can tell whether anything validated the connection after the ping.
				now = System.currentTimeMillis();
				connection.setLastValidateTime(now);
				connection.ping(new PingResult(connection, now));
			}
		}
		
		/**
		 * Both session events go to the receiver, where a closed current session may start
		 * reconnecting.
		 */
		public void onSessionOpened(INetConnection connection, IoSession session)
		{
			receiver.sessionOpened(session);
		}
		
		public void onSessionClosed(INetConnection connection, IoSession session)
		{
			receiver.sessionClosed(session);		
		}
	}
}
