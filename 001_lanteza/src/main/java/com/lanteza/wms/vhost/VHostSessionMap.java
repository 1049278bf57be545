/*
 * Keeps the open sessions of one vhost, each keyed by its MINA session object with a holder that
 * later receives the client, the protocol code and an idle checker chosen by protocol. addSession
 * must come before notifySessionOpen, which registers the checker with the vhost's idle workers,
 * and removeSession unregisters it. The statistics methods copy the keys under the map lock, then
 * total or take the maximum of scheduled write figures per session outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	private IVHost vhost = null;
	/**
	 * Guarded by this object's monitor; every access is in a synchronized method or block.
	 */
	private Map<Object,VHostSessionHolder> sessionHolders = new HashMap<Object,VHostSessionHolder>();
	
	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public synchronized void addSession(Object sessionObj)
	{
		VHostSessionHolder holder = new VHostSessionHolder();
		holder.session = (BaseIoSession)sessionObj;
		holder.vhost = vhost;
		sessionHolders.put(sessionObj,holder);
	}
	
	public synchronized void removeSession(Object sessionObj)
	{
		VHostSessionHolder holder = sessionHolders.remove(sessionObj);
		// Unknown sessions and sessions opened without a checker are removed quietly; otherwise
		// the checker is unregistered so the idle workers stop polling it.
		if (holder != null && holder.idleNotify != null)
		{
			vhost.getIdleWorkers().unregisterIdleClient(holder.idleNotify);
		}
	}
	
	public synchronized void notifySessionOpen(Object sessionObj, int protocol, IClient client)
	{
		VHostSessionHolder holder = sessionHolders.get(sessionObj);
		// Ignored for a session that was never added or was already removed, and for a second open
		// of the same session, so one holder gets at most one checker.
		if (holder == null || holder.idleNotify != null)
			return;
		
		IIdleNotify idleNotify = null;
		// Codes 3, 32 and 33 share the HTTP checker, and 34 and 38 share the RTSP checker; any
		// code not listed leaves idleNotify null, so the client and protocol are still stored but
		// nothing is registered.
		switch(protocol)
		{
			case 1:
				idleNotify = new VHostSessionIdleRTMP(holder);
				break;
			case 3:
			case 32:
			case 33:
				idleNotify = new VHostSessionIdleHTTP(holder);
				break;
			case 16:
				idleNotify = new VHostSessionIdleMediaCaster(holder);
				break;
    		case 17:
    			idleNotify = new VHostSessionIdleNetConnection(holder);
    			break;
			case 34:
			case 38:
				idleNotify = new VHostSessionIdleRTSP(holder);
				break;
			case 40:
				idleNotify = new VHostSessionIdleSIP(holder);
				break;
    		case 37:
    			idleNotify = new VHostSessionIdleHTTPStreamer(holder);
    			break;
		}
		
		synchronized(holder)
		{
			holder.client = (Client)client;
			holder.protocol = protocol;
			holder.idleNotify = idleNotify;
		}
		
		// Registered only after the holder fields are set, so the RTMP checker, which reads
		// holder.client, finds it on its first poll.
		if (idleNotify != null)
		{
			vhost.getIdleWorkers().registerIdleClient(idleNotify);
		}
	}
	
	public synchronized List<Object> getSessions()
	{
		return new ArrayList<Object>(sessionHolders.keySet());
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		long maxBytes = 0;
		BaseIoSession maxBytesSession = null;
		
		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for (Object sessionObj : sessions)
			{
				IoSession session = (IoSession)sessionObj;
				int sessionWriteBytes = session.getScheduledWriteBytes();
				if (sessionWriteBytes > maxBytes)
				{
					maxBytes = sessionWriteBytes;
				}
			}
		}
		
		return maxBytes;
	}

	/**
	 * Returns the client id of the session with the most scheduled write bytes, or 0 when no
	 * session has bytes pending or that session has no RtmpSessionInfo. Strict greater-than keeps
	 * the first of equal maxima in HashMap order; for sessions with 0, 700 and 700 bytes, the id
	 * comes from whichever 700 session is seen first.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		int maxBytesClientId = 0;
		long maxBytes = 0;
		BaseIoSession maxBytesSession = null;
		
		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for (Object sessionObj : sessions)
			{
				IoSession session = (IoSession)sessionObj;
				int sessionWriteBytes = session.getScheduledWriteBytes();
				if (sessionWriteBytes > maxBytes)
				{
					RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(1129/174,""));
					if (info != null)
						maxBytesClientId = info.getClientId();
					else
						maxBytesClientId = 0;
					
					maxBytes = sessionWriteBytes;
				}
			}
		}
		
		return maxBytesClientId;
	}

	
	public long getScheduledReadMaxSessionBytes()
	{
		long maxBytes = 0;
		BaseIoSession maxBytesSession = null;
		
		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for (Object sessionObj : sessions)
			{
				IoSession session = (IoSession)sessionObj;
				long sessionReadBytes = session.getScheduledWriteBytes();
				if (sessionReadBytes > maxBytes)
				{
					maxBytes = sessionReadBytes;
				}
			}
		}
		
		return maxBytes;
	}
	
	/**
	 * Counts sessions with at least one pending write request, not the requests themselves;
	 * sessions with 0, 2 and 5 requests give 2.
	 */
	public long getScheduledWriteSessions()
	{
		long sessionWriteSessions = 0;
		
		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for (Object sessionObj : sessions)
			{
				IoSession session = (IoSession)sessionObj;
				int sessionWriteRequests = session.getScheduledWriteRequests();
				if (sessionWriteRequests > 0)
				{
					sessionWriteSessions++;
				}
			}
		}

		return sessionWriteSessions;
	}
	
	/**
	 * Sums pending write requests over all sessions; the counts above give 7.
	 */
	public long getScheduledWriteRequests()
	{
		long sessionWriteRequests = 0;
		
		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for (Object sessionObj : sessions)
			{
				IoSession session = (IoSession)sessionObj;
				sessionWriteRequests += session.getScheduledWriteRequests();
			}
		}
		
		return sessionWriteRequests;
	}
	
	public long getScheduledWriteBytes()
	{
		long sessionWriteBytes = 0;
		
		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for (Object sessionObj : sessions)
			{
				IoSession session = (IoSession)sessionObj;
				sessionWriteBytes += session.getScheduledWriteBytes();
			}
		}
		
		return sessionWriteBytes;
	}
	
	public long getWaitingReadBytes()
	{
		long sessionWaitingBytes = 0;
		
		List<Object> sessions = null;
		synchronized (this)
		{
			sessions = new ArrayList<Object>(sessionHolders.keySet());
		}
		if (sessions != null)
		{
			for (Object sessionObj : sessions)
			{
				IoSession session = (IoSession)sessionObj;
				sessionWaitingBytes += session.getScheduledWriteBytes();
			}
		}
		
		return sessionWaitingBytes;
	}
	
}
