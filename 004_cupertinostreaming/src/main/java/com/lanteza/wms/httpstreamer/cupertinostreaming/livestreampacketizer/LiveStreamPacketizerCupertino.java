/*
 * Turns an incoming live media stream into numbered chunks and the playlist text that lists them.
 * Packets go to a CupertinoPacketHandler, which calls back through the chunk writer (this instance
 * by default) with startChunk, addToChunk and endChunk. addToChunk converts each packet to
 * container bytes with CupertinoTSPacketizer, sortTS interleaves audio and video by timecode, and
 * encryptTS holds one block back so the last block of a chunk can be encrypted as final before
 * addToChunkTS stores it. Each finished chunk goes into a sorted map, old chunks are trimmed and
 * the playlist is rebuilt under playlistLock. Every step is also logged as a sequenced repeater
 * item, and an optional audio-only rendition follows the same path with its own map, playlist and
 * encryptor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * Stream modes stored on each chunk. startChunk compares chunkMediaType with them to pick the
	 * header block, and addToChunk uses them to pick TS, MP3 or AAC conversion for the main
	 * rendition.
	 */
	public final static int STREAMMODE_TS = 1;
	public final static int STREAMMODE_MP3 = 2;
	public final static int STREAMMODE_AAC = 3;
	
	public final static String STREAMMODE_TS_FILEEXTENSION = "";
	public final static String STREAMMODE_MP3_FILEEXTENSION = "";
	public final static String STREAMMODE_AAC_FILEEXTENSION = "";
	
	/**
	 * Defaults for the per-instance settings below. init may replace each of them from properties.
	 */
	public final static int MAXCHUNKCOUNT = 10;	
	public final static int MAXCHUNKLOGCOUNT = 10;
	public final static int PLAYLISTCHUNKCOUNT = 3;
	public final static int REPEATERCHUNKCOUNT = 3;
	
	/**
	 * Chunk timing in milliseconds, handed to the packet handler. The target is also the floor for
	 * the longest-duration value written into both playlists and the divisor when ID3 overhead is
	 * turned into bits per second.
	 */
	public final static int CHUNKDURATIONTARGET = 10000;
	public final static int CHUNKDURATIONTOLERANCE = 500;
	
	public final static int PLAYSTARTTOLERANCE = 500;
	
	/**
	 * Passed unchanged to the packet handler by configurePacketHandler.
	 */
	public final static int AUDIOGROUPCOUNT = 3;
	
	/**
	 * Milliseconds handed to the packet handler as its codec wait time.
	 */
	public final static int WAITFORCODECTIME = 8000;
	
	// value overriden by configuration
	private int maxChunkCount = MAXCHUNKCOUNT;
	/**
	 * A finished chunk is logged only when its index is at most this value. Zero logs every chunk.
	 */
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	/**
	 * Number of newest stored chunks listed in each playlist. When fewer are stored, all of them
	 * are listed.
	 */
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	/**
	 * Controls repeater trimming: trimVideoChunks drops items whose chunk id is below the newly
	 * stored index minus this count.
	 */
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	private int audioGroupCount = AUDIOGROUPCOUNT; 
	private int waitForCodecTime = WAITFORCODECTIME;
	private boolean forceH264Baseline = false;
	private boolean audioOnly = false;
	/**
	 * -1 leaves the AAC profile alone. init logs the profile only when the value is zero or more,
	 * and the same value is handed to the packetizer.
	 */
	private int forceAACProfile = -1;	
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * Both limits are only forwarded to the packet handler.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	/**
	 * Forwarded to the packet handler, which decides chunk breaks and packet ordering with them.
	 */
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	// encryption configuration settings
	private String encUrlBase = null;
	/**
	 * When true, module functions supply the key once in init and again before every chunk in
	 * updateEncryptionKey.
	 */
	private boolean modEncryption = false;
	// password for converting between encryption and repeater keys
	private String repeaterKeyPassword = null;
	
	/**
	 * Chooses between the two chunk-name templates used by both playlist builders.
	 */
	private boolean chunkPathsEnabled = true;
	private boolean logOverhead = false;
	private String titleStr = "";
	/**
	 * Copied onto every chunk, and it chooses which of two strings the playlist builders write
	 * into the header.
	 */
	private boolean cacheable = false;
	/**
	 * Gates ID3 header and footer blocks, data packet conversion in addToChunk, and the matching
	 * packetizer and handler options.
	 */
	private boolean enableDataEvents = true;
		
	/**
	 * Guards both chunk maps, repeaterItems and the bitrate calculators. The playlist builders run
	 * while it is held, and they take playlistLock inside it.
	 */
	private Object chunkLock = new Object();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	/**
	 * Incremented at the top of startChunk, so the first chunk gets index 1. The same index keys
	 * the chunk maps and seeds the encryptors. completedChunkCount rises once per endChunkTS.
	 */
	private int currentChunkIndex = 0;
	private int completedChunkCount = 0;
	
	/**
	 * Current playlist text for the main rendition. buildVideoPlaylist replaces it as a whole, and
	 * it is read under playlistLock.
	 */
	String playlistStr = Base64.insert("", 25 + 24);
	/**
	 * Taken from the first chunk in the playlist window whose conversion yields a non-null string.
	 * Published together with playlistStr.
	 */
	String codecsStr = null;
	String resolutionStr = null;
	
	/**
	 * Audio-only playlist text. Only buildAudioPlaylist replaces it.
	 */
	String playlistAudioStr = FileChunk.getChars(751 / 166, "");
	String codecsAudioStr = null;

	/**
	 * Guards all playlist and codec strings. getPlaylistLock hands it out so callers can read
	 * several of them consistently.
	 */
	private Object playlistLock = new Object();
	/**
	 * Set by the first start call made with isIndexFile true, so at most one attempt is made to
	 * rebuild the key from repeater bytes.
	 */
	private boolean repeaterKeyDerived = false;
	
	/**
	 * The packetizer turns packets and ID3 frames into container bytes. The packet handler groups
	 * packets and drives the chunk callbacks, and internalResetStream replaces it.
	 */
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	/**
	 * Next repeater sequence number. Each added item takes the current value, and the value then
	 * rises by one, so the list holds consecutive numbers. getRepeaterItems relies on this to
	 * index by offset.
	 */
	private long repeaterSequence = 0;
	private List<CupertinoRepeaterHolder> repeaterItems = new ArrayList<CupertinoRepeaterHolder>();
	
	// media type, subtype and variant of the current chunk
	private int chunkMediaType = -1;
	/**
	 * A -1 in either value makes sortTS skip interleaving and pass holders straight through.
	 */
	private int chunkSubType = -1;
	private int chunkVariant = -1;
	
	/**
	 * Chunks being filled. They are set by the start calls and set back to null at the end of the
	 * matching end call or on reset.
	 */
	private LiveStreamPacketizerCupertinoChunk videoChunk = null;
	private LiveStreamPacketizerCupertinoChunk audioChunk = null;
	/**
	 * Codec info of the previous finished chunk. It is compared with the next chunk to flag a
	 * codec change in the playlist.
	 */
	private MediaCodecInfoVideo lastVideoCodecInfo = null;
	private MediaCodecInfoAudio lastAudioCodecInfo = null;
	private MediaCodecInfoAudio lastAudioOnlyCodecInfo = null;
	
	/**
	 * Guards encInfo and both encryptors, which are touched from init, chunk start and end, and
	 * each block write.
	 */
	private Object encryptionLock = new Object();
	private CupertinoEncInfo encInfo = null;
	/**
	 * The encryptors exist only between startChunk and endChunk and only while encInfo is valid.
	 * The audio encryptor also needs audioOnly. While they are null, blocks are stored as they
	 * are.
	 */
	private CupertinoEncryptor videoEncryptor = null;
	private CupertinoEncryptor audioEncryptor = null;
	
	/**
	 * Each holds the one block not yet written. A block is written only when the next one arrives,
	 * or when a null arrives to mark the final block.
	 */
	private CupertinoTSHolder pendingVideoTS = null;
	private CupertinoTSHolder pendingAudioTS = null;
	/**
	 * Queues of audio (type 8) and video (type 9) holders waiting for sortTS to emit them in
	 * timecode order.
	 */
	private List<CupertinoTSHolder> pendingAudioHolders = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> pendingVideoHolders = new ArrayList<CupertinoTSHolder>();
	
	/**
	 * Sliding-window bitrate of finished chunks, fed in the end calls and read by the bitrate
	 * getters.
	 */
	private BitrateCalculator videoBitrateCalc = new BitrateCalculator();
	private BitrateCalculator audioBitrateCalc = new BitrateCalculator();
	
	/**
	 * Frames written at the start (header) and end (footer) of every chunk while data events are
	 * enabled. Their sizes are added to the reported bitrates.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();
	
	/**
	 * Given to the packet handler in configurePacketHandler, so a replacement set later takes
	 * effect only when that method runs again.
	 */
	private ICupertinoChunkWriter chunkWriter = this;
		
	/**
	 * Fills ID3 frames for data packets. While it is null, data packets produce no blocks.
	 */
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
	
	/**
	 * Running longest chunk duration in milliseconds, used for the playlist target value. -1 means
	 * not yet set.
	 */
	private long maxVideoDuration = -1;
	private long maxAudioDuration = -1;
    
	private IHTTPStreamerApplicationContext httpStreamerContext = null;
	/**
	 * Inserted into every chunk name. init may replace it with
	 * LiveStreamPacketizerCupertinoUtils.getRandomMediaName(8).
	 */
	private String mediaName = FileChunk.getChars(854 / 153, "");
	   
    public LiveStreamPacketizerCupertino()
    {
    	
    }
    
    /**
     * Resolves the chunk target without an instance. It makes four lookups in turn, each passing
     * the value so far as the default, so the last key found wins: definition props, application
     * packetizer props, definition props, application packetizer props. With nothing set it
     * returns 10000.
     */
    public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
    {
		WMSProperties wmsProperties = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties pktProps = null;

		// No packetizer definition for the stream leaves pktProps null, and then only the two
		// application-level lookups apply.
		LiveStreamPacketizerItem liveStreamItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (liveStreamItem != null)
			pktProps = liveStreamItem.getProperties();

		int defaultValue = CHUNKDURATIONTARGET;

    	if (pktProps != null)
    		defaultValue = pktProps.getPropertyInt(FileChunk.getChars(60 - 2, ""), defaultValue);
    	
    	defaultValue = wmsProperties.getPropertyInt(Base64.insert("", 45 * 9), defaultValue);
    	
    	if (pktProps != null)
    		defaultValue = pktProps.getPropertyInt(Base64.insert("", 65 - 55), defaultValue);
    	
    	defaultValue = wmsProperties.getPropertyInt(FileChunk.getChars(15 * 59, ""), defaultValue);
    	
		return defaultValue;
    }
    
	/**
	 * Reads every setting, forwards them to the packet handler and packetizer, logs the main
	 * values, and then resolves the encryption key. It must finish before any packet is handled,
	 * because the handler configuration and encInfo are set here.
	 */
	@Override
	public void init(String streamName, String cupertinoStreamName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamItem)
    {
    	super.init(streamName, cupertinoStreamName, appInstance, liveStreamItem);
    	httpStreamerContext = appInstance.getHTTPStreamerApplicationContext(FileChunk.getChars(25 * 55, ""), true);	
		 
		WMSProperties pktProps = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		WMSProperties globalProps = appInstance.getHTTPStreamerProperties();

		titleStr = pktProps.getPropertyStr(Base64.insert("", 1389 / 203),titleStr);
		
		// Settings are read from several keys or sources in turn. Each call gets the current value
		// as its default, so a later key that is present overrides an earlier one; here
		// application props beat packetizer props.
		chunkPathsEnabled = pktProps.getPropertyBoolean(FileChunk.getChars(49 * 27, ""), chunkPathsEnabled);
		chunkPathsEnabled = pktProps.getPropertyBoolean(Base64.insert("", 1146 / 253), chunkPathsEnabled);
		chunkPathsEnabled = appProps.getPropertyBoolean(Base64.insert("", 54 - 62), chunkPathsEnabled);
		chunkPathsEnabled = appProps.getPropertyBoolean(Base64.insert("", -57 - 40), chunkPathsEnabled);
		
		maxChunkCount = pktProps.getPropertyInt(Base64.insert("", 17 * 19), maxChunkCount);
		maxChunkCount = pktProps.getPropertyInt(Base64.insert("", 73 - 16), maxChunkCount);
		
		maxChunkLogCount = pktProps.getPropertyInt(FileChunk.getChars(13 * 47, ""), maxChunkLogCount);
		maxChunkLogCount = pktProps.getPropertyInt(Base64.insert("", 88 + 16), maxChunkLogCount);
		
		playlistChunkCount = pktProps.getPropertyInt(Base64.insert("", 19 * 27), playlistChunkCount);
		playlistChunkCount = pktProps.getPropertyInt(Base64.insert("", 853 / 164), playlistChunkCount);
		
		repeaterChunkCount = pktProps.getPropertyInt(FileChunk.getChars(61 * 59, ""), repeaterChunkCount);
		repeaterChunkCount = pktProps.getPropertyInt(FileChunk.getChars(15 + 78, ""), repeaterChunkCount);

		chunkDurationTarget = pktProps.getPropertyInt(FileChunk.getChars(33 * 3, ""), chunkDurationTarget);
		chunkDurationTarget = pktProps.getPropertyInt(FileChunk.getChars(942 / 245, ""), chunkDurationTarget);

		chunkDurationTolerance = pktProps.getPropertyInt(FileChunk.getChars(57 * 9, ""), chunkDurationTolerance);
		chunkDurationTolerance = pktProps.getPropertyInt(FileChunk.getChars(819 / 144, ""), chunkDurationTolerance);

		waitForCodecTime = pktProps.getPropertyInt(Base64.insert("", 54 - 34), waitForCodecTime);
		waitForCodecTime = pktProps.getPropertyInt(Base64.insert("", 1 - 21), waitForCodecTime);
		maxSaveHolderSize = pktProps.getPropertyInt(FileChunk.getChars(15 * 61, ""), maxSaveHolderSize);
		maxSaveHolderSize = pktProps.getPropertyInt(Base64.insert("", 463 / 109), maxSaveHolderSize);
		maxChunkKeyCount = pktProps.getPropertyInt(FileChunk.getChars(63 + 63, ""), maxChunkKeyCount);
		maxChunkKeyCount = pktProps.getPropertyInt(Base64.insert("", 1029 / 203), maxChunkKeyCount);
		
		chunkBreakOnPTS = pktProps.getPropertyBoolean(FileChunk.getChars(715 / 132, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = pktProps.getPropertyBoolean(FileChunk.getChars(-55 - 20, ""), chunkBreakOnPTS);
		
		packetSortTime = pktProps.getPropertyInt(Base64.insert("", 25 * 49), packetSortTime);
		packetSortTime = pktProps.getPropertyInt(Base64.insert("", 300 / 47), packetSortTime);
		
		forceH264Baseline = pktProps.getPropertyBoolean(Base64.insert("", -66 - 44), forceH264Baseline);
		forceH264Baseline = pktProps.getPropertyBoolean(Base64.insert("", 24 - 39), forceH264Baseline);
		// The global HTTP streamer properties are read last, so they override the packetizer's
		// choice.
		forceH264Baseline = globalProps.getPropertyBoolean(Base64.insert("", 23 * 27), forceH264Baseline);
		forceH264Baseline = globalProps.getPropertyBoolean(FileChunk.getChars(39 * 33, ""), forceH264Baseline);

		audioOnly = pktProps.getPropertyBoolean(Base64.insert("", 21 * 59), audioOnly);
		audioOnly = globalProps.getPropertyBoolean(FileChunk.getChars(31 - -52, ""), audioOnly);
		
		forceAACProfile = pktProps.getPropertyInt(FileChunk.getChars(17 * 7, ""), forceAACProfile);
		forceAACProfile = pktProps.getPropertyInt(Base64.insert("", 36 + 48), forceAACProfile);
		debugAACTimecodes = pktProps.getPropertyBoolean(FileChunk.getChars(61 * 15, ""), debugAACTimecodes);
		debugAACTimecodes = pktProps.getPropertyBoolean(Base64.insert("", -23 - -11), debugAACTimecodes);
		debugMP3Timecodes = pktProps.getPropertyBoolean(FileChunk.getChars(22 + 9, ""), debugMP3Timecodes);
		debugMP3Timecodes = pktProps.getPropertyBoolean(FileChunk.getChars(38 + 44, ""), debugMP3Timecodes);
		logOverhead = pktProps.getPropertyBoolean(Base64.insert("", 1021 / 193), logOverhead);

		cacheable = pktProps.getPropertyBoolean(Base64.insert("", 61 + 38), cacheable);
		cacheable = pktProps.getPropertyBoolean(FileChunk.getChars(1472 / 247, ""), cacheable);

		audioGroupCount = pktProps.getPropertyInt(Base64.insert("", 293 / 51), audioGroupCount);
		audioGroupCount = pktProps.getPropertyInt(Base64.insert("", 1049 / 251), audioGroupCount);
		
		encUrlBase = pktProps.getPropertyStr(Base64.insert("", 865 / 140), encUrlBase);
		encUrlBase = appProps.getPropertyStr(FileChunk.getChars(29 * 53, ""), encUrlBase);
		
		modEncryption = pktProps.getPropertyBoolean(FileChunk.getChars(76 - 38, ""),modEncryption);
		modEncryption = appProps.getPropertyBoolean(Base64.insert("", 473 / 156),modEncryption);
		
		repeaterKeyPassword = pktProps.getPropertyStr(FileChunk.getChars(15 - -28, ""), repeaterKeyPassword);
		repeaterKeyPassword = appProps.getPropertyStr(FileChunk.getChars(1486 / 229, ""), repeaterKeyPassword);
		
		enableDataEvents = pktProps.getPropertyBoolean(FileChunk.getChars(23 + 101, ""), enableDataEvents);
		enableDataEvents = appProps.getPropertyBoolean(FileChunk.getChars(251 / 38, ""), enableDataEvents);
		
		// Off by default. When set, the random name replaces mediaName before any chunk is named.
		boolean randomMediaName = pktProps.getPropertyBoolean(Base64.insert("", 1022 / 227), false);
		if (randomMediaName)
			mediaName = LiveStreamPacketizerCupertinoUtils.getRandomMediaName(8);
        
		// Runs after all settings are read so the handler receives the final values.
		configurePacketHandler();
        
		tsPacketizer.setForceH264BaselineProfile(forceH264Baseline);
		tsPacketizer.setForceAACProfile(forceAACProfile);
		tsPacketizer.setEnableDataEvents(enableDataEvents);		
		
		String contextStr = getContextStr();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", -59 + 78)+contextStr+Base64.insert("", 13 * 59)+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(782 / 139, "")+contextStr+Base64.insert("", 64 + 78)+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 21 * 9)+contextStr+FileChunk.getChars(103 - 18, "")+audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 37 * 63)+contextStr+FileChunk.getChars(-53 - -23, "")+playlistChunkCount);

		if (forceH264Baseline) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 31 * 61)+contextStr+Base64.insert("", 55 * 7));
		}

		if (forceAACProfile >= 0) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 33 * 13)+contextStr+FileChunk.getChars(107 - 63, "")+AACUtils.profileObjectTypeToString(forceAACProfile));
		}

		if (randomMediaName) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 521 / 83)+contextStr+FileChunk.getChars(13 - 29, "")+mediaName);
		}
		
		// the encryption key comes from a module, from the HTTP streamer context when encUrlBase is set, or from LiveStreamPacketizerCupertinoUtils.getEncInfo
		if (modEncryption)
		{
			CupertinoEncInfo newEncInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, newEncInfo, -1, 1);
			if (newEncInfo.isValid())
			{
				synchronized(encryptionLock)
				{
					encInfo = newEncInfo;
				}
			}
		}
		else if (encUrlBase != null)
		{
			byte[] encBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encBytes != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encBytes);
				String theencUrlBase = encUrlBase;
				if (!theencUrlBase.endsWith(""))
					theencUrlBase = theencUrlBase+"";
				
				String encUrl = theencUrlBase+appInstance.getApplication().getName()+""+appInstance.getName()+""+HTTPStreamerUtils.urlEncode(streamName)+FileChunk.getChars(27 + 98, "");
				
				synchronized(encryptionLock)
				{
					encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encBytes),encBytes, encUrl);
					encInfo.setInternal(true);
				}
			}
		}
		else
		{
			// Fallback source. A null result leaves the stream unencrypted.
			CupertinoEncInfo newEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);			
			if (newEncInfo != null)
			{
				synchronized(encryptionLock)
				{
					encInfo = newEncInfo;
				}
			}
		}

		// A snapshot under the lock, so the checks below see one consistent object.
		CupertinoEncInfo theEncInfo = null;
		synchronized(encryptionLock)
		{
			theEncInfo = encInfo;
		}
		
		if (theEncInfo != null)
		{
			// The repeater form of the key is derived only after a key exists.
			applyRepeaterKey();
			
			if (theEncInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 40 + 12)+contextStr+FileChunk.getChars(24 - -57, "")+theEncInfo.getEncKey().substring(28));

			if (theEncInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(100 / 31, "")+contextStr+FileChunk.getChars(156 / 43, "")+theEncInfo.getEncUrl());
		}
    }
    
    /**
     * Adds the repeater form of the key to encInfo. It needs a non-null encInfo when a password is
     * configured. With no password, or a null result from the conversion, the existing repeater
     * bytes stay.
     */
    private final void applyRepeaterKey()
    {
		synchronized(encryptionLock)
		{
			byte[] encRepeaterBytes = null;
			if (repeaterKeyPassword != null)
				encRepeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyPassword);
			
			if (encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
		}    	
    }
    
    /**
     * Closes and drops both encryptors. It runs at every chunk end and on reset, so each chunk
     * starts with fresh encryptors.
     */
    private final void closeEncryptors()
    {
		synchronized(encryptionLock)
		{
			if (videoEncryptor != null)
				videoEncryptor.close();
			videoEncryptor = null;
			
			if (audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;			
		}    	
    }

    /**
     * Creates encryptors seeded with the chunk index, cast to int. An audio encryptor is created
     * only for the audio-only rendition. A missing or invalid key leaves both null, so blocks go
     * out unencrypted.
     */
    private final void initEncryptors(long chunkIndex)
    {
		synchronized(encryptionLock)
		{
			if (encInfo != null && encInfo.isValid())
			{
				videoEncryptor = new CupertinoEncryptor();
				videoEncryptor.init(encInfo, (int)chunkIndex);					
				
				if (audioOnly)
				{
					audioEncryptor = new CupertinoEncryptor();
					audioEncryptor.init(encInfo, (int)chunkIndex);					
				}
			}
		}    	
    }

    /**
     * With module encryption, modules can swap the key before every chunk. They get a clone, or a
     * new info when none exists, so their edits don't touch the live key until the result is valid
     * and differs. Then the repeater key is derived again.
     */
    private final void updateEncryptionKey(long videoChunkIndex)
    {
		if (modEncryption)
		{
			CupertinoEncInfo setEncInfo = null;
			synchronized(encryptionLock)
			{
				if (encInfo == null)
					setEncInfo = new CupertinoEncInfo();
				else
					setEncInfo = encInfo.clone();
			}

			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, setEncInfo, videoChunkIndex, 3);
			if (setEncInfo.isValid())
			{
				synchronized(encryptionLock)
				{
					if (!setEncInfo.equals(encInfo))
					{
						encInfo = setEncInfo;
						applyRepeaterKey();
					}
				}
			}
		}
    }

	/**
	 * Copies every setting into the current packetHandler. It must run again whenever
	 * packetHandler is replaced.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
        
		packetHandler.setAudioGroupCount(audioGroupCount);
        
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
        
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
        
		packetHandler.setPacketSortTime(packetSortTime);
        
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
        
		packetHandler.setEnableDataEvents(enableDataEvents);
	}
	
	/**
	 * Returns the shared object, not a copy. Key derivation in the start calls may still change
	 * its fields.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		CupertinoEncInfo theEncInfo = null;
		synchronized(encryptionLock)
		{
			theEncInfo = encInfo;
		}
		return theEncInfo;
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
    }

	/**
	 * Discards all grouping state in the packet handler by replacing it. The new handler is
	 * configured, and then chunk state is cleared.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.insert("", 96 + 90)+stream.getContextStr()+"");
		packetHandler=new CupertinoPacketHandler();
		configurePacketHandler();
		resetStream();
	}
	
	/**
	 * Drops the chunks being filled and any queued or held blocks without writing them, closes the
	 * encryptors and clears stored chunks. The main playlist is then rebuilt empty. A repeater
	 * item is appended unless the last one already has type REPEATER_RESET, so back-to-back resets
	 * add only one.
	 */
	public void resetStream()
	{
		videoChunk = null;
		audioChunk = null;
		pendingVideoTS = null;
		pendingAudioTS = null;
		pendingAudioHolders.clear();
		pendingVideoHolders.clear();
		
		lastVideoCodecInfo = null;
		lastAudioCodecInfo = null;
		lastAudioOnlyCodecInfo = null;
		
		closeEncryptors();
		
		synchronized(chunkLock)
		{
			videoChunks.clear();
			audioChunks.clear();
			
			buildVideoPlaylist();
		}
		
		synchronized(chunkLock) 
		{
			boolean startStream = true;
			int sz = repeaterItems.size();
			if (sz > 0)
			{
				CupertinoRepeaterHolder prev = repeaterItems.get(sz-1);
				if (prev.getRepeaterType() == CupertinoRepeaterHolder.REPEATER_RESET)
					startStream = false;
			}
			if (startStream)
			{
				CupertinoRepeaterHolder nextItem = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence++;
				repeaterItems.add(nextItem);
			}
		}
	}
    
	/**
	 * Records activity time before the handler runs, which may call back into the chunk methods.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch(System.currentTimeMillis());
        
		packetHandler.handlePacket(stream, packet);
    }
    
	/**
	 * Called at each chunk boundary. It advances the index, refreshes the key, and opens the main
	 * chunk and, when configured, the audio-only chunk with the same index, key URL and repeater
	 * bytes. It then creates encryptors and queues the header blocks. Encryptors come before the
	 * headers so the headers are encrypted too.
	 */
	public void startChunk(int chunkMediaType, int chunkSubType, int chunkVariant, long timecode)
	{
		currentChunkIndex++;
		
		this.chunkMediaType = chunkMediaType;
		this.chunkSubType = chunkSubType;
		this.chunkVariant = chunkVariant;
		
		// The key is refreshed before its URL is read, so the chunk records the key its blocks
		// use.
		updateEncryptionKey(currentChunkIndex);
		
		String encUrl = "";
		byte encRepeaterBytes[] = null;
		
		synchronized(encryptionLock)
		{
			if (encInfo != null)
			{
				encUrl = encInfo.getEncUrl();
				encRepeaterBytes = encInfo.getEncRepeaterBytes();
			}
		}
		
		startChunkTS(currentChunkIndex, false, chunkMediaType, chunkSubType, chunkVariant, timecode, encUrl, encRepeaterBytes);
		
		// The audio-only chunk is AAC unless chunkVariant is 2, in which case it is MP3.
		if (audioOnly)
		{
			int chunkMediaTypeAudio = STREAMMODE_AAC;
			if (this.chunkVariant == 2)
				chunkMediaTypeAudio = STREAMMODE_MP3;
			
			startChunkAudioTS(currentChunkIndex, false, chunkMediaTypeAudio, chunkSubType, chunkVariant, timecode, encUrl, encRepeaterBytes);
		}
		
		initEncryptors(currentChunkIndex);
		
		// at start of chunk, send the header if available.
		if (chunkMediaType == STREAMMODE_TS)
		{
			// Header blocks use type 18 with codec -1, so sortTS sends them straight to encryptTS
			// without queuing. The second timecode is in 90 kHz units: 1000 ms becomes 90000.
			byte headerPack[] = tsPacketizer.getTSHeader(7, chunkVariant);
			CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, headerPack, 0, headerPack.length, timecode, timecode * 90);
			sortTS(holder, false);			
		}
		else if ((chunkMediaType == STREAMMODE_AAC) ||
				 (chunkMediaType == STREAMMODE_MP3))
		{
			byte headerPack[] = tsPacketizer.getAudioID3TagHeader(timecode * 90);
			CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, headerPack, 0, headerPack.length, timecode, timecode * 90);
			sortTS(holder, false);			
		}
		
		if (enableDataEvents) 
		{
			// Header ID3 frames follow the container header, and only when some frame has been
			// added.
			if (!id3FramesHeader.isEmpty())
			{
				byte headerPack[] = id3FramesHeader.serialize(true, true, 0);
				CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, headerPack, 0, headerPack.length, timecode, timecode * 90);
				sortTS(holder, false);			
			}
		}
		
		// audio-only rendition
		if (audioOnly)
		{
			// at start of audio only chunk, send the header if available.
			byte headerPackAudio[] = tsPacketizer.getAudioID3TagHeader(timecode * 90);
			CupertinoTSHolder holderAudio = new CupertinoTSHolder(18, -1, headerPackAudio, 0, headerPackAudio.length, timecode, timecode * 90);
			sortAudioTS(holderAudio, false);			

			if (enableDataEvents)
			{
				if (!id3FramesHeaderAudio.isEmpty())
				{
					byte headerPack[] = id3FramesHeaderAudio.serialize(true, true, 0);
					CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, headerPack, 0, headerPack.length, timecode, timecode * 90);
					sortAudioTS(holder, false);			
				}
			}			
		}
	}
	
	public void endChunk(long timecode)
	{
		// Footer frames are queued before the flush below so they end up inside this chunk.
		if (enableDataEvents)
		{
			if (!id3FramesFooter.isEmpty())
			{
				byte footerPack[] = id3FramesFooter.serialize(true, true, 0);
				CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, footerPack, 0, footerPack.length, timecode, timecode * 90);
				sortTS(holder, false);			
			}
		}
		
		if (enableDataEvents)
		{
			if (audioOnly)
			{
				if (!id3FramesFooterAudio.isEmpty())
				{
					byte footerPack[] = id3FramesFooterAudio.serialize(true, true, 0);
					CupertinoTSHolder holder = new CupertinoTSHolder(18, -1, footerPack, 0, footerPack.length, timecode, timecode * 90);
					sortAudioTS(holder, false);			
				}				
			}
		}

		// Each flush drains the interleaving queues and then passes null, so the held block is
		// encrypted as final. This must happen before the end calls store the chunk and before the
		// encryptors close.
		sortTS(null, true);   // flush video
		sortAudioTS(null, true);   // flush audio
		
		endChunkTS(timecode);
		if (audioOnly){
			endChunkAudioTS(timecode);
		}
		
		closeEncryptors();
	}
	
	/**
	 * Audio-only blocks are not interleaved: each goes straight to the one-block delay, and a
	 * flush passes null to release the last block as final.
	 */
	public void sortAudioTS(CupertinoTSHolder holder, boolean flush)
	{
		if (holder != null){
			encryptAudioTS(holder);
		}
		if (flush){
			encryptAudioTS(null);
		}
	}
	
	/**
	 * Interleaves audio and video by timecode. Holders of other types skip the queues. Without
	 * flush, a block is emitted only while both queues hold something, so the earlier head is
	 * always known; a flush drains both. Example: audio head 1000 and video head 990 emit video
	 * first, and if the video queue then empties, audio 1000 waits. Equal timecodes go to audio
	 * first.
	 */
	public void sortTS(CupertinoTSHolder holder, boolean flush)
	{
		if (chunkSubType == -1 || chunkVariant == -1)
		{
			if (holder != null)
				encryptTS(holder);
		}
		else
		{
			if (holder != null)
			{
				switch(holder.getType())
				{
					case 8:					
						pendingAudioHolders.add(holder);
						break;
					case 9:
						pendingVideoHolders.add(holder);
						break;
					default:
						encryptTS(holder);
						break;
				}
			}
			
			// With flush, one non-empty queue is enough to continue. Otherwise both must be
			// non-empty.
			boolean doSort = false;
			
			if (flush)
				doSort = (pendingAudioHolders.size() > 0 || pendingVideoHolders.size() > 0);
			else
				doSort = (pendingAudioHolders.size() > 0 && pendingVideoHolders.size() > 0);
			
			while (doSort)
			{
				// An empty queue counts as Long.MAX_VALUE, so the other queue's head always wins
				// during a flush.
				long audioTimecode = Long.MAX_VALUE;
				if (pendingAudioHolders.size() > 0)
					audioTimecode = pendingAudioHolders.get(0).getTimecode();
				
				long videoTimecode = Long.MAX_VALUE;
				if (pendingVideoHolders.size() > 0)
					videoTimecode = pendingVideoHolders.get(0).getTimecode();
				
				if (videoTimecode < audioTimecode)
				{
					CupertinoTSHolder tshFirst = pendingVideoHolders.remove(0);
					encryptTS(tshFirst);
				}
				else
				{
					CupertinoTSHolder tshFirst = pendingAudioHolders.remove(0);
					encryptTS(tshFirst);
				}
				
				if (flush)
					doSort = (pendingAudioHolders.size() > 0 || pendingVideoHolders.size() > 0);
				else
					doSort = (pendingAudioHolders.size() > 0 && pendingVideoHolders.size() > 0);				
			}
		}
		
		if (flush)
			encryptTS(null);
	}
	
	/**
	 * Writes the held block and holds the new one. A null holder marks the held block as the
	 * chunk's last for the encryptor, which may then add final padding. Encrypted output can
	 * differ in length, so block, offset and length are all replaced. A null result leaves the
	 * original bytes.
	 */
	public void encryptTS(CupertinoTSHolder holder)
	{
		if (pendingVideoTS != null)
		{
			synchronized(encryptionLock)
			{
				if (videoEncryptor != null)
				{
					byte blockBytes[] = pendingVideoTS.getBlock();
					int offset = pendingVideoTS.getOffset();
					int len = pendingVideoTS.getLen();
					byte encryptedBytes[] = videoEncryptor.encryptChunk(blockBytes, offset, len, (holder == null));
					if (encryptedBytes != null)
					{
						pendingVideoTS.setBlock(encryptedBytes);
						pendingVideoTS.setOffset(0);
						pendingVideoTS.setLen(encryptedBytes.length);
					}
				}
			}
			
			addToChunkTS(pendingVideoTS);
			pendingVideoTS = null;
		}
		
		pendingVideoTS = holder;
	}
	
	/**
	 * Audio-only version of the same one-block delay, using audioEncryptor and addToChunkAudioTS.
	 */
	public void encryptAudioTS(CupertinoTSHolder holder){
		if (pendingAudioTS != null)
		{
			synchronized(encryptionLock)
			{
				if (audioEncryptor != null)
				{
					byte blockBytes[] = pendingAudioTS.getBlock();
					int offset = pendingAudioTS.getOffset();
					int len = pendingAudioTS.getLen();
					byte encryptedBytes[] = audioEncryptor.encryptChunk(blockBytes, offset, len, (holder == null));
					if (encryptedBytes != null)
					{
						pendingAudioTS.setBlock(encryptedBytes);
						pendingAudioTS.setOffset(0);
						pendingAudioTS.setLen(encryptedBytes.length);
					}
				}
			}
			addToChunkAudioTS(pendingAudioTS);
			pendingAudioTS = null;
		}
		
		pendingAudioTS = holder;
	}

	/**
	 * Converts one grouped packet into blocks: type 8 is audio, 9 is video, and 18 or 15 is data.
	 * For the main rendition the format follows chunkMediaType. For the audio-only rendition the
	 * format follows the codec: 2 gives MP3, 10 gives AAC, and any other codec gives no block.
	 * Null conversion results are dropped.
	 */
	public void addToChunk(CupertinoPacketHolder cupertinoPktHolder)
	{
        CupertinoTSHolder videoSrc = null;
        CupertinoTSHolder audioSrc = null;
		
        // main chunk dispatch
		if (cupertinoPktHolder.getType() == 8)
		{
			byte tsPacks[] = null;
			if (chunkMediaType == STREAMMODE_MP3)
				tsPacks = tsPacketizer.audioPacketsToMP3(cupertinoPktHolder.getHolders());
			else if (chunkMediaType == STREAMMODE_AAC)
				tsPacks = tsPacketizer.audioPacketsToAAC(cupertinoPktHolder.getHolders());
			else
				tsPacks = tsPacketizer.audioPacketsToTS(cupertinoPktHolder.getHolders());
			
			if (tsPacks != null)
			{
				videoSrc = new CupertinoTSHolder(8, cupertinoPktHolder.getCodec(), tsPacks, 0, tsPacks.length, cupertinoPktHolder.getTimecode(), cupertinoPktHolder.getTimecode90());
				videoSrc.setDataLen(cupertinoPktHolder.getDataLen());
			}
            // audio-only rendition dispatch
            if (audioOnly){
                tsPacks = null;
                if(cupertinoPktHolder.getCodec() == 2) {
                    tsPacks = tsPacketizer.audioPacketsToMP3(cupertinoPktHolder.getHolders());
                }
                else if ( cupertinoPktHolder.getCodec() == 10){
                    tsPacks = tsPacketizer.audioPacketsToAAC(cupertinoPktHolder.getHolders());                  
                }
                if (tsPacks != null){
                    audioSrc = new CupertinoTSHolder(8, cupertinoPktHolder.getCodec() , tsPacks, 0, tsPacks.length, cupertinoPktHolder.getTimecode(), cupertinoPktHolder.getTimecode90());
                    audioSrc.setDataLen(cupertinoPktHolder.getDataLen());
                }
            }
		}
		else if (cupertinoPktHolder.getType() == 9)
		{
			// Codec configuration only updates the packetizer and adds no block to the chunk.
			if (cupertinoPktHolder.isCodecConfig())
			{
				tsPacketizer.videoCodecConfigIngest(cupertinoPktHolder.getPacket());
			}
			else
			{
				byte tsPacks[] = tsPacketizer.videoPacketToTS(cupertinoPktHolder);
				if (tsPacks != null)
				{
					videoSrc = new CupertinoTSHolder(9, cupertinoPktHolder.getCodec(), tsPacks, 0, tsPacks.length, cupertinoPktHolder.getTimecode(), cupertinoPktHolder.getTimecode90());	
					videoSrc.setDataLen(cupertinoPktHolder.getDataLen());
					videoSrc.setKey(cupertinoPktHolder.isKey());
				}
			}
		}
		else if ((cupertinoPktHolder.getType() == 18 || cupertinoPktHolder.getType() == 15) && enableDataEvents)
		{
			ID3Frames id3Frames = null;
			// let the data handler fill the ID3 frames
			IHTTPStreamerCupertinoLivePacketizerDataHandler handler = dataHandler;
			if (handler != null)
			{
				id3Frames = new ID3Frames();
				handler.onFillChunkDataPacket(cupertinoPktHolder, cupertinoPktHolder.getPacket(), id3Frames);
				if (id3Frames.getSize() <= 0)
					id3Frames = null;
			}
			
			if (id3Frames != null)
			{
		        // main chunk dispatch
				byte tsPacks[] = null;
				if (chunkMediaType == STREAMMODE_MP3) 
				{	
					tsPacks = tsPacketizer.dataPacketsToMP3(id3Frames);
				} 
				else if (chunkMediaType == STREAMMODE_AAC) 
				{
					tsPacks = tsPacketizer.dataPacketsToAAC(id3Frames);
				} 
				else 
				{
					tsPacks = tsPacketizer.dataPacketsToTS(id3Frames, cupertinoPktHolder.getTimecode90());
				}					
				if (tsPacks != null)
				{
					videoSrc = new CupertinoTSHolder(18, cupertinoPktHolder.getCodec(), tsPacks, 0, tsPacks.length, cupertinoPktHolder.getTimecode(), cupertinoPktHolder.getTimecode90());
					videoSrc.setDataLen(cupertinoPktHolder.getDataLen());
				}
                // audio-only rendition dispatch
                if (audioOnly)
				{
                    tsPacks = null;
                    if(cupertinoPktHolder.getCodec() == 2) 
					{
                        tsPacks = tsPacketizer.dataPacketsToMP3(id3Frames);
                    } 
					else if ( cupertinoPktHolder.getCodec() == 10)
					{
                        tsPacks = tsPacketizer.dataPacketsToAAC(id3Frames);                  
                    }				
					if (tsPacks != null)
					{
                        audioSrc = new CupertinoTSHolder(18, cupertinoPktHolder.getCodec() , tsPacks, 0, tsPacks.length, cupertinoPktHolder.getTimecode(), cupertinoPktHolder.getTimecode90());
                        audioSrc.setDataLen(cupertinoPktHolder.getDataLen());
                    }
				}
			}
		}
		
		// The main and audio-only blocks go to separate sorters, so each rendition keeps its own
		// order and encryptor.
		if(videoSrc != null)
		{ 
		    sortTS(videoSrc, false);
		}
		if(audioSrc != null)
	    {
		    sortAudioTS(audioSrc, false);
	    }
	}
	
	/**
	 * Applies to the chunks being filled, so the codec change is recorded when they end. It is
	 * also logged as a repeater item so repeaters receive the same codec info.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		
		if (audioChunk != null)
			audioChunk.setCodecInfoAudio(codecInfoAudio);
		if (videoChunk != null)
			videoChunk.setCodecInfoAudio(codecInfoAudio);
		
		CupertinoRepeaterHolder nextItem = new CupertinoRepeaterHolder(repeaterSequence);
		nextItem.setRepeaterType(CupertinoRepeaterHolder.REPEATER_SETCODECINFOAUDIO);
		nextItem.setCodecInfoAudio(codecInfoAudio);
		repeaterSequence++;
		
		synchronized(chunkLock) 
		{
			repeaterItems.add(nextItem);
		}
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		
		if (audioChunk != null)
			audioChunk.setCodecInfoVideo(codecInfoVideo);
		if (videoChunk != null)
			videoChunk.setCodecInfoVideo(codecInfoVideo);
		
		CupertinoRepeaterHolder nextItem = new CupertinoRepeaterHolder(repeaterSequence);
		nextItem.setRepeaterType(CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
		nextItem.setCodecInfoVideo(codecInfoVideo); 
		repeaterSequence++;
		
		synchronized(chunkLock) 
		{
			repeaterItems.add(nextItem);
		}
	}
    
	/**
	 * Opens an audio-only chunk and logs a REPEATER_START_AUDIO item. On the first call with
	 * isIndexFile true, the key is rebuilt from the given repeater bytes if those bytes, the
	 * password and encInfo all exist. The flag is set even when that fails, so no later call tries
	 * again.
	 */
	public void startChunkAudioTS(int chunkIndex, boolean isIndexFile, int chunkMediaType, int chunkSubType, int chunkVariant, long timecode, String chunkEncUrl, byte[] chunkEncRepeaterBytes)
	{
		touch(System.currentTimeMillis());
		
		if (isIndexFile && !repeaterKeyDerived)
		{
			synchronized(encryptionLock)
			{
				// derive the encryption key from the repeater key
				if (chunkEncRepeaterBytes != null && repeaterKeyPassword != null && encInfo != null){
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(chunkEncRepeaterBytes, repeaterKeyPassword);
					if (encKeyBytes != null){
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(chunkEncRepeaterBytes);
					}
				}
			}
			repeaterKeyDerived = true;
		}
        audioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
        audioChunk.setStartTimecode(timecode);
		audioChunk.setCacheable(cacheable);
		audioChunk.setEncUrl(chunkEncUrl);
		audioChunk.setEncRepeaterBytes(chunkEncRepeaterBytes);
		audioChunk.setStreamMode(chunkMediaType);

		CupertinoRepeaterHolder nextItem = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, chunkMediaType, chunkSubType, chunkVariant, chunkEncUrl, timecode, chunkEncRepeaterBytes);

		nextItem.setRepeaterType(CupertinoRepeaterHolder.REPEATER_START_AUDIO);
		repeaterSequence++;

		synchronized(chunkLock) 
		{
			repeaterItems.add(nextItem);
		}
	}
    
	/**
	 * Main-rendition counterpart of startChunkAudioTS. The same first index-file key derivation
	 * applies, and the repeater item keeps the type its constructor gives it.
	 */
	public void startChunkTS(int chunkIndex, boolean isIndexFile, int chunkMediaType, int chunkSubType, int chunkVariant, long timecode, String chunkEncUrl, byte[] chunkEncRepeaterBytes)
	{
		touch(System.currentTimeMillis());
		
		if (isIndexFile && !repeaterKeyDerived)
		{
			synchronized(encryptionLock)
			{
				// derive the encryption key from the repeater key
				if (chunkEncRepeaterBytes != null && repeaterKeyPassword != null && encInfo != null)
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(chunkEncRepeaterBytes, repeaterKeyPassword);
					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(chunkEncRepeaterBytes);
					}
				}
			}
			
			repeaterKeyDerived = true;
		}
		
        videoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
        videoChunk.setStartTimecode(timecode);
		
		videoChunk.setCacheable(cacheable);
		videoChunk.setEncUrl(chunkEncUrl);
		videoChunk.setEncRepeaterBytes(chunkEncRepeaterBytes);
		videoChunk.setStreamMode(chunkMediaType);
		
		CupertinoRepeaterHolder nextItem = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, chunkMediaType, chunkSubType, chunkVariant, chunkEncUrl, timecode, chunkEncRepeaterBytes);
		
		repeaterSequence++;
		
		synchronized(chunkLock) 
		{
			repeaterItems.add(nextItem);
		}
	}
    
	/**
	 * Finishes the audio-only chunk in three separately guarded steps, so a failure in one still
	 * lets the chunk be stored and the playlist rebuilt. The steps are: log the end item, compute
	 * duration and codec change, and store, trim and rebuild. Duration is the series timecode
	 * minus the chunk start, for example 20000 - 10000 = 10000 ms.
	 */
	public void endChunkAudioTS(long seriesTimecode) {
		touch(System.currentTimeMillis());

		try {
			if (audioChunk != null) {
				CupertinoRepeaterHolder nextItem = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), seriesTimecode);
				nextItem.setRepeaterType(CupertinoRepeaterHolder.REPEATER_END_AUDIO);
				repeaterSequence++;
				
				synchronized(chunkLock) 
				{
					repeaterItems.add(nextItem);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(59 * 43, "")+ getContextStr() + Base64.insert("", 1129 / 212)+e.toString());
		}

		long currentDuration = 0l;

		try {
			do {
				if (audioChunk == null)
					break;

				currentDuration = seriesTimecode - audioChunk.getStartTimecode();

				boolean newCodecInfo = false;

				// Flagged only when both sides are known and differ, so the first chunk is never
				// flagged.
				if (lastAudioOnlyCodecInfo != null && audioChunk.getCodecInfoAudio() != null && !lastAudioOnlyCodecInfo.equals(audioChunk.getCodecInfoAudio()))
					newCodecInfo = true;

				lastAudioOnlyCodecInfo = audioChunk.getCodecInfoAudio();

				audioChunk.setNewCodecInfo(newCodecInfo);
				audioChunk.setDuration(currentDuration);
				if (maxChunkLogCount == 0 || audioChunk.getChunkIndex() <= maxChunkLogCount) {
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 45 * 9) + getContextStr() + Base64.insert("", 153 / 39) + audioChunk.getChunkIndex() + Base64.insert("", 227 / 69) + audioChunk.getAudioCount() + FileChunk.getChars(80 + 60, "") + currentDuration);
				}

				if (logOverhead) {
					// The result is truncated to hundredths before becoming a double. Example:
					// 1,100,000 bytes with frames against 1,000,000 of data gives 100,000 * 10000
					// / 1,000,000 = 1000, which is 10.0 percent.
					long byteCountWithFrames = 0;
					long byteCountWithoutFrames = audioChunk.getDataSize();
					List<LiveStreamingCupertinoBlock> blocks = audioChunk.getBlockList();
					for (LiveStreamingCupertinoBlock block : blocks) {
						byteCountWithFrames = byteCountWithFrames + block.getLen();
					}
					// calculate percentage with two decimal precision math
					double calcPercentageOverhead = ((double) ((byteCountWithFrames - byteCountWithoutFrames) * 10000L / byteCountWithoutFrames)) / 100;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(46 + 88, "") + getContextStr() + FileChunk.getChars(228 / 70, "") + audioChunk.getChunkIndex() + Base64.insert("", -6 - -5) + byteCountWithFrames + "" + byteCountWithoutFrames + FileChunk.getChars(642 / 141, "") + calcPercentageOverhead + "");
				}

			} while (false);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(53 - 29, "")+ getContextStr() + FileChunk.getChars(665 / 108, "")+e.toString());
		}

		try {
			// Falls back to the current index when no chunk was open, so trimming still runs.
			int chunkIndex = currentChunkIndex;

			synchronized(chunkLock) 
			{
				if (audioChunk != null) {
					// Stored under its own index while chunkLock is held, so readers see the map
					// and the playlist change together.
					audioBitrateCalc.addChunk(audioChunk.getSize(), currentDuration);
					audioChunks.put(audioChunk.getChunkIndex(), audioChunk);
					chunkIndex = audioChunk.getChunkIndex();
				}

				trimAudioChunks(chunkIndex);
				buildAudioPlaylist();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(82 + 4, "")+ getContextStr() + Base64.insert("", 429 / 99) + e.toString());
		}

		audioChunk = null;
	}
    
	/**
	 * Main-rendition counterpart of endChunkAudioTS. It also trims the repeater list, through
	 * trimVideoChunks, and counts completed chunks.
	 */
	public void endChunkTS(long seriesTimecode)
	{
		touch(System.currentTimeMillis());
		
		try
		{
			if (videoChunk != null) {
				CupertinoRepeaterHolder nextItem = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), seriesTimecode);
				repeaterSequence++;
				
				synchronized(chunkLock) 
				{
					repeaterItems.add(nextItem);
				}
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", 20 - -36)+ getContextStr() + FileChunk.getChars(-26 - -33, "")+e.toString());
		}
		
		long currentDuration = 0;
		
		try
		{
			do
			{
				if (videoChunk == null)
					break;
				
				currentDuration = seriesTimecode - videoChunk.getStartTimecode();
				
				boolean newCodecInfo = false;
				
				// A change in either audio or video codec info marks the chunk.
				if (lastAudioCodecInfo != null && videoChunk.getCodecInfoAudio() != null && !lastAudioCodecInfo.equals(videoChunk.getCodecInfoAudio()))
					newCodecInfo = true;
				if (lastVideoCodecInfo != null && videoChunk.getCodecInfoVideo() != null && !lastVideoCodecInfo.equals(videoChunk.getCodecInfoVideo()))
					newCodecInfo = true;
				
				lastAudioCodecInfo = videoChunk.getCodecInfoAudio();
				lastVideoCodecInfo = videoChunk.getCodecInfoVideo();
				
				videoChunk.setNewCodecInfo(newCodecInfo);
				videoChunk.setDuration(currentDuration);
				
				if (maxChunkLogCount == 0 || videoChunk.getChunkIndex() <= maxChunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 54 - 18)+getContextStr()+Base64.insert("", 23 * 5)+videoChunk.getChunkIndex()+FileChunk.getChars(21 - 7, "")+videoChunk.getAudioCount()+""+videoChunk.getVideoCount()+""+videoChunk.getVideoKeyCount()+Base64.insert("", 51 * 41)+currentDuration);

				if (logOverhead) {
					long byteCountWithFrames = 0;
					long byteCountWithoutFrames = videoChunk.getDataSize();
					List<LiveStreamingCupertinoBlock> blocks = videoChunk.getBlockList();
					for(LiveStreamingCupertinoBlock block : blocks) {
						byteCountWithFrames = byteCountWithFrames + block.getLen();		
					}
					// calculate percentage with two decimal precision math
					double calcPercentageOverhead = ((double)((byteCountWithFrames - byteCountWithoutFrames) * 10000 / byteCountWithoutFrames))/100;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(37 * 27, "")+getContextStr()+FileChunk.getChars(41 * 31, "")+videoChunk.getChunkIndex()+Base64.insert("", 1727 / 252)+byteCountWithFrames+""+byteCountWithoutFrames+FileChunk.getChars(55 * 37, "")+calcPercentageOverhead+"");
				}
				
			} while (false);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", 70 - 56)+getContextStr()+Base64.insert("", 53 + 100)+e.toString());
		}
		
		try
		{
			int chunkIndex = currentChunkIndex;
			
			synchronized(chunkLock) 
			{
				if (videoChunk != null)
				{
					videoBitrateCalc.addChunk(videoChunk.getSize(), currentDuration);
					
					// Replaces any earlier chunk with the same index.
					videoChunks.put(videoChunk.getChunkIndex(), videoChunk);
					chunkIndex = videoChunk.getChunkIndex();
				}
				
				trimVideoChunks(chunkIndex);
				
				buildVideoPlaylist();
				
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(41 * 13, "")+ getContextStr() + Base64.insert("", 16 - 60) + e.toString());
		}
		
		completedChunkCount++;
		
		videoChunk = null;
	}
    
	/**
	 * Logs a REPEATER_TS_AUDIO item for the block, then updates the audio-only chunk's counters by
	 * block type. It appends the bytes and adds the holder's data length, which the overhead log
	 * compares with the stored byte count.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder holder)
	{
		touch(System.currentTimeMillis());
		
		CupertinoRepeaterHolder nextItem = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), holder);
        nextItem.setRepeaterType(CupertinoRepeaterHolder.REPEATER_TS_AUDIO);
        
        repeaterSequence++;
        
        synchronized(chunkLock) 
        {
            repeaterItems.add(nextItem);
        }
        
        if (audioChunk != null)
        {
            byte blockBytes[] = holder.getBlock();

            switch(holder.getType())
            {
                case 8:
                    audioChunk.incAudioCount();
                    break;
                case 9:
                    audioChunk.incVideoCount();
                    if (holder.isKey())
                        audioChunk.incVideoKeyCount();
                    break;
            }
                
            audioChunk.addBlock(blockBytes, holder.getOffset(), holder.getLen());
            audioChunk.incDataSize(holder.getDataLen());                        
        }
    }
    
	/**
	 * Logs a repeater item for the block, counts audio, video and key blocks, appends the bytes to
	 * the main chunk and adds the holder's data length to its data size.
	 */
	public void addToChunkTS(CupertinoTSHolder holder)
	{
		touch(System.currentTimeMillis());
		
		CupertinoRepeaterHolder nextItem = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), holder);
		repeaterSequence++;
		
		synchronized(chunkLock) 
		{
			repeaterItems.add(nextItem);
		}
		
		if (videoChunk != null)
		{
			byte blockBytes[] = holder.getBlock();

			switch(holder.getType())
			{
				case 8:
					videoChunk.incAudioCount();
					break;
				case 9:
					videoChunk.incVideoCount();
					if (holder.isKey())
						videoChunk.incVideoKeyCount();
					break;
			}
			
			videoChunk.addBlock(blockBytes, holder.getOffset(), holder.getLen());
			videoChunk.incDataSize(holder.getDataLen());
			
		}
	}
	
	/**
	 * Returns the sequence of the newest repeater item, or -1 when the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;

		synchronized(chunkLock)
		{
			int count = repeaterItems.size();
			if (count > 0)
			{
				CupertinoRepeaterHolder holder = repeaterItems.get(count-1);
				lastSequence = holder.getSequence();
			}
		}
		
		return lastSequence;
	}

	/**
	 * Appends items without clearing the list. A negative sequence copies everything. Otherwise
	 * copying starts at the requested sequence, found by offset because sequences are consecutive:
	 * first 100 and requested 105 gives index 5. A sequence already trimmed or past the newest
	 * item adds nothing.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> items, long sequence)
	{
		synchronized(chunkLock) 
		{
			if (sequence < 0)
			{
				items.addAll(repeaterItems);
			}
			else
			{
				int count = repeaterItems.size();
				if (count > 0)
				{
					long startSequence = repeaterItems.get(0).getSequence();
					int index = (int) (sequence - startSequence);
					
					if (index >= 0)
					{
						for(int i = index; i < count; i++)
						{
							items.add(repeaterItems.get(i));
						}
					}
				}
			}
		}		
	}

	/**
	 * Removes the lowest indexes until at most maxChunkCount chunks remain.
	 */
	private final void trimAudioChunks(int chunkIndex)
	{
		while (audioChunks.size() > maxChunkCount) 
		{
			Integer firstKey = audioChunks.firstKey();
			audioChunks.remove(firstKey);
		}
	}
	
	/**
	 * Trims stored chunks as trimAudioChunks does, then drops repeater items from the front whose
	 * chunk id is below chunkIndex minus repeaterChunkCount. For example, index 12 with count 3
	 * removes ids below 9. It stops at the first item it keeps.
	 */
	private final void trimVideoChunks(int chunkIndex)
	{
		while (videoChunks.size() > maxChunkCount)
		{
			Integer firstKey = videoChunks.firstKey();
			videoChunks.remove(firstKey);
		}
		
		int repeaterCount = repeaterItems.size();
		
		while (repeaterCount > 0)
		{
			CupertinoRepeaterHolder repeaterItem = repeaterItems.get(0);
			int repeaterChunkId = repeaterItem.getChunkId();
			
			if (repeaterChunkId < (chunkIndex - repeaterChunkCount))
			{
				repeaterItems.remove(0);
				repeaterCount--;
			}
			else
			{
				break;
			}
		}
	}
    
	/**
	 * Parses the chunk index from the name and looks it up. It returns null for a negative index,
	 * a chunk already trimmed, or a name that throws while parsing, which is logged.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String chunkUri)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkUri);
			if (chunkIndex >= 0)
			{
				synchronized(chunkLock) 
				{
					chunk = videoChunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(24 - 27, "")+e.toString());
		}
		
		return chunk;
	}
    
	/**
	 * Same lookup in the audio-only map.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String chunkUri)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		try
		{
			int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkUri);
			if (chunkIndex >= 0)
			{
				synchronized(chunkLock) 
				{
					chunk = audioChunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", 105 + 83)+e.toString());
		}
		
		return chunk;
	}
    
	public Object getPlaylistLock()
	{
		return playlistLock;
	}
	
	/**
	 * Each getter copies the reference under playlistLock, so it sees a complete published value.
	 */
	public String getPlaylistStr()
	{
		String playlist = null;
		synchronized(playlistLock) 
		{
			playlist = playlistStr;
		}
		return playlist;
	}
	
	public String getCodecsStr()
	{
		String codecs = null;
		synchronized(playlistLock) 
		{
			codecs = codecsStr;
		}
		return codecs;
	}
	
	public String getResolutionStr()
	{
		String resolution = null;
		synchronized(playlistLock) 
		{
			resolution = resolutionStr;
		}
		return resolution;
	}
	
	public String getPlaylistAudioStr() {
		String playlist = null;
		synchronized(playlistLock) {
			playlist = playlistAudioStr;
		}
		return playlist;
	}
    
	public String getCodecsAudioStr()
	{
		String codecs = null;
		synchronized(playlistLock) 
		{
			codecs = codecsAudioStr;
		}
		return codecs;
	}
	
	/**
	 * Compares the main playlist text with a fixed string under playlistLock.
	 */
	public boolean isEmptyPlaylist()
	{
		boolean empty = false;
		synchronized(playlistLock) 
		{
			empty = playlistStr.equals(Base64.insert("", 437 / 135));
		}
		return empty;
	}

	public boolean isEmptyAudioPlaylist()
	{
		boolean empty = false;
		synchronized(playlistLock)
		{
			empty = playlistAudioStr.equals(FileChunk.getChars(202 / 61, ""));
		}
		return empty;
	}
	
	/**
	 * Rebuilds the audio-only playlist and must be called with chunkLock held. It lists the newest
	 * playlistChunkCount chunks; for example, 10 stored with a count of 3 lists offsets 7 to 9.
	 * Chunks are looked up as the first stored index plus an offset, since stored indexes run
	 * consecutively. The text built so far is published even when an exception is caught.
	 */
	private final void buildAudioPlaylist()
	{
		StringBuffer sb = new StringBuffer();
		String audioCodecsStr = null;
		
		sb.append(Base64.insert("", -50 - -63));
		
		try
		{
			int phsz = audioChunks.size();
			if (phsz > 0)
			{
				int playstart = phsz-playlistChunkCount;
				if (playstart < 0)
					playstart = 0;
				
				int extXVersion = HTTPStreamerApplicationContextCupertinoStreamer.EXTXVERSIONDEFAULT;
				if (httpStreamerContext != null && httpStreamerContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getExtXVersion();
				}
	            
				sb.setLength(0);
				
				// The sequence number written into the header is the index of the first listed
				// chunk, not the first stored one.
				int sequenceIndex = audioChunks.get(audioChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk audioChunk = audioChunks.get(new Integer(sequenceIndex+playstart));                  

				sb.append(FileChunk.getChars(-58 - 1, ""));
				
				// The version line is written only for a positive version, taken from the streamer
				// context when it is the matching type.
				if (extXVersion > 0)
					sb.append(FileChunk.getChars(32 + 29, "").replace("", extXVersion+"")+"\n");

				// reset the tracked maximum duration when unset or above five times the target
				if(maxAudioDuration < 0 || maxAudioDuration > 5*chunkDurationTarget) {
					// The value only grows after this point. For example, target 10000 with listed
					// chunks of 9800 and 10400 gives 10400, and it falls back to the target only
					// once it exceeds 50000.
					maxAudioDuration = chunkDurationTarget;
				}
				for (int index=playstart; index<phsz; index++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(sequenceIndex+index));
					if (chunk.getDuration() > maxAudioDuration) {
						maxAudioDuration = chunk.getDuration();
					}
				}
				sb.append(FileChunk.getChars(1052 / 174, "")+(cacheable ? Base64.insert("", 27 * 47) : FileChunk.getChars(69 - 50, ""))+"\n");
				sb.append(Base64.insert("", -29 - -40)+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(maxAudioDuration)+"\n");
				sb.append(FileChunk.getChars(972 / 140, "")+audioChunk.getChunkIndex()+"\n");
				
				String prevEncUrl = "";
	            
				for (int index=playstart; index<phsz; index++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(sequenceIndex+index));
					
					if (audioCodecsStr == null)
						audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());

					String encUrl = chunk.getEncUrl();
					// A key line is written only when a chunk's key URL differs from the previous
					// listed one, ignoring case. A run of chunks under one key shares a single
					// line.
					if (encUrl != null && encUrl.length() > 0 && !prevEncUrl.equalsIgnoreCase(encUrl))
					{
						prevEncUrl = encUrl;
						
						String xExtXKey = FileChunk.getChars(-44 + 48, "");
						
						xExtXKey = xExtXKey.replace("", Base64.insert("", -4 - 27));
						
						String urlSep = "";
						if (encUrl.indexOf("") >= 0)
							urlSep = "";

						xExtXKey = xExtXKey.replace(Base64.insert("", 37 * 3), encUrl+urlSep+FileChunk.getChars(4 + 10, ""));
	                	
						sb.append(xExtXKey+"\n");
					}	                	

					// The template's placeholders are filled with mediaName, the chunk index and
					// the extension for the chunk's stream mode.
					String chunkName = Base64.insert("", 107 - 51);
					if (chunkPathsEnabled)
						chunkName = Base64.insert("", 27 * 15);
					
					sb.append(FileChunk.getChars(35 * 57, "")+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration())+""+titleStr+"\n");
					sb.append(chunkName.replace(Base64.insert("", 720 / 210),
                            "".replace(Base64.insert("", -42 - 61), mediaName)
                            .replace(Base64.insert("", 25 * 55), chunk.getChunkIndex()+""))
                            .replace(Base64.insert("", 39 - 26), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()))+"\n");
				}
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", 39 * 55)+e.toString());
			e.printStackTrace(); 
		}
		
		// Codecs and playlist are published together so readers never pair one build's text with
		// another build's codecs.
		synchronized(playlistLock) 
		{
			codecsAudioStr = audioCodecsStr;
			
			playlistAudioStr = sb.toString();
		}
	}
    
	/**
	 * Rebuilds the main playlist under chunkLock, with the same window, sequence, duration and
	 * key-line rules as buildAudioPlaylist. It also collects video codecs and resolution from the
	 * first listed chunk that yields them. resetStream calls it with no chunks stored, which
	 * publishes a playlist with no entries.
	 */
	private final void buildVideoPlaylist() 
	{	
		StringBuffer sb = new StringBuffer();
		String videoCodecsStr = null;
		String audioCodecsStr = null;
		String resStr = null;
		
		sb.append(FileChunk.getChars(-16 - 33, ""));
		
		try
		{
			int phsz = videoChunks.size();
			if (phsz > 0)
			{
				int playstart = phsz-playlistChunkCount;
				if (playstart < 0)
					playstart = 0;
				
				int extXVersion = HTTPStreamerApplicationContextCupertinoStreamer.EXTXVERSIONDEFAULT;
				if (httpStreamerContext != null && httpStreamerContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getExtXVersion();
				}
				
				sb.setLength(0);
			
				int sequenceIndex = videoChunks.get(videoChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk videoChunk = videoChunks.get(new Integer(sequenceIndex+playstart));
				
				sb.append(FileChunk.getChars(-15 - 13, ""));
				
				if (extXVersion > 0)
					sb.append(FileChunk.getChars(920 / 191, "").replace("", extXVersion+"")+"\n");

				// reset the tracked maximum duration when unset or above five times the target
				if(maxVideoDuration<0 || maxVideoDuration > 5*chunkDurationTarget) {
					maxVideoDuration = chunkDurationTarget;
				}

				for (int index=playstart; index<phsz; index++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(sequenceIndex+index));
					if (chunk.getDuration() > maxVideoDuration) {
						maxVideoDuration = chunk.getDuration();
					}
				}
				sb.append(Base64.insert("", 27 - 12)+(cacheable ? Base64.insert("", 1117 / 196) : Base64.insert("", 41 - 50))+"\n");
				sb.append(FileChunk.getChars(47 * 33, "")+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(maxVideoDuration)+"\n");
				sb.append(FileChunk.getChars(59 + 75, "")+videoChunk.getChunkIndex()+"\n");
				
				String prevEncUrl = "";
				
				for (int index=playstart; index<phsz; index++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(sequenceIndex+index));
					
					if (audioCodecsStr == null)
						audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					if (videoCodecsStr == null)
						videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), forceH264Baseline);
					if (resStr == null)
						resStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());
	            	
					String encUrl = chunk.getEncUrl();
					if (encUrl != null && encUrl.length() > 0 && !prevEncUrl.equalsIgnoreCase(encUrl))
					{
						prevEncUrl = encUrl;
						
						String xExtXKey = FileChunk.getChars(890 / 194, "");
						
						xExtXKey = xExtXKey.replace("", FileChunk.getChars(6 + 101, ""));
						
						String urlSep = "";
						if (encUrl.indexOf("") >= 0)
							urlSep = "";

						xExtXKey = xExtXKey.replace(Base64.insert("", 13 + 56), encUrl+urlSep+FileChunk.getChars(23 + 70, ""));
	                	
						sb.append(xExtXKey+"\n");
					}
	                
					String chunkName = FileChunk.getChars(13 * 33, "");
					if (chunkPathsEnabled)
						chunkName = FileChunk.getChars(3 * 9, "");
					
					// A chunk flagged with a codec change gets an extra marker line before its
					// entry.
					if(chunk.isNewCodecInfo()) {
						sb.append(Base64.insert("", 47 - -31));
					}
					sb.append(Base64.insert("", 37 * 61)+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration())+""+titleStr+"\n");
					sb.append(chunkName.replace(FileChunk.getChars(278 / 45, ""),
                			   "".replace(FileChunk.getChars(7 * 21, ""), mediaName)
                			   .replace(FileChunk.getChars(37 * 35, ""), chunk.getChunkIndex()+""))
                			   .replace(FileChunk.getChars(-60 - 9, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()))+"\n");
				}
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", 43 * 21)+e.toString());
			e.printStackTrace();
		}
		
		synchronized(playlistLock) 
		{
			// Both codec strings are joined with a fixed separator. With only one present, it is
			// used alone, and with none, codecsStr becomes null.
			if (videoCodecsStr != null && audioCodecsStr != null)
			{
				codecsStr = videoCodecsStr + FileChunk.getChars(59 - 25, "")+audioCodecsStr;
			}
			else if (videoCodecsStr != null)
			{
				codecsStr = videoCodecsStr;
			}
			else if (audioCodecsStr != null)
			{
				codecsStr = audioCodecsStr;
			}
			else
			{
				codecsStr = null;
			}
            
			resolutionStr = resStr;
            
			playlistStr = sb.toString();
		}
	}

	/**
	 * Appended after each chunk's duration in every playlist entry built from now on.
	 */
	public String getTitleStr() {
		return titleStr;
	}

	public void setTitleStr(String title) {
		this.titleStr = title;
	}
	
	public boolean isAudioOnlyRendition()
	{
		return audioOnly;
	}

	/**
	 * Window bitrate of the main rendition plus the ID3 header and footer bytes spread over the
	 * target duration. For example, a 500-byte header with a 10000 ms target adds 500 * 8 * 1000 /
	 * 10000 = 400 bits per second. Before any chunk finishes, the calculator's -1 is still
	 * returned with the ID3 share added.
	 */
	public long getCalculatedBitrate()
	{
		long bitrate = 0;
		
		synchronized(chunkLock) 
		{
			bitrate = videoBitrateCalc.getBitrate();
			if (chunkDurationTarget > 0)
			{
				bitrate = bitrate + ((id3FramesHeader.getSize() * 8l * 1000l) / (long)chunkDurationTarget);
				bitrate = bitrate + ((id3FramesFooter.getSize() * 8l * 1000l) / (long)chunkDurationTarget);
			}
		}
		
		return bitrate;
	}
	
	/**
	 * Same sum for the audio-only rendition, using its own calculator and ID3 frames.
	 */
	public long getCalculatedAudioBitrate()
	{
		long bitrate = 0;
		
		synchronized(chunkLock) 
		{
			bitrate = audioBitrateCalc.getBitrate();
			if (chunkDurationTarget > 0)
			{
				bitrate = bitrate + ((id3FramesHeaderAudio.getSize() * 8l * 1000l) / (long)chunkDurationTarget);
				bitrate = bitrate + ((id3FramesFooterAudio.getSize() * 8l * 1000l) / (long)chunkDurationTarget);
			}
		}
		
		return bitrate;
	}
	
	/**
	 * Bitrate over the last three finished chunks, kept in ring buffers of sizes and durations
	 * with running totals.
	 */
	class BitrateCalculator
	{
		long bitrate = -1;
		int windowIndex = 0;
		long windowBytes = 0;
		long windowDuration = 0;
		int sizeWindow[] = null;
		long durationWindow[] = null;
		
		public BitrateCalculator()
		{
			bitrate = -1;
			windowIndex = 0;
			windowBytes = 0;
			windowDuration = 0;			
			sizeWindow = new int[3];
			durationWindow = new long[sizeWindow.length];
		}
		
		/**
		 * Once three chunks have been added, the slot about to be overwritten holds the oldest
		 * entry, so its values are subtracted from the totals first. Example: three chunks of
		 * 1,250,000 bytes and 10000 ms give 3,750,000 * 8 * 1000 / 30000 = 1,000,000 bits per
		 * second. A zero total duration reports 1.
		 */
		public void addChunk(int size, long duration)
		{
			if (windowIndex >= sizeWindow.length)
			{
				windowBytes = windowBytes - sizeWindow[windowIndex % sizeWindow.length];
				windowDuration = windowDuration - durationWindow[windowIndex % durationWindow.length];
			}
			
			windowBytes = windowBytes + size;
			windowDuration = windowDuration + duration;
			
			sizeWindow[windowIndex % sizeWindow.length] = size;
			durationWindow[windowIndex % durationWindow.length] = duration;
			
			if (windowDuration > 0)
				bitrate = ((windowBytes * 8l * 1000l) / windowDuration); 
			else
				bitrate = 1l;
			
			windowIndex++;
		}
		

		public long getBitrate()
		{
			return bitrate;
		}
	}

	class FlushResults
	{
		
	}
	
	/**
	 * Return the live frame sets. Frames added by callers are written at every following chunk
	 * start or end and counted in the bitrates.
	 */
	public ID3Frames getID3FramesHeader() {
		return id3FramesHeader;
	}

	public ID3Frames getID3FramesFooter() {
		return id3FramesFooter;
	}

	public ID3Frames getID3FramesHeaderAudio() {
		return id3FramesHeaderAudio;
	}

	public ID3Frames getID3FramesFooterAudio() {
		return id3FramesFooterAudio;
	}

	/**
	 * A new writer reaches the packet handler only when configurePacketHandler next runs, in init
	 * or internalResetStream.
	 */
	public ICupertinoChunkWriter getChunkWriter() {
		return chunkWriter;
	}

	public void setChunkWriter(ICupertinoChunkWriter chunkWriter) {
		this.chunkWriter = chunkWriter;
	}

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler() {
		return dataHandler;
	}

	/**
	 * addToChunk reads the field once per data packet, so a change affects only the packets that
	 * follow.
	 */
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler) {
		this.dataHandler = dataHandler;
	}

	public boolean isEnableDataEvents() {
		return enableDataEvents;
	}

	/**
	 * Changes this class's checks at once, but the packetizer and packet handler keep the value
	 * they received in init or at the last reset.
	 */
	public void setEnableDataEvents(boolean enableDataEvents) {
		this.enableDataEvents = enableDataEvents;
	}



}
