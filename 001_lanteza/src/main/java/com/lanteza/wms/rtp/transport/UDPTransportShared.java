/*
 * Routes each bind either to a UDPPortSharingManager or to one inner transport, created on first
 * need as a multicast or Mina-based transport according to the multicast flag. The route is chosen
 * per bind and recorded in an AddressHolder keyed by address, so unbind and unbindAll take the
 * same route later. init must run before bind, since bind calls the port sharing manager
 * unconditionally. lock guards both the inner transport and the holder map.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	
	/**
	 * Created once and reused for every later non-shared bind.
	 */
	private IUDPTransport transport = null;
	private Map<InetSocketAddress, AddressHolder> addressHolders = new HashMap<InetSocketAddress, AddressHolder>();
	
	private Object lock = new Object();
	
	public UDPTransportShared()
	{
	}
	
	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}
	
	private final IUDPTransport getOrCreateTransport()
	{
		IUDPTransport result = null;
		
		// bind and unbind call this while already holding lock; Java monitors are reentrant, so
		// the nested lock does not block.
		synchronized(lock)
		{
			if (transport == null)
			{
				if (multicast)
				{
					transport = new RTPMulticastTransport();
				}
				else
				{
					transport = new RTPUDPTransportMina();
				}
				
				// Hands this object's context to the inner transport through copyContext before it
				// is first used.
				transport.copyContext(this);
			}
			
			result = transport;
		}
		
		return result;
	}
	
    public InetSocketAddress bind(RTPUDPDatagramConfig configuration, IUDPMessageHandler messageHandler, String address, int port, String remoteAddress, int remotePort, int direction) 
    {
    	// A null address means the wildcard address on the port.
    	InetSocketAddress bindAddress = (address == null) ? new InetSocketAddress(port) : new InetSocketAddress(address, port);
    	
    	// For example, direction 1 on a port that is not auto-assigned is shared; direction 2, or
    	// any auto-assigned port, goes to the inner transport.
    	boolean portShared = (direction == 1) && !portSharingManager.isPortAutoAssigned(port);
      	
	    WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(FileChunk.getChars(38-21,"")+getLoggingContextStr()+Base64.insert("", -6+61)+port+Base64.insert("", 57*1+25)+(direction == 1)+FileChunk.getChars(329,"")+portSharingManager.isPortAutoAssigned(port)+Base64.insert("", 48+28)+portShared);

    	IUDPTransport transportToUse = null;
       	synchronized(lock)
		{
	      	if (!portShared)
	      	{
				transportToUse = getOrCreateTransport();
	      	}

	      	// Recorded before the bind call and whatever its outcome; a repeat bind of the same
	      	// address replaces the earlier holder.
	      	addressHolders.put(bindAddress, new AddressHolder(bindAddress, portShared));
		}
        	
       	Executor executor = getExecutor();
    	
    	if (transportToUse != null)
    	{
           	// The inner transport's result is ignored; either route returns the address built
           	// above.
           	transportToUse.bind(configuration, messageHandler, address, port, remoteAddress, remotePort, direction);
    	}
    	else
    	{
    		portSharingManager.bind(this, bindAddress, messageHandler, executor, configuration);
    	}
    	
        return bindAddress;
    }
    
    /**
     * A null holder does nothing. For a non-shared holder, the caller must pass the inner
     * transport, which the callers fetch only when such a holder exists.
     */
    protected void unbind(AddressHolder addressHolder, IUDPTransport transport)
    {
       	if(addressHolder != null)
       	{
       		if (!addressHolder.portShared)
       		{
       			transport.unbind(addressHolder.address);
       		}
       		else
       		{
       			portSharingManager.unbind(this, addressHolder.address);
       		}
       	}
    }
    
	public void unbind(InetSocketAddress address) 
    {
		AddressHolder addressHolder = null;
		IUDPTransport transportToUse = null; 
		
		synchronized(lock)
		{
			// Removed under the lock and unbound afterwards, so the unbind work runs without
			// holding lock.
			addressHolder = addressHolders.remove(address);
			if (addressHolder != null && !addressHolder.portShared)
			{
				transportToUse = getOrCreateTransport();
			}
		}
       	unbind(addressHolder, transportToUse);
	}
	
	public void unbindAll()
	{
		// Snapshots the holders and clears the map under the lock. The inner transport is fetched
		// only if some holder is non-shared; otherwise transportToUse stays null and no unbind
		// call uses it.
		List<AddressHolder> addressHolderList = new ArrayList<AddressHolder>();
		IUDPTransport transportToUse = null; 
		
		synchronized(lock)
		{
			AddressHolder addressHolder;
			Collection<AddressHolder> addressHolderCollection = addressHolders.values();
			for(Iterator<AddressHolder> iter = addressHolderCollection.iterator(); iter.hasNext();)
			{
				addressHolder = iter.next();
				if (addressHolder != null)
				{
					if (!addressHolder.portShared)
					{
						transportToUse = getOrCreateTransport();
					}
					addressHolderList.add(addressHolder);
				}
			}
			
			addressHolders.clear();
		}
		
		for(Iterator<AddressHolder> iter = addressHolderList.iterator(); iter.hasNext();)
		{
	       	unbind(iter.next(), transportToUse);
		}
	}
	
    public boolean isMulticast()
	{
		return multicast;
	}

	/**
	 * Affects only which transport getOrCreateTransport builds if none exists yet; an existing
	 * inner transport is kept.
	 */
	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}

	/**
	 * Records whether an address was bound through port sharing, so that unbind uses the matching
	 * route.
	 */
	class AddressHolder
    {
    	InetSocketAddress address;
    	boolean portShared = false;
    	
    	AddressHolder(InetSocketAddress address, boolean portShared)
    	{
    		this.address = address;
    		this.portShared = portShared;
    	}
    }

}
