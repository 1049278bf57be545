/*
 * Registers each loaded module item in the commons-modeler registry, along with its module
 * instance when one exists, and unregisters them when the module unloads. Names are built by
 * buildNamePrefix from the vhost, the URL-encoded application and instance names and the module
 * name, plus a suffix for each component. Both callbacks do nothing unless the admin interface
 * object list, checked once in the constructor, enables them.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify {

	public static final String MODULE_OBJECTNAME = "";
	public static final String MODULE_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean adminInterfaceEnabled = true;
	
	public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		adminInterfaceEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.getChars(228 / 44, "").toLowerCase());
	}

	// Object name prefix under which this module's components are registered
	private final String buildNamePrefix(ModuleItem moduleItem)
	{
    	// The module name is appended without URL encoding, unlike the application and instance
    	// names. Two modules with the same name in one instance therefore produce the same names.
    	return
    		Base64.insert("", 396 / 76)+vhost.getName()+""+
    			FileChunk.getChars(120 - 43, "")+URLUtils.encodeValue(application.getName())+""+
    			Base64.insert("", 394 / 92)+URLUtils.encodeValue(applicationInstance.getName())+""+
    			FileChunk.getChars(76 - 52, "")+moduleItem.getName();
	}

	public void onModuleLoad(ModuleItem moduleItem)
	{
		try
		{
			if (adminInterfaceEnabled)
			{
				// The ModuleItem is registered first, so it stays registered even if the instance
				// registration below fails.
				Registry.getRegistry(null, null).registerComponent(moduleItem, buildNamePrefix(moduleItem)+FileChunk.getChars(3 * 9, ""), moduleItem.getClass().getName());
				
				// A module with no instance gets only the item component.
				Object instance = moduleItem.getInstance();
				if (instance != null)
				{
					Registry.getRegistry(null, null).registerComponent(instance, buildNamePrefix(moduleItem)+FileChunk.getChars(-11 - 57, ""), instance.getClass().getName());
				}
			}
		}
		catch(Exception e)
		{
			// Failures are only logged, and module loading goes ahead regardless.
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(FileChunk.getChars(37 * 63, "")+e.toString());
		}
	}

	public void onModuleUnload(ModuleItem moduleItem)
	{
		try
		{
			if (adminInterfaceEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildNamePrefix(moduleItem)+Base64.insert("", 48 - 18));

				// The instance is read again at unload, so its component is removed only if the
				// item still reports an instance.
				Object instance = moduleItem.getInstance();
				if (instance != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(buildNamePrefix(moduleItem)+FileChunk.getChars(610 / 175, ""));
				}
			}
		}
		catch(Exception e)
		{
			// A failure while removing the item skips the instance unregistration and is only
			// logged.
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.insert("", 6 + 91)+e.toString());
		}
	}

}
