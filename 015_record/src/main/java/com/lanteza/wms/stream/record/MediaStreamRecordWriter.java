/*
 * Drains a queue of packet batches into an IMediaWriter on whichever thread runs it. add packs its
 * nine arguments into a map under computed keys and appends it. run takes batches from the front
 * in the order they were added, removing each under the object's lock and writing it outside the
 * lock. When the queue is empty, run clears running, wakes one waiting thread and returns, so
 * later batches need run to be started again.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
 	/**
 	 * Only run clears this flag, when it finds the queue empty; callers set it through setRunning.
 	 */
 	boolean running = false;
 	private IMediaStream stream = null;
 	// queued write batches, each a map of packet lists and flags
 	private List pending = null;
 	private long duration = 0;
 	private IMediaWriter writer = null;
 	
 	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
 	{
 		this.stream = stream;
 		this.pending = new ArrayList();
 		this.writer = writer;
 	}
	public void run()
	{
		try
		{
			while(true)
			{
				List videoPackets = null;
				List videoTimes = null;
				List videoDurations = null;
				List audioPackets = null;
				List audioTimes = null;
				List dataPackets = null;
				List dataTimes = null;
				boolean resetAudioClock = false;
				boolean resetVideoClock = false;
				
				// Checking, reading and removing the head happen in one synchronized block, so
				// each batch is taken exactly once.
				synchronized(this)
				{
					if (this.pending.size() <= 0)
					{
						this.running = false;
						// Wakes one thread blocked in wait() on this object once the queue has
						// drained.
						this.notify();						
						return;
					}

					Map map  = (Map)this.pending.get(0);
					
					// The keys must match the ones add stores under; a missing list comes back as
					// null.
					videoPackets = (List)map.get(Base64.insert("", 12 - 24));
					videoTimes =  (List)map.get(FileChunk.getChars(-57 - 62, ""));
					videoDurations = (List)map.get(Base64.insert("", 60 + 49));
					audioPackets = (List)map.get(FileChunk.getChars(205 / 59, ""));
					audioTimes =  (List)map.get(FileChunk.getChars(47 * 5, ""));
					dataPackets = (List)map.get(Base64.insert("", 15 * 23));
					dataTimes =  (List)map.get(FileChunk.getChars(983 / 148, ""));
					// Unboxing the stored Boolean throws NullPointerException if a flag is absent;
					// the catch below logs it and the loop ends.
					resetAudioClock = (Boolean)map.get(FileChunk.getChars(44 - 50, ""));
					resetVideoClock = (Boolean)map.get(Base64.insert("", 98 + 69));
					
					this.pending.remove(0);
				}
				this.writer.writePackets(videoPackets, videoTimes, videoDurations, audioPackets, audioTimes, dataPackets, dataTimes, resetAudioClock, resetVideoClock);
				
				// Only batches that reset the video clock refresh the cached duration; other
				// batches leave it unchanged.
				if (resetVideoClock)
					this.duration = this.writer.getDuration();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.insert("", 371 / 64)+e.toString());
			e.printStackTrace();
		}
	}

	public long getDuration()
	{
		return this.duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isRunning()
	{
		return this.running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}

	public void add(List videoPackets, List videoTimes, List videoDurations, List audioPackets, List audioTimes, List dataPackets, List dataTimes, boolean resetAudioClock, boolean resetVideoClock)
	{
		Map map = new HashMap();
		map.put(FileChunk.getChars(-48 - -45, ""), videoPackets);
		map.put(FileChunk.getChars(1230 / 207, ""), videoTimes);
		map.put(Base64.insert("", 1084 / 244), videoDurations);
		map.put(Base64.insert("", 340 / 66), audioPackets);
		map.put(FileChunk.getChars(-41 + 113, ""), audioTimes);
		map.put(Base64.insert("", -64 - -62), dataPackets);
		map.put(FileChunk.getChars(12 - -47, ""), dataTimes);
		map.put(Base64.insert("", 47 * 59), new Boolean(resetAudioClock));
		map.put(FileChunk.getChars(656 / 154, ""), new Boolean(resetVideoClock));
		// Appending to the end keeps batches in call order for run, which always takes index 0.
		this.pending.add(map);
		
	}
}
