/*
 * Tracks one media caster stream: its attached players, how many holders have acquired it and when
 * it was last used, and it creates its IMediaCaster lazily through MediaCasterFactory on first
 * need. init must run before any call that creates the caster, since creation dereferences the
 * stream map and uses the item, id and extension set there. Mutable state is guarded by the lock
 * object, while calls into the caster and the ApplicationInstance notifications happen after
 * leaving it. doWatchdog uses lockCount, the player list and keepAliveTime to decide when an idle
 * caster is shut down.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
	private String mediaCasterId = "";
	private String streamExt = FileChunk.getChars(34+53, "14/");
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap streamMap = null;
	private IMediaCaster mediaCaster = null;
	private boolean shutdownOnRelease = false;
	private boolean valid = true;
    private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
    /**
     * Number of acquire calls not yet matched by release; while it is above zero the watchdog
     * never expires the stream.
     */
    private int lockCount = 0;
	/**
	 * Zero until the first release, unregisterPlayer or acquireAndRelease; while it is zero the
	 * watchdog skips the keep-alive expiry.
	 */
	private long lastAccessTime = 0;
    private Object lock = new Object();
    private long uniqueId = -1;
    
    public MediaCasterStreamItem(long uniqueId)
    {
    	this.uniqueId = uniqueId;
    }
    
    public Object getLock()
    {
    	return lock;
    }
    
    public long getUniqueId()
    {
    	return uniqueId;
    }
    
	public boolean isValid()
	{
		synchronized(lock)
		{
			return valid;
		}
	}

	public void setValid(boolean valid)
	{
		synchronized(lock)
		{
			this.valid = valid;
		}
	}

	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterItem = mediaCasterItem;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater; 		
	}
	
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}
	
	public IMediaCaster getMediaCaster()
	{
		IMediaCaster currentMediaCaster = null;
		synchronized(lock)
		{
			currentMediaCaster = this.mediaCaster;
		}
		return currentMediaCaster;
	}
	
	/**
	 * With create false this only returns the current caster, possibly null. With create true it
	 * builds the caster under the lock, so concurrent callers get the same instance and the create
	 * notification fires once.
	 */
	private IMediaCaster obtainMediaCaster(boolean create)
	{
		IMediaCaster currentMediaCaster = null;
		synchronized(lock)
		{
			if (this.mediaCaster == null && create)
			{
				this.mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, streamMap.getApplicationInstance(), mediaCasterId, streamExt);
				((com.lanteza.wms.application.ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterCreate(mediaCaster);
			}
			
			currentMediaCaster = this.mediaCaster;
		}
		return currentMediaCaster;
	}

	/**
	 * Creates the caster if needed and records the player at most once in the local list. It then
	 * forwards the player to the caster and notifies the application instance outside the lock.
	 */
	public void registerPlayer(IMediaStreamPlay player)
	{
		IMediaCaster currentMediaCaster = obtainMediaCaster(true);
		if (currentMediaCaster == null)
			return;
		synchronized(lock)
		{
			if (!players.contains(player))
				players.add(player);
		}
		
		currentMediaCaster.registerPlayer(player);
		
		((com.lanteza.wms.application.ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(currentMediaCaster,player);
	}
	
	/**
	 * Does nothing if no caster was ever created. Removing a player stamps lastAccessTime, which
	 * starts the keep-alive countdown that doWatchdog checks.
	 */
	public void unregisterPlayer(IMediaStreamPlay player)
	{
		IMediaCaster currentMediaCaster = obtainMediaCaster(false);
		if (currentMediaCaster == null)
			return;

		synchronized(lock)
		{
			if (players.contains(player))
				players.remove(player);
			
			lastAccessTime = System.currentTimeMillis();
		}
		
		currentMediaCaster.unregisterPlayer(player);

		((com.lanteza.wms.application.ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(currentMediaCaster,player);
	}
	
	public boolean doWatchdog()
	{
		IMediaCaster currentMediaCaster = obtainMediaCaster(false);
		if (currentMediaCaster == null)
			return false;
		
		boolean destroy = false;
		long ctime = System.currentTimeMillis();
		
		int keepAliveInterval = mediaCasterItem.getKeepAliveTime();
		
		// Make sure nobody has locked
		// the streams and we are not waiting
		// for a stream to play back.
		synchronized(lock)
		{
			// For example, with keepAliveTime 5000, no locks and no players, a last access at
			// t=10000 and a run at t=15001 give 5001 > 5000, so the item turns invalid and shuts
			// down; at t=15000 the caster's own watchdog decides instead.
			if (lockCount == 0)
			{
				if (players.size() == 0)
				{
					// Shutdown the stream after the expiry time
					// has been reached.
					if (keepAliveInterval > 0)
						if (lastAccessTime > 0 && (ctime - lastAccessTime) > keepAliveInterval)
						{
							destroy = true;
							valid = false; // Make sure no more players are registered
						}
				}
			}
		}
		
		// When expiring, true is returned and the caster's own watchdog is skipped; otherwise the
		// caster's verdict is returned.
		if (destroy)
			shutdown(false);
		else
		{
			destroy = currentMediaCaster.doWatchdog();
		}

		return destroy;
	}
	
	public void reset()
	{
		IMediaCaster currentMediaCaster = obtainMediaCaster(false);
		if (currentMediaCaster == null)
			return;

		currentMediaCaster.forceReset();		
	}
	
	/**
	 * Marks the item invalid and drops its players before stopping the caster. Exceptions from the
	 * caster shutdown and from the destroy notification are swallowed, so the notification is
	 * attempted even when the shutdown fails.
	 */
	public void shutdown(boolean onRelease)
	{
		IMediaCaster currentMediaCaster = obtainMediaCaster(false);
		if (currentMediaCaster == null)
			return;

		synchronized(lock)
		{
			valid = false;
			players.clear();
		}
		
		try
		{
			currentMediaCaster.shutdown(onRelease);
		} 
		catch(Exception e)
		{
		}

		try
		{
			((com.lanteza.wms.application.ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterDestroy(currentMediaCaster);
		} 
		catch(Exception e)
		{
		}
	}

	public int getPlayerCount()
	{
		int count = 0;
		
		synchronized(lock)
		{
			count = players.size();
		}
		
		return count;
	}
	
	public int getLockCount()
	{
		int count = 0;
		
		synchronized(lock)
		{
			count = lockCount;
		}
		
		return count;
	}

	/**
	 * Touches lastAccessTime and ensures the caster exists without changing lockCount, so the
	 * keep-alive timer counts from now.
	 */
	public void acquireAndRelease()
	{
    	synchronized(lock)
    	{
			lastAccessTime = System.currentTimeMillis();
    	}
    	
    	obtainMediaCaster(true);
    	
	}
	
	/**
	 * lockCount is raised before the caster is created, so a watchdog run that sees the new caster
	 * also sees the lock.
	 */
	public void acquire()
	{
    	synchronized(lock)
    	{
    		lockCount++;
    	}
    	
    	obtainMediaCaster(true);
	}
	
	/**
	 * Stamps lastAccessTime, so the idle expiry counts from the last release.
	 */
	public void release()
	{
    	synchronized(lock)
    	{
    		lockCount--;
			lastAccessTime = System.currentTimeMillis();
    	}
	}

	public String getStreamExt() 
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt) 
	{
		this.streamExt = streamExt;
	}

	public boolean isShutdownOnRelease() 
	{
		return shutdownOnRelease;
	}

	public void setShutdownOnRelease(boolean shutdownOnRelease) 
	{
		this.shutdownOnRelease = shutdownOnRelease;
	}

	public String getLiveStreamPacketizer() {
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer) {
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater() {
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater) {
		this.liveStreamRepeater = liveStreamRepeater;
	}

}
