package com.lanteza.wms.mediareader.webm.util;

// Reads EBML elements from a byte range: IDs, vint sizes and typed payloads.
public class WebMRandomAccessReaderBuffer
{
	private byte[] data = null;
	private int position = 0;
	private int end = 0;

	public WebMRandomAccessReaderBuffer(byte[] data, int offset, int end)
	{
		this.data = data;
		this.position = offset;
		// End is clamped to the array length, so reads never index past data.
		this.end = Math.min(end, data.length);
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	public int getEnd()
	{
		return end;
	}

	private int readByte()
	{
		// Reading past end throws rather than returning 0.
		if (position >= end)
			throw new IndexOutOfBoundsException();
		return data[position++] & 0xff;
	}

	public long readId()
	{
		int first = readByte();
		// The length comes from the marker bit's place in the byte seen as an int. 0x80 has 24
		// leading zeros, giving 1; 0x1A has 27, giving 4; 0x00 gives 9 and is rejected.
		int len = Integer.numberOfLeadingZeros(first) - 23;
		if (len < 1 || len > 4)
			throw new IllegalStateException();
		// Marker bits stay in the ID, matching the ID_ constants such as 0x1654AE6B.
		long id = first;
		for (int i = 1; i < len; i++)
			id = (id << 8) | readByte();
		return id;
	}

	// element size; -1 when all value bits are set (unknown size)
	public long readSize()
	{
		int first = readByte();
		int len = Integer.numberOfLeadingZeros(first) - 23;
		if (len < 1 || len > 8)
			throw new IllegalStateException();
		// Strips the marker, e.g. len 2 masks the first byte with 0x3F.
		long value = first & (0xff >> len);
		boolean allOnes = value == (0xff >> len);
		for (int i = 1; i < len; i++)
		{
			int b = readByte();
			allOnes &= (b == 0xff);
			value = (value << 8) | b;
		}
		return allOnes ? -1 : value;
	}

	public long readUnsigned(int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | readByte();
		return value;
	}

	public double readFloat(int len)
	{
		long bits = readUnsigned(len);
		// 4 bytes are read as a float; any other length is read as a double.
		return (len == 4) ? Float.intBitsToFloat((int)bits) : Double.longBitsToDouble(bits);
	}

	public byte[] readBytes(int len)
	{
		if (position + len > end)
			throw new IndexOutOfBoundsException();
		byte[] ret = new byte[len];
		System.arraycopy(data, position, ret, 0, len);
		position += len;
		return ret;
	}

	public String readString(int len)
	{
		byte[] bytes = readBytes(len);
		int n = 0;
		// Stops at the first NUL. Bytes are decoded with the platform default charset.
		while (n < len && bytes[n] != 0)
			n++;
		return new String(bytes, 0, n);
	}
}
