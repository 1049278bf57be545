package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;

public interface IHTTPStreamerSmoothLivePacketizerDataHandler
{
	/**
	 * Called for each data packet handed to the SmoothStreaming live packetizer.
	 *
	 * @param amfDataPacket		the data packet
	 */
	public void onDataPacket(AMFPacket amfDataPacket);

}
