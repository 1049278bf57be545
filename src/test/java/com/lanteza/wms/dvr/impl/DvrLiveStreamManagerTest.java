package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.IDvrChunkReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.dvr.mbr.DvrChunkSpans;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.DvrSpanGap;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

/**
 * The DVR stream manager of a live stream, made through the application instance's packetizer list as
 * LiveStreamDvrRecorderBase.createDvrManager gets it. The recorder itself never gets past its licence check (it reads
 * one blank licence key as a String and as a BigInteger), and a recording store never gets a file system (its class
 * name is a hidden string; DvrFileSystemFactory gives null), so the store a manager can fill is the edge store
 * (DvrRepeaterStreamStore) that takes an origin's manifest entries, as DvrLiveRepeaterReceiver hands them on.
 */
public class DvrLiveStreamManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private VHost vhost;
	private IApplicationInstance inst;

	@Before
	public void setUp() throws Exception
	{
		if (Server.getInstance() == null)
			new Server();
		// as Server.startServer does before any stream is made (the start itself stops at the licence)
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		vhost = new VHost("dvr");
		vhost.init(tmp.getRoot().getPath());
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("dvr", new LiveStreamPacketizerItem("dvr", DvrLiveStreamManager.class.getName()));
		inst = vhost.getApplication("live").getAppInstance("_definst_");
		inst.setLiveStreamPacketizerList("dvr");
	}

	@After
	public void tearDown()
	{
		vhost.shutdown();
	}

	static List<DvrManifestEntry> recording(String name, int chunks, long packetStart)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, packetStart, 50000 + packetStart, new TimeMapRecord(0, packetStart, 50000 + packetStart)));
		for (int i = 0; i < chunks; i++)
			entries.add(new DvrManifestChunkEntry(9, i, 2000 * i, 2000 * (i + 1), packetStart + 2000 * i, 50000 + packetStart + 2000 * i, new DvrChunkArtifact(name, "c" + i, 10 + i)));
		return entries;
	}

	private IDvrStreamStore edgeStore(String stream, int chunks, long packetStart)
	{
		DvrLiveStreamManager manager = (DvrLiveStreamManager) inst.getStreams().getLiveStreamPacketizer(stream, "dvr", true);
		manager.initialManifest(stream + ".0", new DvrInternalManifest());
		manager.addManifestEntries(stream + ".0", recording(stream, chunks, packetStart));
		return manager.getStreamStore(stream + ".0");
	}

	@Test
	public void recorderRefusesWithoutLicence()
	{
		try
		{
			new LiveStreamDvrRecorder();
			fail("the DVR recorder must refuse without a licence");
		}
		catch (LicensingException e)
		{
		}
		catch (NumberFormatException e)
		{
			// the refusal's message is made by RTMPRequestAdapter.fN from a hidden (blank) string, which throws first
		}
	}

	@Test
	public void packetHandlerRecordsDataPacketsAgainAfterThePublisherRestarts()
	{
		// the recorder that owns this handler stops at its licence check (above), so the test drives its handler as
		// LiveStreamDvrRecorder.internalStartStream and internalHandlePacket do
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		IMediaStream stream = inst.getStreams().getStreamClientless(1, "live");
		final List<Long> passed = new ArrayList<Long>();
		DvrPacketHandler handler = new DvrPacketHandler()
		{
			public void handleHolder(DvrPacketHolder holder)
			{
				passed.add(holder.getPacketTimecode());
			}
		};
		// the publisher restarts between the two data packets, so its timecodes begin again from 0
		for (long timecode : new long[] {5000, 100})
		{
			AMFPacket packet = new AMFPacket(18, 1, 3);
			packet.setAbsTimecode(timecode);
			handler.startStream(stream);
			handler.handlePacket(stream, new DvrAMFPacket(packet, timecode));
		}
		assertEquals(Arrays.asList(5000L, 100L), passed);
	}

	@Test
	public void originEntriesReachTheManagersStoreAndItsManifestReadsBack()
	{
		IDvrStreamStore store = edgeStore("s", 3, 1000);
		assertTrue(store instanceof DvrRepeaterStreamStore);
		assertSame(store, ((DvrLiveStreamManager) inst.getStreams().getLiveStreamPacketizer("s", "dvr", false)).getDefaultStreamingStore());

		DvrInternalManifest read = new DvrInternalManifest();
		read.deserialize(store.getManifest().serialize(false));
		List<DvrManifestEntry> chunks = read.getRecordedEntries(9);
		assertEquals(3, chunks.size());
		for (int i = 0; i < 3; i++)
		{
			DvrManifestChunkEntry chunk = (DvrManifestChunkEntry) chunks.get(i);
			assertEquals(2000 * i, chunk.getStartTimecode());
			assertEquals(2000 * (i + 1), chunk.getStopTimecode());
			assertEquals("c" + i, chunk.getDvrArtifact().artifact);
		}
		assertEquals(6000, read.getTimeMap().toDvr(7000, com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale.PACKET_TIME));
	}

	@Test
	public void playlistIndexesAlignOntoEachBitratesChunksByPacketTime()
	{
		// the higher bit rate joined 4 s later: its chunk 0 carries the packets of the lower one's chunk 2
		IDvrStreamStore low = edgeStore("low", 5, 1000);
		IDvrStreamStore high = edgeStore("high", 3, 5000);
		IDvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(null, Arrays.asList(100000L, 200000L), Arrays.asList(low, high));

		for (int i = 0; i < 5; i++)
		{
			DvrMbrAlignedEntry l = alignment.getAlignedEntryByIndex(low, i);
			assertSame(low, l.actualStore);
			assertEquals(i, l.actualStoreIndex);
			assertEquals(0, l.delta);
		}
		for (int i = 0; i < 2; i++)
		{
			DvrMbrAlignedEntry h = alignment.getAlignedEntryByIndex(high, i);
			assertSame("before the high rate starts, the low rate's chunk stands in", low, h.actualStore);
			assertEquals(i, h.actualStoreIndex);
		}
		for (int i = 2; i < 5; i++)
		{
			DvrMbrAlignedEntry h = alignment.getAlignedEntryByIndex(high, i);
			assertSame(high, h.actualStore);
			assertEquals(i - 2, h.actualStoreIndex);
			assertEquals(4000, h.delta);
		}
		assertNull(alignment.getAlignedEntryByIndex(high, 5).actualStore);
	}

	@Test
	public void gapFilledWhenRealigningTakesTheOffsetOfItsAlternateChunk()
	{
		// as above; then the low rate records on (chunks 5 and 6) while the high rate has stopped
		IDvrStreamStore low = edgeStore("lo", 5, 1000);
		IDvrStreamStore high = edgeStore("hi", 3, 5000);
		IDvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(null, Arrays.asList(100000L, 200000L), Arrays.asList(low, high));
		low.getDvrManager().addManifestEntries("lo.0", recording("lo", 7, 1000).subList(6, 8));

		// the high rate has no chunk for index 5: the alignment is brought up to date and its new gap filled from the low rate
		assertSame(low, alignment.getAlignedEntryByIndex(high, 5).actualStore);
		DvrPlaylistAlignmentEntry h = alignment.getAlignmentByBitrate(200000L);
		for (int i = 5; i < 7; i++)
		{
			assertTrue(h.hasAlternative(i));
			assertEquals("the same offset as the gap filled when first aligned", h.getStoreDelta(0), h.getStoreDelta(i));
		}
	}

	@Test
	public void chunkWhoseReadFailsGivesNoChunk()
	{
		IDvrChunkReader reader = new IDvrChunkReader()
		{
			public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String resource)
			{
			}

			public String getMediaName()
			{
				return "c0";
			}

			public void open()
			{
			}

			public long length()
			{
				return 64;
			}

			public int read(byte[] buf, int off, int len) throws IOException
			{
				throw new IOException("read failed");
			}

			public void close()
			{
			}
		};
		assertNull(DvrChunkReaderUtils.retrieveChunk(reader));
	}

	@Test
	public void gapsOfALongRecordingComeInTimeOrder()
	{
		// 90 kHz packet times nine hours apart differ by more than an int holds
		DvrChunkSpans spans = new DvrChunkSpans("low");
		spans.addGap(new DvrSpanGap(IDvrConstants.DvrTimeScale.PACKET_TIME, 3000000000L, 3000090000L));
		spans.addGap(new DvrSpanGap(IDvrConstants.DvrTimeScale.PACKET_TIME, 90000L, 180000L));
		assertEquals(90000L, spans.getGaps().first().startTime);
		assertEquals(3000000000L, spans.getGaps().last().startTime);
	}

	@Test
	public void dvrByteReaderKeepsAResponseHeaderThatArrivesInTwoReads() throws Exception
	{
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final String head = "HTTP/1.1 200 OK\r\n", rest = "Server: origin\r\n\r\n";
		Thread origin = new Thread()
		{
			public void run()
			{
				try (Socket s = server.accept())
				{
					OutputStream out = s.getOutputStream();
					out.write(head.getBytes());
					out.flush();
					Thread.sleep(300);
					out.write(rest.getBytes());
					out.flush();
				}
				catch (Exception e)
				{
				}
			}
		};
		origin.start();
		class Reader extends HTTPDvrByteReader
		{
			Reader()
			{
				super("127.0.0.1", server.getLocalPort());
			}

			String response()
			{
				SendResult r = sendRequest("GET /c0 HTTP/1.1\r\n\r\n".getBytes(), 0, false);
				return new String(r.buffer, 0, (int)Math.min(r.headerLength, r.buffer.length));
			}
		}
		Reader reader = new Reader();
		reader.connect();
		assertEquals(head + rest, reader.response());
		reader.close();
		origin.join();
		server.close();
	}
}
