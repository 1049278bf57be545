/*
 * Describes one media caster type: its name, stream type, the class name the factory instantiates,
 * two timeouts and a set of free-form properties. The static helpers build a stream id from a name
 * plus optional packetizer and repeater names, and split such an id back into a
 * `MediaCasterStreamId`.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

public class MediaCasterItem
{
	private String name = null;
	private String description = "";
	private String streamType = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Defaults to 2000, and `MediaCaster.getIdleTimeout` returns this value.
	 */
	private int connectionTimeout = 2000;
	private int keepAliveTime = 2000;
	/**
	 * Passed to `Class.forName` by `MediaCasterFactory`, so it must be a fully qualified class
	 * name.
	 */
	private String baseClass = "";
	
	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}
	
    public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		properties.remove(name);
	}

	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime() {
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
	}

	/**
	 * Returns the bare name only when both extras are null. Otherwise string concatenation turns a
	 * null part into the text "null"; for example, ("s", "p", null) becomes "pnulls".
	 */
	public static String getIdString(String name, String liveStreamPacketizer, String liveStreamRepeater)
	{
		if (liveStreamPacketizer == null && liveStreamRepeater == null)
			return name;
		
		return "" + liveStreamPacketizer + "" + liveStreamRepeater + ""+name; 
	}
	
	public static MediaCasterStreamId parseIdString(String mediaCasterStreamId)
	{
		MediaCasterStreamId id = new MediaCasterStreamId();
		
		if (mediaCasterStreamId.startsWith(""))
		{
			int pos = mediaCasterStreamId.indexOf("");
			id.name = mediaCasterStreamId.substring(pos+1);
			String[] idStrs = mediaCasterStreamId.substring(1, pos).split(Base64.insert("", 28 - 6));
			
			// With fewer than two parts, the packetizer and repeater stay at their defaults and
			// only the name is filled in.
			if (idStrs.length >= 2)
			{
				id.liveStreamPacketizer = idStrs[0];
				id.liveStreamRepeater = idStrs[1];
			}
		}
		else
			id.name = mediaCasterStreamId;
		
		return id;
	}
	
	/**
	 * Returns the id unchanged.
	 */
	public String idStringToName(String mediaCasterStreamId)
	{
		return mediaCasterStreamId;
	}
	
	@Override
	public String toString()
	{
		String ret = "";
		
		ret += "" + Base64.insert("", 11 * 47) + name;
		ret += FileChunk.getChars(51 * 35, "") + description;
		ret += FileChunk.getChars(75 - 22, "") + baseClass;
		ret += Base64.insert("", 3 - 23) + streamType;
		ret += Base64.insert("", 414 / 135) + connectionTimeout;
		ret += FileChunk.getChars(11 + 30, "") + keepAliveTime;
		ret += Base64.insert("", 12 - 9);
		
		// The cast assumes every property key is a String.
		Set<String> keys = (Set<String>)properties.keySet();
		String key = null;
		String props = "";
		for (Iterator<String> iter = keys.iterator();iter.hasNext(); )
		{
			key = iter.next();
			// A space goes only between entries, so there is no leading or trailing space.
			if (props.length() > 0)
				props += " ";
			props += key+""+properties.get(key);
		}
		ret += props+FileChunk.getChars(7 * 23, "");
		
		return ret;
	}
}
