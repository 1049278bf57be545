package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts a real Server with a temporary home on loopback ports; the server home and the sinfo
 * entry are process-wide, so both are saved before and put back after each test.
 */
public class ServerTest
{
	private static final String VHOST = "vhostT";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Object savedLicence;
	private Server server;
	private String savedHome;

	@Before
	public void setUp()
	{
		// Saved so tearDown can restore it for later tests that share the same static home.
		savedHome = Bootstrap.getServerHome(2);
		savedLicence = MediaStreamBase.sinfo.put("", Boolean.TRUE); // the licensed state: test-only
	}

	@After
	public void tearDown()
	{
		// Stops the server even when an assertion failed before the test's own stop; a second stop
		// does nothing, as the test asserts.
		if (server != null)
			server.stopServer();
		Bootstrap.setServerHome(savedHome);
		// Puts back exactly the entry present before the test, removing it when there was none.
		if (savedLicence == null)
			MediaStreamBase.sinfo.remove("");
		else
			MediaStreamBase.sinfo.put("", savedLicence);
	}

	// behind the licence the server starts; a vhost whose settings give it a host port is started by the server and
	// accepts TCP on it, the command interface accepts on its own port; stopServer tells its listeners that the
	// shutdown starts while the vhost still runs and that it completed once it is gone, and frees both ports
	@Test
	public void licensedServerStartsVHostThatAcceptsAndStopFreesThePorts() throws Exception
	{
		// These ports were only free when probed; another process may take one before the server
		// binds it.
		int port = freePort();
		int commandPort = freePort();
		File home = tmp.newFolder("home");
		// Both config files exist with empty roots, so the only vhost is the one put into the map
		// below.
		write(new File(home, "conf/Server.xml"), "<Root></Root>");
		write(new File(home, "conf/VHosts.xml"), "<Root></Root>");
		File vhostHome = new File(home, VHOST);
		vhostHome.mkdirs();
		// the vhost's host port, as its settings would give it (their reader's names are hidden strings)
		final HostPort vhostHostPort = new HostPort();
		vhostHostPort.setIpAddress("127.0.0.1");
		vhostHostPort.setPort(port);
		// The listener must be registered before the vhost initialises, because the host port is
		// added in onVHostInit.
		VHostSingleton.addVHostListener(new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost) {}
			public void onVHostInit(IVHost vhost)
			{
				// The singleton listener sees every vhost, so only this test's vhost gets the
				// port.
				if (vhost.getName().equals(VHOST))
					vhost.getHostPortsList().add(vhostHostPort);
			}
			public void onVHostShutdownStart(IVHost vhost) {}
			public void onVHostShutdownComplete(IVHost vhost) {}
			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {}
		});
		Bootstrap.setServerHome(home.getPath());

		server = new Server();
		// Collects callbacks in arrival order; the full sequence is compared after the double
		// stop.
		final List<String> events = new ArrayList<String>();
		final HostPort commandHostPort = new HostPort();
		commandHostPort.setIpAddress("127.0.0.1");
		commandHostPort.setPort(commandPort);
		server.addServerListener(new IServerNotify2()
		{
			public void onServerCreate(IServer s)
			{
				events.add("create");
			}

			// the command interface's host port, which Server.xml's reader cannot give (its XPath is a hidden string)
			public void onServerConfigLoaded(IServer s)
			{
				events.add("configLoaded");
				((Server)s).setCommandInterfaceHostPort(commandHostPort);
			}

			public void onServerInit(IServer s)
			{
				events.add("init");
			}

			public void onServerShutdownStart(IServer s)
			{
				// Records whether the vhost still exists: true at shutdown start, false at
				// completion.
				events.add("shutdownStart vhost=" + VHostSingleton.getVHostNames().contains(VHOST));
			}

			public void onServerShutdownComplete(IServer s)
			{
				events.add("shutdownComplete vhost=" + VHostSingleton.getVHostNames().contains(VHOST));
			}
		});
		assertTrue(server.startServer());

		// the item that the VHosts.xml reader would build (its element names are hidden strings)
		VHostItem item = new VHostItem();
		item.setName(VHOST);
		item.setConfigDir(vhostHome.getPath());
		// startVHost looks the item up by name, so it must be in the map first.
		server.getVHostList().getVHostMap().put(VHOST, item);
		assertTrue(server.startVHost(VHOST));
		assertTrue(server.isVHostRunning(VHOST));
		assertFalse("a running vhost is not started twice", server.startVHost(VHOST));

		assertTrue("vhost host port accepts", accepts(port));
		assertTrue("command interface accepts", accepts(commandPort));

		server.stopServer();
		// The event list must still hold five entries, so this stop may fire no listener again.
		server.stopServer(); // a second stop does nothing
		assertEquals("[create, configLoaded, init, shutdownStart vhost=true, shutdownComplete vhost=false]", events.toString());
		assertFalse(server.isVHostRunning(VHOST));
		// Polls because a closed listening socket may not be bindable at once.
		assertTrue("vhost port freed", freedSoon(port));
		assertTrue("command interface port freed", freedSoon(commandPort));
	}

	static int freePort() throws Exception
	{
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	static boolean accepts(int port)
	{
		Socket socket = new Socket();
		try
		{
			// The 2000 ms timeout makes a port that never answers count as not accepting instead
			// of hanging.
			socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	static boolean freedSoon(int port) throws Exception
	{
		// 40 tries 50 ms apart give a port about 2 seconds to be freed.
		for (int i = 0; i < 40; i++)
		{
			try
			{
				ServerSocket socket = new ServerSocket();
				socket.bind(new InetSocketAddress("127.0.0.1", port));
				socket.close();
				return true;
			}
			catch (Exception e)
			{
				Thread.sleep(50);
			}
		}
		return false;
	}

	static void write(File file, String text) throws Exception
	{
		file.getParentFile().mkdirs();
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}
}
