package com.lanteza.wms.rtp.transport;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

import com.lanteza.wms.vhost.IVHost;

// A MINA datagram acceptor of a VHost and the recycler that keeps one session per remote address
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	/**
	 * ExpiringSessionRecycler drops a remote address's session once it has gone unused past its
	 * expiry time.
	 */
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor result = new UDPTransportUnicastAcceptor();
		result.acceptor = new DatagramAcceptor();
		return result;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
