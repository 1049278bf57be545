package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

// One packet (or a group of audio packets) on its way from a live stream into a packetizer chunk.
public class LiveStreamPacketizerPacketHolder
{
	private AMFPacket packet = null;
	private List<LiveStreamPacketizerPacketHolder> holders = null;
	private int type = 0;
	private int codec = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private long timecode = -1;
	private long timecode90 = -1;
	private int duration = 0;
	private int packetCount = 0;
	private IMediaCodecInfo codecInfo = null;

	public LiveStreamPacketizerPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		if (packet != null && !codecConfig)
			this.duration = (int)packet.getTimecode();
	}

	public void addHolder(LiveStreamPacketizerPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<LiveStreamPacketizerPacketHolder>();
		holders.add(holder);
		if (!holder.codecConfig)
			packetCount++;
		if (holders.size() == 1)
		{
			packet = holder.packet;
			timecode = holder.timecode;
			timecode90 = holder.timecode90;
			duration = holder.duration;
		}
		else
			duration = (int)(holder.timecode - timecode + holder.duration);
	}

	public List<LiveStreamPacketizerPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public int getDuration()
	{
		return duration;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}
}
