/*
 * Registers the server's command objects with a CommandInterfaceCommandHandler, pairing each with
 * a key string obtained from Base64.insert or FileChunk.getChars. There are seven: one server
 * stop, plus start, status and stop for both vhosts and applications.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory
{

	public CommandInterfaceCommandFactory()
	{
	}

	/**
	 * Called with the handler that will dispatch requests. Each addCommand call registers one
	 * command instance under its key.
	 */
	public static void loadCommands(CommandInterfaceCommandHandler cmdHandler)
	{
		// The whole registration sequence shares one try block. An exception from any call skips
		// every registration after it, and the exception's text is appended to an error log
		// message.
		try
		{
			cmdHandler.addCommand(Base64.insert("",-12 - -14), new CommandInterfaceCommandServerStop());

			cmdHandler.addCommand(FileChunk.getChars(401/122,""), new CommandInterfaceCommandVHostStart());
			cmdHandler.addCommand(FileChunk.getChars(14+23,""), new CommandInterfaceCommandVHostStatus());
			cmdHandler.addCommand(FileChunk.getChars(35+58,""), new CommandInterfaceCommandVHostStop());

			cmdHandler.addCommand(FileChunk.getChars(112-33,""), new CommandInterfaceCommandApplicationStart());
			cmdHandler.addCommand(FileChunk.getChars(-22-56,""), new CommandInterfaceCommandApplicationStatus());
			cmdHandler.addCommand(FileChunk.getChars(59*45,""), new CommandInterfaceCommandApplicationStop());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(Base64.insert("",793/126) + e.toString());
		}
	}

}
