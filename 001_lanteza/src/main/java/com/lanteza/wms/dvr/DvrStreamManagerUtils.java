/*
 * Static helpers that find the DVR stream manager and its stores for a stream name through the
 * application's stream map. They also split a versioned stream name at its last dot into a base
 * name and an integer version. Lookups first reduce a versioned name to its base, and fall back to
 * the name as given when no valid version suffix is present.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils
{
    private static final Class<DvrStreamManagerUtils> loggerClass = DvrStreamManagerUtils.class;
    private static final Object marker = Base64.insert("", 26 + 78);

	/**
	 * Passes false as the create flag and returns null when no DVR manager is found.
	 */
	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String appName, String streamName)
	{
        IDvrStreamManager streamManager = getStreamManager(appInstance, appName, streamName, false);
        if (streamManager == null)
        	return null;
       return streamManager.getStreamStore(streamName);
	}

	/**
	 * The base argument is only forwarded as the create flag; in both cases the lookup uses the
	 * base name. Example: cam.7 is looked up as cam if its suffix passes the version pattern,
	 * otherwise as cam.7 itself.
	 */
	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String appName, String streamName, boolean base)
	{
        IDvrStreamManager dvrMgr = null;
		MediaStreamMap streams = appInstance.getStreams();
		String baseStreamName = parseVersionedStreamForBase(streamName);
		if (baseStreamName == null)
			baseStreamName = streamName;

        if (base) 
        {
        	dvrMgr = getDvrManagerByStreamName(streams, appName, baseStreamName, true);
		} 
        else 
        {
			dvrMgr = getDvrManagerByStreamName(streams, appName, baseStreamName, false);
		}
		return dvrMgr;
	}

	/**
	 * Returns null for a null name, and also when the packetizer returned is not a DVR manager,
	 * which includes when none is returned.
	 */
	public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streams, String appName, String baseStreamName, boolean create)
	{
		IDvrStreamManager dvrManager = null;
        if (baseStreamName != null)
        {
        	ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(baseStreamName, appName, create);
        	if (streamPacketizer instanceof IDvrStreamManager)
        	{
        		dvrManager = (IDvrStreamManager)streamPacketizer;
        	}
        }
		return dvrManager;
	}

	/**
	 * Unlike getDvrStore, this passes true as the create flag; it returns null when the stream
	 * map, the manager or the default store is missing.
	 */
	public static IDvrStreamStore getDefaultStreamingStore(IApplicationInstance appInstance, String appName, String streamName)
	{
        IDvrStreamManager dvrMgr = null;
		MediaStreamMap streams = appInstance.getStreams();
        IDvrStreamStore streamingStore = null;
        if (streams == null)
        	return null;

        dvrMgr = getStreamManager(appInstance, appName, streamName, true);
    	
        if (dvrMgr == null || streamName == null)
        {
        	return null;
        }

        streamingStore = dvrMgr.getDefaultStreamingStore();
        if (streamingStore != null)
        {
            return streamingStore;
        }

        return null;
	}

	/**
	 * Example: cam.12 gives cam if 12 passes the version pattern; cam, and cam. with nothing after
	 * the dot, both give null.
	 */
	public static String parseVersionedStreamForBase(String archivedStreamName)
	{
		int pos = archivedStreamName.lastIndexOf('.');
		if (pos == -1)
			return null;
		if (archivedStreamName.length() <= pos+1)
			return null;
		String versionString = archivedStreamName.substring(pos+1);
		if (!versionString.matches(FileChunk.getChars(106 + 104, "")))
			return null;
		return archivedStreamName.substring(0,pos);
	}

	/**
	 * Example: cam.12 gives 12, cam gives -1, and cam.x gives -1 through the caught parse error. A
	 * suffix such as -5 parses to -5, so callers must test for negative values.
	 */
	public static int parseVersionedStreamForVersion(String archivedStreamName)
	{
		int version = -1;
		int pos = archivedStreamName.lastIndexOf('.');
		if (pos != -1)
		{
    		String versionStr = archivedStreamName.substring(pos+1);
    		try
            {
    			version = Integer.parseInt(versionStr);
            }
    		catch(Exception ex)
            {
            	version = -1;
            }
		}
		return version;
	}
}
