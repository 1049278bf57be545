/*
 * Turns a live stream's audio, video and data packets into a series of chunks handed to an
 * ISanJoseChunkWriter. handlePacket can first reorder packets by arrival time. handlePacketSorted
 * then drops video before the first key frame, timecodes that go backwards and unknown types,
 * records codec configuration and metadata, and wraps each surviving packet in a
 * SanJosePacketHolder for handleHolder. handleHolderInternal decides per holder whether to write
 * it to the open chunk now or queue it, and when the chunk must close; handleHolder replays the
 * queue after each break so the queued holders open the next chunk. All of this state lives in
 * unsynchronized instance fields shared by every call, and setChunkWriter must run before holders
 * reach the chunk stage.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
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
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler
{
	/**
	 * Set by resetStream; makes the next key frame (or, with no video codec, the next holder)
	 * close the current chunk, then is cleared.
	 */
	private boolean forceBreak = false;
	/**
	 * While true, video packets are discarded until a key frame arrives; audio and data still
	 * pass.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Last accepted timecode per packet type; -1 means none yet, so the first packet is always
	 * accepted and later ones must not be smaller.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean needVideoConfig = true;
	private boolean needAudioConfig = true;
	/**
	 * Latest decoded AAC configuration; its sample rate and samples per frame drive
	 * audioSampleTimecode.
	 */
	private AACFrame aacFrame = null;
	private int audioSampleRate = -1;
	/**
	 * Running audio position counted in samples, not milliseconds; at 44100 Hz a packet at 1000 ms
	 * starts at sample 44100.
	 */
	private long audioSampleTimecode = -1;
	private SanJosePacketHolder pendingHolder = null;
	/**
	 * Stays -1 until the stream reports a publish codec; whether each of these is -1 picks which
	 * chunking branch handleHolderInternal uses.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean codecDetectionDone = false;
	/**
	 * Timecode of the first holder seen, the start of the waitForCodecTime window.
	 */
	private long firstHolderTimecode = -1;
	private int chunkCounter = 1;
	/**
	 * Holders held back during codec detection or while a chunk break is pending, replayed in
	 * order by handleHolder.
	 */
	private List<SanJosePacketHolder> waitingHolders = new ArrayList<SanJosePacketHolder>();
	

	// configurable
	private int waitForCodecTime = 9000;
	/**
	 * In milliseconds; segment end times are multiples of this value.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;	// not used by the chunking logic
	/**
	 * When the waiting queue grows past this, codec detection ends or a pending chunk break is
	 * forced.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * With the default 50, the 51st key frame in a chunk forces a break.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, video breaks are judged on timecode plus the composition offset, not the raw
	 * timecode.
	 */
	private boolean chunkBreakOnPTS = true;
	
	/**
	 * Zero or less bypasses packetSorter and handles packets as they arrive.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;

	/**
	 * End (timecode plus duration) of the latest audio holder; a pending break waits until audio
	 * reaches chunkBreakTimecode.
	 */
	private long audioEndTimecode = -1;
	private long chunkBreakTimecode = -1;
	private boolean chunkBreakPending = false;
	/**
	 * Timecode of the first holder of the current chunk; -1 until one arrives after a chunk end.
	 */
	private long chunkStartTimecode = -1;
	
	/**
	 * Window [segmentStartTime, segmentEndTime) for the current chunk, set at its first key frame.
	 */
	private long segmentStartTime = -1;
	private long segmentEndTime = -1;

	private long keyFrameCount = 0;

	private boolean chunkStarted = false;
	/**
	 * Closing is deferred to the next holder so endChunk receives that holder's timecode as the
	 * chunk end.
	 */
	private boolean chunkEndPending = false;

	private ISanJoseChunkWriter chunkWriter = null;
	/**
	 * Per-chunk counts; a zero count marks the first packet of its type, where a codec config
	 * packet is inserted.
	 */
	private int audioPacketsInChunk = 0;
	private int videoPacketsInChunk = 0;
	private int dataPacketsInChunk = 0;
	
	private boolean defaultEnabled = true;
	
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	
	/**
	 * Codec info sent to the writer once per chunk; the Set flags record that it was sent.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean chunkAudioCodecSet = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean chunkVideoCodecSet = false;
	private AMFPacket metaDataPacket = null;
	private boolean metaDataWritten = false;

	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	
	/**
	 * True means the out-of-order warning may still be logged; cleared after one warning and
	 * restored by each reset.
	 */
	private boolean audioWarningLogged = true;
	private boolean videoWarningLogged = true;
	
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	

	public SanJosePacketHandler()
	{
	}

	/**
	 * Clears drop counts, timecode tracking and the sorter, then logs the stream path; codec ids
	 * and chunk state are kept.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.getChars(16 - 53, "") + getStreamPath(stream) + "");
	}

	/**
	 * Same as resetState plus forceBreak, so the next chunk starts fresh; called after too many
	 * consecutive dropped packets.
	 */
	public void resetStream(IMediaStream stream)
	{
		droppedAudioCount = 0;
		droppedVideoCount = 0;
		
		audioWarningLogged = true;
		videoWarningLogged = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		
		waitingForKeyFrame = true;
		
		forceBreak = true;
		
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetState()
	{
		droppedAudioCount = 0;
		droppedVideoCount = 0;
		
		audioWarningLogged = true;
		videoWarningLogged = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		
		waitingForKeyFrame = true;

		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final String getStreamPath(IMediaStream stream)
	{
		// Joins application name, instance name and stream name.
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isConnected)
	{
		// With sorting on, each packet is stamped with wall-clock arrival time and only the
		// packets the sorter releases for the packetSortTime window are handled, in list order.
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet, isConnected);
		else
		{
			long sysTC = System.currentTimeMillis();
			packetSorter.addPacket(packet, sysTC);

			List<AMFPacket> packetList = packetSorter.getPackets(sysTC, packetSortTime);
			if (packetList.size() > 0)
			{
				Iterator<AMFPacket> it = packetList.iterator();
				while (it.hasNext())
				{
					packet = it.next();
					handlePacketSorted(stream, packet, isConnected);
				}
			}
		}
	}
	
	// packet types: 8 = audio, 9 = video, 18 = data
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet, boolean isConnected)
	{
		try
		{
			long packetTC = packet.getAbsTimecode();
			int packetType = packet.getType();

			// Zero-size packets are skipped entirely, though the drop-count check below still runs
			// for them.
			if (packet.getSize() > 0)
			{
				boolean isVideoKey = false;
				boolean sendPacket = true;
				boolean isConfig = false;
				int videoCodec = -1;
				int audioCodec = -1;
				
				if (packetType == 18)
				{
					try
					{
						byte[] data = packet.getData();
						if (data != null && data.length > 0)
						{
							int start = 0;
							// A leading zero byte is skipped before the AMF parse.
							if (data[0] == 0)
								start++;
	
							AMFDataList dataList = new AMFDataList(data, start, data.length - start);
							// Type 2 is the AMF0 string marker; more than one element means a name
							// followed by at least one value.
							if (dataList.size() > 1 && dataList.get(0).getType() == 2)
							{
								if (dataList.getString(0).equals(Base64.insert("", 53 * 29)))
									dataList.remove(0);
	
								if (dataList.size() > 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(FileChunk.getChars(27 * 61, "")))
								{
									this.metaDataPacket = packet;
								}
							}
						}
						
					}
					catch (Exception e)
					{
						// A parse failure is only logged; the packet still goes on as a data
						// holder.
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(FileChunk.getChars(68 - 6, "") + e.toString());
					}
				}
				
				// Until a metadata packet is known, the stream's metadata provider is asked on
				// every packet and its first result is used.
				if (metaDataPacket == null)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();	
					if (metaDataProvider != null)
					{
						List<AMFPacket> onMetaDataPacketList = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(onMetaDataPacketList, packetTC);
						if (onMetaDataPacketList.size() > 0)
						{
							AMFPacket m = onMetaDataPacketList.get(0);
							if (m != null)
								metaDataPacket= m;
						}
					}
				}
				
				// Codec ids come from what the stream was published with, each logged once when
				// first known.
				if (!codecDetectionDone)
				{
					if (videoCodecId == -1)
					{
						int codecId = stream.getPublishVideoCodecId();
						if (codecId != -1)
						{
							videoCodecId = codecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", 3 * 43) + getStreamPath(stream) + Base64.insert("", 41 * 37) + FLVUtils.videoCodecToString(codecId));
						}
					}
		
					if (audioCodecId == -1)
					{
						int codecId = stream.getPublishAudioCodecId();
						if (codecId != -1)
						{
							audioCodecId = codecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", 26 - 38) + getStreamPath(stream) + Base64.insert("", 123 + 39) + FLVUtils.audioCodecToString(codecId));
						}
					}
				}
				
				if (packetType == 9)
				{
					isConfig = FLVUtils.isVideoCodecConfig(packet);
					isVideoKey = FLVUtils.isVideoKeyFrame(packet);
					videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
					if (isConfig)
					{
						// Only H.264 configuration is decoded, and the switch uses the stream's
						// codec id, not this packet's.
						switch (this.videoCodecId)
						{
							case 7: // H.264
							{
								// An FLV AVC video tag has a flags byte, a packet type byte and a
								// 3-byte composition time, so the decoder configuration record
								// starts at offset 5 and is copied out for later reuse.
								H264CodecConfigInfo info = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
								if (info != null)
								{
									byte[] config = new byte[packet.getSize() - 5];
									System.arraycopy(packet.getData(), 5, config, 0, config.length);
	
									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(info.levelIDC);
									videoCodecInfo.setVideoProfile(info.profileIDC);
									videoCodecInfo.setVideoWidth(info.width);
									videoCodecInfo.setVideoHeight(info.height);
									videoCodecInfo.setDisplayWidth(info.displayWidth);
									videoCodecInfo.setDisplayHeight(info.displayHeight);
									videoCodecInfo.setFrameRate(info.frameRate);
									videoCodecInfo.setCodecConfig(config);
	
									if (needVideoConfig)
									{
										needVideoConfig = false;
									}
								}
							}
	
						}
					}
					// Until the first key frame, non-key video is dropped so a chunk never begins
					// with undecodable frames.
					if (this.waitingForKeyFrame)
					{
						if (isVideoKey)
							this.waitingForKeyFrame = false;
						else
							sendPacket = false;
					}
				}
				else if (packetType == 8)
				{
					isConfig = FLVUtils.isAudioCodecConfig(packet);
					audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
	
					// 10 = AAC
					if (isConfig && audioCodec == 10)
					{
						// Two FLV header bytes precede the AudioSpecificConfig; at least 4 bytes
						// ensures two config bytes exist.
						aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						if (aacFrame != null)
						{
							byte[] config = new byte[packet.getSize() - 2];
							System.arraycopy(packet.getData(), 2, config, 0, config.length);
	
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(10);
							audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioCodecInfo.setAudioChannels(aacFrame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioCodecInfo.setCodecConfig(config);
							
							if (needAudioConfig)
							{
								needAudioConfig = false;
							}
						}
					}
					else if (audioCodec == 2) // MP3
					{
						// Only the first MP3 packet of at least 5 bytes is read: one FLV header
						// byte, then the 4-byte MP3 frame header.
						if (audioCodecInfo == null && packet.getSize() >= 5)
						{
							byte[] config = new byte[4];
							MP3HeaderData headerData = new MP3HeaderData();
			
							System.arraycopy(packet.getData(), 1, config, 0, 4);
							int MP3_header = MP3BufferedDecoder.syncHeader((byte) 0, config, headerData);
			
							if (MP3_header != 0)
							{
								MP3BufferedDecoder.decodeHeader(MP3_header, 0, headerData);
								int channels = 2;
								// Header mode 3 means one channel; every other mode is treated as
								// two.
								switch (headerData.h_mode)
								{
									case 0:
										channels = 2;
										break; // stereo
									case 1:
										channels = 2;
										break; // joint stereo (stereo)
									case 2:
										channels = 2;
										break; // dual channel (stereo)
									case 3:
										channels = 1;
										break; // single channel (mono)
								}
			
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(2);
								audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
								audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
								audioCodecInfo.setAudioChannels(channels);
								audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
								
								if (needAudioConfig)
								{
									String codecStr = audioCodecInfo.toCodecsStr();
									// A warning is logged once when the derived object type is
									// anything other than 34.
									if (audioCodecInfo.getAudioObjectType() != 34)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.insert("", 13 - -21) + getStreamPath(stream) + Base64.insert("", 1345 / 244) + codecStr + FileChunk.getChars(57 * 9, ""));
									}
									needAudioConfig = false;
								}
							}
						}
					}
				}
				else if (packetType == 18)
				{
				}
				else
				{
					// Packet types other than 8, 9 and 18 are never forwarded.
					sendPacket = false;
				}

				if (sendPacket)
				{
					if (packetType == 9)
					{
						// Video going backwards is dropped and counted; the warning is logged only
						// once until the next reset.
						if (this.lastVideoTimecode >= 0L && packetTC < this.lastVideoTimecode)
						{
							if (videoWarningLogged)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.getChars(1125 / 178, "") + getStreamPath(stream) + FileChunk.getChars(54 - 61, "") + packetTC + "" + this.lastVideoTimecode);
								videoWarningLogged = false;
							}
							droppedVideoCount++;
						}
						else
						{
							this.lastVideoTimecode = packetTC;
							// Any accepted packet zeroes the count, so only consecutive drops
							// reach the reset threshold below.
							droppedVideoCount = 0;

							if (sendPacket)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(packet, 9, videoCodec, isConfig, packetTC);
								holder.setKey(isVideoKey);
								holder.setCodecInfo(videoCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}
					}
					else if (packetType == 8)
					{
						if (this.lastAudioTimecode >= 0L && packetTC < this.lastAudioTimecode)
						{
							if (this.audioWarningLogged)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.insert("", 79 + 63) + getStreamPath(stream) + Base64.insert("", 28 - 54) + packetTC + "" + this.lastAudioTimecode);
								audioWarningLogged = false;
							}
							droppedAudioCount++;
						}
						else
						{
							this.lastAudioTimecode = packetTC;
							droppedAudioCount = 0;

							// Milliseconds to 90 kHz ticks: 1000 ms gives 90000.
							long ptsTC = packetTC * 90;
							if (!isConfig && audioCodec == 10 && aacFrame != null)
							{
								if (this.audioSampleRate != -1 && this.audioSampleRate == aacFrame.getSampleRate())
								{
									// Predicts where this frame should start from the previous
									// one; at 44100 Hz, prior position 44100 plus 1024 samples
									// gives 45124, about 1023 ms.
									long samplePTS = this.audioSampleTimecode + aacFrame.getSampleCount();
									long sampleTC = Math.round(((samplePTS * 1000.0) / this.audioSampleRate));
									int diff = (int) Math.abs(sampleTC - packetTC);

									if (debugAACTimecodes)
										System.out.println(Base64.insert("", 33 - -52) + diff + FileChunk.getChars(63 - -8, "") + sampleTC + "" + packetTC + "" + this.audioSampleRate);

									// Within 1 ms of the packet timecode the sample count is
									// trusted, giving round(45124 * 90000 / 44100) = 92090 ticks
									// instead of timecode * 90.
									if (diff <= 1)
									{
										ptsTC = Math.round((double) (samplePTS * 90000L) / this.audioSampleRate);
										this.audioSampleTimecode = samplePTS;
									}
									else
									{
										// A larger gap resynchronizes the sample position to the
										// packet timecode.
										this.audioSampleTimecode = Math.round((packetTC * this.audioSampleRate) / 1000.0);
										if (debugAACTimecodes)
											System.out.println(FileChunk.getChars(421 / 62, "") + this.audioSampleTimecode);
									}
								}
								else
								{
									// The first AAC frame, or a sample-rate change, restarts
									// sample counting from the packet timecode.
									this.audioSampleRate = aacFrame.getSampleRate();
									this.audioSampleTimecode = Math.round((packetTC * this.audioSampleRate) / 1000.0);
								}
							}

							if (sendPacket)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(packet, 8, audioCodec, isConfig, packetTC);

								holder.setCodecInfo(audioCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}
					}
					else if (packetType == 18)
					{
						// Data going backwards is silently discarded and not counted.
						if (this.lastDataTimecode < 0L || packetTC >= this.lastDataTimecode)
						{
							this.lastDataTimecode = packetTC;
	
							if (sendPacket)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(packet, 18, -1, false, packetTC);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", -46 - -25) + e.toString());
			e.printStackTrace();
		}
		
		// More than 10 consecutive dropped audio or video packets resets the stream state and
		// forces a chunk break.
		if (droppedAudioCount > 10 || droppedVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.insert("", 3 + 46) + getStreamPath(stream) + Base64.insert("", 45 + 92) + droppedAudioCount + "" + droppedVideoCount + Base64.insert("", 682 / 146));
			
			droppedAudioCount = 0;
			droppedVideoCount = 0;
			
			resetStream(stream);
		}
	}

	public void handleHolder(SanJosePacketHolder holder)
	{
		try
		{
			// The current queue size is passed so handleHolderInternal can force progress when the
			// queue grows too large.
			HandlerHolderResult handlerResult = handleHolderInternal(holder, false, this.waitingHolders.size());
			if (handlerResult.queueHolder)
				this.waitingHolders.add(holder);
			
			if (handlerResult.flushWaiting)
			{
				// Replays every waiting holder, including one just queued, with a queue size of 0;
				// holders that ask to be queued again stay in order, and their flushWaiting
				// results are ignored.
				List<SanJosePacketHolder> nextWaitingHolders = new ArrayList<SanJosePacketHolder>();
				Iterator<SanJosePacketHolder> it = this.waitingHolders.iterator();
				while (it.hasNext())
				{
					SanJosePacketHolder h = it.next();
					handlerResult = handleHolderInternal(h, true, 0);
					if (handlerResult.queueHolder)
						nextWaitingHolders.add(h);
				}
				
				this.waitingHolders.clear();
				this.waitingHolders = nextWaitingHolders;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(1052 / 226, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns whether the caller should queue this holder and whether the waiting queue should be
	 * replayed; otherwise writes the holder to the open chunk, starting one if needed.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean inHandleHolder, int sizeofWaitingList)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		long timecode = holder.getTimecode();
		long nextTimecode = timecode+holder.getDuration();
		int type = holder.getType();
		int codec = holder.getCodec();
		
		long tcoffset = 0l;
		// Video holders use timecode plus composition offset when chunkBreakOnPTS is set; audio
		// and data always use their own timecode.
		long timeForChunkBreak = holder.getTimecode(); 
		if (type == 9)
		{
			if (holder.getPacket() != null)
				tcoffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
		if (this.chunkBreakOnPTS)
			timeForChunkBreak += tcoffset;
		
		// Every call in this block returns early with the holder queued; the call that ends
		// detection (both codecs known, queue over maxSaveHolderSize, or more than
		// waitForCodecTime ms since the first holder) also asks for a replay.
		if (!this.codecDetectionDone)
		{
			boolean waitingForCodec = true;
			if (this.firstHolderTimecode == -1)
				this.firstHolderTimecode = timecode;

			if (this.videoCodecId != -1 && audioCodecId != -1)
			{
				this.codecDetectionDone = true;							
				result.queueHolder = true;
				result.flushWaiting = true;
			}
			else if (sizeofWaitingList > maxSaveHolderSize || timecode - this.firstHolderTimecode > waitForCodecTime)
			{
				result.queueHolder = true;
				result.flushWaiting = true;
				this.codecDetectionDone = true;
			}
			else
			{
				result.queueHolder = true;
				waitingForCodec = true;
			}
			
			if (waitingForCodec)
				return result;
		}
		
		// The deferred close: the previous chunk ends at this holder's timecode and all per-chunk
		// state is cleared before this holder is placed.
		if (chunkEndPending)
		{
			endChunk(timecode);

			audioEndTimecode = -1;
			chunkBreakTimecode = -1;
			chunkStartTimecode = -1;
			
			segmentStartTime = -1;			
			segmentEndTime = -1;

			chunkBreakPending = false;
			chunkAudioCodecInfo = null;
			chunkAudioCodecSet = false;
			chunkVideoCodecInfo = null;
			chunkVideoCodecSet = false;
			metaDataWritten = false;
			keyFrameCount = 0;
			chunkEndPending = false;
		}
		
		if (chunkStartTimecode == -1)
			chunkStartTimecode = timecode;
		
		boolean newChunk = false;

		// With audio and video, a key frame only marks a break; video is then queued while audio
		// keeps filling the old chunk up to the break point.
		if (this.videoCodecId != -1 && audioCodecId != -1)
		{
			boolean keySet = false;

			if (type == 9)
			{
				// Video arriving during a pending break is queued; if it is a key frame, the break
				// is completed at once.
				if (chunkBreakPending)
				{
					result.queueHolder = true;
					keySet = holder.isKey();
				}
				else if (holder.isKey())
				{
					boolean codecChanged = false;
					MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (codecInfoVideo != null)
					{
						if (this.chunkVideoCodecInfo != null && !this.chunkVideoCodecInfo.equals(codecInfoVideo))
							codecChanged = true;
						
						if (this.chunkVideoCodecInfo == null)
							this.chunkVideoCodecInfo = codecInfoVideo;
					}

					if (forceBreak)
					{
						codecChanged = true;
						forceBreak = false;
					}
					
					keyFrameCount++;
										
					// Segment end is the next multiple of the target; 23456 ms with target 10000
					// gives (2 + 1) * 10000 = 30000.
					if (segmentStartTime < 0)
					{
						segmentStartTime = timeForChunkBreak;
						segmentEndTime = (timeForChunkBreak / chunkDurationTarget + 1) * chunkDurationTarget;
					}
					
					// Breaks on a codec change or forced reset, on too many key frames, on time
					// going backwards, or when the key frame reaches the segment end.
					if (codecChanged || (keyFrameCount > maxChunkKeyCount || timecode < chunkStartTimecode) || timeForChunkBreak >= segmentEndTime)
					{
						chunkBreakTimecode = timecode;
						chunkBreakPending = true;
						result.queueHolder = true;
					}
				}
			}
			else if (type == 8)
			{
				if (this.chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				audioEndTimecode = nextTimecode;
			}
			
			// The pending break completes once audio reaches the break timecode, a second key
			// frame arrives, or the queue overflows.
			if (this.chunkBreakPending && (sizeofWaitingList > this.maxSaveHolderSize || (keySet || this.audioEndTimecode >= this.chunkBreakTimecode)))
			{
				newChunk = true;
				
				// The audio holder that completes the break is queued so it lands in the new
				// chunk.
				if (type == 8)
					result.queueHolder = true;
			}
		}
		else if (this.videoCodecId != -1)
		{
			// Video only: a qualifying key frame ends the chunk immediately and is queued to start
			// the next one.
			if (holder.isKey())
			{
				boolean codecChanged = false;
				MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (codecInfoVideo != null)
				{
					if (this.chunkVideoCodecInfo != null && !this.chunkVideoCodecInfo.equals(codecInfoVideo))
						codecChanged = true;
					
					if (this.chunkVideoCodecInfo == null)
						this.chunkVideoCodecInfo = codecInfoVideo;
				}
				
				if (forceBreak)
				{
					codecChanged = true;
					forceBreak = false;
				}
				
				keyFrameCount++;
									
				if (segmentStartTime < 0)
				{
					segmentStartTime = timeForChunkBreak;
					segmentEndTime = (timeForChunkBreak / chunkDurationTarget + 1) * chunkDurationTarget;
				}
										
				if (codecChanged || (keyFrameCount > maxChunkKeyCount || timecode < chunkStartTimecode ||  timeForChunkBreak >= segmentEndTime))
				{
					chunkBreakTimecode = timecode;
					chunkBreakPending = true;
					newChunk = true;
					result.queueHolder = true;
				}
			}
		}
		else
		{
			// With no video codec, breaks depend on duration alone; from chunk start 0, a holder
			// at 9977 ms lasting 23 ms ends at 10000 and triggers a break, and it is still written
			// to the current chunk.
			boolean codecChanged = false;				
			if (forceBreak)
			{
				codecChanged = true;
				forceBreak = false;
			}

			if (codecChanged || sizeofWaitingList > maxSaveHolderSize || nextTimecode < chunkStartTimecode || nextTimecode - chunkStartTimecode >= chunkDurationTarget)
			{
				newChunk = true;
			}
		}

		
		// Only holders that are not queued are written now; queued ones return later through the
		// replay.
		if (!result.queueHolder)
		{
			if (!chunkStarted)
			{
				// startChunk calls chunkWriter without a null check, so a writer must be set by
				// this point.
				startChunk(chunkStartTimecode);
				chunkStarted = true;
			}
			
			if (!metaDataWritten)
			{
				AMFPacket mdPacket = holder.getMetaDataPacket();
				if (mdPacket != null)
				{
					// Metadata is written once per chunk, stamped with the first written holder's
					// timecode.
					SanJosePacketHolder mdHolder = new SanJosePacketHolder(mdPacket, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(mdHolder);
					metaDataWritten = true;
				}
			}

			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
			{
				this.chunkAudioCodecInfo =(MediaCodecInfoAudio) holder.getCodecInfo();
			}
			
			if (chunkAudioCodecInfo != null && !chunkAudioCodecSet)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				chunkAudioCodecSet = true;
			}
			
			if (chunkVideoCodecInfo != null && !chunkVideoCodecSet)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				chunkVideoCodecSet = true;
			}

			boolean ok = true;

			// The writer can refuse a track; refused holders are skipped and not counted.
			switch (holder.getType())
			{
				case 8
					:
					if (chunkWriter.isPacketizeAudio() == false)
						ok = false;
	
					break;
				case 9
					:
					if (chunkWriter.isPacketizeVideo() == false)
						ok = false;
					break;
				case 18
					:
					if (chunkWriter.isPacketizeData() == false)
						ok = false;
					break;
			}

			if (ok)
				addHolderToChunk(holder);
		}

		if (newChunk)
		{
			if (!this.chunkStarted)
				System.out.println(FileChunk.getChars(21 * 33, ""));
			
			// Marks the chunk for closing on the next holder and asks the caller to replay the
			// queue.
			if (this.chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;
			}
			
			result.flushWaiting = true;
		}
		
		return result;
	}
	
	private final void startChunk(long timecode)
	{
		// Resets the per-chunk counters so the next audio and video packets get config headers.
		chunkWriter.startChunk(chunkCounter, this.videoCodecId, audioCodecId, timecode);
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}
	
	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}
	
	private final void addHolderToChunk(SanJosePacketHolder holder)
	{
		int holderType = holder.getType();
		
		if (chunkWriter != null)
		{
			long timecode = holder.getTimecode();
			
			// Before the first H.264 video packet of each chunk, an AVC sequence header is rebuilt
			// from the stored config so the chunk decodes on its own.
			if (holderType == 9 && videoPacketsInChunk == 0 && holder.getCodec() == 7)
			{
				MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (codecInfo != null)
				{
					byte[] codecConfig = codecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						// FLV video tag header: AVC key frame, sequence header
						byte[] data = new byte[codecConfig.length + 5];
						// 23 is 0x17: high nibble 1 for key frame, low nibble 7 for AVC; byte 1 of
						// 0 marks a sequence header, and bytes 2 to 4 stay zero.
						data[0] = 23;
						data[1] = 0;
						System.arraycopy(codecConfig, 0, data, 5, codecConfig.length);
						   
		                AMFPacket videoConfigPacket = new AMFPacket(9, 0, data.length);
		                videoConfigPacket.setAbsTimecode(timecode);
		                videoConfigPacket.addData(data,0,data.length);

		                SanJosePacketHolder configHolder = new SanJosePacketHolder(videoConfigPacket, 9, 7, false, timecode);
						chunkWriter.addToChunk(configHolder);
					}
				}
			}
			
			if (holderType == 8 && audioPacketsInChunk == 0 && holder.getCodec() == 10)
			{
				MediaCodecInfoAudio codecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				if (codecInfo != null)
				{
					byte[] codecConfig = codecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						// FLV audio tag header: AAC, sequence header
						byte[] data = new byte[codecConfig.length + 2];
						// -81 is 0xAF as a byte: high nibble 10 for AAC, low nibble with rate,
						// size and channel bits all set; byte 1 of 0 marks a sequence header.
						data[0] = -81;
						data[1] = 0;
						System.arraycopy(codecConfig, 0, data, 2, codecConfig.length);
						
		                AMFPacket audioConfigPacket = new AMFPacket(8, 0, data.length);
		                audioConfigPacket.setAbsTimecode(timecode);
		                audioConfigPacket.addData(data,0,data.length);

		                SanJosePacketHolder configHolder = new SanJosePacketHolder(audioConfigPacket, 8, 10, false, timecode);
						chunkWriter.addToChunk(configHolder);
					}
				}
			}
			
			chunkWriter.addToChunk(holder);
		}

		// Counts are kept even when no writer is set; any type other than audio or video counts as
		// data.
		if (holderType == 9)
			videoPacketsInChunk++;
		else if (holderType == 8)
			audioPacketsInChunk++;
		else
			dataPacketsInChunk++;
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
	
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}


	/**
	 * Result flags from handleHolderInternal: queueHolder holds the holder back, and flushWaiting
	 * makes handleHolder replay the waiting queue.
	 */
	class HandlerHolderResult
	{
		boolean queueHolder = false;
		boolean flushWaiting = false;

		HandlerHolderResult()
		{
		}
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

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
}
