/*
 * Builds a multi-bit-rate DVR playlist alignment. For each bit rate it turns that store's manifest
 * and time map into a list of chunk spans, then marks gaps. Interior gaps are breaks between
 * consecutive spans. Exterior gaps are stretches between a store's own extent and the earliest
 * start and latest end across all stores. Gaps shared by every store are subtracted out, since no
 * store can fill them. The remaining gaps are filled with chunks borrowed from lower or higher
 * bit-rate stores while each bit rate's alignment entry is written. createAlignment starts from
 * each store's first chunk, and updateAlignment continues after the last aligned chunk. Both rely
 * on storeSpans slots following the iteration order of getBitRates().
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Class that deduces and identifies the gaps in the DVR stores being aligned.  It also creates the playlist map for the aligned stores.
 */
public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	/**
	 * Cached once from the alignment at construction. isGapLongEnough and the gap-filling loop
	 * guards read this field, while the other methods re-read getMinimumGapSize() into a local of
	 * the same name.
	 */
	private int minimumGapSize;
	private IDvrMbrPlaylistAlignment playlistAlignment;
	private boolean logSpans = false;
	private boolean logGaps = false;
	private boolean logOverlaps = false;
	private boolean logToSystem = false;
	
	/**
	 * Logger category used by log() and by the unconditional warning in findAlternateEntry.
	 */
	private static final Class<DvrMbrAlignmentResolver> resolverClass = DvrMbrAlignmentResolver.class;
	
	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		// Must be read before any resolving starts, because isGapLongEnough depends on it.
		this.minimumGapSize = playlistAlignment.getMinimumGapSize();
		

		// Each of the four flags is read as a boolean property, with the field's current value
		// (false) as the default when the property is absent.
		WMSProperties mbrProps = playlistAlignment.getProperties();
		logSpans = mbrProps.getPropertyBoolean(FileChunk.getChars(736 / 134, ""), logSpans);
		logGaps = mbrProps.getPropertyBoolean(FileChunk.getChars(63 - 38, ""), logGaps);
		logOverlaps = mbrProps.getPropertyBoolean(Base64.insert("", 180 / 34), logOverlaps);
		logToSystem = mbrProps.getPropertyBoolean(Base64.insert("", 17 * 47), logToSystem);
	}
	
	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	/**
	 * Sets the logging type
	 * @param logToSystem - if set stdout is used for logging, otherwise Wowza logging is used.
	 * @param logSpans - if set the spans for the store(s) are logged.
	 * @param logGaps - if set the gaps for the store(s) are logged.
	 * @param logOverlaps - if set the overlaps for the store(s) are logged.
	 */
	public void setLogging(boolean logToSystem, boolean logSpans, boolean logGaps, boolean logOverlaps)
	{
		// These replace the values loaded from properties in the constructor. Every flag is
		// checked at each use, so the change applies from the next call onward.
		this.logToSystem = logToSystem;
		this.logSpans = logSpans;
		this.logGaps = logGaps;
		this.logOverlaps = logOverlaps;
	}

	/**
	 * @see com.lanteza.wms.dvr.mbr.IDvrMbrAlignmentResolver#createAlignment()
	 */
	@Override
	public void createAlignment()
	{
		// The steps must run in this order. Exterior gaps need every store's extent, duplicate
		// removal needs every store's final gap set, and the playlist map consumes the gaps that
		// survive.
		DvrChunkSpans[] storeSpans = getStoreSpans();
		deduceInteriorGaps(storeSpans);
		deduceExteriorGaps(storeSpans);
		removeDuplicateGaps(storeSpans);
		createPlaylistMap(storeSpans);
	}
	
	/**
	 * @see com.lanteza.wms.dvr.mbr.IDvrMbrAlignmentResolver#updateAlignment()
	 */
	@Override
	public void updateAlignment()
	{
		// Same pipeline as createAlignment, but the spans only cover chunks recorded after the
		// last alignment, and existing alignment entries are extended rather than created.
		DvrChunkSpans[] storeSpans = getStoreSpansUpdate();
		deduceInteriorGaps(storeSpans);
		deduceExteriorGaps(storeSpans);
		removeDuplicateGaps(storeSpans);
		updatePlaylistMap(storeSpans);
	}

	/**
	 * Returns an array of spans determined from the stores being aligned.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		// The array has one slot per bit rate. A bit rate whose store is null is skipped without
		// advancing storeIndex, so the trailing slots stay null and later slots shift down.
		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitRates.size()];
		
		int storeIndex = 0;
		for(Long bitRate: bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;
			
			storeSpans[storeIndex] = buildSpans(store, playlistAlignment.getAlignmentType());
			if (logSpans)
				logSpans(Base64.insert("", 844 / 158) + store.getContextStr(), storeSpans[storeIndex]);
			
			storeIndex++;
		}
		
		if (logSpans)
		{
			// This second pass repeats the same null-store skip, so storeIndex lands on the same
			// slots as in the building loop above.
			storeIndex = 0;
			for(Long bitRate: bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;
				
				logSpans(Base64.insert("", -19 - -25) + store.getContextStr(), storeSpans[storeIndex]);
				storeIndex++;
			}
		}
		
		return storeSpans;
	}
	
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		// Sized and filled exactly like getStoreSpans, so the same trailing-null behaviour applies
		// when a store is missing.
		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitRates.size()];
		
		int storeIndex = 0;
		for(Long bitRate: bitRates)
		{
			DvrPlaylistAlignmentEntry alignmentEntry = playlistAlignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;
			// The spans start at the chunk after the one recorded in the alignment entry, so only
			// newly recorded chunks are covered.
			storeSpans[storeIndex] = buildSpansFromAlignment(alignmentEntry, store, playlistAlignment.getAlignmentType());
			if (logSpans)
				logSpans(FileChunk.getChars(125 + 77, "") + store.getContextStr(), storeSpans[storeIndex]);
			
			storeIndex++;
		}
		
		if (logSpans)
		{
			storeIndex = 0;
			for(Long bitRate: bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;
				
				logSpans(Base64.insert("", 33 * 53) + store.getContextStr(), storeSpans[storeIndex]);
				storeIndex++;
			}
		}
		
		return storeSpans;
	}
	
	private final void logSpans(String message, DvrChunkSpans spans)
	{
		// Logs every span with its store identifier and position, then the gaps currently attached
		// to the same spans object.
		int size = spans.size();
		for(int index = 0; index < size; index++)
		{
			DvrChunkSpan span = spans.get(index);
			log(String.format(Base64.insert("", 121 - 109), message, spans.identifier, index, span));
		}
		
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGaps(message + " " + spans.identifier, gaps);
	}

	private final void logGaps(String message, TreeSet<DvrSpanGap> gaps)
	{
		for(DvrSpanGap gap: gaps)
		{
			log(String.format(Base64.insert("", 56 - -15), message, gap));
		}
	}

	/**
	 * Produces one span per recorded time-map entry, from the entry starting before the first
	 * chunk through the last recorded entry. The store's monitor is held so the manifest and time
	 * map are read as one consistent snapshot.
	 */
	private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
	{
		synchronized(store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			
			IDvrManifest manifest = store.getManifest();
			
			DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
			// A store with no first or last entry for this alignment type yields an empty span
			// list. Later stages treat such a store as having no coverage.
			if (firstEntry == null || lastEntry == null)
				return spans;
			
			// find the first time map entry
			IDvrTimeMap timeMap = manifest.getTimeMap();
			DvrManifestTimeMapEntry startMapEntry = (DvrManifestTimeMapEntry)timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
			long timeMapStartIndex = startMapEntry.getIndex();
			
			// find the last time map entry
			DvrManifestTimeMapEntry stopMapEntry = (DvrManifestTimeMapEntry)timeMap.getLastRecordedEntry();
			long timeMapStopIndex = stopMapEntry.getIndex();
			
			// loop through the relevant time map entries and add spans for them. We look for chunks that either 'live' in the period between
			// each time map entry or don't.  If the span itself is skipped because the corresponding chunk is missing that results in a 'gap'.				
			List<DvrManifestTimeMapEntry> timeMapEntries = timeMap.getRecordedEntriesInRange(timeMapStartIndex, timeMapStopIndex);
				
			// process chunks and break the stream up into spans
			int timeMapSize = timeMapEntries.size();				
			// spanLengths[i] is span i's duration. spanIndicies[i] is span i's first chunk index,
			// and the extra final slot lets every span's end index be the next span's start minus
			// one.
			long[] spanLengths = new long[timeMapSize];					
			long[] spanIndicies = new long[timeMapSize + 1];					
			
			// this is the trimmed off first span start.
			long spanStart = firstEntry.getStartTimecode();
			spanIndicies[0] = firstEntry.getIndex();
			
			// Example: time-map chunks 10, 12 and 15 at times 0, 4000 and 9000; first entry index
			// 10 starts at 0; last entry index 17 stops at 12000. This loop sets
			// spanIndicies[1]=12 with length[0]=4000, then spanIndicies[2]=15 with length[1]=5000.
			for(int timeMapSpanIndex = 1; timeMapSpanIndex < timeMapSize; timeMapSpanIndex++)
			{
				DvrManifestTimeMapEntry timeMapEntry = timeMapEntries.get(timeMapSpanIndex);
				TimeMapRecord currentTimeMap = timeMapEntry.getTimeMapping();
				
				// this time map represents the beginning of a chunk with that same index.  The chunk may be missing in some DVR stores,
				// in which case no span boundary is recorded here.
				long spanStop = currentTimeMap.dvrTime;                             
				long startIndex = timeMapEntry.getChunkIndex();                            
				DvrManifestEntry spanEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)startIndex);
				
				// log each time mapping with its chunk entry (null if the chunk is missing)
				if (logGaps)
					log(String.format(Base64.insert("", 35 - -60), FileChunk.getChars(35 + 102, ""), currentTimeMap, spanEntry));
				
				// When the mapped chunk is absent, both slots keep their default zero and
				// spanStart stays put. The next present boundary's length is then measured from
				// the last present boundary instead.
				if (spanEntry != null)
				{ 
					spanIndicies[timeMapSpanIndex] = startIndex;									
					spanLengths[timeMapSpanIndex - 1] = spanStop - spanStart;
					
					spanStart = spanStop;
				}
			}
			
			// The last span always runs to the stop time of the last recorded chunk. In the
			// example it gets 12000-9000=3000, and spanIndicies[3]=18 makes its end index 17.
			spanLengths[timeMapSize -1] = lastEntry.getStopTimecode() - spanStart;
			spanIndicies[timeMapSize] = lastEntry.getIndex() + 1;
			
			// now that we have the info for each span build the list of them.
			for(int index = 0; index < timeMapEntries.size(); index++)
			{
				DvrManifestTimeMapEntry timeMapEntry = timeMapEntries.get(index);
				DvrChunkSpan span = DvrChunkSpan.create(timeMapEntry.getTimeMapping());
				span.duration = spanLengths[index];
				span.startIndex = spanIndicies[index];
				span.endIndex = spanIndicies[index + 1] - 1;
				
				// The first time-map entry can start before the first chunk, so its DVR, UTC and
				// packet times are raised to the first chunk's start values, never lowered.
				if (index == 0)
				{
					span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
				}
				
				spans.addSpan(span);
			}
			
			return spans;
		}
	}
	
	/**
	 * Same construction as buildSpans, except the first chunk is the one after the alignment
	 * entry's last aligned store index.
	 */
	private final DvrChunkSpans buildSpansFromAlignment(DvrPlaylistAlignmentEntry alignmentEntry, IDvrStreamStore store, int alignmentType)
	{
		synchronized(store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());
			IDvrManifest manifest = store.getManifest();
			
			// first chunk not included in previous playlist
			int firsIndexToGet = alignmentEntry.getLastAlignmentStoreIndex() + 1; 
			DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(alignmentType, firsIndexToGet);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);
			// Returns empty spans when the next chunk has not been recorded yet, so the update
			// adds nothing for this store.
			if (firstEntry == null || lastEntry == null)
				return spans;

			// find the first time map entry
			IDvrTimeMap timeMap = manifest.getTimeMap();
			DvrManifestTimeMapEntry startMapEntry = (DvrManifestTimeMapEntry)timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
			long timeMapStartIndex = startMapEntry.getIndex();
			
			// find the last time map entry
			DvrManifestTimeMapEntry stopMapEntry = (DvrManifestTimeMapEntry)timeMap.getLastRecordedEntry();
			long timeMapStopIndex = stopMapEntry.getIndex();
			
			// loop through the relevant time map entries and add spans for them. We look for chunks that either 'live' in the period between
			// each time map entry or don't.  If the span itself is skipped because the corresponding chunk is missing that results in a 'gap'.				
			List<DvrManifestTimeMapEntry> timeMapEntries = timeMap.getRecordedEntriesInRange(timeMapStartIndex, timeMapStopIndex);
				
			// process chunks and break the stream up into spans
			int timeMapSize = timeMapEntries.size();				
			long[] spanLengths = new long[timeMapSize];					
			long[] spanIndicies = new long[timeMapSize + 1];					

			// this is the trimmed off first span start.
			long spanStart = firstEntry.getStartTimecode();
			spanIndicies[0] = firstEntry.getIndex();
			
			for(int timeMapSpanIndex = 1; timeMapSpanIndex < timeMapSize; timeMapSpanIndex++)
			{
				DvrManifestTimeMapEntry timeMapEntry = timeMapEntries.get(timeMapSpanIndex);
				TimeMapRecord currentTimeMap = timeMapEntry.getTimeMapping();
				// this time map represents the beginning of a chunk with that same index.  The chunk may be missing in some DVR stores,
				// in which case no span boundary is recorded here.
				long spanStop = currentTimeMap.dvrTime;
				long startIndex = timeMapEntry.getChunkIndex();                            
				DvrManifestEntry spanEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)startIndex);
				
				// log each time mapping with its chunk entry (null if the chunk is missing)
				if (logGaps)
					log(String.format(FileChunk.getChars(437 / 109, ""), Base64.insert("", 849 / 165), currentTimeMap, spanEntry));
				
				if (spanEntry != null)
				{               spanIndicies[timeMapSpanIndex] = startIndex;
				                spanLengths[timeMapSpanIndex - 1] = spanStop - spanStart;
				                
				                spanStart = spanStop;
				}
			}
			 
			spanLengths[timeMapSize -1] = lastEntry.getStopTimecode() - spanStart;
			spanIndicies[timeMapSize] = lastEntry.getIndex() + 1;                             
			 
			// now that we have the info for each span build the list of them.
			for(int index = 0; index < timeMapEntries.size(); index++)                                                                              
			{               
			    DvrManifestTimeMapEntry timeMapEntry = timeMapEntries.get(index);
			    DvrChunkSpan span = DvrChunkSpan.create(timeMapEntry.getTimeMapping());
			    span.duration = spanLengths[index];
			    span.startIndex = spanIndicies[index];
			    span.endIndex = spanIndicies[index + 1] - 1;
			    
			    if (index == 0)
			    {
			    	span.dvrTime = Math.max(span.dvrTime, firstEntry.getStartTimecode());
					span.utcTimecode = Math.max(span.utcTimecode, firstEntry.getUtcStartTime());
					span.packetTimecode = Math.max(span.packetTimecode, firstEntry.getPacketStartTime());
			    }
			    
			    spans.addSpan(span);
			}
			
			return spans;
		}
	}	
	
	/**
	 * Returns the first chunk found at the given time in another bit-rate store, wrapped with that
	 * store. Lower bit rates are tried before higher ones, and null means no other store covers
	 * the time.
	 */
	final DvrMbrAlternateEntry findAlternateEntry(int alignmentType, long dvrTime, DvrTimeScale timeScale, Long targetBitRate)
	{
		if (logGaps)
			log(Base64.insert("", 33 - -56) + dvrTime + Base64.insert("", -55 - 51) + timeScale + FileChunk.getChars(5 + 59, "") + targetBitRate);

		// first try lower bit rate stores, starting with the highest of them
		Set<Long> otherBitRates = playlistAlignment.getLowerBitRates(targetBitRate);
		if (!CollectionUtils.isEmpty(otherBitRates))
		{
			// toArray keeps the set's iteration order, so walking the index downward visits the
			// last element of the lower-rate set first.
			Long bitRates[] = otherBitRates.toArray(new Long[0]);
			for(int index = bitRates.length - 1; index >= 0; index--)
			{
				IDvrStreamStore alternateStore = playlistAlignment.getStore(bitRates[index]);
				DvrManifestEntry alternateEntry = findManifestEntry(alignmentType, dvrTime, timeScale, alternateStore);
				if (alternateEntry != null)
				{
					if (logGaps)
						log(String.format(Base64.insert("", 15 * 33), FileChunk.getChars(749 / 140, ""), targetBitRate, alternateStore.getStreamName(), alternateEntry));
					return new DvrMbrAlternateEntry(alternateEntry, alternateStore);
				}
			}

		}

		// then try higher bit rate stores
		otherBitRates = playlistAlignment.getHigherBitRates(targetBitRate);
		if (!CollectionUtils.isEmpty(otherBitRates))
		{
			// Higher bit rates are tried in the set's own iteration order, and the first hit wins.
			for(Long bitRate: otherBitRates)
			{
				IDvrStreamStore alternateStore = playlistAlignment.getStore(bitRate);
				DvrManifestEntry alternateEntry = findManifestEntry(alignmentType, dvrTime, timeScale, alternateStore);
				if (alternateEntry != null)
				{
					if (logGaps)
						log(String.format(FileChunk.getChars(53 * 13, ""), Base64.insert("", 471 / 132), targetBitRate, alternateStore.getStreamName(), alternateEntry));

					return new DvrMbrAlternateEntry(alternateEntry, alternateStore);
				}
			}
		}
		
		// When logGaps is on, this warning goes to the logger even if logToSystem is set.
		if (logGaps)
			WMSLoggerFactory.getLogger(resolverClass).warn(String.format(Base64.insert("", 60 - 49), Base64.insert("", 7 * 15)));
		
		return null;
	}
	
	/**
	 * Looks up the alternate store's chunk at a time given in the requested scale. The time is
	 * converted to that store's DVR time, then snapped to its closest chunk start time before the
	 * entry lookup.
	 */
	private final DvrManifestEntry findManifestEntry(int alignmentType, long dvrTime, DvrTimeScale timeScale, IDvrStreamStore alternateStore)
	{
		IDvrManifest alternateManifest = alternateStore.getManifest();
		IDvrTimeMap alternateTimeMap = alternateManifest.getTimeMap();
		
		// The containsTime check comes first so that toDvr is only asked about times this store's
		// time map covers. An uncovered time yields null.
		if (alternateTimeMap.containsTime(dvrTime, timeScale))
		{
			long alternateDvrTime = alternateTimeMap.toDvr(dvrTime, timeScale);
			long alternateDvrTimeKey = alternateManifest.getClosestStartTime(alignmentType, alternateDvrTime);
			return alternateManifest.getRecordedEntryByTimeKey(alignmentType, alternateDvrTimeKey);
		}

		return null;
	}
	
	/**
	 * Finds breaks inside each store by comparing each span's start with the previous span's end.
	 * Only forward jumps larger than minimumGapSize become gaps; backward jumps (overlaps) are
	 * only logged.
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] storeSpans)
	{
		DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		
		long prevDvrTime = 0;
		long prevUtcTime = 0;
		long prevPacketTime = 0;
		long prevDuration = 0;
		
		int storeIndex = 0;
		for(DvrChunkSpans spans: storeSpans)
		{
			if (spans == null)
				continue;
			
			int size = spans.size();
			if (size == 0)
				continue;
			
			// initialize previous entry
			DvrChunkSpan span = spans.get(0);
			// The previous-span values are reset from each store's first span, so comparisons
			// never cross from one store into the next. prevDvrTime actually holds the packet
			// time.
			prevPacketTime = span.packetTimecode;
			prevUtcTime = span.utcTimecode;
			prevDvrTime = prevPacketTime;
			prevDuration = span.duration;
			
			// add subsequent constant per-store gaps
			for(int index = 1; index < size; index++) 
			{
				span = spans.get(index);
				
				if (logGaps)
					log(String.format(FileChunk.getChars(82 + 95, ""), Base64.insert("", -22 - 27), storeIndex, index, span, timeScale));
				
				long currUtcTime = span.utcTimecode;
				long currDvrTime = span.packetTimecode;
				
				// PACKET_TIME compares packet timecodes; every other scale compares UTC timecodes.
				// Example: previous packet start 1000 with duration 4000 ends at 5000, and with a
				// minimum of 500, a next start of 5600 gives gap [5000,5600] while 5300 gives
				// nothing.
				if (timeScale == DvrTimeScale.PACKET_TIME)
				{
					long prevDvrEndTime = prevDvrTime + prevDuration; 
					
					if (Math.abs(prevDvrEndTime - currDvrTime) > minimumGapSize)
					{	
						if (currDvrTime > prevDvrEndTime)
						{
							DvrSpanGap gap = new DvrSpanGap(timeScale, prevDvrEndTime, currDvrTime);
							spans.addGap(gap);
							if (logGaps)
								log(String.format(Base64.insert("", 47 * 23), FileChunk.getChars(61 * 13, ""), gap));
						}
						else
						{
							if (logGaps)
								log(String.format(Base64.insert("", 53 - 30), Base64.insert("", 5 * 33), prevDvrEndTime, currDvrTime));								
						}
					}
				}
				else
				{
					long prevUtcEndTime = prevUtcTime + prevDuration;
					
					if (Math.abs(prevUtcEndTime - currUtcTime) > minimumGapSize)
					{	
						if (currUtcTime > prevUtcEndTime)
						{
							DvrSpanGap gap = new DvrSpanGap(timeScale, prevUtcEndTime, currUtcTime);
							spans.addGap(gap);
							if (logGaps)
								log(String.format(Base64.insert("", -63 - -44), Base64.insert("", -41 - -19), gap));
						}
						else
						{
							if (logGaps)
								log(String.format(Base64.insert("", 5 - 2), Base64.insert("", 748 / 140), prevUtcEndTime, currUtcTime));								
						}
					}
				}
				
				prevDvrTime = currDvrTime;
				prevUtcTime = currUtcTime;
				prevDuration = span.duration;
			}
			
			// storeIndex is only used in log output and is not advanced for skipped null or empty
			// stores.
			storeIndex++;
		}
	}

	/**
	 * Adds leading and trailing gaps so every store is measured against the same overall window.
	 * The window runs from the earliest first-span start to the latest last-span end among
	 * non-empty stores.
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] storeSpans)
	{
		DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();

		// use first and last times to force first and last gaps per store
		long classDvrStartTime = -1;
		long classDvrEndTime = -1;
		
		for(DvrChunkSpans spans: storeSpans)
		{
			long dvrStartTime = 0; 
			long dvrEndTime = 0; 
			
			if (spans == null || spans.size() == 0)
				continue;
			
			TimeMapRecord firstSpan = spans.getFirstSpan();
			DvrChunkSpan lastSpan = spans.getLastSpan();

			// This first pass picks packet, UTC or plain DVR time by scale. The gap pass below
			// distinguishes only PACKET_TIME from all other scales, which it treats as UTC.
			if (timeScale == DvrTimeScale.PACKET_TIME)
			{
				dvrStartTime = firstSpan.packetTimecode;
				dvrEndTime = lastSpan.packetTimecode + lastSpan.duration; 
			}
			else if (timeScale == DvrTimeScale.UTC_TIME)
			{
				dvrStartTime = firstSpan.utcTimecode;
				dvrEndTime = lastSpan.utcTimecode + lastSpan.duration; 
			}
			else
			{
				dvrStartTime = firstSpan.dvrTime;
				dvrEndTime = lastSpan.dvrTime + lastSpan.duration; 
			}
			
			if (classDvrStartTime == -1)
				classDvrStartTime = dvrStartTime;
			else
				classDvrStartTime = Math.min(classDvrStartTime, dvrStartTime); 
			
			if (classDvrEndTime == -1)
				classDvrEndTime = dvrEndTime;
			else
				classDvrEndTime = Math.max(classDvrEndTime, dvrEndTime); 
		}
		
		// add constant per store first and last gaps
		for(DvrChunkSpans spans: storeSpans)
		{
			DvrSpanGap leftGap = null;
			DvrSpanGap rightGap = null;
			long leftDvrStartTimecode = 0;
			long leftDvrEndTimecode = 0;
			long rightDvrStartTimecode = 0;
			long rightDvrEndTimecode = 0;
			
			if (spans == null)
				continue;
			
			// A store with no spans gets the whole window as one gap, if the window is wider than
			// minimumGapSize.
			if (spans.size() == 0)
			{
				if (Math.abs(classDvrStartTime - classDvrEndTime) > minimumGapSize)
					spans.addGap(new DvrSpanGap(timeScale, classDvrStartTime, classDvrEndTime));
			}
			else
			{
				// add first
				// gap between start and first
				TimeMapRecord firstSpan = spans.get(0);
				
				long firstDvrTime = firstSpan.packetTimecode;
				long firstUtcTime = firstSpan.utcTimecode;
				
				if (timeScale == DvrTimeScale.PACKET_TIME)
				{
					// Example: stores starting at 1000 and 3000 and ending at 20000 and 18000,
					// with a minimum of 500. The second store gets a left gap [1000,3000] and a
					// right gap [18000,20000], and the first store gets neither.
					if (Math.abs(classDvrStartTime - firstDvrTime) > minimumGapSize)
					{
						leftDvrStartTimecode = classDvrStartTime;
						leftDvrEndTimecode = firstDvrTime;
						
						leftGap = new DvrSpanGap(timeScale, leftDvrStartTimecode, leftDvrEndTimecode);
						spans.addGap(leftGap);
					}
				}
				else
				{
					if (Math.abs(classDvrStartTime - firstUtcTime) > minimumGapSize)
					{
						leftDvrStartTimecode = classDvrStartTime;
						leftDvrEndTimecode = firstUtcTime;
						
						leftGap = new DvrSpanGap(timeScale, leftDvrStartTimecode, leftDvrEndTimecode);
						spans.addGap(leftGap);
					}
				}
				
				// add last 
				DvrChunkSpan lastSpan = spans.getLastSpan();
				
				if (timeScale == DvrTimeScale.PACKET_TIME)
				{
					long lastDvrTime = lastSpan.packetTimecode + lastSpan.duration;
					if (Math.abs(lastDvrTime - classDvrEndTime) > minimumGapSize)
					{
						rightDvrStartTimecode = lastDvrTime;
						rightDvrEndTimecode = classDvrEndTime;
					
						rightGap = new DvrSpanGap(timeScale, rightDvrStartTimecode, rightDvrEndTimecode);
						spans.addGap(rightGap);
					}
				}
				else
				{
					long lastUtcTime = lastSpan.utcTimecode + lastSpan.duration;
					if (Math.abs(lastUtcTime - classDvrEndTime) > minimumGapSize)
					{
						rightDvrStartTimecode = lastUtcTime;
						rightDvrEndTimecode = classDvrEndTime;
					
						rightGap = new DvrSpanGap(timeScale, rightDvrStartTimecode, rightDvrEndTimecode);
						spans.addGap(rightGap);
					}
				}
			}
		}
	}
	
	/**
	 * Time covered by a gap in every store cannot be filled from any alternate store. This
	 * intersection is computed and cut out of each store's gaps, keeping only remainders longer
	 * than minimumGapSize.
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] storeSpans)
	{
		if (storeSpans == null || storeSpans.length == 0)
			return;
		
		if (logGaps)
		{
			String message = String.format(Base64.insert("", 108 + 5), FileChunk.getChars(49 * 21, ""));
			for (DvrChunkSpans spans : storeSpans)
				logSpans(message, spans);
		}

		TreeSet<DvrSpanGap> commonGaps = new TreeSet<DvrSpanGap>();
		
		// With a single store there is no alternate to borrow from, so all of its gaps are
		// dropped.
		if (storeSpans.length == 1)
		{
			if (storeSpans[0] != null)
				storeSpans[0].getGaps().clear();
		}
		else
		{
			// find common gaps
			TreeSet<DvrSpanGap> set1 = storeSpans[0].getGaps();
			
			TreeSet<DvrSpanGap> intersection = set1;
			// The common set is folded store by store. Each step intersects a copy of the running
			// result with the next store's gaps, so what remains is covered by a gap in every
			// store.
			for(int index = 1; index < storeSpans.length; index++)
			{
				TreeSet<DvrSpanGap> unionSet = new TreeSet<DvrSpanGap>();
				unionSet.addAll(intersection);
				intersection = intersectGapSets(unionSet, storeSpans[index].getGaps());
			}
			commonGaps = intersection;
			
			if (logSpans)
				logGaps(Base64.insert("", 3 * 57) , commonGaps);
			
			
			// eliminate common gaps from gaps
			for(DvrSpanGap gap: commonGaps)
			{
				for(DvrChunkSpans spans: storeSpans)
				{
					if (logGaps)
						log(String.format(Base64.insert("", -63 - -35), spans.identifier));

					TreeSet<DvrSpanGap> spanGaps = spans.getGaps();
					TreeSet<DvrSpanGap> removeGaps = new TreeSet<DvrSpanGap>();
					// Iterating over a copy allows spanGaps to be modified inside the loop without
					// breaking the iteration.
					removeGaps.addAll(spanGaps);
					
					for(DvrSpanGap spanGap: removeGaps)
					{
						if (logGaps)
							log(String.format(FileChunk.getChars(595 / 118, ""), gap, spanGap));
							
						if (overlaps(gap, spanGap) == false)
						{
							if (logGaps)
								log(String.format(Base64.insert("", -53 - 28), Base64.insert("", -17 + 113)));

							continue;
						}
	
						if (logGaps)
							log(String.format(FileChunk.getChars(39 * 41, ""), Base64.insert("", 406 / 78)));
						
						// Each overlapping gap is replaced by what subtractGap leaves of it, which
						// may be zero, one or two smaller gaps.
						spanGaps.remove(spanGap);
						
						// calculate a list of remainder gaps
						List<DvrSpanGap> subtractGaps = subtractGap(spanGap, gap);
						if (!CollectionUtils.isEmpty(subtractGaps))
						{
							if (logGaps)
								log(String.format(FileChunk.getChars(163 / 53, ""), subtractGaps)); 

							spanGaps.addAll(subtractGaps);
						}
					}
					
				}
			}
		}
		
		if (logSpans)
		{
			String message = String.format(FileChunk.getChars(-20 - -5, ""), Base64.insert("", 796 / 252));
			for (DvrChunkSpans spans : storeSpans)
				logSpans(message, spans);
		}

	}
	
	/**
	 * Intersects every gap in set1 with every overlapping gap in set2. Pieces go into a TreeSet,
	 * so pieces that compare equal under DvrSpanGap's ordering are kept once.
	 */
	private final TreeSet<DvrSpanGap> intersectGapSets(TreeSet<DvrSpanGap> set1, TreeSet<DvrSpanGap> set2)
	{
		TreeSet<DvrSpanGap> result = new TreeSet<DvrSpanGap>();
		
		for(DvrSpanGap gap1: set1)
		{
			ArrayList<DvrSpanGap> overlappingGaps = findOverlappingGaps(gap1, set2);
			for(DvrSpanGap gap2: overlappingGaps)
			{
				DvrSpanGap intersection = intersectGap(gap2, gap1);
				if (intersection == null)
					continue;
				result.add(intersection);
			}
		}
		
		if (logGaps)
		{
			log(String.format(FileChunk.getChars(9 * 11, ""), set1));
			log(String.format(Base64.insert("", 63 * 33), set2));
			log(String.format(FileChunk.getChars(47 * 47, ""), result));
		}
		
		return result;
	}

	/**
	 * The overlap is taken from the later start to the earlier end, with the first gap's time
	 * scale. For example, [0,2000] and [1000,3000] give [1000,2000]; gaps that do not overlap give
	 * null.
	 */
	private final DvrSpanGap intersectGap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		if (logOverlaps) 
			log(String.format(Base64.insert("", 15 * 15), gap1, gap2));
		
		if (gap1 == null || gap2 == null)
			return null;
		
		DvrSpanGap gap = null;
		
		if (overlaps(gap1, gap2))
			gap = new DvrSpanGap(gap1.timeScale, Math.max(gap1.startTime, gap2.startTime), Math.min(gap1.endTime, gap2.endTime));
		
		if (logOverlaps) 
			log(String.format(FileChunk.getChars(12 + 38, ""), gap1, gap2, gap));
		
		return gap;
	}

	/**
	 * Returns the parts of gap1 not covered by gap2, dropping any part that isGapLongEnough
	 * rejects. A null gap2 yields an empty list rather than gap1 itself.
	 */
	private final List<DvrSpanGap> subtractGap(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		if (logGaps) 
			log(String.format(FileChunk.getChars(234 / 66, ""), gap1, gap2));
		
		List<DvrSpanGap> gaps = new ArrayList<DvrSpanGap>();
		
		if (gap2 == null)
			return gaps;
		
		if (!overlaps(gap1, gap2))
		{
			if (logGaps) 
				log(String.format(FileChunk.getChars(-58 - 30, ""), gap1));
			
			gaps.add(gap1);
			return gaps;
		}
		
		// gap equals gap
		else if (gap2.startTime == gap1.startTime && gap2.endTime == gap1.endTime)
		{
			if (logGaps) 
				log(String.format(Base64.insert("", 981 / 141), FileChunk.getChars(99 - 67, "")));
			
			return gaps;
		}
		
		// gap overlaps start
		else if (gap2.startTime <= gap1.startTime && gap2.endTime >= gap1.startTime)
		{
			DvrSpanGap gap = new DvrSpanGap(gap1.timeScale, gap2.endTime, gap1.endTime);
			if (logGaps) 
				log(String.format(FileChunk.getChars(15 * 37, ""), gap));
			
			if (!isGapLongEnough(gap1.timeScale, gap))
			{
				if (logGaps) 
					log(String.format(Base64.insert("", 49 - -7), gap));
			}
			else
				gaps.add(gap);
		}
		
		// gap overlaps end
		else if (gap2.startTime <= gap1.endTime && gap2.endTime >= gap1.endTime)
		{
			DvrSpanGap gap = new DvrSpanGap(gap1.timeScale, gap1.startTime, gap2.startTime);
			if (logGaps) 
				log(String.format(FileChunk.getChars(472 / 96, ""), gap));
				
			if (!isGapLongEnough(gap1.timeScale, gap))
			{
				if (logGaps) 
					log(String.format(FileChunk.getChars(588 / 119, ""), gap));
			}
			else
				gaps.add(gap);
			
		}
		
		// gap contains gap
		else if (gap2.startTime <= gap1.startTime && gap2.endTime >= gap1.endTime)
		{
			if (logGaps) 
				log(String.format(FileChunk.getChars(-19 + 55, ""), FileChunk.getChars(-14 - -54, "")));
		}
			
		// gap is contained within test gap
		else if (gap2.startTime >= gap1.startTime && gap2.endTime <= gap1.endTime)
		{
			DvrSpanGap gap3 = new DvrSpanGap(gap1.timeScale, gap1.startTime, gap2.startTime);
			DvrSpanGap gap4 = new DvrSpanGap(gap1.timeScale, gap2.endTime, gap1.endTime);
				
			if (logGaps) 
				log(String.format(Base64.insert("", -34 - -56), gap3, gap4));
			
			if (!isGapLongEnough(gap1.timeScale, gap3))
			{
				if (logGaps) 
					log(String.format(Base64.insert("", 5 + 38), gap3));
			}
			else
				gaps.add(gap3);
			
			if (!isGapLongEnough(gap1.timeScale, gap4))
			{
				if (logGaps) 
					log(String.format(Base64.insert("", 85 - 75), gap4));
			}
			else
				gaps.add(gap4); 
		}
			
		return gaps;
	}
	
	/**
	 * The length must be strictly greater than the cached minimumGapSize. Gaps in scales other
	 * than PACKET_TIME and UTC_TIME always fail, so their remainders are discarded.
	 */
	private final boolean isGapLongEnough(DvrTimeScale timeScale, DvrSpanGap gap)
	{
		if (timeScale == DvrTimeScale.PACKET_TIME)
		{
			if (gap.endTime - gap.startTime > minimumGapSize)
				return true;
		}
		else if (timeScale == DvrTimeScale.UTC_TIME)
		{
			if (gap.endTime - gap.startTime > minimumGapSize)
				return true;
		}
		
		return false;
	}

	/**
	 * A linear scan that keeps every gap sharing a positive-length stretch with targetGap.
	 */
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap targetGap, TreeSet<DvrSpanGap> gaps)
	{
		ArrayList<DvrSpanGap> result = new ArrayList<DvrSpanGap>();
		
		for(DvrSpanGap gap: gaps)
		{
			if (overlaps(targetGap, gap))
				result.add(gap);
		}

		if (logOverlaps)
			log(String.format(Base64.insert("", 79 + 114), targetGap, gaps, result));
		
		return result;
	}

	/**
	 * Gaps are treated as half-open ranges, so touching ranges do not overlap. For example,
	 * [0,1000] and [1000,2000] give false.
	 */
	private final boolean overlaps(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		boolean result = true;
		
		// beginning of gap follows end of test. 
		if (gap1.endTime <= gap2.startTime)
			result = false;
		
		// beginning of test follows end of gap
		else if (gap2.endTime <= gap1.startTime)
			result = false;
		
		if (logOverlaps)
			log(String.format(FileChunk.getChars(25 * 7, ""), gap1, ((result) ? Base64.insert("", 17 + 81) : FileChunk.getChars(47 + 74, "")), gap2));
		
		return result;
	}

	/**
	 * Writes a new alignment entry for each bit rate. Own spans and borrowed alternate chunks are
	 * laid out back to back on a playlist index and a DVR timeline, both starting at zero.
	 */
	public void createPlaylistMap(DvrChunkSpans[] storeSpans)
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitRates))
			return;

		DvrTimeScale timeScale = playlistAlignment.getTimeScale(); 
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();
		
		if (logSpans)
			log(String.format(FileChunk.getChars(585 / 170, ""), Base64.insert("", 63 * 45), timeScale, alignmentType));

		int storeIndex = 0;
		for(Long bitRate: bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			IDvrManifest manifest = store.getManifest();

			// Pairs the bit rate with storeSpans[storeIndex]. This relies on the spans array
			// having been filled in the same bit-rate iteration order.
			DvrChunkSpans spans = storeSpans[storeIndex];
			if (logSpans)
				log(String.format(Base64.insert("", 39 * 41), Base64.insert("", 86 + 74), bitRate, store.getStreamName()));

			DvrPlaylistAlignmentEntry alignmentEntry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitRate);
			
			int playlistIndex = 0;
			long dvrTimecode = 0;
			
			List<Object> gapsAndSpans = spans.getSpansAndGaps(timeScale);
			for(Object obj: gapsAndSpans)
			{
				if (logSpans)
					log(String.format(FileChunk.getChars(24 - -59, ""), Base64.insert("", 35 * 49), playlistIndex, dvrTimecode));
				
				if (obj instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan)obj;
					DvrManifestEntry sourceEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);
					// A span whose first chunk is gone from the manifest is logged and skipped.
					// The playlist index and timeline are not advanced for it.
					if (sourceEntry == null)
					{
						log(String.format(Base64.insert("", 38 + 103), Base64.insert("", 86 + 79), span));
						continue;
					}

					if (logSpans)
						log(String.format(FileChunk.getChars(3 * 11, ""), FileChunk.getChars(270 / 78, ""), dvrTimecode, sourceEntry, playlistIndex, span.startIndex, dvrTimecode - sourceEntry.getStartTimecode()));
					
					// The last argument is the offset from the chunk's own start time to its
					// position on the playlist timeline.
					alignmentEntry.addSpan(playlistIndex, span.startIndex, dvrTimecode, dvrTimecode - sourceEntry.getStartTimecode());
					
					dvrTimecode += span.duration;
					// Advances by the span's chunk count. For example, a span over chunks 10 to 14
					// with duration 10000 adds 5 to playlistIndex and 10000 to dvrTimecode.
					playlistIndex += span.endIndex - span.startIndex + 1;
				}
				else if (obj instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)obj;
					if (logSpans)
						log(String.format(FileChunk.getChars(17 * 35, ""), Base64.insert("", 37 - -36), gap));
					
					// fill the gap with entries from alternate stores, one chunk at a time
					long clk = gap.startTime;
					do
					{
						// Stops when less than the minimum gap size remains, including on the
						// first pass for a gap no longer than the minimum.
						if (clk + this.minimumGapSize > gap.endTime)
						{
							if (logSpans)
								log(String.format(Base64.insert("", 55 * 51), FileChunk.getChars(133 / 44, ""), clk, gap.endTime));
							break;
						}
						
						DvrMbrAlternateEntry alternateSourceEntry = findAlternateEntry(alignmentType, clk, gap.timeScale, bitRate);
						if (logSpans)
							log(String.format(FileChunk.getChars(986 / 225, ""), FileChunk.getChars(868 / 244, ""), clk, alternateSourceEntry));
						
						if (alternateSourceEntry == null)
						{
							break;
						}
						
						DvrManifestEntry galternateEntry = alternateSourceEntry.entry;
						long dur = galternateEntry.getDuration();
						
						if (logSpans)
							log(String.format(Base64.insert("", 104 - 52), FileChunk.getChars(147 / 41, ""), dvrTimecode, playlistIndex, -galternateEntry.getIndex(), dur));
						// The alternate chunk's index is passed negated. Its offset is measured
						// against the alternate chunk's own start time.
						alignmentEntry.addGaps(playlistIndex, alternateSourceEntry, -galternateEntry.getIndex(), dvrTimecode, dvrTimecode - galternateEntry.getStartTimecode());
						
						// Each borrowed chunk advances the gap clock by its full duration, so the
						// fill can run past the gap end. For example, a gap [0,10000] with a
						// minimum of 500 and 4000-long chunks takes chunks at 0, 4000 and 8000.
						clk += dur;
						dvrTimecode += dur;
						playlistIndex++;
					}
					while(clk + minimumGapSize <= gap.endTime);
				}
			}
			
			if (logSpans)
				log(String.format(FileChunk.getChars(503 / 75, ""), Base64.insert("", 268 / 44), alignmentEntry));
				
			// Records the playlist index and DVR time reached for this bit rate before the entry
			// is handed to the alignment.
			alignmentEntry.markLastAlignment(playlistIndex, dvrTimecode);
			playlistAlignment.add(alignmentEntry);
			storeIndex++;
		}		
	}

	/**
	 * Same walk as createPlaylistMap, but it reuses each bit rate's stored alignment entry.
	 * Numbering and the timeline resume from that entry's next playlist index and next DVR time
	 * instead of zero.
	 */
	public void updatePlaylistMap(DvrChunkSpans[] storeSpans)
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(storeSpans) || CollectionUtils.isEmpty(bitRates))
			return;

		DvrTimeScale timeScale = playlistAlignment.getTimeScale(); 
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();
		
		if (logSpans)
			log(String.format(Base64.insert("", 9 - 27), Base64.insert("", 344 / 72), timeScale, alignmentType));

		int storeIndex = 0;
		for(Long bitRate: bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			IDvrManifest manifest = store.getManifest();

			DvrChunkSpans spans = storeSpans[storeIndex];
			if (logSpans)
				log(String.format(FileChunk.getChars(1492 / 226, ""), Base64.insert("", 55 + 122), bitRate, store.getStreamName()));

			DvrPlaylistAlignmentEntry alignmentEntry = playlistAlignment.getAlignmentByBitrate(bitRate);
			
			int playlistIndex = alignmentEntry.getNextPlaylistIndex();
			long dvrTimecode = alignmentEntry.getNextPlaylistDvrTime();
			
			List<Object> gapsAndSpans = spans.getSpansAndGaps(timeScale);
			for(Object obj: gapsAndSpans)
			{
				if (logSpans)
					log(String.format(FileChunk.getChars(101 + 116, ""), Base64.insert("", 398 / 62), playlistIndex, dvrTimecode));
				
				if (obj instanceof DvrChunkSpan)
				{
					DvrChunkSpan span = (DvrChunkSpan)obj;
					if (logSpans)
						log(String.format(FileChunk.getChars(15 + 82, ""), Base64.insert("", 141 / 39), span));
					DvrManifestEntry sourceEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);
					if (sourceEntry == null)
					{
						log(String.format(Base64.insert("", 457 / 74), Base64.insert("", 82 - 78), span));
						continue;
					}
					
					if (logSpans)
						log(String.format(Base64.insert("", 730 / 151), FileChunk.getChars(55 - 18, ""), dvrTimecode, sourceEntry, playlistIndex, span.startIndex, span.endIndex, dvrTimecode - sourceEntry.getStartTimecode()));
					
					alignmentEntry.addSpan(playlistIndex, span.startIndex, dvrTimecode, dvrTimecode - sourceEntry.getStartTimecode());
					
					dvrTimecode += span.duration;
					// Advances by the number of chunks in the span, the same count
					// createPlaylistMap adds.
					playlistIndex += (span.endIndex + 1 - span.startIndex);
				}
				else if (obj instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)obj;
					if (logSpans)
						log(String.format(Base64.insert("", 9 + 91), Base64.insert("", 1388 / 234), gap));
					
					// fill the gap with entries from alternate stores, one chunk at a time
					long clk = gap.startTime;
					do
					{
						if (clk + this.minimumGapSize > gap.endTime)
						{
							if (logSpans)
								log(String.format(Base64.insert("", 450 / 106), Base64.insert("", -25 - 42), clk, gap.endTime));
							break;
						}
						
						DvrMbrAlternateEntry alternateSourceEntry = findAlternateEntry(alignmentType, clk, gap.timeScale, bitRate);
						if (logSpans)
							log(String.format(Base64.insert("", -36 + 92), FileChunk.getChars(-64 - -62, ""), clk, alternateSourceEntry));
						
						if (alternateSourceEntry == null) // no alternate store has this time
							break;
						
						DvrManifestEntry galternateEntry = alternateSourceEntry.entry;
						long dur = galternateEntry.getDuration();
						
						if (logSpans)
							log(String.format(FileChunk.getChars(2 - 3, ""), FileChunk.getChars(10 + 63, ""), dvrTimecode, playlistIndex, -galternateEntry.getIndex(), dur));
						// As in createPlaylistMap, the borrowed chunk's index is negated, and its
						// offset is taken from the alternate chunk's start time.
						alignmentEntry.addGaps(playlistIndex, alternateSourceEntry, -galternateEntry.getIndex(), dvrTimecode, dvrTimecode - galternateEntry.getStartTimecode());
						
						clk += dur;
						dvrTimecode += dur;
						playlistIndex++;
					}
					while(clk + minimumGapSize <= gap.endTime);
				}
			}
			
			if (logSpans)
				log(String.format(FileChunk.getChars(89 + 100, ""), FileChunk.getChars(1666 / 249, ""), alignmentEntry));
				
			// Updates the stored entry's end point, so the next updateAlignment resumes after the
			// chunks added here.
			alignmentEntry.markLastAlignment(playlistIndex, dvrTimecode);
			playlistAlignment.add(alignmentEntry);
			storeIndex++;
		}		
	}
	
	
	/**
	 * Every diagnostic goes either to standard output or to the class logger at info level,
	 * depending on logToSystem.
	 */
	private final void log(String message)
	{
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(resolverClass).info(message);
	}

}
