package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import java.net.SocketAddress;

import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

// incoming unicast endpoint bound on one of its UnicastIncoming parent's acceptors
public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	public IUDPTransportIncoming parent = null;
	public DatagramAcceptor acceptor = null;
	public int connectorIndex = -1;
	public RTPUDPHandler handlerAdapter = null;

	public UnicastIncomingConnection(IUDPTransportIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	public SocketAddress getAddress()
	{
		// The address comes from the handler's current session, so it is null until a session
		// exists and follows whichever session the handler holds.
		IoSession session = handlerAdapter.getSession();
		return session == null ? null : session.getServiceAddress();
	}
}
