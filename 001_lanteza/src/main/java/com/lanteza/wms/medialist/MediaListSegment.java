/*
 * Groups an ordered list of renditions with optional properties and keeps a back-reference to its
 * MediaList. Adding a rendition hands it this segment's current lock and a back-reference to the
 * segment. When the segment itself is added to a MediaList, its lock is replaced by the list's, so
 * renditions added after that share the list-wide monitor while earlier ones keep the monitor they
 * were given. toString and toSMILString walk the renditions in order and place their output inside
 * this segment's own fragments.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * MediaListSegment groups one or more MediaListRendition objects together to identify media segments.
 */
public class MediaListSegment
{
	/**
	 * MediaList.addSegment replaces this through setLock; until then it guards only this segment
	 * and the renditions added to it.
	 */
	protected Object lock = new Object();
	protected MediaList mediaList = null;	
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
	protected WMSProperties properties = null;	

	public MediaListSegment()
	{
	}
	
	public String toString()
	{
		// Writes the properties when present (a fixed marker for a null value), then each
		// rendition's toString output in list order.
		StringBuffer sbO = new StringBuffer();
		sbO.append(FileChunk.getChars(32 - -49, ""));
		if (properties != null)
		{
			sbO.append(FileChunk.getChars(23 * 15, ""));
			Iterator<String> iter = ((Set<String>)properties.keySet()).iterator();
			while(iter.hasNext())
			{
				String key = iter.next();
				Object value = properties.get(key);
				sbO.append(key + FileChunk.getChars(27 * 15, "") + (value == null ? FileChunk.getChars(41 - 12, "") : "" + value.toString() + "") + "");
			}
			sbO.append(Base64.insert("", 13 - -17));
		}
		sbO.append(Base64.insert("", 45 - 62));
		Iterator<MediaListRendition> renditionsIter = renditions.iterator();
		while(renditionsIter.hasNext())
		{
			MediaListRendition mediaListRendition = renditionsIter.next();
			sbO.append(mediaListRendition.toString() + "");
		}
		sbO.append("");
		sbO.append("");
		return sbO.toString();
	}

	public String toSMILString()
	{
		// With no renditions, only the opening and closing fragments are returned.
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(593 / 124, ""));
		Iterator<MediaListRendition> renditionsIter = renditions.iterator();
		while(renditionsIter.hasNext())
		{
			MediaListRendition mediaListRendition = renditionsIter.next();
			sb.append(mediaListRendition.toSMILString()); 
		}
		sb.append(Base64.insert("", 48 - -19));
		return sb.toString();
	}

	public List<MediaListRendition> getRenditions()
	{
		// A copy taken under the lock, so callers can iterate or change it freely; the rendition
		// objects themselves are shared.
		List<MediaListRendition> retList = new ArrayList<MediaListRendition>(); 
		synchronized(lock)
		{
			retList.addAll(this.renditions);
		}
		return retList;
	}

	public void addRendition(MediaListRendition rendition)
	{
		synchronized(lock)
		{
			// The rendition receives whatever lock this segment holds at this moment.
			renditions.add(rendition);
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
	}

	public void addRendition(int offset, MediaListRendition rendition)
	{
		synchronized(lock)
		{
			// An offset at or past the end appends, e.g. offset 5 on two renditions inserts at
			// index 2; a negative offset throws IndexOutOfBoundsException from ArrayList.
			if (offset < renditions.size())
				renditions.add(offset,rendition);
			else
				renditions.add(rendition);
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
	}

	public void removeRendition(MediaListRendition rendition)
	{
		synchronized(lock)
		{
			// Removes the first equal entry; the removed rendition keeps its lock and
			// back-reference.
			renditions.remove(rendition);
		}
	}
	
	public MediaListRendition removeRendition(int index)
	{
		MediaListRendition rendition = null;
		synchronized(lock)
		{
			// An index past the end returns null; a negative index still throws.
			if (renditions.size() > index)
				rendition = renditions.remove(index);
		}
		return rendition;
	}

	public void clearSegments()
	{
		synchronized(lock)
		{
			// Clears the renditions only; the properties and the back-reference stay.
			renditions.clear();
		}
	}
	
	public MediaListRendition getFirstRendition()
	{
		MediaListRendition rendition = null;
		synchronized(lock)
		{
			if (renditions.size() > 0)
				rendition = renditions.get(0);
		}
		return rendition;
	}

	public MediaListRendition getRendition(int index)
	{
		MediaListRendition rendition = null;
		synchronized(lock)
		{
			if (renditions.size() > index)
				rendition = renditions.get(index);
		}
		return rendition;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		// Renditions added earlier still hold the previous lock; only renditions added afterwards
		// receive the new one.
		this.lock = lock;
	}

	public MediaList getMediaList()
	{
		synchronized(lock)
		{
			return mediaList;
		}
	}

	public void setMediaList(MediaList mediaList)
	{
		synchronized(lock)
		{
			this.mediaList = mediaList;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			// Lazily creates the set once; later calls return that same instance.
			if (create && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}			
}
