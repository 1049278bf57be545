package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;

// A packet of a DVR chunk in its fragmented-MP4 form, with its 90 kHz timecode.
public class DvrMediaPacket
{
	private SmoothStreamingMediaPacket smoothMediaPacket = null;
	/**
	 * -1 until setTimecode90 is called. 90 kHz is 90000 ticks per second, so 2 s is 180000.
	 */
	private long timecode90 = -1;

	public DvrMediaPacket(SmoothStreamingMediaPacket smoothMediaPacket)
	{
		this.smoothMediaPacket = smoothMediaPacket;
	}

	public SmoothStreamingMediaPacket getSmoothMediaPacket()
	{
		return smoothMediaPacket;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}
}
