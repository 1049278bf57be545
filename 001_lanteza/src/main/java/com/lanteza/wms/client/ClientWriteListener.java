/*
 * Measures how long a client response takes to leave the server by attributing queued network
 * writes to a ClientResponseTracker. getPendingTracker creates the tracker that incoming writes
 * are charged to, and onResponseWriteStop ends that window. Each queued write is then mapped by
 * its write id to the tracker, so the write and complete callbacks can count down bytes and
 * packets. When a tracker's last packet completes, its completion time is stamped; getLastTracker
 * returns the tracker that most recently had bytes written.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.TrackedWriteRequest;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;

	/**
	 * Tracker that newly queued writes are charged to; null means writes are not tracked.
	 */
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	private Map<Long, ClientResponseTracker> trackersByWriteId = new HashMap<Long, ClientResponseTracker>();
	
	/**
	 * Makes the client-id mismatch message appear at most once per listener.
	 */
	private boolean loggedMismatch = false;
	
	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}
	
	public synchronized void onQueWriteRequest(TrackedWriteRequest writeRequest)
	{
		// Writes queued outside a tracking window are ignored entirely.
		if (pendingTracker == null)
			return;
		
		boolean trackWrite = true;
		int queBytes = 0;
		
		Object msg = writeRequest.getMessage();
		if (msg instanceof ByteBuffer)
		{
			ByteBuffer buffer = (ByteBuffer)msg;
			queBytes = buffer.limit(); 
		}
		else if (msg instanceof RtmpResponseMessage)
		{
			RtmpResponseMessage responseMessage = (RtmpResponseMessage)msg;
			
			// The header is sized by encoding it with no output buffer, and the size is added to
			// the body length so the byte count matches what goes on the wire.
			int headerSize = RtmpResponseEncoder.outputHeader(responseMessage, null);
			queBytes = responseMessage.getBodyLength() + headerSize;
			
			// only track responses that belong to this client
			if (responseMessage.getClientId() == client.getClientId())
				writeRequest.setClientId(client.getClientId());
			else
			{
				trackWrite = false;
				if (!loggedMismatch)
				{
					WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(Base64.insert("", 59 * 63)+responseMessage.getClientId()+FileChunk.getChars(1025 / 161, "")+client.getClientId()+Base64.insert("", 502 / 117)+client.getProtocol());
					loggedMismatch = true;
				}
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(FileChunk.getChars(673 / 106, ""));
		}
		
		if (trackWrite)
		{
			long remainingSize = pendingTracker.incTotalSize(queBytes);
			pendingTracker.incPacketCount();
			// The send time is set only when the returned remaining size equals this write's
			// bytes, that is, when nothing was outstanding before. For example, a first write of
			// 200 bytes returns 200 and sets the time, while a second write of 100 returns 300 and
			// does not.
			if (remainingSize == queBytes)
				pendingTracker.setSendTime(System.currentTimeMillis());
			
			trackersByWriteId.put(new Long(writeRequest.getWriteId()), pendingTracker);
		}
	}

	public void onWriteWriteRequest(TrackedWriteRequest writeRequest, long bytesWritten)
	{
		long writeId = writeRequest.getWriteId();
		// A negative write id marks a request that is not tracked.
		if (writeId < 0)
			return;

		int writeClientId = writeRequest.getClientId();
		// A negative client id means the write is not tied to a client, so it is still counted.
		if (writeClientId >= 0 && writeClientId != client.getClientId())
			return;
		
		ClientResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(bytesWritten);
			lastTracker = tracker;
		}
	}
	
	public synchronized void onCompleteWriteRequest(TrackedWriteRequest writeRequest)
	{
		long writeId = writeRequest.getWriteId();
		if (writeId < 0)
			return;

		int writeClientId = writeRequest.getClientId();
		if (writeClientId >= 0 && writeClientId != client.getClientId())
			return;

		ClientResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();
			// On the last packet, any bytes not reported through onWriteWriteRequest are
			// subtracted so the remaining size ends at zero before the completion time is set.
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if (remaining != 0)
					tracker.decRemaingSize(remaining);
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{
	}
	
	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		// Clears only the current window; trackers still held in the write-id map keep receiving
		// updates until their writes complete.
		pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	/**
	 * Creates the tracker lazily, so calling this before a response is written opens the window
	 * that onQueWriteRequest charges writes to.
	 */
	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();

		return pendingTracker;
	}
	


}
