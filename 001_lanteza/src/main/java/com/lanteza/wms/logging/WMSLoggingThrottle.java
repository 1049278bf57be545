package com.lanteza.wms.logging;

// Lets a repeated log message through at most once per interval.
public class WMSLoggingThrottle
{
	private static final long LOG_INTERVAL = 10000;

	private long lastLogTime = -1;

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		if (this.lastLogTime >= 0 && now - this.lastLogTime < LOG_INTERVAL)
			return false;
		this.lastLogTime = now;
		return true;
	}
}
