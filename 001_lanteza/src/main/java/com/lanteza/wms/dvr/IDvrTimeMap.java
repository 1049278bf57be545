package com.lanteza.wms.dvr;

import java.util.List;

/**
 * Maps times in another time scale onto DVR time. The timeScale argument names the scale of the
 * time passed in.
 */
public interface IDvrTimeMap
{
	public DvrManifestEntry getLastRecordedEntry();

	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean inclusive);

	public List<DvrManifestTimeMapEntry> getRecordedEntriesInRange(long firstIndex, long lastIndex);

	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale);

	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale);
}
