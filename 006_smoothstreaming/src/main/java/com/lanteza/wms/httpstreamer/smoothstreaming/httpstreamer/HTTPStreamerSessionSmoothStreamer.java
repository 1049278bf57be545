/*
 * Per-client smooth streaming session that caches index objects by index path and keeps a
 * reference to a live playlist. getIndex builds an index lazily and caches it only once it has
 * been fully opened and indexed. shutdown closes and forgets every cached index before the base
 * shutdown runs. For validated sessions it then logs a disconnect entry, setting the global
 * logging values just before and clearing them just after.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase
{
	/**
	 * Keyed by index path. closeIndexes locks this map, while getIndex and containsIndex read it
	 * without a lock.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;

	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		super.connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50000);
	}
	
	private final void closeIndexes()
	{
		// Cached indexes are copied and the map emptied under the lock, then closed outside it, so
		// close() runs without holding the map lock. A later getIndex for the same path builds a
		// new index.
		List<IHTTPStreamerSmoothStreamerIndex> closeIndexes = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		
		synchronized(indexes)
		{
			closeIndexes.addAll(indexes.values());
			indexes.clear();
		}

		for(IHTTPStreamerSmoothStreamerIndex index : closeIndexes)
			index.close();
	}

	@Override
	public void shutdown()
	{
		closeIndexes();
		
		super.shutdown();

        // The disconnect entry is written only for validated sessions. updateLoggingValues adds
        // the smooth streaming protocol label to the global log values used by this call.
        if (isValidated())
        {
        	updateLoggingValues();
    		WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.insert("", 35 * 35), "disconnect", 200, getSessionId());
        	clearLoggingValues();
        }
	}
	
	public boolean containsIndex(String indexPath)
	{
		return indexes.containsKey(indexPath);
	}
	
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext httpStreamerAppContext, String dvrFileName, String indexPath, long videoSeekTimecode, long audioSeekTimecode)
	{
		IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();

		// A cached index is returned as is. The seek timecodes only take effect when an index is
		// first built for this path.
		IHTTPStreamerSmoothStreamerIndex index = indexes.get(indexPath);
		if (index == null)
		{
			boolean success = false;
			try
			{
				// Content type 2 selects the playlist-backed index; any other type gets the
				// file-backed index.
				if (appInstance.getMediaReaderContentType(dvrFileName) == 2)
				{
					index = new HTTPStreamerSmoothStreamerIndexPlaylist();
				}
				else
				{
					index = new HTTPStreamerSmoothStreamerIndexFile();
				}
				// The steps run in the order init, open, indexFile. The map entry is added only
				// after all three succeed, so the cache holds no partly built index.
				index.init(httpStreamerSession, httpStreamerAppContext, dvrFileName, indexPath, videoSeekTimecode, audioSeekTimecode);
				index.open();
				index.indexFile();
				
				indexes.put(indexPath, index);
				success = true;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(Base64.insert("", 1532 / 253) + e.toString());
				e.printStackTrace();
			}
			
			// On any failure, an index that was constructed is closed, ignoring errors from close,
			// and null is returned; callers must handle null.
			if (!success)
			{
				try
				{
					if (index != null)
						index.close();
				}
				catch(Exception e) {}
				
				index = null;
			}
		}
		
		return index;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(35 * 41, ""), "http (smooth)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	public void logLiveFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList packetFragments)
	{
	}

	public void logVODFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList packetFragments)
	{
	}

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

}
