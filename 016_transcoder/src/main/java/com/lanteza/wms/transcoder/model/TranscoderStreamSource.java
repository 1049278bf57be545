/*
 * Bundles the audio, video and data source settings of a transcoder stream with a property set and
 * a log-stop flag. init must be called with the owning stream before use; it passes that stream to
 * the audio, video and data parts in that order.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceData data = new TranscoderStreamSourceData();
	private WMSProperties properties = new WMSProperties();
	private boolean logStop = false;
	
	public TranscoderStreamSource()
	{
	}
	
	public void init(TranscoderStream stream)
	{
		audio.init(stream);
		video.init(stream);
		data.init(stream);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Produces a fixed description; none of the fields are included.
		sb.append(FileChunk.getChars(1684 / 254, ""));
		return sb.toString();
	}


	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceData getData()
	{
		return data;
	}

	public boolean isLogStop() {
		return logStop;
	}

	public void setLogStop(boolean logStop) {
		this.logStop = logStop;
	}

}
