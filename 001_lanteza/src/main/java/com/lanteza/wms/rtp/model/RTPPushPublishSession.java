package com.lanteza.wms.rtp.model;

// An RTP stream pulled into the server by RTPUtils.startRTPPull and the SDP that describes it
public class RTPPushPublishSession
{
	/**
	 * Null until the pull sets its session.
	 */
	private RTPSession rtpSession = null;
	private String sdpData = null;

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}
