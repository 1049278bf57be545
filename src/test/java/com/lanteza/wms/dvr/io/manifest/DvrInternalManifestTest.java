package com.lanteza.wms.dvr.io.manifest;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.impl.DvrPersistedManifest;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;

/**
 * The DVR manifest as a recording store keeps it in memory (DvrPersistedManifest over DvrInternalManifest; its
 * persister class name is a hidden string, so nothing is written to disk): entries read back from its serialized
 * form, the time map's look-ups at the edges of what was recorded, and the purge of what lies past the window.
 */
public class DvrInternalManifestTest
{
	static DvrManifestEntry chunk(int type, int index, long start, long stop)
	{
		return new DvrManifestChunkEntry(type, index, start, stop, 1000 + start, 50000 + start, new DvrChunkArtifact("live/s", "c" + type + "_" + index, 100 + index));
	}

	static DvrManifestEntry timeMap(int index, int chunkIndex, long dvr, long packet, long utc)
	{
		return new DvrManifestTimeMapEntry(index, chunkIndex, dvr, packet, utc, new TimeMapRecord(dvr, packet, utc));
	}

	/** three 2 s video and audio chunks; the packet clock restarts (at 20000) with the third chunk */
	static List<DvrManifestEntry> recording()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(timeMap(0, 0, 0, 1000, 50000));
		for (int i = 0; i < 3; i++)
		{
			entries.add(chunk(9, i, 2000 * i, 2000 * (i + 1)));
			entries.add(chunk(8, i, 2000 * i, 2000 * (i + 1)));
		}
		entries.add(timeMap(1, 2, 4000, 20000, 54000));
		return entries;
	}

	@Test
	public void recordedEntriesReadBackFromTheSerializedManifest()
	{
		DvrPersistedManifest recorded = new DvrPersistedManifest(null, null);
		recorded.addToManifest(recording());

		DvrInternalManifest read = new DvrInternalManifest();
		read.deserialize(recorded.serialize(false));

		assertEquals(3, read.getNextChunkIndex());
		assertEquals(2, read.getNextTimeMapIndex());
		assertEquals(6000, read.getDvrTime(9));
		for (int type : new int[] {8, 9})
		{
			List<DvrManifestEntry> entries = read.getRecordedEntries(type);
			assertEquals(3, entries.size());
			for (int i = 0; i < 3; i++)
			{
				DvrManifestChunkEntry e = (DvrManifestChunkEntry) entries.get(i);
				assertEquals(i, e.getIndex());
				assertEquals(2000 * i, e.getStartTimecode());
				assertEquals(2000 * (i + 1), e.getStopTimecode());
				assertEquals(1000 + 2000 * i, e.getPacketStartTime());
				assertEquals(50000 + 2000 * i, e.getUtcStartTime());
				assertEquals("c" + type + "_" + i, e.getDvrArtifact().artifact);
				assertEquals(100 + i, e.getDvrArtifact().size);
			}
		}
		DvrManifestTimeMapEntry reset = (DvrManifestTimeMapEntry) read.getRecordedEntryByIndex(998, 1);
		assertEquals(2, reset.getChunkIndex());
		assertEquals(20000, reset.getTimeMapping().packetTimecode);
		assertEquals(54000, reset.getTimeMapping().utcTimecode);

		// an entry without a time mapping, as its serialized form allows, still gives its manifest text
		assertNotNull(new DvrManifestTimeMapEntry(2, 3, 6000, 23000, 56000, null).getManifestRepresentation());

		// without entries only the channels come back
		DvrInternalManifest empty = new DvrInternalManifest();
		empty.deserialize(recorded.serialize(true));
		assertFalse(empty.hasVideo());
		assertEquals(0, empty.getNextChunkIndex());
	}

	@Test
	public void timeMapLooksUpTimesAtTheEdgesOfEachStretch()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(recording());
		IDvrTimeMap timeMap = manifest.getTimeMap();
		IDvrConstants.DvrTimeScale packet = IDvrConstants.DvrTimeScale.PACKET_TIME;
		IDvrConstants.DvrTimeScale utc = IDvrConstants.DvrTimeScale.UTC_TIME;

		// first stretch: packet 1000..4999 -> dvr 0..3999; after the reset packet 20000..22000 -> dvr 4000..6000
		assertEquals(0, timeMap.toDvr(1000, packet));
		assertEquals("before the recording starts", 0, timeMap.toDvr(500, packet));
		assertEquals(3999, timeMap.toDvr(4999, packet));
		assertEquals(4000, timeMap.toDvr(20000, packet));
		assertEquals(6000, timeMap.toDvr(22000, packet));
		assertEquals("past the recorded end, from the latest stretch", 7000, timeMap.toDvr(23000, packet));
		assertTrue(timeMap.containsTime(1000, packet));
		assertFalse(timeMap.containsTime(999, packet));
		assertFalse(timeMap.containsTime(5000, packet));
		assertTrue(timeMap.containsTime(22000, packet));
		assertFalse(timeMap.containsTime(22001, packet));

		// UTC runs on across the reset; its last recorded millisecond is the end of the recording
		assertEquals(4500, timeMap.toDvr(54500, utc));
		assertTrue(timeMap.containsTime(56000, utc));
		assertFalse(timeMap.containsTime(56001, utc));
		assertTrue(timeMap.containsTime(0, IDvrConstants.DvrTimeScale.DVR_TIME));
		assertTrue(timeMap.containsTime(6000, IDvrConstants.DvrTimeScale.DVR_TIME));
		assertFalse(timeMap.containsTime(-1, IDvrConstants.DvrTimeScale.DVR_TIME));
		assertFalse(timeMap.containsTime(6001, IDvrConstants.DvrTimeScale.DVR_TIME));
	}

	@Test
	public void purgeRemovesChunksEndedBeforeTheWindowAndKeepsTheTimeMapThatStillApplies()
	{
		// window start at 4000: chunk 1 ends exactly there and stays; the first time map entry no longer applies
		DvrInternalManifest edge = new DvrInternalManifest();
		edge.addToManifest(recording());
		edge.purgeEntries(edge.getEntriesToPurge(4000));
		assertEquals(Arrays.asList(1, 2), indexes(edge.getRecordedEntries(9)));
		assertEquals(Arrays.asList(1), indexes(edge.getRecordedEntries(998)));

		// window start at 4500: chunks 0 and 1 ended before it; the time map entry from 4000 still applies
		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(recording());
		List<DvrManifestEntry> removed = manifest.purgeEntries(manifest.getEntriesToPurge(4500));
		assertEquals(5, removed.size());
		assertEquals(Arrays.asList(2), indexes(manifest.getRecordedEntries(9)));
		assertEquals(Arrays.asList(2), indexes(manifest.getRecordedEntries(8)));
		assertEquals(Arrays.asList(1), indexes(manifest.getRecordedEntries(998)));
		assertEquals(3, manifest.getNextChunkIndex());
	}

	@Test
	public void channelPurgeKeepsItsCountOfEntriesBeforeTheNewStart()
	{
		// keep count 2: purging up to 4 keeps 3 and 4 (nothing goes); up to 5 lets 3 go
		DvrChannelManifest channel = new DvrChannelManifest(9, false, 2, 1);
		for (int i = 3; i < 8; i++)
			channel.addToManifest(chunk(9, i, 2000 * i, 2000 * (i + 1)));
		assertEquals(0, channel.purge(4).size());
		assertEquals(Arrays.asList(3), indexes(channel.purge(5)));
		assertEquals(Arrays.asList(4, 5, 6, 7), indexes(channel.getRecordedEntries()));
	}

	@Test
	public void equalChunksAndCodecInfosAreFoundInHashSets()
	{
		DvrEncryptionInfoHolder encryption = new DvrEncryptionInfoHolder();
		Set<DvrChunk> chunks = new HashSet<DvrChunk>();
		Set<MediaCodecInfoAudio> infos = new HashSet<MediaCodecInfoAudio>();
		for (int i = 0; i < 2; i++)
		{
			MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
			audio.setCodecId(10);
			audio.setAudioSampleFrequency(44100);
			DvrChunk chunk = new DvrChunk();
			chunk.setDvrStart(4000);
			chunk.setMediaInfoAudio(audio);
			chunk.setEncrypts(encryption);
			chunks.add(chunk);
			infos.add(audio);
		}
		assertEquals(1, chunks.size());
		assertEquals(1, infos.size());
	}

	private static List<Integer> indexes(List<DvrManifestEntry> entries)
	{
		List<Integer> result = new ArrayList<Integer>();
		for (DvrManifestEntry e : entries)
			result.add(e.getIndex());
		return result;
	}
}
