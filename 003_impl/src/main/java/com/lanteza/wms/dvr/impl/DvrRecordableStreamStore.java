/*
 * Stream store that can both record and play. It keeps its chunks and manifests in a container
 * named from the application context and the normalized stream name. An optional chunk
 * interceptor, chosen by a property during init, can veto a storeChunks call before the base class
 * stores anything. The file system and manifest writer are set up lazily and only once, recording
 * stops when the recorded duration passes the configured maximum, and purging deletes chunk files
 * before asking the manifest writer to purge the manifests for every container those chunks lived
 * in.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * The {@code DvrRecordableStreamStore} is the base recording implementation.
 * 
 */
public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
    private static final Class<DvrRecordableStreamStore> loggerClass = DvrRecordableStreamStore.class;

    /**
     * Set once in the constructor and passed to the file-system factory when storage is first
     * initialised.
     */
    protected String streamContainer;
    /**
     * Guards initializeStorageSystem so that the file system and manifest writer are created only
     * once.
     */
    protected boolean storageSystemInitialized;
    /**
     * Stays null unless the interceptor property names a class, in which case every storeChunks
     * call consults it.
     */
    private IDvrChunkInterceptorDelegate chunkInterceptor = null;

    public DvrRecordableStreamStore(IDvrStreamManager dvrManager, String streamName)
    {
        super(dvrManager, streamName);

        super.canRecord = true;
        super.canPlay = true;

        streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);
    }

    
    /**
     * Returns -1 without storing anything when the interceptor rejects the chunks; otherwise
     * returns whatever the base class returns.
     */
    @Override
	public long storeChunks(int audioDuration, DvrPacketHolder audioPacketHolder, int videoDuration, DvrPacketHolder videoPacketHolder, int dataDuration, DvrPacketHolder dataPacketHolder) {
    	
    	if(chunkInterceptor != null)
    	{
    		if(!chunkInterceptor.shouldStoreChunk(audioDuration, audioPacketHolder, videoDuration, videoPacketHolder, dataDuration, dataPacketHolder))
    		{
    			return -1;
    		}
    	}
    	
    	return super.storeChunks(audioDuration, audioPacketHolder, videoDuration, videoPacketHolder, dataDuration, dataPacketHolder);
	}


	@Override
    public void init()
    {
        super.init();
        
        // A missing property falls back to the empty string, which the check below treats as no
        // interceptor.
        String interceptor = super.properties.getPropertyStr(FileChunk.getChars(40 - 34, ""), "");
        
        
        if(!StringUtils.isEmpty(interceptor))
        {
        	chunkInterceptor = DvrChunkInterceptorFactory.createInstance(this, interceptor);
        }
        
        
    }

    /**
     * Locates the storage system in which chunks and manifests will be stored
     * and creates it if it does not exist.
     */
    protected void initializeStorageSystem()
    {
        // The flag is set whether or not the file system could be created, so a later call does
        // not repeat the setup.
        if (!storageSystemInitialized)
        {
            IApplicationInstance appInstance = super.dvrManager.getApplicationInstance();

            super.fileSystem = DvrFileSystemFactory.createInstance(appInstance, super.dvrManager.getDvrFileSystemClass(),
                    super.dvrManager.getDvrStorageDir(), streamContainer);

            // Depends on the file system created just above, so these two assignments must stay in
            // this order.
            super.manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, super.manifestPersisterClass, super.fileSystem, this);

            if (!super.fileSystem.doesFileSystemExist())
            {
                if (!super.fileSystem.createFileSystem())
                {
                    String errMsg = String.format(Base64.insert("", 674 / 101), Base64.insert("", 31 + 123), getContextStr(), super.fileSystem);
                    WMSLoggerFactory.getLogger(loggerClass).error(errMsg);

                }
            }

            storageSystemInitialized = true;
        }
    }

    protected void stopIfMaximumRecordingReached()
    {
        // Type codes match the packet types in DvrPacketConverter: 8 for audio, 9 for video; the
        // video duration is measured when the stream has video, otherwise the audio duration.
        int selType = 8;
        if (hasVideo())
        {
            selType = 9;
        }
        
        // With no manifest loaded there is no recorded duration to check, so recording continues.
        if(super.manifest == null) return;
        
        // The limit is converted to milliseconds: maxRecordingLengthSeconds of 3,600 stops
        // recording once the recorded duration exceeds 3,600,000.
        if (super.manifest.getRecordedDuration(selType) > (super.maxRecordingLengthSeconds * 1000L))
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 21 * 23), getContextStr(), super.maxRecordingLengthSeconds));
            stopRecording();
        }
    }

    protected void initPurgeController()
    {
        // The factory returns null when the configured class is invalid, leaving no purge
        // controller.
        super.purgeController = DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass);
    }


    /**
     * Constructs the unique container name to hold the media and metadata artifacts.
     * 
     * @param appInstance
     *            the application instance that owns the stream
     * @param streamName
     *            the name of the stream
     * 
     * @return the fully qualified container name
     */
    protected String initStreamContainer(IApplicationInstance appInstance, String streamName)
    {
        String normalizedStreamName = normalizeStreamName(streamName);
        // Joins the application context string and the normalized stream name with the file-system
        // separator, giving one container per stream per application instance.
        return appInstance.getContextStr() + IDvrFileSystem.separator + normalizedStreamName;
    }

    /**
     * Retrieves the chunk from the DVR store
     * 
     * @param dvrChunkRangeData
     *            the manifest entry describing the chunk to retrieve
     * @return the data for this chunk
     */
    protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry dvrChunkRangeData)
    {
        DvrChunk chunk = null;
        DvrChunkArtifact objToRetrieve = dvrChunkRangeData.getDvrArtifact();

        // Reads the chunk from the path stored in the manifest entry's artifact.
        chunk = DvrChunkReaderUtils.retrieveChunk(this, super.dvrManager.getApplicationInstance(), objToRetrieve.getPath());

        return chunk;
    }

    /**
     * Signal the manifest it should load
     */
    public void createManifest()
    {
        // Passes whatever manifestWriter is set at this point, so the manifest writes through the
        // writer built in initializeStorageSystem when that has already run.
        super.manifest = new DvrPersistedManifest(this, super.manifestWriter);
        super.manifest.initialize();
        super.isManifestLoaded = true;

    }

    
    /**
     * A null partition leaves the set unchanged.
     */
    protected void getUniqueContainerSet(SortedSet<String> set, Collection<DvrManifestEntry> partition)
    {

        if (partition == null)
        {
            return;
        }

        for (DvrManifestEntry artifact : partition)
        {
            addUniqueContainer(set, artifact);
        }
        

    }

    protected void addUniqueContainer(SortedSet<String> set, DvrManifestEntry artifact)
    {
        // Entries that aren't chunk entries, or have no artifact, add nothing; the sorted set
        // keeps each container name once.
        if(artifact != null && artifact instanceof DvrManifestChunkEntry)
        {
            DvrChunkArtifact chunk = ((DvrManifestChunkEntry)artifact).getDvrArtifact();
            if(chunk != null) set.add(chunk.container);
        }
    }
    protected void removeArtifacts(Collection<DvrManifestEntry> partition)
    {
        // Nothing is deleted for an empty partition or before a file system exists.
        if (partition == null || partition.isEmpty() || super.fileSystem == null)
        {
            return;
        }

        SortedSet<String> containers = new TreeSet<String>();
        
        // Containers are gathered before deletion so the manifest purge below knows every
        // container the removed chunks belonged to.
        getUniqueContainerSet(containers,partition);

        for (DvrManifestEntry entry : partition)
        {
        	// Non-chunk entries have no file of their own to delete.
        	if (entry == null || !(entry instanceof DvrManifestChunkEntry))
        	{
                continue;
        	}
        	DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)entry;
            DvrChunkArtifact chunk = chunkEntry.getDvrArtifact();
            super.fileSystem.delete(chunk.getPath());
        }
        
        // Runs after the files are deleted, once for the whole set of containers rather than once
        // per entry.
        super.manifestWriter.purgeIndividualManifests(containers);


    }

}
