package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

// Answers a chunk's encryption info from what was recorded with the chunk; subclasses may supply their own keys.
public class DvrBaseEncryptionInfoDelegate
{
	/**
	 * Non-chunk entries, and chunks with no recorded encryption, give null.
	 */
	public IDvrEncryptionInfo getEncryptionInfo(int drmType, int chunkIndex, DvrManifestEntry entry, IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store)
	{
		if (!(entry instanceof DvrManifestChunkEntry))
			return null;
		DvrEncryptionInfoHolder holder = ((DvrManifestChunkEntry)entry).getEncryptions();
		return holder == null ? null : holder.getEncryption(drmType);
	}
}
