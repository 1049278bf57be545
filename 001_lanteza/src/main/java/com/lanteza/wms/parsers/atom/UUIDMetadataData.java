/*
 * Wraps the raw metadata bytes from parseUUIDMetadataAtom; toString prints their length, treating
 * null as 0, followed by the DebugUtils.formatBytesShort text.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

public class UUIDMetadataData 
{
	public byte[] data;

	public UUIDMetadataData(byte[] data) 
	{
		this.data = data;
	}
	
	@Override
	public String toString()
	{
		String str = String.format(FileChunk.getChars(37 + 64,""),data == null ? 0 : data.length,DebugUtils.formatBytesShort(data));
		return str;
	}
}
