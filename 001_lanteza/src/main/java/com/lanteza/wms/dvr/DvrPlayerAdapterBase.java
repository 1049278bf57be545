package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	
	private static final Class<DvrPlayerAdapterBase> loggerClass = DvrPlayerAdapterBase.class;

	private static final Object logMessage = FileChunk.getChars(-2 - -60, "");
		
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	
	protected boolean isDebug(IHTTPStreamerApplicationContext httpContext)
	{
		return httpContext.getProperties().getPropertyBoolean(FileChunk.getChars(51 * 33, ""), debug);
	}

	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext httpContext)
	{
		return httpContext.getProperties().getPropertyBoolean(Base64.insert("", 1088 / 192), debugDvrShifted);
	}
		
	
	public String determineStreamVersion(IDvrStreamManager dvrManager, String streamName)
	{
		IDvrStreamStore dvrStore = null;
		
		String selectedStreamName = null;
		
		
		if (dvrManager != null)
		{
			// first check if there's a specified version within the stream name
			int requestedVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			if (requestedVersion > -1)
			{
				// attempt to get the dvr store for the requested version
				dvrStore = dvrManager.getStreamStore(streamName);
			}
			
			// if no store was found for the request, get the default version store
			if (dvrStore == null)
			{
				dvrStore = dvrManager.getDefaultStreamingStore();
			}
			
			if (dvrStore == null)
			{
				dvrStore = dvrManager.getHighestVersionedStore();
			}
			
			if (dvrStore != null)
				selectedStreamName = dvrStore.getStreamName();
		}
		
		return selectedStreamName;
	}
	
	
	protected long determineDvrStartTime(long requestedTime, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
			return requestedTime;
		
		// 9 = video, 8 = audio
		int mediaType = 9;
		if (!dvrStreamStore.hasVideo() && dvrStreamStore.hasAudio())
			mediaType = 8;
		
		return determineDvrStartTime(mediaType, requestedTime, dvrStreamStore);		
	}
	
	
	protected long determineDvrEndTime(long requestedTime, IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
			return requestedTime;
		
		// 9 = video, 8 = audio
		int mediaType = 9;
		if (!dvrStreamStore.hasVideo() && dvrStreamStore.hasAudio())
			mediaType = 8;
		
		requestedTime = dvrStreamStore.getClosestStartTime(mediaType, requestedTime);

		return requestedTime;
	}
	
	
	/**
	 * Calls {@link IDvrStreamStore#getClosestStartTime(int, long)} using the supplied <code>dvrStreamStore<code> and <code>requestedTime<code>.
	 * Values for <code>requestedTime<code> below the DVR store's storage window will be adjusted to compensate.
	 * 
	 * @param mediaType Audio or Video media type
	 * @param requestedTime The time requested to return a key frame on
	 * @param dvrStreamStore The store used to determine a closest playback point
	 * @return The closest keyframe related to the request to the DVR store
	 */
	protected long determineDvrStartTime(int mediaType, long requestedTime, IDvrStreamStore dvrStreamStore)
	{
		// if dvrStreamStore is null, return
		if (dvrStreamStore == null)
			return requestedTime;
		
		
		// check for storage window configuration
		// - if stores are using a storage window, we need to check if the playback time
		// - now - storage window seconds is less than the requested time
		// - if it is less then we set our start to be now - storage window seconds
		int dvrStorageWindowSeconds = dvrStreamStore.getDvrStorageWindowSeconds();
		if (dvrStorageWindowSeconds > 0)
		{
			// get the current time of the store
			long curStoreWritePos = dvrStreamStore.getPurgeController().getCurrentTime();
			
			long tempStartTime = 0L;
			
			// determine the purge time
			tempStartTime = (curStoreWritePos/1000L) - (dvrStorageWindowSeconds * 1000);
			
			// check if it's below the start
			if (tempStartTime < 0L)
				tempStartTime = 0L;
			
			// check if the requested time is within the requested window, if it isn't, adjust:
			if (requestedTime < tempStartTime)
			{
				requestedTime = tempStartTime;
			}
		}

		// get the closest start time based on the found media type and the request time
		requestedTime = dvrStreamStore.getClosestStartTime(mediaType, requestedTime);
		
		// return
		return requestedTime;
	}
	
	

	public boolean isPlaylistReady(IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest)
	{
		if (dvrStore != null && dvrStore.isLoaded())
		{
			
			IDvrStreamManager dvrManager = dvrStore.getDvrManager();
			if (dvrManager == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 316 / 88), this.logMessage, dvrStore));
				return false;
			}
			
			IDvrManifest manifest = dvrStore.getManifest();
			if (manifest == null)
				return false;
			
			int numEntries = 0;
			
			if (playlistRequest == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 11 * 57), this.logMessage));
				playlistRequest = new DvrPlaylistRequest();
			}
			
			DvrPlaylistRequest requestToUse  = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
			if (requestToUse == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(32 + 64, ""), this.logMessage));
				requestToUse  = new DvrPlaylistRequest();
			}
			
			long startTime = requestToUse.getPlaylistStart();
			long endTime = requestToUse.getPlaylistEnd();
			
			
			// 8 = audio, 9 = video
			int mediaType = 8;
			if (dvrStore.hasVideo())
				mediaType = 9;
			
			if (playlistRequest.isLiveRequest())
			{
				numEntries = manifest.getNumberLiveEntries(mediaType, startTime);
			}
			else
			{
				numEntries = manifest.getNumberRecordedEntries(mediaType, startTime, endTime);				
			}
				
			// if we have found some entries, return that it's ready!
			return (numEntries > 0);
		}
		
		return false;
	}
	

	public boolean isPlaylistReady(List<IDvrStreamStore> stores, DvrPlaylistRequest playlistRequest)
	{
		if (CollectionUtils.isEmpty(stores))
		{
			return false;
		}
		
		for (IDvrStreamStore store : stores)
		{
			if (!isPlaylistReady(store, playlistRequest))
			{
				return false;
			}
		}
		
		return true;
	}

	
	protected long calculateDuration(List<DvrMbrShiftedEntry> entries)
	{
		long totalDuration = 0L;
		if (entries != null)
		{
			int numEntries = entries.size();
			if (numEntries > 1)
			{
				long firstStartTime = entries.get(0).start;
				long finalStop = entries.get((numEntries -1)).stop;
				totalDuration = finalStop - firstStartTime;
			}
		}
		return totalDuration;
	}
	
	
	public int calcBitrate(IDvrStreamStore dvrStore, int mediaType, long manifestIndex)
	{
		IDvrManifest manifest = dvrStore.getManifest();
		List<DvrManifestEntry> entries = manifest.getRecordedEntriesWithLimit(mediaType, manifestIndex, 5);
		
		
		return calcBitrate(entries);
	}
	
	
	public int calcBitrate(List<DvrManifestEntry> entries)
	{
		int bytesPerSecond = 0;

		if (entries != null && !entries.isEmpty())
		{

			long totalSize = 0L;
			long totalDuration = 0L;

			for (DvrManifestEntry manifestEntry : entries)
			{
				if (!(manifestEntry instanceof DvrManifestChunkEntry))
					continue;

				DvrManifestChunkEntry entry = (DvrManifestChunkEntry) manifestEntry;
				// get the artifact "file" size
				long fileSize = entry.getDvrArtifact().size;

				// add to total size
				totalSize += fileSize;

				long duration = entry.getDuration();

				totalDuration += duration;

			}

			if (totalDuration > 0L)
				bytesPerSecond = (int) ((totalSize * 8L * 1000L) / totalDuration);
		}
		
		return bytesPerSecond;
	}
	
	

	/**
	 * Convenience method that will choose a video entry if one is available, otherwise an audio entry for the supplied store. See {@link #getEntries(int, IDvrStreamStore, DvrPlaylistRequest, boolean)}.
	 * @param dvrStore - the store to get the entries
	 * @param playlistRequest - the playlist request defining the entries to return
	 * @return list of entries
	 */
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest, boolean useMetaEntries)
	{
		// check if the store exists
		if (dvrStore == null)
			return null;
		
		// check if it has video
		if (dvrStore.hasVideo())
			return getEntries(9, dvrStore, playlistRequest, useMetaEntries);
		else if (dvrStore.hasAudio())
			return getEntries(8, dvrStore, playlistRequest, useMetaEntries);
			
		return null;
	}
	
	protected List<DvrManifestEntry> getEntries(int mediaType, IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest, boolean useMetaEntries)
	{
		// check if the store exists
		if (dvrStore == null)
			return null;
			
		IDvrManifest manifest = dvrStore.getManifest();

		if (playlistRequest == null)
			return manifest.getLiveEntries(mediaType, 0L);
		
		
		boolean isLive = playlistRequest.isLiveRequest() && dvrStore.isLive();

		// adjust start time based on the request's time scale
		DvrPlaylistRequest requestToUse  = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore.getManifest().getTimeMap(), playlistRequest);

		// get start time
		long startTime = requestToUse.getPlaylistStart();
		
		
		List<DvrManifestEntry> entries = null;
		
		if (useMetaEntries)
			startTime = manifest.expandStartTime(mediaType, startTime);
		
		
		// if it's a live request and the store is LIVE, return LIVE entries
		if (isLive)
		{
			entries = manifest.getLiveEntries(mediaType, startTime);
		}
		// otherwise, return RECORDED entries
		else
		{
			// check if the DVR request has an end time
			if (requestToUse.hasSpecifiedEnd())
			{
				long endTime = requestToUse.getPlaylistEnd();
				if (useMetaEntries)
					endTime = manifest.expandEndTime(mediaType, endTime);
				entries = manifest.getRecordedEntries(mediaType, startTime, endTime);				
			}
			else 
				entries = manifest.getRecordedEntries(mediaType, startTime);
		}
		
		return entries;
	}
	

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpStreamerAppContext)
	{
		WMSProperties dvrProps = new WMSProperties();
		if (httpStreamerAppContext != null)
		{
			IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
			if (appInstance != null)
			{
				WMSProperties tempProps = appInstance.getDvrProperties();
				if (tempProps != null)
					dvrProps = tempProps; 
			}
			
		}
		return dvrProps;
	}
	
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, Map<String, String> dvrPlayRequest)
	{
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		
		String delegateClassName = getDvrProperties(httpContext).getPropertyStr(Base64.insert("", 56 + 96), "");
		if (!StringUtils.isEmpty(delegateClassName))
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateClassName);
		
		if (delegate != null)
			playlistRequest = delegate.getDvrPlaylistRequest(httpContext, store, dvrPlayRequest);
		
		return playlistRequest;		
	}
	
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, List<IDvrStreamStore> stores, Map<String, String> dvrPlayRequest)
	{
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		
		String delegateClassName = getDvrProperties(httpContext).getPropertyStr(FileChunk.getChars(1410 / 232, ""), "");
		if (!StringUtils.isEmpty(delegateClassName))
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateClassName);
		
		if (delegate != null)
			playlistRequest = delegate.getDvrPlaylistRequest(httpContext, stores, dvrPlayRequest);
		
		return playlistRequest;		
	}
	

	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore currentStore)
	{
		// if the current store is null, return null
		if (currentStore != null)
		{
			// get the dvr manager
			IDvrStreamManager dvrManager = currentStore.getDvrManager();
			// check if the dvr manager exists
			if (dvrManager != null)
			{
				// return the dvr manager's encryption delegate regardless of if it's null
				return dvrManager.getEncryptionDelegate();
			}
		}
		
		return null;
	}
	
	

	/**
	 * Convert a list of <code>DvrManifestEntry</code> objects to a list of <code>DvrMbrShiftedEntry</code> objects.
	 * Specifying a non-null and non-empty <code>DvrPlaylistAlignmentEntry</code> will result in a playlist that honors alignment information specified.
	 * 
	 * Caution: when using a non-null and non-empty <code>DvrPlaylistAlignmentEntry</code> object, the shifted entries returned will span stores if necessary. Be sure to account for this when processing the returned list!
	 * 
	 * @param httpContext - HTTP Streamer application context to check for debug
	 * @param currentStore - DvrStreamStore to use to determine the type of entries being used
	 * @param entries - list of {@link DvrManifestEntry} objects to shift
	 * @param playlistRequest - information about the playlist requested
	 * @param alignerEntry - entry with alignment information
	 * @return list of DvrMbrShiftedEntry objects
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore currentStore, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest, DvrPlaylistAlignmentEntry alignerEntry)
	{
        boolean debug = isMbrShiftDebug(httpContext);
        List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>();
        int numEntries = entries.size();
        if (numEntries > 0)
        {
        	// get media type from first manifest entry
        	int mediaType = entries.get(0).type;
        	
        	int lastEntryIndex = entries.get((numEntries - 1)).getIndex();

        	if (alignerEntry == null)
        	{
        		for (int i = 0; i < numEntries; i++)
        		{
        			DvrManifestEntry entry = entries.get(i);
					long entryStart = entry.getStartTimecode();
					long entryEnd = entry.getStopTimecode();
					
        			long utcStart = entryStart;
        			long utcStop = entryEnd;
        			long index = entry.getIndex();
        			shiftedEntries.add(new DvrMbrShiftedEntry(currentStore, entry, index, utcStart, utcStop));
        		}
        	}
        	else
        	{
				IDvrConstants.DvrTimeScale dvrTimeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
				long dvrStart = 0;
				
				if (playlistRequest != null)
				{
					dvrTimeScale = playlistRequest.getTimeScale();
					dvrStart = playlistRequest.getPlaylistStart();
				}

				DvrPlaylistAlignmentEntry.AlignerItem[] alignmentItems = alignerEntry.getStoreItems().toArray(new DvrPlaylistAlignmentEntry.AlignerItem[0]);
				if (debug)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					for(DvrPlaylistAlignmentEntry.AlignerItem item : alignmentItems)
					{
						logger.info(Base64.insert("", 7 * 47)+item);
					}
				}
				
				int numAlignmentItems = alignmentItems.length;
				if (numAlignmentItems > 0)
				{
					for(int i=0;i<numAlignmentItems;i++)
					{
						
						DvrPlaylistAlignmentEntry.AlignerItem curItem = alignmentItems[i];
						
						if (curItem.altEntry != null)
						{
							DvrMbrAlternateEntry altEntry = curItem.altEntry;
							
							// get the entry from the store
							DvrManifestEntry ent = altEntry.store.getRecordedEntryByIndex(mediaType, altEntry.entry.getIndex());

							// check if the entry exists
							if (ent!=null)
							{
								// check if this entry is within the window specified in the playlist request
								if (isEntryWithinWindow(dvrTimeScale, dvrStart, ent))
								{
						   			long utcStart = curItem.dvrStart;
									long utcStop = utcStart + ent.getDuration();

									shiftedEntries.add(new DvrMbrShiftedEntry(altEntry.store, ent, curItem.playlistIndex, utcStart, utcStop));
								}

							}
							else
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
								logger.warn(String.format(Base64.insert("", 46 + 45), altEntry));
							}
						}
						else
						{
							if (i == (numAlignmentItems-1))
							{
					   			long utcStart = curItem.dvrStart;
					   			long ptsStart = curItem.playlistIndex;
					   			
									int startIndex = (int)curItem.storeIndex;

									for (int entriesPtr = startIndex; entriesPtr < lastEntryIndex; entriesPtr++)
									{
										DvrManifestEntry ent = currentStore.getRecordedEntryByIndex(mediaType, entriesPtr);
										if (ent != null)
										{
											if (isEntryWithinWindow(dvrTimeScale, dvrStart, ent))
											{
													long utcStop = utcStart+ent.getDuration();

													DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(currentStore, ent, ptsStart, utcStart, utcStop);
													shiftedEntries.add(shiftedEntry);

													utcStart = utcStop;
											}
										}

										++ptsStart;
									}

									++ptsStart;
							}
							else
							{

								long entriesToAdd = alignmentItems[(i + 1)].playlistIndex - curItem.playlistIndex;

					   			long utcStart = curItem.dvrStart;
					   			long ptsStart = curItem.playlistIndex;

									for (int m = 0; m < entriesToAdd; m++)
									{
										try
										{
											// get the entry
											DvrManifestEntry ent = currentStore.getRecordedEntryByIndex(mediaType, (int)(curItem.storeIndex + m));

											if (ent != null)
											{
												// check if this entry is within the window specified in the playlist request
												if (isEntryWithinWindow(dvrTimeScale, dvrStart, ent))
												{
													long utcStop = utcStart + ent.getDuration();

													DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(currentStore, ent, ptsStart, utcStart, utcStop);
													shiftedEntries.add(shiftedEntry);
													utcStart = utcStop;
												}
											}

											ptsStart++;
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
									}
							}
						}					
					}
				}
				
				if (debug)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					for(DvrMbrShiftedEntry e : shiftedEntries)
					{
						logger.info(FileChunk.getChars(-20 - 50, "")+e);
					}
				}
        		
        	}
        }
        return shiftedEntries;
	}
	
	
	private final boolean isEntryWithinWindow(IDvrConstants.DvrTimeScale dvrTimeScale, long dvrStart, DvrManifestEntry ent)
	{
		if (ent == null)
			return false;
		
		if (dvrTimeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			long ptsTime = ent.packetTime;
			ptsTime += 100L;
			if (ptsTime < dvrStart)
				return false; // too early, ignore
		}
		else if (dvrTimeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			long epochTime = ent.utcTime;
			epochTime += 1000L;
			if (epochTime < dvrStart)
				return false; // too early, ignore
		}
		
		return true;
	}
	

	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession)
	{
		if (httpSession == null)
			return null;
		
		// get the active session info
		DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();

		// check if the session info object was found
		// if it wasn't it can't be fulfilled
		if (dvrSessionInfo == null)
			return null;

		String activeAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();		
		return DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(activeAlignmentId);
	}
	
	
	/**
	 * Reads the chunk meta data from the DvrChunk provided.
	 * @param chunk - The chunk containing meta data. See {@link UUIDDvrHeaderData}
	 * @return The header data from the chunk. See {@link UUIDDvrHeaderData}
	 */
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk)
	{
		byte[] bytes = chunk.getBytes();
		if (bytes.length == 0)
			return null;
		
		// parse the atom bytes
		AtomBytesToTree atomParser = new AtomBytesToTree();
		
		IAtom rootAtom = atomParser.bytesToAtoms(bytes);
		
		IAtom wsv = rootAtom.getAtom(Base64.insert("", 289 / 82));
		if (wsv == null)
			return null;
		
		IAtom dvrInfoAtom = wsv.getAtom(FileChunk.getChars(-32 - 15, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if (dvrInfoAtom == null)
			return null;
		
		return AtomDetailParser.parseUUIDDvrHeader(dvrInfoAtom);
	}
	
}
