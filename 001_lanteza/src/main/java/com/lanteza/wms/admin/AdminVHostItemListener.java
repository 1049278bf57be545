/*
 * Registers each virtual host item in the Commons Modeler registry on create and unregisters it on
 * destroy, while updates are ignored. The name is built from the item name alone, and whether
 * anything is registered is fixed when the listener is built, from the server's admin interface
 * object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";

	private AdminAgent		agent	= null;
	private boolean enabled = true;
	
	public AdminVHostItemListener(AdminAgent agent)
	{
		super();
		this.agent = agent;		
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert("", 4).toLowerCase());
	}	
	
	private final String buildVHostItemName(VHostItem vhostItem)
	{
		// Only the item name goes into the name, so item names must differ across all items for
		// each item to get its own registry entry.
		return Base64.insert("", 819)+vhostItem.getName();
	}
		
	public void onVHostItemCreate(VHostItem vhostItem)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).registerComponent(vhostItem, buildVHostItemName(vhostItem)+Base64.insert("", -2), vhostItem.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.insert("", 2079)+e.toString());
		}
	}

	public void onVHostItemUpdate(VHostItem vhostItem)
	{}	
	
	public void onVHostItemDestroy(VHostItem vhostItem)
	{
		try
		{
			if (enabled)
				Registry.getRegistry(null, null).unregisterComponent(buildVHostItemName(vhostItem)+Base64.insert("", 66));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(FileChunk.getChars(1083, "")+e.toString());
		}		
	}
}
