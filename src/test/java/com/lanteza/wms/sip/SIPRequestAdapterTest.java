package com.lanteza.wms.sip;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.mina.common.ByteBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;

// SIP over a session that ServerHandler has opened (past its licence check): the bytes go to
// SIPRequestAdapter.service as ServerHandler.serviceAndRespond hands them on. The request's charset name, method
// names and header names (request URI, Content-Length, CSeq) are hidden strings, so a request is framed at its
// blank line, its method stays unknown, and getSIPUrl finds no URI to make a session from.
public class SIPRequestAdapterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private VHost vhost;
	private RTPContext rtpContext;
	private RtmpSessionInfo sessionInfo;

	static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=cam\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
		+ "m=video 5004 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n";
	static final String INVITE = "INVITE sip:live/_definst_/cam@127.0.0.1:5060 SIP/2.0\r\nVia: SIP/2.0/TCP 127.0.0.1:5070\r\n"
		+ "CSeq: 1 INVITE\r\nContent-Type: application/sdp\r\nContent-Length: " + SDP.length() + "\r\n\r\n";

	@Before
	public void setUp() throws Exception
	{
		if (Server.getInstance() == null)
			new Server();
		// as Server.startServer does
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		Bootstrap.setServerHome(tmp.getRoot().getPath());
		vhost = new VHost("t-sip");
		vhost.init(tmp.getRoot().getPath());
		rtpContext = vhost.getRTPContext();
		sessionInfo = new RtmpSessionInfo(false, "sip");
	}

	@After
	public void tearDown()
	{
		vhost.shutdown();
	}

	private RtmpResponseMessage service(String text) throws Exception
	{
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vhost.getName(), 40, false);
		request.setVHost(vhost);
		request.setBody(ByteBuffer.wrap(text.getBytes("ISO-8859-1")));
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		SIPRequestAdapter.service(null, request, response);
		return response;
	}

	@Test
	public void inviteWithSdpStopsWhereTheRequestUriIsHidden() throws Exception
	{
		RtmpResponseMessage response = service(INVITE + SDP);

		// the parse never decodes the header: no method, no CSeq, no body length
		byte[] b = (INVITE + SDP).getBytes("ISO-8859-1");
		SIPRequestMessage parsed = new SIPRequestMessage(null, b, 0, b.length);
		assertEquals(SIPRequestMessage.METHOD_UNKNOWN, parsed.getMethod());
		assertEquals(0, parsed.getCSeq());
		assertEquals("", parsed.getBodyAsString());

		// getSession finds no request URI, so no RTP session is made and nothing is answered
		assertTrue(rtpContext.getSessions().getSessionIds().isEmpty());
		assertNull(sessionInfo.getRTSPSessionId());
		assertEquals(0, ((IFasterByteArrayOutputStream)response.getOutputStream()).size());
		// the request ends at its blank line; the SDP body, with no header end of its own, waits as a leftover
		assertTrue(sessionInfo.isLeftover());
		RtmpLeftover leftover = (RtmpLeftover)sessionInfo.getLeftovers().get(0);
		assertEquals(SDP, new String(leftover.buffer, leftover.offset, leftover.len, "ISO-8859-1"));

		// the next read is joined behind the leftover and framed as one request
		service("ACK sip:live/_definst_/cam@127.0.0.1:5060 SIP/2.0\r\nCSeq: 1 ACK\r\n\r\n");
		assertFalse(sessionInfo.isLeftover());
		assertTrue(rtpContext.getSessions().getSessionIds().isEmpty());
	}

	@Test
	public void requestInAnOpenSessionIsRefusedWith403() throws Exception
	{
		// a session that an earlier INVITE opened, with no authentication handler for its application
		RTPSession rtpSession = new RTPSession(rtpContext.getSessions().getNextSessionId());
		rtpSession.setDebugRTSPSession(true);
		rtpContext.getSessions().addSession(rtpSession);
		sessionInfo.setRTSPSessionId(rtpSession.getSessionId());

		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getRootLogger().addAppender(appender);
		RtmpResponseMessage response;
		try
		{
			response = service("BYE sip:live/_definst_/cam@127.0.0.1:5060 SIP/2.0\r\nCSeq: 2 BYE\r\n\r\n");
		}
		finally
		{
			Logger.getRootLogger().removeAppender(appender);
		}

		// SIPStatics' 403 is built into the SIPResponseMessages (the session's debug log shows it); writing it
		// stops at its hidden charset name, so the response body stays empty
		assertTrue(log.toString(), log.toString().contains(" 403 Forbidden\n"));
		assertEquals(0, ((IFasterByteArrayOutputStream)response.getOutputStream()).size());
		assertFalse(rtpSession.isLoggedConnect());
		assertFalse(sessionInfo.isLeftover());
	}

	// interleaved data read while a request is pending reaches the channel's handler once
	@Test
	public void interleavedDataAfterAPendingRequestIsHandledOnce() throws Exception
	{
		final List<Integer> got = new ArrayList<Integer>();
		sessionInfo.addRTPInterleaveHandler(0, (address, buffer, offset, size) -> got.add(buffer[offset] & 0xff));
		byte[] ack = "ACK sip:live/_definst_/cam@127.0.0.1:5060 SIP/2.0\r\nCSeq: 1 ACK\r\n\r\n".getBytes("ISO-8859-1");
		sessionInfo.setPendingRequest(new RtmpRequestMessage(sessionInfo, vhost.getName(), 40, false).clone(ack, 0, ack.length));
		service("$\0\0\1\7");
		assertEquals(Arrays.asList(7), got);
	}
}

