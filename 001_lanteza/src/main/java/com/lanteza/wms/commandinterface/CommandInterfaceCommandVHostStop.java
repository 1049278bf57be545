/*
 * Stops a single vhost named by a query parameter. A missing name gives 400 with an early return.
 * Otherwise stopVHost is called only when isVHostRunning reports the vhost as running, and the
 * final code is 200. Any exception gives 500.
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

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public CommandInterfaceCommandVHostStop()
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
			// The parameter key comes from Base64.insert here, while the start command gets its
			// key from FileChunk.getChars.
			String vhostName = request.getQueryParam(Base64.insert("",47*13));
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.getChars(71-25,""));
				// Returns at once, so no running check or stop happens without a name.
				response.setResponseCode(400);
				return;
			}

			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.insert("",9*29) + vhostName);

			// A vhost that is not running, including an unknown name, skips the stop entirely and
			// still falls through to 200.
			if (server.isVHostRunning(vhostName))
			{
				VHostItem vhost = server.getVHostList().getVHostMap().get(vhostName);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.insert("",59*13) + vhostName);
					response.setResponseCode(404);
				}

				server.stopVHost(vhostName);
			}

			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Exceptions from isVHostRunning, the map lookup or stopVHost are logged as warnings,
			// and the response code becomes 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.getChars(-16+28,"") + e.toString());
			response.setResponseCode(500);
		}
	}
}
