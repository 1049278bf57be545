package com.lanteza.wms.transcoder.model;

import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

/**
 * Publishes the data packets (onMetaData and other data events) of one transcoder destination:
 * data is not transcoded, it passes through, in order with audio and video through the packet sorter
 * when the session has one.
 */
public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	private String name = null;
	private TranscoderSessionDestination sessionDestination = null;
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData streamDestination)
	{
		super.init(liveStreamTranscoder);
		this.name = streamDestination.getDestination().getName();
		this.sessionDestination = transcodingSession.getSessionDestination(name);
	}

	/**
	 * onMetaData skips the queue: it updates the destination's stored metadata and calls
	 * sendOnMetadataUpdate on the caller's thread.
	 */
	public void addPassThroughOnMetadataPacket(AMFPacket packet, long absTimecode, boolean paused)
	{
		sessionDestination.updateOnMetadata(packet, absTimecode, paused);
		sessionDestination.sendOnMetadataUpdate();
	}

	/**
	 * An onMetaData update goes through the queue like any other data packet.
	 */
	public void addPassThroughOnMetadataUpdate(AMFPacket packet)
	{
		addPassThroughPacket(packet);
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			// Called inside lock so the isWorkWaiting check and the queue add happen under the
			// same monitor.
			runIfNeeded();
		}
	}

	public void addSorterPacket(TranscoderPacketSorterHolder packetHolder)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packetHolder));
			runIfNeeded();
		}
	}

	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			return active && frameQueue.size() > 0;
		}
	}

	public boolean sendSorterHolder(TranscoderPacketSorterHolder packetHolder)
	{
		// Holding the destination lock keeps the start call and the fragment adds of one packet
		// together against other writes to this publisher under that lock.
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			// With no publisher the packet is dropped and false returned.
			if (publisher == null)
				return false;
			publisher.startDataData(packetHolder.fragmentList.size(), packetHolder.packetTimecode);
			for (IPacketFragment fragment : packetHolder.fragmentList.getFragmentsInternal())
				publisher.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		}
		return true;
	}

	private void sendPassThroughPacket(AMFPacket packet)
	{
		TranscoderPacketSorterSession sorter = transcodingSession.getPacketSorter();
		// With a sorter the packet is not published here: the sorter hands it back through
		// addSorterPacket, and run publishes it through sendSorterHolder.
		if (sorter != null)
		{
			// The packet's absolute timecode is the timecode the sorter gets.
			TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(this, 18, packet.getAbsTimecode());
			packetHolder.addFragment(packet.getData(), 0, packet.getSize());
			sorter.addDataPacket(name, packetHolder);
			return;
		}
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			// Without a publisher the packet is dropped.
			if (publisher != null)
				publisher.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
		}
	}

	public void run()
	{
		int runCount = 0;
		while (true)
		{
			TranscoderEncodeFrameHolder holder = null;
			synchronized(lock)
			{
				// Clears isRunning, then runIfNeeded submits a new run if items remain, so one run
				// never holds a pool thread past the cycle limit.
				if (!active || runCount > maxCycleCount || frameQueue.size() == 0)
				{
					isRunning = false;
					runIfNeeded();
					return;
				}
				// Taken under lock and sent outside it, so producers can keep queuing while a
				// packet is published.
				holder = frameQueue.remove(0);
				runCount++;
			}

			try
			{
				if (holder.packet != null)
					sendPassThroughPacket(holder.packet);
				else if (holder.sorterHolder != null)
					sendSorterHolder(holder.sorterHolder);
			}
			catch (Exception e)
			{
				// A failed packet is logged and skipped; the loop goes on.
				WMSLoggerFactory.getLogger(TranscoderWorkerDataEncoder.class).error("TranscoderWorkerDataEncoder.run[" + name + "]: " + e.toString());
			}
		}
	}
}
