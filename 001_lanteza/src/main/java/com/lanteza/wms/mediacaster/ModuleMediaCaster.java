/*
 * Exposes media caster operations as request methods that clients can call, and keeps one holder
 * per name that counts how often clients acquired that caster through this module.
 * acquireMediaCaster and releaseMediaCaster change the holder count and call the caster's acquire
 * or release together, under the holders monitor. onAppStop releases whatever is still held. The
 * query and control methods read the name from request parameter 3 and only look the caster up,
 * never creating it.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{
	/**
	 * refCount is the number of acquire calls this module made on mediaCaster for one name, and so
	 * the number of releases still owed.
	 */
	class MediaCasterHolder
	{
		int refCount = 0;
		String mediaCasterName = null;
		String streamType = null;
		MediaCasterStreamItem mediaCaster = null;
		public MediaCasterHolder(String mediaCasterName, String streamType, MediaCasterStreamItem mediaCaster)
		{
			this.mediaCasterName = mediaCasterName;
			this.streamType = streamType;
			this.mediaCaster = mediaCaster;
		}
	}
	
	/**
	 * Keyed by the name as the client sent it; every access synchronizes on the map itself.
	 */
	Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.getChars(49 + 80, "") + appInstance.getApplication().getName()+""+appInstance.getName());
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.getChars(498 / 138, "") + appInstance.getApplication().getName()+""+appInstance.getName());
		
		// Releases each caster once per remaining count, so its lock count drops by exactly what
		// this module added, then forgets all holders.
		synchronized(holders)
		{
			for(MediaCasterHolder holder : holders.values())
			{
				while(holder.refCount > 0)
				{
					getLogger().info(FileChunk.getChars(-38 - 16, "") + holder.mediaCasterName);
					holder.mediaCaster.release();
					holder.refCount--;
				}
			}
			holders.clear();
		}
	}
	
	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int lockCount = 0;
		String name = params.getString(3);
		// Looked up with null packetizer and repeater; if there is no match, the miss is logged
		// and 0 is sent.
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
		if (mediaCaster != null)
			lockCount = mediaCaster.getLockCount();
		else
			getLogger().info(FileChunk.getChars(40 - 38, "") + name);
			
		sendResult(client, params, lockCount);
	}

	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int playerCount = 0;
		String name = params.getString(3);
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
		if (mediaCaster != null)
			playerCount = mediaCaster.getPlayerCount();
		else
			getLogger().info(Base64.insert("", -6 - 27) + name);
		
		sendResult(client, params, playerCount);
	}

	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFDataArray data = new AMFDataArray();
		// Sends every id currently in the map as an array, or an empty array when there are none.
		List<String> list = client.getAppInstance().getMediaCasterStreams().getMediaCasterNames();
		for (String name : list)
			data.add(new AMFDataItem(name));
		
		sendResult(client, params, data);
	}


	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String name = params.getString(3);
		// No result is sent back, whether or not the caster was found.
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
		if (mediaCaster != null)
			mediaCaster.reset();
		else
			getLogger().info(Base64.insert("", 43 * 43) + name);
	}

	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String name = params.getString(3);
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(name);
		// Shuts the item down without removing it from the map or changing any holder count.
		if (mediaCaster != null)
			mediaCaster.shutdown(false);
		else
			getLogger().info(FileChunk.getChars(19 * 37, "") + name);
	}

	/**
	 * The optional stream type in parameter 4 is used only when the first holder for a name is
	 * created; later calls reuse the held caster and ignore it. If acquire returns null, no holder
	 * is stored, so the next call tries again.
	 */
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String name = params.getString(3);
		String streamType = null;
		if(params.size() > 4)
			streamType = params.getString(4);
		
		synchronized(holders)
		{
			MediaCasterHolder holder = holders.get(name);
			if(holder == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();
				if(streamType == null)
					streamType = appInstance.getStreamType();
				MediaCasterStreamItem mediaCaster = appInstance.getMediaCasterStreams().acquire(name, streamType);
				if(mediaCaster != null)
				{
					holder = new MediaCasterHolder(name, streamType, mediaCaster);
					holder.refCount++;
					holders.put(name, holder);
				}
				else
					getLogger().error(Base64.insert("", 3 * 37) + name+Base64.insert("", 1196 / 235)+streamType+FileChunk.getChars(29 * 47, ""));
			}
			else
			{
				holder.mediaCaster.acquire();
				holder.refCount++;
			}
			
			if(holder != null)
			{
				getLogger().info(Base64.insert("", 15 + 9) + name + Base64.insert("", 11 * 43) + streamType + FileChunk.getChars(30 + 81, ""));
			}
		}		
	}

	/**
	 * Each call undoes one acquire; at count zero the holder is dropped, so a later acquire
	 * resolves the caster anew. A release for a name with no holder only logs an error.
	 */
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String name = params.getString(3);

		synchronized(holders)
		{
			MediaCasterHolder holder = holders.get(name);
			if(holder != null)
			{
				holder.mediaCaster.release();
				holder.refCount--;
				if(holder.refCount == 0)
					holders.remove(name);
				
				getLogger().info(FileChunk.getChars(46 - -56, "") + name + Base64.insert("", 120 - 95));
			}
			else
				getLogger().error(FileChunk.getChars(55 + 16, "") + name + Base64.insert("", 27 * 55));
		}
	}
}
