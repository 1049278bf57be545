package com.lanteza.wms.http;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.junit.Test;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestDecoder;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.HostPort;

/**
 * The HTTP path past the session's licence check: request bytes are decoded by the session's decoder, handed to
 * HTTPRequestAdapter (as ServerHandler.serviceAndRespond does for an HTTP session) and answered by a provider of the
 * HostPort; the response is encoded by the session's encoder. Protocol detection in RtmpRequestDecoder.decodable is
 * made of hidden strings (its known prefixes are blank), so the session is put in the HTTP state (32) the way the
 * detection would put it.
 */
public class HTTPRequestAdapterTest
{
	private static final String VERSION_INFO = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + ReleaseInfo.getBuildNumber();

	private static IoSession session(final RtmpSessionInfo sessionInfo)
	{
		return (IoSession) Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[] {IoSession.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("getAttribute") ? sessionInfo : null;
			}
		});
	}

	private static HostPort hostPortWith(IHTTPProvider2 provider, String filters)
	{
		HostPort hostPort = new HostPort();
		hostPort.setPort(1935);
		if (filters != null)
			((HTTProvider2Base) provider).setRequestFilters(filters);
		provider.init();
		hostPort.addHttpProvider(provider);
		return hostPort;
	}

	private static RtmpRequestMessage decode(IoSession session, RtmpRequestDecoder decoder, ByteBuffer buffer) throws Exception
	{
		final List<Object> out = new ArrayList<Object>();
		assertEquals(MessageDecoderResult.OK, decoder.decodable(session, buffer));
		decoder.decode(session, buffer, new ProtocolDecoderOutput()
		{
			public void write(Object message) { out.add(message); }
			public void flush() {}
		});
		assertEquals(1, out.size());
		return (RtmpRequestMessage) out.get(0);
	}

	private static String serve(IoSession session, RtmpRequestMessage request, HostPort hostPort) throws Exception
	{
		request.setHostPort(hostPort);
		RtmpResponseMessage response = new RtmpResponseMessage("");
		response.setProtocolStr(request.getProtocolStr());
		HTTPRequestAdapter.service(request, response);

		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new RtmpResponseEncoder().encode(session, response, new ProtocolEncoderOutput()
		{
			public void write(ByteBuffer buf) { byte[] b = new byte[buf.remaining()]; buf.get(b); bytes.write(b, 0, b.length); }
			public void mergeAll() {}
			public WriteFuture flush() { return null; }
		});
		return new String(bytes.toByteArray(), "ISO-8859-1");
	}

	@Test
	public void requestBytesReachTheHostPortsProviderAndTheAnswerComesBackAsHttp() throws Exception
	{
		HostPort hostPort = hostPortWith(new HTTPServerVersion(), null);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
		sessionInfo.setHostPort(hostPort);
		sessionInfo.setProtocol(32);
		IoSession session = session(sessionInfo);

		ByteBuffer buffer = ByteBuffer.wrap("GET /ServerVersion HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes("ISO-8859-1"));
		RtmpRequestMessage request = decode(session, new RtmpRequestDecoder(), buffer);
		String answer = serve(session, request, hostPort);

		// status line: the request's protocol string (blank: the decoder's line-break token is a hidden string), code 200
		assertTrue(answer, answer.startsWith(request.getProtocolStr() + " 200 "));
		int bodyStart = answer.indexOf("\r\n\r\n") + 4;
		assertTrue(answer, bodyStart > 4);
		assertEquals(VERSION_INFO + VERSION_INFO, answer.substring(bodyStart));
		// the encoder states the body's length in the header block (its header name is a hidden string)
		assertTrue(answer, answer.substring(0, bodyStart).contains("\r\n" + (2 * VERSION_INFO.length()) + "\r\n"));
	}

	@Test
	public void providerAnswersOnlyPathsItsRequestFiltersMatchAndAQueryIsIgnored() throws Exception
	{
		HostPort hostPort = hostPortWith(new HTTPServerVersion(), "*Version");
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
		IoSession session = session(sessionInfo);

		RtmpRequestMessage matched = new RtmpRequestMessage();
		matched.setPath("serverVersion?x=Version&y=1");
		matched.setBody(ByteBuffer.wrap(new byte[0]));
		String answer = serve(session, matched, hostPort);
		assertTrue(answer, answer.endsWith("\r\n\r\n" + VERSION_INFO + VERSION_INFO));

		RtmpRequestMessage unmatched = new RtmpRequestMessage();
		unmatched.setPath("crossdomain.xml?Version");
		unmatched.setBody(ByteBuffer.wrap(new byte[0]));
		answer = serve(session, unmatched, hostPort);
		assertTrue(answer, answer.endsWith("\r\n\r\n"));
		assertFalse(answer, answer.contains(VERSION_INFO));
	}

	@Test
	public void providerThatFailsLeavesTheRequestToTheNextProvider() throws Exception
	{
		// HTTPConnectionInfo fails on this request (its method header name is a hidden string, so getMethod() is null)
		HostPort hostPort = hostPortWith(new HTTPConnectionInfo(), null);
		IHTTPProvider2 version = new HTTPServerVersion();
		version.init();
		hostPort.addHttpProvider(version);

		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setPath("connectioninfo");
		request.setBody(ByteBuffer.wrap(new byte[0]));
		String answer = serve(session(new RtmpSessionInfo(false, "")), request, hostPort);
		assertTrue(answer, answer.endsWith(VERSION_INFO + VERSION_INFO));
	}

	@Test
	public void decoderWaitsForTheEndOfTheHeaderThenPassesTheRequestOn() throws Exception
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
		sessionInfo.setProtocol(32);
		IoSession session = session(sessionInfo);
		RtmpRequestDecoder decoder = new RtmpRequestDecoder();

		String head = "POST /live/app/stream.m3u8?x=7 HTTP/1.0\r\nHost: 127.0.0.1\r\n";
		assertEquals(MessageDecoderResult.NEED_DATA, decoder.decodable(session, ByteBuffer.wrap(head.getBytes("ISO-8859-1"))));
		assertEquals(MessageDecoderResult.NEED_DATA, decoder.decodable(session, ByteBuffer.wrap((head + "\r").getBytes("ISO-8859-1"))));

		byte[] whole = (head + "\r\n").getBytes("ISO-8859-1");
		byte[] withBody = new byte[whole.length + 4];
		System.arraycopy(whole, 0, withBody, 0, whole.length);
		RtmpRequestMessage request = decode(session, decoder, ByteBuffer.wrap(withBody));
		// the request is passed on whole (the header names that would give its content length are hidden strings)
		assertEquals(withBody.length, request.getContentLength());
		assertEquals(withBody.length, request.getBody().limit());
	}

	@Test
	public void requestSplitsHeaderFromBodyByTheDecodedLengths() throws Exception
	{
		byte[] head = "POST /x HTTP/1.1\r\nContent-Length: 9\r\n\r\n".getBytes("ISO-8859-1");
		byte[] body = "a=1&b=%41".getBytes("ISO-8859-1");
		byte[] all = new byte[head.length + body.length + 3];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(body, 0, all, head.length, body.length);

		RtmpRequestMessage message = new RtmpRequestMessage();
		message.setHeaderLength(head.length);
		message.setContentLength(body.length);
		message.setBody(ByteBuffer.wrap(all));
		message.setPath("/x");
		assertEquals("/x", new HTTPStreamerRequest(message).getPath());

		HTTPRequest request = new HTTPRequest(message);
		assertEquals(body.length, request.getContentLength());
		InputStream in = request.getInputStream();
		byte[] read = new byte[all.length];
		int n = in.read(read);
		assertEquals(body.length, n);
		assertEquals("a=1&b=%41", new String(read, 0, n, "ISO-8859-1"));
	}
}
