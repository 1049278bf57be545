/*
 * Builds live streaming chunks, playlists and bootstrap data from incoming media packets, and
 * keeps a repeater list of everything written. Packets go to a packet handler that is set up with
 * chunk timing and sorting settings and registered with this object as its chunk writer. The
 * writer methods startChunk, addToChunk and endChunk build each chunk: audio and video holders are
 * interleaved by timecode in sortTS, held back one step in encryptTS, then appended to the open
 * chunk and to the repeater list. At each chunk end the chunk enters a sorted map that is trimmed
 * to a fixed size, and the playlist strings and both bootstrap arrays are rebuilt. The
 * finished-chunk map, the repeater list, the playlists and the bootstrap data are guarded by one
 * lock that readers on other threads share; the per-chunk working state is used outside that lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	
	/**
	 * Most finished chunks kept in the map. trimChunks drops the lowest indexes once the count
	 * goes above this.
	 */
	private int maxChunks = 10;
	/**
	 * isPlaylistReady reports true once the map holds at least this many chunks.
	 */
	private int minReadyChunks = 1;
	/**
	 * Chunks whose index is at or below this value are logged when they end; 0 logs every chunk.
	 */
	private int logChunkLimit = 10;
	/**
	 * Number of newest chunks listed in the start bootstrap. The full bootstrap lists one more.
	 */
	private int abstChunkCount = 4;
	/**
	 * Repeater entries whose chunk id is lower than the latest chunk index minus this value are
	 * dropped from the front of the list.
	 */
	private int repeaterWindow = 4;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean debugLogging = false;
	private boolean debugAacTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPts = true;
	private int packetSortTime = 0;
	/**
	 * When set, the key comes from the HTTP streamer context and the key URL is built from this
	 * prefix. When null, the encryption info comes from the utility lookup instead.
	 */
	private String encKeyPrefix = null;
	/**
	 * Used in init to turn the encryption key into repeater bytes, and in startChunkTS to turn
	 * repeater bytes back into a key.
	 */
	private String repeaterKey = null;
	private boolean enabled = true;
	private boolean logOverhead = false;
	private String title = null;
	/**
	 * Copied onto every chunk that startChunkTS creates.
	 */
	private boolean cacheable = false;
	
	/**
	 * Guards chunks, repeaterHolders, the playlist strings, both bootstrap arrays and the
	 * bootstrap version. getLock exposes it so the static multi-bitrate builder can read another
	 * packetizer's chunk map.
	 */
	private Object lock = new Object();
	/**
	 * Keyed by chunk index, so firstKey is the oldest chunk and lastKey the newest. The indexes
	 * are contiguous because chunkCounter only grows by one and trimming only removes the lowest
	 * keys. buildAbst depends on this.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented at the start of startChunk before it is used, so the first chunk has index 1.
	 * resetStream does not reset it.
	 */
	private int chunkCounter = 0;
	
	private String playlistStr = "";
	private String playlistFragmentStr = "";
	
	/**
	 * Both bootstrap objects are replaced together in updateManifests. Until the first chunk ends
	 * they hold null data. With useFullAbst set, getABSTStartData serves the full one.
	 */
	private ABSTData abstFull = new ABSTData();
	private ABSTData abstStart = new ABSTData();
	private boolean useFullAbst = true;
	private int abstBootstrapVersion = -1;
	
	private SanJoseEncInfo encInfo = null;
	/**
	 * Makes startChunkTS attempt key derivation from repeater bytes at most once. It is set even
	 * when the attempt fails or lacks inputs.
	 */
	private boolean encKeyDerived = false;
	
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	/**
	 * Each repeater holder takes the current value, and the counter then advances only when the
	 * holder is added. Trimming only removes from the front. So the sequences in the list stay
	 * consecutive, and getRepeaterItemsSanJose relies on that to find an entry by subtraction.
	 */
	private long repeaterSequence = 0;
	private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();
	
	/**
	 * Stream mode and track ids from the latest startChunk. An id of -1 makes sortTS skip
	 * interleaving.
	 */
	private int streamMode = -1;
	
	private int audioStreamId = -1;
	private int videoStreamId = -1;
	
	/**
	 * The chunk being filled. It is null between endChunkTS and the next startChunkTS.
	 */
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * The holder that encryptTS keeps back one step, so the encryptor can be told which block is
	 * the last of a chunk.
	 */
	private SanJoseTSHolder pendingTsHolder = null;
	
	private SanJoseEncryptor _encryptor = null;
	
	/**
	 * Timecode-ordered FIFOs for audio (type 8) and video (type 9) holders. They wait here until
	 * sortTS can decide which goes out first.
	 */
	private List<SanJoseTSHolder> _audioHolders = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> _videoHolders = new ArrayList<SanJoseTSHolder>();
	
	class FlushResults
	{
	}
	
	
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	private String streamName = null;
	
	/**
	 * Incremented on every manifest rebuild and written into both bootstrap boxes as their
	 * version.
	 */
	private int abstVersion = 0;
	
	/**
	 * Largest repeater list size seen so far.
	 */
	private int maxRepeaterSize = 0;
	
	/**
	 * Computed once, from the oldest chunk, the first time that chunk has positive data size and
	 * duration. Until then the playlists fall back to a fixed bandwidth.
	 */
	private int bitrate = 0;

	/**
	 * Reads the settings, configures the packet handler, logs the chunk timing, and sets up
	 * encryption info. Each setting is read twice, and the second read uses the first result as
	 * its default, so the later key wins when both are present. For enabled, the application
	 * properties are read last and so override the packetizer ones. The title falls back to the
	 * stream name when no title property exists.
	 */
	@Override
	public void init(String streamName, String packetizer, IApplicationInstance appInstance, LiveStreamPacketizerItem context)
	{
		super.init(streamName, packetizer, appInstance, context);
		
		WMSProperties props = this.getProperties();
		WMSProperties appProps = appInstance.getProperties();

		this.streamName = streamName;
		title = props.getPropertyStr(FileChunk.getChars(23 + 108, ""), title);
		if (title == null)
			title = streamName;
		
    	enabled = props.getPropertyBoolean(FileChunk.getChars(21 * 63, ""), enabled);
    	enabled = props.getPropertyBoolean(FileChunk.getChars(33 - 32, ""), enabled);
    	enabled = appProps.getPropertyBoolean(FileChunk.getChars(24 - -55, ""), enabled);
    	enabled = appProps.getPropertyBoolean(Base64.insert("", 73 - 67), enabled);
    	
		useFullAbst = appProps.getPropertyBoolean(Base64.insert("", 117 - 1), useFullAbst);
    	
		
		//Chunk
		maxChunks = props.getPropertyInt(Base64.insert("", 594 / 162), maxChunks);
		maxChunks = props.getPropertyInt(FileChunk.getChars(47 + 125, ""), maxChunks);
		
		minReadyChunks = props.getPropertyInt(Base64.insert("", 61 + 21), minReadyChunks);
		minReadyChunks = props.getPropertyInt(Base64.insert("", 549 / 172), minReadyChunks);

		logChunkLimit = props.getPropertyInt(FileChunk.getChars(3 + 57, ""), logChunkLimit);
		logChunkLimit = props.getPropertyInt(Base64.insert("", 60 + 59), logChunkLimit);
		
		abstChunkCount = props.getPropertyInt(Base64.insert("", 21 * 21), abstChunkCount);
		abstChunkCount = props.getPropertyInt(FileChunk.getChars(1013 / 195, ""), abstChunkCount);
		
		repeaterWindow = props.getPropertyInt(Base64.insert("", -19 - -34), repeaterWindow);
		repeaterWindow = props.getPropertyInt(Base64.insert("", 55 * 31), repeaterWindow);
				
		chunkDurationTarget = props.getPropertyInt(FileChunk.getChars(-9 - -2, ""), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(Base64.insert("", 19 * 39), chunkDurationTarget);
		
		chunkDurationTolerance = props.getPropertyInt(FileChunk.getChars(23 * 47, ""), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(Base64.insert("", 13 * 43), chunkDurationTolerance);
		
		waitForCodecTime = props.getPropertyInt(Base64.insert("", -19 - -34), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(FileChunk.getChars(42 - -32, ""), waitForCodecTime);
		
		maxSaveHolderSize = props.getPropertyInt(FileChunk.getChars(858 / 187, ""), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(FileChunk.getChars(33 * 59, ""), maxSaveHolderSize);
		
		maxChunkKeyCount = props.getPropertyInt(FileChunk.getChars(9 * 17, ""), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(Base64.insert("", 40 + 119), maxChunkKeyCount);
		
		chunkBreakOnPts = props.getPropertyBoolean(FileChunk.getChars(81 + 95, ""), chunkBreakOnPts);
		chunkBreakOnPts = props.getPropertyBoolean(Base64.insert("", 362 / 97), chunkBreakOnPts);
		
		packetSortTime = props.getPropertyInt(Base64.insert("", -22 - 27), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.insert("", 17 * 3), packetSortTime);
		
		debugLogging = props.getPropertyBoolean(Base64.insert("", 13 * 47), debugLogging);
		debugLogging = props.getPropertyBoolean(Base64.insert("", 5 + 108), debugLogging);

		debugAacTimecodes = props.getPropertyBoolean(Base64.insert("", 93 + 56), debugAacTimecodes);
		debugAacTimecodes = props.getPropertyBoolean(Base64.insert("", 12 + 61), debugAacTimecodes);
		
	   	logOverhead = props.getPropertyBoolean(Base64.insert("", 3 * 11), logOverhead);
    
	   	cacheable = props.getPropertyBoolean(FileChunk.getChars(-44 - 59, ""), cacheable);
	   	cacheable = props.getPropertyBoolean(FileChunk.getChars(59 - 7, ""), cacheable);
		
		// Encryption
		encKeyPrefix = props.getPropertyStr(Base64.insert("", 19 * 15), encKeyPrefix);
    	encKeyPrefix = appProps.getPropertyStr(FileChunk.getChars(33 * 51, ""), encKeyPrefix);
	
    	repeaterKey = props.getPropertyStr(Base64.insert("", -20 - -27), repeaterKey);
    	repeaterKey = appProps.getPropertyStr(FileChunk.getChars(-25 - -31, ""), repeaterKey);
		
    	//
    	// Packet handler
    	//
    	
    	configurePacketHandler();

    	
    	//
    	// Logging
    	//
    	
    	String contextStr = getContextStr();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.getChars(636 / 108, "") + contextStr + Base64.insert("", 105 + 122) + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", -11 - 25) + contextStr + Base64.insert("", 41 * 61) + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.getChars(603 / 162, "") + contextStr + FileChunk.getChars(35 * 13, "") + abstChunkCount);

		if (debugLogging)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.getChars(39 * 57, "") + contextStr + Base64.insert("", 20 - -19));
		
		//
		// Encryption
		//
		
    	if (encKeyPrefix != null)
    	{
    		// If the context returns no key, no encryption info is created and encInfo stays null
    		// for this stream.
    		byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
    		if (encKey != null)
    		{
				// The application modules are told about the new key before the key URL is built
				// from the prefix, application name, instance name and stream name.
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKey);
    			
    	    	String keyPrefix = encKeyPrefix;
		    	if (!keyPrefix.endsWith(""))
		    		keyPrefix +=  "";

    			String encKeyUrl = keyPrefix + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + FileChunk.getChars(52 + 85, "");
		    	
    			// The hex string of the key is stored next to the raw bytes. Later log lines print
    			// part of that hex form.
    			encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKey), encKey, encKeyUrl);
    			encInfo.setInternal(true);
    		}
    	}
    	else
    	{
    		// Without a prefix, the encryption info comes from the utility lookup, which can leave
    		// encInfo null.
    		encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
    	}
		
    	if (encInfo != null)
    	{
	    	byte[] encRepeaterBytes = null;
	    	// Repeater bytes are attached only when a repeater key is configured and the
	    	// conversion returns a value.
	    	if (repeaterKey != null)
	    	{
	    		// init repeater key
	    		encRepeaterBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKey);
	    	}
	    	
	    	if (encRepeaterBytes != null)
	    	{
	    		encInfo.setEncRepeaterBytes(encRepeaterBytes);
	    	}

    		if (encInfo.getEncKey() != null)
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.getChars(73 + 86, "") + contextStr + Base64.insert("", 21 - -3) + encInfo.getEncKey().substring(28));
	    	if (encInfo.getEncUrl() != null)
	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.getChars(61 * 13, "") + contextStr + FileChunk.getChars(21 * 17, "") + encInfo.getEncUrl());
    	}
	}
    
	/**
	 * Pushes the timing, sorting and holder limits into the current packet handler and registers
	 * this object as its chunk writer. It runs from init and again after internalResetStream,
	 * because that method swaps in a new handler that has none of these settings.
	 */
	private final void configurePacketHandler()
	{
    	packetHandler.setWaitForCodecTime(waitForCodecTime);
    	packetHandler.setChunkDurationTarget(chunkDurationTarget);
      	packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
    	packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAacTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
	}
    
    
    /**
     * Returns null when the stream has no encryption info.
     */
    public byte[] getEncryptionKeyBytes()
    {
    	return encInfo == null ? null : encInfo.getEncKeyBytes();
    }
    
    public String getEncryptionURL()
    {
    	return encInfo == null ? null : encInfo.getEncUrl();
    }
    
    public SanJoseEncInfo getEncryptionInfo()
    {
    	return encInfo;
    }
    
    
    public void internalStartStream(IMediaStream stream)
    {
    	packetHandler.startStream(stream);
    }

    /**
     * Replaces the packet handler with a new one before resetStream, so no state from the old
     * handler carries over to the restarted stream.
     */
    public void internalResetStream(IMediaStream stream)
    {
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.getChars(-61 - 36, "") + stream.getContextStr() + "");

    	packetHandler = new SanJosePacketHandler();
    	configurePacketHandler();
    	
    	resetStream();
    }
    
    
    /**
     * Discards the chunk being built, the pending holder, the FIFOs and the encryptor, and empties
     * the finished-chunk map. updateManifests does nothing on an empty map, so the playlist
     * strings and bootstrap data from before the reset stay in place. A marker holder is then
     * appended to the repeater list, unless the last entry already has the same type, so
     * back-to-back resets add only one entry.
     */
    public void resetStream()
    {
    	currentChunk = null;
    	pendingTsHolder = null;
    	_audioHolders.clear();
    	_videoHolders.clear();
    	
    	if (_encryptor != null)
    		_encryptor.close();
    	_encryptor = null;
    	
    	synchronized(lock)
    	{
    		chunks.clear();
    		
    		updateManifests();
    	}
    	
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
    	
    	synchronized(lock)
    	{
    		boolean added = true;
    		int size = repeaterHolders.size();
    		if (size>0)
    		{
    			SanJoseRepeaterHolder lastRepeaterHolder = repeaterHolders.get(size-1);
    			// When the marker is skipped, repeaterSequence is not advanced, so the sequence
    			// numbers in the list stay consecutive.
    			if (lastRepeaterHolder.getRepeaterType() == repeaterHolder.getRepeaterType())
    				added = false;
    		}
    		
    		if (added)
    		{
		    	repeaterSequence++;
		    	repeaterHolders.add(repeaterHolder);
    		}
    	}		
    	
    }
    
    /**
     * Records wall-clock activity through touch, then hands the packet to the handler.
     */
    public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
    {
    	long timecode = System.currentTimeMillis();
    	touch(timecode);
    	
    	packetHandler.handlePacket(stream, packet);
    }
    
    /**
     * Converts the packet holder to a block and passes it on with the packet's own timecode. If
     * the conversion returns null, the metadata is dropped.
     */
    public void setMetaData(SanJosePacketHolder packetHolder)
    {
    	// send on to tsholder
    	byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
    	if (block != null)
    	{
	    	SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(),packetHolder.getCodec(),block,0,block.length,packetHolder.getTimecode());
    		setMetaData(tsHolder);
    	}
    }
    
    /**
     * Stores the metadata on the open chunk, if there is one. It always appends a metadata
     * repeater entry tagged with chunk id 0, so that entry is trimmed as soon as it reaches the
     * front of the list once the latest chunk index is above repeaterWindow.
     */
    public void setMetaData(SanJoseTSHolder holder)
    {
    	long timecode = System.currentTimeMillis();
    	touch(timecode);
    	
    	// current chunk
    	if (currentChunk != null)
    		currentChunk.setMetaDataHolder(holder);
    	
    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence,0,holder);
    	repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_METADATA);
    	// The sequence is advanced outside the lock. The add itself happens under the lock, which
    	// keeps the list's order for readers.
    	repeaterSequence++;

    	synchronized(lock)
    	{
    		repeaterHolders.add(repeaterHolder);
    	}
    }
    

    /**
     * Same pattern as setMetaData: the open chunk gets the audio codec info, and a codec-info
     * repeater entry records it for later readers.
     */
    public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
    {
    	long timecode = System.currentTimeMillis();
    	touch(timecode);
    	
    	// current chunk
    	if (currentChunk != null)
    		currentChunk.setCodecInfoAudio(codecInfoAudio);
    	
    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
    	repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO);

    	repeaterHolder.setCodecInfoAudio(codecInfoAudio);
    	repeaterSequence++;

    	synchronized(lock)
    	{
    		repeaterHolders.add(repeaterHolder);
    	}
    	
    	
    }


    /**
     * Video counterpart of setCodecInfoAudio. The chunk's video codec info is what the playlists
     * and the multi-bitrate manifest read the display size from.
     */
    public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
    {
    	long timecode = System.currentTimeMillis();
    	touch(timecode);
    	
    	// current chunk
    	if (currentChunk != null)
    		currentChunk.setCodecInfoVideo(codecInfoVideo);
    	
    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
    	repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
    	repeaterHolder.setCodecInfoVideo(codecInfoVideo);
    	repeaterSequence++;
    	
    	synchronized(lock)
    	{
    		repeaterHolders.add(repeaterHolder);
    	}
    	
    	
    }
    
    /**
     * Prints the type name only when it differs from the previous entry, so each run of same-type
     * entries shows as one line. It walks the list without taking the lock.
     */
    public void debugDumpRepeater()
    {
    	String lineStr = FileChunk.getChars(51 * 45, "");
    	System.out.println(lineStr);
    	int lastType = -1;
    	for(SanJoseRepeaterHolder repeaterHolder : repeaterHolders)
    	{
    		if (repeaterHolder.getRepeaterType() != lastType)
    		{
    			lastType = repeaterHolder.getRepeaterType();
    			
    			String repeaterTypeStr = SanJoseRepeaterHolder.repeaterTypeToString(lastType);
    			System.out.println(repeaterTypeStr);
    		}
    		
    	}
    	
    }
 

    
    /**
     * Opens a new chunk. A fresh encryptor is created for each chunk, seeded with the new chunk
     * number, when key bytes exist. startChunkTS is called with endChunk false, so key derivation
     * never starts from here. Finally an 8-byte header holder of type 18 is queued. Its size field
     * stays zero until endChunk fills it in.
     */
    public void startChunk(int streamMode, int audioStreamId, int videoStreamId, long timecode)
    {   
    	chunkCounter++;

    	this.streamMode = streamMode;
    	this.audioStreamId = audioStreamId;
    	this.videoStreamId = videoStreamId;
    	
    	// Without encryption info the chunk and its repeater entry get an empty URL and null
    	// repeater bytes.
    	String encUrl = "";
    	byte[] encRepeaterBytes = null;
    	if (encInfo != null)
    	{
    		encUrl = encInfo.getEncUrl();
    		encRepeaterBytes = encInfo.getEncRepeaterBytes();
    		if (encInfo.getEncKeyBytes() != null)
    		{
    			_encryptor = new SanJoseEncryptor();
    			_encryptor.init(encInfo, chunkCounter);
    		}
    	}
    	startChunkTS(chunkCounter, false, streamMode, audioStreamId, videoStreamId, timecode, encUrl, encRepeaterBytes);

		// chunk header: 4 size bytes followed by 4 tag bytes
		byte[] headerBytes = new byte[8];
				
		// The tag goes into bytes 4 to 7. Bytes 0 to 3 are left zero for endChunk to overwrite
		// with the chunk size.
		byte[] headerTagBytes = Base64.insert("", -41 - -63).getBytes();
		System.arraycopy(headerTagBytes, 0, headerBytes, 4, 4);
		
		// Type 18 is neither audio nor video, so sortTS sends it straight to encryptTS. It becomes
		// the first block of the chunk, which endChunk relies on.
		SanJoseTSHolder tsHolder = new SanJoseTSHolder(18,-1,headerBytes,0,headerBytes.length,timecode);

		// add to packet sorter
		sortTS(tsHolder, false);
    }

    /**
     * Expects an open chunk. The flush comes first so every queued and pending holder is in the
     * block list before the size is taken. The size then goes into the first four bytes of block
     * 0, which startChunk made the header. Only after that is the chunk handed to endChunkTS and
     * the encryptor dropped.
     */
    public void endChunk(long timecode)
    {
    	sortTS(null,true);

    	// update chunk size
    	if (currentChunk.getBlockList().size()>0)
    	{
       	 	LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
    	 	long chunkSize = currentChunk.getSize();
      	 
      	 	// The size is the chunk's total size after every block has been added.
      	 	BufferUtils.longToByteArray(chunkSize, block.getBuffer(), block.getOffset(), 4);
    	}

    	endChunkTS(timecode);

    	if (_encryptor != null)
    	{
    		_encryptor.close();
    	}
    	// Cleared so the next startChunk creates its own encryptor for its own chunk number.
    	_encryptor = null;

    }
    
    
    /**
     * Interleaves audio and video holders by timecode. When either track id is -1, holders skip
     * the FIFOs. Otherwise types 8 and 9 are queued, and the loop emits the head with the lower
     * timecode while both queues hold something, or while either does during a flush. Example:
     * audio [100, 123] and video [110] emits audio 100, then video 110, and stops with audio 123
     * still waiting. Ties go to audio.
     */
    public void sortTS(SanJoseTSHolder tsHolder, boolean flush)
    {
    	// Without both track ids, order of arrival is kept as is.
    	if (audioStreamId == -1 || videoStreamId == -1)
    	{
    		if (tsHolder != null)
    			encryptTS(tsHolder);
    	}
    	else
    	{
    		// add pending tsholder to fifo
    		if (tsHolder != null)
    		{
				int type = tsHolder.getType();
				
				switch (type)
				{
					case 8:
					{
			    		_audioHolders.add(tsHolder);
						break;
					}
					
					case 9:
					{
			    		_videoHolders.add(tsHolder);
						break;
					}
					
					default:
						encryptTS(tsHolder);
						break;
				}
    		}
			
    		// Outside a flush, a queue waits for the other track so its head timecode can be
    		// compared. An audio-only feed with both ids set therefore only drains at endChunk.
    		boolean isReady = false;
    		if (flush)
    		{
    			if (_audioHolders.size() > 0 || _videoHolders.size() > 0)
    				isReady = true;
    		}
    		else
    		{
    			if (_audioHolders.size() > 0 && _videoHolders.size() > 0)
    				isReady = true;
    		}
    			
    		// An empty queue's head counts as Long.MAX_VALUE, so during a flush the other queue
    		// always wins.
    		while (isReady)
    		{
    			long audioTime = Long.MAX_VALUE;
    			long videoTime = Long.MAX_VALUE;

    			if (_audioHolders.size() > 0)
    			{
    				SanJoseTSHolder audioHolderFirst = _audioHolders.get(0);
    				audioTime = audioHolderFirst.getTimecode();
    			}

    			if (_videoHolders.size() > 0)
    			{
    				SanJoseTSHolder videoHolderFirst = _videoHolders.get(0);
    				videoTime = videoHolderFirst.getTimecode();
    			}
    			
    			if (videoTime < audioTime)
    			{
    				// next video frame has the smallest timecode
    				SanJoseTSHolder videoHolder = _videoHolders.remove(0);
    				encryptTS(videoHolder);
    			}
    			else
    			{
    				// next audio frame has the smallest timecode
    				SanJoseTSHolder audioHolder = _audioHolders.remove(0);
    				encryptTS(audioHolder);
    			}
    			
        		if (flush)
        		{
        			isReady = false;
        			
        			if (_audioHolders.size() > 0 || _videoHolders.size() > 0)
        				isReady = true;
        		}
        		else
        		{
        			isReady = false;
        			
        			if (_audioHolders.size() > 0 && _videoHolders.size() > 0)
        				isReady = true;
        		}
    		}
    		
    	}

		// Sent even when nothing was queued, so the held-back holder is written with the
		// encryptor's flush flag and the pending slot is empty before the chunk ends.
		if (flush)
		{
			encryptTS(null);
		}   
    }
    
    /**
     * Writes the previously pending holder and keeps the given one pending;
     * a null holder flushes the encryptor.
     * @param tsHolder next holder, or null to flush
     */
	public void encryptTS(SanJoseTSHolder tsHolder)
	{
		if (pendingTsHolder != null)
		{
			if (_encryptor != null)
			{
	    		byte[] block = pendingTsHolder.getBlock();
				int offset = pendingTsHolder.getOffset();
				int len = pendingTsHolder.getLen();
				
				// Only a null successor marks the held holder as the chunk's last block.
				boolean flush = tsHolder==null ? true : false;

				byte[] encryptedBlock = _encryptor.encryptChunk(block, offset, len, flush);
				// A null result leaves the holder with its original block, offset and length.
				if (encryptedBlock != null)
				{
					pendingTsHolder.setBlock(encryptedBlock);
					pendingTsHolder.setOffset(0);
					pendingTsHolder.setLen(encryptedBlock.length);
				}
			}
			addToChunkTS(pendingTsHolder);
			pendingTsHolder = null;
		}
		
		// A null argument leaves nothing pending, which endChunk needs before it measures the
		// chunk.
		pendingTsHolder = tsHolder;
	}
	
    
    /**
     * Audio and video codec-config packets are not written into the chunk. Every other packet that
     * converts to a block goes through sortTS. The raw data length is kept separately from the
     * block length, and the overhead log and bitrate use it.
     */
    public void addToChunk(SanJosePacketHolder packetHolder)
    {
    	SanJoseTSHolder tsHolder = null; 
    	
    	if (packetHolder.getType() == 8)
    	{
    		if (!packetHolder.isCodecConfig())
    		{
	   	    	// send on to tsholder
	        	byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
	        	if (block != null)
	        	{
			    	tsHolder = new SanJoseTSHolder(packetHolder.getType(),packetHolder.getCodec(),block,0,block.length,packetHolder.getTimecode());
			    	tsHolder.setDataLen(packetHolder.getDataLen());
			    	
		    		sortTS(tsHolder,false);
	        	}
	    	}
    	}
    	else
    	if (packetHolder.getType() == 9)
    	{
    		if (!packetHolder.isCodecConfig())
    		{
	        	byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
	        	if (block != null)
	        	{
			    	tsHolder = new SanJoseTSHolder(packetHolder.getType(),packetHolder.getCodec(),block,0,block.length,packetHolder.getTimecode());
			    	tsHolder.setDataLen(packetHolder.getDataLen());
			        
			        if (packetHolder.getType() == 9)
			        {
			        	// Only video holders carry the key flag, which addToChunkTS uses to count
			        	// key frames.
			        	tsHolder.setKey(packetHolder.isKey());
			        }
			    	
		    		sortTS(tsHolder,false);
	        	}
    		}
    	}
    	else
    	{
        	byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
        	if (block != null)
        	{
		    	tsHolder = new SanJoseTSHolder(packetHolder.getType(),packetHolder.getCodec(),block,0,block.length,packetHolder.getTimecode());
		    	tsHolder.setDataLen(packetHolder.getDataLen());
		    	
    			sortTS(tsHolder,false);
        	}
    	}
    }
    
    
    /**
     * The endChunk flag only triggers a one-time attempt to turn repeater bytes back into a key. A
     * derived key replaces the bytes, hex string and repeater bytes on encInfo. A new chunk object
     * is then created with the start timecode and settings, and a start entry carrying all of them
     * is appended to the repeater list.
     */
    public void startChunkTS(int chunkIndex, boolean endChunk, int streamMode, int audioStreamId, int videoStreamId, long timecode, String encUrl, byte[] encRepeaterBytes)
    {   
    	long now = System.currentTimeMillis();
    	touch(now);
    	if (endChunk && !encKeyDerived)
    	{
	    	// attempt to derive encryption key from repeater bytes
    		if (encRepeaterBytes != null && repeaterKey != null && encInfo != null)
    		{
	    		byte[] encKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
	    		if (encKeyBytes != null)
	    		{
	    			encInfo.setEncKeyBytes(encKeyBytes);
	    			encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
	    			encInfo.setEncRepeaterBytes(encRepeaterBytes);
	    		}
    		}
    		// Set even when derivation was skipped or returned null, so it is never retried.
    		encKeyDerived = true;
    	}
    	
    	currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
    	currentChunk.setStartTimecode(timecode);
    	currentChunk.setCacheable(cacheable);
    	currentChunk.setEncUrl(encUrl);	
    	currentChunk.setEncRepeaterBytes(encRepeaterBytes);
    	currentChunk.setStreamMode(streamMode);
    	
    	// The start entry carries the stream mode, track ids, key URL and repeater bytes, so a
    	// reader of the repeater list can open the same chunk.
    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, chunkIndex, streamMode, audioStreamId, videoStreamId, encUrl, timecode, encRepeaterBytes);
    	repeaterSequence++;
    	
    	// update to repeater holder
    	// add to preserve order
    	synchronized(lock)
    	{
    		repeaterHolders.add(repeaterHolder);
    	}
    }

    /**
     * Records the chunk's end in the repeater list, sets its duration, logs it, then stores it and
     * rebuilds the manifests. The three steps sit in separate try blocks, so a failure in one is
     * logged and the later steps still run. currentChunk is cleared at the end regardless.
     */
    public void endChunkTS(long timecode)
    {
    	long now = System.currentTimeMillis();
    	touch(now);
    	
    	// add to repeater holder
    	// add to preserve order
    	try
    	{
	    	if (currentChunk != null)
	    	{
		    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);
		    	repeaterSequence++;
		    	synchronized(lock)
		    	{
		    		repeaterHolders.add(repeaterHolder);
		    	}
	    	}
    	}
		catch (Exception e) 
    	{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(110 - 71, "") + getContextStr() + Base64.insert("", 6 - -43) + e.toString());
		}
   
    	
    	// log and update manifests
       	try
    	{
	    	if (currentChunk != null)
	    	{
		    	// Duration is end minus start timecode. A start of 20000 and an end of 30010 give
		    	// 10010.
		    	long duration = timecode-currentChunk.getStartTimecode();
		    	currentChunk.setDuration(duration);
		    	
		    	if (logChunkLimit == 0 || currentChunk.getChunkIndex() <= logChunkLimit)
		    	{
			    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.getChars(-35 - -23, "") + getContextStr() + FileChunk.getChars(-55 - -49, "") +
			    			currentChunk.getChunkIndex() + FileChunk.getChars(-1 - 42, "") + 
			    			currentChunk.getAudioCount() + "" + currentChunk.getVideoCount() + "" + currentChunk.getVideoKeyCount() +
			    			FileChunk.getChars(21 * 53, "") + duration);
		    	}
		    	
		    	if (logOverhead)
		    	{
		    		long byteSize = 0;
		    		long rawDataByteSize = currentChunk.getDataSize();
		    		List<LiveStreamingSanJoseBlock> blockList = currentChunk.getBlockList();
		    		for(LiveStreamingSanJoseBlock block : blockList)
		    		{
		    			byteSize += block.getLen();
		    		}
		    		
		    		// The integer division runs before the double division, so two decimals are
		    		// kept and the rest is cut. With 1,050,000 block bytes and 1,000,000 raw
		    		// bytes: 10000*50000/1000000 = 500, and 500/100.0 gives 5.0.
		    		double overheadPercent = (10000*(byteSize-rawDataByteSize)/rawDataByteSize)/100.0;
			    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", 679 / 158) + getContextStr() + Base64.insert("", 43 - -10) + currentChunk.getChunkIndex() + FileChunk.getChars(994 / 193, "") + byteSize + "" + rawDataByteSize + FileChunk.getChars(30 - 57, "") + overheadPercent + "");
		    	}
	    	}
    	}
		catch (Exception e) 
    	{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(5 * 13, "") + getContextStr() + Base64.insert("", -48 - 2) + e.toString());
		}
		
		try
		{
	    	// Falls back to chunkCounter when no chunk is open, so trimming still has a reference
	    	// index.
	    	int currentChunkIndex = chunkCounter;
	    	
	    	synchronized(lock)
	    	{
	    		if (currentChunk != null)
	    		{
	    			chunks.put(currentChunk.getChunkIndex(), currentChunk);
	    			currentChunkIndex = currentChunk.getChunkIndex();
	    		}

	    		// Called with the lock held, as trimChunks and updateManifests expect.
	    		trimChunks(currentChunkIndex);
	    		
	    		updateManifests();
	 
	    	}
		}
		catch (Exception e) 
    	{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 553 / 80) + getContextStr() + FileChunk.getChars(63 * 9, "") + e.toString());
		}

    	currentChunk = null;
    	
    }
    
    public void addToChunkTS(SanJoseTSHolder tsHolder)
    {
    	// Expects an open chunk, because its index tags the repeater entry before the chunk is
    	// checked. The repeater entry is added before the chunk block, so both follow the order in
    	// which holders leave encryptTS.
    	long timecode = System.currentTimeMillis();
    	touch(timecode);

    	// add to repeater holder
    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), tsHolder);
    	repeaterSequence++;
    	// add to preserve order
    	synchronized(lock)
    	{
    		repeaterHolders.add(repeaterHolder);
    	}
    	
     	// update to chunk
    	if (currentChunk != null)
    	{
    	    byte[] block = tsHolder.getBlock();
    	    
    		// Type 8 counts as audio and type 9 as video, and key video frames are also counted.
    		// Other types, such as the header, only add bytes.
    		int type = tsHolder.getType();
			switch (type)
			{
				case 8:
					currentChunk.incAudioCount();
					break;
				
				case 9:
					currentChunk.incVideoCount();
					if (tsHolder.isKey())
						currentChunk.incVideoKeyCount();
					break;
			}
			
    		currentChunk.addBlock(block,tsHolder.getOffset(),tsHolder.getLen()); 
    		// Adds the holder's raw data length, not the block length. That gap is what the
    		// overhead log measures.
    		currentChunk.incDataSize(tsHolder.getDataLen());
    	}
    }
    
    
    /**
     * Returns -1 when the list is empty.
     */
    public long getRepeaterLastSeqence()
    {
    	long lastSeq = -1;
    	synchronized(lock)
    	{
    		int size = repeaterHolders.size();
    		if (size > 0)
    		{
    			lastSeq = repeaterHolders.get(size-1).getSequence();
    		}
    	}
    	
    	return lastSeq;
    }
	
	/**
	 * Appends to the caller's list without clearing it. A negative sequence copies every entry.
	 * Otherwise copying starts at the position sequence minus the first entry's sequence, which
	 * works because the sequences are consecutive. Example: first 40 and requested 43 copies from
	 * position 3. A request older than the first entry gives a negative position, and one past the
	 * end gives a position beyond the last, so nothing is added in either case.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterList, long repeaterSeq)
	{
		synchronized(lock)
		{
			if (repeaterSeq < 0)
			{
				repeaterList.addAll(repeaterHolders);
			}
			else
			{
				int size = repeaterHolders.size();
				if (size > 0)
				{
					SanJoseRepeaterHolder repeaterHolder = repeaterHolders.get(0);
					long firstSeq = repeaterHolder.getSequence();
					int firstIndex = (int)(repeaterSeq-firstSeq);
					if (firstIndex >= 0)
					{
						for(int i = firstIndex; i < size; i++)
						{
							repeaterHolder = repeaterHolders.get(i);
							repeaterList.add(repeaterHolder);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Caller must hold the lock. Chunks are removed oldest first until at most maxChunks remain.
	 * Repeater entries are then removed from the front only. With latest 12 and repeaterWindow 4,
	 * front entries with a chunk id below 8 go. Trimming stops at the first entry that may stay,
	 * so lower ids further back remain. The size high-water mark is then updated.
	 */
	private final void trimChunks(int latestChunkIndex)
	{
		while(chunks.size() > maxChunks)
		{
			Object lowestKey = chunks.firstKey();
			chunks.remove(lowestKey);
		}
		
		// trim repeater list
		int size = repeaterHolders.size();
		while(size > 0 && repeaterHolders.get(0).getChunkId() < latestChunkIndex - repeaterWindow)
		{
			repeaterHolders.remove(0);
			size--;
		}

		if (repeaterHolders.size() > maxRepeaterSize)
		{
			maxRepeaterSize = repeaterHolders.size(); 
		}
		
		
	}

	/**
	 * Returns null for a name the utility maps to a negative index, for a chunk already trimmed,
	 * or after a logged exception.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					Integer index = new Integer(chunkIndex);
					chunk = chunks.get(index);
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(-45 - 36, "") + e.toString());
		}
		
		return chunk;
	}
	
	/**
	 * Returns the lowest and highest stored chunk indexes. On an empty map firstKey throws
	 * NoSuchElementException, which is logged, and the array stays {0, 0}.
	 */
	public long[] getChunkRange()
	{
		long[] chunkRange = new long[2];
		try
		{
			synchronized(lock)
			{
				chunkRange[0] = chunks.firstKey();
				chunkRange[1] = chunks.lastKey();
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(41 * 9, "") + e.toString());
		}
		
		return chunkRange;
	}

	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			if (chunkIndex >= 0)
			{
				synchronized(lock)
				{
					// The index is narrowed to int to match the map keys.
					Integer index = new Integer((int)chunkIndex);
					chunk = chunks.get(index);
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(402 / 104, "") + e.toString());
		}
		
		return chunk;
	}
	
	
	/**
	 * Return true if chunks are available to build playlist.
	 */
	public boolean isPlaylistReady()
	{
		boolean isPlaylistReady = false;;
		
		synchronized(lock)
		{
			isPlaylistReady = chunks.size() >= minReadyChunks;
		}
		return isPlaylistReady;
	}
	
	/**
	 * The strings are replaced whole by buildPlaylists, so reading the reference under the lock
	 * returns one complete version.
	 */
	public String getPlaylistStr()
	{
		String playlist = "";
		
		synchronized(lock)
		{
			playlist = playlistStr;
		}
		
		return playlist;
	}

	public String getPlaylistFragmentStr()
	{
		String playlist = "";
		
		synchronized(lock)
		{
			playlist = playlistFragmentStr;
		}
		
		return playlist;
	}
	
	
	/**
	 * The data is null until the first chunk has ended.
	 */
	public byte[] getABSTFullData()
	{
		byte[] data = null;
		
		synchronized(lock)
		{
			data = abstFull.data;
		}
		
		return data;
	}
	
	/**
	 * With useFullAbst set, both getters return the same array.
	 */
	public byte[] getABSTStartData()
	{
		byte[] data = null;
		
		synchronized(lock)
		{
			if (useFullAbst)
				data = abstFull.data;
			else
				data = abstStart.data;
		}
		
		return data;	
	}
	
	
	/**
	 * Returns -1 until the first rebuild, then the version written into both current boxes.
	 */
	public int getABSTBoostrapVersion()
	{
		int version = -1;
		
		synchronized(lock)
		{
			version = abstBootstrapVersion;
		}
		
		return version;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public String getTitleStr()
	{
		return title;
	}
	
	public void setTitleStr(String val)
	{
		title = val;
	}
	
	/**
	 * Caller must lock.
	 */
	private final void updateManifests()
	{
		try
		{
			int size = chunks.size();
			if (size>0)
			{
				// Tries again on each rebuild until the oldest chunk has positive data size and
				// duration. After that the value is never recomputed.
				if (bitrate <= 0)
				{
					Object lowestKey = chunks.firstKey();
					LiveStreamPacketizerSanJoseChunk chunk = chunks.get(lowestKey);
					long dataBytes = chunk.getDataSize();
					long duration = chunk.getDuration();
					if (dataBytes>0 && duration>0)
					{
						// Bits per millisecond times 1000. For example, 1,250,000 bytes over 10000
						// gives 1,250,000*8*1000/10000 = 1,000,000.
						bitrate = (int)(dataBytes*8*1000/duration);
					}
				}
				
				// buildPlaylists takes the lock again. Java monitors are reentrant, so this is
				// harmless while the caller already holds it.
				buildPlaylists();
				
				// rebuild abst and update bootstrap version
				abstVersion++;
				// Both boxes share one version number, and getABSTBoostrapVersion reports it.
				abstBootstrapVersion = abstVersion;
				abstFull = buildAbst(true, abstVersion);
				abstStart = buildAbst(false, abstVersion);			
			}
		}
		catch (Exception e) 
    	{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 40 - 35) + e.toString());
	    	e.printStackTrace();
		}
	}
	
	
	
	//-----------------------------------------------------------------------
	//Multi-Bitrate Playlist
	//
	public static String xmlCleanStr(String inStr)
	{
		// Returns the string as given. Titles and stream names pass through it before they are
		// placed in the text.
		return inStr;
	}
	
	/**
	 * Scans every packetizer, each under its own lock, for the newest chunk's video codec info and
	 * keeps the widest display size. It then writes the header, the optional title and size, and
	 * each listed stream's playlist fragment with bitrate values substituted. Streams are matched
	 * to streamIndex bitrates by position, so the two lists must line up and every name must be in
	 * the map. Any exception is logged and the text built so far is returned.
	 */
	public static String getMultibitratePlaylistF4M(String title, IHTTPStreamerSanJoseIndex streamIndex, List<String> streams, Map<String, LiveStreamPacketizerSanJose> packetizers)
	{
		String lineStr = "\n";
		
		StringBuffer out = new StringBuffer();
		
		try
		{
			int maxDW = 0;
			int maxDH = 0;
			
			List<Long> bitrateList = streamIndex.getBitrates();

			//
			// Find the highest res to put in the base manifest
			//
			
			Iterator<String> it = packetizers.keySet().iterator();
			while(it.hasNext())
			{
				String streamName = it.next();
				
				LiveStreamPacketizerSanJose streamInfo = packetizers.get(streamName);
				LiveStreamPacketizerSanJoseChunk chunk = null;
				MediaCodecInfoVideo codecInfoVideo = null; 
				synchronized(streamInfo.getLock())
				{
					int size = streamInfo.chunks.size();
					if (size>0)
					{
						Object lastKey = streamInfo.chunks.lastKey();
						chunk = streamInfo.chunks.get(lastKey);
						// A continue inside the synchronized block leaves it and releases that
						// packetizer's lock.
						if (chunk == null)
							continue;
						codecInfoVideo = chunk.getCodecInfoVideo();
						if (codecInfoVideo == null)
							continue;
					}
					else
					{
						continue;
					}
				}
					
				int dw = 0;
				int dh = 0;
				int w = codecInfoVideo.getDisplayWidth();
				int h = codecInfoVideo.getDisplayHeight();
				// Only width is compared. The height comes from the same stream, and a tie keeps
				// the stream found first.
				if (w > maxDW)
				{
					maxDW = w;
					maxDH = h;
				}
			}
					
			out.append(FileChunk.getChars(19 * 43, ""));
			out.append(Base64.insert("", 1417 / 241));
			if (title != null)
				out.append(Base64.insert("", 15 * 33)+xmlCleanStr(title)+FileChunk.getChars(1266 / 207, "")+lineStr);
			if (maxDW>0 && maxDH>0)
			{
				out.append(Base64.insert("", 1002 / 176)+maxDW+Base64.insert("", 806 / 208)+lineStr);
				out.append(FileChunk.getChars(-56 - 38, "")+maxDH+FileChunk.getChars(40 - -45, "")+lineStr);
			}

			out.append(FileChunk.getChars(3 * 63, ""));
			out.append(Base64.insert("", 679 / 179));
			out.append(FileChunk.getChars(-25 - -29, ""));
			
			Iterator<String> streamNames = streams.iterator();
			int counter = 0;
			while(streamNames.hasNext())
			{
				String streamName = streamNames.next();
	
				LiveStreamPacketizerSanJose packetizer = packetizers.get(streamName);
							
				long bitrate = bitrateList.get(counter++);
				// Divides by 1024 with a floor of 1. 800000 gives 781, and 500 gives 0, which is
				// raised to 1.
				long kbps = bitrate/1024;
				if (kbps<=0)
					kbps = 1;
				String bitrateStr = bitrate+"";
				String kbpsStr = kbps+"";
				out.append(packetizer.getPlaylistFragmentStr().replace(FileChunk.getChars(51 * 21, ""), bitrateStr).replace(FileChunk.getChars(118 + 106, ""), kbpsStr).replace(FileChunk.getChars(57 - 12, ""), bitrateStr));
			}
			out.append(Base64.insert("", 23 * 55));
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 53 * 55) + e.toString());
		    e.printStackTrace();
		}
		
		return out.toString();
	}

	
	//-----------------------------------------------------------------------
	//Single-Bitrate Playlist
	//
	
	private final void buildPlaylists()
	{
		// Builds the single-bitrate playlist and the fragment text into local buffers, then swaps
		// both into the fields under the lock. After a caught exception the partial text is still
		// stored. Metadata comes from the oldest chunk, and the display size from the newest
		// chunk's video codec info.
		byte[] metaData = null;
		int metaLen = 0;
		int metaOffset = 0;
		
		StringBuffer sb = new StringBuffer();
		StringBuffer sbf = new StringBuffer();
		
		String lineStr = "\n";
		
		try
		{
			int dw = 0;
			int dh = 0;
			
			SanJoseTSHolder tsHolder = getMetaDataChunk();
			if (tsHolder != null)
			{
				metaData = tsHolder.getBlock();
				// Skips 11 leading bytes and leaves out 4 trailing bytes of the metadata block (11
				// + 4 = 15) before base64 encoding.
				metaOffset = tsHolder.getOffset()+11;
				metaLen = tsHolder.getLen()-15;
				
				int paddingCount = 0;
				if (metaData[metaOffset+paddingCount] == 0x0)
					paddingCount++;
			}
			
			
			LiveStreamPacketizerSanJoseChunk chunk = null;
			MediaCodecInfoVideo codecInfoVideo = null; 

			int histSize = chunks.size();
			if (histSize>0)
			{
				
				Object lastKey = chunks.lastKey();
				chunk = chunks.get(lastKey);
				if (chunk != null)
				{
					codecInfoVideo = chunk.getCodecInfoVideo();
					if (codecInfoVideo != null)
					{
						dw = codecInfoVideo.getDisplayWidth();
						dh = codecInfoVideo.getDisplayHeight();
					}
				}
			}
			
			String base64Metadata = null;
			if (metaData != null)
			{
				base64Metadata = Base64.encodeBytes(metaData, metaOffset, metaLen, 8);
			}
			
			// shared by the playlist and the playlist fragment
			String sharedStr = FileChunk.getChars(106 + 8, "");
				
			sb.append(Base64.insert("", -11 - 49));
			sb.append(FileChunk.getChars(762 / 120, ""));
			if (streamName != null)
				sb.append(Base64.insert("", 53 - -12)+xmlCleanStr(streamName)+FileChunk.getChars(35 * 33, "")+lineStr);
			if (dw>0 && dh>0)
			{
				sb.append(Base64.insert("", 35 * 19)+dw+FileChunk.getChars(56 - -21, "")+lineStr);
				sb.append(Base64.insert("", -51 - 58)+dh+FileChunk.getChars(39 * 33, "")+lineStr);
			}
			
			sb.append(Base64.insert("", 102 - 55));
			sb.append(Base64.insert("", 99 - 86));
			sb.append(Base64.insert("", 88 + 109));
			
			// Used until updateManifests has worked out a bitrate from the oldest chunk.
			int bandwidth = 125000;
			if (bitrate > 0)
				bandwidth = bitrate;

			String resstr = "";
			// The resolution text appears only when width and height are both known.
			if (dw>0 && dh>0)
			{
				resstr = Base64.insert("", -40 - -30)+dw+Base64.insert("", 7 * 47)+dh+Base64.insert("", 326 / 98);
			}
			
			String kbpsr = "";
			if (bitrate > 0)
			{
				kbpsr = Base64.insert("", 935 / 233) + (bitrate/1024) + FileChunk.getChars(28 + 79, "");
			}

			
			sb.append(FileChunk.getChars(57 + 36, "")+resstr+kbpsr+Base64.insert("", 104 - 85)+Base64.insert("", -1 + 76).replace("", bandwidth+"")+Base64.insert("", 109 - 50)+lineStr);

			if (base64Metadata != null)
			{
				sb.append(FileChunk.getChars(485 / 77, "")+base64Metadata+Base64.insert("", 29 * 31)+lineStr);
			}
			
			sb.append(Base64.insert("", 408 / 67));
			
			sb.append(Base64.insert("", 820 / 128)+sharedStr+FileChunk.getChars(1530 / 245, "")+Base64.insert("", 5 + 109).replace("", bandwidth+"")+Base64.insert("", 18 + 13)+lineStr);
			sb.append(FileChunk.getChars(29 * 25, ""));
		
			// This fragment is the text that getMultibitratePlaylistF4M concatenates for each
			// stream after its string replacements.
			sbf.append(Base64.insert("", 53 * 3)+sharedStr+FileChunk.getChars(105 - 76, "")+FileChunk.getChars(41 * 53, "").replace("", "")+FileChunk.getChars(51 * 23, "")+lineStr);
			sbf.append(Base64.insert("", 1065 / 196)+resstr+FileChunk.getChars(734 / 216, "")+Base64.insert("", 1465 / 211)+Base64.insert("", 17 + 68)+FileChunk.getChars(7 * 9, "").replace("", "")+FileChunk.getChars(121 - 36, "")+lineStr);
			if (base64Metadata != null)
			{
				sbf.append(Base64.insert("", 885 / 188)+base64Metadata+Base64.insert("", 13 * 3)+lineStr);
			}
			
			sbf.append(Base64.insert("", 108 + 22));
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 29 * 59) + e.toString());
	    	e.printStackTrace();
		}
		
		
		synchronized(lock)
		{
			playlistStr = sb.toString();
			playlistFragmentStr = sbf.toString();
		}
	}
	
	
	/**
	 * Writes one bootstrap box into a buffer sized exactly in advance. Each size field is first
	 * written as a 4-byte placeholder and then filled in by writeAtomSize from its saved start
	 * position. The fragment run table has one 16-byte entry per listed chunk: 4-byte index,
	 * 8-byte start time and 4-byte duration. The first and last indexes written are returned with
	 * the bytes.
	 */
	private final ABSTData buildAbst(boolean full, int version)
	{
		SanJoseRandomAccessBuffer raf = null;
		int bootSize = 0;
		long firstSegment = -1;
		long lastSegment = -1;
		
		try
		{
			int chunkCount = chunks.size();
			if (chunkCount>0)
			{
				int streamCount = 1;
				String streamId = this.title;
				String qualityEntryTable = FileChunk.getChars(53 - -48, "");
				String drmData = "";
				String metaData = "";
				String segmentRunQuality = "";
				String fragmentRunQuality = "";
				
				// the full bootstrap keeps one chunk more than the start bootstrap
				int offset = full ? chunkCount-(abstChunkCount+1) : chunkCount-abstChunkCount;
				// With 10 chunks and abstChunkCount 4, the full box starts at position 5 and lists
				// 5 fragments, and the start box starts at position 6 and lists 4. Fewer chunks
				// than that clamp the offset to 0.
				if (offset < 0)
					offset = 0;
				
				// Later lookups add positions to this first index, which is only valid because the
				// map's keys are contiguous.
				Object firstKey = chunks.firstKey();
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(firstKey);
				int fragmentCount = chunkCount-offset;
				int firstChunkIndex = chunk.getChunkIndex();

				byte[] intBytes = new byte[4];
				byte[] longBytes = new byte[8];
				
				bootSize += 8;
				bootSize += 4;
				bootSize += 4;
				bootSize += 1;
				bootSize += 4;
				bootSize += 8;
				bootSize += 8;
				bootSize += SanJoseUtilities.getABSTStringLength(streamId);
				bootSize += 1;
				bootSize += 1;
				bootSize += 1;
				bootSize += SanJoseUtilities.getABSTStringLength(qualityEntryTable) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metaData);
				bootSize += 1;
				bootSize += 8;
				bootSize += 4;
				bootSize += 1;
				bootSize += SanJoseUtilities.getABSTStringLength(segmentRunQuality);
				bootSize += 4;
				// Eight bytes per segment run entry: a 4-byte start segment and a 4-byte last
				// segment.
				bootSize += (streamCount<<3);
				bootSize += 1;
				bootSize += 8;
				bootSize += 4;
				bootSize += 4;
				bootSize += 1;
				bootSize += SanJoseUtilities.getABSTStringLength(fragmentRunQuality);
				bootSize += 4;

				// Sixteen bytes per fragment entry, so 5 fragments add 80 bytes.
				bootSize += (fragmentCount<<4); // fragment entries
								
				raf = new SanJoseRandomAccessBuffer(bootSize);
				
				long boxStartPos = raf.getFilePointer();
				raf.write(intBytes);
				raf.write(Base64.insert("", 47 * 3).getBytes());
				
				/// boxversion ///
				
				BufferUtils.longToByteArray(1, intBytes, 0, 1);
				raf.write(intBytes,0,1);

				
				/// boxflags ///
				
				BufferUtils.longToByteArray(0, intBytes, 0, 3);
				raf.write(intBytes,0,3);

				
				/// bootstrap version ///
				
				BufferUtils.intToByteArray(version, intBytes, 0, 4);
				raf.write(intBytes);

				/// profile, live and update flags ///
				
				int profile = 0;
				int isLiveInt = 1;
				int isUpdateInt = 1;
				// With profile 0 and both flags set, this byte is 0x20 + 0x1 = 0x21.
				BufferUtils.intToByteArray((profile<<6) + (isLiveInt != 0 ? 0x20 : 0x0) + (isUpdateInt != 0 ? 0x1 : 0x0), intBytes, 0, 1);
				raf.write(intBytes,0,1);
				
				/// timescale ///
				
				BufferUtils.longToByteArray(1000, longBytes, 0, 4);
				raf.write(longBytes,0,4);
				
				// 5000 is used only when no chunk is stored at the first listed position.
				long startTime = 5000;
				LiveStreamPacketizerSanJoseChunk startChunk = chunks.get(new Integer(firstChunkIndex+offset));
				if (startChunk != null)
					startTime = startChunk.getStartTimecode();
				
				BufferUtils.longToByteArray(startTime, longBytes, 0, 8);
				raf.write(longBytes);
				
				BufferUtils.longToByteArray(0L, longBytes, 0, 8);
				raf.write(longBytes);

				
				////
				
				raf.write(streamId.getBytes());
				raf.write(0x0);
				
				raf.write(0x1);
				raf.write(0x0);
				raf.write(0x1);
				
				raf.write(qualityEntryTable.getBytes());
				raf.write(0x0);
				
				// drm data
				
				raf.write(drmData.getBytes());
				raf.write(0x0);
				
				// metadata
				
				raf.write(metaData.getBytes());
				raf.write(0x0);
				
				raf.write(0x1);
				
				/////////////////// segment run table //////////////////////////
				
				long atomPos = raf.getFilePointer();
				raf.write(intBytes);//very important to update atom size
				raf.write(FileChunk.getChars(826 / 195, "").getBytes());
				
				// atom version
				BufferUtils.longToByteArray(1, intBytes, 0, 1);
				raf.write(intBytes,0,1);
				
				// atom flags
				BufferUtils.longToByteArray(isUpdateInt != 0 ? 1 : 0, intBytes, 0, 3);
				raf.write(intBytes,0,3);
				
				// count
				raf.write(0x1);
				
				raf.write(segmentRunQuality.getBytes());
				raf.write(0x0);
				
				BufferUtils.longToByteArray(streamCount, intBytes, 0, 4);
				raf.write(intBytes);
							
				// One entry per stream. Segments are numbered from 1, and -1 is written into the
				// 4-byte last-segment field.
				int seg = 1;
				for(int i = 0; i < streamCount; i++)
				{
					// write startSegmentNumber (start at 1)
					BufferUtils.longToByteArray(seg, intBytes, 0, 4);
					raf.write(intBytes);
					
					// write lastSegmentNumber
					BufferUtils.longToByteArray(-1L, intBytes, 0, 4);
					raf.write(intBytes);
					
					seg++;
				}
				
				raf.writeAtomSize(atomPos);
				
				raf.write(0x1);

				/////////////////// fragment run table //////////////////////////
				
				atomPos = raf.getFilePointer();
				raf.write(intBytes);//very important to update atom size
				raf.write(Base64.insert("", 12 + 61).getBytes());
				
				
				// atom version
				BufferUtils.longToByteArray(1, intBytes, 0, 1);
				raf.write(intBytes,0,1);
				
				// atom flags
				BufferUtils.longToByteArray(isUpdateInt != 0 ? 1 : 0, intBytes, 0, 3);
				raf.write(intBytes,0,3);
				
				// timescale 
				BufferUtils.longToByteArray(1000, intBytes, 0, 4); 
				raf.write(intBytes);
				
				// fragment quality
				raf.write(0x1);
				
				raf.write(fragmentRunQuality.getBytes());
				raf.write(0x0);
				
				// write fragment count
				BufferUtils.longToByteArray(fragmentCount, intBytes, 0, 4);
				raf.write(intBytes);

				// Positions run from the offset to the newest chunk, so the fragments appear in
				// ascending index order.
				for(int i = offset; i < chunkCount; i++)
				{
					int segment = firstChunkIndex + i;
					if (firstSegment < 0)
						firstSegment = segment;
					lastSegment = segment;
					
					chunk = chunks.get(new Integer(firstChunkIndex + i));
					long duration = chunk.getDuration();
					long segmentStartTime = chunk.getStartTimecode();
														
					BufferUtils.longToByteArray(segment, intBytes, 0, 4);
					raf.write(intBytes);
					
					BufferUtils.longToByteArray(segmentStartTime, longBytes, 0, 8);
					raf.write(longBytes);
					
					BufferUtils.longToByteArray(duration, intBytes, 0, 4);
					raf.write(intBytes);
				}

				raf.writeAtomSize(atomPos);

				
				// The outer box size is filled in last, after both inner tables have their sizes,
				// so it covers everything written.
				raf.writeAtomSize(boxStartPos);
				
				raf.close();
				
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 50 + 67) + e.toString());
	    	e.printStackTrace();
		}
		
		ABSTData abstData = null;
		
		// With no buffer, the method returns null instead of an empty object.
		if (raf != null)
		{
			abstData = new ABSTData();
			abstData.data = raf.toArray();
			abstData.firstChunkIndex = firstSegment;
			abstData.lastChunkIndex = lastSegment;
		}
		
		return abstData;
	}
	
	/**
	 * The bytes of one bootstrap box and the first and last chunk indexes it lists. The indexes
	 * are -1 when none were written.
	 */
	class ABSTData
	{
		byte[] data = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}
	

	/**
	 * Returns the oldest stored chunk's metadata holder, or null if there are no chunks or that
	 * chunk has none.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder metaDataChunk = null;
		
		synchronized(lock)
		{
			int histSize = chunks.size();
			if (histSize>0)
			{
				Object lowestKey = chunks.firstKey();
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(lowestKey);
				if (chunk != null)
				{
					SanJoseTSHolder mytsHolder = chunk.getMetaDataHolder();
					if (mytsHolder != null)
						metaDataChunk = mytsHolder;
				}
			}
		}
		
		return metaDataChunk;
	}
	
    /**
     * Reads the video profile from the oldest stored chunk. It returns 0 when there is no chunk or
     * no video codec info.
     */
    public int getProfileIDC()
    {
    	int profileIDC = 0;
    	
    	synchronized(lock)
    	{
	    	int histSize = chunks.size();
			if (histSize>0)
			{
				Object lowestKey = chunks.firstKey();
				LiveStreamPacketizerSanJoseChunk chunk = chunks.get(lowestKey);
				if (chunk != null)
				{
					MediaCodecInfoVideo codecInfoVideo = chunk.getCodecInfoVideo(); 
					if (codecInfoVideo != null)
					{
						profileIDC = codecInfoVideo.getVideoProfile();
					}
				}
			}
    	}
    		
    	return profileIDC;
    }
    
    /**
     * Returns the largest repeater list size that trimChunks has seen, not the current size.
     */
    public int getDebugRepeaterItemsSize()
    {
    	return maxRepeaterSize;
    }
}
