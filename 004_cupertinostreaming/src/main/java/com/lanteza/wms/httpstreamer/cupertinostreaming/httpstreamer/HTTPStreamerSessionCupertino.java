package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// HTTP session of a Cupertino player: holds the VOD indexes it opened
public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase
{
	/**
	 * Indexes opened by this session, keyed by extension, name, start and duration. Every access
	 * synchronizes on the map itself.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * -1 until the first VOD chunk is logged, so that chunk never counts as a jump.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		super();
		this.connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
		setSessionTimeout(20000);
	}

	@Override
	public void shutdown()
	{
		// The indexes are copied and the map cleared under the lock, then closed outside it, so
		// close never runs while the lock is held.
		List<IHTTPStreamerCupertinoIndex> closeIndexes = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized(indexes)
		{
			closeIndexes.addAll(indexes.values());
			indexes.clear();
		}
		for(IHTTPStreamerCupertinoIndex index : closeIndexes)
			index.close();
		super.shutdown();
	}

	public static boolean doesFileExist(HTTPStreamerApplicationContextCupertinoStreamer appContext, String sourceName, String streamExt, String streamName, IHTTPStreamerSession httpSession)
	{
		IApplicationInstance appInstance = appContext.getAppInstance();
		// Only content type 2 is checked, by parsing the media list; any other type returns true
		// unchecked.
		if (appInstance.getMediaReaderContentType(streamExt) == 2)
			return MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession) != null;
		return true;
	}

	public IHTTPStreamerCupertinoIndex getIndex(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerSession httpSession, String sourceName, String streamExt, String streamName, long playStart, long playDuration)
	{
		// For example, "mp4", "a.mp4", 0 and 0 give "mp4:a.mp4:0:0". Each play range gets its own
		// index.
		String indexKey = streamExt+":"+streamName+":"+playStart+":"+playDuration;
		IHTTPStreamerCupertinoIndex index = null;
		synchronized(indexes)
		{
			index = indexes.get(indexKey);
		}
		if (index != null)
			return index;

		// Built outside the lock, so slow indexing does not block other lookups.
		try
		{
			if (appContext.getAppInstance().getMediaReaderContentType(streamExt) == 2)
				index = new HTTPStreamerCupertinoIndexPlaylist();
			else
				index = new HTTPStreamerCupertinoIndexFile();
			index.init(appContext, httpSession, sourceName, streamExt, streamName, playStart, playDuration);
			index.open();
			index.indexFile(httpSession);
			// Stored only after init, open and indexFile succeed. On any failure the partial index
			// is closed and null is returned.
			synchronized(indexes)
			{
				indexes.put(indexKey, index);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn(e.toString());
			if (index != null)
				index.close();
			index = null;
		}
		return index;
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				// The position is the chunk's end: start 10000 plus duration 2000 gives 12000.
				setStreamPosition(chunk.getStartTimecode()+chunk.getDuration());
			}
		}
	}

	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				// A chunk that is not the next in order first moves the position to its start. For
				// example, after chunk 4, chunk 9 sets the position to its start, then to its end.
				if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex+1)
					setStreamPosition(chunk.getStartTimecode());
				lastChunkIndex = chunkIndex;
				setStreamPosition(chunk.getStartTimecode()+chunk.getDuration());
			}
		}
	}
}
