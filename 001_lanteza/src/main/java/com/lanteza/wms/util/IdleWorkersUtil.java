package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.List;

// a set of idle worker threads; idle clients are spread over them in turn
public class IdleWorkersUtil
{
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private int nextWorker = 0;

	public IdleWorkersUtil(int workerCount, int pollFreq, int minimumWaitTime)
	{
		// There is always at least one worker, so a count of 0 or less gives one and the modulo in
		// registerIdleClient never divides by zero.
		for (int i = 0; i < Math.max(1, workerCount); i++)
		{
			IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
			worker.setMinimumWaitTime(minimumWaitTime);
			worker.setDaemon(true);
			workers.add(worker);
		}
	}

	public void start()
	{
		for (IdleWorkerUtil worker : workers)
			worker.start();
	}

	/**
	 * The interrupt wakes a worker that is sleeping or waiting, so it sees the halt.
	 */
	public void stop()
	{
		for (IdleWorkerUtil worker : workers)
		{
			worker.halt();
			worker.interrupt();
		}
	}

	/**
	 * This is the live list, not a copy.
	 */
	public List<IdleWorkerUtil> getIdleWorkers()
	{
		return workers;
	}

	/**
	 * Clients are handed out round robin: with two workers the clients go to 0, 1, 0, 1.
	 */
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		workers.get(nextWorker).registerIdleClient(client);
		nextWorker = (nextWorker + 1) % workers.size();
	}

	/**
	 * Every worker is asked to drop the client, whichever one took it.
	 */
	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		for (IdleWorkerUtil worker : workers)
			worker.unregisterIdleClient(client);
	}
}
