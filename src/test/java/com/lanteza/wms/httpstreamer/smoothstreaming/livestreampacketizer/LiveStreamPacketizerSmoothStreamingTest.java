package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingLiveDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.multicast.SmoothStreamingMulticastAuthorizer;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

// Behind the licence: a stream published through Publisher, with the Smooth packetizer named in the application
// instance's packetizer list and defined in the VHost's LiveStreamPacketizerList, is cut into fragments; their
// headers stop at the hidden box names of MP4FragmentWriter.
public class LiveStreamPacketizerSmoothStreamingTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private VHost vhost;
	private IApplicationInstance appInstance;

	@Before
	public void setUp() throws Exception
	{
		// the licensed state: the licence checks on this path read their BigIntegers from sinfo under hidden (blank) names
		MediaStreamBase.sinfo.put("", BigInteger.ONE);
		if (Server.getInstance() == null)
			new Server();
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		vhost = new VHost("smooth");
		vhost.init(tmp.newFolder("vhost").getPath());
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		// one-letter name: the stream splits its packetizer list on a hidden (blank) separator, i.e. per character
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("m", new LiveStreamPacketizerItem("m", LiveStreamPacketizerSmoothStreaming.class.getName()));
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		appInstance.setLiveStreamPacketizerList("m");
	}

	@After
	public void tearDown()
	{
		vhost.shutdown();
	}

	static byte[] avcConfig()
	{
		byte[] sps = {0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xda, 0x02, (byte) 0x80, (byte) 0xbf, (byte) 0xe5, (byte) 0xc0, 0x44, 0x00, 0x00, 0x03, 0x00, 0x04, 0x00, 0x00, 0x03, 0x00, (byte) 0xc8, 0x3c, 0x58, (byte) 0xba, (byte) 0x80};
		byte[] pps = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[] {0x17, 0, 0, 0, 0, 1, sps[1], sps[2], sps[3], (byte) 0xff, (byte) 0xe1, 0, (byte) sps.length}, 0, 13);
		b.write(sps, 0, sps.length);
		b.write(new byte[] {1, 0, (byte) pps.length}, 0, 3);
		b.write(pps, 0, pps.length);
		return b.toByteArray();
	}

	// an FLV AVC NALU packet: one IDR (type 5) or non-IDR (type 1) slice, composition offset ctsMs
	static byte[] frame(boolean key, int ctsMs, int size)
	{
		byte[] b = new byte[9 + size];
		b[0] = (byte) (key ? 0x17 : 0x27);
		b[1] = 1;
		b[3] = (byte) (ctsMs >> 8);
		b[4] = (byte) ctsMs;
		b[7] = (byte) (size >> 8);
		b[8] = (byte) size;
		b[9] = (byte) (key ? 0x65 : 0x41);
		for (int i = 10; i < b.length; i++)
			b[i] = (byte) (i * 7);
		return b;
	}

	// publishes H.264 at 10 fps (key frame every 2 s, cts 40 ms) and AAC from 0 to endMs, leaving out (gapFrom, gapTo)
	private LiveStreamPacketizerSmoothStreaming publish(int endMs, int gapFrom, int gapTo, int wantFragments) throws Exception
	{
		Publisher pub = Publisher.createInstance(appInstance);
		pub.setStreamType("live");
		pub.publish("s");
		pub.addVideoData(avcConfig(), 0);
		pub.addAudioData(new byte[] {(byte) 0xaf, 0, 0x12, 0x10}, 0);
		for (int t = 0; t <= endMs; t += 100)
		{
			if (t > gapFrom && t < gapTo)
				continue;
			pub.addVideoData(frame(t % 2000 == 0, 40, 300), t);
			pub.addAudioData(new byte[] {(byte) 0xaf, 1, 0x21, 0x10, 0x05, 0x00}, t);
		}
		LiveStreamPacketizerSmoothStreaming p = null;
		for (int i = 0; i < 100 && (p == null || p.pendingVideoFragments.size() < wantFragments); i++)
		{
			Thread.sleep(50);
			p = (LiveStreamPacketizerSmoothStreaming) appInstance.getStreams().getLiveStreamPacketizer("s", "m", false);
		}
		assertNotNull(p);
		return p;
	}

	static int int32(byte[] b, int p)
	{
		return ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
	}

	@Test
	public void publishedPacketsAreCutIntoFragmentsWhoseHeadersStopAtHiddenBoxNames() throws Exception
	{
		LiveStreamPacketizerSmoothStreaming p = publish(10000, -1, -1, 6);
		// 2 s fragments on the key frames, in 100 ns units, 20 frames of 4 + 300 bytes each
		List<SmoothStreamingPendingFragment> fragments = new ArrayList<SmoothStreamingPendingFragment>(new TreeMap<Long, SmoothStreamingPendingFragment>(p.pendingVideoFragments).values());
		for (int i = 0; i < 5; i++)
		{
			SmoothStreamingPendingFragment f = fragments.get(i);
			assertEquals(i, f.fragmentId);
			assertEquals(i * 20000000L, f.startTime);
			assertEquals(20000000L, f.duration);
			assertEquals(20, f.frames.size());
			assertEquals(304, f.frames.get(0).getSize());
		}
		// no fragment got its header, so none is served
		assertEquals(0, p.videoFragments.size());
		assertNull(p.getVideoPacket(0, false));

		// the header of fragment 1 written as buildVideoHeaders writes it: mfhd, tfhd and trun come out with their
		// sizes and data (each box's name stays zero: its 4 bytes are copied from a blank string, which throws and
		// is caught in the box writer), then closing the traf throws
		SmoothStreamingPendingFragment f = fragments.get(1);
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.packets = f.frames;
		media.lastTimecode = fragments.get(2).startTime;
		media.startTimecode = f.startTime;
		media.duration = f.duration;
		byte[] header = new byte[MP4FragmentWriter.getFragmentSize(media, false)];
		int pos = MP4FragmentWriter.writeStartMOOF(header, 0, context);
		pos = MP4FragmentWriter.writeAtomMFHD(header, pos, context, media);
		pos = MP4FragmentWriter.writeStartTRAF(header, pos, context);
		pos = MP4FragmentWriter.writeAtomTFHD(header, pos, context, media);
		int trun = pos;
		pos = MP4FragmentWriter.writeAtomTRUN(header, pos, context, media);
		assertEquals(16, int32(header, 8));   // mfhd
		assertEquals(0, int32(header, 12));
		assertEquals(16, int32(header, 32));   // tfhd
		assertEquals(8 + 8 + 20 * 12, int32(header, trun));
		assertEquals(pos - trun, int32(header, trun));
		assertEquals(0xb00, int32(header, trun + 8));
		assertEquals(20, int32(header, trun + 12));
		for (int i = 0; i < 20; i++)
		{
			int q = trun + 16 + i * 12;
			assertEquals(1000000, int32(header, q));   // 100 ms
			assertEquals(304, int32(header, q + 4));
			assertEquals(400000, int32(header, q + 8));   // cts 40 ms
		}
		pos = MP4FragmentWriter.writeAtomSDTP(header, pos, context, media);
		pos = MP4FragmentWriter.writeAtomUUID(header, pos, context, media);
		try
		{
			MP4FragmentWriter.writeStopTRAF(header, pos, context);
			fail();
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
		}
	}

	@Test
	public void fragmentBeforeAGapStretchesToTheNextStart() throws Exception
	{
		// nothing between 6 s and 30 s: the one-frame fragment at 6 s lasts until 30 s, the timeline stays contiguous
		LiveStreamPacketizerSmoothStreaming p = publish(36000, 6000, 30000, 8);
		List<SmoothStreamingPendingFragment> fragments = new ArrayList<SmoothStreamingPendingFragment>(new TreeMap<Long, SmoothStreamingPendingFragment>(p.pendingVideoFragments).values());
		assertEquals(60000000L, fragments.get(3).startTime);
		assertEquals(1, fragments.get(3).frames.size());
		assertEquals(240000000L, fragments.get(3).duration);
		assertEquals(300000000L, fragments.get(4).startTime);
		for (int i = 0; i < 6; i++)
			assertEquals(fragments.get(i + 1).startTime, fragments.get(i).startTime + fragments.get(i).duration);
		assertEquals(4, fragments.get(4).fragmentId);
	}

	@Test
	public void dataTrackFragmentsComeFromTheDataTrackHandler() throws Exception
	{
		LiveStreamPacketizerSmoothStreaming p = publish(2000, -1, -1, 1);
		p.setDataTrackHandler(new IHTTPStreamerSmoothLivePacketizerDataTrackHandler()
		{
			public String getTrackData(long timecode)
			{
				return "data" + timecode;
			}

			public SmoothStreamingLiveDataTrack getTrackInfo()
			{
				return null;
			}
		});
		// one data event every 2 s (the packet handler's callback): each becomes a 2 s data fragment; past the two
		// read-ahead fragments the text-track writer builds the oldest one's header, which stops at the hidden box
		// names, so no data fragment reaches the packetizer
		for (long t = 0; t <= 8000; t += 2000)
			p.packetHandler.performLiveDataTrackCallbacks(t);
		List<SmoothStreamingPendingDataFragment> pending = p.packetHandler.pendingDataFragments;
		assertEquals(2, pending.size());
		for (int i = 0; i < 2; i++)
		{
			assertEquals((6000 + i * 2000) * 10000L, pending.get(i).startTime);
			assertEquals(20000000L, pending.get(i).duration);
			assertEquals("data" + (6000 + i * 2000), pending.get(i).dataPayload);
		}
		assertNull(p.getDataPacket(0, false));
	}

	@Test
	public void multicastAuthorizerStartsNoListenerWhenItsPortIsTaken() throws Exception
	{
		// the port is held by a socket that does not share it: the authorizer gets no socket and must not run without one
		DatagramSocket taken = new DatagramSocket(SmoothStreamingMulticastAuthorizer.LISTENER_PORT);
		SmoothStreamingMulticastAuthorizer authorizer = new SmoothStreamingMulticastAuthorizer("239.1.2.3");
		try
		{
			authorizer.init();
			assertFalse(authorizer.isAlive());
		}
		finally
		{
			authorizer.shutdown();
			taken.close();
		}
	}
}
