package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

// Holds the repeater media casters an HTTP streamer session plays from, acquired once and released when it ends.
public class HTTPStreamerMediaCasterStreamLock
{
	private List<MediaCasterStreamItem> repeaterItems = new ArrayList<MediaCasterStreamItem>();
	private boolean locked = false;

	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		lockRepeaterStreams(streamNames, appInstance, liveStreamPacketizer, liveStreamRepeater, streamType);
	}

	public synchronized void lockRepeaterStreams(List<String> streamNames, IApplicationInstance appInstance, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		if (locked || appInstance == null || streamNames == null)
			return;
		locked = true;

		MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
		WMSReadWriteLock readWriteLock = mediaCasterStreams.getLock();
		readWriteLock.writeLock().lock();
		try
		{
			for (String streamName : streamNames)
			{
				MediaCasterStreamItem item = mediaCasterStreams.acquire(streamName, liveStreamPacketizer, liveStreamRepeater, streamType);
				if (item != null)
					repeaterItems.add(item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMediaCasterStreamLock.class).error("lockRepeaterStreams: " + e.toString());
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
	}

	public synchronized void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		if (!locked || appInstance == null)
			return;
		locked = false;

		WMSReadWriteLock readWriteLock = appInstance.getMediaCasterStreams().getLock();
		readWriteLock.writeLock().lock();
		try
		{
			for (MediaCasterStreamItem item : repeaterItems)
				item.release();
			repeaterItems.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMediaCasterStreamLock.class).error("unlockRepeaterStreams: " + e.toString());
		}
		finally
		{
			readWriteLock.writeLock().unlock();
		}
	}
}
