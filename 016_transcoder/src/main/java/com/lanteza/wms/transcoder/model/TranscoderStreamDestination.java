/*
 * Describes one output of a transcoder stream: a name, an optional explicit stream name, optional
 * audio and video parts, a data part created up front, free-form properties and an enabled flag.
 * addAudio and addVideo create their part only when none is set and otherwise return the existing
 * one. The pass-through and disable checks compare that part's codec with the codes defined in
 * TranscoderStream.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enabled = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();
	/**
	 * Handed out by getLock for callers to coordinate on; no method in this class synchronizes on
	 * it.
	 */
	private Object lock = new Object();

	public TranscoderStreamDestination()
	{
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * False when there is no video part; -1 is TranscoderStream.TRANSCODING_PASSTHROUGH.
	 */
	public boolean isVideoPassThru()
	{
		if (video == null)
			return false;

		return (video.getCodec() == -1);
	}

	/**
	 * -2 is TranscoderStream.TRANSCODING_DISABLE; a missing video part is neither disabled nor
	 * pass-through.
	 */
	public boolean isVideoDisable()
	{
		if (video == null)
			return false;

		return (video.getCodec() == -2);
	}

	public boolean isAudioPassThru()
	{
		if (audio == null)
			return false;

		return (audio.getCodec() == -1);
	}

	public boolean isAudioDisable()
	{
		if (audio == null)
			return false;

		return (audio.getCodec() == -2);
	}

	/**
	 * Always true, whatever the data part holds.
	 */
	public boolean isDataPassThru()
	{
		return true;
	}


	public TranscoderStreamDestinationAudio addAudio()
	{
		if (audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}

	public TranscoderStreamDestinationVideo addVideo()
	{
		if (video == null)
			video = new TranscoderStreamDestinationVideo(this);
		return video;
	}

	/**
	 * The data field starts non-null, so a new part is made here only after setData(null).
	 */
	public TranscoderStreamDestinationData addData()
	{
		if (data == null)
			data = new TranscoderStreamDestinationData(this);
		return data;
	}

	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}

	public TranscoderStreamDestinationData getData()
	{
		return data;
	}

	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Takes the configured or default name from getStreamName() and replaces every occurrence of a
	 * fixed marker text with sourceStreamName; String.replace throws NullPointerException when
	 * sourceStreamName is null.
	 */
	public String getStreamName(String sourceStreamName)
	{
		String retStr = getStreamName();
		
		if (retStr == null)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.getChars(533 / 156, ""));
			sb.append(name);
			retStr = sb.toString();
		}

		return retStr.replace(Base64.insert("", 63 * 29), sourceStreamName);
	}

	/**
	 * With no stream name set, the result is fixed text followed by the current name, so it
	 * follows later setName calls.
	 */
	public String getStreamName()
	{
		if (streamName == null)
			return Base64.insert("", 33 + 121) + name;
		
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	@Override
	public String toString()
	{
		// Fixed labels around name, stream name and the three parts; a missing audio, video or
		// data part is written as fixed text instead of calling its toString.
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(14 - -19, ""));
		sb.append(FileChunk.getChars(34 + 108, "") + name + FileChunk.getChars(13 + 72, ""));
		sb.append(FileChunk.getChars(648 / 199, "") + streamName + FileChunk.getChars(33 + 79, ""));
		sb.append(FileChunk.getChars(29 * 7, "") + ((audio==null) ? Base64.insert("", 13 * 61) : audio.toString()) + FileChunk.getChars(642 / 98, ""));
		sb.append(Base64.insert("", 41 * 37) + ((video==null) ? Base64.insert("", -10 - -11) : video.toString()) + FileChunk.getChars(-26 - 24, ""));
		sb.append(FileChunk.getChars(42 - 27, "") + ((data==null) ? FileChunk.getChars(-7 - -22, "") : data.toString()));
		sb.append("");
		return sb.toString();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isEnable()
	{
		return enabled;
	}

	public void setEnable(boolean enabled)
	{
		this.enabled = enabled;
	}
}
