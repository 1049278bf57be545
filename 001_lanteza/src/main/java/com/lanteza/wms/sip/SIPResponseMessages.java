package com.lanteza.wms.sip;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.server.RtmpResponseMessage;

// The SIP responses to one request, written in order into the session's response body
public class SIPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * Writes every message, in the order added, into the response's output stream; with no
	 * messages nothing is written.
	 */
	public void serialize()
	{
		OutputStream out = response.getOutputStream();
		for (SIPResponseMessage message : messages)
			message.serialize(out);
	}

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		for (SIPResponseMessage message : messages)
			buffer.append(message.toString());
		return buffer.toString();
	}
}
