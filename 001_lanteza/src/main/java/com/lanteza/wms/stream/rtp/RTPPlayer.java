package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.live.LivePlayer;

import java.util.ArrayList;
import java.util.List;

// The live player behind an RTP play stream: keeps the RTP sequence numbers the RTSP PLAY response announces
public class RTPPlayer extends LivePlayer
{
	/**
	 * Both sequence numbers default to 1 until set.
	 */
	private int nextAudioSequence = 1;
	private int nextVideoSequence = 1;

	public RTPPlayer(IMediaStreamPlay stream)
	{
		super(stream);
	}

	public int getNextAudioSequence()
	{
		return nextAudioSequence;
	}

	public void setNextAudioSequence(long sequence)
	{
		// RTP sequence numbers are 16 bits, so only the low 16 are kept: 65537 becomes 1 and -1
		// becomes 65535.
		this.nextAudioSequence = (int)(sequence & 0xffff);
	}

	public int getNextVideoSequence()
	{
		return nextVideoSequence;
	}

	public void setNextVideoSequence(long sequence)
	{
		this.nextVideoSequence = (int)(sequence & 0xffff);
	}

	// the packets of the played stream within the first durationMs, without taking them
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int durationMs)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		IMediaStream parent = stream.getParent();
		// Packets come from the stream of the same name in the parent's map; an unknown name or no
		// packets gives an empty list.
		IMediaStream source = parent.getStreams().getStream(parent.getName());
		List<AMFPacket> packets = source != null ? source.getPlayPackets() : null;
		if (packets == null)
			return ret;
		long firstTC = -1;
		for (AMFPacket packet : packets)
		{
			if (firstTC < 0)
				firstTC = packet.getAbsTimecode();
			// The window is inclusive and measured from the first packet: with durationMs 2000 and
			// a first timecode of 5000, a packet at 7000 is kept and one at 7001 ends the scan.
			if (packet.getAbsTimecode() - firstTC > durationMs)
				break;
			ret.add(packet);
		}
		return ret;
	}

	// play restarts from the packets at hand: the RTSP PLAY response announced their timecode
	public void resetVODThrottling(long timecode)
	{
		resetInternal(true, false);
	}
}
