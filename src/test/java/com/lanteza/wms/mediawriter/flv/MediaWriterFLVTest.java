package com.lanteza.wms.mediawriter.flv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

public class MediaWriterFLVTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Proxied methods with a primitive return type need a non-null value, or the proxy throws when
	 * unboxing; every other type gets null.
	 */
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
	public void writerFromFactoryWritesPacketsAsFLVTags() throws Exception
	{
		final File out = new File(tmp.getRoot(), "rec.flv");
		final List<Object[]> completed = new ArrayList<Object[]>();
		IApplicationInstance app = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IApplicationInstance.class}, (p, m, a) -> {
			if (m.getName().equals("notifyMediaWriterOnWriteComplete"))
				completed.add(a);
			return defaultValue(m.getReturnType());
		});
		final MediaStreamMap streams = new MediaStreamMap(app);
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IMediaStream.class}, (p, m, a) -> {
			if (m.getName().equals("getStreamFileForWrite"))
				return out;
			if (m.getName().equals("getStreams"))
				return streams;
			return defaultValue(m.getReturnType());
		});

		MediaWriterList writers = new MediaWriterList();
		writers.getMediaWriterDefs().put("flv", new MediaWriterItem("flv", MediaWriterFLV.class.getName()));
		IMediaWriter writer = MediaWriterFactory.getInstance(writers, "FLV", stream);

		// audio (MP3), video (H.264 key frame, then an inter frame past 24 bits of milliseconds), data (none); times are deltas
		writer.writePackets(list(buf(0x2F, 1, 2, 3), buf(0x2F, 4, 5, 6)), list(buf(0x17, 1, 0, 0, 0, 9, 9), buf(0x27, 1, 0, 0, 0, 8)), list(),
				list(0L, 23L), list(0L, 0x01000005L), list(), null, true, true);

		DataInputStream in = new DataInputStream(new FileInputStream(out));
		byte[] header = new byte[9];
		in.readFully(header);
		// Signature, version 1, flags 5 (audio 4 plus video 1), then a header size of 9 bytes.
		assertArrayEquals(new byte[]{'F', 'L', 'V', 1, 5, 0, 0, 0, 9}, header);
		assertEquals(0, in.readInt());
		List<long[]> tags = new ArrayList<long[]>();
		int type;
		while ((type = in.read()) >= 0)
		{
			// Each tag header holds a 24-bit body size, 24 bits of timestamp, an extension byte
			// for timestamp bits 24-31, and a 24-bit stream id.
			int size = (in.readUnsignedByte() << 16) | in.readUnsignedShort();
			long ts = ((long)in.readUnsignedByte() << 16) | in.readUnsignedShort();
			// The extension byte holds the high bits: 0x01000005 is stored as 0x000005 plus an
			// extension byte of 0x01.
			ts |= (long)in.readUnsignedByte() << 24;	// extension byte
			assertEquals(0, (in.readUnsignedByte() << 16) | in.readUnsignedShort());	// stream id
			byte[] body = new byte[size];
			in.readFully(body);
			// Each body is followed by the whole tag size, which is the 11-byte header plus the
			// body.
			assertEquals(size + 11, in.readInt());	// previous tag size
			// A tag with an empty body has no first byte, so -1 marks it, as in the silent audio
			// tag.
			tags.add(new long[]{type, ts, size, size > 0 ? body[0] & 0xFF : -1});
		}
		in.close();

		// onMetaData, the silent audio tag, then the packets in time order
		long[][] expected = {{18, 0}, {8, 0, 0, -1}, {9, 0, 7, 0x17}, {8, 0, 4, 0x2F}, {8, 23, 4, 0x2F}, {9, 0x01000005, 6, 0x27}};
		assertEquals(expected.length, tags.size());
		// The onMetaData body varies in size, so only its type and time are checked.
		assertEquals(18, tags.get(0)[0]);
		assertEquals(0, tags.get(0)[1]);
		for (int i = 1; i < expected.length; i++)
			assertArrayEquals("tag " + i, expected[i], tags.get(i));
		// The duration is the latest time written, which is the video's 0x01000005 and not the
		// audio's 23.
		assertEquals(0x01000005L, writer.getDuration());
		assertEquals(1, completed.size());
		assertSame(out, completed.get(0)[1]);
	}
}
