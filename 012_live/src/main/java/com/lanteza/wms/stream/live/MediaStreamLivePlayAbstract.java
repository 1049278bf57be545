package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

// A player of a live stream that hands the work to an exchangeable live player
public abstract class MediaStreamLivePlayAbstract extends MediaStreamPlay
{
	/**
	 * A subclass may set this before init() to use another player; init() creates a LivePlayer for
	 * this stream only if none is set.
	 */
	protected ILivePlayer player = null;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);
		if (player == null)
			player = new LivePlayer(this);
		// The player is initialized with the parent stream, not with this one.
		player.init(parent, streams);
	}

	/**
	 * Does nothing in this class.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		return player.play(out, audioObj, videoObj, dataObj, stats);
	}

	public boolean play()
	{
		return player.play();
	}

	/**
	 * playReset is passed as the player's playTransition.
	 */
	public void setName(String name, String ext, String queryStr, String oldName, double playStart, double playLen, int playReset)
	{
		player.setName(name, ext, queryStr, oldName, playStart, playLen, playReset);
	}

	public void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playReset)
	{
		player.switchName(name, oldName, ext, queryStr, playStart, playLen, playReset);
	}

	public void stopName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playReset)
	{
		player.stopName(name, oldName, ext, queryStr, playStart, playLen, playReset);
	}

	public void pause(int pause, long timecode)
	{
		player.pause(pause, timecode);
	}

	public void pauseRaw(int pause, long timecode)
	{
		player.pauseRaw(pause, timecode);
	}

	public void seek(int timecode)
	{
		player.seek(timecode);
	}

	public void setBufferTime(int bufferTime)
	{
		// The buffer time is stored by the superclass as well as given to the player.
		super.setBufferTime(bufferTime);
		player.setBufferTime(bufferTime);
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	/**
	 * clearReader is passed as the player's useLast.
	 */
	public void reset(boolean clearReader)
	{
		player.reset(clearReader);
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	public void close()
	{
		// close() and shutdown() go only to the player, not to the superclass.
		player.close();
	}

	public void shutdown()
	{
		player.shutdown();
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}
}
