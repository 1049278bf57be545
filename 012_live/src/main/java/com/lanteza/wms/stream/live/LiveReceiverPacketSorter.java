package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

// Puts live packets back into timecode order: each packet waits the sort window, then leaves in timecode order
public class LiveReceiverPacketSorter
{
	class SortHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		long received = 0;

		SortHolder(AMFPacket packet, long received)
		{
			this.packet = packet;
			this.timecode = packet.getAbsTimecode();
			this.received = received;
		}
	}

	private LinkedList<SortHolder> packets = new LinkedList<SortHolder>();

	public void addAudio(AMFPacket packet, long now)
	{
		addPacket(packet, now);
	}

	public void addVideo(AMFPacket packet, long now)
	{
		addPacket(packet, now);
	}

	public void addData(AMFPacket packet, long now)
	{
		addPacket(packet, now);
	}

	public void addPacket(AMFPacket packet, long now)
	{
		SortHolder holder = new SortHolder(packet, now);
		// Scanning from the tail places an in-order packet after one step.
		ListIterator<SortHolder> iter = packets.listIterator(packets.size());
		while (iter.hasPrevious())
		{
			if (iter.previous().timecode <= holder.timecode)
			{
				// previous() stepped over the holder found; next() steps back so add() inserts
				// after it, keeping equal timecodes in arrival order.
				iter.next();
				break;
			}
		}
		// If no holder has a timecode at or below the new one, the iterator ends at the head.
		iter.add(holder);
	}

	public List<AMFPacket> getPackets(long now, int sortWindow)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		// Only the head's receive time is checked: a recently received head holds back later,
		// older-received packets.
		while (!packets.isEmpty() && packets.getFirst().received + sortWindow <= now)
			ret.add(packets.removeFirst().packet);
		return ret;
	}
}
