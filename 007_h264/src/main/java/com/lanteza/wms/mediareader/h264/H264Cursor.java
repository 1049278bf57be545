package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

// Walks the audio, video and data tracks of an MP4 file together, in time order (cursorType 1: in file order).
public class H264Cursor
{
	private static final int AUDIO = 0;
	private static final int VIDEO = 1;
	private static final int DATA = 2;
	private static final int[] PACKET_TYPES = { 8, 9, 18 };

	private QTMediaCursor[] tracks = new QTMediaCursor[3];
	private boolean[] atEnd = new boolean[3];
	private int cursorType = 2;
	private int current = -1;

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak)
	{
		this(videoTrak, audioTrak, dataTrak, 2);
	}

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak, int cursorType)
	{
		this.cursorType = cursorType;
		tracks[AUDIO] = (audioTrak == null) ? null : new QTMediaCursor(audioTrak);
		tracks[VIDEO] = (videoTrak == null) ? null : new QTMediaCursor(videoTrak);
		tracks[DATA] = (dataTrak == null) ? null : new QTMediaCursor(dataTrak);
		for (int i = 0; i < 3; i++)
			atEnd[i] = !contains(i);
		selectCurrent();
	}

	private boolean contains(int t)
	{
		return tracks[t] != null && tracks[t].getSampleCount() > 0;
	}

	private long timeMillis(int t, long sample)
	{
		return tracks[t].timecodeToTimeMillis(tracks[t].sampleToTimecode(sample));
	}

	private void selectCurrent()
	{
		current = -1;
		long best = Long.MAX_VALUE;
		for (int t : new int[] { DATA, VIDEO, AUDIO })
		{
			if (atEnd[t])
				continue;
			long key = (cursorType == 1) ? tracks[t].getFileLoc() : timeMillis(t, tracks[t].getSample());
			if (key < best)
			{
				best = key;
				current = t;
			}
		}
	}

	private void setSample(int t, long sample)
	{
		if (tracks[t] == null)
			return;
		atEnd[t] = !tracks[t].moveToSample(sample);
		selectCurrent();
	}

	private void resetAtEnd(int t)
	{
		atEnd[t] = !contains(t) || !tracks[t].isSampleValid(tracks[t].getSample());
		selectCurrent();
	}

	public void close()
	{
		current = -1;
	}

	public boolean isAtEnd()
	{
		return current < 0;
	}

	public boolean isAtDataEnd()
	{
		return atEnd[DATA];
	}

	public int getCurrentType()
	{
		return (current < 0) ? -1 : PACKET_TYPES[current];
	}

	public long getSample()
	{
		return (current < 0) ? -1 : tracks[current].getSample();
	}

	public long getTimeMillis()
	{
		return (current < 0) ? 0 : timeMillis(current, tracks[current].getSample());
	}

	public long getTimeScaled(int scale)
	{
		return (current < 0) ? 0 : (tracks[current].getTimecode() * scale) / tracks[current].getTimescale();
	}

	public long getFileLoc()
	{
		return (current < 0) ? 0 : tracks[current].getFileLoc();
	}

	public long getSize()
	{
		return (current < 0) ? 0 : tracks[current].getSize();
	}

	public long getSampleDesc()
	{
		return (current < 0) ? 0 : tracks[current].getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		return current >= 0 && tracks[current].isKeyFrame(tracks[current].getSample());
	}

	public int getCTTSMillis()
	{
		if (current != VIDEO)
			return 0;
		return (int)((tracks[VIDEO].getCTTS() * 1000) / tracks[VIDEO].getTimescale());
	}

	public void moveNextSample()
	{
		if (current < 0)
			return;
		QTMediaCursor track = tracks[current];
		atEnd[current] = !track.moveToSample(track.getSample() + 1);
		selectCurrent();
	}

	public void movePrevSample()
	{
		int prev = -1;
		long best = Long.MIN_VALUE;
		for (int t : new int[] { AUDIO, VIDEO, DATA })
		{
			if (!contains(t) || tracks[t].getSample() <= 0)
				continue;
			long time = timeMillis(t, tracks[t].getSample() - 1);
			if (time > best)
			{
				best = time;
				prev = t;
			}
		}
		if (prev >= 0)
			setSample(prev, Math.min(tracks[prev].getSample(), tracks[prev].getSampleCount()) - 1);
		else
			close();
	}

	public H264CursorPosition getCurrentPosition()
	{
		H264CursorPosition pos = new H264CursorPosition();
		for (int t = 0; t < 3; t++)
		{
			pos.samples[t] = (tracks[t] == null) ? -1 : tracks[t].getSample();
			pos.atEnd[t] = atEnd[t];
		}
		return pos;
	}

	public void setCurrentPosition(H264CursorPosition pos)
	{
		for (int t = 0; t < 3; t++)
		{
			if (tracks[t] == null)
				continue;
			tracks[t].moveToSample(pos.samples[t]);
			atEnd[t] = pos.atEnd[t];
		}
		selectCurrent();
	}

	public boolean containsAudio()
	{
		return contains(AUDIO);
	}

	public boolean containsVideo()
	{
		return contains(VIDEO);
	}

	public boolean containsData()
	{
		return contains(DATA);
	}

	private long sampleCount(int t)
	{
		return (tracks[t] == null) ? 0 : tracks[t].getSampleCount();
	}

	public long getAudioSampleCount()
	{
		return sampleCount(AUDIO);
	}

	public long getVideoSampleCount()
	{
		return sampleCount(VIDEO);
	}

	public long getDataSampleCount()
	{
		return sampleCount(DATA);
	}

	private long sample(int t)
	{
		return (tracks[t] == null) ? -1 : tracks[t].getSample();
	}

	public long getAudioSample()
	{
		return sample(AUDIO);
	}

	public long getVideoSample()
	{
		return sample(VIDEO);
	}

	public long getDataSample()
	{
		return sample(DATA);
	}

	public void setAudioSample(long sample)
	{
		setSample(AUDIO, sample);
	}

	public void setVideoSample(long sample)
	{
		setSample(VIDEO, sample);
	}

	public void setDataSample(long sample)
	{
		setSample(DATA, sample);
	}

	public void setDataAtEnd()
	{
		atEnd[DATA] = true;
		selectCurrent();
	}

	public void resetAudioAtEnd()
	{
		resetAtEnd(AUDIO);
	}

	public void resetVideoAtEnd()
	{
		resetAtEnd(VIDEO);
	}

	public void resetDataAtEnd()
	{
		resetAtEnd(DATA);
	}

	private boolean sampleValid(int t, long sample)
	{
		return tracks[t] != null && tracks[t].isSampleValid(sample);
	}

	public boolean getAudioSampleValid(long sample)
	{
		return sampleValid(AUDIO, sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return sampleValid(DATA, sample);
	}

	private long timeMillisToTimecode(int t, long timeMillis)
	{
		return (tracks[t] == null) ? 0 : tracks[t].timeMillisToTimecode(timeMillis);
	}

	private long timecodeToTimeMillis(int t, long timecode)
	{
		return (tracks[t] == null) ? 0 : tracks[t].timecodeToTimeMillis(timecode);
	}

	private long timecodeToSample(int t, long timecode)
	{
		return (tracks[t] == null) ? -1 : tracks[t].timecodeToSample(timecode);
	}

	private long sampleToTimecode(int t, long sample)
	{
		return (tracks[t] == null) ? 0 : tracks[t].sampleToTimecode(sample);
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return timeMillisToTimecode(AUDIO, timeMillis);
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return timeMillisToTimecode(VIDEO, timeMillis);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return timeMillisToTimecode(DATA, timeMillis);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return timecodeToTimeMillis(AUDIO, timecode);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return timecodeToTimeMillis(VIDEO, timecode);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return timecodeToTimeMillis(DATA, timecode);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return timecodeToSample(AUDIO, timecode);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return timecodeToSample(VIDEO, timecode);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return timecodeToSample(DATA, timecode);
	}

	public long audioSampleToTimecode(long sample)
	{
		return sampleToTimecode(AUDIO, sample);
	}

	public long videoSampleToTimecode(long sample)
	{
		return sampleToTimecode(VIDEO, sample);
	}

	public long dataSampleToTimecode(long sample)
	{
		return sampleToTimecode(DATA, sample);
	}

	public long videoFindKeySample(long sample, int findType)
	{
		return (tracks[VIDEO] == null) ? -1 : tracks[VIDEO].findKeySample(sample, findType);
	}

	public int getVideoKeyFrameCount()
	{
		return (tracks[VIDEO] == null) ? 0 : tracks[VIDEO].getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int index)
	{
		return (tracks[VIDEO] == null) ? -1 : tracks[VIDEO].getKeyFrameSample(index);
	}

	public long audioGetTotalTrackSize()
	{
		return (tracks[AUDIO] == null) ? 0 : tracks[AUDIO].getTotalTrackSize();
	}

	public long videoGetTotalTrackSize()
	{
		return (tracks[VIDEO] == null) ? 0 : tracks[VIDEO].getTotalTrackSize();
	}

	public long getAudioTimescale()
	{
		return (tracks[AUDIO] == null) ? 0 : tracks[AUDIO].getTimescale();
	}
}
