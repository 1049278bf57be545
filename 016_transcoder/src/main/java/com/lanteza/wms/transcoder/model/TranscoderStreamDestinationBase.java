package com.lanteza.wms.transcoder.model;

/**
 * Settings shared by the audio, video and data encodes of a transcoder destination. The codec is
 * TranscoderStream.TRANSCODING_PASSTHROUGH or TRANSCODING_DISABLE where the encode is not transcoded.
 */
public class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	/**
	 * Passes through until setCodec picks a transcoding codec.
	 */
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int bitrate = 0;
	/**
	 * Kept apart from bitrate; setBitrateStr does not change the int bitrate.
	 */
	protected String bitrateStr = null;
	protected int sampleRate = 0;
	/**
	 * -1 until setGPUID is called.
	 */
	protected int gpuId = -1;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	/**
	 * Reads and sets in one synchronized step, so of several callers only the first gets false.
	 */
	public synchronized boolean getAndSetLogStop()
	{
		boolean wasLogStop = logStop;
		logStop = true;
		return wasLogStop;
	}
}
