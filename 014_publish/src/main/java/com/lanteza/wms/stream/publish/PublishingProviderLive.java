/*
 * Republishes a live stream through a Publisher by reading the packets buffered on the
 * application's incoming stream of the same name. Packet timecodes are rebased so that they start
 * at timeOffset. The constructor records the newest buffered packet as the starting point. Each
 * play call sends only the packets whose sequence numbers are newer than lastSeq, and on the first
 * call it can rewind to a buffered key frame. sendPacket shares the lastTimecode base and the
 * pending flags with play: it emits metadata once, emits codec config once per media type, and
 * routes packets by type.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider {
	/**
	 * Added to each packet's distance from lastTimecode to form the timecode handed to the
	 * publisher.
	 */
	private long timeOffset = 0;
	private String streamName = null;
	private boolean firstPlay = true;
	/**
	 * Sequence number of the newest packet already handled; play compares buffered sequence
	 * numbers against it to find unsent packets.
	 */
	private long lastSeq = -1;
	/**
	 * Absolute timecode that maps to timeOffset; sendPacket drops any packet older than this.
	 */
	private long lastTimecode = -1;
	private long realTimeStart = -1;
	/**
	 * While true, video packets are skipped until a key frame arrives, so the output never starts
	 * on a delta frame.
	 */
	private boolean waitingForKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean pendingVideoConfig=true;
	private boolean pendingAudioConfig=true;
	/**
	 * Wall-clock playback limit in milliseconds; 0 means unlimited.
	 */
	private long duration = 0;
	private boolean running = true;
	private long playStartTime = -1;
	private boolean pendingMetadata = true;
	private boolean startOnPreviousKeyFrame = false;
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Length in milliseconds of buffered video after the chosen start key frame; when above 0,
	 * every play call holds back about this much of the newest video.
	 */
	private long keyFrameOffset = 0;

	/**
	 * If the stream is missing or its buffer is empty, lastSeq and lastTimecode stay -1.
	 */
	public PublishingProviderLive(Publisher publisher, long timeOffset, String streamName)
	{
		this.timeOffset = timeOffset;
		this.streamName = streamName;
		IMediaStream inStream =  publisher.getAppInstance().getStreams().getStream(this.streamName);
		if (inStream == null)
			return;
		List<AMFPacket> packets = inStream.getPlayPackets();
		if (packets.size() == 0)
			return;

		AMFPacket lastPacket = packets.get(packets.size()-1);
		lastSeq = lastPacket.getSeq();
		lastTimecode = lastPacket.getAbsTimecode();
		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}

	public void close()
	{
	}

	public boolean play(Publisher publisher)
	{
		@SuppressWarnings("deprecation")
		MediaStreamMap streams =  publisher.getAppInstance().getStreams();
		long playTimecode = System.currentTimeMillis();

		// trap for a start time, if it isn't set.
		if (playStartTime < 0)
			playStartTime = playTimecode;
		
		// Once the limit passes, running stays false and every later call returns false without
		// sending anything. For example, with duration 10000 and the first call at T, a call at
		// T+10000 ends playback.
		if(duration > 0 && playTimecode - playStartTime >= duration)
		{
			running = false;
		}
		else
		{
			IMediaStream inStream = streams.getStream(streamName);
			if (inStream != null)
			{
				List<AMFPacket> packets = inStream.getPlayPackets();
				int size = packets.size();

				if (size > 0)
				{
					if (realTimeStart < 0)
						realTimeStart = playTimecode;

					if (firstPlay)
					{
						AMFPacket startKeyFrame = null;
						AMFPacket lastVideoPacket = packets.get(packets.size()-1);
						AMFPacket lastKeyFrame = inStream.getLastKeyFrame();
						
						// Walks backward over video packets (type 9), summing the gaps between
						// them. Negative gaps count as 0 and gaps over 1500 ms count as 33 ms. The
						// walk stops after startOnPreviousBufferTime of video, so at 33 ms per
						// frame the default 4100 covers about 124 frames. The first key frame met,
						// which is the newest one in that window, is chosen.
						if(startOnPreviousKeyFrame)
						{
							// find a keyframe prior to the current position
							long prevTimecode = -1;
							long elapsed = 0;
							for(int i=packets.size()-1;i>=0;i--)
							{
								AMFPacket packet = packets.get(i);
								if(packet == null)
								{
									continue;
								}
								if(packet.getType() != 9)
								{
									continue;
								}
								long tc = packet.getAbsTimecode();
								if(prevTimecode >= 0)
								{
									long diff = prevTimecode - tc;
									
									diff = diff<0?0:diff;
									diff = diff>1500?33:diff;
									
									elapsed += diff;
									
									if(elapsed >= startOnPreviousBufferTime)
									{
										break;
									}
								}
								prevTimecode = tc;
								if(FLVUtils.isVideoKeyFrame(packet))
								{
									// save the key frame
									startKeyFrame = packet;
									lastVideoPacket = startKeyFrame;
									lastKeyFrame = null;

									// skip to the end of the buffer and determine the real time offset
									prevTimecode = startKeyFrame.getAbsTimecode();
									// Sums the clamped gaps from the key frame to the end of the
									// buffer. For example, a key frame at 1000 followed by video
									// at 1033, 1066 and 5000 gives 33+33+33 (the 3934 gap counts
									// as 33), so keyFrameOffset is 99.
									long offset = prevTimecode;
									for(int j=i+1;j<packets.size();j++)
									{
										AMFPacket laterPacket = packets.get(j);
										if(laterPacket == null)
										{
											continue;
										}
										if(laterPacket.getType() != 9)
										{
											continue;
										}
										long pktTimecode = laterPacket.getAbsTimecode();
										long diff = pktTimecode - prevTimecode;
										
										diff = diff<0?0:diff;
										diff = diff>1500?33:diff;
										
										offset += diff;

										prevTimecode = pktTimecode;
									}
									keyFrameOffset = offset - startKeyFrame.getAbsTimecode();
									break;
								}
							}
						}

						// Without a chosen key frame this is the newest buffered packet of any
						// type. Setting lastSeq one below it makes the loop below send that packet
						// as the first one.
						if (lastVideoPacket != null)
						{
							lastSeq = lastVideoPacket.getSeq()-1;
							lastTimecode = lastVideoPacket.getAbsTimecode();
						}

						// The null packet makes sendPacket emit metadata and an empty audio packet
						// at timeOffset. The last key frame then goes out at that same timecode,
						// since it is sent with lastTimecode as its display time.
						if (lastKeyFrame != null)
						{
							sendPacket(inStream, publisher, null, lastTimecode);
							sendPacket(inStream, publisher, lastKeyFrame, lastTimecode);
						}

						firstPlay = false;
					}

					AMFPacket lastPacket = packets.get(packets.size()-1);
					if (lastPacket.getSeq() != lastSeq)
					{
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.getChars(127 + 117, "")+packets.size()+""+lastPacket.getSeq()+""+lastSeq);
						// Assumes sequence numbers in the buffer are consecutive. With 50 packets,
						// the last at seq 1000 and lastSeq 990, the index is 40, so seqs 991..1000
						// are sent. A negative index means more packets arrived than the buffer
						// holds, so sending resumes at 0 and waits for a key frame.
						int startIdx = (int) (packets.size()-(lastPacket.getSeq()-lastSeq));
						if (startIdx < 0)
						{
							waitingForKeyFrame=true;
							startIdx = 0;
						}
						int endIdx = packets.size();
						
						// Moves endIdx back from the end over video packets until the withheld
						// span reaches keyFrameOffset. The output therefore trails the live edge
						// by about that span. Withheld packets keep their sequence numbers unsent
						// and go out on a later call.
						if(keyFrameOffset > 0)
						{
							// trim down packets to the right duration before sending
							long elapsed = 0;
							long prevTimecode = -1;
							for(int i=packets.size()-1;i>=0;i--)
							{
								AMFPacket packet = packets.get(i);
								if(packet == null)
								{
									continue;
								}
								if(packet.getType() != 9)
								{
									continue;
								}
								long tc = packet.getAbsTimecode();
								if(prevTimecode >= 0)
								{
									long diff = prevTimecode - tc;
									
									diff = diff<0?0:diff;
									diff = diff>1500?33:diff;
									
									elapsed += diff;
									
									if(elapsed >= (keyFrameOffset-1))
									{
										break;
									}
									endIdx = i+1;
								}
								prevTimecode = tc;
							}
						}

						for(int i=startIdx;i<endIdx;i++)
						{
							// while waiting for a key frame, skip video packets that aren't key frames
							AMFPacket packet = packets.get(i);
							// A skipped delta frame does not advance lastSeq, so it is looked at
							// again on the next call and skipped again while still waiting.
							if (waitingForKeyFrame && packet.getType() == 9)
							{
								if(!FLVUtils.isVideoKeyFrame(packet))
									continue;

								waitingForKeyFrame = false;
							}
							sendPacket(inStream, publisher, packet, -1);
							lastSeq = packet.getSeq();
						}
					}
				}
			}
		}
		return running;
	}

	/**
	 * A timecodeDisplay of 0 or more replaces the packet's own timecode, while -1 uses it. For
	 * example, with lastTimecode 5000, a packet at 5200 and timeOffset 1000, the packet is
	 * published at 1200.
	 */
	private final void sendPacket(IMediaStream inStream, Publisher publisher, AMFPacket packet, long timecodeDisplay)
	{
		long elapsed;
		long timecode = timecodeDisplay;
		if(timecode < 0)
		{
			timecode = packet.getAbsTimecode();
		}
		elapsed = timecode - lastTimecode;

		if (elapsed < 0)
			return;

		long playTimecode = elapsed + timeOffset;

		// Runs on the first packet that passes the age check; the flag clears even when
		// sendOnMetadata is off or the provider throws.
		if(pendingMetadata)
		{
			// Send out the metadata
			if(sendOnMetadata)
			{
				try {
					IMediaStreamMetaDataProvider metaDataProvider = inStream.getMetaDataProvider();
					if(metaDataProvider != null)
					{
						List<AMFPacket> metadataPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metadataPackets,timecodeDisplay);
						
						for(int i=0;i<metadataPackets.size();i++)
						{
							AMFPacket metadataPacket = metadataPackets.get(i);
							
							if(metadataPacket == null || metadataPacket.getSize() <= 0)
								continue;

							byte[] buf = metadataPacket.getData();				
							if(buf == null)
								continue;
	
							if(debugEnabled)
							{
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.getChars(-13 - -17, "")+playTimecode);
							}
							publisher.addDataData(buf, buf.length, playTimecode);
						}
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(Base64.insert("", 101 + 21)+e.toString());
					e.printStackTrace();
				}
			}
			
			pendingMetadata = false;
		}
		

		// A null packet stands for an empty audio frame at the computed timecode.
		if(packet == null)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.getChars(704 / 168, "")+playTimecode+FileChunk.getChars(90 - 58, "")); 
			publisher.addAudioData(new byte[0], 0, playTimecode);
			return;
		}
		// Only types 8 (audio), 9 (video), 15 and 18 (data) are forwarded; other types are
		// dropped.
		switch (packet.getType())
		{
		case 8:
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.getChars(27 - -9, "")+playTimecode+""+packet.getSeq());	

			// The audio codec config valid at this packet's timecode goes out once, just before
			// the first audio; the flag clears even if no config packet exists.
			if(pendingAudioConfig)
			{
				AMFPacket audioPacket = inStream.getAudioCodecConfigPacket(packet.getAbsTimecode());
				if (audioPacket != null)
					publisher.addAudioData(audioPacket.getData(), audioPacket.getSize(), playTimecode);
				pendingAudioConfig = false;
			}
			publisher.addAudioData(packet.getData(), packet.getSize(), playTimecode);
			break;
		case 9:
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.insert("", 698 / 125)+(FLVUtils.isVideoKeyFrame(packet) ? "" : "")+""+playTimecode+""+packet.getSeq());	

			if(pendingVideoConfig)
			{
				AMFPacket videoPacket = inStream.getVideoCodecConfigPacket(packet.getAbsTimecode());
				if (videoPacket != null)
					publisher.addVideoData(videoPacket.getData(), videoPacket.getSize(), playTimecode);
				pendingVideoConfig = false;
			}
			publisher.addVideoData(packet.getData(), packet.getSize(), playTimecode);
			break;
		case 15:
		case 18:
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.insert("", -55 - 33)+playTimecode+""+packet.getSeq());	
			publisher.addDataData(packet.getData(), packet.getSize(), playTimecode);
			break;
		}
	}

	/**
	 * Live playback does not seek.
	 */
	public boolean seek(long seekTimecode)
	{
		return false;
	}

	public boolean seek(long seekTimecode, int seekType)
	{
		return false;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStart)
	{
		this.realTimeStart  = realTimeStart;
	}

	public boolean isStartOnPreviousKeyFrame() {
		return startOnPreviousKeyFrame;
	}

	/**
	 * Specifies whether or not to start playback at a key frame found earlier in the buffered packets.
	 */
	public void setStartOnPreviousKeyFrame(boolean startOnPrevKeyFrame) {
		this.startOnPreviousKeyFrame = startOnPrevKeyFrame;
	}


	public long getStartOnPreviousBufferTime() {
		return startOnPreviousBufferTime;
	}

	/**
	 * Specify the number of milliseconds of buffered video to scan back for a key frame. Used when startOnPrevKeyFrame is enabled.
	 */
	public void setStartOnPreviousBufferTime(long startOnPrevBufferTime) {
		this.startOnPreviousBufferTime = startOnPrevBufferTime;
	}
}
