package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

import java.io.ByteArrayOutputStream;

// One client's use of a shared object: the events it still has to be sent.
public class SharedObjectClient
{
	private IClient client = null;
	private ByteArrayOutputStream events = new ByteArrayOutputStream();

	public SharedObjectClient(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	/**
	 * Events are appended as raw bytes, so the batch that takeEvents returns is their plain
	 * concatenation in call order.
	 */
	public synchronized void addEvent(byte[] event)
	{
		events.write(event, 0, event.length);
	}

	// the queued events, emptying the queue; null when there are none
	public synchronized byte[] takeEvents()
	{
		if (events.size() == 0)
			return null;
		byte[] result = events.toByteArray();
		events.reset();
		return result;
	}
}
