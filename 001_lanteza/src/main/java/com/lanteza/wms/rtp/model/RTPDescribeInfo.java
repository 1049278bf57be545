package com.lanteza.wms.rtp.model;

// What a packetizer puts into a track's SDP: payload type, clock rate, channels and its media attribute lines
public class RTPDescribeInfo
{
	/**
	 * Null until a packetizer sets the media lines.
	 */
	private String sdpStr = null;
	/**
	 * 90000 is the usual RTP clock rate for video.
	 */
	private int timescale = 90000;
	private int channels = 1;
	/**
	 * 96 is the first dynamic RTP payload type.
	 */
	private int sdpTypeId = 96;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}
