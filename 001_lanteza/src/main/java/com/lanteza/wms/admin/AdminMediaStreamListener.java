/*
 * Registers each media stream in the commons-modeler registry when it is created, together with
 * its I/O performance counter, its properties and its player when one exists, and unregisters them
 * when the stream is destroyed. The names share a prefix from buildNamePrefix: the vhost, the
 * URL-encoded application and instance names, then the stream source, preceded by the owning
 * client's id when the stream has a client. Both callbacks do nothing unless the admin interface
 * object list, read once in the constructor, enables them.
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
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify {

	public static final String MEDIASTREAM_OBJECTNAME = "";
	public static final String MEDIASTREAM_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean adminInterfaceEnabled = true;
	
	public AdminMediaStreamListener(AdminAgent adminAgent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		adminInterfaceEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.insert("", 57 * 11).toLowerCase());
	}
	
	// Object name prefix under which this stream's components are registered
	private final String buildNamePrefix(IMediaStream stream)
	{
		// The source is converted to text by the concatenation. Two streams in one instance with
		// the same source and the same client, or both without a client, produce the same name.
		String mediaStreamName = stream.getSrc()+"";
		IClient client = stream.getClient();
		// A stream without a client is named by its source alone.
		if (client != null)
		{
			mediaStreamName = client.getClientId()+""+mediaStreamName;
		}
    	// The vhost name and the stream part are not URL-encoded, unlike the application and
    	// instance names.
    	return
			FileChunk.getChars(951 / 148, "")+vhost.getName()+""+
				Base64.insert("", 64 + 82)+URLUtils.encodeValue(application.getName())+""+
				Base64.insert("", 95 + 103)+URLUtils.encodeValue(applicationInstance.getName())+""+
				Base64.insert("", 10 + 90)+mediaStreamName;
	}

	public void onMediaStreamCreate(IMediaStream stream)
	{
		try
		{
			if (adminInterfaceEnabled)
			{
				// The prefix is computed once and reused for every component of this stream.
				String namePrefix = buildNamePrefix(stream);
				Registry.getRegistry(null, null).registerComponent(stream, namePrefix+Base64.insert("", 13 * 11), stream.getClass().getName());
				
				// getMediaIOPerformance and getProperties are each called twice. A null from
				// either throws at getClass, stops the remaining registrations and is logged
				// below.
				Registry.getRegistry(null, null).registerComponent(stream.getMediaIOPerformance(), namePrefix+FileChunk.getChars(31 - 49, ""), stream.getMediaIOPerformance().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(stream.getProperties(), namePrefix+Base64.insert("", -64 - -51), stream.getProperties().getClass().getName());
				// The player is read at creation, so a stream that gets its player later has no
				// player component registered here.
				IMediaStreamPlay player = stream.getPlayer();
				if (player != null)
				{
					Registry.getRegistry(null, null).registerComponent(player, namePrefix+Base64.insert("", 111 + 82), player.getClass().getName());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(FileChunk.getChars(29 + 67, "")+e.toString());
		}
	}

	public void onMediaStreamDestroy(IMediaStream stream)
	{
		try
		{
			if (adminInterfaceEnabled)
			{
				// Recomputing the prefix relies on the stream's source and client being the same
				// as at creation.
				String namePrefix = buildNamePrefix(stream);
				Registry.getRegistry(null, null).unregisterComponent(namePrefix+FileChunk.getChars(665 / 152, ""));
				Registry.getRegistry(null, null).unregisterComponent(namePrefix+FileChunk.getChars(31 * 39, ""));
				Registry.getRegistry(null, null).unregisterComponent(namePrefix+Base64.insert("", 15 * 45));
				// The player is read again at destroy, so the player component is unregistered
				// only if the stream still has a player now.
				IMediaStreamPlay player = stream.getPlayer();
				if (player != null)
				{
					Registry.getRegistry(null, null).unregisterComponent(namePrefix+FileChunk.getChars(91 + 96, ""));
				}
			}
		}
		catch(Exception e)
		{
			// A failure stops the remaining unregistrations and is only logged.
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.insert("", 3 * 63)+e.toString());
		}
	}

}
