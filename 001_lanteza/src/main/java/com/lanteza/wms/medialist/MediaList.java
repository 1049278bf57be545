/*
 * Holds a named, ordered list of segments plus optional properties, and renders the whole tree as
 * a text dump or as SMIL by asking each segment, which in turn asks its renditions. A lock object
 * created here guards the list's state. addSegment hands that same object to each segment it adds,
 * so later segment calls synchronize on one monitor. Index-based readers return null, rather than
 * throwing, for an index past the end.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MediaList
{
	protected String name = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	/**
	 * Every segment added through either addSegment receives this monitor; getLock exposes it so a
	 * caller can hold it across several calls.
	 */
	protected Object lock = new Object();

	public MediaList()
	{
	}
	
	public String toString()
	{
		// Writes the name, then each property key and value when properties exist (a fixed marker
		// stands in for a null value), then each segment's own toString output in list order.
		StringBuffer sbO = new StringBuffer();
		sbO.append(FileChunk.getChars(-61 - 27, ""));
		sbO.append(FileChunk.getChars(23 * 25, "") + name + FileChunk.getChars(27 * 29, ""));
		if (properties != null)
		{
			sbO.append(Base64.insert("", 29 * 31));
			Iterator<String> iter = ((Set<String>)properties.keySet()).iterator();
			while(iter.hasNext())
			{
				String key = iter.next();
				Object value = properties.get(key);
				sbO.append(key + FileChunk.getChars(126 + 75, "") + (value == null ? Base64.insert("", 543 / 154) : "" + value.toString() + "") + "");
			}
			sbO.append(FileChunk.getChars(490 / 145, ""));
		}
		sbO.append(Base64.insert("", 30 + 11));
		Iterator<MediaListSegment> segmentsIter = segments.iterator();
		while(segmentsIter.hasNext())
		{
			MediaListSegment listSegment = segmentsIter.next();
			sbO.append(listSegment.toString() + "");
		}
		sbO.append("");
		sbO.append("");
		return sbO.toString();
	}

	public String toSMILString()
	{
		// An empty list yields only the opening and closing fragments around nothing.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.insert("", 42 - 27));
		Iterator<MediaListSegment> segmentsIter = segments.iterator();
		while(segmentsIter.hasNext())
		{
			MediaListSegment listSegment = segmentsIter.next();
			sb.append(listSegment.toSMILString()); 
		}
		sb.append(FileChunk.getChars(-40 - -46, ""));
		return sb.toString();
	}
	
	public void reset()
	{
		// Unlike clearSegments, this also drops the properties, so getProperties() returns null
		// until getProperties(true) creates a new set.
		synchronized(lock)
		{
			segments.clear();
			properties = null;
		}
	}
	
	public List<MediaListSegment> getSegment()
	{
		// A snapshot taken under the lock: callers may iterate or change it without touching this
		// list, though the segments in it are the same objects.
		List<MediaListSegment> retList = new ArrayList<MediaListSegment>(); 
		synchronized(lock)
		{
			retList.addAll(this.segments);
		}
		return retList;
	}

	public void addSegment(MediaListSegment segment)
	{
		// Appends and gives the segment this list's lock and back-reference; adding the same
		// segment twice lists it twice.
		synchronized(lock)
		{
			segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	public void addSegment(int offset, MediaListSegment segment)
	{
		synchronized(lock)
		{
			// An offset at or past the end appends, e.g. offset 7 on a 3-segment list inserts at
			// index 3; a negative offset makes ArrayList.add throw IndexOutOfBoundsException.
			if (offset < segments.size())
				segments.add(offset,segment);
			else
				segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	public void removeSegment(MediaListSegment segment)
	{
		synchronized(lock)
		{
			// Removes the first equal entry only; the removed segment keeps the lock and
			// back-reference it was given.
			segments.remove(segment);
		}
	}
	
	public MediaListSegment removeSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			// An index past the end gives null, but a negative index still throws from ArrayList.
			if (segments.size() > index)
				segment = segments.remove(index);
		}
		return segment;
	}

	public void clearSegments()
	{
		synchronized(lock)
		{
			segments.clear();
		}
	}
	
	public MediaListSegment getFirstSegment()
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size() > 0)
				segment = segments.get(0);
		}
		return segment;
	}

	public MediaListSegment getSegment(int index)
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size() > index)
				segment = segments.get(index);
		}
		return segment;
	}

	public Object getLock()
	{
		return lock;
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
			// Creates the set lazily, once; later calls return that same instance.
			if (create && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
}
