/*
 * Runs one multicast group on its own thread, either sending or receiving depending on
 * transportMode. Callers call bind to store config, handler, address and port, then start the
 * thread. run opens and configures the socket, joins the group and hands a new transport session
 * to the handler. In mode 2 it waits on pendingMessages and sends what write queued; otherwise it
 * receives datagrams, passes each to the UDP runner and drains queued sends between receives until
 * unbind sets quitRequested. The counters are atomic so the getters can read them while run
 * updates them.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread {

	/** The running/quit flags */
	private boolean running = true;
	/**
	 * Set by unbind and read by the receive loop under this object's lock.
	 */
	private boolean quitRequested = false;

	/** The multicast socket and address */
	private MulticastSocket socket = null;
	
	/** Multicast port configuration **/
	private RTPUDPDatagramConfig config = null;

	/** handler for incoming messages **/
	private IUDPMessageHandler messageHandler = null;
	
	/** Multicast address **/
	private String address = null;
	
	/** Multicast port **/
	private int port = 0;
	
	/** Received Packet counter **/
	private AtomicLong receivedPacketCounter = new AtomicLong();
	
	/** Sent Packet counter **/
	private AtomicLong sentPacketCounter = new AtomicLong();

	/** Time to live **/
	private int timeToLive = 63;
	
	/** Pending message to send on this socket**/
	private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();

	/** UDP RUnner **/
	private UDPRunner udpRunner = new UDPRunner();
	
	/** transportMode (2 = send, otherwise receive) **/
	private int transportMode = 1;

	/** groupAddress **/
	private InetAddress groupAddress = null;
	
	/** interface address **/
	private InetAddress interfaceAddress = null;
	
	/**
	 * Prefix inserted into log lines to tell listeners apart.
	 */
	private String loggingContextStr ="";

	/**
	 * Returns true if thread is running
	 */
	public synchronized boolean isRunning() {
		return running;
	}

	public long getReceivedPacketCount() {
		return receivedPacketCounter.get();
	}

	public long getSentPacketCount() {
		return sentPacketCounter.get();
	}

	/**
	 * Leaves the multicast group and shuts down the thread
	 */
	public synchronized void unbind() {
		// quitRequested is set in finally, so the thread is asked to stop even when leaving the
		// group fails; the receive loop notices it after its next receive or timeout.
		try {
			// unbind the multicast group from the multicast socket
			if (socket != null)
			{
				socket.leaveGroup(InetAddress.getByName(address));
			}
			
			long receivedCount = receivedPacketCounter.get();
			long sentCount = sentPacketCounter.get();

			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(1074/238, "")+loggingContextStr+FileChunk.getChars(45*5, "")+address+""+port+Base64.insert("", -20-6)+sentCount+FileChunk.getChars(-8-19, "")+receivedCount);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.getChars(2+112, "")+e.toString());
		} finally {
			// trigger the thread to stop
			quitRequested = true;
		}
	}

	public int getTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
	}

	/**
	 * Stores the settings used when the thread opens the multicast socket
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String address, int port, int transportMode) {
		// Must run before start(), since run dereferences config and messageHandler as soon as the
		// thread begins.
		try {
			this.config = config;
			this.messageHandler = messageHandler;
			this.address = address;
			this.port = port;
			this.transportMode = transportMode;
			this.udpRunner.setExecutor(executor);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.getChars(607/87, "")+e.toString());
		}
	}

	private final void openSocket() {
		try {
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(55-(-57), "")+loggingContextStr+FileChunk.getChars(604/129, "")+address+""+port);

			groupAddress = InetAddress.getByName(address);

			socket = null;
			
			// A sending socket binds to any free local port; a receiving one needs the group port.
			if(this.transportMode==2)
			{
				if (socket == null) 
				{
					try {
						socket = new MulticastSocket();
					}
					catch (Exception e)
					{
					}
				}
			}
			else
			{
				// bind the multicast socket to the group's address
				if (config.isMulticastBindToAddress() && socket == null) {
					try {
						socket = new MulticastSocket(new InetSocketAddress(groupAddress, port));
					} catch (Exception e) {
					}
				}

				// if we can't bind the multicast socket to the host, bind to the
				// any address
				if (socket == null) {
					try {
						socket = new MulticastSocket(port);
					} catch (Exception e) {
					}
				}
			}

			// If every constructor attempt failed, socket is still null, this call throws, the
			// outer catch logs it and run then sees the null socket and stops.
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.setTimeToLive(timeToLive);
			// Only takes effect if set before the thread starts, because the socket is configured
			// once here.
			if(interfaceAddress!=null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", 64-42)+interfaceAddress.toString());
				socket.setInterface(interfaceAddress);
			}


			// join the multicast group
			String loopbackAddresIp = config.getMulticastInterfaceAddress();
			// With a configured interface address the group is joined on that NetworkInterface;
			// otherwise the system default interface is used.
			if(loopbackAddresIp != null) 
			{
				InetAddress loopbackAddress = InetAddress.getByName(loopbackAddresIp);
				NetworkInterface nif = NetworkInterface.getByInetAddress(loopbackAddress);
				InetSocketAddress inetAddress = new InetSocketAddress(groupAddress, port);
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.getChars(5+75, "")+inetAddress.toString()+""+nif.toString());
				socket.joinGroup(inetAddress, nif);
			}
			else
			{
			 	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.getChars(47*33, "")+groupAddress.toString());
				socket.joinGroup(groupAddress);
			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.getChars(-3-19, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * One queued datagram; the buffer is held by reference, so its bytes are read only when the
	 * thread sends it.
	 */
	class SendMessage
	{
		public byte[] buffer=null;
		public int offset=0;
		public int len=0;
		public SocketAddress destination = null;
	}
 
	/**
	 * Callable from any thread; notify wakes a mode 2 thread before its 1000 ms wait ends. The
	 * destination is stored, but sends go to groupAddress and port.
	 */
	public void write(byte[] buffer,int offset, int len, SocketAddress destination)
	{
		SendMessage sendMessage = new SendMessage();
		sendMessage.buffer=buffer;
		sendMessage.offset=offset;
		sendMessage.len=len;
		sendMessage.destination=destination;

		synchronized(pendingMessages)
		{
			pendingMessages.add(sendMessage);
			pendingMessages.notify();
		}
	}

	/**
	 * Takes the whole queue under the lock and sends outside it, so write is not blocked by
	 * network I/O. sentPacketCounter is incremented before each send, so a failed, silently
	 * dropped send is still counted.
	 */
	private final void sendPendingMessages()
	{
		List<SendMessage> messageList = null;
		synchronized(pendingMessages)
		{
			if(pendingMessages.size()>0)
			{
				messageList=new ArrayList<SendMessage>();
				messageList.addAll(pendingMessages);
				pendingMessages.clear();
			}
		}

		if(messageList==null)
			return;

		for(SendMessage sendMessage:messageList)
		{
			try
			{
				sentPacketCounter.incrementAndGet();

				DatagramPacket sendPacket = new DatagramPacket(sendMessage.buffer, sendMessage.offset, sendMessage.len, groupAddress, port);
				socket.send(sendPacket);
			}
			catch (Exception e)
			{
			}
		}
	}


	
	@Override
	public void run() {
		
		// open the socket and join the group
		openSocket();
		
		// The session is created and opened even when openSocket failed and socket is null.
		RTPMulticastTransportSession transportSession = new RTPMulticastTransportSession();
		transportSession.init(this);
		this.messageHandler.sessionOpened(transportSession);
		
		if(socket!=null)
		{
			if(transportMode==2)
			{
				while(true)
				{
					try
					{
						synchronized(pendingMessages)
						{
							// The size check and wait share write's lock, so a message added
							// before the wait is not missed; the one-second limit bounds the delay
							// otherwise.
							if(pendingMessages.size() <= 0)
								pendingMessages.wait(1000);
						}
					}
					catch (Exception e1) {}
					
					sendPendingMessages();
				}
			}
			else
			{
				int receiveBufferSize = config.getDatagramMaximumPacketSize();
		
				while (true) {
					try {
						// A new array per datagram, since ByteBuffer.wrap shares it with the
						// message passed to the runner.
						byte[] messageBuffer = new byte[receiveBufferSize];
						DatagramPacket packet = new DatagramPacket(messageBuffer, messageBuffer.length);
						socket.receive(packet);
		
						int rcvdata = packet.getLength();
						if (rcvdata > 0) {
		
							ByteBuffer message = ByteBuffer.wrap(messageBuffer, 0, rcvdata);
		
							udpRunner.handleMessage(packet.getSocketAddress(), this.messageHandler, message);
							
							// Logs only the first packet received.
							if(receivedPacketCounter.incrementAndGet()==1)
							{
								WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", 427/133)+address+""+port);
							}
						}
		
						// Queued sends go out between receives; with no traffic the timeout path
						// below drains them.
						sendPendingMessages();
		
						// check quit flag
						synchronized (this) {
							if (quitRequested) {
								running = false;
								break;
							}
						}
					} catch (SocketTimeoutException e) {
						// The socket timeout from config lets the loop see queued sends and
						// quitRequested even when no datagram arrives; a timeout of 0 would block
						// receive indefinitely.
						sendPendingMessages();
		
						// check quit flag
						synchronized (this) {
							if (quitRequested) {
								running = false;
								break;
							}
						}
						continue;
					} catch (Exception e) {
						// check quit flag
						synchronized (this) {
							// Other receive errors are ignored and the loop retries unless a quit
							// was requested.
							if (quitRequested) {
								running = false;
								break;
							}
						}
						continue;
					}
				}
			}
		}
		else
		{
			// check quit flag
			synchronized (this) {
				// Without a socket the thread marks itself stopped and goes straight to closing
				// the session.
				running = false;
			}
		}

		// close the socket
		try {
			
			if(transportSession!=null)
			{
				this.messageHandler.sessionClosed(transportSession);
			}
			
			transportSession=null;
			
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
		}

		// Logged when the thread leaves run.
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.getChars(1106/206, ""));
	}

	public InetAddress getInterfaceAddress() {
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress) {
		this.interfaceAddress = interfaceAddress;
	}

	
	public String getLoggingContextStr() {
		return loggingContextStr;
	}

	
	public void setLoggingContextStr(String loggingContextStr) {
		this.loggingContextStr = loggingContextStr;
	}
	
}
