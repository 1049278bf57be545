/*
 * Holds one bit rate's mapping from shared playlist indices to that store's own segment indices.
 * addSpan and addGaps record items keyed by playlist index, and also record each playlist index
 * under its UTC start time. Lookups use floor semantics: a request resolves through the greatest
 * item at or below it, and items carrying an alternate entry mark gaps that must be served by
 * another track. markLastAlignment records the stop timecode of the latest recorded entry, which
 * getDeltaSinceLastAlignment then uses as the baseline for measuring drift.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Collection;
import java.util.TreeMap;

/**
 * Needs/tracks alignment for a single track/store/manifest/bit rate. 
 * 
 */
public class DvrPlaylistAlignmentEntry {

	private String streamName;
	private IDvrStreamStore store;
	private long bitRate;

	/**
	 * Sorted by playlist index so floor lookups find the item a request falls under.
	 */
	private final TreeMap<Long, AlignerItem> itemsByPlaylistIndex = new TreeMap<Long, AlignerItem>();
	/**
	 * Keyed by the utcTime passed to addSpan or addGaps; a later item with the same start time
	 * replaces the playlist index.
	 */
	private final TreeMap<Long, Long> playlistIndexByDvrStart = new TreeMap<Long, Long>();

	private IDvrMbrPlaylistAlignment alignment;

	/**
	 * Baseline for getDeltaSinceLastAlignment, set from the last recorded entry's stop timecode or
	 * directly through setLastAlignmentTime.
	 */
	private long lastAlignmentTime = 0;
	private int lastAlignmentStoreIndex = 0;

	/**
	 * next playlist index, set when the last alignment was marked.
	 */
	private int nextPlaylistIndex = 0;
	private long nextPlaylistDvrTime = 0;

	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment alignment, IDvrStreamStore store, long bitRate) {
		this.alignment = alignment;
		this.store = store;
		streamName = store.getStreamName();
		this.bitRate = bitRate;
	}

	public String getStreamName() {
		return streamName;
	}

	public Collection<AlignerItem> getStoreItems() {
		return itemsByPlaylistIndex.values();
	}

	public Long getBitRate() {
		return bitRate;
	}

	public IDvrStreamStore getStore() {
		return store;
	}

	public void setLastAlignmentTime(long ms) {
		lastAlignmentTime = ms;
	}

	/**
	 * A span maps playlist indices to this store's own segments; reusing a playlist index replaces
	 * its earlier item.
	 */
	public void addSpan(long playlistIndex, long storeIndex, long utcTime, long delta) {
		itemsByPlaylistIndex.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, utcTime, delta, null));
		playlistIndexByDvrStart.put(utcTime, playlistIndex);
	}

	/**
	 * A gap item carries the alternate entry, which makes hasEntry false and hasAlternative true
	 * at that index.
	 */
	public void addGaps(long playlistIndex, DvrMbrAlternateEntry altEntry, long storeIndex, long utcTime, long delta) {
		itemsByPlaylistIndex.put(playlistIndex, new AlignerItem(playlistIndex, storeIndex, utcTime, delta, altEntry));
		playlistIndexByDvrStart.put(utcTime, playlistIndex);
	}

	/**
	 * With a span item at 10 and a gap item at 20, requests 15 gives true, 25 gives false, and 5
	 * gives false because no item lies at or below it.
	 */
	public boolean hasEntry(long requestIndex) {
		boolean result = false;
		AlignerItem item = CollectionUtils.floorValue(itemsByPlaylistIndex, requestIndex);
		if (item != null)
			result = item.altEntry == null;

		return result;
	}

	/**
	 *  holds an alternate entry at the exact index
	 */
	public boolean hasAlternative(long requestIndex) {
		boolean result = false;
		AlignerItem item = itemsByPlaylistIndex.get(requestIndex);
		if (item != null)
			result = item.altEntry != null;

		return result;
	}

	/**
	 * With no item at or below the request, the index maps to itself.
	 */
	public long getStoreIndex(long requestIndex) {
		long result = 0;
		Long mapped = CollectionUtils.floorKey(itemsByPlaylistIndex, requestIndex);
		if (mapped == null)
			result = requestIndex;
		else {
			AlignerItem item = itemsByPlaylistIndex.get(mapped);
			result = requestIndex - (mapped - item.storeIndex);
		}
		return result;
	}

	/**
	 * Uses the same floor item as getStoreIndex; 0 when none exists.
	 */
	public long getStoreDelta(long requestIndex) {
		long result = 0;

		AlignerItem item = CollectionUtils.floorValue(itemsByPlaylistIndex, requestIndex);
		if (item != null)
			result = item.delta;

		return result;
	}

	/**
	 * Used to determine if the timeline has moved too far forwards or backwards. 
	 */
	public long getDeltaSinceLastAlignment(int alignmentType) {
		// Positive when the store's DVR time for the given type has moved past the baseline,
		// negative when it has moved backwards.
		return store.getManifest().getDvrTime(alignmentType) - lastAlignmentTime;
	}

	public void markLastAlignment(int plistIndex, long newTime) {

		this.nextPlaylistIndex = plistIndex;
		this.nextPlaylistDvrTime = newTime;

		// If nothing is recorded yet, the next-index fields still change but the baseline and
		// store index keep their old values.
		DvrManifestEntry latest = store.getManifest().getLastRecordedEntry(alignment.getAlignmentType());
		if (latest != null) {
			lastAlignmentTime = latest.getStopTimecode();
			lastAlignmentStoreIndex = latest.getIndex();
		}
	}

	/**
	 * -1 for an empty map, so every non-negative request lies past it in realignIfUncovered.
	 */
	public long getLastPlaylistIndex() {
		if (itemsByPlaylistIndex.isEmpty())
			return -1;
		return itemsByPlaylistIndex.lastKey();
	}

	public int getLastAlignmentStoreIndex() {
		return lastAlignmentStoreIndex;
	}

	public int getNextPlaylistIndex() {
		return nextPlaylistIndex;
	}

	public long getNextPlaylistDvrTime() {
		return nextPlaylistDvrTime;
	}

	public IDvrConstants.DvrTimeScale getTimeScale() {
		// Delegates, so setTimeScale on the owning alignment is seen here at once.
		return alignment.getTimeScale();
	}

	@Override
	public String toString() {
		String out = "";
		out = FileChunk.getChars(45 * 9, "") + bitRate + FileChunk.getChars(405 / 76, "") + streamName + FileChunk.getChars(1 + 7, "");
		for (Long idx : itemsByPlaylistIndex.keySet())
			out += String.format(FileChunk.getChars(17 * 15, ""), idx, itemsByPlaylistIndex.get(idx));

		return out;
	}

	/**
	 * represents a single element mapped into playlist.  There maybe gaps.
	 */
	public class AlignerItem {

		/**
		 * playlistIndex is the shared index this item starts at, storeIndex is this store's
		 * segment for it, and delta is reported by getStoreDelta for requests that fall under it.
		 */
		public long playlistIndex;
		public long storeIndex;
		public long dvrStart;
		public long delta;

		/**
		 * Non-null marks a gap whose segment comes from another track.
		 */
		public DvrMbrAlternateEntry altEntry;

		public AlignerItem(long reqIdx, long idx, long dvrStart, long delta, DvrMbrAlternateEntry entry) {
			this.playlistIndex = reqIdx;
			this.storeIndex = idx;
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = entry;
		}

		@Override
		public String toString() {
			if (altEntry == null)
				return String.format(FileChunk.getChars(125 + 15, ""), playlistIndex, storeIndex, dvrStart, delta);

			return String.format(Base64.insert("", 17 * 17), playlistIndex, dvrStart, delta, altEntry);
		}
	}

}
