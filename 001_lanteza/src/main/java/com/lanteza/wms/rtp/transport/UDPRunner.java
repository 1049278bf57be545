package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

import com.lanteza.wms.logging.WMSLoggerFactory;

// Hands received datagrams to their handler on an executor, one at a time and in arrival order
public class UDPRunner implements Runnable
{
	private Executor executor = null;
	private LinkedList<Object[]> queue = new LinkedList<Object[]>();
	/**
	 * Set while a run is scheduled or draining; read and written only under the queue lock.
	 */
	private boolean running = false;

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(SocketAddress address, IUDPMessageHandler handler, Object message)
	{
		if (executor == null)
		{
			deliver(address, handler, message);
			return;
		}
		synchronized (queue)
		{
			queue.add(new Object[] { address, handler, message });
			// A pending run will deliver this item too, so only one run drains the queue.
			if (running)
				return;
			running = true;
		}
		try
		{
			executor.execute(this);
		}
		catch (Exception e)
		{
			// execute threw, so this thread drains the queue itself.
			synchronized (queue)
			{
				running = false;
			}
			run();
		}
	}

	public void run()
	{
		while (true)
		{
			Object[] item;
			synchronized (queue)
			{
				item = queue.poll();
				if (item == null)
				{
					// Cleared in the same locked step as the empty check, so an item added
					// afterwards schedules a new run.
					running = false;
					return;
				}
			}
			deliver((SocketAddress)item[0], (IUDPMessageHandler)item[1], item[2]);
		}
	}

	private static void deliver(SocketAddress address, IUDPMessageHandler handler, Object message)
	{
		try
		{
			handler.handleMessage(address, message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.handleMessage: " + e.toString());
		}
	}
}
