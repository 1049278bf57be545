/*
 * Tracks virtual host lifecycle for the admin interface by registering each host and its internal
 * parts in the Commons Modeler registry and attaching per-host child listeners. The parts are the
 * watchdog thread, IO scheduler, thread pools, IO and connection counters, properties and
 * stream-type definitions. Create attaches the idle-worker listener, and init does the
 * registrations and attaches the application and acceptor listeners. Shutdown complete unregisters
 * the names and detaches all three listeners. The three maps are shared by these callbacks and are
 * only touched while synchronized on this listener.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME = "";
	public static final String VHOST_FILTERNAME = "";

	private AdminAgent				agent						= null;
	/**
	 * Each map keeps one listener per host; put replaces any earlier entry for the same host, so
	 * only the latest one is found and detached at shutdown.
	 */
	private Map<IVHost, AdminApplicationListener> applicationListeners	= new HashMap<IVHost, AdminApplicationListener>();
	private Map<IVHost, AdminAcceptorListener> acceptorListeners = new HashMap<IVHost, AdminAcceptorListener>();
	private Map<IVHost, AdminVHostIdleWorkerListener> idleWorkerListeners = new HashMap<IVHost, AdminVHostIdleWorkerListener>();
	private boolean enabled = true;
	
	public AdminVHostListener(AdminAgent agent)
	{
		super();
		this.agent = agent;
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert("", 38).toLowerCase());
	}
	
	private final String buildVHostName(IVHost vhost)
	{
		// Every component name of a host starts with this prefix, and init, shutdown and both
		// stream-type loops all build names from it.
		return Base64.insert("", -54)+vhost.getName();
	}	
	
	public void onVHostCreate(IVHost vhost)
	{
		try
		{
			synchronized (this)
			{
				// Attached at create, before init runs, and regardless of enabled; the idle-worker
				// listener checks its own admin category in its constructor.
				AdminVHostIdleWorkerListener idleWorkerListener = new AdminVHostIdleWorkerListener(agent, vhost);
				idleWorkerListeners.put(vhost, idleWorkerListener);
				vhost.addIdleWorkerListener(idleWorkerListener);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.getChars(118, "")+e.toString());
		}
	}		
	
	public void onVHostInit(IVHost vhost)
	{
		try
		{
			if (enabled)
			{
				String prefix = buildVHostName(vhost);
				// The casts to VHost below mean a host of another class throws ClassCastException
				// here; the catch logs it, skipping every remaining registration and the listener
				// attachments further down.
				Registry.getRegistry(null, null).registerComponent(vhost, buildVHostName(vhost)+FileChunk.getChars(2679, ""), vhost.getClass().getName());
				
				Registry.getRegistry(null, null).registerComponent(((VHost)vhost).getWatchDogThread(), prefix+Base64.insert("", 92), ((VHost)vhost).getWatchDogThread().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), prefix+Base64.insert("", 46), vhost.getIOScheduler().getClass().getName());
				
				Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), prefix+Base64.insert("", 51), vhost.getHandlerThreadPool().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), prefix+Base64.insert("", 35), vhost.getTransportThreadPool().getClass().getName());
				
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), prefix+Base64.insert("", 159), vhost.getIoPerformanceCounter().getClass().getName());
	
				// Indexed IO counters 0 to 4 are registered separately from the one returned by
				// the no-argument call, each under its own suffix; the connection counters below
				// follow the same pattern.
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0), prefix+Base64.insert("", 285), vhost.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1), prefix+Base64.insert("", 1007), vhost.getIoPerformanceCounter(1).getClass().getName());
				
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2), prefix+Base64.insert("", 92), vhost.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4), prefix+FileChunk.getChars(4, ""), vhost.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3), prefix+Base64.insert("", 5), vhost.getIoPerformanceCounter(3).getClass().getName());
					
				Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), prefix+Base64.insert("", 3), vhost.getProperties().getClass().getName());
				
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), prefix+Base64.insert("", 3), vhost.getConnectionCounter().getClass().getName());	
				
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0), prefix+Base64.insert("", 441), vhost.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1), prefix+FileChunk.getChars(6, ""), vhost.getConnectionCounter(1).getClass().getName());
				
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2), prefix+Base64.insert("", 5), vhost.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4), prefix+FileChunk.getChars(5, ""), vhost.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3), prefix+Base64.insert("", -17), vhost.getConnectionCounter(3).getClass().getName());
									
				// When there are no stream types, only the fixed components above are registered;
				// otherwise each named type gets two entries, one for its definition and one for
				// its properties, with the type name placed between a segment and a suffix.
				StreamList streamTypes = vhost.getStreamTypes();
				if (streamTypes != null)
				{
					List<String> names = streamTypes.getStreamTypeNames();
					for(String name : names)
					{
						StreamItem streamItem = streamTypes.getStreamDef(name);
						Registry.getRegistry(null, null).registerComponent(streamItem, prefix+FileChunk.getChars(3, "")+name+FileChunk.getChars(2679, ""), streamItem.getClass().getName());
						Registry.getRegistry(null, null).registerComponent(streamItem.getProperties(), prefix+Base64.insert("", 143)+name+FileChunk.getChars(131, ""), streamItem.getProperties().getClass().getName());
					}
				}		
			}
			
			// Runs whether or not enabled is set; if any registration above throws, this block is
			// skipped and the host gets no application or acceptor listener.
			synchronized (this)
			{
				AdminApplicationListener applicationListener = new AdminApplicationListener(agent, vhost);
				applicationListeners.put(vhost, applicationListener);
				vhost.addApplicationListener(applicationListener);

				AdminAcceptorListener acceptorListener = new AdminAcceptorListener(agent, vhost);
				acceptorListeners.put(vhost, acceptorListener);
				vhost.addAcceptorListener(acceptorListener);
			}			
		}
		catch (Exception e)
		{
			// Errors are logged and not propagated to the notifying code.
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.insert("", 4)+e.toString());
		}
	}
	
	public void onVHostShutdownStart(IVHost vhost)
	{}
	
	public void onVHostShutdownComplete(IVHost vhost)
	{
		try
		{
			if (enabled)
			{
				String prefix = buildVHostName(vhost);
				// Names are removed one by one; if one call throws, the catch below skips the
				// rest, including detaching the child listeners.
				Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.insert("", -60));
				
				Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.insert("", 4));
				Registry.getRegistry(null, null).unregisterComponent(prefix+FileChunk.getChars(5, ""));
				
				Registry.getRegistry(null, null).unregisterComponent(prefix+FileChunk.getChars(351, ""));
				Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.insert("", 6));
		
				Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.insert("", 5));
				
				Registry.getRegistry(null, null).unregisterComponent(prefix+FileChunk.getChars(22, ""));
				Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.insert("", 165));
				Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.insert("", 275));
				Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.insert("", 21));
				Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.insert("", 819));
				Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.insert("", 1591));
				Registry.getRegistry(null, null).unregisterComponent(prefix+FileChunk.getChars(-72, ""));
				Registry.getRegistry(null, null).unregisterComponent(prefix+FileChunk.getChars(5, ""));
				Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.insert("", 4));
				Registry.getRegistry(null, null).unregisterComponent(prefix+FileChunk.getChars(2419, ""));

				Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.insert("", 86));
				Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.insert("", 169));
				
				// Stream types are read again at shutdown, so only the types present now are
				// unregistered; a type added or dropped since init changes which names are
				// removed.
				StreamList streamTypes = vhost.getStreamTypes();
				if (streamTypes != null)
				{
					List<String> names = streamTypes.getStreamTypeNames();
					for(String name : names)
					{
						Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.insert("", 125)+name+FileChunk.getChars(5, ""));
						Registry.getRegistry(null, null).unregisterComponent(prefix+Base64.insert("", 77)+name+FileChunk.getChars(39, ""));
					}
				}
			}
			
			AdminApplicationListener applicationListener = null;
			AdminAcceptorListener acceptorListener = null;
			AdminVHostIdleWorkerListener idleWorkerListener = null;
			// Entries are removed under the lock, but the host's remove methods run after it is
			// released, so they are never called while this listener's lock is held.
			synchronized (this)
			{
				applicationListener = applicationListeners.remove(vhost);
				acceptorListener = acceptorListeners.remove(vhost);
				idleWorkerListener = idleWorkerListeners.remove(vhost);
			}
			
			// A null means nothing was stored for this host, for example when init failed before
			// attaching, so there is nothing to detach.
			if (applicationListener != null)
				vhost.removeApplicationListener(applicationListener);
			if (acceptorListener != null)
				vhost.removeAcceptorListener(acceptorListener);			
			if (idleWorkerListener != null)
				vhost.removeIdleWorkerListener(idleWorkerListener);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.insert("", 135)+e.toString());
		}
	}

	/**
	 * Client connections are not tracked.
	 */
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {}

}
