package com.lanteza.wms.rtp.transport;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

import com.lanteza.wms.vhost.IVHost;

// A MINA datagram connector of a VHost and the recycler of its sessions
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	/**
	 * Each instance gets its own recycler, separate from any acceptor's.
	 */
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector result = new UDPTransportUnicastConnector();
		result.connector = new DatagramConnector();
		return result;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
