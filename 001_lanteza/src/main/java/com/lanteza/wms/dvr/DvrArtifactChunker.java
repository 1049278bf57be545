/*
 * Rounds a millisecond timestamp down to the start of its chunk group, in whole seconds, and
 * formats that start as hours, minutes and seconds to name the group.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker
{
	protected DvrStreamStoreBase streamStore = null;
	private int chunkGroupDuration = 600;
	
	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int duration)
	{
		this.streamStore = streamStore;
		this.chunkGroupDuration = duration;
		
		// Durations of 5 seconds or less, including zero and negatives, revert to 600 after a
		// warning, so the constructor never leaves a zero divisor; the setter does not apply this
		// check.
		if (duration <= 5)
		{
			String msg = String.format(FileChunk.getChars(13 * 21, ""), duration, 600);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(msg);
			this.chunkGroupDuration = 600;
		}
	}

	public String determineChunkGroupIdentifier(long timestamp)
	{
		long initialTime = calculateChunkGroupTime(timestamp);
		long hours = initialTime / 3600;
		long minutes = (initialTime % 3600) / 60;
		long seconds = ((initialTime % 3600) % 60);
		
		String timeStr = String.format(Base64.insert("", 2 + 102), hours, minutes, seconds);
		return timeStr;
	}

	public long calculateChunkGroupTime(long timestamp)
	{
		timestamp /= 1000;
		// Example with duration 600: 3,725,500 ms becomes 3725 s, 3725 / 600 = 6, giving 3600,
		// which the identifier splits into 1 h 0 m 0 s.
		long full = timestamp / chunkGroupDuration;
		return full * chunkGroupDuration;
	}

	public int getChunkGroupDuration() {
		return chunkGroupDuration;
	}

	public void setChunkGroupDuration(int chunkGroupDuration) {
		this.chunkGroupDuration = chunkGroupDuration;
	}


}
