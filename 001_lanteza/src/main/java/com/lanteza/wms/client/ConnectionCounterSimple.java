/*
 * Keeps the same connection counters and last-event times as ConnectionCounter, but with no
 * listeners, validator or key handling. incrementAccept, incrementReject and decrement update the
 * fields directly under this object's monitor, and the synchronized getters read them back raw or
 * formatted. The holder argument is never consulted, so callers alone decide when to count an
 * event, and current returns to its starting value only if each accept is matched by a decrement
 * flagged valid.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{	
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Reject reasons index this array and the two per-reason arrays, so only reasons 0 and 1 are
	 * valid; any other value throws in incrementReject.
	 */
	private long rejectsByReason[] = new long[2];
	private long current = 0;
	private Date lastAcceptedTime = null;
	private long lastAcceptedStamp = 0;
	private Date lastRejectedTime = null;
	private long lastRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date lastRejectedByReasonTimes[] = new Date[2];
	private long lastRejectedByReasonStamps[] = new long[2];
	
	public ConnectionCounterSimple()
	{
		reset();
	}
	
	
	/**
	 * Zeroes the per-reason counters and clears the per-reason last-reject times and stamps for
	 * both reasons; only the constructor calls it.
	 */
	private final void reset()
	{
		int x;

		for (x = 0; x < rejectsByReason.length; x++)
		{
			this.rejectsByReason[x] = 0;
			lastRejectedByReasonTimes[x] = null;
			lastRejectedByReasonStamps[x] = 0;
		}
	}
	
	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date time, long stamp)
	{
		synchronized(this)
		{
			lastAcceptedTime = time;
			lastAcceptedStamp = stamp;
			// total rises only here and in incrementReject, so it always equals totalAccepted +
			// totalRejected.
			total++;
			totalAccepted++;
			current++;
		}
	}
	
	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date time, long stamp)
	{
		synchronized(this)
		{
			lastRejectedTime = time;
			lastRejectedStamp = stamp;
			// With an out-of-range reason, the last-reject time and stamp above are already
			// updated before this line throws, while the totals are not.
			lastRejectedByReasonTimes[reason] = time;
			lastRejectedByReasonStamps[reason] = stamp;
			rejectsByReason[reason]++;
			total++;
			totalRejected++;
		}
	}
	
	@NoMBean
	public void decrement(ConnectionHolder holder, boolean valid, Date time, long stamp)
	{
		synchronized(this)
		{
			lastDisconnectTime = time;
			lastDisconnectStamp = stamp;
			// Only a disconnect flagged valid lowers current, so rejected connections, which never
			// raised it, leave it unchanged.
			if (valid)
			{
				current--;
			}
		}
	}

	synchronized public long getCurrent()
	{
		return current;
	}

	synchronized public long getLastConnectAcceptedStamp()
	{
		return lastAcceptedStamp;
	}

	synchronized public String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastAcceptedStamp);
	}

	synchronized public Date getLastConnectAcceptedTime()
	{
		return lastAcceptedTime;
	}

	synchronized public String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastAcceptedTime);
	}

	synchronized public long getLastConnectRejectedStamp()
	{
		return lastRejectedStamp;
	}

	synchronized public String getLastConnectRejectedStampString()
	{
		return formatStamp(lastRejectedStamp);
	}

	synchronized public Date getLastConnectRejectedTime()
	{
		return lastRejectedTime;
	}

	synchronized public String getLastConnectRejectedTimeString()
	{
		return formatDate(lastRejectedTime);
	}

	synchronized public String getLastConnectRejectedByReasonStampString(int index)
	{
		// index must be 0 or 1, the same range as the reject reasons.
		return formatStamp(lastRejectedByReasonStamps[index]);
	}

	synchronized public long getLastConnectRejectedByReasonStamp(int index)
	{
		return lastRejectedByReasonStamps[index];
	}

	synchronized public Date getLastConnectRejectedByReasonTime(int index)
	{
		return lastRejectedByReasonTimes[index];
	}

	synchronized public String getLastConnectRejectedByReasonTimeString(int index)
	{
		return formatDate(lastRejectedByReasonTimes[index]);
	}

	synchronized public String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	synchronized public long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	synchronized public Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	synchronized public String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

	synchronized public long getTotal()
	{
		return total;
	}

	synchronized public long getTotalAccepted()
	{
		return totalAccepted;
	}

	synchronized public long getTotalRejected()
	{
		return totalRejected;
	}
	
	private final String formatDate(Date date)
	{
		// A null date (no event yet) gives a fixed placeholder; otherwise FastDateFormat formats
		// the date using the system's default time zone and locale.
		return date == null ? FileChunk.getChars(7 - 56, "!5'7!") :
			FastDateFormat.getInstance(Base64.insert("NIH\"/]\\_3p5ona`:ST'sr:rq#^", 21 * 31), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}
	
	private final String formatStamp(long stamp)
	{
		// A stamp of 0 means no event yet. Otherwise the elapsed time is shown; for example, a
		// stamp taken 2000 ms ago passes 2000 to stampToString.
		return stamp == 0 ? Base64.insert("7?-9/", 41 + 48) : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}
}
