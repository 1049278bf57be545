package com.lanteza.wms.server;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggerIDs;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.SimpleByteBufferAllocator;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

// the server: reads conf/Server.xml, starts the vhosts of conf/VHosts.xml, the command interface, the JMX agent and the watchdog
public class Server implements IServer
{
	public static final String CONFIG_FILENAME = "Server.xml";
	public static final String LOG_CONFIG_FILENAME = "log4j.properties";

	public static ILogNotify logNotifier = null;

	private static Server instance = null;

	private WMSProperties properties = new WMSProperties();
	private VHostList vhostList = new VHostList();
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private String[] userAgents = null;
	private int coreHandlerPoolSize = 10;
	private int coreTransportPoolSize = 10;
	private ThreadPool handlerThreadPool = new ThreadPool(null, "ServerHandler.");
	private ThreadPool transportThreadPool = new ThreadPool(null, "ServerTransport.");
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[IVHost.COUNTER_TOTAL];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[IVHost.COUNTER_TOTAL];
	private LicenseCounter[] licenseCounters = new LicenseCounter[IVHost.LICENSECOUNTER_TOTAL];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[IVHost.LICENSECOUNTER_TOTAL];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private Set<ILiveStreamTranscoder> liveStreamTranscoders = new HashSet<ILiveStreamTranscoder>();
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private HostPort commandInterfaceHostPort = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private AdminAgent adminAgent = null;
	private ServerWatchdog watchdog = null;
	private ServerShutdownHook shutdownHook = null;
	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContexts = new HashSet<String>();
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private boolean running = false;
	private boolean stopped = false;

	public Server()
	{
		// getInstance returns the most recently constructed Server, and null until one exists.
		instance = this;
		// Every counter and tracker slot is filled here, so the indexed getters never return null
		// for an index in range. An index out of range throws.
		for (int i = 0; i < IVHost.COUNTER_TOTAL; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < IVHost.LICENSECOUNTER_TOTAL; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseTrackers[i] = new LicenseSessionTracker();
		}
		VHostSingleton.setServer(this);
	}

	public static Server getInstance()
	{
		return instance;
	}

	// usage of one licence counter, sampled by the watchdog: current, peak and samples since the last read
	public static class LicenseSessionTracker
	{
		private long current = 0;
		private long peak = 0;
		private long samples = 0;

		/**
		 * Keeps the latest value and the highest value seen since the last getAndClear.
		 */
		public synchronized void sample(long value)
		{
			current = value;
			peak = Math.max(peak, value);
			samples++;
		}

		/**
		 * Returns {current, peak, samples}. Peak restarts from the current value rather than zero,
		 * so the next window starts at the level still in use. For example, samples 3, 7 and 5
		 * return {5, 7, 3}; afterwards peak is 5 and samples is 0.
		 */
		public synchronized long[] getAndClear(byte[] key)
		{
			long[] usage = new long[]{current, peak, samples};
			peak = current;
			samples = 0;
			return usage;
		}
	}

	// protocols in use, sampled by the watchdog: [0] the last sample, [1] everything seen since the last read
	public static class ProtocolUsageSessionTracker
	{
		private boolean[] last = new boolean[11];
		private boolean[] seen = new boolean[11];

		/**
		 * usage needs at least 11 entries. It is cloned, so the caller may reuse its array for the
		 * next sample.
		 */
		public synchronized void sample(boolean[] usage)
		{
			last = usage.clone();
			for (int i = 0; i < seen.length; i++)
				seen[i] |= usage[i];
		}

		public synchronized boolean[][] getAndClear(byte[] key)
		{
			// last is cloned because the tracker keeps it. seen is handed out as it is because it
			// is replaced, not cleared.
			boolean[][] usage = new boolean[][]{last.clone(), seen};
			seen = new boolean[11];
			return usage;
		}
	}

	/**
	 * Order matters: logging first so every later step can log, then the config file, because pool
	 * sizes and the command interface port come from it. Returns false only when the licence check
	 * still fails after prompting.
	 */
	public boolean startServer()
	{
		WMSLoggerFactory.initializeLogging(new File(Bootstrap.getConfigPath(LOG_CONFIG_FILENAME)).toURI().toString());

		if (!ApplicationUtils.isGood())
		{
			ApplicationUtils.promptAndSaveLicenseKey("");
			if (!ApplicationUtils.isGood())
				return false;
		}

		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
		ServerUtils.loadConfigFile(this, Bootstrap.getConfigPath(CONFIG_FILENAME));
		// Listeners hear about create and config-loaded only after Server.xml has been read.
		// Config-loaded goes only to IServerNotify2 listeners.
		notifyServer(0);
		notifyServer(1);

		// Buffer settings are global and must be in place before any vhost or the command
		// interface allocates buffers.
		ByteBuffer.setUseDirectBuffers(false);
		ByteBuffer.setAllocator(new SimpleByteBufferAllocator());
		// Pool sizes come from the config, so this must follow loadConfigFile.
		handlerThreadPool.init(coreHandlerPoolSize);
		transportThreadPool.init(coreTransportPoolSize);
		clientIdGenerator.init(properties);
		udpPortSharingManager.init(this);

		// The admin agent exists before vhosts start but is started only after the command
		// interface.
		adminAgent = new AdminAgent(this, vhostList);
		vhostList.loadConfig();
		for (String vhostName : vhostList.getVHostNames())
			startVHost(vhostName);

		startCommandInterface();
		adminAgent.start(jmxRemoteConfig);

		watchdog = new ServerWatchdog(this, 1000);
		// Daemon, so the watchdog thread alone does not keep the JVM alive.
		watchdog.setDaemon(true);
		watchdog.start();
		shutdownHook = new ServerShutdownHook(this);
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		// running becomes true only when everything has started. Until then stopServer returns
		// without doing anything.
		synchronized (this)
		{
			running = true;
		}
		notifyServer(2);
		return true;
	}

	/**
	 * Runs at most once, and only after startServer has finished. Listeners are told first, vhosts
	 * stop before the shared thread pools they run on are terminated, and waiters are released
	 * last.
	 */
	public void stopServer()
	{
		synchronized (this)
		{
			if (!running || stopped)
				return;
			stopped = true;
		}

		notifyServer(3);
		for (Object vhostName : VHostSingleton.getVHostNames())
			stopVHost((String)vhostName);

		if (commandInterfaceAcceptor != null)
			commandInterfaceAcceptor.unbindAll();
		if (adminAgent != null)
			adminAgent.shutdown();
		if (watchdog != null)
			watchdog.halt();
		udpPortSharingManager.shutdown();
		handlerThreadPool.terminate();
		transportThreadPool.terminate();

		try
		{
			// The hook cannot be removed while the JVM is already running it, so that case is
			// skipped. Removal errors during shutdown are ignored.
			if (Thread.currentThread() != shutdownHook)
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
		}
		catch (Exception e)
		{
		}

		notifyServer(4);
		synchronized (this)
		{
			running = false;
			// Wakes every thread blocked in waitForShutdown.
			notifyAll();
		}
	}

	/**
	 * Returns when stopServer completes, at once if the server is not running, or early if the
	 * waiting thread is interrupted.
	 */
	public synchronized void waitForShutdown()
	{
		while (running)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}

	/**
	 * No configured host port means no command interface. A bind failure is only logged, and the
	 * server still starts.
	 */
	private final void startCommandInterface()
	{
		if (commandInterfaceHostPort == null)
			return;

		try
		{
			DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
			codecFactory.register(CommandInterfaceRequestDecoder.class);
			codecFactory.register(CommandInterfaceRequestEncoder.class);

			SocketAcceptorConfig acceptorConfig = new SocketAcceptorConfig();
			// MANUAL: requests run on the handler pool executor passed below, not on a thread
			// model added by MINA.
			acceptorConfig.setThreadModel(ThreadModel.MANUAL);
			commandInterfaceHostPort.configureSocketAcceptor(acceptorConfig);
			acceptorConfig.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));

			commandInterfaceAcceptor = new SocketAcceptor(1, handlerThreadPool.getExecutor());
			// With no address the port is bound on all local addresses.
			InetSocketAddress address = commandInterfaceHostPort.getAddress() == null ? new InetSocketAddress(commandInterfaceHostPort.getPort()) : new InetSocketAddress(commandInterfaceHostPort.getAddress(), commandInterfaceHostPort.getPort());
			commandInterfaceAcceptor.bind(address, new CommandInterface(this), acceptorConfig);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.startCommandInterface: " + commandInterfaceHostPort + ": " + e.toString());
		}
	}

	/**
	 * Events: 0 create, 1 config loaded, 2 init, 3 shutdown start, 4 shutdown complete. Listeners
	 * are called on a copy, so one may be added during a notification; it gets only later events.
	 * A listener that throws is logged and the rest are still called.
	 */
	private final void notifyServer(int event)
	{
		List<IServerNotify> listeners = null;
		synchronized (serverListeners)
		{
			listeners = new ArrayList<IServerNotify>(serverListeners);
		}

		for (IServerNotify listener : listeners)
		{
			try
			{
				switch (event)
				{
					case 0:
						listener.onServerCreate(this);
						break;
					case 1:
						if (listener instanceof IServerNotify2)
							((IServerNotify2)listener).onServerConfigLoaded(this);
						break;
					case 2:
						listener.onServerInit(this);
						break;
					case 3:
						listener.onServerShutdownStart(this);
						break;
					case 4:
						listener.onServerShutdownComplete(this);
						break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.notifyServer[" + event + "]: " + e.toString());
			}
		}
	}

	/**
	 * Sums the IO counters of the running vhosts and lets each vhost mark protocols in one shared
	 * array. A vhost that stops between listing and lookup is skipped.
	 */
	public void doWatchdog()
	{
		IOPerformanceCounter total = new IOPerformanceCounter();
		boolean[] protocolUsage = new boolean[11];
		for (Object vhostName : VHostSingleton.getVHostNames())
		{
			IVHost vhost = VHostSingleton.getInstance((String)vhostName);
			if (vhost == null)
				continue;
			total.add(vhost.getIoPerformanceCounter());
			vhost.getProtocolUsage(protocolUsage);
		}
		ioPerformanceCounter.doSet(total);
		protocolUsageTracker.sample(protocolUsage);
		// Samples every licence counter into its tracker on each watchdog pass.
		for (int i = 0; i < IVHost.LICENSECOUNTER_TOTAL; i++)
			licenseTrackers[i].sample(licenseCounters[i].getCurrent());
	}

	public void onNewVHost(VHost vhost)
	{
		vhost.setCoreHandlerPoolSize(coreHandlerPoolSize);
		vhost.setCoreTransportPoolSize(coreTransportPoolSize);
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	/**
	 * A vhost counts as running exactly while VHostSingleton holds an instance for the name.
	 */
	public boolean isVHostRunning(String vhostName)
	{
		return VHostSingleton.getInstance(vhostName) != null;
	}

	/**
	 * Returns false for a name not in VHosts.xml or a vhost already running. The connection limit
	 * is set before its host ports start.
	 */
	public boolean startVHost(String vhostName)
	{
		VHostItem vhostItem = vhostList.getVHostMap().get(vhostName);
		if (vhostItem == null || isVHostRunning(vhostName))
			return false;

		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName, true);
		VHostSingleton.init(vhostName, vhostItem.getConfigDir());
		vhost.setConnectionLimit(vhostItem.getConnectionLimit());
		vhost.startHostPorts();
		return true;
	}

	public boolean stopVHost(String vhostName)
	{
		if (!isVHostRunning(vhostName))
			return false;
		VHostSingleton.shutdown(vhostName);
		return true;
	}

	/**
	 * Reads the whole file as UTF-8. The loop is needed because one read may return fewer bytes
	 * than asked. Returns null on any error.
	 */
	public static String readXMLConfig(String configPath)
	{
		try
		{
			File file = new File(configPath);
			byte[] data = new byte[(int)file.length()];
			FileInputStream in = new FileInputStream(file);
			try
			{
				int pos = 0;
				while (pos < data.length)
				{
					int len = in.read(data, pos, data.length - pos);
					if (len < 0)
						break;
					pos += len;
				}
			}
			finally
			{
				in.close();
			}
			return new String(data, "UTF-8");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLConfig: " + configPath + ": " + e.toString());
		}
		return null;
	}

	/**
	 * Replaces the file's content. Returns false on error, and the file may then be partly
	 * written.
	 */
	public static boolean writeXMLConfig(String configPath, String xmlContent)
	{
		try
		{
			FileOutputStream out = new FileOutputStream(configPath);
			try
			{
				out.write(xmlContent.getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig: " + configPath + ": " + e.toString());
		}
		return false;
	}

	// licence keys are checked against the product's key data, which this code base does not hold: no key is accepted
	public static boolean decodeSS(String key)
	{
		return false;
	}

	// licence data is opened with the product's key data, which this code base does not hold: nothing is read from it
	public static String fS(byte[] data, String key)
	{
		return "";
	}

	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(WMSLoggerIDs.FD_x_duration, new Double(elapsedTimer.getTime() / 1000.0));
	}

	public void registerLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.add(liveStreamTranscoder);
		}
	}

	public void unregisterLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.remove(liveStreamTranscoder);
		}
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		return licenseCounters[licenseType];
	}

	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		return licenseTrackers[licenseType];
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public String getAdminGUID()
	{
		return null;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void addServerListener(IServerNotify serverListener)
	{
		synchronized (serverListeners)
		{
			serverListeners.add(serverListener);
		}
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public void setCommandInterfaceHostPort(HostPort hostPort)
	{
		this.commandInterfaceHostPort = hostPort;
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int counterId)
	{
		return connectionCounters[counterId];
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int counterId)
	{
		return ioPerformanceCounters[counterId];
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	/**
	 * Values of zero or less are ignored and the default of 10 is kept. Only takes effect if set
	 * before startServer initialises the pools.
	 */
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		if (coreHandlerPoolSize > 0)
			this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		if (coreTransportPoolSize > 0)
			this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	/**
	 * Test-and-set: the first call for a context records it and returns false; every later call
	 * returns true.
	 */
	public synchronized boolean isDynamicLogContextLoaded(String context)
	{
		return !dynamicLogContexts.add(context);
	}
}
