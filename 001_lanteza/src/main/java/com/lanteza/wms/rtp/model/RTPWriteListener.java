/*
 * Measures how a response is written out through MINA. getPendingTracker creates the tracker for
 * the current response, and each queued write is charged to it and mapped by write id. Written
 * bytes are subtracted as the writes progress, and the tracker gets its completion time once its
 * last write finishes. onResponseWriteStop detaches the pending tracker so the next response gets
 * a new one, unhook drops all state, and every method synchronizes on this object.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.TrackedWriteRequest;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	private Map<Long, RTPResponseTracker> trackersByWriteId = new HashMap<Long, RTPResponseTracker>();
	private boolean hooked = false;

	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}

	public synchronized void unhook()
	{
		this.session = null;
		this.pendingTracker = null;
		this.lastTracker = null;
		trackersByWriteId.clear();
	}

	/**
	 * Called when a WriteRequest is queued.
	 * 
	 * @param request the request
	 */
	public synchronized void onQueWriteRequest(TrackedWriteRequest request)
	{
		// Writes queued while no tracker is pending are not tracked at all.
		if (this.pendingTracker != null)
		{
			boolean isData = true;
			int size = 0;
			Object message = request.getMessage();

			if (message instanceof ByteBuffer)
			{
				ByteBuffer bb = (ByteBuffer) message;
				size = bb.limit();
			}
			else
				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(42 + 16, ""));

			// A message that is not a ByteBuffer is logged but still counted as a packet of size
			// 0, since isData stays true.
			if (isData)
			{
				long totalSize = this.pendingTracker.incTotalSize(size);
				this.pendingTracker.incPacketCount();
				// A running total equal to this write's size marks the first write: a first
				// 500-byte write gives a total of 500, so the send time is taken then.
				if (totalSize == size)
					this.pendingTracker.setSendTime(System.currentTimeMillis());

				// save the association between the write and message so we can complete size tracking
				trackersByWriteId.put(new Long(request.getWriteId()), this.pendingTracker);
			}
		}
	}

	/**
	 * Called when a WriteRequest is written.
	 * 
	 * @param request the request
	 * @param remaining the amount written
	 */
	public synchronized void onWriteWriteRequest(TrackedWriteRequest request, long remaining)
	{
		long writeId = request.getWriteId();
		// Negative write ids are never looked up.
		if (writeId < 0)
			return;
		RTPResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(remaining);
			this.lastTracker = tracker;
		}
	}

	/**
	 * 
	 * Called when a WriteRequest is completed.
	 * 
	 * @param request the request
	 */
	public synchronized void onCompleteWriteRequest(TrackedWriteRequest request)
	{
		long writeId = request.getWriteId();
		if (writeId < 0)
			return;
		RTPResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();
			// When the last packet completes, any remaining count is subtracted so the tracker
			// ends at zero, and then the completion time is stamped.
			if (tracker.getPacketCount() == 0)
			{
				long size = tracker.getRemaining();
				if (size != 0)
					tracker.decRemaingSize(size);
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage msg)
	{

	}
	
	public synchronized void onResponseWriteStop(RtmpResponseMessage msg)
	{
		this.pendingTracker = null;
	}

	public synchronized RTPResponseTracker getLastTracker()
	{
		return this.lastTracker;
	}
	
	/**
	 * Lazily creates the tracker that the following queued writes are charged to.
	 */
	public synchronized RTPResponseTracker getPendingTracker()
	{
		if (this.pendingTracker == null)
			this.pendingTracker = new RTPResponseTracker();
		return this.pendingTracker;
	}
}
