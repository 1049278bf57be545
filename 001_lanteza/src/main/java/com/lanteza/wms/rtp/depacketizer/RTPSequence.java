package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

// Extended RTP sequence number: the 16 bit header field counted across wraps
public class RTPSequence
{
	/**
	 * -1 until the first packet seeds it; later the upper bits count wraps and the low 16 bits
	 * hold the last sequence number.
	 */
	private long value = -1;

	public void handleRTPPacket(RTPTrack track, byte[] buffer, int offset, int len)
	{
		if (len < 4)
			return;
		// Bytes 2 and 3 of the RTP header hold the sequence number, big endian.
		int seq = ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
		if (value < 0)
		{
			value = seq;
			return;
		}
		long cycles = value & ~0xffffL;
		int last = (int)(value & 0xffff);
		int delta = seq - last;
		// A backward jump of more than half the range is a forward wrap. For example, last 0xfff0
		// and seq 0x0005 give delta -65515. A forward jump of more than half is a late packet from
		// the previous cycle.
		if (delta < -0x8000)
			cycles += 0x10000;
		else if (delta > 0x8000 && cycles >= 0x10000)
			cycles -= 0x10000;
		value = cycles | seq;
	}

	public long longValue()
	{
		return value;
	}
}
