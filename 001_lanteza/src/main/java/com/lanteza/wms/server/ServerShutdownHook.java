/*
 * A thread that, when run, logs a message and stops the IServer it was built with.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ServerShutdownHook extends Thread {
	
	IServer server = null;
	
	public ServerShutdownHook(IServer server)
	{
		super();
		this.server = server;
	}
	
	public void run() 
	{
		WMSLoggerFactory.getLogger(ServerShutdownHook.class).info(FileChunk.getChars(31*63,"")); 
		// The cast throws ClassCastException if the server is not a Server, and the stop is then
		// skipped.
		Server.class.cast(server).stopServer();
	}

}
