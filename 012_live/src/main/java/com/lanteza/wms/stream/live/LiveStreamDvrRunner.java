package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Hands a live stream's packets, in order, to its DVR recorders on the handler thread pool
public class LiveStreamDvrRunner implements Runnable
{
	private IMediaStream stream = null;
	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamDvrRecorder> dvrs = null;
	private List<String> dvrNames = new ArrayList<String>();
	private Set<String> started = new HashSet<String>();
	private List<AMFPacket> packetQueue = new ArrayList<AMFPacket>();
	/**
	 * True while a run is queued or running, so only one run drains the queue at a time and
	 * packets keep their order.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.stream = stream;
		this.threadPool = threadPool;
	}

	public void setLiveStreamDvrs(Map dvrs)
	{
		dvrNames.clear();
		dvrNames.addAll(dvrs.keySet());
		this.dvrs = dvrs;
	}

	public void handlePacket(AMFPacket packet)
	{
		queue(packet);
	}

	// a null entry in the queue resets the recorders' timecodes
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

	public void run()
	{
		// At most 20 packets per run; any rest is handed to a fresh run at the end.
		for (int cycle = 0; cycle < maxCycleCount; cycle++)
		{
			AMFPacket packet = null;
			synchronized (lock)
			{
				if (packetQueue.isEmpty())
					break;
				// Taken under the lock but passed to recorders outside it, so queue() never waits
				// on a recorder.
				packet = packetQueue.remove(0);
			}

			for (String dvrName : dvrNames)
			{
				try
				{
					ILiveStreamDvrRecorder dvrRecorder = dvrs.get(dvrName);
					if (dvrRecorder == null)
						continue;
					// A recorder's first entry starts its stream instead of resetting it; a packet
					// is then still handled.
					if (started.add(dvrName))
						dvrRecorder.startStream(stream);
					else if (packet == null)
						dvrRecorder.resetStream(stream);
					if (packet != null)
						dvrRecorder.handlePacket(stream, packet);
				}
				catch (Exception e)
				{
					// One recorder's exception is logged and does not stop the others or later
					// packets.
					WMSLoggerFactory.getLogger(LiveStreamDvrRunner.class).error("run: " + stream.getContextStr() + " " + dvrName + ": " + e.toString());
				}
			}
		}

		synchronized (lock)
		{
			// Cleared and rechecked under queue()'s lock, so a packet added after the loop still
			// gets a run.
			scheduled = false;
			if (!packetQueue.isEmpty())
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}
}
