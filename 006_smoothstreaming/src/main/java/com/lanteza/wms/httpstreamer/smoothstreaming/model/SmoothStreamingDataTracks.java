package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

// The data tracks of a live Smooth stream; guarded by the manifest lock of the packetizer
public class SmoothStreamingDataTracks
{
	/**
	 * Must be non-null, because synchronized on null throws NullPointerException.
	 */
	private Object lock = null;
	private List<SmoothStreamingDataTrack> dataTracks = new ArrayList<SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}

	public void addDataTrack(SmoothStreamingDataTrack dataTrack)
	{
		synchronized(lock)
		{
			dataTracks.add(dataTrack);
		}
	}

	public int getDataTrackCount()
	{
		synchronized(lock)
		{
			return dataTracks.size();
		}
	}

	public List<SmoothStreamingDataTrack> getDataTracks()
	{
		synchronized(lock)
		{
			// Returns a copy so callers can iterate without holding the lock. The track objects
			// themselves are shared, not copied.
			return new ArrayList<SmoothStreamingDataTrack>(dataTracks);
		}
	}
}
