/*
 * Holds one alignment result: a requested playlist index in one stream store, the store and index
 * it maps to, and the offset between them, printed with both stream names.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlignedEntry
{
	public IDvrStreamStore requestedStore = null;
	/**
	 * Declared as Object while the constructor takes a long, so the value is stored boxed as a
	 * Long.
	 */
	public Object requestedPlaylistIndex = null;
	public IDvrStreamStore actualStore = null;
	public long actualStoreIndex = 0;
	public long delta = 0;

	public DvrMbrAlignedEntry(IDvrStreamStore requestedStore, long requestedPlaylistIndex, IDvrStreamStore actualStore, long actualStoreIndex, long delta)
	{
		this.requestedStore = requestedStore;
		this.requestedPlaylistIndex = requestedPlaylistIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}

	public String toString()
	{

		// A null store prints a fixed placeholder text instead of being dereferenced for its
		// stream name.
		return String.format(FileChunk.getChars(1079 / 240, ""), requestedStore == null ? FileChunk.getChars(23 + 74, "") : requestedStore.getStreamName(), requestedPlaylistIndex, actualStore == null ? Base64.insert("", 103 + 79) : actualStore.getStreamName(), actualStoreIndex, delta);
	}
}
