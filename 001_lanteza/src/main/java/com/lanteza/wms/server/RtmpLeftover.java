package com.lanteza.wms.server;

// bytes of a request that arrived after the message that was decoded
public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	/**
	 * len counts bytes from offset, not from the start of buffer.
	 */
	public int len = 0;
}
