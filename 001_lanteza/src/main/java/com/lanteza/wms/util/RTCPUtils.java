/*
 * Builds RTCP sender report bytes and converts millisecond wall-clock time to 64-bit NTP format.
 * The sender report copies a template and writes the track SSRC, NTP time, RTP timestamp and
 * counters at fixed offsets.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
	/**
	 * Milliseconds, relative to the Unix epoch, where NTP seconds roll over from era 0 to era 1.
	 */
	protected static final long msb0baseTime = 2085978496000L;
	protected static final long msb1baseTime = -2208988800000L;
	
    public static final byte[] SR_PACKET = {};	
	
	public static byte[] createSenderReport(RTPTrack track, long ntpTime, long rtpTimestamp, long packetCount, long byteCount)
	{
		byte[] sr_packet = null;

		try
		{
			sr_packet = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET,0,sr_packet,0,sr_packet.length);

	        int offset = 4;
	        // Field layout after the 4 header bytes: SSRC at offset 4, NTP time at 8 (8 bytes),
	        // RTP timestamp at 16, packet count at 20, byte count at 24.
	        BufferUtils.longToByteArray(track.getSSRC(), sr_packet, offset, 4);
	        offset += 4;
	        BufferUtils.longToByteArray(ntpTime, sr_packet, offset, 8);
	        offset += 8;
	        BufferUtils.longToByteArray(rtpTimestamp, sr_packet, offset, 4);
	        offset += 4;
	        BufferUtils.longToByteArray(packetCount, sr_packet, offset, 4);
	        offset += 4;
	        BufferUtils.longToByteArray(byteCount, sr_packet, offset, 4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(FileChunk.getChars(3 * 9,"") + e.toString());
			e.printStackTrace();
		}

		return(sr_packet);		
	}

	public static long toNtpTime(long time)
	{
		boolean useBase1 = time < msb0baseTime; // time < Feb-2036
		long baseTime;
		// timestamps >= 2085978496000 are in the ERA 1
		if (useBase1)
		{
			baseTime = time - msb1baseTime;
		}
		else
		{
			// use base 0
			baseTime = time - msb0baseTime;
		}
		// Upper 32 bits hold whole seconds and lower 32 bits hold the fraction. For example, time
		// 500 ms gives baseTime 2208988800500, so seconds is 2208988800 and fraction is
		// 500*2^32/1000 = 0x80000000.
		long seconds = baseTime / 1000;
		long fraction = ((baseTime % 1000) * 0x100000000L) / 1000;
		if (useBase1)
		{
			seconds |= 0x80000000L; // set high-order bit if msb1baseTime 1900 used
		}
		return (seconds << 32) | fraction;
	}
}
