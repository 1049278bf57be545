package com.lanteza.wms.mediawriter.webm;

// Growable byte buffer that EBML elements are written into; positions can be revisited to fill in sizes.
public class WebMWriterOutputStream
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public WebMWriterOutputStream(int initialSize)
	{
		// At least 16 bytes, so doubling always grows the buffer.
		buffer = new byte[Math.max(16, initialSize)];
	}

	private void ensure(int size)
	{
		if (size <= buffer.length)
			return;
		// Doubles, or jumps straight to size if that is larger. Only the first length bytes are
		// copied.
		byte[] newBuffer = new byte[Math.max(size, buffer.length * 2)];
		System.arraycopy(buffer, 0, newBuffer, 0, length);
		buffer = newBuffer;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		// Moving past the end extends length; the gap bytes stay zero.
		ensure(position);
		this.position = position;
		length = Math.max(length, position);
	}

	public void write(int b)
	{
		ensure(position + 1);
		buffer[position++] = (byte)b;
		length = Math.max(length, position);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensure(position + len);
		System.arraycopy(data, offset, buffer, position, len);
		position += len;
		length = Math.max(length, position);
	}

	public byte[] getBuffer(boolean copy)
	{
		// Without a copy, the array may be longer than the bytes written.
		if (!copy)
			return buffer;
		byte[] ret = new byte[length];
		System.arraycopy(buffer, 0, ret, 0, length);
		return ret;
	}
}
