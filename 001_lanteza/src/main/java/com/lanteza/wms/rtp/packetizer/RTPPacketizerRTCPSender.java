package com.lanteza.wms.rtp.packetizer;

import java.io.OutputStream;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

// Sends an RTCP sender report (RFC 3550 6.4.1) for a packetizer's track every few seconds
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	/**
	 * Milliseconds between reports; the first call always sends one.
	 */
	public static final int SENDERREPORTINTERVAL = 5000;
	/**
	 * Seconds from the NTP epoch, 1900, to the Unix epoch, 1970.
	 */
	private static final long NTPEPOCHOFFSET = 2208988800L;

	private long lastReportTime = -1;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
	}

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long timecode)
	{
		long now = System.currentTimeMillis();
		if (lastReportTime >= 0 && now - lastReportTime < SENDERREPORTINTERVAL)
			return 0;
		lastReportTime = now;

		byte[] report = new byte[28];
		// 0x80 is version 2 with no padding and no report blocks; 200 is the sender report type.
		report[0] = (byte)0x80;
		report[1] = (byte)200;
		// Length in 32 bit words minus one: 28 bytes are 7 words, so 6.
		BufferUtils.intToByteArray(6, report, 2, 2);
		BufferUtils.longToByteArray(rtpTrack.getSSRC(), report, 4, 4);
		BufferUtils.longToByteArray(now / 1000 + NTPEPOCHOFFSET, report, 8, 4);
		// Fraction of a second in units of 2^-32, so 500 ms gives 0x80000000.
		BufferUtils.longToByteArray(((now % 1000) << 32) / 1000, report, 12, 4);
		// Milliseconds to RTP clock ticks: at 90000 Hz, 1000 ms gives 90000.
		BufferUtils.longToByteArray(timecode * rtpTrack.getTimescale() / 1000, report, 16, 4);
		BufferUtils.longToByteArray(packetizer.getPacketCount(), report, 20, 4);
		BufferUtils.longToByteArray(packetizer.getRTCPOctetCount(), report, 24, 4);
		return rtpTrack.sendRCTPMessage(outputStream, report, 0, report.length);
	}
}
