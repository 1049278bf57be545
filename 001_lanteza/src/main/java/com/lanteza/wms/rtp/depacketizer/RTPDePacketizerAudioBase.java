/*
 * Base for audio depacketizers, with a helper that stamps a finished packet with its sync-timeline
 * time and writes it to the track.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase 
{

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
	}
	
	/**
	 * Converts the packet's timecode through the RTCP handler before writing but does not call
	 * isTimeSyncReady itself; on an exception it logs and the packet is dropped.
	 */
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket packet, boolean lastNAL)
	{
		try
		{
			int timescale = rtpTrack.getTimescale();
			long timeSyncBase = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
			if (debugLog)
				packet.setDebugLog(true);
			packet.write(rtpTrack, timeSyncBase, lastNAL);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.insert("", 6 + 121) + e.toString());
			e.printStackTrace();
		}		
	}

}
