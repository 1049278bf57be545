package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

// A movie fragment: its file offset and the state of its track fragments.
public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	/**
	 * The map keeps the order in which tracks were first asked for, and setMdatFileOffset lays the
	 * fragments out in that order.
	 */
	private Map<Integer, QTFragmentMfhdData> trafs = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom atom)
	{
		super(atom);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	/**
	 * Creates and registers the entry on first use.
	 */
	public QTFragmentMfhdData getFragmentTrakData(int trackId)
	{
		QTFragmentMfhdData data = trafs.get(trackId);
		if (data == null)
		{
			data = new QTFragmentMfhdData(trackId);
			trafs.put(trackId, data);
		}
		return data;
	}

	// the track fragments that carried no data offset lie one after the other in the given 'mdat'
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer container)
	{
		long offset = mdatFileOffset;
		for (QTFragmentMfhdData data : trafs.values())
		{
			if (!data.doFileoffset)
				continue;
			QTFragmentTrakData trakData = container.getFragmentTrakData(data.trakId);
			trakData.addChunkFileOffset(offset);
			// Each fragment starts where the previous one ended. For example, with mdat at 1000
			// and a first track of 500 bytes, the next track starts at 1500.
			offset += trakData.getLastChunkByteSize();
			// The flag is cleared so that a later 'mdat' does not place the same fragment again.
			data.doFileoffset = false;
		}
	}
}
