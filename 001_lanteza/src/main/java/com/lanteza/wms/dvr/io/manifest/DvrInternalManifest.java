package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRange;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrTimeMap;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrTimeMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// A DVR manifest held in memory: one channel per entry type (metadata 0, audio 8, video 9, data 18, time map 998, codec 999).
public class DvrInternalManifest implements IDvrManifest
{
	/**
	 * Channels exist only for these types, and entries of any other type are dropped.
	 */
	protected static final int[] TYPES = {0, 8, 9, 18, 998, 999};

	protected Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	/**
	 * Holds one past the highest index seen per type. It only ever grows, and it is read and
	 * written only under this object's lock outside the constructor.
	 */
	protected Map<Integer, Integer> nextIndex = new TreeMap<Integer, Integer>();

	public DvrInternalManifest()
	{
		for (int type : TYPES)
		{
			// The time map channel is a DvrTimeMap, which is what lets getTimeMap cast it.
			channels.put(type, type == 998 ? new DvrTimeMap(this, false, 10, 2) : new DvrChannelManifest(type, false, 10, 2));
			nextIndex.put(type, 0);
		}
	}

	public void initialize()
	{
	}

	public void refreshManifest()
	{
	}

	/**
	 * A null list or a null entry is skipped. An entry with index 4 raises its type's next index
	 * to 5, and a lower index never lowers it.
	 */
	public synchronized void addToManifest(List<DvrManifestEntry> entries)
	{
		if (entries == null)
			return;
		for (DvrManifestEntry entry : entries)
		{
			if (entry == null)
				continue;
			DvrChannelManifest channel = channels.get(entry.getType());
			if (channel == null)
				continue;
			channel.addToManifest(entry);
			if (entry.getIndex() + 1 > nextIndex.get(entry.getType()))
				nextIndex.put(entry.getType(), entry.getIndex() + 1);
		}
	}

	public void importManifest(IDvrManifest manifest, boolean withoutEntries)
	{
		// Copies by serializing the other manifest and reading the bytes back, so withoutEntries
		// decides whether entries come along.
		deserialize(manifest.serialize(withoutEntries));
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		return channels.get(type);
	}

	public IDvrTimeMap getTimeMap()
	{
		return (DvrTimeMap)channels.get(998);
	}

	public boolean hasVideo()
	{
		// Every type in TYPES gets a channel in the constructor, so these lookups never return
		// null.
		return !channels.get(9).isEmpty();
	}

	public boolean hasAudio()
	{
		return !channels.get(8).isEmpty();
	}

	public boolean hasData()
	{
		return !channels.get(18).isEmpty();
	}

	public boolean hasOnMetadata()
	{
		return !channels.get(0).isEmpty();
	}

	public synchronized int getNextChunkIndex()
	{
		// Audio, video and data share one chunk numbering. For example, next indexes 5, 7 and 0
		// give 7.
		return Math.max(nextIndex.get(8), Math.max(nextIndex.get(9), nextIndex.get(18)));
	}

	public synchronized int getNextCodecIndex()
	{
		return nextIndex.get(999);
	}

	public synchronized int getNextMetadataIndex()
	{
		return nextIndex.get(0);
	}

	public synchronized int getNextTimeMapIndex()
	{
		return nextIndex.get(998);
	}

	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? 0 : channel.getDvrTime();
	}

	/**
	 * Falls back to the first entry when none starts at or before dvrTime, so a time before the
	 * first codec or metadata entry still gets one.
	 */
	private final DvrManifestEntry getEntryForTime(int type, long dvrTime)
	{
		DvrChannelManifest channel = channels.get(type);
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
		return entry != null ? entry : channel.getFirstEntry();
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		return (DvrManifestCodecEntry)getEntryForTime(999, dvrTime);
	}

	public DvrManifestEntry getMetadataEntryForTime(long dvrTime)
	{
		return getEntryForTime(0, dvrTime);
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long dvrTime)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(dvrTime);
	}

	public long getClosestStartTime(int type, long timecode)
	{
		DvrChannelManifest channel = channels.get(type);
		// A type with no channel returns the timecode unchanged. getRecordedDuration returns -1 in
		// that case.
		return channel == null ? timecode : channel.getClosestStartTime(timecode);
	}

	public long expandStartTime(int type, long timecode)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? timecode : channel.expandStartTime(timecode);
	}

	public long expandEndTime(int type, long timecode)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? timecode : channel.expandEndTime(timecode);
	}

	public long getRecordedDuration(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? -1 : channel.getRecordedDuration();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long timecode)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(timecode);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long firstTimecode, long lastTimecode)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(firstTimecode, lastTimecode);
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long timecode, int maxItems)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(timecode, maxItems);
	}

	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range)
	{
		DvrChannelManifest channel = channels.get(range.getType());
		if (channel == null || range.isEmpty())
			return new ArrayList<DvrManifestEntry>();
		return channel.getRecordedEntriesInRange(range.getStartIndex(), range.getEndIndex());
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long timecode)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntries(timecode);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long timecode, int maxItems)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(timecode, maxItems);
	}

	public int getNumberLiveEntries(int type, long timecode)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(timecode);
	}

	public int getNumberRecordedEntries(int type, long timecode, long endTimecode)
	{
		DvrChannelManifest channel = channels.get(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(timecode, endTimecode);
	}

	/**
	 * Collects, per channel, the entries that end before the purge time. Nothing is removed until
	 * purgeEntries is called with the group.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long timecode)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		for (DvrChannelManifest channel : channels.values())
		{
			long purgeTime = timecode;
			if (channel.getType() == 0 || channel.getType() == 998 || channel.getType() == 999)
			{
				// keep the last codec, metadata and time map entry that still applies at the purge time
				DvrManifestEntry applying = channel.getRecordedEntryStartingBeforeTime(timecode, true);
				// Nothing starts at or before the purge time, so this channel is left whole.
				if (applying == null)
					continue;
				purgeTime = applying.getStartTimecode();
			}
			DvrManifestEntryRange range = channel.getLiveRangeEndingBeforeTime(purgeTime);
			if (!range.isEmpty())
				group.addRange(range);
		}
		return group;
	}

	/**
	 * nextIndex is not lowered here, so entries added after a purge keep counting past the removed
	 * ones.
	 */
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup group)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		if (group == null || group.ranges == null)
			return removed;
		for (DvrManifestEntryRange range : group.ranges)
		{
			DvrChannelManifest channel = channels.get(range.getType());
			if (channel != null)
				removed.addAll(channel.remove(range));
		}
		return removed;
	}

	/**
	 * Layout is a channel count, then each channel in ascending type order: 0, 8, 9, 18, 998, 999.
	 */
	public synchronized byte[] serialize(boolean withoutEntries)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try
		{
			dos.writeInt(channels.size());
			for (DvrChannelManifest channel : channels.values())
				channel.serialize(dos, withoutEntries);
			dos.flush();
		}
		catch (Exception e)
		{
		}
		return bos.toByteArray();
	}

	/**
	 * Reads channel records until count is reached, fewer than six bytes remain, or an unknown
	 * type is found.
	 */
	public synchronized void deserialize(byte[] bytes)
	{
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		int count = buffer.getInt();
		for (int i = 0; i < count && buffer.remaining() > 5; i++)
		{
			// The type is the int just after each record's first byte. This absolute read leaves
			// the position alone, so the channel reads its record from the start.
			int type = buffer.getInt(buffer.position() + 1);
			DvrChannelManifest channel = channels.get(type);
			if (channel == null)
				break;
			channel.deserialize(buffer);
			// Raises nextIndex from the loaded entries. It never lowers a value that is already
			// higher.
			for (DvrManifestEntry entry : channel.getRecordedEntries())
			{
				if (entry.getIndex() + 1 > nextIndex.get(type))
					nextIndex.put(type, entry.getIndex() + 1);
			}
		}
	}
}
