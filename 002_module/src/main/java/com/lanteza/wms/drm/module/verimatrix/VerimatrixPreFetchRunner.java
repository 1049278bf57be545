/*
 * Caches Verimatrix keys by position id, fetching them either synchronously on request or in the
 * background from a queue. preFetchKey queues each resource whose key is not yet cached and, under
 * the shared lock, schedules run on the thread pool when no run is pending. run works through the
 * queue one resource at a time and stores each good key in the cache. getKey checks the cache
 * first and otherwise asks the key server directly. trim drops entries not accessed within
 * trimTimeout, and deactivate stops new runs and makes run and trim exit at their next check.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	/**
	 * True from the moment runIfNeeded hands this runnable to the pool until run clears it under
	 * the lock, so a second run is not scheduled while one is pending.
	 */
	protected boolean isRunning = false;
	protected boolean active = true;
	protected Object lock = new Object();
	
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	/**
	 * Cache of fetched keys by position id; every read and write goes through lock.
	 */
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	
	protected int trimTimeout = 10 * 60 * 1000;	// 10 minutes
	
	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}
		
	/**
	 * Returns the cached entry for the position id, or fetches the key synchronously when the
	 * server is available and caches a good one. Returns null if nothing is cached and the server
	 * is unavailable, the key is not good or the request throws. A cache hit does not update
	 * lastAccessTime; only preFetchKey refreshes it.
	 */
	public VerimatrixResource getKey(long resourceId, long positionCount, String streamName)
	{
		VerimatrixResource resource = null;
		
		String posId = VerimatrixResource.getPositionId(resourceId, positionCount, streamName);
				
		if (resource == null)
		{
			synchronized(lock)
			{
				resource = resourceList.get(posId);
			}
			if (resource != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.insert("",26+56)+posId);
			}
		}
		
		if (resource == null)
		{
			try
			{
				if (module.isServerAvailable())
				{
					VerimatrixKeyResponse respKey = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, resourceId, streamName, positionCount);
					if (respKey.isGoodKey())
					{
						resource = new VerimatrixResource(resourceId, positionCount, streamName);
						resource.keyBytes = respKey.key;
						resource.liveKeyUrl = respKey.location;
						// This path also records keyUrl from locationBase, which run does not set.
						resource.keyUrl = respKey.locationBase;
						resource.lastAccessTime = System.currentTimeMillis();
						
						synchronized(lock)
						{
							resourceList.put(posId, resource);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.getChars(371/89,"")+e.toString());
			}
			
			if (resource != null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.insert("",144/33)+posId);
			}
		}
		
		if (resource == null && module.debugLog)
			WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.insert("",107+99)+posId);
			
		return resource;
	}
	
	public void preFetchKey(long resourceId, long positionCount, String streamName)
	{
		VerimatrixResource resource = new VerimatrixResource(resourceId, positionCount, streamName);
		preFetchKey(resource);
	}

	/**
	 * An entry that is already cached only has its lastAccessTime refreshed, which keeps trim from
	 * dropping it. Otherwise the resource is queued unless the queue already contains an equal
	 * one, as judged by VerimatrixResource.equals.
	 */
	public void preFetchKey(VerimatrixResource resource)
	{
		String posId = resource.getPositionId();
		long currTime = System.currentTimeMillis();
	
		synchronized(lock)
		{
			VerimatrixResource resourceExists = resourceList.get(posId);
			if (resourceExists != null)
			{
				resourceExists.lastAccessTime = currTime;
			}
			else
			{
				if (!fetchQueue.contains(resource))
				{
					fetchQueue.add(resource);
				}
			}
			
			// runIfNeeded takes the same lock again, which Java monitors allow for the thread that
			// already holds it.
			runIfNeeded();
		}		
	}
	
	public void clearCache()
	{
		synchronized(lock)
		{
			resourceList.clear();
		}
	}
	
	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}
	
	/**
	 * Schedules only when the runner is active, no run is pending and the queue is not empty.
	 * isRunning is set before execute, inside the lock, so concurrent callers cannot both
	 * schedule.
	 */
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (active && !isRunning && isWorkWaiting())
			{
				isRunning = true;
				threadPool.execute(this);			
			}
		}
	}
	
	public boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			return (fetchQueue.size() > 0);
		}
	}
	
	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}
	}
	
	/**
	 * Copies the cache values under the lock, then checks each entry in its own short lock, so
	 * getKey and preFetchKey are not blocked for the whole pass. currTime is taken once for the
	 * pass. Example: with the default of 600000 ms, an entry last accessed 600001 ms before
	 * currTime is removed, and one accessed exactly 600000 ms before stays.
	 */
	public void trim()
	{
		List<VerimatrixResource> resources = new ArrayList<VerimatrixResource>();
		
		synchronized(lock)
		{
			if (!active)
				return;

			resources.addAll(resourceList.values());
		}
		
		long currTime = System.currentTimeMillis();
		
		for (VerimatrixResource resource : resources)
		{
			String posId = resource.getPositionId();
			boolean trimmed = false;
			
			synchronized(lock)
			{
				long elapsed = currTime - resource.lastAccessTime;
				if (elapsed > trimTimeout)
				{
					resourceList.remove(posId);
					trimmed = true;
				}
				
				// A deactivate during the pass ends it after the current entry.
				if (!active)
					return;
			}
			
			if (trimmed && module.debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.insert("",55+15)+posId);
			}
		}		
	}
	
	/**
	 * Starts with no resource, so the first pass only takes the head of the queue; each later pass
	 * fetches the key for the resource taken before, then takes the next. When the queue is empty
	 * or the runner is inactive, isRunning is cleared in the same locked block that saw this, so a
	 * preFetchKey arriving afterwards schedules a fresh run.
	 */
	public void run()
	{
		VerimatrixResource resource = null;
				
		while(true)
		{
			try
			{
				if (resource != null)
				{
					if (module.isServerAvailable())
					{
						VerimatrixKeyResponse respKey = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, resource.resourceId, resource.streamId, resource.position);
						if (respKey.isGoodKey())
						{
							String posId = resource.getPositionId();
	
							resource.keyBytes = respKey.key;
							resource.liveKeyUrl = respKey.location;
							resource.lastAccessTime = System.currentTimeMillis();
														
							synchronized(lock)
							{
								resourceList.put(posId, resource);
							}	
						}
					}				
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.getChars(202/42,"")+e.toString());
			}
			
			synchronized(lock)
			{
				if (active && fetchQueue.size() > 0)
				{
					resource = fetchQueue.remove(0);
				}
				else
				{
					isRunning = false;
					break;
				}
			}
		}
	}
}
