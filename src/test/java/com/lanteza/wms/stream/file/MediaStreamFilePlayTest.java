package com.lanteza.wms.stream.file;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

public class MediaStreamFilePlayTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// MediaReaderMP3's random-access reader class name is hidden (blank): the test's subclass names a plain file reader
	public static class FileMP3Reader extends MediaReaderMP3
	{
		public FileMP3Reader()
		{
			randomAccessReaderClass = FileReader.class.getName();
		}
	}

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
		public String getPath() { return new File(basePath, mediaName + "." + ext).getPath(); }
	}

	@After
	public void tearDown()
	{
		MediaStreamBase.sinfo.clear();
	}

	// MPEG-1 Layer III 128 kbit/s 44100 Hz frames of 417 bytes, each marked by two bytes after its header
	private File mp3(String name, int first, int count) throws IOException
	{
		File f = new File(tmp.getRoot(), name + ".mp3");
		FileOutputStream out = new FileOutputStream(f);
		for (int i = 0; i < count; i++)
		{
			byte[] frame = new byte[417];
			frame[0] = (byte)0xff; frame[1] = (byte)0xfb; frame[2] = (byte)0x90;
			frame[8] = (byte)0xa5; frame[9] = (byte)(first + i); frame[10] = (byte)((first + i) >> 8);
			out.write(frame);
		}
		out.close();
		return f;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from)
	{
		outer: for (int i = from; i + needle.length <= hay.length; i++)
		{
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private List<IMediaReader> created = new ArrayList<IMediaReader>();
	private IMediaStream stream;
	private Client client;

	private MediaStreamFilePlay setUpFileStream() throws Exception
	{
		MediaStreamBase.sinfo.put("", BigInteger.ZERO); // the licensed state, put by the test
		new Server();
		VHost vhost = new VHost("filetest");
		vhost.init(tmp.getRoot().getPath());
		vhost.getStreamTypes().getStreamDefs().put("file", new StreamItem("file", MediaStream.class.getName(), MediaStreamFilePlay.class.getName()));
		MediaReaderItem readerItem = new MediaReaderItem("mp3", FileMP3Reader.class.getName());
		readerItem.setFileExtension("mp3");
		readerItem.getProperties().setProperty("unsetProperty", null); // copied to each reader the factory makes
		vhost.getMediaReaders().getMediaReaderDefs().put("mp3", readerItem);
		IApplicationInstance appInstance = vhost.getApplication("vod").getAppInstance("_definst_");
		appInstance.setStreamType("file");
		appInstance.setStreamStorageDir(tmp.getRoot().getPath());
		((ApplicationInstance)appInstance).addMediaReaderListener(new IMediaReaderActionNotify()
		{
			public void onMediaReaderCreate(IMediaReader mediaReader) { created.add(mediaReader); }
			public void onMediaReaderInit(IMediaReader mediaReader, IMediaStream stream) { }
			public void onMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream) { }
			public void onMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream) { }
			public void onMediaReaderClose(IMediaReader mediaReader, IMediaStream stream) { }
		});
		mp3("a", 0x10, 4);
		mp3("b", 0x20, 3);

		client = new Client(vhost, 1);
		client.setAppInstance(appInstance);
		appInstance.initClient(client);
		client.setStreamReadAccess("*");
		client.setIsConnected(true);
		stream = appInstance.getStreams().getStream(client, 1, true);
		return (MediaStreamFilePlay)stream.getPlayer();
	}

	// builds an item as MediaStreamFilePlay.setName does, with a working file URL
	private void addItem(MediaStreamFilePlay player, String name, double playLen, int playReset) throws Exception
	{
		PlaylistNode node = new PlaylistNode();
		node.setName(name);
		node.setPlayStart(0);
		node.setPlayLen(playLen);
		node.setPlayReset(playReset);
		node.setStreamExt("mp3");
		node.setURL(new File(tmp.getRoot(), name + ".mp3").toURI().toURL());
		player.getPlaylist().add(node);
	}

	// the RTMP "play" command on stream 1, as the client's module functions hand it to ModuleCore
	private void play(String name, boolean reset)
	{
		RequestFunction function = new RequestFunction();
		function.setSrc(stream.getSrc());
		AMFDataList params = new AMFDataList();
		params.add("play");
		params.add(0.0);
		params.add(new AMFDataItem());
		params.add(name + ".mp3");
		params.add(0.0);
		params.add(-1.0);
		params.add(reset);
		ModuleCore.play(client, function, params);
	}

	// the client's write loop: the player paces the file by the clock, so it is called until playback completes
	private byte[] playOut(MediaStreamFilePlay player) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long deadline = System.currentTimeMillis() + 3000;
		while (indexOf(out.toByteArray(), text("NetStream.Play.Complete"), 0) < 0 && System.currentTimeMillis() < deadline)
		{
			player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), new long[10]);
			Thread.sleep(10);
		}
		return out.toByteArray();
	}

	private static byte[] text(String s)
	{
		return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	private static byte[] frame(int marker)
	{
		return new byte[]{(byte)0xa5, (byte)marker};
	}

	@Test
	public void fileStreamPlaysAPlaylistOfTwoItems() throws Exception
	{
		MediaStreamFilePlay player = setUpFileStream();

		// "play a" then "play b" without reset through ModuleCore.play, which opens the stream, hands the name to the
		// player and starts it; the player's setName builds the item's URL from the storage path with
		// URLUtils.pathToFileURL, whose "file:" prefix and separators are hidden (blank), so new URL(...) throws
		// MalformedURLException and the item is dropped
		play("a", true);
		play("b", false);
		assertTrue(stream.isOpen() && stream.isPlay());
		assertEquals(0, player.getPlaylist().size());

		addItem(player, "a", -1, 1);
		addItem(player, "b", -1, 0);
		byte[] bytes = playOut(player);

		// each item's reader comes from the VHost's MediaReaderList through MediaReaderFactory
		assertTrue(created.size() >= 2);
		for (IMediaReader reader : created)
			assertTrue(reader instanceof FileMP3Reader);
		int at = 0;
		for (int m : new int[]{0x10, 0x11, 0x12, 0x13, 0x20, 0x21, 0x22})
		{
			int next = indexOf(bytes, frame(m), at);
			assertTrue("frame " + Integer.toHexString(m) + " in order", next > at);
			at = next;
		}

		// the switch at a's end: after a's last frame the player reports the switch once and starts b;
		// after b's last frame it completes
		int switchAt = indexOf(bytes, text("NetStream.Play.Switch"), 0);
		int startB = indexOf(bytes, text("Started playing b"), 0);
		assertTrue(switchAt > indexOf(bytes, frame(0x13), 0));
		assertTrue(startB > switchAt && indexOf(bytes, frame(0x20), 0) > startB);
		assertEquals(-1, indexOf(bytes, text("NetStream.Play.Switch"), switchAt + 1));
		assertTrue(indexOf(bytes, text("NetStream.Play.Complete"), 0) > indexOf(bytes, frame(0x22), 0));
	}

	@Test
	public void streamLengthOfAListResolvesEachEntrysName() throws Exception
	{
		setUpFileStream();
		final List<String> resolved = new ArrayList<String>();
		((ApplicationInstance)client.getAppInstance()).setStreamNameAliasProvider(new IMediaStreamNameAliasProvider()
		{
			public String resolvePlayAlias(IApplicationInstance appInstance, String name) { resolved.add(name); return name; }
			public String resolveStreamAlias(IApplicationInstance appInstance, String name) { return name; }
		});
		AMFDataMixedArray names = new AMFDataMixedArray();
		names.put("0", "a");
		names.put("1", "b");
		AMFDataList params = new AMFDataList();
		params.add("getStreamLength");
		params.add(1.0);
		params.add(new AMFDataItem());
		params.add(names);
		ModuleCore.getStreamLength(client, new RequestFunction(), params);

		// each entry's name is resolved; the reader is then looked up under the hidden (blank) default extension,
		// which the VHost's MediaReaderList does not hold, so the lengths themselves stay 0
		assertEquals(java.util.Arrays.asList("a", "b"), resolved);
	}

	@Test
	public void initialFillFromAStartPastTheTimecodeCapSendsFrames() throws Exception
	{
		MediaStreamFilePlay player = setUpFileStream();
		mp3("c", 0, 460); // about 12 s of 26 ms frames
		play("c", true);
		addItem(player, "c", -1, 1);
		player.getPlaylist().get(0).setPlayStart(9000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), new long[10]);

		// the first pass fills the buffer up to the 9 s start plus the buffer time: frame 360 (9.4 s) is in it
		assertTrue(indexOf(out.toByteArray(), new byte[]{(byte)0xa5, (byte)360, (byte)(360 >> 8)}, 0) >= 0);
		// and it starts at the seek result, not at the file's first frame
		assertTrue(indexOf(out.toByteArray(), new byte[]{(byte)0xa5, 0, 0}, 0) < 0);
	}

	@Test
	public void cloneOfAGrownIndexKeepsItsLength()
	{
		MediaStreamIndex index = new MediaStreamIndex();
		index.indexFileSet(0, 100);
		index.indexFileSet(1, 200);
		MediaStreamIndex copy = index.clone();
		assertEquals(2, copy.getLength());
		assertEquals(200, copy.indexFileGet(5000));
	}

	@Test
	public void seekArrivingDuringASeekIsFollowed()
	{
		final PlaylistCursor cursor = new PlaylistCursor();
		final List<Long> seeks = new ArrayList<Long>();
		final PlaylistSeeker[] seeker = new PlaylistSeeker[1];
		IMediaReader reader = (IMediaReader)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IMediaReader.class}, (p, m, a) ->
		{
			if (!m.getName().equals("seek"))
				return null;
			seeks.add((Long)a[0]);
			if (seeks.size() == 1)
				seeker[0].seek(5000, 1); // a newer request while the seeker is busy with the first
			PlaylistSeekResult res = new PlaylistSeekResult((Long)a[0]);
			res.setResults(null, (Long)a[0], 0, 0);
			return res;
		});
		seeker[0] = new PlaylistSeeker((IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IMediaStream.class}, (p, m, a) -> null), reader, cursor);
		seeker[0].seek(1000, 1);
		seeker[0].run();

		assertEquals(java.util.Arrays.asList(1000L, 5000L), seeks);
		assertEquals(5000, cursor.getSeekReqLocation());
	}
}
