/*
 * Runs a background thread that calls onIdle on each registered client in turn and then sleeps, so
 * that passes start about every pollFreq milliseconds. Registering and unregistering clients, and
 * the copy taken for each pass, all synchronize on the worker, so other threads may change the
 * client list while a pass runs; their changes take effect on the next pass. halt clears the
 * running flag, which the loop checks after each client and around the sleep. The getters report
 * timing statistics.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private boolean running = true;

	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	private int fellBehindCount = 0;
	private int index = 0;

	/**
	 * The thread name is a fixed prefix followed by the index, which tells workers apart.
	 */
	public IdleWorkerUtil(int index, int pollFreq, int minimumWaitTimeMS)
	{
		super(Base64.insert("", -64 + 127) + index);
		this.index = index;
		this.pollFreq = pollFreq;
	}

	synchronized public void halt()
	{
		running = false;
	}

	@NoMBean
	synchronized public void registerIdleClient(IIdleNotify client)
	{
		idleClients.add(client);
	}

	@NoMBean
	synchronized public void unregisterIdleClient(IIdleNotify client)
	{
		idleClients.remove(client);
	}

	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public int getIndex()
	{
		return index;
	}

	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}

	public boolean isRunning()
	{
		return running;
	}

	public int getFellBehindCount()
	{
		return fellBehindCount;
	}

	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}

	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setPollFreq(int pollFreqMS)
	{
		this.pollFreq = pollFreqMS;
	}

	@Override
	@NoMBean
	public void run()
	{
		while (true)
		{
			// Clients are copied under the lock so that onIdle runs without holding it; a client
			// can therefore unregister itself from inside onIdle.
			List<IIdleNotify> idleClientsCopy = new ArrayList<IIdleNotify>();
			try
			{
				idleClientsCopy.clear();
				synchronized (this)
				{
					idleClientsCopy.addAll(idleClients);
				}

				long curTime = System.currentTimeMillis();
				for (IIdleNotify client : idleClientsCopy)
				{
					if (client == null)
						continue;
					try
					{
						// A client that throws is logged, and the pass continues with the next
						// client.
						client.onIdle(curTime);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(FileChunk.getChars(63 - 38, "") + e.toString());
					}
					if (!running)
						break;
				}
				lastProcessingTime = (int) (System.currentTimeMillis() - curTime);
				if (lastProcessingTime > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;

				// With pollFreq 100 and a 30 ms pass, the thread sleeps 70 ms. With a 98 ms pass
				// the result is 2, below the minimum of 5, so it sleeps 5 ms and fellBehindCount
				// goes up.
				int sleepTime = pollFreq - lastProcessingTime;
				int minWaitTime = getMinimumWaitTime();
				if (sleepTime < minWaitTime)
				{
					fellBehindCount++;
					sleepTime = minWaitTime;
				}
				if (!running)
					break;
				idleClientsCopy.clear();

				if (sleepTime > 0)
					sleep(sleepTime);
				if (!running)
					break;
			}
			catch (InterruptedException exc)
			{
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.insert("", 63 * 15) + exc.toString());
			}

		}

	}
}
