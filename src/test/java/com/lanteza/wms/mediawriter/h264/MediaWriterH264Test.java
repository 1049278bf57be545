package com.lanteza.wms.mediawriter.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

public class MediaWriterH264Test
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

	static List list(Object... items)
	{
		return new ArrayList(Arrays.asList(items));
	}

	static ByteBuffer buf(int... bytes)
	{
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)bytes[i];
		return ByteBuffer.wrap(b);
	}

	@Test
	public void writerFromFactoryTakesCodecConfigAndStopsAtOpeningTheFile() throws Exception
	{
		final File out = new File(tmp.getRoot(), "rec.mp4");
		final List<Object[]> completed = new ArrayList<Object[]>();
		final List<Object> configAskedAt = new ArrayList<Object>();
		IApplicationInstance app = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IApplicationInstance.class}, (p, m, a) -> {
			if (m.getName().equals("notifyMediaWriterOnWriteComplete"))
				completed.add(a);
			return defaultValue(m.getReturnType());
		});
		final MediaStreamMap streams = new MediaStreamMap(app);
		final WMSProperties props = new WMSProperties();
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IMediaStream.class}, (p, m, a) -> {
			switch (m.getName())
			{
				case "getStreamFileForWrite": return out;
				case "getStreams": return streams;
				case "getProperties": return props;
				case "getVideoCodecConfigPacket": configAskedAt.add(a[0]); return null;
			}
			return defaultValue(m.getReturnType());
		});

		MediaWriterList writers = new MediaWriterList();
		writers.getMediaWriterDefs().put("mp4", new MediaWriterItem("mp4", MediaWriterH264.class.getName()));
		IMediaWriter writer = MediaWriterFactory.getInstance(writers, "MP4", stream);

		// H.264: sequence header, key frame, inter frame; MP3 audio; times are deltas
		List audio = list(buf(0x2F, 0xFF, 0xFB, 0x90, 0x00));
		// 0x17 is an AVC key frame and 0x27 an AVC inter frame; a second byte of 0 marks the
		// sequence header and 1 a frame. The audio's 0x2F is MP3.
		List video = list(buf(0x17, 0, 0, 0, 0, 1, 0x42, 0xC0, 0x1E), buf(0x17, 1, 0, 0, 0, 0, 0, 0, 1, 0x65), buf(0x27, 1, 0, 0, 0, 0, 0, 0, 1, 0x41));
		// Video times are deltas, so 5000 is the first video time and the one the config is asked
		// at.
		writer.writePackets(audio, video, list(), list(5000L), list(5000L, 0L, 40L), list(), null, true, true);

		// the codec config is asked of the stream at the first video time; then the output file is opened with a hidden
		// (blank) mode, which throws: nothing is written, and the write still ends as complete
		assertEquals(Arrays.asList((Object)5000L), configAskedAt);
		assertFalse(out.exists());
		assertEquals(0, writer.getDuration());
		assertEquals(1, completed.size());
		assertSame(out, completed.get(0)[1]);
		// The writer empties the packet lists it was given, even though it wrote nothing.
		assertEquals(0, audio.size() + video.size());
	}

	@Test
	public void boxPast4GiBGets64BitSize() throws Exception
	{
		// a wide box, then an mdat whose header startAtom reserves; the data runs past 4 GiB (a sparse file)
		File f = tmp.newFile("big.mp4");
		RandomAccessFile raf = new RandomAccessFile(f, "rw");
		try
		{
			QTWriterContext context = new QTWriterContext();
			raf.write(new byte[]{0, 0, 0, 8, 'w', 'i', 'd', 'e'});
			// startAtom reserves an 8-byte header after the 8-byte wide box, so the data starts at
			// 16.
			long start = QTWriterUtils.startAtom(raf, context);
			assertEquals(16, start);
			// This is 4 GiB plus 16 bytes, which does not fit a 32-bit box size.
			long dataSize = 0x100000010L;
			// Writing one byte at the last position extends the file without writing the gap
			// between.
			raf.seek(start + dataSize - 1);
			raf.write(1);
			QTWriterUtils.stopAtom(raf, context, "mdat", start);
			assertEquals(start + dataSize, raf.getFilePointer());

			// the 16 bytes of wide + mdat header become one header: size 1, type, 64-bit size
			byte[] header = new byte[16];
			raf.seek(0);
			raf.readFully(header);
			// A size of 1 means a 64-bit size follows. That size counts the 16-byte header, so it
			// is dataSize + 16.
			ByteBuffer expected = ByteBuffer.allocate(16).putInt(1).put(new byte[]{'m', 'd', 'a', 't'}).putLong(dataSize + 16);
			assertArrayEquals(expected.array(), header);
		}
		finally
		{
			raf.close();
		}
	}
}
