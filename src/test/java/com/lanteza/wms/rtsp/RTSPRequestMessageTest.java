package com.lanteza.wms.rtsp;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;

// RTSP request framing as RTSPRequestAdapter.decodeMessage uses it; the header's charset name, line separators
// and header names (Content-Length, CSeq, Session, Transport) are hidden strings, so what the parser computes is
// where a request's header ends
public class RTSPRequestMessageTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void headerEndsAtTheBlankLineFromTheGivenOffset() throws Exception
	{
		String options = "OPTIONS rtsp://127.0.0.1/live/cam RTSP/1.0\r\nCSeq: 1\r\n\r\n";
		String announce = "ANNOUNCE rtsp://127.0.0.1/live/cam RTSP/1.0\r\nCSeq: 2\r\nContent-Length: 5\r\n\r\nv=0\r\n";
		byte[] b = ("$" + options + announce).getBytes("ISO-8859-1");

		int[] first = RTSPRequestMessage.quickParseHeader(b, 1, b.length - 1);
		assertEquals(options.length(), first[0]);
		// the header text is never decoded (hidden charset name): no body length is found
		assertEquals(0, first[1]);

		int second = 1 + options.length();
		assertEquals(announce.length() - 5, RTSPRequestMessage.quickParseHeader(b, second, b.length - second)[0]);
		// a header not yet ended waits for more bytes
		assertNull(RTSPRequestMessage.quickParseHeader(b, second, announce.length() - 8));
	}

	// a tunneled POST chunk holding two messages, each base64-encoded on its own (the first ends in '=' padding):
	// both reach RTSPRequestAdapter.decodeMessage, seen by the interleaved frame behind the second one
	@Test
	public void tunneledChunkOfMessagesEncodedEachOnItsOwnIsHandledWhole() throws Exception
	{
		if (Server.getInstance() == null)
			new Server();
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		Bootstrap.setServerHome(tmp.getRoot().getPath());
		VHost vhost = new VHost("t-tunnel");
		vhost.init(tmp.getRoot().getPath());
		try
		{
			final List<Integer> got = new ArrayList<Integer>();
			final RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "rtsp");
			sessionInfo.addRTPInterleaveHandler(0, (address, buffer, offset, size) -> got.add(buffer[offset] & 0xff));
			RTSPTunnelingSession tunnel = new RTSPTunnelingSession(vhost.getRTPContext(), "t1");
			tunnel.setResponseSession((IoSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IoSession.class },
				(proxy, method, args) -> method.getName().equals("getAttribute") ? sessionInfo : null));

			String options = "OPTIONS rtsp://127.0.0.1/live/cam RTSP/1.0\r\nCSeq: 1\r\n\r\n";
			String first = base64(options);
			assertTrue(first.endsWith("="));
			byte[] chunk = (first + base64(options + "$\0\0\1\7")).getBytes("ISO-8859-1");
			RtmpRequestMessage post = new RtmpRequestMessage(new RtmpSessionInfo(false, "rtsp"), vhost.getName(), 39, false);
			post.setBody(ByteBuffer.wrap(chunk));
			post.setContentLength(chunk.length);
			tunnel.handleMessage(null, post, new RtmpResponseMessage(vhost.getName()), false);
			assertEquals(Arrays.asList(7), got);
		}
		finally
		{
			vhost.shutdown();
		}
	}

	static String base64(String s) throws Exception
	{
		return Base64.getEncoder().encodeToString(s.getBytes("ISO-8859-1"));
	}
}
