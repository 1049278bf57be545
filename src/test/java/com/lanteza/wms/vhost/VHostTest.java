package com.lanteza.wms.vhost;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.server.Server;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.util.HTTPStreamerUtils;

import org.junit.Test;

public class VHostTest
{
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
}
