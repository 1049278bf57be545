/*
 * Runs a background loop for one virtual host: each pass counts itself, calls the host's
 * doWatchdog, sleeps intervalMs and then checks, under this object's lock, a running flag that
 * halt clears. Because the flag is read only after the sleep, a halt takes effect up to one
 * interval later. Any exception from a pass is caught so the thread keeps looping, but it skips
 * that pass's sleep and flag check, so the next pass starts at once.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost watchedVHost = null;
	private int intervalMs = 1000;

	private boolean running = true;
	private boolean debug = false;
	private long runCount = 0;

	public VHostWatchdog(VHost vhost, int intervalMs)
	{
		super(vhost);
		this.watchedVHost = vhost;
		this.intervalMs = intervalMs;
	}

	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 13 - 7));
		running = false;
	}

	public long getRunCount()
	{
		return runCount;
	}

	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(12 - 7, ""));

		while (true)
		{
			// This block keeps the thread from dying if we get an exception
			try
			{
				// Run the watchdog function
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", -30 - 39) + watchedVHost);
				// Counted before the host call, so getRunCount also includes passes that threw or
				// had no host.
				this.runCount++;
				if (watchedVHost != null)
					watchedVHost.doWatchdog();

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 41 - 13) + intervalMs);
				Thread.currentThread().sleep(intervalMs);

				// Are we still running?
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(400 - 55, "") + running);
				// Same lock as halt, so the flag written there is seen here.
				synchronized (this)
				{
					if (!running)
					{
						if (debug)
							WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(131 - 51, ""));
						break;
					}
				}
			}
			catch (Exception e)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.getChars(250 - 63, "") + e.toString());
			}
		}
	}

}
