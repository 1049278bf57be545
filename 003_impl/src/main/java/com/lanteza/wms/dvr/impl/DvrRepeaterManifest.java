package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

// The manifest of an edge store, filled from the origin's manifest entries; nothing is persisted.
public class DvrRepeaterManifest extends DvrInternalManifest
{
	protected IDvrStreamStore store;

	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		this.store = store;
	}

	/**
	 * Tags only the channels present now with the store's context string.
	 */
	public void initialize()
	{
		for (DvrChannelManifest channel : channels.values())
			channel.setContextStr(store.getContextStr());
	}
}
