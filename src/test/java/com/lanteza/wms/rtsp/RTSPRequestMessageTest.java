package com.lanteza.wms.rtsp;

import static org.junit.Assert.*;

import org.junit.Test;

// RTSP request framing as RTSPRequestAdapter.decodeMessage uses it; the header's charset name, line separators
// and header names (Content-Length, CSeq, Session, Transport) are hidden strings, so what the parser computes is
// where a request's header ends
public class RTSPRequestMessageTest
{
	@Test
	public void headerEndsAtTheBlankLineFromTheGivenOffset() throws Exception
	{
		String options = "OPTIONS rtsp://127.0.0.1/live/cam RTSP/1.0\r\nCSeq: 1\r\n\r\n";
		String announce = "ANNOUNCE rtsp://127.0.0.1/live/cam RTSP/1.0\r\nCSeq: 2\r\nContent-Length: 5\r\n\r\nv=0\r\n";
		// A leading '$' checks that parsing starts at the given offset, not at 0.
		byte[] b = ("$" + options + announce).getBytes("ISO-8859-1");

		int[] first = RTSPRequestMessage.quickParseHeader(b, 1, b.length - 1);
		// The length covers the request line, the headers and the blank line.
		assertEquals(options.length(), first[0]);
		// the header text is never decoded (hidden charset name): no body length is found
		assertEquals(0, first[1]);

		int second = 1 + options.length();
		// The ANNOUNCE header is its length less the 5-byte body.
		assertEquals(announce.length() - 5, RTSPRequestMessage.quickParseHeader(b, second, b.length - second)[0]);
		// a header not yet ended waits for more bytes
		assertNull(RTSPRequestMessage.quickParseHeader(b, second, announce.length() - 8));
	}
}
