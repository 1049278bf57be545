package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Builds a DvrChunk from held packets, with one method per packet type and one for an onMetadata
 * packet.
 */
public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long dvrTimecode, int sequenceNumber, int chunkDuration, DvrPacketHolder packetHolder);

	public DvrChunk createDvrVideoChunk(long dvrTimecode, int sequenceNumber, int chunkDuration, DvrPacketHolder packetHolder);

	public DvrChunk createDvrDataChunk(long dvrTimecode, int sequenceNumber, int chunkDuration, DvrPacketHolder packetHolder);

	public DvrChunk createDvrOnMetadataChunk(long dvrTimecode, long packetTimecode, AMFPacket amfPkt);
}
