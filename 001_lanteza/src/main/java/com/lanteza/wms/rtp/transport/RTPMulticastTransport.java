/*
 * Runs one multicast listener thread for each bound local address, keyed in a map by the address
 * that bind returns. bind chooses either the primary or the alternate address and port, binds a
 * new RTPMulticastListener, records it in the map, applies the multicast settings, and then starts
 * the listener. unbind removes one entry and unbinds its listener, and unbindAll unbinds every
 * listener before clearing the map. The packet counters look up the listener for an address and
 * report 0 for an address that is not in the map. The map is a plain HashMap, and no method here
 * locks it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Callers must pass an address equal to the one bind returned, because lookups in unbind and
	 * the counters use that address as the key.
	 */
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();

	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;
		
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}

	public RTPMulticastTransport()
	{
	}
	
 	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String addressStr, int port, String altAddressStr, int altPort, int reuseAddress)
	{
		InetSocketAddress localAddress = null;
 		try
 		{
			RTPMulticastListener listener = null;
			
			String bindAddressStr = null;
			int bindPort = 0;
			
			// Only the value 1 selects the primary pair, and any other value selects the alternate
			// pair. For example, with port 5000, altPort 5002 and reuseAddress 0, the listener
			// binds on port 5002.
			if (reuseAddress == 1)
			{
		 		// A null address string produces a wildcard address on the chosen port.
		 		localAddress = addressStr != null ? new InetSocketAddress(addressStr, port) : new InetSocketAddress(port);
				bindAddressStr = addressStr;
				bindPort = port;
			}
			else
			{
		 		localAddress = altAddressStr != null ? new InetSocketAddress(altAddressStr, altPort) : new InetSocketAddress(altPort);
				bindAddressStr = altAddressStr;
				bindPort = altPort;
			}
			
			listener = new RTPMulticastListener();

			Executor executor = getExecutor();
			listener.setLoggingContextStr(this.loggingContextStr);
			// The listener is bound before it is put in the map and before it is started, and
			// reuseAddress is passed through unchanged.
			listener.bind(config, executor, messageHandler, bindAddressStr, bindPort, reuseAddress);
			// If an earlier step throws, no entry is added, but the already computed localAddress
			// is still returned, so unbind and the counters will treat it as unknown.
			listeners.put(localAddress, new MulticastListener(localAddress, listener));
			
 			// timeToLive and multicastInterfaceAddress are not declared in this class, so they
 			// come from the base class and are applied after the bind.
 			listener.setTimeToLive(timeToLive);
 			listener.setInterfaceAddress(multicastInterfaceAddress);
  
			// As a daemon, the listener thread does not keep the JVM alive after the other threads
			// finish.
			listener.setDaemon(true);
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
  		}
 		catch (Exception e)
 		{
  			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.getChars(3, "") + e.toString());
 			e.printStackTrace();
 		}
 		return localAddress;
 	}

	public void unbindAll()
	{
 		try
 		{
 			MulticastListener listener = null;
 			// unbind everything from the listeners to exit threads
 			for(InetSocketAddress address : listeners.keySet())
 			{
				listener = listeners.get(address);
				if (listener != null)
					listener.listener.unbind();
 			}
 			// The map is cleared only after every listener has been unbound, so an exception
 			// partway through the loop leaves all entries in place.
 			listeners.clear();
 		}
 		catch (Exception e)
 		{
  			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.getChars(4, "") + e.toString());
 			e.printStackTrace();
 		}
	}

	public void unbind(InetSocketAddress localAddress)
	{
		try
		{
 			// Removing the entry first means an unknown address is simply a no-op.
 			MulticastListener entry = listeners.remove(localAddress);
 			if (entry != null)
 			{
 				entry.listener.unbind();
 			}
		}
 		catch (Exception e)
 		{
  			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.getChars(735, "") + e.toString());
 			e.printStackTrace();
 		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress localAddress)
	{
		// An address that is not in the map reports 0 rather than failing.
		long count=0L;
		MulticastListener entry = listeners.get(localAddress);
		if (entry != null)
			count = entry.listener.getReceivedPacketCount();
		return count;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress localAddress)
	{
		long count=0L;
		MulticastListener entry = listeners.get(localAddress);
		if (entry != null)
			count = entry.listener.getSentPacketCount();
		return count;
	}

}
