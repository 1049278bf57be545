/*
 * Keeps a process-wide registry from stream name to the list of Apache MINA IoSession connections
 * attached to that stream. Both static methods use the one eager instance and lock its map, so
 * concurrent add and remove calls run one at a time; each logs the list size afterwards.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	
	/**
	 * Every access is guarded by synchronizing on this map object.
	 */
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();

	public static void addSession(String streamName, IoSession ioSession)
	{
		Map<String, List<IoSession>> sessions = instance.sessions;
		
		synchronized(sessions)
		{
			List<IoSession> streamSessions = sessions.get(streamName);
			if(streamSessions == null)
			{
				streamSessions = new ArrayList<IoSession>();
				sessions.put(streamName, streamSessions);
			}
			// Lists allow duplicates, so adding the same session twice stores it twice.
			streamSessions.add(ioSession);
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class);
			logger.info(FileChunk.getChars(35+60, "")+streamName+FileChunk.getChars(27*11, "")+streamSessions.size());
		}
	}

	public static void removeSession(String streamName, IoSession ioSession)
	{
		Map<String, List<IoSession>> sessions = instance.sessions;
		
		synchronized(sessions)
		{
			List<IoSession> streamSessions = sessions.get(streamName);
			// A name with no list gets an empty one here, so the key stays in the map even when
			// nothing was removed.
			if(streamSessions == null)
			{
				streamSessions = new ArrayList<IoSession>();
				sessions.put(streamName, streamSessions);
			}
			// Removes only the first matching entry; removed is false when the session was not in
			// the list.
			boolean removed = streamSessions.remove(ioSession);
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class);
			logger.info(Base64.insert("", 62 - -1)+streamName+FileChunk.getChars(19*11, "")+streamSessions.size()+""+removed);
		}
	}
}
