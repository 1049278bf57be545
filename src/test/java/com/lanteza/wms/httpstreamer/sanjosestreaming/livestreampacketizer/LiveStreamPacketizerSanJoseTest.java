package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater.SanJoseStreamerLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

// Behind the licence: a stream published through Publisher, with the San Jose packetizer named in the application
// instance's packetizer list and defined in the VHost's LiveStreamPacketizerList, reaches LiveStreamPacketizerSanJose;
// fragments and bootstrap are then built as the San Jose live repeater receiver builds them on an edge.
public class LiveStreamPacketizerSanJoseTest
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
		vhost = new VHost("sanjose");
		vhost.init(tmp.newFolder("vhost").getPath());
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		// one-letter name: the stream splits its packetizer list on a hidden (blank) separator, i.e. per character
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("j", new LiveStreamPacketizerItem("j", LiveStreamPacketizerSanJose.class.getName()));
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		appInstance.setLiveStreamPacketizerList("j");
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

	@Test
	public void publishedPacketsReachThePacketizerAndStopAtTheFragmentHeader() throws Exception
	{
		Publisher pub = Publisher.createInstance(appInstance);
		pub.setStreamType("live");
		pub.publish("s");
		pub.addVideoData(avcConfig(), 0);
		pub.addAudioData(new byte[] {(byte) 0xaf, 0, 0x12, 0x10}, 0);
		for (int t = 0; t <= 3000; t += 100)
		{
			pub.addVideoData(frame(t % 2000 == 0, 0, 300), t);
			pub.addAudioData(new byte[] {(byte) 0xaf, 1, 0x21, 0x10, 0x05, 0x00}, t);
		}
		List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();
		LiveStreamPacketizerSanJose p = null;
		for (int i = 0; i < 100 && items.size() < 10; i++)
		{
			Thread.sleep(50);
			p = (LiveStreamPacketizerSanJose) appInstance.getStreams().getLiveStreamPacketizer("s", "j", false);
			items.clear();
			if (p != null)
				p.getRepeaterItemsSanJose(items, -1);
		}
		// each packet opens fragment n at 0 ms (startChunkTS), then startChunk copies the fragment header's 4-byte box
		// name from a hidden (blank) string and throws, so the handler opens a new fragment for the next packet and
		// no fragment is ever closed
		assertTrue(items.size() >= 10);
		for (int i = 0; i < items.size(); i++)
		{
			assertEquals(1, items.get(i).getRepeaterType());
			assertEquals(i + 1, items.get(i).getChunkId());
			assertEquals(0, items.get(i).getTimecode());
		}
		assertNull(p.getChunkByIndex(1));
		assertFalse(p.isPlaylistReady());
	}

	@Test
	public void packetizerHandlerPassesDataPacketsAgainAfterThePublisherRestarts() throws Exception
	{
		Publisher pub = Publisher.createInstance(appInstance);
		pub.setStreamType("live");
		pub.publish("d");
		IMediaStream stream = pub.getStream();
		final List<Long> passed = new ArrayList<Long>();
		SanJosePacketHandler handler = new SanJosePacketHandler()
		{
			public void handleHolder(SanJosePacketHolder holder)
			{
				passed.add(holder.getTimecode());
			}
		};
		// as LiveStreamPacketizerSanJose.internalStartStream does for each stream that publishes under the name;
		// the publisher restarts between the two data packets, so its timecodes begin again from 0
		for (long timecode : new long[] {5000, 100})
		{
			AMFPacket packet = new AMFPacket(18, 1, 3);
			packet.setAbsTimecode(timecode);
			handler.startStream(stream);
			handler.handlePacket(stream, packet);
		}
		assertEquals(Arrays.asList(5000L, 100L), passed);
	}

	// feeds fragments {index, start, end} of FLV tags made from packets, as the edge's live repeater receiver does
	private LiveStreamPacketizerSanJose edge(long[][] fragments)
	{
		LiveStreamPacketizerSanJose p = (LiveStreamPacketizerSanJose) appInstance.getStreams().getLiveStreamPacketizer("e", "j", true);
		for (long[] f : fragments)
		{
			p.startChunkTS((int) f[0], true, LiveStreamPacketizerSanJose.STREAMMODE_TS, 10, 7, f[1], "", null);
			for (long t = f[1]; t < f[2]; t += 1000)
			{
				byte[] body = frame(t == f[1], 0, 20);
				AMFPacket packet = new AMFPacket(9, 1, body.length);
				packet.addData(body, 0, body.length);
				byte[] tag = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(packet, 9, 7, false, t));
				p.addToChunkTS(new SanJoseTSHolder(9, 7, tag, 0, tag.length, t));
			}
			p.endChunkTS(f[2]);
		}
		return p;
	}

	static int int32(byte[] b, int p)
	{
		return ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
	}

	// the fragment run table entries {number, start, duration} of a bootstrap; box names are hidden (blank), so each
	// box is its 4-byte size followed directly by its version and flags
	static List<long[]> fragmentRuns(byte[] abst)
	{
		assertEquals(abst.length, int32(abst, 0));
		int p = 4 + 4 + 4 + 1 + 4 + 8 + 8;
		while (abst[p] != 0)
			p++;
		p += 1 + 1 + 1 + 1 + 1 + 1 + 1;   // movie id end, server count, "", quality count, "", drm "", metadata ""
		assertEquals(1, abst[p++]);   // segment run tables
		int asrt = p;
		assertEquals(22, int32(abst, asrt));
		assertEquals(1, int32(abst, asrt + 10));   // one run: from segment 1, an open fragment count
		assertEquals(1, int32(abst, asrt + 14));
		assertEquals(-1, int32(abst, asrt + 18));
		p = asrt + 22;
		assertEquals(1, abst[p++]);   // fragment run tables
		int afrt = p;
		assertEquals(abst.length - afrt, int32(abst, afrt));
		assertEquals(1000, int32(abst, afrt + 8));
		int count = int32(abst, afrt + 14);
		assertEquals(afrt + 18 + count * 16, abst.length);
		List<long[]> runs = new ArrayList<long[]>();
		for (int i = 0, q = afrt + 18; i < count; i++, q += 16)
			runs.add(new long[] {int32(abst, q), ((long) int32(abst, q + 4) << 32) | (int32(abst, q + 8) & 0xffffffffL), int32(abst, q + 12)});
		return runs;
	}

	@Test
	public void fragmentsAndBootstrapParseBack() throws Exception
	{
		LiveStreamPacketizerSanJose p = edge(new long[][] {{1, 0, 4000}, {2, 4000, 8000}});
		// a fragment is the FLV tags of its packets: type, body size, timestamp, previous tag size
		LiveStreamPacketizerSanJoseChunk chunk = p.getChunkByIndex(2);
		assertEquals(4000, chunk.getStartTimecode());
		assertEquals(4000, chunk.getDuration());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock b : chunk.getBlockList())
			out.write(b.getBuffer(), b.getOffset(), b.getLen());
		byte[] f = out.toByteArray();
		assertEquals(4 * (11 + 29 + 4), f.length);
		for (int i = 0, q = 0; i < 4; i++, q += 44)
		{
			assertEquals(9, f[q]);
			assertEquals(29, int32(f, q) & 0xffffff);
			assertEquals(4000 + i * 1000, (int32(f, q + 4) >>> 8) | ((f[q + 7] & 0xff) << 24));
			assertEquals(40, int32(f, q + 40));
		}
		assertEquals(2, p.getABSTBoostrapVersion());
		List<long[]> runs = fragmentRuns(p.getABSTFullData());
		assertEquals(2, runs.size());
		assertArrayEquals(new long[] {1, 0, 4000}, runs.get(0));
		assertArrayEquals(new long[] {2, 4000, 4000}, runs.get(1));
	}

	@Test
	public void bootstrapRunTablesAcrossFragmentsAndAfterAGap() throws Exception
	{
		// six 4 s fragments, a 40 s gap before the sixth: numbering runs on, the run entry carries the new start time
		LiveStreamPacketizerSanJose p = edge(new long[][] {{1, 0, 4000}, {2, 4000, 8000}, {3, 8000, 12000}, {4, 12000, 16000}, {5, 16000, 20000}, {6, 60000, 64000}});
		assertEquals(6, p.getABSTBoostrapVersion());
		// the full bootstrap holds the last five fragments; its current media time is the first listed one's start
		byte[] full = p.getABSTFullData();
		List<long[]> runs = fragmentRuns(full);
		assertEquals(5, runs.size());
		for (int i = 0; i < 4; i++)
			assertArrayEquals(new long[] {2 + i, 4000 + i * 4000, 4000}, runs.get(i));
		assertArrayEquals(new long[] {6, 60000, 4000}, runs.get(4));
		assertEquals(4000, ((long) int32(full, 17) << 32) | int32(full, 21));
	}

	// a media list reader as the VHost's reader list names one; its list comes from the application's media list provider
	public static class ListReader extends MediaListReaderBase
	{
		public void setProperties(WMSProperties properties)
		{
		}

		public MediaList getMediaList()
		{
			return null;
		}
	}

	static class PlaylistIndex extends HTTPStreamerSanJoseIndex
	{
		long[] window(int i)
		{
			return new long[] {order.get(i).getPlayStart(), order.get(i).getPlayDuration()};
		}
	}

	@Test
	public void playlistRenditionKeepsItsPlayWindow() throws Exception
	{
		MediaReaderItem reader = new MediaReaderItem("smil", ListReader.class.getName());
		reader.setContentType(2);
		vhost.getMediaReaders().getMediaReaderDefs().put("smil", reader);
		MediaListRendition rendition = new MediaListRendition();
		rendition.setName("clip");
		rendition.setBitrateTotal(500000);
		rendition.setPlayStart(5000);
		rendition.setPlayDuration(20000);
		MediaListSegment segment = new MediaListSegment();
		segment.addRendition(rendition);
		MediaList list = new MediaList();
		list.addSegment(segment);
		((ApplicationInstance) appInstance).setMediaListProvider(r -> list);
		HTTPStreamerApplicationContextSanJoseStreamer ctx = new HTTPStreamerApplicationContextSanJoseStreamer();
		ctx.init(appInstance, null);
		PlaylistIndex index = new PlaylistIndex();
		index.init(ctx, null, "", "smil", "list", 0, -1);
		assertArrayEquals(new long[] {5000, 20000}, index.window(0));
	}

	@Test
	public void repeaterPlayerSendsATimecodePast24BitsAsExtendedTimestamp() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int sent = new SanJoseStreamerLiveRepeaterPlayer().packetOutput(out, new byte[0], 0, 0, new byte[20], 0, 20, 0x1234567L, 9, new AMFObj(4), new byte[12], 128);
		byte[] b = out.toByteArray();
		assertEquals(12 + 4 + 20, b.length);
		assertEquals(b.length, sent);
		assertArrayEquals(new byte[] {4, (byte)0xff, (byte)0xff, (byte)0xff}, java.util.Arrays.copyOfRange(b, 0, 4));
		assertArrayEquals(new byte[] {0x01, 0x23, 0x45, 0x67}, java.util.Arrays.copyOfRange(b, 12, 16));
	}
}
