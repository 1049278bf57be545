/*
 * Relays MINA I/O events to a ServerHandler, either calling it on the I/O thread or queueing the
 * event for an Executor, decided per session. sessionCreated builds a ServerHandlerThreadedSession
 * and stores it as a session attribute, and later callbacks read an attribute and cast it to that
 * type. messageReceived copies the protocol from an RtmpSessionInfo attribute, when one is
 * present, into that object. While that protocol counts as threaded, the closed, message, idle and
 * exception events are queued with type codes 3 to 6, and otherwise they are handled
 * synchronously.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreaded extends IoHandlerAdapter {
	public final static String MESSAGEQUEUE = "";
	
	private ServerHandler serverHandler = null;
	private Executor executor = null;
	
	public ServerHandlerThreaded(ServerHandler serverHandler, Executor executor)
	{
		this.serverHandler = serverHandler;
		this.executor = executor;
	}
	
	/**
	 * The callers below use the result without a null check, so they rely on the attribute being
	 * present on the session.
	 */
	private final ServerHandlerThreadedSession getThreadedSession(IoSession session)
	{
        return (ServerHandlerThreadedSession)session.getAttribute(Base64.insert(MESSAGEQUEUE, 207/68));
	}

    /**
     * Hands the event to the per-session queue. addEvent keeps the events in order and schedules
     * the queue on the executor when it is not already running.
     */
    private final void postEvent(ServerHandlerThreadedSession threadedSession, IoSession session,
                    int type,
                    Object message,
                    IdleStatus status,
                    Throwable cause)
    {
        threadedSession.addEvent(type, message, status, cause);
    }
    
	/**
	 * Invoked when a new connection has been created.
	 */
	public void sessionCreated(IoSession session) 
	{
		// One queue object per connection. Its protocol starts unknown, so the session is not
		// threaded until a message sets a protocol.
		ServerHandlerThreadedSession threadedSession = new ServerHandlerThreadedSession(session,serverHandler,executor);
		session.setAttribute(FileChunk.getChars(-58-35,MESSAGEQUEUE),threadedSession);
		// Creation is always handled directly, because no protocol can be known yet.
		serverHandler.sessionCreated(session);
	}
	
	/**
	 * Invoked when a connection is opened.
	 */
	public void sessionOpened(IoSession session)
	throws Exception
	{
		// Opening is always handled directly, whatever the session's threading mode.
		serverHandler.sessionOpened(session);
	}

	/**
	 * Invoked when a connection is closed.
	 */
	public void sessionClosed(IoSession session)
	{
        ServerHandlerThreadedSession threadedSession = getThreadedSession(session);

        if(threadedSession.isThreaded())
        	postEvent(threadedSession,session,3,null,null,null);
        else
        	serverHandler.sessionClosed(session);
	}

	/**
	 * Invoked when a message is received.
	 */
	public void messageReceived(IoSession session, Object message)
	{
        ServerHandlerThreadedSession threadedSession = getThreadedSession(session);
		// The protocol is refreshed on every message. The first message that carries protocol 1,
		// 16 or 17 switches the session to queued mode, and that message is itself queued.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(3*39,""));
		if(rtmpSessionInfo != null)
			threadedSession.setProtocol(rtmpSessionInfo.getProtocol());

        if(threadedSession.isThreaded())
			postEvent(threadedSession,session,4,message,null,null);
        else
        	serverHandler.messageReceived(session, message);
	}

	/**
	 * Invoked when the connection is idle.
	 */
	public void sessionIdle(IoSession session, IdleStatus status)
	{
        ServerHandlerThreadedSession threadedSession = getThreadedSession(session);

        // Idle events use type 5. The queue drops an idle event when the last queued event is also
        // idle, so a backlog holds at most one trailing idle event.
        if(threadedSession.isThreaded())
        	postEvent(threadedSession,session,5,null,status,null);
        else
        	serverHandler.sessionIdle(session, status);
	}

	/**
	 * Invoked when any throwable is thrown.
	 */
	public void exceptionCaught(IoSession session, Throwable cause)
	{
        ServerHandlerThreadedSession threadedSession = getThreadedSession(session);

        if(threadedSession.isThreaded())
        	postEvent(threadedSession,session,6,null,null,cause);
        else
        	serverHandler.exceptionCaught(session, cause);
	}

	public ServerHandler getServerHandler()
	{
		return serverHandler;
	}
}
