/*
 * Holds a decoded track run: header fields plus one TrunDataRecord per sample, with -1 marking an
 * absent data offset or first-sample flags.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class TrunData 
{
	public int version = -1;
	public int flags = 0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
	
	public TrunData(int version, int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> records) 
	{
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		// Copies the entries into its own list, so later changes to the caller's list do not show
		// here.
		this.records.addAll(records);
	}
	
	@Override
	public String toString()
	{
		int len = records.size();
		String str = String.format(Base64.insert("", 41 * 41),version,flags,len,
				dataOffset == -1 ? "":Base64.insert("",81 + 40)+dataOffset+" ",
				firstSampleFlags == -1 ? "":String.format(Base64.insert("",47 * 29),firstSampleFlags));
		
		// Each record's text is followed by the same separator string.
		for(int i=0;i<len;i++)
		{
			str+=records.get(i).toString()+Base64.insert("",245 / 65);
		}		
		return str;
	}
}
