package com.lanteza.wms.client;

import java.util.Date;

/**
 * Told of each accepted, rejected and disconnected connection, with its counter, holder, time and
 * stamp.
 */
public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date time, long stamp);
	public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date time, long stamp);
	public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean valid, Date time, long stamp);
}
