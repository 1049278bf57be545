package com.lanteza.wms.mediawriter.h264.util;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

// One track of an MP4 file being written: its sample descriptions and sample tables, and the values read back when appending.
public class QTWriterContextTrack
{
	private QTWriterContext context = null;
	private int trackType = -1;
	private int sampleType = -1;
	private long timescale = 1000;
	private int width = 0;
	private int height = 0;
	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();

	private QTWriterContextTrackSTTS stts = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSS stss = null;
	private QTWriterContextTrackCTTS ctts = null;

	private QTWriterTmpItem trakAtomTmpItem = null;
	private long appendSampleCount = 0;
	private long appendDuration = 0;
	private long appendChunkCount = 0;

	private long sampleCount = 0;
	private long firstTimecode = -1;
	private long lastTimecode = -1;
	private long lastDuration = 0;
	private long chunkCount = 0;
	private long chunkSamples = 0;
	private long lastSamplesPerChunk = -1;
	private long nextSampleLoc = -1;

	private long totalBytes = 0;
	private long maxSampleSize = 0;
	private long maxBitrate = 0;
	private long secondStart = -1;
	private long secondBytes = 0;

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		// Video counts in a 90 kHz timescale; other tracks count in milliseconds unless an audio
		// config sets a sample rate.
		if (trackType == 0)
			timescale = 90000;
		stts = new QTWriterContextTrackSTTS(this);
		stsz = new QTWriterContextTrackSTSZ(this);
		stsc = new QTWriterContextTrackSTSC(this);
		stco = new QTWriterContextTrackSTCO(this);
		stss = new QTWriterContextTrackSTSS(this);
		ctts = new QTWriterContextTrackCTTS(this);
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public boolean isVideo()
	{
		return trackType == 0;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void addCodecConfig(QTWriterContextTrackCodecConfig codecConfig)
	{
		codecConfigs.add(codecConfig);
		// Only the first config that has a width sets the size; later ones leave it.
		if (width <= 0 && codecConfig.getVideoWidth() > 0)
		{
			width = codecConfig.getVideoWidth();
			height = codecConfig.getVideoHeight();
		}
		// The audio timescale follows the sample rate only before any sample exists, since stored
		// durations are already in the old timescale.
		if (trackType == 1 && getTotalSampleCount() == 0 && codecConfig.getAudioSampleRate() > 0)
			timescale = codecConfig.getAudioSampleRate();
	}

	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		return codecConfigs;
	}

	public int getCodecConfigCount()
	{
		int ret = 0;
		for (QTWriterContextTrackCodecConfig codecConfig : codecConfigs)
			ret += codecConfig.getItemCount();
		return ret;
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
		// Carries on the samples per chunk of the appended file, so a first new chunk of the same
		// size adds no stsc row.
		this.lastSamplesPerChunk = stsc.getAppendLastSamplesPerChunk();
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}

	public long millisToTimecode(long millis)
	{
		// Rounded down: 1500 ms at timescale 90000 gives 135000.
		return (millis * timescale) / 1000;
	}

	// duration in the track's timescale
	public long getDuration()
	{
		long duration = appendDuration;
		if (sampleCount > 0)
			duration += (lastTimecode - firstTimecode) + lastDuration;
		return duration;
	}

	public long getDuration(long toTimescale)
	{
		// Integer division truncates: 9000 at timescale 90000 gives 100 at timescale 1000.
		return (getDuration() * toTimescale) / timescale;
	}

	public long getAudESDSBufferSize()
	{
		return maxSampleSize;
	}

	public long getAudESDSMaxRate()
	{
		// The bytes of the current second are not yet in maxBitrate, so they are taken into
		// account here.
		return Math.max(maxBitrate, secondBytes * 8);
	}

	public long getAudESDSAvgRate()
	{
		// Bits per second over the samples written now, without the appended part. With no
		// duration yet it falls back to the peak rate.
		long duration = getDuration() - appendDuration;
		return (duration > 0) ? (totalBytes * 8 * timescale) / duration : getAudESDSMaxRate();
	}

	public byte[] getOnTimeCoordInfoPacket(double offset)
	{
		return null;
	}

	public void addPacket(RandomAccessFile outStream, byte[] data, int offset, int len, boolean isKeyFrame, long timecode) throws Exception
	{
		addPacket(outStream, data, offset, len, isKeyFrame, timecode, 0);
	}

	public void addPacket(RandomAccessFile outStream, byte[] data, int offset, int len, boolean isKeyFrame, long timecode, long timecodeOffset) throws Exception
	{
		long loc = outStream.getFilePointer();
		// A sample not written right after the previous one starts a new chunk. nextSampleLoc
		// starts at -1, so the first sample always does.
		if (loc != nextSampleLoc)
		{
			endChunk();
			stco.addOffset(loc);
			chunkCount++;
		}
		outStream.write(data, offset, len);
		nextSampleLoc = loc + len;
		chunkSamples++;

		if (sampleCount > 0)
		{
			// Each duration is recorded when the next sample arrives; a timecode that goes back
			// gives 0, never a negative duration.
			lastDuration = Math.max(0, timecode - lastTimecode);
			stts.addDuration(lastDuration);
		}
		else
			firstTimecode = timecode;
		lastTimecode = timecode;
		sampleCount++;

		stsz.addSize(len);
		ctts.addOffset(timecodeOffset);
		if (isKeyFrame && isVideo())
			stss.addSyncSample(appendSampleCount + sampleCount);

		totalBytes += len;
		maxSampleSize = Math.max(maxSampleSize, len);
		// Bytes are summed per whole second of timecode. Math.max keeps a timescale of 0 from
		// dividing by zero.
		long second = timecode / Math.max(1, timescale);
		if (second != secondStart)
		{
			maxBitrate = Math.max(maxBitrate, secondBytes * 8);
			secondStart = second;
			secondBytes = 0;
		}
		secondBytes += len;
	}

	private void endChunk()
	{
		if (chunkSamples <= 0)
			return;
		// An stsc row is added only when the samples per chunk change. chunkCount still counts the
		// chunk being ended, so its number is 1-based.
		if (chunkSamples != lastSamplesPerChunk)
		{
			stsc.addChunk(appendChunkCount + chunkCount, chunkSamples, 1);
			lastSamplesPerChunk = chunkSamples;
		}
		chunkSamples = 0;
	}

	public void flush(RandomAccessFile outStream)
	{
		endChunk();
		// After a flush the next packet always opens a new chunk.
		nextSampleLoc = -1;
		if (sampleCount > 0)
		{
			// The last sample has no next timecode, so it repeats the previous duration.
			stts.addDuration(lastDuration);
			stts.flush();
		}
		ctts.flush();
	}
}
