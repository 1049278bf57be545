package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggerIDs;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

// a virtual host: its settings, applications, thread pools and the acceptors of its host ports
public class VHost implements IVHost
{

	private String name = null;
	private String homePath = null;
	private WMSProperties properties = new WMSProperties();
	private Properties dynamicLogProperties = null;
	private ElapsedTimer elapsedTimer = new ElapsedTimer();

	/**
	 * These are defaults that setters may change before init. init reads the pool sizes and idle
	 * settings only once.
	 */
	private int coreTransportPoolSize = 4;
	private int coreHandlerPoolSize = 4;
	private int fileIOPoolSize = 4;
	private int netConnectionProcessorCount = 1;
	private int clientTimeout = 90000;
	private int applicationTimeout = 60000;
	private int pingTimeout = 12000;
	private int validationFrequency = 20000;
	private int maximumPendingWriteBytes = 0;
	private int maximumPendingReadBytes = 0;
	private int maximumSetBufferTime = 60000;
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 75;
	private int netConnectionIdleFrequency = 250;
	private int idleCheckFrequency = 50;
	private int idleWorkerCount = 2;
	private int idleMinimumWaitTime = 5;
	private int keepAliveTimeout = 2000;
	/**
	 * 0 or below means no limit; see ConnectionValidator.
	 */
	private int connectionLimit = 0;
	/**
	 * The first id handed out is 1.
	 */
	private int nextNetConnectionId = 0;
	/**
	 * Once this is set, getApplication creates no new applications.
	 */
	private boolean shuttingDown = false;
	private boolean suspended = false;
	private boolean startStartupStreams = true;

	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	private IOScheduler ioScheduler = null;
	private IdleWorkersUtil idleWorkers = null;
	private VHostWatchdog watchdog = null;
	private VHostSessionMap sessionMap = new VHostSessionMap(this);

	private HostPortList hostPortList = new HostPortList();
	private HostPort adminInterfaceHostPort = null;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	/**
	 * acceptors and acceptorProperties change together, under the lock of acceptors.
	 */
	private Map<HostPort, SocketAcceptor> acceptors = new HashMap<HostPort, SocketAcceptor>();
	private Map<HostPort, Map> acceptorProperties = new HashMap<HostPort, Map>();

	private Map<String, IApplication> applications = new HashMap<String, IApplication>();
	/**
	 * This lock guards applications; clients is guarded by locking the map itself.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	private Map<Integer, IClient> clients = new HashMap<Integer, IClient>();

	/**
	 * Each listener list is locked by itself. The notify methods copy a list first and call the
	 * listeners outside the lock, so a listener may add or remove listeners during its callback.
	 */
	private List<IApplicationNotify> applicationListeners = new ArrayList<IApplicationNotify>();
	private List<IAcceptorNotify> acceptorListeners = new ArrayList<IAcceptorNotify>();
	private List<IIdleWorkerNotify> idleWorkerListeners = new ArrayList<IIdleWorkerNotify>();

	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * One counter per counter type, indexed 0 to COUNTER_TOTAL - 1. The constructor fills every
	 * slot.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[COUNTER_TOTAL];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * These are indexed by a connection holder's connection type.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[COUNTER_TOTAL];
	private IConnectionValidator connectionValidator = new ConnectionValidator();
	private ILicenseValidator licenseValidator = new LicenseValidator();

	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();
	private Map mp3TagMap = new HashMap();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();
	private MediaCasterConnection mediaCasterConnection = null;
	private RTPContext rtpContext = null;
	private HTTPStreamerContext httpStreamerContext = null;
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	private AuthenticationList authenticationList = new AuthenticationList();
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	private DvrStoreList dvrStoreList = new DvrStoreList();
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();

	public VHost(String name)
	{
		this.name = name;
		// Every slot is filled here, so the indexed getters never return null for an index in
		// range.
		for (int i = 0; i < COUNTER_TOTAL; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
	}

	// the vhost's own conf folder, else the server's
	private final String getConfigPath(String fileName)
	{
		// homePath must already be set; init sets it before any lookup.
		File file = new File(homePath + File.separator + "conf" + File.separator + fileName);
		if (!file.exists())
			file = new File(Bootstrap.getConfigPath(fileName));
		// This is null when neither file exists, and init then skips that settings file.
		return file.exists() ? file.getPath() : null;
	}

	/**
	 * Order matters here. The pools and idle workers exist before any settings file loads.
	 * rtpContext exists before RTP.xml loads into it. The watchdog starts only after
	 * udpTransportManager.init, which doWatchdog uses on every pass.
	 */
	public void init(String vhostHome)
	{
		this.homePath = vhostHome;
		String path = null;

		// Thread names carry the vhost name, as name + ".Handler.".
		handlerThreadPool = new ThreadPool(this, name + ".Handler.");
		handlerThreadPool.init(coreHandlerPoolSize);
		transportThreadPool = new ThreadPool(this, name + ".Transport.");
		transportThreadPool.init(coreTransportPoolSize);
		ioScheduler = new IOScheduler(this, name + ".FileIO.");
		ioScheduler.init(fileIOPoolSize);

		// Workers are started before listeners are told, so listeners only ever see running
		// workers.
		idleWorkers = new IdleWorkersUtil(idleWorkerCount, idleCheckFrequency, idleMinimumWaitTime);
		idleWorkers.start();
		for (IdleWorkerUtil idleWorker : idleWorkers.getIdleWorkers())
			notifyIdleWorker(idleWorker, true);

		rtpContext = new RTPContext(this);
		httpStreamerContext = new HTTPStreamerContext(this);
		udpTransportManager.init(this);
		mediaCasterConnection = new MediaCasterConnection(this);

		// Each settings file is optional; a missing one leaves the defaults in place.
		if ((path = getConfigPath("MediaReaders.xml")) != null)
			MediaReaderUtils.loadConfigFile(mediaReaders, path);
		if ((path = getConfigPath("MediaWriters.xml")) != null)
			MediaWriterUtils.loadConfigFile(mediaWriters, path);
		if ((path = getConfigPath("Streams.xml")) != null)
			StreamUtils.loadConfigFile(streamTypes, path);
		if ((path = getConfigPath("Authentication.xml")) != null)
			AuthenticationUtils.loadConfigFile(this, path);
		if ((path = getConfigPath("RTP.xml")) != null)
			RTPUtils.loadConfigFile(rtpContext, path);
		if ((path = getConfigPath("HTTPStreamers.xml")) != null)
			HTTPStreamerUtils.loadConfigFile(this, path);
		if ((path = getConfigPath("LiveStreamPacketizers.xml")) != null)
			LiveStreamPacketizerUtils.loadConfigFile(this, path);
		if ((path = getConfigPath("LiveStreamTranscoders.xml")) != null)
			LiveStreamTranscoderUtils.loadConfigFile(this, path);
		if ((path = getConfigPath("MediaCasters.xml")) != null)
			MediaCasterUtils.loadConfigFile(this, path);
		if ((path = getConfigPath("DVR.xml")) != null)
			DvrUtils.loadConfigFile(this, path);

		watchdog = new VHostWatchdog(this, 1000);
		watchdog.setDaemon(true);
		watchdog.start();

		// Startup streams start last, after every settings file has loaded.
		if (startStartupStreams)
			startStartupStreams();
	}

	/**
	 * The order matters. The flag comes first, so no application is created while the existing
	 * ones shut down. Ports unbind before applications stop, so no new connections reach them. The
	 * pools terminate last, after everything that may use them has stopped.
	 */
	public void shutdown()
	{
		shuttingDown = true;
		// This only clears the list, so a later startStartupStreams starts nothing.
		stopStartupStreams();
		unbindAllHostPorts();

		// getApplicationNames returns a copy, so removing applications while looping over it is
		// fine.
		for (Object appName : getApplicationNames())
			shutdownApplication((String)appName);

		if (watchdog != null)
			watchdog.halt();
		if (idleWorkers != null)
		{
			// Workers are stopped before listeners are told they are destroyed, which mirrors
			// init.
			idleWorkers.stop();
			for (IdleWorkerUtil idleWorker : idleWorkers.getIdleWorkers())
				notifyIdleWorker(idleWorker, false);
		}
		if (ioScheduler != null)
			ioScheduler.terminate();
		if (transportThreadPool != null)
			transportThreadPool.terminate();
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
	}

	// binds the host ports of the vhost's settings; the server calls it once the vhost is initialized
	public void startHostPorts()
	{
		// A port that fails to bind is logged by startHostPort and does not stop the others.
		startHTTPStreamerAdapters();
		for (HostPort hostPort : hostPortList.getHostPorts())
			startHostPort(hostPort);
		// suspended is cleared even when some ports failed to bind.
		suspended = false;
	}

	// one adapter per streamer of the HTTPStreamerList, made from the streamer's base class (its URI) and kept under its name
	private void startHTTPStreamerAdapters()
	{
		for (HTTPStreamerItem item : httpStreamerList.getHTTPStreamerDefs().values())
		{
			// An adapter that already exists is kept, so a second call only makes the missing
			// ones.
			if (getHTTPStreamerAdapter(item.getName()) != null)
				continue;
			try
			{
				// The class must extend HTTPStreamerAdapterBase and have a no-argument
				// constructor. Otherwise the error is logged and that streamer gets no adapter.
				HTTPStreamerAdapterBase adapter = (HTTPStreamerAdapterBase)Class.forName(item.getURI()).newInstance();
				adapter.setVHost(this);
				adapter.setHTTPStreamerItem(item);
				adapter.setProperties(item.getProperties());
				// init runs after the vhost, item and properties are set, and the adapter is
				// published only once init has returned.
				adapter.init();
				putHTTPStreamerAdapter(item.getName(), adapter);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error("VHost.startHTTPStreamerAdapters[" + name + "]: " + item.getName() + ": " + e.toString());
			}
		}
	}

	public boolean startHostPort(HostPort hostPort)
	{
		try
		{
			SocketAcceptorConfig acceptorConfig = new SocketAcceptorConfig();
			// MANUAL means MINA adds no executor of its own. Events reach the handler pool through
			// ServerHandlerThreaded, and socket I/O runs on the transport pool.
			acceptorConfig.setThreadModel(ThreadModel.MANUAL);
			hostPort.configureSocketAcceptor(acceptorConfig);

			acceptorConfig.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));

			ServerHandler serverHandler = new ServerHandler(name, false, hostPort, Server.getInstance());
			IoHandlerAdapter handler = new ServerHandlerThreaded(serverHandler, getHandlerThreadPool().getExecutor());

			SocketAcceptor acceptor = new SocketAcceptor(hostPort.getProcessorCount(), getTransportThreadPool().getExecutor());
			// With no address, the port binds on every local address.
			InetSocketAddress address = hostPort.getAddress() == null ? new InetSocketAddress(hostPort.getPort()) : new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
			// If the bind fails, nothing is recorded or notified and false is returned.
			acceptor.bind(address, handler, acceptorConfig);
			for (IHTTPProvider httpProvider : hostPort.getHttpProviders())
				if (httpProvider instanceof IHTTPProvider2)
					((IHTTPProvider2)httpProvider).onBind(this, hostPort);

			Map props = new HashMap();
			props.put(ACCEPTORS_ACCEPTOR, acceptor);
			props.put(ACCEPTORS_HANDLERADAPTER, handler);
			// The acceptor is recorded only after a successful bind.
			synchronized (acceptors)
			{
				acceptors.put(hostPort, acceptor);
				acceptorProperties.put(hostPort, props);
			}
			notifyAcceptor(hostPort, props, true);
			WMSLoggerFactory.getLogger(VHost.class).info("VHost.startHostPort[" + name + "]: " + hostPort.toString());
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error("VHost.startHostPort[" + name + "]: " + hostPort.toString() + ": " + e.toString());
		}
		return false;
	}

	public void closeHostPort(HostPort hostPort, boolean shuttingDown)
	{
		SocketAcceptor acceptor = null;
		Map props = null;
		// Removing under the lock makes a second close of the same port do nothing.
		synchronized (acceptors)
		{
			acceptor = acceptors.remove(hostPort);
			props = acceptorProperties.remove(hostPort);
		}
		if (acceptor == null)
			return;

		acceptor.unbindAll();
		for (IHTTPProvider httpProvider : hostPort.getHttpProviders())
			if (httpProvider instanceof IHTTPProvider2)
				((IHTTPProvider2)httpProvider).onUnbind(this, hostPort);
		// Only a suspend marks the port suspended; a shutdown leaves the flag as it is.
		if (!shuttingDown)
			hostPort.setSuspended(true);
		notifyAcceptor(hostPort, props, false);
	}

	public void unbindAllHostPorts()
	{
		List<HostPort> hostPorts = null;
		synchronized (acceptors)
		{
			// This is a snapshot, because closeHostPort removes entries from acceptors.
			hostPorts = new ArrayList<HostPort>(acceptors.keySet());
		}
		for (HostPort hostPort : hostPorts)
			closeHostPort(hostPort, true);
	}

	public void suspendAllHostPorts()
	{
		List<HostPort> hostPorts = null;
		synchronized (acceptors)
		{
			hostPorts = new ArrayList<HostPort>(acceptors.keySet());
		}
		for (HostPort hostPort : hostPorts)
			closeHostPort(hostPort, false);
		// The flag is set only after every port has been closed.
		suspended = true;
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	/**
	 * Listeners are called on a copy, outside the lock; see the listener lists.
	 */
	private final void notifyAcceptor(HostPort hostPort, Map props, boolean create)
	{
		List<IAcceptorNotify> listeners = null;
		synchronized (acceptorListeners)
		{
			listeners = new ArrayList<IAcceptorNotify>(acceptorListeners);
		}
		for (IAcceptorNotify listener : listeners)
		{
			if (create)
				listener.onAcceptorCreate(hostPort, props);
			else
				listener.onAcceptorDestroy(hostPort, props);
		}
	}

	private final void notifyIdleWorker(IdleWorkerUtil idleWorker, boolean create)
	{
		List<IIdleWorkerNotify> listeners = null;
		synchronized (idleWorkerListeners)
		{
			listeners = new ArrayList<IIdleWorkerNotify>(idleWorkerListeners);
		}
		for (IIdleWorkerNotify listener : listeners)
		{
			if (create)
				listener.onIdleWorkerCreate(idleWorker);
			else
				listener.onIdleWorkerDestroy(idleWorker);
		}
	}

	public void doWatchdog()
	{
		udpTransportManager.doIdle();

		// Applications are copied under the read lock and serviced without it, so their callbacks
		// may take the write lock.
		List<IApplication> apps = null;
		applicationLock.readLock().lock();
		try
		{
			apps = new ArrayList<IApplication>(applications.values());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		for (IApplication app : apps)
		{
			app.doWatchdog();
			app.addIOPerformance(ioPerformanceCounter);
			// Each app is given the vhost total counter first, then the counter for each type.
			for (int i = 0; i < COUNTER_TOTAL; i++)
				app.addIOPerformance(i, ioPerformanceCounters[i]);
		}
	}

	public void addSession(IoSession session)
	{
		sessionMap.addSession(session);
	}

	public void removeSession(IoSession session)
	{
		sessionMap.removeSession(session);
	}

	public void notifySessionOpen(IoSession session, int protocol, Client client)
	{
		sessionMap.notifySessionOpen(session, protocol, client);
	}

	/**
	 * A new stream is made on every call; nothing is pooled or shared.
	 */
	public FasterByteArrayOutputStream getOutputStream()
	{
		return new FasterByteArrayOutputStream();
	}

	public VHostWatchdog getWatchDogThread()
	{
		return watchdog;
	}

	public MediaCasterConnection getMediaCasterConnection()
	{
		return mediaCasterConnection;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	// connections are taken in the licensed state while the vhost's connection limit is not reached
	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] data)
		{
			// With a limit of 5 and 5 current connections, the sixth is refused. A limit of 0 or
			// below never refuses on the count.
			return ApplicationUtils.isGood() && (connectionLimit <= 0 || getConnectionCount() < connectionLimit);
		}
	}

	/**
	 * The sum over every connection type: 3 of one type and 2 of another give 5.
	 */
	private final long getConnectionCount()
	{
		long count = 0;
		for (ConnectionCounterSimple counter : connectionCounters)
			count += counter.getCurrent();
		return count;
	}

	// counts the connections of the vhost's applications by connection type
	class ConnectionNotifier implements IConnectionNotify
	{
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date time, long stamp)
		{
			// The connection type indexes connectionCounters, so it must be below COUNTER_TOTAL.
			connectionCounters[holder.getConnectionType()].incrementAccept(holder, time, stamp);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int reason, Date time, long stamp)
		{
			connectionCounters[holder.getConnectionType()].incrementReject(holder, reason, time, stamp);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean valid, Date time, long stamp)
		{
			connectionCounters[holder.getConnectionType()].decrement(holder, valid, time, stamp);
		}
	}

	// licensed features are granted only in the licensed state
	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] data)
		{
			return ApplicationUtils.isGood();
		}
	}

	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	public int getNextNetConnectionId()
	{
		// Locking makes each id unique; the first call returns 1.
		synchronized (this)
		{
			return ++nextNetConnectionId;
		}
	}

	public IClient getClient(int clientId)
	{
		return getClient(clientId, false);
	}

	// clientId -1 with create set makes a new client under a fresh id
	public IClient getClient(int clientId, boolean create)
	{
		synchronized (clients)
		{
			IClient client = clients.get(clientId);
			// Any other id that is absent returns null, even with create set.
			if (client == null && create && clientId == -1)
			{
				// The id comes from the server-wide generator, and removeClient gives it back.
				client = new Client(this, Server.getInstance().getClientIdGenerator().getNextId());
				clients.put(client.getClientId(), client);
			}
			return client;
		}
	}

	public void removeClient(int clientId)
	{
		IClient client = null;
		synchronized (clients)
		{
			// The id goes back to the generator only when this vhost held the client, so a second
			// remove releases nothing.
			client = clients.remove(clientId);
		}
		if (client != null)
			Server.getInstance().getClientIdGenerator().releaseId(clientId);
	}

	public void killClient(int clientId)
	{
		IClient client = getClient(clientId);
		// shutdownClient runs outside the clients lock.
		if (client != null)
			client.shutdownClient();
	}

	public void killRTSPSession(String sessionId)
	{
		if (rtpContext == null)
			return;
		RTPSession rtpSession = rtpContext.getSessions().getSession(sessionId);
		if (rtpSession != null)
			rtpSession.shutdown();
	}

	/**
	 * The application is created on first use. During shutdown, a name that is absent gives null.
	 */
	public IApplication getApplication(String appName)
	{
		IApplication app = null;
		boolean created = false;
		applicationLock.writeLock().lock();
		try
		{
			app = applications.get(appName);
			if (app == null && !shuttingDown)
			{
				app = new Application(appName, this);
				applications.put(appName, app);
				created = true;
			}
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		// Listener setup and notification run after the write lock is released.
		if (created)
		{
			// The new application's connections feed this vhost's per-type counters.
			app.getConnectionCounter().addConnectionListener(new ConnectionNotifier());
			WMSLoggerFactory.initContextLogging(app);
			notifyApplication(app, true);
		}
		return app;
	}

	public boolean isApplicationLoaded(String appName)
	{
		applicationLock.readLock().lock();
		try
		{
			return applications.containsKey(appName);
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
	}

	/**
	 * The application is removed under the lock and shut down outside it; an unknown name does
	 * nothing.
	 */
	public void shutdownApplication(String applicationName)
	{
		IApplication app = null;
		applicationLock.writeLock().lock();
		try
		{
			app = applications.remove(applicationName);
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		if (app != null)
		{
			app.shutdown(false);
			notifyApplication(app, false);
		}
	}

	private final void notifyApplication(IApplication app, boolean create)
	{
		List<IApplicationNotify> listeners = null;
		synchronized (applicationListeners)
		{
			listeners = new ArrayList<IApplicationNotify>(applicationListeners);
		}
		for (IApplicationNotify listener : listeners)
		{
			if (create)
				listener.onApplicationCreate(app);
			else
				listener.onApplicationDestroy(app);
		}
	}

	public List getApplicationNames()
	{
		applicationLock.readLock().lock();
		try
		{
			return new ArrayList<String>(applications.keySet());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
	}

	private final File getApplicationsFolder()
	{
		return new File(homePath, "applications");
	}

	public List getApplicationFolderNames()
	{
		List<String> names = new ArrayList<String>();
		// listFiles gives null when the folder is missing or unreadable, and the list is then
		// empty. Only folders count.
		File[] files = getApplicationsFolder().listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isDirectory())
					names.add(file.getName());
			}
		}
		return names;
	}

	public boolean applicationExists(String applicationName)
	{
		return new File(getApplicationsFolder(), applicationName).isDirectory();
	}

	public boolean createApplication(String applicationName, String templateFolderName, String configStr)
	{
		File folder = new File(getApplicationsFolder(), applicationName);
		// This is false when the folder already exists or cannot be made.
		if (folder.exists() || !folder.mkdirs())
			return false;
		// The settings go to conf/<applicationName>/Application.xml under the vhost home. A null
		// configStr writes nothing and still counts as success.
		return configStr == null || writeVHostConfig(File.separator + "conf" + File.separator + applicationName + File.separator + "Application.xml", configStr);
	}

	public boolean removeApplication(String applicationName)
	{
		shutdownApplication(applicationName);
		// File.delete removes only an empty folder, so a folder with content stays and false is
		// returned.
		return new File(getApplicationsFolder(), applicationName).delete();
	}

	public String readVHostConfig(String extension)
	{
		// extension is appended to homePath as it is, so it must start with a separator, as in
		// File.separator + "conf" + ...
		return Server.readXMLConfig(homePath + extension);
	}

	public boolean writeVHostConfig(String extension, String configStr)
	{
		File file = new File(homePath + extension);
		// Parent folders are made first, so a new application's conf folder can be written.
		file.getParentFile().mkdirs();
		return Server.writeXMLConfig(file.getPath(), configStr);
	}

	public boolean touchApplicationInstance(String appName)
	{
		return touchApplicationInstance(appName, null);
	}

	public boolean touchApplicationInstance(String appName, String instanceName)
	{
		IApplication app = getApplication(appName);
		// This is false when no application can be had, as during shutdown, or when it gives no
		// instance.
		return app != null && app.getAppInstance(instanceName) != null;
	}

	public boolean startApplicationInstance(String appName)
	{
		return startApplicationInstance(appName, null);
	}

	public boolean startApplicationInstance(String appName, String instanceName)
	{
		return touchApplicationInstance(appName, instanceName);
	}

	public void reparentClient(IClient client)
	{
		// The client is listed under its id in this vhost; a client already held under the same id
		// is replaced.
		client.reparentClient(this);
		synchronized (clients)
		{
			clients.put(client.getClientId(), client);
		}
	}

	public void getProtocolUsage(boolean[] protocolUsage)
	{
		List<IApplication> apps = null;
		applicationLock.readLock().lock();
		try
		{
			apps = new ArrayList<IApplication>(applications.values());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		// Each application is called without the lock and is given the same array.
		for (IApplication app : apps)
			app.getProtocolUsage(protocolUsage);
	}

	public int getMediaReaderContentType(String contentType)
	{
		if (contentType == null)
			return 0;
		String key = contentType;
		// A ':' after the first character wins; otherwise the text after the last '.' is used.
		// "mp4:sample" gives "mp4", "clip.FLV" gives "flv", and a text with neither is used whole.
		// An unknown key gives 0.
		int pos = key.indexOf(':');
		if (pos > 0)
			key = key.substring(0, pos);
		else if ((pos = key.lastIndexOf('.')) >= 0)
			key = key.substring(pos + 1);
		MediaReaderItem item = mediaReaders.getMediaReaderDef(key.toLowerCase());
		return item == null ? 0 : item.getContentType();
	}

	public void startStartupStreams()
	{
		// This works on a snapshot. Entries with no application name are skipped, and
		// getApplication creates applications as needed.
		List<StartupStream> streams = getStartupStreams();
		for (StartupStream startupStream : streams)
		{
			IApplication app = startupStream.getApplicationName() == null ? null : getApplication(startupStream.getApplicationName());
			if (app != null)
				app.getAppInstance("").startMediaCasterStream(startupStream.getStreamName(), startupStream.getMediaCasterType());
		}
	}

	public void stopStartupStreams()
	{
		synchronized (startupStreams)
		{
			startupStreams.clear();
		}
	}

	public List<StartupStream> getStartupStreams()
	{
		synchronized (startupStreams)
		{
			return new ArrayList<StartupStream>(startupStreams);
		}
	}

	public void addStartupStream(StartupStream startupStream)
	{
		synchronized (startupStreams)
		{
			startupStreams.add(startupStream);
		}
	}

	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}

	public void setStartStarupStreams(boolean startStarupStreams)
	{
		this.startStartupStreams = startStarupStreams;
	}

	public void updateLoggingDuration()
	{
		// The timer's time is divided by 1000.0, so 90500 gives 90.5.
		WMSLoggerFactory.putGlobalLogValue(WMSLoggerIDs.FD_x_duration, new Double(elapsedTimer.getTime() / 1000.0));
	}

	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	public int getClientCount()
	{
		synchronized (clients)
		{
			return clients.size();
		}
	}

	public String getName()
	{
		return name;
	}

	public String getHomePath()
	{
		return homePath;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public HostPortList getHostPortsList()
	{
		return hostPortList;
	}

	public void setAdminInterfaceHostPort(HostPort hostPort)
	{
		this.adminInterfaceHostPort = hostPort;
	}

	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}

	public ThreadPool getThreadPool()
	{
		return getTransportThreadPool();
	}

	public ThreadPool getTransportThreadPool()
	{
		// Until init makes the vhost's own pool, the server's pool is returned.
		return transportThreadPool != null ? transportThreadPool : Server.getInstance().getTransportThreadPool();
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool != null ? handlerThreadPool : Server.getInstance().getHandlerThreadPool();
	}

	public IOScheduler getIOScheduler()
	{
		return ioScheduler;
	}

	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}

	public void addApplicationListener(IApplicationNotify applicationNotify)
	{
		synchronized (applicationListeners)
		{
			applicationListeners.add(applicationNotify);
		}
	}

	public void removeApplicationListener(IApplicationNotify applicationNotify)
	{
		synchronized (applicationListeners)
		{
			applicationListeners.remove(applicationNotify);
		}
	}

	public void addAcceptorListener(IAcceptorNotify acceptorNotify)
	{
		synchronized (acceptorListeners)
		{
			acceptorListeners.add(acceptorNotify);
		}
	}

	public void removeAcceptorListener(IAcceptorNotify acceptorNotify)
	{
		synchronized (acceptorListeners)
		{
			acceptorListeners.remove(acceptorNotify);
		}
	}

	public void addIdleWorkerListener(IIdleWorkerNotify idleWorkerNotify)
	{
		synchronized (idleWorkerListeners)
		{
			idleWorkerListeners.add(idleWorkerNotify);
		}
	}

	public void removeIdleWorkerListener(IIdleWorkerNotify idleWorkerNotify)
	{
		synchronized (idleWorkerListeners)
		{
			idleWorkerListeners.remove(idleWorkerNotify);
		}
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int offset)
	{
		// offset must be in 0 to COUNTER_TOTAL - 1.
		return ioPerformanceCounters[offset];
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int counterId)
	{
		return connectionCounters[counterId];
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		// 0 or below means no limit.
		this.connectionLimit = connectionLimit;
	}

	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}

	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}

	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}

	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String id)
	{
		synchronized (httpStreamerAdapters)
		{
			return httpStreamerAdapters.get(id);
		}
	}

	public void putHTTPStreamerAdapter(String id, IHTTPStreamerAdapter httpStreamerAdapter)
	{
		synchronized (httpStreamerAdapters)
		{
			httpStreamerAdapters.put(id, httpStreamerAdapter);
		}
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		synchronized (httpStreamerAdapters)
		{
			return new ArrayList<String>(httpStreamerAdapters.keySet());
		}
	}

	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}

	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public int getClientTimeout()
	{
		return clientTimeout;
	}

	public void setClientTimeout(int value)
	{
		this.clientTimeout = value;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	/**
	 * The pool sizes are read only by init. A change made after init leaves the running pools as
	 * they are.
	 */
	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}

	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
	{
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount)
	{
		// Values below 1 still give one worker.
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}
}
