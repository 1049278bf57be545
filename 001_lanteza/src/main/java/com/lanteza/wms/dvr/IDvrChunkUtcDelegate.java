package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrChunkUtcDelegate
{
	public void init(DvrStreamStoreBase store);

	/**
	 * Settles a chunk's UTC time from the upstream value and the audio and video packet clocks.
	 */
	public long determineUtcTime(long upstreamUtcTime, long audioUtc, long initialAudioUtc, AMFPacket audioPacket, long videoUtc, long initialVideoUtc, AMFPacket videoPacket);
}
