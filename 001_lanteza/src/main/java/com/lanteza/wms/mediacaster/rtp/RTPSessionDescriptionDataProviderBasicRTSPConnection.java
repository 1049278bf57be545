/*
 * Opens outbound TCP sessions through one lazily built MINA socket connector, shared by every
 * caller of the instance from getInstance. Socket options come from a host-port config that the
 * constructor sets up with address reuse and keep-alive on. Those options are copied into the
 * connector config on the first connection. Each connect call applies its own timeout, waits for
 * the attempt to end and returns the session, whose events go to the given handler.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
    private static Object myLock = new Object();

	/** Connector for directing Sockets */
	private SocketConnector connector;
	private SocketConnectorConfig connectorConfig;
	private HostPortConfig hostPortConfig;

	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		// The lock makes the null check and the creation one step, so threads that call at the
		// same time on first use get the same instance.
		synchronized (myLock)
		{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			return instance;
		}
	}

	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		connector = null;
		connectorConfig = null;
		hostPortConfig = new HostPortConfig();
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}


	private final SocketConnector getConnector()
	{
		// The connector and its config are built together on first use and then reused, so connect
		// can read connectorConfig only after this call.
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
		}
		return connector;
	}

	/**
	 * Connects to the server, optionally binding to a local address.
	 * Returns null if the connection fails.
	 */
	public IoSession connect(IoHandlerAdapter handler,String ip,int port,int timeout,String localIP)
	{
		IoSession ret = null;

		try
		{
			SocketConnector theConnector = getConnector();
			connectorConfig.setConnectTimeout(timeout);

			ConnectFuture future = null;
			if(localIP != null)
			{
				// Port 0 lets the system choose the local port while the local address stays
				// fixed.
				future = theConnector.connect(new InetSocketAddress(ip, port),new InetSocketAddress(localIP,0),handler,connectorConfig);
			}
			else
			{
				future = theConnector.connect(new InetSocketAddress(ip, port),handler,connectorConfig);
			}
			// join blocks until the attempt ends. On failure getSession throws RuntimeIOException,
			// which is caught below, so ret stays null.
			future.join();
			ret = future.getSession();
		}
		catch (RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(Base64.insert("", -30 - 32) + ip + "" + port + Base64.insert("", 54 - 12) + e.toString());
		}

		return ret;
	}

}
