package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

// Walks the samples of one track through its sample tables (stts, stsz, stsc, stco/co64, stss, ctts).
public class QTMediaCursor
{
	private QTAtomstbl stbl = null;
	/**
	 * Stays 1000 when there is no mdia or its timescale is not above 0, which makes the
	 * millisecond conversions one-to-one.
	 */
	private long timescale = 1000;
	private long sampleCount = 0;
	private long sample = 0;

	private int sttsEntry = 0;
	private long sttsEntryFirstSample = 0;
	private long sttsEntryFirstTime = 0;

	private int stscEntry = 0;
	private long stscEntryFirstSample = 0;

	private int cttsEntry = 0;
	private long cttsEntryFirstSample = 0;

	public QTMediaCursor(QTAtomtrak trak)
	{
		if (trak != null && trak.getMdiaAtom() != null)
		{
			if (trak.getMdiaAtom().getTimescale() > 0)
				timescale = trak.getMdiaAtom().getTimescale();
			if (trak.getMdiaAtom().getMinfAtom() != null)
				stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		}
		IFastIntBuffer stts = (stbl == null) ? null : stbl.getTimeToSample();
		if (stts != null)
		{
			// The sample count is the sum of the stts run counts. Without stts it falls back to
			// the number of stsz entries.
			for (int i = 0; i < stts.size(); i++)
				sampleCount += stts.get(i, 0);
		}
		else if (stbl != null && stbl.getSampleSizes() != null)
			sampleCount = stbl.getSampleSizes().size();
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long getSample()
	{
		return sample;
	}

	public boolean isSampleValid(long sample)
	{
		return sample >= 0 && sample < sampleCount;
	}

	public boolean moveToSample(long sample)
	{
		// The sample is stored even when it is out of range; the return value says whether it is
		// valid.
		this.sample = sample;
		return isSampleValid(sample);
	}

	public long getSize()
	{
		return sampleSize(sample);
	}

	public long getFileLoc()
	{
		return sampleFileLoc(sample);
	}

	public long getTimecode()
	{
		return sampleToTimecode(sample);
	}

	public long sampleSize(long sample)
	{
		if (!isSampleValid(sample))
			return 0;
		// A fixed size in the header takes precedence over the table.
		if (stbl.getSampleSize() > 0)
			return stbl.getSampleSize();
		IFastIntBuffer sizes = stbl.getSampleSizes();
		// The mask reads the size as unsigned 32-bit.
		return (sizes == null) ? 0 : (sizes.get((int)sample, 0) & 0xffffffffL);
	}

	/**
	 * Moving forward continues from the cached entry, while moving backward restarts from entry 0.
	 * The last entry is never passed, so samples past the end fall into it.
	 */
	private void seekStts(long sample)
	{
		IFastIntBuffer stts = stbl.getTimeToSample();
		if (sample < sttsEntryFirstSample)
		{
			sttsEntry = 0;
			sttsEntryFirstSample = 0;
			sttsEntryFirstTime = 0;
		}
		while (sttsEntry < stts.size() - 1)
		{
			int count = stts.get(sttsEntry, 0);
			if (sample < sttsEntryFirstSample + count)
				break;
			sttsEntryFirstSample += count;
			// The cast to long keeps count times duration from overflowing int.
			sttsEntryFirstTime += (long)count * stts.get(sttsEntry, 1);
			sttsEntry++;
		}
	}

	public long sampleToTimecode(long sample)
	{
		if (stbl == null || stbl.getTimeToSample() == null || sample < 0)
			return 0;
		seekStts(sample);
		// For example, with entries (10, 1000) and (5, 2000), sample 12 gives 10*1000 + 2*2000 =
		// 14000.
		return sttsEntryFirstTime + (sample - sttsEntryFirstSample) * stbl.getTimeToSample().get(sttsEntry, 1);
	}

	public long timecodeToSample(long timecode)
	{
		// Returns -1 for an empty track.
		if (sampleCount <= 0)
			return -1;
		IFastIntBuffer stts = stbl.getTimeToSample();
		long first = 0;
		long time = 0;
		for (int i = 0; i < stts.size(); i++)
		{
			int count = stts.get(i, 0);
			long duration = stts.get(i, 1);
			if (timecode < time + count * duration || i == stts.size() - 1)
			{
				// Rounds down within the entry, so with (10, 1000) a timecode of 2500 gives sample
				// 2. The last entry also takes timecodes past the end. The result is clamped to 0
				// through sampleCount - 1.
				long s = first + ((duration > 0) ? (timecode - time) / duration : 0);
				return Math.max(0, Math.min(s, sampleCount - 1));
			}
			first += count;
			time += count * duration;
		}
		return sampleCount - 1;
	}

	public long timecodeToTimeMillis(long timecode)
	{
		// Integer division truncates, so 3003 at timescale 90000 gives 33 ms.
		return (timecode * 1000) / timescale;
	}

	public long timeMillisToTimecode(long timeMillis)
	{
		return (timeMillis * timescale) / 1000;
	}

	private long chunkOffset(long chunk)
	{
		IFastLongBuffer offsets = stbl.getChunkOffsets();
		// A missing table or an out-of-range chunk gives offset 0.
		return (offsets == null || chunk < 0 || chunk >= offsets.size()) ? 0 : offsets.get((int)chunk);
	}

	// stsc entry holding the sample, with the number of the first sample of that entry
	private void seekStsc(long sample)
	{
		IFastIntBuffer stsc = stbl.getSampleToChunk();
		if (sample < stscEntryFirstSample)
		{
			stscEntry = 0;
			stscEntryFirstSample = 0;
		}
		while (stscEntry < stsc.size() - 1)
		{
			// First-chunk numbers count from 1. Each entry runs up to the next entry's first
			// chunk, and the last entry is open-ended.
			long chunks = stsc.get(stscEntry + 1, 0) - stsc.get(stscEntry, 0);
			long samples = chunks * stsc.get(stscEntry, 1);
			if (sample < stscEntryFirstSample + samples)
				break;
			stscEntryFirstSample += samples;
			stscEntry++;
		}
	}

	public long sampleFileLoc(long sample)
	{
		if (!isSampleValid(sample) || stbl.getSampleToChunk() == null)
			return 0;
		seekStsc(sample);
		IFastIntBuffer stsc = stbl.getSampleToChunk();
		int perChunk = Math.max(1, stsc.get(stscEntry, 1));
		// The chunk index counts from 0. For example, with a first chunk of 3, 4 samples per chunk
		// and the entry starting at sample 8, sample 13 is in chunk 3 and the first sample in that
		// chunk is 12.
		long chunk = (stsc.get(stscEntry, 0) - 1) + (sample - stscEntryFirstSample) / perChunk;
		long firstInChunk = sample - (sample - stscEntryFirstSample) % perChunk;
		long loc = chunkOffset(chunk);
		// The cost grows with the sample's position inside its chunk.
		for (long s = firstInChunk; s < sample; s++)
			loc += sampleSize(s);
		return loc;
	}

	public long getSampleDesc()
	{
		if (!isSampleValid(sample) || stbl.getSampleToChunk() == null)
			return 0;
		seekStsc(sample);
		// The description index is returned as stored, without shifting it.
		return stbl.getSampleToChunk().get(stscEntry, 2);
	}

	public long getCTTS()
	{
		IFastIntBuffer ctts = (stbl == null) ? null : stbl.getCttsValues();
		if (ctts == null || !isSampleValid(sample))
			return 0;
		// Uses the same forward cache as stts and restarts from entry 0 when moving backward.
		if (sample < cttsEntryFirstSample)
		{
			cttsEntry = 0;
			cttsEntryFirstSample = 0;
		}
		while (cttsEntry < ctts.size() - 1 && sample >= cttsEntryFirstSample + ctts.get(cttsEntry, 0))
		{
			cttsEntryFirstSample += ctts.get(cttsEntry, 0);
			cttsEntry++;
		}
		return ctts.get(cttsEntry, 1);
	}

	public int getKeyFrameCount()
	{
		IFastLongBuffer sync = (stbl == null) ? null : stbl.getSyncSamples();
		// Without stss, every sample counts as a key frame.
		return (sync == null) ? (int)sampleCount : sync.size();
	}

	public long getKeyFrameSample(int index)
	{
		IFastLongBuffer sync = (stbl == null) ? null : stbl.getSyncSamples();
		if (sync == null)
			return (index < sampleCount) ? index : -1;
		// Sync sample numbers count from 1 and are returned as sample numbers counting from 0.
		return (index >= 0 && index < sync.size()) ? sync.get(index) - 1 : -1;
	}

	// index of the last key frame at or before the sample (-1: none)
	private int keyIndexAtOrBefore(long sample)
	{
		IFastLongBuffer sync = stbl.getSyncSamples();
		int lo = 0;
		int hi = sync.size() - 1;
		int ret = -1;
		while (lo <= hi)
		{
			int mid = (lo + hi) >>> 1;
			if (sync.get(mid) - 1 <= sample)
			{
				ret = mid;
				lo = mid + 1;
			}
			else
				hi = mid - 1;
		}
		return ret;
	}

	public boolean isKeyFrame(long sample)
	{
		if (stbl == null || stbl.getSyncSamples() == null)
			return true;
		int idx = keyIndexAtOrBefore(sample);
		return idx >= 0 && stbl.getSyncSamples().get(idx) - 1 == sample;
	}

	// findType 1: key frame at or before, 2: at or after, 3: the nearest one
	public long findKeySample(long sample, int findType)
	{
		if (!isSampleValid(sample))
			return -1;
		if (stbl.getSyncSamples() == null)
			return sample;
		int idx = keyIndexAtOrBefore(sample);
		long before = (idx >= 0) ? getKeyFrameSample(idx) : -1;
		// When the sample is itself a key frame, after equals before. With no earlier key frame,
		// after is the first one.
		long after = getKeyFrameSample(before == sample ? idx : idx + 1);
		if (findType == 1)
			return (before >= 0) ? before : after;
		if (findType == 2)
			return (after >= 0) ? after : before;
		if (before < 0)
			return after;
		if (after < 0)
			return before;
		long tc = sampleToTimecode(sample);
		// On equal distance, the earlier key frame wins.
		return (tc - sampleToTimecode(before) <= sampleToTimecode(after) - tc) ? before : after;
	}

	public long getTotalTrackSize()
	{
		if (stbl == null)
			return 0;
		// With a fixed size, the total is that size times the sample count.
		if (stbl.getSampleSize() > 0)
			return stbl.getSampleSize() * sampleCount;
		long total = 0;
		for (long s = 0; s < sampleCount; s++)
			total += sampleSize(s);
		return total;
	}
}
