package com.lanteza.wms.media.mpeg2;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

// Values decoded from an MPEG-2 video sequence header and its sequence extension.
public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profile = 0;
	public int level = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int aspectRatioInfo = 0;
	public int progressiveSequence = 0;
	public double frameRate = 0;

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public int getProfile()
	{
		return profile;
	}

	public int getLevel()
	{
		return level;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public int getCodec()
	{
		return 11;
	}

	public String toString()
	{
		return "{" + profile + " " + level + " " + frameWidth + "x" + frameHeight + " " + displayWidth + "x" + displayHeight + " " + frameRate + "}";
	}
}
