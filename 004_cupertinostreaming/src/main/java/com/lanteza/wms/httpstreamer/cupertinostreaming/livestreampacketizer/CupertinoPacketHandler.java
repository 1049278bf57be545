/*
 * Cuts a live stream's audio, video and data packets into chunks and hands them to an
 * ICupertinoChunkWriter. handlePacket can first reorder packets through a time-window sorter. Each
 * packet then has its codec configuration decoded into codec info (H.264 AVCC, AAC config or an
 * MP3 frame header), is dropped if its timecode goes backwards, and is wrapped in a
 * CupertinoPacketHolder; audio holders are batched into groups. handleHolder passes each holder to
 * handleHolderInternal, which writes it to the current chunk, saves it in pendingHolders, or
 * requests a chunk break that replays the saved holders. setChunkWriter must be called before
 * packets arrive, because codec resolution and chunk writing call the writer.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

// Packet types: 9 video, 8 audio, 18 data. FLV codec ids: 7 H.264, 10 AAC, 2 MP3.
public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> selfClass = CupertinoPacketHandler.class;

	/**
	 * Set by resetStream. The next video key frame, or the next holder when the stream has no
	 * video codec, forces a new chunk and clears the flag.
	 */
	private boolean	pendingDiscontinuity = false;
	/**
	 * While true, non-key video packets are dropped. A codec config packet seen in that time is
	 * kept in pendingVideoPacket so it can be sent just before the first key frame.
	 */
	private boolean waitingForVideoKey = true;
	/**
	 * Last accepted timecode for each packet type, in milliseconds; -1 means none yet. A packet
	 * with a smaller timecode than the last one of its type is dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	private boolean logVideoConfig = true;
	private boolean logAudioConfig = true;
	
	/**
	 * AAC config from the latest AAC sequence header. Its sample rate and sample count drive the
	 * sample-based timestamps of later AAC frames.
	 */
	private AACFrame aacFrame = null;
	/**
	 * Sample rate and running sample count for smoothing audio timestamps; -1 until the first
	 * frame of that codec is seen.
	 */
	private int aacSampleRate = -1;
	private long aacSampleIndex = -1;
	private int mp3SampleRate = -1;
	private long mp3SampleIndex = -1;
	/**
	 * Group holder with no packet of its own that collects audio holders until audioGroupCount of
	 * them are ready.
	 */
	private CupertinoPacketHolder audioGroup = null;

	/**
	 * Codec ids taken from the stream's publish information; -1 while unknown. Each is set at most
	 * once.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Until true, every holder is saved in pendingHolders instead of being written, because the
	 * chunk type depends on both codec ids.
	 */
	private boolean codecsResolved = false;
	/**
	 * Timecode of the first holder seen while codecs are unresolved, used to measure the
	 * waitForCodecTime limit.
	 */
	private long firstTimecode = -1;
	// 1: audio/video, 2: MP3 audio only, 3: AAC audio only
	private int chunkType = 1;
	/**
	 * Holders held back for replay at the next chunk break.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();
	
	/**
	 * Defaults: audio packets per group, wait for codecs (ms), chunk length target (ms),
	 * saved-holder limit, and key frames per chunk limit. A packetSortTime of zero or less turns
	 * sorting off.
	 */
	private int audioGroupCount = 3;
	private int waitForCodecTime = 9000;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * Reused buffer and header object for decoding the header of each MP3 frame, allocated on the
	 * first MP3 frame.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	private boolean enableDataEvents = true;
	
	/**
	 * Codec info captured for the current chunk, and whether it has already been passed to the
	 * writer. Both are cleared when the chunk ends.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo=null;
	private boolean chunkAudioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo=null;
	private boolean chunkVideoCodecInfoSent = false;
	
    /**
     * End time of the last audio holder in the current chunk. In audio/video mode it is compared
     * with chunkStartTimecode to decide when audio has caught up with the next chunk's key frame.
     */
    private long lastAudioEndTime = -1L;
    /**
     * Timecode of the key frame chosen to start the next chunk.
     */
    private long chunkStartTimecode = -1L;
    private boolean chunkStarted = false;
    private long chunkFirstTimecode = -1L;
    /**
     * First key-frame PCR time of the chunk and the duration-grid boundary derived from it. A
     * video key frame at or past chunkEndTimecode starts a new chunk.
     */
    private long chunkBaseTimecode = -1L;
    private long chunkEndTimecode = -1L;
    private long keyCountInChunk = 0L;
    /**
     * chunkStartPending means the writer has an open chunk. chunkEndPending means a break was
     * decided, and the open chunk is ended by the next holder that passes the codec gate.
     */
    private boolean chunkStartPending = false;
    private boolean chunkEndPending = false;

    private ICupertinoChunkWriter chunkWriter = null;
    

	/**
	 * Codec config packet that arrived before the first key frame, or null.
	 */
	private AMFPacket pendingVideoPacket=null;

	private boolean firstPacketPending = true;

	private String streamKey = null;
	private int videoDropCount = 0;
	private int audioDropCount = 0;
	private boolean logVideoDrop = true;
	private boolean logAudioDrop = true;

	private MediaCodecInfoAudio audioCodecInfo=null;
	private MediaCodecInfoVideo videoCodecInfo=null;

	/**
	 * Reorders packets when packetSortTime is positive. resetState and resetStream replace it.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	public CupertinoPacketHandler()
	{
	}

	/**
	 * Clears timecode and drop state but, unlike resetStream, does not flag a discontinuity.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();	
		
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.insert("", -56 - 60) + getStreamKey(stream) + "");
	}
	
	/**
	 * Called after too many packets in a row are dropped. Codec state, chunk state and saved
	 * holders are kept, but the next chunk decision is forced to start a new chunk.
	 */
	public void resetStream(IMediaStream stream)
	{
		videoDropCount = 0;
		audioDropCount = 0;
		logVideoDrop = true;
		logAudioDrop = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		waitingForVideoKey = true;
		pendingDiscontinuity = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final void resetState()
	{
		videoDropCount = 0;
		audioDropCount = 0;
		logVideoDrop = true;
		logAudioDrop = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		waitingForVideoKey = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Joins the application name, the instance name and the stream name; used only in log lines.
	 */
	private final String getStreamKey(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();		
	}
	
	/**
	 * With sorting on, each packet goes into the sorter with the current wall-clock time, and
	 * whatever packets the sorter releases for that time and window are processed in order.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long nowTime = System.currentTimeMillis();
			packetSorter.addPacket(packet,nowTime);
			
			List<AMFPacket> packets = packetSorter.getPackets(nowTime,packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket p : packets)
				{
					handlePacketSorted(stream,p);
				}
			}
		}
	}

	/**
	 * Records the stream key used by the codec warnings in handleHolderInternal, then runs the
	 * main packet logic.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		streamKey = getStreamKey(stream);
		handlePacket(stream, packet, false);
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean sorted)
	{
		try
		{
			long timecode = packet.getAbsTimecode();
			int type = packet.getType();
			int size = packet.getSize();
			
			// Empty packets are ignored completely and do not update any timecode.
			if (size <= 0)
				return;
			
			boolean keyFrame = false;
			boolean codecConfig = false;
			
			boolean addPacket = true;
			
			// Codec ids are read from the publish information on every packet until codecs are
			// resolved, so they can appear late.
			if (!codecsResolved)
			{
				if (videoCodecId == -1)
				{
					int publishVideoCodecId = stream.getPublishVideoCodecId();
					if (publishVideoCodecId != -1)
					{
						videoCodecId = publishVideoCodecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(-43 - 42, "")+this.getStreamKey(stream)+FileChunk.getChars(33 + 59, "")+FLVUtils.videoCodecToString(publishVideoCodecId)+Base64.insert("", 61 + 77)+isValidVideoCodec(publishVideoCodecId));
					}
				}
				
				if (audioCodecId == -1)
				{
					int publishAudioCodecId = stream.getPublishAudioCodecId();
					if (publishAudioCodecId != -1)
					{
						audioCodecId = publishAudioCodecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(12 - -32, "")+this.getStreamKey(stream)+Base64.insert("", 48 - -21)+FLVUtils.audioCodecToString(publishAudioCodecId)+Base64.insert("", 33 - 13)+isValidAudioCodec(publishAudioCodecId));
					}
				}
			}

			int videoCodec = -1;
			int audioCodec = -1;
			
			if (type == 9)
			{
				codecConfig = FLVUtils.isVideoCodecConfig(packet);
				keyFrame = FLVUtils.isVideoKeyFrame(packet);
				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());

				if (codecConfig)
				{
					// Chooses by the stream's published video codec, not by the codec byte of this
					// packet.
					switch(videoCodecId)
					{
						case 7:
							// The AVCC record starts after the 5-byte FLV video tag header: a
							// frame type and codec byte, an AVC packet type byte and a 3-byte
							// composition time.
							H264CodecConfigInfo info = (packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null);
							if (info != null)
							{
								byte[] codecConfigData = new byte[packet.getSize() - 5];
								System.arraycopy(packet.getData(), 5, codecConfigData, 0, codecConfigData.length);

								// A new config replaces the codec info that later video holders
								// carry. handleHolderInternal compares codec info to force a new
								// chunk when the config changes.
								videoCodecInfo = new MediaCodecInfoVideo();
								videoCodecInfo.setCodecId(7);
								videoCodecInfo.setVideoLevel(info.levelIDC);
								videoCodecInfo.setVideoProfile(info.profileIDC);
								videoCodecInfo.setVideoWidth(info.width);
								videoCodecInfo.setVideoHeight(info.height);
								videoCodecInfo.setDisplayWidth(info.displayWidth);
								videoCodecInfo.setDisplayHeight(info.displayHeight);
								videoCodecInfo.setFrameRate(info.frameRate);
								videoCodecInfo.setCodecConfig(codecConfigData); 

								
								if (logVideoConfig)
								{
									String s = Base64.insert("", 13 - -4);
									s += info.profileIDC + "" + info.levelIDC;
									
									// Profile 0x42 (Baseline) with level at or below 0x1E (3.0)
									// takes one log line and anything else takes the other; in
									// either case this logs only once.
									if (info.profileIDC == 0x42 && info.levelIDC <= 0x1E)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(-2 - -34, "")+this.getStreamKey(stream)+Base64.insert("", 27 * 63)+s+Base64.insert("", 45 * 21)+info.toString());
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(51 * 15, "")+this.getStreamKey(stream)+FileChunk.getChars(14 - 31, "")+s+FileChunk.getChars(29 + 91, "")+info.toString());

									logVideoConfig = false;
								}
							}
							break;
						default:
							break;
					}
				}
				
				// Drops video until the first key frame. Only the latest codec config packet from
				// that time is kept.
				if (waitingForVideoKey)
				{
					if (keyFrame)
					{
						waitingForVideoKey = false;
					}
					else
					{
						addPacket = false;
						
						if (codecConfig)
							pendingVideoPacket = packet;
					}
						
				}
			}
			else if (type == 8)
			{
				codecConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());

				if (codecConfig && audioCodec == 10)
				{
					// The AudioSpecificConfig follows the 2-byte FLV audio header, so at least 4
					// bytes are needed. A failed decode leaves aacFrame null, which turns off AAC
					// timestamp smoothing.
					aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
					if (aacFrame != null)
					{
						
						byte[] codecConfigData = new byte[packet.getSize() - 2];
						System.arraycopy(packet.getData(), 2, codecConfigData, 0, codecConfigData.length);

						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(10);
						audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						audioCodecInfo.setAudioChannels(aacFrame.getChannels());
						audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						audioCodecInfo.setCodecConfig(codecConfigData);								
						
						if (logAudioConfig)
						{
							String s = FileChunk.getChars(29 * 23, "") + aacFrame.getProfileObjectType();
							if (aacFrame.getChannels() <= 2 && aacFrame.getSampleRate() <= 48000)
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(71 - 49, "")+this.getStreamKey(stream)+Base64.insert("", 351 / 103)+s+FileChunk.getChars(16 - -12, "") + aacFrame.toString());
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(119 + 32, "")+this.getStreamKey(stream)+Base64.insert("", 860 / 181)+s+FileChunk.getChars(33 * 53, "") + aacFrame.toString());
	
							logAudioConfig = false;
						}
					}
				}
				
				// MP3 codec info is built once, from the 4 header bytes that follow the FLV audio
				// byte, and only if no audio codec info exists yet.
				if	(audioCodec == 2 &&
					audioCodecInfo == null &&
					packet.getSize() >= 5)
				{
					byte[] mp3HeaderBytes = new byte[4];
					MP3HeaderData mp3Header = new MP3HeaderData();
					
					System.arraycopy(packet.getData(),1,mp3HeaderBytes,0,4);
					// A result of 0 means no valid MP3 frame header was found, and the packet then
					// adds no codec info.
					int h = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
	
					if (h != 0)
					{
						MP3BufferedDecoder.decodeHeader(h, 0, mp3Header);
						
						int audioChannels = 2;
						
						// MP3 channel modes: 0-2 two channels, 3 single channel
						switch(mp3Header.h_mode)
						{
							case 0:
								audioChannels = 2;
								break;
							case 1:
								audioChannels = 2;
								break;
							case 2:
								audioChannels = 2;
								break;
							case 3:
								audioChannels = 1;
								break;
						}
	
						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(2);
						audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
						audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
						audioCodecInfo.setAudioChannels(audioChannels);
						audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));								
	
						if (this.logAudioConfig)
						{
							String mp3Desc = audioCodecInfo.toCodecsStr();
							
							// Object type 34 is logged at info level, and any other MP3 layer at
							// warn level.
							switch(audioCodecInfo.getAudioObjectType())
							{
							case 34:
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", -36 - -45)+this.getStreamKey(stream)+FileChunk.getChars(7 - 29, "")+mp3Desc+Base64.insert("", -15 - 39));
								break;
							default:
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.getChars(63 - -27, "")+this.getStreamKey(stream)+FileChunk.getChars(267 / 67, "")+mp3Desc+Base64.insert("", 44 - -44));
								break;
							}
							
							logAudioConfig = false;
						}
					}
				}
			}
			else if (type == 18)
			{
				// data packets are passed on as they are
			}
			else
			{
				addPacket = false;
			}
			
			if (addPacket)
			{
				if (type == 9)
				{
					// A video packet older than the last accepted one is dropped and counted
					// toward the consecutive-drop limit checked at the end of this method. An
					// accepted video packet resets that count.
					if (this.lastVideoTimecode >= 0 && timecode < this.lastVideoTimecode)
					{
						if (logAudioDrop)
						{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.getChars(1308 / 204, "")+getStreamKey(stream)+FileChunk.getChars(-42 - 63, "")+timecode+""+this.lastVideoTimecode);
							logAudioDrop = false;
						}
						audioDropCount++;
					}
					else
					{
						this.lastVideoTimecode = timecode;
						audioDropCount = 0;
						
						if (addPacket)
						{
							// PCR equals PTS here. Both are milliseconds, and the holder gets the
							// PCR in 90 kHz units, so 2000 ms becomes 180000.
							long PTSTimecode = timecode;
							long PCRTimecode = PTSTimecode;
							
							// The saved config packet is sent first as a codec config holder with
							// the key frame's timecode, so the decoder config comes before the
							// frame.
							if (this.pendingVideoPacket != null)
							{
								CupertinoPacketHolder vPendingHolder = new CupertinoPacketHolder(this.pendingVideoPacket, 9, videoCodec, true, timecode, PCRTimecode * 90);
								this.pendingVideoPacket = null;
								handleHolder(vPendingHolder);
							}
	
							CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 9, videoCodec, codecConfig, PTSTimecode, PCRTimecode * 90);
							
							holder.setKey(keyFrame);
							holder.setCodecInfo(videoCodecInfo);
							handleHolder(holder);
						}
					}
				}
				else if (type == 8)
				{
					// An audio packet older than the last accepted one is dropped and counted in
					// the same way. An accepted audio packet resets its count.
					if (this.lastAudioTimecode >= 0 && timecode < this.lastAudioTimecode)
					{
						if (logVideoDrop)
						{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.insert("", -42 - -30)+getStreamKey(stream)+Base64.insert("", 11 + 119)+timecode+""+this.lastAudioTimecode);
							logVideoDrop = false;
						}
						videoDropCount++;
					}
					else
					{
						this.lastAudioTimecode = timecode;
						videoDropCount = 0;
						
						// Default 90 kHz decode time, for example 1000 ms gives 90000. The
						// sample-count paths below may replace it.
						long dtsTimecode = timecode * 90;
						
						if	(
								size >= 5 &&
								audioCodec == 2
							)
						{

							
							if (mp3HeaderBytes == null)
							{
								mp3HeaderBytes = new byte[4];
								mp3HeaderData = new MP3HeaderData();
							}
							
							System.arraycopy(packet.getData(),1,mp3HeaderBytes,0,4);
							int h = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
			
							if (h != 0)
							{
								MP3BufferedDecoder.decodeHeader(h, 0, mp3HeaderData);
								
								int audioSamples = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int audioRate = MP3BufferedDecoder.frequency(mp3HeaderData);
								
								// If the sample rate is unchanged, the next sample index is
								// predicted from the frame's sample count. For example, at 44100
								// Hz with index 44100 and 1152 samples, the new index is 45252,
								// giving nt = 1026 ms. A timecode of 1026 matches, so the DTS
								// becomes round(45252*90000/44100) = 92351 instead of 92340.
								if (mp3SampleRate != -1 && mp3SampleRate == audioRate)
								{
									long newMp3SampleIndex = mp3SampleIndex + audioSamples;
									
									long nt = Math.round((newMp3SampleIndex * 1000.0) / mp3SampleRate);
									
									int diff = (int)Math.abs(nt - timecode);
									
									if (debugMP3Timecodes)
										System.out.println(Base64.insert("", 18 - -57)+diff+Base64.insert("", -3 - 19)+nt+""+timecode+""+mp3SampleRate);
									
									// close to the sample count: derive the 90kHz timestamp from the samples
									if (diff <= 1)
									{
										dtsTimecode = Math.round((double)(newMp3SampleIndex * 90000L) / mp3SampleRate);
										mp3SampleIndex = newMp3SampleIndex;
									}
									else
									{
										// If the drift is more than 1 ms, the sample index is
										// re-anchored to the packet timecode and the DTS stays at
										// timecode*90.
										mp3SampleIndex = Math.round((timecode * mp3SampleRate) / 1000.0);
										if (debugMP3Timecodes)
											System.out.println(Base64.insert("", 19 - 4)+mp3SampleIndex);
									}
								}
								else
								{
									// The first frame, or a change of sample rate, anchors the
									// sample index to the current timecode without smoothing.
									mp3SampleRate = audioRate;
									mp3SampleIndex = Math.round((timecode * mp3SampleRate) / 1000.0);
								}
							}
						}
						else if	(
								!codecConfig &&
								audioCodec == 10 &&
								aacFrame != null
								)
						{
							// Same smoothing for AAC. For example, at 48000 Hz with index 48000
							// plus 1024 samples, the new index is 49024, nt = 1021 ms, and the DTS
							// is 91920 instead of 91890.
							if (aacSampleRate != -1 && aacSampleRate == aacFrame.getSampleRate())
							{
								long newAACSampleIndex = aacSampleIndex + aacFrame.getSampleCount();
								
								long nt = Math.round((newAACSampleIndex * 1000.0) / aacSampleRate);
								
								int diff = (int)Math.abs(nt - timecode);
								
								if (debugAACTimecodes)
									System.out.println(FileChunk.getChars(59 * 3, "")+diff+FileChunk.getChars(24 - 6, "")+nt+""+timecode+""+aacSampleRate);
								
								if (diff <= 1)
								{
									dtsTimecode = Math.round((double)(newAACSampleIndex * 90000L) / aacSampleRate);
									aacSampleIndex = newAACSampleIndex;
								}
								else
								{
									aacSampleIndex = Math.round((timecode * aacSampleRate) / 1000.0);
									if (debugAACTimecodes)
										System.out.println(Base64.insert("", 5 * 39)+aacSampleIndex);
								}
							}
							else
							{
								aacSampleRate = aacFrame.getSampleRate();
								aacSampleIndex = Math.round((timecode * aacSampleRate) / 1000.0);
							}
						}
						
						
						if (addPacket)
						{
							CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 8, audioCodec, codecConfig, timecode, dtsTimecode);
							
							holder.setCodecInfo(audioCodecInfo);						

							// A new group takes the timecodes and codec of its first audio packet.
							// A partial group waits for more audio before it is passed on.
							if (audioGroup == null)
							{
								audioGroup = new CupertinoPacketHolder(null, 8, audioCodec, false, timecode, dtsTimecode);
								audioGroup.setCodecInfo(audioCodecInfo);
							}
							
							audioGroup.addHolder(holder);
							
							// With audioGroupCount at 1 or less, every audio packet is passed on
							// as its own group.
							if (audioGroup.getPacketCount() >= audioGroupCount)
							{
								handleHolder(audioGroup);
								audioGroup = null;
							}
						}
					}
				}
				else if (type == 18)
				{
					// Data packets older than the last one are dropped silently and do not count
					// toward the drop limit.
					if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
					{
						lastDataTimecode = timecode;
						if (addPacket)
						{
							long dtsTimecode = timecode * 90;

							CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 18, -1, codecConfig, timecode, dtsTimecode);
							
							holder.setKey(keyFrame);
							
							handleHolder(holder);
						}
					}
				}				
			}
		}catch(Exception e){
			// Any exception stops processing of this packet only. The drop check below still runs.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", 35 * 9)+e.toString());
			e.printStackTrace();
		}
		
		// More than 10 drops in a row of either count resets the stream, so timecodes start over
		// and the next chunk begins fresh.
		if (videoDropCount > 10 || audioDropCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.insert("", 55 * 37)+getStreamKey(stream)+FileChunk.getChars(1368 / 247, "")+videoDropCount+""+audioDropCount+FileChunk.getChars(63 * 7, ""));
			videoDropCount = 0;
			audioDropCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * A result with addHolder set means the holder is saved, not written. On a break, every saved
	 * holder, including the one just saved, is passed through again with a saved count of 0 so the
	 * size limits cannot trigger again, and only those that are still held back stay saved.
	 */
	public void handleHolder(CupertinoPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder,false,pendingHolders.size());

			if (result.addHolder)
				pendingHolders.add(holder);
			
			if (result.breakChunk)
			{
				// replay the saved holders, keeping those that are still held back
				List<CupertinoPacketHolder> breakHolders = new ArrayList<CupertinoPacketHolder>();
				for(CupertinoPacketHolder h : pendingHolders)
				{
					if (handleHolderInternal(h,true, 0).addHolder)
						breakHolders.add(h);
				}
				
				pendingHolders.clear();
				pendingHolders = breakHolders;
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(-46 - 50, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Only FLV codec 7 (H.264) counts as a valid video codec.
	 */
	public boolean isValidVideoCodec(int videoCodec)
	{
		switch(videoCodec)
		{
			case 7:
				return true;				
		}
		
		return false;
	}

	/**
	 * Only AAC (10) and MP3 (2) count as valid audio codecs.
	 */
	public boolean isValidAudioCodec(int videoCodec)
	{
		switch(videoCodec)
		{
			case 10:
			case 2:
				return true;				
		}
		
		return false;
	}

	
	/**
	 * Decides what to do with one holder. Until codecs are resolved, holders are saved. After
	 * that, holders that pass the codec gate are either written to the open chunk or held back for
	 * the next one, and doBreak asks the caller to replay the saved holders.
	 */
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder holder, boolean checkOnly, int pendingHolderSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		boolean doBreak = false;
		
		long PTSTimecode = holder.getTimecode();
		long PCRTimecode = holder.getTimecode();
		int type = holder.getType();
		
		long videoPTSOffset = 0;
		// Adds the composition time offset of a video packet. Audio group holders have no packet,
		// so their offset stays 0.
		if (type == 9 && holder.getPacket() != null)
			videoPTSOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		
		if (chunkBreakOnPTS)
			PCRTimecode += videoPTSOffset;

		long endTimecode = PTSTimecode + holder.getDuration();
		int codec = holder.getCodec();
		
		if (!codecsResolved)
		{
			boolean doReturn = false;
			// Codecs are resolved when both ids are known, or when more than maxSaveHolderSize
			// holders are saved, or when more than waitForCodecTime ms have passed since the first
			// holder. Resolving also requests a break, so all saved holders are replayed through
			// the chunk logic.
			if (firstTimecode == -1)
				firstTimecode = PTSTimecode;
			

			if (videoCodecId == -1 || audioCodecId == -1)
			{
				// wait for both codecs until too many holders are saved or too much time has passed
				if (pendingHolderSize > maxSaveHolderSize || (PTSTimecode - firstTimecode) > waitForCodecTime)
				{
					codecsResolved = true;
					result.addHolder = true;
					result.breakChunk = true;
				}
				else
				{
					result.addHolder = true;
				}

				doReturn=true;
			}
			else
			{
				codecsResolved = true;
				result.addHolder = true;
				result.breakChunk = true;
				doReturn=true;
			}
			
			if (doReturn)
			{
				if (codecsResolved)
				{
					if (videoCodecId != -1 && videoCodecId != 7)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.getChars(703 / 145, ""), Base64.insert("", 46 - -9), StringUtils.valueOf(streamKey),FLVUtils.videoCodecToString(videoCodecId)));
					
					if (videoCodecId == 7 && audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.insert("", 127 - 89),FileChunk.getChars(476 / 118, ""),StringUtils.valueOf(streamKey),FLVUtils.videoCodecToString(videoCodecId)+Base64.insert("", 45 * 13)+FLVUtils.audioCodecToString(audioCodecId)));
					
					if (audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.insert("", -29 - -47),FileChunk.getChars(59 * 15, ""),StringUtils.valueOf(streamKey), FLVUtils.audioCodecToString(audioCodecId)));
					
					// The chunk type becomes audio-only when there is no video codec or the writer
					// does not packetize video: 2 for MP3, 3 for AAC. Otherwise it stays 1.
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkType = 2;
					}
					else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
					{
						chunkType = 3;
					}
				}
				
				return result;
			}
		}

		// Audio passes only with AAC or MP3, video only with H.264 in a chunk type other than
		// MP3-only, and data always passes. A holder that fails is neither written nor saved.
		if	(type == 8 ? isValidAudioCodec(codec) : (type != 9 || (isValidVideoCodec(codec) && chunkType != 2)))
		{
			// The chunk whose break was decided earlier is ended at this holder's timecode. All
			// per-chunk state is then reset, so the codec info is sent again for the next chunk.
			if (chunkEndPending)
			{
				endChunk(PTSTimecode);
				
				chunkEndPending = false;
				
				lastAudioEndTime  = -1L;
				chunkStartTimecode = -1L;
	            chunkFirstTimecode = -1L;
	            chunkBaseTimecode = -1L;
	            chunkEndTimecode = -1L;
	            
	            chunkStarted = false;
	            chunkAudioCodecInfo = null;
	            chunkAudioCodecInfoSent = false;
	            chunkVideoCodecInfo = null;
	            chunkVideoCodecInfoSent = false;
	            keyCountInChunk = 0L;
			}
			
            if (chunkFirstTimecode == -1L)
            	chunkFirstTimecode = PTSTimecode;
            
            // Audio/video mode. A key frame that meets a boundary condition marks the start of the
            // next chunk and is held back. Audio is still written to the current chunk until its
            // end time reaches that key frame, and then the chunk breaks. Video after the marked
            // start is held back.
            if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
            {
            	boolean key = false;
            	
            	if (type == 9)
            	{
            		if (chunkStarted)
            		{
            			result.addHolder = true;
            			
            			key = holder.isKey();
            		}
            		else if (holder.isKey())
            		{
	            		boolean forceNewChunk = false;
	            		MediaCodecInfoVideo vci = (MediaCodecInfoVideo)holder.getCodecInfo();
	            		
	            		if (vci != null)
	            		{
	            			if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(vci))
	            				forceNewChunk = true;
	            			
	            			if (chunkVideoCodecInfo == null)
	            				chunkVideoCodecInfo = vci;
	            		}
	            		
	            		if (pendingDiscontinuity)
	            		{
	            			forceNewChunk = true;
	            			pendingDiscontinuity = false;
	            		}
	
	            		keyCountInChunk++;
	            		
	            		if (chunkBaseTimecode < 0)
	            		{
	            			chunkBaseTimecode = PCRTimecode;
	                        // Rounds up to the next multiple of the target. With a target of
	                        // 10000, a base of 23500 gives 30000, and a base of 30000 gives 40000.
	                        chunkEndTimecode = chunkDurationTarget * (1 + (chunkBaseTimecode / chunkDurationTarget));
	            		}
	            		
	            		// A new chunk starts on a codec config change, a discontinuity, the key
	            		// frame after maxChunkKeyCount of them, a timecode earlier than the
	            		// chunk's first one, or a PCR at or past the grid boundary.
	            		if (forceNewChunk || keyCountInChunk > maxChunkKeyCount || PTSTimecode < chunkFirstTimecode || PCRTimecode >= chunkEndTimecode)
	            		{
	        	            chunkStartTimecode = PTSTimecode;
	        	            chunkStarted = true;
	        	            
	        	            result.addHolder = true;
	            		}
            		}
            	}
            	else if (type == 8)
            	{
	            	if (chunkAudioCodecInfo == null)
	            		chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo(); 

	            	lastAudioEndTime = endTimecode;
            	}

            	if (chunkStarted)
            	{
	            	// In this check key is true only for a key frame that arrives after the start
	            	// was marked. The audio holder that triggers the break is held back for the
	            	// next chunk.
	            	if (pendingHolderSize > maxSaveHolderSize || key || lastAudioEndTime >= chunkStartTimecode)
	            	{
	                    doBreak = true;
	                    if (type == 8)
	                    	result.addHolder = true;
	            	}
            	}
            }
            else if (isValidVideoCodec(videoCodecId))
            {
            	if (holder.isKey())
            	{
            		boolean forceNewChunk = false;
            		MediaCodecInfoVideo vci = (MediaCodecInfoVideo)holder.getCodecInfo();
            		
            		if (vci != null)
            		{
            			if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(vci))
            				forceNewChunk = true;
            			
            			if (chunkVideoCodecInfo == null)
            				chunkVideoCodecInfo = vci;
            		}
            		
            		if (pendingDiscontinuity)
            		{
            			forceNewChunk = true;
            			pendingDiscontinuity = false;
            		}

            		keyCountInChunk++;
            		
            		if (chunkBaseTimecode < 0)
            		{
            			chunkBaseTimecode = PCRTimecode;
                        chunkEndTimecode = chunkDurationTarget * (1 + (chunkBaseTimecode / chunkDurationTarget));
            		}
            		
            		if (forceNewChunk || keyCountInChunk > maxChunkKeyCount || PTSTimecode < chunkFirstTimecode || PCRTimecode >= chunkEndTimecode)
            		{
        	            chunkStartTimecode = PTSTimecode;
        	            chunkStarted = true;
                        doBreak = true;        	            
        	            result.addHolder = true;
            		}
            	}
            }
            else
            {
            	boolean forceNewChunk=false;
            	
        		if (pendingDiscontinuity)
        		{
        			forceNewChunk = true;
        			pendingDiscontinuity = false;
        		}
            	
            	if (forceNewChunk)
            		doBreak=true;
            	else if (pendingHolderSize > maxSaveHolderSize)
            		doBreak=true;
            	else if	(endTimecode < chunkFirstTimecode || endTimecode - chunkFirstTimecode >= chunkDurationTarget)
            		doBreak=true;
            }
            
            // The chunk is opened lazily at the first holder written to it, using
            // chunkFirstTimecode. Codec info is sent at most once per chunk, before that chunk's
            // first holder.
            if (!result.addHolder)
            {
            	if (!chunkStartPending)
            	{
            		startChunk(chunkFirstTimecode);
            		chunkStartPending = true;
            	}
            	
            	if (holder.getType() == 8 && chunkAudioCodecInfo == null)
            	{
	        		chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
            	}
            	
                if (chunkAudioCodecInfo != null && !chunkAudioCodecInfoSent)
                {
                	chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
                	chunkAudioCodecInfoSent = true;
                }
                
                if (chunkVideoCodecInfo != null && !chunkVideoCodecInfoSent)
                {
                	chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
                	chunkVideoCodecInfoSent = true;
                }
            	
            	// The writer can turn off each media type. Holders of a turned-off type are not
            	// written, but they still affect the chunk decisions.
            	boolean addHolder = true;
            	switch(holder.getType())
            	{
            		case 8:
            			if (!chunkWriter.isPacketizeAudio())
            				addHolder = false;
            			break;
            		case 9:
            			if (!chunkWriter.isPacketizeVideo())
            				addHolder = false;
            			break;
            		case 18:
            			if (!chunkWriter.isPacketizeData())
            				addHolder = false;
            			break;
            	}
            	
            	if (addHolder)
            		addHolderToChunk(holder);
            }
		}
		
		if (doBreak)
		{
			// If no chunk was opened, there is nothing to end. Otherwise the end is deferred to
			// the next holder that passes the gate.
			if (chunkStartPending)
			{
				chunkEndPending = true;
				chunkStartPending = false;
			}
			
			result.breakChunk = true;
		}
		
		return result;
	}

	private final void startChunk(long timecode)
	{
		// Passes the chunk type and both codec ids fixed when codecs were resolved.
		chunkWriter.startChunk(chunkType, videoCodecId, audioCodecId, timecode);
	}

	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}

	private final void addHolderToChunk(CupertinoPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Number of audio packets in each group holder passed to handleHolder.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		// Also sets the grid that chunk boundaries are rounded to in video modes.
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}
	
	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Limit on saved holders. Exceeding it resolves codecs early or forces a chunk break.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	/**
	 * A chunk breaks at the key frame that would exceed this count.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * A positive value turns on reordering through the packet sorter with this window.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * When true, chunk boundaries use the presentation time, which is the decode time plus the
	 * composition offset.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	/**
	 * addHolder means hold back for replay; breakChunk means end the current chunk and replay the
	 * saved holders.
	 */
	class HandlerHolderResult
	{
		boolean addHolder = false;
		boolean breakChunk = false;
	}
}
