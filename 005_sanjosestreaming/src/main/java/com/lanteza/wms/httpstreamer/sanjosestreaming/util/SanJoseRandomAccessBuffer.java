package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import java.util.Arrays;

// Growable byte buffer with a write position, used to build boxes whose sizes are patched in afterwards
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		// The buffer is never smaller than 16 bytes, so a size of 0 or less still gives a usable
		// buffer.
		buffer = new byte[Math.max(initialSize, 16)];
	}

	private void ensure(int needed)
	{
		if (position+needed > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(buffer.length*2, position+needed));
	}

	public void write(int b)
	{
		ensure(1);
		buffer[position++] = (byte)b;
		length = Math.max(length, position);
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensure(len);
		System.arraycopy(data, offset, buffer, position, len);
		position += len;
		length = Math.max(length, position);
	}

	public long getFilePointer()
	{
		return position;
	}

	// writes the size of the box that starts at atomStart and ends at the current position into its first 4 bytes
	public void writeAtomSize(long atomStart)
	{
		// The size counts the 4 size bytes themselves. e.g. a box started at 8 with position 32
		// gets 24, written big-endian into bytes 8 to 11.
		int start = (int)atomStart;
		int size = position-start;
		buffer[start] = (byte)(size >> 24);
		buffer[start+1] = (byte)(size >> 16);
		buffer[start+2] = (byte)(size >> 8);
		buffer[start+3] = (byte)size;
	}

	public void close()
	{
	}

	public byte[] toArray()
	{
		// Returns a copy, so later writes do not change it.
		return Arrays.copyOf(buffer, length);
	}
}
