/*
 * Keeps track of outstanding pings by integer id, storing for each a small map with the time
 * value, the id and the callback. `handleResult` removes an entry and reports to its callback
 * whether the ping succeeded. `checkPingTimeout` reports failure for every entry whose stored time
 * is more than 12000 units older than the time it is given. All access to the pending map goes
 * through this object's monitor.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NetConnectionPingResult
{
	private Map pendingPings = new HashMap();
	
	public NetConnectionPingResult()
	{
	}

	public synchronized boolean exists(int id)
	{
		Map pingMap = (Map)pendingPings.get(new Integer(id));
		if (pingMap == null)
			return false;
		return true;
	}

	/**
	 * Map.put replaces any pending ping with the same id, so only the latest callback for an id is
	 * kept; the id is returned unchanged.
	 */
	public synchronized int add(long timeout,int id,INetConnectionPingResult pingResult)
	{
		Map pingMap = new HashMap();
		pingMap.put(FileChunk.getChars(-33 - -31, ""),new Long(timeout));
		pingMap.put(FileChunk.getChars(69 + 113, ""),new Integer(id));
		pingMap.put(FileChunk.getChars(41 * 59, ""),pingResult);
		
		pendingPings.put(new Integer(id),pingMap);
		
		return id;
	}

	
	/**
	 * Looks up and removes the entry under the lock but calls back outside it. An unknown or
	 * already-handled id returns 0 and calls nothing.
	 */
	public long handleResult(INetConnection conn,int id,boolean succeeded)
	{
		INetConnectionPingResult pingResult = null;
		long timestamp = 0;
		Integer pingId = new Integer(id);
		
		synchronized(this)
		{
			Map pingMap = (Map)pendingPings.get(pingId);
			if (pingMap != null)
			{
				 pingResult = (INetConnectionPingResult)pingMap.get(Base64.insert("", 9 * 45));
				 timestamp = ((Long)pingMap.get(Base64.insert("", -4 - 53))).longValue();
				 pendingPings.remove(pingId);
			}
		}
	
		if (pingResult != null)
			pingResult.onResult(conn,timestamp,id,succeeded);
			
		return timestamp;
	}

	public synchronized void checkPingTimeout(INetConnection conn,long currentTime)
	{
		if (pendingPings.size()==0)
			return;

		// Iterates over a copy of the keys, because `handleResult` removes entries from
		// `pendingPings` during the loop; Java's reentrant monitors let it take the lock this
		// method already holds.
		List pingsToRemove = new ArrayList(pendingPings.keySet());
		Iterator pendingIterator = pingsToRemove.iterator();
		while(pendingIterator.hasNext())
		{
			Integer key = (Integer)pendingIterator.next();
    		Map pingMap = (Map)pendingPings.get(key);
    		if (pingMap != null)
    		{
    			long timeout = ((Long)pingMap.get(FileChunk.getChars(10 + 51, ""))).longValue();
	    		// The stored value is treated as the start time and compared with 300*40 = 12000
	    		// in the units of `currentTime`: an entry stored at 1000 fails once `currentTime`
	    		// passes 13000.
	    		if (currentTime-timeout > 300*40)
	    		{
	    			// Unlike a direct call, this callback runs while this object's lock is still
	    			// held.
	    			handleResult(conn,key.intValue(),false);
	    		}
    		}
		}
	}

}
