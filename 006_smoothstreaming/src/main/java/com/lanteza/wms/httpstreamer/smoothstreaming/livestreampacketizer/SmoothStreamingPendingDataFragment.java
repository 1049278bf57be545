package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// A data track fragment being collected: its text payload and timing (100ns units)
public class SmoothStreamingPendingDataFragment
{
	/**
	 * startTime is -1 until set, and duration starts at 0.
	 */
	public long startTime = -1;
	public long duration = 0;
	public String dataPayload = null;
}
