/*
 * Binds one RTP/RTSP stream to a server media stream and the tracks that carry it. The session's
 * vhost and the configured application and instance names lead to the application instance through
 * getAppInstance, which also copies that instance's RTP settings into fields on first success.
 * describe builds the SDP text and creates tracks with packetizers from the newest audio and video
 * packets of a live stream or a VOD reader. createStream makes the clientless media stream (and
 * may open a reader), play/record start it and build RTP-Info, idle pumps playback and checks
 * timeouts, and shutdown releases everything. Most mutable state, including the track map and the
 * media stream, is guarded by streamLock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class RTPStream
{
	public final static int SDPLOCATION_STREAM = 0;
	public final static int SDPLOCATION_AUDIO = 1;
	public final static int SDPLOCATION_VIDEO = 2;

	/**
	 * mode starts as MODE_UNKNOWN and is fixed by the first playOrRecord call. Later play or
	 * record calls do not change it; only setMode does.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;
	
	/**
	 * avSyncMethod defaults to AVSYNCMETHODS_SENDERREPORT. isAVSyncNonSR is true for SYSTEMCLOCK
	 * and RTPTIMECODE. avSyncNameToId maps a name to one of these and yields 0 (UNKNOWN) when no
	 * prefix matches.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;
	
    public final static String STREAMINFO_SESSIONPROTOCOLVERSION = "";
    public final static String STREAMINFO_SESSIONPORIGIN = "";
    public final static String STREAMINFO_SESSIONNAME = "";
    public final static String STREAMINFO_SESSIONINFORMATION = "";
    public final static String STREAMINFO_SESSIONURI = "uri";
    public final static String STREAMINFO_SESSIONEMAILADDRESS = "";
    public final static String STREAMINFO_SESSIONPHONENUMBER = "";
    public final static String STREAMINFO_SESSIONCONNECTIONDATA = "";
    public final static String STREAMINFO_SESSIONBANDWIDTH = "";
    public final static String STREAMINFO_SESSIONTIMING = "";
    public final static String STREAMINFO_SESSIONREPEATTIMES = "";
    public final static String STREAMINFO_SESSIONTIMEZONES = "";
    public final static String STREAMINFO_SESSIONATTRIBUTES = "";

	
	/**
	 * One extra SDP line and the section it goes into. describe writes mediaType 0 at session
	 * level, 1 inside the audio section, and 2 inside the video section and also inside the single
	 * MPEG-TS stream section.
	 */
	class RTSPExtraLine
	{
		/**
		 * The text of the line. describe appends its own line terminator after it.
		 */
		String line = null;
		int mediaType = 0;
		
		public RTSPExtraLine(int mediaType, String line)
		{
			this.mediaType = mediaType;
			this.line = line;
		}
	}
	
	/**
	 * Tracks keyed by track id. describe fills this map, and play, pause, announce, attach/detach
	 * and shutdown iterate it. internalTracks is a separate map that only getMetadataPacket reads,
	 * and it takes precedence there whenever it is non-empty.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();

	private Map<String, String> trackIds = new HashMap<String, String>();
	
	private RTPSession session = null;
	private RTPContext rtpContext = null;
	private IMediaStream stream = null;
	private String streamId = null;

	/**
	 * Monitor for the track maps, the media stream, playback flags and most settings. createStream
	 * hands it to the RTP player so that player and stream serialize on the same object.
	 */
	private Object streamLock = new Object();

	/**
	 * Copied from the RTP properties the first time getAppInstance resolves an instance.
	 */
	private boolean resyncAudioVideoOnSR = false;
	
	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	
	/**
	 * Track ids that have already triggered a metadata packet. checkSendMetadata adds to it and
	 * resetSentMetadataFlag clears it.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();

	// vHost - app - appInstance - stream
	private String streamType = null;
	private String host = null;
	private String outHost = null;
	private String appName = FileChunk.getChars(819 / 238, "");
	private String appInstanceName = FileChunk.getChars(266 / 58, "");
	private String streamName = FileChunk.getChars(474 / 111, "");
	private String streamNameLogging = FileChunk.getChars(7 + 55, "");
	private String streamExt = Base64.insert("", -55 - -19);
	private String streamQueryStr = "";

	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = FileChunk.getChars(108 + 92, "");
	private String rtspConnectionAddressType = Base64.insert("", 118 - 60);
	private String rtspOriginIpAddress = FileChunk.getChars(-10 - 37, "");
	private String rtspOriginAddressType = Base64.insert("", 1042 / 229);
	/**
	 * When true, the SDP ports are used.
	 */
	private boolean rtspAlwaysUseSDPPorts = false;

	/**
	 * Both -1 until a setter stores a value.
	 */
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;
	
	/**
	 * Created lazily by getUDPTransport and released by unbindAll in shutdown.
	 */
	private IUDPTransport udpTransport = null;
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	/**
	 * Replaced in createStream by the application instance's value.
	 */
	private int maxRTCPWaitTime = 10000;
	
	private int mpegtsVideoPid = -1;
	private int mpegtsAudioPid = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramId = -1;
	
	private boolean rtsp = false;
	/**
	 * Copied from the RTP properties the first time getAppInstance resolves an instance.
	 */
	private boolean rtspPull = false;	// true if pulling the stream

	private int mode = MODE_UNKNOWN;
	private String transportMode = null;

	/**
	 * Wall-clock time at construction. With ntpBaseTimecode, which the first
	 * getNormalizedNTPTimecode call sets, it maps stream timecodes onto wall-clock NTP time.
	 */
	private long ntpBaseTime = System.currentTimeMillis();
	private long ntpBaseTimecode = -1;
	
	/**
	 * The repeater name list doubles as the monitor for lockRepeaterStreams and
	 * unlockRepeaterStreams. repeaterItems holds the acquired media caster items, and
	 * repeaterLocked makes locking a one-time action.
	 */
	private List<String> repeaterStreamNames = new ArrayList<String>();
	private List<MediaCasterStreamItem> repeaterItems = new ArrayList<MediaCasterStreamItem>();
	private boolean repeaterLocked = false;
	/**
	 * Set once getAppInstance has copied the instance and RTP properties into this object, so
	 * later calls skip that work.
	 */
	private boolean appInstanceResolved = false;
	/**
	 * Compared against the media stream's elapsed time in isPublishStreamReady. A value of 0 or
	 * less disables that shortcut.
	 */
	private int publishReadyTimeout = 10000;
	private String metadataProviderClassName = null;
	private boolean forceMPEGTSOut = false;
	/**
	 * Chosen per describe call from the destination, the request's stream type or forceMPEGTSOut.
	 * When true, a single MPEG-TS stream track replaces separate audio and video tracks.
	 */
	private boolean mpegtsOut = false;
	private boolean forceRTSPInterleaved = false;
	private boolean publishCheckAudio = true;
	private boolean publishCheckVideo = true;
	
	private String rtspSessionName = null;
	private String rtspSessionDescription = null;
	private List<RTSPExtraLine> rtspSessionExtraLines = new ArrayList<RTSPExtraLine>();
	
	private boolean sendSDESEvents = true;
	/**
	 * Next interleave port. getAutoAllocateInterleavePorts hands out even values and advances this
	 * counter by 2.
	 */
	private int nextInterleavePort = 0;
	
	/**
	 * Chooses between a named live stream and a VOD media reader as the packet source. It is taken
	 * from the stream-type definition during instance resolution, and only when that definition
	 * carries the key.
	 */
	private boolean live = false;

	private IMediaReader mediaReader = null;
	/**
	 * When true, createStream opens the media reader immediately for non-live streams.
	 */
	private boolean openReaderOnCreate = true;

	private int rtspSessionTimeout = 90000;
	
	private boolean rtpIgnoreProfileLevelId = false;
	
	private int rtspMaximumPendingWriteBytes = 0;

	/**
	 * touch increments touchCount. isTimeout compares it with lastTouchCount to tell whether
	 * activity happened since the last check. All four values are guarded by timeoutLock rather
	 * than streamLock.
	 */
	private long touchCount = 0;
	private Object timeoutLock = new Object();
	private long lastTouchCount = -1;
	private long lastTimeoutCheck = -1;
	
	/**
	 * Starts true. playOrRecord clears it and pause sets it again.
	 */
	private boolean paused = true;
	private boolean resetPlayStream = false;
	private boolean streamStarted = false;
	/**
	 * VOD positions in milliseconds. playOrRecord sets them on a range play: the timecode the seek
	 * landed on, and the requested end when it matches the file duration.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;
	
	/**
	 * When set, this overrides ports, addresses and transport in describe. idle does not pump the
	 * player while it is set.
	 */
	private RTPDestination rtpDestination = null;
	
	private String sdpLang = FileChunk.getChars(221 / 38, "");
	
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	
	private boolean blockUDPOut = false;
	
	/**
	 * No session is attached yet. getVHost, and therefore getAppInstance, return null until
	 * setSession has been called.
	 */
	public RTPStream(RTPContext rtpContext, String streamId)
	{
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	public Object getStreamLock()
	{
		return streamLock;
	}
	
	/**
	 * Sets the track's back-reference to this stream. A track with the same id replaces the
	 * earlier one.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = tracks.remove(trackId);
		}
		return track;
	}

	public void addTrackInternal(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = internalTracks.remove(trackId);
		}
		return track;
	}
	
	public void clearTracks()
	{
		synchronized(streamLock)
		{
			tracks.clear();
		}
	}
	
	/**
	 * Silently ignored while no media stream exists, for example before createStream or after
	 * shutdown.
	 */
	public void incrementMediaInBytes(long len)
	{
		synchronized(streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(len);
		}
	}
	
	/**
	 * Matches when the given name ends with a track id, or equals it ignoring case, and returns
	 * the first hit in HashMap order. With ids "1" and "11", a name ending in "11" matches both,
	 * so which track is returned is not defined. Returns null when nothing matches.
	 */
	public RTPTrack sloppyGetTrack(String trackName)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack testTrack:tracks.values())
			{
				if (trackName.endsWith(testTrack.getTrackId()))
				{
					track = testTrack;
				}
				else if (trackName.equalsIgnoreCase(testTrack.getTrackId()))
				{
					track = testTrack;
				}
				
				if (track != null)
					break;
			}
		}
		return track;
	}
	
	public RTPTrack getTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = tracks.get(trackId);
		}
		return track;
	}

	public void addTrackId(String trackId, String trackType)
	{
		synchronized(streamLock)
		{
			trackIds.put(trackId, trackType);
		}
	}
	
	public String getTrackId(String trackType)
	{
		String trackId = null;
		synchronized(streamLock)
		{
			trackId = trackIds.get(trackType);
		}
		return trackId;
	}
	
	/**
	 * Returns a snapshot copy, so callers can iterate it while tracks change.
	 */
	public List<String> getTrackNames()
	{
		List<String> trackNames = new ArrayList<String>();
		synchronized(streamLock)
		{
			trackNames.addAll(tracks.keySet());
		}
		return trackNames;
	}
	
	public RTPSession getSession()
	{
		return session;
	}
	
	public void setSession(RTPSession session)
	{
		this.session = session;
	}
	
	public String getStreamId()
	{
		return streamId;
	}
	
	public IMediaStream getStream()
	{
		IMediaStream stream = null;
		synchronized(streamLock)
		{
			stream = this.stream;
		}
		return stream;
	}
	
	/**
	 * Returns the first audio track in HashMap order, or null if there is none.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack testTrack:tracks.values())
			{
				if (testTrack.isAudio())
					return testTrack;
			}
		}
		return track;
	}

	public RTPTrack getVideoTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack testTrack:tracks.values())
			{
				if (testTrack.isVideo())
					return testTrack;
			}
		}
		return track;
	}

	public RTPTrack getStreamTrack()
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack testTrack:tracks.values())
			{
				if (testTrack.isStreamTrack())
					return testTrack;
			}
		}
		return track;
	}
	
	public void addStreamInfo(String key, String value)
	{
		synchronized(streamLock)
		{
			this.streamInfo.put(key, value);
		}
	}
	
	public String getStreamInfo(String key)
	{
		String value = null;
		synchronized(streamLock)
		{
			value = this.streamInfo.get(key);
		}
		return value;
	}
	
	public void addStreamAttribute(String key, String value)
	{
		synchronized(streamLock)
		{
			this.streamAttributes.put(key, value);
		}
	}

	/**
	 * Reads the session under the lock but calls getVHost outside it, so the vhost lookup never
	 * holds streamLock.
	 */
	public IVHost getVHost()
	{
		RTPSession session = null;
		synchronized(streamLock)
		{
			session = this.session;
		}
		if (session != null)
			return session.getVHost();
		return null;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	/**
	 * Reads the field without taking streamLock.
	 */
	public boolean streamExists()
	{
		return stream != null;
	}
	
	/**
	 * True at once when no media caster type is configured, or when the stream is not live. For a
	 * live stream, the named stream must exist in the application instance. Readiness is then
	 * granted either by the publish-ready timeout or by the stream's own audio/video check plus
	 * the presence of the newest packet of every type being checked.
	 */
	public boolean isPublishStreamReady()
	{
		boolean ret = false;
		String mediaCasterType = getMediaCasterType();
		if (mediaCasterType == null)
			ret = true;
		else
		{
			IApplicationInstance appInstance = this.getAppInstance();
			if (appInstance != null)
			{
				boolean islive = this.isLive();
				if (!islive)
				{
					ret = true;
				}
				else
				{
					IMediaStream mediaStream = null;
					IMediaReader mediaReader = null;
					if (islive)
					{
						mediaStream = appInstance.getStreams().getStream(this.getStreamName());
						if (mediaStream == null)
							return ret;
					}
					else
					{
						mediaReader = this.mediaReader;
						if (mediaReader == null)
							return ret;						
					}
					
					// timeout check
					if (publishReadyTimeout > 0 && mediaStream.getElapsedTime().getTime() > publishReadyTimeout)
					{
						ret = true;
					}
					// check audio & video
					else if (mediaStream.isPublishStreamReady(publishCheckAudio, publishCheckVideo))
					{
						// Index 0 holds the newest audio packet and index 1 the newest video
						// packet. For example, with publishCheckAudio false, a stream with only
						// video packets counts as ready.
						AMFPacket[] lastPackets = this.getLastPacketsByType(mediaStream);
						AMFPacket lastAudioPacket = lastPackets[0];
						AMFPacket lastVideoPacket = lastPackets[1];
						if ((publishCheckAudio == false || lastAudioPacket != null) && (publishCheckVideo == false || lastVideoPacket != null))
							ret = true;
					}
				}
			}
		}
		return ret;
		
	}
	
	/**
	 * Acquires media caster stream items for the given names, once per RTPStream. repeaterLocked
	 * is set before the media caster type is checked, so a second call returns immediately even
	 * when the first one acquired nothing.
	 */
	public void lockRepeaterStreams(List<String> streamNames)
	{
		synchronized (repeaterStreamNames)
		{
			if (repeaterLocked)
				return;
		
			repeaterLocked = true;
			
			String mediaCasterType = getMediaCasterType();
			if (mediaCasterType == null)
				return;
			
			IApplicationInstance appInstance = getAppInstance();
			IVHost vhost = appInstance.getVHost();
			
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
			// When the definition's mapping flag is set, each name is mapped through the media
			// caster utilities and stored as this stream's name. After several names, the last
			// mapped name is the one kept.
			boolean mapNames = mediaCasterDef == null ? false : mediaCasterDef.getProperties().getPropertyBoolean(FileChunk.getChars(-36 - 44, ""), false);
			if (mediaCasterDef == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(FileChunk.getChars(-58 - 17, "")+mediaCasterType);
				return;
			}
			// The media caster definition supplies the check flags first, and the application
			// instance's media caster properties then override them.
			publishCheckAudio = mediaCasterDef.getProperties().getPropertyBoolean(FileChunk.getChars(88 - 58, ""), publishCheckAudio);
			publishCheckAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(FileChunk.getChars(629 / 173, ""), publishCheckAudio);
			publishCheckVideo = mediaCasterDef.getProperties().getPropertyBoolean(FileChunk.getChars(42 + 10, ""), publishCheckVideo);
			publishCheckVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.insert("", 33 * 55), publishCheckVideo);

			
			WMSReadWriteLock readWriteLock;
			readWriteLock=mediaCasterStreams.getLock();
			// Items are acquired under the media caster map's write lock. A null result from
			// acquire is not recorded, and any exception is logged before the finally block
			// releases the lock.
			readWriteLock.writeLock().lock();
			try
			{
				for (String streamName : streamNames)
				{
					if (mapNames)
					{
						streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
						setStreamName(streamName);
					}
					MediaCasterStreamItem mcstream = mediaCasterStreams.acquire(streamName, mediaCasterDef);
					if (mcstream != null)
					{
						repeaterItems.add(mcstream);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", 142 / 39)+e.toString());
			}
			finally
			{
				readWriteLock.writeLock().unlock();	                 
			}
			
			for (String streamName : streamNames)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.insert("", 2 - 51)+streamName);
			}
		}
	}
	
	/**
	 * Releases every acquired media caster item under the map's write lock and logs the released
	 * ids after unlocking. It does nothing when locking never happened, when nothing was acquired,
	 * or when no application instance can be resolved.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized (repeaterStreamNames)
		{
			if (repeaterLocked == false)
				return;
			
			if (repeaterItems.size() <= 0)
				return;
			
			IApplicationInstance appInstance = this.getAppInstance();
			
			MediaCasterStreamMap mediaCasterStreams = null;
			if (appInstance != null)
				mediaCasterStreams = appInstance.getMediaCasterStreams();
			else
				return;
			
			List<String> releaseStreamNames = new ArrayList<String>();
			
			WMSReadWriteLock readWriteLock;
			readWriteLock=mediaCasterStreams.getLock();
			readWriteLock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem mcstream : this.repeaterItems)
				{
					if (mcstream == null)
						continue;
					
					mcstream.release();
					releaseStreamNames.add(mcstream.getMediaCasterId());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", -65 - -26)+e.toString());
			}
			finally
			{
				readWriteLock.writeLock().unlock();	                 
			}
			
			for (String streamName : releaseStreamNames)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.getChars(-27 - 5, "")+streamName);
			}
		}
		
	}
	
	/**
	 * The stream type comes from this stream, or else from the application instance. The
	 * stream-type definition supplies a media caster type, and the instance's stream properties
	 * can override it. The result is null when there is no instance or no definition for the type.
	 */
	public String getMediaCasterType()
	{
		String mediaCasterType = null;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return mediaCasterType;
		
		String streamType = getStreamType();
		if (streamType == null)
			streamType = appInstance.getStreamType();
		
		com.lanteza.wms.vhost.StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
		{		
			String mct = streamItem.getProperties().getPropertyStr(FileChunk.getChars(41 * 33, ""), mediaCasterType);
			mediaCasterType = appInstance.getStreamProperties().getPropertyStr(FileChunk.getChars(575 / 121, ""), mct);	
		}
		return mediaCasterType;
	}

	
	/**
	 * The factory picks a reader by file extension, and the reader is initialized with the
	 * instance's storage path. It is opened only when openReader is true. If open throws, the
	 * error is logged and the already initialized reader is still returned.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean openReader)
	{
		IMediaReader mediaReader = null;
		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				String path = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, streamExt, path, streamName);
				if (openReader)
					mediaReader.open(path, streamName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 945 / 204)+e.toString());
		}
		return mediaReader;
	}


	/**
	 * Returns false without changes when a media stream already exists or no application instance
	 * resolves. On success, a clientless stream with the next free index is linked back to this
	 * object. For non-live streams, the reader is opened when openReaderOnCreate is set.
	 */
	public boolean createStream(RTPRequestStatus req)
	{
		boolean ret = false;

		try
		{
			synchronized(streamLock)
			{
				if (stream != null)
					return ret;
				
				IApplicationInstance appInstance = this.getAppInstance();
				if (appInstance != null)
				{				
					// sync
					setAVSyncMethod(appInstance.getRTPAVSyncMethod());
					setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());			
			
					MediaStreamMap streams = appInstance.getStreams();
					int streamid = streams.getNextStreamIndex();
	
					String streamType = getStreamType();
					if (streamType == null)
						streamType = appInstance.getStreamType();
					// Any stream that is not in publish mode is created with one fixed play stream
					// type, whatever the configured type is.
					if (!isModePublish())
						streamType = FileChunk.getChars(555 / 88, "");
					
					stream = streams.getStreamClientless(streamid, streamType);
					if (stream != null)
					{
						stream.setRTPStream(this);
						
						// The RTP player shares streamLock, so its work and this object's state
						// changes cannot interleave.
						RTPPlayer rtpPlayer = this.getRTPPlayer();
						if (rtpPlayer != null)
							rtpPlayer.setLock(streamLock);
						
						appInstance.getModFunctions();
						
						// setup our loggging context
						WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-9 - 23, ""), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-36 - 54, ""), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -45 - 46), appInstance.getName());
	
						String param = FileChunk.getChars(586 / 187, "")+streamType;
						WMSLoggerFactory.getLogger(null).info(null, stream, Base64.insert("", 22 - 27), "", 200, param+FileChunk.getChars(70 - 12, "")+streamid);
	
						if (this.openReaderOnCreate && this.isLive() == false)
							mediaReader = openMediaReader(appInstance, stream, this.getStreamName(), this.getStreamExt(), true);
						
						ret = true;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 876 / 145)+e.toString());
			e.printStackTrace();
		}

		return ret;
	}
	
	/**
	 * Tears down in a fixed order: repeaters outside streamLock, then tracks, reader, media
	 * stream, stream-map entry and UDP transport. Each step has its own try so one failure does
	 * not skip the rest. The fields are cleared at the end, so streamExists becomes false and
	 * createStream can run again.
	 */
	public void shutdown(RTPRequestStatus req)
	{
		unlockRepeaterStreams();
		
		try
		{
			synchronized(streamLock)
			{
				List<RTPTrack> closeTracks = new ArrayList<RTPTrack>();
				// Works on a copy of the track list, so track shutdown cannot disturb the
				// iteration over tracks.
				closeTracks.addAll(tracks.values());
		
				IMediaReader localMediaReader = mediaReader;
				IMediaStream localStream = stream;
				IUDPTransport localUDPTransport = udpTransport;
	
				IApplicationInstance appInstance = this.getAppInstance();
				
				// Context text prepended to every error logged below. It names the reader, stream,
				// transport and instance involved.
				String errStr = FileChunk.getChars(1429 / 237, "")+localMediaReader+Base64.insert("", -14 - 47)+localStream+FileChunk.getChars(1337 / 202, "")+localUDPTransport+FileChunk.getChars(34 + 105, "")+appInstance+"";
	
				for(RTPTrack track:closeTracks)
				{
					try
					{
						track.shutdown(req);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 950 / 149)+errStr+Base64.insert("", 1404 / 204)+e.toString());
					}
				}
				
				if (localMediaReader != null)
				{
					try
					{
						localMediaReader.close();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(52 + 125, "")+errStr+Base64.insert("", 115 + 25)+e.toString());
					}
				}
	
				if (localStream != null)
				{
					try
					{
						if (appInstance != null)
						{
							// setup our loggging context
							WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 333 / 85), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(41 * 19, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 94 - 31), appInstance.getName());
						}
		
						if (localStream.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, localStream, Base64.insert("", 480 / 106), "", 200, localStream.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, localStream, FileChunk.getChars(19 * 35, ""), "", 200, localStream.getName());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(110 + 42, "")+errStr+Base64.insert("", 1384 / 221)+e.toString());
					}
					try
					{
						localStream.close();
							
						// A play stream is removed from the instance's play list and sends its
						// stop event at most once, guarded by the send flag. A published stream
						// goes through publish and stopPublishing and then the unpublish
						// notification.
						if (!localStream.isPlay())
						{
							localStream.publish();
							localStream.stopPublishing();
						}
						else if (appInstance != null)
						{
							appInstance.removePlayStreamByName(localStream);									
						}
						
				        if(localStream.isPlay()) // send the stop play event / un publish event
				        {
				        	if (localStream.isSendPlayStopLogEvent())
				        	{
				        		localStream.setSendPlayStopLogEvent(false);
				        		localStream.notifyActionStop();
				        	}
				        }
				        else
				        {
				        	localStream.notifyActionUnPublish(localStream.getName(), localStream.isRecord(), localStream.isAppend());
				        }
					}
					catch(Exception e)
					{
						// Uses the cause when there is one, and adds the class, method, file and
						// line of its first stack frame to the log text.
						Throwable et = e.getCause() != null ? e.getCause() : e;
						String eStr = Base64.insert("", 5 - -23);
						StackTraceElement[] stes = et.getStackTrace();
						if (stes != null && stes.length > 0)
							eStr = stes[0].getClassName()+""+stes[0].getMethodName()+""+stes[0].getFileName()+""+stes[0].getLineNumber()+"";
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 514 / 96)+errStr+""+eStr+FileChunk.getChars(1133 / 167, "")+e.toString());
					}
					try
					{
						if (appInstance != null)
							appInstance.getStreams().removeStream(localStream.getSrc());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(835 / 152, "")+errStr+FileChunk.getChars(-63 - -47, "")+e.toString());
					}
				}
				
				try
				{
					if (localUDPTransport != null)
						localUDPTransport.unbindAll();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 10 + 59)+errStr+Base64.insert("", 984 / 252)+e.toString());
				}
				
				mediaReader = null;
				stream = null;
				udpTransport = null;
				tracks.clear();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 35 - -64)+e.toString());
		}
	}
	
	/**
	 * Looks up the application and instance while holding the vhost's application write lock. On
	 * the first success it copies settings under streamLock, checking the flag twice so only one
	 * thread does the copy. Instance values are applied first and the RTP properties then override
	 * them. Returns null when there is no session, vhost or name.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
		
		IVHost vhost = getVHost();
		if (vhost != null && appName != null && appInstanceName != null)
		{
	        WMSReadWriteLock readWriteLock = vhost.getApplicationLock();
	        readWriteLock.writeLock().lock();
			try
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					appInstance = application.getAppInstance(appInstanceName);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.getChars(9 * 23, "")+appName+Base64.insert("", 41 + 16));
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.getChars(573 / 188, "")+e.toString());
			}
			finally
			{
				readWriteLock.writeLock().unlock();
			}
		}
		
		if (appInstance != null && appInstanceResolved == false)
		{
			try
			{
				synchronized(streamLock)
				{
					if (appInstanceResolved == false)
					{
						WMSProperties props = appInstance.getRTPProperties();
						
						setRTSPBindIpAddress(appInstance.getRTSPBindIpAddress());
						setRTSPConnectionIpAddress(appInstance.getRTSPConnectionIpAddress());
						setRTSPConnectionAddressType(appInstance.getRTSPConnectionAddressType());
						setRTSPOriginIpAddress(appInstance.getRTSPOriginIpAddress());		
						setRTSPOriginAddressType(appInstance.getRTSPOriginAddressType());
						
						setRTSPBindIpAddress(props.getPropertyStr(Base64.insert("", -21 - -23), getRTSPBindIpAddress()));
						setRTSPConnectionIpAddress(props.getPropertyStr(FileChunk.getChars(39 * 61, ""), getRTSPConnectionIpAddress()));
						setRTSPConnectionAddressType(props.getPropertyStr(Base64.insert("", 32 + 46), getRTSPConnectionAddressType()));
						setRTSPOriginIpAddress(props.getPropertyStr(Base64.insert("", 58 + 123), getRTSPOriginIpAddress()));
						setRTSPOriginAddressType(props.getPropertyStr(FileChunk.getChars(514 / 102, ""), getRTSPOriginAddressType()));			
						
						publishReadyTimeout = props.getPropertyInt(Base64.insert("", 845 / 169), publishReadyTimeout);
						metadataProviderClassName = props.getPropertyStr(Base64.insert("", 1324 / 214), metadataProviderClassName);
						forceMPEGTSOut = props.getPropertyBoolean(Base64.insert("", 9 * 47), forceMPEGTSOut);
						forceRTSPInterleaved = props.getPropertyBoolean(Base64.insert("", 9 * 7), forceRTSPInterleaved);
						udpManagedDeliveryDelay = props.getPropertyInt(Base64.insert("", -22 - -47), udpManagedDeliveryDelay);
						// A value of 0 in either field leaves managed UDP delivery at its default.
						udpManagedDeliveryCount = props.getPropertyInt(Base64.insert("", 61 - -34), udpManagedDeliveryCount);
						
						rtspSessionName = props.getPropertyStr(Base64.insert("", 124 + 73), rtspSessionName);
						rtspSessionDescription = props.getPropertyStr(Base64.insert("", 13 * 13), rtspSessionDescription);
						sendSDESEvents = props.getPropertyBoolean(Base64.insert("", 68 + 90), sendSDESEvents);
						
						openReaderOnCreate = props.getPropertyBoolean(Base64.insert("", 42 + 109), openReaderOnCreate);
						
						rtspAlwaysUseSDPPorts = props.getPropertyBoolean(FileChunk.getChars(520 / 127, ""), rtspAlwaysUseSDPPorts);
						
						rtpIgnoreProfileLevelId = props.getPropertyBoolean(Base64.insert("", 13 + 79), rtpIgnoreProfileLevelId);
						resyncAudioVideoOnSR = props.getPropertyBoolean(FileChunk.getChars(59 * 13, ""), resyncAudioVideoOnSR);
						
						blockUDPOut = props.getPropertyBoolean(FileChunk.getChars(143 / 37, ""), blockUDPOut);
						
						setRTSPMaximumPendingWriteBytes(appInstance.getRTSPMaximumPendingWriteBytes());
						setRTSPSessionTimeout(appInstance.getRTSPSessionTimeout());
						
						// check for live flag
						String streamType = this.getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();
						
						StreamItem streamItem = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
						if (streamItem != null)
						{
							WMSProperties streamProps = streamItem.getProperties();
							if (streamProps.containsKey(FileChunk.getChars(-4 - 26, "")))
							{
								live = streamProps.getPropertyBoolean(FileChunk.getChars(-33 - 58, ""), live);
							}
						}
						// Set only after all settings are copied. If an exception occurs first, a
						// later call repeats the copy.
						appInstanceResolved = true;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 124 - 93)+e.toString());
				e.printStackTrace();
			}
		}
		
		return appInstance;
	}
	
	public boolean isPaused()
	{
		boolean ret = false;
		synchronized(streamLock)
		{
			ret = paused;
		}
		return ret;
	}
	
	
	/**
	 * Returns seconds, or -1 when there is no reader or it reports a duration of 0 or less. For
	 * example, 90500 ms gives 90.5.
	 */
	public double getDuration()
	{
		double ret = -1;
		
		synchronized(streamLock)
		{
			if (mediaReader != null)
			{
				long duration = mediaReader.getDuration();
				if (duration > 0)
					ret = duration / 1000.0;
			}
		}
		
		return ret;
	}
	
	public boolean isResetPlayStream()
	{
		boolean ret = false;
		synchronized(streamLock)
		{
			ret = resetPlayStream;
		}
		return ret;
	}
	
	public void setResetPlayStream(boolean set)
	{
		synchronized(streamLock)
		{
			resetPlayStream = set;
		}
	}

	/**
	 * Dereferences the stream field, so it needs createStream to have succeeded. Returns null
	 * unless the stream's player is a MediaStreamRTPPlay.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		IMediaStreamPlay player = this.stream.getPlayer();
		if (player != null && player instanceof MediaStreamRTPPlay)
		{
			rtpPlayer = ((MediaStreamRTPPlay)player).getInternalPlayer();
		}
		return rtpPlayer;
	}
	
	/**
	 * Shared by play and record. A negative range start means the request gave no range, which for
	 * VOD is the normal play-from-current-position case. Returns a result that holds only the
	 * requested range when no media stream exists.
	 */
	private final RTPStreamPlayResult playOrRecord(RTPRequestStatus req, int playOrRecordMode, double recordRangeStart, double recordRangeEnd)
	{
		RTPStreamPlayResult ret = new RTPStreamPlayResult();
		
		ret.setRangeStart(recordRangeStart);
		ret.setRangeStop(recordRangeEnd);
		
		// no stream
		if (stream == null)
			return ret;

		try
		{
			RTPInfo rtpInfo = null;
			String rtpInfoStr = null;
			
			synchronized(streamLock)
			{
				if (mode == MODE_UNKNOWN)
					mode = playOrRecordMode;
	
				boolean isNetworkPlay = false;
				if (recordRangeStart < 0 && !isLive()) // live streams never get range play
					isNetworkPlay = true;
				
				paused = false;
		
				// A ranged request on a stream that is already running asks the player to reset,
				// so playback restarts at the new position.
				if (streamStarted)
				{
					if (!isNetworkPlay)
					{
						resetPlayStream = true;
					}
				}
				
				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap streams = appInstance.getStreams();
				RTPSession localSession = this.getSession();
				
				// Without a range, the result reports the session's stored play range. With a
				// range, the range is stored on the session for later requests.
				if (recordRangeStart < 0)
				{
				    ret.setRangeStart(localSession.getRTSPPlayRangeStart());
				    ret.setRangeStop(localSession.getRTSPPlayRangeStop());
				}
				else
				{
				    localSession.setRTSPPlayRangeStart(recordRangeStart);
				    localSession.setRTSPPlayRangeStop(recordRangeEnd);
				}
				
				boolean record = false;
				boolean append = stream.isAppend();
				
				String playlistName = null;
				
				if (mode == MODE_PLAY)
				{
					if (rtpDestination == null)
					{
						if (!isLive())
						{
							if (!isNetworkPlay) // non-normal play option, need to seek
							{
								vodPlayLen = 0;
								vodStartTimeTC = 0;
								
								IMediaReader localMediaReader = this.getMediaReader();
								if (localMediaReader != null)
								{
									if (recordRangeStart >= 0)
									{
										// Seconds become milliseconds. The end is kept as the play
										// length only when it lies within 2 ms of the file
										// duration. For example, a 0 to 120.5 s range on a 120501
										// ms file sets vodPlayLen to 120500.
										long start = Math.round(recordRangeStart * 1000d);
										long end = Math.round(recordRangeEnd * 1000d);
										if (end > 0)
										{
											long duration = localMediaReader.getDuration();
											if (Math.abs(duration - end) <= 2)
												vodPlayLen = end;
										}
										
										if (start > 0)
										{
											// A failed seek rewinds to the start and the start
											// timecode becomes 0.
											PlaylistSeekResult seekResult = localMediaReader.seek(start, 3);
											if (seekResult == null)
											{
												vodStartTimeTC = 0;
												localMediaReader.rewind();
											}
											else 
											{
												// The mode is fixed at 1, so the first case runs. It
												// uses the video position and video timecode when
												// the seek found a valid one, and otherwise the
												// general stream position and timecode.
												int seekResultSeekMode = 1;
												
												long resultTC = 0;
												switch(seekResultSeekMode)
												{
												case 1:
													IMediaReaderStreamPosition videoStreamPos = seekResult.getVideoStreamPos();
													
													boolean videoStreamPosValid = (videoStreamPos == null) ? false : seekResult.getVideoStreamPos().isValid(); 
													if (videoStreamPosValid)
													{
														resultTC = seekResult.getResultVideoTimecode();
														localMediaReader.setStreamPosition(seekResult.getVideoStreamPos());
													}
													else
													{
														resultTC = seekResult.getResultTimecode();
														localMediaReader.setStreamPosition(seekResult.getStreamPos());
													}
													break;
												case 3:
													resultTC = seekResult.getResultTimecode();
													localMediaReader.setStreamPosition(seekResult.getStreamPos());
													break;
												case 4:
													resultTC = seekResult.getResultTimecode();
													localMediaReader.setStreamPosition(seekResult.getStreamPos());
													break;
												default:
													break;
												}
												vodStartTimeTC = resultTC;
											}
										}
										else
										{
											vodStartTimeTC = 0;
											localMediaReader.rewind();
										}
									}
									else
									{
										vodStartTimeTC = 0;
										localMediaReader.rewind();
									}
								}
		
								vodLastTimeTC = vodStartTimeTC;
							}
						}
			
						// Sequence numbers default to 1, or continue from the RTP player's next
						// audio and video values.
						int firstVideoSeqNum = 1;
						int firstAudioSeqNum = 1;
						RTPPlayer rtpPlayer = this.getRTPPlayer();
						if (rtpPlayer != null)
						{
							firstVideoSeqNum = rtpPlayer.getNextVideoSequence();
							firstAudioSeqNum = rtpPlayer.getNextAudioSequence();
						}
						
						if (isNetworkPlay)
						{
							long playTimecode = -1;
							
							// Probes up to 8 growing windows of 1000, 2000 and up to 8000 ms for
							// the first audio (type 8) or video (type 9) packet. Its absolute
							// timecode becomes the reported range start and the base for RTP-Info
							// and VOD throttling. When none is found, no RTP-Info is produced.
							for(int i=0; i<8; i++)
							{
								List<AMFPacket> packets = rtpPlayer.peekVODPackets(this, 1000+(i*1000));
								for(AMFPacket packet:packets)
								{
									int packetType = packet.getType();
									if (packetType == 8 || packetType == 9)
									{
										playTimecode = packet.getAbsTimecode();
										break;
									}
								}
								if (playTimecode >= 0)
									break;
							}
							
							if (playTimecode >= 0)
							{
								ret.setRangeStart(playTimecode/1000.0);
								rtpInfoStr = this.formatRTPInfo(playTimecode, firstVideoSeqNum, firstAudioSeqNum);
								rtpPlayer.resetVODThrottling(playTimecode);
							}
						}
						else
						{
							rtpInfo = getRTPInfo(recordRangeStart, firstVideoSeqNum, firstAudioSeqNum);
							if (rtpInfo != null)
								rtpInfoStr = rtpInfo.rtpInfo;
						}
						ret.setRTPInfo(rtpInfoStr);
					}
				}
				
				// publish or play depending on connection mode
				synchronized(stream)
				{
					if (!streamStarted)
					{
						if (isModePublish())
						{
							stream.setOpen(true);
							stream.setRecord(record);
							stream.setAppend(append);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);
							
							streams.notifyPlayPublish(stream);
		
							stream.startPublishing();
						}
						else
						{
							stream.setOpen(true);
							stream.setPlay(true);
		
							stream.setName(streamName, playlistName, streamExt, streamQueryStr, 0, -1, 1);
		
							stream.setIsPlaying(true);
						
							IMediaStreamPlay player = stream.getPlayer();
							if (player != null)
							{
								player.reset(true);
								player.interruptPlay();
								player.startPlay();
							}
						}
					}
					
					// setup our loggging context
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(468 / 144, ""), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(928 / 191, ""), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(49 * 45, ""), appInstance.getName());

					if (isModePublish())
					{
						getSession().updateLoggingValues();
		
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 59 * 15), "", 200, streamName);
	
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 47 * 45), "", 200, streamName);
						
						getSession().clearLoggingValues();
		
						stream.notifyActionPublish(streamName, record, append);
					}
					else
					{
						// A further play on a started non-live stream counts as a seek. It is
						// logged and notified as a seek to vodStartTimeTC instead of a new play.
						boolean isSeek = (streamStarted && !isLive()) ? true : false;

						getSession().updateLoggingValues();
		
						if (isNetworkPlay)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 57 * 25), "", 200, streamName);
						}
						else if (isSeek)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 3 * 33), "", 200, streamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 12 - 57), "", 200, streamName);
						}
						
						getSession().clearLoggingValues();
						
						stream.setSendPlayStopLogEvent(true);

						// The session is registered as a play session only on the first start, so
						// repeated PLAY requests do not register it twice.
						if (localSession != null && !streamStarted)
							appInstance.registerPlayRTPSession(localSession);
						
						if (isSeek)
							stream.notifyActionSeek(vodStartTimeTC);
						else
				            stream.notifyActionPlay(streamName, 0, -1, 1);
					}
				}
	
				IMediaStream localStream = getStream();
				
				// Tells the RTP player the packet sequence numbers that RTP-Info was built from,
				// so it can line up its output with them. A value of -1 means that track had no
				// packet.
				if (rtpInfo != null && localStream != null)
				{
					IMediaStreamPlay iplay = localStream.getPlayer();
					if (iplay != null && iplay instanceof MediaStreamRTPPlay)
					{
						if (rtpInfo.audioPacketSeq >= 0)
							((MediaStreamRTPPlay)iplay).setRTPTargetAudioPacketSeq(rtpInfo.audioPacketSeq);
						if (rtpInfo.videoPacketSeq >= 0)
							((MediaStreamRTPPlay)iplay).setRTPTargetVideoPacketSeq(rtpInfo.videoPacketSeq);
					}
				}
				
				// With at most one track there is nothing to pair audio and video against, so the
				// first start switches A/V sync to the system clock.
				if (tracks.size() <= 1)
				{
					if (!streamStarted)
						setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
				}
							
				// From here on, further calls are treated as seeks or resumes rather than first
				// starts.
				streamStarted = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(409 / 130, "")+e.toString());
			e.printStackTrace();
		}
				
		return ret;
	}
	
	/**
	 * A range of -1 to -1 means no range was requested.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus req)
	{
	    return this.record(req, -1, -1);
	}

	public RTPStreamPlayResult record(RTPRequestStatus req, double recordRangeStart, double recordRangeEnd)
	{
	    return playOrRecord(req, MODE_PUBLISH, recordRangeStart, recordRangeEnd);
	}
	
	public RTPStreamPlayResult play(RTPRequestStatus req)
	{
	    return play(req, -1, -1);
	}

	public RTPStreamPlayResult play(RTPRequestStatus req, double recordRangeStart, double recordRangeEnd)
	{
	    return playOrRecord(req, MODE_PLAY, recordRangeStart, recordRangeEnd);
	}

	// attach all tracks to a wms session
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		synchronized(streamLock)
		{
			for(RTPTrack track:tracks.values())
			{
				track.attachToWMSSession(sessionInfo);
			}
		}
	}
	
	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		synchronized(streamLock)
		{
			for(RTPTrack track:tracks.values())
			{
				track.detachFromWMSSession(sessionInfo);
			}
		}
	}

	/**
	 * Marks the stream paused before it pauses each track. It stops at the first track that leaves
	 * the request status not good.
	 */
	public void pause(RTPRequestStatus req)
	{
		try
		{
			synchronized(streamLock)
			{
				paused = true;
				
				IMediaStream localStream = getStream();
				if (localStream != null)
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, localStream, Base64.insert("", 895 / 147), "", 200, streamName);
							
				for(RTPTrack track:tracks.values())
				{
					track.pause(req);
					if (!req.isGood())
						break;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 37 * 41)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops at the first track that leaves the request status not good. Unlike pause, it iterates
	 * without taking streamLock.
	 */
	public void announce(RTPRequestStatus req)
	{
		for(RTPTrack track:tracks.values())
		{
			track.announce(req);
			if (!req.isGood())
				break;
		}
	}

	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}
	
	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}
	
	/**
	 * Builds an AMF data message that describes the tracks and the stream info. Codec ids default
	 * to 10 and 7, which the packet scanners below treat as AAC and H.264, and are replaced by the
	 * stream's publish codec ids when a stream exists. The per-type metadata keys are shared, so a
	 * later track of the same type overwrites an earlier one's values.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] packetData = null;

		try
		{
			int audiocodecId = 10;
			int videocodecId = 7;

			IMediaStream localStream = getStream();
			
			// get codec ids from stream
			if (localStream != null)
			{
				audiocodecId = localStream.getPublishAudioCodecId();
				videocodecId = localStream.getPublishVideoCodecId();
			}

			// metadata
			com.lanteza.wms.amf.AMFDataMixedArray metadata = new com.lanteza.wms.amf.AMFDataMixedArray();
		
			AMFDataArray trackInfo = new AMFDataArray();
			
		    // internalTracks, when it has entries, replaces tracks as the source.
		    Iterator<RTPTrack> i = internalTracks.size() > 0 ? internalTracks.values().iterator() : tracks.values().iterator();
			while(i.hasNext())
			{
			    RTPTrack track = i.next();

			    AMFDataObj trackInfoData = new AMFDataObj();
			    trackInfoData.put(FileChunk.getChars(1021 / 181, ""), new AMFDataItem(track.getTimescale()));
			    trackInfoData.put(FileChunk.getChars(1689 / 248, ""), new AMFDataItem(Base64.insert("", 9 * 43)));

			    AMFDataArray sampleDesc = new AMFDataArray();
			    AMFDataObj sampleDescData = new AMFDataObj();
			    sampleDescData.put(Base64.insert("", 7 + 31), new AMFDataItem(track.getSampleType()));
			    sampleDesc.add(sampleDescData);
			    
			    trackInfoData.put(FileChunk.getChars(31 * 57, ""), sampleDesc);

			    int bitRate = track.getBitrate();
			    byte[] codecConfig = track.getCodecConfig();

			    // add audio parameters
			    if (track.isAudio())
			    {
				    trackInfoData.put(FileChunk.getChars(1142 / 184, ""), "");
				    
				    int channels =  track.getChannelCount();
				    int sampleRate =  track.getTimescale();
				    // With AAC and a codec config that decodes, the channel count and sample rate
				    // come from the config rather than the track.
				    if (codecConfig != null)
				    {
				    	trackInfoData.put(FileChunk.getChars(813 / 136, ""), BufferUtils.encodeHexString(codecConfig));
				        if (audiocodecId == 10)
				        {
				            AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
				            if (aacFrame != null)
				            {
				            	trackInfoData.put(Base64.insert("", 60 + 7), aacFrame.toString());
				                channels = aacFrame.getChannels();
				                sampleRate = aacFrame.getSampleRate();
				            }
				        }
				    }
	
			        String audioCodecStr = FLVUtils.audioCodecToMetaDataString(audiocodecId);
	        	    metadata.put(Base64.insert("", 316 / 81), new AMFDataItem(channels));
	        	    metadata.put(Base64.insert("", 470 / 95), new AMFDataItem(sampleRate));
	        	    metadata.put(FileChunk.getChars(37 * 33, ""), new AMFDataItem(audioCodecStr));
	
	        	    // Bitrate is divided by 1024 with integer division. For example, 131072
	        	    // becomes 128, and values below 1024 become 0.
	        	    if (bitRate > 0)
	        	    	metadata.put(Base64.insert("", 43 - -55), new AMFDataItem(bitRate/1024));
	
				}
			    
			    // add video parameters
			    if (track.isVideo())
			    {
			    	trackInfoData.put(FileChunk.getChars(1 - 63, ""), "");

			    	int videoDisplayWidth = track.getDisplayWidth();
			    	int videoDisplayHeight = track.getDisplayHeight();
			    	int videoFrameWidth = track.getFrameWidth();
			    	int videoFrameHeight = track.getFrameHeight();
			    	int videoPixelWidth = track.getDisplayWidth();
			    	int videoPixelHeight =  track.getDisplayHeight();
			    	double frameRate = 0;
			    	
			    	// The config is split as an AVCC record no matter what the codec id is. Parsed
			    	// config info fills the sizes only when the track reports no display width and
			    	// no display height.
			    	if (codecConfig != null)
			    	{
			    		H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
			    		if (parts != null)
			    		{
			    			String profileLevelStr = parts.getProfileLevelIdStr();
			    			String propsStr = parts.getSpropParameterSetsStr();
			    			trackInfoData.put(FileChunk.getChars(209 / 31, ""), profileLevelStr);
			    			trackInfoData.put(FileChunk.getChars(-37 - 48, ""), propsStr);			    			
			    		}
			    		
			    		ICodecConfigInfoVideo configInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videocodecId, codecConfig);
			    		if (configInfo != null)
			    		{
			    			trackInfoData.put(FileChunk.getChars(13 * 63, ""), configInfo.toString());
			    			
			    			if (videoDisplayWidth <= 0 && videoDisplayHeight <= 0)
			    			{
				    			videoDisplayWidth = configInfo.getDisplayWidth();
				    			videoDisplayHeight = configInfo.getDisplayHeight();
				    			videoFrameWidth = configInfo.getFrameWidth();
				    			videoFrameHeight = configInfo.getFrameHeight();			    			
						        videoPixelWidth = configInfo.getDisplayWidth();
						        videoPixelHeight = configInfo.getDisplayHeight();
			    			}
			        	    frameRate = configInfo.getFrameRate();
			    		}
			    	}
			    	
		    		String videoCodecStr = FLVUtils.videoCodecToMetaDataString(videocodecId);
		    		metadata.put(Base64.insert("", 35 - 21), new AMFDataItem(videoCodecStr));
			        
			        if (videoDisplayWidth > 0 && videoDisplayHeight > 0)
			        {
			        	metadata.put(FileChunk.getChars(33 * 45, ""), new AMFDataItem(videoDisplayWidth));
						metadata.put(FileChunk.getChars(63 * 57, ""), new AMFDataItem(videoDisplayHeight));
						metadata.put(Base64.insert("", 36 - 42), new AMFDataItem(videoFrameWidth));
						metadata.put(FileChunk.getChars(-10 - 39, ""), new AMFDataItem(videoFrameHeight));
						metadata.put(FileChunk.getChars(2 - 11, ""), new AMFDataItem(videoPixelWidth));
						metadata.put(Base64.insert("", 61 * 63), new AMFDataItem(videoPixelHeight));
			        }
	
					if (frameRate > 0)
		    			metadata.put(FileChunk.getChars(1227 / 177, ""), new AMFDataItem(frameRate));
					if (bitRate > 0)
						metadata.put(FileChunk.getChars(27 + 93, ""), new AMFDataItem(bitRate/1024));
			    }
				
				trackInfo.add(trackInfoData);
			}
			
			metadata.put(FileChunk.getChars(82 + 39, ""), trackInfo);

			// stream info
			AMFDataObj streamInfoData = new AMFDataObj();
			// Null values are skipped. Attributes are nested as one object inside the stream-info
			// object.
			for(String key:streamInfo.keySet())
			{
				String value = streamInfo.get(key);
				if (value == null)
					continue;
				streamInfoData.put(key, new AMFDataItem(value));
			}
			AMFDataObj streamAttributeData = new AMFDataObj();
			for(String key:streamAttributes.keySet())
			{
				String value = streamAttributes.get(key);
				if (value == null)
					continue;
				streamAttributeData.put(key, new AMFDataItem(value));
			}
			streamInfoData.put(FileChunk.getChars(-23 - 40, ""), streamAttributeData);
			metadata.put(FileChunk.getChars(60 - -17, ""), streamInfoData);
		
			// Serialized as a list of a name item followed by the metadata array.
			AMFDataList amfData = new AMFDataList();
			amfData.add(new AMFDataItem(Base64.insert("", 55 * 35)));
			amfData.add(metadata);
			packetData = amfData.serialize();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 63 * 45)+e.toString());
			e.printStackTrace();
		}


		return packetData;
	}
	
	/**
	 * Creates a new provider instance on every call by reflection. Returns null when no instance
	 * or class name is configured, or when loading or instantiating fails, in which case the error
	 * is logged.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider ret = null;
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null || metadataProviderClassName == null)
			return ret;
		
		try
		{
			Class<?> c = Class.forName(metadataProviderClassName);
			if (c != null)
			{
				ret = (IRTPMetadataProvider)c.newInstance();
				if (ret == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.getChars(17 * 11, "")+metadataProviderClassName);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.getChars(47 * 27, "")+metadataProviderClassName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.insert("", 62 + 17)+e.toString());
		}
		return ret;
	}
	
	/**
	 * A configured provider takes precedence over the built-in packet. A non-null packet is
	 * written to the media stream as a data packet of type 18 at the given timecode.
	 */
	private final void sendMetadata(long timecode)
	{
		try
		{
			IRTPMetadataProvider remoteMetadataProvider = createMetadataProvider();
			byte[] packetData = null;
			if (remoteMetadataProvider != null)
			{
				packetData =  remoteMetadataProvider.getMetadataPacket(this);
			}
			else
				packetData = getMetadataPacket();
			
			if (packetData != null)
			{
				stream.setDataType(18);
				stream.setDataTC(timecode, true);
				stream.setDataSize(packetData.length);
				stream.startDataPacket();
				stream.addDataData(packetData, 0, packetData.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 27 + 56)+e.toString());
			e.printStackTrace();
		}
	}
	
	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			sentMetadataTrackIds.clear();
		}
	}
	
	// make sure we only send one metadata packet per track 
	public void checkSendMetadata(long timecode, RTPTrack track)
	{
		synchronized(streamLock)
		{
			if (!sentMetadataTrackIds.contains(track.getTrackId()))
			{
				sendMetadata(timecode);
				sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}

	/**
	 * Iterates the tracks without taking streamLock.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for(RTPTrack track:tracks.values())
			track.extractCodecConfigFromTrackInfo();
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	
	public void setAppInstanceName(String instanceName)
	{
		this.appInstanceName = instanceName;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}
	
	public void setStreamNameLogging(String streamName)
	{
		this.streamNameLogging = streamName;
	}
	
	public long getStreamSessionId()
	{
		return streamSessionId;
	}
	
	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}
	
	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}
	
	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}
	
	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}
	
	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}
	
	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}
	
	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}
	
	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}

	/**
	 * Creates the transport on the first call only. The multicast flag therefore matters only
	 * then, and later calls return the cached transport whatever flag they pass. Order of
	 * preference: a class named in the stream properties, then the server's UDP port sharing
	 * manager, then a built-in multicast or unicast transport.
	 */
	public IUDPTransport getUDPTransport(boolean multicast)
	{
		if (udpTransport == null)
		{		
			String transportClassName = null;
			IMediaStream localStream = getStream();
			if (localStream != null)
			{
				WMSProperties streamProps = localStream.getProperties();
				transportClassName = streamProps.getPropertyStr(multicast ? Base64.insert("", -51 - 44) : FileChunk.getChars(55 * 49, ""), transportClassName);
			}
		
			if (transportClassName != null)
			{
				// create user defined transport class
				try
				{
					Class<?> c = Class.forName(transportClassName);
					if (c != null)
						udpTransport = (IUDPTransport)c.newInstance();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.getChars(208 / 46, "")+transportClassName+FileChunk.getChars(13 * 11, "")+e.toString());
				}
				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.getChars(26 + 123, "")+transportClassName);
			}
			
			if (udpTransport == null)
			{			
				UDPPortSharingManager _udpPortSharingManager = Server.getInstance().getUDPPortSharingManager();
				if (_udpPortSharingManager != null)
					udpTransport = _udpPortSharingManager.getTransport(multicast);
			}
			
			if (udpTransport == null)
			{
				if (multicast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
			
			if (udpTransport != null)
			{
				IApplicationInstance appInstance = this.getAppInstance();
				if (appInstance != null)
					udpTransport.setLoggingContextStr(appInstance.getContextStr());
			}
		}
		
		return udpTransport;
	}
	
	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}
	
	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}
	
	public boolean isAVSyncNonSR()
	{
		return avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE;
	}
	
	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}
	
	public void setMaxRTCPWaitTime(int rtcpWaitSeconds)
	{
		this.maxRTCPWaitTime = rtcpWaitSeconds;
	}
	
	/**
	 * Returns a copy, so callers can read it without holding streamLock.
	 */
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> streamInfo = new HashMap<String, String>();
		synchronized(streamLock)
		{
			streamInfo.putAll(this.streamInfo);
		}
		return streamInfo;
	}

	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> streamAttributes = new HashMap<String, String>();
		synchronized(streamLock)
		{
			streamAttributes.putAll(this.streamAttributes);
		}
		return streamAttributes;
	}
	
	/**
	 * Compares lowercase prefixes in a fixed order and returns 0 (UNKNOWN) when none matches. A
	 * null name throws NullPointerException.
	 */
	public static int avSyncNameToId(String name)
	{
		int ret = 0;
		
		if (name.toLowerCase().startsWith(FileChunk.getChars(124 - 95, "")))
			ret = AVSYNCMETHODS_SENDERREPORT;
		else if (name.toLowerCase().startsWith(FileChunk.getChars(9 - 15, "")))
			ret = AVSYNCMETHODS_SYSTEMCLOCK;
		else if (name.toLowerCase().startsWith(FileChunk.getChars(97 + 48, "")))
			ret = AVSYNCMETHODS_RTPTIMECODE;
		
		return ret;
	}
	
	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}
	
	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}
	
	public int getMPEGTSProgramID()
	{
		return mpegtsProgramId;
	}
	
	public void setMPEGTSProgramID(int mpegtsProgramId)
	{
		this.mpegtsProgramId = mpegtsProgramId;
	}
	
	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPid;
	}
	
	public void setMPEGTSVideoPID(int mpegtsVideoPid)
	{
		this.mpegtsVideoPid = mpegtsVideoPid;
	}
	
	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPid;
	}
	
	public void setMPEGTSAudioPID(int mpegtsAudioPid)
	{
		this.mpegtsAudioPid = mpegtsAudioPid;
	}
	
	public boolean isRTSP()
	{
		return rtsp;
	}
	
	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}
	
	public boolean isRTSPPull()
	{
		return rtspPull;
	}
	
	public void setRTSPPull(boolean pull)
	{
		this.rtspPull = pull;
	}
	
	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}
	
	public void setStreamQueryStr(String qstr)
	{
		this.streamQueryStr = qstr;
	}
	
	public boolean isModePublish()
	{
		return mode == MODE_PUBLISH;
	}
	
	public boolean isModePlay()
	{
		return mode == MODE_PLAY;
	}
	
	public boolean isModeUknown()
	{
		return mode == MODE_UNKNOWN;
	}

	public String getOutHost()
	{
		return outHost;
	}
	
	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	
	/**
	 * Does two jobs per call. When a session is given and a timeout is set, it checks for
	 * inactivity and, on timeout, closes the session and any tunnelled POST sessions and returns.
	 * Otherwise, for a stream that is playing and not in publish mode, with no custom destination,
	 * it asks the player to send output into the message's stream. errorStep records how far it
	 * got, for the log.
	 */
	public void idle(IoSession ioSession, RtmpResponseMessage message)
	{
		String errorStr = FileChunk.getChars(69 + 39, "");
		int errorStep = 0;
		try
		{
			synchronized(streamLock)
			{
				if (ioSession != null)
				{
					errorStep = 1;
					int idleTimeoutSeconds = getRTSPSessionTimeout();
					if (idleTimeoutSeconds > 0)
					{
						// isTimeout gets the current time and the configured session timeout.
						boolean isTimeout = isTimeout(System.currentTimeMillis(), idleTimeoutSeconds);
						errorStep = 2;
						
						if (isTimeout)
						{
							RTPSession session = getSession();
							if (session != null)
								errorStr = session.getSessionId()+"";
							IApplicationInstance appInstance = getAppInstance();
							if (appInstance != null)
								errorStr += appInstance.getContextStr()+"";
							IMediaStream stream = getStream();
							if (stream != null)
								errorStr += stream.getName();
							
							errorStep = 3;
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.getChars(114 + 19, "")+errorStr+FileChunk.getChars(6 + 103, "")+idleTimeoutSeconds);
							try
							{
								ioSession.close();
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.insert("", 30 - 61)+errorStr+FileChunk.getChars(67 - 5, "")+e.toString());
							}
							
							errorStep = 4;
							if (session != null)
							{
								String rtspTunnelingSessionId = session.getRTSPTunnelingSessionId();
								IVHost vhost = session.getVHost();
								if (rtspTunnelingSessionId != null && vhost != null)
								{
									RTSPTunnelingSession rtspTunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
									if (rtspTunnelingSession != null)
									{
										try
										{
											rtspTunnelingSession.closeAllPOSTSessions();
										}
										catch(Exception e)
										{
											WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.getChars(53 + 112, "")+errorStr+FileChunk.getChars(51 * 45, "")+e.toString());
										}
									}
								}
							}
							errorStep = 5;
							return;
						}
					}
				}
				
				errorStep = 6;
				if (!this.isModePublish())
				{
					errorStep = 7;
					IMediaStream localStream = getStream();
					if (localStream != null)
					{
						errorStep = 8;
						if (localStream.isPlaying())
						{
							errorStep = 9;
							IMediaStreamPlay streamPlay = localStream.getPlayer();
							if (streamPlay != null)
							{
								errorStep = 10;
								
								if (rtpDestination == null)
								{
									// Scratch array handed to the player's play call.
									long maxWaitMillis[] = new long[8];
								
									streamPlay.play(message == null ? null : message.getOutputStream(), null, null, null, maxWaitMillis);
									
									errorStep = 11;
								}
							}
							
						}
					}
				
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.insert("", 23 * 49)+errorStr+""+errorStep+Base64.insert("", 52 - 15)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Walks the stream's play packets from newest to oldest and returns [audio, video, audio
	 * config, video config], with null for anything not found. Packets under 2 bytes are skipped.
	 * For codecs 10 and 7, only packets whose second byte is 1 count, and the config packet in
	 * effect at that packet's timecode is looked up from the stream.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream localStream)
	{
		AMFPacket[] ret = new AMFPacket[4];
		
		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;
		AMFPacket lastAudioCodecPacket = null;
		AMFPacket lastVideoCodecPacket = null;
		
		
		int publishAudioCodecId = localStream.getPublishAudioCodecId();
		int publishVideoCodecId = localStream.getPublishVideoCodecId();
		
		List<AMFPacket> keyPackets = localStream.getPlayPackets();
		if (keyPackets != null && keyPackets.size() > 0)
		{
			AMFPacket lastPacket = null;

			for(int i=keyPackets.size()-1; i>=0; i--)
			{
				lastPacket = keyPackets.get(i);

				int type = lastPacket.getType();

				if (type == 8)
				{
					if (lastAudioPacket != null)
						continue; // already got one
						
					if (lastPacket.getSize() < 2)
						continue; // too small
					
					int secondByte = lastPacket.getSecondByte();
					
					// for AAC only raw packets count, other codecs have no configuration packet
					if (publishAudioCodecId == 10 && secondByte != 1)
						continue;
					
					lastAudioPacket = lastPacket;
					lastAudioCodecPacket = localStream.getAudioCodecConfigPacket(lastAudioPacket.getAbsTimecode());
				}
				else if (type == 9)
				{
					if (lastVideoPacket != null)
						continue; // already got one

					if (lastPacket.getSize() < 2)
						continue; // too small

					int secondByte = lastPacket.getSecondByte();
					
					// for H.264 only NALU packets count, other codecs have no configuration packet
					if (publishVideoCodecId == 7 && secondByte != 1)
						continue;

					lastVideoPacket = lastPacket;
					lastVideoCodecPacket = localStream.getVideoCodecConfigPacket(lastVideoPacket.getAbsTimecode());
				}
				
				// break if we have all the packets
				if (lastVideoPacket != null && lastAudioPacket != null)
					break;
			}
		}
		
		ret[0] = lastAudioPacket;
		ret[1] = lastVideoPacket;
		ret[2] = lastAudioCodecPacket;
		ret[3] = lastVideoCodecPacket;
		return ret;
	}
	
	/**
	 * Probes the reader in growing windows. The first window ends 1000 ms after the reset time,
	 * where a negative reset time counts as 0, and each window adds 1000 ms up to 12000 ms beyond
	 * that time. For a reset time of -1, the windows end at 1000 and so on up to 12000. The reader
	 * position is restored afterwards, so probing does not move playback.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader localMediaReader, double resetVodTime)
	{
		AMFPacket[] ret = new AMFPacket[4];
		
		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;
		AMFPacket lastAudioCodecPacket = null;
		AMFPacket lastVideoCodecPacket = null;
		
        PlaylistCursor cursor = new PlaylistCursor();
        long timecodes[] = new long[8];
        
        PlaylistWriteControl writeControl = cursor.getWriteControl();
        PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
        
		List<AMFPacket> keyPackets = new ArrayList<AMFPacket>();

		long maxWaitTC = 0;
		if (resetVodTime >= 0)
		{
			maxWaitTC = Math.round(resetVodTime * 1000d);
		}
		
		long windowLenTC = 1000;
		long windowStepTC = 1000;
		long maxWaitTCLimit = maxWaitTC+(windowLenTC*12);
		
		IMediaReaderStreamPosition startPos = localMediaReader.getStreamPosition();

		maxWaitTC += windowLenTC;
		
		while (true)
		{
			keyPackets.clear();
			
			writeControl.setMaxTC(maxWaitTC);
		
			localMediaReader.writePackets(keyPackets, cursor, writeControl, writeResults, timecodes, null);
			
			AMFPacket lastPacket = null;

			for(int i=0; i<keyPackets.size(); i++)
			{
				lastPacket = keyPackets.get(i);
				
				int secondByte = 0;
				int type = lastPacket.getType();

				if (type == 8)
				{
					if (lastAudioPacket != null)
						continue; // already got one
						
					if (lastPacket.getSize() < 2)
						continue; // too small
					
					secondByte = lastPacket.getSecondByte();
					
					// for AAC a non-raw packet is the configuration, other codecs have no configuration packet
					int publishAudioCodecId = FLVUtils.getAudioCodec(lastPacket);
					// For codec 10 (and 7 below), second byte 1 marks a media packet and 0 marks a
					// config packet. Any other value is neither.
					if (publishAudioCodecId == 10 && secondByte != 1)
					{
						if (secondByte == 0)
							lastAudioCodecPacket = lastPacket;
					}
					else
						lastAudioPacket = lastPacket;
				}
				else if (type == 9)
				{
					if (lastVideoPacket != null)
						continue; // already got one

					if (lastPacket.getSize() < 2)
						continue; // too small

					secondByte = lastPacket.getSecondByte();
					
					// for H.264 a non-NALU packet is the configuration, other codecs have no configuration packet
					int publishVideoCodecId = FLVUtils.getVideoCodec(lastPacket);
					if (publishVideoCodecId == 7 && secondByte != 1)
					{
						if (secondByte == 0)
							lastVideoCodecPacket = lastPacket;
					}
					else
						lastVideoPacket = lastPacket;
				}

				// break if we have all the packets
				if (lastVideoPacket != null && lastAudioPacket != null)
					break;
			}
			
			// stop once both packets are found
			if (lastVideoPacket != null && lastAudioPacket != null)
				break;

			maxWaitTC += windowStepTC;

			if (maxWaitTC > maxWaitTCLimit)
				break;
		}
		
        // reset the stream position
        localMediaReader.setStreamPosition(startPos);
        
		ret[0] = lastAudioPacket;
		ret[1] = lastVideoPacket;
		ret[2] = lastAudioCodecPacket;
		ret[3] = lastVideoCodecPacket;
		return ret;
	}

	/**
	 * Stream type 0 leaves the MPEG-TS choice to forceMPEGTSOut.
	 */
	public String describe(RTPSession session, RTPRequestStatus req)
	{
		return describe(session, 0, req);
	}

	/**
	 * Substitutes vhost, home path, application, instance and stream names into the configured
	 * template. Falls back to the stream name when no template is set or expansion yields null.
	 */
	private final String expandSessionName(IApplicationInstance appInstance)
	{
		String sessionName = rtspSessionName;
		
		if (sessionName != null)
		{
			Map<String, String> varMap = new HashMap<String, String>();
			
			varMap.put(Base64.insert("", 25 - 55), appInstance.getVHost().getName());
			varMap.put(Base64.insert("", -14 - -39), appInstance.getVHost().getHomePath());
			varMap.put(Base64.insert("", 734 / 234), appInstance.getApplication().getName());
			varMap.put(Base64.insert("", 51 - -61), appInstance.getName());
			varMap.put(Base64.insert("", 699 / 113), this.getStreamName());
			
			sessionName = SystemUtils.expandEnvironmentVariables(sessionName, varMap);
		}
		
		if (sessionName == null)
		{
			sessionName = getStreamName();
		}
		
		return sessionName;
	}
	
	/**
	 * Unlike the session name, this has no fallback. When it is null, describe writes no
	 * description line.
	 */
	private final String expandSessionDescription(IApplicationInstance appInstance)
	{
		String sessionDescription = rtspSessionDescription;
		
		if (sessionDescription != null)
		{
			Map<String, String> varMap = new HashMap<String, String>();
			
			varMap.put(FileChunk.getChars(1247 / 206, ""), appInstance.getVHost().getName());
			varMap.put(Base64.insert("", 696 / 160), appInstance.getVHost().getHomePath());
			varMap.put(FileChunk.getChars(702 / 123, ""), appInstance.getApplication().getName());
			varMap.put(Base64.insert("", 53 * 59), appInstance.getName());
			varMap.put(FileChunk.getChars(14 - -19, ""), this.getStreamName());
			
			sessionDescription = SystemUtils.expandEnvironmentVariables(sessionDescription, varMap);
		}
		
		return sessionDescription;
	}
	
	/**
	 * Used when mpegtsOut is already on. It drops all tracks and rebuilds a single stream track
	 * from the newest packets, with packetizer id 0 looked up through the vhost's RTP context. It
	 * returns early, leaving no tracks, when the source or packetizer is missing.
	 */
	public void switchSetupToMPEGTS()
	{		
		IApplicationInstance appInstance = this.getAppInstance();
		if (appInstance == null)
			return;
		
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		int timescale = -1;
		IRTPPacketizer rtpMPEGTSPacketizer = null;
		
		if (mpegtsOut) 
		{
			clearTracks();
			
			boolean islive = isLive();
			
			IMediaStream mediaStream = null;
			IMediaReader mediaReader = null;
			if (islive)
			{
				mediaStream = appInstance.getStreams().getStream(this.getStreamName());
				if (mediaStream == null)
					return;
			}
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
					return;						
			}
			
			double resetVodTime = -1;
			
			
			AMFPacket[] lastPackets = islive ? getLastPacketsByType(mediaStream) : getLastPacketsByType(mediaReader, resetVodTime);
			AMFPacket firstAudioPacket = lastPackets[0];
			AMFPacket firstVideoPacket = lastPackets[1];
			AMFPacket firstAudioCodecPacket = lastPackets[2];
			AMFPacket firstVideoCodecPacket = lastPackets[3];
			
			int streamPacketizerId = 0;
			RTPPacketizerItem streamPacketizerItem = rtpContext.getStreamPacketizerItem(appInstance, streamPacketizerId);
			if (streamPacketizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.insert("", 7 * 49)+streamPacketizerId);
				return;
			}
			
			rtpMPEGTSPacketizer = streamPacketizerItem.getInstance(appInstance, getSession());
			if (rtpMPEGTSPacketizer == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(147 / 46, "")+streamPacketizerId);
				return;
			}
			
			String trackName = Base64.insert("", -47 - -26);
			RTPTrack streamTrack = new RTPTrack(FileChunk.getChars(523 / 77, ""));

			this.addTrack(streamTrack);

			streamTrack.setTrackType(0);
					
			rtpMPEGTSPacketizer.extractStreamInfo(streamTrack, firstAudioPacket, firstAudioCodecPacket);
			rtpMPEGTSPacketizer.extractStreamInfo(streamTrack, firstVideoPacket, firstVideoCodecPacket);

			RTPDescribeInfo streamDescribeInfo = rtpMPEGTSPacketizer.getDescribeInfo(streamTrack, mediaStream, null, null, 0, timescale);
			timescale = streamDescribeInfo.getTimescale();
	
			streamTrack.setRTPPacketizer(rtpMPEGTSPacketizer);
			streamTrack.setTimescale(timescale);
		}
	}
	
	
	/**
	 * Builds the SDP for this stream and registers a track for each media section it writes.
	 * Returns null with status 403 when no instance resolves and status 404 when the live stream
	 * or reader is missing. Returns null when nothing was built.
	 */
	public String describe(RTPSession session, int streamType, RTPRequestStatus req)
	{
		StringBuffer sb = new StringBuffer();

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
		{
			RTSPStatics.setStatus(req, 403);
			return null;
		}
		
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();

		boolean useCustomDestination = false;

		String connectionAddress = this.rtspConnectionIpAddress;
		String originAddressType = this.rtspOriginAddressType;
		String audioAddress = null;
		String videoAddress = null;
		int streamPort = 0;
		int videoPort = 0;
		int audioPort = 0;
		int ttl = -1;
		
		// A destination sets the stream type, either MPEG-TS or plain RTP. A multicast destination
		// also supplies the address type, addresses, TTL and any positive ports, which otherwise
		// stay 0.
		if (rtpDestination != null)
		{
			streamType = rtpDestination.isStream() ? 1 : -1;
    		
			useCustomDestination = rtpDestination.isMulticast();
    		if (useCustomDestination)
    		{
    			originAddressType = rtpDestination.getHostType();
    			connectionAddress = rtpDestination.getHost();
    			audioAddress = rtpDestination.getAudioHost();
    			videoAddress = rtpDestination.getVideoHost();
    			ttl = rtpDestination.getTTL();
    			if (rtpDestination.getAudioPort() > 0)
    				audioPort = rtpDestination.getAudioPort();
    			if (rtpDestination.getVideoPort() > 0)
    				videoPort = rtpDestination.getVideoPort();
    			if (rtpDestination.getStreamPort() > 0)
    				streamPort = rtpDestination.getStreamPort();
    		}
		}

		// 1 - on - MPEGTS
		// -1 - off - RTP
		if (streamType > 0)
			mpegtsOut = true;
		else if (streamType < 0)
			mpegtsOut = false;
		else
			mpegtsOut = forceMPEGTSOut;

		// Picks the packet source used below.
		boolean islive = isLive();
		
		IMediaStream mediaStream = null;
		IMediaReader mediaReader = null;
		if (islive)
		{
			mediaStream = appInstance.getStreams().getStream(this.getStreamName());
			if (mediaStream == null)
			{
				RTSPStatics.setStatus(req, 404);
				return sb.length() == 0 ? null : sb.toString();
			}
		}
		else
		{
			mediaReader = this.mediaReader;
			if (mediaReader == null)
			{
				RTSPStatics.setStatus(req, 404);
				return sb.length() == 0 ? null : sb.toString();
			}
		}
		
		String sdpProtocol = FileChunk.getChars(674 / 186, "");
		String ttlStr = "";
		if (useCustomDestination)
		{
			if (ttl > 0)
				ttlStr = ""+ttl;
		}
		
		String rangeStr = Base64.insert("", 98 + 88);
		// For VOD, the range holds the reader duration in seconds.
		if (!live)
			rangeStr = Base64.insert("", 43 * 25)+(mediaReader.getDuration() / 1000d);

		String sessionId = session.getSessionId();

		String sessionName = expandSessionName(appInstance);
		String sessionDescription = expandSessionDescription(appInstance);
		
		sb.append(Base64.insert("", -21 - 55));
		sb.append(FileChunk.getChars(102 - 61, "")+sessionId+" "+sessionId+FileChunk.getChars(697 / 225, "")+rtspOriginAddressType+" "+rtspOriginIpAddress+Base64.insert("", 101 + 14));
		sb.append(Base64.insert("", 5 * 47)+sessionName+Base64.insert("", 19 - 4));
		if (sessionDescription != null)
			sb.append(FileChunk.getChars(-7 - 36, "")+sessionDescription+Base64.insert("", 57 * 17));
		if (connectionAddress != null)
		{
			sb.append(Base64.insert("", 1105 / 169)+originAddressType+" "+connectionAddress+ttlStr+FileChunk.getChars(-17 - -14, ""));
		}
		sb.append(Base64.insert("", 63 * 19));
		sb.append(Base64.insert("", -39 - 42)+sdpLang+FileChunk.getChars(25 * 33, ""));
		sb.append(Base64.insert("", -40 - 63)+rangeStr+FileChunk.getChars(-26 + 42, ""));
		sb.append(Base64.insert("", 11 * 3));
		// Lines of media type 0 go into the session level, ahead of any media section.
		if (rtspSessionExtraLines.size() > 0)
		{
			// add new lines added via API before tracks
			for(RTSPExtraLine line:rtspSessionExtraLines)
			{
				if (line.mediaType != 0)
					continue;
				sb.append(line.line+FileChunk.getChars(27 + 28, ""));
			}
		}
		
		AMFPacket[] lastPackets = islive ? getLastPacketsByType(mediaStream) : getLastPacketsByType(mediaReader, -1);
		AMFPacket firstAudioPacket = lastPackets[0];
		AMFPacket firstVideoPacket = lastPackets[1];
		AMFPacket firstAudioCodecPacket = lastPackets[2];
		AMFPacket firstVideoCodecPacket = lastPackets[3];

		// Codec ids come from the newest packets and stay -1 when a type has none. A type left at
		// -1 gets no track or SDP section.
		int audiocodecId = -1;
		if (firstAudioPacket != null)
			audiocodecId = FLVUtils.getAudioCodec(firstAudioPacket);
		
		int videocodecId = -1;
		if (firstVideoPacket != null)
			videocodecId = FLVUtils.getVideoCodec(firstVideoPacket);
		
		int timescale = -1;
		IRTPPacketizer rtpMPEGTSPacketizer = null;

		// With MPEG-TS output, a single stream track carries both audio and video, and its SDP
		// section is written only when packetizer id 0 can be found and instantiated.
		if (mpegtsOut)
		{
			int streamPacketizerId = 0;
			RTPPacketizerItem streamPacketizerItem = session.getStreamPacketizerItem(rtpContext, appInstance, streamPacketizerId);
			if (streamPacketizerItem == null)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.insert("", 1010 / 156)+streamPacketizerId);
			}
			else
			{
				rtpMPEGTSPacketizer = streamPacketizerItem.getInstance(appInstance, session);
				if (rtpMPEGTSPacketizer == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 423 / 65)+streamPacketizerId);
				}
				else
				{
					String trackName = Base64.insert("", -24 - -7);
					RTPTrack streamTrack = new RTPTrack(FileChunk.getChars(75 + 43, ""));
					
					this.addTrack(streamTrack);
					streamTrack.setTrackType(0);
							
					rtpMPEGTSPacketizer.extractStreamInfo(streamTrack, firstAudioPacket, firstAudioCodecPacket);
					rtpMPEGTSPacketizer.extractStreamInfo(streamTrack, firstVideoPacket, firstVideoCodecPacket);
		
					RTPDescribeInfo streamDescribeInfo = rtpMPEGTSPacketizer.getDescribeInfo(streamTrack, mediaStream, null, null, 0, timescale);
					timescale = streamDescribeInfo.getTimescale();
			
					streamTrack.setRTPPacketizer(rtpMPEGTSPacketizer);
					streamTrack.setTimescale(timescale);
					
					if (this.rtpDestination != null)
			    		streamTrack.setRTPWrapped(this.rtpDestination.isRTPWrapped());
					
					// The stream port is 0 unless a multicast destination supplied one.
					sb.append(FileChunk.getChars(73 - 17, "")+streamPort+" "+sdpProtocol+" "+streamDescribeInfo.getSDPTypeId()+Base64.insert("", 387 / 66));
					sb.append(streamDescribeInfo.getSDPStr());
					if (rtspSessionExtraLines.size() > 0)
					{
						for(RTSPExtraLine line:rtspSessionExtraLines)
						{
							if (line.mediaType != 2)
								continue;
							sb.append(line.line+Base64.insert("", 40 - 29));
						}
					}
					sb.append(Base64.insert("", 33 * 43)+trackName+Base64.insert("", 9 * 63));				
				}
			}
		}

		// Audio and video tracks are numbered in creation order. Audio takes 1 and video 2, or
		// video takes 1 when there is no audio track.
		int trackId = 1;

		// there is an optional MPEGTS track type

		if (!mpegtsOut)
		{
			if (audiocodecId != -1)
			{			
				RTPPacketizerItem audioPacketizerItem = session.getAudioPacketizerItem(rtpContext, appInstance, audiocodecId);
				if (audioPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(31 * 27, "")+audiocodecId+FileChunk.getChars(13 * 37, "")+FLVUtils.audioCodecToString(audiocodecId));
				}
				else
				{
					IRTPPacketizer rtpAudioPacketizer = audioPacketizerItem.getInstance(appInstance, session);
					if (rtpAudioPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(432 / 140, "")+audiocodecId+FileChunk.getChars(27 * 43, "")+FLVUtils.audioCodecToString(audiocodecId));
					}
					else
					{
						String trackName = FileChunk.getChars(952 / 162, "")+(trackId++);
						RTPTrack audioTrack = new RTPTrack(trackName);
		
						this.addTrack(audioTrack);
						audioTrack.setTrackType(8);
						
						rtpAudioPacketizer.extractStreamInfo(audioTrack, firstAudioPacket, firstAudioCodecPacket);

						RTPDescribeInfo audioDescribeInfo = rtpAudioPacketizer.getDescribeInfo(audioTrack, mediaStream, firstAudioPacket, firstAudioCodecPacket, 0, timescale);
		
						// This branch runs only when mpegtsOut is false, so rtpMPEGTSPacketizer is
						// still null. The track therefore uses its own packetizer and its SDP
						// section is written.
						audioTrack.setRTPPacketizer(rtpMPEGTSPacketizer == null ? rtpAudioPacketizer : rtpMPEGTSPacketizer);
						audioTrack.setTimescale(audioDescribeInfo.getTimescale());
						audioTrack.setChannelCount(audioDescribeInfo.getChannels());
						
						if (this.rtpDestination != null)
				    		audioTrack.setRTPWrapped(this.rtpDestination.isRTPWrapped());
						
						if (rtpMPEGTSPacketizer == null)
						{						
							sb.append(FileChunk.getChars(8 + 114, "")+audioPort+" "+sdpProtocol+" "+audioDescribeInfo.getSDPTypeId()+FileChunk.getChars(47 * 63, ""));
			
							// Only a multicast destination sets audioAddress, which adds a
							// per-media connection line.
							if (audioAddress != null)
								sb.append(Base64.insert("", 41 * 43)+originAddressType+" "+audioAddress+ttlStr+FileChunk.getChars(-6 - -55, ""));
							
							sb.append(audioDescribeInfo.getSDPStr());
							if (rtspSessionExtraLines.size() > 0)
							{
								for(RTSPExtraLine line:rtspSessionExtraLines)
								{
									if (line.mediaType != 1)
										continue;
									sb.append(line.line+FileChunk.getChars(1358 / 211, ""));
								}
							}
							sb.append(Base64.insert("", -9 - 17)+trackName+FileChunk.getChars(590 / 117, ""));
						}
					}
				}
			}
			
			if (videocodecId != -1)
			{
		        // look for rtp packetizers
				RTPPacketizerItem videoPacketizerItem = session.getVideoPacketizerItem(rtpContext, appInstance, videocodecId);
				if (videoPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.insert("", 7 - -27)+videocodecId+Base64.insert("", 570 / 141)+FLVUtils.videoCodecToString(videocodecId));
				}
				else
				{			        
					IRTPPacketizer rtpVideoPacketizer = videoPacketizerItem.getInstance(appInstance, session);
					if (rtpVideoPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", -42 - 29)+videocodecId+FileChunk.getChars(31 * 29, "")+FLVUtils.videoCodecToString(videocodecId));
					}
					else
					{

						String trackName = FileChunk.getChars(18 + 52, "")+(trackId++);
						RTPTrack videoTrack = new RTPTrack(trackName);
		
						this.addTrack(videoTrack);
						videoTrack.setTrackType(9);
						
						// The track is added to the map before its describe info is computed, so a
						// later failure here still leaves the track registered.
						rtpVideoPacketizer.extractStreamInfo(videoTrack, firstVideoPacket, firstVideoCodecPacket);
						
						RTPDescribeInfo videoDescribeInfo = rtpVideoPacketizer.getDescribeInfo(videoTrack, mediaStream, firstVideoPacket, firstVideoCodecPacket, 0, timescale);
		
						videoTrack.setRTPPacketizer(rtpMPEGTSPacketizer == null ? rtpVideoPacketizer : rtpMPEGTSPacketizer);
						videoTrack.setTimescale(videoDescribeInfo.getTimescale());
						
						if (this.rtpDestination != null)
				    		videoTrack.setRTPWrapped(this.rtpDestination.isRTPWrapped());

						if (rtpMPEGTSPacketizer == null)
						{
							sb.append(Base64.insert("", -40 - -34)+videoPort+" "+sdpProtocol+" "+videoDescribeInfo.getSDPTypeId()+FileChunk.getChars(39 * 19, ""));
			
							if (videoAddress != null)
								sb.append(Base64.insert("", 44 - 51)+originAddressType+" "+videoAddress+ttlStr+FileChunk.getChars(304 / 87, ""));
		
							sb.append(videoDescribeInfo.getSDPStr());
		
							if (rtspSessionExtraLines.size() > 0)
							{
								for(RTSPExtraLine line:rtspSessionExtraLines)
								{
									if (line.mediaType != 2)
										continue;
									sb.append(line.line+Base64.insert("", 57 * 11));
								}
							}
		
							sb.append(FileChunk.getChars(5 * 3, "")+trackName+Base64.insert("", 5 * 63));						
						}
					}
				}
			}
		}

		return sb.length() == 0 ? null : sb.toString();
	}

	public int getMode()
	{
		return mode;
	}
	
	public void setMode(int mode)
	{
		this.mode = mode;
	}
	
	public String getTransportMode()
	{
		return transportMode;
	}
	
	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}
		
	/**
	 * Maps stream time onto wall-clock time. For a base time T and a first call with timecode
	 * 5000, a later timecode of 7500 gives T + 2500 ms, converted to NTP form.
	 */
	public long getNormalizedNTPTimecode(long absTimecode)
	{
		synchronized(streamLock)
		{
			long timecode = absTimecode;
			if (ntpBaseTimecode == -1)
			{
				ntpBaseTimecode = absTimecode;
			}
			timecode = ntpBaseTime + (absTimecode - ntpBaseTimecode);
			return SystemUtils.toNTPTime(timecode);
		}
	}
	
	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}
	
	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}
	
	/**
	 * Sequence values of -1 mean that type had no packet.
	 */
	class RTPInfo
	{
		String rtpInfo = null;
		long audioPacketSeq = -1;
		long videoPacketSeq = -1;
	}

	
	/**
	 * Returns an empty RTPInfo when a stream track (MPEG-TS) exists, no instance resolves, the
	 * source is missing, or there are no packets. When both packets exist, the audio packet's
	 * timecode is the one used, because it is assigned last.
	 */
	public RTPInfo getRTPInfo(double resetVodTime, int resetFirstVideoSeqNum, int resetFirstAudioSeqNum)
	{
		RTPInfo rtpInfo = new RTPInfo();
		long initialTimecode = -1;
		
		try
		{
			// mpegts packetized track
			if (getStreamTrack() != null)
				return rtpInfo;
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return rtpInfo;
			
			boolean islive = isLive();
			
			IMediaStream mediaStream = null;
			IMediaReader mediaReader = null;
			if (islive)
			{
				mediaStream = appInstance.getStreams().getStream(this.getStreamName());
				if (mediaStream == null)
					return rtpInfo;
			}
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
					return rtpInfo;						
			}
			
			AMFPacket[] lastPackets = islive ? getLastPacketsByType(mediaStream) : getLastPacketsByType(mediaReader, resetVodTime);
			AMFPacket firstAudioPacket = lastPackets[0];
			AMFPacket firstVideoPacket = lastPackets[1];

			if (firstAudioPacket == null && firstVideoPacket == null)
				return rtpInfo;

			if (firstVideoPacket != null)
				initialTimecode = firstVideoPacket.getAbsTimecode();
			if (firstAudioPacket != null)
				initialTimecode = firstAudioPacket.getAbsTimecode();
			
			if (initialTimecode < 0)
				return rtpInfo;
			String rangeStartRTPInfo = this.formatRTPInfo(initialTimecode, resetFirstVideoSeqNum, resetFirstAudioSeqNum);
			
			rtpInfo.rtpInfo = rangeStartRTPInfo;
			if (firstAudioPacket != null)
				rtpInfo.audioPacketSeq = firstAudioPacket.getSeq(); 
			if (firstVideoPacket != null)
				rtpInfo.videoPacketSeq = firstVideoPacket.getSeq(); 
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 29 * 5)+e.toString());
		}
		
		return rtpInfo;
	}
	
	/**
	 * Builds one RTP-Info entry per track, using the setup URL when known and otherwise the track
	 * name. Each entry carries the video or audio sequence start and the timecode. Entries follow
	 * HashMap order, and the tracks are read without streamLock. Returns null when there are no
	 * tracks.
	 */
	public String formatRTPInfo(long initialTimecode, int _firstVideoSeqNum, int _firstAudioSeqNum)
	{
		String rangeStartRTPInfo = null;
		Set<String> trackNames = tracks.keySet();
		for(String trackName:trackNames)
		{
			RTPTrack rtpTrack = tracks.get(trackName);
			if (rtpTrack == null)
				continue;
			
			String rtpInfoBaseURI = trackName;
			String setupURL = rtpTrack.getRTSPSetupURL();
			if (setupURL != null)
				rtpInfoBaseURI = setupURL;

			// reset the sequence
			int firstSeqNum = -1;
			if (rtpTrack.isVideo())
				firstSeqNum = _firstVideoSeqNum;
			else
				firstSeqNum = _firstAudioSeqNum;
			
			// Milliseconds are scaled to the track's clock and wrapped to 32 bits. At 90000 Hz,
			// 2000 ms gives 180000, and 50,000,000 ms gives 4,500,000,000, which wraps to
			// 205,032,704.
			long scaledRTPTimecode = initialTimecode * rtpTrack.getTimescale() / 1000;
			scaledRTPTimecode = scaledRTPTimecode % (1L<<32); 
			String trackInfo = "";
				
			trackInfo+=FileChunk.getChars(1226 / 203, "")+rtpInfoBaseURI+Base64.insert("", 25 * 23)+firstSeqNum+FileChunk.getChars(498 / 103, "")+scaledRTPTimecode;
				
			rangeStartRTPInfo = (rangeStartRTPInfo == null) ? trackInfo : (rangeStartRTPInfo+"")+trackInfo;
		}
		
		return rangeStartRTPInfo;
	}
	
	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}
	
	public void setRTSPSessionName(String sessionName)
	{
		this.rtspSessionName = sessionName;
	}

	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}
	
	public void setRTSPSessionDescription(String sessionDescription)
	{
		this.rtspSessionDescription = sessionDescription;
	}

	public boolean isSendSDESEvents()
	{
		boolean ret = false;
		synchronized(streamLock)
		{
			ret = sendSDESEvents;
		}
		return ret;
	}
	
	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}
	
	public boolean isMPEGTSOut()
	{
		boolean ret = false;
		synchronized(streamLock)
		{
			ret = mpegtsOut;
		}
		return ret;
	}
	
	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}

	
	/**
	 * Chooses one option from a client's transport header. It splits the header into options, keys
	 * each option by its first two parts, then tries a fixed preference list for the MPEG-TS or
	 * RTP case and the unicast or multicast variant. It then scans for a matching prefix, and
	 * finally falls back to the first option, or the header itself when there are no options.
	 */
	public String transportFindBestMatch(String req)
	{
		String resp = req;
		
		if (req.indexOf("") >= 0)
		{
			try
			{
				// split the transport options
				Map<String, String> sources = new HashMap<String, String>();
				List<String> sourceList = new ArrayList<String>();
				// Options that are empty after trimming are ignored. An option that splits into
				// fewer than two parts is kept in sourceList but cannot be matched by key.
				String[] reqParts = req.split(FileChunk.getChars(53 * 35, ""));
				for(int i=0; i<reqParts.length; i++)
				{
					String reqPart = reqParts[i].trim();
					if (reqPart.length() <= 0)
						continue;
					sourceList.add(reqPart);
					try
					{
						String reqPartSplit[] = reqPart.split(FileChunk.getChars(1458 / 211, ""));
						if(reqPartSplit.length >= 2)
							sources.put(reqPartSplit[0]+""+reqPartSplit[1], reqPart);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", 31 * 43)+req+FileChunk.getChars(264 / 48, "")+e.toString());
					}
				}
				
				boolean IS_MPEGTS_OUT = isMPEGTSOut();
				
				boolean multicast = false;
				if (rtpDestination != null)
					multicast = rtpDestination.isMulticast();
				
				String reqPartSplit2 = multicast ? Base64.insert("", 51 * 59) : Base64.insert("", 55 * 47);
				
				resp = null;
				
				if (IS_MPEGTS_OUT)
				{
					resp = sources.get(FileChunk.getChars(-9 - 62, "")+reqPartSplit2);
					if (resp == null)
						resp = sources.get(Base64.insert("", 57 * 29)+reqPartSplit2);
					if (resp == null)
						resp = sources.get(Base64.insert("", 340 / 61)+reqPartSplit2);
					if (resp == null)
						resp = sources.get(FileChunk.getChars(25 - -27, "")+reqPartSplit2);
					if (resp == null)
						resp = sources.get(FileChunk.getChars(25 + 113, "")+reqPartSplit2);
					if (resp == null)
						resp = sources.get(FileChunk.getChars(89 + 26, "")+reqPartSplit2);
					if (resp == null)
					{
						// go looking
						for(String key : sources.keySet())
						{
							if (key.startsWith(FileChunk.getChars(57 * 25, "")) && key.indexOf(reqPartSplit2) >= 0)
							{
								resp = sources.get(key);
								break;
							}
						}
					}
				}
				else
				{
					resp = sources.get(FileChunk.getChars(55 - -49, "")+reqPartSplit2);
					if (resp == null)
						resp = sources.get(FileChunk.getChars(863 / 127, "")+reqPartSplit2);
					if (resp == null)
						resp = sources.get(FileChunk.getChars(8 - 36, "")+reqPartSplit2);
					if (resp == null)
						resp = sources.get(Base64.insert("", 13 * 53)+reqPartSplit2);
					if (resp == null)
					{
						// go looking
						for(String key : sources.keySet())
						{
							if (key.startsWith(Base64.insert("", 626 / 106)) && key.indexOf(reqPartSplit2) >= 0)
							{
								resp = sources.get(key);
								break;
							}
						}
					}
				}
	
				if (resp == null)
				{
					if (sourceList.size() > 0)
						resp = sourceList.get(0);
					else
						resp = req;
				}
				
				WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.getChars(121 - 92, "")+resp);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.insert("", -5 - -2)+req+FileChunk.getChars(13 * 3, "")+e.toString());
			}
		}
		
		return resp;
	}
	
	/**
	 * Hands out 0, 2, 4 and so on, one value per call, so each allocation reserves a pair of
	 * adjacent channels.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int port = 0;
		synchronized(streamLock)
		{
			port = nextInterleavePort;
			nextInterleavePort += 2;
		}
		return port;
	}

	public boolean isLive()
	{
		return live;
	}
	
	public void setLive(boolean live)
	{
		this.live = live;
	}

	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}
	
	public void setRTSPSessionTimeout(int timeout)
	{
		rtspSessionTimeout = timeout;
	}
	
    public int getRTSPMaximumPendingWriteBytes()
    {
    	return rtspMaximumPendingWriteBytes;
    }
    
    public void setRTSPMaximumPendingWriteBytes(int maxPendingWriteBytes)
    {
    	rtspMaximumPendingWriteBytes = maxPendingWriteBytes;
    }
    
	/**
	 * The first call, or any call that sees a touch since the previous check, restarts the window
	 * and returns false. Otherwise it returns true once curTime minus the start of the window
	 * exceeds idleTimeoutSeconds, with no unit conversion between the two.
	 */
	public boolean isTimeout(long curTime, int idleTimeoutSeconds)
	{
		boolean ret = false;
		long timeoutMillis = 0;
		synchronized(timeoutLock)
		{
			if(lastTouchCount < 0 || touchCount != lastTouchCount)
			{
				lastTouchCount = touchCount;
				lastTimeoutCheck = curTime;
				ret = false;
			}
			else if(curTime - lastTimeoutCheck > idleTimeoutSeconds)
			{
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Called on activity. Any change to touchCount makes the next isTimeout call restart its
	 * window.
	 */
	public void touch()
	{
		synchronized(timeoutLock)
		{
			touchCount++;
		}
	}
	
	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}
	
	/**
	 * An empty address is stored as null, so the empty string and an unset value behave the same.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;
		this.rtspBindIpAddress = rtspBindIpAddress;
	}	
	
	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}
	
	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}
	
	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}
	
	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}
	
	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}
	
	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	/**
	 * These VOD values are read and written under streamLock because playOrRecord updates them
	 * while holding it.
	 */
	public long getVODStartTimeTC()
	{
		synchronized(streamLock)
		{
			return vodStartTimeTC;
		}
	}
	
	public void setVODStartTimeTC(long v)
	{
		synchronized(streamLock)
		{
			vodStartTimeTC = v;
		}
	}

	public long getVODLastTimeTC()
	{
		synchronized(streamLock)
		{
			return vodLastTimeTC;
		}
	}
	
	public void setVODLastTimeTC(long v)
	{
		synchronized(streamLock)
		{
			vodLastTimeTC = v;
		}
	}

	public long getVODPlayLen()
	{
		synchronized(streamLock)
		{
			return vodPlayLen;
		}
	}
	
	public void setVODPlayLen(long v)
	{
		synchronized(streamLock)
		{
			vodPlayLen = v;
		}
	}
	
	/**
	 * True after the first successful playOrRecord.
	 */
	public boolean isStreamStarted()
	{
		boolean ret = false;
		synchronized(streamLock)
		{
			ret = streamStarted;
		}
		return ret;
	}
	
	public boolean isRTSPAlwaysUseSDPPorts()
	{
		boolean ret = false;
		synchronized(streamLock)
		{
			ret = rtspAlwaysUseSDPPorts;
		}
		return ret;		
	}
	
	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}
	
	/**
	 * mediaType 0 places the line at session level, 1 in the audio section, and 2 in the video or
	 * MPEG-TS stream section. Any other value is never written by describe.
	 */
	public void putRTSPSessionExtraLine(int mediaType, String line)
	{
		synchronized(streamLock)
		{
			rtspSessionExtraLines.add(new RTSPExtraLine(mediaType, line));
		}
	}
	
	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			rtspSessionExtraLines.clear();
		}
	}
	
	/**
	 * Returns a copy of the list.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> ret = new ArrayList<RTSPExtraLine>();
		synchronized(streamLock)
		{
			ret.addAll(rtspSessionExtraLines);
		}
		return ret;
	}
	
	public RTPDestination getRTPDestination()
	{
		RTPDestination ret = null;
		synchronized(streamLock)
		{
			ret = rtpDestination;
		}
		return ret;
	}
	
	/**
	 * Takes effect on the next describe, transport match or idle call.
	 */
	public void setRTPDestination(RTPDestination rtpDest)
	{
		synchronized(streamLock)
		{
			rtpDestination = rtpDest;
		}
	}
	
	public String getSDPLang()
	{
		String r = "";
		synchronized(streamLock)
		{
			r = sdpLang;
		}
		return r;
	}
	
	public void setSDPLang(String sdpLang)
	{
		synchronized(streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}

	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}
	
	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}
	
	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}
	
	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}
	
	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}
	
	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}
	
	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}
	
	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
}
