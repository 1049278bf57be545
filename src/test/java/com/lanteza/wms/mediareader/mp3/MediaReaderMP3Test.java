package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameRecommendedBufferSize;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameSynchronizedText;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

public class MediaReaderMP3Test
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// the reader's default random-access reader class name is hidden (blank): the test hands it this plain one
	public static class FileReader implements IRandomAccessReader
	{
		private String basePath, mediaName, ext;
		private RandomAccessFile raf;
		private int direction;

		public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
		{
			this.basePath = basePath;
			this.mediaName = mediaName;
			this.ext = mediaExtension;
		}
		public void open() throws IOException { raf = new RandomAccessFile(getPath(), "r"); }
		public void close() throws IOException { if (raf != null) raf.close(); raf = null; }
		public boolean isOpen() { return raf != null; }
		public long getFilePointer() { try { return raf.getFilePointer(); } catch (IOException e) { return -1; } }
		public void seek(long pos) { try { raf.seek(pos); } catch (IOException e) { throw new RuntimeException(e); } }
		public int read(byte[] b, int off, int len) { try { return raf.read(b, off, len); } catch (IOException e) { return -1; } }
		public int getDirecton() { return direction; }
		public void setDirecton(int direction) { this.direction = direction; }
		public String getBasePath() { return basePath; }
		public String getMediaName() { return mediaName; }
		public String getMediaExtension() { return ext; }
		public boolean exists() { return new File(getPath()).exists(); }
		public long lastModified() { return new File(getPath()).lastModified(); }
		public long length() { return new File(getPath()).length(); }
		public String getPath() { return new File(basePath, mediaName).getPath(); }
	}

	static IApplicationInstance app()
	{
		return (IApplicationInstance)Proxy.newProxyInstance(MediaReaderMP3Test.class.getClassLoader(), new Class[]{IApplicationInstance.class}, (p, m, a) -> {
			Class<?> r = m.getReturnType();
			if (r == boolean.class) return false;
			if (r == int.class) return 0;
			if (r == long.class) return 0L;
			return null;
		});
	}

	// MPEG audio frame: 4 header bytes, then zeros up to the frame's length
	static byte[] frame(int b1, int b2, int b3, int length)
	{
		byte[] f = new byte[length];
		f[0] = (byte)0xFF; f[1] = (byte)b1; f[2] = (byte)b2; f[3] = (byte)b3;
		return f;
	}

	MediaReaderMP3 openReader(File file)
	{
		MediaReaderItem item = new MediaReaderItem("mp3", MediaReaderMP3.class.getName());
		item.setFileExtension("mp3");
		MediaReaderList list = new MediaReaderList();
		list.getMediaReaderDefs().put("mp3", item);
		IApplicationInstance app = app();
		MediaReaderMP3 r = (MediaReaderMP3)MediaReaderFactory.getInstance(app, list, "MP3");
		r.randomAccessReaderClass = FileReader.class.getName();
		r.init(app, null, "mp3", file.getParent(), file.getName());
		r.open(file.getPath(), "mp3");
		return r;
	}

	List<AMFPacket> readAll(MediaReaderMP3 r)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.setLastAudioTC(0);
		PlaylistWriteControl writeControl = new PlaylistWriteControl();
		writeControl.setMaxTC(Long.MAX_VALUE);
		PlaylistReaderWriteResults results = new PlaylistReaderWriteResults();
		r.writePackets(packets, cursor, writeControl, results, new long[2], null);
		assertTrue(results.isHitEnd());
		assertEquals(packets.size(), results.getAudioPackets());
		return packets;
	}

	File write(String name, byte[]... parts) throws IOException
	{
		File f = new File(tmp.getRoot(), name);
		FileOutputStream out = new FileOutputStream(f);
		for (byte[] p : parts)
			out.write(p);
		out.close();
		return f;
	}

	@Test
	public void readerFromFactoryReadsFramesWithTimes() throws Exception
	{
		// MPEG-1 Layer III, 128 kbit/s, 44100 Hz, stereo: 417-byte frames of 1152 samples
		File f = write("a.mp3", frame(0xFB, 0x90, 0x00, 417), frame(0xFB, 0x90, 0x00, 417), frame(0xFB, 0x90, 0x00, 417), frame(0xFB, 0x90, 0x00, 417));
		MediaReaderMP3 r = openReader(f);
		assertTrue(r.isOpen());
		assertEquals(Math.round(4 * 1152 * 1000.0 / 44100), r.getDuration());

		List<AMFPacket> packets = readAll(r);
		assertEquals(4, packets.size());
		long[] times = new long[4];
		for (int i = 0; i < 4; i++)
		{
			AMFPacket p = packets.get(i);
			assertEquals(8, p.getType());
			assertEquals(1 + 417, p.getSize());
			times[i] = p.getAbsTimecode();
		}
		assertArrayEquals(new long[]{0, 26, 52, 78}, times);
		byte[] d = packets.get(0).getData();
		// FLV audio byte: MP3, 44 kHz, 16 bit, stereo; then the frame from its sync word
		assertArrayEquals(new byte[]{0x2F, (byte)0xFF, (byte)0xFB, (byte)0x90, 0x00}, new byte[]{d[0], d[1], d[2], d[3], d[4]});
		r.close();
	}

	@Test
	public void frameSizesAndSamplesForEachVersionAndLayerWithPadding() throws Exception
	{
		// {header byte 1, header byte 2 (bitrate/frequency index), frame length, padding bytes, samples per frame, sample rate}
		int[][] cases = {
			{0xFF, 0x40, 136, 4, 384, 44100},	// MPEG-1 Layer I, 128 kbit/s: 12*128000/44100 = 34 slots of 4 bytes
			{0xFD, 0x80, 417, 1, 1152, 44100},	// MPEG-1 Layer II, 128 kbit/s
			{0xFB, 0x90, 417, 1, 1152, 44100},	// MPEG-1 Layer III, 128 kbit/s
			{0xF7, 0x40, 136, 4, 384, 22050},	// MPEG-2 Layer I, 64 kbit/s
			{0xF5, 0x80, 417, 1, 1152, 22050},	// MPEG-2 Layer II, 64 kbit/s
			{0xF3, 0x80, 208, 1, 576, 22050},	// MPEG-2 Layer III, 64 kbit/s: 72*64000/22050
			{0xE3, 0x80, 417, 1, 576, 11025},	// MPEG-2.5 Layer III, 64 kbit/s: 72*64000/11025
		};
		for (int[] c : cases)
		{
			String label = Integer.toHexString(c[0]);
			// the middle frame has its padding bit set
			File f = write(label + ".mp3", frame(c[0], c[1], 0xC0, c[2]), frame(c[0], c[1] | 0x02, 0xC0, c[2] + c[3]), frame(c[0], c[1], 0xC0, c[2]));
			MediaReaderMP3 r = openReader(f);
			List<AMFPacket> packets = readAll(r);
			assertEquals(label, 3, packets.size());
			assertEquals(label, 1 + c[2], packets.get(0).getSize());
			assertEquals(label, 1 + c[2] + c[3], packets.get(1).getSize());
			assertEquals(label, 1 + c[2], packets.get(2).getSize());
			assertEquals(label, (long)c[4] * 1000 / c[5], packets.get(1).getAbsTimecode());
			assertEquals(label, (long)c[4] * 2000 / c[5], packets.get(2).getAbsTimecode());
			r.close();
		}
	}

	@Test
	public void fileStartingWithID3v2TagIsSkippedAndItsFramesReadAsMetadata() throws Exception
	{
		// ID3v2.3 tag with one TIT2 text frame (ISO-8859-1 "Song"), size as a syncsafe integer
		ByteArrayOutputStream tf = new ByteArrayOutputStream();
		tf.write(new byte[]{'T', 'I', 'T', '2', 0, 0, 0, 5, 0, 0, 0, 'S', 'o', 'n', 'g'});
		tf.write(new byte[20]);	// padding
		byte[] frames = tf.toByteArray();
		byte[] tag = new byte[10 + frames.length];
		tag[0] = 'I'; tag[1] = 'D'; tag[2] = '3'; tag[3] = 3;
		tag[9] = (byte)frames.length;
		System.arraycopy(frames, 0, tag, 10, frames.length);

		File f = write("tagged.mp3", tag, frame(0xFB, 0x90, 0x00, 417), frame(0xFB, 0x90, 0x00, 417));
		MediaReaderMP3 r = openReader(f);
		List<AMFPacket> packets = readAll(r);
		assertEquals(2, packets.size());
		assertEquals(0, packets.get(0).getAbsTimecode());
		assertEquals((byte)0xFB, packets.get(0).getData()[2]);

		List metadata = r.getMetadata();
		assertEquals(2, metadata.size());
		AMFDataList tags = new AMFDataList((ByteBuffer)metadata.get(0));
		assertEquals("Song", ((AMFDataObj)tags.get(1)).getString("TIT2"));
		r.close();
	}

	@Test
	public void bufferSizeFrameOfFullLengthReadsBackItsOffsetToTheNextTag()
	{
		ID3V2FrameRecommendedBufferSize written = new ID3V2FrameRecommendedBufferSize();
		written.setBufferSize(4096);
		written.setOffsetToNextTag(70000);
		byte[] body = new byte[written.getBodySize()];
		written.serializeBody(body, 0);

		ID3V2FrameRecommendedBufferSize read = new ID3V2FrameRecommendedBufferSize();
		read.deserializeBody(body, 0, body.length);
		assertEquals(4096, read.getBufferSize());
		assertEquals(70000, read.getOffsetToNextTag());
	}

	@Test
	public void synchronizedTextFrameReadsItsLastEntryEndingAtTheFrameEnd()
	{
		// encoding, language, timestamp format, content type, then entries of text, zero and a 4-byte timecode
		byte[] body = {0, 'e', 'n', 'g', 2, 1, 'H', 'i', 0, 0, 0, 0, 100, 'Y', 'o', 0, 0, 0, 1, 0};
		ID3V2FrameSynchronizedText read = new ID3V2FrameSynchronizedText();
		read.deserializeBody(body, 0, body.length);
		assertEquals(2, read.getContentDescriptors().size());
		assertEquals("Yo", read.getContentDescriptors().get(1).getValue());
		assertEquals(256, read.getContentDescriptors().get(1).getTimecode());
	}
}
