package com.lanteza.wms.stream.record;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediawriter.flv.MediaWriterFLV;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

public class MediaStreamRecordTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// A client publishes in record mode (as ModuleCore does) and sends more than RECORD_CHUNKTIME of video (as
	// RequestProcessData does); RecordReceiver makes the FLV writer through the VHost's MediaWriterList and queues
	// the batch on its MediaStreamRecordWriter. That writer keys its batch map with hidden (blank) strings: every
	// key is "", so run() casts the last value (a Boolean) to a List, throws ClassCastException, and no FLV file is made.
	@Test
	public void recordedLiveStreamStopsAtTheRecordWritersHiddenKeys() throws Exception
	{
		new Server(); // WMSLogger reads the server instance
		VHost vhost = new VHost("rectest");
		vhost.getStreamTypes().getStreamDefs().put("record", new StreamItem("record", MediaStreamRecord.class.getName(), null));
		vhost.getMediaWriters().getMediaWriterDefs().put("flv", new MediaWriterItem("flv", MediaWriterFLV.class.getName()));
		IApplicationInstance appInstance = vhost.getApplication("rec").getAppInstance("_definst_");
		appInstance.setStreamType("record");
		appInstance.setStreamStorageDir(tmp.getRoot().getPath());

		Client client = new Client(vhost, 1);
		client.setAppInstance(appInstance);
		appInstance.initClient(client);
		client.setStreamWriteAccess("*");
		IMediaStream stream = appInstance.getStreams().getStream(client, 1, true);
		assertTrue(stream instanceof MediaStreamRecord);
		stream.setOpen(true);
		stream.setRecord(true);
		stream.setName("rec1");
		stream.setExt("flv");
		stream.startPublishing();

		File flv = new File(tmp.getRoot(), "rec1.flv");
		assertEquals(flv.getPath(), stream.getStreamFileForWrite().getPath());

		for (int tc = 0; tc <= 6000; tc += 200)
		{
			byte[] frame = {(byte)(tc % 2000 == 0 ? 0x12 : 0x22), 1, 2, 3, (byte)tc};
			stream.setVideoSize(frame.length);
			stream.setVideoTC(tc);
			stream.startVideoPacket();
			stream.addVideoData(frame, 0, frame.length);
		}
		Thread.sleep(300);
		assertFalse(flv.exists());

		// the same hand-over, run in place: the FLV writer from the factory never gets the batch
		IMediaWriter writer = MediaWriterFactory.getInstance(vhost.getMediaWriters(), "FLV", stream);
		assertTrue(writer instanceof MediaWriterFLV);
		MediaStreamRecordWriter recordWriter = new MediaStreamRecordWriter(stream, writer);
		List<ByteBuffer> video = new ArrayList<ByteBuffer>(Arrays.asList(ByteBuffer.wrap(new byte[]{0x12, 1, 2})));
		List<Long> videoTimes = new ArrayList<Long>(Arrays.asList(0L));
		recordWriter.add(new ArrayList(), video, new ArrayList(), new ArrayList(), videoTimes, new ArrayList(), new ArrayList(), true, true);
		recordWriter.setRunning(true);
		recordWriter.run();
		assertTrue("run() left on the ClassCastException, before clearing its running flag", recordWriter.isRunning());
		assertEquals(0, recordWriter.getDuration());
		assertFalse(flv.exists());
	}
}
