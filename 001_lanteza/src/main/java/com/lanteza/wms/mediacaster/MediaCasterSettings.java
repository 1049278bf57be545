package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

// VHost wide settings of the media caster connections
public class MediaCasterSettings
{
	private int mediaCasterProcessorCount = Runtime.getRuntime().availableProcessors();
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	public HostPortConfig getMediaCasterHostPortConfig()
	{
		return mediaCasterHostPortConfig;
	}
}
