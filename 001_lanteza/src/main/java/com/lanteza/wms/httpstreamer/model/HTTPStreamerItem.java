package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.WMSProperties;

// The definition of an HTTP streamer as loaded from the VHost's settings.
public class HTTPStreamerItem
{
	private String name = null;
	private String uri = null;
	private String description = "";
	private String applicationContextClass = null;
	private String requestFilter = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private int idleFrequency = -1;
	private WMSProperties properties = new WMSProperties();

	public HTTPStreamerItem(String name, String uri)
	{
		this.name = name;
		this.uri = uri;
	}

	public String getName()
	{
		return name;
	}

	public String getURI()
	{
		return uri;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getApplicationContextClass()
	{
		return applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}

	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return name + " " + uri + " " + applicationContextClass + " " + properties;
	}
}
