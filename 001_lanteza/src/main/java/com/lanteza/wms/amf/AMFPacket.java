package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

// One complete media or data message (FLV tag body) with its type, stream, timecodes and sequence.
public class AMFPacket
{
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA_AMF3 = 15;
	public static final int TYPE_DATA_AMF0 = 18;

	private int type = 0;
	private int src = 0;
	private int size = 0;
	private int filled = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;
	private byte[] data = null;

	public AMFPacket()
	{
	}

	/**
	 * Allocates exactly size bytes; filled starts at zero, so getMissing starts equal to size.
	 */
	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	/**
	 * The clone gets its own array and copies at most size bytes, so the two packets never share
	 * data.
	 */
	public AMFPacket clone()
	{
		AMFPacket packet = new AMFPacket(type, src, size);
		if (data != null)
			System.arraycopy(data, 0, packet.data, 0, Math.min(size, data.length));
		packet.filled = filled;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		return packet;
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * Grows the array when needed and keeps the existing bytes; it never shrinks, so data.length
	 * can exceed size.
	 */
	public void setSize(int size)
	{
		if (data == null || data.length < size)
		{
			byte[] newData = new byte[size];
			if (data != null)
				System.arraycopy(data, 0, newData, 0, data.length);
			data = newData;
		}
		this.size = size;
	}

	/**
	 * Shrinks only the logical size and clamps filled; the array keeps its length and the bytes
	 * past size.
	 */
	public void truncatePacket(int size)
	{
		this.size = size;
		if (filled > size)
			filled = size;
	}

	public int getMissing()
	{
		return size - filled;
	}

	/**
	 * Appends at the current fill point.
	 */
	public int addData(byte[] buffer, int offset, int len)
	{
		return addDataEx(buffer, offset, filled, len);
	}

	// copies len bytes from buffer[offset] to position dataOffset of the packet; returns the bytes still missing
	public int addDataEx(byte[] buffer, int offset, int dataOffset, int len)
	{
		// A write past the array end also raises size, so writing beyond the declared size extends
		// the packet.
		if (data == null || dataOffset + len > data.length)
			setSize(Math.max(size, dataOffset + len));
		System.arraycopy(buffer, offset, data, dataOffset, len);
		// filled is a high-water mark. Rewriting earlier bytes never lowers it, and unwritten gaps
		// below it count as filled. Example: size 10, 3 bytes at offset 4 gives filled 7 and 3
		// missing.
		if (dataOffset + len > filled)
			filled = dataOffset + len;
		return getMissing();
	}

	public byte[] getData()
	{
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		// The view covers size bytes only, not any extra array capacity.
		return data == null ? null : ByteBuffer.wrap(data, 0, size);
	}

	/**
	 * Takes the array itself; size and filled both become its length, so the packet counts as
	 * complete.
	 */
	public void setDataBuffer(byte[] data)
	{
		this.data = data;
		this.size = data == null ? 0 : data.length;
		this.filled = size;
	}

	public void setDataBuffer(ByteBuffer buffer)
	{
		// Reads through a duplicate, so the caller's buffer position is left where it was.
		byte[] bytes = new byte[buffer.remaining()];
		buffer.duplicate().get(bytes);
		setDataBuffer(bytes);
	}

	public int getFirstByte()
	{
		// Unsigned value, or 0 when the packet is empty.
		return data != null && size > 0 ? data[0] & 0xFF : 0;
	}

	public int getSecondByte()
	{
		return data != null && size > 1 ? data[1] & 0xFF : 0;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isAudio()
	{
		return type == TYPE_AUDIO;
	}

	public boolean isVideo()
	{
		return type == TYPE_VIDEO;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public String toString()
	{
		return "AMFPacket[type:" + type + " src:" + src + " size:" + size + " tc:" + timecode + " abs:" + absTimecode + " seq:" + seq + "]";
	}
}
