package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	/**
	 * size counts bytes from offset, not from the start of buffer.
	 */
	public void handleMessage(SocketAddress address, byte[] buffer, int offset, int size);
}
