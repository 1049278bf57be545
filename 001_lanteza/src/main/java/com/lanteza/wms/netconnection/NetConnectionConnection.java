/*
 * Opens outgoing socket sessions for one VHost through a single MINA SocketConnector that is
 * created on first use and then reused. The connector and its config are built together under a
 * private lock, using the vhost's processor count, executor and host/port settings, and a protocol
 * codec filter built from RtmpServerProtocolCodecFactory is appended to the filter chain. Each
 * `connect` call sets the shared config's timeout, blocks until the attempt finishes, and returns
 * the session, or null when the connect raises RuntimeIOException.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private Object lock = new Object();

	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Lazy creation happens under `lock`, so concurrent first callers build exactly one connector.
	 * The codec filter is appended to the chain only in that first pass.
	 */
	private final SocketConnector getOrCreateConnector()
	{
		synchronized(lock)
		{
			if (connector == null)
			{
				connector = new SocketConnector(vhost.getNetConnectionProcessorCount(),vhost.getThreadPool().getExecutor());
				connectorConfig = new SocketConnectorConfig();
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(connectorConfig);
				connectorConfig.getFilterChain().addLast(Base64.insert("", 25 + 86),new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}
		
		return connector;
	}


	/**
	 * Passes a null handler, so the session is served by a NetConnectionSessionHandler built for
	 * `conn`.
	 */
	public IoSession connect(INetConnection conn,String remoteHost,int remotePort,int connectTimeout)
	{
		return connect(conn,remoteHost,remotePort,connectTimeout,null);
	}

	public IoSession connect(INetConnection conn,String remoteHost,int remotePort,int connectTimeout,IoHandlerAdapter ioHandler)
	{
		SocketConnector connector = getOrCreateConnector();
		IoSession session = null;

		try
		{		
			if (ioHandler == null)
				ioHandler = new NetConnectionSessionHandler(conn);
			
			
			// The timeout arrives in milliseconds and is turned into whole seconds by truncation:
			// 2500 gives 2, while 500 gives 0 and is raised to 1, so the connector never gets
			// zero.
			int connTimeout = connectTimeout/1000;
			if (connTimeout == 0)
				connTimeout = 1;
			
			connectorConfig.setConnectTimeout(connTimeout);
			ConnectFuture connFuture = connector.connect(new InetSocketAddress(remoteHost,remotePort),ioHandler, connectorConfig);
			// `join` blocks the calling thread until the attempt completes. A failed connect
			// surfaces as RuntimeIOException from `getSession`, which the catch below logs,
			// leaving `session` null.
			connFuture.join();
			session = connFuture.getSession();
		}
		catch(RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.insert("", 56 + 2)+remoteHost+""+remotePort+FileChunk.getChars(37 * 27, "")+e.toString());
		}
		
		return session;
	}

}
