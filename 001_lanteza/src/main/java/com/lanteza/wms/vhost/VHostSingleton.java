/*
 * Process-wide registry of virtual hosts by name, plus the listeners told about their lifecycle.
 * getInstance can create a vhost, which is registered and then reported to the server and
 * listeners; init then sets it up, and shutdown stops it and drops it from the registry. Each
 * notify method copies the listener list under its lock and calls the listeners outside it, so a
 * listener may add or remove listeners during a callback.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	private static Map vhostsByName = new HashMap();
	private static List listeners = new ArrayList();
	private static IServer server = null;

	public static IVHost getInstance(String vhostName)
	{
		return getInstance(vhostName,false);
	}
	
	public static IVHost getInstance(String vhostName, boolean shouldCreate)
	{
		VHost vhost = null;

		// Creation happens only when asked and the name is absent; the new vhost goes into the map
		// before the server and listeners hear of it, so they can look it up by name. The result
		// comes from the map, so an unknown name without shouldCreate yields null.
		if(vhostsByName.get(vhostName) == null && shouldCreate)
		{
			vhost = new VHost(vhostName);
			vhostsByName.put(vhostName,vhost);
			if(server != null)
				((Server) server).onNewVHost(vhost);
			notifyVHostCreate(vhost);
		}

		return (IVHost) vhostsByName.get(vhostName);
	}

	public static void init(String vhostName, String vhostPath)
	{
		IVHost vhost = (IVHost) vhostsByName.get(vhostName);
		// Unknown names are ignored; for a known one, logging is set up after vhost.init, and the
		// start is logged before listeners are told.
		if(vhost != null)
		{
			vhost.init(vhostPath);

			WMSLoggerFactory.initContextLogging(vhost);
			WMSLoggerFactory.getLoggerObj(vhost).info(null,null,FileChunk.getChars(579/150,"uljus"),"vhost-start",200,vhostName);
			notifyVHostInit(vhost);
		}
	}

	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}

	public static void shutdown(String vhostName)
	{
		IVHost vhost = (IVHost) vhostsByName.get(vhostName);
		if(vhost != null)
			WMSLoggerFactory.getLoggerObj(vhost).info(null,null,FileChunk.getChars(3 - -1,"rmit|"),"vhost-stop",200,vhostName);
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null,null,FileChunk.getChars(28 - -46,""),"vhost-stop",200,vhostName);

		// Listeners hear of both shutdown phases even for an unknown name, and then receive null.
		notifyVHostShutdownStart(vhost);

		if(vhost != null)
			vhost.shutdown();

		// Removed only after shutdown returns, so lookups during shutdown still find the vhost.
		vhostsByName.remove(vhostName);
		
		notifyVHostShutdownComplete(vhost);
	}

	public static List getVHostNames()
	{
		return new ArrayList(vhostsByName.keySet());
	}

	public static void remove(String vhostName)
	{
		// Drops the name without shutting the vhost down or telling listeners.
		vhostsByName.remove(vhostName);
	}

	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized(listeners)
		{
			// List.remove drops one matching entry, so a listener added twice needs two calls.
			listeners.remove(listener);
		}
	}
	
	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		ArrayList listenersLocal = null;
		synchronized(listeners)
		{
			listenersLocal = new ArrayList(listeners);
		}

		for(IVHostNotify listener : (ArrayList<IVHostNotify>)listenersLocal)
		{
			listener.onVHostClientConnect(vhost,client,function,params);
		}
	}

	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList listenersLocal = null;
		synchronized(listeners)
		{
			listenersLocal = new ArrayList(listeners);
		}

		for(IVHostNotify listener : (ArrayList<IVHostNotify>)listenersLocal)
		{
			listener.onVHostCreate(vhost);
		}
	}
	
	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList listenersLocal = null;
		synchronized(listeners)
		{
			listenersLocal = new ArrayList(listeners);
		}

		for(IVHostNotify listener : (ArrayList<IVHostNotify>)listenersLocal)
		{
			listener.onVHostInit(vhost);
		}
	}
	
	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList listenersLocal = null;
		synchronized(listeners)
		{
			listenersLocal = new ArrayList(listeners);
		}

		for(IVHostNotify listener : (ArrayList<IVHostNotify>)listenersLocal)
		{
			listener.onVHostShutdownStart(vhost);
		}
	}
	
	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList listenersLocal = null;
		synchronized(listeners)
		{
			listenersLocal = new ArrayList(listeners);
		}

		for(IVHostNotify listener : (ArrayList<IVHostNotify>)listenersLocal)
		{
			listener.onVHostShutdownComplete(vhost);
		}
	}
}
