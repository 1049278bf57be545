package com.lanteza.wms.mediawriter.h264.util;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.logging.WMSLoggerFactory;

// Rows of one sample table of a track being written: full blocks are parked in the temporary file, the last one stays in memory.
public abstract class QTWriterContextTrackAtomBase
{
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;
	protected int count = 0;

	private List<QTWriterTmpItem> items = new ArrayList<QTWriterTmpItem>();
	private int appendCount = 0;
	private int appendBlockCount = 0;

	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		this.block = new byte[rowsPerBlock * bytesPerRow];
	}

	protected void flushBlock(byte[] block, String typeStr, int len)
	{
		try
		{
			RandomAccessFile tmpOut = track.getContext().getTmpOut();
			// Blocks always go to the end of the shared temporary file, wherever its pointer is.
			long offset = tmpOut.length();
			tmpOut.seek(offset);
			tmpOut.write(block, 0, len);
			items.add(new QTWriterTmpItem(typeStr, offset, len));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(track.getContext().getOutPath() + ": " + e.toString());
			// A write failure is logged and then rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	public void insertBlock(int index, String typeStr, long offset, int size)
	{
		// Shifts the later items up; the index must be between 0 and the item count.
		items.add(index, new QTWriterTmpItem(typeStr, offset, size));
	}

	public void flush()
	{
	}

	public int getItemCount()
	{
		return count;
	}

	public int getBlockCount()
	{
		// A partly filled in-memory block counts as one more block.
		return items.size() + ((currRow > 0) ? 1 : 0);
	}

	public byte[] getBlock(int index)
	{
		// Any index past the parked blocks returns a copy of the in-memory rows, which is empty
		// when there are none.
		if (index >= items.size())
		{
			byte[] ret = new byte[currRow * bytesPerRow];
			System.arraycopy(block, 0, ret, 0, ret.length);
			return ret;
		}
		QTWriterTmpItem item = items.get(index);
		try
		{
			RandomAccessFile tmpOut = track.getContext().getTmpOut();
			byte[] ret = new byte[item.getSize()];
			tmpOut.seek(item.getOffset());
			tmpOut.readFully(ret);
			// Puts the pointer back at the end so the next flushBlock write is not misplaced.
			tmpOut.seek(tmpOut.length());
			return ret;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(track.getContext().getOutPath() + ": " + e.toString());
		}
		// A failed read gives null; the error is only logged.
		return null;
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
}
