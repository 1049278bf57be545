package com.lanteza.wms.dvr;

import java.util.List;

/**
 * A DVR stream's manifest of chunk, codec, metadata and time map entries, read by type and time.
 */
public interface IDvrManifest
{
	public void initialize();

	public void refreshManifest();

	public void addToManifest(List<DvrManifestEntry> entries);

	public void importManifest(IDvrManifest manifest, boolean withoutEntries);

	public DvrChannelManifest getManifestChannel(int type);

	/**
	 * The time map DvrTimeScaleUtils uses to turn packet or UTC times into DVR time.
	 */
	public IDvrTimeMap getTimeMap();

	public boolean hasVideo();

	public boolean hasAudio();

	public boolean hasData();

	public boolean hasOnMetadata();

	public int getNextChunkIndex();

	public int getNextCodecIndex();

	public int getNextMetadataIndex();

	public int getNextTimeMapIndex();

	/**
	 * DvrTimeMap passes 8, 9 and 18, the AMFPacket audio, video and AMF0 data types.
	 */
	public long getDvrTime(int type);

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime);

	public DvrManifestEntry getMetadataEntryForTime(long dvrTime);

	public DvrManifestEntry getFirstEntry(int type);

	public DvrManifestEntry getLastRecordedEntry(int type);

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long dvrTime);

	public long getClosestStartTime(int type, long timecode);

	public long expandStartTime(int type, long timecode);

	public long expandEndTime(int type, long timecode);

	public long getRecordedDuration(int type);

	public List<DvrManifestEntry> getRecordedEntries(int type);

	public List<DvrManifestEntry> getRecordedEntries(int type, long timecode);

	public List<DvrManifestEntry> getRecordedEntries(int type, long firstTimecode, long lastTimecode);

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long timecode, int maxItems);

	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range);

	public List<DvrManifestEntry> getLiveEntries(int type, long timecode);

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long timecode, int maxItems);

	public int getNumberLiveEntries(int type, long timecode);

	public int getNumberRecordedEntries(int type, long timecode, long endTimecode);

	/**
	 * Purging takes two calls: getEntriesToPurge builds the range group that purgeEntries takes.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long timecode);

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup group);

	public byte[] serialize(boolean withoutEntries);

	public void deserialize(byte[] bytes);
}
