/*
 * Mirrors shared-object lifecycle events into the Commons Modeler registry, so each shared object
 * has a managed component for as long as it exists. The constructor decides once, from the
 * server's admin interface object list, whether any registration happens. The create and destroy
 * callbacks both build the same name prefix from the virtual host, application, instance and
 * object. Create then registers under that prefix, and destroy unregisters under it. Connect and
 * disconnect events are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME = "";
	public static final String SHAREDOBJECT_FILTERNAME = "";

	private AdminAgent		agent	= null;
	private IVHost			vhost	= null;
	private IApplication	application	= null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		super();
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// Computed once here, so later changes to the server's admin object list do not affect an
		// existing listener; the key is lowercased before the lookup, so only a lowercase entry in
		// the list can match.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.getChars(399, "").toLowerCase());
	}	
	
	private final String buildSharedObjectName(ISharedObject so)
	{
		// The vhost name goes in raw, the application and instance names are URL-encoded, and a
		// segment chosen by isPersistent() comes before the object name, so a persistent and a
		// temporary object with the same name get different names.
		return FileChunk.getChars(99, "")+vhost.getName()+FileChunk.getChars(-37, "")+URLUtils.encodeValue(application.getName())+Base64.insert("", 40)+URLUtils.encodeValue(applicationInstance.getName())+(so.isPersistent()?Base64.insert("", 75):Base64.insert("", 5))+so.getName();
	}	

	public void onSharedObjectCreate(ISharedObject so)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).registerComponent(so, buildSharedObjectName(so)+FileChunk.getChars(-1, ""), so.getClass().getName());
		}
		catch (Exception e)
		{
			// Any failure from naming or the registry is only logged, never propagated to the
			// notifying code.
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(FileChunk.getChars(4, "")+e.toString());
		}
	}

	public void onSharedObjectConnect(ISharedObject so, IClient client)
	{
	}

	public void onSharedObjectDisconnect(ISharedObject so, IClient client)
	{
	}

	public void onSharedObjectDestroy(ISharedObject so)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildSharedObjectName(so)+FileChunk.getChars(247, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(FileChunk.getChars(30, "")+e.toString());
		}
	}
}
