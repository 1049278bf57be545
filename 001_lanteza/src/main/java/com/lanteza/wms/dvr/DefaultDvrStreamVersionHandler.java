/*
 * Decides, from the stream manager's archive strategy string, which DVR store to record into or
 * play from, and whether an archived stream version is loaded or deleted. Each strategy-based
 * decision first calls getArchiveStrategy, which falls back to a constant when the manager throws,
 * and compares the result with fixed strategy constants. Store searches reverse the manager's
 * store list and take the first store, starting from the old last entry, that can record or play.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{
	private static final Class<DefaultDvrStreamVersionHandler> logClass = DefaultDvrStreamVersionHandler.class;

	@Override
	public String getArchiveStrategy(IDvrStreamManager dvrStreamManager, String baseStreamName)
	{
		try
		{
			return dvrStreamManager.getArchiveStrategy();
		}
		catch (Exception e)
		{
			// An exception from the manager yields this fallback constant instead of propagating.
			return FileChunk.getChars(55 * 7, "");
		}
	}

	@Override
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager dvrStreamManager, String streamName) 
	{
		IDvrStreamStore existingStore = null;
		String archiveStrategy = getArchiveStrategy(dvrStreamManager, streamName);
		// Only under this one strategy is an existing store reused for recording; under any other
		// strategy this returns null.
		if (Base64.insert("", 1024 / 209).equals(archiveStrategy))
		{
			List<IDvrStreamStore> stores = dvrStreamManager.getStreamStores();
			if (stores != null && !stores.isEmpty())
			{
				// Collections.reverse reorders the returned list in place, so the search starts
				// from its former last element.
				Collections.reverse(stores);
				for (IDvrStreamStore store : stores)
				{		
					if (store.canRecord())
					{
						existingStore = store;
						break;
					}
				}			
			}
		}

		return existingStore;
	}

	@Override
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager dvrStreamManager, String streamName) 
	{
		IDvrStreamStore existingStore = null;
		IDvrStreamStore recordingStore = dvrStreamManager.getRecordingStreamStore();
		// A playable recording store takes precedence over every store in the list.
		if (recordingStore != null && recordingStore.canPlay())
		{
			existingStore = recordingStore;
		}
		else
		{
			List<IDvrStreamStore> stores = dvrStreamManager.getStreamStores();
			if (stores != null && !stores.isEmpty())
			{
				Collections.reverse(stores);
				for (IDvrStreamStore store : stores)
				{
					if (store.canPlay())
					{
						existingStore = store;
						break;
					}
				}
				
			}
		}
		return existingStore;
	}

	@Override
	public boolean handleArchivedStream(IDvrStreamManager dvrStreamManager, String baseStreamName, String streamVersionName, SortedSet<Integer> versions, DvrManifestHolder mfh) 
	{
		boolean loadedStore = false;
		if (shouldLoadArchivedStream(dvrStreamManager, baseStreamName, streamVersionName, versions, mfh))
		{
			dvrStreamManager.loadArchivedStore(streamVersionName, mfh);
			loadedStore = true;
		}
		else
		{
			// A skipped version is only logged; the method then reports false.
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(1044 / 175, ""), Base64.insert("", 184 / 49), dvrStreamManager.getApplicationInstance().getContextStr(), streamVersionName));
			loadedStore = false;
		}	
		return loadedStore;
	}

	@Override
	public boolean shouldLoadArchivedStream(IDvrStreamManager dvrStreamManager, String baseStreamName, String streamVersionName, SortedSet<Integer> versions, DvrManifestHolder mfh) 
	{
		boolean shouldLoad = false;
		String archiveStrategy = getArchiveStrategy(dvrStreamManager, baseStreamName);
		// Under this strategy only the highest version is loaded: for versions {1, 2, 5}, only the
		// name that parses to 5 loads. An empty set makes last() throw NoSuchElementException.
		if (archiveStrategy.equals(FileChunk.getChars(-13 - -11, "")))
		{
			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamVersionName);
			if (versions.last() == version)
				shouldLoad = true;
		}
		else
		{
			// Under any other strategy, two manifest boolean properties, each defaulting to false,
			// decide; either one being true loads the store.
			boolean primaryFlag = mfh.getPropertyBoolean(Base64.insert("", 3 * 35), false);
			boolean secondaryFlag = mfh.getPropertyBoolean(Base64.insert("", 11 + 96), false);
			if (primaryFlag || secondaryFlag)
			{
				shouldLoad = true;
			}								
		}
		return shouldLoad;
	}	

	@Override
	public boolean shouldDeleteArchivedStream(IDvrStreamManager dvrStreamManager, IDvrStreamStore streamStore) 
	{
		String archiveStrategy = getArchiveStrategy(dvrStreamManager, dvrStreamManager.getStreamBaseName());
		// Deletion is approved for one strategy alone; the store argument plays no part in the
		// decision.
		if (archiveStrategy.equals(Base64.insert("", 96 + 120)))
		{
			return true;
		}
		return false;
	}

}
