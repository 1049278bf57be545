package com.lanteza.wms.mediareader.h264.atom;

import java.io.ByteArrayOutputStream;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;

// The sample tables of one track gathered from all its fragments, turned into 'stbl' tables by flush().
public class QTFragmentTrakData
{
	private long currentSample = 0;
	private long totalDuration = 0;
	private ByteArrayOutputStream stts = new ByteArrayOutputStream();
	private ByteArrayOutputStream stsz = new ByteArrayOutputStream();
	private ByteArrayOutputStream stsc = new ByteArrayOutputStream();
	private ByteArrayOutputStream co64 = new ByteArrayOutputStream();
	private ByteArrayOutputStream stss = new ByteArrayOutputStream();
	private ByteArrayOutputStream ctts = new ByteArrayOutputStream();
	private int sttsCount = 0;
	/**
	 * Starts at -1 so that the first real duration opens a new run.
	 */
	private int sttsDuration = -1;
	private int cttsCount = 0;
	private int cttsOffset = 0;
	private boolean cttsNonZero = false;
	private int chunkCount = 0;
	private int stscSamples = -1;
	private int stscDesc = -1;
	private long pendingChunkBytes = 0;
	private long lastChunkByteSize = 0;
	private byte[] work = new byte[8];

	private void writeInt(ByteArrayOutputStream out, long value, int len)
	{
		BufferUtils.longToByteArray(value, work, 0, len);
		out.write(work, 0, len);
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	/**
	 * Durations are stored run-length encoded. The open run is written only when a different
	 * duration arrives. For example, durations 1000, 1000, 1001 write (2, 1000) and leave (1,
	 * 1001) pending until flush.
	 */
	public void addTimeToSample(int duration)
	{
		totalDuration += duration;
		if (duration == sttsDuration)
		{
			sttsCount++;
			return;
		}
		if (sttsCount > 0)
		{
			writeInt(stts, sttsCount, 4);
			writeInt(stts, sttsDuration, 4);
		}
		sttsDuration = duration;
		sttsCount = 1;
	}

	public void addSampleSize(int size)
	{
		writeInt(stsz, size, 4);
		pendingChunkBytes += size;
	}

	public void addCTTS(int offset)
	{
		// The ctts table is emitted only if some offset was non-zero.
		if (offset != 0)
			cttsNonZero = true;
		// The cttsCount check is needed because cttsOffset starts at 0, and a real first offset of
		// 0 must still open a run.
		if (cttsCount > 0 && offset == cttsOffset)
		{
			cttsCount++;
			return;
		}
		if (cttsCount > 0)
		{
			writeInt(ctts, cttsCount, 4);
			writeInt(ctts, cttsOffset, 4);
		}
		cttsOffset = offset;
		cttsCount = 1;
	}

	public void addSyncSample(long sample)
	{
		// Sync sample numbers in 'stss' count from 1, so sample 0 is written as 1.
		writeInt(stss, sample + 1, 4);
	}

	public void addChunk(int sampleCount, int sampleDescIndex)
	{
		chunkCount++;
		// A new entry is written only when the samples per chunk or the description index changes.
		// For example, chunks of 10, 10 and 8 samples give the entries (1,10,d) and (3,8,d).
		if (sampleCount != stscSamples || sampleDescIndex != stscDesc)
		{
			writeInt(stsc, chunkCount, 4);
			writeInt(stsc, sampleCount, 4);
			writeInt(stsc, sampleDescIndex, 4);
			stscSamples = sampleCount;
			stscDesc = sampleDescIndex;
		}
		// The chunk's byte size is the sum of the sizes added since the previous addChunk. So the
		// sizes of a chunk must be added before that chunk is closed.
		lastChunkByteSize = pendingChunkBytes;
		pendingChunkBytes = 0;
	}

	public long getLastChunkByteSize()
	{
		return lastChunkByteSize;
	}

	public void addChunkFileOffset(long offset)
	{
		// Offsets are always written as 8-byte values.
		writeInt(co64, offset, 8);
	}

	public long getTotalDuration()
	{
		return totalDuration;
	}

	private static FastIntDirect intTable(byte[] data, int entrySize)
	{
		FastIntDirect table = new FastIntDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(4);
		table.setData(data);
		return table;
	}

	private static FastLongDirect longTable(byte[] data, int entrySize)
	{
		FastLongDirect table = new FastLongDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(entrySize);
		table.setData(data);
		return table;
	}

	/**
	 * The table is copied before the open run is appended, so the stream itself is unchanged and
	 * flush can run again after more samples arrive.
	 */
	private byte[] withRun(ByteArrayOutputStream table, int count, int value)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(table.size() + 8);
		out.write(table.toByteArray(), 0, table.size());
		if (count > 0)
		{
			writeInt(out, count, 4);
			writeInt(out, value, 4);
		}
		return out.toByteArray();
	}

	public void flush(QTAtomstbl stbl)
	{
		stbl.setTimeToSample(intTable(withRun(stts, sttsCount, sttsDuration), 8));
		stbl.setSampleSizes(intTable(stsz.toByteArray(), 4));
		// A size of 0 makes readers take each sample's size from the table.
		stbl.setSampleSize(0);
		stbl.setSampleToChunk(intTable(stsc.toByteArray(), 12));
		stbl.setChunkOffsets(longTable(co64.toByteArray(), 8));
		if (stss.size() > 0)
			stbl.setSyncSamples(longTable(stss.toByteArray(), 4));
		if (cttsNonZero)
			stbl.setCttsValues(intTable(withRun(ctts, cttsCount, cttsOffset), 8));
	}
}
