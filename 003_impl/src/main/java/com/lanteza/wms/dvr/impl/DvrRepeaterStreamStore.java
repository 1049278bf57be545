/*
 * Provides a DVR stream store that can play but never records, whose manifest is a
 * DvrRepeaterManifest bound to this store. The storage, purge, chunk-retrieval and
 * artifact-removal hooks inherited from DvrStreamStoreBase do nothing here. Each recording control
 * logs a warning with the store's context string and reports failure, so callers can't move this
 * store into a recording state.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRepeaterStreamStore> ownClass = DvrRepeaterStreamStore.class;
	
	/**
	 * Fixes the capability flags at construction: playback allowed, recording disabled, not live
	 * and not paused.
	 */
	public DvrRepeaterStreamStore(IDvrStreamManager streamManager, String name)
	{
		super(streamManager, name);
		this.canRecord = false;
		this.canPlay = true;
		this.isRecording = false;
		this.isLive = false;
		this.isRecordingPaused = false;
	}

	@Override
	public void init()
	{
		super.init();
	}

	protected void initializeStorageSystem()
	{
		
	}
	
	protected void initPurgeController()
	{
	}
	
	/**
	 * Returns no chunk, so nothing is fetched from storage through this store.
	 */
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestEntry)
	{
		return null;
	}
	
	/**
	 * Replaces any existing manifest with a new repeater manifest and must call initialize() on it
	 * before the store uses it.
	 */
	public void createManifest()
	{
		this.manifest = new DvrRepeaterManifest(this);
		manifest.initialize();
	}
	
	protected void removeArtifacts(Collection<DvrManifestEntry> entries)
	{
		
	}
	
	/**
	 * The live flag is the only state flag this class lets callers change after construction.
	 */
	public void setIsLive(boolean isLive)
	{
		this.isLive = isLive;
	}
	
	/**
	 * startRecording, pauseRecording, resumeRecording and stopRecording all log a warning and
	 * return false, matching canRecord being false.
	 */
	public boolean startRecording()
	{
		WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.getChars(59 + 93,""), FileChunk.getChars(-50 - -21,""), getContextStr()));
		return false;
	}
	
	public boolean pauseRecording()
	{
		WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.insert("",22 + 20), FileChunk.getChars(63 * 47,""), getContextStr()));
		return false;
	}
	
	public boolean resumeRecording()
	{
		WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.getChars(-2 - 27,""), Base64.insert("",-38 - -2), getContextStr()));
		return false;
	}
	
	@Override
	public boolean stopRecording()
	{
		WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.getChars(11 - 15,""), Base64.insert("",23 * 37), getContextStr()));
		return false;
	}
	
}
