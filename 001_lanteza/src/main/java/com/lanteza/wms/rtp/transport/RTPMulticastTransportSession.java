package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

// Session of a multicast group joined by an RTPMulticastListener thread
public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Writes are dropped until init has set the listener.
	 */
	public void write(byte[] buffer, int offset, int length, SocketAddress remoteAddress)
	{
		if (listener != null)
			listener.write(buffer, offset, length, remoteAddress);
	}
}
