/*
 * Opens outbound TCP sessions for media casters of one virtual host. A MINA socket connector,
 * sized and configured from the host's media caster settings, is built the first time it is needed
 * and then reused. Each connect call blocks until the attempt finishes, and it returns the
 * session, or null after logging a connection error.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
    private VHost vhost = null;
    private SocketConnector connector = null;
    private SocketConnectorConfig cfg = null;

    public MediaCasterConnection(VHost vhost)
    {
        this.vhost = vhost;
     }
	
	/**
	 * On first use, creates the connector with the host's processor count and thread-pool
	 * executor, and builds the config from the host-port settings. Both are then reused for every
	 * later connect.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
		    connector = new SocketConnector(vhost.getMediaCasterSettings().getMediaCasterProcessorCount(), vhost.getThreadPool().getExecutor());
		    cfg = new SocketConnectorConfig();
		    vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(cfg);
		}
		
		return connector;
	}
	
	public IoSession connect(final IoHandlerAdapter mediaCasterSessionHandler, String ipAddress, int port, int timeout)
	{
		return connect(mediaCasterSessionHandler, ipAddress, port, timeout, null);
	}
	
	/**
	 * When a local address is given, the socket binds to it with port 0, so the operating system
	 * picks the local port. `join` waits for the attempt to finish, and a `RuntimeIOException`
	 * from `getSession` is logged, leaving the result null.
	 */
	public IoSession connect(final IoHandlerAdapter mediaCasterSessionHandler, String ipAddress, int port, int timeout, String localAddress)
	{
		SocketConnector connector = getConnector();
		IoSession session = null;
		ConnectFuture future = null;

	    try
		{
			if (localAddress != null)
		        future = connector.connect(new InetSocketAddress(ipAddress, port), new InetSocketAddress(localAddress,0), mediaCasterSessionHandler, cfg);
			else
				future = connector.connect(new InetSocketAddress(ipAddress, port), mediaCasterSessionHandler, cfg);
			future.join();
	        session = future.getSession();
		}
		catch(RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(Base64.insert("", 2 + 102)+ipAddress+""+port+FileChunk.getChars(81 - 55, "")+e.toString());
		}
		
		return session;
	}
}
