package com.lanteza.wms.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RTMPSessionTest;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.junit.Test;

// Rules: RtmpResponseEncoder hands a response's chunked RTMP body on unchanged, in blocks
// (plain sessions) or as one buffer (SSL sessions).
public class RtmpResponseEncoderTest
{
	@Test
	public void chunkedBodyPassesThroughPlainAndSsl() throws Exception
	{
		new Server();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 5000; i++)
			sb.append((char)('A' + i % 26));
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		ResponseFunction function = new ResponseFunction(new Client(new VHost("encoderTest"), 1), new AMFObj(3));
		function.createDefaultMessage("onStatus", 0.0);
		function.setBody(2, new AMFDataItem(sb.toString()));
		function.write(expected, 128);

		for (boolean ssl : new boolean[]{false, true})
		{
			RtmpResponseMessage response = new RtmpResponseMessage("encoderTest");
			response.setSendHeader(false);
			response.getOutputStream().write(expected.toByteArray());

			IoSession session = RTMPSessionTest.session();
			session.setAttribute(ServerHandler.WMSSESSIONINFO, new RtmpSessionInfo(ssl, ""));
			final List<ByteBuffer> written = new ArrayList<ByteBuffer>();
			new RtmpResponseEncoder().encode(session, response, new ProtocolEncoderOutput()
			{
				public void write(ByteBuffer buf)
				{
					written.add(buf);
				}

				public void mergeAll()
				{
				}

				public org.apache.mina.common.WriteFuture flush()
				{
					return null;
				}
			});
			if (ssl)
				assertEquals(1, written.size());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (ByteBuffer bb : written)
			{
				byte[] b = new byte[bb.remaining()];
				bb.get(b);
				out.write(b);
			}
			assertArrayEquals(expected.toByteArray(), out.toByteArray());
		}
	}

	// a timecode past 24 bits goes as 0xFFFFFF in the header and whole in the extended timestamp of every chunk
	@Test
	public void packetTimecodePast24BitsGoesInExtendedTimestamp() throws Exception
	{
		byte[] data = new byte[200];
		AMFPacket packet = new AMFPacket(9, 1, data.length);
		packet.addData(data, 0, data.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int sent = StreamUtils.packetOutput(out, new MediaStreamDisconnected(), packet, 0x1234567L, new AMFObj(4), new byte[12], 128);
		byte[] b = out.toByteArray();
		assertEquals(12 + 4 + 128 + 1 + 4 + 72, b.length);
		assertEquals(b.length, sent);
		byte[] extended = {0x01, 0x23, 0x45, 0x67};
		assertArrayEquals(new byte[]{4, (byte)0xff, (byte)0xff, (byte)0xff}, Arrays.copyOfRange(b, 0, 4));
		assertArrayEquals(extended, Arrays.copyOfRange(b, 12, 16));
		assertEquals((byte)0xc4, b[144]);
		assertArrayEquals(extended, Arrays.copyOfRange(b, 145, 149));
	}
}
