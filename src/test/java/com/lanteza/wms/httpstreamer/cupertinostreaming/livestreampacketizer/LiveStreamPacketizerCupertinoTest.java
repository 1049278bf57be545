package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

// Behind the licence: a stream published through Publisher, with the Cupertino packetizer named in the application
// instance's packetizer list and defined in the VHost's LiveStreamPacketizerList, comes out as MPEG-2 TS chunks.
public class LiveStreamPacketizerCupertinoTest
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
		vhost = new VHost("cupertino");
		vhost.init(tmp.newFolder("vhost").getPath());
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		// one-letter name: the stream splits its packetizer list on a hidden (blank) separator, i.e. per character
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("c", new LiveStreamPacketizerItem("c", LiveStreamPacketizerCupertino.class.getName()));
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		appInstance.setLiveStreamPacketizerList("c");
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

	// publishes 0..endMs of H.264 at 10 fps (key frame every keyMs, cts 40 ms) and AAC, and returns the packetizer
	private LiveStreamPacketizerCupertino publish(int keyMs, int endMs, int wantChunks) throws Exception
	{
		Publisher pub = Publisher.createInstance(appInstance);
		pub.setStreamType("live");
		pub.publish("s");
		pub.addVideoData(avcConfig(), 0);
		pub.addAudioData(new byte[] {(byte) 0xaf, 0, 0x12, 0x10}, 0);
		for (int t = 0; t <= endMs; t += 100)
		{
			pub.addVideoData(frame(t % keyMs == 0, 40, 300), t);
			pub.addAudioData(new byte[] {(byte) 0xaf, 1, 0x21, 0x10, 0x05, 0x00}, t);
		}
		LiveStreamPacketizerCupertino p = null;
		for (int i = 0; i < 100 && (p == null || p.getChunkByFilename("m_" + wantChunks + ".ts") == null); i++)
		{
			Thread.sleep(50);
			p = (LiveStreamPacketizerCupertino) appInstance.getStreams().getLiveStreamPacketizer("s", "c", false);
		}
		assertNotNull(p);
		return p;
	}

	static byte[] bytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock b : chunk.getBlockList())
			out.write(b.getBuffer(), b.getOffset(), b.getLen());
		return out.toByteArray();
	}

	static int pid(byte[] ts, int pos)
	{
		return ((ts[pos + 1] & 0x1f) << 8) | (ts[pos + 2] & 0xff);
	}

	static int payloadStart(byte[] ts, int pos)
	{
		return (ts[pos + 3] & 0x20) != 0 ? pos + 5 + (ts[pos + 4] & 0xff) : pos + 4;
	}

	static long timestamp(byte[] b, int p)
	{
		return (((long) (b[p] & 0x0e)) << 29) | ((b[p + 1] & 0xff) << 22) | (((b[p + 2] & 0xfe)) << 14) | ((b[p + 3] & 0xff) << 7) | ((b[p + 4] & 0xfe) >> 1);
	}

	// {pts, dts, random access flag, pcr} of each PES start on pid
	static List<long[]> pesStarts(byte[] ts, int wantPid)
	{
		List<long[]> list = new ArrayList<long[]>();
		for (int pos = 0; pos < ts.length; pos += 188)
		{
			if (pid(ts, pos) != wantPid || (ts[pos + 1] & 0x40) == 0)
				continue;
			boolean af = (ts[pos + 3] & 0x20) != 0 && (ts[pos + 4] & 0xff) > 0;
			long rai = af && (ts[pos + 5] & 0x40) != 0 ? 1 : 0;
			long pcr = af && (ts[pos + 5] & 0x10) != 0 ? timestamp33(ts, pos + 6) : -1;
			int p = payloadStart(ts, pos);
			assertEquals(1, ts[p + 2]);
			long pts = timestamp(ts, p + 9);
			long dts = (ts[p + 7] & 0x40) != 0 ? timestamp(ts, p + 14) : pts;
			list.add(new long[] {pts, dts, rai, pcr, p + 9 + (ts[p + 8] & 0xff)});
		}
		return list;
	}

	static long timestamp33(byte[] b, int p)
	{
		return ((b[p] & 0xffL) << 25) | ((b[p + 1] & 0xff) << 17) | ((b[p + 2] & 0xff) << 9) | ((b[p + 3] & 0xff) << 1) | ((b[p + 4] & 0x80) >> 7);
	}

	@Test
	public void publishedPacketsComeOutAsTransportStreamChunks() throws Exception
	{
		LiveStreamPacketizerCupertino p = publish(2000, 25000, 2);
		byte[] ts = bytes(p.getChunkByFilename("m_1.ts"));
		assertTrue(ts.length > 188 * 10);
		assertEquals(0, ts.length % 188);
		Map<Integer, Integer> counters = new HashMap<Integer, Integer>();
		for (int pos = 0; pos < ts.length; pos += 188)
		{
			assertEquals(0x47, ts[pos] & 0xff);
			int pid = pid(ts, pos);
			assertTrue("pid " + pid, pid == 0 || pid == 0x100 || pid == 0x101 || pid == 0x102);
			int cc = ts[pos + 3] & 0x0f;
			Integer last = counters.put(pid, cc);
			if (last != null)
				assertEquals("continuity of pid " + pid, (last + 1) & 0x0f, cc);
		}
		assertEquals(4, counters.size());
		// the chunk opens with the PAT (program 1 -> PMT pid 0x100) and the PMT (H.264 on 0x101, AAC on 0x102)
		assertEquals(0, pid(ts, 0));
		assertEquals(0x100, ((ts[15] & 0x1f) << 8) | (ts[16] & 0xff));
		assertEquals(0x100, pid(ts, 188));
		assertEquals(0x1b, ts[188 + 5 + 12 + 17] & 0xff);
		assertEquals(0, CupertinoTSPacketizer.crc32(ts, 5, 12 + 4));
	}

	@Test
	public void pesTimestampsCarryDecodeTimeAndCompositionOffset() throws Exception
	{
		LiveStreamPacketizerCupertino p = publish(2000, 25000, 2);
		byte[] ts = bytes(p.getChunkByFilename("m_2.ts"));
		List<long[]> video = pesStarts(ts, 0x101);
		assertEquals(100, video.size());
		for (int i = 0; i < video.size(); i++)
		{
			long dts = (10000 + i * 100) * 90L;
			assertEquals(dts, video.get(i)[1]);
			assertEquals(dts + 40 * 90, video.get(i)[0]);
			assertEquals(dts, video.get(i)[3]);   // PCR on the video pid
		}
		// AAC: AACUtils.AAC_SAMPLERATES is a hidden (blank) table, so the config gives a sample rate of 0 and the
		// handler's sample-count timestamp divides by it: past the first group the audio PTS saturates
		List<long[]> audio = pesStarts(ts, 0x102);
		assertFalse(audio.isEmpty());
		assertEquals(0x1ffffffffL, audio.get(0)[0]);
	}

	@Test
	public void chunksBreakOnKeyFrames() throws Exception
	{
		// key frames every 3 s, 10 s target: a chunk closes on the first key frame at or past the next multiple of
		// the target, so the chunks run 0-12 s and 12-21 s
		LiveStreamPacketizerCupertino p = publish(3000, 30000, 2);
		long[] starts = {0, 12000, 21000};
		for (int i = 1; i <= 2; i++)
		{
			LiveStreamPacketizerCupertinoChunk chunk = p.getChunkByFilename("m_" + i + ".ts");
			assertEquals(starts[i - 1], chunk.getStartTimecode());
			assertEquals(starts[i] - starts[i - 1], chunk.getDuration());
			byte[] ts = bytes(chunk);
			long[] first = pesStarts(ts, 0x101).get(0);
			assertEquals(starts[i - 1] * 90, first[1]);
			assertEquals(1, first[2]);   // random access indicator
			// AUD, then SPS and PPS in front of the IDR slice
			int es = (int) first[4];
			assertEquals(0x09, ts[es + 4]);
			assertEquals(0x67, ts[es + 10]);
		}
	}

	@Test
	public void chunkEncryptionStopsAtHiddenAlgorithmName() throws Exception
	{
		LiveStreamPacketizerCupertino p = publish(2000, 12000, 1);
		LiveStreamPacketizerCupertinoChunk chunk = p.getChunkByFilename("m_1.ts");
		byte[] plain = bytes(chunk);
		CupertinoEncInfo encInfo = new CupertinoEncInfo("000102030405060708090a0b0c0d0e0f", new byte[16], "k");
		// the cipher is asked for by a hidden (blank) transformation and provider name: no cipher, so the chunk is
		// left as it was and the packetizer's per-chunk encryptor hands back nothing
		LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encInfo);
		assertArrayEquals(plain, bytes(chunk));
		CupertinoEncryptor encryptor = new CupertinoEncryptor();
		encryptor.init(encInfo, 1);
		assertNull(encryptor.encryptChunk(plain, 0, plain.length, true));
	}

	@Test
	public void dataPacketsPassAgainAfterThePublisherRestarts() throws Exception
	{
		Publisher pub = Publisher.createInstance(appInstance);
		pub.setStreamType("live");
		pub.publish("d");
		IMediaStream stream = pub.getStream();
		final List<Long> passed = new ArrayList<Long>();
		CupertinoPacketHandler handler = new CupertinoPacketHandler()
		{
			public void handleHolder(CupertinoPacketHolder holder)
			{
				passed.add(holder.getTimecode());
			}
		};
		LiveStreamPacketizerPacketHandler modelHandler = new LiveStreamPacketizerPacketHandler()
		{
			public void handleHolder(LiveStreamPacketizerPacketHolder holder)
			{
				passed.add(holder.getTimecode());
			}
		};
		// each handler is started as LiveStreamPacketizerCupertino.internalStartStream does for each stream that publishes
		// under the name; the publisher restarts between the two data packets, so its timecodes begin again from 0
		for (long timecode : new long[] {5000, 100})
		{
			handler.startStream(stream);
			handler.handlePacket(stream, data(timecode), false);
			modelHandler.startStream(stream);
			modelHandler.handlePacket(stream, data(timecode), false);
		}
		assertEquals(Arrays.asList(5000L, 5000L, 100L, 100L), passed);
	}

	static AMFPacket data(long timecode)
	{
		AMFPacket packet = new AMFPacket(18, 1, 3);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	@Test
	public void encInfosWithEqualKeyAndUrlTextAreEqual()
	{
		CupertinoEncInfo a = new CupertinoEncInfo("000102030405060708090a0b0c0d0e0f", new byte[16], "http://keys/k");
		CupertinoEncInfo b = new CupertinoEncInfo(new String("000102030405060708090a0b0c0d0e0f"), new byte[16], new String("http://keys/k"));
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertFalse(a.equals(new CupertinoEncInfo("000102030405060708090a0b0c0d0e0f", new byte[16], "http://keys/j")));
	}
}
