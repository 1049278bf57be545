package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

// The runs of contiguous chunks of one DVR store and the gaps between them.
public class DvrChunkSpans
{
	public String identifier = null;
	/**
	 * Kept sorted by DvrSpanGap's own ordering. Spans stay in the order they were added.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	private List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public int size()
	{
		return spans.size();
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public List<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	private final long startTime(DvrChunkSpan span, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return span.packetTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return span.utcTimecode;
		// Any other scale, including null, uses DVR time.
		return span.dvrTime;
	}

	/**
	 * Interleaves spans and gaps. Before each gap come the remaining spans that start at or before
	 * the gap's start, and any spans left over follow the last gap. Spans at 0, 10 and 20 with a
	 * gap at 15 give 0, 10, gap, 20. This relies on spans being added in ascending start order.
	 */
	public List<Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		List<Object> result = new ArrayList<Object>();
		int spanIndex = 0;
		for (DvrSpanGap gap : gaps)
		{
			while (spanIndex < spans.size() && startTime(spans.get(spanIndex), timeScale) <= gap.startTime)
				result.add(spans.get(spanIndex++));
			result.add(gap);
		}
		while (spanIndex < spans.size())
			result.add(spans.get(spanIndex++));
		return result;
	}
}
