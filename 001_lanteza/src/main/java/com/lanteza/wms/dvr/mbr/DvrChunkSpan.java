/*
 * A time-map record extended with a start index, an end index and a duration, describing a span of
 * chunks together with its DVR, packet and UTC times.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.TimeMapRecord;

public class DvrChunkSpan extends TimeMapRecord
{
	public long startIndex;
	public long endIndex;
	public long duration;

	public DvrChunkSpan()
	{
	}

	public DvrChunkSpan(long startIndex, long endIndex, long duration, long dvrTime, long packetTimecode, long utcTimecode)
	{
		super(dvrTime, packetTimecode, utcTimecode);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}

	/**
	 * Copies only the three timecodes and the name; startIndex, endIndex and duration stay zero
	 * until set.
	 */
	public static DvrChunkSpan create(TimeMapRecord timeMapRec)
	{
		DvrChunkSpan model = new DvrChunkSpan();
		model.dvrTime = timeMapRec.dvrTime;
		model.packetTimecode = timeMapRec.packetTimecode;
		model.utcTimecode = timeMapRec.utcTimecode;
		model.name = timeMapRec.name;
		return model;
	}

	@Override
	public String toString()
	{
		long duration = this.duration;
		String utcStart = formatTime(utcTimecode);
		String utcEnd = formatTime(utcTimecode + duration);
		// Each start/end pair is a stored time and that time plus duration, divided by 1000.0. For
		// example, packetTimecode 12000 with duration 2000 prints as 12.0 and 14.0.
		return String.format(FileChunk.getChars(121 + 8, ""), startIndex, endIndex, duration, packetTimecode / 1000.0, (packetTimecode + duration) / 1000.0, utcStart, utcEnd, dvrTime / 1000.0, (dvrTime + duration) / 1000.0);
	}
	
	/**
	 * Formats time divided by 1000.0 and drops the first ten characters, so the formatted text
	 * must be at least ten characters long or substring throws.
	 */
	private final String formatTime(long time)
	{ 
		return String.format(FileChunk.getChars(173 / 34, ""), time / 1000.0).substring(10);
	}

}
