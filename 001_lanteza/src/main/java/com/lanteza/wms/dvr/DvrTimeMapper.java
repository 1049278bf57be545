package com.lanteza.wms.dvr;

// Maps packet timecodes of a recording onto the store's continuous DVR time line.
public class DvrTimeMapper
{
	private long dvrTime = 0;
	private long packetTime = 0;

	public DvrTimeMapper(long dvrTime)
	{
		this.dvrTime = dvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	/**
	 * Moves the DVR anchor but keeps the packet anchor.
	 */
	public synchronized void resetNextDvrTime(long dvrTime)
	{
		this.dvrTime = dvrTime;
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	/**
	 * Linear shift from the mapping point. Example: DVR 10000 mapped at packet 4000, then packet
	 * 4500 gives 10500.
	 */
	public synchronized long getDvrTime(long packetTime)
	{
		return dvrTime + (packetTime - this.packetTime);
	}
}
