package com.lanteza.wms.http;

import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();

	public boolean canHandle(String path);

	public void onBind(IVHost vhost, HostPort hostPort);

	public void onUnbind(IVHost vhost, HostPort hostPort);
}
