/*
 * Describes a span of entry indexes for one entry type, with bounds kept in an IndexRange.
 * serialize and deserialize go through writeTo and readFrom, whose record is a version byte
 * followed by type, start and end as three ints.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange> loggerClass = DvrManifestEntryRange.class;
	/**
	 * -1 until set by a constructor or by readFrom.
	 */
	private int type = -1;
	private IndexRange range = new IndexRange();
	
	DvrManifestEntryRange()
	{
	}
	
	DvrManifestEntryRange(int type)
	{
		// Both bounds are -1.
		this(type, -1, -1);
	}
	
	DvrManifestEntryRange(int type, int startIndex, int stopIndex)
	{
		this.type = type;
		// Clamps a reversed pair: (8, 10, 5) becomes type 8 with range 10 to 10.
		if (stopIndex < startIndex)
			stopIndex = startIndex;
		range = new IndexRange(startIndex, stopIndex);
	}
	
	public int getType()
	{
		return type;
	}
	
	public IndexRange getRange()
	{
		return range;
	}
	
	public void setRange(IndexRange range)
	{
		this.range = range;
	}
	
	public int getStartIndex()
	{
		return range.getStartIndex();
	}
	
	public int getEndIndex()
	{
		return range.getEndIndex();
	}

	public boolean isInRange(int val)
	{
		return range.isInRange(val);
	}
    
    final private void writeTo(DataOutputStream dos)
    {
	    try
	    {
	    	// Version byte 1 plus three 4-byte ints, so a full record is 13 bytes.
	    	dos.writeByte(1);
	    	dos.writeInt(type);
	    	dos.writeInt(range.getStartIndex());
	    	dos.writeInt(range.getEndIndex());
	    }
	    catch (Exception ex)
	    {
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(-61 - -32, "") + ex.toString());	
			ex.printStackTrace();
	    }
    }

    public byte[] serialize()
    {
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream(bos);
    	writeTo(dos);
    	return bos.toByteArray();
    }

    public void deserialize(byte[] serializedArgValueMap)
    {
    	ByteBuffer buf = ByteBuffer.wrap(serializedArgValueMap);
    	readFrom(buf);
    }

    
    final private void readFrom(ByteBuffer bb)
    {
	    try
	    {
	    	// The version byte is skipped, not checked.
	    	bb.get();	//version
	    	// Type is set before the bounds are read, so a short buffer can leave the new type
	    	// with the old range; bounds read here are not clamped as in the constructor.
	    	type = bb.getInt();	
	    	int start = bb.getInt();
	    	int stop = bb.getInt();
	    	this.range = new IndexRange(start, stop);
	    }
	    catch (Exception ex)
	    {
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(82 + 49, "") + bb.capacity() + "" + bb.position() + Base64.insert("", 33 * 59) + ex.toString());
			ex.printStackTrace();
	    }
    }

	public boolean isEmpty()
	{
		return range.isEmpty();
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.getChars(-33 - -56, ""), Base64.insert("", 3 - -22), type, range.getStartIndex(), range.getEndIndex());
	}

}
