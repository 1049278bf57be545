package com.lanteza.wms.mediacaster.rtp;

// The SDP of a pulled stream and how its transport ports were agreed
public class RTPSessionDescriptionData
{
	private String sessionDescriptionData = null;
	private boolean portsNegotiated = false;
	private boolean singlePort = false;

	public boolean isValid()
	{
		return sessionDescriptionData != null && sessionDescriptionData.trim().length() > 0;
	}

	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}

	public void setSessionDescriptionData(String sessionDescriptionData)
	{
		this.sessionDescriptionData = sessionDescriptionData;
	}

	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}

	public void setPortsNegotiated(boolean portsNegotiated)
	{
		this.portsNegotiated = portsNegotiated;
	}

	public void setSinglePort(boolean singlePort)
	{
		this.singlePort = singlePort;
	}
}
