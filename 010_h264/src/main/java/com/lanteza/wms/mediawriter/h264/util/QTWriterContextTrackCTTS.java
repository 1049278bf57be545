package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;

// Composition time offsets ('ctts') of a track being written, as runs of (sample count, offset).
public class QTWriterContextTrackCTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "";

	private boolean allZero = true;
	private long currentOffset = 0;
	private long sampleCount = 0;

	public QTWriterContextTrackCTTS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	public boolean isAllZero()
	{
		return allZero;
	}

	private void addRow()
	{
		// Both the count and the offset are written as 4 bytes.
		BufferUtils.longToByteArray(sampleCount, block, currRow * bytesPerRow + 0, 4);
		BufferUtils.longToByteArray(currentOffset, block, currRow * bytesPerRow + 4, 4);
		currRow++;
		count++;
		// A full block is parked in the temporary file and the buffer is reused.
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, TYPESTR, currRow * bytesPerRow);
			currRow = 0;
		}
	}

	public void addOffset(long offset)
	{
		if (offset != 0)
			allZero = false;
		// Equal consecutive offsets extend the current run. A run is written only when the offset
		// changes or on flush, so the last run is lost without flush.
		if (sampleCount > 0 && offset == currentOffset)
		{
			sampleCount++;
			return;
		}
		if (sampleCount > 0)
			addRow();
		currentOffset = offset;
		sampleCount = 1;
	}

	@Override
	public void flush()
	{
		if (sampleCount > 0)
			addRow();
		sampleCount = 0;
	}
}
