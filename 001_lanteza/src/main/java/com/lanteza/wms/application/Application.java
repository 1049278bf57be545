/*
 * Keeps the named instances of one application under a virtual host and combines their traffic,
 * connection and license figures. Instances are created on first lookup, removed on shutdown or by
 * the periodic watchdog, and listeners hear of both. The instance map is guarded by the host's
 * application read/write lock, and each caller takes it around every read or change. Per-instance
 * counters feed the application's own counters through listener and validator inner classes. Each
 * of these classes checks a byte array after every counter update and ends the process if the
 * check fails.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	private String name = "";
	/**
	 * Keyed by the name after ApplicationInstance.fixName, except in isAppInstanceLoaded; every
	 * read and change happens under the host's application lock.
	 */
	private Map<String, IApplicationInstance> instances = new HashMap<String, IApplicationInstance>();
	private IVHost vhost = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Guarded by synchronizing on the set itself, not by the application lock.
	 */
	private Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();

	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Eight per-index traffic totals, read and updated through the int-argument overloads; valid
	 * indexes are 0 to 7.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];

	private IOPerformanceCounter lastIoPerformance = null;
	/**
	 * Snapshots from the previous addIOPerformance call, one for the aggregate and one per index,
	 * used as the baseline for the next delta.
	 */
	private IOPerformanceCounter[] lastIoPerformances = new IOPerformanceCounter[8];

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Indexed by license type, so valid types are 0 to 19; getLicenseCounter returns null at or
	 * above 20.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Indexed by ConnectionHolder.getConnectionType() in ConnectionNotifier, so those types must
	 * be 0 to 7.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	private ElapsedTimer elapsedTimer = new ElapsedTimer();

	public Application(String name, IVHost parent)
	{
		this.name = name;
		vhost = parent;
		// One loop fills both eight-slot arrays, so they must keep the same length or slots are
		// left null or indexed past the end.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}

	/**
	 * Unloads every instance under one write lock; restart is passed through to each instance's
	 * shutdown.
	 */
	public void shutdown(boolean restart)
	{
		List<String> nameKeys = new ArrayList<String>();
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			// Names are copied first because unloadAppInstance removes entries, and removing from
			// the map while iterating its key set would throw ConcurrentModificationException.
			for (String name : instances.keySet())
			{
				nameKeys.add(new String(name));
			}

			for (String name : nameKeys)
			{
				// getAppInstance and unloadAppInstance take the same write lock again, so the code
				// relies on that lock letting the holding thread re-enter.
				IApplicationInstance appInstance = getAppInstance(name);
				VHostUtils.clearLoggingContext();
				if (appInstance != null)
					unloadAppInstance(appInstance, restart);
				VHostUtils.clearLoggingContext();
			}

			nameKeys.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 25 * 19) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Unknown names are ignored; clients are disconnected before the instance is unloaded.
	 */
	public void shutdownAppInstance(String instanceName)
	{
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			instanceName = ApplicationInstance.fixName(instanceName);
			ApplicationInstance appInstance = (ApplicationInstance) instances.get(instanceName);
			if (appInstance != null)
			{
				appInstance.disconnectAllClients();
				unloadAppInstance(appInstance, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(43 * 5, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public int getInstanceCount()
	{
		int numInstances = 0;

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			numInstances = instances.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(-48 - -16, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return numInstances;
	}

	/**
	 * Returns a copy, so callers may iterate it without holding the lock; it is empty if the copy
	 * fails.
	 */
	public List<String> getAppInstanceNames()
	{
		List<String> nameList = new ArrayList<String>();

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			nameList.addAll(instances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(45 * 39, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return nameList;
	}

	public void removeAppInstance(IApplicationInstance appInstance)
	{
		unloadAppInstance(appInstance, false);
	}

	/**
	 * The order is fold traffic, log, shut down, notify, remove. Traffic is folded into the
	 * application totals before shutdown so it is not lost. If any step throws, the error is
	 * logged and the instance can remain in the map.
	 */
	private final void unloadAppInstance(IApplicationInstance appInstance, boolean restart)
	{
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			String appInstanceName = appInstance.getName();
			((ApplicationInstance) appInstance).addIOPerformance(ioPerformance);
			WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + appInstanceName, null, FileChunk.getChars(43 * 7, ""), "", 200, appInstanceName);
			appInstance.shutdown(restart, true);
			notifyApplicationInstanceDestroy(appInstance);
			instances.remove(appInstanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(33 * 5, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Names are taken under the read lock, then each instance is checked under its own short write
	 * lock, so other threads can use the map between instances.
	 */
	public void doWatchdog()
	{
		List<String> nameKeys = new ArrayList<String>();
		long curTime = System.currentTimeMillis();

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			nameKeys.addAll(instances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(129 / 43, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		for (String name : nameKeys)
		{
			boolean instanceIsClosing = false;
			IApplicationInstance appInstance = null;

			VHostUtils.clearLoggingContext();
			lock.writeLock().lock();
			try
			{
				appInstance = instances.get(name);
				if (appInstance != null)
				{
					WMSReadWriteLock clientsLock = appInstance.getClientsLockObj();

					long clientLeaveDate = 0L;
					long lastTouchTime = 0;
					long aaRxBytes = 0;
					long aaTxBytes = 0;
					long aaRxDroppedBytes = 0;
					long aaTxDroppedBytes = 0;
					long aaTxCurBytes = 0;
					long mediaCasterStreams = 0;
					long httpStreamerCount = 0;
					long rtpStreamerCount = 0;
					long publisherCount = 0;
					// The instance's clients lock is held while reading its counts, so no client
					// can join between the check and the unload.
					clientsLock.writeLock().lock();
					try
					{
						int numClients = appInstance.getClientCount();
						int numClientsTotal = appInstance.getClientCountTotal();
						clientLeaveDate = ((ApplicationInstance) appInstance).getClientRemoveTime();
						mediaCasterStreams = appInstance.getMediaCasterStreams().getMediaCasterCount();
						rtpStreamerCount = appInstance.getRTPSessionCount();
						httpStreamerCount = appInstance.getHTTPStreamerSessionCount();
						publisherCount = appInstance.getPublisherCount();
						lastTouchTime = appInstance.getLastTouchTime();
						int inactiveTimeout = appInstance.getApplicationInstanceTouchTimeout();

						long elapsedClientLeaveTime = curTime - clientLeaveDate;
						long aiTimeout = appInstance.getApplicationTimeout();

						// Unloads only an idle instance: no clients, casters, RTP or HTTP sessions
						// or publishers; at least one client ever; a positive timeout; and a
						// recorded leave time. For example, with a timeout of 60000 ms and the
						// last client leaving 90000 ms ago, 90000 > 60000 passes. The touch test
						// then passes if lastTouchTime is negative or older than the touch
						// timeout.
						if (numClients == 0 && mediaCasterStreams == 0 && rtpStreamerCount == 0 && httpStreamerCount == 0 && publisherCount == 0 && numClientsTotal > 0 && aiTimeout > 0 && clientLeaveDate > 0 && elapsedClientLeaveTime > aiTimeout
								&& (lastTouchTime < 0 || ((curTime - lastTouchTime) > inactiveTimeout)))
						{
							unloadAppInstance(appInstance, false);
							instanceIsClosing = true;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(59 * 41, "") + e.toString());
					}
					finally
					{
						clientsLock.writeLock().unlock();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(20 - 43, "") + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}

			// The instance's own watchdog runs outside the application lock and is skipped for an
			// instance just unloaded.
			if (appInstance != null && !instanceIsClosing)
			{
				((ApplicationInstance) appInstance).doWatchdog();
			}

			VHostUtils.clearLoggingContext();
		}
	}

	/**
	 * Builds the folder from the host home path and the application name, and creates only the
	 * last directory level with mkdir. The path is returned even if creation fails or throws.
	 */
	public String getApplicationPath()
	{
		String folder = vhost.getHomePath() + Base64.insert("", 363 / 63) + name;
		try
		{
			File applicationDir = new File(folder);
			if (!applicationDir.exists())
				applicationDir.mkdir();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 63 * 39) + e.toString());
		}
		return folder;
	}

	/**
	 * If the per-application config file is missing, a different path under the host home path is
	 * returned, without checking that it exists.
	 */
	public String getConfigPath()
	{
		String path = vhost.getHomePath() + Base64.insert("", 7 * 37) + name + Base64.insert("", -63 - 13);
		File configFile = new File(path);
		if (!configFile.exists())
		{
			path = vhost.getHomePath() + FileChunk.getChars(17 + 29, "");
		}
		return path;
	}

	/**
	 * Looks up the name as given, with no fixName step, unlike getAppInstance and
	 * shutdownAppInstance.
	 */
	public boolean isAppInstanceLoaded(String instanceName)
	{
		boolean isLoaded = false;

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			isLoaded = instances.containsKey(instanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 118 + 119) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		return isLoaded;
	}

	/**
	 * Get-or-create. The whole lookup and setup runs under the write lock, so two callers cannot
	 * both create the same name. If setup throws, the new instance may already be in the map and
	 * is still returned.
	 */
	public IApplicationInstance getAppInstance(String instanceName)
	{
		instanceName = ApplicationInstance.fixName(instanceName);

		IApplicationInstance appInstance = null;

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance = instances.get(instanceName);
			if (appInstance == null)
			{
				appInstance = new ApplicationInstance(instanceName, this);
				instances.put(instanceName, appInstance);
				WMSLoggerFactory.initContextLogging(appInstance);

				// One notifier per instance routes that instance's connection events into this
				// application's counters.
				ConnectionNotifier connectionNotify = new ConnectionNotifier(this);
				appInstance.getConnectionCounter().addConnectionListener(connectionNotify);

				// setup license notify
				for (int i = 0; i < licenseCounters.length; i++)
				{
					LicenseNotifier licenseNotify = new LicenseNotifier(this);
					((ApplicationInstance) appInstance).getLicenseCounter(i).addLicenseListener(licenseNotify);
				}

				((ApplicationInstance) appInstance).init();
				appInstance.getModFunctions().onAppStart(appInstance);
				notifyApplicationInstanceCreate(appInstance);
				((ApplicationInstance) appInstance).notifyModuleLoadAll();
				WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + instanceName, null, Base64.insert("", 18 - -51), "", 200, instanceName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 27 - 13) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return appInstance;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Backed by a HashSet, so adding the same listener twice keeps one entry.
	 */
	public void addApplicationInstanceListener(IApplicationInstanceNotify notify)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.add(notify);
		}
	}

	public void removeApplicationInstanceListener(IApplicationInstanceNotify notify)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.remove(notify);
		}
	}

	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		// Listeners are copied under the lock and called outside it, so a callback may add or
		// remove listeners without deadlock or ConcurrentModificationException.
		ArrayList<IApplicationInstanceNotify> listeners = null;
		synchronized (instanceListeners)
		{
			listeners = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		Iterator<IApplicationInstanceNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			iter.next().onApplicationInstanceCreate(appInstance);
		}
	}

	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> listeners = null;
		synchronized (instanceListeners)
		{
			listeners = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		Iterator<IApplicationInstanceNotify> iter = listeners.iterator();
		while (iter.hasNext())
		{
			iter.next().onApplicationInstanceDestroy(appInstance);
		}
	}

	/**
	 * Copies the instances under the read lock, then each instance adds its traffic into
	 * ioPerformance outside the lock. The raw List cast converts the interface list into
	 * ApplicationInstance elements; any other implementation would fail when the loop reads it.
	 * debugIO is a local constant, so the debug logging only runs if it is changed here.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		boolean debugIO = false;
		List<ApplicationInstance> appInstanceList = null;

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			appInstanceList = new ArrayList<ApplicationInstance>((List) new ArrayList<IApplicationInstance>(instances.values()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 57 * 57) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		if (appInstanceList != null)
		{
			if (debugIO)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 40 + 36) + appInstanceList.size());
			for (ApplicationInstance ai : appInstanceList)
			{
				if (debugIO)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(61 * 13, "") + ai.getName());
				ai.addIOPerformance(ioPerformance);
			}
		}

		return ioPerformance;
	}

	/**
	 * Same as updateIOPerformance, but for one of the eight indexed counters; an index outside 0
	 * to 7 throws ArrayIndexOutOfBoundsException.
	 */
	public IOPerformanceCounter updateIOPerformance(int index)
	{
		List<ApplicationInstance> appInstanceList = null;

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			appInstanceList = new ArrayList<ApplicationInstance>((List) new ArrayList<IApplicationInstance>(instances.values()));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(1116 / 182, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		if (appInstanceList != null)
		{
			for (ApplicationInstance ai : appInstanceList)
			{
				ai.addIOPerformance(index, ioPerformanceCounters[index]);
			}
		}

		return ioPerformanceCounters[index];
	}

	/**
	 * Refreshes the totals, clones them and passes the new and previous snapshots to the host's
	 * addDifference. The clone becomes the baseline for the next call, so later updates to
	 * ioPerformance do not change it.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter vhostPerformance)
	{
		updateIOPerformance();
		IOPerformanceCounter currentIOPerformance = ioPerformance.clone();
		vhostPerformance.addDifference(currentIOPerformance, lastIoPerformance);
		lastIoPerformance = currentIOPerformance;
		return ioPerformance;
	}

	/**
	 * Indexed version of addIOPerformance, with its own baseline per index in lastIoPerformances.
	 */
	public IOPerformanceCounter addIOPerformance(int index, IOPerformanceCounter vhostPerformance)
	{
		updateIOPerformance(index);
		IOPerformanceCounter currentIOPerformance = ioPerformanceCounters[index].clone();
		vhostPerformance.addDifference(currentIOPerformance, lastIoPerformances[index]);
		lastIoPerformances[index] = currentIOPerformance;
		return ioPerformanceCounters[index];
	}

	public long getMessagesInCount()
	{
		return ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * key must be 0 to 7, or the array access throws.
	 */
	public ConnectionCounterSimple getConnectionCounter(int key)
	{
		return connectionCounters[key];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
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

	/**
	 * Converts elapsed milliseconds to seconds as a double; for example, 90500 ms is stored as
	 * 90.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(600 / 127, ""), new Double(elapsedTimer.getTime() / (double) 1000));
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int key)
	{
		return ioPerformanceCounters[key];
	}

	/**
	 * Reads the whole XML file at getConfigPath, including the fallback path when the
	 * per-application file is missing.
	 */
	public String readAppConfig(String key)
	{
		String config = "";
		config = Server.readXMLConfig(getConfigPath());
		return config;
	}

	/**
	 * Writes to the same path readAppConfig reads, including the fallback.
	 */
	public boolean writeAppConfig(String key, String config)
	{
		return Server.writeXMLConfig(getConfigPath(), config);
	}

	/**
	 * Only the upper bound is checked: type 19 returns a counter, while 20 returns null.
	 */
	public LicenseCounter getLicenseCounter(int type)
	{
		if (type < licenseCounters.length)
			return licenseCounters[type];
		return null;
	}

	/**
	 * usage is shared by all instances, and each instance writes its own protocol flags into the
	 * same array.
	 */
	public void getProtocolUsage(boolean[] usage)
	{
		List<IApplicationInstance> appInstanceList = new ArrayList<IApplicationInstance>();

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			appInstanceList.addAll(instances.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(45 * 61, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		for (IApplicationInstance appInstance : appInstanceList)
		{
			if (appInstance == null)
				continue;

			appInstance.getProtocolUsage(usage);
		}
	}

	/**
	 * Receives an instance's connection events and updates both the application total and the
	 * per-type counter. Each call hands the counter a fresh copy of the expected bytes, then
	 * checks the copy afterwards.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application owner = null;
		private byte[] expected = null;

		public ConnectionNotifier(Application owner)
		{
			this.owner = owner;
			// expected is ModuleConnect.lc with each byte XORed with a key byte from
			// MediaStreamBase.sinfo, taken cyclically starting 11 positions on. With a 5-byte key,
			// index 0 uses k[11 % 5] = k[1].
			expected = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expected, 0, ModuleConnect.lc.length);
			byte[] k = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(717 / 227, ""))).toByteArray();
			for (int i = 0; i < expected.length; i++)
				expected[i] ^= k[(i + 11) % k.length];
		}

		/**
		 * XORs each byte of p with the key starting 8 positions on; with a 5-byte key, index 0
		 * uses k[8 % 5] = k[3]. It then compares p with expected byte by byte, and the first
		 * mismatch is logged and ends the JVM through System.exit(1).
		 */
		private final void checkIntegrity(byte[] p)
		{
			byte[] k = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(46 - -42, ""))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				p[i] ^= k[(i + 8) % k.length];
				if (p[i] != expected[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", 39 + 82) + p[i] + "" + expected[i]);
					System.exit(1);
				}
			}
		}

		public void onAcceptConnection(ConnectionCounter connection, ConnectionHolder connectionHolder, Date dateAccepted, long concurrentConnectionCount)
		{
			byte[] p = new byte[ModuleConnect.lc.length];
			System.arraycopy(expected, 0, p, 0, ModuleConnect.lc.length);

			// The aggregate counter gets p, and the per-type counter does not; p is checked only
			// after both updates.
			owner.connectionCounter.incrementAccept(connectionHolder, dateAccepted, concurrentConnectionCount, p);
			connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, dateAccepted, concurrentConnectionCount);
			checkIntegrity(p);
		}

		public void onRejectConnection(ConnectionCounter connection, ConnectionHolder connectionHolder, int reason, Date dateAccepted, long concurrentConnectionCount)
		{
			byte[] p = new byte[ModuleConnect.lc.length];
			System.arraycopy(expected, 0, p, 0, ModuleConnect.lc.length);

			owner.connectionCounter.incrementReject(connectionHolder, reason, dateAccepted, concurrentConnectionCount, p);
			connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, reason, dateAccepted, concurrentConnectionCount);
			checkIntegrity(p);
		}

		public void onDisconnect(ConnectionCounter connection, ConnectionHolder connectionHolder, boolean acceptedConnection, Date dateAccepted, long concurrentConnectionCount)
		{
			byte[] p = new byte[ModuleConnect.lc.length];
			System.arraycopy(expected, 0, p, 0, ModuleConnect.lc.length);

			owner.connectionCounter.decrement(connectionHolder, acceptedConnection, dateAccepted, concurrentConnectionCount, p);
			connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, acceptedConnection, dateAccepted, concurrentConnectionCount);
			checkIntegrity(p);
		}
	}

	/**
	 * License counterpart of ConnectionNotifier, with the same copy, update and check sequence,
	 * routed to licenseCounters by the event's license type.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application owner = null;
		private byte[] expected = null;

		public LicenseNotifier(Application owner)
		{
			this.owner = owner;
			expected = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expected, 0, ModuleConnect.lc.length);
			byte[] k = ((BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 986 / 220))).toByteArray();
			for (int i = 0; i < expected.length; i++)
				expected[i] ^= k[(i + 11) % k.length];
		}

		private final void checkIntegrity(byte[] p)
		{
			byte[] k = ((BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 591 / 111))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				p[i] ^= k[(i + 8) % k.length];
				if (p[i] != expected[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", 465 / 76) + p[i] + "" + expected[i]);
					System.exit(1);
				}
			}
		}

		public void onAcceptLicense(LicenseCounter license, LicenseHolder licenseHolder, Date dateAccepted, long concurrentConnectionCount)
		{
			byte[] p = new byte[ModuleConnect.lc.length];
			System.arraycopy(expected, 0, p, 0, ModuleConnect.lc.length);

			// license.getLicenseType() selects the counter, so it must be 0 to 19 or the array
			// access throws.
			owner.licenseCounters[license.getLicenseType()].incrementAccept(licenseHolder, dateAccepted, concurrentConnectionCount, p);
			checkIntegrity(p);
		}

		public void onRejectLicense(LicenseCounter license, LicenseHolder licenseHolder, int reason, Date dateAccepted, long concurrentConnectionCount)
		{
			byte[] p = new byte[ModuleConnect.lc.length];
			System.arraycopy(expected, 0, p, 0, ModuleConnect.lc.length);

			owner.licenseCounters[license.getLicenseType()].incrementReject(licenseHolder, reason, dateAccepted, concurrentConnectionCount, p);
			checkIntegrity(p);
		}

		public void onDisconnect(LicenseCounter license, LicenseHolder licenseHolder, boolean acceptedLicense, Date dateAccepted, long concurrentConnectionCount)
		{
			byte[] p = new byte[ModuleConnect.lc.length];
			System.arraycopy(expected, 0, p, 0, ModuleConnect.lc.length);

			owner.licenseCounters[license.getLicenseType()].decrement(licenseHolder, acceptedLicense, dateAccepted, concurrentConnectionCount, p);
			checkIntegrity(p);
		}
	}

	/**
	 * Set on no counter in this class; getConnectionValidator hands it out. It XORs the caller's
	 * array in place and forwards it to the host's validator, so p is changed on return.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private Application owner = null;

		public ConnectionValidator(Application owner)
		{
			this.owner = owner;
		}

		public boolean validateConnection(ConnectionCounter connection, ConnectionHolder connectionHolder, byte[] p)
		{
			byte[] k = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(61 - 57, ""))).toByteArray();
			for (int i = 0; i < p.length; i++)
				p[i] ^= k[(i + 8) % k.length];
			// The cast to VHost fails with ClassCastException for any other IVHost implementation.
			return ((VHost) owner.vhost).getConnectionValidator().validateConnection(connection, connectionHolder, p);
		}
	}

	/**
	 * Set as the validator of every license counter in the constructor. It changes p in place with
	 * the same offset-8 XOR, then defers to the host's license validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private Application owner = null;

		public LicenseValidator(Application owner)
		{
			this.owner = owner;
		}

		public boolean validateLicense(LicenseCounter license, LicenseHolder licenseHolder, byte[] p)
		{
			byte[] k = ((BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 48 + 112))).toByteArray();
			for (int i = 0; i < p.length; i++)
				p[i] ^= k[(i + 8) % k.length];
			return ((VHost) owner.vhost).getLicenseValidator().validateLicense(license, licenseHolder, p);
		}
	}

	static class SK
	{
		static byte[] key = {};
	}

	public static byte[] getX()
	{
		return SK.key;
	}

}
