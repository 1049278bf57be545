/*
 * Keeps the admin layer in step with the application instances of one virtual host and
 * application. When an instance is created, it can register the instance, its properties, its
 * connection and I/O counters and its media caster stream manager as JMX components through the
 * Commons Modeler registry. It then attaches five admin listeners (client, media stream, shared
 * object, module, media caster) and records each one in a per-type map keyed by the instance. On
 * destroy it unregisters fifteen names and detaches whichever listeners the maps still hold. The
 * maps are the only state the two callbacks share, and they are read or written only inside
 * synchronized(this).
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public static final String APPLICATIONINSTANCE_OBJECTNAME = ""; //$NON-NLS-1$
	public static final String APPLICATIONINSTANCE_FILTERNAME = ""; //$NON-NLS-1$
    
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	/**
	 * Each map holds, per instance, the one listener of its kind attached at create time, so
	 * destroy can detach exactly that object. HashMap is not synchronized, so every access to
	 * these maps sits inside synchronized(this).
	 */
	private Map clientListeners = new HashMap();
	private Map mediaStreamListeners = new HashMap();
	private Map sharedObjectListeners = new HashMap();
	private Map moduleListeners = new HashMap();
	private Map mediaCasterListeners = new HashMap();
	/**
	 * This flag is set once in the constructor. When it is false, neither callback touches the JMX
	 * registry, but the listeners are still attached and removed.
	 */
	private boolean jmxRegistrationEnabled = true;
	
	public AdminApplicationInstanceListener(AdminAgent agent,IVHost vhost,IApplication application)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		
		// The flag is true only when the server's admin interface object list contains the
		// lowercased string from the FileChunk call. The list is read once here, so later changes
		// to it do not affect this listener.
		jmxRegistrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.getChars(70+106, "").toLowerCase());
	}
	
	/**
	 * Builds the object name prefix for one instance from fixed segments given by the helper
	 * calls. It joins them with the virtual host name, the application name and the instance name.
	 * Only the instance name is URL-encoded; the other two names are inserted as they are.
	 */
	final private String buildInstanceObjectName(IApplicationInstance instance)
	{
		return Base64.insert("", 61-(-62)) + vhost.getName() + "" + Base64.insert("", 1457/238) + application.getName() + "" + Base64.insert("", 33*39) + URLUtils.encodeValue(instance.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	public void onApplicationInstanceCreate(IApplicationInstance instance)
	{
		try
		{
			if (jmxRegistrationEnabled)
			{
				// Each call registers one object under the shared prefix plus its own suffix, with
				// the object's runtime class name as the type. The prefix is rebuilt for every
				// call, not cached.
				Registry.getRegistry(null, null).registerComponent(instance, buildInstanceObjectName(instance)+FileChunk.getChars(1018/224, ""), instance.getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(instance.getProperties(),buildInstanceObjectName(instance) + FileChunk.getChars(-52-(-54), ""), instance.getProperties().getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(), buildInstanceObjectName(instance) + FileChunk.getChars(49*9, ""), instance.getConnectionCounter().getClass().getName()); //$NON-NLS-1$
				// Connection counters are fetched by index in the order 0, 1, 2, 4, 3, and each
				// index gets its own suffix. Any name registered here stays in the registry until
				// destroy unregisters that exact name.
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(0), buildInstanceObjectName(instance) + FileChunk.getChars(108/35, ""), instance.getConnectionCounter(0).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(1), buildInstanceObjectName(instance) + FileChunk.getChars(11-28, ""), instance.getConnectionCounter(1).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(2), buildInstanceObjectName(instance) + FileChunk.getChars(74+64, ""), instance.getConnectionCounter(2).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(4), buildInstanceObjectName(instance) + FileChunk.getChars(44-14, ""), instance.getConnectionCounter(4).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(3), buildInstanceObjectName(instance) + Base64.insert("", 29-30), instance.getConnectionCounter(3).getClass().getName()); //$NON-NLS-1$
				// The I/O performance counters follow the same pattern as the connection counters:
				// the unindexed counter first, then indexes 0, 1, 2, 4, 3.
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(), buildInstanceObjectName(instance) + FileChunk.getChars(1-59, ""), instance.getIOPerformanceCounter().getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(0), buildInstanceObjectName(instance) + Base64.insert("", 49*55), instance.getIOPerformanceCounter(0).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(1), buildInstanceObjectName(instance) + FileChunk.getChars(-13-37, ""), instance.getIOPerformanceCounter(1).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(2), buildInstanceObjectName(instance) + FileChunk.getChars(1224/252, ""), instance.getIOPerformanceCounter(2).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(4), buildInstanceObjectName(instance) + Base64.insert("", 60-55), instance.getIOPerformanceCounter(4).getClass().getName()); //$NON-NLS-1$
				Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(3), buildInstanceObjectName(instance) + Base64.insert("", 274/62), instance.getIOPerformanceCounter(3).getClass().getName()); //$NON-NLS-1$
				// The stream manager is reached through the media caster streams object, so a null
				// from either getter throws. All fifteen registrations share one try block. An
				// exception in any of them skips the registrations after it and every listener
				// attachment below.
				Registry.getRegistry(null, null).registerComponent(instance.getMediaCasterStreams().getStreamManager(), buildInstanceObjectName(instance) + Base64.insert("", 17-36), instance.getMediaCasterStreams().getStreamManager().getClass().getName()); //$NON-NLS-1$
			}
			
			// The puts and attachments run while the lock is held, so a destroy for the same
			// instance on another thread cannot remove entries part-way through this block.
			synchronized(this)
			{
				AdminClientListener clientListener = new AdminClientListener(agent,vhost,application,instance);
				// A second create for the same instance replaces the stored listener. Destroy
				// would then detach only the latest one.
				clientListeners.put(instance, clientListener);
				instance.addClientListener(clientListener);
				
				AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(agent,vhost,application,instance);
				mediaStreamListeners.put(instance, mediaStreamListener);
				instance.addMediaStreamListener(mediaStreamListener);
				
				AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(agent,vhost,application,instance);
				sharedObjectListeners.put(instance, sharedObjectListener);
				// The same shared object listener is added once with each flag value. Destroy
				// removes it with both flags again.
				instance.addSharedObjectListener(sharedObjectListener, false);
				instance.addSharedObjectListener(sharedObjectListener, true);
				
				AdminModuleListener moduleListener = new AdminModuleListener(agent, vhost, application, instance);
				moduleListeners.put(instance, moduleListener);
				instance.addModuleListener(moduleListener);
				
				AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(agent, vhost, application, instance);
				mediaCasterListeners.put(instance, mediaCasterListener);
				instance.addMediaCasterListener(mediaCasterListener);
			}
		}
		catch (Exception e)
		{
			// The failure is logged with the exception's toString and not rethrown, so the caller
			// of this callback never sees it.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(FileChunk.getChars(606/202, "") + e.toString()); //$NON-NLS-1$
		}
	}

	public void onApplicationInstanceDestroy(IApplicationInstance instance)
	{
		try
		{
			// Fifteen names are unregistered from the same prefix, whether or not create
			// registered them. Any exception here skips all the listener cleanup below.
			if (jmxRegistrationEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance) + Base64.insert("", 278/92)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance) + FileChunk.getChars(34-28, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance) + FileChunk.getChars(23*5, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance) + FileChunk.getChars(63*5, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance) + Base64.insert("", -23-(-57))); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance) + Base64.insert("", -9-34)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance) + FileChunk.getChars(41+68, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance) + FileChunk.getChars(57-(-19), "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance) + FileChunk.getChars(58+25, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance) + FileChunk.getChars(554/179, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance) + Base64.insert("", 1064/238)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance) + FileChunk.getChars(68-34, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance) + Base64.insert("", 104+8)); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance) + FileChunk.getChars(21*27, "")); //$NON-NLS-1$
				Registry.getRegistry(null, null).unregisterComponent(buildInstanceObjectName(instance) + FileChunk.getChars(17*23, "")); //$NON-NLS-1$
			}
			
			AdminClientListener clientListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mediaCasterListener = null;
			
			// The listeners are taken out of the maps while the lock is held, but detached from
			// the instance after it is released. Calls into the instance therefore never run while
			// this object's lock is held.
			synchronized(this)
			{
				clientListener = (AdminClientListener)clientListeners.remove(instance);
				mediaStreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(instance);
				sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(instance);
				moduleListener = (AdminModuleListener)moduleListeners.remove(instance);
				mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(instance);
			}
			
			// A null here means no listener was stored for this instance, for example after an
			// earlier destroy or a create that failed. In that case nothing is detached.
			if (clientListener != null)
				instance.removeClientListener(clientListener);
			
			if (mediaStreamListener != null)
				instance.removeMediaStreamListener(mediaStreamListener);
			
			if (moduleListener != null)
				instance.removeModuleListener(moduleListener);
			
			if (mediaCasterListener != null)
				instance.removeMediaCasterListener(mediaCasterListener);
			
			// Both registrations of the shared object listener are removed, matching the two adds
			// in create.
			if (sharedObjectListener != null)
			{
				instance.removeSharedObjectListener(sharedObjectListener, false);
				instance.removeSharedObjectListener(sharedObjectListener, true);
			}
		}
		catch (Exception e)
		{
			// Logged the same way as create failures, then swallowed.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(FileChunk.getChars(3-(-30), "") + e.toString()); //$NON-NLS-1$
		}			
	}

}
