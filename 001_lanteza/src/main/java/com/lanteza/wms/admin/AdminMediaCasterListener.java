/*
 * Mirrors each media caster in the commons-modeler registry. Creation registers the caster and its
 * stream item, setting a source stream swaps the registered stream, and destruction removes them
 * all. casterStreams remembers which caster currently has a stream registered, so that destroy and
 * later source changes know whether there is a stream component to unregister. Names come from
 * buildNamePrefix, which joins the vhost, the URL-encoded application and instance names and the
 * caster id, plus a suffix for each component. Every callback is skipped unless the admin
 * interface object list read in the constructor enables it, and player callbacks are ignored.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify {

	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean adminInterfaceEnabled = true;
	/**
	 * Maps each IMediaCaster to the IMediaStream registered as its source. An entry exists only
	 * after onSetSourceStream receives a non-null stream and registers it. The entry is removed on
	 * destroy or when the stream is replaced, and lookups use the caster's equals and hashCode.
	 */
	private Map casterStreams = new HashMap();
	
	public AdminMediaCasterListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		// The flag is read once here, so later changes to the list do not affect this listener.
		adminInterfaceEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.getChars(71 - 25, "").toLowerCase());
	}
	
	// Object name prefix under which this media caster's components are registered
	private final String buildNamePrefix(IMediaCaster mediaCaster)
	{
    	// The caster id is URL-encoded like the application and instance names, while the vhost
    	// name goes in as is.
    	return
			Base64.insert("", 1287 / 250)+vhost.getName()+""+
			Base64.insert("", 45 * 13)+URLUtils.encodeValue(application.getName())+""+
			Base64.insert("", 27 * 45)+URLUtils.encodeValue(applicationInstance.getName())+""+
			FileChunk.getChars(-27 - 2, "")+URLUtils.encodeValue(mediaCaster.getMediaCasterId());
	}
	
	public void onMediaCasterCreate(IMediaCaster mediaCaster)
	{
		try
		{
			if (adminInterfaceEnabled)
			{
				// The caster and its stream item are registered under separate suffixes on the
				// same prefix.
				String name = buildNamePrefix(mediaCaster)+FileChunk.getChars(-5 + 50, "");
				Registry.getRegistry(null, null).registerComponent(mediaCaster, name, mediaCaster.getClass().getName());
				
				name = buildNamePrefix(mediaCaster)+FileChunk.getChars(35 * 31, "");
				// getMediaCasterStreamItem is called twice, once for the object and once for its
				// class name. If it returns null, getClass throws and the catch below logs it, and
				// the caster stays registered without its stream item.
				Registry.getRegistry(null, null).registerComponent(mediaCaster.getMediaCasterStreamItem(), name, mediaCaster.getMediaCasterStreamItem().getClass().getName());
			}
		}
		catch(Exception e)
		{
			// Failures are only logged, and caster creation goes ahead regardless.
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.insert("", 32 - -18)+e.toString());
		}
	}

	public void onMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		try
		{
			if (adminInterfaceEnabled)
			{
				String name = buildNamePrefix(mediaCaster)+Base64.insert("", 41 * 17);
				Registry.getRegistry(null, null).unregisterComponent(name);
				
				name = buildNamePrefix(mediaCaster)+Base64.insert("", 7 * 29);
				Registry.getRegistry(null, null).unregisterComponent(name);

				// Removing the entry here keeps destroyed casters from lingering in the map.
				IMediaStream mediaStream = (IMediaStream) casterStreams.remove(mediaCaster);
				// Only a caster that had a source stream registered has this third component to
				// remove.
				if (mediaStream != null)
				{
					name = buildNamePrefix(mediaCaster)+FileChunk.getChars(109 + 104, "");
					Registry.getRegistry(null, null).unregisterComponent(name);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.getChars(68 + 58, "")+e.toString());
		}
	}

	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{}

	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream mediaStream)
	{
		try
		{
			if (adminInterfaceEnabled)
			{
				// Any stream already registered for this caster is removed first, so each caster
				// has at most one stream component at a time.
				IMediaStream casterMediaStream = (IMediaStream) casterStreams.remove(mediaCaster);
				if (casterMediaStream != null)
				{
					String name = buildNamePrefix(mediaCaster)+Base64.insert("", 63 * 37);
					Registry.getRegistry(null, null).unregisterComponent(name);
				}
				
				// A null stream only clears the previous registration and records nothing new.
				if (mediaStream != null)
				{
					String name = buildNamePrefix(mediaCaster)+FileChunk.getChars(-60 - 58, "");
					Registry.getRegistry(null, null).registerComponent(mediaStream, name, mediaStream.getClass().getName());

					// The stream is recorded only after its registration succeeds, so a failed
					// registration leaves no entry and destroy will not try to unregister it.
					casterStreams.put(mediaCaster, mediaStream);
				}
			}
		}
		catch(Exception e)
		{
			// A failure here is only logged. A failure after the old stream is removed leaves the
			// caster with no stream component.
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.getChars(33 * 9, "")+e.toString());
		}
	}

	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{}

}
