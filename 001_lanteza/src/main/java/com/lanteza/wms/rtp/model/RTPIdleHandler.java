package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

// Gives a pulled RTP session its idle calls from the VHost's idle workers
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	/**
	 * currentTime is not passed on, since doIdle takes no time.
	 */
	public void onIdle(long currentTime)
	{
		rtpSession.doIdle();
	}
}
