/*
 * Builds a DvrPlaylistRequest that gives the default playlist range for one DVR stream store or a
 * list of them. The single-store entry always uses DVR_TIME; the list entry starts from packet
 * time and falls back to UTC. Each path then splits on liveness: live requests get only a start,
 * and recorded ones get a start and an end. Both values come from manifest entries of a manifest
 * type chosen from each store's audio and video flags. A boolean DVR property of the application
 * instance turns info logging on. A null store or manifest yields null, and a missing entry leaves
 * that bound unset.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrBasePlaylistRequestDelegate>	loggerClass	= DvrBasePlaylistRequestDelegate.class;

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context, IDvrStreamStore store, Map<String, String> requestParams)
	{
		// The store's own liveness decides the shape: a live store gets only a start, and a
		// recorded one gets a start and an end.
		DvrPlaylistRequest playlistRequest = getDefaultPlaylistRequest(DvrTimeScale.DVR_TIME, store);
		if (isLoggingEnabled(context))
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 1051 / 183), Base64.insert("", 58 + 112), store.getContextStr(), playlistRequest));
		return playlistRequest;
	}
	
	private final boolean isLoggingEnabled(IHTTPStreamerApplicationContext context)
	{
		// getDvrProperties returns empty properties whenever the context, app instance or DVR
		// properties are missing, so the false default then turns logging off.
		WMSProperties props = getDvrProperties(context);
		boolean enabled = props.getPropertyBoolean(FileChunk.getChars(61 * 33, ""), false);
		return enabled;
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext context, List<IDvrStreamStore> stores, Map<String, String> ctx)
	{
		// Unlike the single-store entry, the time scale here depends on the stores' packet-time
		// ordering.
		DvrPlaylistRequest request = getDefaultPlaylistRequest(chooseTimeScale(stores), stores);
		if (isLoggingEnabled(context))
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(23 - -17, ""), Base64.insert("", 900 / 209), describeStores(stores), request));
		return request;
	}

	private final Object describeStores(List<IDvrStreamStore> stores)
	{
		// Appends each store's context string followed by the same separator string; an empty list
		// yields an empty string.
		String rc = "";
		for (IDvrStreamStore store : stores)
			rc += store.getContextStr() + Base64.insert("", 33 * 49);
		return rc + "";
	}
	
	protected DvrPlaylistRequest getDefaultPlaylistRequest(DvrTimeScale scale, IDvrStreamStore store)
	{
		// A null store yields null before the liveness check, which would otherwise treat null as
		// live.
		if (store == null)
			return null;
		if (isStoreLive(store))
			return getDefaultLivePlaylistRequest(scale, store);
		else
			return getDefaultRecordedPlaylistRequest(scale, store);
	}

	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(DvrTimeScale scale, IDvrStreamStore store)
	{
		if (store == null)
			return null;
		int manifestType = chooseManifestType(store);
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return null;		
		// A start of -1 means the manifest has no first entry, so the request keeps its own
		// default start; no end is set for live stores.
		long start = getFirstEntryTime(scale, manifestType, manifest);
		DvrPlaylistRequest request = new DvrPlaylistRequest(scale);
		if (start != -1)
			request.setPlaylistStart(start);
		return request;
	}

	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(DvrTimeScale scale, IDvrStreamStore store)
	{
		if (store == null)
			return null;
		int manifestType = chooseManifestType(store);
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return null;		
		DvrPlaylistRequest request = new DvrPlaylistRequest(scale);
		// The start comes from the first entry and the end from the last recorded entry; each is
		// applied only when it is not -1.
		long start = getFirstEntryTime(scale, manifestType, manifest);
		long end = getLastEntryEnd(scale, manifestType, manifest);
		if (start != -1)
			request.setPlaylistStart(start);
		if (end != -1)
			request.setPlaylistEnd(end);
		return request;
	}
	
	// 9 is the audio/video manifest type, 8 the audio-only one
	protected int chooseManifestType(IDvrStreamStore store)
	{
		int manifestType = 9;
		if (store != null)
		{
			// Only stores with audio and no video get 8; video stores, with or without audio, and
			// stores with neither stay at 9.
			if (!store.hasVideo() && store.hasAudio())
				manifestType = 8;
			else
				manifestType = 9;
		}
		return manifestType;
	}

	protected boolean isStoreLive(IDvrStreamStore store)
	{
		// A null store counts as live, so null entries in a list do not stop areStoresLive from
		// returning true.
		if (store == null)
			return true;
		return store.isLive();
	}
	
	protected DvrPlaylistRequest getDefaultPlaylistRequest(DvrTimeScale scale, List<IDvrStreamStore> stores)
	{
		// A null or empty list yields null; the request is live only when every store is live, so
		// one recorded store makes it recorded.
		if (CollectionUtils.isEmpty(stores))
			return null;		
		else if (areStoresLive(stores))
			return getDefaultLivePlaylistRequest(scale, stores);
		else
			return getDefaultRecordedPlaylistRequest(scale, stores);
	}

	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(DvrTimeScale scale, List<IDvrStreamStore> stores)
	{
		if (CollectionUtils.isEmpty(stores))
			return null;

		int manifestType = chooseManifestType(stores);
		// The start is the earliest first-entry time across all stores; no end is set.
		long start = getEarliestStart(scale, stores, manifestType);
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		request.setTimeScale(scale);
		if (start != -1)
			request.setPlaylistStart(start);
		return request;
	}

	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(DvrTimeScale scale, List<IDvrStreamStore> stores)
	{
		if (CollectionUtils.isEmpty(stores))
			return null;

		// Every store needs at least one live manifest entry, so one store that is null, has no
		// manifest or has an empty manifest cancels the whole request.
		if (!allStoresHaveEntries(stores))
			return null;
		
		int manifestType = chooseManifestType(stores);
		long start = getEarliestStart(scale, stores, manifestType);
		long end = getLatestEnd(scale, stores, manifestType);
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		if (start != -1)
			request.setPlaylistStart(start);
		if (end != -1)
			request.setPlaylistEnd(end);
		request.setTimeScale(scale);
		return request;
	}

	protected DvrTimeScale chooseTimeScale(List<IDvrStreamStore> stores)
	{
		// Each non-null store whose packet times are not increasing switches the scale to
		// UTC_TIME, and no later store switches it back. For example, with three stores where only
		// the middle one fails, the result is UTC_TIME.
		DvrTimeScale scale = DvrTimeScale.PACKET_TIME;

		for (IDvrStreamStore store : stores)
		{
			if (store == null)
				continue;
			if (!DvrMbrUtils.arePacketTimesIncreasing(store))
				scale = DvrTimeScale.UTC_TIME;
		}

		return scale;
	}
	
	private final boolean allStoresHaveEntries(List<IDvrStreamStore> stores)
	{
		if (CollectionUtils.isEmpty(stores))
			return false;
		for (IDvrStreamStore store : stores)
		{
			if (!hasLiveEntries(store))
				return false;
		}
		return true;
	}

	private final boolean hasLiveEntries(IDvrStreamStore store)
	{
		if (store == null)
			return false;
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return false;
		// The count uses this store's own manifest type, so an audio-only store is checked against
		// type 8.
		return manifest.getNumberLiveEntries(chooseManifestType(store), 0) > 0;
	}
	
	protected boolean areStoresLive(List<IDvrStreamStore> stores)
	{
		if (CollectionUtils.isEmpty(stores))
			return false;
		boolean isLive = true;
		for (IDvrStreamStore store : stores)
		{
			if (!isStoreLive(store))
			{
				isLive = false;
				break;
			}
		}
		return isLive;
	}
	
	/**
	 * Each pass overwrites the result, so the last store decides it: [audio-only, video] gives 9,
	 * and [video, audio-only] gives 8. An empty list gives 9.
	 */
	protected int chooseManifestType(List<IDvrStreamStore> stores)
	{
		int manifestType = 9;
		
		if (!CollectionUtils.isEmpty(stores))
		{
			for (IDvrStreamStore store : stores)
			{
				manifestType = chooseManifestType(store);
				if (!store.hasVideo() && store.hasAudio())
					manifestType = 8;				
			}
		}
		return manifestType;
	}

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext context)
	{
		WMSProperties props = new WMSProperties();
		if (context == null)
			return props;
		IApplicationInstance ai = context.getAppInstance();
		if (ai == null)
			return props;
		WMSProperties dvr = ai.getDvrProperties();
		if (dvr == null)
			return props;
		return dvr;		
	}
	
	private final long getFirstEntryTime(DvrTimeScale scale, int manifestType, IDvrManifest manifest)
	{
		// -1 means there is no manifest or entry; otherwise the matching start field of the first
		// entry is read for the chosen scale.
		long start = -1;
		if (manifest != null)
		{
			DvrManifestEntry entry = manifest.getFirstEntry(manifestType);
			if (entry != null)
			{
				switch(scale)
				{
				case DVR_TIME:
					start = entry.getStartTimecode();
					break;
				case PACKET_TIME:
					start = entry.getPacketStartTime();
					break;
				case UTC_TIME:
					start = entry.getUtcStartTime();
					break;
				default:
					break;
				}
			}
		}
		return start;
	}
	
	private final long getLastEntryEnd(DvrTimeScale scale, int manifestType, IDvrManifest manifest)
	{
		long end = -1;
		if (manifest != null)
		{
			DvrManifestEntry entry = manifest.getLastRecordedEntry(manifestType);
			if (entry != null)
			{
				switch(scale)
				{
				case DVR_TIME:
					end = entry.getStopTimecode();
					break;
				case PACKET_TIME:
					// For packet and UTC time, the end is the start plus the duration; for
					// example, a start of 10,000 with a duration of 4,000 gives 14,000. DVR time
					// uses the stored stop timecode directly.
					end = entry.getPacketStartTime() + entry.getDuration();
					break;
				case UTC_TIME:
					end = entry.getUtcStartTime() + entry.getDuration();
					break;
				default:
					break;
				}
			}
		}
		return end;
	}

	private final long getEarliestStart(DvrTimeScale scale, List<IDvrStreamStore> stores, int manifestType)
	{
		// Stores without a manifest or first entry are skipped, and the first valid start seeds
		// the minimum. For example, starts of -1, 5000 and 3000 give 3000; if no store has a
		// start, the result is -1.
		long earliestStart = -1;
		for (IDvrStreamStore store : stores)
		{
			IDvrManifest manifest = store.getManifest();
			if (manifest == null)
				continue;
			long start = getFirstEntryTime(scale, manifestType, manifest);
			if (start == -1)
				continue;
			if (earliestStart == -1)
				earliestStart = start;
			else
				earliestStart = Math.min(earliestStart, start);
		}
		return earliestStart;
	}

	private final long getLatestEnd(DvrTimeScale scale, List<IDvrStreamStore> stores, int manifestType)
	{
		// Works like getEarliestStart but keeps the maximum last-entry end, returning -1 when no
		// store has one.
		long latestEnd = -1;
		for (IDvrStreamStore store : stores)
		{
			IDvrManifest manifest = store.getManifest();
			if (manifest == null)
				continue;
			long end = getLastEntryEnd(scale, manifestType, manifest);
			if (end == -1)
				continue;
			if (latestEnd == -1)
				latestEnd = end;
			else
				latestEnd = Math.max(latestEnd, end);
		}
		return latestEnd;
	}

}
