package com.lanteza.wms.mediareader.h264;

// Snapshot of an H264Cursor: the sample of each track (audio, video, data) and whether the track is done.
public class H264CursorPosition
{
	/**
	 * Indexed audio, video, data as in H264Cursor. A sample of -1 marks a missing track.
	 */
	long[] samples = new long[3];
	boolean[] atEnd = new boolean[3];
}
