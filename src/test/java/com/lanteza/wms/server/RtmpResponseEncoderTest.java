package com.lanteza.wms.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RTMPSessionTest;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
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
		// 5000 characters make a body far longer than one 128-byte chunk, so the chunked form
		// holds about 40 chunk headers that the encoder must pass on untouched.
		for (int i = 0; i < 5000; i++)
			sb.append((char)('A' + i % 26));
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		ResponseFunction function = new ResponseFunction(new Client(new VHost("encoderTest"), 1), new AMFObj(3));
		function.createDefaultMessage("onStatus", 0.0);
		function.setBody(2, new AMFDataItem(sb.toString()));
		// The bytes ResponseFunction writes at chunk size 128 are the reference; the encoder's
		// output must equal them byte for byte.
		function.write(expected, 128);

		for (boolean ssl : new boolean[]{false, true})
		{
			RtmpResponseMessage response = new RtmpResponseMessage("encoderTest");
			// With no header sent, the encoder's output should be exactly the body written below.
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
			// Only the SSL path promises a single buffer; plain sessions may split the body into
			// several, so for both only the joined bytes are compared.
			if (ssl)
				assertEquals(1, written.size());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (ByteBuffer bb : written)
			{
				// remaining() covers position to limit, so each buffer must arrive positioned at
				// its first byte.
				byte[] b = new byte[bb.remaining()];
				bb.get(b);
				out.write(b);
			}
			assertArrayEquals(expected.toByteArray(), out.toByteArray());
		}
	}
}
