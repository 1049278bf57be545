/*
 * One sample of a track run: duration, size, flags and composition offset, each 0 when the run's
 * flags left it out; toString formats the four in that order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class TrunDataRecord 
{
	public int duration = 0;
	public int size = 0;
	public int sampleFlags = 0;
	public int ctts = 0;
	
	public TrunDataRecord(int duration, int size, int sampleFlags, int ct) 
	{
		this.duration = duration;
		this.size = size;
		this.sampleFlags = sampleFlags;
		this.ctts = ct;
	}	
	
	@Override
	public String toString()
	{
		String str = String.format(FileChunk.getChars(1063 / 243, ""),duration,size,sampleFlags,ctts);
		return str;
	}
}
