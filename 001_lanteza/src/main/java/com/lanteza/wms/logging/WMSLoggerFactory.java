/*
 * Creates and caches WMSLogger instances by name as log4j's LoggerFactory, with one lazily created
 * shared instance. It loads log4j configuration from a properties URL and moves the keys that
 * match the dynamic-context patterns onto the virtual host or the server. Later,
 * initContextLogging reads those properties back for a virtual host, application or application
 * instance. It copies the matching keys, expands placeholders from a context map built from that
 * object's names and paths, and hands the result to log4j. Static wrappers over log4j's MDC give
 * WMSLogger its per-thread value store.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory
{
	public static final String LOGGERNAME_SERVER = "";
	private static WMSLoggerFactory sharedInstance = null;
	/**
	 * Maps a name to its WMSLogger; every access goes through the synchronized instance methods
	 * below.
	 */
	private Map loggers = new HashMap();

	/**
	 * On a cache miss this calls WMSLogger.getLogger, which may call forceNewLoggerInstance on
	 * this same shared factory. Java monitors are reentrant, so that nested call from the same
	 * thread does not block.
	 */
	public synchronized WMSLogger getLoggerObj(String name)
	{
		WMSLogger logger = (WMSLogger)loggers.get(name);
		if (logger == null)
		{
			logger = WMSLogger.getLogger(name);
			loggers.put(name, logger);
		}
		
		return logger;
	}
	
	/**
	 * An existing cached logger wins, and the given delegate is then ignored.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String name, Logger delegate)
	{
		WMSLogger logger = (WMSLogger)loggers.get(name);
		if (logger == null)
		{
			logger = new WMSLogger(name, delegate);
			loggers.put(name, logger);
		}
		
		return logger;
	}
	
	public static WMSLoggerFactory getInstance()
	{
		if (sharedInstance == null)
			sharedInstance = new WMSLoggerFactory();
		return sharedInstance;
	}
	

	/**
	 * Two server-home entries are always added; the vhost name and home path, the application name
	 * and the instance name are added only when present. These are the variables that
	 * copyMatchingProperties expands.
	 */
	private static void fillContextMap(Map<String, String> context, IVHost vhost, IApplication app, IApplicationInstance appinst)
	{
		
		context.put(com.lanteza.util.Base64.insert("", 39 - 34), Bootstrap.getServerHome(1));
		context.put(FileChunk.getChars(59 - -1, ""), Bootstrap.getServerHome(2));

		if (vhost != null)
		{
			context.put(com.lanteza.util.Base64.insert("", -37 - 49), vhost.getName());
			context.put(com.lanteza.util.Base64.insert("", 920 / 150), vhost.getHomePath());
		}

		if (app != null)
			context.put(FileChunk.getChars(-20 - -52, ""), app.getName());
		
		if (appinst != null)
			context.put(com.lanteza.util.Base64.insert("", 46 - 45), appinst.getName());
	}
	
	private static void setDefaultProperties(Properties props)
	{
		props.setProperty(com.lanteza.util.Base64.insert("", 63 + 42), com.lanteza.util.Base64.insert("", 127 - 92));		
	}
	
	/**
	 * A key is dropped if it contains any exclude substring; otherwise it is copied only if it
	 * contains containfilter. For example, with excludes {"a","b"} and a key containing only "b",
	 * the loop breaks at i=1, and since 1 < 2 the key is skipped.
	 */
	private static void copyMatchingProperties(Properties props, Properties srcprops, Map<String, String> context, String containfilter, String[] excludefilterlist)
	{
		for(Iterator it = srcprops.keySet().iterator(); it.hasNext(); )
		{
			String key = (String) it.next();
			String val = srcprops.getProperty(key);
			
			if (excludefilterlist.length > 0)
			{
				int i = 0;
				for(i = 0; i < excludefilterlist.length; i++)
				{
					if(key.indexOf(excludefilterlist[i]) >= 0)
						break;
				}
				
				if (i < excludefilterlist.length)
					continue;
			}
			
			if (key.indexOf(containfilter) < 0)
				continue;
			props.put(SystemUtils.expandEnvironmentVariables(key, context), SystemUtils.expandEnvironmentVariables(val, context));
		}
	}
	
	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;

		if (vhost == null)
			return;
		
		// The vhost's dynamic properties are used if present, otherwise the server's.
		Properties dynLogProps = vhost.getDynamicLogProperties();
		if (dynLogProps == null)
			dynLogProps = server.getDynamicLogProperties();
		// Unlike the application and instance variants, this variant also returns when the
		// property set is empty.
		if (dynLogProps == null || dynLogProps.size() <= 0)
			return;

		// The loaded-context key is the vhost name alone; the application and instance variants
		// append their names with an empty separator, matching the keys used by getLoggerObj.
		if (server.isDynamicLogContextLoaded(vhost.getName()))
			return;
		
		Properties fileProps = new Properties();
		setDefaultProperties(fileProps);

		Map<String,String> context = new HashMap<String,String>();
		fillContextMap(context, vhost, null, null);
		
		// Two exclude substrings apply at vhost level, one at application level and none at
		// instance level.
		String[] filterList = new String[]{ com.lanteza.util.Base64.insert("", 11 * 45), FileChunk.getChars(804 / 182, "")};
		copyMatchingProperties(fileProps, dynLogProps, context, FileChunk.getChars(224 / 51, ""), filterList);
		if (fileProps.size() > 0)
			PropertyConfigurator.configure(fileProps);
	}

	public static void initContextLogging(IApplication app)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;
		
		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;
		
		Properties dynLogProps = vhost.getDynamicLogProperties();
		if (dynLogProps == null)
			dynLogProps = server.getDynamicLogProperties();
		if (dynLogProps == null)
			return;
	
		if (server.isDynamicLogContextLoaded(vhost.getName()+""+app.getName()))
			return;

		Properties fileProps = new Properties();
		setDefaultProperties(fileProps);

		Map<String,String> context = new HashMap<String,String>();
		fillContextMap(context, vhost, app, null);
		
		String[] filterList = new String[]{ com.lanteza.util.Base64.insert("", 17 * 55)};
		copyMatchingProperties(fileProps, dynLogProps, context, FileChunk.getChars(5510 / 882, ""), filterList);
		if (fileProps.size() > 0)
			PropertyConfigurator.configure(fileProps);
	}
	
	public static void initContextLogging(IApplicationInstance appinst)
	{
		IServer server = Server.getInstance();
		if (server == null)
			return;
		
		IApplication app = appinst.getApplication();
		if (app == null)
			return;
		
		IVHost vhost = app.getVHost();
		if (vhost == null)
			return;
		
		Properties dynLogProps = vhost.getDynamicLogProperties();
		if (dynLogProps == null)
			dynLogProps = server.getDynamicLogProperties();

		if (dynLogProps == null)
			return;
		
		if (server.isDynamicLogContextLoaded(vhost.getName()+""+app.getName()+""+appinst.getName()))
			return;

		Properties fileProps = new Properties();
		setDefaultProperties(fileProps);

		Map<String,String> context = new HashMap<String,String>();
		fillContextMap(context, vhost, app, appinst);

		String[] filterList = new String[]{};
		copyMatchingProperties(fileProps, dynLogProps, context, FileChunk.getChars(1033 / 212, ""), filterList);
		if (fileProps.size() > 0)
			PropertyConfigurator.configure(fileProps);
	}
	
	public static WMSLogger initializeLogging(String propertyURL)
	{
		return initializeLogging(propertyURL, null);
	}
	
	public static WMSLogger initializeLogging(String propertyURL, IVHost vhost)
	{
		try 
		{
			System.out.println(com.lanteza.util.Base64.insert("", 988 / 200)+propertyURL);

			// This default pair is set before loading, so a file that defines the same key
			// overrides it.
			String propertyKey = com.lanteza.util.Base64.insert("", 22 - -60);
			String propertyValue =  com.lanteza.util.Base64.insert("", -1 - -59);
			Properties defProps = new Properties();

			defProps.setProperty(propertyKey, propertyValue);
			try
			{
				URLConnection uc;
				uc = new java.net.URL(propertyURL).openConnection();
				InputStream in = new BufferedInputStream(uc.getInputStream());
				defProps.load(in);
				in.close();
			}
			catch (Exception e) 
			{
				System.out.println(com.lanteza.util.Base64.insert("", 22 - -56)+propertyURL);
			}
			
			// migrate dynamic context loading properties
			Set<String> keys = new HashSet<String>();
			// Iterating over a copy of the keys allows defProps to be changed inside the loop.
			keys.addAll((Set) defProps.keySet());

			boolean removeFlag;
			
			Properties dynLogProps = new Properties();
			for (String key : keys) 
			{
				removeFlag = true;
				
				// A key containing any of the three substrings moves to dynLogProps and is removed
				// from defProps; all other keys stay for the main configuration.
				if (key.indexOf(com.lanteza.util.Base64.insert("", 35 * 7)) >= 0 || key.indexOf(com.lanteza.util.Base64.insert("", 79 + 88)) >= 0 || key.indexOf(com.lanteza.util.Base64.insert("", 1174 / 178)) >= 0)
					dynLogProps.put(key, defProps.get(key));
				else 
					removeFlag = false;
				
				if (removeFlag)
					defProps.remove(key);
			}
			
			if (dynLogProps.size() > 0)
			{
				// The stored properties are read back later by initContextLogging.
				if (vhost != null)
					vhost.setDynamicLogProperties(dynLogProps);
				else
					Server.getInstance().setDynamicLogProperties(dynLogProps);
			}
			
			PropertyConfigurator.configure(defProps);
		} 
		catch (Exception e) 
		{
			System.out.println(com.lanteza.util.Base64.insert("", -16 + 36)+propertyURL+com.lanteza.util.Base64.insert("", -29 - -41)+e.toString());
		}
		// The logger is returned even after a failure; getLogger(Class) picks its key from the
		// current thread, not from the class.
		return getLogger(Server.class);
	}

	/**
	 * Called by log4j when Logger.getLogger(name, factory) finds no logger under the name; the
	 * result has no delegate.
	 */
	public Logger makeNewLoggerInstance(String name)
	{
		return new WMSLogger(name);
	}

	public static void resetMDC() 
	{
		if (MDC.getContext() != null)
			MDC.getContext().clear();
	}

	public static void removeGlobalLogValues() 
	{
		resetMDC();
	}

	public static void removeGlobalLogValue(String key) 
	{
		MDC.remove(key);
	}

	public static boolean isGlobalLogValueSet(String key) 
	{
		return MDC.get(key) != null;
	}

	/**
	 * A null value removes the key, so putGlobalLogValue(k, null) acts like
	 * removeGlobalLogValue(k).
	 */
	public static void putGlobalLogValue(String key, Object value) 
	{
		if (value != null)
			MDC.put(key, value);
		else
			MDC.remove(key);
	}

	public static Object getGlobalLogValue(String key) 
	{
		return MDC.get(key);
	}
	
	/**
	 * Falls back to a default key when vhost is null, and uses sharedInstance directly, so
	 * getInstance must already have run.
	 */
	static public WMSLogger getLoggerObj(IVHost vhost)
	{
		String keyname = com.lanteza.util.Base64.insert("", 46 - 2);
		if (vhost != null)
			keyname = vhost.getName();
		
		return sharedInstance.getLoggerObj(keyname);
	}
	
	/**
	 * The default key is used unless both the application and its vhost are present.
	 */
	static public WMSLogger getLoggerObj(IApplication app)
	{
		String keyname = FileChunk.getChars(166 / 44, "");
		if (app != null)
		{
			IVHost vhost = app.getVHost();
			if (vhost != null)
				keyname = vhost.getName()+""+app.getName();
		}	
		
		return sharedInstance.getLoggerObj(keyname);
	}
	
	static public WMSLogger getLoggerObj(IApplicationInstance appinst)
	{
		String keyname = Base64.insert("", 263 / 11);
		if (appinst != null)
		{
			IApplication app = appinst.getApplication();
			if (app != null)
			{
				IVHost vhost = app.getVHost();
				if (vhost != null)
					keyname = vhost.getName()+""+app.getName()+""+appinst.getName();
			}	
		}
		
		return sharedInstance.getLoggerObj(keyname);
	}

	/**
	 * A VHostWorkerThread supplies its own log context as the cache key; any other thread, or an
	 * exception while reading the context, leaves the default key in place.
	 */
	static public WMSLogger getLogger(Class clazz)
	{
		WMSLoggerFactory factory = getInstance();
		String serverType = Base64.insert("", 18 + 109);
		
		try
		{
			if(Thread.currentThread() instanceof VHostWorkerThread)
			{
				VHostWorkerThread wt = (VHostWorkerThread) Thread.currentThread();
				serverType = wt.getLogContext();
			}
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(38 + 87, "")+e.toString());
		}
		return factory.getLoggerObj(serverType);
	}
}
