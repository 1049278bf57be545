/*
 * Tracks the store's current DVR time and removes manifest entries that fall before a rolling
 * storage window. init must run first because it sets the store and the window size in
 * milliseconds. Each setCurrentDvrTime call recomputes the purge cutoff, asks shouldPurge whether
 * to act, and gets the range of entries older than the cutoff from the manifest. It then passes
 * that range to the stream manager. A window of 0 turns purging off.
 */
package com.lanteza.wms.dvr;

public abstract class DvrPurgeControllerBase implements IDvrPurgeController
{
	
	private static final Class<DvrPurgeControllerBase> loggerClass = DvrPurgeControllerBase.class;
	
	protected int dvrWindowSize = 0;
	protected long currentDvrTime = -1l;
	protected long lastDvrTimePurgeOccurred = -1L;
	protected long nextPurgeTime = -1L;
	protected long lastPurgeTime = -1L;
	
	protected IDvrStreamStore store;
	
	@Override
	public void init(IDvrStreamStore store)
	{
		this.store = store;
		// multiply by 1000 since packet timecodes / DVR times are in millis
		dvrWindowSize = (store.getDvrStorageWindowSeconds() * 1000);
	}
	
	public void setCurrentDvrTime(long currentDvrTime)
	{
		this.currentDvrTime = currentDvrTime;
		
		// The cutoff must be updated before shouldPurge reads nextPurgeTime.
		recalculateNextDvrPurgeTime();
		
		if (isPurgingEnabled())
		{
			if (shouldPurge())
			{
				// This is recorded before the entries are looked up, so a repeat call with the
				// same time skips purging even when the range was empty.
				setDvrTimePurgeOccurred(currentDvrTime);
				DvrManifestEntryRangeGroup rangeGroup = determineEntriesToPurge(store.getManifest());
				if (rangeGroup == null || rangeGroup.isEmpty())
					return;
				purgeEntries(rangeGroup);
			}
		}
	}
	
	@Override
	public long getCurrentTime()
	{
		return currentDvrTime;
	}
	
	private final void purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		if (rangeGroup == null || rangeGroup.isEmpty())
			return;
		
		if (store==null)
			return;
		
		IDvrStreamManager dvrManager = store.getDvrManager();
		dvrManager.purgeManifestEntries(store.getStreamName(), rangeGroup);
	}

	
	protected DvrManifestEntryRangeGroup determineEntriesToPurge(IDvrManifest manifest)
	{
		if (manifest == null)
			return new DvrManifestEntryRangeGroup();
		
		// Stores the cutoff actually used so that getLastPurgeTime can report it.
		lastPurgeTime = nextPurgeTime;
		return manifest.getEntriesToPurge(lastPurgeTime);
	}
	
	public boolean isPurgingEnabled()
	{
		return (dvrWindowSize > 0);
	}
	
	protected void recalculateNextDvrPurgeTime()
	{
		if (isPurgingEnabled())
			nextPurgeTime = currentDvrTime - ((long) dvrWindowSize);
	}
	
	protected boolean shouldPurge()
	{
		if (!isPurgingEnabled())
			return false;
		
		// A cutoff of 0 or below means the stream is still inside its window. For example, 20000 -
		// 30000 = -10000, so there is nothing to purge.
		if (nextPurgeTime <= 0L)
			return false;
		
		boolean purgeOccurred = false;
		// The first purge is always allowed. After that, a purge needs the time to have moved in
		// either direction since the last one.
		if (lastDvrTimePurgeOccurred == -1L)
			purgeOccurred = true;
		else
		{
			// it's been > 0ms since the last time we've purged
			if (Math.abs(currentDvrTime - lastDvrTimePurgeOccurred) > 0L)
				purgeOccurred = true;
		}

		return purgeOccurred;
	}
	
	
	public void setDvrTimePurgeOccurred(long packetDvrTime)
	{
		lastDvrTimePurgeOccurred = packetDvrTime;
	}
	
	
	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

	
	
}
