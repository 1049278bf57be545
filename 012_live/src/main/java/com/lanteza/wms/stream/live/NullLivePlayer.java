package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

// A live player that plays nothing: the base of repeater players that send their own data
public class NullLivePlayer implements ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
	}

	/**
	 * Writes nothing to out and returns 0; both play() forms without out report success.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		return 0;
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		return 0;
	}

	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	public void pause(int pause, long timecode)
	{
	}

	public void pauseRaw(int pause, long timecode)
	{
	}

	public void seek(int timecode)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void shutdown()
	{
	}

	public void close()
	{
	}

	public void setName(String name, String ext, String queryStr, String oldName, double playStart, double playLen, int playTransition)
	{
	}

	public void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void stopName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void updateLoggingValues()
	{
	}

	/**
	 * Length and size are always 0.
	 */
	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	/**
	 * The reset calls and name calls change nothing, since this player keeps no state.
	 */
	public void resetNoLookup()
	{
	}

	public void reset(boolean useLast)
	{
	}
}
