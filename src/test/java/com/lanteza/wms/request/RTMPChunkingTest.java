package com.lanteza.wms.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FasterByteArrayOutputStreamInterleave;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.BeforeClass;
import org.junit.Test;

// Rules: a message split into chunks by ResponseFunction is joined again by RequestProcessData,
// for each chunk size, for 1-, 2- and 3-byte chunk stream ids, with extended timestamps, and across deliveries.
public class RTMPChunkingTest
{
	private static IVHost vhost;

	@BeforeClass
	public static void setUp()
	{
		new Server();
		vhost = new VHost("rtmpChunkingTest");
	}

	private static byte[] write(int chunkStreamId, int chunkSize, long timecode, int src, byte[] message)
	{
		ResponseFunction function = new ResponseFunction(new Client(vhost, 1), new AMFObj(chunkStreamId));
		function.setType(20);
		function.setSrc(src);
		function.setTimecode(timecode);
		function.setMessageBytes(message);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		function.write(out, chunkSize);
		return out.toByteArray();
	}

	// the bytes are delivered in pieces cut at the given positions, as reads from the network would bring them
	private static List<RequestFunction> read(int chunkSize, byte[] bytes, int... cuts)
	{
		Client client = new Client(vhost, 2);
		client.setReceiveChunkSize(chunkSize);
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		int from = 0;
		for (int i = 0; i <= cuts.length; i++)
		{
			int to = i < cuts.length ? cuts[i] : bytes.length;
			byte[] piece = new byte[to - from];
			System.arraycopy(bytes, from, piece, 0, piece.length);
			List<RequestFunction> rfl = new ArrayList<RequestFunction>();
			RequestProcessData.processNextRequest(vhost, client, ByteBuffer.wrap(piece), 0, piece.length, rfl);
			functions.addAll(rfl);
			from = to;
		}
		return functions;
	}

	private static byte[] message(int size)
	{
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem("call"));
		list.add(new AMFDataItem(2.0));
		list.add(new AMFDataItem());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; sb.length() < size; i++)
			sb.append((char)('a' + i % 26));
		list.add(new AMFDataItem(sb.toString()));
		return list.serialize();
	}

	@Test
	public void messagesSplitIntoChunksJoinAgainAcrossSizesAndStreamIds()
	{
		byte[] message = message(1000);
		int[] chunkSizes = {50, 128, 4096};
		int[] streamIds = {3, 70, 400};
		int[] basicHeaderSizes = {1, 2, 3};
		for (int chunkSize : chunkSizes)
		{
			for (int s = 0; s < streamIds.length; s++)
			{
				byte[] bytes = write(streamIds[s], chunkSize, 1234, 1, message);
				int chunks = (message.length + chunkSize - 1) / chunkSize;
				// first chunk: full 11-byte message header; the others: a basic header only (fmt 3)
				assertEquals(message.length + 11 + chunks * basicHeaderSizes[s], bytes.length);
				assertEquals(0, bytes[0] & 0xC0);
				if (chunks > 1)
					assertEquals(0xC0, bytes[basicHeaderSizes[s] + 11 + chunkSize] & 0xC0);

				List<RequestFunction> functions = read(chunkSize, bytes);
				assertEquals(1, functions.size());
				RequestFunction function = functions.get(0);
				assertEquals(20, function.getType());
				assertEquals(1, function.getSrc());
				assertEquals(1234, function.getTimecode());
				assertEquals(streamIds[s], function.getWmsNumber());
				assertEquals(message.length, function.getData().length);
				AMFDataList back = function.getMessage();
				assertEquals("call", back.getString(0));
				assertEquals(new AMFDataList(message).getString(3), back.getString(3));
			}
		}
	}

	@Test
	public void extendedTimestampAndDeliveryInPieces()
	{
		byte[] message = message(300);
		long timecode = 0x01234567L;
		byte[] bytes = write(5, 128, timecode, 1, message);
		int chunks = (message.length + 127) / 128;
		// every chunk carries the 4-byte extended timestamp after its header
		assertEquals(message.length + 11 + chunks + 4 * chunks, bytes.length);
		assertEquals(0xFF, bytes[1] & 0xFF);

		// cut inside the header, inside a chunk body and right after a chunk's basic header
		List<RequestFunction> functions = read(128, bytes, 5, 100, 1 + 11 + 4 + 128 + 1);
		assertEquals(1, functions.size());
		RequestFunction function = functions.get(0);
		assertEquals(timecode, function.getTimecode());
		assertEquals(message.length, function.getData().length);
		assertTrue(new AMFDataList(message).getString(3).equals(function.getMessage().getString(3)));
	}

	@Test
	public void mediaPacketIsJoinedFromItsChunks()
	{
		// a media message's chunks are added to its AMFPacket as they come; the missing count reaches 0 at the end
		byte[] body = message(300);
		AMFPacket packet = new AMFPacket(9, 1, 5 + body.length);
		byte[] header = {0x17, 1, 0, 0, 0};
		assertEquals(body.length, packet.addData(header, 0, header.length));
		int missing = -1;
		for (int from = 0; from < body.length; from += 128)
		{
			int len = Math.min(128, body.length - from);
			missing = packet.addData(body, from, len);
			assertEquals(body.length - from - len, missing);
		}
		assertEquals(0, missing);
		// a reader writes the body at its place behind a header it fills in itself
		AMFPacket byOffset = new AMFPacket(9, 1, 5 + body.length);
		System.arraycopy(header, 0, byOffset.getData(), 0, 5);
		assertEquals(0, byOffset.addDataEx(body, 0, 5, body.length));
		assertTrue(java.util.Arrays.equals(packet.getData(), byOffset.getData()));
	}

	@Test
	public void bytesQueuedOnAClientAreJoinedByItsWorker() throws Exception
	{
		Server.getInstance().getTransportThreadPool().init(1);
		byte[] bytes = write(3, 128, 1234, 1, message(300));
		Client client = new Client(vhost, 3);
		client.setReceiveChunkSize(128);
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		client.addRequestData(ByteBuffer.wrap(bytes), 0, bytes.length, functions);
		for (int i = 0; i < 100 && functions.isEmpty(); i++)
			Thread.sleep(20);
		assertEquals(1, functions.size());
		assertEquals(message(300).length, functions.get(0).getData().length);
		assertEquals(0, client.getRequestDataSize());
	}

	@Test
	public void interleavedStreamsCountOnlyTheBytesTheyWrite()
	{
		// two played streams answered at once: each writes its message into its own buffer, chunk header bytes included
		Client client = new Client(vhost, 4);
		client.setSendChunkSize(128);
		ResponseStreams streams = new ResponseStreams();
		// the streams are asked for their client only, and are told apart by identity
		InvocationHandler handler = (proxy, m, args) -> m.getName().equals("getClient") ? client
			: m.getName().equals("hashCode") ? Integer.valueOf(System.identityHashCode(proxy))
			: m.getName().equals("equals") ? Boolean.valueOf(proxy == args[0]) : null;
		IMediaStream[] played = new IMediaStream[2];
		for (int i = 0; i < played.length; i++)
		{
			played[i] = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class[]{IMediaStream.class}, handler);
			client.addPlayStreams(played[i]);
			streams.addStreamResponse(played[i]);
		}
		FasterByteArrayOutputStreamInterleave out = new FasterByteArrayOutputStreamInterleave();
		out.startResponseStreams(client, streams);
		int written = 0;
		for (IMediaStream stream : played)
		{
			out.startStreamPlay(stream);
			int id = client.getRespAMFVideoObj(stream).getId();
			// a full header for a 200-byte video message, then its body cut at 128 by one chunk header byte
			out.write(new byte[]{(byte)id, 0, 0, 0, 0, 0, (byte)200, 9, 1, 0, 0, 0}, 0, 12);
			written += 12 + out.write(new byte[200], 0, 200, 0, (byte)(0xC0 | id), 128);
			out.stopStreamPlay(stream);
		}
		out.stopResponseStreams(client, streams);
		assertEquals(2 * (12 + 201), written);
		assertEquals(written, out.size());
		assertEquals(written, out.toByteArray().length);
	}
}
