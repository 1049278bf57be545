package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import org.junit.Test;

// RTP header fields as the depacketizers read them: the extended sequence number across the 16-bit wrap,
// padding and header extensions
public class RTPHeaderTest
{
	static byte[] header(int firstByte, int seq, int size)
	{
		byte[] b = new byte[size];
		// 0x80 is RTP version 2. Callers add 0x20 for the P bit or 0x10 for the X bit.
		b[0] = (byte)firstByte;
		b[1] = 96;
		b[2] = (byte)(seq >> 8);
		b[3] = (byte)seq;
		return b;
	}

	static long next(RTPSequence sequence, int seq)
	{
		sequence.handleRTPPacket(null, header(0x80, seq, 12), 0, 12);
		return sequence.longValue();
	}

	@Test
	public void sequenceCountsAcrossWrapAndKeepsLatePackets()
	{
		RTPSequence sequence = new RTPSequence();
		// Before any packet the value is -1.
		assertEquals(-1, sequence.longValue());
		assertEquals(65534, next(sequence, 65534));
		assertEquals(65535, next(sequence, 65535));
		assertEquals(65536, next(sequence, 0));
		assertEquals(65537, next(sequence, 1));
		// a late packet from before the wrap stays in the previous cycle
		assertEquals(65535, next(sequence, 65535));
		assertEquals(65538, next(sequence, 2));
		// a jump forward within half the range stays in the cycle
		assertEquals(65536 + 30000, next(sequence, 30000));
		// a jump back within half the range is late, not a wrap
		assertEquals(65536 + 5, next(sequence, 5));
		// a second wrap
		assertEquals(65536 + 30000, next(sequence, 30000));
		assertEquals(65536 + 60000, next(sequence, 60000));
		// From 60000 to 5 is 59995 back, which is more than half the range, so the cycle advances.
		assertEquals(2 * 65536 + 5, next(sequence, 5));
	}

	@Test
	public void paddingAndExtensionAreSkipped()
	{
		RTPDePacketizerRFC3984H264 dePacketizer = new RTPDePacketizerRFC3984H264();
		// P bit: the last byte counts the padding bytes
		byte[] padded = header(0xa0, 1, 12 + 10 + 4);
		padded[padded.length - 1] = 4;
		// 26 bytes less the 4 counted by the last byte gives 22.
		assertEquals(22, dePacketizer.removeRTPPadding(padded, 0, padded.length));
		assertEquals(26, dePacketizer.removeRTPPadding(header(0x80, 1, 26), 0, 26));
		// X bit: a 4-byte extension header and its length in 32-bit words
		byte[] extended = header(0x90, 1, 12 + 4 + 8 + 10);
		extended[12 + 3] = 2;
		// 12-byte header, 4-byte extension header and 2 words of 4 bytes give 24.
		assertEquals(24, dePacketizer.skipRTPExtensions(extended, 0, extended.length, 12));
		assertEquals(12, dePacketizer.skipRTPExtensions(header(0x80, 1, 30), 0, 30, 12));
		// an extension running past the packet is not skipped
		extended[12 + 3] = 50;
		// 12 + 4 + 50 * 4 = 216 is past the 34-byte packet, so the start stays at 12.
		assertEquals(12, dePacketizer.skipRTPExtensions(extended, 0, extended.length, 12));
	}
}
