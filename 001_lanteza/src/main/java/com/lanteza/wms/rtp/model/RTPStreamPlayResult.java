package com.lanteza.wms.rtp.model;

// Range and RTP-Info of a started RTSP play or record
public class RTPStreamPlayResult
{
	/**
	 * -1 marks a range bound that was not set.
	 */
	private double rangeStart = -1.0;
	private double rangeStop = -1.0;
	private String rtpInfo = null;

	public double getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(double rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public double getRangeStop()
	{
		return rangeStop;
	}

	public void setRangeStop(double rangeStop)
	{
		this.rangeStop = rangeStop;
	}

	public String getRTPInfo()
	{
		return rtpInfo;
	}

	public void setRTPInfo(String rtpInfo)
	{
		this.rtpInfo = rtpInfo;
	}
}
