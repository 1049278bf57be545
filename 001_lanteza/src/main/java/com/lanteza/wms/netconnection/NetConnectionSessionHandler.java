/*
 * Turns MINA session events for one net connection into request/response passes. Creation stores
 * session info and the connection as session attributes and registers the session with the vhost.
 * Opening records the remote IP and sends a first response. Received messages and idle ticks run
 * one at a time per session, with later arrivals queued in the session info. Each pass goes
 * through NetConnectionAdapter.service, writes any reply, tells the vhost once that the session
 * opened, and closes the session if the reply asks.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class NetConnectionSessionHandler extends IoHandlerAdapter
{

	private INetConnection netConnection = null;
	private String hostName = "";

	public  NetConnectionSessionHandler(INetConnection netConnection)
	{
		this.netConnection = netConnection;
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.insert("",375));
		// The vhost name is read once here and used for every response this handler builds.
		hostName = netConnection.getAppInstance().getVHost().getName();
	}

	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (RtmpSessionInfo)session.getAttribute(Base64.insert("",-49));
	}

	@Override
	public void sessionCreated(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.insert("",1173));
		session.setAttribute(FileChunk.getChars(85, ""),new RtmpSessionInfo(false, FileChunk.getChars(175, "")));
		session.setAttribute(Base64.insert("",-10),netConnection);
		((VHost)netConnection.getAppInstance().getVHost()).addSession(session);
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		((VHost)netConnection.getAppInstance().getVHost()).removeSession(session);
		INetConnectionIdle handler = netConnection.getIdleHandler();
		if(handler != null)
			handler.onSessionClosed(netConnection,session);
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.getChars(178,""));

		// This default address is kept when the remote address is not an InetSocketAddress.
		String ipAddress = Base64.insert("",3127);
		SocketAddress sockAddress = session.getRemoteAddress();
		if(sockAddress instanceof InetSocketAddress)
			ipAddress = ((InetSocketAddress)sockAddress).getAddress().toString().replace("", "");

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(54,""));
		// Protocol 1 makes sendResponse write only the response body, without waiting.
		sessionInfo.setProtocol(1);
		sessionInfo.setIpAddress(ipAddress);

		// The first pass has no request, so the adapter produces an opening reply.
		sendResponse(session, sessionInfo, null, new RtmpResponseMessage(hostName));

		INetConnectionIdle handler = netConnection.getIdleHandler();
		if(handler != null)
			handler.onSessionOpened(netConnection,session);
	}

	private final void processRequest(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(91,""));
		RtmpRequestMessage info = (RtmpRequestMessage)message;
		RtmpResponseMessage responseInfo = new RtmpResponseMessage(hostName);
		sendResponse(session,sessionInfo,info,responseInfo);
	}

	private final void handleIdle(IoSession session)
	{
		INetConnectionIdle handler = netConnection.getIdleHandler();
		if(handler != null)
			handler.onIdle(netConnection, session);

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("",3));
		RtmpResponseMessage responseInfo = new RtmpResponseMessage(hostName);
		RtmpRequestMessage requestInfo = new RtmpRequestMessage(sessionInfo,netConnection.getAppInstance().getVHost().getName(),1,false);
		requestInfo.setType(3);
		// The value passed is elapsed time, not a timestamp: a last read at 1000 ms with the clock
		// at 4000 gives 3000.
		requestInfo.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());

		sendResponse(session,sessionInfo,requestInfo,responseInfo);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		boolean nullMsg = true;
		Object msg = null;
		synchronized (this)
		{
			// A pass already running for this session gets a null marker queued for a later idle
			// pass instead of running at once.
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(null);
				return;
			}
			sessionInfo.incInHandler();
		}
		// Handles the current item, then drains the queue under the lock until it is empty. A null
		// marker taken straight after an idle pass also ends the loop, so two idle ticks in a row
		// run once.
		do
		{
			if (msg == null)
				handleIdle(session);
			else
				processRequest(session, msg);

			synchronized (this)
			{
				nullMsg = msg == null;
				if (!sessionInfo.isMessageQueueEmpty())
				{
					msg = sessionInfo.getFirstMessageQueue();
					if (msg == null)
					{
						if (nullMsg)
						{
							sessionInfo.decInHandler();
							return;
						}
					}
				}
				else
				{
					sessionInfo.decInHandler();
					return;
				}
			}

		} while (true);
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		boolean nullMsg = true;
		synchronized (this)
		{
			// While a pass is running, the message is queued and handled later by that same
			// running loop, so replies keep arrival order.
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			sessionInfo.incInHandler();
		}
		do
		{
			if (message == null)
				handleIdle(session);
			else
				processRequest(session, message);

			synchronized (this)
			{
				nullMsg = message == null;
				if (!sessionInfo.isMessageQueueEmpty())
				{
					message = sessionInfo.getFirstMessageQueue();
					if (message == null)
					{
						if (nullMsg)
						{
							sessionInfo.decInHandler();
							return;
						}
					}
				}
				else
				{
					sessionInfo.decInHandler();
					return;
				}
			}

		} while (true);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.insert("",67) + cause.toString());

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(6,""));

		// The session is marked closed with client id -1 before the socket closes.
		sessionInfo.setOpen(false);
		sessionInfo.setClosed(true);
		sessionInfo.setClientId(-1);
		session.close();
	}

	private final void sendResponse(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage requestInfo, RtmpResponseMessage responseInfo)
	{
		RtmpSessionInfo rtmpSessionInfo = getSessionInfo(session);
		NetConnectionAdapter.service(netConnection,requestInfo, responseInfo);

		int rtmpProtocol = sessionInfo.getProtocol();
		int msgSize = responseInfo.getContentLength();
		if(msgSize > 0)
		{
			if(rtmpProtocol == 1)
			{
				session.write(responseInfo.getBody());
			}
			else
			{
				// Other protocols write the whole response object and block until that write
				// completes.
				session.write(responseInfo).join();
			}
		}

		// The flag makes the vhost hear of the session open only once, on its first response.
		if(!rtmpSessionInfo.isDidNotifySessionOpen())
		{
			((VHost)netConnection.getAppInstance().getVHost()).notifySessionOpen(session,17,null);
			rtmpSessionInfo.setDidNotifySessionOpen(true);
		}

		// A reply flagged as closing resets the session info the same way exceptionCaught does.
		if(responseInfo.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			session.close();
		}
	}

}
