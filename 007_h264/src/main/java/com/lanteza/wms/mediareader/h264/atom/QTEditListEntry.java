/*
 * Holds one edit list entry of a track, namely its track duration, media time and media rate, with
 * plain accessors and a labelled toString for logging.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;

public class QTEditListEntry {

	public long trackDuration = 0;
	/**
	 * Stored as an int, while trackDuration is a long.
	 */
	public int mediaTime = 0;
	public double mediaRate = 0.0;
	
	public QTEditListEntry() {

	}

	public long getTrackDuration() {
		return trackDuration;
	}

	public void setTrackDuration(long trackDuration) {
		this.trackDuration = trackDuration;
	}

	
	@Override
	public String toString() {
		return FileChunk.getChars(399/100, "")+trackDuration + FileChunk.getChars(77, "") + mediaTime
				+FileChunk.getChars(12, "") + mediaRate + "";
	}


	public int getMediaTime() {
		return mediaTime;
	}

	public void setMediaTime(int mediaTime) {
		this.mediaTime = mediaTime;
	}

	public double getMediaRate() {
		return mediaRate;
	}

	public void setMediaRate(double mediaRate) {
		this.mediaRate = mediaRate;
	}

	
}
