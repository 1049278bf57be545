/*
 * Sets up a DVR manager for a live stream, with the inherited hasStorage flag deciding two things.
 * It decides whether archived recordings are loaded once the base initialization has run. It also
 * decides which kind of per-stream store constructStreamStore builds: a repeater store without
 * storage, a recordable store with it.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

/**
 * DVR stream manager for live streams.
 * <p>
 * When storage is available, archived recordings are loaded on init and a recordable stream store is used;
 * otherwise a repeater stream store is used.
 * </p>
 */
public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
	private static final Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;

	public DvrLiveStreamManager()
    {
	    super();
    }

	@Override
	public void init(String streamName, String streamingStore, IApplicationInstance appInstance, LiveStreamPacketizerItem itemProperties)
	{
		// The base init is called before hasStorage is read, so any state it sets is seen by the
		// check below.
		super.init(streamName, streamingStore, appInstance, itemProperties);

		if (hasStorage)
		{
			loadRecordings();
		}
	}

	public void loadRecordings()
	{	
		// The check is repeated here because this method is public and can be called outside init;
		// without storage it only logs a warning that includes the context string.
		if (hasStorage)
		{
			// The loader type comes from the inherited dvrRecordingsLoaderClass field; a null from
			// the factory just means no archive loading, with nothing logged here.
			IDvrRecordingsLoader loader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
			if (loader != null)
				loader.loadArchivedRecordings();
		} 
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 1074 / 165), FileChunk.getChars(37 * 61, ""), getContextStr()));
		}
	}
	
	protected IDvrStreamStore constructStreamStore(String streamName)
	{
		// Without storage the store can only repeat the stream, so a repeater store is built; with
		// storage a recordable store is built.
		if (!hasStorage)
		{
			return new DvrRepeaterStreamStore(this, streamName);	
		}
		else
		{
			return new DvrRecordableStreamStore(this, streamName);
		}
	}

	@Override
	public String toString()
	{
		// Formats the manager's configuration and runtime state, including the streams collection
		// and nextVersion, for logging.
		return String.format(FileChunk.getChars(937 / 214, ""), 
			Base64.insert("", 25 * 47), streamName, streamingStore, recordingStore, hasStorage, isRepeater, isRecorder, streams, nextVersion);
	}
}
