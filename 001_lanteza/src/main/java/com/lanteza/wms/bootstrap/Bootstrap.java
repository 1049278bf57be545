package com.lanteza.wms.bootstrap;

import com.lanteza.wms.server.Server;

import java.io.File;

// the program's start: takes the server home (first argument, else the system property, else the working directory) and runs the Server
public class Bootstrap
{
	public static final String PROPERTY_SERVERHOME = "com.lanteza.wms.ServerHome";
	public static final String PROPERTY_CONFIGURL = "com.lanteza.wms.ConfigURL";

	private static String serverHome = null;

	public static void setServerHome(String home)
	{
		// Stored absolute; a relative home resolves against the working directory at the time of
		// this call.
		serverHome = new File(home).getAbsolutePath();
	}

	public static String getServerHome(int which)
	{
		if (serverHome == null)
			setServerHome(System.getProperty(PROPERTY_SERVERHOME, System.getProperty("user.dir")));
		return serverHome;
	}

	public static String getConfigPath(String fileName)
	{
		return getServerHome(2) + File.separator + "conf" + File.separator + fileName;
	}

	public static String getConfigURL()
	{
		return System.getProperty(PROPERTY_CONFIGURL);
	}

	public static String getVHostsXMLURL()
	{
		String path = getConfigPath("VHosts.xml");
		// Null when the file is absent, rather than a path that would fail later.
		return new File(path).exists() ? path : null;
	}

	public static String getNativeLibPath()
	{
		return getServerHome(1) + File.separator + "lib-native";
	}

	public static void main(String[] args)
	{
		if (args.length > 0)
			setServerHome(args[0]);

		Server server = new Server();
		// waitForShutdown runs only after a successful start; a failed start is followed by
		// stopServer.
		if (server.startServer())
			server.waitForShutdown();
		else
			server.stopServer();
	}
}
