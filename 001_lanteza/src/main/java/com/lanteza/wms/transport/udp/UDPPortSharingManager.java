/*
 * Lets several UDPTransportShared clients share one bound UDP transport per local socket address.
 * bind creates the transport on the first request for an address, choosing a multicast or unicast
 * transport from the client, and registers the client's handler with that address's SharedPort.
 * Later binds to the same address only add handlers. Every datagram the transport delivers to the
 * SharedPort is passed to each registered handler through that handler's own UDPRunner. unbind
 * removes a handler and unbinds the transport once no handler is left, and init must run before
 * isPortAutoAssigned, which reads the port manager that init sets.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	private UDPPortManager portManager = null;
	/**
	 * Holds one SharedPort per bound address and is guarded by lock; an entry exists only after
	 * its transport bound without an exception.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>();
	private Object lock = new Object();
	
	public UDPPortSharingManager()
	{
	}
	
	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}
	
	public void shutdown()
	{
	}
	
	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}
	
	public IUDPTransport getTransport(boolean isMulticast)
	{
		UDPTransportShared t = new UDPTransportShared();
		t.init(this, isMulticast);
		return t;
	}
	
	/**
	 * Pairs a client handler with a runner set to that client's executor, so each client's
	 * messages are dispatched through its own runner.
	 */
	class SharedHandler
	{
		UDPTransportShared shared = null;
		IUDPMessageHandler handler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared shared, IUDPMessageHandler handler, Executor executor)
		{
			this.shared = shared;
			this.handler = handler;
			runner.setExecutor(executor);
		}
	}
	
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport transport = null;
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * Copy-on-write view of handlers, replaced whole under lock, so handleMessage can iterate
		 * it without locking while handlers are added or removed.
		 */
		private AtomicReference<SharedHandler[]> handlersSnapshot = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object lock = new Object();
		
		public SharedPort()
		{
			
		}
		
		public void sessionOpened(IUDPTransportSession session)
		{
			
		}

		@Override
		public void sessionClosed(IUDPTransportSession session)
		{

		}

		@Override
		public void handleMessage(SocketAddress clientAddress, Object msg)
		{
			// Takes the current array once, so a handler added or removed during this loop takes
			// effect only from the next datagram.
			SharedHandler[] handlers = handlersSnapshot.get();
			if (handlers != null)
			{
				int count = handlers.length;
				for(int i=0;i<count;i++)
					handlers[i].runner.handleMessage(clientAddress, handlers[i].handler, msg);
			}
		}

		@Override
		public void write(byte[] b, int off, int len, SocketAddress address)
		{
			
		}
		
		/**
		 * Called only while holding the port's lock, so the map cannot change during toArray.
		 */
		private final void refreshSnapshot()
		{
			SharedHandler[] handlerArray = handlers.values().toArray(new SharedHandler[]{});
			handlersSnapshot.set(handlerArray);
		}

		public void addHandler(UDPTransportShared shared, IUDPMessageHandler handler, Executor executor)
		{
			synchronized(lock)
			{
				// A second bind by the same shared object replaces its earlier handler rather than
				// adding another.
				handlers.put(shared, new SharedHandler(shared, handler, executor));
				refreshSnapshot();
			}
		}

		public boolean isEmpty()
		{
			boolean isEmpty = false;
			synchronized(lock)
			{
				isEmpty = handlers.isEmpty();
			}
			return isEmpty;
		}

		public SharedHandler removeHandler(UDPTransportShared shared)
		{
			SharedHandler handler = null;
			synchronized(lock)
			{
				handler = handlers.remove(shared);
				refreshSnapshot();
			}
			return handler;
		}
	}
	
	public void bind(UDPTransportShared shared, InetSocketAddress address, IUDPMessageHandler clientHandler, Executor executor, RTPUDPDatagramConfig config)
	{
		SharedPort port = null;
		
		// Holds the manager lock and then, inside addHandler, the port's lock; unbind takes them
		// in the same order.
		synchronized(lock)
		{
			port = sharedPorts.get(address);
			if (port == null)
			{
				port = new SharedPort();
				
				// If binding fails, the error is logged and nothing is stored or registered, so the
				// caller is not told that a session opened.
				try
				{	
					if(shared.isMulticast())
						port.transport = new RTPMulticastTransport();
					else
						port.transport = new RTPUDPTransportMina();
					port.transport.copyContext(shared);
					// The SharedPort is passed as the transport's message handler, so every
					// datagram on this address reaches handleMessage.
					port.transport.bind(config, port,  address.getHostName(), address.getPort(), null, -1, 1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(FileChunk.getChars(308 / 78, "V@UVhz}Ycm\u007fgaw\\s}urse6{suxF")+shared.getLoggingContextStr()+":"+(port != null)+Base64.insert("\u0014pk", 83 + 118)+address.toString()+FileChunk.getChars(7 * 27, "'>")+e.toString());
					return;
				}

				sharedPorts.put(address, port);
			}

			port.addHandler(shared, clientHandler, executor);
		}
		
		// Called outside the lock with the SharedPort as the session, both for a newly bound
		// address and for one that was already shared.
		clientHandler.sessionOpened(port);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(FileChunk.getChars(8 - -12, "AQFGwknHt|lvnfObjdabz'hbbiU")+shared.getLoggingContextStr()+":"+(port != null)+FileChunk.getChars(-17 - 44, "\u001e~e")+address.toString());
	}
	
	public void unbind(UDPTransportShared shared, InetSocketAddress address)
	{
		SharedPort port = null;
		SharedHandler handler = null;

		synchronized(lock)
		{
			port = sharedPorts.get(address);
			if (port != null)
			{
				handler = port.removeHandler(shared);
				
				// The transport is unbound only when the last handler leaves; the map entry is
				// dropped first, so even if unbind throws, the next bind to this address builds a
				// new transport.
				if (port.isEmpty())
				{
					sharedPorts.remove(address);
					try
					{
						port.transport.unbind(address);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(FileChunk.getChars(45 - 37, "]MZ[c\u007fz\\xp`zzr[vvx}~n3kqbhlg_")+shared.getLoggingContextStr()+":"+(port != null)+Base64.insert("\nby", 43 * 5)+address.toString()+Base64.insert("+2", 106 + 71)+e.toString());	
					}
				}
			}
		}
		
		// Only a client whose handler was actually registered gets sessionClosed, and it is called
		// outside the lock.
		if (handler != null)
			handler.handler.sessionClosed(port);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.insert("RLYZd~y]gqc{}sXwyy~\u007fi2hp})/&\u0018", 63 - 24)+shared.getLoggingContextStr()+":"+(port != null)+Base64.insert("Y?&", 617 / 150)+address.toString());
	}
}
