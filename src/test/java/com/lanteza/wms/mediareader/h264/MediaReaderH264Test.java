package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3Test;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

public class MediaReaderH264Test
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Proxy handlers must not return null for a primitive return type, so boolean, int and long
	 * calls answer false or zero; all others get null.
	 */
	static Object defaultValue(Class<?> r)
	{
		if (r == boolean.class) return false;
		if (r == int.class) return 0;
		if (r == long.class) return 0L;
		return null;
	}

	/**
	 * A box is a 32-bit big-endian size that counts its 8-byte header, then a 4-character type
	 * written one byte per char.
	 */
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
		// These are version/flags, creation and modification times, timescale 1000 and duration
		// 2000; 80 more bytes complete the 100-byte version 0 body.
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
		// The extension is passed in upper case and still finds the item registered as "mp4".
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

	/**
	 * Packs the values as big-endian 4-byte fields, `fields` of them per entry.
	 */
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

	/**
	 * 4-byte entries hold values truncated to int; 8-byte entries hold the full long, as in co64.
	 */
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
		QTAtomminf minf = new QTAtomminf("minf", 0, 0, 8);
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia("mdia", 0, 0, 8);
		mdia.setTimescale(2000);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak("trak", 0, 0, 8);
		trak.setMdiaAtom(mdia);

		// At timescale 2000, sample timecodes are 0, 1000, 2000, 3000 and 3500. Sample 1 starts at
		// 500 ms, and its CTTS of 200 is 100 ms.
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
		// Sample 3 is the second sample of chunk 2, after sample 2's 30 bytes; that chunk offset
		// needs more than 32 bits.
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
}
