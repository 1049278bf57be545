/*
 * Pools shared unicast acceptors and connectors per vhost and hands them out round-robin, creating
 * each one on first need up to the processor count. init must set the vhost before the first get
 * call, since new instances are built from it. Sessions passed to killSession are queued and later
 * closed by doIdle, outside the queue lock.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	private IVHost vhost = null;
	/**
	 * The pool sizes are enforced by the modulo in the get methods and must be positive, because
	 * they are divisors there.
	 */
	private int unicastIncomingProcessorCount = 2;			// 2 accepting processor per vhost
	private int unicastOutgoingProcessorCount = 4;			// 4 sending processors per vhost 
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;
	
	/**
	 * Guards both pools and both round-robin indexes.
	 */
	private Object lock = new Object();
	private List<UDPTransportUnicastAcceptor> acceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int nextAcceptorIndex = 0;
	private List<UDPTransportUnicastConnector> connectors = new ArrayList<UDPTransportUnicastConnector>();
	private int nextConnectorIndex = 0;
	/**
	 * Guarded by its own monitor, which is separate from lock.
	 */
	private List<IoSession> sessionsToKill = new ArrayList<IoSession>();
	
	public UDPTransportManager()
	{
	}
	
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public void killSession(IoSession session)
	{
		synchronized(sessionsToKill)
		{
			sessionsToKill.add(session);
		}
	}
	
	/**
	 * Swaps the queue out under its lock and closes the sessions afterwards, so callers of
	 * killSession never wait on a close. A failure closing one session is ignored and the rest are
	 * still closed.
	 */
	public void doIdle()
	{
		List<IoSession> toKill = new ArrayList<IoSession>();
		
		synchronized(sessionsToKill)
		{
			toKill.addAll(sessionsToKill);
			sessionsToKill.clear();
		}
		
		Iterator<IoSession> it = toKill.iterator();
		while(it.hasNext())
		{
			try
			{
				it.next().close();
			}
			catch (Exception e) 
			{}
		}
		
		toKill.clear();
	}
	
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor result = null;
       	synchronized(lock)
		{
			// The index cycles through 0 to count-1, so the list grows until it holds count
			// entries. With count 2, the calls return new A0 (index becomes 1), new A1 (index
			// becomes 0), then A0, A1 and so on.
			if (nextAcceptorIndex >= acceptors.size())
			{
				result = UDPTransportUnicastAcceptor.newInstance(vhost);
				acceptors.add(result);
			}
			else
			{
				result = acceptors.get(nextAcceptorIndex);
			}
			
			nextAcceptorIndex = (nextAcceptorIndex + 1) % unicastIncomingProcessorCount;
		}
		
		return result;
	}
	
	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector result = null;
       	synchronized(lock)
		{
			if (nextConnectorIndex >= connectors.size())
			{
				result = UDPTransportUnicastConnector.newInstance(vhost);
				connectors.add(result);
			}
			else
			{
				result = connectors.get(nextConnectorIndex);
			}
			
			// The same cycle with the outgoing count; with the default of 4, the fifth call
			// returns the first connector again.
			nextConnectorIndex = (nextConnectorIndex + 1) % unicastOutgoingProcessorCount;
		}
		
		return result;
	}
	
	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	/**
	 * Takes effect at the next index advance; existing pool entries are not removed when the count
	 * is lowered.
	 */
	public void setUnicastIncomingProcessorCount(int count)
	{
		unicastIncomingProcessorCount = count;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int count)
	{
		unicastOutgoingProcessorCount = count;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}
	
	public void setMulticastIncomingProcessorCount(int count)
	{
		multicastIncomingProcessorCount = count;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}
	
	public void setMulticastOutgoingProcessorCount(int count)
	{
		multicastOutgoingProcessorCount = count;
	}
	
	@Override
	public String toString()
	{
		// Appends each of the four processor counts after its label.
		StringBuffer result = new StringBuffer();
		
		result.append(Base64.insert("", 39*51));
		result.append(FileChunk.getChars(35*29,"")+unicastIncomingProcessorCount+"");
		
		result.append(FileChunk.getChars(1570/233,"")+unicastOutgoingProcessorCount+"");

		result.append(FileChunk.getChars(-33+11,"")+multicastIncomingProcessorCount+"");
		result.append(FileChunk.getChars(126+82,"")+multicastOutgoingProcessorCount+"");
		result.append("");
		
		return result.toString();
	}
}
