package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayList;
import java.util.List;

// Write state of one fragment: the start offsets of the boxes that are still open.
public class MP4FragmentWriterContext
{
	private List<Integer> startLocs = new ArrayList<Integer>();
	public int textSampleSizeOffset = -1;

	public void pushStartLoc(int startLoc)
	{
		startLocs.add(startLoc);
	}

	public int popStartLoc()
	{
		return startLocs.remove(startLocs.size() - 1);
	}
}
