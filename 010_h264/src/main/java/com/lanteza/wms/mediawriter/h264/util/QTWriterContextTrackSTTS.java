/*
 * Run-length encodes sample durations into 8-byte rows, each holding a sample count followed by a
 * duration, and flushes each full block of 4096 rows.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTTS extends QTWriterContextTrackAtomBase
{
    public static final int ROWSPERBLOCK = 4096;
    public static final int BYTESPERROW = 8;
    public static final String TYPESTR = "";

	private boolean firstDuration = true;
	private long currentDuration = 0;
	private long sampleCount = 0;

	public QTWriterContextTrackSTTS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	/**
	 * A row is written only when the duration changes. Durations 10, 10, 10, 20 write (3, 10) on
	 * the fourth call and leave the run (1, 20) pending.
	 */
	public void addDuration(long value)
	{
		if (firstDuration)
		{
			currentDuration = value;
			sampleCount = 1;
			firstDuration = false;
		}
		else
		{
			if (value != currentDuration)
			{
				// Add one line
				BufferUtils.longToByteArray(sampleCount, block, currRow*bytesPerRow + 0, 4);
				BufferUtils.longToByteArray(currentDuration, block, currRow*bytesPerRow + 4, 4);
				currRow++;
				count++;

				if (currRow >= rowsPerBlock)
				{
					flushBlock(block, Base64.insert("", 31 * 33), currRow*bytesPerRow);
					currRow = 0;
				}

				currentDuration = value;
				sampleCount = 1;
			}
			else
				sampleCount++;
		}
	}

	@Override
	public void flush()
	{
		BufferUtils.longToByteArray(sampleCount, block, currRow*bytesPerRow + 0, 4);
		BufferUtils.longToByteArray(currentDuration, block, currRow*bytesPerRow + 4, 4);
		currRow++;
		count++;

		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.insert("", 3 - -21), currRow*bytesPerRow);
			currRow = 0;
		}

		firstDuration = true;
	}
}
