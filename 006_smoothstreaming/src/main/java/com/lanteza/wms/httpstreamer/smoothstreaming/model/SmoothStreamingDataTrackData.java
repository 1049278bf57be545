package com.lanteza.wms.httpstreamer.smoothstreaming.model;

// One timed entry of a data track: its text and whether it is written as CDATA
public class SmoothStreamingDataTrackData
{
	private long timecode = 0;
	private String dataStr = null;
	private boolean cdata = false;

	/**
	 * Fields are set only here and there are no setters, so an entry never changes after it is
	 * built.
	 */
	public SmoothStreamingDataTrackData(long timecode, String dataStr, boolean cdata)
	{
		this.timecode = timecode;
		this.dataStr = dataStr;
		this.cdata = cdata;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public String getDataStr()
	{
		return dataStr;
	}

	public boolean isCDATA()
	{
		return cdata;
	}
}
