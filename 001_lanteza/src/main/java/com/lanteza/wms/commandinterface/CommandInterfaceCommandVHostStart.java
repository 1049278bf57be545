/*
 * Starts a single vhost named by a query parameter. The request gets 400 if the name is missing
 * and 404 if the name is unknown after a configuration reload. It gets 200 when the vhost was
 * started or was already running, and 500 on any exception.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public CommandInterfaceCommandVHostStart()
	{
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
			// Reads the vhost name from a query parameter whose key comes from FileChunk.getChars.
			String vhostName = request.getQueryParam(FileChunk.getChars(13*11,""));
			// A missing parameter gives 400, and nothing is started.
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.getChars(161,""));
				response.setResponseCode(400);
			}
			else
			{				
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(FileChunk.getChars(-6-7,"") + vhostName);
				
				// An already running vhost is left alone and still answered with 200, so repeating
				// the request is harmless.
				if (!server.isVHostRunning(vhostName))
				{
					// The vhost configuration is reloaded before the name is looked up in the
					// vhost map, so the lookup uses the reloaded map.
					server.reloadVHostConfig();

					VHostItem vhost = server.getVHostList().getVHostMap().get(vhostName);
					if (vhost == null)
					{
						WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.insert("",73+102) + vhostName);
						// Returns right away, so startVHost is never called for a name missing
						// from the map.
						response.setResponseCode(404);
						return;
					}

					server.startVHost(vhostName);					
				}						
				
				response.setResponseCode(200);
			}
		}
		catch (Exception e)
		{
			// Any exception from the lookup, reload or start is logged as a warning, and the
			// response code becomes 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.getChars(25*33,"") + e.toString());
			response.setResponseCode(500);
		}
	}
}
