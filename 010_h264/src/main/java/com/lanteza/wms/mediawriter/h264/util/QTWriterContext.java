package com.lanteza.wms.mediawriter.h264.util;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.mediareader.h264.atom.QTAtom;

// State of one MP4 file being written (or appended to): its tracks, open boxes, movie timescale and the temporary table file.
public class QTWriterContext
{
	// seconds from 1904-01-01 (the MP4 epoch) to 1970-01-01
	public static final long MP4_EPOCH_OFFSET = 2082844800L;

	private String outPath = null;
	private RandomAccessFile tmpOut = null;
	private byte[] workBuffer = new byte[64];
	private List<Long> startLocs = new ArrayList<Long>();
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	private long timescale = 1000;
	/**
	 * Taken once when the context is made, in seconds since 1904; a Unix time of 0 gives
	 * 2082844800.
	 */
	private long time = System.currentTimeMillis() / 1000 + MP4_EPOCH_OFFSET;
	private int highestAtomVersion = 0;
	private String majorBrand = "mp42";
	private int majorBrandVersion = 0;
	private String[] compatibleBrands = { "mp42", "isom" };

	private long mdatLocation = 0;
	private boolean isAppend = false;
	private long appendDuration = 0;
	private long mdatAppendOffset = -1;
	private long moovAppendOffset = -1;
	private QTAtom mdatAppendAtom = null;
	private QTWriterTmpItem moovAtomTmpItem = null;

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public void pushStartLoc(long startLoc)
	{
		startLocs.add(startLoc);
	}

	public long popStartLoc()
	{
		// Last in, first out, so the box opened last is closed first. Throws
		// IndexOutOfBoundsException when nothing was pushed.
		return startLocs.remove(startLocs.size() - 1);
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}

	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}

	public long getTime()
	{
		return time;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long getDuration()
	{
		// Starts from the duration carried over from the appended file, then takes the longest
		// track converted to the movie timescale.
		long duration = appendDuration;
		for (QTWriterContextTrack track : tracks)
			duration = Math.max(duration, track.getDuration(timescale));
		return duration;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}

	public void updateHighestAtomVersion(int version)
	{
		if (version > highestAtomVersion)
			highestAtomVersion = version;
	}

	public int getNextTrackId()
	{
		// Only tracks with samples are counted, so empty tracks take no id; with two non-empty
		// tracks the next id is 3.
		int count = 0;
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTotalSampleCount() > 0)
				count++;
		}
		return count + 1;
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public List<QTWriterContextTrack> getTracks()
	{
		return tracks;
	}

	public void addTrack(QTWriterContextTrack track)
	{
		tracks.add(track);
	}

	private QTWriterContextTrack getTrack(int trackType)
	{
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTrackType() == trackType)
				return track;
		}
		// No track of this type yet, so one is made and added: asking for a track always leaves
		// one in the list.
		QTWriterContextTrack track = new QTWriterContextTrack(this, trackType);
		tracks.add(track);
		return track;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(0);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(1);
	}

	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(2);
	}

	public void flush(RandomAccessFile outStream)
	{
		for (QTWriterContextTrack track : tracks)
			track.flush(outStream);
	}

	public boolean isAppend()
	{
		return isAppend;
	}

	public void setIsAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendDurationMillis()
	{
		// Movie timescale units to milliseconds, rounded down: 5000 at timescale 600 gives 8333. A
		// timescale of 0 throws ArithmeticException.
		return (appendDuration * 1000) / timescale;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	public boolean isMoovAboveMDat()
	{
		// False while no moov offset has been set, since it stays -1.
		return moovAppendOffset >= 0 && moovAppendOffset < mdatAppendOffset;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}
}
