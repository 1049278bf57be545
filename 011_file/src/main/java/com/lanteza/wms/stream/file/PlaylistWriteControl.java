package com.lanteza.wms.stream.file;

// What a media reader may write in one pass: up to which timecode, which video frame kinds, audio or not
public class PlaylistWriteControl
{
	/**
	 * -1 leaves the timecode limit unset; videoFilter 7 lets all three frame kinds through.
	 */
	private long maxTC = -1;
	private int videoFilter = 7;
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private int chunkSize = 128;

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	// video filter bits: 1 key frames, 2 inter frames, 4 disposable inter frames; the FLV frame type is bits 4-5 of the first byte
	public boolean testVideoFrame(int firstByte)
	{
		int frameType = (firstByte & 0x30) >> 4;
		// Frame type 0 is no kind the filter knows, so such a frame never passes.
		if (frameType == 0)
			return false;
		// e.g. first byte 0x27 gives type 2 and tests bit value 2; 0x17 gives type 1 and tests bit
		// value 1.
		return (videoFilter & (1 << (frameType - 1))) != 0;
	}

	/**
	 * Restores the construction defaults except chunkSize, which keeps its last value.
	 */
	public void reset()
	{
		maxTC = -1;
		videoFilter = 7;
		audioFilter = false;
		skipAudio = false;
	}
}
