package com.lanteza.wms.transport.udp;

public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	protected IUDPTransportOutgoing parent = null;
	protected boolean isMulticast = false;
	/**
	 * Starts true, so a new connection counts as open.
	 */
	protected boolean isOpen = true;

	public abstract void sendMessage(byte[] data, int offset, int length);
}
