package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Hands a live stream's packets, in order, to its live stream packetizers on the handler thread pool
public class LiveStreamPacketizerRunner implements Runnable
{
	private IMediaStream stream = null;
	private ThreadPool threadPool = null;
	private List<String> packetizerNames = new ArrayList<String>();
	private Set<String> started = new HashSet<String>();
	private List<AMFPacket> packetQueue = new ArrayList<AMFPacket>();
	private boolean scheduled = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	/**
	 * Only the map's keys are kept; each packetizer is looked up by name from the stream map for
	 * every entry.
	 */
	public void setLiveStreamPacketizers(Map packetizers)
	{
		packetizerNames.clear();
		packetizerNames.addAll(packetizers.keySet());
	}

	public void handlePacket(AMFPacket packet)
	{
		queue(packet);
	}

	// a null entry in the queue resets the packetizers' timecodes
	public void resetTimecodes()
	{
		queue(null);
	}

	private void queue(AMFPacket packet)
	{
		synchronized (lock)
		{
			packetQueue.add(packet);
			if (!scheduled)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Only one run is active at a time, since scheduled is set and cleared under the lock.
	 */
	public void run()
	{
		// Handles at most 20 entries per run, then gives the pool thread back and reschedules if
		// any remain.
		for (int cycle = 0; cycle < maxCycleCount; cycle++)
		{
			AMFPacket packet = null;
			synchronized (lock)
			{
				if (packetQueue.isEmpty())
					break;
				// Removed under the lock; the packetizers are called outside it, so queue() never
				// blocks on them.
				packet = packetQueue.remove(0);
			}

			for (String packetizerName : packetizerNames)
			{
				try
				{
					ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(stream.getName(), packetizerName, true);
					if (packetizer == null)
						continue;
					// A packetizer's first entry starts the stream rather than resetting it, and a
					// packet is still handled after the start.
					if (started.add(packetizerName))
						packetizer.startStream(stream);
					else if (packet == null)
						packetizer.resetStream(stream);
					if (packet != null)
						packetizer.handlePacket(stream, packet);
				}
				catch (Exception e)
				{
					// An exception from one packetizer is logged and does not stop the others.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error("run: " + stream.getContextStr() + " " + packetizerName + ": " + e.toString());
				}
			}
		}

		synchronized (lock)
		{
			// Cleared and rechecked under the same lock as queue(), so an entry queued while the
			// loop was ending is not left behind.
			scheduled = false;
			if (!packetQueue.isEmpty())
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}
}
