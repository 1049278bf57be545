package com.lanteza.util;

// Reads a byte array as a big-endian bit stream (most significant bit first).
public class BitReader
{
	private final byte[] data;
	private final int totalBits;
	private int pos = 0;

	public BitReader(byte[] data)
	{
		this(data, data.length);
	}

	public BitReader(byte[] data, int length)
	{
		this.data = data;
		// length is in bytes and may be less than data.length, to read only a prefix.
		this.totalBits = length * 8;
	}

	public int getBit()
	{
		// Bit 10 is byte 1 shifted right by 5. Reading past the array throws; remaining() can go
		// negative after skip.
		int bit = (this.data[this.pos >> 3] >> (7 - (this.pos & 7))) & 1;
		this.pos++;
		return bit;
	}

	public int getInt(int bits)
	{
		int val = 0;
		for (int i = 0; i < bits; i++)
			val = (val << 1) | getBit();
		return val;
	}

	public int getIntSigned(int bits)
	{
		int val = getInt(bits);
		// Sign-extends the value: with 4 bits, 1111 gives -1 and 0111 gives 7.
		return bits > 0 && bits < 32 ? (val << (32 - bits)) >> (32 - bits) : val;
	}

	public void skip(int bits)
	{
		this.pos += bits;
	}

	public int remaining()
	{
		return this.totalBits - this.pos;
	}

	public int count()
	{
		return this.pos;
	}
}
