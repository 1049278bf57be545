package com.lanteza.wms.rtp.depacketizer;

import java.net.SocketAddress;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public interface IRTPDePacketizer
{
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);

	public boolean canHandle(RTPTrack rtpTrack);

	public void setProperties(WMSProperties properties);

	public WMSProperties getProperties();

	public void startup(RTPTrack rtpTrack);

	public void shutdown(RTPTrack rtpTrack);

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len);

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len);

	public RTPReceiverReportHandler getReceiverReportHandler();
}
