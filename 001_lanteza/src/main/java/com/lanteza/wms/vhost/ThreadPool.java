/*
 * Wraps a fixed-size ThreadPoolExecutor for a virtual host. The constructor only stores the host
 * and a thread-name prefix. init must run before execute does anything and before getActiveCount
 * or getQueueSize are called, since executor and queue stay null until then. terminate stops the
 * executor that init built.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private IVHost vhost = null;
	private String threadNamePrefix = FileChunk.getChars(-36 + 99, "");
	private int threadCount = 0;
	
	public ThreadPool(IVHost vhost, String threadNamePrefix)
	{
		this.vhost = vhost; 
		this.threadNamePrefix = threadNamePrefix;
	}
	
	public @NoMBean void init(int poolSize)
	{
		// Passed as milliseconds. Core and maximum size are both poolSize, so no thread ever sits
		// above the core, and under standard ThreadPoolExecutor rules this keep-alive does not
		// shrink the pool.
		long keepAliveTime = 5000;
		
		class SimpleThreadFactory implements ThreadFactory
		{
			public Thread newThread(Runnable r)
			{
				Thread result = null;
				
				try
				{
					// Each thread wraps the task in a VHostWorkerThread bound to this host and
					// runs at maximum priority. It is named with the prefix plus a running count,
					// so the prefix "pool" gives "pool1", then "pool2".
					result = new VHostWorkerThread(r, vhost);
					result.setPriority(Thread.MAX_PRIORITY);
					result.setName(threadNamePrefix + "" + ++threadCount);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.getChars(125 - 49, "") + e.toString());
				}
				
				// Returning null tells the executor that no thread was made, so no worker starts
				// for that task.
				if (result == null)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.getChars(53 - -32, ""));
				}
				
				return result;
			}
		};
		
		SimpleThreadFactory threadFactory = new SimpleThreadFactory();
		// The queue is unbounded, so once poolSize threads are busy, new tasks wait here instead
		// of being rejected.
		queue = new LinkedBlockingQueue();
		executor = new ThreadPoolExecutorReinit(poolSize, poolSize, keepAliveTime, TimeUnit.MILLISECONDS, queue);
		executor.setThreadFactory(threadFactory);
	}
	
	public @NoMBean void terminate()
	{
		if (executor != null)
		{
			try
			{
				// shutdown accepts no new tasks but lets queued and running ones finish, and it
				// returns without waiting for them.
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.getChars(1234 / 234, "") + e.toString());
			}
		}
	}
	
	public @NoMBean void execute(Runnable command)
	{
		if (executor != null)
		{
			try
			{
				// Exceptions, such as rejection after terminate, are logged and not passed to the
				// caller.
				executor.execute(command);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.insert("", 712 / 121) + e.toString());
			}
		}
	}
	
	public @NoMBean Executor getExecutor()
	{
		return executor;
	}
	
	public int getActiveCount()
	{
		return executor.getActiveCount();
	}
	
	public int getQueueSize()
	{
		return queue.size();
	}
}
