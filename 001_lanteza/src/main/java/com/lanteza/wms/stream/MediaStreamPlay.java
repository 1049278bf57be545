package com.lanteza.wms.stream;

// Base of the players that a stream type names as its play class
public abstract class MediaStreamPlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	protected int bufferTime = 0;

	/**
	 * Until init runs, parent and streams stay null, so getParent returns null.
	 */
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	public int getBufferTime()
	{
		return bufferTime;
	}
}
