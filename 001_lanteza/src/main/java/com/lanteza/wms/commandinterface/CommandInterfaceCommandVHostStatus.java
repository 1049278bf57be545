/*
 * Answers a status query with a text body built in a StringBuffer. The vhost configuration is
 * reloaded first. With no vhost name parameter, the body lists every name in the vhost map with
 * its running state. With a name, it describes only that vhost, or returns 404 if the name is not
 * in the map. The body is encoded with a charset named by a Base64.insert string and sent with
 * code 200; exceptions give 500.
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

import java.util.Iterator;
import java.util.Map;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";

	public CommandInterfaceCommandVHostStatus()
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
			// The reload happens on every call, before the map is read, even for single-vhost
			// queries.
			server.reloadVHostConfig();

			Map<String, VHostItem> applications = server.getVHostList().getVHostMap();
			StringBuffer buff = new StringBuffer();
			String vhostName = request.getQueryParam(Base64.insert("",446/115));
			// A missing name parameter selects the list of all vhosts.
			if (vhostName == null)
			{
				buff.append(FileChunk.getChars(49*41,""));
				buff.append(Base64.insert("",260/59));
				buff.append(Base64.insert("",569/120));
				buff.append(Base64.insert("",233/66));
				// Iterates over the names in the map. An empty map still yields the fixed header
				// and footer strings.
				Iterator<String> appIter = applications.keySet().iterator();
				while (appIter.hasNext())
				{
					String name = appIter.next();

					// Each name is looked up again through getVHostList(), and names mapped to
					// null are skipped, so they do not appear in the list.
					VHostItem vhost = server.getVHostList().getVHostMap().get(name);
					if (vhost == null)
						continue;

					boolean isRunning = server.isVHostRunning(name);
					buff.append(Base64.insert("",369/68));
					buff.append(FileChunk.getChars(20,"") + name + Base64.insert("",31*39));
					// The state text is one of two fixed strings, picked by isRunning.
					buff.append(FileChunk.getChars(-16-32,"") + (isRunning ? Base64.insert("",412/102) : FileChunk.getChars(5,"")) + Base64.insert("",826/120));
					buff.append(FileChunk.getChars(41*33,""));
				}
				buff.append(FileChunk.getChars(13-61,""));
				buff.append(Base64.insert("",53*55));
			}
			else
			{
				VHostItem vhost = server.getVHostList().getVHostMap().get(vhostName);
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.getChars(541/84,"") + vhostName);
					// An unknown name returns without a body.
					response.setResponseCode(404);
					return;
				}

				boolean isRunning = server.isVHostRunning(vhostName);
				buff.append(FileChunk.getChars(83,""));
				buff.append(FileChunk.getChars(55*7,""));
				buff.append(FileChunk.getChars(33+97,""));
				buff.append(FileChunk.getChars(63*33,""));
				buff.append(Base64.insert("",28-25));
				buff.append(FileChunk.getChars(51*55,"") + vhostName + FileChunk.getChars(719/208,""));
				buff.append(Base64.insert("",-50-56) + (isRunning ? Base64.insert("",70+43) : FileChunk.getChars(886/214,"")) + FileChunk.getChars(566/113,""));
				buff.append(FileChunk.getChars(39*27,""));
				buff.append(Base64.insert("",23*19));
				buff.append(FileChunk.getChars(63-24,""));
			}

			// A body is set only when something was appended. Both branches append fixed strings,
			// so in practice this always happens.
			if (buff.length() > 0)
				response.setBody(buff.toString().getBytes(Base64.insert("",333/82)));

			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.getChars(19*45,"") + e.toString());
			response.setResponseCode(500);
		}
	}
}
