/*
 * Keeps the media caster stream items of one application instance in a map keyed by an id string
 * built from stream name, packetizer and repeater. It also keeps a side map from a per-player
 * source key to the id of the caster that player was last registered with. Every map access goes
 * through the application instance's clients read/write lock: reads take the read lock and inserts
 * or removals take the write lock. Callers get items through the acquire overloads, which parse
 * the stream name, find or create the item and call its acquire, and they give them back through
 * release or the watchdog. The watchdog and shutdown copy the items under the lock and call into
 * them only after the lock is released.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	private IApplicationInstance applicationInstance = null;
	/**
	 * Keyed by the id string from MediaCasterItem.getIdString; at most one item per id, and a new
	 * item for an id replaces the old entry.
	 */
	private Map<String, MediaCasterStreamItem> mediaCasters = new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Maps a key from getStreamSrcKey to the caster id a player was last registered with; keys at
	 * or below zero are never stored.
	 */
	private Map<Long, String> streamSrcToMediaCasterMap = new HashMap<Long, String>();
	/**
	 * Taken from the application instance rather than created here, so holding it also blocks
	 * every other user of the clients lock.
	 */
	private WMSReadWriteLock lock = null;
	private MediaCasterStreamManager streamManager;

	/**
	 * Incremented under the write lock before each item is created, so the first item gets 1;
	 * doWatchdog uses it to tell a replaced item from the current one under the same id.
	 */
	private long nextUniqueId = 0;

	public MediaCasterStreamMap(IApplicationInstance applicationInstance)
	{
		// The manager gets this map before applicationInstance and lock are assigned, so both are
		// still null while its constructor runs.
		this.streamManager = new MediaCasterStreamManager(this);
		this.applicationInstance = applicationInstance;
		lock = applicationInstance.getClientsLockObj();
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}

	public IApplicationInstance getApplicationInstance()
	{
		return applicationInstance;
	}

	public int getMediaCasterCount()
	{
		int count = 0;
		lock.readLock().lock();
		try
		{
			// If reading the size throws, the error is logged and 0 is returned.
			count = mediaCasters.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 112 + 69) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Runs each item's watchdog on a snapshot taken under the read lock, so item callbacks and the
	 * optional validator run without the clients lock held; items whose watchdog returns true are
	 * removed afterwards under the write lock.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> mediaCastersList = null;
		lock.readLock().lock();
		try
		{
			mediaCastersList = new ArrayList<MediaCasterStreamItem>(mediaCasters.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 7 - -56) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		List<MediaCasterStreamItem> removeMediaCasterlist = new ArrayList<MediaCasterStreamItem>();
		if (mediaCastersList != null)
		{
			IMediaCasterValidateMediaCaster validateMediaCasters = applicationInstance.getMediaCasterValidator();
			// The validator's start and stop calls bracket one whole pass over the snapshot, and
			// they are skipped when no validator is set.
			if (validateMediaCasters != null)
				validateMediaCasters.onValidateMediaCastersStart(applicationInstance);

			for (MediaCasterStreamItem mediaCasterStreamItem : mediaCastersList)
			{
				if (mediaCasterStreamItem.doWatchdog())
					removeMediaCasterlist.add(mediaCasterStreamItem);
			}

			if (validateMediaCasters != null)
				validateMediaCasters.onValidateMediaCastersStop(applicationInstance);
		}

		if (removeMediaCasterlist.size() > 0)
		{
			lock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem mediaCasterStreamItem : removeMediaCasterlist)
				{
					String idString = mediaCasterStreamItem.getMediaCasterId();
					MediaCasterStreamItem test = mediaCasters.get(idString);
					// Removes the entry only if the map still holds the same instance; if
					// getOrCreateMediaCaster replaced it meanwhile, for example item 3 flagged
					// while the id now maps to item 5, item 5 stays.
					if (test != null && test.getUniqueId() == mediaCasterStreamItem.getUniqueId())
						mediaCasters.remove(idString);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(-59 - -19, "") + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	/**
	 * Empties both maps under the write lock first, so no lookup can find the old items, then
	 * shuts each one down outside the lock; an exception from one item is logged and the remaining
	 * items are still shut down.
	 */
	public void shutdown(boolean restart)
	{
		List<MediaCasterStreamItem> mediaCastersList = null;
		lock.writeLock().lock();
		try
		{
			mediaCastersList = new ArrayList<MediaCasterStreamItem>();
			mediaCastersList.addAll(mediaCasters.values());
			mediaCasters.clear();
			streamSrcToMediaCasterMap.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(4 - 48, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		if (mediaCastersList != null)
		{
			for (MediaCasterStreamItem mediaCaster : mediaCastersList)
			{
				try
				{
					mediaCaster.shutdown(restart);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(-13 + 23, "") + e.toString());
				}
			}
		}
	}

	/**
	 * The id comes from the player's parent stream name, packetizer and repeater, so it matches
	 * the id that acquire builds for the same stream and settings; the definition argument is not
	 * part of the id.
	 */
	private final String buildPlayerIdString(IMediaStreamPlay mediaStream, MediaCasterItem mediaCasterDef)
	{
		IMediaStream parentMediaStream = mediaStream.getParent();
		return MediaCasterItem.getIdString(parentMediaStream.getName(), parentMediaStream.getLiveStreamPacketizer(), parentMediaStream.getLiveStreamRepeater());
	}

	private final String buildIdString(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef)
	{
		return MediaCasterItem.getIdString(streamName, liveStreamPacketizer, liveStreamRepeater);
	}

	public List<String> getMediaCasterNames()
	{
		// Returns a copy of the keys, so later changes to the map do not show in the list.
		List<String> mediaCasterNames = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			mediaCasterNames.addAll(mediaCasters.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 37 * 37) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return mediaCasterNames;
	}

	/**
	 * Lookup and insert happen under one write lock, so two callers asking for the same id get the
	 * same item. An existing item marked invalid is replaced by a new one with the next unique id.
	 * Exceptions are logged and not rethrown.
	 */
	private final MediaCasterStreamItem getOrCreateMediaCaster(String idString, String streamExtension, MediaCasterItem mediaCasterDef, String liveStreamPacketizer, String liveStreamRepeater)
	{
		MediaCasterStreamItem mediaCaster = null;
		lock.writeLock().lock();
		try
		{
			mediaCaster = mediaCasters.get(idString);
			if (mediaCaster != null && !mediaCaster.isValid())
				mediaCaster = null;

			if (mediaCaster == null)
			{
				nextUniqueId++;
				mediaCaster = new MediaCasterStreamItem(nextUniqueId);
				mediaCaster.init(idString, streamExtension, mediaCasterDef, this, liveStreamPacketizer, liveStreamRepeater);
				mediaCasters.put(idString, mediaCaster);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 123 + 19) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return mediaCaster;
	}

	public MediaCasterStreamItem getMediaCaster(String mediaCasterName)
	{
		// Looks up the id built with null packetizer and repeater.
		return getMediaCaster(mediaCasterName, null, null);
	}
	/**
	 * Only looks the item up; it never creates one and returns null when no item has this id.
	 */
	public MediaCasterStreamItem getMediaCaster(String mediaCasterName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		String idString = MediaCasterItem.getIdString(mediaCasterName, liveStreamPacketizer, liveStreamRepeater);
		MediaCasterStreamItem mediaCaster = null;
		lock.readLock().lock();
		try
		{
			mediaCaster = mediaCasters.get(idString);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 997 / 249) + idString + Base64.insert("", 34 - -50) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return mediaCaster;
	}

	public MediaCasterStreamItem acquire(String streamNameExt, String liveStreamPacketizer, String liveStreamRepeater)
	{
		// The cast selects the overload that resolves the caster definition from a stream type
		// name.
		return acquire(streamNameExt, liveStreamPacketizer, liveStreamRepeater, (String) null);
	}

	public MediaCasterStreamItem acquire(String streamNameExt)
	{
		return acquire(streamNameExt, (String) null, (String) null, (String) null);
	}

	public MediaCasterStreamItem acquire(String streamNameExt, MediaCasterItem mediaCasterDef)
	{
		return acquire(streamNameExt, null, null, mediaCasterDef);
	}

	/**
	 * Splits the name into stream name and extension, builds the id, gets or creates the item and
	 * calls its acquire. release(item, true) shuts an item down only when its lock count is back
	 * at zero.
	 */
	public MediaCasterStreamItem acquire(String streamNameExt, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem mediaCaster = null;

		String[] streamParts = ModuleUtils.decodeStreamExtension(streamNameExt, Base64.insert("", 8 - 7));
		String streamName = streamParts[0];
		String extension = streamParts[1];

		boolean isMpegTS = streamName.indexOf(FileChunk.getChars(32 + 5, "")) >= 0;
		int queryStrPos = streamName.indexOf("");
		if (!isMpegTS && queryStrPos >= 0)
		{
			String nameAndExt = streamName.substring(queryStrPos + 1);
			streamName = streamName.substring(0, queryStrPos);
		}

		String idString = buildIdString(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
		mediaCaster = getOrCreateMediaCaster(idString, extension, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
		if (mediaCaster != null)
			mediaCaster.acquire();
		return mediaCaster;
	}

	/**
	 * Resolves the item the same way as acquire but calls the item's acquireAndRelease, leaving
	 * the effect on the lock count to that method.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamNameExt, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem mediaCaster = null;

		String[] streamParts = ModuleUtils.decodeStreamExtension(streamNameExt, FileChunk.getChars(625 / 148, ""));
		String streamName = streamParts[0];
		String extension = streamParts[1];

		boolean isMpegTS = streamName.indexOf(FileChunk.getChars(27 * 61, "")) >= 0;
		int queryStrPos = streamName.indexOf("");
		if (!isMpegTS && queryStrPos >= 0)
		{
			String nameAndExt = streamName.substring(queryStrPos + 1);
			streamName = streamName.substring(0, queryStrPos);
		}

		String idString = buildIdString(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);
		mediaCaster = getOrCreateMediaCaster(idString, extension, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
		if (mediaCaster != null)
			mediaCaster.acquireAndRelease();
		return mediaCaster;
	}

	public MediaCasterStreamItem acquire(String streamNameExt, String mediaCasterStr)
	{
		return acquire(streamNameExt, null, null, mediaCasterStr);
	}

	/**
	 * Finds the definition in three steps: the stream type, which defaults to the application's,
	 * names a stream definition on the virtual host; a property of that definition names the
	 * caster; and the virtual host's caster list gives the caster definition. If any step yields
	 * null, an error is logged and null is returned with nothing created.
	 */
	public MediaCasterStreamItem acquire(String streamNameExt, String liveStreamPacketizer, String liveStreamRepeater, String mediaCasterStr)
	{
		MediaCasterStreamItem mediaCaster = null;

		String[] streamParts = ModuleUtils.decodeStreamExtension(streamNameExt, FileChunk.getChars(55 * 15, ""));
		String streamName = streamParts[0];
		String extension = streamParts[1];

		boolean isMpegTS = streamName.indexOf(FileChunk.getChars(70 + 23, "")) >= 0;
		int queryStrPos = streamName.indexOf("");
		if (!isMpegTS && queryStrPos >= 0)
		{
			String nameAndExt = streamName.substring(queryStrPos + 1);
			streamName = streamName.substring(0, queryStrPos);
		}

		IVHost vhost = applicationInstance.getVHost();

		if (mediaCasterStr == null)
			mediaCasterStr = applicationInstance.getStreamType();

		StreamItem streamTypeDef = vhost.getStreamTypes().getStreamDef(mediaCasterStr);
		
		if (streamTypeDef == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 381 / 62) + mediaCasterStr);
			return mediaCaster;
		}

		String mediaCasterName = null;
		WMSProperties ps = streamTypeDef.getProperties();
		if (ps != null)
			mediaCasterName = ps.getPropertyStr(Base64.insert("", 46 - -4), mediaCasterName);

		if (mediaCasterName == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 15 - -53) + mediaCasterStr);
			return mediaCaster;
		}

		MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(16 + 75, "") + mediaCasterName);
			return mediaCaster;
		}

		String idString = buildIdString(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterDef);

		mediaCaster = getOrCreateMediaCaster(idString, extension, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
		if (mediaCaster != null)
			mediaCaster.acquire();
		return mediaCaster;
	}

	public void release(MediaCasterStreamItem mediaCaster)
	{
		// Calls only the item's release; the item stays in the map whatever its lock count
		// becomes.
		mediaCaster.release();
	}

	/**
	 * With autoShutdown, an item whose lock count reaches zero is marked invalid and removed under
	 * the write lock, then shut down after the lock is released. Marking it invalid means
	 * getOrCreateMediaCaster would not reuse it.
	 */
	public void release(MediaCasterStreamItem mediaCaster, boolean autoShutdown)
	{
		boolean remove = false;
		lock.writeLock().lock();
		try
		{
			mediaCaster.release();
			if (autoShutdown && (mediaCaster.getLockCount() == 0))
			{
				mediaCaster.setValid(false);
				mediaCasters.remove(mediaCaster.getMediaCasterId());
				remove = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 69 - 13) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		if (remove)
			mediaCaster.shutdown(false);
	}

	/**
	 * Only drops the map entry; the item is not shut down.
	 */
	public void remove(MediaCasterStreamItem mediaCaster)
	{
		lock.writeLock().lock();
		try
		{
			mediaCasters.remove(mediaCaster.getMediaCasterId());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(58 - 39, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public String streamSrcToMediaCaster(long key)
	{
		// Keys at or below zero, including the -1 that getStreamSrcKey returns for a missing
		// stream, never match an entry.
		if (key <= 0)
			return null;

		String mediaCasterIdStr = null;
		lock.readLock().lock();
		try
		{
			mediaCasterIdStr = streamSrcToMediaCasterMap.get(new Long(key));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(63 * 21, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return mediaCasterIdStr;
	}

	public void addStreamSrcToMediaCaster(long key, String mediaCasterIdStr)
	{
		// Keys at or below zero are ignored, so players without a usable key are never recorded.
		if (key <= 0)
			return;

		lock.writeLock().lock();
		try
		{
			streamSrcToMediaCasterMap.put(new Long(key), mediaCasterIdStr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.insert("", 54 - -26) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void clearStreamSrcToMediaCaster(long key)
	{
		if (key <= 0)
			return;

		lock.writeLock().lock();
		try
		{
			streamSrcToMediaCasterMap.remove(new Long(key));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.getChars(43 * 43, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	// Key combines the stream source with the client id in the upper 32 bits
	private final long getStreamSrcKey(IMediaStreamPlay mediaStream)
	{
		// -1 marks that there is no key; the map methods ignore any key at or below zero.
		long key = -1;
		if (mediaStream == null)
			return key;

		IMediaStream parentMediaStream = mediaStream.getParent();
		if (parentMediaStream == null)
			return key;

		key = parentMediaStream.getSrc();

		IClient client = parentMediaStream.getClient();
		if (client != null)
		{
			long ch = (long) client.getClientId();
			// Example: source 7 with client id 2 gives 7 + (2 << 32) = 8589934599.
			key += ch << 32;
		}

		return key;
	}

	/**
	 * A null on either side counts as different, so a player with no recorded caster always goes
	 * through registration.
	 */
	private final boolean isSameString(String source, String test)
	{
		if (source == null)
			return false;
		if (test == null)
			return false;
		return source.equals(test);
	}

	/**
	 * Does nothing if the recorded caster id equals the id built from the parent stream now.
	 * Otherwise it detaches the player from the old caster, creating that item if it has gone,
	 * attaches it to the caster for the new id and records the new id. Each step takes the lock on
	 * its own, so the sequence is not done under a single lock.
	 */
	public void registerPlayer(IMediaStreamPlay mediaStreamPlay, MediaCasterItem mediaCasterDef)
	{
		long srcKey = getStreamSrcKey(mediaStreamPlay);

		String mediaCasterIdStr = streamSrcToMediaCaster(srcKey);
		String newMediaCasterIdStr = buildPlayerIdString(mediaStreamPlay, mediaCasterDef);
		String streamExtension = mediaStreamPlay.getParent().getExt();
		String liveStreamPacketizer = mediaStreamPlay.getParent().getLiveStreamPacketizer();
		String liveStreamRepeater = mediaStreamPlay.getParent().getLiveStreamRepeater();

		boolean isSame = isSameString(mediaCasterIdStr, newMediaCasterIdStr);
		if (!isSame)
		{
			MediaCasterStreamItem mediaCaster = null;
			if (mediaCasterIdStr != null)
			{
				mediaCaster = getOrCreateMediaCaster(mediaCasterIdStr, streamExtension, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
				if (mediaCaster != null)
					mediaCaster.unregisterPlayer(mediaStreamPlay);
			}

			mediaCaster = getOrCreateMediaCaster(newMediaCasterIdStr, streamExtension, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
			if (mediaCaster != null)
				mediaCaster.registerPlayer(mediaStreamPlay);

			// Nothing is stored when srcKey is not positive, so such a player takes the full path
			// on every call.
			addStreamSrcToMediaCaster(srcKey, newMediaCasterIdStr);
		}
	}

	/**
	 * Detaches the player from the caster for the id built from its parent stream now, creating
	 * that item if absent, then clears the recorded id for its source key.
	 */
	public void unregisterPlayer(IMediaStreamPlay mediaStreamPlay, MediaCasterItem mediaCasterDef)
	{
		long srcKey = getStreamSrcKey(mediaStreamPlay);

		String newMediaCasterIdStr = buildPlayerIdString(mediaStreamPlay, mediaCasterDef);
		String streamExtension = mediaStreamPlay.getParent().getExt();
		String liveStreamPacketizer = mediaStreamPlay.getParent().getLiveStreamPacketizer();
		String liveStreamRepeater = mediaStreamPlay.getParent().getLiveStreamRepeater();

		MediaCasterStreamItem mediaCaster = getOrCreateMediaCaster(newMediaCasterIdStr, streamExtension, mediaCasterDef, liveStreamPacketizer, liveStreamRepeater);
		if (mediaCaster != null)
			mediaCaster.unregisterPlayer(mediaStreamPlay);
		clearStreamSrcToMediaCaster(srcKey);
	}

}
