package com.lanteza.wms.rtsp;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.server.RtmpResponseMessage;

// The RTSP responses to one request, written in order into the session's response body
public class RTSPResponseMessages
{
	private RtmpResponseMessage response = null;
	/**
	 * serialize and toString both walk this list in the order messages were added.
	 */
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void setIsDidClose(boolean didClose)
	{
		response.setDidClose(didClose);
	}

	/**
	 * With no messages nothing is written.
	 */
	public void serialize()
	{
		OutputStream out = response.getOutputStream();
		for (RTSPResponseMessage message : messages)
			message.serialize(out);
	}

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		for (RTSPResponseMessage message : messages)
			buffer.append(message.toString());
		return buffer.toString();
	}
}
