/*
 * Maps a playlist index requested on one bit-rate rendition of a multi-bit-rate DVR recording to a
 * store, a store index and a time delta. When the requested rendition cannot serve that index, it
 * falls back to another rendition's store. The constructor pairs bit rates with stores, registers
 * this object as a recording listener on every store's DVR manager, and copies the application's
 * DVR properties to pick the time scale, gap sizes and logging. Per-rendition
 * DvrPlaylistAlignmentEntry objects arrive through add, for example from
 * DvrMbrSimpleAlignmentResolver.createPlaylistMap. Lookups and timeReset callbacks are
 * synchronized on this object and may rebuild the alignment through DvrMbrAlignmentResolver.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrMbrPlaylistAlignment implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignment> logClass = DvrMbrPlaylistAlignment.class;

	/**
	 * Defaults that configured properties can replace; getMinimumGapSize returns one of the two,
	 * depending on the time scale.
	 */
	private int packetTimeGapSize=100;
	private int utcTimeGapSize=750;

	/**
	 * Both maps are filled only by add; a later entry with the same stream name or bit rate
	 * replaces the earlier one in that map.
	 */
	private final HashMap<String, DvrPlaylistAlignmentEntry> entriesByStreamName = new HashMap<String, DvrPlaylistAlignmentEntry>();
	/**
	 * Iterated in ascending bit-rate order, which the before/after searches and needsRecalculated
	 * depend on.
	 */
	private final TreeMap<Long, DvrPlaylistAlignmentEntry> entriesByBitRate = new TreeMap<Long, DvrPlaylistAlignmentEntry>();

	/**
	 * Ascending by bit rate; it backs getBitRates and the lower/higher bit-rate queries.
	 */
	TreeMap<Long, IDvrStreamStore> storesByBitRate = new TreeMap<Long, IDvrStreamStore>();

	/**
	 * Passed as the type index to every manifest lookup here and in the resolvers.
	 */
	private int alignmentType;
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	private String alignmentId;

	private boolean debugLogging=false;
	private boolean logAlignedEntries=false;

	private WMSProperties properties = new WMSProperties();

	/**
	 * bitRates and stores are parallel lists: the store at each position belongs to the bit rate
	 * at the same position. If stores is shorter, get throws; a repeated bit rate keeps only its
	 * last store in the map, yet the listener is still registered on every store.
	 */
	public DvrMbrPlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		// Starts at 9 and becomes 8 if any store lacks video.
		this.alignmentType=9;

		int i=0;
		for (Long bitRate : bitRates)
			storesByBitRate.put(bitRate, stores.get(i++));

		// The id is derived from the stores in ascending bit-rate order, after any repeated bit
		// rates have collapsed.
		this.alignmentId=DvrMbrAlignmentManager.determineId(storesByBitRate.values());

		for (IDvrStreamStore store : stores)
		{
			store.getDvrManager().addDvrRecordingListener(this);
		}
		
		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store : stores)
		{
			// The first store that reports an application instance supplies the DVR properties.
			if (appInstance == null)
				appInstance = store.getAppInstance();
			// audio-only renditions switch the alignment type
			if (!store.hasVideo())
				alignmentType=8;
		}

		// With no application instance, the properties stay empty and every field keeps its
		// default.
		if (appInstance != null)
		{
			WMSProperties dvrProperties = appInstance.getDvrProperties();
			properties.putAll(dvrProperties);
		}
		
		// Each read falls back to the field's current value when the property is absent.
		packetTimeGapSize=properties.getPropertyInt(Base64.insert("", -28 - -22), packetTimeGapSize);
		utcTimeGapSize=properties.getPropertyInt(Base64.insert("", 859 / 244), utcTimeGapSize);
		logAlignedEntries=properties.getPropertyBoolean(FileChunk.getChars(11 * 37, ""), debugLogging);
		debugLogging=properties.getPropertyBoolean(Base64.insert("", 11 * 5), debugLogging);
		
		// When this property is true, it forces UTC time; otherwise DvrMbrUtils chooses the time
		// scale from the stores.
		if (properties.getPropertyBoolean(FileChunk.getChars(62 - -53, ""), false))
			timeScale=IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale=DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void add(DvrPlaylistAlignmentEntry entry)
	{
		entriesByStreamName.put(entry.getStreamName(), entry);
		entriesByBitRate.put(entry.getBitRate(), entry);
	}

	public DvrPlaylistAlignmentEntry get(String streamName)
	{
		return entriesByStreamName.get(streamName);
	}

	public int size()
	{
		return entriesByStreamName.size();
	}

	/**
	 * Walks entries from the lowest bit rate up and stops at the stream's own entry. For example,
	 * with entries at 300k, 800k and 1500k and the stream at 1500k, this returns [300k, 800k]; if
	 * the stream has no entry, it returns every entry.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore stream)
	{
		List<DvrPlaylistAlignmentEntry> results = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry entry : entriesByBitRate.values())
		{
			if (entry.getStreamName().equals(stream.getStreamName()))
				break;
			results.add(entry);
		}
		return results;
	}

	/**
	 * Collects the entries that follow the stream's own entry, in ascending order; with the stream
	 * at 300k it returns [800k, 1500k], and with no entry for the stream it returns an empty list.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore stream)
	{
		boolean startGathering = false;
		List<DvrPlaylistAlignmentEntry> results = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry entry : entriesByBitRate.values())
		{
			if (entry.getStreamName().equals(stream.getStreamName()))
			{
				startGathering = true;
				continue;
			}

			if (startGathering)
				results.add(entry);
		}
		return results;
	}

	/**
	 * Always returns a result. If no entry exists for the stream's name, the result carries a null
	 * store, the playlist index as the store index and a zero delta. Otherwise, the stream's own
	 * store is used unless hasAlternative says the index is missing there or the manifest lookup
	 * fails; in either case, the nearest other rendition that holds the index is tried.
	 */
	public synchronized DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore stream, long playlistIndex)
	{
		boolean messageFound = true;
		long storeIndex = playlistIndex;
		long timeDelta = 0L;
		IDvrStreamStore store = null;
		
		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 948 / 225), stream.getStreamName(), playlistIndex));
			for (DvrPlaylistAlignmentEntry entry : entriesByBitRate.values())
			{
				logManifestRange(entry.getStore());
				WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(-49 - 55, "") + entry);
			}
		}
		
		// recalculate if this index is currently not in the alignment list
		this.realignIfMissing(playlistIndex);
		
		// The entry is keyed by stream name, so the stream's name must match the name the entry
		// was added under.
		DvrPlaylistAlignmentEntry requestedEntry = this.get(stream.getStreamName());		
		if (requestedEntry != null)
		{
			messageFound = requestedEntry.hasAlternative(playlistIndex);
			if (!messageFound)
			{
				storeIndex = requestedEntry.getStoreIndex(playlistIndex);
				timeDelta = requestedEntry.getStoreDelta(playlistIndex);
				store = stream;

				// double-check that the entry exists in the store's manifest
				if (storeIndex >= 0)
				{
					// A missing manifest entry means the alignment is stale, so it is rebuilt and
					// the request is handed to the substitute search below.
					if (store.getRecordedEntryByIndex(alignmentType, (int) storeIndex) == null)
					{
						if (debugLogging)
							WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 31 - 18), playlistIndex, stream.getStreamName(), storeIndex));
						messageFound = true;
						realign();
						
						// clear gathered information and fall back to another bit rate below
						timeDelta = 0L;
						storeIndex = -1L;
						store = null;
					}
				}
			}

			// True here either from hasAlternative or from the failed manifest check above.
			if (messageFound)
			{
				// Request is not available from this stream, find a substitute
				DvrPlaylistAlignmentEntry alignedEntry = findAlignmentEntry(stream, playlistIndex);
				if (alignedEntry != null)
				{
					store = alignedEntry.getStore();
					storeIndex = alignedEntry.getStoreIndex(playlistIndex);
					timeDelta = alignedEntry.getStoreDelta(playlistIndex);
					DvrManifestEntry entry = store.getRecordedEntryByIndex(alignmentType, (int) storeIndex);	
					if (debugLogging)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 87 + 77), playlistIndex, store, storeIndex, timeDelta, entry));
					
					// The substitute's manifest lacks the index too, so the result reports no
					// store (null, -1, 0).
					if (entry == null)
					{
						store = null;
						storeIndex = -1L;
						timeDelta = 0L;
					}
				}
				else if (debugLogging)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 1223 / 180), stream, playlistIndex));
				}
			}
		}
		
		
		DvrMbrAlignedEntry alignedResult = new DvrMbrAlignedEntry(stream, playlistIndex, store, storeIndex, timeDelta);
		if (logAlignedEntries || debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 15 - -50), stream.getStreamName(), playlistIndex, alignedResult));
		
		return alignedResult;
	}

	/**
	 * Reads channel 9 of the manifest and logs its first and last indexes; this assumes both
	 * entries exist.
	 */
	private final void logManifestRange(IDvrStreamStore store)
	{
		if (debugLogging)
		{
			DvrChannelManifest manifest = store.getManifest().getManifestChannel(9);
			DvrManifestEntry firstEntry = manifest.getFirstEntry();
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(691 / 159, ""), store.getStreamName(), firstEntry.getIndex(), lastEntry.getIndex(), firstEntry, lastEntry));
		}
	}
	
	/**
	 * This only applies with two or more entries. For example, if an entry's last playlist index
	 * is 120, a request for 125 that the entry does not hold triggers a rebuild.
	 */
	private final void realignIfMissing(long playlistIndex)
	{
		boolean realign = false;
		
		DvrPlaylistAlignmentEntry entries[] =  entriesByBitRate.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		if (entries.length > 1)
		{
			for (DvrPlaylistAlignmentEntry entry : entries)
			{
				if (playlistIndex > entry.getLastPlaylistIndex() && !entry.hasEntry(playlistIndex))
				{
					realign = true;
					break;
				}
			}
		}
		
		if (realign)
			realign();
	}
	
	private final void recalculateIfNeeded()
	{
		if (needsRecalculated())
			this.realign(); 
	}

	/**
	 * A fresh resolver, given this object, is built on every call.
	 */
	private final void realign()
	{
		DvrMbrAlignmentResolver alignmentResolver = new DvrMbrAlignmentResolver(this);
		alignmentResolver.updateAlignment();
	}

	
	/**
	 * Each entry's gap since its last alignment is compared with the lowest bit rate's gap. For
	 * example, reference 2000 against 2150 gives 150, which exceeds 100 and forces a rebuild,
	 * while 2080 does not.
	 */
	public boolean needsRecalculated()
	{
		boolean recalculate = false;
		
		// only recalculate if there are at least two alignments to compare
		DvrPlaylistAlignmentEntry entries[] =  entriesByBitRate.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		if (entries.length > 1)
		{
			long referenceGap  = entries[0].getDeltaSinceLastAlignment(this.alignmentType);
			for (int pos=1;pos<entries.length;pos++)
			{
				DvrPlaylistAlignmentEntry entry = entries[pos];
				long entryGap = entry.getDeltaSinceLastAlignment(this.alignmentType);
				if (Math.abs(entryGap - referenceGap) > 100)
				{
					recalculate  = true;
					break;
				}
			}
		}
		return recalculate ;
	}

	/**
	 * Nearest renditions are tried first. With a stream at 800k among 300k, 500k, 800k and 1500k,
	 * the search order is 500k, 300k, then 1500k.
	 */
	private final DvrPlaylistAlignmentEntry findAlignmentEntry(IDvrStreamStore stream, long playlistIndex)
	{
		DvrPlaylistAlignmentEntry result = null;
		List<DvrPlaylistAlignmentEntry> entries = this.getAlignmentsBefore(stream);

		if (!entries.isEmpty())
		{
			// start with the closest lower bit rate and see if any of those have
			// this index available
			Collections.reverse(entries);

			result = findEntryContaining(playlistIndex, entries);
		}

		if (result == null)
		{
			// then try the higher bit rates, closest first
			entries = this.getAlignmentsAfter(stream);

			if (!entries.isEmpty())
				result = findEntryContaining(playlistIndex, entries);
		}
		return result;
	}

	/**
	 * Returns the first entry, in list order, that holds the index, or null.
	 */
	private final DvrPlaylistAlignmentEntry findEntryContaining(long playlistIndex, List<DvrPlaylistAlignmentEntry> entries)
	{
		DvrPlaylistAlignmentEntry result = null;
		for (DvrPlaylistAlignmentEntry entry : entries)
		{
			if (entry.hasEntry(playlistIndex))
			{
				result = entry;
				break;
			}
		}
		return result;
	}

	public String getId()
	{
		return alignmentId;
	}
	
	public int getAlignmentType()
	{
		return alignmentType;
	}

	/**
	 * A live view of the map's keys in ascending order.
	 */
	public Set<Long> getBitRates()
	{
		return storesByBitRate.keySet();
	}
	
	/**
	 * headMap excludes the given rate, and the copy detaches the result from the map.
	 */
	public Set<Long> getLowerBitRates(Long bitRate)
	{
		Set<Long> lowerBitRates = storesByBitRate.headMap(bitRate).keySet();
		TreeSet<Long> result = new TreeSet<Long>();
		result.addAll(lowerBitRates);
		
		return result;
	}
	
	/**
	 * tailMap includes the given rate, so it is removed: for 800k among 300k, 800k and 1500k, the
	 * result is {1500k}.
	 */
	public Set<Long> getHigherBitRates(Long bitRate)
	{
		Set<Long> higherBitRates = storesByBitRate.tailMap(bitRate).keySet();
		TreeSet<Long> result = new TreeSet<Long>();
		result.addAll(higherBitRates);
		result.remove(bitRate);
		
		return result;
	}

	public IDvrStreamStore getStore(Long bitRate)
	{
		return storesByBitRate.get(bitRate);
	}

	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return entriesByBitRate.get(bitRate);
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return this.timeScale;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale=timeScale;
	}
	
	public int getMinimumGapSize()
	{
		int result=0;
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			result=utcTimeGapSize;
		else
			result=packetTimeGapSize;
		
		return result;
	}
	
	/**
	 * The pause, stop, resume, reset and start callbacks leave the alignment untouched; only
	 * timeReset can trigger a rebuild.
	 */
	@Override
	public void recordingPaused(IDvrStreamStore stream)
	{
	}

	@Override
	public void recordingStopped(IDvrStreamStore stream)
	{
	}

	@Override
	public void recordingResumed(IDvrStreamStore stream)
	{
	}

	@Override
	public void recordingReset(IDvrStreamStore stream)
	{
	}

	@Override
	public void recordingStarted(IDvrStreamStore stream)
	{
	}

	/**
	 * Synchronized like getAlignedEntryByIndex, so a rebuild triggered here never interleaves with
	 * a lookup.
	 */
	@Override
	public synchronized void timeReset(IDvrStreamStore stream, long numSec, long numFrames, TimeMapRecord record)
	{
		this.recalculateIfNeeded();
	}

}
