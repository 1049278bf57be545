package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

/**
 * One encoded packet waiting in the packet sorter; send() hands it back to the worker that made it,
 * which publishes it on its own thread.
 */
public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sender = null;
	public int type = 0;
	public long packetTimecode = 0;
	public long submitTimecode = 0;
	public long addIndex = 0;
	public PacketFragmentList fragmentList = new PacketFragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int type, long packetTimecode)
	{
		this.sender = sender;
		this.type = type;
		this.packetTimecode = packetTimecode;
		// Wall-clock submit time, apart from packetTimecode, the stream timecode.
		this.submitTimecode = System.currentTimeMillis();
	}

	public void addFragment(byte[] buffer, int offset, int len)
	{
		fragmentList.addPacketFragment(new PacketFragment(buffer, offset, len));
	}

	public void send()
	{
		// Only queues this holder on the sender's worker; publishing happens later, in that
		// worker's run.
		sender.addSorterPacket(this);
	}
}
