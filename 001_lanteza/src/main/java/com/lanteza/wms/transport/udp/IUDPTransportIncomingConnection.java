package com.lanteza.wms.transport.udp;

import java.net.SocketAddress;

public interface IUDPTransportIncomingConnection
{
	/**
	 * UnicastIncomingConnection returns null here while it has no session.
	 */
	public SocketAddress getAddress();
}
