package com.lanteza.wms.dvr;

import java.util.ArrayList;
import java.util.List;

// The time map channel of a DVR manifest: where packet and UTC time lines were mapped onto DVR time.
public class DvrTimeMap extends DvrChannelManifest implements IDvrTimeMap
{
	private IDvrManifest manifest = null;

	public DvrTimeMap(IDvrManifest manifest, boolean supportsPlaylistShorter, int keepCount, int shortenCount)
	{
		super(998, supportsPlaylistShorter, keepCount, shortenCount);
		this.manifest = manifest;
	}

	public List<DvrManifestTimeMapEntry> getRecordedEntriesInRange(long firstIndex, long lastIndex)
	{
		List<DvrManifestTimeMapEntry> result = new ArrayList<DvrManifestTimeMapEntry>();
		for (DvrManifestEntry entry : getRecordedEntriesInRange((int)firstIndex, (int)lastIndex))
			result.add((DvrManifestTimeMapEntry)entry);
		return result;
	}

	// the latest time map record whose stretch of the time line holds time, or -1
	private final int findRecord(List<TimeMapRecord> records, long time, IDvrConstants.DvrTimeScale timeScale)
	{
		int found = -1;
		// Later matches overwrite earlier ones, so overlapping stretches resolve to the last
		// record.
		for (int i = 0; i < records.size(); i++)
		{
			TimeMapRecord rec = records.get(i);
			// Each stretch runs to the next record's DVR time; the last one runs to one past the
			// recorded end.
			long stretchEnd = i < records.size() - 1 ? records.get(i + 1).dvrTime : recordedEnd() + 1;
			// The offset is in the requested scale but is checked against a stretch length in DVR
			// time. Example: records at DVR 0 and 5000, the first at UTC 1000, then UTC 3000 gives
			// offset 2000, which is under 5000, so record 0.
			long offset = time - scaleTime(rec, timeScale);
			if (offset >= 0 && offset < stretchEnd - rec.dvrTime)
				found = i;
		}
		return found;
	}

	private final long recordedEnd()
	{
		// End of recording is the latest DVR time of the AMFPacket audio (8), video (9) and AMF0
		// data (18) types.
		return Math.max(manifest.getDvrTime(8), Math.max(manifest.getDvrTime(9), manifest.getDvrTime(18)));
	}

	private final List<TimeMapRecord> getRecords()
	{
		List<TimeMapRecord> records = new ArrayList<TimeMapRecord>();
		for (DvrManifestEntry entry : getRecordedEntries())
		{
			TimeMapRecord rec = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
			if (rec != null)
				records.add(rec);
		}
		return records;
	}

	private final long scaleTime(TimeMapRecord rec, IDvrConstants.DvrTimeScale timeScale)
	{
		// Any other scale, including DVR time, reads the DVR time.
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return rec.utcTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return rec.packetTimecode;
		return rec.dvrTime;
	}

	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale)
	{
		// DVR time needs no records: any value from 0 to the recorded end, inclusive.
		if (timeScale == null || timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
			return time >= 0 && time <= recordedEnd();
		return findRecord(getRecords(), time, timeScale) >= 0;
	}

	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale)
	{
		// A null scale counts as DVR time and passes through unchanged.
		if (timeScale == null || timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
			return time;
		List<TimeMapRecord> records = getRecords();
		// With no mapping records, times pass through unchanged.
		if (records.isEmpty())
			return time;
		int found = findRecord(records, time, timeScale);
		int index = found;
		// Outside every stretch, falls back to the last record starting at or before time, else
		// the first. Example: first record at UTC 1000 and DVR 0, a request for UTC 500 gives
		// -500, clamped to 0.
		for (int i = 0; found < 0 && i < records.size(); i++)
		{
			if (scaleTime(records.get(i), timeScale) <= time)
				index = i;
		}
		TimeMapRecord rec = records.get(Math.max(0, index));
		// The offset carries over one to one, so both scales must use the same units.
		return Math.max(0, rec.dvrTime + (time - scaleTime(rec, timeScale)));
	}
}
