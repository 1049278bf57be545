package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public boolean canHandle(String path);

	public int getIdleFrequency();

	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession);

	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);
}
