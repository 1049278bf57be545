/*
 * Rebuilds the in-memory DVR manifest from storage. The primary manifest is parsed first. Then
 * each container listed by the file system is read through DvrManifestContainerParser, and every
 * DvrEntryHolder is converted into a typed manifest entry according to its type code. Each
 * container's converted entries are added to the manifest as one batch. Entries older than the
 * primary manifest's start may then be purged. The manifest and primary holder are replaced on
 * every load, so getManifest and getMainManifestInfo reflect only the most recent call. The
 * artifact flag must be set before loading to take effect.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader
{
	private static final Class<DvrManifestReader> logClass = DvrManifestReader.class;
	
	private IDvrFileSystem fileSystem;
	private IApplicationInstance appInstance;
	
    private DvrManifestHolder mainManifestHolder;
    private IDvrManifest manifest;
    private boolean artifactNotRequired;

	/**
	 * The manifest starts as an empty internal manifest, so getManifest never returns null even
	 * before a load.
	 */
	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.manifest = new DvrInternalManifest();
		this.mainManifestHolder = null;
		this.artifactNotRequired = false;
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifestHolder;
	}
	
	/**
	 * When set, chunk and metadata entries are built even if their artifact file is not found.
	 */
	public void setArtifactDoesntNeedToExistToLoad(boolean set)
	{
		this.artifactNotRequired = set;
	}
	
	/**
	 * Returns true only if the primary manifest was read and no exception escaped. If the primary
	 * manifest is missing, false is returned and no container is examined. After an exception the
	 * manifest may hold the containers added before the failure.
	 */
	public boolean loadManifestFromFileSystem()
	{
		manifest = new DvrInternalManifest();
		mainManifestHolder = null;
		boolean res = false;
		
    	try
		{
    		DvrPrimaryManifestParser mgr = new DvrPrimaryManifestParser(appInstance, fileSystem);
    		mainManifestHolder = mgr.retrieveManifest();
            if (mainManifestHolder != null)
            {
        		DvrManifestContainerParser parser = new DvrManifestContainerParser(appInstance, fileSystem);
            	String containers[] = fileSystem.listContainers();
            	if (containers != null && containers.length > 0)
            	{
    				for(int i=0;i<containers.length;i++)
    				{
    	    			String containerPath = containers[i];
    	    			List<DvrEntryHolder> entries;

    	    			entries = parser.retrieveContainerManifest(containerPath);
    	    			// A container whose manifest could not be read gives null and is skipped.
    	    			// The other containers still load.
    	    			if (entries != null)
    	    			{
    	    				List<DvrManifestEntry> manList = new ArrayList<DvrManifestEntry>();

    	    				for(DvrEntryHolder holder: entries)
	    	    			{
    	    					MediaCodecInfoAudio audioInfo = null;
    	    					MediaCodecInfoVideo videoInfo = null;
    	    					DvrManifestEntry manEntry = null;
	    	    				switch(holder.type)
	    	    				{
	    	    					// Codec entry. Audio or video info is created only when the
	    	    					// decoded bytes are non-empty. Otherwise null is passed for
	    	    					// that track.
	    	    					case 999:
	    	    					{
		    	    					byte audioSerialized[] = Base64.decode(holder.audioCodec);
		    	    					if (audioSerialized != null && audioSerialized.length > 0)
		    	    					{
		    	    						audioInfo = new MediaCodecInfoAudio();
		    	    						audioInfo.deserialize(audioSerialized, 0, audioSerialized.length);
		    	    					}
		    	    					
		    	    					byte videoSerialized[] = Base64.decode(holder.videoCodec);
		    	    					if (videoSerialized != null && videoSerialized.length > 0)
		    	    					{
		    	    						videoInfo = new MediaCodecInfoVideo();
		    	    						videoInfo.deserialize(videoSerialized, 0, videoSerialized.length);
		    	    					}
		    	    					
		    	    					manEntry = new DvrManifestCodecEntry(holder.index, holder.start, holder.packetTime, holder.utcTime, audioInfo, videoInfo);
	        	    					break;
	        	    				}
	    	    					// Time map entry. Its record carries the DVR time, packet
	    	    					// time, UTC time and name from the holder.
	    	    					case 998:
	    	    					{
	    	    						TimeMapRecord timeMapRecord = new TimeMapRecord(holder.dvrTime, holder.packetTime, holder.utcTime, holder.name);
	    	    						manEntry = new DvrManifestTimeMapEntry(holder.index, holder.chunkIndex, holder.start, holder.packetTime, holder.utcTime, timeMapRecord);
	    	    						break;
	    	    					}
	    	    					// Metadata entry. When the artifact check fails, manEntry
	    	    					// stays null and the entry is silently dropped.
	    	    					case 0:
	    	    						if (artifactNotRequired || doesArtifactExist(containerPath, holder.path))
	    	    						{
	    	    							DvrChunkArtifact artifact = new DvrChunkArtifact(containerPath, holder.path, holder.size);
	    	    	    					byte[] encoded = Base64.decode(holder.metadata);
	    	    	    					manEntry = new DvrManifestOnMetadataEntry(holder.index, holder.start, holder.packetTime, holder.utcTime, artifact, encoded);
	    	    						}
	    	    						break;
	    	    					// These three type codes become chunk entries that keep the
	    	    					// holder's own type. The stop time is used only here.
	    	    					case 8:
	    	    					case 9:
	    	    					case 18:
		    	    					if (artifactNotRequired || doesArtifactExist(containerPath, holder.path))
		    	    					{
			    	    					DvrChunkArtifact artifact = new DvrChunkArtifact(containerPath, holder.path, holder.size);
	
	    	    							manEntry = new DvrManifestChunkEntry(holder.type, holder.index, holder.start, holder.stop, holder.packetTime, holder.utcTime, artifact);
	    	    							
	    	    							// Encryption info is optional and is attached only
	    	    							// when the attribute was present.
	    	    							if (holder.encBase64 != null)
	    	    							{
	    	    								DvrEncryptionInfoHolder encHolder = new DvrEncryptionInfoHolder();
	    	    								encHolder.deserializeBase64(holder.encBase64);
	    	    								((DvrManifestChunkEntry)manEntry).setEncryptions(encHolder);
	    	    							}
		    	    					}
	    	    						break;
	    	    					// Any other type code is logged with the holder's toString and
	    	    					// produces no entry.
	    	    					default:
	    	    						WMSLogger.getLogger(logClass).warn(FileChunk.getChars(204 / 36, "") + holder);
	    	    						break;
	    	    				}
	    	    				
	    	    				if (manEntry != null)
	    	    					manList.add(manEntry);
	    	    			}
    	    				
    	    				// Each container's entries are handed over in one call, after all of
    	    				// its holders are converted.
    	    				manifest.addToManifest(manList);
    	    			}
    				}
            	}
            	
            	// purge entries before the main manifest start when the two start timecodes differ by more than 10 seconds
            	long mainManifestStartTimecode = mainManifestHolder.getPropertyLong(FileChunk.getChars(1053 / 239, ""), 0);
            	// A value of 0 means the property is absent, so both start timecodes must be
            	// positive before any purge. For example, 50000 and 65000 give a delta of 15000,
            	// which is more than 10000, so entries relative to 50000 are purged. 50000 and
            	// 58000 give 8000, so nothing is purged.
            	if (mainManifestStartTimecode > 0)
            	{
    				long manifestStartTimecode = mainManifestHolder.getPropertyLong(FileChunk.getChars(-8 - -56, ""), 0);
    				if (manifestStartTimecode > 0)
    				{
    					long delta = Math.abs(manifestStartTimecode - mainManifestStartTimecode);
    					if (delta > 10000)
    					{
                    		DvrManifestEntryRangeGroup manifestEntries = manifest.getEntriesToPurge(mainManifestStartTimecode);
                    		manifest.purgeEntries(manifestEntries);
    					}
    				}
            	}
            	
            	// Reached even if no containers were listed, so an empty manifest can still count
            	// as a successful load.
            	res = true;
            }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 17 * 21), FileChunk.getChars(217 / 41, "")), e);
			e.printStackTrace();
		}
		
		return res;
	}

    /**
     * Returns false when no file system is set. Chunk and metadata entries are then dropped unless
     * the artifact flag is on.
     */
    protected boolean doesArtifactExist(String containerPath, String path)
    {
    	boolean res = false;
		if (fileSystem != null)
			res = fileSystem.exists(containerPath, path);
    	return res;
    }
}
