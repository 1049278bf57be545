/*
 * Parallel arrays of start times and durations from parseUUIDReadAheadAtom, one index per entry.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class UUIDReadAheadData
{
	public long[] startTimes;
	public long[] durations;
	
	public UUIDReadAheadData(long[] startTimes, long[] durations)
	{
		this.startTimes = startTimes;
		this.durations = durations;
	}
	
	@Override
	public String toString()
	{
		String str = FileChunk.getChars(21 - 18,"");
		// Reads durations[i] for every index of startTimes, so both arrays must be the same
		// length, as the parser builds them.
		for(int i=0;i<startTimes.length;i++)
		{
			str+=String.format(FileChunk.getChars(41 - 47, ""),startTimes[i],durations[i]);
		}
		return str;
	}
}
