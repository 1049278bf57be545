/*
 * Keeps a name-keyed registry of media caster streams that are started on demand through one
 * MediaCasterStreamMap. startStream looks up a caster definition in the VHost's list, acquires a
 * stream item from the map and records it under the parsed stream name, releasing the item again
 * if that name is already registered. stopStream removes the entry and releases its item passing
 * true, where startStream's duplicate case passes false. streamExists and the list methods only
 * read the registry under holdersLock.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	private MediaCasterStreamMap streamMap = null; 

	/**
	 * Map from parsed stream name to holder; every access is synchronised on holdersLock, and the
	 * stream map's release calls happen outside that lock.
	 */
	private Map<String, MediaCasterHolder> streamHolders = new HashMap<String, MediaCasterHolder>();
	private Object holdersLock = new Object();

	/**
	 * Its only field is the acquired item, which stopStream later hands back to the stream map.
	 */
	class MediaCasterHolder
	{
		MediaCasterStreamItem streamItem = null;
		public MediaCasterHolder(MediaCasterStreamItem streamItem)
		{
			this.streamItem = streamItem;
		}
	}
	
	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;
	}
	
	public String[] getStreamArray()
	{
		// Snapshot copy, so later starts or stops do not change the returned array or list.
		return getStreamList().toArray(new String[0]);
	}

	public List<String> getStreamList()
	{
		List<String> nameList = new ArrayList<String>();
		synchronized(holdersLock)
		{
			nameList.addAll(streamHolders.keySet());
		}
		return nameList;
	}
	
	public boolean streamExists(String streamName)
	{
    	boolean isMatch = false;
    	String defaultExt = FileChunk.getChars(110+110, "");
    	String defaultMediaCaster = "";
    	// Only the parsed base name forms the registry key, matching how startStream stores its
    	// entries.
    	String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
    	String streamNameParsed = streamNameParts[0];
    	String streamExt = streamNameParts[1];
    	boolean hasExtension = (streamNameParsed.indexOf(Base64.insert("", 4+63)) >= 0) ? true : false;
       	int pos = streamNameParsed.indexOf(defaultMediaCaster);
       	if (!hasExtension && pos >= 0)
    	{
    		streamExt = streamNameParsed.substring(pos+1);
    		streamNameParsed = streamNameParsed.substring(0, pos);
    	}
    	synchronized(holdersLock)
    	{
    		if (streamHolders.containsKey(streamNameParsed))
    			isMatch = true;
		}
		return isMatch;
	}
	
	/**
	 * The entry is removed under the lock before release, so a concurrent stop of the same name
	 * finds nothing and returns false. A failing release is logged, and the stream still counts as
	 * found.
	 */
	public boolean stopStream(String streamName)
	{
    	boolean isFound = false;
    	String defaultExt = Base64.insert("", 27*31);
    	String defaultMediaCaster = "";
    	String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
    	String streamNameParsed = streamNameParts[0];
    	String streamExt = streamNameParts[1];
    	boolean hasExtension = (streamNameParsed.indexOf(FileChunk.getChars(23*23, "")) >= 0) ? true : false;
       	int pos = streamNameParsed.indexOf(defaultMediaCaster);
       	if (!hasExtension && pos >= 0)
    	{
    		streamExt = streamNameParsed.substring(pos+1);
    		streamNameParsed = streamNameParsed.substring(0, pos);
    	}
		MediaCasterHolder streamHolder = null;
    	synchronized(holdersLock)
    	{
    		streamHolder = streamHolders.remove(streamNameParsed);
    	}
    	if (streamHolder != null)
    	{
			try {
				streamMap.release(streamHolder.streamItem, true);
			} catch (Exception e) {
        		WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(FileChunk.getChars(27*39, "")+streamNameParsed+FileChunk.getChars(43*63, "")+e.toString());
			}
    		isFound = true;
    	}
		return isFound;
	}

	/**
	 * Returns true only when a new registry entry is made. A missing caster list, an unknown
	 * caster name, a null item from acquire or any exception leaves nothing registered and gives
	 * false.
	 */
	public boolean startStream(String streamName, String mediaCasterName)
	{
		MediaCasterStreamItem streamItem = null;
		
		try
		{
			MediaCasterList mediaCasterList = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			if (mediaCasterList != null)
			{
				MediaCasterItem mediaCasterItem = mediaCasterList.getMediaCasterDef(mediaCasterName);
				
				if (mediaCasterItem == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(FileChunk.getChars(-54-(-49),"")+mediaCasterName);
				}
				else
				{
			    	// The item acquired from the map must be released if it is not kept; the
			    	// duplicate branch below does that.
			    	streamItem = streamMap.acquire(streamName, mediaCasterItem);
			    	if (streamItem == null)
			    	{
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(FileChunk.getChars(49*15, "")+streamName);
			    	}
					
				}
			}
		} 	
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 152/42)+streamName+FileChunk.getChars(676/104, "")+e.toString());
		}

		boolean isStarted = false;
		if (streamItem != null)
		{
	    	boolean isReleaseMediaCaster = false;
	    	String defaultExt = Base64.insert("", 46-21);
	    	String defaultMediaCaster = "";
	    	String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
	    	String streamNameParsed = streamNameParts[0];
	    	String streamExt = streamNameParts[1];
	    	boolean hasExtension = (streamNameParsed.indexOf(Base64.insert("", 702/172)) >= 0) ? true : false;
	       	int pos = streamNameParsed.indexOf(defaultMediaCaster);
	       	if (!hasExtension && pos >= 0)
	    	{
	    		streamExt = streamNameParsed.substring(pos+1);
	    		streamNameParsed = streamNameParsed.substring(0, pos);
	    	}
	       	// The check and the insert share one locked block, so two concurrent starts of the
	       	// same name register exactly one item and the other item is released with false.
	       	synchronized(holdersLock)
	    	{
	    		if (!streamHolders.containsKey(streamNameParsed))
	    		{
	    			streamHolders.put(streamNameParsed, new MediaCasterHolder(streamItem));
	    			isStarted = true;
	    		}
	    		else
	    			isReleaseMediaCaster = true;
	    	}
			if (isReleaseMediaCaster)
			{
				try {
					streamMap.release(streamItem, false);
				} catch (Exception e) {
		    		WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.insert("", 14+1)+streamNameParsed+FileChunk.getChars(3+27, "")+e.toString());
				}
			}
		}
		
		return isStarted;
	}

}
