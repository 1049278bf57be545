package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

// Stands in for the product's MINA addition to IoFilter.WriteRequest: a write request numbered by WriteListenerFilter, marked with the client it belongs to (-1: none).
public class TrackedWriteRequest extends IoFilter.WriteRequest
{
	private final long writeId;
	private int clientId = -1;
	volatile long bytes = 0;

	public TrackedWriteRequest(IoFilter.WriteRequest writeRequest, long writeId)
	{
		super(writeRequest.getMessage(), writeRequest.getFuture(), writeRequest.getDestination());
		this.writeId = writeId;
	}

	public long getWriteId()
	{
		return writeId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}
}
