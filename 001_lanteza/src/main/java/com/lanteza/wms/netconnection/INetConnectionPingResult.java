package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	/**
	 * Reports the timestamp, ping id and whether the ping succeeded.
	 */
	public void onResult(INetConnection netConnection, long timestamp, int pingId, boolean result);
}
