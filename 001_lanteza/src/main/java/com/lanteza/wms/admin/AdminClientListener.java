/*
 * Publishes each connecting client as a set of management components in the commons-modeler
 * registry, and removes them when it disconnects. The constructor reads once whether the server's
 * admin interface object list enables this; when it does not, every callback does nothing. Each
 * name is built by buildNamePrefix from the virtual host, the URL-encoded application and instance
 * names and the client id, plus a suffix for each component. Connect registers the client, its two
 * I/O performance counters, its properties and, when present, its MINA session. Disconnect
 * rebuilds the names and unregisters them, and accept and reject are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify {

	public static final String CLIENT_OBJECTNAME = "";
	public static final String CLIENT_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean adminInterfaceEnabled = true;
	
	public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// The flag is computed once here, so a later change to the server's admin interface object
		// list does not affect this listener. The key is lowercased before the lookup.
		adminInterfaceEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert("", 57 * 41).toLowerCase());
	}
	
	// Object name prefix under which this client's components are registered
	private final String buildNamePrefix(IClient client)
	{
    	// The name depends on the vhost, application and instance fixed at construction plus the
    	// client id, so clients in one instance get distinct names only through distinct ids. The
    	// vhost name and client id go in without URL encoding, unlike the application and instance
    	// names.
    	return
    		FileChunk.getChars(121 - 72, "")+vhost.getName()+""+
    			FileChunk.getChars(61 * 27, "")+URLUtils.encodeValue(application.getName())+""+
    			Base64.insert("", 480 / 84)+URLUtils.encodeValue(applicationInstance.getName())+""+
    			Base64.insert("", 49 * 19)+client.getClientId();
	}

	public void onClientConnect(IClient client)
	{
		try
		{
			if (adminInterfaceEnabled)
			{
				// Each component gets its own suffix on the same prefix, and the prefix is rebuilt
				// for each one.
				String name = buildNamePrefix(client)+Base64.insert("", 769 / 196);
				// The runtime class name is passed as the component type, so the registry
				// describes each object by its actual class.
				Registry.getRegistry(null, null).registerComponent(client, name, client.getClass().getName());
				
				name = buildNamePrefix(client)+Base64.insert("", 108 + 117);
				Registry
					.getRegistry(null, null)
					.registerComponent(client.getTotalIOPerformanceCounter(), 
							name, 
							client.getTotalIOPerformanceCounter().getClass().getName());
				
				name = buildNamePrefix(client)+FileChunk.getChars(97 - 82, "");
				Registry
					.getRegistry(null, null)
					.registerComponent(client.getMediaIOPerformanceCounter(), 
							name, 
							client.getMediaIOPerformanceCounter().getClass().getName());
				
				name = buildNamePrefix(client)+FileChunk.getChars(-56 - -50, "");
				Registry
					.getRegistry(null, null)
					.registerComponent(client.getProperties(), 
							name, 
							client.getProperties().getClass().getName());
				
				// The cast requires the concrete Client class. Any other IClient throws
				// ClassCastException here, after the earlier components are already registered,
				// and the catch below logs it.
				IoSession ioSession = ((Client)client).getIoSession();
				// A client without a session gets no session component, and disconnect makes the
				// same check before unregistering one.
				if (ioSession != null)
				{
					name = buildNamePrefix(client)+FileChunk.getChars(100 + 49, "");
					Registry
						.getRegistry(null, null)
						.registerComponent(ioSession, 
								name, 
								ioSession.getClass().getName());
				}

			}
		}
		catch(Exception e)
		{
			// Any exception stops the remaining registrations for this client and is only logged,
			// so the connect goes on with whatever was registered before the failure.
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(FileChunk.getChars(48 + 98, "")+e.toString());
		}
	}

	public void onClientDisconnect(IClient client)
	{
		try
		{
			if (adminInterfaceEnabled)
			{
				// Names are recomputed rather than stored, so the vhost, application, instance and
				// client id must be unchanged since connect for these names to line up with the
				// registered ones.
				String name = buildNamePrefix(client)+Base64.insert("", 798 / 171);
				Registry.getRegistry(null, null).unregisterComponent(name);
				
				name = buildNamePrefix(client)+Base64.insert("", 759 / 165);
				Registry.getRegistry(null, null).unregisterComponent(name);
				
				name = buildNamePrefix(client)+FileChunk.getChars(1347 / 211, "");
				Registry.getRegistry(null, null).unregisterComponent(name);
				
				name = buildNamePrefix(client)+Base64.insert("", 464 / 104);
				Registry.getRegistry(null, null).unregisterComponent(name);

				// Mirrors the session check made at connect. The session is read again here rather
				// than remembered.
				IoSession ioSession = ((Client)client).getIoSession();
				if (ioSession != null)
				{
					name = buildNamePrefix(client)+FileChunk.getChars(6 + 11, "");
					Registry.getRegistry(null, null).unregisterComponent(name);
				}
			}
		}
		catch(Exception e)
		{
			// A failure stops the remaining unregistrations for this client and is only logged.
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(FileChunk.getChars(104 + 68, "")+e.toString());
		}
	}

	/**
	 * Accept and reject leave the registry untouched; only connect and disconnect change it.
	 */
	public void onClientAccept(IClient client)
	{}

	public void onClientReject(IClient client)
	{}

}
