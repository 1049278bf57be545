package com.lanteza.wms.stream.live;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

public class MediaStreamLiveTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private VHost vhost;
	private IApplicationInstance appInstance;
	/**
	 * Pre-incremented, so client ids start at 1.
	 */
	private int clientIds = 0;

	@Before
	public void setUp()
	{
		MediaStreamBase.sinfo.put("", BigInteger.ZERO); // the licensed state, put by the test
		new Server();
		vhost = new VHost("livetest");
		vhost.init(tmp.getRoot().getPath());
		// The "live" type pairs MediaStreamLive with MediaStreamLivePlay, which both instanceof
		// checks rely on.
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		appInstance.setStreamType("live");
	}

	@After
	public void tearDown()
	{
		MediaStreamBase.sinfo.clear();
	}

	private Client newClient()
	{
		Client client = new Client(vhost, ++clientIds);
		client.setAppInstance(appInstance);
		appInstance.initClient(client);
		client.setStreamReadAccess("*");
		client.setStreamWriteAccess("*");
		return client;
	}

	static int indexOf(byte[] hay, byte[] needle)
	{
		outer: for (int i = 0; i + needle.length <= hay.length; i++)
		{
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	// what ModuleCore does on "publish" and "play", then what RequestProcessData does per video message and ResponseStreams per write
	@Test
	public void publishedPacketsReachPlayer() throws Exception
	{
		Client pubClient = newClient();
		IMediaStream pub = appInstance.getStreams().getStream(pubClient, 1, true);
		assertTrue(pub instanceof MediaStreamLive);
		pub.setOpen(true);
		pub.setName("cam");
		pub.startPublishing();
		// Once publishing, the stream can be found by its name.
		assertSame(pub, appInstance.getStreams().getStream("cam"));

		Client playClient = newClient();
		IMediaStream play = appInstance.getStreams().getStream(playClient, 1, true);
		assertTrue(play.getPlayer() instanceof MediaStreamLivePlay);
		play.setOpen(true);
		play.setPlay(true);
		play.setName("cam", null, null, null, 0, -1, 1);
		// The stream is registered with the client, reset and only then started.
		playClient.addPlayStreams(play);
		play.getPlayer().reset(true);
		play.getPlayer().startPlay();

		byte[][] frames = new byte[4][];
		for (int i = 0; i < frames.length; i++)
		{
			// The first frame's leading byte differs from the rest; the last byte 0x60 + i makes
			// each frame unique for indexOf.
			frames[i] = new byte[]{(byte)(i == 0 ? 0x12 : 0x22), 0x51, 0x52, 0x53, 0x54, 0x55, 0x56, (byte)(0x60 + i)};
			pub.setVideoSize(frames[i].length);
			// Timecodes 0, 40, 80 and 120 ms.
			pub.setVideoTC(i * 40);
			pub.startVideoPacket();
			pub.addVideoData(frames[i], 0, frames[i].length);
		}
		// Before the flush the packets need not be visible to players; after it all four must be.
		pub.flush();
		assertEquals(frames.length, pub.getPlayPackets().size());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long[] stats = new long[10];
		// A single call must write all four frames.
		int written = play.getPlayer().play(out, playClient.getRespAMFAudioObj(play), playClient.getRespAMFVideoObj(play), playClient.getRespAMFDataObj(play), stats);
		byte[] bytes = out.toByteArray();
		assertTrue(written > 0);
		// The returned count equals the bytes actually written.
		assertEquals(written, bytes.length);
		int last = -1;
		for (byte[] frame : frames)
		{
			int at = indexOf(bytes, frame);
			assertTrue("frame sent in order", at > last);
			last = at;
		}
	}

	// LiveReceiver turns sorting on only through a property under a hidden name, so the rule is asserted on its sorter
	@Test
	public void sorterReleasesPacketsInTimecodeOrderAfterTheWindow()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		// Arrivals are 1000, 1010, 1020, 1030 and 1040; with a 250 window the first is due at
		// 1250.
		long[] tcs = {100, 40, 80, 40, 200};
		AMFPacket[] packets = new AMFPacket[tcs.length];
		for (int i = 0; i < tcs.length; i++)
		{
			packets[i] = new AMFPacket(9, 1, 1);
			packets[i].setAbsTimecode(tcs[i]);
			sorter.addVideo(packets[i], 1000 + i * 10);
		}

		// At 1249 the earliest packet has waited only 249.
		assertTrue(sorter.getPackets(1249, 250).isEmpty());
		// At 1280 the four packets that arrived by 1030 have waited 250 or more; the one from 1040
		// has not.
		List<AMFPacket> out = sorter.getPackets(1280, 250);
		// the front leaves once its wait is over, in timecode order (equal timecodes in arrival order); a later timecode waits its own turn
		assertEquals(4, out.size());
		assertSame(packets[1], out.get(0));
		assertSame(packets[3], out.get(1));
		assertSame(packets[2], out.get(2));
		assertSame(packets[0], out.get(3));
		// The last packet is due at 1040 + 250 = 1290, not a moment before.
		assertTrue(sorter.getPackets(1289, 250).isEmpty());
		assertSame(packets[4], sorter.getPackets(1290, 250).get(0));
	}
}
