/*
 * Runs a daemon thread that joins the multicast group whose address is the stream name, on port
 * 9430, and answers request packets there. Each datagram starting with 'S','L' whose bytes 2 and 4
 * are zero is sent back to the group with byte 4 set to 1, then its fields are parsed and logged.
 * init must be called first: it sets up the socket and starts the thread only if setup succeeds.
 * shutdown clears the running flag, which the loop checks after every receive or 125 ms timeout.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread {

	public static final int LISTENER_PORT = 9430;
	public static final int MAX_PACKETSIZE = 1500;
	
	private String streamName = null;
	private MulticastSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * Receive timeout in milliseconds; receive returns at least this often, so the running flag is
	 * rechecked even when no packets arrive.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;
	private Object stateLock = new Object();
	/**
	 * Shared between shutdown and run; read and written only under stateLock.
	 */
	private boolean running = true;
	private InetAddress group = null;
	
    public SmoothStreamingMulticastAuthorizer(String streamName)
    {
    	this.streamName = streamName;
    }
    
    public void init()
    {
		try
		{
			// The stream name is resolved as the group address, so joinGroup succeeds only if it
			// names a multicast address.
			group = InetAddress.getByName(streamName);
			socket = new MulticastSocket(port);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);
			socket.joinGroup(group);
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(FileChunk.getChars(375 / 68, "") + streamName + FileChunk.getChars(19 * 31, "") + e.toString());
			if (socket != null)
				socket.close();
			return;
		}
		
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(FileChunk.getChars(33 + 74, "") + streamName + Base64.insert("", 760 / 230) + streamName + "" + port);
		setName(Base64.insert("", 1 - 10) + streamName + "");
		// Must come before start, since Thread.setDaemon throws IllegalThreadStateException on a
		// started thread; as a daemon the thread does not keep the JVM alive.
		setDaemon(true);
        start();
    }

    public void shutdown()
    {
    	synchronized(stateLock)
    	{
    		running = false;
    	}
    }
    
    @Override
    public void run()
    {
		while(true)
		{
			// The reply is sent from this same array. Datagrams longer than packetSize are cut to
			// that length.
			byte[] buf = new byte[packetSize];
			DatagramPacket inPacket = new DatagramPacket(buf,packetSize);
			try
			{
				socket.receive(inPacket);
				int size = inPacket.getLength();
				
				// Byte 3 is not checked. A packet whose byte 4 is already 1, such as this reply if
				// it loops back to this socket, fails the test and is not answered again.
				if (size >= 5 && buf[0] == 'S' && buf[1] == 'L' && buf[2]==0 && buf[4]==0)
				{
					// Send the packet back to the multicast group with the response flag set
					buf[4] = 1;
					try {
						DatagramPacket outPacket = new DatagramPacket(buf, 0, size, group, port);
						socket.send(outPacket);
					}
					catch(Exception e)
					{};
					
					// Parse the request fields
					long pts = -1;
					int streamId = -1;
					int streamNameLen = 0;
					int clientIPAddressLen = 0;
					// This local hides the streamName field only inside this block; the error log
					// below still uses the field.
					String streamName = Base64.insert("", 59 * 29);
					InetAddress clientIPAddressI = null;
					String clientIPAddressStr = FileChunk.getChars(23 * 11, "");
					
					// Layout after the 5-byte header: 4 bytes pts, 2 bytes stream id, 2 bytes name
					// length, 1 byte address length, then the name and address bytes. Each field
					// is read only if it fits within size; otherwise it keeps its default, and
					// offset advances either way. For a 9-byte packet only pts is read, streamId
					// stays -1 and both lengths stay 0.
					int offset = 5;
					if (offset + 4 <= size) pts = BufferUtils.byteArrayToLong(buf,offset,4,true);
					offset += 4;
					if (offset + 2 <= size) streamId = BufferUtils.byteArrayToInt(buf,offset,2,true);
					offset += 2;
					if (offset + 2 <= size) streamNameLen = BufferUtils.byteArrayToInt(buf,offset,2,true);
					offset += 2;
					if (offset + 1 <= size) clientIPAddressLen = BufferUtils.byteArrayToInt(buf,offset,1);
					offset += 1;
					if (offset + streamNameLen <= size) streamName = new String(buf,offset,streamNameLen);
					offset += streamNameLen;
					// With a zero length this builds an empty array, which getByAddress rejects,
					// so the address string keeps its default.
					if (offset + clientIPAddressLen <= size)
					{
						byte[] addrbuf = new byte[clientIPAddressLen];
						System.arraycopy(buf, offset, addrbuf, 0, clientIPAddressLen);
						try
						{
							clientIPAddressI = InetAddress.getByAddress(addrbuf);
						}
						catch(Exception e) {};
						if (clientIPAddressI != null)
						{
							clientIPAddressStr = clientIPAddressI.toString();
							if (clientIPAddressStr.startsWith(""))
								clientIPAddressStr = clientIPAddressStr.substring(1);
						}
					}
					offset += clientIPAddressLen;
					
					StringBuffer title = new StringBuffer();
					title.append(Base64.insert("", 108 + 121));
					title.append(FileChunk.getChars(5 * 7, "") + pts + FileChunk.getChars(1138 / 212, ""));
					title.append(Base64.insert("", 471 / 148) + streamName + FileChunk.getChars(1018 / 226, ""));
					title.append(FileChunk.getChars(88 + 20, "") + clientIPAddressStr + Base64.insert("", -25 - -49));
					title.append(Base64.insert("", 208 / 37) + streamId);
					title.append("");
					
                    WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(title.toString());            
				}
				synchronized(stateLock)
				{
					if (!running)
						break;
				}
			}
			catch (SocketTimeoutException ste)
			{
				
			}
			catch(Exception e)
			{
                WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.insert("", -32 - 46) + streamName + Base64.insert("", 31 - 53) + e.toString());
			}
			
			synchronized(stateLock)
			{
				if (!running)
					break;
			}
		}
        
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.insert("", -37 - 58) + streamName + Base64.insert("", 19 - 3) + streamName + "" + port);
    }
}
