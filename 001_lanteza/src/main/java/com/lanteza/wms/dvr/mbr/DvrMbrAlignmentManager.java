/*
 * Caches playlist alignments in a static map keyed by an id built from the sorted context strings
 * of a group of stream stores. The first request for a group builds an alignment, picking the
 * simple or the full implementation from an application property, and runs its resolver's
 * createAlignment once before caching it. Later requests for the same group return the cached
 * object. The single-argument lookup only finds alignments already built this way.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class DvrMbrAlignmentManager
{
	/**
	 * No method here removes entries, so each distinct store group keeps its alignment for the
	 * life of the class.
	 */
	private static final HashMap<String, IDvrMbrPlaylistAlignment> playlistAlignments = new HashMap<String, IDvrMbrPlaylistAlignment>();

	public static IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String id)
	{
		return playlistAlignments.get(id);
	}

	public static IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext appContext, List<Long> encsStartTimes, List<IDvrStreamStore> stores)
	{
		// When CollectionUtils.isEmpty reports the store list empty, null is returned and nothing
		// is cached.
		if (CollectionUtils.isEmpty(stores))
		{
			return null;
		}
		
		String id = determineId(stores);
		// encsStartTimes only matters on the first build for an id; later calls with other start
		// times get the cached alignment unchanged.
		if (!playlistAlignments.containsKey(id))
		{
			IDvrMbrPlaylistAlignment playlistAlignment = buildAlignment(appContext, id, encsStartTimes, stores);
			playlistAlignments.put(id, playlistAlignment);
			return playlistAlignment;
		}
		else
			return playlistAlignments.get(id);
	}

	/**
	 * The property defaults to false and stays false when there is no application context, so the
	 * full DvrMbrPlaylistAlignment is used unless the property is set to true.
	 */
	private static IDvrMbrPlaylistAlignment buildAlignment(IHTTPStreamerApplicationContext appContext, String id, List<Long> encsStartTimes, List<IDvrStreamStore> stores)
	{
		IDvrMbrPlaylistAlignment playlistAlignment = null;
		IDvrMbrAlignmentResolver alignmentResolver = null;

		boolean isSimplePlaylistAlignment = false;
		if (appContext != null)
			isSimplePlaylistAlignment = appContext.getProperties().getPropertyBoolean(Base64.insert("", -6 - 11), isSimplePlaylistAlignment);
		
		if (isSimplePlaylistAlignment)
		{
			playlistAlignment = new DvrMbrSimplePlaylistAlignment(encsStartTimes, stores);
			alignmentResolver = new DvrMbrSimpleAlignmentResolver(playlistAlignment); 
		}
		else
		{
			playlistAlignment = new DvrMbrPlaylistAlignment(encsStartTimes, stores);
			alignmentResolver = new DvrMbrAlignmentResolver(playlistAlignment);
		}

		// createAlignment runs before the alignment is returned and cached, so every caller
		// receives it after the resolver has processed it; the resolver itself is not kept.
		alignmentResolver.createAlignment(); 

		return playlistAlignment;
	}

	/**
	 * The TreeSet sorts and deduplicates the context strings, so the id does not depend on list
	 * order or repeats: contexts "b", "a", "b" give the same id as "a", "b".
	 */
	public static String determineId(Collection<IDvrStreamStore> stores)
	{
		TreeSet<String> keys = new TreeSet<String>();
		for (IDvrStreamStore store : stores)
			keys.add(store.getContextStr());

		String id = "";
		for (String key : keys)
			id += key + "";

		return id;
	}
}
