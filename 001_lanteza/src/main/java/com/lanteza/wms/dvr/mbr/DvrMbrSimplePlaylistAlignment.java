/*
 * Groups the DVR stream stores of one multi-bitrate set by bit rate, and maps a playlist index
 * requested on one store to a recorded segment either in that store or in a neighbouring bit rate.
 * The constructor registers this object as a recording listener on each store's DVR manager,
 * copies DVR properties from the first store that reports an application instance, reads gap sizes
 * and logging flags from them, and picks a time scale. Entries come in through add and are held
 * both by stream name and by ascending bit rate. getAlignedEntryByIndex first realigns if some
 * entry no longer covers the request, then tries the store's own mapping, then lower bit rates
 * nearest first, then higher ones. Realignment is delegated to DvrMbrSimpleAlignmentResolver, and
 * time-reset callbacks trigger it when the entries have drifted apart.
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

/**
 *  Simple Playlist Alignment.  
 *  
 *  DVR Manager aware, gets notified of time resets in source streams.    
 */
public class DvrMbrSimplePlaylistAlignment implements IDvrRecordingListener, IDvrMbrPlaylistAlignment {

	private static final Class<DvrMbrSimplePlaylistAlignment> logClass = DvrMbrSimplePlaylistAlignment.class;

	/** minimum size before considering a realign */
	private int packetTimeGapSize = 100;
	/**
	 * Gap threshold used instead of packetTimeGapSize when the time scale is UTC_TIME (see
	 * getMinimumGapSize); both may be overridden by properties in the constructor.
	 */
	private int utcTimeGapSize = 750;

	/**
	 * add keeps this map and entriesByBitRate in step; a second entry with the same name or bit
	 * rate replaces the earlier one only in the map whose key matches.
	 */
	private final HashMap<String, DvrPlaylistAlignmentEntry> entriesByStreamName = new HashMap<String, DvrPlaylistAlignmentEntry>();
	/** entries arranged by bit rate ascending */
	private final TreeMap<Long, DvrPlaylistAlignmentEntry> entriesByBitRate = new TreeMap<Long, DvrPlaylistAlignmentEntry>();

	/** based on the key set order, this is also ascending */
	TreeMap<Long, IDvrStreamStore> storesByBitRate = new TreeMap<Long, IDvrStreamStore>();

	/** type of instance, will constrain it to just audio or video */
	private int alignmentType = 9;
	/**
	 * Replaced in the constructor, either by a property forcing UTC_TIME or by
	 * DvrMbrUtils.chooseAlignmentTimeScale.
	 */
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;

	/**
	 * Derived from the stores in ascending bit-rate order, since storesByBitRate is filled first.
	 */
	private String alignmentId;
	private boolean loggingEnabled = false;
	private boolean traceAlignments = false;
	private WMSProperties properties = new WMSProperties();

	/**
	 * bitRates and stores are parallel lists: the store at position i belongs to bit rate i,
	 * stores must be at least as long as bitRates or get throws, and a repeated bit rate keeps
	 * only the later store.
	 */
	public DvrMbrSimplePlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores) {

		int idx = 0;
		for (Long bitRate : bitRates)
			storesByBitRate.put(bitRate, stores.get(idx++));

		alignmentId = DvrMbrAlignmentManager.determineId(storesByBitRate.values());

		// Registration is what routes timeReset callbacks from every store into realignIfNeeded.
		for (IDvrStreamStore store : stores)
			store.getDvrManager().addDvrRecordingListener(this);

		// Only the first non-null application instance supplies properties; stores after it are
		// still checked for video.
		IApplicationInstance appInst = null;
		for (IDvrStreamStore child : stores) {
			if (appInst == null)
				appInst = child.getAppInstance();

			// if any of the children lack video, the whole alignment is audio
			if (!child.hasVideo())
				alignmentType = 8;

		}

		// Without an application instance the properties stay empty and every lookup below returns
		// its default.
		if (appInst != null) {
			WMSProperties appProps = appInst.getDvrProperties();
			properties.putAll(appProps);
		}

		// Each lookup uses the field's current value as its default; traceAlignments is read
		// before loggingEnabled is set, so its default is loggingEnabled's initial false.
		packetTimeGapSize = properties.getPropertyInt(Base64.insert("", -24 - -51), packetTimeGapSize);
		utcTimeGapSize = properties.getPropertyInt(FileChunk.getChars(39 - 30, ""), utcTimeGapSize);
		traceAlignments = properties.getPropertyBoolean(Base64.insert("", 121 + 61), loggingEnabled);
		loggingEnabled = properties.getPropertyBoolean(Base64.insert("", 33 * 55), loggingEnabled);

		// An explicit property forces UTC time; otherwise the stores decide.
		if (properties.getPropertyBoolean(FileChunk.getChars(123 + 104, ""), false))
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}

	public WMSProperties getProperties() {
		return properties;
	}

	/**
	 * A store must have an entry added here before getAlignedEntryByIndex can map its indices; get
	 * returns null for any unknown name.
	 */
	public void add(DvrPlaylistAlignmentEntry entry) {
		entriesByStreamName.put(entry.getStreamName(), entry);
		entriesByBitRate.put(entry.getBitRate(), entry);
	}

	public DvrPlaylistAlignmentEntry get(String streamName) {
		return entriesByStreamName.get(streamName);
	}

	public int size() {
		return entriesByStreamName.size();
	}

	/**
	 * entries with bit rates lower than the given store's entry.
	 */
	@Override
	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store) {
		// Walks entries in ascending bit rate and stops at the entry whose stream name matches; if
		// the store has no entry, every entry is returned.
		List<DvrPlaylistAlignmentEntry> result = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry en : entriesByBitRate.values()) {
			if (en.getStreamName().equals(store.getStreamName()))
				break;
			result.add(en);
		}
		return result;

	}

	/**
	 * entries with bit rates higher than the given store's entry.
	 */
	@Override
	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store) {
		// Collects only entries after the matching stream name, so a store with no entry gets an
		// empty list.
		boolean selected = false;
		List<DvrPlaylistAlignmentEntry> result = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry en : entriesByBitRate.values()) {
			if (en.getStreamName().equals(store.getStreamName())) {
				selected = true;
				continue;
			}
			if (selected)
				result.add(en);
		}
		return result;
	}

	/**
	 * Always returns a DvrMbrAlignedEntry. If the store has no entry, the request index passes
	 * through unchanged with no track and delta 0; if no track holds the segment, the track is
	 * null and the segment index is -1. Synchronized because realignment rebuilds the shared
	 * entries during a lookup.
	 */
	public synchronized DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index) {
		IDvrStreamStore trackFound = null;
		long segmentIndex = index, delta = 0;

		if (loggingEnabled) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 23 - 11), store.getStreamName(), index));

			for (DvrPlaylistAlignmentEntry en : entriesByBitRate.values()) {
				logManifestEntries(en.getStore());
				WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 10 - -3) + en);
			}
		}

		// alignment could be out of date
		realignIfUncovered(index);

		DvrMbrAlignedEntry result = null;
		DvrPlaylistAlignmentEntry en = get(store.getStreamName());
		boolean findStored = true;
		if (en != null) {
			// true means the exact index was mapped to a gap, so the segment must come from
			// another bit rate.
			findStored = en.hasAlternative(index);
			if (!findStored) {
				// Translates through the nearest mapped item at or below the request: an item
				// mapping playlist 10 to store index 4 turns request 13 into 13 - (10 - 4) = 7.
				segmentIndex = en.getStoreIndex(index);
				delta = en.getStoreDelta(index);
				trackFound = store;

				// store has no entry at this index: force a realign and fall back to another track
				if (segmentIndex >= 0 && trackFound.getRecordedEntryByIndex(alignmentType, (int) segmentIndex) == null) {
					if (loggingEnabled)
						WMSLoggerFactory.getLogger(logClass).info(
								String.format(Base64.insert("", 15 * 43), index, store.getStreamName(), segmentIndex));
					// The mapping points at a segment the store does not hold, so the alignment is
					// rebuilt and the search falls through to the other bit rates below.
					findStored = true;
					runAlignment();
					segmentIndex = -1;
					delta = 0;
					trackFound = null;
				}

			}

			if (findStored) {

				// Searches lower bit rates, nearest first, then higher ones.
				DvrPlaylistAlignmentEntry alternative = findAlignmentEntry(store, index);
				if (alternative != null) {
					trackFound = alternative.getStore();
					segmentIndex = alternative.getStoreIndex(index);
					delta = alternative.getStoreDelta(index);
					DvrManifestEntry mEntry = trackFound.getRecordedEntryByIndex(alignmentType, (int) segmentIndex);
					if (loggingEnabled)
						WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(102 - 19, ""), index, trackFound,
								segmentIndex, delta, mEntry));

					// The alternative's mapped segment may not be recorded yet; clear the result
					// instead of returning a track that cannot serve it.
					if (mEntry == null) {
						trackFound = null;
						segmentIndex = -1;
						delta = 0;
					}
				} else if (loggingEnabled)
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(7 * 27, ""), store, index));

			}
		}

		result = new DvrMbrAlignedEntry(store, index, trackFound, segmentIndex, delta);

		if (traceAlignments || loggingEnabled)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 18 + 5), store.getStreamName(), index, result));

		return result;
	}

	/**
	 * Logs the first and last entry indices of the store's manifest channel of type 9, independent
	 * of this alignment's type field.
	 */
	private final void logManifestEntries(IDvrStreamStore store) {
		if (loggingEnabled) {
			DvrManifestEntry firstEntry, lastEntry;
			int alignmentType = 9;
			DvrChannelManifest channelManifest = store.getManifest().getManifestChannel(alignmentType);
			firstEntry = channelManifest.getFirstEntry();
			lastEntry = channelManifest.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(106 + 85, ""), store.getStreamName(), firstEntry.getIndex(), lastEntry.getIndex(),
					firstEntry, lastEntry));

		}
	}

	/**
	 * Needs at least two entries. An entry counts as uncovered when the request lies past its last
	 * mapped playlist index and its floor item is missing or a gap: with a last key of 20 holding
	 * a gap, a request of 25 triggers a realign.
	 */
	private final void realignIfUncovered(long requestIndex) {
		boolean isUncovered = false;

		DvrPlaylistAlignmentEntry[] entries = entriesByBitRate.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		if (entries.length > 1) {
			// find a entry which no longer covers the current segment
			for (DvrPlaylistAlignmentEntry en : entries)
				if (requestIndex > en.getLastPlaylistIndex() && !en.hasEntry(requestIndex)) {
					isUncovered = true;
					break;
				}
		}

		if (isUncovered)
			runAlignment();

	}

	private final void realignIfNeeded() {
		if (needsRecalculated())
			runAlignment();
	}

	/**
	 * A new resolver is built over this alignment on each call, and it rebuilds the entries; this
	 * method keeps no state of its own.
	 */
	private final void runAlignment() {
		DvrMbrSimpleAlignmentResolver priorTimeDiff = new DvrMbrSimpleAlignmentResolver(this);
		priorTimeDiff.updateAlignment();
	}

	/**
	 * true when an entry's delta since the last alignment differs from the first entry's by more than 100.
	 */
	public boolean needsRecalculated() {

		// Compares each entry's drift with that of the lowest bit rate, using a fixed tolerance of
		// 100 rather than the gap size fields: drifts of 5000 and 5150 differ by 150, so a realign
		// is needed.
		DvrPlaylistAlignmentEntry[] entries = entriesByBitRate.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		if (entries.length <= 1)
			return false;

		long initialDelta = entries[0].getDeltaSinceLastAlignment(alignmentType);
		for (int idx = 1; idx < entries.length; idx++) {
			long altDelta = entries[idx].getDeltaSinceLastAlignment(alignmentType);
			if (Math.abs(altDelta - initialDelta) > 100)
				return true;
		}
		return false;
	}

	/**
	 * The lower list is reversed so the nearest lower rate is tried first: with rates 300, 600,
	 * 900 and 1200 and a request on 900, the order is 600, 300, then 1200.
	 */
	private final DvrPlaylistAlignmentEntry findAlignmentEntry(IDvrStreamStore store, long requestIndex) {
		DvrPlaylistAlignmentEntry found = null;
		List<DvrPlaylistAlignmentEntry> min = getAlignmentsBefore(store);
		if (!min.isEmpty()) {
			Collections.reverse(min);
			found = findEntryContaining(requestIndex, min);
		}

		if (found == null) {
			List<DvrPlaylistAlignmentEntry> max = getAlignmentsAfter(store);
			if (!max.isEmpty())
				found = findEntryContaining(requestIndex, max);
		}

		return found;
	}

	/**
	 * Returns the first entry in list order whose floor item is a real span rather than a gap, or
	 * null.
	 */
	private final DvrPlaylistAlignmentEntry findEntryContaining(long requestIndex, List<DvrPlaylistAlignmentEntry> selection) {
		DvrPlaylistAlignmentEntry found = null;
		for (DvrPlaylistAlignmentEntry en : selection) {
			if (en.hasEntry(requestIndex)) {
				found = en;
				break;
			}
		}

		return found;
	}

	@Override
	public String getId() {
		return alignmentId;
	}

	@Override
	public int getAlignmentType() {
		return alignmentType;
	}

	@Override
	public Set<Long> getBitRates() {
		// Returns the live key set of storesByBitRate in ascending order, not a copy.
		return storesByBitRate.keySet();
	}

	@Override
	public Set<Long> getLowerBitRates(Long bitRate) {

		// headMap excludes the given key, so only strictly lower rates are copied into an
		// independent set.
		Set<Long> subSet = storesByBitRate.headMap(bitRate).keySet();
		TreeSet<Long> copyList = new TreeSet<Long>();
		copyList.addAll(subSet);
		return copyList;
	}

	@Override
	public Set<Long> getHigherBitRates(Long bitRate) {

		// tailMap includes the given key, so it is removed from the copy to leave strictly higher
		// rates.
		Set<Long> subSet = storesByBitRate.tailMap(bitRate).keySet();
		TreeSet<Long> copyList = new TreeSet<Long>();
		copyList.addAll(subSet);
		copyList.remove(bitRate);
		return copyList;
	}

	@Override
	public IDvrStreamStore getStore(Long bitRate) {
		return storesByBitRate.get(bitRate);
	}

	@Override
	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate) {
		return entriesByBitRate.get(bitRate);
	}

	public IDvrConstants.DvrTimeScale getTimeScale() {
		return timeScale;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale scale) {
		this.timeScale = scale;
	}

	public int getMinimumGapSize() {
		return timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? utcTimeGapSize : packetTimeGapSize;
	}

	/**
	 * Only timeReset acts on DVR manager events; the other callbacks do nothing.
	 */
	public void recordingStarted(IDvrStreamStore dvrStore) {
	}

	public void recordingStopped(IDvrStreamStore dvrStore) {
	}

	public void recordingPaused(IDvrStreamStore dvrStore) {
	}

	public void recordingResumed(IDvrStreamStore dvrStore) {
	}

	public void recordingReset(IDvrStreamStore dvrStore) {
	}

	/**
	 * The reset details are ignored; only the drift check in needsRecalculated decides whether to
	 * realign.
	 */
	public void timeReset(IDvrStreamStore dvrStore, long relativeTime, long absoluteTime, TimeMapRecord missedFrames) {
		realignIfNeeded();
	}

}
