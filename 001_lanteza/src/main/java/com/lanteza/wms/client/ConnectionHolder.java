package com.lanteza.wms.client;

// Ties one connection (client, HTTP session, RTP session) to the counter that counted it, so it is counted and released once.
public class ConnectionHolder
{
	private Object owner = null;
	private int connectionType = 0;
	private boolean grabbed = false;
	private boolean accepted = false;

	public ConnectionHolder(Object owner)
	{
		this.owner = owner;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	// true when this call took the connection; accepted says whether it counts as a current connection
	public synchronized boolean grabConnection(boolean accepted)
	{
		// A second grab fails until releaseConnection, so one connection is never counted twice.
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	// {was taken, counted as current}
	public synchronized boolean[] releaseConnection()
	{
		// Reports the state from before clearing, so the caller knows what to undo; a second
		// release returns {false, false}.
		boolean[] result = {grabbed, accepted};
		grabbed = false;
		accepted = false;
		return result;
	}

	/**
	 * A grabbed connection that was not accepted is not valid.
	 */
	public synchronized boolean isValid()
	{
		return grabbed && accepted;
	}
}
