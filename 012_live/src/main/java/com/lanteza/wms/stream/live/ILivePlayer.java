package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * Does the work behind a live stream's player: MediaStreamLivePlayAbstract forwards its play,
 * pause, seek and name calls here.
 */
public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streams);
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats);
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats);
	public boolean play(IMediaStream stream);
	public boolean play();
	public void pause(int pause, long timecode);
	public void pauseRaw(int pause, long timecode);
	public void seek(int timecode);
	public void setBufferTime(int bufferTime);
	public void shutdown();
	public void close();
	/**
	 * Argument order differs: setName takes oldName after queryStr, while switchName and stopName
	 * take it right after name.
	 */
	public void setName(String name, String ext, String queryStr, String oldName, double playStart, double playLen, int playTransition);
	public void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void stopName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition);
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public void updateLoggingValues();
	public double length();
	public long size();
	public void resetNoLookup();
	public void reset(boolean useLast);
}
