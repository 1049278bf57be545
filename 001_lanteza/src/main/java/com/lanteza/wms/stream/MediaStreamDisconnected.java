package com.lanteza.wms.stream;

// A stream with no connection behind it: carries a name and extension so that a media reader can open a file
public class MediaStreamDisconnected extends MediaStream
{
	/**
	 * Always returns false, so playback never starts on this stream.
	 */
	public boolean play()
	{
		return false;
	}
}
