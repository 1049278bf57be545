/*
 * Plain holder for one quality level of a data track: bitrate, codec private data and FourCC as
 * strings, plus a map of extra attributes. Unlike the track, none of its methods take a lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.HashMap;
import java.util.Map;

public class SmoothStreamingLiveDataTrackQualityLevel {
	
	private String bitrate = null;
	private String codecPrivateData = null;
	private String fourCC = null;
	private Map<String,String> attributes = new HashMap<String,String>();
	
	public String getBitrate() {
		return bitrate;
	}
	
	public void setBitrate(String bitrate) {
		this.bitrate = bitrate;
	}
	
	public String getCodecPrivateData() {
		return codecPrivateData;
	}
	
	public void setCodecPrivateData(String codecPrivateData) {
		this.codecPrivateData = codecPrivateData;
	}
	
	public String getFourCC() {
		return fourCC;
	}
	
	public void setFourCC(String fourCC) {
		this.fourCC = fourCC;
	}

	public void setAttribute(String name, String value)
	{
		this.attributes.put(name, value);
	}
	
	public void removeAttribute(String name)
	{
		this.attributes.remove(name);
	}
	
	/**
	 * Returns a copy, so edits to the result leave the level's own attributes unchanged.
	 */
	public Map<String,String> getAttributes()
	{
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.putAll(this.attributes);
		return attributes;
	}}
