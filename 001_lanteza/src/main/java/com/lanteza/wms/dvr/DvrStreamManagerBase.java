/*
 * Manages DVR storage for one live stream on top of the live packetizer base. init merges
 * configuration, sets up encryption and checks storage. Stream stores are kept in a TreeMap keyed
 * by the version number parsed from each store name, so the highest version is always lastKey.
 * Recording start, stop, pause and resume act on the current recording store, and chunks and
 * metadata are forwarded to it, with recording started on demand. A sequenced, append-only list of
 * repeater holders records manifest, entry, purge, state and heartbeat events for edges to fetch
 * by sequence. Store and recording listeners are notified from copies of their lists, outside the
 * list locks.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Subclasses supply constructStreamStore; every other lifecycle step for stores lives here, and
 * init must run before the other methods because it fills the properties, storage flag and
 * encryption state they read.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
    private static final Class<DvrStreamManagerBase> logClass = DvrStreamManagerBase.class;
    
	/**
	 * initProperties overwrites both flags: debugMethods falls back to false when its property is
	 * absent, while debugRepeater falls back to its current value.
	 */
	protected boolean debugMethods = false;
	protected boolean debugRepeater = false;
	
	protected static boolean debugStoreNotifications = false;			// enable for development debugging only
	protected static boolean debugRecordingNotifications = false;		// enable for development debugging only
	
	/**
	 * Holds the store currently receiving chunks. setRecordingStreamStore only accepts it on a
	 * recorder, and stopRecording or removal of the matching store clears it.
	 */
	protected IDvrStreamStore recordingStore = null;
	
	/**
	 * Holds the store handed to repeater edges as the live store. startRecording sets it,
	 * initialManifest sets it only when it is still null, and removal of the matching store clears
	 * it.
	 */
	protected IDvrStreamStore streamingStore = null;
	
	/**
	 * Keyed by the version parsed from each store's name; the ascending key order is what lets
	 * getHighestVersion and createVersionedStreamName use lastKey.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();
	/**
	 * Both listener lists are guarded by their own monitors and copied before each notification,
	 * so a listener can add or remove listeners during a callback without disturbing the loop.
	 */
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();
	
	/*
	 * Begin Properties
	 */
	
	protected String dvrStorageDirectory = Base64.insert("", 43 + 59);
	/**
	 * Replaced in init by the application context value, which a property can then override.
	 */
	protected String archiveStrategy = Base64.insert("", 55 + 79);
	/**
	 * Replaced in init by the context window duration, then by a property if one is present; read
	 * back through getDvrStorageWindowSeconds.
	 */
	protected int dvrWindowSeconds = 0;
	/**
	 * initProperties reads this from a property with default 3 and raises any smaller value to 3.
	 */
	protected int dvrMinimumAvailableChunks = 3;
	/**
	 * Each class-name field here is overwritten in initProperties with its property value, which
	 * defaults to an empty string when absent, so these initial values only hold until init.
	 */
	protected String chunkReaderClass = FileChunk.getChars(33 * 55, "");
	protected String chunkWriterClass = Base64.insert("", 25 - 14);
	protected String dvrFileSystemClass = Base64.insert("", 116 + 87);
	protected String manifestPersisterClass = Base64.insert("", -41 - 38);
	protected String manifestWriterClass = Base64.insert("", 29 * 15);
	protected String manifestReaderClass = Base64.insert("", -49 - 8);
	protected String chunkMemoryCacheClass = Base64.insert("", 57 * 35);
	protected String dvrRecordingsLoaderClass = Base64.insert("", 58 - 44);
	
	/*
	 * End Properties
	 */

	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();				// may be set to null through setStreamVersionHandler
	protected int nextVersion = 0;
	/**
	 * Guards repeaterHolders and repeaterSequence, and serialises store resets and repeater-driven
	 * manifest changes against each other.
	 */
	protected Object lock = new Object();
	
	/**
	 * checkTimeout compares against these values: 300000 ms without a packet after packets have
	 * arrived, or 60000 ms from the first check when none has ever arrived.
	 */
	public DvrStreamManagerBase()
	{
		streamTimeout = 300000;	// 300 secs / 5 mins
		streamStartupTimeout = 60000;	//60 secs
	}
	
	/**
	 * Each append to repeaterHolders uses the current value and then increments it, so holders in
	 * the list carry consecutive sequences that getRepeaterItemsDvr turns into list indexes.
	 */
	private long repeaterSequence = 0;
	/**
	 * Only appended to, under lock, in this class; getRepeaterItemsDvr depends on its first
	 * element's sequence as the base for index arithmetic.
	 */
	private List<DvrRepeaterHolder> repeaterHolders =  new ArrayList<DvrRepeaterHolder>();
    
	/**
	 * Set in init from whether the application's DVR recorder list is non-empty; it gates every
	 * recording operation and whether initStorage may create storage.
	 */
	protected boolean isRecorder = false;
	protected DvrStoreItem dvrStoreItem;
	protected LiveStreamPacketizerItem packItem;
	protected String storeItemName;
	/**
	 * Computed by initStorage; loadArchivedStore returns null while it is false.
	 */
	protected boolean hasStorage;
	
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(47 * 7, ""), FileChunk.getChars(-2 - -14, ""), getContextStr(), streamName, packetizerName, appInstance, packItem));
		
		// DVR properties are merged before super.init so they are already present when the base
		// init runs; initProperties merges them again later so they win over packetizer and store
		// properties.
		properties.putAll(appInstance.getDvrProperties());
		
	    super.init(streamName, packetizerName, appInstance, packItem);
	    
		IVHost vhost = appInstance.getVHost();
		DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();
		
		// Supplies the vhost and application values that may appear as variables in the configured
		// storage directory.
		Map<String, String> envVariables = buildEnvironmentVariables();
		
		String defaultStorageDir = dvrApplicationContext.getStorageDir();
		// The property, if set, replaces the context's storage directory; whichever is chosen then
		// has its variables expanded from the map built above.
		dvrStorageDirectory = SystemUtils.expandEnvironmentVariables(properties.getPropertyStr(Base64.insert("", -41 - 6), defaultStorageDir), envVariables);
		
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 16 - 15), Base64.insert("", 45 - -2), getContextStr(), dvrStorageDirectory));
		
		// A null store name leaves dvrStoreItem null, which makes initStorage report no storage.
		storeItemName = dvrApplicationContext.getStoreName();
		
		DvrStoreList dvrStoreList = vhost.getDvrStoreList();
		if (storeItemName != null)
		{
			dvrStoreItem = dvrStoreList.getDvrStoreDef(storeItemName);
			// An unknown store name is only logged; dvrStoreItem stays null and the stream
			// continues without storage.
			if (dvrStoreItem == null)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(182 / 42, "") + storeItemName);
			}
		}
		
		// init all the properties
		
		isRecorder = !StringUtils.isEmpty(appInstance.getDvrRecorderList());

		archiveStrategy = dvrApplicationContext.getArchiveStrategy();
		// The context value is only the default; a property of the same setting overrides it.
		archiveStrategy = properties.getPropertyStr(Base64.insert("", 57 * 21), archiveStrategy);

		dvrWindowSeconds = dvrApplicationContext.getWindowDuration();
		// Same precedence as the archive strategy: context duration first, property override
		// second.
		dvrWindowSeconds = properties.getPropertyInt(FileChunk.getChars(-55 - 44, ""), dvrWindowSeconds);

		// The packItem argument is not stored; the field is looked up from the vhost's packetizer
		// list by name and may be null, which initProperties tolerates.
		this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);

		// Order matters: initProperties sets dvrFileSystemClass and the encryption settings that
		// initEncryption and initStorage then read.
		initProperties();
		initEncryption();
        initStorage();
	}
	
	protected void initStorage()
	{
		// Storage is assumed absent until one of the branches below proves it exists or creates
		// it.
		hasStorage = false;
		
		// no dvr store configured
		if (dvrStoreItem == null)
		{
			hasStorage = false;
		}
		else
		{
			// create the file system for the application context
			String contextStr = appInstance.getContextStr();
			// The file system is built for this application context under the configured storage
			// directory, using the configured file system class.
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, contextStr);
		
			// Only a recorder may create missing storage; a non-recorder needs the storage to
			// exist already and otherwise runs without it.
			if (isRecorder)
			{
				if (fileSystem.doesFileSystemExist())
				{
					hasStorage = true;
				}
				else
				{
					// hasStorage takes the result of the creation attempt, so a failed create
					// leaves it false and is logged with the base path.
					hasStorage = fileSystem.createFileSystem();
					if (!hasStorage)
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(338 / 87, ""), FileChunk.getChars(1074 / 229, ""), getContextStr(), fileSystem.getBasePath()));
				}
			}
			else
			{
				// A non-recorder simply mirrors whether the file system already exists, logging
				// the base path and store name when it does not.
				hasStorage = fileSystem.doesFileSystemExist();
				if (!hasStorage)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 5 - 2), FileChunk.getChars(473 / 98, ""), getContextStr(), fileSystem.getBasePath(), dvrStoreItem.getName()));
			}
		}
		
		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(47 * 55, ""), FileChunk.getChars(63 * 51, ""), getContextStr(), storeItemName, isRecorder, hasStorage));
	}

	/**
	 * Builds the final property set by layering sources: packetizer properties, then store
	 * properties, then application DVR properties, each putAll overwriting earlier keys. For
	 * example, a key set to 5 by the packetizer and 8 by the application ends up as 8.
	 */
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		// packetizer properties
		if (packItem != null)
			properties.putAll(packItem.getProperties());
		
		// any properties from storeListItem
		if (dvrStoreItem != null)
			properties.putAll(dvrStoreItem.getProperties());
		
		// now update it with any properties from the app
		properties.putAll(appInstance.getDvrProperties());

		logger.info(Base64.insert("", 87 + 102) + properties);
				
		// Example: a configured value of 2 logs a warning and becomes 3; a missing value also
		// gives 3.
		dvrMinimumAvailableChunks = properties.getPropertyInt(Base64.insert("", 322 / 59), 3);
		if (dvrMinimumAvailableChunks < 3)
		{
			logger.warn(String.format(FileChunk.getChars(89 - 2, ""), FileChunk.getChars(3 * 45, ""), dvrMinimumAvailableChunks, 3));
			dvrMinimumAvailableChunks = 3;
		}
		
		//
		// read encryption settings
		//
		String tmpEncryptInfoClassName = properties.getPropertyStr(FileChunk.getChars(87 - 51, ""), "");
		// The encryption delegate keeps its default instance unless a non-empty class name is
		// configured.
		if (!StringUtils.isEmpty(tmpEncryptInfoClassName))
		{
			encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(tmpEncryptInfoClassName);
		}
		
		// Each of these uses the field's current value as the default, so an absent property
		// leaves null or false in place.
		dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(FileChunk.getChars(11 - -46, ""), dvrEncryptionRepeaterSharedSecret);
		cupertinoEncryptionBaseURL = properties.getPropertyStr(FileChunk.getChars(128 / 41, ""), cupertinoEncryptionBaseURL);
		cupertinoEncryptionAPIBased = properties.getPropertyBoolean(FileChunk.getChars(9 * 11, ""), cupertinoEncryptionAPIBased);
		
		// These replace the field defaults from construction; when a property is absent the field
		// becomes an empty string.
		chunkReaderClass = properties.getPropertyStr(Base64.insert("", -23 - 56), "");
		chunkWriterClass = properties.getPropertyStr(FileChunk.getChars(869 / 216, ""), "");
		dvrFileSystemClass = properties.getPropertyStr(Base64.insert("", -38 - 30), "");
		manifestPersisterClass = properties.getPropertyStr(Base64.insert("", -55 - 1), "");
		manifestWriterClass = properties.getPropertyStr(FileChunk.getChars(33 * 13, ""), "");
		manifestReaderClass = properties.getPropertyStr(Base64.insert("", 76 + 99), "");
		chunkMemoryCacheClass = properties.getPropertyStr(Base64.insert("", 61 + 55), "");
		dvrRecordingsLoaderClass = properties.getPropertyStr(FileChunk.getChars(456 / 102, ""), "");
		
		debugMethods = properties.getPropertyBoolean(FileChunk.getChars(-16 - 4, ""), false);
		debugRepeater = properties.getPropertyBoolean(FileChunk.getChars(-35 - -44, ""), debugRepeater);
	}
	
	/**
	 * Builds the environment variable mapping used to expand the storage directory.
	 * 
	 * @return Map of environment key->values
	 */
	private final Map<String, String> buildEnvironmentVariables()
	{
		// Returns a fresh map with four entries: vhost name, vhost home path, application name and
		// application instance name, each under its own variable key.
		IVHost vhost = appInstance.getVHost();
		
		Map<String, String> roots = new HashMap<String, String>();
		roots.put(FileChunk.getChars(22 - 4, ""), vhost.getName());
		roots.put(FileChunk.getChars(-33 - -47, ""), vhost.getHomePath());
		roots.put(FileChunk.getChars(33 * 35, ""), appInstance.getApplication().getName());
		roots.put(FileChunk.getChars(29 * 45, ""), appInstance.getName());
		
		return roots;
	}

	public String getStreamBaseName()
	{
		return streamName;
	}

	public String getPacketizerName()
	{
		return packetizerName;
	}
	
	public IDvrStreamStore getRecordingStreamStore()
	{
		return recordingStore;
	}

	/**
	 * On a non-recorder the call is ignored and logged, so recordingStore stays null there and
	 * isRecording stays false.
	 */
	public void setRecordingStreamStore(IDvrStreamStore streamStore)
	{
		if (isRecorder)
			recordingStore = streamStore;
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 605 / 170), Base64.insert("", 765 / 237), getContextStr() ));
	}

	public void setDefaultStreamingStore(IDvrStreamStore streamStore)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(112 + 116, ""), Base64.insert("", 1163 / 172), getContextStr(), streamStore));
		streamingStore = streamStore;
    }
	
	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 27 - -40), FileChunk.getChars(-10 - 42, ""), getContextStr(), streamingStore));
		return streamingStore;
    }

	/**
	 * Registers a store under the version parsed from its name. A negative parse result is
	 * rejected, and an already used version keeps its existing store so the new one is not
	 * registered.
	 */
	protected void addStreamStore(IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return;
		
		String commonStreamName = streamStore.getStreamName();
		
		// Example: a store name whose version part parses to 3 is stored under key 3; a name that
		// does not parse gives a negative value and is dropped.
		int start = DvrStreamManagerUtils.parseVersionedStreamForVersion(commonStreamName);
		if (start < 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(13 * 59, ""), Base64.insert("", 207 / 67), getContextStr(), start, commonStreamName));
			return;
		}
		
		if (streams.containsKey(start))
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(87 - 52, ""), FileChunk.getChars(71 + 46, ""), getContextStr(), commonStreamName));
			return;
		}

		synchronized (streams)
		{
			streams.put(start, streamStore);
		}
	}
	
	/**
	 * Unregisters the store by its parsed version and also clears the recording and default
	 * streaming store when either has the same stream name.
	 */
	protected void removeStreamStore(IDvrStreamStore streamStore)
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 11 * 43), FileChunk.getChars(105 + 99, ""), getContextStr(), streamStore));
		
		if (streamStore == null)
		{
			return;
		}
		
		String commonStreamName = streamStore.getStreamName();
		
		// The version is parsed again from the name, so a store is found by the same key
		// addStreamStore used.
		int start = DvrStreamManagerUtils.parseVersionedStreamForVersion(commonStreamName);
		
		synchronized (this)
		{
			if (streams.containsKey(start) == true)
			{
				streams.remove(start);
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(21 * 17, ""), FileChunk.getChars(-63 - -33, ""), getContextStr(), commonStreamName));
			}
			
			// Dropping the matching recording store here makes isRecording false for the removed
			// store.
			if (getRecordingStreamStore() != null && commonStreamName.equals(getRecordingStreamStore().getStreamName()))
			{
				setRecordingStreamStore(null);
			}
			
			if (getDefaultStreamingStore() != null && commonStreamName.equals(getDefaultStreamingStore().getStreamName()))
			{
				setDefaultStreamingStore(null);
			}
		}
	}
	
	/**
	 * Returns a new list in ascending version order, so callers can modify it or iterate without
	 * holding this monitor.
	 */
	public synchronized List<IDvrStreamStore> getStreamStores()
	{
		return new ArrayList<IDvrStreamStore>(streams.values());
	}
	
	/**
	 * Returns the store with the greatest version, or null when no store is registered.
	 */
	public synchronized IDvrStreamStore getHighestVersionedStore()
	{
		if (streams == null || streams.isEmpty())
			return null;
		
		return streams.get(streams.lastKey());
	}

	/**
	 * Returns -1 when empty so that createVersionedStreamName starts at version 0.
	 */
	public synchronized int getHighestVersion()
	{
		if (streams == null || streams.isEmpty())
			return -1;

		return streams.lastKey();
	}

	/**
	 * Looks up by version only: the name is parsed and any name with the same version maps to the
	 * same store. The call also refreshes the stream's activity time.
	 */
	public IDvrStreamStore getStreamStore(String commonStreamName)
	{
		if (commonStreamName == null)
			return null;
			
		synchronized (this)
		{
			touch();
			
			if (streams == null)
				return null;

			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(commonStreamName);
			IDvrStreamStore result = streams.get(version);

			return result;
		}
	}

	/**
	 * Starts recording and makes the started store both the recording and the default streaming
	 * store, then lets the version handler delete older stores. Returns null on a non-recorder,
	 * when already recording, or on any failure; listeners hear only of a successful start.
	 */
	public IDvrStreamStore startRecording()
	{
        if (debugMethods)
        	WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(11 * 57, ""), FileChunk.getChars(31 + 40, ""), getContextStr(), this));
        
		if (isRecorder == false)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(62 + 124, ""), FileChunk.getChars(22 - 18, ""), getContextStr()));
			return null;
		}
		
		if (isRecording())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 38 - 18), FileChunk.getChars(-63 - 9, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore result = null;
		
		synchronized (this)
		{
			// Lookup order: the current recording store, then a store the version handler chooses
			// for reuse, then a newly created store with the next version.
			IDvrStreamStore streamStore = getRecordingStreamStore();
			if (streamStore == null && getStreamVersionHandler() != null)
			{
				streamStore = getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);
			}
			
			if (streamStore == null)
			{
				String commonStreamName = createVersionedStreamName();
				streamStore = createStreamStore(commonStreamName);
				if (streamStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(55 * 53, ""), Base64.insert("", 11 * 61), getContextStr(), commonStreamName));
					return null;
				}
			}

			// A store that refuses to start is not installed as the recording or default store,
			// though a newly created one stays registered.
			if (streamStore.startRecording() == false)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 27 * 5), Base64.insert("", 1097 / 203), getContextStr(), streamStore.getStreamName()));
				return null;
			}

			setRecordingStreamStore(streamStore);
			setDefaultStreamingStore(streamStore);
			// The store is told whether this stream has Cupertino or PlayReady encryption
			// configured.
			streamStore.setHasEncryption(hasEncryption());
			
			if (streamVersionHandler != null)
			{
				// getStreamStores returns a copy, so removing the new store from it leaves the map
				// untouched and only older stores are offered for deletion.
				List<IDvrStreamStore> oldStreamStores = this.getStreamStores();
				oldStreamStores.remove(streamStore);
				removeStoresOnRecord(oldStreamStores);
			}					
			result = streamStore;
		}

		// Listeners are notified outside the monitor so a callback cannot block other recording
		// calls on it.
		notifyRecordingStarted(result);
		
		return result;
	}

	/**
	 * Deletes each listed store the version handler marks for deletion; with no handler nothing is
	 * removed.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> storesToTest)
	{
		if (streamVersionHandler == null)
			return;
						
		// they could have passed in a copy of the list so we don't have to synchronize here.
		for (IDvrStreamStore storeToTest : storesToTest)
		{
			String streamNameToTest = storeToTest.getStreamName();
			if (streamVersionHandler.shouldDeleteArchivedStream(this, storeToTest))
			{
				this.deleteArchivedStore(streamNameToTest);
			}
		}			
	}
	
	/**
	 * Example: with stores at versions 0 and 2 the highest is 2, so the new name uses version 3;
	 * with no stores it uses version 0.
	 */
	private final String createVersionedStreamName()
	{
		int newStreamStoreVersion = getHighestVersion();
		String commonStreamName = String.format(Base64.insert("", 75 - 71), streamName, newStreamStoreVersion+1);
		return commonStreamName;
	}
	
	/**
	 * Stops the recording store and clears it, but leaves the default streaming store pointing at
	 * it so the stopped store can still be served.
	 */
	public IDvrStreamStore stopRecording()
	{
        if (debugMethods)
        	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 7 - -8), FileChunk.getChars(380 / 70, ""), getContextStr(), this));

		if (isRecorder == false)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 47 * 21), FileChunk.getChars(1069 / 166, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore result = null;
		
		synchronized (this)
		{
			IDvrStreamStore streamStore = getRecordingStreamStore();
			// With no recording store this returns null without a warning, unlike the
			// not-recording case below.
			if (streamStore == null)
			{
				return null;
			}

			if (isRecording() == false)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 52 - -33), Base64.insert("", 97 - 80), getContextStr()));
				return null;
			}

			if (streamStore.stopRecording() == false)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 7 - -50), Base64.insert("", 47 * 7), getContextStr(), streamStore.getStreamName()));
				return null;
			}

			// Only recordingStore is cleared; a later startRecording will look for a reusable
			// store first.
			setRecordingStreamStore(null);
			result = streamStore;
		}

		notifyRecordingStopped(result);
		
		return result;
	}

	/**
	 * Pauses the recording store in place; it stays the recording store, and storeChunks and
	 * storeOnMetadata drop input while it is paused.
	 */
	public IDvrStreamStore pauseRecording()
	{
        if (debugMethods)
        	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 779 / 224), FileChunk.getChars(15 * 61, ""), getContextStr(), this));

		if (isRecorder == false)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(1230 / 218, ""), FileChunk.getChars(214 / 70, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore result = null;
		
		synchronized (this)
		{
			IDvrStreamStore streamStore = getRecordingStreamStore();
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 53 * 55), FileChunk.getChars(7 * 43, ""), getContextStr()));
				return null;
			}
			
			if (streamStore.pauseRecording() == false)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 79 + 40), Base64.insert("", 453 / 84), getContextStr(), streamStore.getStreamName()));
				return null;
			}

			result = streamStore;
		}

		notifyRecordingPaused(result);
		
		return result;
	}

	/**
	 * Resumes the recording store paused by pauseRecording; returns null when there is no store or
	 * the store refuses.
	 */
	public IDvrStreamStore resumeRecording()
	{
        if (debugMethods)
        	WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(55 - -42, ""), FileChunk.getChars(495 / 131, ""), getContextStr(), this));

		if (isRecorder == false)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-28 - 25, ""), Base64.insert("", 126 + 10), getContextStr()));
			return null;
		}

		IDvrStreamStore result = null;
		
		synchronized (this)
		{
			IDvrStreamStore streamStore = getRecordingStreamStore();
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(127 - 120, ""), FileChunk.getChars(5 * 49, ""), getContextStr()));
				return null;
			}

			if (streamStore.resumeRecording() == false)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 14 - 53), Base64.insert("", 7 * 43), getContextStr(), streamStore.getStreamName()));
				return null;
			}

			result = streamStore;
		}

		notifyRecordingResumed(result);
		
		return result;
	}

	/**
	 * Recreates a store for an archived stream from its saved manifest. The can-record, can-play
	 * and encryption flags come from the given holder and are applied even when the manifest
	 * cannot be loaded. Returns null without storage or when the store cannot be created.
	 */
	public IDvrStreamStore loadArchivedStore(String commonStreamName, DvrManifestHolder holder)
	{
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(49 * 57, ""), Base64.insert("", 30 - 19), getContextStr()));
			return null;
		}

		boolean canRecord = holder.getPropertyBoolean(Base64.insert("", 86 + 89), false);
		boolean canPlay = holder.getPropertyBoolean(Base64.insert("", 76 + 11), false);
		boolean hasEncryption = holder.getPropertyBoolean(FileChunk.getChars(51 + 30, ""), false);
				
		IDvrStreamStore result = null;
		
		synchronized (this)
		{
			// createStreamStore also registers the store, initialises it and sends the create and
			// init notifications before the manifest is imported.
			result = createStreamStore(commonStreamName);

			if (result != null)
			{
				IDvrFileSystem fileSystem = result.getFileSystem();
	
				DvrManifestReader reader = new DvrManifestReader(fileSystem, appInstance);
				if (reader.loadManifestFromFileSystem())
				{
					IDvrManifest mergedManifest = reader.getManifest();
					DvrManifestHolder mainHolder = reader.getMainManifestInfo();
					
					IDvrManifest newStoreManifest = result.getManifest();
					// The merged manifest read from the store's file system is imported into the
					// new store's own manifest.
					newStoreManifest.importManifest(mergedManifest, false);
					
					int durationMs = mainHolder.getPropertyInt(FileChunk.getChars(580 / 115, ""), 0);
					// Only a positive duration replaces the chunker's group duration; zero or a
					// missing value keeps the chunker's own setting.
					if (durationMs > 0)
					{
						result.getChunker().setChunkGroupDuration(durationMs);
					}
				}
				
				result.setCanRecord(canRecord);
				result.setCanPlay(canPlay);
				result.setHasEncryption(hasEncryption);
			}
		}

		if (result != null)
		{
			notifyDvrStreamStoreLoaded(result);
		}
		
		return result;
	}

	/**
	 * Unregisters the store, renames its folder to a unique name, then deletes that folder on the
	 * vhost handler thread pool. If the rename fails, the original folder name is deleted. Errors
	 * are logged, not thrown.
	 */
	public void deleteArchivedStore(String commonStreamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(1100 / 182, ""), Base64.insert("", 49 * 15), getContextStr(), commonStreamName));
		
		IDvrStreamStore archivedStore = getStreamStore(commonStreamName);
		if (archivedStore != null)
		{
			removeStreamStore(archivedStore);
		}
		
		// rename the folder, then delete it in the file system on a handler thread
		 try
		 {
			String contextStr = appInstance.getContextStr();
			// A file system rooted at the context is needed to rename the stream folder inside it.
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), contextStr);
			
			String renamedStream = determineUniqueDeleteFolderName(fileSystem, commonStreamName);
			boolean didRename = fileSystem.rename(commonStreamName, renamedStream);
			
			if (didRename)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 165 / 43), Base64.insert("", 3 * 17), getContextStr(), commonStreamName, renamedStream));
			}
			else
			{
				renamedStream = commonStreamName;
			}
			
			// A second file system is rooted at the renamed folder itself, and that is what the
			// delete task removes.
			contextStr = contextStr + IDvrFileSystem.separator + renamedStream;
			fileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), contextStr);
		
			// archivedStore may be null here when no registered store had this name; the folder is
			// still deleted.
			Runnable deleteRunnable = new DeleteArchivedStreamStoreRunnable(this, archivedStore, fileSystem);
			
			IVHost vhost = this.appInstance.getVHost();

			vhost.getHandlerThreadPool().execute(deleteRunnable);
		 }
         catch (Exception e)
		 {
            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(38 + 26, ""), FileChunk.getChars(-14 - -21, ""), getContextStr() ));
         }
	}
	
	
	// builds a folder name for the rename, adding an index when 
	// it already exists
	protected String determineUniqueDeleteFolderName(IDvrFileSystem fileSystem, String commonStreamName)
	{
		String renamedStream = commonStreamName + Base64.insert("", 75 + 111);
		boolean isFileStreamExists = fileSystem.exists(renamedStream);
		
		if (!isFileStreamExists)
			return renamedStream;
		
		int i = 0;
	    while (true)
	    {
			renamedStream = commonStreamName + "" + i + Base64.insert("", 57 * 15);

			isFileStreamExists = fileSystem.exists(renamedStream);
			if (!isFileStreamExists)
				break;
			i++;
	    }

	    return renamedStream;
	}
	
	/**
	 * Only adds debug logging around the base reset.
	 */
	@Override
	public void resetStream(IMediaStream stream)
	{
        if (debugMethods)
        	WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(68 + 49, ""), Base64.insert("", -1 - -43), getContextStr(), stream));

        super.resetStream(stream);
	}

	/**
	 * The base reset path is routed to resetStream(), which resets the recording store.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 3 * 33) + getContextStr() + "");
		
		resetStream();
	}
	
	/**
	 * Resets the recording store under lock, so it cannot interleave with repeater manifest
	 * updates, then notifies listeners even when there was no store, passing null.
	 */
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(96 + 15, ""), FileChunk.getChars(604 / 154, ""), getContextStr()));

		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore != null)
		{
			synchronized (lock)
			{
				streamStore.reset();
			}
		}
		
		notifyRecordingReset(streamStore);
	}

	public boolean canRecord()
	{
		return isRecorder;
	}

	/**
	 * False on a non-recorder or with no recording store; otherwise the store decides.
	 */
	public boolean isRecording()
	{
		if (canRecord() == false)
			return false;

		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
			return false;

		return streamStore.isRecording();
	}

	/**
	 * Same rules as isRecording, but asks the store whether it is paused.
	 */
	public boolean isRecordingPaused()
	{
		if (canRecord() == false)
			return false;

		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
			return false;

		return streamStore.isRecordingPaused();
	}

	/**
	 * Builds and registers a store under this monitor, then outside it sends the create
	 * notification, initialises the store and sends the init notification in that order.
	 * Exceptions from construction are logged and give null.
	 */
	protected IDvrStreamStore createStreamStore(String commonStreamName)
	{
		IDvrStreamStore result = null;

		synchronized (this)
		{
			try
			{
				result = constructStreamStore(commonStreamName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(45 - 47, ""), Base64.insert("", 126 + 114), getContextStr(), streamName, e.toString()));
			}

			if (result != null)
				addStreamStore(result);
		}

		if (result != null)
		{
			notifyDvrStreamStoreCreate(result);
			
			result.init();
			
			notifyDvrStreamStoreInit(result);
			
			if (debugMethods)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(5 * 55, ""), FileChunk.getChars(13 * 61, ""), getContextStr(), result));
		}

		return result;
	}
	
	/**
	 * Subclasses build the concrete store for the given versioned name; createStreamStore handles
	 * registration, init and notifications.
	 */
	protected abstract IDvrStreamStore constructStreamStore(String commonStreamName);
	
	/**
	 * Shuts the recording store down first, then every other registered store. The identity check
	 * skips the recording store so it is not shut down twice.
	 */
	@Override
	public void shutdown()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 5 * 3), FileChunk.getChars(39 - 5, ""), getContextStr()));
		
		super.shutdown();
		
		IDvrStreamStore recStore = getRecordingStreamStore();
		if (recStore != null)
			shutdownStore(recStore);

		// Taken after the recording store was removed, so the copy holds only the remaining
		// stores.
		List<IDvrStreamStore> shutdownStores = getStreamStores();
		
		if (shutdownStores.isEmpty() == false)
		{
			for (IDvrStreamStore store : shutdownStores)
			{
				if (store != recStore)
					shutdownStore(store);
			}
		}
	}
	
	/**
	 * Repeaters and repeater edges never time out here. Otherwise, before any packet, the first
	 * check records a start time and the stream stops once more than the startup timeout has
	 * passed; after packets, it stops after more than the stream timeout without one.
	 */
	@Override
	protected void checkTimeout(long curTime)
	{
		if (isRepeater)
			return;
		if (isRepeaterEdge)
			return;

		boolean stop = false;
		synchronized (timeoutLock)
		{
			// Example: no packet yet, first check at 0 sets the start time; a check at 61000 is
			// more than 60000 later, so the stream stops.
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = curTime;
				else if (curTime-lastStreamStartTime > streamStartupTimeout)
					stop = true;	// stop the stream if no packets were ever received after $streamStartupTimeout milliseconds
			}
			else if (curTime-lastStreamUpdate > streamTimeout)
				stop = true;	// stop the stream if no packets were received for the last $streamTimeout milliseconds
		}
		if (stop)
		{
			// A recorder also has its DVR recorder removed before the packetizer is removed.
			if (recordingStore != null)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 53 * 41), FileChunk.getChars(102 - 87, ""), getContextStr()));
				appInstance.getStreams().removeDvrRecorder(streamName);
			}
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 55 + 88), Base64.insert("", 53 * 49), getContextStr()));
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	/**
	 * Shuts the store down, unregisters it, and only then tells store listeners it was destroyed.
	 */
	protected void shutdownStore(IDvrStreamStore store)
	{
		store.shutdown();
		removeStreamStore(store);
		notifyDvrStreamStoreDestroy(store);
	}

    /**
     * Forwards one set of packets to the recording store, starting recording on demand. Returns -1
     * when paused or when recording cannot be started; otherwise returns what the store reports.
     */
    public long storeChunks(int videoTimescale, DvrPacketHolder videoPacketHolder, int audioTimescale, DvrPacketHolder audioPacketHolder, int dataTimescale, DvrPacketHolder dataPacketHolder)
	{
		touch();
		
		if (isRecordingPaused())
			return -1L;
		
		if (!isRecording())
			startRecording();
		
		if (!isRecording())
			return -1L;

		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 39 * 33), Base64.insert("", 410 / 112), Base64.insert("", 1374 / 250), getContextStr() ));
			return -1L;
		}
		
		// The chunk id is incremented before key rotation, so the first chunk stored uses id 1.
		nextChunkId++;
		
		rotateEncryptionKeys(nextChunkId);
		
		// The current encryption infos are attached to audio and video holders only; the data
		// holder is passed through without them.
		List<IDvrEncryptionInfo> currentEncryptions = getCurrentEncryptions();
		if (audioPacketHolder != null)
			audioPacketHolder.addEncryptions(currentEncryptions);
		if (videoPacketHolder != null)
			videoPacketHolder.addEncryptions(currentEncryptions);
		
		return streamStore.storeChunks(videoTimescale, videoPacketHolder, audioTimescale, audioPacketHolder, dataTimescale, dataPacketHolder);
	}

	/**
	 * Forwards metadata to the recording store under the same pause and auto-start rules as
	 * storeChunks. Null metadata is rejected before auto-start, so it cannot start a recording.
	 */
	public boolean storeOnMetadata(long videoTimescale, long audioTimescale, AMFPacket metaData)
	{
		touch();
		
		if (isRecordingPaused())
			return false;
		
		if (metaData == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 53 * 61), Base64.insert("", -24 - 21), Base64.insert("", -4 - 6), getContextStr() ));
			return false;
		}

		if (!isRecording())
			startRecording();
		
		if (!isRecording())
			return false;

		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 431 / 138), FileChunk.getChars(747 / 137, ""), Base64.insert("", 55 * 11), getContextStr() ));
			return false;
		}
		
		return streamStore.storeOnMetadata(videoTimescale, audioTimescale, metaData);
	}

	/**
	 * Listeners are kept in insertion order and a listener added twice is notified twice.
	 */
	public void addDvrRecordingListener(IDvrRecordingListener dvrRecordingListener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.add(dvrRecordingListener);
		}
	}

	public void removeDvrRecordingListener(IDvrRecordingListener dvrRecordingListener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.remove(dvrRecordingListener);
		}
	}

	/**
	 * Copies under the list's monitor so notification loops run without holding it.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		ArrayList<IDvrRecordingListener> result = null;
		synchronized (dvrRecordingListeners)
		{
			result = new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
		}
		return result;
	}
	
	/**
	 * Each recording notification uses a snapshot, so listeners added during the loop hear only
	 * later events.
	 */
	protected void notifyRecordingStarted(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 5 - -56) + streamStore);
		ArrayList<IDvrRecordingListener> listenerCopy = copyRecordingListeners();
		for (IDvrRecordingListener dvrRecordingListener : listenerCopy)
		{
			dvrRecordingListener.recordingStarted(streamStore);
		}
	}

	protected void notifyRecordingPaused(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 33 * 53) + streamStore);
		ArrayList<IDvrRecordingListener> listenerCopy = copyRecordingListeners();
		for (IDvrRecordingListener dvrRecordingListener : listenerCopy)
		{
			dvrRecordingListener.recordingPaused(streamStore);
		}
	}

	protected void notifyRecordingResumed(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 623 / 196) + streamStore);
		ArrayList<IDvrRecordingListener> listenerCopy = copyRecordingListeners();
		for (IDvrRecordingListener dvrRecordingListener : listenerCopy)
		{
			dvrRecordingListener.recordingResumed(streamStore);
		}
	}

	protected void notifyRecordingReset(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(360 / 61, "") + streamStore);
		ArrayList<IDvrRecordingListener> listenerCopy = copyRecordingListeners();
		for (IDvrRecordingListener dvrRecordingListener : listenerCopy)
		{
			dvrRecordingListener.recordingReset(streamStore);
		}
	}

	protected void notifyRecordingStopped(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(-18 - -59, "") + streamStore);
		ArrayList<IDvrRecordingListener> listenerCopy = copyRecordingListeners();
		for (IDvrRecordingListener dvrRecordingListener : listenerCopy)
		{
			dvrRecordingListener.recordingStopped(streamStore);
		}
	}

	/**
	 * Passes a time reset from a store on to the recording listeners, with both the old and new
	 * times and the time map record.
	 */
	public void notifyTimeReset(IDvrStreamStore streamStore, long oldTime, long newTime, TimeMapRecord timeRecord)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 25 * 37), streamStore, newTime, oldTime, timeRecord));
		ArrayList<IDvrRecordingListener> listenerCopy = copyRecordingListeners();
		for (IDvrRecordingListener dvrRecordingListener : listenerCopy)
		{
			dvrRecordingListener.timeReset(streamStore, oldTime, newTime, timeRecord);
		}
	}

	public void addDvrStoreListener(IDvrStoreListener dvrStoreListener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.add(dvrStoreListener);
		}
	}

	public void removeDvrStoreListener(IDvrStoreListener dvrStoreListener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.remove(dvrStoreListener);
		}
	}

	/**
	 * Sent by createStreamStore before the store's init runs.
	 */
	public void notifyDvrStreamStoreCreate(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(27 + 102, "") + streamStore);
		ArrayList<IDvrStoreListener> listenerCopy = copyStoreListeners();
		for (IDvrStoreListener dvrStoreListener : listenerCopy)
		{
			dvrStoreListener.dvrStreamStoreCreate(streamStore);
		}
	}

	/**
	 * Sent by createStreamStore after the store's init returns.
	 */
	public void notifyDvrStreamStoreInit(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(8 - 35, "") + streamStore);
		ArrayList<IDvrStoreListener> listenerCopy = copyStoreListeners();
		for (IDvrStoreListener dvrStoreListener : listenerCopy)
		{
			dvrStoreListener.dvrStreamStoreInit(streamStore);
		}
	}

	/**
	 * Sent by shutdownStore after the store was shut down and unregistered.
	 */
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 15 - -62) + streamStore);
		ArrayList<IDvrStoreListener> listenerCopy = copyStoreListeners();
		for (IDvrStoreListener dvrStoreListener : listenerCopy)
		{
			dvrStoreListener.dvrStreamStoreDestroy(streamStore);
		}
	}

	/**
	 * Sent by loadArchivedStore after the manifest import; listeners also receive this manager.
	 */
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(612 / 95, "") + streamStore);
		ArrayList<IDvrStoreListener> listenerCopy = copyStoreListeners();
		for (IDvrStoreListener dvrStoreListener : listenerCopy)
		{
			dvrStoreListener.dvrStreamStorageLoaded(this, streamStore);
		}
	}

	/**
	 * Reports the outcome of deleting an archived store's storage, including whether the file
	 * system deletion succeeded.
	 */
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean didDeleteFS)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", -50 - -6) + didDeleteFS + FileChunk.getChars(61 * 27, "") + streamStore + FileChunk.getChars(1232 / 222, "") + fileSystem);
		ArrayList<IDvrStoreListener> listenerCopy = copyStoreListeners();
		for (IDvrStoreListener dvrStoreListener : listenerCopy)
		{
			dvrStoreListener.dvrStreamStorageDeleted(streamStore, fileSystem, didDeleteFS);
		}
	}
	
	/**
	 * Same copy-under-monitor pattern as copyRecordingListeners, for the store listeners.
	 */
	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		ArrayList<IDvrStoreListener> result = null;
		// Make copy with synchronization
		synchronized (dvrStoreListeners)
		{
			result = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
		}
		return result;
	}

	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Returns the window duration chosen in init from the context value or its property override.
	 */
	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}

	public int getMinimumAvailableChunks()
	{
		return dvrMinimumAvailableChunks;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	/**
	 * Setting null disables both reuse of an existing store in startRecording and deletion of
	 * older stores after a start.
	 */
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}
	
	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}

	public String getDvrFileSystemClass()
	{
		return dvrFileSystemClass;
	}
	
    @Override
    public void startStream(IMediaStream stream)
    {
    	super.startStream(stream);
    }

	/**
	 * Packets are not stored here; internalHandlePacket only refreshes the activity time, and
	 * chunks arrive through storeChunks.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
	    // packets are not handled here
	}

	@Override
	public void internalStartStream(IMediaStream stream)
	{
        if (debugMethods)
        	WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(96 + 51, ""), Base64.insert("", 9 * 53), getContextStr(), stream.getName()));
	}

	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch();
	}
	
	/**
	 * Returns the sequence of the last holder appended, or -1 when no holder exists yet.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		long seq = -1;
		
		synchronized (lock)
		{
			int numRepeaterHolders = repeaterHolders.size();

			if (numRepeaterHolders > 0)
			{
				DvrRepeaterHolder holder = repeaterHolders.get(numRepeaterHolders-1);
				seq = holder.getSequence();
			}
		}
		
		return seq;
	}
	
	/**
	 * Appends a heartbeat holder with the next sequence; the call also counts as stream activity
	 * for the timeout.
	 */
	public void addRepeaterHeartBeatItem()
	{
		touch();

		synchronized (lock)
		{
			DvrRepeaterHolder result = DvrRepeaterHolder.createRepeaterMessage(repeaterSequence, Base64.insert("", 46 - -14));
			
			repeaterSequence++;
			
			if (debugRepeater)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", -58 - -30), FileChunk.getChars(483 / 85, ""), getContextStr(), result));
			}
			
			repeaterHolders.add(result);
		}
	}
	
	/**
	 * Records a store state change for edges. On a repeater store the live flag is updated from
	 * the state, and the holder is appended even when the store is not found.
	 */
	public void stateChange(String storeName, DvrStreamStoreState state)
	{
		touch();

		if (debugRepeater)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", -52 - -33), FileChunk.getChars(37 - 13, ""), getContextStr(), storeName, state));
		}
		
		if (state == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(217 / 59, ""), Base64.insert("", 981 / 163), getContextStr()));
			return;
		}

		if (storeName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", -55 - 24), FileChunk.getChars(612 / 157, ""), getContextStr(), storeName));
			return;
		}

		synchronized (lock)
		{
			IDvrStreamStore store = getStreamStore(storeName);
			if (store == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 1033 / 212), FileChunk.getChars(842 / 233, ""), getContextStr(), storeName));
			}
			
			if (store != null && state != null)
			{
				if (store instanceof DvrRepeaterStreamStore)
				{
					DvrRepeaterStreamStore repeaterStore = (DvrRepeaterStreamStore)store;
					repeaterStore.setIsLive(state.isLive());
				}
			}

			// The leading value 7 is the same one getInitialRepeaterItems uses for its state
			// holder.
			DvrRepeaterHolder result = new DvrRepeaterHolder(7, repeaterSequence, storeName, state);
			
			repeaterSequence++;
			
			if (debugRepeater)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 7 + 91), FileChunk.getChars(1274 / 218, ""), getContextStr(), result));
			}
			
			repeaterHolders.add(result);
		}
	}
	
	/**
	 * Handles the start of a manifest for a store: a missing store is created and becomes the
	 * default streaming store if none is set, while an existing store is reset. A holder carrying
	 * the manifest is then appended.
	 */
	public void initialManifest(String storeName, IDvrManifest manifest)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(64 + 103, ""), FileChunk.getChars(1322 / 189, ""), getContextStr(), isRepeater));

		touch();
		
		synchronized (lock)
		{
			IDvrStreamStore store = getStreamStore(storeName);
			if (store == null)
			{
				store = createStreamStore(storeName);
				// A store created this way can record only if this manager is a recorder, and can
				// always be played.
				store.setCanRecord(isRecorder);
				store.setCanPlay(true);
				
				if (getDefaultStreamingStore() == null)
				{
					setDefaultStreamingStore(store);
				}
			}
			// just reset the store if it exists
			else
			{
				store.reset();
			}

			DvrRepeaterHolder result = new DvrRepeaterHolder(4, repeaterSequence, storeName, manifest);
			
			repeaterSequence++;
			
			if (debugRepeater)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(765 / 110, ""), FileChunk.getChars(924 / 152, ""), getContextStr(), result));
			}
			
			repeaterHolders.add(result);
		}
	}

	/**
	 * Marks the store's manifest as loaded, for stores based on DvrStreamStoreBase only, and
	 * appends the matching end holder.
	 */
	public void initialManifestEnd(String storeName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 44 - -11), Base64.insert("", 1012 / 191), getContextStr(), isRepeater));

		touch();
		
		synchronized (lock)
		{
			IDvrStreamStore store = getStreamStore(storeName);
			if (store instanceof DvrStreamStoreBase)
			{
				((DvrStreamStoreBase)store).isManifestLoaded = true;
			}
			DvrRepeaterHolder result = new DvrRepeaterHolder(8, repeaterSequence, storeName);
			
			repeaterSequence++;
			
			if (debugRepeater)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(105 - 55, ""), FileChunk.getChars(16 + 60, ""), getContextStr(), result));
			}
			
			repeaterHolders.add(result);
		}
	}
	
	/**
	 * Builds the opening set of holders for a new edge from the default streaming store: the
	 * manifest, its recorded entries for six entry kinds, the store state, and an end marker.
	 * Nothing is added when there is no default store.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterEdgeAccepters)
	{
		IDvrStreamStore liveStreamStore = getDefaultStreamingStore();
		if (liveStreamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 87 - 15), FileChunk.getChars(38 + 43, ""), getContextStr(), liveStreamStore));
			return;
        }
		
		IDvrManifest manifest = liveStreamStore.getManifest();
		
		// Every holder here carries the last sequence already issued (or -1), rather than a new
		// one, so the edge can continue with holders from that sequence on.
		long sequence = getRepeaterLastSeqence();
		
		if (debugRepeater)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", -49 - -7), FileChunk.getChars(740 / 163, ""), getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(Base64.insert("", 1088 / 230), getContextStr()), manifest);
		}
	
		String storeName = liveStreamStore.getStreamName();
		
		// send initial manifest item
		DvrRepeaterHolder initialManifestHolder = new DvrRepeaterHolder(4, sequence, storeName, manifest);
		repeaterEdgeAccepters.add(initialManifestHolder);
		
		// send the recorded entries of each entry type
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, sequence, repeaterEdgeAccepters, manifest.getRecordedEntries(999));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, sequence, repeaterEdgeAccepters, manifest.getRecordedEntries(0));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, sequence, repeaterEdgeAccepters, manifest.getRecordedEntries(998));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, sequence, repeaterEdgeAccepters, manifest.getRecordedEntries(8));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, sequence, repeaterEdgeAccepters, manifest.getRecordedEntries(9));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, sequence, repeaterEdgeAccepters, manifest.getRecordedEntries(18));
				
		// send dvr state
		DvrStreamStoreState dvrState = new DvrStreamStoreState(liveStreamStore.isRecording(), liveStreamStore.isRecordingPaused(), liveStreamStore.isLive(), liveStreamStore.canRecord(), liveStreamStore.canPlay());
		repeaterEdgeAccepters.add(new DvrRepeaterHolder(7, sequence, storeName, dvrState));
		
		// issue the initial manifest end message
		repeaterEdgeAccepters.add(new DvrRepeaterHolder(8, sequence, storeName));
	}
	
	/**
	 * Applies a purge to the local store when it exists, then appends a holder so edges can replay
	 * the purge. Empty range groups and null store names are rejected before anything is recorded.
	 */
	public void purgeManifestEntries(String storeName, DvrManifestEntryRangeGroup rangeGroup)
	{
		touch();
		
		if (debugRepeater)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(474 / 68, ""), Base64.insert("", 1016 / 207), getContextStr(), storeName));
		}

		if (rangeGroup == null || rangeGroup.isEmpty())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 46 + 66), Base64.insert("", 752 / 114), getContextStr()));
			return;
		}
		
		if (storeName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 36 + 54), Base64.insert("", 51 * 33), getContextStr(), storeName));
			return;
		}
		
		synchronized (lock)
		{
			IDvrStreamStore store = getStreamStore(storeName);
			if (store == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 574 / 83), FileChunk.getChars(555 / 138, ""), getContextStr(), storeName));
			}
			else
			{
				store.purgeEntries(rangeGroup);
			}
			
			DvrRepeaterHolder result = new DvrRepeaterHolder(6, repeaterSequence, storeName, rangeGroup);
			
			repeaterSequence++;
			
			if (debugRepeater)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 1529 / 230), Base64.insert("", -37 - 30), getContextStr(), result));
			}
			
			repeaterHolders.add(result);
		}
	}

	/**
	 * Adds entries to the local store when it exists and appends a holder for edges either way;
	 * null or empty entry lists and null store names are rejected first.
	 */
	public void addManifestEntries(String storeName, List<DvrManifestEntry> entries)
	{
		touch();
		
		if (debugRepeater)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(25 + 55, ""), FileChunk.getChars(1207 / 194, ""), getContextStr(), storeName, entries));
		}

		if (entries == null || entries.isEmpty())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 125 + 121), FileChunk.getChars(-50 - 63, ""), getContextStr()));
			return;
		}
		
		if (storeName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 21 - -40), FileChunk.getChars(500 / 118, ""), getContextStr(), storeName));
			return;
		}
		
		synchronized (lock)
		{
			IDvrStreamStore store = getStreamStore(storeName);
			if (store == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 410 / 72), FileChunk.getChars(93 - 51, ""), getContextStr(), storeName));
			}
			else
			{
				store.addManifestEntries(entries);
			}
			
			DvrRepeaterHolder result = new DvrRepeaterHolder(5, repeaterSequence, storeName, entries);
			
			repeaterSequence++;
			
			if (debugRepeater)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 806 / 247), FileChunk.getChars(55 * 45, ""), getContextStr(), result));
			}
			
			repeaterHolders.add(result);
		}
	}

	/**
	 * Copies holders for an edge: a negative sequence returns the whole list; otherwise holders
	 * from that sequence onward, inclusive. Example: first holder at 100 and a request for 103
	 * gives index 3 and the holders from 103 on. A request below the first sequence gives a
	 * negative index and adds nothing.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> holders, long sequence)
	{
		synchronized (lock)
		{
			if (sequence < 0)
			{
				if (debugRepeater)
				{
					for(DvrRepeaterHolder holder : repeaterHolders)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", -30 - 24), getContextStr(), holder));
					}
				}
				
				holders.addAll(repeaterHolders);
			}
			else
			{
				int numRepeaterHolders = repeaterHolders.size();
				
				if (numRepeaterHolders > 0)
				{
					DvrRepeaterHolder holder = repeaterHolders.get(0);
					long startSequence = holder.getSequence();
				
					// Valid because sequences in the list are consecutive; the difference is cast
					// to int as a list index.
					int startingIndex = (int)(sequence - startSequence);
					
					if (startingIndex >= 0)
					{
						for(int iHolder=startingIndex; iHolder<numRepeaterHolders; iHolder++)
						{
							holder = repeaterHolders.get(iHolder);
							if (debugRepeater)
							{
								WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(115 + 73, ""), getContextStr(), holder));
							}
							
							holders.add(holder);
						}
					}
				}
			}
		}
	}

	/**
	 * Refreshes the activity time checkTimeout reads, using the current wall-clock time.
	 */
	protected void touch()
	{
		long curTimeMillis = System.currentTimeMillis();
		touch(curTimeMillis);
	}
	
    public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return encryptionDelegate;
	}
	
    public String getEncryptionRepeaterSharedSecret()
	{
		return dvrEncryptionRepeaterSharedSecret;
	}
	
    /*
     * Protected properties
     */
    protected Object encLock = new Object();  

	/**
	 * 
	 * index of the next chunk created
	 * 
	 */
	protected int nextChunkId = 0;
	
	/**
	 * shared property for dvr encryption repeater authentication
	 * 
	 */
	protected String dvrEncryptionRepeaterSharedSecret = null;
	
	/*
	 * Cupertino Encryption
	 */
	protected CupertinoEncInfo cupertinoEncInfo = null;
	protected String cupertinoEncryptionBaseURL = null;						// Set from properties
	protected boolean cupertinoEncryptionAPIBased = false;					// Set from properties
	
	/*
	 * PlayReady encryption
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;

	/**
	 * 
	 * encryption info delegate, replaceable through properties
	 * 
	 */
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate(); 

	/**
	 * Returns a new list with the Cupertino info, the PlayReady info, both or neither, in that
	 * order.
	 */
	protected List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> result = new ArrayList<IDvrEncryptionInfo>();
		
		if (cupertinoEncInfo != null)
			result.add(cupertinoEncInfo);
		
		if (playReadyKeyInfo != null)
			result.add(playReadyKeyInfo);
	
		return result;
	}

	/**
	 * 
	 * initialize the encryption info for this live stream
	 * 
	 */
	protected void initEncryption()
	{
		// Cupertino setup runs before PlayReady; each sets its own field independently of the
		// other.
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}
	
	/**
	 * Only Cupertino keys are rotated per chunk; PlayReady info is set once at init.
	 */
	protected void rotateEncryptionKeys(long chunkId)
	{
		rotateCupertinoEncryption(chunkId);
	}
	
	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}
	
	/**
	 * True when Cupertino encryption is configured, through either setting, even if no key info
	 * was obtained.
	 */
	protected boolean hasCupertinoEncryption()
	{
		if (cupertinoEncryptionAPIBased || cupertinoEncryptionBaseURL != null || cupertinoEncInfo != null)
			return true;
		
		return false;
	}

	/**
	 * 
	 * initialize for cupertino encryption
	 * 
	 */
	private final void initCupertinoEncryption()
	{
		// Three sources, tried by configuration: module callback when API based, a vhost key with
		// a built URL when a base URL is set, otherwise the packetizer's Cupertino lookup. The API
		// call passes -1 as the chunk id because no chunk exists yet.
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, -1L, 1);
			// Info the module leaves invalid is discarded, leaving cupertinoEncInfo null.
			if(encInfo.isValid())
			{
				synchronized (encLock)
				{
					this.cupertinoEncInfo = encInfo;
				}
			}
		}
		else if (cupertinoEncryptionBaseURL != null)
		{
			// Without a key from the HTTP streamer context no info is created in the base URL
			// case.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);

				String encUrl = cupertinoEncryptionBaseURL;
				if (!encUrl.endsWith(""))
					encUrl = encUrl + "";
    				
    			// The key URL is the base URL joined with the application name, instance name and
    			// URL-encoded stream name.
    			encUrl = encUrl + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + Base64.insert("", 127 - 81);

				synchronized (encLock)
				{
					// The key is stored both as a hex string and as raw bytes, and the info is
					// marked internal.
					this.cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrl);
					this.cupertinoEncInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (encInfo != null)
			{
				synchronized (encLock)
				{
					this.cupertinoEncInfo = encInfo;
				}
			}
		}
		
		// The field is read once under encLock so the logging below uses a single consistent
		// value.
		CupertinoEncInfo encCurInfo = null;
		synchronized (encLock)
		{
			encCurInfo = this.cupertinoEncInfo;
		}
		
		if (encCurInfo != null)
		{
			if (encCurInfo.getEncKey() != null)
			{
				WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 23 - 59) + getContextStr() + FileChunk.getChars(25 + 25, "") + encCurInfo.getEncKey().substring(28));
			}
			
			if (encCurInfo.getEncUrl() != null)
			{
				WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(-52 - -2, "") + getContextStr() + Base64.insert("", 768 / 118) + encCurInfo.getEncUrl());
			}
		}
	}
	
	/**
	 * Gives the module a clone, or a new info, to edit outside encLock, then swaps it in only if
	 * it is valid and differs from the current one. Nothing happens unless encryption is API
	 * based.
	 */
	private final void rotateCupertinoEncryption(long chunkId)
	{
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo encInfo = null;
			synchronized (encLock)
			{
				if (this.cupertinoEncInfo == null)
				{
					encInfo = new CupertinoEncInfo();
				}
				else
				{
					encInfo = this.cupertinoEncInfo.clone();
				}
			}
			
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, chunkId, 3);
			
			// if valid then switch to it
			if (encInfo.isValid())
			{
				synchronized (encLock)
				{
					// if they are not the same then set it.
					if (!encInfo.equals(this.cupertinoEncInfo))
						this.cupertinoEncInfo = encInfo;
				}
			}
		}
	}
	
	/**
	 * 
	 * initialize for PlayReady encryption
	 * 
	 */
	private final void initPlayReadyEncryption()
	{
		// Starts from the packetizer's PlayReady info or an empty one, lets the module fill it,
		// and keeps it only if it reports complete; otherwise playReadyKeyInfo stays null.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (keyInfo == null)
		{
			keyInfo = new PlayReadyKeyInfo();
		}
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
		if (!keyInfo.isComplete())
		{
			keyInfo = null;
		}
        
		if (keyInfo != null)
		{
			playReadyKeyInfo = keyInfo;
			
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(13 * 7, "") + getContextStr() + FileChunk.getChars(84 + 74, "") + PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId()) + FileChunk.getChars(356 / 106, "") + keyInfo.getKeyIdAsString()); 
		}
	}

	protected boolean hasPlayReadyEncryption()
	{
		return playReadyKeyInfo != null;
	}
	
    @Override
    public String toString() 
    {
    	String result = String.format(FileChunk.getChars(1426 / 240, ""), FileChunk.getChars(5 - -37, ""), streamName, streamingStore, recordingStore, streams, nextVersion);
    	return result;
    }
}
