package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

// A live receiver that keeps no packets: it only consumes the chunks; the base of the HTTP repeater receivers
public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream stream = null;
	protected int src = 0;
	/**
	 * Bytes received so far of the packet in progress, per type; set back to 0 once a packet is
	 * complete.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSrc()
	{
		return src;
	}

	/**
	 * Latency and packet-rate limits are ignored, and the getters always return 0.
	 */
	public void setMaximumLiveLatency(int maxLatency)
	{
	}

	public int getMaximumLiveLatency()
	{
		return 0;
	}

	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond)
	{
	}

	public int getMaximumPacketsPerSecond()
	{
		return 0;
	}

	public int getAudioMissing(int packetSize)
	{
		// e.g. a packet size of 1000 with 400 bytes in gives 600 still missing.
		return packetSize - audioLevel;
	}

	public int getVideoMissing(int packetSize)
	{
		return packetSize - videoLevel;
	}

	public int getDataMissing(int packetSize)
	{
		return packetSize - dataLevel;
	}

	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}

	public void addAudioData(byte[] data, int offset, int length, int packetSize, long timecode)
	{
		audioLevel += length;
		// A chunk that reaches or passes packetSize completes the packet, e.g. 900 + 100 with size
		// 1000 resets the level to 0.
		if (audioLevel >= packetSize)
			audioLevel = 0;
	}

	public void addVideoData(byte[] data, int offset, int length, int packetSize, long timecode)
	{
		videoLevel += length;
		if (videoLevel >= packetSize)
			videoLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int length, int packetSize, long timecode)
	{
		dataLevel += length;
		if (dataLevel >= packetSize)
			dataLevel = 0;
	}

	public void notifyCodecInfoAudio(int codecId, AMFPacket audioPacket)
	{
	}

	public void notifyCodecInfoVideo(int codecId, AMFPacket videoPacket)
	{
	}

	/**
	 * Keeps no packets, so every count is 0, every timecode query -1 and every packet query null.
	 */
	public int getPacketCount()
	{
		return 0;
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public long getFirstPacketTC()
	{
		return -1;
	}

	public long getLastPacketTC()
	{
		return -1;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public List<AMFPacket> getPlayPackets()
	{
		// Returns a new empty list on each call, never a shared one.
		return new ArrayList<AMFPacket>();
	}

	public void trim()
	{
	}

	public void trim(List<AMFPacket> packetList)
	{
	}

	public void flush()
	{
	}

	public void resetTimecodes()
	{
	}

	public long getTimecodeOffset()
	{
		return -1;
	}

	public long getLastReceivedAudioTC()
	{
		return -1;
	}

	public long getLastReceivedVideoTC()
	{
		return -1;
	}

	public long getLastReceivedDataTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public long getLastFlushAudioTC()
	{
		return -1;
	}

	public long getLastFlushVideoTC()
	{
		return -1;
	}

	public long getLastFlushDataTC()
	{
		return -1;
	}

	public long getLastFlushTimecode()
	{
		return -1;
	}

	public long getLastFlushRTTimecode()
	{
		return -1;
	}

	public long getLastFlushTime()
	{
		return -1;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket configPacket)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket configPacket)
	{
	}

	public int getNALUnitSizeLength(long timecode)
	{
		// Always 4, whatever the timecode.
		return 4;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return null;
	}

	public int getAudioCodecId()
	{
		return -1;
	}

	public void setAudioCodecId(int audioCodecId)
	{
	}

	public int getVideoCodecId()
	{
		return -1;
	}

	public void setVideoCodecId(int videoCodecId)
	{
	}

	public boolean isPublishStreamReady(boolean waitForAudio, boolean waitForVideo)
	{
		// Never reports the published stream as ready.
		return false;
	}

	public void updateLoggingValues()
	{
	}

	public void shutdown()
	{
	}

	public void close()
	{
	}
}
