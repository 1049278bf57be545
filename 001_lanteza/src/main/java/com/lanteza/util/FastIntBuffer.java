package com.lanteza.util;

// Table of int entries read in chunks through a random access reader.
public class FastIntBuffer extends FastTypeBuffer implements IFastIntBuffer
{
	/**
	 * Value number field of entry index, as FastTypeBuffer.getInt locates it.
	 */
	public int get(int index, int field)
	{
		return getInt(index, field);
	}

	public int size()
	{
		return length();
	}
}
