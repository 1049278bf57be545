/*
 * Adapts Apache MINA session events to an IUDPMessageHandler. Each opened session is wrapped in an
 * RTPUDPTransportMinaSession, and the wrapper is stored as a session attribute so the close event
 * can pass the same wrapper to the handler. Received messages go to the handler together with the
 * datagram's remote address and are counted. One lock guards the handler, the current session, the
 * accepting flag and the session list. After unbind or the first session close, the handler stops
 * accepting, and any later session is asked to be killed through the context's transport manager.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.TransportType;

public class RTPUDPHandler extends IoHandlerAdapter
{
	public static final String TRANSPORTSESSION = "";

	private IUDPMessageHandler handler = null;
	/**
	 * These counters are atomic and read without the lock. sentCount advances only through
	 * incSentPacketCount, which other code calls.
	 */
	private AtomicLong receivedCount = new AtomicLong();
	private AtomicLong sentCount = new AtomicLong();
	private InetSocketAddress address = null;
	/**
	 * Each callback reads handler under this lock, so once unbind sets handler to null, later
	 * opens, closes and messages are ignored.
	 */
	private Object lock = new Object();
	private boolean debugEnabled = false;
	private IoSession session = null;
	/**
	 * The flag starts true, and once cleared by a close or by unbind, nothing in this class sets
	 * it true again.
	 */
	private boolean accepting = true;
	private RTPContext context = null;
	private List<IoSession> sessions = new ArrayList<IoSession>();
 
	public RTPUDPHandler(IUDPMessageHandler handler, InetSocketAddress address, RTPContext context)
	{
		// The debug flag is read once here, so later changes to the logger level do not affect
		// this handler.
		this.debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();
		
		synchronized (lock)
		{
			this.handler = handler;
		}
		this.address = address;
		this.context = context;

		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.insert("", 215) + handler);
	}
	
	public long getReceivedPacketCount()
	{
		return receivedCount.get();
	}

	public long getSentPacketCount()
	{
		return sentCount.get();
	}

	public long incSentPacketCount()
	{
		return sentCount.incrementAndGet();
	}

	public IoSession getSession()
	{
		IoSession session = null;
		synchronized (lock)
		{
			session = this.session;
		}
		return session;
	}

	public void sessionCreated(IoSession session)
	{
		boolean killSession = false;
		synchronized (lock)
		{
			// A rejected session is still added to sessions, so getActiveSessions reports it until
			// it closes.
			if (!accepting)
				killSession = true;
			else
				this.session = session;
			
			sessions.add(session);
		}

		// The kill request is made outside the lock. With a null context, a rejected session is
		// not killed, but it also does not become the current session.
		if (killSession && context != null)
			context.getUDPTransportManager().killSession(session);
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.getChars(218, ""));
	}

	public void sessionOpened(IoSession session)
	{
		IUDPMessageHandler h = null;
		synchronized (lock)
		{
			h = handler;
		}
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.insert("", 4) + h);

		// With no handler, no wrapper is attached, so the matching sessionClosed finds no
		// attribute and returns without notifying anyone.
		if (h == null)
			return;

		// The wrapper gets both the MINA session and this handler.
		RTPUDPTransportMinaSession ts = new RTPUDPTransportMinaSession();
		ts.init(session, this);

		session.setAttribute(FileChunk.getChars(-11, ""), ts);
		
		h.sessionOpened(ts);
	}
	
	public void sessionClosed(IoSession session) throws Exception
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.getChars(5, ""));

		IUDPMessageHandler h = null;
		synchronized (lock)
		{
			h = handler;
			// Any session closing disables acceptance of later sessions, even if it was not the
			// current one.
			accepting = false;
			this.session = null;
			sessions.remove(session);
		}
		
		if (h == null)
			return;
		
		// If no wrapper was attached when the session opened, the handler is not told about the
		// close.
		RTPUDPTransportMinaSession ts = (RTPUDPTransportMinaSession)session.getAttribute(FileChunk.getChars(72, ""));
		if (ts == null)
			return;
			
		h.sessionClosed(ts);
	}

	public List<IoSession> getActiveSessions()
	{
		// The copy is taken under the lock so callers can iterate over it without holding the
		// lock.
		List<IoSession> activeSessions = new ArrayList<IoSession>();
		synchronized (lock)
		{
			activeSessions.addAll(sessions);
		}
		return activeSessions;
	}

	public IoSession unbind()
	{
		IoSession retObj = null;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.getChars(110, ""));

		synchronized (lock)
		{
			// Returns whichever session was current, possibly null, and detaches the handler so
			// later events are dropped.
			retObj = session;
			handler = null;
			accepting = false;
			session = null;
		}
		
		return retObj;
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		IUDPMessageHandler h = null;
		synchronized (lock)
		{
			h = handler;
		}

		if (h != null)
		{
			SocketAddress remoteAddress = null;
			// A remote address is supplied only for datagram sessions, and other transports pass
			// null.
			if (session.getTransportType() == TransportType.DATAGRAM)
				remoteAddress = session.getRemoteAddress();

			h.handleMessage(remoteAddress, message);

			// The count rises only after handleMessage returns normally. The count of 1 marks the
			// first packet, which is logged once.
			long count = receivedCount.incrementAndGet(); 
			if (count == 1)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", -2) + address + FileChunk.getChars(157, "") + (remoteAddress == null ? Base64.insert("", 113) : remoteAddress.toString()));
		}

	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Exceptions are only logged, and only when debug was enabled at construction. The session
		// is left open.
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(Base64.insert("", 3111) + cause.toString() + FileChunk.getChars(-57, "") + (cause.getCause() != null ? cause.getCause().toString() : FileChunk.getChars(-22, "")));
	}
}
