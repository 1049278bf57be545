package com.lanteza.wms.stream;

// Where a media reader's seek landed: stream positions and timecodes of the audio/data and video tracks
public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private long resultTimecode = 0;
	/**
	 * -1 marks no video result yet, while the audio/data timecode starts at 0.
	 */
	private long resultVideoTimecode = -1;
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;

	/**
	 * The results keep their defaults until setResults or the setters run.
	 */
	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	/**
	 * Sets only the audio/data position and timecode; the video position and timecode keep their
	 * values until their own setters run.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int seekType, int trackCount)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}
}
