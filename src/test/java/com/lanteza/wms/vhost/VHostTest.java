package com.lanteza.wms.vhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.util.HTTPStreamerUtils;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VHostTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// a host port hands a request path to the adapter the vhost made from its HTTPStreamerList for one of the host port's streamer ids
	@Test
	public void hostPortHandsPathsToAdaptersMadeFromTheStreamerList() throws Exception
	{
		new Server();
		VHost vhost = new VHost("streamers");
		HostPort hostPort = new HostPort();
		hostPort.setPort(1935);
		hostPort.addHTTPStreamerAdapterID("cupertinostreaming");
		hostPort.addHTTPStreamerAdapterID("smoothstreaming");

		HTTPStreamerItem item = new HTTPStreamerItem("cupertinostreaming", HTTPStreamerAdapterCupertinoStreamer.class.getName());
		item.setRequestFilter("*");
		vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(item.getName(), item);
		vhost.startHostPorts();

		IHTTPStreamerAdapter adapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, "live/stream/playlist.m3u8");
		assertTrue(adapter instanceof HTTPStreamerAdapterCupertinoStreamer);
		assertSame(adapter, vhost.getHTTPStreamerAdapter("cupertinostreaming"));
		assertNull(vhost.getHTTPStreamerAdapter("smoothstreaming"));
	}

	// a startup stream, added as its settings reader would add it, is handed to its application instance's media caster stream manager when the vhost starts
	@Test
	public void vhostStartStartsItsStartupStreams() throws Exception
	{
		if (Server.getInstance() == null)
			new Server();
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		ServerSocket source = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		String url = "http://127.0.0.1:" + source.getLocalPort() + "/stream.mp3";
		VHost vhost = new VHost("startup");
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		vhost.getMediaCasterList().getMediaCasterDefs().put("shoutcast", new MediaCasterItem("shoutcast", "live", ShoutCastReceiver.class.getName()));
		StartupStream startupStream = new StartupStream();
		startupStream.setApplicationName("radio");
		startupStream.setStreamName(url);
		startupStream.setMediaCasterType("shoutcast");
		vhost.addStartupStream(startupStream);
		try
		{
			vhost.init(tmp.getRoot().getPath());
			assertEquals(Arrays.asList(url), vhost.getApplication("radio").getAppInstance("").getMediaCasterStreams().getStreamManager().getStreamList());
		}
		finally
		{
			vhost.shutdown();
			source.close();
		}
	}
}
