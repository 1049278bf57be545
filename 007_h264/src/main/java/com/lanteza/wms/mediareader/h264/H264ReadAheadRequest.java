/*
 * Gathers packet descriptors for audio, video and data tracks, each stored at its timecode minus
 * the first timecode added for that track. run then merges the three lists by file offset, reads
 * contiguous byte spans from the shared reader into one buffer and points every packet at its
 * slice. Callers add packets and set the reader and trigger before run, and a consumer blocks in
 * waitForComplete until run sets complete and notifies under the same lock. Afterwards
 * getReadAheadPacket looks packets up by track type and timecode. clear resets counters and state
 * but keeps the packet arrays, buffer, data track and handler for reuse.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Initial capacity of each track array and the step by which it grows.
	 */
	public static final int BLOCKSIZE = 100;
	
	/**
	 * Slots indexed by timecode minus the track's base; the count is the number of packets added,
	 * and lookups treat slots 0 to count-1 as the filled range.
	 */
	H264ReadAheadPacket audioPackets[] = null;
	long audioBase = 0; 
	int audioCount = 0;

	H264ReadAheadPacket videoPackets[] = null;
	long videoBase = 0;
	int videoCount = 0;
	
	H264ReadAheadPacket dataPackets[] = null;
	long dataBase  = 0;
	int dataCount = 0;
	
	private byte buffer[] = null;
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	/**
	 * Buffer offset at or past which run flags packets as isAfterTrigger.
	 */
	private long readAheadTrigger = 0;
	private H264CursorPosition cursorPosition = null;
	
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;
	
	public H264CursorPosition getCursorPosition()
	{
		return cursorPosition;
	}
	
	public void clear()
	{
		this.audioBase = 0; 
		this.audioCount = 0;
		this.videoBase = 0;
		this.videoCount = 0;
		this.dataBase  = 0;
		this.dataCount = 0;
		this.fileStream = null;
		this.complete = false;
		this.readAheadTrigger = 0;
		this.cursorPosition = null;
	}

	public void setCursorPosition(H264CursorPosition cursorPosition)
	{
		this.cursorPosition = cursorPosition;
	}

	// trackType: 8 = audio, 9 = video, anything else = data
	public void addPacket(int trackType, long timecode, long foffset, long size, long duration)
	{
		// The first packet of a track sets its base timecode, so later packets go to index
		// timecode - base. The array grows by one block per call, which covers an index at most
		// one past the end: with base 1000 and 100 slots, timecode 1100 gives index 100 and the
		// array grows to 200 slots. Lookups only accept indexes below the count, so they assume
		// timecodes arrive consecutively from the base.
		H264ReadAheadPacket packet = new H264ReadAheadPacket(foffset, size, duration);
		if (trackType == 8)
		{
			if (audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (audioCount == 0)
				audioBase = timecode;
			int idx = (int)(timecode - audioBase);
			if (idx >= audioPackets.length)
			{
				H264ReadAheadPacket tmpPackets[] = new H264ReadAheadPacket[audioPackets.length + BLOCKSIZE];
				System.arraycopy(audioPackets, 0, tmpPackets, 0, audioPackets.length);
				audioPackets = tmpPackets;
			}
			audioPackets[idx] = packet;
			audioCount++;
		}
		else if (trackType == 9)
		{
			if (videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (videoCount == 0)
				videoBase = timecode;
			int idx = (int)(timecode - videoBase);
			if (idx >= videoPackets.length)
			{
				H264ReadAheadPacket tmpPackets[] = new H264ReadAheadPacket[videoPackets.length + BLOCKSIZE];
				System.arraycopy(videoPackets, 0, tmpPackets, 0, videoPackets.length);
				videoPackets = tmpPackets;
			}
			videoPackets[idx] = packet;
			videoCount++;
		}
		else
		{
			if (dataPackets == null)
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (dataCount == 0)
				dataBase = timecode;
			int idx = (int)(timecode - dataBase);
			if (idx >= dataPackets.length)
			{
				H264ReadAheadPacket tmpPackets[] = new H264ReadAheadPacket[dataPackets.length + BLOCKSIZE];
				System.arraycopy(dataPackets, 0, tmpPackets, 0, dataPackets.length);
				dataPackets = tmpPackets;
			}
			dataPackets[idx] = packet;
			dataCount++;
		}
	}
	
	public void setReadAheadTrigger(long readAheadTrigger)
	{
		this.readAheadTrigger = readAheadTrigger;
	}
	
	public void setFileStream(IRandomAccessReader fileStream)
	{
		this.fileStream = fileStream;
	}

	public  byte[] getBuffer()
	{
		return buffer;
	}
	
	/**
	 * Returns null when the timecode falls before the track's base or at or beyond the number of
	 * packets added for it; packet buffer fields are filled in by run.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int trackType, long timecode)
	{
		if (trackType == 8)
		{
			int idx = (int)(timecode - this.audioBase);
			if (idx >= 0 && idx < audioCount)
				return audioPackets[idx];
		}
		else if (trackType == 9)
		{
			int idx = (int)(timecode - this.videoBase);
			if (idx >= 0 && idx < videoCount)
				return videoPackets[idx];
		}
		else
		{
			int idx = (int)(timecode - this.dataBase);
			if (idx >= 0 && idx < dataCount)
			{
				H264ReadAheadPacket packet = dataPackets[idx];
				// With a handler set, the data packet's bytes are converted; a non-null result
				// goes into a clone so the stored packet keeps its slice of the shared buffer, and
				// the clone points at the new array from offset 0.
				if (dataDataToAMFHandler != null)
				{
					byte []bytes = dataDataToAMFHandler.dataDataToAMF(dataTrack,dataPackets[idx].getBuffer(), dataPackets[idx].getBufferOffet(), (int)dataPackets[idx].getSize());
					if (bytes != null)
					{
						packet = packet.clone();
						packet.buffer = bytes;
						packet.boffset = 0;
						packet.size = bytes.length;
					}
				}
				return packet;
			}
		}
			
		return null;
	}
	
	/**
	 * The unlocked check skips the lock once run has finished. The second check under the lock
	 * covers run finishing in between, because run sets complete and notifies while holding this
	 * same lock, so a waiter that locks after run never blocks. notify wakes only one waiting
	 * thread.
	 */
	public void waitForComplete()
	{
		if (complete)
			return;
		
		synchronized(this)
		{
			if (complete)
				return;
			
			// not complete
			try
			{
				wait();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(FileChunk.getChars(41 - 31, "")+e.toString());				
			}
		}
	}
	
	public void run()
	{
		synchronized(this)
		{
			// Sized to take every added packet exactly once.
			H264ReadAheadPacket items[] = new H264ReadAheadPacket[audioCount + videoCount + dataCount];
			int aidx = 0;
			int vidx = 0;
			int didx = 0;
			int tidx = 0;
			long totalSize = 0;
			
			// merge the three tracks ordered by file offset
			do	
			{
				long voff = Long.MAX_VALUE;
				long aoff = Long.MAX_VALUE;
				long doff = Long.MAX_VALUE;
				
				if (vidx < videoCount)
					voff = videoPackets[vidx].foffset;
				
				if (aidx < audioCount)
					aoff = audioPackets[aidx].foffset;
				
				if (didx < dataCount)
					doff = dataPackets[didx].foffset;
				
				// Each step takes the lowest offset among the three track heads, an exhausted
				// track counting as Long.MAX_VALUE; ties go to audio, then video, then data. The
				// merged list is in file order only if each track's packets were added in
				// ascending offset order.
				if (aoff <= voff && aoff <= doff)
					items[tidx] = audioPackets[aidx++];
				else if (voff <= aoff && voff <= doff)
					items[tidx] = videoPackets[vidx++];
				else
					items[tidx] = dataPackets[didx++];

				totalSize += items[tidx].size;
			}  while(++tidx < items.length);		
			
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			
			class LastBlock
			{
				long startOffset = -1;
				long size = 0;
				int bufferStart = 0;
			}
			
			LastBlock lastBlock = null;
			int size = 0;
			int boffset = 0;
			
			// The buffer is reused across runs and only replaced when it is smaller than this
			// batch's total size.
			if (buffer == null)
				buffer = new byte[(int)totalSize];
			
			if (buffer.length < totalSize)
				buffer = new byte[(int)totalSize];
			
			// coalesce the reads
			for(int i=0; i<items.length; i++)
			{
				H264ReadAheadPacket packet = items[i];
				// A packet starting exactly where the pending block ends extends that block; any
				// gap reads the pending block and starts a new one placed right after it in the
				// buffer. Example: packets at offsets 0 (10 bytes), 10 (5 bytes) and 40 (8 bytes)
				// give one 15-byte read into buffer[0..15] and later one 8-byte read into
				// buffer[15..23].
				if (lastBlock == null)
				{
					lastBlock = new LastBlock();
					lastBlock.startOffset = packet.foffset;
					lastBlock.size = packet.size;
					lastBlock.bufferStart = 0;
				}
				else if (packet.foffset == (lastBlock.startOffset + lastBlock.size))
				{
					lastBlock.size += packet.size;
				}
				else
				{
					// read coalesced 
					try
					{
						// synchronize seek/read on the shared stream
						synchronized (fileStream)
						{
							fileStream.seek(lastBlock.startOffset);
							fileStream.read(buffer, lastBlock.bufferStart, (int)lastBlock.size);
						}
					}
					catch (Exception e)
					{
						// A failed read is logged and the loop moves on, so that span of the
						// buffer keeps whatever bytes it held before.
						logger.error(FileChunk.getChars(37 * 9, "")+e.toString());							
					}							
					// setup to read new block
					lastBlock.startOffset = packet.foffset;
					lastBlock.bufferStart += lastBlock.size;
					lastBlock.size = packet.size;
				}
				
				try
				{
					// Packets are laid out back to back in merge order, so each buffer offset is
					// the running total of earlier sizes (0, 10 and 15 in the example above);
					// boffset stays 0 here. isAfterTrigger compares this buffer offset, not the
					// file offset, with the trigger.
					packet.boffset = size + boffset;
					packet.isAfterTrigger = (packet.boffset >= readAheadTrigger);
					packet.buffer = buffer;
					size += packet.size;
				}
				catch (Exception e)
				{
					logger.error(FileChunk.getChars(244 / 80, "")+e.toString());				
				}
			}
			
			// The loop only reads a block when a gap follows it, so the final pending block is
			// read here.
			if (lastBlock != null)
			{
				try
				{
					synchronized (fileStream)
					{
						fileStream.seek(lastBlock.startOffset);					
						fileStream.read(buffer, lastBlock.bufferStart, (int)lastBlock.size);
					}
				}
				catch (Exception e)
				{
					logger.error(Base64.insert("", 9 * 47)+e.toString());				
				}							
				
			}
			
			// Set and notified while still holding the lock taken at the start of run, which
			// waitForComplete relies on.
			complete = true;

			try
			{
				notify();
			}
			catch(Exception e)
			{
				logger.error(FileChunk.getChars(92 - 80, "")+e.toString());				
			}
		}
	}

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler)
	{
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}
}
