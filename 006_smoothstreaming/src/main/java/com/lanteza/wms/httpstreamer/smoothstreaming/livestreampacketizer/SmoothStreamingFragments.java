package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// The finished fragments of one track (audio 8, video 9, data 18) ordered by start time (100ns units)
public class SmoothStreamingFragments
{
	private int type = 0;
	/**
	 * The fragments map is only read or changed inside synchronized(lock). getLock lets callers
	 * hold the lock across several calls.
	 */
	private Object lock = new Object();
	/**
	 * Keyed by start timecode. Adding a fragment with an existing start replaces the old one.
	 */
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private String contextStr = "";

	/**
	 * Milliseconds. trim multiplies by 10000 to get 100ns units, so 50000 is 50 seconds.
	 */
	private int smoothBufferTargetDuration = 50000;
	private int smoothBufferMinFragmentCount = 4;
	private int smoothManifestTargetDuration = 24000;
	private int smoothManifestMinFragmentCount = 4;

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			fragments.put(startTimecode, fragment);
			// Media info comes from the newest added fragment that carries it. Fragments without
			// media info leave the old value in place.
			if (fragment.getMediaInfoAudio() != null)
				mediaInfoAudio = fragment.getMediaInfoAudio();
			if (fragment.getMediaInfoVideo() != null)
				mediaInfoVideo = fragment.getMediaInfoVideo();
		}
	}

	// drops the oldest fragments that are more than the buffer target duration behind minStartTime, keeping the minimum count
	public void trim(long minStartTime)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return;
			// A negative minStartTime measures age from the start of the newest fragment.
			long refTime = minStartTime >= 0 ? minStartTime : fragments.lastKey();
			long target = smoothBufferTargetDuration * 10000L;
			// Only the oldest end is removed, and the loop stops at the first fragment recent
			// enough. It never goes below the minimum count, even if all fragments are older. e.g.
			// target 50 s, reference 600 s: a first fragment stopping at 540 s is dropped, one
			// stopping at 560 s is kept.
			while (fragments.size() > smoothBufferMinFragmentCount)
			{
				SmoothStreamingFragment first = fragments.firstEntry().getValue();
				if (refTime - first.getStopTimecode() <= target)
					break;
				fragments.pollFirstEntry();
			}
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	public long getDuration()
	{
		synchronized(lock)
		{
			// Sums the stored durations, so gaps between fragments are not counted.
			long duration = 0;
			for(SmoothStreamingFragment fragment : fragments.values())
				duration += fragment.getDuration();
			return duration;
		}
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			return fragments.isEmpty() ? -1 : fragments.lastKey();
		}
	}

	// {first start, last stop, duration of the newest minFragmentCount fragments}; null when there are none
	public long[] getStartStopTimecodes(int minFragmentCount)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;
			SmoothStreamingFragment last = fragments.lastEntry().getValue();
			long minCountStart = last.getStartTimecode();
			// Walks back from the newest fragment. A count of 0 or less acts as 1, and fewer
			// fragments than the count fall back to the oldest start. e.g. starts 0, 20, 40, 60,
			// last stop 80, count 2: the third value is 80-40 = 40.
			int count = 0;
			for(Long startTime : fragments.descendingKeySet())
			{
				minCountStart = startTime;
				if (++count >= minFragmentCount)
					break;
			}
			return new long[]{fragments.firstKey(), last.getStopTimecode(), last.getStopTimecode()-minCountStart};
		}
	}

	// {start, stop} of the fragments inside [startTime, stopTime], at least the newest minFragmentCount of them
	public List<long[]> getTimeInfo(long startTime, long stopTime, int minFragmentCount)
	{
		List<long[]> timeInfo = new ArrayList<long[]>();
		synchronized(lock)
		{
			List<SmoothStreamingFragment> all = new ArrayList<SmoothStreamingFragment>(fragments.values());
			// Stays past the end when no fragment starts at or after startTime. A negative
			// startTime picks the oldest fragment.
			int firstIndex = all.size();
			for(int i=0;i<all.size();i++)
			{
				SmoothStreamingFragment fragment = all.get(i);
				if (startTime < 0 || fragment.getStartTimecode() >= startTime)
				{
					firstIndex = i;
					break;
				}
			}
			// Moves the first index back so at least minFragmentCount fragments remain. e.g. 10
			// fragments, first match 8, count 4: the list starts at 6.
			firstIndex = Math.max(0, Math.min(firstIndex, all.size()-minFragmentCount));
			for(int i=firstIndex;i<all.size();i++)
			{
				SmoothStreamingFragment fragment = all.get(i);
				// Fragments past stopTime are still added until minFragmentCount are listed. A
				// negative stopTime lists every fragment to the end.
				if (stopTime >= 0 && fragment.getStartTimecode() >= stopTime && timeInfo.size() >= minFragmentCount)
					break;
				timeInfo.add(new long[]{fragment.getStartTimecode(), fragment.getStopTimecode()});
			}
		}
		return timeInfo;
	}

	public PacketFragmentList getFragmentBytes(long startTime, boolean inSync)
	{
		return getFragmentBytes(startTime, inSync, 0);
	}

	// the fragment that starts at startTime; when not in sync, the one whose time range holds startTime
	public PacketFragmentList getFragmentBytes(long startTime, boolean inSync, int packetIndex)
	{
		synchronized(lock)
		{
			SmoothStreamingFragment fragment = fragments.get(startTime);
			// An exact start match is required when in sync. Otherwise the fragment that starts
			// before startTime is used, as long as startTime falls before its stop.
			if (fragment == null && !inSync)
			{
				Map.Entry<Long, SmoothStreamingFragment> entry = fragments.floorEntry(startTime);
				if (entry != null && startTime < entry.getValue().getStopTimecode())
					fragment = entry.getValue();
			}
			// Returns the fragment's own list, or null when nothing matches.
			return fragment == null ? null : fragment.getFragmentList();
		}
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}
}
