/*
 * Spreads outgoing unicast UDP connections over a fixed number of MINA DatagramConnectors, which
 * are created lazily in slot order and run their events on the virtual host's transport executor.
 * connect picks a slot, starts an asynchronous connect and records the connection with its slot
 * index. disconnect uses that index to decrement the slot's count and then closes the session. One
 * lock guards the slot array, the connection list and both counters, and init must run before
 * connect.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * Per-connector count below which a slot is reused before any later slot is considered.
	 */
	public static int MINCONNECTIONS = 20;
	private IVHost vhost = null;
	private int connectorSlots = -1;
	private ConnectorHolder[] connectors = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long totalConnections = 0;
	
	public void init(int connectorSlots, IVHost vhost)
	{
		this.connectorSlots = connectorSlots;
		this.connectors = new ConnectorHolder[connectorSlots];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	class ConnectorHolder
	{
		public DatagramConnector connector = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramConnector connector)
		{
			this.connector = connector;
		}
	}
	
	/**
	 * Returns the first empty slot, filling it with a new connector, or else the first slot
	 * holding fewer than MINCONNECTIONS; failing both, it returns the least-loaded slot, the
	 * earliest one on ties. With counts 20, 25 and an empty third slot it creates slot 2; with
	 * counts 22, 21, 23 it returns 1.
	 */
	private final int nextConnectorIndex()
	{
		int index = 0;
		int minCount = Integer.MAX_VALUE;
		
		for(int i=0; i<connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new DatagramConnector(this.executor));
				index = i;
				break;
			}
			else if (connectors[i].count < MINCONNECTIONS)
			{
				index = i;
				break;
			}
			else if (connectors[i].count < minCount)
			{
				minCount = connectors[i].count;
				index = i;
			}
		}
		
		return index;
	}
	
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String localDestIP, int localDestPort)
	{
		UnicastOutgoingConnection connection = null;
			
		try
		{
			synchronized(lock)
			{	
				int index = nextConnectorIndex();
				ConnectorHolder holder = this.connectors[index];
				InetSocketAddress localSockAddr = (localDestIP == null)?new InetSocketAddress(localDestPort):new InetSocketAddress(localDestIP, localDestPort);				
				
				DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
				// MANUAL leaves threading to the ExecutorFilter added next, which runs session
				// events on the shared executor.
				connectorConfig.setThreadModel(ThreadModel.MANUAL);
				connectorConfig.getFilterChain().addLast(Base64.insert(">#>(/+\0>=?", 21 - -53), new ExecutorFilter(executor));
				connectorConfig.setSessionRecycler(new ExpiringSessionRecycler(0));
	            IoSessionConfig ioSessionConfig = connectorConfig.getSessionConfig();

	            if(config != null && ioSessionConfig != null && ioSessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)ioSessionConfig);

				RTPUDPHandler udpHandler = new RTPUDPHandler(null, localSockAddr, null);
				// The connect is asynchronous; the future is kept so the session can be fetched
				// later for sending and closing.
				ConnectFuture connectFuture = holder.connector.connect(localSockAddr, udpHandler, connectorConfig);
				
				connection = new UnicastOutgoingConnection(this, holder.connector, index,  udpHandler, connectFuture);
				connections.add(connection);
				// Counts rise only after connect has returned; on any exception the error is
				// logged and null is returned.
				holder.count++;
				totalConnections++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.getChars(31 + 17, "E\u007f{pufbXmm}tusy1#.,-!&2}h")+e.toString());
			e.printStackTrace();
		}
		
		return connection;
	}

	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		IoSession sessionToClose = null;
		UnicastOutgoingConnection unicastOutgoingConnection = null;

		try
		{
			synchronized(lock)
			{
				if(connection instanceof UnicastOutgoingConnection)
				{
					// Connections not in the list, including one already disconnected, are
					// ignored, so the counts are decremented once per connection.
					if (connections.contains(connection))
					{
						unicastOutgoingConnection = (UnicastOutgoingConnection)connection;
			        	int udpConnectorIndex = unicastOutgoingConnection.connectorIndex;
						connectors[udpConnectorIndex].count--;
			        	totalConnections--;
				        sessionToClose = unicastOutgoingConnection.connectFuture.getSession();	
			        	connections.remove(unicastOutgoingConnection);
					}
				}
	        }
			
			if (unicastOutgoingConnection != null)
			{
				// Uses the same monitor as the synchronized sendMessage, so clearing isOpen and
				// closing the session cannot interleave with a write in progress.
				synchronized(unicastOutgoingConnection)
				{
					unicastOutgoingConnection.isOpen = false;
					if (sessionToClose != null)
						sessionToClose.close();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.insert("Vjlef{}E~xjaf~v<w}fuxvw\u007fxh'>", 225 / 59)+e.toString());
			e.printStackTrace();
		}
	}
	
	public long getConnectionCount()
	{
		long ret = 0;
		
		// Read under the lock so the value is consistent with connect and disconnect; a long field
		// read is not guaranteed to be atomic without it.
		synchronized(lock)
		{
			ret = totalConnections;
		}
		return ret;
	}
}
