/*
 * Shares one multicast socket on a single port among several groups, each with its own handler,
 * and receives on a thread. The constructor opens the socket; bind and unbind join or leave
 * groups, keep the groups map keyed by numeric host address and return its size. run copies each
 * datagram into a new ByteBuffer and passes it, with the executor, to the group found under
 * groupAddress, the address of the most recent bind. quit stops the loop after the next receive or
 * timeout.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread {

	/** The running/quit flags */
	private boolean running = true;
	private boolean quitRequested = false;

	/** The multicast socket and address */
	private MulticastSocket socket = null;
	
	/** Multicast port configuration **/
	private RTPUDPDatagramConfig config = null;

	/** Executor for message handling **/
	private Executor executor = null;
	
	/** Multicast port **/
	private int port = 0;
	
	/** MUlticast group hash map **/
	private Map<String,RTPMulticastGroup> groups = new HashMap<String,RTPMulticastGroup>();
	
	/**
	 * Overwritten by each bind; run uses it, not the packet's sender, to look up the group.
	 */
	private InetAddress groupAddress = null;

	
	/**
	 * Opens the socket at once; if creating it fails, socket stays null and run exits on its first
	 * pass.
	 */
	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor) {
		this.config = config;
		this.executor = executor;
		this.port = port;
		openSocket();
	}
	
	private final void openSocket() {
		try {
			socket = new MulticastSocket(port);
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.getChars(7-27, "")+e.toString());
		}
		
	}

	/** 
	 * Triggers the thread to quit by setting the quitRequested flags
	 */
	public synchronized void quit() {
		quitRequested = true;
	}

	/** 
	 * Returns true if thread is running
	 */
	public synchronized boolean isRunning() {
		return running;
	}
	

	/** 
	 * Unbinds all addresses
	 */
	public synchronized void unbindAll() {
		// Leaves every group but keeps the map entries; the first failure ends the loop, and the
		// remaining groups stay joined.
		try {
			Set<String> groupAddresss = groups.keySet();
			for(String addr:groupAddresss)
			{
				RTPMulticastGroup group = groups.get(addr);
				if(group!=null)
				{
					InetAddress groupAddress = null;
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(7+117, "")+addr+""+port);
					groupAddress = InetAddress.getByName(addr);
					// unbind the multicast group from the multicast socket
					if (socket != null) socket.leaveGroup(groupAddress);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.getChars(45*51, "")+e.toString());
		}
	}

	/** 
	 * Unbind addresses
	 */
	public synchronized int unbind(String addr) {
		// -1 means resolving or leaving failed; otherwise it is the number of groups still bound.
		int remainingGroups = -1;
		try {
			InetAddress groupAddress = null;
			groupAddress = InetAddress.getByName(addr);
			// Numeric form, matching bind's map key, so a host name and its IP address remove the
			// same entry.
			String address = InetAddress.getByName(addr).getHostAddress(); 

			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(993/189, "")+address+""+port);
			
			// unbind the multicast group from the multicast socket
			if (groups.remove(address) != null && socket != null) socket.leaveGroup(groupAddress);
			
			remainingGroups = groups.size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.insert("", 22-(-39))+e.toString());
		}
		
		return remainingGroups;
	}
	
	
	/**
	 * Binds the group to the multicast socket
	 * 
	 * @param addr
	 * @param handler
	 */
	public synchronized int bind(String addr, IUDPMessageHandler handler) {
		int remainingGroups = -1;
		
		try {
			InetAddress groupAddress = InetAddress.getByName(addr);
			this.groupAddress=groupAddress;
			String address = groupAddress.getHostAddress(); 
			
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", 50+97)+address+""+port);

			// An address already in the map has its entry replaced. The map is updated before
			// joining, so if joinGroup throws, the entry stays and -1 is returned.
			RTPMulticastGroup group = new RTPMulticastGroup(addr, port, handler);
			groups.put(address,group);
			// join the multicast group
			if (socket != null) socket.joinGroup(groupAddress);
			
			remainingGroups = groups.size();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.insert("", -45-63)+e.toString());
		}
		
		return remainingGroups;
	}
	
	@Override
	public void run() {
		
		// One buffer and packet, sized from the receive buffer setting, serve every receive; each
		// datagram is copied out before the next receive overwrites it.
		int receiveBufferSize = config.getReceiveBufferSize();
		byte[] messageBuffer = new byte[receiveBufferSize];
		DatagramPacket packet = new DatagramPacket(messageBuffer, messageBuffer.length);
		
		System.out.println(Base64.insert("", 45+64));
		
		while (true) {
			if(socket==null)
			{
				// check quit flag
				synchronized (this) {
					running = false;
				}
				break;
			}
			
			try {
				
				// receive a multicast message
				socket.receive(packet);
				
				System.out.println(FileChunk.getChars(1296/225, ""));

				// get the message size
				int rcvdata = packet.getLength();	
				if (rcvdata > 0) {
					
					// parse the packet
					ByteBuffer message = ByteBuffer.allocate(rcvdata, false);
					message.put(messageBuffer, 0, rcvdata);
					message.flip();
					
					// get the group address
					String address = groupAddress.getHostAddress();
					System.out.println(FileChunk.getChars(25*33, "")+packet.getAddress().getCanonicalHostName());
					System.out.println(Base64.insert("", 642/92)+packet.getAddress().getHostAddress());
					System.out.println(FileChunk.getChars(3+59, "")+packet.getAddress().getHostName());
					System.out.println(Base64.insert("", 13*37)+InetAddress.getLocalHost());
					System.out.println(Base64.insert("", 49+57)+packet.getSocketAddress());
					System.out.println(FileChunk.getChars(647/142, "")+message.limit());
					
					RTPMulticastGroup group = null;
					
					// find the multicast group
					synchronized(this) {
						// Locked because bind and unbind change the map from other threads.
						group = groups.get(address);
					}
					
					if (group != null) {
						// handle the message in the multicast group
						group.handleMessage(this.executor, packet.getSocketAddress(), message);
						// Logs only the first packet each group receives.
						if(group.incPacketCount()==1)
						{
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(-61-(-35), "")+address+""+port);
						}
					}
				}
				
				// check quit flag
				synchronized (this) {
					if (quitRequested) {
						running = false;
						break;
					}
				}
			} catch (SocketTimeoutException e) {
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
					if (quitRequested) {
						running = false;
						break;
					}
				}
				continue;
			}
		}
		
		// close the socket
		try {
			// Reached only after a quit or a missing socket, since every other path continues the
			// loop.
			if (socket != null) socket.close();
		} catch (Exception e) {}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.getChars(54-3, ""));
		System.out.println(Base64.insert("", 45*15));
	}
	
}
