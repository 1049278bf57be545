package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

// A block of received RTMP bytes queued for a client's worker.
public class RequestData
{
	private ByteBuffer buffer = null;
	private int offset = 0;
	private int length = 0;
	private List msgQueue = null;

	public RequestData(ByteBuffer buffer, int offset, int length, List msgQueue)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
		this.msgQueue = msgQueue;
	}

	public ByteBuffer getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLength()
	{
		return length;
	}

	public List getMsgQueue()
	{
		return msgQueue;
	}
}
