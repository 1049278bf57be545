package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

// The player of a stream played over RTP/RTSP
public class MediaStreamRTPPlay extends MediaStreamLivePlay
{
	private RTPPlayer rtpPlayer = null;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// player is assigned before super.init, so it is already set while the parent class
		// initialises.
		rtpPlayer = new RTPPlayer(this);
		player = rtpPlayer;
		super.init(parent, streams);
	}

	public RTPPlayer getInternalPlayer()
	{
		return rtpPlayer;
	}

	public void setRTPTargetAudioPacketSeq(long sequence)
	{
		// Throws if called before init, since rtpPlayer is created there.
		rtpPlayer.setNextAudioSequence(sequence);
	}

	public void setRTPTargetVideoPacketSeq(long sequence)
	{
		rtpPlayer.setNextVideoSequence(sequence);
	}
}
