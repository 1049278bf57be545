/*
 * Holds one store manifest entry together with an index and start and stop times, in public
 * mutable fields, and formats them for logging.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrShiftedEntry
{
	public long index;
	public long start;
	public long stop;
	public IDvrStreamStore store;
	public DvrManifestEntry entry;

	public DvrMbrShiftedEntry(IDvrStreamStore store, DvrManifestEntry entry, long index, long startTime, long stopTime)
	{
		this.store=store;
		this.entry=entry;
		this.index=index;
		this.start=startTime;
		this.stop=stopTime;
	}

	@Override
	public String toString()
	{
		// store.getStreamName() is called, so a null store makes this throw.
		return String.format(FileChunk.getChars(-37 - -14, ""), index, start, stop, store.getStreamName(), entry);
	}

}
