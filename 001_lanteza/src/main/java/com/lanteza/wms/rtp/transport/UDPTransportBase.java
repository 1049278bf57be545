package com.lanteza.wms.rtp.transport;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.vhost.IVHost;

// Settings shared by the UDP transports: the VHost's RTP context, multicast options and the logging context
public abstract class UDPTransportBase
{
	/**
	 * Shared by every transport that has no RTP context.
	 */
	private static final Object localLock = new Object();
	/**
	 * Runs each task on the calling thread, which waits until the handling is done.
	 */
	private static final Executor inlineExecutor = new Executor()
	{
		public void execute(Runnable command)
		{
			command.run();
		}
	};

	protected RTPContext rtpContext = null;
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = "";

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	/**
	 * Copies references, so both transports share one RTP context and interface address.
	 */
	public void copyContext(UDPTransportBase source)
	{
		this.rtpContext = source.rtpContext;
		this.timeToLive = source.timeToLive;
		this.multicastInterfaceAddress = source.multicastInterfaceAddress;
		this.loggingContextStr = source.loggingContextStr;
	}

	// the VHost's handler pool; without one the handling runs on the receiving thread
	protected Executor getExecutor()
	{
		IVHost vhost = rtpContext == null ? null : rtpContext.getVHost();
		if (vhost == null || vhost.getHandlerThreadPool() == null || vhost.getHandlerThreadPool().getExecutor() == null)
			return inlineExecutor;
		return vhost.getHandlerThreadPool().getExecutor();
	}

	protected Object getSocketLock()
	{
		// Transports with the same RTP context get the same lock.
		return rtpContext == null ? localLock : rtpContext.getLock();
	}

	protected boolean acquireSocketAddress(InetSocketAddress address)
	{
		// With no RTP context every address counts as acquired.
		return rtpContext == null ? true : rtpContext.acquireSocketAddress(address);
	}

	protected boolean releaseSocketAddress(InetSocketAddress address)
	{
		// With no RTP context a release always reports success.
		return rtpContext == null ? true : rtpContext.releaseSocketAddress(address);
	}

	/**
	 * Always 0 here, for sent and received alike.
	 */
	public long getReceivedPacketCount(InetSocketAddress address)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress address)
	{
		return 0;
	}
}
