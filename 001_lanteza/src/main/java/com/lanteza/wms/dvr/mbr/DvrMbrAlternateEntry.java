/*
 * Pairs a manifest entry with the stream store it belongs to, and prints the entry with that
 * store's stream name, or null when no store is set.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlternateEntry
{
	public DvrManifestEntry entry = null;
	public IDvrStreamStore store = null;

	public DvrMbrAlternateEntry(DvrManifestEntry entry, IDvrStreamStore store)
	{
		this.entry = entry;
		this.store = store;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.insert("", 27 + 47), entry, store != null ? store.getStreamName() : null);
	}
}
