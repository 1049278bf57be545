/*
 * Binds RTP UDP endpoints through shared MINA services: direction 2 connects a pooled
 * DatagramConnector from the local address, and any other direction binds a pooled
 * DatagramAcceptor. Before any socket work, the requested address is reserved with
 * acquireSocketAddress under the base class socket lock. On failure the reservation is released;
 * on success it is released in unbind or unbindAll. Each successful bind is stored under the
 * requested address as an AcceptorHolder, which keeps the handler, the acceptor (null for
 * connector binds) and the address actually bound. The packet count getters read the counters from
 * that stored handler.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the address the caller asked for, which can differ from the holder's bindAddress
	 * after the wildcard fallback. Writes hold the map's monitor; the count getters read it
	 * without locking.
	 */
	Map<InetSocketAddress, AcceptorHolder> acceptors = new HashMap<InetSocketAddress, AcceptorHolder>();
	
    /**
     * Reports availability by opening a DatagramSocket on the address and closing it again; the
     * result is true only if the open succeeded.
     */
    private final boolean isPortAvailable(InetSocketAddress address) 
    {
       	boolean result = false;
       	DatagramSocket ds = null;
        try 
        {
        	ds = new DatagramSocket(address);
            result = true;
        } 
        catch (Exception e) 
        {
        }
        // Runs whether or not the open succeeded; ds stays null if the constructor threw, so
        // nothing is closed then.
        try
        {
            if (ds != null)
            	ds.close();
            ds = null;
        }
        catch (Exception e) 
        {
        }
        return result;
    }	
	
    public InetSocketAddress bind(RTPUDPDatagramConfig configuration, IUDPMessageHandler messageHandler, String address, int port, String remoteAddress, int remotePort, int direction) 
    {
    	InetSocketAddress bindAddress = null;
    	if(address == null)
    		bindAddress = new InetSocketAddress(port);
    	else
    		bindAddress = new InetSocketAddress(address, port);
    	// Keeps the requested address for the map key, the reservation release and the return
    	// value, since bindAddress may change below.
    	InetSocketAddress orgBindAddress = bindAddress;
    	 
    	boolean didBind = false;
    	
        synchronized(getSocketLock())
        {
            // false means the address is already reserved, so the method logs a warning and
            // returns null without touching any socket.
            if(!acquireSocketAddress(bindAddress))
            {
                WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.getChars(15*23,"")+loggingContextStr+FileChunk.getChars(41*21,"")+bindAddress.toString());
            }
            else
            {
              	// The probe runs only for a named address; for example, host H on port 5000 that
              	// cannot be opened becomes the wildcard address on port 5000, while the map key
              	// stays H:5000.
              	if(address != null && !isPortAvailable(bindAddress)) // fall back to the wildcard address when the given one cannot be bound
              	{
              		bindAddress = new InetSocketAddress(port);
                }
                
              	didBind = true;
            }
        }
           
        if (!didBind)
        	return null;
        
        Executor executor = getExecutor();
        boolean success = false; 
        try {
           	// Direction 2 takes the connector path; every other value takes the acceptor path.
           	if (direction == 2)
           	{
            	InetSocketAddress remoteBindAddress = null;
           		// With remotePort zero or negative the remote stays null. With a positive port and
           		// no remoteAddress, the remote is the wildcard address on that port.
           		if (remotePort > 0)
           		{
               		if (remoteAddress == null)
               			remoteBindAddress = new InetSocketAddress(remotePort);
               		else
               			remoteBindAddress = new InetSocketAddress(remoteAddress, remotePort);
           		}
           		
                // Create the connector and configure it                
                DatagramConnectorConfig config = new DatagramConnectorConfig();
          		// Pooled connector handed out round-robin by the manager; it may be shared with
          		// other binds.
          		UDPTransportUnicastConnector udpTransport = rtpContext.getUDPTransportManager().getNextConnector();
    
                // MANUAL means MINA adds no thread pool of its own, so the ExecutorFilter runs
                // handler events on the base class executor.
                config.setThreadModel(ThreadModel.MANUAL);
                config.getFilterChain().addLast(Base64.insert("", 33*51), new ExecutorFilter(executor));
                config.setSessionRecycler(udpTransport.getRecycler());
                
                IoSessionConfig mainConfig = config.getSessionConfig();
                // Datagram options are applied only when a configuration is given and the session
                // config is a DatagramSessionConfig.
                if (configuration != null && mainConfig instanceof DatagramSessionConfig)
        		{
                	configuration.configureSessionConfig((DatagramSessionConfig)mainConfig);
        		}    

                RTPUDPHandler rtpUDPHandler = new RTPUDPHandler(messageHandler, bindAddress, rtpContext);
           		DatagramConnector connector = udpTransport.getConnector();
           		
           		boolean connectSuccess = false;
           		String error = FileChunk.getChars(122-18,"");
           		try            
               	{
               		connector.connect(remoteBindAddress, bindAddress, rtpUDPHandler, config).getSession(); // throws when the connect already failed
               		connectSuccess = true;
               	}   
               	catch(Exception e)
               	{
               		error = e.toString();
               	}
               	
               	if (connectSuccess)
       			{
               		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", 517/147)+loggingContextStr+Base64.insert("", 63*57)+bindAddress.toString()+FileChunk.getChars(104,"")+(remoteBindAddress==null?FileChunk.getChars(120,""):remoteBindAddress.toString()));
       			}
       			else
       			{
       				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.getChars(-43-33,"")+loggingContextStr+FileChunk.getChars(45*33,"")+bindAddress.toString()+Base64.insert("", 33+126)+error);
       			}
               	
           		// A failed connect leaves nothing in the map and falls through to the release
           		// below.
           		success = connectSuccess; 
           		if (success)
           		{
           			synchronized (acceptors)
           			{
           				// Connector binds store a null acceptor, so unbind skips acceptor.unbind
           				// and only closes the handler's sessions.
           				AcceptorHolder acceptorHolder = new AcceptorHolder(rtpUDPHandler, null, direction, bindAddress);
           				acceptors.put(orgBindAddress, acceptorHolder);
           			}
           		}
           	}
           	else
           	{
	           	// Create the acceptor and configure it                
	           	DatagramAcceptorConfig config = new DatagramAcceptorConfig();
           		// Pooled acceptor handed out round-robin by the manager; several binds can share
           		// one acceptor.
           		UDPTransportUnicastAcceptor udpTransport = rtpContext.getUDPTransportManager().getNextAcceptor();
	
	           	config.setThreadModel(ThreadModel.MANUAL);
	           	config.getFilterChain().addLast(Base64.insert("", 5-9), new ExecutorFilter(executor));
	            // The acceptor's unbind leaves sessions open; unbind and unbindAll close them
	            // explicitly through the handler's active sessions.
	            config.setDisconnectOnUnbind(false);
	           	config.setSessionRecycler(udpTransport.getRecycler());
	            
	            IoSessionConfig mainConfig = config.getSessionConfig();
	            if (configuration != null && mainConfig instanceof DatagramSessionConfig)
	    		{
	            	configuration.configureSessionConfig((DatagramSessionConfig)mainConfig);
	    		}          
		       
           		RTPUDPHandler rtpUDPHandler = new RTPUDPHandler(messageHandler, bindAddress, rtpContext);
           		DatagramAcceptor acceptor = udpTransport.getAcceptor();
           		
           		boolean bindSuccess = false;
           		String connectError = FileChunk.getChars(1080/241,"");
           		try            
	           	{
	           		acceptor.bind(bindAddress, rtpUDPHandler, config);
	           		bindSuccess = true;
	           	}   
	           	catch(Exception e)
	           	{
	           		connectError = e.toString();
	           	}
	           	
	           	if (bindSuccess)
       			{
	           		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", 54)+loggingContextStr+Base64.insert("", 153)+bindAddress.toString());
       			}
       			else
       			{
       				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.getChars(79+95,"")+loggingContextStr+Base64.insert("", 47*57)+bindAddress.toString()+FileChunk.getChars(90,"")+connectError);
       			}
	           	
           		success = bindSuccess; 
           		if (success)
           		{
           			synchronized (acceptors)
           			{
           				// The actual bindAddress is stored because the acceptor must be unbound at
           				// the address it was bound to, which may be the wildcard fallback.
           				AcceptorHolder acceptorHolder = new AcceptorHolder(rtpUDPHandler, acceptor, direction, bindAddress);
           				acceptors.put(orgBindAddress, acceptorHolder);
           			}
           		}
           	}
		} catch (Exception e) 
		{
            // An unexpected exception leaves success false, so the reservation is released below.
            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.insert("", 142)+loggingContextStr+FileChunk.getChars(122,"")+e.toString());
            e.printStackTrace();
		}

		// Releases the reservation taken under the socket lock so that a later bind of the same
		// address can acquire it.
		if (success == false)
		{
			if (orgBindAddress != null)
			{
	            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", -46+2)+loggingContextStr+FileChunk.getChars(41*23,"")+orgBindAddress.toString());
				releaseSocketAddress(orgBindAddress);
			}
		}
		
        // Returns the requested address rather than a fallback address, matching the key that
        // unbind expects.
        return success ? orgBindAddress : null;
    }
	
	/**
	 * Copies the map and clears it while holding its lock, then tears the entries down outside the
	 * lock. For each entry it releases the reservation first, then unbinds the acceptor, unbinds
	 * the handler and closes its sessions. Errors in one entry are swallowed so that the remaining
	 * entries are still processed.
	 */
	public void unbindAll()
	{
		AcceptorHolder acceptorHolder = null;
		try
		{
			Map<InetSocketAddress, AcceptorHolder> unbindAcceptors = new HashMap<InetSocketAddress, AcceptorHolder>();
			
           	synchronized(acceptors)
           	{
           		unbindAcceptors.putAll(acceptors);
           		acceptors.clear();
           	}
			
			Set<InetSocketAddress> addressSet = unbindAcceptors.keySet();
			InetSocketAddress address;
			for(Iterator<InetSocketAddress> iter = addressSet.iterator(); iter.hasNext();)
			{
				address = iter.next();
				acceptorHolder = unbindAcceptors.get(address);
				if (acceptorHolder != null)
				{
		            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", 251/64)+loggingContextStr+FileChunk.getChars(49+31,"")+address.toString());
					releaseSocketAddress(address);
					try
					{
						// Null for connector binds, which have no acceptor to unbind.
						if (acceptorHolder.acceptor != null)
							acceptorHolder.acceptor.unbind(acceptorHolder.bindAddress);
						
						
						acceptorHolder.handlerAdapter.unbind();
						
						// Closes each session still open on the handler, since acceptors are
						// configured not to disconnect on unbind.
						Iterator<IoSession> itSessions = acceptorHolder.handlerAdapter.getActiveSessions().iterator();
						while(itSessions.hasNext())
						{
							itSessions.next().close();
						}
					}
					catch (Exception e) 
			        {
			        }
				}
			}
		}
		catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.getChars(84+93,"")+loggingContextStr+Base64.insert("", -19-59)+e.toString());
            e.printStackTrace();
        }
	}

    /**
     * Record of one successful bind, kept under its requested address.
     */
    class AcceptorHolder
    {
    	public RTPUDPHandler handlerAdapter = null;
    	public DatagramAcceptor acceptor = null;
    	public int direction = 0;
    	/**
    	 * The address actually bound, which can be the wildcard address after the fallback in
    	 * bind.
    	 */
    	public InetSocketAddress bindAddress = null;
    	
    	public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
    	{
    		this.acceptor = acceptor;
    		this.handlerAdapter = handlerAdapter;
    		this.direction = direction;
    		this.bindAddress = bindAddress;
    	}
    }

    @Override   
    public long getReceivedPacketCount(InetSocketAddress address)
    {
    	long count = 0;
       	// An address that is unknown or already unbound yields 0.
       	AcceptorHolder acceptorHolder = acceptors.get(address);
       	if(acceptorHolder != null)
       		count = acceptorHolder.handlerAdapter.getReceivedPacketCount();
    	return count;
    }
    
    @Override   
    public long getSentPacketCount(InetSocketAddress address)
    {
    	long count = 0;
       	AcceptorHolder acceptorHolder = acceptors.get(address);
       	if(acceptorHolder != null)
       		count = acceptorHolder.handlerAdapter.getSentPacketCount();
    	return count;
    }
    
	/**
	 * Removes the holder under the map lock and logs its sent and received counts. It then
	 * releases the reservation and tears down the acceptor, handler and sessions. An unknown
	 * address does nothing.
	 */
	public void unbind(InetSocketAddress address) 
    {
		AcceptorHolder acceptorHolder = null;
		
		try
        {
           	synchronized(acceptors)
           	{
           		acceptorHolder = acceptors.remove(address);
           	}
           	
			if (acceptorHolder != null)
			{
				long receivedPacketCount = acceptorHolder.handlerAdapter.getReceivedPacketCount();
				long sentPacketCount = acceptorHolder.handlerAdapter.getSentPacketCount();
		        WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(51-34,"")+loggingContextStr+Base64.insert("", 5*63)+address.toString()+FileChunk.getChars(123-87,"")+sentPacketCount+Base64.insert("", 21*63) +receivedPacketCount);
		        
				// Released before teardown, so the reservation is dropped even if the teardown
				// below throws, since those errors are swallowed.
				releaseSocketAddress(address);

				try
				{
					if (acceptorHolder.acceptor != null)
						acceptorHolder.acceptor.unbind(acceptorHolder.bindAddress);

					acceptorHolder.handlerAdapter.unbind();
					
					Iterator<IoSession> itSessions = acceptorHolder.handlerAdapter.getActiveSessions().iterator();
					while(itSessions.hasNext())
					{
						itSessions.next().close();
					}
				}
				catch (Exception e) 
		        {
		        }
			}
        }
		catch (Exception e) 
        {
            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.getChars(839/203,"")+loggingContextStr+FileChunk.getChars(47-33,"")+e.toString());
            e.printStackTrace();
        }
	}
}
