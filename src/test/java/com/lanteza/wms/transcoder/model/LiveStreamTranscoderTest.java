package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

public class LiveStreamTranscoderTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private VHost vhost = null;
	private IApplicationInstance appInstance = null;

	@BeforeClass
	public static void loadStandIn()
	{
		// TranscoderSessionNative's own loading reads a list file under a hidden name, so the stand-in is loaded here
		System.load(new File("target/native/libtranscoderstandin.so").getAbsolutePath());
	}

	@Before
	public void setUp() throws Exception
	{
		if (Server.getInstance() == null)
			new Server();
		vhost = new VHost("transcodertest");
		vhost.init(tmp.getRoot().getAbsolutePath() + File.separator);
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		appInstance.setStreamType("live");
	}

	@After
	public void tearDown()
	{
		vhost.shutdown();
	}

	private static void set(Class<?> cls, Object obj, String name, Object value) throws Exception
	{
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(obj, value);
	}

	// Behind the licence: no licensed state passes the constructor's check (it fails on hidden blanks), so the
	// transcoder is made without its constructor body, with the values its field initializers give.
	static LiveStreamTranscoder transcoderBehindLicence() throws Exception
	{
		Object rf = Class.forName("sun.reflect.ReflectionFactory").getMethod("getReflectionFactory").invoke(null);
		Constructor<?> base = LiveStreamTranscoderBase.class.getDeclaredConstructor();
		Constructor<?> c = (Constructor<?>)rf.getClass().getMethod("newConstructorForSerialization", Class.class, Constructor.class).invoke(rf, LiveStreamTranscoder.class, base);
		LiveStreamTranscoder t = (LiveStreamTranscoder)c.newInstance();
		Class<?> cls = LiveStreamTranscoder.class;
		set(cls, t, "session", new TranscoderSession());
		set(cls, t, "stream", new TranscoderStream());
		set(cls, t, "streamNameGroupDelayStartTimeout", 5000L);
		set(cls, t, "actionListeners", new HashSet<ILiveStreamTranscoderActionNotify>());
		set(cls, t, "sourceStreamFrameRate", 29.97);
		set(cls, t, "sourceStreamMaxFrameRate", 80.0);
		set(cls, t, "licenseHolder", new LicenseHolder());
		t.setVideoDecodingBuffers(1);
		t.setVideoEncodingBuffers(2);
		t.setAudioDecodingBuffers(1);
		t.setAudioEncodingBuffers(2);
		t.setSortPackets(true);
		t.setSortBufferSize(750);
		t.setSortFlushInterval(75);
		return t;
	}

	// a 640x360 baseline SPS, and the FLV video tag of its AVC decoder configuration record
	static final byte[] SPS = {0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xda, 0x02, (byte)0x80, (byte)0xbf, (byte)0xe5, (byte)0xc0, 0x44, 0x00, 0x00, 0x03, 0x00, 0x04, 0x00, 0x00, 0x03, 0x00, (byte)0xc8, 0x3c, 0x58, (byte)0xba, (byte)0x80};
	static final byte[] PPS = {0x68, (byte)0xce, 0x3c, (byte)0x80};

	static AMFPacket videoPacket(byte[] data, long timecode)
	{
		AMFPacket packet = new AMFPacket(9, 1, data.length);
		packet.setDataBuffer(data);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	static AMFPacket avcConfigPacket()
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[]{0x17, 0, 0, 0, 0, 1, SPS[1], SPS[2], SPS[3], (byte)0xff, (byte)0xe1, 0, (byte)SPS.length}, 0, 13);
		b.write(SPS, 0, SPS.length);
		b.write(new byte[]{1, 0, (byte)PPS.length}, 0, 3);
		b.write(PPS, 0, PPS.length);
		return videoPacket(b.toByteArray(), 0);
	}

	// a listener as a site's module would add: it puts in the destination a template would give (one H.264 encode,
	// fit to 320 wide), and keeps the codec info that the decoder reports
	static class Listener implements InvocationHandler
	{
		volatile MediaCodecInfoVideo decodeCodecInfo = null;

		public Object invoke(Object proxy, Method method, Object[] args)
		{
			if (method.getName().equals("onInitAfterLoadTemplate"))
			{
				LiveStreamTranscoder transcoder = (LiveStreamTranscoder)args[0];
				TranscoderStreamDestination dest = new TranscoderStreamDestination();
				dest.setName("320p");
				dest.setStreamName("cam_320p");
				dest.setEnable(true);
				TranscoderStreamDestinationVideo video = dest.addVideo();
				video.setCodec(7);
				video.setFrameSizeFitMode(TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH);
				video.setFrameSizeWidth(320);
				video.setFrameSizeHeight(180);
				transcoder.getTranscodingStream().putDestination(dest.getName(), dest);
			}
			else if (method.getName().equals("onSessionVideoDecodeCodecInfo"))
				decodeCodecInfo = (MediaCodecInfoVideo)args[1];
			else if (method.getName().equals("hashCode"))
				return System.identityHashCode(proxy);
			else if (method.getName().equals("equals"))
				return proxy == args[0];
			return null;
		}

		ILiveStreamTranscoderActionNotify notifier()
		{
			return (ILiveStreamTranscoderActionNotify)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ILiveStreamTranscoderActionNotify.class}, this);
		}
	}

	@Test
	public void transcoderRefusesWithoutLicenceAndSessionTakesPacketsToItsDecoder() throws Exception
	{
		LiveStreamTranscoderItem item = new LiveStreamTranscoderItem("transcoder", LiveStreamTranscoder.class.getName());
		IMediaStream stream = appInstance.getStreams().getStreamClientless(1, appInstance.getStreamType());
		assertTrue(stream instanceof MediaStreamLive);
		stream.setName("cam");
		assertNull(LiveStreamTranscoderFactory.createInstance(stream, item));
		try
		{
			new LiveStreamTranscoder();
			fail("transcoder made without a licence");
		}
		catch (Exception e)
		{
		}

		LiveStreamTranscoder transcoder = transcoderBehindLicence();
		Listener listener = new Listener();
		transcoder.addActionListener(listener.notifier());
		transcoder.init("cam", item.getName(), appInstance, item);
		TranscoderSession session = transcoder.getTranscodingSession();
		// the licence counter's acceptance of the transcode, which LiveReceiver's licence check would give
		assertTrue(transcoder.getLicenseHolder().grabConnection(true));
		try
		{
			assertNotEquals(0, session.getNativeObj());
			assertNotNull(session.getVideoEncoderWorker("320p"));
			assertNotNull(session.getVideoDecoderWorker());

			transcoder.handlePacket(stream, avcConfigPacket());
			transcoder.handlePacket(stream, videoPacket(new byte[]{0x17, 1, 0, 0, 0, 0, 0, 0, 5, 0x65, (byte)0x88, (byte)0x84, 0x00, 0x33}, 40));
			assertEquals(2, session.getMediaPacketsVideoProcessed());

			// the decoder worker runs on the VHost's handler pool and parses the codec config; the stand-in refuses the
			// decoder and the codec config, so the encoders are never set up and the key frame is dropped undecoded
			long end = System.currentTimeMillis() + 5000;
			while (listener.decodeCodecInfo == null && System.currentTimeMillis() < end)
				Thread.sleep(10);
			assertNotNull(listener.decodeCodecInfo);
			assertEquals(640, listener.decodeCodecInfo.getVideoWidth());
			assertEquals(360, listener.decodeCodecInfo.getVideoHeight());
			end = System.currentTimeMillis() + 5000;
			while ((session.getVideoDecoderWorker().isRunning() || session.getSessionVideo().peekPacket() != null) && System.currentTimeMillis() < end)
				Thread.sleep(10);
			assertNull(session.getSessionVideo().peekPacket());
			assertFalse(session.getSessionVideo().isPacketInProcess());
			// no decoded frame was counted, none reached the scaler
			assertEquals(0, session.getSessionVideo().getDecoderNextFrame());
		}
		finally
		{
			transcoder.shutdown(stream);
		}
	}

	static TranscoderStreamDestination destination(TranscoderStream stream, String name, int videoCodec, int audioCodec, boolean enable)
	{
		TranscoderStreamDestination dest = new TranscoderStreamDestination();
		dest.setName(name);
		dest.setStreamName("cam_" + name);
		dest.setEnable(enable);
		TranscoderStreamDestinationVideo video = dest.addVideo();
		video.setCodec(videoCodec);
		video.setBitrate(800000);
		video.setFrameSizeWidth(640);
		video.setFrameSizeHeight(360);
		if (audioCodec != 0)
		{
			TranscoderStreamDestinationAudio audio = dest.addAudio();
			audio.setCodec(audioCodec);
			audio.setBitrate(96000);
		}
		stream.putDestination(name, dest);
		return dest;
	}

	@Test
	public void streamNameGroupKeepsValidMembersAndRegistersWithTheStreamMapWhileActive() throws Exception
	{
		IMediaStream stream = appInstance.getStreams().getStreamClientless(1, appInstance.getStreamType());
		stream.setName("cam");
		LiveStreamTranscoder transcoder = transcoderBehindLicence();
		TranscoderStream tstream = transcoder.getTranscodingStream();
		destination(tstream, "hd", 7, 10, true);
		destination(tstream, "videoonly", 7, TranscoderStream.TRANSCODING_DISABLE, true);
		destination(tstream, "off", 7, 10, false);
		destination(tstream, "sorenson", 2, 0, true);
		TranscoderStreamNameGroup group = new TranscoderStreamNameGroup();
		group.setName("all");
		for (String name : new String[]{"hd", "videoonly", "off", "sorenson", "missing"})
		{
			TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
			member.setName(name);
			group.addMember(member);
		}
		tstream.getNameGroups().addNameGroup(group);

		LiveStreamTranscoderItem item = new LiveStreamTranscoderItem("transcoder", LiveStreamTranscoder.class.getName());
		transcoder.init("cam", item.getName(), appInstance, item);
		try
		{
			// init drops the members of a disabled or unknown destination, and a destination's disabled audio
			List<String> names = new ArrayList<String>();
			for (TranscoderStreamNameGroupMember member : group.getMembers())
			{
				names.add(member.getName());
				assertEquals(!member.getName().equals("videoonly"), member.isAudio);
			}
			assertEquals(Arrays.asList("hd", "videoonly", "sorenson"), names);
			assertEquals(TranscoderStreamNameGroup.STATE_ACTIVE, group.lifecycle);

			// no encoder has made codec info over the stand-in: the bitrates are known, the group is not ready
			TranscoderStreamNameGroupRediness rediness = new TranscoderStreamNameGroupRediness();
			group.checkRediness(rediness);
			assertTrue(rediness.isBitrateReady());
			assertFalse(rediness.isAllReady());
			assertNull(appInstance.getStreams().getNameGroupByGroupName("all"));

			// sent (as the delayed start does once it times out), a member whose video is not H.264 is dropped
			group.send(transcoder);
			MediaStreamMapGroup registered = appInstance.getStreams().getNameGroupByGroupName("all");
			assertNotNull(registered);
			assertEquals(new HashSet<String>(Arrays.asList("hd", "videoonly")), registered.getNames());
		}
		finally
		{
			transcoder.shutdown(stream);
		}
		assertEquals(TranscoderStreamNameGroup.STATE_SHUTDOWN, group.lifecycle);
		assertNull(appInstance.getStreams().getNameGroupByGroupName("all"));
	}

	@Test
	public void vorbisFramePublishesOnlyTheEncodedPacketsLength() throws Exception
	{
		IMediaStream stream = appInstance.getStreams().getStreamClientless(1, appInstance.getStreamType());
		stream.setName("cam");
		LiveStreamTranscoder transcoder = transcoderBehindLicence();
		destination(transcoder.getTranscodingStream(), "webm", 7, 9, true);
		LiveStreamTranscoderItem item = new LiveStreamTranscoderItem("transcoder", LiveStreamTranscoder.class.getName());
		transcoder.init("cam", item.getName(), appInstance, item);
		try
		{
			TranscoderSession session = transcoder.getTranscodingSession();
			TranscoderWorkerAudioEncoder worker = session.getAudioEncoderWorkers().get(0);
			worker.initializeEncoder(2, 48000);
			// the encoder hands back a 300-byte frame in a larger buffer
			TranscoderPacket packet = new TranscoderPacket();
			packet.buffer = new byte[4096];
			packet.len = 300;
			packet.timecode = 48000;
			assertTrue(worker.sendVorbisFrame(packet));
			TranscoderPacketSorterHolder holder = session.getPacketSorter().sorterStreams.get("webm").audioPackets.getLast();
			assertEquals(1000, holder.packetTimecode);
			assertEquals(2 + 300, holder.fragmentList.size());
		}
		finally
		{
			transcoder.shutdown(stream);
		}
	}

	@Test
	public void onMetadataGoesOutWhenChangedOrForced() throws Exception
	{
		TranscoderSession session = new TranscoderSession();
		TranscoderSessionDestination sessionDest = new TranscoderSessionDestination(session, destination(new TranscoderStream(), "meta", 7, 0, true));
		final List<AMFPacket> sent = new ArrayList<AMFPacket>();
		Map<String, TranscoderWorkerDataEncoder> workers = new HashMap<String, TranscoderWorkerDataEncoder>();
		workers.put("meta", new TranscoderWorkerDataEncoder()
		{
			public void addPassThroughOnMetadataUpdate(AMFPacket packet)
			{
				sent.add(packet);
			}
		});
		set(TranscoderSession.class, session, "dataEncoderWorkers", workers);
		AMFDataList meta = new AMFDataList();
		meta.add(new AMFDataItem("onMetaData"));
		meta.add(new AMFDataMixedArray());
		byte[] data = meta.serialize();
		AMFPacket packet = new AMFPacket(18, 0, data.length);
		packet.setDataBuffer(data);

		// the same metadata again, not forced, is not sent twice; forced, it is
		sessionDest.updateOnMetadata(packet, 0, false);
		sessionDest.sendOnMetadataUpdate();
		sessionDest.updateOnMetadata(packet, 40, false);
		sessionDest.sendOnMetadataUpdate();
		assertEquals(1, sent.size());
		sessionDest.updateOnMetadata(packet, 80, true);
		sessionDest.sendOnMetadataUpdate();
		assertEquals(2, sent.size());
		assertEquals(80, sent.get(1).getAbsTimecode());
	}

	@Test
	public void templateOverlayWithoutAlignmentIsAdded() throws Exception
	{
		Element overlay = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Overlay");
		TranscoderStreamDestinationVideo video = new TranscoderStreamDestination().addVideo();
		HashSet<Integer> overlayIndex = new HashSet<Integer>();
		TranscoderStreamUtils.loadConfigOverlay(overlay, video, overlayIndex);
		assertEquals(Collections.singleton(0), overlayIndex);
		assertNotNull(video.getAndClearPendingOverlays().get(0));
	}

	@Test
	public void frameSizeFitsWidthHeightOrSourceAfterCropAndRoundsUpToEven()
	{
		// fit width keeps the width and scales the height by the source's aspect; fit height the other way
		assertSize(320, 240, new TranscoderVideoFrameSize(320, 180, TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH, null, null, 0), 640, 480);
		assertSize(320, 180, new TranscoderVideoFrameSize(100, 180, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, null, null, 0), 640, 360);
		// odd results round up to even
		assertSize(300, 226, new TranscoderVideoFrameSize(300, 10, TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH, null, null, 0), 640, 480);
		assertSize(642, 360, new TranscoderVideoFrameSize(320, 180, TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE, null, null, 0), 641, 359);
		// letterbox and stretch keep the configured size
		assertSize(320, 180, new TranscoderVideoFrameSize(320, 180, TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX, null, null, 0), 640, 480);
		assertSize(320, 180, new TranscoderVideoFrameSize(320, 180, TranscoderStream.FRAMESIZE_FITMODE_STRETCH, null, null, 0), 640, 480);
		// a crop (left, right, top, bottom) is taken off the source first; a source rectangle replaces the source size
		assertSize(320, 180, new TranscoderVideoFrameSize(320, 0, TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH, new int[]{60, 100, 20, 70}, null, 0), 800, 450);
		assertSize(320, 240, new TranscoderVideoFrameSize(0, 240, TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT, null, new int[]{10, 10, 480, 360}, 0), 1920, 1080);
		// a crop larger than the source leaves one pixel
		assertSize(640, 2, new TranscoderVideoFrameSize(0, 2, TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE, new int[]{0, 0, 300, 300}, null, 0), 640, 480);
	}

	static void assertSize(long width, long height, TranscoderVideoFrameSize frameSize, long sourceWidth, long sourceHeight)
	{
		TranscoderVideoFrameSizeHolder holder = new TranscoderVideoFrameSizeHolder(frameSize);
		holder.calculateActualSize(sourceWidth, sourceHeight);
		assertEquals(width + "x" + height, holder.getActualWidth() + "x" + holder.getActualHeight());
	}

	@Test
	public void bitrateCalculatorSkipsConfigPacketsReplacesOddGapsAndStopsAfterItsDuration()
	{
		TranscoderSessionBitrateCalculator calc = new TranscoderSessionBitrateCalculator();
		calc.handlePacket(null, avcConfigPacket());
		// video: 1000-byte frames; the step back in time and the 1980 ms gap count as the default 30 ms
		long[] videoTimes = {0, 40, 20, 2000, 2040};
		for (long tc : videoTimes)
		{
			byte[] frame = new byte[1000];
			frame[0] = 0x27;
			frame[1] = 1;
			calc.handlePacket(null, videoPacket(frame, tc));
		}
		// audio: an AAC sequence header, then 200-byte frames every 23 ms
		AMFPacket config = new AMFPacket(8, 1, 4);
		config.setDataBuffer(new byte[]{(byte)0xaf, 0, 0x12, 0x10});
		calc.handlePacket(null, config);
		for (int i = 0; i < 4; i++)
		{
			byte[] frame = new byte[200];
			frame[0] = (byte)0xaf;
			frame[1] = 1;
			AMFPacket packet = new AMFPacket(8, 1, frame.length);
			packet.setDataBuffer(frame);
			packet.setAbsTimecode(i * 23);
			calc.handlePacket(null, packet);
		}
		assertTrue(calc.isCalculating());
		// bits of all but the last frame over the summed durations (the sums start at -1 in this code, hence the margin)
		assertEquals(4000L * 8 * 1000 / (40 + 30 + 30 + 40), calc.getVideoBitrate(), 2500);
		assertEquals(600L * 8 * 1000 / 69, calc.getAudioBitrate(), 1200);

		calc.startTimecode = System.currentTimeMillis() - calc.bitrateCalculatorDuration - 1;
		calc.handlePacket(null, videoPacket(new byte[]{0x27, 1, 0, 0, 0, 0}, 2080));
		assertFalse(calc.isCalculating());
	}

	@Test
	public void sorterMapsAPacketWithoutItsOwnSubmitTimecodeToTheClosestSubmitsWallClockTime()
	{
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession();
		long before = System.currentTimeMillis();
		sorter.addVideoSubmitTimecode(1000);
		sorter.addVideoSubmitTimecode(2000);
		TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(null, 9, 1040);
		sorter.addVideoPacket("cam", holder);
		assertTrue(holder.submitTimecode >= before);
	}

	@Test
	public void parameterValueDeepCopyCopiesItsArrays()
	{
		TranscoderNativeParameterValue src = new TranscoderNativeParameterValue();
		src.larValue = new long[]{1, 2};
		src.darValue = new double[]{0.5};
		TranscoderNativeParameterValue dst = new TranscoderNativeParameterValue();
		src.deepCopy(dst);
		dst.larValue[0] = 7;
		dst.darValue[0] = 9.0;
		assertEquals(1, src.larValue[0]);
		assertEquals(0.5, src.darValue[0], 0);
		assertEquals(7, dst.larValue[0]);
	}
}
