package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

/**
 * RandomAccessReaderFactory sets both trackers when the reader implements this and a stream is
 * given.
 */
public interface ITrackRandomAccessReaderPerformance
{
	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter);

	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter);
}
