/*
 * Keeps a registry of RTP sessions for one vhost, keyed by session id, plus a list of listeners
 * told about session creation and destruction. Ids come from the server-wide client id generator
 * as decimal strings and are given back to it when a session is removed. The session map and the
 * listener list each lock on their own object. addSession and removeSession notify nobody; the
 * notify methods are separate calls.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vhost = null;
	private List<IRTPSessionNotify> sessionListeners = new ArrayList<IRTPSessionNotify>();

	public RTPSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getNextSessionId()
	{
		return Server.getInstance().getClientIdGenerator().getNextId() + "";
	}

	public List<String> getSessionIds()
	{
		List<String> lst = new ArrayList<String>();
		synchronized(this.sessions)
		{
			lst.addAll(sessions.keySet());
		}
		return lst;
	}

	/**
	 * A non-numeric id leaves sid at -1 and is ignored, as is any negative number, so only
	 * non-negative integers reach the generator's release.
	 */
	public void releaseSessionId(String sessionId)
	{
		int sid = -1;
		try
		{
			sid = Integer.parseInt(sessionId);
		}
		catch (Exception e)
		{ }
		if (sid >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(sid);
	}

	public RTPSession getSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(this.sessions)
		{
			session = sessions.get(sessionId);
		}
		return session;
	}

	/**
	 * The id is released even when no session was stored under it; the removed session, or null,
	 * is returned.
	 */
	public RTPSession removeSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(this.sessions)
		{
			session = sessions.remove(sessionId);
		}
		
		// release the session id back to the generator
		releaseSessionId(sessionId);
		return session;
	}

	public RTPSession removeSession(RTPSession session)
	{
		RTPSession removedSession = null;
		synchronized(this.sessions)
		{
			removedSession = sessions.remove(session.getSessionId());
		}

		releaseSessionId(session.getSessionId());
		return removedSession;
	}

	/**
	 * Sets the session's vhost to this registry's, then stores it under its id; a session with the
	 * same id replaces the earlier one.
	 */
	public RTPSession addSession(RTPSession session)
	{
		synchronized(this.sessions)
		{
			session.setVHost(this.vhost);
			sessions.put(session.getSessionId(), session);
		}
		return session;
	}

	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void addSessionListener(IRTPSessionNotify listener)
	{
		synchronized (this.sessionListeners)
		{
			this.sessionListeners.add(listener);
		}
	}
	
	public void removeSessionListener(IRTPSessionNotify listener)
	{
		synchronized (this.sessionListeners)
		{
			this.sessionListeners.remove(listener);
		}
	}

	
	/**
	 * Listeners and the application's module hook are called in separate try blocks, so a failing
	 * listener does not keep the module hook from running.
	 */
	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		try
		{
			notifySessionCreate(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.insert("", -12 - 50) + e.toString());
		}
		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.getChars(57 * 55, "") + e.toString());
		}
	}

	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession session)
	{
		try
		{
			notifySessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.insert("", 23 + 25) + e.toString());
		}
		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.insert("", 39 * 5) + e.toString());
		}
	}

	/**
	 * Iterates over a copy taken under the lock, so listeners may add or remove listeners during
	 * the callback without a concurrent modification error. An exception from one listener skips
	 * the remaining ones.
	 */
	public void notifySessionCreate(RTPSession rtpSession)
	{
		List<IRTPSessionNotify> listeners = null;
		synchronized(this.sessionListeners)
		{
			listeners = new ArrayList<IRTPSessionNotify>(this.sessionListeners);
		}
		for (IRTPSessionNotify listener : listeners)
			listener.onRTPSessionCreate(rtpSession);
	}
	
	public void notifySessionDestroy(RTPSession rtpSession)
	{
		List<IRTPSessionNotify> listeners = null;
		synchronized(this.sessionListeners)
		{
			listeners = new ArrayList<IRTPSessionNotify>(this.sessionListeners);
		}
		for (IRTPSessionNotify listener : listeners)
			listener.onRTPSessionDestroy(rtpSession);
	}
}
