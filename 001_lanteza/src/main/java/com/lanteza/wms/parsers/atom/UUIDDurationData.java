/*
 * Start time and duration from parseUUIDDurationAtom; the constructor takes duration first, while
 * toString prints startTime first.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class UUIDDurationData 
{
	public long duration;
	public long startTime;

	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;		
	}
	
	@Override
	public String toString()
	{
		String str = String.format(FileChunk.getChars(1158 / 248,""),startTime,duration);
		return str;
	}
}
