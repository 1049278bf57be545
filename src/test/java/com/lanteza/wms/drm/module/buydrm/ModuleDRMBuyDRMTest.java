package com.lanteza.wms.drm.module.buydrm;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.module.ezdrm.ModuleDRMEZDRM;
import com.lanteza.wms.drm.module.verimatrix.ModuleDRMVerimatrix;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.VHost;

public class ModuleDRMBuyDRMTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ModuleDRMBuyDRM module = null;
	private VHost vhost = null;

	@After
	public void stop()
	{
		// Each is null when the test stopped before making it. The module is stopped before its
		// vhost is shut down.
		if (module != null)
			module.onAppStop(module.getAppInstance());
		if (vhost != null)
			vhost.shutdown();
	}

	// key info that a site's IBuyDRMStreamNameToKeyInfo class hands back for a stream
	static class KeyInfoForStream implements IBuyDRMStreamNameToKeyInfo
	{
		public void init(IApplicationInstance applicationInstance)
		{
		}

		public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance applicationInstance, String type, HTTPStreamerSessionSmoothStreamer httpSession)
		{
			// The ids are derived from type, so stream "used" gives "Kused", "Cused" and "Mused",
			// and the cache keys of different types differ.
			return new BuyDRMKeyInfo("K" + type, "C" + type, "M" + type);
		}
	}

	// an application instance made by the program's own calls, its VHost's home in the temporary folder
	private IApplicationInstance appInstance() throws Exception
	{
		// The Server instance is shared across the JVM, so it is made only if no earlier test made
		// it.
		if (Server.getInstance() == null)
			new Server();
		vhost = new VHost("_defaultVHost_");
		vhost.init(tmp.getRoot().getAbsolutePath() + File.separator);
		return vhost.getApplication("live").getAppInstance("_definst_");
	}

	/**
	 * getDeclaredField looks only at ModuleDRMBuyDRM itself, so inherited fields cannot be set
	 * through this helper.
	 */
	private static void set(Object obj, String name, Object value) throws Exception
	{
		Field f = ModuleDRMBuyDRM.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(obj, value);
	}

	/**
	 * The field is looked up on cls alone, which must declare it.
	 */
	private static Object get(Object obj, Class<?> cls, String name) throws Exception
	{
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(obj);
	}

	// Behind the licence: no licensed state passes the constructor's check (it fails on hidden blanks), so the
	// module is made with only ModuleBase's constructor run, given the values its own field initializers give,
	// and is then started by its own onAppStart as the application's module loading would.
	private ModuleDRMBuyDRM startedModule(IApplicationInstance appInstance) throws Exception
	{
		Object rf = Class.forName("sun.reflect.ReflectionFactory").getMethod("getReflectionFactory").invoke(null);
		Constructor<?> base = ModuleBase.class.getDeclaredConstructor();
		Constructor<?> c = (Constructor<?>)rf.getClass().getMethod("newConstructorForSerialization", Class.class, Constructor.class).invoke(rf, ModuleDRMBuyDRM.class, base);
		ModuleDRMBuyDRM m = (ModuleDRMBuyDRM)c.newInstance();
		set(m, "lock", new Object());
		set(m, "envMap", new HashMap<String, String>());
		set(m, "actionNotifiers", new HashSet<IBuyDRMStreamActionNotify>());
		set(m, "random", new SecureRandom());
		set(m, "verboseLog", Boolean.TRUE);
		m.setServiceUrl("");
		m.setServerKey("");
		m.setPathDelimiter("");
		m.setNameDelimiter("");
		// The worker is later checked to report this same 50 ms interval.
		m.setWorkInterval(50);
		m.setCacheTimeout(60000);
		m.setRequestTimeout(1000);
		// onAppStart runs last, once the fields and settings above are in place, and starts the
		// worker checked below.
		m.onAppStart(appInstance);
		module = m;
		return m;
	}

	@Test
	public void modulesRefuseWithoutLicenceAndKeyRequestStopsAtHiddenAliasFields() throws Exception
	{
		IApplicationInstance appInstance = appInstance();

		// the application's module loading makes no module of any of the three: each constructor refuses
		for (Class<?> cls : new Class<?>[] { ModuleDRMBuyDRM.class, ModuleDRMEZDRM.class, ModuleDRMVerimatrix.class })
		{
			try
			{
				// A failure inside the constructor arrives wrapped in InvocationTargetException;
				// its cause is the refusal.
				cls.getConstructor().newInstance();
				fail(cls.getName() + " made without a licence");
			}
			catch (java.lang.reflect.InvocationTargetException e)
			{
				assertNotNull(e.getCause());
			}
			// addModuleToApp gives null when no module was made.
			assertNull(ModuleUtils.addModuleToApp(appInstance, cls.getSimpleName(), cls.getName()));
		}

		// behind it: the started module's worker runs, and a live stream's key request goes through its cache
		ModuleDRMBuyDRM m = startedModule(appInstance);
		BuyDRMWorker worker = (BuyDRMWorker)get(m, ModuleDRMBuyDRM.class, "worker");
		assertTrue(worker.isAlive());
		assertEquals(50, worker.getInterval());

		// The socket binds to loopback on a free port (0) with a backlog of 5. The 300 ms accept
		// timeout lets the test show that no request arrived.
		ServerSocket keyServer = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
		try
		{
			keyServer.setSoTimeout(300);
			m.setServiceUrl("http://127.0.0.1:" + keyServer.getLocalPort() + "/");
			m.setUserKey("user");
			m.setStreamNameToKeyInfo(new KeyInfoForStream());
			// Setup reads as good here, so the failure below does not come from missing settings.
			assertTrue(m.isSetupGood());

			// the alias's field names are hidden blanks, so its key id reads as the shared-secret kind, whose
			// MD5 digest has a hidden algorithm name: the cache's lookup fails there, before the key server is asked
			PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
			try
			{
				m.onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, "myStream", keyInfo);
				fail("key id made");
			}
			catch (NullPointerException e)
			{
				// Frame 1 is the caller of the throwing method, so the exception came from a call
				// made directly by keyIdGenSharedSecret.
				assertEquals("keyIdGenSharedSecret", e.getStackTrace()[1].getMethodName());
			}
			assertNull(keyInfo.getKeyId());
			try
			{
				// accept times out after 300 ms when no connection came, which is the expected
				// outcome.
				keyServer.accept().close();
				fail("a key request was sent");
			}
			catch (SocketTimeoutException e)
			{
			}
		}
		finally
		{
			keyServer.close();
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void keyCacheEntriesExpireUnlessLookedUp() throws Exception
	{
		IApplicationInstance appInstance = appInstance();
		ModuleDRMBuyDRM m = startedModule(appInstance);
		m.setStreamNameToKeyInfo(new KeyInfoForStream());
		m.setCacheTimeout(60000);
		BuyDRMKeyCache cache = new BuyDRMKeyCache(m);
		// The entries map is read by reflection so the test can seed it as a completed key request
		// would.
		Map<String, BuyDRMKeyCacheEntry> entries = (Map<String, BuyDRMKeyCacheEntry>)get(cache, BuyDRMKeyCache.class, "entries");

		// entries as a successful key request leaves them: one used long ago, one that a lookup will use
		long old = System.currentTimeMillis() - 120000;
		// This key must equal the one lookupKey builds for stream "used"; the hit below shows that
		// it does.
		String usedKey = "" + appInstance.getVHost().getName() + appInstance.getContextStr() + "used" + new KeyInfoForStream().streamNameToKeyInfo("", appInstance, "used", null).toString();
		for (String key : new String[] { usedKey, "stale" })
		{
			BuyDRMKeyCacheEntry entry = new BuyDRMKeyCacheEntry();
			PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
			keyInfo.setKeyId(new byte[16]);
			entry.setKeyInfo(keyInfo);
			entry.setContentId("content-" + key);
			entry.setMediaId("media-" + key);
			entry.setTimecode(old);
			entries.put(key, entry);
		}

		BuyDRMKeyCacheResponse hit = cache.lookupKey(appInstance, "used", null, "");
		assertEquals(BuyDRMKeyCacheResponse.STATUS_SUCCESS, hit.getStatus());
		assertEquals("content-" + usedKey, hit.getContentId());
		// The hit hands back the cached key info itself, not a copy.
		assertSame(entries.get(usedKey).getKeyInfo(), hit.getKeyInfo());

		// The lookup refreshed the "used" entry, so trim drops only "stale".
		cache.trim();
		assertTrue(entries.containsKey(usedKey));
		assertFalse(entries.containsKey("stale"));

		cache.clearCache();
		assertTrue(entries.isEmpty());
	}

	@Test
	public void streamNameMapFileReadsNoEntryAndReloadsOnlyAfterItsCheckInterval() throws Exception
	{
		if (Server.getInstance() == null)
			new Server();
		File file = tmp.newFile("buydrm-map.txt");
		FileWriter w = new FileWriter(file);
		w.write("myStream=keyid:11,contentid:22,mediaid:33\nsports*=keyid:44\n*=keyid:55\n");
		w.close();

		BuyDRMStreamNameMapFile map = BuyDRMStreamNameMapFiles.getInstance().getMapFile(file);
		// Map files are shared per path: a new File with the same path returns the same instance.
		assertSame(map, BuyDRMStreamNameMapFiles.getInstance().getMapFile(new File(file.getPath())));

		// the comment prefix is a hidden blank, so every line reads as a comment: no exact, wildcard or default match
		assertNull(map.findMap("myStream"));
		assertNull(map.findMap("sports1"));
		assertNull(map.findMap("other"));

		// a change to the file is seen only once the 2 s check interval since the last check has passed
		w = new FileWriter(file, true);
		w.write("more=keyid:66\n");
		w.close();
		// Right after loading, a change is not yet seen. 2100 ms is just past the 2 s check
		// interval.
		assertFalse(map.needReload());
		Thread.sleep(2100);
		assertTrue(map.needReload());
	}
}
