/*
 * Shares one RTPMulticastListener2 thread among all addresses bound on the same port. Each bind
 * adds its address to that port's listener. Only the call that creates the listener starts its
 * thread. unbind removes one address and stops the listener once its unbind reports 0, and
 * unbindAll stops every listener. Access to the port map is serialized by synchronizing on the map
 * itself.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport
{
	/**
	 * The key is the port alone, so two different addresses on the same port land in the same
	 * entry.
	 */
	private Map<Integer, MulticastListener> listenersByPort = new HashMap<Integer, MulticastListener>();

	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;
		
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener2 listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}

	public RTPMulticastTransport2()
	{
	}
	
 	/**
 	 * altAddressStr, altPort and reuseAddress are not read by this method.
 	 */
 	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String addressStr, int port, String altAddressStr, int altPort, int reuseAddress)
	{
		InetSocketAddress localAddress = null;
 		try
 		{
			Executor executor = getExecutor();

			// one listener per port; each bound address is added to that listener
			String bindAddressStr = null;

  			localAddress = addressStr != null ? new InetSocketAddress(addressStr, port) : new InetSocketAddress(port);
			// The listener receives the numeric host string of the resolved address. When
			// addressStr is null, this is the wildcard address.
			bindAddressStr = localAddress.getAddress().getHostAddress();
			
			MulticastListener listener = null;
			Integer iPort = new Integer(port);
			boolean started = false;
			
			// The lookup and the creation happen under one lock, so concurrent binds on the same
			// port share one listener, and only one of them sees started set to true.
			synchronized(listenersByPort)
			{
				listener = listenersByPort.get(iPort);
				if (listener == null)
				{
					listener = new MulticastListener(localAddress, new RTPMulticastListener2(config, port, executor));
					listenersByPort.put(iPort, listener);
					started = true;
				}
			}
			
			// Every bind adds its address here, including the first. The call runs outside the map
			// lock.
			listener.listener.bind(bindAddressStr, messageHandler);
			
			// For example, binding A on port 6000 creates and starts the listener, and a later
			// bind of B on port 6000 only adds B, so start is called once per listener.
			if (started)
			{
				listener.listener.setDaemon(true);
				listener.listener.start();
			}
 		}
 		catch (Exception e)
 		{
  			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.getChars(259, "") + e.toString());
 			e.printStackTrace();
 		}
 		return localAddress;
 	}

	public void unbindAll()
	{
 		try
 		{
 			// The map is snapshotted and cleared under the lock, and the listeners are stopped
 			// afterwards without holding it.
 			List<MulticastListener> stopListeners = new ArrayList<MulticastListener>();
 			synchronized(listenersByPort)
 			{
 				stopListeners.addAll(listenersByPort.values());
 				listenersByPort.clear();
 			}
 			
 			// unbind everything from the listeners to exit threads
 			for(MulticastListener listener : stopListeners)
 			{
 				// Each listener drops all its addresses and is then asked to quit.
 				listener.listener.unbindAll();
 				listener.listener.quit();
 			}
 		}
 		catch (Exception e)
 		{
  			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.getChars(6, "") + e.toString());
 			e.printStackTrace();
 		}
	}

	public void unbind(InetSocketAddress localAddress)
	{
		try
		{
			// localAddress must be non-null, and only its port is used to find the shared
			// listener.
			int port = localAddress.getPort();
			Integer iPort = new Integer(port);
			synchronized(listenersByPort)
			{
	 			MulticastListener entry = listenersByPort.get(iPort);
	 			if (entry != null)
	 			{
	 				// The listener is quit and removed from the map only when its unbind returns
	 				// 0. Any other result leaves it running for the remaining addresses.
	 				if (entry.listener.unbind(localAddress.getAddress().getHostAddress()) == 0)
	 				{
	 		 			entry.listener.quit();
	 		 			listenersByPort.remove(iPort);
	 				}
	 			}
			}
		}
 		catch (Exception e)
 		{
  			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.getChars(16, "") + e.toString());
 			e.printStackTrace();
 		}
	}
}
