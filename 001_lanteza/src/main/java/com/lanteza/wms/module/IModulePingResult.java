package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

/**
 * Reports the timestamp, ping id and outcome of a client ping.
 */
public interface IModulePingResult
{
	public void onResult(IClient client, long timestamp, int pingId, boolean result);
}
