package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

// One multicast group joined on a shared port, with the handler its datagrams go to
public class RTPMulticastGroup
{
	private IUDPMessageHandler handler = null;
	/**
	 * One runner per group keeps this group's datagrams in arrival order.
	 */
	private UDPRunner runner = new UDPRunner();
	private AtomicLong packetCount = new AtomicLong();

	public RTPMulticastGroup(String address, int port, IUDPMessageHandler handler)
	{
		this.handler = handler;
	}

	public void handleMessage(Executor executor, SocketAddress remoteAddress, ByteBuffer message)
	{
		// Set on every message, so the runner uses the latest executor it was given.
		runner.setExecutor(executor);
		runner.handleMessage(remoteAddress, handler, message);
	}

	public long incPacketCount()
	{
		return packetCount.incrementAndGet();
	}
}
