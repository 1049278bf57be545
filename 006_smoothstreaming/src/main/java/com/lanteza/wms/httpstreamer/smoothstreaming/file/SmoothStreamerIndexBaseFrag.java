package com.lanteza.wms.httpstreamer.smoothstreaming.file;

// Start and end (-1 when unknown) of one VOD fragment, 100ns units
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long endTimecode = -1;
}
