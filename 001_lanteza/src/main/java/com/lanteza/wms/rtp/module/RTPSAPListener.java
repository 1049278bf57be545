/*
 * Thread that joins a multicast group on a UDP port and prints every datagram it receives. For
 * datagrams longer than 8 bytes it also prints, as text, the payload that follows the header and
 * an auth-data block. Receives time out every 100 ms so the loop can check the quit flag, and quit
 * also closes the socket to end a blocked receive. running tells whether the loop is still alive.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class RTPSAPListener extends Thread
{
	private int port = 9875;
	private String multicastAddress = FileChunk.getChars(182,"");
	/**
	 * Starts true, so isRunning reports true even before start is called.
	 */
	private boolean running = true;
	private boolean quitRequested = false;
	/**
	 * In milliseconds; bounds how long receive blocks between checks of quitRequested.
	 */
	private int soTimeout = 100;
	private int receiveBufferSize = 65000;
	private boolean reuseAddress = false;
	private MulticastSocket socket = null;
	/**
	 * A single buffer is reused for every receive, so each datagram overwrites the last.
	 */
	private DatagramPacket packet = null;

	public RTPSAPListener()
	{
		super();
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Closing the socket makes a blocked receive throw, which the general catch turns into loop
	 * exit.
	 */
	public synchronized void quit()
	{
		quitRequested = true;
		if (socket != null)
			socket.close();
	}

	/**
	 * If the socket cannot be constructed, the error is only logged, socket stays null and run
	 * exits at once.
	 */
	private final void openSocket()
	{
		try 
		{
			byte[] packetBuffer = new byte[receiveBufferSize];
			packet = new DatagramPacket(packetBuffer, packetBuffer.length);
			socket = new MulticastSocket(port);
			socket.setSoTimeout(soTimeout);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.joinGroup(InetAddress.getByName(multicastAddress));
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(FileChunk.getChars(5,"")+e.toString());
		}
	}

	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.insert("",589)+multicastAddress+""+port);

		openSocket();
		while(true)
		{
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
				}
				break;
			}

			try 
			{
				socket.receive(packet);
				if (packet.getLength() > 0)
				{
					byte[] data = packet.getData();
					int length = packet.getLength();
					
					System.out.println(Base64.insert("",4)+length+FileChunk.getChars(152,"")+DebugUtils.formatBytes(data,0,length));
					
					if (length > 8)
					{
						int headerLength = 8;
						// The auth length is read from the two bytes at offset 1; the payload
						// starts after the 8-byte header plus that length. For a value of 4 in a
						// 100-byte packet, the payload starts at 12 and is 88 bytes.
						int authDataLength = BufferUtils.byteArrayToInt(data, 1, 2);
						
						int payLoadOffset = headerLength + authDataLength;
						// Skips packets whose stated auth length would put the payload past the
						// received bytes.
						if (authDataLength >= 0 && payLoadOffset <= length)
						{
							int payLoadLength = length - payLoadOffset;
							byte[] buf = new byte[payLoadLength];
							System.arraycopy(data, payLoadOffset, buf, 0, buf.length);
							
							String sdpStr = new String(buf, FileChunk.getChars(66,""));
							System.out.println(sdpStr);
						}
					}
					
				}
			} 
			catch (SocketTimeoutException e) 
			{
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.insert("",135)+e.toString());
				running = false;
				break;
			}

			// Also checked after each packet, so steady traffic that never times out still lets
			// quit end the loop.
			synchronized(this)
			{
				if (quitRequested)
				{
					running = false;
					break;
				}
			}
		}

		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.insert("",31));
	}
}
