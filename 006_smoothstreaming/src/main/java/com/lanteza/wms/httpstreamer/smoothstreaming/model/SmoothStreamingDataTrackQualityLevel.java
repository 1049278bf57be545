package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.HashMap;
import java.util.Map;

// Quality level of a data track in the manifest
public class SmoothStreamingDataTrackQualityLevel
{
	private String bitrate = null;
	private String codecPrivateData = null;
	private String fourCC = null;
	/**
	 * This map is the only part that can change. getAttributes returns the map itself, so callers
	 * add attributes through it.
	 */
	private Map<String, String> attributes = new HashMap<String, String>();

	/**
	 * All three values are kept as strings exactly as given.
	 */
	public SmoothStreamingDataTrackQualityLevel(String bitrate, String codecPrivateData, String fourCC)
	{
		this.bitrate = bitrate;
		this.codecPrivateData = codecPrivateData;
		this.fourCC = fourCC;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public String getCodecPrivateData()
	{
		return codecPrivateData;
	}

	public String getFourCC()
	{
		return fourCC;
	}

	public Map<String, String> getAttributes()
	{
		return attributes;
	}
}
