package com.lanteza.io;

import com.lanteza.util.NoMBean;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

// The VHost's pool of threads for file read-ahead work.
public class IOScheduler
{
	private ThreadPool threadPool = null;

	public IOScheduler(IVHost vhost, String threadNamePrefix)
	{
		this.threadPool = new ThreadPool(vhost, threadNamePrefix);
	}

	public @NoMBean void init(int poolSize)
	{
		this.threadPool.init(poolSize);
	}

	public @NoMBean void terminate()
	{
		this.threadPool.terminate();
	}

	/**
	 * Runs the command on a pool thread exactly as given; nothing here wraps it or tracks it.
	 */
	public @NoMBean void executeRaw(Runnable command)
	{
		this.threadPool.execute(command);
	}
}
