package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/**
 * Takes a published stream's chunks and keeps its packets; MediaStreamLiveAbstract forwards its
 * add, start, trim, flush and codec calls here.
 */
public interface ILiveReceiver
{
	public void init(IMediaStream stream);
	public void setSrc(int src);
	public int getSrc();
	public void setMaximumLiveLatency(int maxLatency);
	public int getMaximumLiveLatency();
	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond);
	public int getMaximumPacketsPerSecond();
	/**
	 * packetSize is the whole packet's size; NullLiveReceiver returns the bytes still missing from
	 * the packet being assembled.
	 */
	public int getAudioMissing(int packetSize);
	public int getVideoMissing(int packetSize);
	public int getDataMissing(int packetSize);
	public void startAudioPacket();
	public void startVideoPacket();
	public void startDataPacket();
	/**
	 * The length bytes from offset are one chunk; packetSize and timecode come from the stream's
	 * current packet fields.
	 */
	public void addAudioData(byte[] data, int offset, int length, int packetSize, long timecode);
	public void addVideoData(byte[] data, int offset, int length, int packetSize, long timecode);
	public void addDataData(byte[] data, int offset, int length, int packetSize, long timecode);
	public void notifyCodecInfoAudio(int codecId, AMFPacket audioPacket);
	public void notifyCodecInfoVideo(int codecId, AMFPacket videoPacket);
	public int getPacketCount();
	/**
	 * NullLiveReceiver answers -1 to every timecode query and null to every packet query.
	 */
	public long getMaxTimecode();
	public long getFirstPacketTC();
	public long getLastPacketTC();
	public AMFPacket getLastPacket();
	public AMFPacket getLastKeyFrame();
	public List<AMFPacket> getPlayPackets();
	public void trim();
	public void trim(List<AMFPacket> packetList);
	public void flush();
	public void resetTimecodes();
	public long getTimecodeOffset();
	public long getLastReceivedAudioTC();
	public long getLastReceivedVideoTC();
	public long getLastReceivedDataTC();
	public long getLastSentAudioTC();
	public long getLastSentVideoTC();
	public long getLastSentDataTC();
	public long getLastFlushAudioTC();
	public long getLastFlushVideoTC();
	public long getLastFlushDataTC();
	public long getLastFlushTimecode();
	public long getLastFlushRTTimecode();
	public long getLastFlushTime();
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public void addAudioCodecConfigPacket(long timecode, AMFPacket configPacket);
	public AMFPacket getVideoCodecConfigPacket(long timecode);
	public void addVideoCodecConfigPacket(long timecode, AMFPacket configPacket);
	public int getNALUnitSizeLength(long timecode);
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name);
	public int getAudioCodecId();
	public void setAudioCodecId(int audioCodecId);
	public int getVideoCodecId();
	public void setVideoCodecId(int videoCodecId);
	public boolean isPublishStreamReady(boolean waitForAudio, boolean waitForVideo);
	public void updateLoggingValues();
	public void shutdown();
	public void close();
}
