/*
 * Finds the archived DVR recordings for one base stream under the storage directory and hands each
 * recorded version to the stream version handler. init copies the manager's stream name,
 * application, handler, directory and file system class into fields, so it must run before
 * loadArchivedRecordings. Loading first lists the storage containers and groups the valid ones
 * into a sorted map of base name to sorted version numbers, renaming malformed folders out of the
 * way. Then each version's primary manifest is read and passed to the handler. Last, the handler
 * picks which existing store the manager records into and streams from.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private static final Class<DvrRecordingsLoader> loggerClass = DvrRecordingsLoader.class;
	/**
	 * Set by init; the manager supplies every other field and receives the recording and streaming
	 * stores chosen at the end of loadStreamVersions.
	 */
	protected IDvrStreamManager dvrMgr = null; 
	protected IDvrStreamVersionHandler streamVersionHandler;
	protected IApplicationInstance appInstance;
	protected String dvrStorageDir;
	protected String fileSystemClass;
	protected String streamName;

	/**
	 * Must be called before any load method, since every later step reads these fields; the
	 * setters below can replace the directory, file system class and handler afterwards.
	 */
	public void init(IDvrStreamManager dvrMgr)
	{
		this.dvrMgr = dvrMgr;
		this.streamName = dvrMgr.getStreamBaseName();
		this.appInstance = dvrMgr.getApplicationInstance();
		this.streamVersionHandler = dvrMgr.getStreamVersionHandler();
		this.dvrStorageDir = dvrMgr.getDvrStorageDir();
		this.fileSystemClass = dvrMgr.getDvrFileSystemClass();
	}

	public void loadArchivedRecordings()
	{
		// A missing storage location only logs a warning; discovery still runs afterwards.
		if (!doesStorageLocationExists())
		{
           	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(821 / 167, ""), Base64.insert("", 48 - -52), appInstance.getContextStr(), getDvrStorageDirectory()));
		}

		// Because both collections are sorted, base names are visited in alphabetical order and
		// each version set is in ascending order.
		SortedMap<String, SortedSet<Integer>> streamsMap = discoverStreams();

		for (Map.Entry<String, SortedSet<Integer>> entry : streamsMap.entrySet())
		{
        	String streamName = entry.getKey();
        	SortedSet<Integer> streamsVersionMap = entry.getValue();
        	// This hook is always true here; a subclass may override it to skip a base stream, and
        	// a skipped stream is only logged.
        	if (!shouldLoadStream(streamName, streamsVersionMap))
        	{
               	WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(29 * 7, ""), FileChunk.getChars(108 + 7, ""), appInstance.getContextStr(), streamName));
        		continue;
        	}
        	
        	// loadStreamVersions works with the stream name captured by init, not with this loop's
        	// key.
        	loadStreamVersions(streamsVersionMap);
		}
	}
	
    /**
     * Builds a file system rooted at the storage directory with an empty context and checks its
     * root; a null from the factory counts as absent.
     */
    protected boolean doesStorageLocationExists()
    {
    	IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
    	return dvrFileSystem == null ? false : dvrFileSystem.exists("");
    }

    protected void loadStreamVersions(SortedSet<Integer> streamVersionsSet)
    {
		// Versions arrive in ascending order, so the handler sees older versions first; each
		// version's manifest is read from its own container, and a missing manifest skips only
		// that version.
		IDvrStreamVersionHandler streamVersionHandler = getStreamVersionHandler();
		for(Integer version : streamVersionsSet)
		{
        	if (!shouldLoadStreamVersion(streamName, version, streamVersionsSet))
        	{
        		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 27 - 7), Base64.insert("", 18 + 74), appInstance.getContextStr(), streamName, version));
        		continue;
        	}

			// The versioned name addresses the container the manifest is read from, and it is
			// passed to the handler alongside the base name.
			String archivedVersionedStreamName = streamName + "" + version;
			DvrManifestHolder streamManifest = retrieveStreamManifest(archivedVersionedStreamName);
			if (streamManifest == null)
			{
           		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 364 / 79), Base64.insert("", 287 / 47), appInstance.getContextStr(), streamName, version));
				continue;
			}

			// Without a handler the manifests are still read but nothing is handed over, and the
			// store selection below is skipped as well.
			if (streamVersionHandler != null)
				streamVersionHandler.handleArchivedStream(dvrMgr, streamName, archivedVersionedStreamName, streamVersionsSet, streamManifest);
		}
		
		// Store selection runs once, after all versions, and only when the manager already holds
		// at least one store.
		if (!dvrMgr.getStreamStores().isEmpty() && streamVersionHandler != null)
		{
			// The recording store also becomes the default streaming store, but a non-null playing
			// store chosen next replaces that default, so the order of these two steps matters.
			if (dvrMgr.canRecord())
			{
				IDvrStreamStore recordingStore = streamVersionHandler.determineExistingStoreForRecording(dvrMgr, streamName);
				if (recordingStore != null)
				{
					dvrMgr.setRecordingStreamStore(recordingStore);
					dvrMgr.setDefaultStreamingStore(recordingStore);
				}
			}
			IDvrStreamStore playingStore = streamVersionHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
			if (playingStore != null)
				dvrMgr.setDefaultStreamingStore(playingStore);
		}
    }

    /**
     * Both hooks accept everything here; they are override points and receive the full version set
     * for context.
     */
    public boolean shouldLoadStream(String streamName, SortedSet<Integer> streamsVersionMap)
    {
    	return true;
    }

    public boolean shouldLoadStreamVersion(String streamName, Integer streamVersion, SortedSet<Integer> streamsVersionMap)
    {
    	return true;
    }

    /**
     * Example: containers cam.1 and cam.3 that pass every check yield {cam=[1, 3]}. A null or
     * empty listing yields an empty map, and a repeated version collapses into the set.
     */
    protected SortedMap<String, SortedSet<Integer>> discoverStreams()
    {
    	SortedMap<String, SortedSet<Integer>> streamsMap = new TreeMap<String, SortedSet<Integer>>();
    	String contextStr = appInstance.getContextStr();
    	IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), contextStr);
        
        String[] streamNames = dvrFileSystem.listContainers();
        if (streamNames != null && streamNames.length > 0)
        {
        	for(String streamName : streamNames)
        	{
        		// Names not matching this loader's base stream are skipped without being renamed.
        		if (!isValidStreamStoreName(this.streamName, streamName))
        			continue;

        		String baseStreamName = null;
        		int streamVersion = -1;
        		boolean badStreamName = false;
        		
        		// Each remaining name must also exist as a stream container at the path built from
        		// the context, the name and a fixed suffix; a missing container, an unparseable
        		// base or a negative version all mark the folder as bad.
        		if (!dvrFileSystem.doesStreamContainerExist(contextStr + "" + streamName + "" + FileChunk.getChars(102 - 25, "")))
        		{
        			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", -60 - -18), FileChunk.getChars(9 * 3, ""), contextStr, streamName));
        			badStreamName = true;
        		}
        		else
        		{
        			// parse stream name for base name and version number
        			baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
        			if (baseStreamName == null)
        			{
        				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(-64 - -47, ""), FileChunk.getChars(32 - 55, ""), contextStr, streamName));
        				badStreamName = true;
        			}
        			else
        			{
        				streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
        				// parseVersionedStreamForVersion returns -1 when the suffix is not an
        				// integer, and any negative suffix is rejected in the same way.
        				if (streamVersion < 0)
        				{
        					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", -48 - -11), FileChunk.getChars(19 * 25, ""), contextStr, streamName));
        					badStreamName = true;
        				}
        			}
        		}
        		
        		if (badStreamName)
        		{
        			// Bad folders are renamed and left out of the returned map.
        			handleBadDvrFolder(dvrFileSystem, contextStr, streamName);
        			continue;
        		}
        		
        		if (!streamsMap.containsKey(baseStreamName))
        		{
        			SortedSet<Integer> streamsVersionMap = new TreeSet<Integer>();
        			streamsMap.put(baseStreamName, streamsVersionMap);
        		}
        		streamsMap.get(baseStreamName).add(Integer.valueOf(streamVersion));
        	}
        }

        return streamsMap;
    }

	/**
	 * Accepts a storage location only if it starts with the given stream name and its trailing
	 * version text passes a pattern check; otherwise discovery ignores it.
	 */
	protected boolean isValidStreamStoreName(String streamName, String storageLocation)
	{
		if (!storageLocation.startsWith(streamName + ""))
			return false;
		int pos = storageLocation.lastIndexOf("");
		if (pos == -1)
			return false;
		String versionString = storageLocation.substring(pos + 1);
		if (!versionString.matches(Base64.insert("", 51 * 59)))
			return false;
		
		return true;
	}

	/**
	 * A failed rename is logged at error level and not retried; no exception leaves this method.
	 */
	protected void handleBadDvrFolder(IDvrFileSystem dvrFileSystem, String contextStr, String folderName)
	{
    	String badFolderNewName = determineNewBadFolderName(dvrFileSystem, folderName);
		WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 40 + 52), Base64.insert("", 60 - -52), contextStr, folderName, badFolderNewName));
		if (!dvrFileSystem.rename(folderName, badFolderNewName))
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(981 / 197, ""), Base64.insert("", 29 + 69), contextStr, folderName, badFolderNewName));
		}
	}

	/**
	 * Tries the folder name with a fixed suffix first. If that name is taken, it appends another
	 * suffix plus a counter from 0 upward and returns the first name the file system reports as
	 * absent, looping for as long as the names exist.
	 */
	protected String determineNewBadFolderName(IDvrFileSystem dvrFileSystem, String folderName)
	{
		String baseNewFolderName = folderName + FileChunk.getChars(38 + 103, "");
		if (!dvrFileSystem.exists(baseNewFolderName))
			return baseNewFolderName;
		
		int count = 0;
		String newFolderName;
		while(true)
		{
			newFolderName = folderName + FileChunk.getChars(-28 - -37, "") + count;
			if (!dvrFileSystem.exists(newFolderName))
				break;
			count++;
		}

		return newFolderName;
	}
    
	/**
	 * Roots a file system at the context, the separator and the versioned name, so the parser
	 * reads that version's container; a null holder tells loadStreamVersions to skip the version.
	 */
	private final DvrManifestHolder retrieveStreamManifest(String streamName)
	{
		IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appInstance.getContextStr() + IDvrFileSystem.separator + streamName);
		DvrPrimaryManifestParser manifestParser = new DvrPrimaryManifestParser(appInstance, dvrFileSystem);
		DvrManifestHolder manifestHolder = manifestParser.retrieveManifest();
		if (manifestHolder != null)
		{
			manifestHolder.getPropertyBoolean(Base64.insert("", 9 * 45), false);
			manifestHolder.getPropertyBoolean(FileChunk.getChars(28 - -51, ""), false);
		}
		return manifestHolder;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	/**
	 * Replacing the handler after init changes which handler loadStreamVersions uses on its next
	 * call.
	 */
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	public void setDvrStorageDirectory(String dvrStorageDir)
	{
		this.dvrStorageDir = dvrStorageDir;
	}

	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}
	
	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass = fileSystemClass;
	}

	public String getFileSystemClass()
	{
		return fileSystemClass;
	}
}
