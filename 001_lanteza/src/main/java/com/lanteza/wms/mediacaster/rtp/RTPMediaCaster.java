/*
 * Pulls a remote stream described by session description data into the application as a live RTP
 * stream and keeps it alive. init reads settings, loads the description provider by class name and
 * calls connect, which hands at most one Reconnector at a time to the virtual host's thread pool.
 * The Reconnector loops, sleeping between tries, until openRTPSession stores a session or
 * connecting is no longer requested. The watchdog follows the newest play packet's sequence number
 * and, once it has been stalled longer than streamTimeout, calls forceReset, which closes the
 * session and schedules a fresh Reconnector. Where the inherited lock and stateLock are nested,
 * lock is taken first.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * One instance serves one stream name; the session field is non-null only while an RTP session
 * with a live stream is open.
 */
public class RTPMediaCaster extends MediaCaster {
	/**
	 * Transport mode codes; the value kept in rtpRequestTransportMode is exposed through its
	 * getter and setter.
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;
	public static final int RTSPTRANSPORTMODE_TUNNEL = 3;

	/**
	 * Set while a Reconnector is queued or running, so that scheduleReconnect never starts a
	 * second one; guarded by stateLock.
	 */
	private boolean reconnectScheduled = false;
	/**
	 * True while doWatchdog runs; a running Reconnector skips its attempt and sleeps again rather
	 * than connect during the check.
	 */
	private boolean watchdogBusy = false;
	private Object stateLock = new Object();
	
	private String streamName = null;

	/**
	 * Cleared by disconnect; the Reconnector loop and the onDisconnect handler stop acting once it
	 * is false.
	 */
	private boolean connectRequested = false;
	private RTPSession session = null;

	private IRTPSessionDescriptionDataProvider dataProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
	/**
	 * Default class name for the description provider; init replaces it when the matching property
	 * is set.
	 */
	private String dataProviderClassName = FileChunk.getChars(1198 / 194, "");
	
	/**
	 * Turned off after a failed port check so repeated reconnect attempts do not log the same port
	 * warnings, and back on after a successful connect.
	 */
	private boolean portWarningsEnabled = true;
	private int reconnectCount = 0;
	private int rtpRequestTransportMode = RTPMediaCaster.RTSPTRANSPORTMODE_UDP;

	public RTPMediaCaster() {
		mediaCasterType = 3;

		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(481 / 102, "") + this.hashCode() + "");		
	}

	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExtension) {
		super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, streamName, streamExtension);	
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(395 / 92, "") + this.hashCode() + "");
		
		// The application setting replaces the UDP default before any connect is made.
		rtpRequestTransportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();

		// The property falls back to the current streamTimeout, so an absent property keeps the
		// inherited value; doWatchdogInternal compares it against milliseconds of stall.
		streamTimeout = this.getProperties().getPropertyInt(Base64.insert("", -52 - 51), this.streamTimeout);
		
		dataProviderClassName = this.getProperties().getPropertyStr(Base64.insert("", 21 * 29), this.dataProviderClassName);
		// Must run before connect, since getStreamInfo needs the provider.
		createDataProvider();
		
		this.streamName = streamName;		
		connect();
	}
	
	/**
	 * Loads the provider class by name and builds it with its no-argument constructor. Any
	 * failure, such as an unknown class or a missing constructor, is only logged and leaves
	 * dataProvider null.
	 */
	private final void createDataProvider(){
		try {
			@SuppressWarnings("unchecked")
			Class<IRTPSessionDescriptionDataProvider> sessionDataProviderClazz = (Class<IRTPSessionDescriptionDataProvider>)Class.forName(dataProviderClassName);
			if (sessionDataProviderClazz!=null) {
				synchronized(lock) {
					dataProvider = sessionDataProviderClazz.newInstance();
					dataProvider.init(this);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.insert("", 2 - -21)+dataProviderClassName+Base64.insert("", 9 * 45)+e.toString());			
		}
	}
	
	/**
	 * connectCount tells the provider which attempt of the current Reconnector this is, counting
	 * from 0. The method returns null when no provider was loaded.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName, int connectCount) {
		if (dataProvider!=null)
			return dataProvider.getSessionDescriptionData(getAppInstance(), streamName, connectCount, sessionHandler, this);
		return null;
	}
	
	public void onSessionStart(RTPSession session) {
		if (dataProvider!=null)
			dataProvider.sessionStart(session);
	}
	
	/**
	 * Builds an RTP stream from the SDP text, checks and reserves local ports when none were
	 * negotiated, then registers a session and starts every track. The session field is set only
	 * when the stream ends up existing, and the Reconnector uses exactly that to decide whether
	 * the attempt succeeded.
	 */
	public void openRTPSession(RTPSessionDescriptionData sessionData) {
		synchronized(lock) {
			// An earlier session is torn down first, so at most one session is open per caster.
			if (session!=null)
				closeRTPSession();
			
			String sdpData = sessionData.getSessionDescriptionData();
			
			IApplicationInstance appInstance = this.getAppInstance();
			
			RTPContext ctx = appInstance.getVHost().getRTPContext();
			RTPSessions sessions = ctx.getSessions();
			
			// The id is reserved up front and dropped again at the end when the attempt does not
			// set the session field.
			String sessionID = sessions.getNextSessionId();
			String outputStreamName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
			RTPStream rtsps = RTPUtils.decodeStreamInfo(ctx, outputStreamName, sdpData);
			
			rtsps.setRTSPPull(sessionData.isPortsNegotiated());
			
			boolean acquirePortSuccess = true;
			
			// Every track's RTP and RTCP ports are checked before any port is acquired, so a
			// single invalid port means no port is reserved at all.
			if (sessionData.isPortsNegotiated() == false) {
				
				// check if we can use these ports
				List<String> trackNames = rtsps.getTrackNames();
				for(String trackName : trackNames) {
					RTPTrack rtpt = rtsps.getTrack(trackName);
					if (rtpt == null)
						continue;
					
					int rtpInPortNum = rtpt.getRTPInPortNum();
					int rtcpInPortNum = rtpt.getRTCPInPortNum();
					
					boolean rtpPortStatus = true;
					boolean rtcpPortStatus = true;
					
					if (rtpInPortNum > 0) {
						rtpPortStatus = appInstance.isRTPIncomingDatagramPortValid(rtpInPortNum);
					}
					
					// The RTCP port is only checked for tracks that use RTCP and only when it is
					// positive; otherwise its status stays true.
					if (rtpt.isRTCP() && rtcpInPortNum>0) {
						rtcpPortStatus = appInstance.isRTPIncomingDatagramPortValid(rtcpInPortNum);						
					}
					
					if (!rtpPortStatus) {
						if (portWarningsEnabled) {
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.insert("", 5 * 11)+outputStreamName+FileChunk.getChars(24 - 14, "")+rtpInPortNum);
						}
						acquirePortSuccess = false;
					}
					if (!rtcpPortStatus) {
						if (portWarningsEnabled) {
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.getChars(-1 - -17, "")+outputStreamName+Base64.insert("", 704 / 119)+rtcpInPortNum);
						}
						acquirePortSuccess = false;
					}
				}
				
				if (!acquirePortSuccess) {
					portWarningsEnabled = false;
				}
				else {
					for(String trackName : trackNames) {
						RTPTrack rtpt = rtsps.getTrack(trackName);
						if (rtpt == null)
							continue;
						
						int rtpInPortNum = rtpt.getRTPInPortNum();
						
						if (rtpInPortNum>0) {
							// Only the RTP port number is passed; the pair is acquired through the
							// context for that track.
							ctx.acquireUDPPortPair(rtpInPortNum);						
						}
					}
				}
			}
			
			// When the port check failed, no session is created and this attempt leaves the
			// session field null.
			if(acquirePortSuccess) {
				RTPSession session = new RTPSession(sessionID);
				sessions.addSession(session);
				
				rtsps.setMode(2);
				session.addRTSPStream(rtsps);
					
				session.setAppInstance(appInstance);
				rtsps.setAppName(appInstance.getApplication().getName());
				rtsps.setAppInstanceName(appInstance.getName());
				
				
				// The helper splits the stream name into the playback name, at index 0, and the
				// extension, at index 1, using the item's configured extension.
				String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, this.mediaCasterStreamItem.getStreamExt());
				String streamNamePlayback = streamInfo[0];
				String streamNameExt = streamInfo[1];

				rtsps.setStreamName(streamNamePlayback);
				rtsps.setStreamNameLogging(streamNamePlayback);
				rtsps.setStreamExt(streamNameExt);
				
				rtsps.setStreamType(this.mediaCasterDef.getStreamType());
				// Packets are matched by source IP address but not by SSRC.
				rtsps.setCheckSSRC(false);
				rtsps.setCheckIpAddr(true);
							
				sessions.notifySessionCreate(appInstance, session);
				
				RTPRequestStatus status = new RTPRequestStatus();
				
				rtsps.announce(status);
				// announce may already have produced the stream; createStream is only tried when
				// it has not.
				if(!rtsps.streamExists())
					rtsps.createStream(status);
				if(rtsps.streamExists()) {
					this.setStream(rtsps.getStream());
					List<String> trackNames = rtsps.getTrackNames();
					for(String trackName : trackNames) {
						RTPTrack rtpt = rtsps.getTrack(trackName);
						if (rtpt == null)
							continue;
						
						// Each track is set up and played with the same status object, then the
						// stream as a whole is recorded.
						rtpt.setup(status, null);						
						rtpt.play(status, false);
					}
					rtsps.record(status);
					rtsps.getMetadataPacket();
					
					// Here the local session is stored in the field; the check below reads the
					// field, since the local variable is out of scope there.
					this.session = session;
					onSessionStart(session);
				}
			}
				
			if (session == null)
				sessions.removeSession(sessionID);
		}
	}

	/**
	 * Safe to call with no open session: it then only notifies the provider and resets the stall
	 * trackers. Resetting streamMissingTime and streamLastSeq to -1 makes the watchdog start its
	 * stall timing over for the next session.
	 */
	public void closeRTPSession() {			
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(15 * 25, "") + this.hashCode() + "" + this.appInstance.getContextStr() + "" + streamName + "");
		synchronized(lock) {
			if (dataProvider!=null)
				dataProvider.sessionStop(session);

			RTPSession sessionTmp = session;
			if (sessionTmp!=null) {
				IApplicationInstance appInstance = this.getAppInstance();
				RTPContext ctx = appInstance.getVHost().getRTPContext();
				ctx.shutdownRTPSession(sessionTmp);
				
				IMediaStream stream = this.getStream();
				if (stream!=null)
					appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
				
				setStream(null);
			}

			this.session = null;
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	/**
	 * Only requests a connection; the work happens on a pool thread. The method returns true on
	 * every call.
	 */
	public boolean connect() {
		boolean result = true;
		
		synchronized(lock) {
			this.connectRequested = true;
			scheduleReconnect();
		}
		
		return result;
	}
	
	private final void scheduleReconnect() {
		boolean doNow = false;
		synchronized(stateLock) {
			if (!this.reconnectScheduled) {
				this.reconnectScheduled = true;
				doNow = true;
			}
		}
		
		// Submitted outside stateLock, so the flag is already visible before the Reconnector can
		// run.
		if (doNow)
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
	}

	public void registerPlayer(IMediaStreamPlay player) {
		
	}

	public void unregisterPlayer(IMediaStreamPlay player) {
		
	}
	
	public void sessionOpened(IoSession session) {	
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 469 / 102));
	}

	public void sessionClosed(IoSession session) {
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 716 / 130));
	}	

	public void disconnect() {
		synchronized(lock) {
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 45 + 25) + this.hashCode() + "" + appInstance.getContextStr() + "" + streamName + "");

			// Cleared before closing, so a running Reconnector exits at its next check instead of
			// reopening.
			this.connectRequested = false;
			
			closeRTPSession();
		}
	}

	/**
	 * One background connect cycle; it ends on success, when connecting is no longer requested or
	 * the item is invalid, or on an exception, and each way out clears reconnectScheduled.
	 */
	class Reconnector implements Runnable {
		private RTPMediaCaster owner = null;
		public Reconnector(RTPMediaCaster owner) {
			this.owner = owner;					
		}
		
		public void run() {
			int thisConnectCount = 0;
			synchronized(lock) {
				// The shared counter only tags this run's log lines; the per-attempt connectCount
				// below restarts at 0 for each run.
				reconnectCount++;
				thisConnectCount = reconnectCount;
			}
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(11 - 51, "")+owner.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.insert("", -25 - -8)+thisConnectCount);
			
			try {
				int connectCount = 0;
				resetStreamTimecodes();
				setStreamRunning(false);
				
				while(true) {					
					long curTime = System.currentTimeMillis();
					// The delay is never below 100 ms, so a zero or negative value from
					// getReconnectDelay still spaces out attempts.
					int sleepTime = Math.max(getReconnectDelay(curTime),100);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-5 - 13, "")+sleepTime);
					
					if (sleepTime > 0)
						Thread.sleep(sleepTime);

					synchronized(stateLock) {
						if (watchdogBusy) {
							// While the watchdog is busy, the attempt is skipped and the loop
							// sleeps again.
							continue;
						}
					}
					
					boolean isValid = getMediaCasterStreamItem().isValid();
					
					long connectAttemptTime = System.currentTimeMillis();
					setConnectLastAttempt(connectAttemptTime);
					// The timeout clock restarts with each attempt, so time spent reconnecting
					// does not count as a stall.
					resetStreamTimeout();
	
					synchronized(lock) {
						if (owner==null || !connectRequested || !isValid) {
							synchronized(stateLock) {
								reconnectScheduled = false;
							}
							break;
						}
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(owner);
						
						RTPSessionDescriptionData sessionData = getStreamInfo(streamName, connectCount);
						// A description that is not valid still counts as a failed attempt:
						// connectCount advances and failure is notified.
						if (sessionData.isValid()) {
							openRTPSession(sessionData);
						}
						
						connectCount++;
						
						if (session!=null) {
							setConnectLastSuccess(connectAttemptTime);
							synchronized(stateLock) {
								reconnectScheduled = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(owner);
							// A success turns port warnings back on for later reconnects.
							portWarningsEnabled = true;
							break;
						}
						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(owner);
					}
				}
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.insert("", 75 + 116)+e.toString());
				e.printStackTrace();
				// Clearing the flag after an error, InterruptedException from the sleep included,
				// lets a later connect or forceReset schedule again.
				synchronized(stateLock) {
					reconnectScheduled = false;
				}
			}
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.insert("", 32 - -56)+owner.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.insert("", 603 / 170)+thisConnectCount);
		}
	}
	
	@Override
	public void forceReset() {
		synchronized(lock) {			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(89 + 82, "")+this.hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.getChars(63 * 9, ""));
			closeRTPSession();
			scheduleReconnect();
		}
	}
	
	/**
	 * Timecodes are only reset when the stream implements IMediaStreamTimecodeControl; any other
	 * stream type is just logged.
	 */
	public void resetStreamTimecodes() {
		IMediaStream stream = getStream();
		if (stream != null) {
			if (stream instanceof IMediaStreamTimecodeControl) {
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(Base64.insert("", -47 - -31));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else {
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.getChars(-62 - -51, ""));
			}
		}
	}
	
	/**
	 * The isAppShutdown flag is not used; both kinds of shutdown simply disconnect.
	 */
	public void shutdown(boolean isAppShutdown) {
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(773 / 112, "")+this.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.insert("", 102 + 92)+streamName);
		disconnect();
	}
	
    @Override
    public boolean doWatchdog() {
		boolean needLock = false;
		boolean needsReset = false;
		
		synchronized(stateLock) {
			if (reconnectScheduled)
				return false;
			
			watchdogBusy = true;
		}    	
    	
    	try {
	    	needsReset = doWatchdogInternal();
	        if (needsReset)
    			needLock = true;
    	}
    	catch(Exception e) {
    		WMSLoggerFactory.getLogger(MediaCaster.class).error(Base64.insert("", 8 - -40)+e.toString());
    	}
    	
    	synchronized(stateLock) {
			watchdogBusy = false;
		}    	
    	
    	return needLock;
    }
    
    /**
     * Sets a timeout reason code from the first condition that holds: 1 when streamTimeout is not
     * positive, 6 with no session, 4 with no stream, 100 when packets are advancing and 101 when
     * they are stalled. A stall resets the caster directly through forceReset, so the method
     * returns false on every path.
     */
    public boolean doWatchdogInternal() {
   		boolean needsReset = false;
		boolean isIdle = false;
		
		synchronized(lock) {    				
			if (dataProvider!=null)
				isIdle = dataProvider.doIdle(this);
		}
        
        if (validateMediaCaster()) {
	        int fireReason = 0;
	        long idleTime = 0;
	
	    	long curTime = System.currentTimeMillis();

	        if (!isIdle) {
				if (streamTimeout <= 0)
					fireReason = 1;
				else {
					synchronized(lock) {
		    			if (session==null)
		    				fireReason = 6;
		    			else {
		    				IMediaStream stream = this.getStream();
		    	    		if (stream == null)
		    	    			fireReason = 4;
		    	    		else {
		    	    			fireReason = 100;
								boolean streamTimeoutFired = false;
								List<AMFPacket> playPackets = stream.getPlayPackets();
								if (playPackets.size()==0)
									streamTimeoutFired = true;
								else {
									// Progress is measured by the sequence number of the newest
									// play packet; an empty packet list counts as stalled.
									long lastSeq = playPackets.get(playPackets.size()-1).getSeq();
									if (lastSeq!=streamLastSeq) {
										streamLastSeq = lastSeq;							
									}
									else {
										streamTimeoutFired = true;
									}
								}
								
								if (streamTimeoutFired) {
									fireReason = 101;
									// The first stalled check only records when the stall began.
									// For example, with streamTimeout 12000, a stall first seen at
									// 1000 ms and seen again at 14000 ms gives idleTime 13000,
									// which exceeds 12000 and triggers a reset.
									if (streamMissingTime == -1)			
										streamMissingTime = curTime;
									else {
										idleTime = (curTime - streamMissingTime);
										if (idleTime > streamTimeout) {
											needsReset = true;
										}
									}
								}
								else {
									// Any progress cancels a stall in progress.
									streamMissingTime = -1;
								}
								
								if (needsReset) {
					        		// forceReset runs only when resetMediaCaster allows it; it
					        		// closes the session, which sets streamMissingTime back to -1.
					        		boolean attemptReset = resetMediaCaster();
					        		if (attemptReset) {	        			
					                	WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.getChars(6 - -6, "")+this.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.insert("", 79 - 5)+streamTimeout+FileChunk.getChars(74 + 49, "")+idleTime+FileChunk.getChars(79 - 30, "")+fireReason);
										setStreamRunning(false);
										setStreamTimeoutLastReset(curTime);
										forceReset();
					        		}
								}
								else if (!streamTimeoutFired) {
									// The stream is marked running only when packets advanced on
									// this check.
									setStreamRunning(true);
								}
		    	    		}
		    			}
					}
				}
	        }
	         		
			setStreamTimeoutReason(fireReason);
			setStreamTimeoutLastTime(curTime);
        }
			
        return false;
    }

    /**
     * Called by the provider when the remote side goes away; it reconnects only while a connection
     * is still wanted.
     */
    class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler {
	
		public void onDisconnect() {
			synchronized(lock) {
				if (connectRequested) {
					forceReset();
				}
			}
		}
    }

	public int getRTPRequestTransportMode() {
		return rtpRequestTransportMode;
	}

	public void setRTPRequestTransportMode(int rtpRequestTransportMode) {
		this.rtpRequestTransportMode = rtpRequestTransportMode;
	}
}
