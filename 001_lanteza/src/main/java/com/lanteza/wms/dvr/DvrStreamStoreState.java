/*
 * Holds five boolean flags for a DVR stream store's recording and playback state and converts them
 * to and from a two-byte form. serialize writes a leading byte of 1 followed by one byte with a
 * bit per flag. deserialize skips the leading byte without checking it and rebuilds the flags from
 * the second byte. Both directions log errors rather than throw; on an error deserialize returns
 * null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
	private static final Class<DvrStreamStoreState> loggerClass = DvrStreamStoreState.class;
	private boolean recording;
	private boolean recordingPaused;
	private boolean live;
	private boolean canRecord;
	private boolean canPlay;

	public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean canRecord, boolean canPlay)
	{
		this.recording = recording;
		this.recordingPaused = recordingPaused;
		this.live = live;
		this.canRecord = canRecord;
		this.canPlay = canPlay;
	}

	/**
	 * isCanRecord and canRecord read the same field, as do isCanPlay and canPlay.
	 */
	public boolean isCanRecord()
	{
		return canRecord;
	}

	public void setCanRecord(boolean canRecord)
	{
		this.canRecord = canRecord;
	}

	public boolean isCanPlay()
	{
		return canPlay;
	}

	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
	}

	public void setRecording(boolean recording)
	{
		this.recording = recording;
	}

	public void setRecordingPaused(boolean recordingPaused)
	{
		this.recordingPaused = recordingPaused;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public boolean isRecording()
	{
		return recording;
	}

	public boolean isRecordingPaused()
	{
		return recordingPaused;
	}

	public boolean isLive()
	{
		return live;
	}

	public boolean canRecord()
	{
		return canRecord;
	}

	public boolean canPlay()
	{
		return canPlay;
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos));
		return baos.toByteArray();
	}
	
	/**
	 * Write errors are logged and printed but not rethrown to the caller.
	 */
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// This leading byte is read back by deserialize but its value is never checked.
			dos.writeByte(1);
			// state flags packed into one byte
			byte flags = 0;
			
			// The bit values 1, 2, 4, 8 and 16 sum to at most 31, which fits in a byte. Example:
			// recording and canPlay set give 1 + 16 = 17, so the two bytes written are 1 and 17.
			if (recording)
				flags += 1;
			if (recordingPaused)
				flags += 2;
			if (live)
				flags += 4;
			if (canRecord)
				flags += 8;
			if (canPlay)
				flags += 16;
			dos.writeByte(flags);
		}
		catch(Exception ex)
	    {
	    	WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", -50 - -52)+ex.toString());
	        ex.printStackTrace();
	    }
	}

	public static DvrStreamStoreState deserialize(byte[] buffer)
	{
		return deserialize(ByteBuffer.wrap(buffer));
	}
	
	/**
	 * Reads from the buffer's current position and advances it by two bytes. A buffer with fewer
	 * than two remaining bytes ends in the catch and yields null. The masks match the bit values
	 * serialize uses.
	 */
	public static DvrStreamStoreState deserialize(ByteBuffer bb)
	{
		try
		{
			bb.get();
			byte flags = bb.get();
			boolean recording = (flags & 0x01) != 0;
			boolean recordingPaused = (flags & 0x02) != 0;
			boolean live = (flags & 0x04) != 0;
			boolean canRecord = (flags & 0x08) != 0;
			boolean canPlay = (flags & 0x10) != 0;

			return new DvrStreamStoreState(recording, recordingPaused, live, canRecord, canPlay);
		}
		catch(Exception ex)
	    {
	    	WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(57 * 11, "")+ex.toString());
	        ex.printStackTrace();
	        return null;
	    }
	}

	@Override
	public String toString()
	{
		
		return String.format(FileChunk.getChars(23 * 25, ""), recording, recordingPaused, live, canRecord, canPlay);
	}
}
