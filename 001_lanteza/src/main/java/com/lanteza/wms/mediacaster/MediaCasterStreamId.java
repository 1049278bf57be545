/*
 * Holds a stream name with its live stream packetizer and repeater names as a plain mutable value,
 * whose toString joins the three between fixed separators.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class MediaCasterStreamId {

	
	String name = null;
	String liveStreamPacketizer = null;
	String liveStreamRepeater = null;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLiveStreamPacketizer() {
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer) {
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater() {
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater) {
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Because string concatenation is used, an unset field appears as the text null.
	 */
	public String toString()
	{
		return Base64.insert("", -34-44)+
			name+FileChunk.getChars(55*7, "")+
			liveStreamPacketizer+Base64.insert("", 1249/204)+
			liveStreamRepeater+"";
	}
}
