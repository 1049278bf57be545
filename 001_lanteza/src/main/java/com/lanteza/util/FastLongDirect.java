package com.lanteza.util;

// Table of long entries held whole in memory.
public class FastLongDirect extends FastTypeBuffer implements IFastLongBuffer
{
	public long get(int index)
	{
		// Always the first value of the entry, dataSize bytes read big-endian from index times
		// entrySize.
		return BufferUtils.byteArrayToLong(this.data, index * this.entrySize, this.dataSize);
	}

	public int size()
	{
		return length();
	}

	public void generateIndex()
	{
	}
}
