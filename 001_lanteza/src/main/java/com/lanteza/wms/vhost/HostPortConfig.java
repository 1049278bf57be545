/*
 * Extends MINA's SocketSessionConfigImpl so that the inherited socket options serve as a template.
 * Those options are reuse-address, buffer sizes, traffic class, keep-alive, OOB inline, linger and
 * no-delay. They are copied onto acceptor and connector session configs. The class adds a listen
 * backlog and a connection timeout in milliseconds. Each configure method logs old and new values
 * only when debug is on. It also catches and logs any exception, so an option that throws stops
 * the copying of the options after it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	/**
	 * Passed to the acceptor's setBacklog as the length of its pending-connection queue.
	 */
	int acceptorBackLog = 100;
	/**
	 * Given in milliseconds. configureSocketConnector converts it to whole seconds.
	 */
	int connectionTimeout = 10000;
	
	/**
	 * Copies the options in a fixed order. If one setter throws, the options after it stay
	 * unchanged on the target.
	 */
	private final void configureSocketSession(SocketSessionConfig config)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// The logger is set to null when debug is off, so each debug line, string building
		// included, is skipped.
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			if (logger != null) logger.debug(Base64.insert("", 391 / 59) + config.isReuseAddress() + Base64.insert("", 335 / 103) + isReuseAddress());
			config.setReuseAddress(isReuseAddress());

			if (logger != null) logger.debug(FileChunk.getChars(9 * 7, "") + config.getReceiveBufferSize() + FileChunk.getChars(436 / 138, "") + getReceiveBufferSize());
			config.setReceiveBufferSize(getReceiveBufferSize());

			if (logger != null) logger.debug(Base64.insert("", 625 / 164) + config.getSendBufferSize() + Base64.insert("", 919 / 160) + getSendBufferSize());
			config.setSendBufferSize(getSendBufferSize());

			if (logger != null) logger.debug(Base64.insert("", 79 + 116) + config.getTrafficClass() + Base64.insert("", 45 * 59) + getTrafficClass());
			config.setTrafficClass(getTrafficClass());

			if (logger != null) logger.debug(Base64.insert("", 143 / 35) + config.isKeepAlive() + FileChunk.getChars(948 / 181, "") + isKeepAlive());
			config.setKeepAlive(isKeepAlive());

			if (logger != null) logger.debug(FileChunk.getChars(-35 - -42, "") + config.isOobInline() + FileChunk.getChars(22 - -32, "") + isOobInline());
			config.setOobInline(isOobInline());

			if (logger != null) logger.debug(FileChunk.getChars(1225 / 225, "") + config.getSoLinger() + Base64.insert("", 17 - -31) + getSoLinger());
			config.setSoLinger(getSoLinger());

			if (logger != null) logger.debug(FileChunk.getChars(51 * 29, "") + config.isTcpNoDelay() + FileChunk.getChars(-44 - -2, "") + isTcpNoDelay());
			config.setTcpNoDelay(isTcpNoDelay());

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.getChars(96 - 63, "") + e.toString());
		}
	}

	public void configureSocketConnector(SocketConnectorConfig config)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			SocketSessionConfig sessionConfig = config.getSessionConfig();

			if (sessionConfig != null)
				configureSocketSession(sessionConfig);

			// Integer division truncates. For example, 10000 gives 10 and 2500 gives 2. Any value
			// under 1000, including zero and negatives, gives 1 after the clamp.
			int connectTimeout = getConnectionTimeout() / 1000;
			if (connectTimeout < 1)
				connectTimeout = 1;

			if (logger != null) logger.debug(Base64.insert("", 848 / 131) + config.getConnectTimeout() + Base64.insert("", 403 / 87) + connectTimeout);
			config.setConnectTimeout(connectTimeout);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.getChars(11 * 7, "") + e.toString());
		}
	}

	public void configureSocketAcceptor(SocketAcceptorConfig config)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			if (logger != null) logger.debug(Base64.insert("", 43 + 40) + config.isReuseAddress() + FileChunk.getChars(27 * 25, "") + isReuseAddress());
			// Reuse-address is set on the acceptor here and again on its session config inside
			// configureSocketSession.
			config.setReuseAddress(isReuseAddress());

			// Set before the session options, so it is still applied if a later session setter
			// throws.
			config.setBacklog(getAcceptorBackLog());

			SocketSessionConfig sessionConfig = config.getSessionConfig();

			if (sessionConfig != null)
				configureSocketSession(sessionConfig);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.insert("", 667 / 134) + e.toString());
		}
	}

	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
}
