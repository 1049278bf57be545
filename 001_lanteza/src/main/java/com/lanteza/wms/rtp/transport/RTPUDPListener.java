/*
 * Provides a thread that owns one DatagramSocket. The thread opens the socket, announces a session
 * to the message handler, and then loops. Each pass receives one datagram, hands it to the
 * UDPRunner, flushes queued outgoing messages and checks for a quit request. Other threads only
 * queue sends through write, so all socket sends happen on the listener thread. When the loop
 * ends, because the socket is missing or closed or a quit was requested, the handler is told the
 * session closed and the socket is closed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	/**
	 * running is true from construction, before start, and only the run loop clears it. It is
	 * guarded by this object's monitor.
	 */
	private boolean running = true;
	/**
	 * The quit flag is checked only after a receive returns, times out or fails, so the time to
	 * quit is bounded by the socket timeout.
	 */
	private boolean quitRequested = false;
	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private InetSocketAddress localAddress = null;
	/**
	 * boundAddress can be replaced by the wildcard fallback, while localAddress keeps the address
	 * that was requested.
	 */
	private InetSocketAddress boundAddress = null;
	private AtomicLong receivedCount = new AtomicLong();
	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;
	/**
	 * The queue is guarded by synchronizing on the list itself. write fills it and sendPending
	 * drains it.
	 */
	private List<SendMessage> pendingMessages =  new ArrayList<SendMessage>();
	/**
	 * Set only on the listener thread by each non-empty datagram, and used as the destination for
	 * queued messages that have none.
	 */
	private SocketAddress lastRemoteAddress = null;
	
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	
	/**
	 * No socket is opened here, because openSocket runs at the start of run.
	 */
	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress localAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.config = config;
		this.localAddress = localAddress;
		this.boundAddress = localAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}
	
	private final void openSocket()
	{
		try
		{
			String errStr = Base64.insert("", -123);
			// attempt to open address
			
			try
			{
				// The first attempt binds to the exact requested address.
				socket = new DatagramSocket(boundAddress);
			}
			catch(Exception e)
			{
				errStr = e.toString();
			}

			// if that fails and address is not null, then fallback to open first interface at port
			if (socket == null && boundAddress.getAddress() != null)
			{
				// The fallback runs only when the first bind failed and an address was given. For
				// example, a failed bind to host:7000 is retried on the wildcard address at port
				// 7000.
				boundAddress = new InetSocketAddress(boundAddress.getPort());
				try
				{
					socket = new DatagramSocket(boundAddress);
				}
				catch(Exception e)
				{
					errStr = e.toString();
				}
			}
			
			if (socket != null)
  				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", 59) + boundAddress.toString());
			else
  				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.insert("", 4) + localAddress.toString() + "" + boundAddress.toString() + Base64.insert("", 1053) + errStr);
			
			if (socket != null)
			{
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				// The timeout makes receive return periodically with SocketTimeoutException, which
				// lets the loop flush sends and notice a quit request while idle.
				socket.setSoTimeout(config.getMulticastTimeout());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.insert("", -101) + e.toString());
		}
				
	}

	public long getReceivedPacketCount()
	{
		return receivedCount.get();
	}

	public synchronized void quit()
	{
		quitRequested = true;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized int unbind()
	{
		// This method always returns -1. Closing the socket makes a blocked receive fail, and the
		// loop then finds the socket null and exits.
		int retObj = -1;

		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.insert("", 5) + e2.toString());
		}

		return retObj;
	}

	/**
	 * The array is queued by reference, so the caller must not change it until the listener thread
	 * has sent it.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage msg = new SendMessage();
		msg.buffer = buffer;
		msg.offset = offset;
		msg.len = len;
		msg.destination = destination;

		synchronized(pendingMessages)
		{
			pendingMessages.add(msg);
		}
	}

	private final void sendPending()
	{
		List<SendMessage> messages = null;
		// The queue is swapped out under its lock, and the packets are sent after the lock is
		// released, so write is never blocked by network I/O.
		synchronized(pendingMessages)
		{
			if (pendingMessages.size() > 0)
			{
				messages = new ArrayList<SendMessage>();
				messages.addAll(pendingMessages);
				pendingMessages.clear();
			}
		}
		if (messages == null)
			return;
		
		DatagramPacket packet = null;
		for(SendMessage message : messages)
		{
			// A message with no destination goes to the last sender. If nothing has been received
			// yet, it is skipped, and send failures are ignored for each message.
			if (message.destination == null)
				message.destination = lastRemoteAddress;
			
			if (message.destination == null)
				continue;
			
			try
			{
				packet = new DatagramPacket(message.buffer, message.offset, message.len, message.destination);
				socket.send(packet);
			}
			catch(Exception e)
			{
				
			}
		}

	}
	
	@Override
	public void run()
	{
 		openSocket();
 		
 		// Datagrams longer than this configured size are truncated by DatagramSocket.
 		int recvBufferSize = config.getDatagramMaximumPacketSize();
		   
		RTPUDPTransportSession ts = null;

		ts = new RTPUDPTransportSession();
		ts.init(this);
		// The session is announced even when the socket failed to open. In that case the loop
		// exits at once and sessionClosed follows.
		messageHandler.sessionOpened(ts);
  		
		while (true)
		{
			// A null socket means either the open failed or unbind closed it, and both cases end
			// the loop.
			if (socket == null)
			{
				synchronized (this)
				{
					this.running = false;
				}
				break;
			}
			
			try
			{
				// A fresh array is used for each packet because ByteBuffer.wrap shares it with the
				// message given to the runner, and reusing it could overwrite data still being
				// handled.
				byte[] recvBuff = new byte[recvBufferSize];
				DatagramPacket packet = new DatagramPacket(recvBuff, recvBufferSize);
 		
				socket.receive(packet);
				
				int bytesRead = packet.getLength();
				// Empty datagrams are neither dispatched nor counted, but pending sends are still
				// flushed.
				if (bytesRead > 0)
				{
					ByteBuffer message = ByteBuffer.wrap(recvBuff, 0, bytesRead);
					lastRemoteAddress = packet.getSocketAddress();
					
					runner.handleMessage(lastRemoteAddress, messageHandler, message);
 
					long count = receivedCount.incrementAndGet(); 
					if (count == 1)
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", -94) + boundAddress.toString());
				}
				// Sends piggyback on receive activity, so queued messages wait at most one receive
				// or timeout.
				sendPending();
				
				synchronized (this)
				{
					if (quitRequested)
					{
						this.running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				// An idle timeout still flushes queued sends before checking for a quit request.
				sendPending();
				
				synchronized (this)
				{
					if (quitRequested)
					{
						this.running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				// eat message parsing errors to prevent the listener from crashing/quiting
				synchronized (this)
				{
					// Other errors, including a receive on a socket closed by unbind, do not stop
					// the loop, which exits only on a quit request or on finding the socket null.
					if (quitRequested)
					{
						this.running = false;
						break;
					}
				}
			}
		}

		
		// publish listener shutdown
		try
		{
  			// The handler hears about the close before the socket is closed.
  			if (ts != null)
  				messageHandler.sessionClosed(ts);
  			
			// The socket is closed under the same monitor that unbind uses, so the two never close
			// it at the same time.
			synchronized(this)
			{
				if (socket != null)
					socket.close();
				socket = null;
			}
 		}
		catch (Exception e2)
		{
 		}

 		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.insert("", 575) + (localAddress == null ? "" : localAddress.toString()));
	}

}
