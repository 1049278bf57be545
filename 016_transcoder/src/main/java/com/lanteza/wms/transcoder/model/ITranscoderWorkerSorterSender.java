package com.lanteza.wms.transcoder.model;

/**
 * sendSorterHolder returns false when the packet could not be published.
 */
public interface ITranscoderWorkerSorterSender
{
	public void addSorterPacket(TranscoderPacketSorterHolder packetHolder);
	public boolean sendSorterHolder(TranscoderPacketSorterHolder packetHolder);
}
