package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	public static int MINCONNECTIONS = 20;
	private IVHost vhost = null;
	private int connectorSlots = -1;
	private ConnectorHolder[] connectors = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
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
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}
	}
	
	private final int nextConnectorIndex()
	{
		int index = 0;
		int minCount = Integer.MAX_VALUE;
		
		for(int i=0; i<connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new DatagramAcceptor(this.executor));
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
	
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String localDestIP, int localDestPort)
	{
		UnicastIncomingConnection connection = null;
		
		try
		{
			synchronized(lock)
			{	
				int index = nextConnectorIndex();
				ConnectorHolder holder = this.connectors[index];
				InetSocketAddress localSockAddr = (localDestIP == null)?new InetSocketAddress(localDestPort):new InetSocketAddress(localDestIP, localDestPort);	
				boolean success = false;
				
				DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
	            acceptorConfig.setThreadModel(ThreadModel.MANUAL);
	            acceptorConfig.getFilterChain().addLast(FileChunk.getChars(33 * 59, "oto{~dQmlh"), new ExecutorFilter(executor));
	            IoSessionConfig ioSessionConfig = acceptorConfig.getSessionConfig();
				
	            if(config != null && ioSessionConfig != null && ioSessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)ioSessionConfig);
	            
				RTPUDPHandler udpHandler = new RTPUDPHandler(handler, localSockAddr, null);
				String bindError = FileChunk.getChars(108 - 51, "Z{nox>j.*,,3+");
				
				try
				{
					holder.acceptor.bind(localSockAddr, udpHandler, acceptorConfig);
					success = true;
				}
				catch (Exception e)
				{
					bindError = e.toString();
				}
				
				if (!success)
				{
					if (localSockAddr.getAddress() != null)
					{
						localSockAddr = new InetSocketAddress(localSockAddr.getPort());
						udpHandler = new RTPUDPHandler(handler, localSockAddr, null);
						
						try
						{
							holder.acceptor.bind(localSockAddr, udpHandler, acceptorConfig);
							success = true;
						}
						catch (Exception e)
						{
							bindError = e.toString();
						}
					}
				}
				
				if (success)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(51 * 29, "\u0012& )*?9\u0007!3>?::2x517>a|")+localSockAddr.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.getChars(608 / 158, "Vjlef{}Ceobcf~v<q}{r-8_{rphlz um#flhc(}e+mij}ubaH")+localSockAddr.toString()+FileChunk.getChars(1647 / 241, "[=(")+bindError);
				
				connection = new UnicastIncomingConnection(this, holder.acceptor, index,  udpHandler);
				connections.add(connection);
				holder.count++;
				totalConnections++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.insert("Z~xqrgaYbl~urrz0})/&yd", 41 * 23)+e.toString());
			e.printStackTrace();
		}
		
		return connection;
	}

	public void unbind(IUDPTransportIncomingConnection connection)
	{
		UnicastIncomingConnection unicastIncomingConnection = null;

		try
		{
			synchronized(lock)
			{
				if(connection instanceof UnicastIncomingConnection)
				{
					if (connections.contains(connection))
					{
						unicastIncomingConnection = (UnicastIncomingConnection)connection;
			        	int udpConnectorIndex = unicastIncomingConnection.connectorIndex;
						connectors[udpConnectorIndex].count--;
			        	totalConnections--;
			        	connections.remove(unicastIncomingConnection);
					}
				}
	        }
			
			if (unicastIncomingConnection != null)
			{
				synchronized (unicastIncomingConnection)
				{
					unicastIncomingConnection.handlerAdapter.unbind();
					unicastIncomingConnection.acceptor.unbind(unicastIncomingConnection.getAddress());
				} 
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.getChars(41 * 47, "Rf`ij\u007fyAzdv}zzr8bv{sux'>")+e.toString());
			e.printStackTrace();
		}
	}
	
	public long getConnectionCount()
	{
		long ret = 0;
		
		synchronized(lock)
		{
			ret = totalConnections;
		}
		return ret;
	}
}
