/*
 * Holds a start and end time together with the time scale they are measured in, ordered by start
 * time only, so two gaps with the same start compare as equal even when their ends differ.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrConstants;

/**
 * a time span with the time scale it is measured in
 */
public class DvrSpanGap implements java.lang.Comparable<DvrSpanGap> {
	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	public long startTime = 0;
	public long endTime = 0;

	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime) {
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	// ordered by start time
	@Override
	public int compareTo(DvrSpanGap other) {
		// Long.compare avoids the overflow that subtracting two long times could cause.
		return Long.compare(this.startTime, other.startTime);
	}

	@Override
	public String toString() {
		String out = String.format(Base64.insert("", 112 + 67), startTime, endTime, timeScale);
		return out;
	}

}
