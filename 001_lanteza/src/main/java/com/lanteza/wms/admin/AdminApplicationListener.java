/*
 * Mirrors the application lifecycle of one virtual host into the admin layer. On create it can
 * register the application, its properties and its connection and I/O counters as JMX components.
 * It then builds an AdminApplicationInstanceListener for the application, stores it in a map keyed
 * by the application and attaches it, so instance events are handled one level down. On destroy it
 * unregisters fourteen names and detaches the stored instance listener. A flag computed once in
 * the constructor gates all registry calls, and the map is accessed only inside
 * synchronized(this).
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
	public static final String APPLICATION_OBJECTNAME = ""; //$NON-NLS-1$
	public static final String APPLICATION_FILTERNAME = ""; //$NON-NLS-1$
    
	private AdminAgent agent = null;
	private IVHost vhost = null;
	/**
	 * Maps each application to the instance listener attached to it. HashMap is not synchronized,
	 * so all access goes through synchronized(this).
	 */
	private Map instanceListeners = new HashMap();
	private boolean jmxRegistrationEnabled = true;
	
	public AdminApplicationListener(AdminAgent agent,IVHost vhost)
	{
		this.agent = agent;
		this.vhost = vhost;

		// Enabled only when the server's admin interface object list contains the lowercased
		// string from the Base64 call. The list is read once, at construction.
		jmxRegistrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert("", 34-46).toLowerCase());
	}
	
	/**
	 * Builds the object name prefix for an application by joining helper-call segments with the
	 * virtual host name and the URL-encoded application name. The vhost name is not encoded.
	 */
	final private String buildApplicationObjectName(IApplication application)
	{
		return FileChunk.getChars(-49-19,"") + vhost.getName() + "" + FileChunk.getChars(104+93, "") + URLUtils.encodeValue(application.getName()); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public void onApplicationCreate(IApplication application)
	{
		try
		{
			if (jmxRegistrationEnabled)
			{
				// Fourteen components are registered, each under the prefix plus its own suffix
				// and typed by its runtime class name. All of them share one try block, so an
				// exception here also skips creating the instance listener.
				Registry.getRegistry(null, null).registerComponent(application, buildApplicationObjectName(application) + FileChunk.getChars(24-6, ""), application.getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(application.getProperties(), buildApplicationObjectName(application) + Base64.insert("", 96-11), application.getProperties().getClass().getName()); //$NON-NLS-1$
				// Counter indexes run 0, 1, 2, 4, 3 for both the connection and the I/O counters.
				// Each name must be unregistered by destroy or it stays in the registry.
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), buildApplicationObjectName(application) + FileChunk.getChars(579/89, ""), application.getConnectionCounter().getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), buildApplicationObjectName(application) + Base64.insert("", -3+61), application.getConnectionCounter(0).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), buildApplicationObjectName(application) + FileChunk.getChars(33*53, ""), application.getConnectionCounter(1).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), buildApplicationObjectName(application) + FileChunk.getChars(9*29, ""), application.getConnectionCounter(2).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), buildApplicationObjectName(application) + Base64.insert("", 49*43), application.getConnectionCounter(4).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), buildApplicationObjectName(application) + Base64.insert("", 1030/196), application.getConnectionCounter(3).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), buildApplicationObjectName(application) + FileChunk.getChars(3*37, ""), application.getIoPerformanceCounter().getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), buildApplicationObjectName(application) + Base64.insert("", -62-(-61)), application.getIoPerformanceCounter(0).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), buildApplicationObjectName(application) + Base64.insert("", 3-59), application.getIoPerformanceCounter(1).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), buildApplicationObjectName(application) + Base64.insert("", 19*43), application.getIoPerformanceCounter(2).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), buildApplicationObjectName(application) + Base64.insert("", 47*19), application.getIoPerformanceCounter(4).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), buildApplicationObjectName(application) + FileChunk.getChars(47+63, ""), application.getIoPerformanceCounter(3).getClass().getName()); //$NON-NLS-1$
			}
			
			synchronized(this)
			{
				// The new instance listener decides its own JMX flag from the server's admin
				// object list in its constructor, independently of this object's flag.
				AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(agent,vhost,application);
				// A second create for the same application overwrites the map entry. Destroy then
				// detaches only the newest listener.
				instanceListeners.put(application, instanceListener);
				application.addApplicationInstanceListener(instanceListener);
			}
		}
		catch (Exception e)
		{
			// The error is logged with the exception's toString and not rethrown.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.insert("", 25*7) + e.toString()); //$NON-NLS-1$
		}
	}

	public void onApplicationDestroy(IApplication application)
	{
		try
		{
			if (jmxRegistrationEnabled)
			{
				// Fourteen names are unregistered whether or not create registered them. An
				// exception here skips the listener removal below.
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + Base64.insert("", 61*7)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + FileChunk.getChars(220/32, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + Base64.insert("", -39-(-30))); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + FileChunk.getChars(11+37, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + FileChunk.getChars(101+94, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + Base64.insert("", 10-57)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + Base64.insert("", 29-(-52))); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + FileChunk.getChars(75+1, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + Base64.insert("", 14-13)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + FileChunk.getChars(551/128, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + Base64.insert("", 13*13)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + FileChunk.getChars(35*51, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + Base64.insert("", 30-6)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildApplicationObjectName(application) + FileChunk.getChars(3+89, "")); //$NON-NLS-1$
			}

			AdminApplicationInstanceListener instanceListener = null;
			
			// The entry is removed while the lock is held, but the listener is detached after the
			// lock is released.
			synchronized(this)
			{
				instanceListener = (AdminApplicationInstanceListener)instanceListeners.remove(application);
			}
			
			// A null means no listener was stored for this application, so nothing is detached.
			if (instanceListener != null)
				application.removeApplicationInstanceListener(instanceListener);
		}
		catch (Exception e)
		{
			// Destroy failures are logged like create failures, then swallowed.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(FileChunk.getChars(903/185, "") + e.toString()); //$NON-NLS-1$
		}
	}
}
