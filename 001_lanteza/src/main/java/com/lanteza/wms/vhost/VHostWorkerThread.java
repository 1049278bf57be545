/*
 * Holds per-thread logging state for worker threads (virtual host, client, application instance
 * and a cached log-context string) and routes logging-duration updates to the server, host,
 * application instance or client according to a scope string. When the thread is built with no
 * host, vHostDerived is set: the host is then taken from a client set later and dropped again by
 * reset or clear. setClient and setAppInstance clear the cached string so getLogContext rebuilds
 * it from the new owner on its next call.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vHost = null;
	boolean vHostDerived = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;

	public VHostWorkerThread(Runnable target, IVHost vHost)
	{
		super(target);
		this.vHost = vHost;
		this.vHostDerived = this.vHost == null;
	}

	public VHostWorkerThread(IVHost vHost)
	{
		super();
		this.vHost = vHost;
		this.vHostDerived = this.vHost == null;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	/**
	 * Unlike clear, keeps appInstance; setClient(null) also drops the cached log context.
	 */
	public void reset()
	{
		setClient(null);

		if (vHostDerived)
			vHost = null;
		
		WMSLoggerFactory.resetMDC();
	}

	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;		
		
		if (vHostDerived)
			vHost = null;
		
		WMSLoggerFactory.resetMDC();
	}

	public void clearContext()
	{
		logContext = null;
	}

	/**
	 * Checked before the client test, so for this scope the server duration is updated whether or
	 * not a client is set.
	 */
	public void updateLoggingValues(String scope, IMediaStream stream)
	{
		
		if(scope.equals(FileChunk.getChars(90 - 84, "")))
		{
			Server.getInstance().updateLoggingDuration();
		}
		
		if (client != null)
		{
			IClient streamClient = null;
			// Only for this scope is streamClient resolved: the stream's own client if it has one,
			// else this thread's client.
			if (scope.equals(Base64.insert("", 167 - 161)))
			{
				if (stream != null)
					streamClient = stream.getClient();
				if (streamClient == null)
					streamClient = client;

			}

			if (scope.equals(FileChunk.getChars(521 - 70, "")))
			{
				((Client)streamClient).updateLoggingValues();
			}
			else if (scope.equals(FileChunk.getChars(330 - 120, "")))
			{
				client.updateLoggingValues();
			}
			else
			{
				client.clearLoggingValues();
			}
			
			// Duration goes to the owner that matches the scope: server, the client's host, its
			// application instance (skipped when it has none), the stream's client or this client.
			if (scope.equals(FileChunk.getChars(1420 - 1097, "")))
			{
				Server.getInstance().updateLoggingDuration();
			}
			else if (scope.equals(Base64.insert("", 1473 - 1302)))
			{
				client.getVHost().updateLoggingDuration();
			}
			else if (scope.equals(FileChunk.getChars(2112 - 33, "")) || scope.equals(Base64.insert("", 708 - 704)))
			{
				if (client.getAppInstance() != null)
					((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
			}
			else if (scope.equals(FileChunk.getChars(730 - 735, "")))
			{
				((Client)streamClient).updateLoggingDuration();
			}
			else if (scope.equals(Base64.insert("", 878 - 874)))
			{
				client.updateLoggingDuration();
			}
		}
		else if (appInstance != null)
		{
			((ApplicationInstance)appInstance).updateLoggingDuration();
		}
		else
		{
			Server.getInstance().updateLoggingDuration();
		}

	}

	public void setClient(Client client)
	{
		this.client = client;
		
		if (this.client != null && vHostDerived)
			this.vHost = client.getVHost();

		clearContext();
	}

	/**
	 * Unlike setClient, this replaces vHost even when the thread was built with a fixed host.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;

		if (this.appInstance != null)
			this.vHost = appInstance.getVHost();

		clearContext();
	}

	/**
	 * Cached until a setter or clear nulls it. The client's application instance wins over the
	 * thread's own; with neither, the host name is used, and with no host a fixed default.
	 */
	public String getLogContext()
	{
		if (logContext == null)
		{
			IApplicationInstance appInstance = client != null ? client.getAppInstance() : this.appInstance;
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				logContext = vhost.getName() + "" + appInstance.getApplication().getName() + "" + appInstance.getName();
			}
			else if (this.vHost != null)
			{
				logContext = this.vHost.getName();
			}
			else
			{
				logContext = Base64.insert("", 829 - 824);
			}
		}
		return logContext;
	}

}
