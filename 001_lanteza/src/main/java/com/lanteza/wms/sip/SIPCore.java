/*
 * Static handlers for the SIP request methods. While the enabled flag holds, each handler passes
 * the request to sendForbidden, which builds one refusal response and appends it to the caller's
 * response collection. No handler reads the session argument or changes any state. Calls can
 * therefore come in any order, and the same request always yields the same response.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore
{
	/**
	 * Every handler below checks this flag; when it is false a handler adds nothing to the
	 * response collection.
	 */
	private static final Boolean enabled = true;
	
	public static final String HEADER_SESSION			= "session";
	public static final String HEADER_CONTEXT			= "context";
	public static final String HEADER_PUBLIC			= "public";
	public static final String HEADER_USERAGENT			= "user-agent";
	public static final String HEADER_TRANSPORT			= "transport";

	/**
	 * Builds the response with status code 403 (32 + 371) and a reason phrase from FileChunk. It
	 * echoes the request's CSeq number and method string back to the peer. Up to four request
	 * headers are then copied across, and a header listing eight methods is always added last. The
	 * session argument is not read.
	 */
	private static void sendForbidden(RTPSession session, SIPRequestMessage req, SIPResponseMessages response)
	{
		SIPResponseMessage resp = new SIPResponseMessage();
		resp.setResponseCode(32 + 371);
		resp.setResponseMessage(FileChunk.getChars(63 - -17, ""));
		resp.setCSeq(req.getCSeq(), req.getMethodString());
		// Each lookup below copies one request header into a response header and skips it when the
		// request lacks it, so no null value reaches the response map.
		String s = req.getHeader(Base64.insert("5-$", 17 * 51));
		if(s != null)
			resp.setHeader(FileChunk.getChars(41 - 15, ""), s);
		s = req.getHeader(FileChunk.getChars(-30 - -12, ""));
		if(s != null)
			resp.setHeader(FileChunk.getChars(63 - -44, ""), s);
		s = req.getHeader(Base64.insert("", -60 - 37));
		if(s != null)
			resp.setHeader(Base64.insert("\t1", 21 * 41), s);
		s = req.getHeader(Base64.insert("", 45 * 51));
		if(s != null)
			resp.setHeader(FileChunk.getChars(-39 - -5, ""), s);
		
		resp.setHeader(Base64.insert("^,--4", 8 - -55), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");
		
		response.addMessage(resp);
	}
		
	/**
	 * The handlers from here to the end share this body, so every method gets the same response,
	 * whatever the request contains.
	 */
	public static void invite(RTPSession session, SIPRequestMessage req, SIPResponseMessages response)
	{
		if(enabled)
			sendForbidden(session, req, response);
	}

	public static void ack(RTPSession session, SIPRequestMessage req, SIPResponseMessages response)
	{
		if(enabled)
			sendForbidden(session, req, response);
	}


	public static void cancel(RTPSession session, SIPRequestMessage req, SIPResponseMessages response)
	{
		if(enabled)
			sendForbidden(session, req, response);
	}


	public static void options(RTPSession session, SIPRequestMessage req, SIPResponseMessages response)
	{
		if(enabled)
			sendForbidden(session, req, response);
	}


	public static void refer(RTPSession session, SIPRequestMessage req, SIPResponseMessages response)
	{
		if(enabled)
			sendForbidden(session, req, response);
	}


	public static void notify(RTPSession session, SIPRequestMessage req, SIPResponseMessages response)
	{
		if(enabled)
			sendForbidden(session, req, response);
	}


	public static void message(RTPSession session, SIPRequestMessage req, SIPResponseMessages response)
	{
		if(enabled)
			sendForbidden(session, req, response);
	}


	public static void subscribe(RTPSession session, SIPRequestMessage req, SIPResponseMessages response)
	{
		if(enabled)
			sendForbidden(session, req, response);
	}


	public static void info(RTPSession session, SIPRequestMessage req, SIPResponseMessages response)
	{
		if(enabled)
			sendForbidden(session, req, response);
	}


	public static void register(RTPSession session, SIPRequestMessage req, SIPResponseMessages response)
	{
		if(enabled)
			sendForbidden(session, req, response);
	}


	public static void bye(RTPSession session, SIPRequestMessage req, SIPResponseMessages response)
	{
		if(enabled)
			sendForbidden(session, req, response);
	}

}
