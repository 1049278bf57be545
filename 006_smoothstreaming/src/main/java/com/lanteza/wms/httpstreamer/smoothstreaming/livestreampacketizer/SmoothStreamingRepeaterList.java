package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

// The repeater commands of one track, numbered in the order they were added
public class SmoothStreamingRepeaterList
{
	/**
	 * The monitor comes from the caller, and every method below holds it. It must not be null,
	 * because synchronizing on null throws NullPointerException.
	 */
	private Object lock = null;
	private int type = 0;
	private long nextSequence = 0;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder holder)
	{
		synchronized(lock)
		{
			// Sequence numbers rise by one for each add and are never reused, even after trim
			// drops the older items.
			holder.setSequence(nextSequence++);
			items.add(holder);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			// Returns -1 when there are no items, which includes a list that trim has emptied.
			return items.isEmpty() ? -1 : items.get(items.size()-1).getSequence();
		}
	}

	// the items from sequence on; all of them when sequence < 0
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> list, long sequence)
	{
		synchronized(lock)
		{
			for(SmoothStreamingRepeaterHolder holder : items)
			{
				if (sequence < 0 || holder.getSequence() >= sequence)
					list.add(holder);
			}
		}
	}

	// drops the commands of the oldest fragments that start more than targetDuration (ms) before syncStartTimecode, keeping minFragmentCount fragments
	public void trim(int minFragmentCount, int targetDuration, long syncStartTimecode)
	{
		synchronized(lock)
		{
			if (syncStartTimecode < 0)
				return;
			List<Long> fragmentStarts = new ArrayList<Long>();
			for(SmoothStreamingRepeaterHolder holder : items)
			{
				if (holder.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT)
					fragmentStarts.add(holder.getStartTime());
			}
			// Timecodes here count 10000 units per millisecond. For example, syncStartTimecode
			// 100,000,000 with targetDuration 2000 gives a cutoff of 80,000,000.
			long cutoff = syncStartTimecode - (targetDuration * 10000L);
			int removable = 0;
			// At least minFragmentCount fragment starts always stay. When there are fewer starts
			// than that, the bound is negative and nothing is removed.
			while (removable < fragmentStarts.size()-minFragmentCount && fragmentStarts.get(removable) < cutoff)
				removable++;
			if (removable == 0)
				return;
			long keepFrom = fragmentStarts.get(removable);
			// Every command before the first kept fragment start goes, including the non-start
			// commands that sit between removed starts.
			while (!items.isEmpty())
			{
				SmoothStreamingRepeaterHolder first = items.get(0);
				if (first.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT && first.getStartTime() >= keepFrom)
					break;
				items.remove(0);
			}
		}
	}
}
