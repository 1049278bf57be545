package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

// The player of the live stream type: plays the published stream of the same name through a LivePlayer
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	/**
	 * These overloads take a source stream and pass it to the player; the others are inherited.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] stats)
	{
		return player.play(stream, out, audioObj, videoObj, dataObj, stats);
	}

	public boolean play(IMediaStream stream)
	{
		return player.play(stream);
	}
}
