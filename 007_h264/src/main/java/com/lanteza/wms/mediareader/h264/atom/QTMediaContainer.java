package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

// The whole file: its 'moov' and, for fragmented files, the sample tables gathered from the 'moof' boxes.
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	/**
	 * Track ID to gathered tables, with entries created on demand and kept in first-use order.
	 */
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	public QTFragmentTrakData getFragmentTrakData(int trackId)
	{
		QTFragmentTrakData data = fragmentTrakData.get(trackId);
		if (data == null)
		{
			data = new QTFragmentTrakData();
			fragmentTrakData.put(trackId, data);
		}
		return data;
	}

	/**
	 * Does nothing without a 'moov'. Tracks that lack a matching trak, or that have no mdia, minf
	 * or stbl, are skipped.
	 */
	public void flush()
	{
		if (moovAtom == null)
			return;
		for (Map.Entry<Integer, QTFragmentTrakData> entry : fragmentTrakData.entrySet())
		{
			QTAtomtrak trak = moovAtom.getTrackById(entry.getKey());
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			if (stbl == null)
				continue;
			entry.getValue().flush(stbl);
			// The media duration only grows, rising to the summed sample durations when those are
			// larger.
			if (trak.getMdiaAtom().getDuration() < entry.getValue().getTotalDuration())
				trak.getMdiaAtom().setDuration(entry.getValue().getTotalDuration());
		}
	}
}
