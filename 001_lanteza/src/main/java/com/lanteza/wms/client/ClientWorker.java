package com.lanteza.wms.client;

import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// Decodes a client's received RTMP bytes into messages and runs them; as a Runnable it works off the client's queued blocks.
public class ClientWorker implements Runnable
{
	private IVHost vhost = null;
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(IVHost vhost, Client client)
	{
		this.vhost = vhost;
		this.client = client;
	}

	/**
	 * Every call gets a fresh function list.
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer buffer, int offset, int length)
	{
		processNextReq(vhost, client, buffer, offset, length, new ArrayList());
	}

	/**
	 * Functions collected while decoding run only after the whole block has been decoded; the
	 * client is touched after each of the two phases.
	 */
	private static void processNextReq(IVHost vhost, Client client, ByteBuffer buffer, int offset, int length, List functions)
	{
		RequestProcessData.processNextRequest(vhost, client, buffer, offset, length, functions);
		client.touch();
		RequestProcessFunctions.processFunctions(vhost, client, functions);
		client.touch();
	}

	/**
	 * Works off queued blocks until none is left, then returns. running is cleared even when
	 * processing throws.
	 */
	public void run()
	{
		synchronized (this)
		{
			// Recorded so getThread can report the thread doing the work while it runs.
			thread = Thread.currentThread();
		}
		try
		{
			while (true)
			{
				RequestData data = client.getNextRequestData();
				if (data == null)
					break;
				// A block's own message queue, when present, becomes the list that processing
				// appends to.
				List functions = data.getMsgQueue() == null ? new ArrayList() : data.getMsgQueue();
				processNextReq(vhost, client, data.getBuffer(), data.getOffset(), data.getLength(), functions);
			}
		}
		finally
		{
			// run only clears running; setting it is left to setRunning.
			synchronized (this)
			{
				thread = null;
				running = false;
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
