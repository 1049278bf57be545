/*
 * Audio part of a destination: beyond the shared base it keeps named encoding parameters and a
 * flag for logging them. init reads that flag from the owning destination's properties under a
 * fixed key. It passes the current value as the fallback, so a value set with
 * setLogEncodingParameters before init serves as the default.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;

	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		logEncodingParameters = destination.getProperties().getPropertyBoolean(Base64.insert("", 917 / 209), logEncodingParameters);		
	}

	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}

	/**
	 * Returns the live map, not a copy, and nothing here synchronizes it; callers' changes show up
	 * directly.
	 */
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationAudio(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.insert("", 7 * 29));
		// Only the pass-through code prints as fixed text; any other codec, including the disable
		// code -2, is named by FLVUtils.audioCodecToString.
		sb.append(FileChunk.getChars(66 + 121, "") + ((codec == TranscoderStream.TRANSCODING_PASSTHROUGH) ? FileChunk.getChars(268 / 69, "") : FLVUtils.audioCodecToString(codec)) + Base64.insert("", 36 - 37));
		sb.append(FileChunk.getChars(852 / 146, "") + implementation + FileChunk.getChars(32 + 119, ""));
		sb.append(FileChunk.getChars(55 * 29, "") + bitrate + "");
		sb.append("");
		return sb.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
}
