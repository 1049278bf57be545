/*
 * Holds the type, codec id and optional codec details from parseUUIDCodecAtom; codecInfo is null
 * unless type was 8 or 9 with a nonzero size.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData 
{
	public int type;
	public int codec;
	public IMediaCodecInfo codecInfo;
	
	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo) 
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}
	
	@Override
	public String toString()
	{
		String str = String.format(FileChunk.getChars(99 + 28,""),type,codec,codecInfo);
		return str;
	}
}
