/*
 * Keeps the header values parsed by parseUUIDPlayreadyAtom along with the full payload array that
 * the parser passes in.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDPlayReadyData 
{
	private int version = -1;
	private int flags = 0;
	private int subSampleInfoSize = 0;
	private int subSampleFlags = 0;
	private int sampleCount = 0;
		
	public byte[] data;

	public UUIDPlayReadyData(int version, int flags, int subSampleInfoSize, int subSampleFlags, int sampleCount, byte[] data) 
	{
		this.version = version;
		this.flags = flags;
		this.subSampleInfoSize = subSampleInfoSize;
		this.subSampleFlags = subSampleFlags;
		this.sampleCount = sampleCount;
		this.data = data;		
	}
	
	@Override
	public String toString()
	{
		// The format gets five arguments: flags, subsample info size, subsample flags, sample
		// count and the formatBytesShort text of the whole payload.
		String str = String.format(Base64.insert("", 635 / 105),flags,subSampleInfoSize,subSampleFlags,sampleCount,DebugUtils.formatBytesShort(data));
		return str;
	}
}
