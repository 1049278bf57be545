package com.lanteza.wms.rtp.model;

// Bytes and packets of one RTSP response while they are written to the socket
public class RTPResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * Both times stay -1 until set.
	 */
	private long sendTime = -1;
	private long completeTime = -1;

	/**
	 * Adds to both the total and the remaining count; only decRemaingSize lowers remaining.
	 */
	public long incTotalSize(int size)
	{
		totalSize += size;
		remaining += size;
		return totalSize;
	}

	public long decRemaingSize(long size)
	{
		remaining -= size;
		return remaining;
	}

	public long getRemaining()
	{
		return remaining;
	}

	public int incPacketCount()
	{
		return ++packetCount;
	}

	public int decPacketCount()
	{
		return --packetCount;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}
}
