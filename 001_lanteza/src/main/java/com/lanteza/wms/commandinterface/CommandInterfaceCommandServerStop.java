/*
 * Handles a request to shut down the whole server. invoke logs the request and sets response code
 * 200. It then starts a ServerStopper thread that closes the request's IoSession, pauses, and
 * calls Server.getInstance().stopServer(), so invoke returns before the shutdown begins.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand
{
	/**
	 * Runs the shutdown off the calling thread, which lets invoke finish setting the response
	 * first. The thread gets its session through the field below before start() is called.
	 */
	class ServerStopper extends Thread
	{
		IoSession session = null;

		public void run()
		{
			try
			{
				if (session != null)
					session.close();

				// Waits 500 ms after closing the session before stopping the server.
				Thread.currentThread().sleep(500);

				Server.getInstance().stopServer();
			}
			catch (Exception e)
			{
				// Failures during close, sleep or stopServer are logged as warnings and not
				// rethrown.
				WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(Base64.insert("",507/109) + e.toString());
			}

		}
	}

	public static final String COMMAND = "";

	public CommandInterfaceCommandServerStop()
	{
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(Base64.insert("",429/109));
		// The code 200 only means the stop thread was launched. It does not mean the server has
		// stopped.
		response.setResponseCode(200);
		ServerStopper serverStopper = new ServerStopper();
		serverStopper.session = request.getIoSession();
		serverStopper.start();
		return;
	}
}
