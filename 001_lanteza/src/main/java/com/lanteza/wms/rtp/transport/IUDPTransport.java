package com.lanteza.wms.rtp.transport;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.lanteza.wms.rtp.model.RTPContext;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String address, int port, String remoteAddress, int remotePort, int direction);

	public void unbind(InetSocketAddress address);

	public void unbindAll();

	public void setRTPContext(RTPContext rtpContext);

	public void setTimeToLive(int timeToLive);

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);

	public void setLoggingContextStr(String loggingContextStr);

	/**
	 * Takes the RTP context, time to live, multicast interface and logging context from source.
	 */
	public void copyContext(UDPTransportBase source);

	/**
	 * UDPTransportBase returns 0 for both counts.
	 */
	public long getReceivedPacketCount(InetSocketAddress address);

	public long getSentPacketCount(InetSocketAddress address);
}
