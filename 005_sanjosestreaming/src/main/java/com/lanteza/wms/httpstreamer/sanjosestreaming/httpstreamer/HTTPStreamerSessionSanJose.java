/*
 * Client session that caches one index per index key. It creates a VOD or live index on the first
 * request for a key and closes every cached index on shutdown. It also moves the session's stream
 * position as chunks are served, logging a seek when VOD chunk indices jump. It remembers which
 * index keys have already had their first ABST request.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase
{
	/**
	 * Maps each index key to an index that opened and indexed without error; failed indexes are
	 * never stored.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * A value of -1 means no VOD chunk has been served yet, so the first chunk never counts as a
	 * seek.
	 */
	private long lastChunkIndex = -1;
	
	/**
	 * Index keys whose first ABST request has been recorded through addFirstABSTRequest.
	 */
	private Set<String> firstABSTRequests = new HashSet<String>();
	
	public HTTPStreamerSessionSanJose()
	{
		super();
		this.connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		this.setSessionTimeout(20000);
	}
	
	/**
	 * Copies and clears the map while holding its lock, then closes each index outside the lock,
	 * so the close calls do not run while the map is locked.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerSanJoseIndex> indexesArray = new ArrayList<IHTTPStreamerSanJoseIndex>();
		synchronized(indexes)
		{
			indexesArray.addAll(indexes.values());
			indexes.clear();
		}
		for(IHTTPStreamerSanJoseIndex index : indexesArray)
		{
			index.close();
		}
	}
	
	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown. A disconnect entry is logged only for
		// validated sessions, with the logging values set before it and cleared after it.
		closeIndexes();
		super.shutdown();
		
		if(isValidated())
		{
			updateLoggingValues();
			com.lanteza.wms.logging.WMSLoggerFactory.getLoggerObj(this.getAppInstance()).info(null, null, FileChunk.getChars(37*19,""), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String indexKey)
	{
		return indexes.containsKey(indexKey);
	}
	
	
	/**
	 * Builds a live index with playStart 0 and playDuration -1, then opens and indexes it. If any
	 * step throws, the half-built index is closed, errors from close are ignored, and null is
	 * returned.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstanceName, String indexKey)
	{
		boolean indexOpened = false;
		IHTTPStreamerSanJoseIndex bptIndex = null;
		
		try
		{
			bptIndex = new HTTPStreamerSanJoseLiveIndex();
			bptIndex.init(appContext, httpSession, appName, appInstanceName, indexKey, 0, -1);
			bptIndex.open();
			bptIndex.indexFile(httpSession);
			indexOpened = true;
		}
		catch (Exception e)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.insert("",33*29) + e.toString());
		}
		
		if (!indexOpened)
		{
			try
			{
				if (bptIndex != null)
					bptIndex.close();
			}
			catch (Exception e2)
			{}
			bptIndex = null;
		}
		
		return bptIndex;
	}
	
	/**
	 * A null result is not cached, so a failed creation is tried again on the next call for the
	 * same key.
	 */
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstanceName, String indexKey)
	{
		IHTTPStreamerSanJoseIndex bptIndex = null;
		bptIndex = indexes.get(indexKey);

		if (bptIndex == null)
		{
			bptIndex = createIndexLive(appContext, httpSession, appName, appInstanceName, indexKey);
			if (bptIndex != null)
				indexes.put(indexKey, bptIndex);
		}
		
		return bptIndex;
	}

	
	/**
	 * The play window reaches init only when the index is first created. A cached index for the
	 * key is returned whatever playStart and playDuration are passed.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstanceName, String indexKey, long playStart, long playDuration)
	{
		IHTTPStreamerSanJoseIndex bptIndex = null;

		appContext.getAppInstance();
		
		bptIndex = indexes.get(indexKey);

		if (bptIndex == null)
		{
			boolean indexOpened = false;
			try
			{
				bptIndex = new HTTPStreamerSanJoseIndex();
				bptIndex.init(appContext, httpSession, appName, appInstanceName, indexKey, playStart, playDuration);
				bptIndex.open();
				bptIndex.indexFile(httpSession);
				
				// The index is stored only after indexFile succeeds, so the map never holds a
				// failed index.
				indexes.put(indexKey, bptIndex);
				indexOpened = true;
			}
			catch (Exception e)
			{
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.getChars(21-53,"") + e.toString());
			}
			
			if (!indexOpened)
			{
				try
				{
					if (bptIndex != null)
						bptIndex.close();
				}
				catch (Exception e2)
				{}
				bptIndex = null;
			}			
		}
		
		return bptIndex;
	}
	
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		com.lanteza.wms.logging.WMSLoggerFactory.putGlobalLogValue(Base64.insert("",1303/191), "http (sanjose)");
	}
	
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}		

	/**
	 * For live playback the position becomes the end of the served chunk: its start timecode plus
	 * its duration.
	 */
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long startTimecode = chunk.getStartTimecode();
				long duration = chunk.getDuration();
				long endTimecode = startTimecode + duration;
				
				this.setStreamPosition(endTimecode);
			}
		}
	}	
	
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long startTimecode = chunk.getStartTimecode();
				long duration = chunk.getDuration();
				long endTimecode = startTimecode + duration;
				
				// For example, after chunk 4, chunk 5 is sequential. Chunk 9 sets the position to
				// its start and logs a seek, and then the position moves to its end.
				if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1)
				{
					// log the seek
					this.setStreamPosition(startTimecode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.insert("",-26-28), "seek", 200, this.stream.getName());
				}
				
				lastChunkIndex = chunkIndex;
				this.setStreamPosition(endTimecode);
			}
		}
	}
	
	/**
	 * Returns true until addFirstABSTRequest has been called for the key. The check and the add
	 * are separate calls.
	 */
	public boolean isFirstABSTRequest(String indexKey)
	{
		synchronized(firstABSTRequests)
		{
			return !firstABSTRequests.contains(indexKey);
		}
	}

	public void addFirstABSTRequest(String indexKey)
	{
		synchronized(firstABSTRequests)
		{
			firstABSTRequests.add(indexKey);
		}
	}	
}
