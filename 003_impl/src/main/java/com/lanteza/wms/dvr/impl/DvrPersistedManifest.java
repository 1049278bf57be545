package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.util.List;

// The manifest of a recording store: kept in memory and written through its persister as entries arrive.
public class DvrPersistedManifest extends DvrInternalManifest
{
	protected IDvrStreamStore store;
	protected IDvrManifestPersister persister;

	public DvrPersistedManifest(IDvrStreamStore store, IDvrManifestPersister persister)
	{
		this.store = store;
		this.persister = persister;
	}

	public void initialize()
	{
		refreshManifest();
	}

	/**
	 * Writes the whole main manifest. Skipped when there is no persister or the store can't
	 * record.
	 */
	public void refreshManifest()
	{
		if (persister != null && store.canRecord())
			persister.persistMainManifest();
	}

	public void addToManifest(List<DvrManifestEntry> entries)
	{
		// The entries go into memory first; only these new entries are then persisted, as a
		// record.
		super.addToManifest(entries);
		if (persister != null && store.canRecord())
			persister.persistManifestRecord(entries);
	}

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup group)
	{
		List<DvrManifestEntry> removed = super.purgeEntries(group);
		// A purge rewrites the whole main manifest, not a record.
		refreshManifest();
		return removed;
	}
}
