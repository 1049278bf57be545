/*
 * Binds UDP listener threads to local addresses and keeps one RTPUDPListener per bind address. All
 * listeners share a single UDPRunner, which is created on first bind with the base class executor.
 * Binding an address that already has a listener stops that listener before starting the new one.
 * unbind removes and stops one listener, and unbindAll calls unbind for every recorded address.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the resolved InetSocketAddress, so a wildcard bind and a named-host bind on the
	 * same port are separate entries.
	 */
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	private UDPRunner runner = null;
	
	public RTPUDPTransport()
	{
		super();
	}
	
    public InetSocketAddress bind(RTPUDPDatagramConfig configuration, IUDPMessageHandler messageHandler, String address, int port, String remoteAddress, int remotePort, int direction) 
    {
    	InetSocketAddress bindAddress = null;
    	
    	try
    	{
    	    Executor executor = getExecutor();
       		// The runner is created once and reused by every later listener, so the executor is
       		// applied only at creation.
       		if (runner == null)
       		{
       			runner = new UDPRunner();
       			runner.setExecutor(executor);
       		}

       		if(address != null)
       		{
       			// The matched strings, including the empty string, bind the wildcard address on
       			// the port; any other string is resolved as a host name.
       			if(address.equals(Base64.insert("", 127-95)) || address.equals(FileChunk.getChars(62+122,"")) || address.equals(""))
       				bindAddress = new InetSocketAddress(port);
       			else
           			bindAddress = new InetSocketAddress(address, port);
       		}
       		else
    			bindAddress = new InetSocketAddress(port);
       		
			// The old listener is removed, unbound and quit first so that the new one can bind the
			// same address.
			RTPUDPListener listener = listeners.remove(bindAddress);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}

			listener = new RTPUDPListener(configuration, bindAddress, messageHandler, runner);
			listeners.put(bindAddress, listener);
			listener.setDaemon(true);
			listener.setName(FileChunk.getChars(23+4,"")+bindAddress.toString());
			listener.setPriority(10);
			listener.start();
    	}
        catch (Exception e) 
        {
            // Failures are only logged. The method still returns bindAddress, which is null only
            // if the exception came before it was set.
            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.getChars(1089,"")+bindAddress+Base64.insert("", 3-12)+e.toString());
        }
    	
        return bindAddress;
    }
    
	public void unbind(InetSocketAddress address) 
    {
		try
		{
			RTPUDPListener listener = listeners.remove(address);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}
		}
		catch (Exception e) 
        {
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.getChars(63+13,"")+address+Base64.insert("", 473)+e.toString());
        }
	}
    
	public void unbindAll()
	{
		// Iterates over a copy of the keys because unbind removes entries from the map during the
		// loop.
		Iterator<SocketAddress> iter = new ArrayList<SocketAddress>(listeners.keySet()).iterator();
		while(iter.hasNext())
		{
			unbind((InetSocketAddress)iter.next());
		}
	}
}
