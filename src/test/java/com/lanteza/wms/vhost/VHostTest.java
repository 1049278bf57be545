package com.lanteza.wms.vhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.VHostUtils;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VHostTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// VHost.xml's host ports: "*" binds every address, an IpAddress binds that one, a HostPort without Port is left out
	@Test
	public void hostPortsOfVHostXml() throws Exception
	{
		File xml = write(new File(tmp.getRoot(), "VHost.xml"), "<Root><VHost><HostPortList>"
			+ "<HostPort><IpAddress>*</IpAddress><Port>1935</Port><ProcessorCount>4</ProcessorCount></HostPort>"
			+ "<HostPort><IpAddress>127.0.0.1</IpAddress></HostPort>"
			+ "<HostPort><IpAddress>127.0.0.1</IpAddress><Port> 8086 </Port></HostPort>"
			+ "</HostPortList></VHost></Root>");
		VHost vhost = new VHost("v");
		VHostUtils.loadConfigFile(vhost, xml.getPath());

		List<HostPort> hostPorts = vhost.getHostPortsList().getHostPorts();
		assertEquals(2, hostPorts.size());
		assertEquals(1935, hostPorts.get(0).getPort());
		assertNull(hostPorts.get(0).getAddress());
		assertEquals(4, hostPorts.get(0).getProcessorCount());
		assertEquals(8086, hostPorts.get(1).getPort());
		assertEquals(InetAddress.getByName("127.0.0.1"), hostPorts.get(1).getAddress());
	}

	// a vhost home without its own conf/VHost.xml takes the server home's; its own one wins over the server's
	@Test
	public void vhostConfigFallsBackToServerConf() throws Exception
	{
		String savedHome = Bootstrap.getServerHome(2);
		File serverHome = tmp.newFolder("server");
		write(new File(serverHome, "conf/VHost.xml"), "<Root><HostPort><Port>7001</Port></HostPort></Root>");
		Bootstrap.setServerHome(serverHome.getPath());
		if (Server.getInstance() == null)
			new Server(); // a vhost runs inside the server

		try
		{
			assertEquals(7001, initAndReadPort(tmp.newFolder("bare")));

			File own = tmp.newFolder("own");
			write(new File(own, "conf/VHost.xml"), "<Root><HostPort><Port>7002</Port></HostPort></Root>");
			assertEquals(7002, initAndReadPort(own));
		}
		finally
		{
			Bootstrap.setServerHome(savedHome);
		}
	}

	private static int initAndReadPort(File vhostHome)
	{
		VHost vhost = new VHost("fallback");
		try
		{
			vhost.init(vhostHome.getPath());
			List<HostPort> hostPorts = vhost.getHostPortsList().getHostPorts();
			assertEquals(1, hostPorts.size());
			return hostPorts.get(0).getPort();
		}
		finally
		{
			vhost.shutdown();
		}
	}

	private static File write(File file, String text) throws Exception
	{
		file.getParentFile().mkdirs();
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
		return file;
	}

	// a host port hands a request path to the adapter the vhost made from its HTTPStreamerList for one of the host port's streamer ids
	@Test
	public void hostPortHandsPathsToAdaptersMadeFromTheStreamerList() throws Exception
	{
		new Server();
		File xml = write(new File(tmp.getRoot(), "VHost.xml"), "<Root><HostPort><Port>1935</Port><HTTPStreamerAdapterIDs>cupertinostreaming, smoothstreaming</HTTPStreamerAdapterIDs></HostPort></Root>");
		VHost vhost = new VHost("streamers");
		VHostUtils.loadConfigFile(vhost, xml.getPath());
		HostPort hostPort = vhost.getHostPortsList().getHostPorts().remove(0);

		HTTPStreamerItem item = new HTTPStreamerItem("cupertinostreaming", HTTPStreamerAdapterCupertinoStreamer.class.getName());
		item.setRequestFilter("*");
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(item.getName(), item);
		vhost.startHostPorts();

		IHTTPStreamerAdapter adapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, "live/stream/playlist.m3u8");
		assertTrue(adapter instanceof HTTPStreamerAdapterCupertinoStreamer);
		assertSame(adapter, vhost.getHTTPStreamerAdapter("cupertinostreaming"));
		assertNull(vhost.getHTTPStreamerAdapter("smoothstreaming"));
	}
}
