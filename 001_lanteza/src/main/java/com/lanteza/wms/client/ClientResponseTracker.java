package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

// Follows the bytes of one batch of responses to a client from queueing to written, with per-player notes attached.
public class ClientResponseTracker
{
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = 0;
	private long completeTime = 0;
	private Map<String, Object> info = new HashMap<String, Object>();

	/**
	 * Adds to both totals and returns what is still unsent. Example: 500 queued and 200 written,
	 * then 100 more queued, returns 400.
	 */
	public synchronized long incTotalSize(int bytes)
	{
		size += bytes;
		remaining += bytes;
		return remaining;
	}

	public synchronized void decRemaingSize(long bytes)
	{
		remaining -= bytes;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getSize()
	{
		return size;
	}

	/**
	 * Bytes written so far.
	 */
	public synchronized long getSent()
	{
		return size - remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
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

	/**
	 * A later value replaces an earlier one under the same key.
	 */
	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}
}
