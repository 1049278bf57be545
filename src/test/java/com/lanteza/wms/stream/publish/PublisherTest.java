package com.lanteza.wms.stream.publish;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

public class PublisherTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown()
	{
		MediaStreamBase.sinfo.clear();
	}

	@Test
	public void publisherPacketsReachPlayer() throws Exception
	{
		MediaStreamBase.sinfo.put("", BigInteger.ZERO); // the licensed state, put by the test
		new Server();
		VHost vhost = new VHost("pubtest");
		vhost.init(tmp.getRoot().getPath());
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		IApplicationInstance appInstance = vhost.getApplication("pub").getAppInstance("_definst_");
		appInstance.setStreamType("live");

		Publisher publisher = Publisher.createInstance(appInstance);
		publisher.setStreamType("live");
		publisher.publish("server1", "live");
		assertSame(publisher.getStream(), appInstance.getStreams().getStream("server1"));
		assertFalse(publisher.getStream().isRecord());

		// a player as ModuleCore sets one up on "play"
		Client playClient = new Client(vhost, 1);
		playClient.setAppInstance(appInstance);
		appInstance.initClient(playClient);
		playClient.setStreamReadAccess("*");
		IMediaStream play = appInstance.getStreams().getStream(playClient, 1, true);
		play.setOpen(true);
		play.setPlay(true);
		play.setName("server1", null, null, null, 0, -1, 1);
		playClient.addPlayStreams(play);
		play.getPlayer().reset(true);
		play.getPlayer().startPlay();

		byte[] key = {0x17, 0x01, 0, 0, 0, 0x41, 0x42, 0x43, 0x44};
		byte[] inter = {0x27, 0x01, 0, 0, 0, 0x45, 0x46, 0x47, 0x48};
		byte[] audio = {(byte)0xaf, 0x01, 0x49, 0x4a, 0x4b, 0x4c};
		publisher.addVideoData(key, 0);
		publisher.addAudioData(audio, 10);
		publisher.addVideoData(inter, 40);
		publisher.flush();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		play.getPlayer().play(out, playClient.getRespAMFAudioObj(play), playClient.getRespAMFVideoObj(play), playClient.getRespAMFDataObj(play), new long[10]);
		byte[] bytes = out.toByteArray();
		int k = indexOf(bytes, key), a = indexOf(bytes, audio), i = indexOf(bytes, inter);
		assertTrue(k >= 0 && a > k && i > a);
	}

	@Test
	public void playByIndexOnAnEmptyPlaylistDoesNothing()
	{
		Stream stream = new Stream();
		stream.play(0);
		assertTrue(stream.getPlaylist().isEmpty());
		assertNull(stream.getCurrentItem());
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
}
