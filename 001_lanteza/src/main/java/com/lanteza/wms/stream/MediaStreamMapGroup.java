/*
 * Holds a named group of application instance names, together with an id, an optional media list
 * and optional properties. The name set is guarded by its own monitor. Every change to it clears
 * the cached hash string so toHashString rebuilds it. The hash string is the group name followed
 * by the names sorted and joined with no separator, so group "g" with names {"b","a"} gives "gab".
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup
{
	/**
	 * All reads and writes synchronize on this set.
	 */
	private Set<String>  names = new HashSet<String>();
	private String groupName = FileChunk.getChars(32-11,"");
	/**
	 * Stays -1 until setId is called.
	 */
	private long id = -1;
	/**
	 * Null means the string must be rebuilt. Only the set's mutators clear it.
	 */
	private String hashCache = null;
	private MediaList mediaList = null;
	private WMSProperties properties = null;

	public boolean add(String appInstanceName)
	{
		synchronized(names)
		{
			hashCache = null;
			return names.add(appInstanceName);
		}
	}
	
	public boolean addAll(Collection<String> items)
	{
		synchronized(names)
		{
			hashCache = null;
			return names.addAll(items);
		}
	}

	public boolean remove(String appInstanceName)
	{
		synchronized(names)
		{
			hashCache = null;
			return names.remove(appInstanceName);
		}
	}

	public boolean contains(String appInstanceName)
	{
		synchronized(names)
		{
			return names.contains(appInstanceName);
		}
	}
	
	public void addNamesToSet(Set<String> nameSet)
	{
		synchronized(names)
		{
			nameSet.addAll(names);
		}
	}
	
	/**
	 * Returns a copy so callers can iterate without holding the lock or seeing later changes.
	 */
	public Set<String> getNames()
	{
		Set<String> namesCopy = new HashSet<String>();
		synchronized(names)
		{
			namesCopy.addAll(names);
		}
		return namesCopy;
	}
	
	public String toHashString()
	{
		synchronized(names)
		{
			// A cached value is returned without sorting again.
			if (hashCache != null)
				return hashCache;
		}
		
		String hashStr = groupName+"";
		
		List<String> nameList = new ArrayList<String>();
		synchronized(names)
		{
			nameList.addAll(names);
			// Sorting makes the string independent of the set's iteration order.
			Collections.sort(nameList);
			Iterator iter = nameList.iterator();
			while(iter.hasNext())
				hashStr += iter.next()+"";
			hashCache = hashStr;
		}
		
		return hashStr;
	}

	public String getName()
    {
    	return groupName;
    }

	public void setName(String setName)
    {
    	this.groupName = setName;
    }

	public long getId()
    {
    	return id;
    }

	public void setId(long id)
    {
    	this.id = id;
    }

	public MediaList getMediaList()
    {
    	return mediaList;
    }

	public void setMediaList(MediaList mediaList)
    {
    	this.mediaList = mediaList;
    }

	public WMSProperties getProperties()
    {
    	return properties;
    }

	/**
	 * With forceCreate true this creates the properties on first use. The plain getter can return
	 * null.
	 */
	public WMSProperties getProperties(boolean forceCreate)
    {
		if (forceCreate && properties == null)
			properties = new WMSProperties();
    	return properties;
    }

}
