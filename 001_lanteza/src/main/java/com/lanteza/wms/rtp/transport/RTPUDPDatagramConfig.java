package com.lanteza.wms.rtp.transport;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

// Socket options of the RTP datagram sockets of a VHost
public class RTPUDPDatagramConfig
{
	private int trafficClass = 0;
	/**
	 * Buffer sizes are in bytes and go to the socket as they are.
	 */
	private int receiveBufferSize = 65000;
	private int sendBufferSize = 65000;
	private boolean reuseAddress = true;
	private int multicastTimeout = 50;
	private int datagramMaximumPacketSize = 8192;
	private boolean multicastBindToAddress = false;
	private String multicastInterfaceAddress = null;

	/**
	 * Only traffic class, buffer sizes and address reuse go to MINA; the multicast settings are
	 * read through their getters.
	 */
	public void configureSessionConfig(DatagramSessionConfig config)
	{
		// Traffic class is applied only when positive, so 0 keeps the socket default.
		if (trafficClass > 0)
			config.setTrafficClass(trafficClass);
		config.setReceiveBufferSize(receiveBufferSize);
		config.setSendBufferSize(sendBufferSize);
		config.setReuseAddress(reuseAddress);
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public int getMulticastTimeout()
	{
		return multicastTimeout;
	}

	public int getDatagramMaximumPacketSize()
	{
		return datagramMaximumPacketSize;
	}

	public boolean isMulticastBindToAddress()
	{
		return multicastBindToAddress;
	}

	public String getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}
}
