/*
 * Registers each idle worker of one virtual host in the Commons Modeler registry when it is
 * created and removes it when it is destroyed. This only happens if the admin interface object
 * list enabled this category when the listener was built. Both callbacks derive the name from the
 * vhost name and the worker's index, so the index must be the same at create and at destroy for
 * the entry to be removed.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String VHOSTIDLEWORKER_FILTERNAME = "";

	private AdminAgent		agent	= null;
	private IVHost			vhost	= null;
	private boolean enabled = true;
	
	public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost)
	{
		super();
		this.agent = agent;
		this.vhost = vhost;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.getChars(1, "").toLowerCase());
	}	
	
	private final String buildIdleWorkerName(IdleWorkerUtil idleWorker)
	{
		// Workers are told apart only by getIndex(); two live workers with the same index on one
		// vhost map to the same name.
		return FileChunk.getChars(-46, "")+vhost.getName()+Base64.insert("", 2491)+Base64.insert("", 3)+idleWorker.getIndex();
	}
	
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).registerComponent(idleWorker, buildIdleWorkerName(idleWorker), idleWorker.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.insert("", 1763)+e.toString());
		}
	}

	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildIdleWorkerName(idleWorker));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.getChars(150, "")+e.toString());
		}		
	}
}
