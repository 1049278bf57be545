/*
 * Keeps the HTTP streaming sessions of one virtual host in a map keyed by session id, hands out
 * numeric ids from the server-wide client id generator, and tells registered listeners when
 * sessions are created or destroyed. checkTimeout walks a snapshot of the ids, shuts down each
 * session that reports a timeout, runs the listener and application-module destroy hooks, then
 * removes the session and releases its id. The session map and the listener list each have their
 * own monitor, and callbacks run on copies outside those locks.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions
{
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	private IVHost vhost = null;
	private List<IHTTPStreamerSessionNotify> sessionListeners = new ArrayList<IHTTPStreamerSessionNotify>();

	public HTTPStreamerSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Loops over a copied id list so that removeSession can change the map during the loop; a
	 * session removed by another thread in the meantime comes back null and is skipped.
	 */
	public void checkTimeout(long timeoutVal)
	{
		List<String> keys = getSessionIds();
		for(String key : keys)
		{
			IHTTPStreamerSession session = getSession(key);
			if (session == null)
				continue;
			boolean isExpired = false;
			// The timeout test and shutdown run together under the session's own lock, while the
			// notifications below run only after that lock is released.
			synchronized(session.getLock())
			{
				if (session.isTimeout(timeoutVal))
				{
					session.shutdown();
					isExpired = true;
				}
			}
			if (isExpired)
			{
				// Each hook has its own try/catch so that one failing callback neither stops the
				// later hooks nor prevents the removal at the end.
				try {notifySessionDestroy(session);} 
				catch (Exception e) {WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.insert("", 43*7) + e.toString());}
				IApplicationInstance appInstance = session.getAppInstance();
				if (appInstance != null)
				{
					try { appInstance.getModFunctions().onHTTPSessionDestroy(session); } 
					catch (Exception e) {WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.getChars(597/134, "") + e.toString());}
					if (session instanceof HTTPStreamerSessionCupertino)
					{
						try { appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)session); } 
						catch (Exception e) {WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.insert("", 90+28) + e.toString());}
					}
					if (session instanceof HTTPStreamerSessionSmoothStreamer)
					{
						try { appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)session); } 
						catch (Exception e) {WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.insert("", 547/180) + e.toString());}
					}
					// Unlike the two checks above, this one tests the protocol code rather than
					// the class and casts on that basis.
					if (session.getSessionProtocol() == 2)
					{
						try { appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)session); } 
						catch (Exception e) {WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.insert("", 631/91) + e.toString());}
					}
				}
				// Removal comes after all destroy hooks have run and also returns the id to the
				// generator.
				removeSession(key);
			}
		}
	}
	
	public List<String> getSessionIds()
	{
		List<String> keys = new ArrayList<String>();
		synchronized(sessions)
		{
			keys.addAll(sessions.keySet());
		}
		return keys;
	}
	

	public String getNextSessionId()
	{
		return getNextSessionId(null);
	}
	
	/**
	 * For example, "42" parses to 42 and tryToGetId(42) is tried; if that yields 0 or less,
	 * getNextId supplies the id instead. A null, unparsable or non-positive forceID goes straight
	 * to getNextId. The result is the id as a decimal string.
	 */
	public String getNextSessionId(String forceID)
	{
		int forcedID = -1;
		if (forceID != null)
		{
			try
			{
				forcedID = Integer.parseInt(forceID);
			}
			catch (Exception e)
			{
			}
		}
		RandomIdGenerator clientIdGenerator = Server.getInstance().getClientIdGenerator();
		int id = -1;
		
		if (forcedID > 0)
			id = clientIdGenerator.tryToGetId(forcedID);
		if (id <= 0)
			id = clientIdGenerator.getNextId();
		return id+"";
	}

	/**
	 * Non-numeric ids are ignored, and only ids of 0 or more are handed back to the generator.
	 */
	public void releaseSessionId(String sessionId)
	{		    			
		int id = -1;
		try {id = Integer.parseInt(sessionId);} catch (Exception e) {};
		if (id >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(id);
	}
	
	public IHTTPStreamerSession getSession(String sessionId)
	{
		IHTTPStreamerSession session = null;
		
		synchronized(sessions)
		{
			session = sessions.get(sessionId);
		}		
		return session;
	}
	
	/**
	 * The id is released even if no session was stored under it.
	 */
	public IHTTPStreamerSession removeSession(String sessionId)
	{
		IHTTPStreamerSession session = null;
		
		synchronized(sessions)
		{
			session = sessions.remove(sessionId);
		}
		releaseSessionId(sessionId);
		return session;
	}
	
	public IHTTPStreamerSession removeSession(IHTTPStreamerSession httpSession)
	{
		IHTTPStreamerSession session = null;
		
		synchronized(sessions)
		{
			session = sessions.remove(httpSession.getSessionId());
		}		
		releaseSessionId(httpSession.getSessionId());
		return session;
	}
	
	/**
	 * The vhost is set before the session is put into the map under the same lock, so lookups
	 * never see it without its vhost. An existing session with the same id is replaced, and
	 * listeners are not notified here; notifySessionCreate is a separate call.
	 */
	public IHTTPStreamerSession addSession(IHTTPStreamerSession session)
	{
		synchronized(sessions)
		{
			session.setVHost(vhost);
			sessions.put(session.getSessionId(),session);
		}
		return session;
	}

	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void addSessionListener(IHTTPStreamerSessionNotify inListener)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.add(inListener);
		}
	}

	public void removeSessionListener(IHTTPStreamerSessionNotify inListener)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.remove(inListener);
		}
	}

	/**
	 * Listeners are copied under the lock and called without it, so a listener may add or remove
	 * listeners during the callback. An exception from one listener stops the rest and reaches the
	 * caller.
	 */
	public void notifySessionCreate(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> listeners = null;
		
		synchronized(sessionListeners)
		{
			listeners = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}
				
		for (IHTTPStreamerSessionNotify listener : listeners)
			listener.onHTTPStreamerSessionCreate(session);			
	}

	public void notifySessionDestroy(IHTTPStreamerSession session)
	{
		ArrayList<IHTTPStreamerSessionNotify> listeners = null;
		
		synchronized(sessionListeners)
		{
			listeners = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
		}
				
		for (IHTTPStreamerSessionNotify listener : listeners)
			listener.onHTTPStreamerSessionDestroy(session);			
	}
}
