/*
 * Turns a live stream's FLV-style packets (8 audio, 9 video, 18 data) into recorded chunks that go
 * to an IDvrPacketWriter. handlePacket can reorder packets by arrival time, and handlePacketSorted
 * then drops out-of-order or over-long packets, extracts codec configuration and computes a 90 kHz
 * presentation time. It wraps packets in DvrPacketHolders, grouping audio several frames at a
 * time, and passes them to handleHolder. handleHolderInternal is a state machine over the chunk
 * fields that either writes a holder into the current chunk or keeps it in pendingHolders until a
 * chunk boundary, when the pending list is replayed. initCapabilities and setChunkWriter must run
 * before packets arrive, and startStream or resetStream clears per-stream packet state.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

public class DvrPacketHandler
{
	private final static Class<DvrPacketHandler> logClass = DvrPacketHandler.class;

	private static boolean debugLogging = false;
	
	/**
	 * Set by resetStream; the next key frame (or, with no valid video codec, the next holder)
	 * forces a chunk break and clears it.
	 */
	private boolean resetRequested = false;
	/**
	 * While true, video packets are discarded until a key frame arrives; it only starts true when
	 * video is recorded.
	 */
	private boolean waitingForVideoKey = true;
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private long lastAudioDataTimecode = -1;
	private long lastVideoDataTimecode = -1;
	private AACFrame aacCodecConfig = null;
	private int audioSampleRate = -1;
	private long audioPtsBase = -1;
	private int mp3SampleRate = -1;
	private long mp3SampleBase = -1;
	private DvrPacketHolder audioGroupHolder = null;
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean chunkReady = false;
	/**
	 * Timecode of the first non-data holder seen before chunkReady, used to time out the wait for
	 * codec ids.
	 */
	private long firstPacketTimecode = -1;
	// chunk type handed to the writer; set to 2 (MP3) or 3 (AAC) for audio only streams
	private int chunkType = 1;	
	/**
	 * Holders kept back instead of written, either while codec ids are unknown or across a pending
	 * chunk break; replayed in order by handleHolder.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();

	/**
	 * Number of non-config audio holders gathered into one group holder before it is passed to
	 * handleHolder.
	 */
	private int audioGroupCount = 3;
	/**
	 * Longest span, in holder timecode units, to wait for codec ids before the first chunk starts
	 * anyway.
	 */
	private int waitForCodecTime = 8000;
	/**
	 * A chunk may break at a key frame only once its span from chunkStartTimecode is strictly
	 * greater than this.
	 */
	private int chunkDurationMinimum = 1500;
	/**
	 * Break span used when no valid video codec is known, measured the same way as
	 * chunkDurationMinimum.
	 */
	private int chunkTargetDuration = 2000;
	/**
	 * When more holders than this are pending, the codec wait ends and a pending break is forced.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Non-config audio and video packets whose getTimecode() exceeds this are logged and skipped.
	 */
	private int packetDurationMaximum = 5000;
	/**
	 * A chunk is broken once it has seen more key frames than this, whatever its duration.
	 */
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPts = true; // measure chunk durations on the video composition time instead of the timecode

	private boolean debugAacTimecodes = false;
	private boolean debugMp3Timecodes = false;
	
	private byte mp3HeaderBytes[] = null;
	private MP3HeaderData mp3Header = null;
	

	// codec info of the current chunk
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
		
	// chunk state
	private long chunkLastAudioTimecode = -1;
	/**
	 * Timecode plus duration of the last audio holder in the current chunk; a pending break
	 * completes once this passes chunkBreakTimecode.
	 */
	private long chunkEndAudioTimecode = -1;
	/**
	 * Timecode of the key frame that made a break pending; audio is written into the old chunk
	 * until it reaches this point.
	 */
	private long chunkBreakTimecode = -1;
	private boolean chunkBreakPending = false;
	private long chunkStartTimecode = -1;
	private long chunkStartUtcTimecode = -1;
	private long chunkKeyCount = 0;
	/**
	 * True between startChunk and the break that marks the chunk for ending, so each chunk is
	 * started once and only a started chunk is ended.
	 */
	private boolean chunkStartSent = false;
	/**
	 * Set at a break and acted on by the next valid holder, which calls endChunk before the new
	 * chunk's first holder is written.
	 */
	private boolean chunkEndPending = false;
			
	private IDvrPacketWriter chunkWriter = null;
	private String streamName = null;
	private int videoDroppedCount = 0;
	private int audioDroppedCount = 0;
	private boolean firstAudioDropWarning = true;
	private boolean firstVideoDropWarning = true;

	private MediaCodecInfoAudio audioConfigCodecInfo = null;	
	private MediaCodecInfoVideo videoConfigCodecInfo = null;
	private AMFPacket videoConfigPacket = null;
	private boolean metadataSent = false;
	/**
	 * The data packet matched in handlePacketSorted; sendStreamMetadata prefers it over the
	 * metadata provider's packet.
	 */
	private AMFPacket audioConfigPacket;
	
	private boolean canRecordAudioFlag = true;
	private boolean canRecordVideoFlag = true;
	private boolean canRecordDataFlag = true;
	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;
	
	private boolean debugTossedHolders = false;
	
	/**
	 * Milliseconds of arrival-time reordering; zero or less sends packets straight through.
	 */
	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * waitingForVideoKey is recomputed here because it depends on the video flag set in this call.
	 */
	public void initCapabilities(boolean canRecordAudio, boolean canRecordVideo, boolean canRecordData)
	{
		canRecordAudioFlag = canRecordAudio;
		canRecordVideoFlag = canRecordVideo;
		canRecordDataFlag = canRecordData;
		waitingForVideoKey = canRecordVideo();
	}
	
	/**
	 * Clears per-stream packet state at the start of publishing; unlike resetStream it does not
	 * request a chunk break.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		if (debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 289 / 59)+describeStream(stream)+"");
	}
	
	/**
	 * Clears packet state and sets resetRequested so the chunk logic cuts a new chunk at the next
	 * suitable holder. Chunk state, codec ids, chunkReady and the audio group holder are left as
	 * they are.
	 */
	public void resetStream(IMediaStream stream)
	{
		resetState();
		resetRequested = true;
	}
	
	/**
	 * Resets the last-seen timecodes so out-of-order checks start fresh, clears pending holders
	 * and replaces the sorter so no packets of the old run get replayed. metadataSent is cleared
	 * so metadata is written again on the next packet.
	 */
	private final void resetState()
	{
		videoDroppedCount=0;
		audioDroppedCount=0;
		firstAudioDropWarning=true;
		firstVideoDropWarning=true;		

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastAudioDataTimecode = -1;
		lastVideoDataTimecode = -1;
		lastDataTimecode = -1;
		
		waitingForVideoKey = canRecordVideo();
		
		metadataSent=false;
				
		pendingHolders.clear();
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Logs one line per packet with a format chosen by type: video shows key frame, config flag
	 * and codec id, audio shows config flag and codec id, data and other types show only timecode
	 * and packet.
	 */
	private final void logPacket(IMediaStream stream, DvrAMFPacket packet)
	{
		String streamInfo = String.format(Base64.insert("", 51 * 23), describeStream(stream));
		
		int type = packet.getType();
		if (type == 9)
		{
			boolean keyFrame = FLVUtils.isVideoKeyFrame(packet);
			boolean codecConfig = FLVUtils.isVideoCodecConfig(packet);
			int videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());

			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(67 + 54, ""), streamInfo, packet.getAbsTimecode(), (keyFrame ? Base64.insert("", 53 - -38) : Base64.insert("", 1006 / 252)), (codecConfig ? Base64.insert("", 1042 / 188) : Base64.insert("#$%&'", 7 * 37)), videoCodecId, packet));
		}
		else if (type == 8)
		{
			boolean codecConfig = FLVUtils.isAudioCodecConfig(packet);
			int audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(288 / 92, ""), streamInfo, packet.getAbsTimecode(), (codecConfig ? FileChunk.getChars(63 * 35, "") : FileChunk.getChars(193 / 41, "$%&'(")), audioCodecId, packet));
		}
		else if (type == 18)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", -41 - 9), streamInfo, packet.getAbsTimecode(), packet));
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(121 - 45, ""), packet.getAbsTimecode(), streamInfo, packet.getAbsTimecode(), packet));
		}
	}

	/**
	 * Concatenates application name, instance name and stream name for log lines.
	 */
	private final String describeStream(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}
	
	/**
	 * Entry point for every packet. Raw logging runs for the first debugRawPacketLimit packets, or
	 * for all of them when the limit is 0.
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if (debugRawPackets && (debugRawPacketLimit==0 || debugRawPacketCount < debugRawPacketLimit))
		{		
			debugRawPacketCount++;
			logPacket(stream, packet);
		}

		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			// Packets are stamped with the wall-clock time of arrival; the sorter returns those it
			// releases for this time and window, and each is processed in the returned order.
			long time = System.currentTimeMillis();
			packetSorter.addPacket(packet, time);
			List list = packetSorter.getPackets(time, packetSortTime);
			if (list.size() > 0)
			{
				for(DvrAMFPacket pkt : (List<DvrAMFPacket>)list)
				{
					handlePacketSorted(stream, pkt);
				}
			}
		}
		
	}
	
	// packet types: 8 audio, 9 video, 18 data
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
		// Any exception here is logged and the packet is dropped, but the drop-count check after
		// the try still runs.
		try
		{
			int type = packet.getType();
			if (!shouldIgnorePacket(packet, type))
			{
				long timecode = packet.getAbsTimecode();
				// Milliseconds times 90 gives the 90 kHz clock; audio packets may replace this
				// value with a sample-count-based one below.
				long packetTimecode = timecode * 90L;
				int size = packet.getSize();
				if (size > 0)
				{
					boolean isCodecConfig = false;
					boolean keyFrame = false;
					boolean isValid = true;
					int videoCodec = -1;
					int audioCodec = -1;

					if (type == 18)
					{
						try
						{
							byte data[] = packet.getData();
							if (data != null && data.length > 0)
							{
								// A leading zero byte is skipped before AMF decoding.
								int offset = 0;
								if (data[0] == 0)
									offset++;
								AMFDataList list = new AMFDataList(data, offset, data.length-offset);
								if (list.size() > 1)
								{
									// AMF type 2 is a string; a fixed leading command name is
									// removed so the second string can be checked as the real
									// command.
									if (list.get(0).getType() == 2)
									{
										String cmd = list.getString(0);
										if (cmd.equals(Base64.insert("", 1123 / 232)))
											list.remove(0);

										if (list.size() > 1)
										{
											if (list.get(0).getType() == 2)
											{
												cmd = list.getString(0);
												if (cmd.equalsIgnoreCase(Base64.insert("", 895 / 190)))
													audioConfigPacket = packet;
											}
										}
									}
								}
							}
						}
						catch(Exception e)
						{
							// A malformed data packet only logs; the packet itself still continues
							// as a valid data packet.
							WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(75 - 26, "")+e.toString());
						}
							
					}			
					
					// codec ids still unknown: take them from the published stream
					if (!chunkReady)
					{
						if (videoCodecId == -1)
						{
							if (canRecordVideo())
							{
								int streamVideoCodec = stream.getPublishVideoCodecId();
								if (streamVideoCodec != -1)
								{
									videoCodecId = streamVideoCodec;
									WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 63 * 19)+describeStream(stream)+Base64.insert("", 490 / 108)+FLVUtils.videoCodecToString(streamVideoCodec)+Base64.insert("", 15 * 61)+isValidVideoCodec(streamVideoCodec));		
								}
							}
						}
						
						if (audioCodecId == -1)
						{
							if (canRecordAudio())
							{
								int streamAudioCodec = stream.getPublishAudioCodecId();
								if (streamAudioCodec != -1)
								{
									audioCodecId = streamAudioCodec;
									WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 38 - -4)+describeStream(stream)+FileChunk.getChars(58 - 36, "")+FLVUtils.audioCodecToString(streamAudioCodec)+Base64.insert("", 37 * 21)+isValidAudioCodec(streamAudioCodec));		
								}
							}
						}
					}
					
					if (type == 9)
					{

						isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
						keyFrame = FLVUtils.isVideoKeyFrame(packet);

						videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
						if (isCodecConfig && videoCodec == 7)
						{
							// The AVC decoder configuration starts after the five-byte FLV video
							// header (flags, packet type, three-byte composition offset), so a
							// packet of five bytes or fewer has no configuration.
							H264CodecConfigInfo avcConfigInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
							if (avcConfigInfo != null)
							{
								byte avcc[] = new byte[packet.getSize()-5];
								System.arraycopy(packet.getData(), 5, avcc, 0, avcc.length);
								// A new codec info object per configuration packet;
								// handleHolderInternal compares it with the chunk's codec info at
								// each key frame to detect a change.
								videoConfigCodecInfo = new MediaCodecInfoVideo();
								videoConfigCodecInfo.setCodecId(7);
								videoConfigCodecInfo.setVideoLevel(avcConfigInfo.levelIDC);
								videoConfigCodecInfo.setVideoProfile(avcConfigInfo.profileIDC);
								videoConfigCodecInfo.setVideoWidth(avcConfigInfo.width);
								videoConfigCodecInfo.setVideoHeight(avcConfigInfo.height);
								videoConfigCodecInfo.setDisplayWidth(avcConfigInfo.displayWidth);
								videoConfigCodecInfo.setDisplayHeight(avcConfigInfo.displayHeight);
								videoConfigCodecInfo.setFrameRate(avcConfigInfo.frameRate);
								videoConfigCodecInfo.setCodecConfig(avcc);
							}
						}
						
						if (waitingForVideoKey)
						{
							if (keyFrame)
							{
								waitingForVideoKey = false;
							} 
							else
							{
								isValid = false;
								if (isCodecConfig)
									videoConfigPacket = packet;
							}
						}
					}
					else if (type == 8)
					{
						isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
						audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());

						if (isCodecConfig)
						{
							if (audioCodec == 10)
							{
								// The AAC AudioSpecificConfig follows the two-byte FLV audio
								// header; at least two bytes of it are required.
								aacCodecConfig = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
								if (aacCodecConfig != null)
								{
									byte aacConfig[] = new byte[packet.getSize()-2];
									System.arraycopy(packet.getData(), 2, aacConfig, 0, aacConfig.length);
									
									audioConfigCodecInfo = new MediaCodecInfoAudio();
									audioConfigCodecInfo.setCodecId(10);
									audioConfigCodecInfo.setAudioObjectType(aacCodecConfig.getProfileObjectType());
									audioConfigCodecInfo.setAudioSamplesPerFrame(aacCodecConfig.getSampleCount());
									audioConfigCodecInfo.setAudioChannels(aacCodecConfig.getChannels());
									audioConfigCodecInfo.setAudioSampleFrequency(aacCodecConfig.getSampleRate());
									audioConfigCodecInfo.setCodecConfig(aacConfig);
								}						
							}
						}
						else if (audioCodec == 2)
						{
							// For MP3 there is no config packet, so codec info is built once from
							// the header of the first frame of five bytes or more, read after the
							// one-byte FLV audio header.
							if (audioConfigCodecInfo == null && packet.getSize() >= 5)
							{
								byte mp3HeaderBytes[] = new byte[4];
								MP3HeaderData header = new MP3HeaderData();
								
								System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
								int headerVal = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, header);
								if (headerVal != 0)
								{
									MP3BufferedDecoder.decodeHeader(headerVal, 0, header);
									
									int channels = 2;
									// MPEG audio mode 3 is single channel; the other three modes
									// are stereo variants, so they map to two channels.
									switch (header.h_mode)
									{
										case 0:
											channels = 2;
											break;
										case 1:
											channels = 2;
											break;
										case 2:
											channels = 2;
											break;
										case 3:
											channels = 1;
											break;
									}
									
									audioConfigCodecInfo = new MediaCodecInfoAudio();
									audioConfigCodecInfo.setCodecId(2);
									audioConfigCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
									audioConfigCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
									audioConfigCodecInfo.setAudioChannels(channels);
									audioConfigCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
									audioConfigCodecInfo.setCodecConfig(mp3HeaderBytes);
								}						
							}				
						}

					}
					else if (type == 18)
					{
						// data packets stay valid
					}
					else
					{
						// other packet types are not recorded
						isValid = false;
					}

					if (isValid)
					{
						if (type == 9)
						{
							// Video older than the last accepted video packet is dropped and
							// counted; the warning is logged once until resetState.
							if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
							{
								if (firstVideoDropWarning)
								{
									WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(57 * 45, "")+describeStream(stream)+FileChunk.getChars(189 / 53, "")+timecode+""+lastVideoTimecode);
									firstVideoDropWarning = false;
								}
								videoDroppedCount++;
							}
							else if (!isCodecConfig && packet.getTimecode() > packetDurationMaximum)
							{
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(70 + 3, "")+describeStream(stream)+Base64.insert("", 119 - 101)+packet);
							}
							else
							{
								lastVideoTimecode = timecode;
								
								if (!isCodecConfig)
									lastVideoDataTimecode = timecode;
								
								videoDroppedCount=0;
								
								if (isValid)
								{
									// Metadata goes to the writer before the first holder, so its
									// timecode is that of the first valid packet.
									sendStreamMetadata(stream, timecode);
									
									// Video config packets produce no holder; their content
									// travels as the codec info attached to later holders.
									if (!isCodecConfig)
									{
										DvrPacketHolder holder = new DvrPacketHolder(packet, 9, videoCodec, isCodecConfig, timecode, packetTimecode);
										holder.setUtcTimecode(packet.getUtcTime());
										holder.setKey(keyFrame);
										holder.setCodecInfo(videoConfigCodecInfo);
										handleHolder(holder);						
									}
								}
							}
						}
						else if (type == 8)
						{
							// Same ordering and duration rules as video, with separate counters
							// and warning flag.
							if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
							{
								if (firstAudioDropWarning)
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", -58 - 46)+describeStream(stream)+FileChunk.getChars(-42 - -63, "")+timecode+Base64.insert("", 508 / 118)+lastAudioTimecode);
									firstAudioDropWarning = false;
								}
								audioDroppedCount++;
							}
							else if (!isCodecConfig && packet.getTimecode() > packetDurationMaximum)
							{
								WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 125 + 1)+describeStream(stream)+FileChunk.getChars(381 / 117, "")+packet);
							}
							else
							{
								lastAudioTimecode = timecode;
								
								if (!isCodecConfig)
									lastAudioDataTimecode = timecode;

								audioDroppedCount=0;
												
								if (isValid)
								{
									// derive the audio pts from the sample count when it stays close to the timecode
									if (size >= 5 && audioCodec == 2)
									{
										if (mp3HeaderBytes == null)
										{
											mp3HeaderBytes = new byte[4];
											mp3Header = new MP3HeaderData();
										}
										System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
										int headerVal = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
										if (headerVal != 0)
										{
											MP3BufferedDecoder.decodeHeader(headerVal, 0, mp3Header);
											int mp3SampleRate2 = MP3BufferedDecoder.frequency(mp3Header);
											
											if (mp3SampleRate == -1 || mp3SampleRate != mp3SampleRate2)
											{
													mp3SampleRate = mp3SampleRate2;
													mp3SampleBase = Math.round(timecode*mp3SampleRate/1000.0);
											}
											else
											{											
													int frameSize = MP3BufferedDecoder.samples_per_frame(mp3Header);
													long newPtsBase = mp3SampleBase + frameSize;
													long adjustedSampleTime = Math.round(newPtsBase*1000.0/mp3SampleRate);
													
													int timecodeDiff = (int)Math.abs(adjustedSampleTime-timecode);
													
													if (debugMp3Timecodes)
														System.out.println(FileChunk.getChars(61 + 119, "")+timecodeDiff+FileChunk.getChars(539 / 157, "")+adjustedSampleTime+""+timecode+""+mp3SampleRate);
													
													// The sample-based time is kept only within 1 ms of
													// the packet timecode; otherwise the base is
													// resynchronised to the timecode and the 90 kHz
													// value from the timecode is kept.
													if (timecodeDiff <= 1)
													{
														packetTimecode = Math.round((double)(newPtsBase*90000L)/mp3SampleRate);
														mp3SampleBase = newPtsBase;
													}
													else
													{
														mp3SampleBase = Math.round(timecode*mp3SampleRate/1000.0);
														if (debugMp3Timecodes)
															System.out.println(Base64.insert("", 44 + 102)+mp3SampleBase);											
													}											
											}										
										}
									}
									else if (!isCodecConfig && audioCodec == 10 && aacCodecConfig != null)
									{
										if (audioSampleRate == -1 || audioSampleRate != aacCodecConfig.getSampleRate())
										{
												audioSampleRate = aacCodecConfig.getSampleRate();
												audioPtsBase = Math.round(timecode*audioSampleRate/1000.0);
										}
										else
										{											
												// Example at 44100 Hz with 1024 samples: base 44100
												// from timecode 1000; next packet at 1023 gives base
												// 45124, which is 1023 ms, diff 0, so packetTimecode
												// becomes round(45124*90000/44100) = 92090 instead
												// of 1023*90 = 92070.
												int frameSize = aacCodecConfig.getSampleCount();
												long newPtsBase = audioPtsBase + frameSize;
												long adjustedSampleTime = Math.round(newPtsBase*1000.0/audioSampleRate);
												
												int timecodeDiff = (int)Math.abs(adjustedSampleTime-timecode);
																					
												if (debugAacTimecodes)
													System.out.println(Base64.insert("", -58 - 5)+timecodeDiff+Base64.insert("", 991 / 254)+adjustedSampleTime+""+timecode+""+audioSampleRate);
												
												if (timecodeDiff <= 1)
												{
													packetTimecode = Math.round((double)(newPtsBase*90000L)/audioSampleRate);
													audioPtsBase = newPtsBase;
												}
												else
												{
													audioPtsBase = Math.round(timecode*audioSampleRate/1000.0);
													if (debugAacTimecodes)
														System.out.println(FileChunk.getChars(39 - -53, "")+audioPtsBase);											
												}									
										}
									}						
									
									sendStreamMetadata(stream, timecode);

									// The group holder takes its timecodes, codec info and UTC
									// time from the first audio packet that arrives while no group
									// is open.
									if (audioGroupHolder == null)
									{
										audioGroupHolder = new DvrPacketHolder(null, 8, audioCodec, false, timecode, packetTimecode);
										audioGroupHolder.setCodecInfo(audioConfigCodecInfo);						 
										audioGroupHolder.setUtcTimecode(packet.getUtcTime());
									}

									DvrPacketHolder holder = new DvrPacketHolder(packet, 8, audioCodec, isCodecConfig, timecode, packetTimecode);
									holder.setCodecInfo(audioConfigCodecInfo);						 
									holder.setUtcTimecode(packet.getUtcTime());

									// Config packets are not added to the group, so they do not
									// count toward audioGroupCount.
									if (!isCodecConfig)
										audioGroupHolder.addHolder(holder);
									
									// Example with audioGroupCount 3: frames at 0, 23 and 46 form
									// one group, handed on when the third arrives; the next frame
									// opens a new group.
									if (audioGroupHolder.getPacketCount() >= audioGroupCount)
									{
										handleHolder(audioGroupHolder);
										audioGroupHolder = null;
									}
								}
							}
						}
						else if (type == 18)
						{
							// skip data packets older than the last one
							if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
							{
								lastDataTimecode = timecode;
								
								sendStreamMetadata(stream, timecode);
								
								if (isValid && !isCodecConfig)
								{
									DvrPacketHolder holder = new DvrPacketHolder(packet, 18, -1, isCodecConfig, timecode, packetTimecode);
									holder.setKey(keyFrame);
									holder.setUtcTimecode(packet.getUtcTime());
									handleHolder(holder);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 1234 / 217)+e.toString());
			e.printStackTrace();
		}
		
		// More than 10 drops of one type with no accepted packet of that type in between resets
		// the stream, which also forces a chunk break.
		if (audioDroppedCount > 10 || videoDroppedCount > 10)
		{
			WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(3 - 36, "")+describeStream(stream)+Base64.insert("", 1481 / 250)+audioDroppedCount+""+videoDroppedCount+FileChunk.getChars(57 * 57, ""));
			audioDroppedCount=0;
			videoDroppedCount=0;
			resetStream(stream);
		}
		
	}

	/**
	 * Filters by the capability flags from initCapabilities; packets of other types are not
	 * ignored here and are rejected later as invalid.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int type)
	{
		if (type == 8 && !canRecordAudio())
			return true;
		
		if (type == 9 && !canRecordVideo())
			return true;
		
		if (type == 18 && !canRecordData())
			return true;
		
		return false;
	}
	

	/**
	 * Runs once per reset cycle; metadataSent is set even when nothing was found, so the provider
	 * is not asked again for every packet.
	 */
	private final void sendStreamMetadata(IMediaStream stream, long timecode)
	{
		if (metadataSent)
			return;
		
		AMFPacket metadata = null;
		// send the stored onMetaData packet, else the one from the stream's metadata provider
		if (audioConfigPacket != null)
			metadata = audioConfigPacket;
		else
			metadata = getStreamStartMetadata(stream, timecode);
		
		if (metadata != null)
			writeMetadata(timecode, metadata);
		
		metadataSent = true;		
	}
	

	/**
	 * Asks the stream's metadata provider for its stream-start packets at this timecode and uses
	 * only the first; null stream, null provider or an empty list gives null.
	 */
	private final AMFPacket getStreamStartMetadata(IMediaStream stream, long timecode)
	{
		if (stream == null)
			return null;
		
		IMediaStreamMetaDataProvider streamMetadataProvider = stream.getMetaDataProvider();
		if (streamMetadataProvider == null)
			return null;
		
		List<AMFPacket> metadataList = new ArrayList<AMFPacket>();
		streamMetadataProvider.onStreamStart(metadataList, timecode);
		if (metadataList.size() <= 0)
			return null;
		
		return metadataList.get(0);
	}	
	
	/**
	 * An accepted result means the holder is kept back, so it is appended to pendingHolders. On a
	 * break every pending holder is replayed with a count of 0: one that is kept again goes back
	 * to the front, and one kept twice in a row is logged and discarded, so the loop always ends.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			HandlerHolderResult clearHandled = handleHolderInternal(holder, pendingHolders.size());
			
			if (clearHandled.accepted)
				pendingHolders.add(holder);
			
			DvrPacketHolder prevHolder = null;
			if (clearHandled.breakChunk)
			{
				while(!pendingHolders.isEmpty())
				{
					DvrPacketHolder pendingHolder = pendingHolders.remove(0);
					clearHandled = handleHolderInternal(pendingHolder, 0);
					if (clearHandled.accepted)
					{
						// After being put back, the same holder is taken again on the next pass,
						// where prevHolder equals it.
						if (pendingHolder != prevHolder)
							pendingHolders.add(0, pendingHolder);
						else
						{
							WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 49 - 24)+pendingHolder);

							if (debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
								
								logger.warn(FileChunk.getChars(110 - 106, ""));
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", pendingHolder);
								logger.warn(FileChunk.getChars(99 + 64, ""));
								for(DvrPacketHolder tmpHolder : pendingHolders)
								{
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", tmpHolder);
								}
							}
						}
					}
					prevHolder = pendingHolder;
				}				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(472 / 154, "")+e.toString());
			e.printStackTrace();
		}
	}
		
	// 7: H.264
	public boolean isValidVideoCodec(int videoCodecId)
	{
		if (videoCodecId == 7)
			return true;
		return false;
	}

	// 10: AAC, 2: MP3
	public boolean isValidAudioCodec(int audioCodecId)
	{
		if (audioCodecId != 10 
				&& audioCodecId != 2)
			return false;
		return true;
	}

	/**
	 * accepted means the holder was not written and must stay pending; breakChunk asks
	 * handleHolder to replay the pending list.
	 */
	class HandlerHolderResult
	{
		boolean accepted = false;
		boolean breakChunk = false;

		@Override
		public String toString()
		{
			return FileChunk.getChars(91 + 25, "")+accepted+Base64.insert("", 1 + 52)+breakChunk;
		}
	}
	
	/**
	 * Decides whether a holder is written now or kept back and whether a chunk boundary is
	 * reached. pendingHolderCount is the pending list size for new holders and 0 during replay, so
	 * size-based breaks only fire for new holders. Time values come from getPacketTimecode; with
	 * chunkBreakOnPts the video composition offset is added to the value used for break timing.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingHolderCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		long timecode = holder.getPacketTimecode();
		long utcTimecode = holder.getUtcTimecode();
		long packetTimecode = holder.getPacketTimecode();
		int type = holder.getType();
		int codec = holder.getCodec();
		long videoTcOfs = 0;
		
		if (type == 9)
		{
			if (holder.getPacket() != null)
				videoTcOfs = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		
		if (chunkBreakOnPts)
			packetTimecode += videoTcOfs;
		
		long packetEndTimecode = timecode+holder.getDuration();

		// Until chunkReady every holder is kept back. The holder that makes the stream ready also
		// asks for a replay, so all held holders, itself included, are processed again.
		if (!chunkReady)
		{
			boolean valid = false;
			if (type == 18)
			{
				// allow metadata packets until the stream is ready
				valid = true;
				result.accepted = true;
			}
			else 
			{
				if (firstPacketTimecode == -1)
					firstPacketTimecode = timecode;
				
				// Ready when every recorded media type has a codec id, or when waiting has gone on
				// too long. Example with waitForCodecTime 8000 and a first timecode of 1000: a
				// holder at 9001 ends the wait even without codec ids.
				if	(canRecordAudio() && canRecordVideo() && videoCodecId != -1 && audioCodecId != -1)
				{
					chunkReady = true;
					valid = true;
					result.accepted = true;
					result.breakChunk = true;
				}
				else if (canRecordAudio() && !canRecordVideo() && audioCodecId != -1)
				{
					chunkReady = true;
					valid = true;
					result.accepted = true;
					result.breakChunk = true;
				}
				else if (!canRecordAudio() && canRecordVideo() && videoCodecId != -1)
				{
					chunkReady = true;
					valid = true;
					result.accepted = true;
					result.breakChunk = true;
				}
				else if (pendingHolderCount > maxSaveHolderSize || (timecode-firstPacketTimecode > waitForCodecTime))
				{
					chunkReady = true;
					valid = true;
					result.accepted = true;
					result.breakChunk = true;
				}
				else
				{
					// keep holding packets while waiting for codec info
					valid = true;
					result.accepted = true;
				}
			}
			
			if (valid)
			{
				if (chunkReady)
				{
					// An audio-only chunk type is chosen when there is no video codec id or the
					// writer cannot record video; it stays 1 otherwise.
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
						chunkType = 2;
					else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
						chunkType = 3;
				}
				return result;
			}
		}
		
		// After readiness, a holder with an invalid codec returns a default result, neither
		// written nor kept, so it is dropped.
		if (type == 8)
		{
			if (!isValidAudioCodec(codec))
				return result;
		}else if (type == 9)
		{
			if (!isValidVideoCodec(codec))
				return result;
			// In MP3 audio-only chunks video holders are dropped with a warning.
			if (chunkType == 2)
			{
				logger.warn(FileChunk.getChars(21 - -55, ""));
				return result;
			}
		}
				
		if (chunkEndPending)
		{
			if (debugLogging)
				logger.info(String.format(FileChunk.getChars(63 * 39, ""), timecode, chunkLastAudioTimecode));
			
			// The chunk ends at the first holder processed after the break; the held audio end
			// timecode is passed as the second argument.
			endChunk(timecode, chunkEndAudioTimecode);
			chunkLastAudioTimecode = -1;
			chunkEndAudioTimecode = -1;
			chunkBreakTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartUtcTimecode = -1;
			chunkBreakPending = false;

			chunkAudioCodecInfo = null;
			this.audioCodecInfoSent = false;
			chunkVideoCodecInfo = null;
			this.videoCodecInfoSent = false;
			
			chunkKeyCount = 0;
			chunkEndPending = false;
		}
		
		// setup timing and duration info
		if (chunkStartTimecode == -1)
			chunkStartTimecode = timecode;

		if (chunkStartUtcTimecode == -1)
			chunkStartUtcTimecode=utcTimecode;
		
		boolean chunkBreak = false;
		
		// determine valid chunk break
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean chunkBreakTimeExceeded = false;

			if (type == 9)
			{
				if (chunkBreakPending)
				{
					// A second key frame while a break is pending completes the break at once.
					chunkBreakTimeExceeded = holder.isKey();
					result.accepted = true;
				}
				else
				{
					if (holder.isKey())
					{
						boolean chunkBreakOnLiveBitrateUpdate = false;
						
						MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
						if (videoCodecInfo != null)
						{
							if (chunkVideoCodecInfo != null)
							{
								// A key frame whose codec info differs from the chunk's first one
								// (for example a new size or profile) forces a break.
								if (!chunkVideoCodecInfo.equals(videoCodecInfo))
									chunkBreakOnLiveBitrateUpdate = true;								
							}
							
							if (chunkVideoCodecInfo == null)
								chunkVideoCodecInfo = videoCodecInfo;
						}

						if (this.resetRequested)
						{
							chunkBreakOnLiveBitrateUpdate = true;
							this.resetRequested = false;
						}
						
						chunkKeyCount++;
						// The first key frame of a chunk never breaks it, so each chunk starts on
						// a key frame. Example with chunkDurationMinimum 1500 and a start at 0: a
						// key frame at 1500 does not break, one at 1501 does.
						if (chunkKeyCount > 1)
						{
							if (chunkBreakOnLiveBitrateUpdate || chunkKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode || (chunkBreakOnPts ? exceedsChunkMinimum(packetTimecode) : exceedsChunkMinimum(timecode)))
							{
								chunkBreakTimecode = timecode;
								chunkBreakPending = true;
								result.accepted = true;
							}
						}
					}						

				}
			}
			else if (type == 8)
			{
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				// Audio end is tracked even when no break is pending, so a break can complete on
				// the first audio holder after the key frame.
				chunkEndAudioTimecode = packetEndTimecode;
				chunkLastAudioTimecode = timecode;
			}
			
			if (chunkBreakPending)
			{
				boolean exceedsMaxHolderCount = (pendingHolderCount > maxSaveHolderSize);
				
				// Example: break at 2000; audio at 1990 lasting 23 ends at 2013, so the break
				// completes. The audio holder is kept, and the replay ends the chunk, starts the
				// next one with the key frame and then writes the audio into it.
				if (chunkEndAudioTimecode > chunkBreakTimecode || exceedsMaxHolderCount || chunkBreakTimeExceeded)
				{
					chunkBreak = true;

					// audio packets at the break are held for the next chunk
					if (type == 8)
						result.accepted = true;
				}
			}

			
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			if (holder.isKey())
			{
				boolean chunkBreakOnLiveBitrateUpdate = false;
				
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					if (chunkVideoCodecInfo != null)
					{
						if (!chunkVideoCodecInfo.equals(videoCodecInfo))
							chunkBreakOnLiveBitrateUpdate = true;								
					}
					
					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = videoCodecInfo;
				}

				if (this.resetRequested)
				{
					chunkBreakOnLiveBitrateUpdate = true;
					this.resetRequested = false;
				}

				
				chunkKeyCount++;
				if (chunkBreakOnLiveBitrateUpdate || pendingHolderCount > maxSaveHolderSize || chunkKeyCount > maxChunkKeyCount || timecode < chunkStartTimecode || exceedsChunkMinimum(packetTimecode))
				{
					chunkBreakTimecode = timecode;
					chunkBreakPending = true;
					chunkBreak = true;
					result.accepted = true;
				}
			}						
		}
		else
		{
			boolean chunkBreakOnLiveBitrateUpdate = false;
			
			if (this.resetRequested)
			{
				chunkBreakOnLiveBitrateUpdate = true;
				this.resetRequested = false;
			}			
			
			if (chunkBreakOnLiveBitrateUpdate || pendingHolderCount > maxSaveHolderSize || timecode < chunkStartTimecode || exceedsChunkTarget(timecode))
			{
				chunkBreak = true;
				result.accepted = true;
			}
		}
		
		// A holder that is not kept back is written. The chunk is started lazily here, so its
		// start timecode is that of the first holder after the previous end.
		if (!result.accepted)
		{
			if (!chunkStartSent)
			{
				if (debugLogging)
					logger.info(FileChunk.getChars(111 + 106, "")+streamName+Base64.insert("", 49 * 31)+chunkStartTimecode+FileChunk.getChars(21 * 23, "")+chunkStartUtcTimecode);				

				startChunk(chunkStartTimecode, chunkStartUtcTimecode);
				chunkStartSent = true;
			}

			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
   	   		
			// Codec info goes to the writer once per chunk, before the chunk's first holder.
			if (chunkAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoSent = true;
			}

			if (chunkVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}
			
			boolean canWrite = true;
			
			switch(holder.getType())
			{
				case 8:
					canWrite = chunkWriter.canRecordAudio();
					break;
				case 9:
					canWrite = chunkWriter.canRecordVideo();
					break;
				case 18:
					canWrite = chunkWriter.canRecordData();
					break;
			}
		
			// Holders of a type the writer cannot record are dropped silently.
			if (canWrite)
				addHolderToChunk(holder);
		}
		
		if (chunkBreak)
		{
			// The writer's endChunk is delayed to the next holder; a break before any chunk start
			// only asks for a replay.
			if (chunkStartSent)
			{
				chunkEndPending = true;
				chunkStartSent = false;
			}
			
			result.breakChunk = true;
		}

		return result;
	}

	
	/**
	 * Strict comparison: a span equal to chunkDurationMinimum does not count.
	 */
	private final boolean exceedsChunkMinimum(long packetTimecode)
	{
		return packetTimecode - chunkStartTimecode > chunkDurationMinimum;
	}
	
	/**
	 * Strict comparison against chunkTargetDuration, with the same units as chunkStartTimecode.
	 */
	private final boolean exceedsChunkTarget(long packetTimecode)
	{
		return packetTimecode - chunkStartTimecode > chunkTargetDuration;
	}	
	
	/**
	 * Sets metadataSent itself as well, so metadata is written only once even when called
	 * directly.
	 */
	private final void writeMetadata(long timecode, AMFPacket packet)
	{
		if (packet!= null)
		{
			metadataSent = true;
			chunkWriter.sendOnMetadata(timecode, packet);
		}
	}
	
	/**
	 * The chunk type and codec ids are read at start time, so they must be settled before the
	 * first chunk starts.
	 */
	private final void startChunk(long timecode, long utcTimecode)
	{
		chunkWriter.startChunk(chunkType, videoCodecId, audioCodecId, timecode, utcTimecode);
	}

	private final void endChunk(long timecode, long utcTimecode)
	{
		chunkWriter.endChunk(timecode, utcTimecode);
	}	
	
	private final void addHolderToChunk(DvrPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}


	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Values of 1 or less send each non-config audio holder on as its own group.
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

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}

	public int getPacketDurationMaximum()
	{
		return packetDurationMaximum;
	}
	
	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}

	/**
	 * Must be set before any holder reaches the chunk stage; the writer is used without a null
	 * check.
	 */
	public void setChunkWriter(IDvrPacketWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}
	
	public boolean isDebugAACTimecodes()
	{
		return debugAacTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAacTimecodes)
	{
		this.debugAacTimecodes = debugAacTimecodes;
	}

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A quantity of 0 logs every raw packet while the flag is on.
	 */
	public void setDebugRawPackets(boolean debugLogPackets, int maxPacketLogQuantity)
	{
		this.debugRawPackets = debugLogPackets;
		this.debugRawPacketLimit = maxPacketLogQuantity;
	}

	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMp3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMp3Timecodes)
	{
		this.debugMp3Timecodes = debugMp3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio()
	{
		return canRecordAudioFlag;
	}
	
	public boolean canRecordVideo()
	{
		return canRecordVideoFlag;
	}

	public boolean canRecordData()
	{
		return canRecordDataFlag;
	}

	
	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Setting a value above 0 sends every later packet through the sorter; 0 or less processes
	 * packets as they arrive.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPts;
	}

	/**
	 * Chooses between composition time and timecode for the minimum-duration check at key frames.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPts = chunkBreakOnPTS;
	}
	
}
