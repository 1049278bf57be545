package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

public class TranscoderSessionAudioEncode
{
	private String name = null;
	private Object lock = null;
	private MediaCodecInfoAudio codecInfo = null;
	private boolean setup = false;
	private byte[] audioPrivateData = null;
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;

	public TranscoderSessionAudioEncode(String name)
	{
		this.name = name;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setSetup(boolean setup)
	{
		this.setup = setup;
	}

	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		this.audioPrivateData = audioPrivateData;
	}

	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
		this.encoderChannels = channels;
		this.encoderSampleRate = sampleRate;
	}
}
