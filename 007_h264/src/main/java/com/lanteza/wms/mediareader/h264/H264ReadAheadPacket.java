package com.lanteza.wms.mediareader.h264;

// One sample read ahead of playback: where it is in the file and where its bytes landed in the read-ahead buffer.
public class H264ReadAheadPacket implements Cloneable
{
	long foffset = 0;
	long size = 0;
	long sampleDesc = 0;
	/**
	 * buffer stays null and boffset stays 0 until code in this package fills them in.
	 */
	byte[] buffer = null;
	int boffset = 0;
	boolean isAfterTrigger = false;

	public H264ReadAheadPacket(long foffset, long size, long sampleDesc)
	{
		this.foffset = foffset;
		this.size = size;
		this.sampleDesc = sampleDesc;
	}

	/**
	 * This is a shallow copy: the clone shares the same buffer array as the original.
	 */
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket packet = new H264ReadAheadPacket(foffset, size, sampleDesc);
		packet.buffer = buffer;
		packet.boffset = boffset;
		packet.isAfterTrigger = isAfterTrigger;
		return packet;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}
}
