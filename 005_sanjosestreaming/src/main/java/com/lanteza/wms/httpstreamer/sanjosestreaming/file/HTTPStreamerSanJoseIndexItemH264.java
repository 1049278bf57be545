package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

// One fragment of a VOD index: its time range and the video samples it spans
public class HTTPStreamerSanJoseIndexItemH264 implements IHTTPStreamerSanJoseIndexItem
{
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;
	/**
	 * Both video sample positions stay at -1 until their setters are called; index and timecodes
	 * start at 0.
	 */
	private long startVideoSample = -1;
	private long lastVideoSample = -1;

	public void setIndex(int index)
	{
		this.index = index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}
}
