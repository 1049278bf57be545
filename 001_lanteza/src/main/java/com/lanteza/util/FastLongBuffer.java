package com.lanteza.util;

// Table of long entries read in chunks through a random access reader; generateIndex() builds the chunk search index.
public class FastLongBuffer extends FastTypeBuffer implements IFastLongBuffer
{
	public long get(int index)
	{
		return getLong(index, 0);
	}

	public int size()
	{
		return length();
	}

	/**
	 * Delegates to FastTypeBuffer.generateLongIndex; the in-memory variant needs no index.
	 */
	public void generateIndex()
	{
		generateLongIndex();
	}
}
