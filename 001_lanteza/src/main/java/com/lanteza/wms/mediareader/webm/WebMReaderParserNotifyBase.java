package com.lanteza.wms.mediareader.webm;

// Receives what WebMReaderParser finds; every call does nothing unless overridden.
public class WebMReaderParserNotifyBase
{
	/**
	 * flags bits: 1 enabled, 2 default, 4 forced, 8 lacing.
	 */
	public void onTrack(long flags, long number, byte[] uid, long defaultDuration, String codecId, String name, byte[] codecPrivate)
	{
	}

	/**
	 * dispSize is {width, height}, already defaulted to the pixel size.
	 */
	public void onTrackVideo(long flags, long stereoMode, long pixelWidth, long pixelHeight, long[] dispSize, double frameRate, boolean interlaced)
	{
	}

	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}
}
