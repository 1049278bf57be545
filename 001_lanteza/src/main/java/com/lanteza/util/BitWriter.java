package com.lanteza.util;

// Writes bits most significant first into a byte array.
public class BitWriter
{
	private final byte[] data;
	private int pos = 0;

	public BitWriter(byte[] data)
	{
		this.data = data;
	}

	public void putInt(int bits, int value)
	{
		for (int i = bits - 1; i >= 0; i--)
		{
			// Each bit is set or cleared, so stale bits in a reused array are overwritten.
			int mask = 1 << (7 - (this.pos & 7));
			if (((value >>> i) & 1) != 0)
				this.data[this.pos >> 3] |= mask;
			else
				this.data[this.pos >> 3] &= ~mask;
			this.pos++;
		}
	}

	public int count()
	{
		return this.pos;
	}
}
