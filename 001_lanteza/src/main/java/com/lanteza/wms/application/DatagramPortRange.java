package com.lanteza.wms.application;

// An inclusive range of UDP ports an application instance accepts RTP on.
public class DatagramPortRange
{
	private int startPort = 0;
	private int endPort = 65535;

	/**
	 * Reversed bounds are reordered, so (6000, 5000) covers 5000 through 6000.
	 */
	public DatagramPortRange(int startPort, int endPort)
	{
		this.startPort = Math.min(startPort, endPort);
		this.endPort = Math.max(startPort, endPort);
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	/**
	 * Both ends are inclusive.
	 */
	public boolean isValid(int port)
	{
		return port >= startPort && port <= endPort;
	}
}
