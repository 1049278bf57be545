package com.lanteza.util;

// Table of int entries held whole in memory.
public class FastIntDirect extends FastTypeBuffer implements IFastIntBuffer
{
	public int get(int index, int field)
	{
		// Entry 2, field 1, entrySize 12 and dataSize 4 read from offset 28.
		return BufferUtils.byteArrayToInt(this.data, index * this.entrySize + field * this.dataSize, this.dataSize);
	}

	public int size()
	{
		return length();
	}
}
