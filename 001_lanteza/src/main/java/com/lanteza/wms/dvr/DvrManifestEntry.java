/*
 * Base of the DVR manifest entries, holding the shared type, index and time fields and the two
 * output forms each subclass must provide. Subclasses write a binary record through
 * serialize(DataOutputStream), which the byte-array overload wraps, and a text record through
 * getManifestRepresentation, usually prefixed by getCommonInitialTextRepString.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry 
{
	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME = "";//$NON-NLS-1$
	public static final String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public static final String MANIFESTFILE_KEY_NAME = "name";
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";
	
	/**
	 * Written first in each entry record; the factory reads the version 2 time fields only when
	 * this is above 1, so older records leave them at 0.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION = 2;
    protected int type;
    protected int index;
    protected long dvrStart;
    protected long dvrStop;
    protected long packetTime;
    protected long utcTime;

	public DvrManifestEntry(int type, int index, long start, long stop, long packetTime, long utcTime)
	{
		this.type = type;
		this.index = index;
		this.dvrStart = start;
		this.dvrStop = stop;
		this.packetTime = packetTime;
		this.utcTime = utcTime;
	}
	
	public long getStartTimecode()
	{
		return dvrStart;
	}

	public long getStopTimecode()
	{
		return dvrStop;
	}
	
	public long getPacketStartTime()
	{
		return packetTime;
	}

	public long getUtcStartTime()
	{
		return utcTime;
	}
	
	/**
	 * Zero for codec entries, whose stop equals start.
	 */
	public long getDuration()
	{
		return dvrStop - dvrStart;
	}
	
	public int getType()
	{
		return type;
	}

	public int getIndex()
	{
		return index;
	}
	
	
	public abstract void  serialize(DataOutputStream outStream);
	/**
	 * Collects whatever the subclass writes; the shown subclasses swallow write errors, so a
	 * failure there yields a shorter array rather than an exception.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos));
		return baos.toByteArray();
	}
	
	public abstract String getManifestRepresentation();
	
	protected String getCommonInitialTextRepString()
	{
		// Shared prefix carrying index, type, dvrStart, packetTime and utcTime in that order;
		// dvrStop is left to subclasses.
		return String.format(FileChunk.getChars(77 + 47, ""), 
				Base64.insert("", 5 * 51), index, FileChunk.getChars(-37 - 62, "igoe"), type, FileChunk.getChars(113 + 89, "9?-?:"), dvrStart, Base64.insert("", -47 - 24), packetTime, Base64.insert("", -56 - 57), utcTime);
	}
	
	protected String encodeBytes(byte[] original)
	{
		// Null and zero-length input both give an empty string, so an absent codec shows no Base64
		// text.
		if (original == null || original.length == 0)
			return "";//$NON-NLS-1$
		
		return Base64.encodeBytes(original);
	}
	
}
