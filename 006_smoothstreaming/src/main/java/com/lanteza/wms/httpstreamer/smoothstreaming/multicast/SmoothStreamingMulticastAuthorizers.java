/*
 * Shares one multicast authorizer per URL among many users by reference counting, through a single
 * process-wide instance from getInstance. Each acquireAuthorizer call returns a new id, counting
 * from 1 and never reused. The first id for a URL creates the authorizer and starts it with init,
 * and later ones share it. For example, acquire("a") gives 1 and starts a thread, acquire("a")
 * gives 2, release(1) leaves it running, release(2) stops it, and a second release(2) returns
 * false.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers {

	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;
	
	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized(staticLock)
		{
			if (instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();
			return instance;
		}
	}

	class AuthorizerEntry
	{
		/**
		 * Every id currently held for this URL; the entry lives while this set is non-empty.
		 */
		Set<Long> ids = new HashSet<Long>();
		String url = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}
	
	private long nextId = 1;
	/**
	 * Both maps change together under lock, so every id in entriesById points to an entry still
	 * listed in entriesByUrl.
	 */
	private Map<Long,AuthorizerEntry> entriesById = new HashMap<Long,AuthorizerEntry>();
	private Map<String,AuthorizerEntry> entriesByUrl = new HashMap<String,AuthorizerEntry>();
	private Object lock = new Object();
	
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long id)
	{
		SmoothStreamingMulticastAuthorizer result = null;
		Long id_ = new Long(id);
		
		synchronized(lock)
		{
			AuthorizerEntry entry = entriesById.get(id_);
			if (entry != null)
				result = entry.authorizer;
		}
		
		return result;
	}
	
	public boolean releaseAuthorizer(long id)
	{
		boolean result = false;
		Long id_ = new Long(id);
		AuthorizerEntry entry = null;
		boolean destroyAuthorizer = false;
		
		synchronized(lock)
		{
			entry = entriesById.remove(id_);
			if (entry != null)
			{
				result = true;				
				entry.ids.remove(id_);				
				if (entry.ids.size() <= 0)
				{
					destroyAuthorizer = true;
					entriesByUrl.remove(entry.url);
				}
			}
		}
		
		// shutdown runs after the lock is released, so other acquire and release calls are not
		// held up by it.
		if (destroyAuthorizer)
		{
			try
			{
				entry.authorizer.shutdown();
			}
			catch(Exception e)
			{
                WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.insert("", 35 * 29) + e.toString());
			}
		}
		
		return result;
	}
	
	public long acquireAuthorizer(String url)
	{
		return acquireAuthorizer(url, 0);
	}

	public long acquireAuthorizer(String url, int flags)
	{
		long result = -1;
		AuthorizerEntry entry = null;
		boolean initNewAuthorizer = false;
		
		synchronized(lock)
		{
			AuthorizerEntry entry_ = entriesByUrl.get(url);
			if (entry_ == null)
			{
				entry_ = new AuthorizerEntry();
				entry_.url = url;
				entry_.authorizer = new SmoothStreamingMulticastAuthorizer(url);
				initNewAuthorizer = true;
				entriesByUrl.put(url, entry_);
			}
			
			entry = entry_;
			
			result = nextId;
			Long id_ = new Long(nextId);
			entry.ids.add(id_);
			entriesById.put(id_, entry);
			nextId++;
		}
		
		// init runs after the lock is released. The entry is already registered, so a concurrent
		// acquire for the same URL shares it rather than creating a second authorizer.
		if (initNewAuthorizer)
		{
			try
			{
				entry.authorizer.init();
			}
			catch(Exception e)
			{
                WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.insert("", -26 - 25) + e.toString());
			}
		}
		
		return result;
	}
}
