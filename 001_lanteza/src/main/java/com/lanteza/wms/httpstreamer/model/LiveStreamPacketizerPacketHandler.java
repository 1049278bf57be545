/*
 * Splits a live stream's audio, video and data packets into chunks and hands them to a chunk
 * writer. handlePacket can first reorder packets through a wall-clock sorter. It then drops
 * packets whose codec the writer rejects, pulls codec info from AVC, AAC, WebM or MP3 packets,
 * rejects timecodes that go backwards, smooths AAC and MP3 presentation times on a sample clock,
 * and wraps each packet in a holder. handleHolder passes holders to handleHolderInternal. That
 * method first buffers holders until the codecs are known or a wait limit passes, then opens and
 * closes chunks on key frames or durations, saving holders that belong to the next chunk and
 * replaying them whenever a chunk closes. setChunkWriter must be called before any packet arrives,
 * because codec checks and all chunk output go through the writer.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Mode passed to the writer on every startChunk; audio-only is chosen when the codecs lock
	 * with no video codec or with a writer that does not packetize video.
	 */
	public static final int STREAMMODE_AUDIOVIDEO = 1;
	public static final int STREAMMODE_AUDIO = 2;

	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";

	/**
	 * Read on key frames to force a chunk break, and cleared there once used.
	 */
	protected boolean didStreamReset = false;
		
	/**
	 * Until the first video key frame, video packets are not written; only the latest video codec
	 * config among them is kept.
	 */
	protected boolean waitForKeyFrame = true;

	/**
	 * Last accepted timecode per packet type, -1 when none yet; an incoming timecode lower than
	 * this is rejected.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;
	
	/**
	 * Last decoded AAC config; its sample rate and samples per frame drive the AAC
	 * presentation-time smoothing.
	 */
	protected AACFrame aacFrame = null;
	/**
	 * Running position in samples plus the rate it was counted at, so presentation times come from
	 * sample counts instead of millisecond timecodes.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	protected int lastMP3SampleRate = -1;
	protected long lastMP3Timecode = -1;
	
	/**
	 * Collects audio holders while audioGroupCount is above 1; null between groups.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;
	
	/**
	 * Stream-wide codec ids from the publisher, -1 until known; codec locking and chunk mode
	 * decisions read these fields.
	 */
	protected int videoCodec = -1;
	protected int audioCodec = -1;
	
	/**
	 * Once locked, codec ids are no longer queried and holders go through chunk logic instead of
	 * being buffered; the start timecode marks when buffering began.
	 */
	protected boolean codecIsLocked = false;
	protected long codecLockStartTimecode = -1;
	
	protected int streamMode = STREAMMODE_AUDIOVIDEO;

	/**
	 * Holders waiting to be processed again: those buffered before the codec lock and those held
	 * after a chunk's end key. They are replayed in arrival order on a rebuild.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();

	protected int audioGroupCount = 0;				// number of audio packets to group together (set to 0 to disable, set to 2 to put two audio packets in one chunk packet)
	/**
	 * Longest span of holder timecodes, in ms, buffered before locking on whatever codecs are
	 * known.
	 */
	protected int waitForCodecTime = 9000; 			// in ms
	/**
	 * Chunks end on the first video key frame at or past the next multiple of this many ms after
	 * the chunk's first key frame.
	 */
	protected int chunkDurationTarget = 10000;
	protected int chunkDurationTolerance = 500;
	/**
	 * Once more holders than this are saved, locking or chunk ending is forced so the saved list
	 * cannot grow without bound.
	 */
	protected int maxSaveHolderSize = 500;
	protected int maxChunkKeyCount = 50;			// forces a new chunk after this # of keys (keyframes/idr frames)
	protected boolean chunkBreakOnPTS = true;
	protected int packetSortTime = 0;				// waits for packets to sort in ms before processing them.

	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;
	
	protected byte[] mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;
	
	protected boolean enableDataEvents = true;

	/**
	 * Codec info for the chunk being built and whether the writer has received it yet; all four
	 * are cleared when the chunk ends.
	 */
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;

	/**
	 * Per-chunk boundary state, reset together when a pending chunk end is applied.
	 */
	protected long chunkLastAudioTimecode = -1;
	protected long chunkHitEndKeyTimecode = -1;
	protected boolean chunkHitEndKey = false;
	protected long chunkStartTimecode = -1;
	protected long chunkStartKeyTimecode = -1;
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;
	protected boolean isChunkOpen = false;
	/**
	 * A chunk end is deferred to the next valid holder so the chunk closes at that holder's start
	 * timecode.
	 */
	protected boolean sendEndChunk = false;
	
	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;
	
	/**
	 * Last video codec config seen while waiting for a key frame; it is emitted just before the
	 * first accepted video packet.
	 */
	protected AMFPacket saveVideoCodecConfig = null;
	
	/**
	 * Count of consecutive backwards timecodes per type; more than 10 resets the stream. The
	 * warning flags let each type warn once per reset.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	
	/**
	 * Latest decoded codec info, attached to every later holder of that type.
	 */
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	
	/**
	 * Replaced on each reset, so packets still waiting in the old sorter are dropped.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public LiveStreamPacketizerPacketHandler()
	{
	}
	
	/**
	 * Resets timecode tracking, then logs with the stream's context string.
	 */
	public void startStream(IMediaStream stream)
	{
		doStreamReset();
		WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 23 * 57) + getContextStr(stream) + "");
	}

	public void resetStream(IMediaStream stream)
	{
		doStreamReset();
	}

	/**
	 * Clears only timecode tracking, key-frame waiting and the sorter; the codec lock, chunk state
	 * and saved holders stay as they are, so chunking goes on across a reset.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		waitForKeyFrame = true;
		
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Concatenates application, application instance and stream names to tag log lines.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}
	
	/**
	 * With a sort time of 0 or less, each packet goes straight through. Otherwise it is added to
	 * the sorter with the current wall time, and whatever packets the sorter releases for that
	 * time and window are handled in the order returned.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
			return;
		}

		long currentTime = System.currentTimeMillis();

		packetSorter.addPacket(packet, currentTime);
		List<AMFPacket> packets = packetSorter.getPackets(currentTime, packetSortTime);
		if (packets.size() > 0)
		{
			for (AMFPacket p : packets)
			{
				handlePacketSorted(stream, p);
			}
		}		
	}
	
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}
	
	/**
	 * Classifies one packet, updates codec info and timecode state, and passes a holder on; every
	 * exception is logged and swallowed so one bad packet does not stop the stream.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean skipAVCCMediaCodecInfo)
	{
		try
		{
			long timecode = packet.getAbsTimecode();
			int packetType = packet.getType();
			int packetSize = packet.getSize();

			// Empty packets are dropped before any state changes.
			if (packetSize <= 0)
				return;
			
			boolean saveOnly = false;
			boolean isKeyFrame = false;
			boolean isCodecConfigBoolean = false;
			
			// get the codec ids from the stream
			if (!codecIsLocked)
			{
				if (videoCodec == -1)
				{
					int videoCodec2 = stream.getPublishVideoCodecId();
					if (videoCodec2 != -1)
					{
						videoCodec = videoCodec2;
						WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 61 * 23) + getContextStr(stream) + Base64.insert("", 620 / 120) + FLVUtils.videoCodecToString(videoCodec2) + FileChunk.getChars(61 - 27, "") + isValidVideoCodec(videoCodec2));
					}
				}
				
				if (audioCodec == -1)
				{
					int audioCodec2 = stream.getPublishAudioCodecId();
					if (audioCodec2 != -1)
					{
						audioCodec = audioCodec2;
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(-32 - -42, "") + getContextStr(stream) + FileChunk.getChars(683 / 184, "") + FLVUtils.audioCodecToString(audioCodec2) + FileChunk.getChars(18 - -64, "") + isValidAudioCodec(audioCodec2));
					}
				}
			}

			// These locals hold this packet's own codec and shadow the stream-wide fields for the
			// rest of the method; holders carry the per-packet value.
			int videoCodec = -1;
			int audioCodec = -1;
			
			if (packetType == 9) // video
			{
				isCodecConfigBoolean = FLVUtils.isVideoCodecConfig(packet);
				isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
				
				// Packets the writer rejects return here, before any timecode state changes.
				if (!isValidVideoCodec(videoCodec))
					return;

			    // get the AVC or WebM video codec info
				if (isCodecConfigBoolean)
				{
					switch (videoCodec)
					{
						// In FLV the AVC payload is preceded by 5 bytes (codec byte, packet type,
						// 3-byte composition offset), so the AVCC record starts at offset 5. If
						// the packet is too short or decoding fails, the previous codecInfoVideo
						// stays.
						case 7: // AVC
						{
							// demux the flv message to get the actual codec config data.
							H264CodecConfigInfo codecConfigInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
							if (codecConfigInfo != null)
							{
								// strip off the flv message header
								byte[] codecConfig = new byte[packet.getSize() - 5];
								System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
								
								codecInfoVideo = new MediaCodecInfoVideo();
								codecInfoVideo.setCodecId(7);
								codecInfoVideo.setVideoLevel(codecConfigInfo.levelIDC);
								codecInfoVideo.setVideoProfile(codecConfigInfo.profileIDC);
								codecInfoVideo.setVideoWidth(codecConfigInfo.width);
								codecInfoVideo.setVideoHeight(codecConfigInfo.height);
								codecInfoVideo.setDisplayWidth(codecConfigInfo.displayWidth);
								codecInfoVideo.setDisplayHeight(codecConfigInfo.displayHeight);
								codecInfoVideo.setFrameRate(codecConfigInfo.frameRate);
								codecInfoVideo.setCodecConfig(codecConfig);
							}
	
						}
						break;
						
						// WebM track data is read after the same 5-byte header.
						case 8: // WebM video
						{
							byte[] data = packet.getData();
							int start = 5;
							codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(data, start, data.length - start);
						}
						break;

						default:
							break;
					}
				}
				
				// The first key frame ends the wait. Earlier packets are marked saveOnly and never
				// written, though a config packet among them is kept to send later.
				if (waitForKeyFrame)
				{
					if (isKeyFrame)
						waitForKeyFrame = false;
					else
					{
						if (isCodecConfigBoolean)
							saveVideoCodecConfig = packet;
						
						// don't process anymore for this packet
						saveOnly = true;
					}
				}
			}
			else if (packetType == 8) // audio
			{
				isCodecConfigBoolean = FLVUtils.isAudioCodecConfig(packet);
				audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());

				if (!isValidAudioCodec(audioCodec))
					return;
				
				if (isCodecConfigBoolean)
				{
					// decode the codec config packet
					switch (audioCodec)
					{
						// Audio payloads follow a 2-byte FLV header (sound byte and packet type),
						// so decoding starts at offset 2.
						case 9: // WebM Audio
						{
							byte[] data = packet.getData();
							int start = 2;
							codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(data, start, data.length - start);
						}
						break;

						case 10: // AAC
						{
							// At least 4 bytes are needed: the 2-byte header plus the minimum AAC
							// config.
							aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
							if (aacFrame != null)
							{
								// strip off the flv message header
								byte[] codecConfig = new byte[packet.getSize() - 2];
								System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);

								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(10);
								codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
								codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								codecInfoAudio.setAudioChannels(aacFrame.getChannels());
								codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
								codecInfoAudio.setCodecConfig(codecConfig);
							}
						}
						break;
					}
				}
				
				// MP3 has no config packet, so codec info comes from the first frame header found
				// in bytes 1 to 4. syncHeader returns 0 when no header is found, leaving
				// codecInfoAudio null so the next frame tries again.
				if (audioCodec == 2 && codecInfoAudio == null)
				{
					// process MP3 frames to get codec config
					if (packet.getSize() >= 5)
					{
						byte[] headerData = new byte[4];
						MP3HeaderData hd = new MP3HeaderData();
						byte tagByte = 0;
						System.arraycopy(packet.getData(), 1, headerData, 0, 4);
						int frameSize = MP3BufferedDecoder.syncHeader(tagByte, headerData, hd);
						if (frameSize != 0)
						{
							MP3BufferedDecoder.decodeHeader(frameSize, 0, hd);
							
				            // MP3 mode 3 is single channel; the other modes give 2 channels.
				            int channels = 2;
				            switch (hd.h_mode)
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
				            
							codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(2);
							codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(hd.h_layer));
							codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hd));
							codecInfoAudio.setAudioChannels(channels);
							codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hd));
						}
					}
				}
			}
			else if (packetType != 18) // data
				return;

			if (!saveOnly)
			{
				if (packetType == 9)
				{
					// A backwards video timecode drops the packet, warns once until reset and
					// counts toward the reset in the finally block.
					if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
					{
						if (lastAdjVideoTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(-37 - 30, "") + getContextStr(stream) + Base64.insert("", 503 / 138) + timecode + "" + lastVideoTimecode);
							lastAdjVideoTimecodeWarning = false;
						}
						
						lastAdjVideoTimecodeBackwardsCount++;
					}
					else
					{
						lastVideoTimecode = timecode;
						lastAdjVideoTimecodeBackwardsCount = 0;
						
						if (saveOnly)
							return;
						
						// The held config goes first, flagged as config and given this packet's
						// timecode, so the writer sees it before the first key frame. Presentation
						// times use a 90 kHz clock: 1000 ms gives 90000.
						if (saveVideoCodecConfig != null)
						{
							LiveStreamPacketizerPacketHolder holder1 = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, 9, videoCodec, true, timecode, timecode * 90);
							saveVideoCodecConfig = null;
							handleHolder(holder1);
						}
						
						LiveStreamPacketizerPacketHolder holder1 = new LiveStreamPacketizerPacketHolder(packet, 9, videoCodec, isCodecConfigBoolean, timecode, timecode * 90);
						holder1.setKey(isKeyFrame);
						holder1.setCodecInfo(codecInfoVideo);
						handleHolder(holder1);
					}
				}
				else if (packetType == 8)
				{
					if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
					{
						if (lastAdjAudioTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(-6 - 47, "") + getContextStr(stream) + Base64.insert("", 31 + 90) + timecode + "" + lastAudioTimecode);
							lastAdjAudioTimecodeWarning = false;
						}
						
						lastAdjAudioTimecodeBackwardsCount++;
					}
					else
					{
						lastAudioTimecode = timecode;
						lastAdjAudioTimecodeBackwardsCount = 0;

						// Default presentation time; the MP3 and AAC branches may replace it with
						// a sample-based value.
						long timecodePTS = timecode * 90;

						if (packetSize >= 5 && audioCodec == 2)
						{
							if (mp3HeaderBuf == null) {
								mp3HeaderBuf = new byte[4];
								mp3HeaderData = new MP3HeaderData();
							}
							
							byte tagByte = 0;

							System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, 4);
							int frameSize = MP3BufferedDecoder.syncHeader(tagByte, mp3HeaderBuf, mp3HeaderData);
							if (frameSize != 0)
							{
								MP3BufferedDecoder.decodeHeader(frameSize, 0, mp3HeaderData);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
								
								// On the first frame or a rate change, the sample counter restarts
								// from the timecode: 1000 ms at 44100 Hz gives 44100 samples.
								if (lastMP3SampleRate == -1 || lastMP3SampleRate != mp3SampleRate)
								{
									lastMP3SampleRate = mp3SampleRate;
									lastMP3Timecode = Math.round((timecode * lastMP3SampleRate) / 1000.0);
								}
								else
								{
									// Next frame: 44100 + 1152 = 45252 samples, which maps to
									// round(1026.1) = 1026 ms. If the packet timecode is within 1
									// ms of that, the time is round(45252 * 90000 / 44100) = 92351
									// instead of 1026 * 90 = 92340, and the counter advances.
									// Otherwise the counter restarts from the packet timecode.
									long mp3Timecode2 = lastMP3Timecode + samplesPerFrame;
									
									long mp3TimecodeCheck = Math.round((mp3Timecode2 * 1000.0) / lastMP3SampleRate);
									int timecodeAdj = (int)(Math.abs(mp3TimecodeCheck - timecode));
		
									if (debugMP3Timecodes)
										System.out.println(FileChunk.getChars(51 * 31, "") + timecodeAdj + FileChunk.getChars(37 * 55, "") + mp3TimecodeCheck + "" + timecode + "" + lastMP3SampleRate);
									
									// we are within 1 ms of timecode then maintain sample rate
									if (timecodeAdj <= 1)
									{
										timecodePTS = Math.round(((mp3Timecode2 * 90000) / (double)lastMP3SampleRate));
										lastMP3Timecode = mp3Timecode2;
									}
									else
									{
										lastMP3Timecode = Math.round((timecode * lastMP3SampleRate) / 1000.0);
										
										if (debugMP3Timecodes)
											System.out.println(FileChunk.getChars(-30 - -53, "") + lastMP3Timecode);
									}
								}
							}
						}
						else if (!isCodecConfigBoolean && audioCodec == 10 && aacFrame != null)
						{
							if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
							{
								lastAACSampleRate = aacFrame.getSampleRate();
								lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000.0);
							}
							else
							{
								long aacTimecode2 = lastAACTimecode + aacFrame.getSampleCount();
								
								long aacTimecodeCheck = Math.round((aacTimecode2 * 1000.0) / lastAACSampleRate);
								int timecodeAdj = (int)(Math.abs(aacTimecodeCheck - timecode));
	
								if (debugAACTimecodes)
									System.out.println(Base64.insert("", 129 / 31) + timecodeAdj + FileChunk.getChars(31 * 59, "") + aacTimecodeCheck + "" + timecode + "" + lastAACSampleRate);
								
								// we are within 1 ms of timecode then maintain sample rate
								if (timecodeAdj <= 1)
								{
									timecodePTS = Math.round(((aacTimecode2 * 90000) / (double)lastAACSampleRate));
									lastAACTimecode = aacTimecode2;
								}
								else
								{
									lastAACTimecode = Math.round((timecode * lastAACSampleRate) / 1000.0);
									
									if (debugAACTimecodes)
										System.out.println(Base64.insert("", -31 - 28) + lastAACTimecode);
								}								
							}
						}
						
						if (saveOnly)
							return;
						
						LiveStreamPacketizerPacketHolder holder1 = new LiveStreamPacketizerPacketHolder(packet, 8, audioCodec, isCodecConfigBoolean, timecode, timecodePTS);
						holder1.setCodecInfo(codecInfoAudio);
						
						// When grouping, the group holder takes the first member's timecode and
						// presentation time and is passed on once it has audioGroupCount packets.
						// A partial group waits for more audio.
						if (audioGroupCount > 1)
						{
							if (audioGroupPacket == null)
							{
								audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8, audioCodec, false, timecode, timecodePTS);
								audioGroupPacket.setCodecInfo(codecInfoAudio);
							}
							
							audioGroupPacket.addHolder(holder1);
							
							if (audioGroupPacket.getPacketCount() >= audioGroupCount)
							{
								handleHolder(audioGroupPacket);
								audioGroupPacket = null;
							}
							
						}
						else
						{
							handleHolder(holder1);
						}
					}
				}
				else if (packetType == 18)
				{
					// Backwards data timecodes are dropped silently and are not counted toward a
					// reset.
					if (lastDataTimecode >= 0 && timecode < lastDataTimecode)
					{
					}
					else
					{
						lastDataTimecode = timecode;
						
						if (saveOnly)
							return;
						
						// Data holders carry codec -1; handleHolderInternal treats any data holder
						// as valid.
						LiveStreamPacketizerPacketHolder holder1 = new LiveStreamPacketizerPacketHolder(packet, 18, -1, isCodecConfigBoolean, timecode, timecode * 90);
						holder1.setKey(isKeyFrame);
						handleHolder(holder1);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", 579 / 94) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			// Runs after early returns too. On the 11th consecutive backwards packet of either
			// type, both counters clear and timecode tracking resets, so the next packet is
			// accepted and video again waits for a key frame.
			if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(639 / 158, "") + getContextStr(stream) + FileChunk.getChars(506 / 129, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + FileChunk.getChars(107 + 86, ""));
				lastAdjAudioTimecodeBackwardsCount = 0;
				lastAdjVideoTimecodeBackwardsCount = 0;
				resetStream(stream);
			}
		}
	}


	/**
	 * The new holder is added before a rebuild, so it is replayed with the earlier saved holders.
	 * Replays pass a saved size of 0, so the size limit cannot trigger during a replay. Only
	 * holders asked to be saved again form the new list.
	 */
	public void handleHolder(LiveStreamPacketizerPacketHolder holder1)
	{
		try
		{
			HandlerHolderResult holderResult = handleHolderInternal(holder1, false, savedHolders.size());
			
			if (holderResult.saveHolder)
				savedHolders.add(holder1);
			
			if (holderResult.rebuildSaved)
			{
				List<LiveStreamPacketizerPacketHolder> filteredHolderList = new ArrayList<LiveStreamPacketizerPacketHolder>();
				for (LiveStreamPacketizerPacketHolder holder2 : savedHolders)
				{
					HandlerHolderResult holderResult2 = handleHolderInternal(holder2, true, 0);
					if (holderResult2.saveHolder)
						filteredHolderList.add(holder2);
				}
				
				savedHolders.clear();
				savedHolders = filteredHolderList;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("", -38 - -55) + e.toString());
			e.printStackTrace();
		}			
	}

	/**
	 * saveHolder keeps the holder for a later replay instead of writing it; rebuildSaved asks the
	 * caller to replay the saved list now.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean rebuildSaved = false;
	}
	
	/**
	 * Decides, per holder, whether it is buffered, written into the open chunk, or kept for the
	 * next chunk, and updates chunk boundaries on the way.
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder1, boolean isReplayed, int savedHolderSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		long timecodeStart = holder1.getTimecode();
		long timecode = holder1.getTimecode();
		int holderType = holder1.getType();
		
		long timecodeOffset = 0;
		
		// With chunkBreakOnPTS, the video composition offset is added so key-frame boundaries
		// compare presentation times; timecodeStart stays the decode time used for chunk starts.
		if (holderType == 9 && holder1.getPacket() != null)
		{
			timecodeOffset = FLVUtils.getVideoTimecodeOffset(holder1.getPacket());
		}

		if (chunkBreakOnPTS)
			timecode += timecodeOffset;
		
		long timecodeEnd = timecodeStart + holder1.getDuration();

		int holderCodec = holder1.getCodec();
		
		// Before the lock, every call returns from this block. Both codecs known, too many saved
		// holders, or more than waitForCodecTime ms since the first holder (for example a holder
		// at 9001 ms after one at 0) locks the codecs and requests a replay, so this holder and
		// all earlier ones go through chunk logic. Otherwise the holder is simply saved.
		if (!codecIsLocked)
		{
			if (codecLockStartTimecode == -1)
				codecLockStartTimecode = timecodeStart;
			
			boolean exitNow = true;
			
			if (videoCodec != -1 && audioCodec != -1)
			{
				codecIsLocked = true;
				result.saveHolder = true;
				result.rebuildSaved = true;
			}
			else if (savedHolderSize > maxSaveHolderSize || ((timecodeStart - codecLockStartTimecode) > waitForCodecTime))
			{
				codecIsLocked = true;
				result.saveHolder = true;
				result.rebuildSaved = true;
			}
			else if (timecodeStart - codecLockStartTimecode <= waitForCodecTime)
			{
				result.saveHolder = true;
				exitNow = true;
			}
			
			if (exitNow)
			{
				if (codecIsLocked && (videoCodec == -1 || !chunkWriter.isPacketizeVideo()))
					streamMode = STREAMMODE_AUDIO;
				
				return result;
			}
		}

		// Audio validity comes from the writer. Video also needs a non-audio mode, so in audio
		// mode video holders return an empty result and are dropped.
		boolean streamValid = false;
		if (holderType == 8)
		{
			streamValid = isValidAudioCodec(holderCodec);
		}
		else if (holderType == 9)
		{
			streamValid = isValidVideoCodec(holderCodec) && streamMode != STREAMMODE_AUDIO;
		}
		else
		{
			streamValid = true;
		}
			
		if (streamValid)
		{
			// Applies a deferred chunk end at this holder's timecode and clears per-chunk state,
			// so a replay after a stop begins the next chunk.
			if (sendEndChunk)
			{
				endChunk(timecodeStart);
				chunkLastAudioTimecode = -1;
				chunkHitEndKeyTimecode = -1;
				chunkStartTimecode = -1;
				chunkStartKeyTimecode = -1;
				chunkStopKeyTimecode = -1;
				chunkHitEndKey = false;
				chunkCodecInfoAudio = null;
				chunkCodecInfoAudioSent = false;
				chunkCodecInfoVideo = null;
				chunkCodecInfoVideoSent = false;
				chunkKeyCount = 0;
				sendEndChunk = false;
			}
			
			if (chunkStartTimecode == -1)
				chunkStartTimecode = timecodeStart;
					
			boolean stopWriting = false;
			
			// With both codecs, audio marks how far the chunk's audio reaches. After the end key,
			// video is saved until the next key frame, which forces the stop.
			if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
			{
				// end the chunk on a video key frame past the chunk stop time or when the video codec info changes.
				
				boolean forceReset = false;
	
				if (holderType == 8)
				{
					if (chunkCodecInfoAudio == null)
						chunkCodecInfoAudio = (MediaCodecInfoAudio)holder1.getCodecInfo();
					
					chunkLastAudioTimecode = timecodeEnd;
				}
				else if (holderType == 9)
				{
					if (chunkHitEndKey)
					{
						result.saveHolder = true;
						
						// Chunk has been terminated, save holders until next key frame
						if (holder1.isKey())
							forceReset = true;
					}
					else if (holder1.isKey())
					{
						boolean sendChunkEvents = false;
						
						MediaCodecInfoVideo newCodecInfoVideo = (MediaCodecInfoVideo)holder1.getCodecInfo();
						if (newCodecInfoVideo != null)
						{
							if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(newCodecInfoVideo))
							{
								sendChunkEvents = true;
							}
							
							if (chunkCodecInfoVideo == null)
								chunkCodecInfoVideo = newCodecInfoVideo;
						}
						
						if (didStreamReset)
						{
							sendChunkEvents = true;
							didStreamReset = false;
						}
	
						chunkKeyCount++;

						if (chunkStartKeyTimecode < 0)
						{
							chunkStartKeyTimecode = timecode;
							// Stop boundary is the next multiple of the target after the first
							// key: a key at 23400 ms with target 10000 gives 30000; a key at
							// exactly 30000 gives 40000.
							chunkStopKeyTimecode = ((chunkStartKeyTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
						}
						
						// if we go past the last timecode close the chunk on the next key frame.
						// if we got a new Elementary Stream Header then close the chunk.
						if (sendChunkEvents || chunkKeyCount > maxChunkKeyCount || timecodeStart < chunkStartTimecode || timecode >= chunkStopKeyTimecode)
						{
							chunkHitEndKeyTimecode = timecodeStart;
							chunkHitEndKey = true;
							result.saveHolder = true;
						}
					}
				}
	
				// After the end key, audio keeps being written until it reaches the end key's
				// time, so the chunk's audio covers its video. The first audio holder past that
				// point is saved for the next chunk, and writing stops.
				if (chunkHitEndKey)
				{
					// stop writing to fragment when we got a lot of savedHolders.
					if (savedHolderSize > maxSaveHolderSize || forceReset || chunkLastAudioTimecode >= chunkHitEndKeyTimecode)
					{
						stopWriting = true;
						
						if (holderType == 8)
						{
							result.saveHolder = true;
						}
					}
				}
			}
			else if (isValidVideoCodec(videoCodec))
			{
				if (holder1.isKey())
				{
					boolean sendChunkEvents = false;
					
					MediaCodecInfoVideo newCodecInfoVideo = (MediaCodecInfoVideo)holder1.getCodecInfo();
					if (newCodecInfoVideo != null)
					{
						if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(newCodecInfoVideo))
						{
							sendChunkEvents = true;
						}
						
						if (chunkCodecInfoVideo == null)
							chunkCodecInfoVideo = newCodecInfoVideo;
					}

					if (didStreamReset)
					{
						sendChunkEvents = true;
						didStreamReset = false;
					}

					chunkKeyCount++;

					if (chunkStartKeyTimecode < 0)
					{
						chunkStartKeyTimecode = timecode;
						chunkStopKeyTimecode = ((chunkStartKeyTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
					}
					
					// if we go past the last timecode close the chunk on the next key frame.
					// if we got a new Elementary Stream Header then close the chunk.
					if (sendChunkEvents || chunkKeyCount > maxChunkKeyCount || timecodeStart < chunkStartTimecode || timecode >= chunkStopKeyTimecode)
					{
						chunkHitEndKeyTimecode = timecodeStart;
						chunkHitEndKey = true;
						stopWriting = true;
						result.saveHolder = true;
					}
				}
			}
			else
			{
				boolean forceReset = false;
				
				if (didStreamReset)
				{
					forceReset = true;
					didStreamReset = false;
				}
				
				if (savedHolderSize > maxSaveHolderSize || forceReset || timecodeEnd < chunkStartTimecode || (timecodeEnd - chunkStartTimecode) >= chunkDurationTarget)
				{
					stopWriting = true;
				}
			}
			
			
			// Unsaved holders are written. The chunk opens lazily at its start timecode, and codec
			// info is sent once per chunk. Holders of types the writer does not packetize still
			// move chunk state but are not added.
			if (!result.saveHolder)
			{
				if (!isChunkOpen)
				{
					startChunk(chunkStartTimecode);
					isChunkOpen = true;
				}
	
				// keep the audio codec info for this chunk
				if (holder1.getType() == 8 && chunkCodecInfoAudio == null)
					chunkCodecInfoAudio = (MediaCodecInfoAudio)holder1.getCodecInfo();

				if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
				{
					chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
					chunkCodecInfoAudioSent = true;
				}

				if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
				{
					chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
					chunkCodecInfoVideoSent = true;
				}
				
				boolean addToChunk = true;
				
				switch (holder1.getType())
				{
					case 8:
						if (!chunkWriter.isPacketizeAudio())
							addToChunk = false;
						break;
						
					case 9:
						if (!chunkWriter.isPacketizeVideo())
							addToChunk = false;
						break;
						
					case 18:
						if (!chunkWriter.isPacketizeData())
							addToChunk = false;
						break;
				}
				
				if (addToChunk)
					addToChunk(holder1);
				
			}
			
			// Ending is deferred to the next valid holder; the replay request makes handleHolder
			// feed the saved holders into the next chunk.
			if (stopWriting)
			{
				if (isChunkOpen)
				{
					sendEndChunk = true;
					isChunkOpen = false;
				}
				
				result.rebuildSaved = true;
			}
		}
		
		return result;
	}

	
	/**
	 * Opens a writer chunk with the current mode and the stream-wide codec ids.
	 */
	protected void startChunk(long timecode)
	{
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, timecode);
	}
	
	protected void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}
	
	protected void addToChunk(LiveStreamPacketizerPacketHolder holder1)
	{
		chunkWriter.addToChunk(holder1);
	}


	public int getAudioGroupCount() {
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount) {
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime() {
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime) {
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget() {
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget) {
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance() {
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance) {
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Nearly every packet path dereferences the writer, so it must be set before packets arrive.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter fragmentWriter)
	{
		this.chunkWriter = fragmentWriter;
	}

	public boolean isDebugAACTimecodes() {
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes) {
		this.debugAACTimecodes = debugAACTimecodes;
	}
	
	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes() {
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes) {
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount() {
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxFragmentKeyCount) {
		this.maxChunkKeyCount = maxFragmentKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * A value of 0 or less bypasses the sorter entirely.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS() {
		return chunkBreakOnPTS;
	}

	/**
	 * When true, video key-frame boundaries use decode time plus composition offset.
	 */
	public void setChunkBreakOnPTS(boolean fragmentBreakOnPTS) {
		this.chunkBreakOnPTS = fragmentBreakOnPTS;
	}

	public boolean isEnableDataEvents() {
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents) {
		this.enableDataEvents = enableDataEvents;
	}

	/**
	 * Codec acceptance belongs entirely to the writer; the same check filters packets and picks
	 * the chunking branch.
	 */
	protected boolean isValidAudioCodec(int audioCodec)
	{
		return chunkWriter.isValidAudioCodec(audioCodec);
	}

	protected boolean isValidVideoCodec(int videoCodec)
	{
		return chunkWriter.isValidVideoCodec(videoCodec);
	}
	
}
