package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

// behind the licence: a ShoutCast caster from the VHost's MediaCasterList, started through the application's
// MediaCasterStreamManager, connects to a ShoutCast-style server on 127.0.0.1 and publishes a stream
public class ShoutCastMediaCasterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private VHost vhost;
	private ServerSocket server;

	@Before
	public void setUp() throws Exception
	{
		MediaStreamBase.sinfo.put("", BigInteger.valueOf(12345));
		// Server is a JVM-wide instance: one is built only when none exists, and the next line
		// relies on the constructor having made it the instance.
		if (Server.getInstance() == null)
			new Server();
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		Bootstrap.setServerHome(tmp.getRoot().getPath());
		vhost = new VHost("t-shoutcast");
		vhost.init(tmp.getRoot().getPath());
		// The "live" stream type must map to MediaStreamLive, because the caster's stream is
		// checked for that class below.
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		MediaCasterItem item = new MediaCasterItem("shoutcast", "live", ShoutCastReceiver.class.getName());
		vhost.getMediaCasterList().getMediaCasterDefs().put("shoutcast", item);
		// Port 0 takes a free port on the loopback address only. The accept timeout makes a caster
		// that never connects fail after 5 s instead of hanging.
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(5000);
	}

	@After
	public void tearDown() throws Exception
	{
		server.close();
		vhost.shutdown();
	}

	@Test
	public void casterPullsShoutCastStream() throws Exception
	{
		IApplicationInstance appInstance = vhost.getApplication("radio").getAppInstance("_definst_");
		appInstance.setStreamType("live");
		String url = "http://127.0.0.1:" + server.getLocalPort() + "/stream.mp3";
		assertTrue(appInstance.getMediaCasterStreams().getStreamManager().startStream(url, "shoutcast"));

		Socket s = server.accept();
		// Reads time out after 3 s and the timeout is caught below, so a short request fails the
		// equality check instead of hanging.
		s.setSoTimeout(3000);
		InputStream in = s.getInputStream();
		ByteArrayOutputStream req = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		try
		{
			int n;
			// Reading stops once the text ends with the address or the stream ends; ISO-8859-1
			// maps each byte to one char.
			while (!req.toString("ISO-8859-1").endsWith("127.0.0.1") && (n = in.read(buf)) > 0)
				req.write(buf, 0, n);
		}
		catch (SocketTimeoutException e)
		{
		}
		// the request's HTTP words are hidden strings: what is left is the path, then the server's address
		assertEquals("/stream.mp3" + "127.0.0.1", req.toString("ISO-8859-1"));

		// the caster published a live stream under the source URL in the application instance
		IMediaCaster caster = appInstance.getMediaCasterStreams().getMediaCaster(url).getMediaCaster();
		assertTrue(caster instanceof ShoutCastReceiver);
		IMediaStream stream = caster.getStream();
		assertTrue(stream instanceof MediaStreamLive);
		assertEquals(url, stream.getName());
		assertSame(stream, appInstance.getStreams().getStream(url));

		// the caster goes no further: data served now would stop in MediaCasterSessionHandler.messageReceived,
		// whose session state sits under one blank (hidden) key
		s.close();
		assertTrue(appInstance.getMediaCasterStreams().getStreamManager().stopStream(url));
	}
}
