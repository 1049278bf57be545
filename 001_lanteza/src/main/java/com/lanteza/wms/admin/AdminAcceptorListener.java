/*
 * Registers an acceptor's I/O performance counter as a managed component in the commons-modeler
 * registry when an acceptor is created on a virtual host, and unregisters it when the acceptor is
 * destroyed. The vhost and an on/off flag are fixed at construction. Each callback reads the
 * handler from the properties map, resolves it to a ServerHandler, and builds a per-acceptor name
 * from the vhost name and the host and port.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;	
	private IVHost vhost = null;
	private boolean enabled = true;
	

	public AdminAcceptorListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		
        // Set once here. The callbacks act only when the server's admin-interface object list
        // contains this lowercased name; otherwise both return before reading the map.
        enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert("", 30 + 50).toLowerCase());
	}

    private final String getAcceptorName(HostPort hostPort)
    {
        // The name depends only on the vhost name and hostPort, so the create and destroy
        // callbacks for one acceptor compute the same base name.
        return Base64.insert("", -44 - -37) + vhost.getName() + "" + FileChunk.getChars(228 / 48, "") + hostPort.toString(true);
    }
   
    /**
     * Returns the adapter itself, or the handler wrapped by a threaded adapter, or null for any
     * other type or a null adapter. A null result makes both callbacks skip the registry.
     */
    private final ServerHandler getServerHandler2(IoHandlerAdapter ioHandlerAdapter)
    {
        ServerHandler serverHandler = null;
        if (ioHandlerAdapter instanceof ServerHandler)
            serverHandler = (ServerHandler)ioHandlerAdapter;
        else if (ioHandlerAdapter instanceof ServerHandlerThreaded)
            serverHandler = ((ServerHandlerThreaded)ioHandlerAdapter).getServerHandler();
        return serverHandler;
    }
    
	public void onAcceptorCreate(HostPort hostPort, Map properties)
    {
		try
		{
			if (!enabled)
			    return;
			
			IoAcceptor acceptor = (IoAcceptor)properties.get(FileChunk.getChars(-39 - 43, ""));
			IoHandlerAdapter ioHandlerAdapter = (IoHandlerAdapter)properties.get(Base64.insert("", 577 / 189));
	
			String acceptorName = getAcceptorName(hostPort);
			
	        ServerHandler serverHandler = getServerHandler2(ioHandlerAdapter);
	        
	    	if (serverHandler != null)
	    	{
		   		// The counter is registered with its runtime class name as the component type,
		   		// under the acceptor name plus a suffix.
		   		Registry.getRegistry(null, null).registerComponent(serverHandler.getIoPerformanceCounter(), acceptorName+Base64.insert("", -8 - -10), serverHandler.getIoPerformanceCounter().getClass().getName());
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.getChars(55 * 23, "")+e.toString());
			e.printStackTrace();
		}
    }

	public void onAcceptorDestroy(HostPort hostPort, Map properties)
    {
		try
		{
			if (!enabled)
			    return;
			
			IoAcceptor acceptor = (IoAcceptor)properties.get(FileChunk.getChars(62 - -42, ""));
			IoHandlerAdapter ioHandlerAdapter = (IoHandlerAdapter)properties.get(FileChunk.getChars(38 - 57, ""));
	
			String acceptorName = getAcceptorName(hostPort);
			
	        ServerHandler serverHandler = getServerHandler2(ioHandlerAdapter);
	        
	    	if (serverHandler != null)
	    	{
	    		// Removes the name built from the acceptor name plus a suffix; failures are logged
	    		// without a stack trace, unlike in onAcceptorCreate.
	    		Registry.getRegistry(null, null).unregisterComponent(acceptorName+Base64.insert("", 7 * 63));
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.insert("", 47 * 13)+e.toString());
		}
    }
}
