package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Properties;

/**
 * Server-wide properties, listeners, counters, thread pools and the UDP port manager.
 */
public interface IServer
{
	public WMSProperties getProperties();
	public void addServerListener(IServerNotify serverListener);
	public List<String> getAdminInterfaceObjectList();
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();
	public void setCommandInterfaceHostPort(HostPort hostPort);

	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int counterId);
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int counterId);

	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int coreTransportPoolSize);
	public @NoMBean ThreadPool getHandlerThreadPool();
	public @NoMBean ThreadPool getTransportThreadPool();

	public @NoMBean UDPPortManager getUDPPortManager();
	public String[] getUserAgents();
	public void setUserAgents(String[] userAgents);

	public Properties getDynamicLogProperties();
	public boolean isDynamicLogContextLoaded(String context);
}
