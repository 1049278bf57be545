package com.lanteza.wms.rtp.model;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.SimpleByteBufferAllocator;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport2;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

// behind the licence: an RTP publish whose SDP names a multicast group (239.x, on the loopback interface). The
// track's ports take the multicast branch: RTPStream.getUDPTransport(true) -> UDPPortSharingManager ->
// RTPMulticastTransport -> an RTPMulticastListener thread that joins the group and hands datagrams on to the
// RTPPort, the depacketizer and the stream
public class RTPMulticastPublishTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String GROUP = "239.255.42.7";

	private VHost vhost;
	private IApplicationInstance appInstance;
	private RTPContext rtpContext;
	private NetworkInterface lo;

	@Before
	public void setUp() throws Exception
	{
		lo = NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1"));
		ByteBuffer.setUseDirectBuffers(false);
		ByteBuffer.setAllocator(new SimpleByteBufferAllocator());
		MediaStreamBase.sinfo.put("", BigInteger.valueOf(12345));
		if (Server.getInstance() == null)
			new Server();
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		Server.getInstance().getUDPPortSharingManager().init(Server.getInstance());
		Bootstrap.setServerHome(tmp.getRoot().getPath());
		vhost = new VHost("t-rtp-mc");
		vhost.init(tmp.getRoot().getPath());
		// what VHost.xml's RTP datagram settings would set (their element names are hidden strings)
		vhost.getRTPDatagramConfigIncoming().setMulticastInterfaceAddress("127.0.0.1");
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		appInstance.setStreamType("live");
		rtpContext = vhost.getRTPContext();
		RTPDePacketizerItem item = new RTPDePacketizerItem("h264", RTPDePacketizerRFC3984H264.class.getName());
		item.setInstance(RTPDePacketizerFactory.createInstance(rtpContext, item));
		rtpContext.getDePacketizerList().put("h264", item);
	}

	@After
	public void tearDown()
	{
		if (vhost != null)
			vhost.shutdown();
	}

	private MulticastSocket sender() throws Exception
	{
		MulticastSocket s = new MulticastSocket();
		s.setNetworkInterface(lo);
		s.setTimeToLive(1);
		return s;
	}

	private boolean multicastOnLoopback()
	{
		try
		{
			MulticastSocket r = new MulticastSocket(0);
			MulticastSocket s = sender();
			try
			{
				r.joinGroup(new InetSocketAddress(GROUP, r.getLocalPort()), lo);
				r.setSoTimeout(1000);
				s.send(new DatagramPacket(new byte[]{1}, 1, InetAddress.getByName(GROUP), r.getLocalPort()));
				r.receive(new DatagramPacket(new byte[4], 4));
				return true;
			}
			finally
			{
				r.close();
				s.close();
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}

	@Test
	public void rtpSentToMulticastGroupBecomesStreamPackets() throws Exception
	{
		Assume.assumeTrue("multicast on the loopback interface is not available here", multicastOnLoopback());
		int port = RTPPublishTest.freePortPair();
		// the calls RTSPCore makes for ANNOUNCE, SETUP and RECORD of a one-track H.264 publish whose SDP has
		// c=IN IP4 239.255.42.7 and m=video <port>
		RTPSession rtpSession = new RTPSession(rtpContext.getSessions().getNextSessionId());
		rtpContext.getSessions().addSession(rtpSession);
		RTPStream rtpStream = new RTPStream(rtpContext, "live/_definst_/mc");
		rtpStream.setRTSP(true);
		rtpStream.setMode(RTPStream.MODE_PUBLISH);
		rtpSession.addRTSPStream(rtpStream);
		rtpSession.setAppInstance(appInstance);
		rtpStream.setAppName("live");
		rtpStream.setAppInstanceName("_definst_");
		rtpStream.setStreamName("mc");
		rtpStream.setCheckSSRC(false);
		rtpStream.setCheckIpAddr(false);
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(rtpStream);
		track.setTrackType(9);
		track.setTimescale(90000);
		track.setHost(GROUP);
		track.setRTPInPortNum(port);
		track.setRTCPInPortNum(port + 1);
		rtpStream.addTrack(track);
		RTPRequestStatus status = new RTPRequestStatus();
		rtpStream.announce(status);
		rtpStream.createStream(status);
		track.clearPorts();
		track.setup(status, null);
		track.record(status, false);
		rtpStream.record(status);
		assertTrue(status.isGood());
		// the group's own ports are kept (no pair is taken from the unicast pool), the port joins as multicast
		assertEquals(port, track.getRTPInPortNum());
		assertTrue(track.getRTPPort().isMulticast());
		assertTrue(track.isWaitForFirstEnd());

		// the listener joins on its own thread: key frames go to the group until one comes through (a receiver
		// that joins mid-stream drops the frame it joined in, until the timestamp changes)
		IMediaStream stream = rtpStream.getStream();
		byte[] idr = RTPPublishTest.nalu(0x65, 40);
		MulticastSocket socket = sender();
		try
		{
			int seq = 1;
			for (int f = 0; f < 100 && stream.getLastKeyFrame() == null; f++)
			{
				byte[][] nalus = {RTPPublishTest.SPS, RTPPublishTest.PPS, idr};
				for (int n = 0; n < nalus.length; n++)
				{
					byte[] pkt = RTPPublishTest.rtp(seq++, 3000L * f, n == nalus.length - 1, nalus[n]);
					socket.send(new DatagramPacket(pkt, pkt.length, InetAddress.getByName(GROUP), port));
				}
				Thread.sleep(30);
			}
		}
		finally
		{
			socket.close();
		}
		assertNotNull(stream.getLastKeyFrame());
		assertArrayEquals(RTPPublishTest.concat(new byte[]{0x17, 1, 0, 0, 0}, RTPPublishTest.avcc(RTPPublishTest.SPS, RTPPublishTest.PPS, idr)), stream.getLastKeyFrame().getData());
	}

	// the shared-port multicast transport: a datagram sent to a group that bind joined reaches the handler bound for
	// that group (a plain socket joined on the same port shows that datagrams arrive on this host's default interface)
	@Test
	public void datagramToGroupJoinedOnSharedPortReachesItsHandler() throws Exception
	{
		final List<Object> got = new CopyOnWriteArrayList<Object>();
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void sessionOpened(IUDPTransportSession session) {}
			public void sessionClosed(IUDPTransportSession session) {}
			public void handleMessage(SocketAddress address, Object message)
			{
				got.add(message);
			}
		};
		int port = RTPPublishTest.freePortPair();
		RTPMulticastTransport2 transport = new RTPMulticastTransport2();
		MulticastSocket witness = new MulticastSocket(port);
		MulticastSocket s = new MulticastSocket();
		try
		{
			transport.bind(new RTPUDPDatagramConfig(), handler, GROUP, port, null, 0, 1);
			witness.joinGroup(InetAddress.getByName(GROUP));
			witness.setSoTimeout(1000);
			s.setTimeToLive(1);
			s.send(new DatagramPacket(new byte[]{(byte)0x80, 96, 0, 1}, 4, InetAddress.getByName(GROUP), port));
			witness.receive(new DatagramPacket(new byte[8], 8));
			for (int i = 0; i < 40 && got.isEmpty(); i++)
				Thread.sleep(50);
		}
		catch (java.io.IOException e)
		{
			Assume.assumeNoException("multicast on the default interface is not available here", e);
		}
		finally
		{
			witness.close();
			s.close();
			transport.unbindAll();
		}
		assertEquals(1, got.size());
		assertEquals(4, ((ByteBuffer)got.get(0)).limit());
	}

	// a unicast port whose connect (no remote port) or bind (port held by another socket) fails: bind says so with
	// null and keeps no reservation of the address
	@Test
	public void failedConnectOrBindIsReportedAndFreesTheAddress() throws Exception
	{
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		transport.setRTPContext(rtpContext);
		int port = RTPPublishTest.freePortPair();
		assertNull(transport.bind(null, null, null, port, null, 0, 2));
		assertTrue(rtpContext.acquireSocketAddress(new InetSocketAddress(port)));
		DatagramSocket taken = new DatagramSocket(port + 1);
		try
		{
			assertNull(transport.bind(null, null, null, port + 1, "127.0.0.1", 9, 2));
			assertNull(transport.bind(null, null, null, port + 1, null, 0, 1));
			assertTrue(rtpContext.acquireSocketAddress(new InetSocketAddress(port + 1)));
		}
		finally
		{
			taken.close();
			transport.unbindAll();
		}
	}
}
