package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.WMSProperties;

// The fields of a stream's main DVR manifest as read back from storage.
public class DvrManifestHolder
{
	private String streamName = null;
	private WMSProperties properties = new WMSProperties();

	public DvrManifestHolder(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * Values are stored boxed under the name. The typed getters return the default for a name that
	 * was never set.
	 */
	public void setProperty(String name, boolean value)
	{
		properties.setProperty(name, Boolean.valueOf(value));
	}

	public void setProperty(String name, int value)
	{
		properties.setProperty(name, Integer.valueOf(value));
	}

	public void setProperty(String name, long value)
	{
		properties.setProperty(name, Long.valueOf(value));
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		return properties.getPropertyBoolean(name, defaultValue);
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		return properties.getPropertyInt(name, defaultValue);
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		return properties.getPropertyLong(name, defaultValue);
	}
}
