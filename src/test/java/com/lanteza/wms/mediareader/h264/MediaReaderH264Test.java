package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3Test;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;

public class MediaReaderH264Test
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static Object defaultValue(Class<?> r)
	{
		if (r == boolean.class) return false;
		if (r == int.class) return 0;
		if (r == long.class) return 0L;
		return null;
	}

	static void box(DataOutputStream out, String type, byte[] body) throws Exception
	{
		out.writeInt(8 + body.length);
		out.writeBytes(type);
		out.write(body);
	}

	@Test
	public void readerFromFactoryOpensMP4AndStopsAtFirstBoxHeader() throws Exception
	{
		// ftyp, moov holding an mvhd (version 0, timescale 1000, duration 2000), mdat
		ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
		DataOutputStream m = new DataOutputStream(mvhd);
		m.writeInt(0); m.writeInt(0); m.writeInt(0); m.writeInt(1000); m.writeInt(2000);
		m.write(new byte[80]);
		ByteArrayOutputStream moov = new ByteArrayOutputStream();
		box(new DataOutputStream(moov), "mvhd", mvhd.toByteArray());
		File f = tmp.newFile("a.mp4");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		box(out, "ftyp", new byte[]{'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm'});
		box(out, "moov", moov.toByteArray());
		box(out, "mdat", new byte[16]);
		out.close();

		IApplicationInstance app = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IApplicationInstance.class}, (p, mt, a) -> defaultValue(mt.getReturnType()));
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IMediaStream.class}, (p, mt, a) -> defaultValue(mt.getReturnType()));
		MediaReaderItem item = new MediaReaderItem("mp4", MediaReaderH264.class.getName());
		item.setFileExtension("mp4");
		MediaReaderList readers = new MediaReaderList();
		readers.getMediaReaderDefs().put("mp4", item);
		MediaReaderH264 r = (MediaReaderH264)MediaReaderFactory.getInstance(app, readers, "MP4");
		// the default random-access reader class name is hidden (blank)
		r.randomAccessReaderClass = MediaReaderMP3Test.FileReader.class.getName();
		r.init(app, stream, "mp4", f.getParent(), f.getName());
		r.open(f.getName(), "mp4");

		// QTUtils.readAtomHeader reads the first box's size and type, then decodes the type with a hidden (blank) charset
		// name, which throws: the container is not built and the reader stays closed, its index reader past that header
		assertTrue(r.metaFileStream.isOpen());
		assertEquals(8, r.metaFileStream.getFilePointer());
		assertFalse(r.isOpen());
		r.close();
	}

	static FastIntDirect ints(int fields, int... values)
	{
		ByteBuffer b = ByteBuffer.allocate(values.length * 4);
		for (int v : values)
			b.putInt(v);
		FastIntDirect t = new FastIntDirect();
		t.setEntrySize(fields * 4);
		t.setDataSize(4);
		t.setData(b.array());
		return t;
	}

	static FastLongDirect longs(int size, long... values)
	{
		ByteBuffer b = ByteBuffer.allocate(values.length * size);
		for (long v : values)
		{
			if (size == 8)
				b.putLong(v);
			else
				b.putInt((int)v);
		}
		FastLongDirect t = new FastLongDirect();
		t.setEntrySize(size);
		t.setDataSize(size);
		t.setData(b.array());
		return t;
	}

	@Test
	public void sampleTableLookUpsByIndexAndTime()
	{
		// the tables QTUtils.parseAtomstbl builds from stts, stsz, stsc, co64, stss and ctts
		QTAtomstbl stbl = new QTAtomstbl("stbl", 0, 0, 8);
		stbl.setTimeToSample(ints(2, 3, 1000, 2, 500));				// 3 samples of 1000, 2 of 500
		stbl.setSampleSizes(ints(1, 10, 20, 30, 40, 50));
		stbl.setSampleToChunk(ints(3, 1, 2, 1, 3, 1, 2));			// chunks 1-2: 2 samples each (desc 1), from chunk 3: 1 (desc 2)
		stbl.setChunkOffsets(longs(8, 1000L, 0x100000000L, 0x100001000L));	// 64-bit chunk offsets
		stbl.setSyncSamples(longs(4, 1, 4));						// key frames: samples 1 and 4 (1-based)
		stbl.setCttsValues(ints(2, 5, 200));
		QTAtomtrak trak = trak(stbl, 2000);

		H264Cursor c = new H264Cursor(trak, null, null);
		assertEquals(5, c.getVideoSampleCount());
		assertEquals(9, c.getCurrentType());

		// by index
		c.setVideoSample(1);
		assertEquals(1000 + 10, c.getFileLoc());
		assertEquals(20, c.getSize());
		assertEquals(500, c.getTimeMillis());
		assertFalse(c.isKeyFrame());
		assertEquals(100, c.getCTTSMillis());
		c.setVideoSample(3);
		assertEquals(0x100000000L + 30, c.getFileLoc());
		assertTrue(c.isKeyFrame());
		assertEquals(1, c.getSampleDesc());
		c.moveNextSample();
		assertEquals(4, c.getSample());
		assertEquals(0x100001000L, c.getFileLoc());
		assertEquals(2, c.getSampleDesc());
		assertEquals(3500, c.videoSampleToTimecode(4));
		c.moveNextSample();
		assertTrue(c.isAtEnd());

		// by time (track timescale units)
		assertEquals(2, c.videoTimecodeToSample(2999));
		assertEquals(3, c.videoTimecodeToSample(3000));
		assertEquals(4, c.videoTimecodeToSample(3600));
		assertEquals(4, c.videoTimecodeToSample(99999));
		assertEquals(6000, c.videoTimeMillisToTimecode(3000));

		// key frames around a sample: at or before, at or after, nearest
		assertEquals(0, c.videoFindKeySample(2, 1));
		assertEquals(3, c.videoFindKeySample(2, 2));
		assertEquals(3, c.videoFindKeySample(2, 3));
		assertEquals(0, c.videoFindKeySample(1, 3));
	}

	@Test
	public void readAheadReadsUnderTheSharedStreamLock() throws Exception
	{
		File f = tmp.newFile("ra.mp4");
		FileOutputStream out = new FileOutputStream(f);
		for (int i = 0; i < 64; i++)
			out.write(i);
		out.close();
		MediaReaderMP3Test.FileReader reader = new MediaReaderMP3Test.FileReader();
		reader.init(null, null, f.getParent(), f.getName(), "mp4");
		reader.open();
		H264ReadAheadRequest request = new H264ReadAheadRequest();
		request.setFileStream(reader);
		request.addPacket(9, 0, 40, 4, 1);
		Thread t = new Thread(request);
		byte[] b = new byte[4];
		synchronized (reader)
		{
			// another user of the shared stream seeks and reads under its lock while the read-ahead runs
			reader.seek(10);
			t.start();
			for (int i = 0; i < 500 && t.getState() != Thread.State.BLOCKED && t.getState() != Thread.State.TERMINATED; i++)
				Thread.sleep(10);
			reader.read(b, 0, 4);
		}
		t.join();
		assertEquals(10, b[0]);
		H264ReadAheadPacket packet = request.getReadAheadPacket(9, 0);
		assertEquals(40, packet.getBuffer()[packet.getBufferOffet()]);
		reader.close();
	}

	@Test
	public void fastPlayBackwardsStepsToThePreviousSample() throws Exception
	{
		// two key frames of one video track; play from the last one, backwards at twice the speed
		QTAtomstbl stbl = new QTAtomstbl("stbl", 0, 0, 8);
		stbl.setTimeToSample(ints(2, 2, 1000));
		stbl.setSampleSizes(ints(1, 10, 20));
		stbl.setSampleToChunk(ints(3, 1, 2, 1));
		stbl.setChunkOffsets(longs(4, 100));
		QTAtomtrak trak = trak(stbl, 1000);

		final List<Long> written = new ArrayList<Long>();
		MediaReaderH264 r = new MediaReaderH264()
		{
			protected H264ReadAheadPacket getReadAheadPacket(int type, long sampleCount)
			{
				return null;
			}

			protected int directOutput(int[] feedHeader, long sampleCount, boolean sendAbsTC, int src, OutputStream outStream, AMFObj rtpAMFObj, byte[] chunkWorkBuffer, int chunkSize, H264Cursor cursor, boolean skipData)
			{
				written.add(sampleCount);
				return 1;
			}
		};
		r.container = new QTMediaContainer("moov", 0, 0, 8);
		r.cursor = new H264Cursor(trak, null, null);
		r.cursor.setVideoSample(1);
		r.videoFileStream = new MediaReaderMP3Test.FileReader();
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IMediaStream.class}, (p, mt, a) -> defaultValue(mt.getReturnType()));
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.setVideoSampleDesc(1);
		PlaylistReaderWriteResults results = new PlaylistReaderWriteResults();
		r.writePackets(stream, null, null, null, null, cursor, cursor.getWriteControl(), results, new long[6], new FastPlaySettings(2.0, 15, -1), false);

		assertEquals(Arrays.asList(1L), written);
		assertEquals(0, r.cursor.getSample());
		assertEquals(-1, r.videoFileStream.getDirecton());

		// the first sample is sent once, then backwards play ends there
		r.writePackets(stream, null, null, null, null, cursor, cursor.getWriteControl(), results, new long[6], new FastPlaySettings(2.0, 15, -1), false);
		r.writePackets(stream, null, null, null, null, cursor, cursor.getWriteControl(), results, new long[6], new FastPlaySettings(2.0, 15, -1), false);
		assertEquals(Arrays.asList(1L, 0L), written);
		assertTrue(results.isHitEnd());
	}

	private static QTAtomtrak trak(QTAtomstbl stbl, int timescale)
	{
		QTAtomminf minf = new QTAtomminf("minf", 0, 0, 8);
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia("mdia", 0, 0, 8);
		mdia.setTimescale(timescale);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak("trak", 0, 0, 8);
		trak.setMdiaAtom(mdia);
		return trak;
	}
}
