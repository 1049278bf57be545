/*
 * Collects entry ranges of possibly different types and answers whether an index of a given type
 * falls in any of them. Its binary form is a version byte, a range count, then each
 * DvrManifestEntryRange record behind a length prefix, so it nests that class's format.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup 
{
	private static final Class<DvrManifestEntryRangeGroup> loggerClass = DvrManifestEntryRangeGroup.class;

	/**
	 * Public and mutable, so callers can change it without going through addRange.
	 */
	public List<DvrManifestEntryRange> ranges;
	
	public DvrManifestEntryRangeGroup()
	{
		ranges = new ArrayList<DvrManifestEntryRange>();
	}
	
	public void addRange(DvrManifestEntryRange range)
	{
		ranges.add(range);
	}
	
	/**
	 * @param type entry type
	 * @param val entry index to check
	 * @return true if a range of the given type contains the index
	 */
	public boolean isInRange(int type, int val)
	{
		for (DvrManifestEntryRange range: ranges)
		{
			if (range.getType() == type && range.isInRange(val))
				return true;
		}
		return false;
	}

	public boolean isEmpty()
	{
		// A group whose ranges are all empty also counts as empty.
		if (ranges.isEmpty())
			return true;

		for (DvrManifestEntryRange range: ranges)
		{
			if (!range.isEmpty())
				return false;
		}
		return true;
	}
	
	final private void writeTo(DataOutputStream dos)
    {
	    try
	    {
	    	// With n ranges that each write fully, output is 5 + 17n bytes: 13 per range record
	    	// plus its 4-byte length.
	    	dos.writeByte(1);
	    	dos.writeInt(ranges.size());
	    	for (DvrManifestEntryRange range: ranges)
	    	{
	    		byte[] rarr = range.serialize();
	    		dos.writeInt(rarr.length);
	    		dos.write(rarr);
	    	}
	    }
	    catch (Exception ex)
	    {
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", -34 + 87) + ex.toString());	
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

    public void deserialize(byte[] buff)
    {
    	ByteBuffer bb = ByteBuffer.wrap(buff);
    	readFrom(bb);
    }

    
    final private void readFrom(ByteBuffer bb)
    {
	    try
	    {
	    	bb.get();	//version
	    	// Ranges are appended to the existing list, so deserializing into a non-empty group
	    	// keeps its earlier ranges.
	    	int rangeSize = bb.getInt();
	    	for (int i=0; i<rangeSize; i++)
	    	{
	    		int ssize = bb.getInt();
	    		// A zero length still counts towards rangeSize but adds no range.
	    		if (ssize > 0)
	    		{
		    		byte[] rarr = new byte[ssize];
		    		bb.get(rarr, 0, ssize);
		    		DvrManifestEntryRange rng = new DvrManifestEntryRange();
		    		rng.deserialize(rarr);
		    		ranges.add(rng);
	    		}
	    	}
	    }
	    catch (Exception ex)
	    {
	    	// Logs buffer capacity and position; ranges read before the failure stay in the list.
	    	WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(69 + 101, "") + bb.capacity() + "" + bb.position() + Base64.insert("", 31 + 46) + ex.toString());
	    	ex.printStackTrace();
	    }
    }

	@Override
	public String toString()
	{
		String s = "";
		for (DvrManifestEntryRange range: ranges)
		{
			// One formatted piece per range, in list order, wrapped once below.
			s += String.format(Base64.insert("", 89 + 34), range.getType(), range.getStartIndex(), range.getEndIndex());
		}
		s += "";
		return String.format(FileChunk.getChars(703 / 131, ""), s);
	}

}
