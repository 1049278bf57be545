/*
 * Gathers, across the members polled with it, whether any rendition still lacks bitrate, video
 * codec id, audio codec id or size. Members only set these flags to true, so a reused instance
 * keeps earlier gaps. isAllReady holds only when none is set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TranscoderStreamNameGroupRediness {

	
	
	protected boolean bitrateMissing = false;
	protected boolean videoCodecIdMissing = false;
	protected boolean audioCodecIdMissing = false;
	protected boolean sizeMissing = false;
	
	public String toString()
	{
		return Base64.insert("", 232 / 46)+bitrateMissing+FileChunk.getChars(833 / 124, "")+videoCodecIdMissing+Base64.insert("", -33 - 19)+audioCodecIdMissing+FileChunk.getChars(11 * 29, "")+sizeMissing;
	}
	
	final boolean isAllReady() {
		 return !bitrateMissing && !videoCodecIdMissing && !audioCodecIdMissing && !sizeMissing;
	 }
	
	final boolean isBitrateReady() {
		 return !bitrateMissing;
	 }
}
