/*
 * Carries the track fragment header fields decoded by parseTfhdAtom. The five optional fields
 * default to -1, meaning the matching flag bit was clear, and are package-private, while version,
 * flags and trackId are public.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TfhdData 
{
	public int version = -1;
	public int flags = 0;
	public int trackId = -1;
	
	long baseDataOffset = -1;
	int sampleDescriptionIndex = -1;
	int defaultSampleDuration = -1;
	int defaultSampleSize = -1;
	int defaultSampleFlags = -1;
	
	public TfhdData(int version, int flags, int trackId,
		long baseDataOffset, int sampleDescriptionIndex,
		int defaultSampleDuration, int defaultSampleSize, int defaultSampleFlags)
	{
		this.version = version;
		this.flags = flags;
		this.trackId = trackId;
		this.baseDataOffset = baseDataOffset;
		this.sampleDescriptionIndex = sampleDescriptionIndex;
		this.defaultSampleDuration = defaultSampleDuration;
		this.defaultSampleSize = defaultSampleSize;
		this.defaultSampleFlags = defaultSampleFlags;
	}
	
	@Override
	public String toString()
	{
		// Each optional field still at -1 becomes an empty string, so it drops out of the text. A
		// present field is a label, its value and a trailing space, except defaultSampleFlags,
		// which goes through its own format string.
		String str = String.format(FileChunk.getChars(204 / 57,""),
				version,flags,trackId,
				baseDataOffset == -1 ? "":Base64.insert("",3 - 23)+baseDataOffset+" ",
				sampleDescriptionIndex == -1 ? "":FileChunk.getChars(507 / 149, "")+sampleDescriptionIndex+" ",
				defaultSampleDuration == -1 ? "":FileChunk.getChars(63 - 3, "")+defaultSampleDuration+" ",
				defaultSampleSize == -1 ? "":Base64.insert("", 1000 / 158)+defaultSampleSize+" ",
				defaultSampleFlags ==-1 ? "":String.format(FileChunk.getChars(-66 - 15, ""),defaultSampleFlags));
		
		return str;
	}
}
