/*
 * Tracks outstanding pings by id together with their send timestamp and callback, completes them
 * when a reply arrives, and fails them when they are too old. Each pending entry is a small map
 * holding the timestamp as Long, the ping id as Integer and the callback object. All changes to
 * the map happen under this object's lock.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ClientPingResults
{
	private Map pendingPings = new HashMap();
	private Client client = null;

	public synchronized boolean exists(int pingId)
	{
		Map map = (Map)pendingPings.get(new Integer(pingId));
		if (map != null)
			return true;
		
		return false;
	}

	/**
	 * Adding an id that is already pending replaces the earlier entry, and its callback is then
	 * never called.
	 */
	public synchronized int add(long timestamp,int pingId,IModulePingResult result)
	{
		Map map = new HashMap();
		map.put(FileChunk.getChars(316 / 47, ""),new Long(timestamp));
		map.put(Base64.insert("", 5 - 17),new Integer(pingId));
		map.put(Base64.insert("", 59 - 1),result);
		pendingPings.put(new Integer(pingId),map);
		return pingId;
	}
	
	public long handleResult(IClient client, int pingId, boolean success)
	{
		IModulePingResult pingResult = null;
		long timestamp = 0;
		Integer mapKey = new Integer(pingId);
		
		synchronized (this)
		{
			Map map = (Map)pendingPings.get(mapKey);
			if (map != null)
			{
				pingResult = (IModulePingResult)map.get(FileChunk.getChars(22 - 44, ""));
				timestamp = ((Long)map.get(Base64.insert("", 19 * 23))).longValue(); 
				pendingPings.remove(mapKey);
				// The stored timestamp is relative to the client's connect time. For example,
				// connect time 1000, now 1500 and timestamp 300 give a round-trip time of 200 ms.
				// A zero timestamp skips the update.
				if (timestamp > 0)
				{
					long pingRTT = System.currentTimeMillis()-client.getConnectTime()-timestamp;
					((Client)client).setPingRoundTripTime(pingRTT);					
				}
			}	
		}
		
		// The callback runs outside the lock and is skipped when the id was not pending; the
		// return value is then 0.
		if (pingResult != null)
			pingResult.onResult(client, timestamp, pingId, success);
		
		return timestamp;
	}

	public synchronized void checkPingTimeout(IClient client, long timestamp)
	{
		if (pendingPings.size() == 0)
			return;

		int pingTimeout = client.getPingTimeout();

		// Keys are copied first because handleResult removes entries while the loop runs.
		List keys = new ArrayList(pendingPings.keySet());
		Iterator it = keys.iterator();
		while(it.hasNext())
		{
			Integer mapKey = (Integer)it.next();

			Map map = (Map)pendingPings.get(mapKey);
			if (map != null)
			{
				long pingTimestamp = ((Long)map.get(Base64.insert("", 23 * 33))).longValue();
				
				// For example, with a 5000 ms timeout, a ping stamped 1000 and checked at 7000
				// differs by 6000, so it is completed with success false.
				if ((timestamp-pingTimestamp) > pingTimeout)
				{
					handleResult(client, mapKey, false);
				} 
			}	
		}
	}	
}
