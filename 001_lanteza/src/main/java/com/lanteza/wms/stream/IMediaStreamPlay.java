package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

/**
 * The player that a MediaStream forwards play, naming, buffer time, close, shutdown and logging
 * calls to; init binds it to its parent stream.
 */
public interface IMediaStreamPlay
{
	public void init(IMediaStream parent, MediaStreamMap streams);
	public IMediaStream getParent();
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats);
	public boolean play();
	/**
	 * Here ext comes before oldName, unlike in switchName and stopName, where oldName comes
	 * second.
	 */
	public void setName(String name, String ext, String queryStr, String oldName, double playStart, double playLen, int playReset);
	public void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playReset);
	public void stopName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playReset);
	public void pause(int pause, long timecode);
	public void pauseRaw(int pause, long timecode);
	public void seek(int timecode);
	public void setBufferTime(int bufferTime);
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public void reset(boolean clearReader);
	public void resetNoLookup();
	public void close();
	public void shutdown();
	public void updateLoggingValues();
	public double length();
	public long size();
}
