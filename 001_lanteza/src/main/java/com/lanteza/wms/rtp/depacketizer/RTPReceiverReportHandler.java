package com.lanteza.wms.rtp.depacketizer;

import java.net.SocketAddress;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

// Reception statistics of one RTP source (RFC 3550 A.3, A.8) and the report block built from them
public class RTPReceiverReportHandler
{
	private long ssrc = -1;
	private int baseSeq = -1;
	private int maxSeq = 0;
	private long cycles = 0;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private double jitter = 0;
	private long lastTransit = Long.MIN_VALUE;
	private int clockRate = 0;

	public synchronized void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buffer, int offset, int len)
	{
		if (len < 12)
			return;
		long packetSsrc = BufferUtils.byteArrayToLong(buffer, offset + 8, 4);
		int seq = BufferUtils.byteArrayToInt(buffer, offset + 2, 2);
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		if (packetSsrc != ssrc || baseSeq < 0)
		{
			ssrc = packetSsrc;
			baseSeq = seq;
			maxSeq = seq;
			cycles = 0;
			received = 0;
			expectedPrior = 0;
			receivedPrior = 0;
			jitter = 0;
			lastTransit = Long.MIN_VALUE;
			clockRate = track == null ? 0 : track.getTimescale();
		}
		else
		{
			int delta = (seq - maxSeq) & 0xffff;
			if (delta < 0x8000)
			{
				if (seq < maxSeq)
					cycles += 0x10000;
				maxSeq = seq;
			}
		}
		received++;

		if (clockRate > 0)
		{
			long arrival = System.currentTimeMillis() * clockRate / 1000;
			long transit = arrival - timestamp;
			if (lastTransit != Long.MIN_VALUE)
			{
				long d = Math.abs(transit - lastTransit);
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
		}
	}

	// fills the 24 byte reception report block at offset; lastSR is the middle 32 bits of the last sender report's NTP time or -1
	public synchronized boolean fillInRTCP(byte[] buffer, int offset, long lastSR)
	{
		if (baseSeq < 0)
			return false;
		long extendedMax = cycles + maxSeq;
		long expected = extendedMax - baseSeq + 1;
		long lost = Math.max(0, Math.min(expected - received, 0x7fffff));
		long expectedInterval = expected - expectedPrior;
		long receivedInterval = received - receivedPrior;
		expectedPrior = expected;
		receivedPrior = received;
		long lostInterval = expectedInterval - receivedInterval;
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);

		BufferUtils.longToByteArray(ssrc, buffer, offset, 4);
		buffer[offset + 4] = (byte)fraction;
		BufferUtils.longToByteArray(lost, buffer, offset + 5, 3);
		BufferUtils.longToByteArray(extendedMax, buffer, offset + 8, 4);
		BufferUtils.longToByteArray((long)jitter, buffer, offset + 12, 4);
		BufferUtils.longToByteArray(lastSR < 0 ? 0 : lastSR, buffer, offset + 16, 4);
		BufferUtils.longToByteArray(0, buffer, offset + 20, 4);
		return true;
	}
}
