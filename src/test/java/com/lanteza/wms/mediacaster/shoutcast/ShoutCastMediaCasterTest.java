package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;
import com.lanteza.wms.mediacaster.rtp.RTPMediaCaster;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasic;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasicRTSPWorker;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleMediaCasterStreamMonitorAdvanced;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.monitor.MediaStreamMonitor;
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
		if (Server.getInstance() == null)
			new Server();
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		Bootstrap.setServerHome(tmp.getRoot().getPath());
		vhost = new VHost("t-shoutcast");
		vhost.init(tmp.getRoot().getPath());
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		MediaCasterItem item = new MediaCasterItem("shoutcast", "live", ShoutCastReceiver.class.getName());
		vhost.getMediaCasterList().getMediaCasterDefs().put("shoutcast", item);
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
		s.setSoTimeout(3000);
		InputStream in = s.getInputStream();
		ByteArrayOutputStream req = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		try
		{
			int n;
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

	@Test
	public void sessionHandlerDeliversAgainAfterTheReceiverThrew() throws Exception
	{
		// a session holding the handler's message queue (its attribute key is a hidden string)
		final List<Object> queue = new ArrayList<Object>();
		IoSession session = (IoSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IoSession.class },
			(proxy, method, args) -> method.getName().equals("getAttribute") ? queue : null);
		final List<ByteBuffer> delivered = new ArrayList<ByteBuffer>();
		MediaCasterSessionHandler handler = new MediaCasterSessionHandler(null, data ->
		{
			delivered.add(data);
			if (delivered.size() == 1)
				throw new IllegalStateException("bad data");
		});
		ByteBuffer first = ByteBuffer.wrap(new byte[] { 1 });
		ByteBuffer second = ByteBuffer.wrap(new byte[] { 2 });
		try
		{
			handler.messageReceived(session, first);
			fail();
		}
		catch (IllegalStateException e)
		{
		}
		handler.messageReceived(session, second);
		assertEquals(Arrays.asList(first, second), delivered);
	}

	@Test
	public void rtspWorkerQueuesDataThatArrivesWhileAnotherThreadProcesses() throws Exception
	{
		IApplicationInstance appInstance = vhost.getApplication("radio").getAppInstance("_definst_");
		final RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(new RTPSessionDescriptionDataProviderBasic(), appInstance);
		worker.setRTPRequestTransportMode(1);
		// interleaved RTP messages of one byte on channel 0
		Thread first = new Thread(() -> worker.onMessage(null, ByteBuffer.wrap(new byte[] { '$', 0, 0, 1, 7 })));
		synchronized(worker)
		{
			first.start();
			while (first.getState() != Thread.State.BLOCKED)
				Thread.sleep(5);
			// the first thread is processing: this data is only queued for it
			worker.onMessage(null, ByteBuffer.wrap(new byte[] { '$', 0, 0, 1, 8 }));
		}
		first.join(5000);
		assertFalse(first.isAlive());
	}

	@Test
	public void liveRepeaterReconnectorEndsWhenItsRunFails() throws Exception
	{
		vhost.getMediaCasterList().getMediaCasterDefs().put("liverepeater", new MediaCasterItem("liverepeater", "live", LiveMediaStreamReceiver.class.getName()));
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		appInstance.setStreamType("live");
		appInstance.getMediaCasterStreams().getStreamManager().startStream("src", "liverepeater");
		LiveMediaStreamReceiver receiver = (LiveMediaStreamReceiver)appInstance.getMediaCasterStreams().getMediaCaster("src").getMediaCaster();
		// init stops at the hidden-string id parse before connect(), so no URL list is set: a reconnect run fails on it
		receiver.setTryConnect(true);
		receiver.resetConnection(0);
		long end = System.currentTimeMillis() + 3000;
		while (receiver.isReconnectorRunning() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertFalse(receiver.isReconnectorRunning());
		appInstance.getMediaCasterStreams().getStreamManager().stopStream("src");
	}

	@Test
	public void rtpCasterReconnectsAgainAfterAFailedReconnectRun() throws Exception
	{
		vhost.getMediaCasterList().getMediaCasterDefs().put("rtp", new MediaCasterItem("rtp", "live", RTPMediaCaster.class.getName()));
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		appInstance.setStreamType("live");
		appInstance.getMediaCasterStreams().getStreamManager().startStream("cam.sdp", "rtp");
		RTPMediaCaster caster = (RTPMediaCaster)appInstance.getMediaCasterStreams().getMediaCaster("cam.sdp").getMediaCaster();
		// the session data provider's class name is a hidden string, so there is none: a reconnect run fails on the
		// missing session data
		for (int i = 0; i < 60 && caster.getConnectLastAttempt() < 0; i++)
			Thread.sleep(50);
		long firstAttempt = caster.getConnectLastAttempt();
		assertTrue(firstAttempt > 0);
		caster.setReconnectWaitTime(0);
		for (int i = 0; i < 60 && caster.getConnectLastAttempt() == firstAttempt; i++)
		{
			caster.forceReset();
			Thread.sleep(50);
		}
		assertTrue(caster.getConnectLastAttempt() != firstAttempt);
		appInstance.getMediaCasterStreams().getStreamManager().stopStream("cam.sdp");
	}

	// an RTP caster that counts its resets
	public static class ResetCountingCaster extends RTPMediaCaster
	{
		int resets = 0;

		@Override
		public void forceReset()
		{
			resets++;
		}
	}

	@Test
	public void streamMonitorResetsCastersOfLinkedNameGroups() throws Exception
	{
		vhost.getMediaCasterList().getMediaCasterDefs().put("counting", new MediaCasterItem("counting", "live", ResetCountingCaster.class.getName()));
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		appInstance.setStreamType("live");
		appInstance.getMediaCasterStreams().getStreamManager().startStream("c", "counting");
		ResetCountingCaster linked = (ResetCountingCaster)appInstance.getMediaCasterStreams().getMediaCaster("c").getMediaCaster();
		final IMediaStream badStream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IMediaStream.class },
			(proxy, method, args) -> method.getName().equals("getName") ? "a" : method.getName().equals("getExt") ? "x" : null);
		final IMediaCaster caster = new ResetCountingCaster()
		{
			@Override
			public IMediaStream getStream()
			{
				return badStream;
			}
		};
		ModuleMediaCasterStreamMonitorAdvanced module = new ModuleMediaCasterStreamMonitorAdvanced()
		{
			{
				streamMonitorResetNameGroups = true;
				badStreams.add(caster);
			}
		};
		// the bad caster's stream (key "xa": the separator is a hidden string) is grouped with b and d, and b with c
		String[][] groups = { { "xa", "b" }, { "xa", "d" }, { "b", "c" } };
		for (String[] names : groups)
		{
			MediaStreamMapGroup group = new MediaStreamMapGroup();
			group.addAll(Arrays.asList(names));
			appInstance.getStreams().addNameGroup(group);
		}
		module.onValidateMediaCastersStop(appInstance);
		assertEquals(1, linked.resets);
		appInstance.getMediaCasterStreams().getStreamManager().stopStream("c");
	}

	@Test
	public void streamMonitorReportsRecoveryAfterATimecodeJump() throws Exception
	{
		final List<AMFPacket> packets = new ArrayList<AMFPacket>();
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IMediaStream.class },
			(proxy, method, args) -> method.getName().equals("getPlayPackets") ? packets : null);
		MediaStreamMonitor monitor = new MediaStreamMonitor();
		monitor.setStreamMonitorVideoTCToleranceEnable(true);
		monitor.init(stream);
		long[] timecodes = { 0, 10000, 10040 };
		int[] states = { MediaStreamMonitor.MONITORSTATE_HEALTHY, MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFPOSTOLERANCE, MediaStreamMonitor.MONITORSTATE_HEALTHY };
		for (int i = 0; i < timecodes.length; i++)
		{
			AMFPacket packet = new AMFPacket(AMFPacket.TYPE_VIDEO, 1, 0);
			packet.setAbsTimecode(timecodes[i]);
			packet.setSeq(i + 1);
			packets.add(packet);
			monitor.monitor();
			assertEquals(states[i], monitor.getHealthState());
		}
	}
}
