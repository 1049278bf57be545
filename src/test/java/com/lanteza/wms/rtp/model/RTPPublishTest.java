package com.lanteza.wms.rtp.model;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.SimpleByteBufferAllocator;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.util.BitWriter;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerG711ALaw;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEG4AAC;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEG4LATM;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2190H263;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerVP8;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerWrapperPacketSorter;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4AAC;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4LATM;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC2250MP3;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPCore;
import org.apache.mina.common.IoSession;
import java.lang.reflect.Proxy;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

// behind the licence: RTP publishing as RTSP sets it up (RTPSession, RTPStream, RTPTrack, depacketizers from the
// RTPDePacketizerList), fed over UDP and over interleaved channels, and the packetizers' payloads
public class RTPPublishTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private VHost vhost;
	private IApplicationInstance appInstance;
	private RTPContext rtpContext;

	static final byte[] SPS = {0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xd9, 0x01, 0x40, 0x16, (byte)0xe8, 0x40, 0x00, 0x00, 0x03, 0x00, 0x40, 0x00, 0x00, 0x0c, (byte)0x83, (byte)0xc5, (byte)0x8b, (byte)0x92};
	static final byte[] PPS = {0x68, (byte)0xcb, (byte)0x83, (byte)0xcb, 0x20};

	@Before
	public void setUp() throws Exception
	{
		// what Server.startServer lacks: RTPPort.handleMessage reads bbM.array() of MINA's (pooled, direct) buffers
		ByteBuffer.setUseDirectBuffers(false);
		ByteBuffer.setAllocator(new SimpleByteBufferAllocator());
		MediaStreamBase.sinfo.put("", BigInteger.valueOf(12345));
		if (Server.getInstance() == null)
			new Server();
		// as Server.startServer does
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		Server.getInstance().getUDPPortSharingManager().init(Server.getInstance());
		Server.getInstance().getUDPPortManager().setDatagramStaringPort(freePortPair());
		Bootstrap.setServerHome(tmp.getRoot().getPath());
		vhost = new VHost("t-rtp");
		vhost.init(tmp.getRoot().getPath());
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
		vhost.shutdown();
	}

	// an even port that is free together with the next one
	static int freePortPair() throws Exception
	{
		for (int i = 0; i < 50; i++)
		{
			DatagramSocket a = new DatagramSocket(0);
			int p = a.getLocalPort() & ~1;
			a.close();
			try
			{
				new DatagramSocket(p).close();
				new DatagramSocket(p + 1).close();
				return p;
			}
			catch (Exception e)
			{
			}
		}
		throw new IllegalStateException("no free UDP port pair");
	}

	// the calls RTSPCore makes for ANNOUNCE, SETUP and RECORD of a one-track H.264 publish (the SDP and the
	// headers it would read them from are hidden strings)
	private RTPTrack publishVideoTrack(String streamName, RtmpSessionInfo interleavedOn)
	{
		RTPSession rtpSession = new RTPSession(rtpContext.getSessions().getNextSessionId());
		rtpContext.getSessions().addSession(rtpSession);
		RTPStream rtpStream = new RTPStream(rtpContext, "live/_definst_/" + streamName);
		rtpStream.setRTSP(true);
		rtpStream.setMode(RTPStream.MODE_PUBLISH);
		rtpSession.addRTSPStream(rtpStream);
		rtpSession.setAppInstance(appInstance);
		rtpStream.setAppName("live");
		rtpStream.setAppInstanceName("_definst_");
		rtpStream.setStreamName(streamName);
		rtpStream.setCheckSSRC(false);
		rtpStream.setCheckIpAddr(false);
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(rtpStream);
		track.setTrackType(9);
		track.setTimescale(90000);
		rtpStream.addTrack(track);
		if (interleavedOn != null)
		{
			// SETUP with interleaved=2-3
			track.setInterleaved(true);
			track.setRTPOutPortNum(2);
			track.setRTCPOutPortNum(3);
		}

		RTPRequestStatus status = new RTPRequestStatus();
		rtpStream.announce(status);
		assertEquals("h264", track.getRTPDePacketizerName());
		rtpStream.createStream(status);
		track.clearPorts();
		track.setup(status, null);
		track.record(status, false);
		rtpStream.record(status);
		if (interleavedOn != null)
			rtpStream.attachToWMSSession(interleavedOn);
		assertTrue(status.isGood());
		assertTrue(track.getRTPDePacketizer() instanceof RTPDePacketizerRFC3984H264);
		return track;
	}

	static byte[] rtp(int seq, long ts, boolean marker, byte[] payload)
	{
		byte[] b = new byte[12 + payload.length];
		b[0] = (byte)0x80;
		b[1] = (byte)((marker ? 0x80 : 0) | 96);
		b[2] = (byte)(seq >> 8); b[3] = (byte)seq;
		b[4] = (byte)(ts >> 24); b[5] = (byte)(ts >> 16); b[6] = (byte)(ts >> 8); b[7] = (byte)ts;
		b[8] = 0x11; b[9] = 0x22; b[10] = 0x33; b[11] = 0x44;
		System.arraycopy(payload, 0, b, 12, payload.length);
		return b;
	}

	static byte[] nalu(int header, int size)
	{
		byte[] b = new byte[size];
		b[0] = (byte)header;
		for (int i = 1; i < size; i++)
			b[i] = (byte)(i * 7);
		return b;
	}

	static AMFPacket waitForVideoPacket(IMediaStream stream, int firstByte) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			for (AMFPacket p : stream.getPlayPackets())
				if ((p.getData()[0] & 0xff) == firstByte)
					return p;
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void rtpOverUdpBecomesStreamPackets() throws Exception
	{
		RTPTrack track = publishVideoTrack("cam", null);
		int port = track.getRTPInPortNum();
		assertTrue(port > 0);

		byte[] idr = nalu(0x65, 40);
		byte[] slice = nalu(0x41, 40);
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		try
		{
			int seq = 100;
			for (int f = 0; f < 5; f++)
			{
				byte[][] nalus = f == 0 ? new byte[][]{SPS, PPS, idr} : new byte[][]{slice};
				for (int n = 0; n < nalus.length; n++)
				{
					byte[] pkt = rtp(seq++, 9000L * f, n == nalus.length - 1, nalus[n]);
					socket.send(new DatagramPacket(pkt, pkt.length, InetAddress.getByName("127.0.0.1"), port));
				}
				Thread.sleep(20);
			}
		}
		finally
		{
			socket.close();
		}

		// each timestamp's NALUs become one FLV video packet: codec config from SPS/PPS, a key frame with
		// length-prefixed SPS, PPS and IDR, then inter frames, timed from the 90 kHz clock
		IMediaStream stream = track.getRTPStream().getStream();
		AMFPacket inter = waitForVideoPacket(stream, 0x27);
		assertNotNull(inter);
		assertEquals(100, inter.getTimecode());
		assertArrayEquals(concat(new byte[]{0x27, 1, 0, 0, 0, 0, 0, 0, 40}, slice), inter.getData());
		byte[] config = stream.getVideoCodecConfigPacket(Long.MAX_VALUE).getData();
		assertArrayEquals(new byte[]{0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xc0, 0x1e}, Arrays.copyOf(config, 9));
		byte[] key = stream.getLastKeyFrame().getData();
		assertArrayEquals(concat(new byte[]{0x17, 1, 0, 0, 0}, avcc(SPS, PPS, idr)), key);
	}

	// a depacketizer that cannot start on the track
	public static class UnstartableDePacketizer extends RTPDePacketizerRFC3984H264
	{
		@Override
		public void startup(RTPTrack track)
		{
			throw new IllegalStateException("cannot start");
		}
	}

	@Test
	public void setupWhoseDePacketizerFailsToStartIsNotGood()
	{
		rtpContext.getDePacketizerList().put("unstartable", new RTPDePacketizerItem("unstartable", UnstartableDePacketizer.class.getName()));
		RTPSession rtpSession = new RTPSession(rtpContext.getSessions().getNextSessionId());
		RTPStream rtpStream = new RTPStream(rtpContext, "live/_definst_/bad");
		rtpStream.setMode(RTPStream.MODE_PUBLISH);
		rtpSession.addRTSPStream(rtpStream);
		rtpSession.setAppInstance(appInstance);
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(rtpStream);
		track.setRTPDePacketizerName("unstartable");
		RTPRequestStatus status = new RTPRequestStatus();
		track.setup(status, null);
		assertEquals(500, status.getResponseCode());
	}

	// a play stream sent to a multicast destination: the track's ports are made later, at bind
	@Test
	public void setupForAMulticastDestinationKeepsItsTtl()
	{
		RTPSession rtpSession = new RTPSession(rtpContext.getSessions().getNextSessionId());
		RTPStream rtpStream = new RTPStream(rtpContext, "out");
		rtpStream.setMode(RTPStream.MODE_PLAY);
		rtpSession.addRTSPStream(rtpStream);
		RTPDestination dest = new RTPDestination();
		dest.setHost("239.255.42.8");
		dest.setTTL(5);
		rtpStream.setRTPDestination(dest);
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(rtpStream);
		RTPRequestStatus status = new RTPRequestStatus();
		track.setup(status, "RTP/AVP;multicast");
		assertTrue(status.isGood());
		assertEquals(5, track.getRTPTTL());
	}

	@Test
	public void h264CodecConfigPacketIsASequenceHeader()
	{
		byte[] config = RTPUtils.formatH264CodecConfigPacket(SPS, Arrays.asList(PPS), null);
		AMFPacket packet = new AMFPacket(9, 1, config.length);
		packet.addData(config, 0, config.length);
		assertTrue(FLVUtils.isVideoCodecConfig(packet));
	}

	static byte[] concat(byte[] a, byte[] b)
	{
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	// NALUs with 4-byte length prefixes
	static byte[] avcc(byte[]... nalus)
	{
		byte[] r = new byte[0];
		for (byte[] n : nalus)
			r = concat(concat(r, new byte[]{0, 0, (byte)(n.length >> 8), (byte)n.length}), n);
		return r;
	}

	static AMFPacket flvVideo(int frameByte, int avcType, byte[] body)
	{
		byte[] d = concat(new byte[]{(byte)frameByte, (byte)avcType, 0, 0, 0}, body);
		AMFPacket p = new AMFPacket(9, 1, d.length);
		p.addData(d, 0, d.length);
		return p;
	}

	// '$', channel, 16-bit length framing of RTP over the RTSP connection
	static List<byte[]> splitInterleaved(byte[] b, int channel)
	{
		List<byte[]> r = new ArrayList<byte[]>();
		for (int i = 0; i + 4 <= b.length; )
		{
			assertEquals('$', b[i]);
			int len = ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
			if (b[i + 1] == channel)
				r.add(Arrays.copyOfRange(b, i + 4, i + 4 + len));
			i += 4 + len;
		}
		return r;
	}

	private RTPTrack interleavedOutTrack()
	{
		RTPSession session = new RTPSession(rtpContext.getSessions().getNextSessionId());
		rtpContext.getSessions().addSession(session);
		RTPStream out = new RTPStream(rtpContext, "out");
		out.setMode(RTPStream.MODE_PLAY);
		session.addRTSPStream(out);
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(out);
		track.setTimescale(90000);
		track.setInterleaved(true);
		track.setRTPOutPortNum(2);
		track.setRTCPOutPortNum(3);
		return track;
	}

	@Test
	public void h264FuAFramesSplitByPacketizerAreJoinedByDepacketizer() throws Exception
	{
		RTPTrack outTrack = interleavedOutTrack();
		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		packetizer.init(appInstance, outTrack.getRTPStream().getSession());
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		byte[] idr = nalu(0x65, 3000);
		byte[] slice = nalu(0x41, 1500);
		packetizer.handleAMFPacket(wire, null, outTrack, flvVideo(0x17, 0, new byte[0]), 0);
		packetizer.handleAMFPacket(wire, null, outTrack, flvVideo(0x17, 1, avcc(SPS, PPS, idr)), 0);
		for (int f = 1; f < 4; f++)
			packetizer.handleAMFPacket(wire, null, outTrack, flvVideo(0x27, 1, avcc(slice)), f * 200);

		List<byte[]> packets = splitInterleaved(wire.toByteArray(), 2);
		// SPS, PPS, the IDR in 3 FU-A fragments, then each slice in 2
		assertEquals(2 + 3 + 3 * 2, packets.size());
		byte[] fu = packets.get(2);
		assertEquals(28 | 0x60, fu[12] & 0xff);
		assertEquals(0x80 | 5, fu[13] & 0xff);
		assertEquals(0x40 | 5, packets.get(4)[13] & 0xff);
		assertEquals(0x80, packets.get(4)[1] & 0x80);
		assertEquals(0, packets.get(3)[1] & 0x80);
		assertEquals(18000, ((packets.get(5)[6] & 0xff) << 8) | (packets.get(5)[7] & 0xff));

		// the same bytes on an RTSP connection, in two reads cut inside a packet: RTSPRequestAdapter hands each
		// channel to the handler the publishing track attached
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "rtsp");
		RTPTrack track = publishVideoTrack("relay", sessionInfo);
		byte[] bytes = wire.toByteArray();
		int cut = bytes.length / 2;
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhost.getName(), 0, false);
		request.setBody(ByteBuffer.wrap(Arrays.copyOf(bytes, cut)));
		RTSPRequestAdapter.decodeMessage(null, request, null);
		request.setBody(ByteBuffer.wrap(Arrays.copyOfRange(bytes, cut, bytes.length)));
		RTSPRequestAdapter.decodeMessage(null, request, null);
		IMediaStream stream = track.getRTPStream().getStream();
		AMFPacket inter = waitForVideoPacket(stream, 0x27);
		assertArrayEquals(concat(new byte[]{0x17, 1, 0, 0, 0}, avcc(SPS, PPS, idr)), stream.getLastKeyFrame().getData());
		assertArrayEquals(concat(new byte[]{0x27, 1, 0, 0, 0}, avcc(slice)), inter.getData());
		assertEquals(200, inter.getTimecode());
	}

	@Test
	public void aacFramesAggregatedAndSplitWithAuHeaders() throws Exception
	{
		RTPTrack outTrack = interleavedOutTrack();
		RTPPacketizerMPEG4AAC packetizer = new RTPPacketizerMPEG4AAC();
		packetizer.init(appInstance, outTrack.getRTPStream().getSession());
		// DESCRIBE hands the packetizer its clock rate (AACUtils' sample rate table is a hidden, blank array)
		AMFPacket config = new AMFPacket(8, 1, 4);
		config.addData(new byte[]{(byte)0xaf, 0, 0x12, 0x10}, 0, 4);
		packetizer.getDescribeInfo(outTrack, null, null, config, 96, 44100);

		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		int[] sizes = {100, 200, 300, 2000};
		for (int i = 0; i < sizes.length; i++)
		{
			byte[] d = nalu(0xaf, sizes[i] + 2);
			d[1] = 1;
			AMFPacket p = new AMFPacket(8, 1, d.length);
			p.addData(d, 0, d.length);
			packetizer.handleAMFPacket(wire, null, outTrack, p, Math.round(i * 1024 * 1000.0 / 44100));
		}
		List<byte[]> packets = splitInterleaved(wire.toByteArray(), 2);
		// three frames joined in one packet (AU-headers-length, then a 13-bit size and 3-bit index per frame),
		// the large one split in two, each part with the whole AU's size, all on the 44.1 kHz sample clock
		assertEquals(3, packets.size());
		byte[] joined = packets.get(0);
		assertEquals(12 + 2 + 3 * 2 + 600, joined.length);
		assertArrayEquals(new byte[]{0, 48, (byte)(100 >> 5), (byte)(100 << 3), (byte)(200 >> 5), (byte)(200 << 3), (byte)(300 >> 5), (byte)(300 << 3)}, Arrays.copyOfRange(joined, 12, 20));
		assertEquals(2 * 7, joined[20]);
		assertEquals(0, ((joined[6] & 0xff) << 8) | (joined[7] & 0xff));
		for (int i = 1; i < 3; i++)
		{
			byte[] part = packets.get(i);
			assertArrayEquals(new byte[]{0, 16, (byte)(2000 >> 5), (byte)(2000 << 3)}, Arrays.copyOfRange(part, 12, 16));
			assertEquals(12 + 4 + 1000, part.length);
			assertEquals(3 * 1024, ((part[6] & 0xff) << 8) | (part[7] & 0xff));
		}
		assertEquals(0x80, packets.get(2)[1] & 0x80);
	}

	@Test
	public void latmFrameOfMoreThan1529BytesIsSentWhole() throws Exception
	{
		RTPTrack outTrack = interleavedOutTrack();
		RTPPacketizerMPEG4LATM packetizer = new RTPPacketizerMPEG4LATM();
		packetizer.init(appInstance, outTrack.getRTPStream().getSession());
		packetizer.getDescribeInfo(outTrack, null, null, null, 96, 44100);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		byte[] d = nalu(0xaf, 2002);
		d[1] = 1;
		AMFPacket p = new AMFPacket(8, 1, d.length);
		p.addData(d, 0, d.length);
		packetizer.handleAMFPacket(wire, null, outTrack, p, 0);

		// PayloadLengthInfo: a 255 byte for each whole 255 bytes of the frame, then the rest (2000 = 7 * 255 + 215)
		List<byte[]> packets = splitInterleaved(wire.toByteArray(), 2);
		assertEquals(1, packets.size());
		assertArrayEquals(new byte[]{-1, -1, -1, -1, -1, -1, -1, (byte)215}, Arrays.copyOfRange(packets.get(0), 12, 20));
		assertEquals(12 + 8 + 2000, packets.get(0).length);
	}

	@Test
	public void mp3FrameLargerThanAPacketIsSentInFragmentsWithTheirOffsets() throws Exception
	{
		RTPTrack outTrack = interleavedOutTrack();
		RTPPacketizerRFC2250MP3 packetizer = new RTPPacketizerRFC2250MP3();
		packetizer.init(appInstance, outTrack.getRTPStream().getSession());
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		byte[] frame = nalu(0x2f, 2001);
		AMFPacket p = new AMFPacket(8, 1, frame.length);
		p.addData(frame, 0, frame.length);
		packetizer.handleAMFPacket(wire, null, outTrack, p, 0);

		// RFC 2250: after the RTP header, 16 bits MBZ and the fragment's offset in the frame
		List<byte[]> packets = splitInterleaved(wire.toByteArray(), 2);
		assertEquals(2, packets.size());
		assertArrayEquals(new byte[]{0, 0, 0, 0}, Arrays.copyOfRange(packets.get(0), 12, 16));
		assertArrayEquals(new byte[]{0, 0, 1356 >> 8, (byte)1356}, Arrays.copyOfRange(packets.get(1), 12, 16));
		assertEquals(frame[1 + 1356], packets.get(1)[16]);
	}

	// an audio track on the stream a video publish set up
	private RTPTrack audioTrack(String streamName)
	{
		RTPStream rtpStream = publishVideoTrack(streamName, null).getRTPStream();
		RTPTrack track = new RTPTrack("trackID=2");
		track.setStream(rtpStream);
		track.setTrackType(8);
		track.setTimescale(44100);
		rtpStream.addTrack(track);
		return track;
	}

	// a depacketizer made as RTPTrack makes it, started on the track; the tests hand it packets themselves
	private IRTPDePacketizer startDePacketizer(Class<?> c, RTPTrack track)
	{
		IRTPDePacketizer dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, new RTPDePacketizerItem("t", c.getName()));
		dePacketizer.startup(track);
		return dePacketizer;
	}

	static List<byte[]> packetsStartingWith(IMediaStream stream, int b0, int b1)
	{
		stream.flush();
		List<byte[]> r = new ArrayList<byte[]>();
		for (AMFPacket p : stream.getPlayPackets())
			if ((p.getData()[0] & 0xff) == b0 && p.getData()[1] == b1)
				r.add(p.getData());
		return r;
	}

	@Test
	public void aacAuHeadersWithIndexFieldsLeadToEachAu() throws Exception
	{
		RTPTrack track = audioTrack("aac");
		// the fmtp keys are hidden strings, so one track info entry gives every AU-header field the same 13 bits
		track.addTrackInfo("", "13");
		IRTPDePacketizer dePacketizer = startDePacketizer(RTPDePacketizerMPEG4AAC.class, track);
		byte[] au1 = nalu(0x21, 20);
		byte[] au2 = nalu(0x21, 30);
		// per AU: size, index (delta), timestamp (delta), DTS and CTS flags, RAP flag, auxiliary size
		byte[] headers = new byte[14];
		BitWriter bits = new BitWriter(headers);
		for (byte[] au : new byte[][]{au1, au2})
		{
			bits.putInt(13, au.length);
			bits.putInt(13, 0);
			bits.putInt(13, 0);
			bits.putInt(3, 1);
			bits.putInt(13, 0);
		}
		byte[] pkt = rtp(1, 0, true, concat(concat(new byte[]{0, 110}, headers), concat(au1, au2)));
		dePacketizer.handleRTPPacket(null, track, pkt, 0, pkt.length);

		List<byte[]> frames = packetsStartingWith(track.getRTPStream().getStream(), 0xaf, 1);
		assertEquals(2, frames.size());
		assertArrayEquals(concat(new byte[]{(byte)0xaf, 1}, au1), frames.get(0));
		assertArrayEquals(concat(new byte[]{(byte)0xaf, 1}, au2), frames.get(1));
	}

	@Test
	public void latmWithoutConfigInTrackWritesDefaultCodecConfig() throws Exception
	{
		RTPTrack track = audioTrack("latm");
		IRTPDePacketizer dePacketizer = startDePacketizer(RTPDePacketizerMPEG4LATM.class, track);
		byte[] pkt = rtp(1, 0, true, new byte[]{5, 1, 2, 3, 4, 5});
		dePacketizer.handleRTPPacket(null, track, pkt, 0, pkt.length);

		// the parser's defaults: AAC LC, 32 kHz, stereo
		IMediaStream stream = track.getRTPStream().getStream();
		AMFPacket config = stream.getAudioCodecConfigPacket(Long.MAX_VALUE);
		assertNotNull(config);
		assertArrayEquals(new byte[]{(byte)0xaf, 0, 0x12, (byte)0x90}, config.getData());
		assertArrayEquals(new byte[]{(byte)0xaf, 1, 1, 2, 3, 4, 5}, packetsStartingWith(stream, 0xaf, 1).get(0));
	}

	@Test
	public void h263FrameIsWrittenWhenTheNextTimestampArrives() throws Exception
	{
		RTPTrack track = publishVideoTrack("h263", null);
		IRTPDePacketizer dePacketizer = startDePacketizer(RTPDePacketizerRFC2190H263.class, track);
		byte[] picture = nalu(0x80, 30);
		// the first frame may have been joined midway and is dropped; the second is complete once 6000 arrives
		for (int f = 0; f < 3; f++)
		{
			byte[] pkt = rtp(f + 1, 3000L * f, true, concat(new byte[]{0x04, 0}, picture));
			dePacketizer.handleRTPPacket(null, track, pkt, 0, pkt.length);
		}
		// payload header P bit: the two zero bytes of the picture start code go back in front
		List<byte[]> frames = packetsStartingWith(track.getRTPStream().getStream(), 0x29, 0);
		assertEquals(1, frames.size());
		assertArrayEquals(concat(new byte[]{0x29, 0, 0}, picture), frames.get(0));
	}

	@Test
	public void vp8KeyFrameInSeveralPacketsIsAKeyFrame() throws Exception
	{
		RTPTrack track = publishVideoTrack("vp8", null);
		IRTPDePacketizer dePacketizer = startDePacketizer(RTPDePacketizerVP8.class, track);
		// after the descriptor byte (bit 0: the frame begins), the VP8 frame header's bit 0 is 0 for a key frame
		byte[] key = nalu(0x10, 40);
		byte[][] payloads = {concat(new byte[]{1}, Arrays.copyOf(key, 20)), concat(new byte[]{0}, Arrays.copyOfRange(key, 20, 40)), concat(new byte[]{1}, nalu(0x11, 20))};
		for (int i = 0; i < payloads.length; i++)
		{
			byte[] pkt = rtp(i + 1, i < 2 ? 0 : 3000, i > 0, payloads[i]);
			dePacketizer.handleRTPPacket(null, track, pkt, 0, pkt.length);
		}
		IMediaStream stream = track.getRTPStream().getStream();
		stream.flush();
		List<Integer> frameTypes = new ArrayList<Integer>();
		for (AMFPacket p : stream.getPlayPackets())
			frameTypes.add((p.getData()[0] & 0xff) >> 4);
		assertEquals(Arrays.asList(1, 2), frameTypes);
	}

	@Test
	public void packetSorterStillSortsAfterADuplicatePacket() throws Exception
	{
		final List<Integer> delivered = Collections.synchronizedList(new ArrayList<Integer>());
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(new RTPDePacketizerG711ALaw()
		{
			@Override
			public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int len)
			{
				delivered.add(((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff));
				if (delivered.size() == 1)
					throw new IllegalStateException("bad packet"); // handed on once all the same
			}
		});
		sorter.init(rtpContext, new RTPDePacketizerItem("t", RTPDePacketizerG711ALaw.class.getName()));
		RTPTrack track = new RTPTrack("trackID=1");
		byte[] payload = new byte[10];
		try
		{
			sorter.handleRTPPacket(null, track, rtp(1, 0, true, payload), 0, 22);
			sorter.handleRTPPacket(null, track, rtp(1, 0, true, payload), 0, 22);
			Thread.sleep(700);
			// 3 before 2: both are held for the sorting delay (500 ms) and handed on in order
			sorter.handleRTPPacket(null, track, rtp(3, 320, true, payload), 0, 22);
			Thread.sleep(50);
			sorter.handleRTPPacket(null, track, rtp(2, 160, true, payload), 0, 22);
			Thread.sleep(800);
			assertEquals(Arrays.asList(1, 2, 3), delivered);
		}
		finally
		{
			sorter.shutdown(track);
		}
	}

	@Test
	public void reChunkRecognizesTheTsPacketItHandledLast()
	{
		// two whole TS packets (continuity 13, 14) and 100 bytes of a third (continuity 15): the next RTP packet
		// must bring 88 bytes to complete it, then a TS packet of continuity 0; this same packet met again while
		// searching the buffer for that one is not the next but the one handled last
		byte[] p = new byte[2 * 188 + 100];
		for (int i = 0; i < 3; i++)
		{
			p[i * 188] = 0x47;
			p[i * 188 + 3] = (byte)(0x10 | (13 + i));
		}
		RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption reChunk = new RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption();
		assertFalse(reChunk.isNext(p, 0, p.length, 88, 0));
		assertTrue(reChunk.isLookingForSame(p, 0, p.length, 88, 0));
	}

	@Test
	public void reChunkDropsAPartialTsPacketWhoseRestIsLost()
	{
		final List<byte[]> handed = new ArrayList<byte[]>();
		RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption reChunk = new RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption();
		reChunk.setDePacketizer(new RTPDePacketizerG711ALaw()
		{
			@Override
			public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int len)
			{
				handed.add(Arrays.copyOfRange(buffer, offset, offset + len));
			}
		});
		// two whole TS packets and 100 bytes of a third, whose other 88 bytes are lost; then packets of two whole
		// TS packets each. 40 packets are held: the first is handed on when the 41st arrives, the next with the 42nd
		byte[] first = new byte[2 * 188 + 100];
		for (int i = 0; i < 3; i++)
			first[i * 188] = 0x47;
		byte[] whole = new byte[2 * 188];
		whole[0] = 0x47;
		whole[188] = 0x47;
		reChunk.handleRTPPacket(null, null, first, 0, first.length);
		for (int i = 0; i < 41; i++)
			reChunk.handleRTPPacket(null, null, whole, 0, whole.length);
		assertEquals(2, handed.size());
		assertArrayEquals(Arrays.copyOf(first, 2 * 188), handed.get(0));
		assertArrayEquals(whole, handed.get(1));
	}

	@Test
	public void describeOfARedirectedSessionIsAnsweredOnce() throws Exception
	{
		RTPSession rtpSession = publishVideoTrack("moved", null).getRTPStream().getSession();
		rtpSession.setRedirectSession(true);
		rtpSession.setRedirectSessionCode(302);
		rtpSession.setRedirectSessionURL("rtsp://127.0.0.1/live/cam");
		byte[] b = "DESCRIBE rtsp://127.0.0.1/live/moved RTSP/1.0\r\nCSeq: 2\r\n\r\n".getBytes("ISO-8859-1");
		RtmpRequestMessage request = new RtmpRequestMessage(new RtmpSessionInfo(false, "rtsp"), vhost.getName(), 0, false);
		RTSPResponseMessages responses = new RTSPResponseMessages(new RtmpResponseMessage(vhost.getName()));
		RTSPCore.describe(rtpSession, new RTSPRequestMessage(request, b, 0, b.length), responses);
		assertEquals(1, responses.getMessageCount());
	}

	// interleaved data read while a request is pending, and two messages in one tunneled POST chunk (encoded together
	// or each on its own), each reach the channel's handler once
	@Test
	public void interleavedDataAfterAPendingOrTunneledRequestIsHandledOnce() throws Exception
	{
		final List<Integer> got = new ArrayList<Integer>();
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "rtsp");
		sessionInfo.addRTPInterleaveHandler(0, (address, buffer, offset, size) -> got.add(buffer[offset] & 0xff));
		byte[] options = "OPTIONS rtsp://127.0.0.1/live/cam RTSP/1.0\r\nCSeq: 1\r\n\r\n".getBytes("ISO-8859-1");
		byte[] data = {'$', 0, 0, 1, 7};
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhost.getName(), 0, false);
		request.setVHost(vhost);
		sessionInfo.setPendingRequest(request.clone(options, 0, options.length));
		request.setBody(ByteBuffer.wrap(data));
		RTSPRequestAdapter.service(null, request, new RtmpResponseMessage(vhost.getName()));
		assertEquals(Arrays.asList(7), got);

		got.clear();
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(rtpContext, "t1");
		tunnel.setResponseSession((IoSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IoSession.class },
			(proxy, method, args) -> method.getName().equals("getAttribute") ? sessionInfo : null));
		byte[] chunk = java.util.Base64.getEncoder().encode(concat(options, data));
		RtmpRequestMessage post = new RtmpRequestMessage(new RtmpSessionInfo(false, "rtsp"), vhost.getName(), 39, false);
		post.setBody(ByteBuffer.wrap(chunk));
		post.setContentLength(chunk.length);
		tunnel.handleMessage(null, post, new RtmpResponseMessage(vhost.getName()), false);
		assertEquals(Arrays.asList(7), got);

		// the same two messages, each encoded on its own (the first ends in '=' padding)
		got.clear();
		java.util.Base64.Encoder encoder = java.util.Base64.getEncoder();
		chunk = concat(encoder.encode(options), encoder.encode(concat(options, data)));
		assertEquals('=', chunk[encoder.encode(options).length - 1]);
		post.setBody(ByteBuffer.wrap(chunk));
		post.setContentLength(chunk.length);
		tunnel.handleMessage(null, post, new RtmpResponseMessage(vhost.getName()), false);
		assertEquals(Arrays.asList(7), got);
	}
}
