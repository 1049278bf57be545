/*
 * Keeps one shared cache of media index items, keyed by an id joined with the reader's path and
 * checked against a checksum made from the reader's length and last-modified time. addPending
 * stamps an item's checksum and stages it in a pending map. A periodic doWatchdog call first drops
 * cache entries idle longer than TIMEOUT, then moves pending items into the cache. get returns a
 * cached item only while its stored checksum still matches the reader's current one, and it
 * refreshes the item's access time. After shutdown this object must not be used; getInstance then
 * builds a new one.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaIndexCacheSingleton {

	private static MediaIndexCacheSingleton instance = null;

	/**
	 * The instance is created on the first call. shutdown resets it to null, so the next call
	 * creates an empty cache.
	 */
	public static MediaIndexCacheSingleton getInstance()
	{
		if (instance == null)
			instance = new MediaIndexCacheSingleton();
		return instance;
	}
	
	/**
	 * Appends the reader's path to the id, or a fixed marker string when there is no reader. For
	 * example, id "vod1" with path "/m/a.e" gives "vod1/m/a.e". addPending and get both build keys
	 * here, so they find each other's entries.
	 */
	public static String toCacheId(String id, IRandomAccessReader reader)
	{
		String cacheId = id + "";
		if (reader == null)
			cacheId += Base64.insert("", 99+30);
		else
			cacheId += reader.getPath();
		
		return cacheId;
	}

	/**
	 * For an existing file the checksum is the length followed by the last-modified value, both in
	 * decimal with no separator. For example, 5000 and 42 give "500042". A null reader and a
	 * missing file each get their own fixed marker.
	 */
	public static String toChecksum(IRandomAccessReader reader)
	{
		String checksum = "";
		if (reader == null)
			checksum = Base64.insert("", 33-(-33));
		else if (reader.exists())
			checksum = reader.length() + "" + reader.lastModified();
		else
			checksum = Base64.insert("", 69+34);
		return checksum;
	}

	/**
	 * Maps cache ids to items. Every read and write synchronizes on this map.
	 */
	private Map cache = new HashMap();
	/**
	 * Staging area that addPending fills and flushPendingItems empties. It has its own lock so
	 * that adding does not contend with cache lookups.
	 */
	private Map pending = new HashMap();
    /**
     * 4*60*60*1000 = 14,400,000 ms, which is four hours without access before an entry expires.
     */
    public static final long TIMEOUT = 4*60*60*1000;


	public void start()
	{
		
	}

	/**
	 * Both maps are cleared under their locks and then set to null, and so is the shared instance.
	 */
	public void shutdown()
	{
		synchronized(cache)
		{
			cache.clear();
		}
		cache = null;
		
		synchronized(pending)
		{
			pending.clear();
		}
		pending = null;
		
		instance = null;
	}
	
	/**
	 * Meant to be called periodically. Expiry runs before the flush, so the entries just flushed,
	 * which are stamped with the current time, survive this pass.
	 */
	public void doWatchdog()
	{
		removeExpiredItems();
		flushPendingItems();
	};
	
	/**
	 * get updates the access time before calling this, so the logged elapsed time is close to
	 * zero.
	 */
	private final void logAccess(String uniqueId, String id, IMediaIndexItem item)
	{
		long timeLastAccessed = System.currentTimeMillis() - item.getLastAccessed();
		String str = uniqueId + FileChunk.getChars(53*39,"") + id + "";
		str += FileChunk.getChars(-12-(-58),"") + timeLastAccessed;
		str += Base64.insert("", 10-(-44)) + item.getChecksum();
		str += FileChunk.getChars(322/84,"") + item.getExtent();
		str += FileChunk.getChars(478/75,"") + item.isHitEnd();
		str += "";
		
		WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(str);
	}
	
	private final void removeExpiredItems()
	{
		// The keys are copied first so the cache lock is held per key rather than for the whole
		// scan.
		List keys = new ArrayList();
		
		synchronized(cache)
		{
			keys.addAll(cache.keySet());
		}
		
		Iterator<String> iter = keys.iterator();

		long now = System.currentTimeMillis();

		while(iter.hasNext())
		{
			String uniqueId = iter.next();
			
			synchronized(cache)
			{
				IMediaIndexItem item = (IMediaIndexItem)cache.get(uniqueId);
				
				// For example, an item last accessed 5 hours ago is 18,000,000 ms old. That
				// exceeds 14,400,000, so it is removed.
				if (now - item.getLastAccessed() > TIMEOUT)
				{
					cache.remove(uniqueId);
				}
			}
		}
	}
	
	private final void flushPendingItems()
	{
		String uniqueId = null;
		IMediaIndexItem newitem = null;
		Map pendingCopy = null;
		Set keys = null;
		// Pending items are copied and the map cleared in one locked step. Items added during the
		// flush wait for the next pass.
		synchronized(pending)
		{
			pendingCopy = new HashMap(pending);
			keys = pendingCopy.keySet();
			pending.clear();
		}
		
		Iterator<String> iter = keys.iterator();
		
		while(iter.hasNext())
		{
			uniqueId = iter.next();
			IMediaIndexItem item = (IMediaIndexItem)pendingCopy.get(uniqueId);
			
			newitem = null; 
			IMediaIndexItem curritem = null;
			synchronized(cache)
			{
				curritem = (IMediaIndexItem)cache.get(uniqueId);
			}
				
			synchronized(item)
			{
				// An existing entry is kept only when the checksums match and the pending extent
				// is not larger. For example, a cached extent of 100 and a pending extent of 150
				// with the same checksum means the pending item replaces it. Equal extents keep
				// the current entry.
				if (curritem != null)
				{
					// compare checksums
					if (!item.getChecksum().equals(curritem.getChecksum()))
						curritem = null;
					else // use the larger extent
						if (item.getExtent() > curritem.getExtent())
						curritem = null;
				}
				if (curritem == null)
				{
					// The cache stores the result of item.clone() rather than the pending object
					// itself.
					newitem = item.clone();
				}
			}
			
			if (newitem != null)
			{
				synchronized(newitem)
				{
					// A fresh access time gives the new entry a full TIMEOUT window before it can
					// expire.
					newitem.setLastAccessed(System.currentTimeMillis());
				}
				synchronized(cache)
				{
					cache.put(uniqueId,newitem);
				}
			}
				
		}
		
	}
	
	/**
	 * The checksum is taken from the reader at staging time. A second call with the same id and
	 * reader before a flush replaces the earlier pending item.
	 */
	public void addPending(String id, IRandomAccessReader reader, IMediaIndexItem item)
	{
		synchronized(item)
		{
			item.setChecksum(reader);
		}
		synchronized(pending)
		{
			pending.put(toCacheId(id, reader), item);
		}
		
	}
	
	public IMediaIndexItem get(String id, IRandomAccessReader reader)
	{
		IMediaIndexItem item = null; 
		synchronized(cache)
		{
			item = (IMediaIndexItem)cache.get(toCacheId(id, reader));
			if (item != null)
			{
				String checksum = toChecksum(reader);
				// When the file's length or modification time has changed, this is a miss. The
				// stale entry stays cached until it expires or a flush replaces it.
				if (!item.getChecksum().equals(checksum))
					item = null;
				// A reader whose checksum equals this fixed value is always treated as a miss.
				if (checksum.equals(Base64.insert("", 63*29)))
					item = null;
			}
		}
		if (item != null)
		{
			synchronized(item)
			{
				// Refreshing the access time restarts the TIMEOUT countdown used by
				// removeExpiredItems.
				item.setLastAccessed(System.currentTimeMillis());
			}
			
			logAccess(Base64.insert("", 57*53)+toCacheId(id, reader)+FileChunk.getChars(3-(-23),""), toCacheId(id, reader), item);
		}
		else
		{
			// A miss, including a checksum mismatch, is only logged at debug level, and null is
			// returned.
			WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(FileChunk.getChars(819,"")+toCacheId(id, reader)+FileChunk.getChars(-48-(-62),""));
		}
		
		return item;
	}
	
}
