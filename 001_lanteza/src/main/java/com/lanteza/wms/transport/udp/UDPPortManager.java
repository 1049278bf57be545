package com.lanteza.wms.transport.udp;

import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

// hands out even/odd UDP port pairs (RTP/RTCP) from the datagram starting port and tracks bound socket addresses
public class UDPPortManager
{
	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	private int nextPort = -1;
	private Set<Integer> usedPorts = new HashSet<Integer>();
	private Set<Integer> autoAssignedPorts = new HashSet<Integer>();
	private Set<SocketAddress> usedAddresses = new HashSet<SocketAddress>();
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	/**
	 * Resetting nextPort makes the next automatic pair start over from the new starting port.
	 */
	public void setDatagramStaringPort(int datagramStartingPort)
	{
		synchronized (lock)
		{
			this.datagramStartingPort = datagramStartingPort;
			this.nextPort = -1;
		}
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	public int[] expandToPortPair(int streamPort)
	{
		// A pair starts on the even port: 6970 and 6971 both give {6970, 6971}.
		int first = streamPort - (streamPort % 2);
		return new int[]{first, first + 1};
	}

	public int acquireUDPPortPair()
	{
		synchronized (lock)
		{
			// An odd starting port rounds up, e.g. 6971 gives 6972, so automatic pairs stay
			// even/odd.
			int start = datagramStartingPort + (datagramStartingPort % 2);
			// Restart at start when the cursor is unset, below start after a change, or past the
			// last even port.
			if (nextPort < start || nextPort > 65534)
				nextPort = start;
			int first = nextPort;
			while (usedPorts.contains(nextPort) || usedPorts.contains(nextPort + 1))
			{
				nextPort += 2;
				if (nextPort > 65534)
					nextPort = start;
				// A full lap with every pair taken yields -1.
				if (nextPort == first)
					return -1;
			}
			int port = nextPort;
			nextPort += 2;
			usedPorts.add(port);
			usedPorts.add(port + 1);
			autoAssignedPorts.add(port);
			autoAssignedPorts.add(port + 1);
			return port;
		}
	}

	/**
	 * Reserves the containing pair even if already taken and leaves it out of the auto-assigned
	 * set; 6971 returns 6971 while reserving 6970 and 6971.
	 */
	public int acquireUDPPortPair(int port)
	{
		int[] pair = expandToPortPair(port);
		synchronized (lock)
		{
			usedPorts.add(pair[0]);
			usedPorts.add(pair[1]);
		}
		return port;
	}

	/**
	 * Frees both ports of the containing pair from both sets.
	 */
	public void releaseUDPPortPair(int port)
	{
		int[] pair = expandToPortPair(port);
		synchronized (lock)
		{
			for (int p : pair)
			{
				usedPorts.remove(p);
				autoAssignedPorts.remove(p);
			}
		}
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized (lock)
		{
			return autoAssignedPorts.contains(port);
		}
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized (lock)
		{
			// False when the address is already held, so one address has one holder at a time.
			return usedAddresses.add(socketAddress);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized (lock)
		{
			return usedAddresses.remove(socketAddress);
		}
	}
}
