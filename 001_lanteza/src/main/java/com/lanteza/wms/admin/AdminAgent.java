/*
 * Exposes the server's I/O and connection counters, its thread pools and a notifier as MBeans
 * through the commons-modeler registry, and on request publishes that MBean server over a JMX RMI
 * connector. Every constructor registers components at once and attaches a vhost listener, plus a
 * vhost-item listener when a list is given. start reads a JMXRemoteConfig to create an RMI
 * registry and a connector server, which are kept in fields. shutdown then unregisters the same
 * names, stops the connector and unexports the registry. Static helpers read single MBean
 * attributes and fall back to a default on any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{
	public static final String AGENT_DOMAINNAME = "";
    
	private JMXRemoteConfig config = null;
    private IServer server = null;
	private VHostList vhostList = null;
    
	/**
	 * Null until a connector is created. stopJmxConnector stops it and resets the field to null,
	 * so a repeat call does nothing.
	 */
	private JMXConnectorServer connectorServer = null;
	/**
	 * Registry created on the configured registry port, held only so it can be unexported on stop.
	 */
	private Registry rmiRegistry = null;
	
	private final String getDomainName()
	{
	    // Prefix shared by every name registered in registerComponents and removed in shutdown;
	    // both build their names from this call.
	    return Base64.insert("", 9 * 7);
	}

	/**
	 * With no server, registerComponents registers no MBeans and only adds the vhost listener.
	 */
	public AdminAgent()
	{
		registerComponents();
	}

    public AdminAgent(IServer server)
    {
        this.server = server;
        registerComponents();
    }
 
    public AdminAgent(IServer server, VHostList vhostList)
    {
        this.server = server;
        this.vhostList = vhostList;
        registerComponents();
    }
    
	public static MBeanServer getMBeanServer()
	{
		// Returns the MBean server of the commons-modeler default registry; every helper below
		// reads through it.
		return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	}
	
	public static Object getMBeanValue(String objectName, String attrName)
	{
		// Any failure, such as a malformed name, an unknown MBean or an unknown attribute, is
		// swallowed and null is returned.
		Object attrValue = null;
		try
		{
			ObjectName oname = new ObjectName(objectName);
			attrValue = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(oname, attrName);
		}
		catch (Exception e)
		{
		}

		return attrValue;
	}

	public static String getMBeanValueStr(String objectName, String attrName, String defVal)
	{
		// Failures keep defVal, but a stored null attribute casts to null and is returned in place
		// of defVal.
		String attrValue = defVal;
		try
		{
			ObjectName oname = new ObjectName(objectName);
			attrValue = (String)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(oname, attrName);
		}
		catch (Exception e)
		{
		}
		
		return attrValue;
	}

	public static boolean isMBeanServerRunning()
	{
		boolean mbeanServerRunning = false;
		try
		{
			// False on any exception as well as when the registry has no server.
			mbeanServerRunning = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer()!=null;
		}
		catch (Exception e)
		{
		}
		return mbeanServerRunning;
	}
    
	public static long getMBeanValueLong(String objectName, String attrName, long defVal)
	{
		long attrValue = defVal;
		try
		{
			ObjectName oname = new ObjectName(objectName);
			// A failed lookup, a value of another wrapper type (ClassCastException) and a null
			// value (longValue on null throws) all leave defVal.
			attrValue = ((Long)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(oname, attrName)).longValue();
		}
		catch (Exception e)
		{
		}
		
		return attrValue;
	}
	
	public static int getMBeanValueInteger(String objectName, String attrName, int defVal)
	{
		int attrValue = defVal;
		try
		{
			ObjectName oname = new ObjectName(objectName);
			// Same fallback rules as getMBeanValueLong: a wrong type or a null value keeps defVal.
			attrValue = ((Integer)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(oname, attrName)).intValue();
		}
		catch (Exception e)
		{
		}
		
		return attrValue;
	}

	public static double getMBeanValueDouble(String objectName, String attrName, double defVal)
	{
		double attrValue = defVal;
		try
		{
			ObjectName oname = new ObjectName(objectName);
			// Same fallback as the other typed readers; for example, a Float attribute fails the
			// Double cast and defVal is returned.
			attrValue = ((Double)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(oname, attrName)).doubleValue();
		}
		catch (Exception e)
		{
		}
		
		return attrValue;
	}

	public static float getMBeanValueFloat(String objectName, String attrName, float defVal)
	{
		float attrValue = defVal;
		try
		{
			ObjectName oname = new ObjectName(objectName);
			// Same fallback as the other typed readers: a wrong wrapper type or null keeps defVal.
			attrValue = ((Float)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(oname, attrName)).floatValue();
		}
		catch (Exception e)
		{
		}
		
		return attrValue;
	}
	
    /**
     * Runs from every constructor. All server registrations share one try, so the first exception
     * skips the rest and is logged. The listeners are added afterwards regardless.
     */
    private final void registerComponents()
    {
    	try
    	{
    		if (server != null)
    		{
	    		String oNamePrefix = getDomainName();
	    		
		   		// The server itself is registered first, under its runtime class name as the type.
		   		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, oNamePrefix+FileChunk.getChars(945 / 194, ""), server.getClass().getName());

	    		// The aggregate I/O counter comes first, then the indexed counters 0 to 4, each
	    		// under its own suffix.
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), oNamePrefix+Base64.insert("", -3 - -16), server.getIoPerformanceCounter().getClass().getName());
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), oNamePrefix+Base64.insert("", 11 - -6), server.getIoPerformanceCounter(0).getClass().getName());
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), oNamePrefix+FileChunk.getChars(25 + 48, ""), server.getIoPerformanceCounter(1).getClass().getName());
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), oNamePrefix+FileChunk.getChars(12 - 10, ""), server.getIoPerformanceCounter(2).getClass().getName());
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), oNamePrefix+Base64.insert("", -11 - -48), server.getIoPerformanceCounter(4).getClass().getName());
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), oNamePrefix+FileChunk.getChars(-49 - -47, ""), server.getIoPerformanceCounter(3).getClass().getName());

	    		// Connection counters follow the same pattern: the aggregate, then indices 0 to 4.
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), oNamePrefix+FileChunk.getChars(25 * 9, ""), server.getConnectionCounter().getClass().getName());
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), oNamePrefix+Base64.insert("", 160 / 48), server.getConnectionCounter(0).getClass().getName());
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), oNamePrefix+Base64.insert("", 789 / 187), server.getConnectionCounter(1).getClass().getName());
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), oNamePrefix+Base64.insert("", -37 - 52), server.getConnectionCounter(2).getClass().getName());
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), oNamePrefix+Base64.insert("", -43 - 56), server.getConnectionCounter(4).getClass().getName());
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), oNamePrefix+Base64.insert("", 234 / 36), server.getConnectionCounter(3).getClass().getName());

	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), oNamePrefix+FileChunk.getChars(1109 / 174, ""), server.getHandlerThreadPool().getClass().getName());
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), oNamePrefix+Base64.insert("", 713 / 108), server.getTransportThreadPool().getClass().getName());
	           
	    		// The notifier singleton goes straight to the MBean server instead of through
	    		// registerComponent, so shutdown removes it with unregisterMBean.
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(), new ObjectName(getDomainName()+FileChunk.getChars(732 / 167, "")));
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.getChars(29 - 50, "")+e.toString());
    	}
   
    	// Added even when server is null or a registration above failed.
    	VHostSingleton.addVHostListener(new AdminVHostListener(this));
    	
    	if (vhostList != null)
    	{
	    	// Added only when a vhost list was passed to the constructor.
	    	AdminVHostItemListener vhl = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(vhl);
    	}
    }

    public void start(JMXRemoteConfig config)
	{
		this.config = config;
        // A null config leaves the connector unstarted; the config is stored either way.
        if (config != null)
        	startJmxConnector(config);
	}

    private final void startJmxConnector(JMXRemoteConfig config)
    {
		boolean enabled = config.isEnabled();
		int adminConnectionPort = config.getRmiConnectionPort();
		int rmiPort = config.getRmiRegistryPort();
		String ipAddress = config.getIpAddress();
		String rmiServerHostName = config.getRmiServerHostName();
		String passwordFile = config.getPasswordFile();
		String accessFile = config.getAccessFile();
		boolean sslEnabled = config.isSSL();
		boolean authenticate = config.isAuthenticate();
    	
		// When the config is disabled, nothing is created: no system properties, no registry and
		// no connector.
		if (!enabled)
		{
			return;
		}

		// Environment map passed to the connector factory; later steps add host name, socket
		// factory and credential file entries.
		HashMap<String, Object> map = new HashMap<String, Object>();

		// The bind URL always uses ipAddress; hostForUrl only changes the URL that is logged.
		String hostForUrl = ipAddress;
		System.setProperty(Base64.insert("", -32 - 31), "");
		map.put(Base64.insert("", 55 * 53), "");
    	System.setProperty(Base64.insert("", 53 - -15), "");
    	map.put(FileChunk.getChars(37 * 57, ""), "");

    	// Only a non-empty override replaces the blank values set above, in both the system
    	// property and the environment map.
    	if (rmiServerHostName != null && rmiServerHostName.length()>0)
		{
    		System.setProperty(Base64.insert("", 55 + 79), rmiServerHostName);
    		map.put(FileChunk.getChars(91 + 17, ""), rmiServerHostName);
    		hostForUrl = rmiServerHostName;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.insert("", 47 * 33)+rmiServerHostName);
		}
    	
		// Pieces are joined with no separator. For example, with ipAddress h, connection port 8084
		// and registry port 8085, servURL holds h8084 and later h8085 between its fixed parts.
		String servURL = Base64.insert("", 74 + 40) + ipAddress + "" + adminConnectionPort + Base64.insert("", 856 / 131) + ipAddress + "" + rmiPort + Base64.insert("", 113 + 114);
		String displayURL = Base64.insert("", 55 * 63) + hostForUrl + "" + adminConnectionPort + Base64.insert("", 798 / 245) + hostForUrl + "" + rmiPort + FileChunk.getChars(95 + 83, "");
    	
    	WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.insert("", 45 * 5)+displayURL);
    	
		try
		{
			// A failure here is only logged, and connector setup continues with rmiRegistry left
			// unassigned.
			rmiRegistry = LocateRegistry.createRegistry(rmiPort);
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.insert("", 43 * 43)+e.toString());
		}

		try
		{
	    	if (sslEnabled)
	    	{
	    		WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.insert("", 824 / 153));
	    		// Both factories are put into the environment, so client and server sockets of the
	    		// connector use SSL.
	    		SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
	    		SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory();
	    		map.put(Base64.insert("", -9 - -8), csf);
	    		map.put(Base64.insert("", 5 * 43), ssf);
	    	}
	    	
	    	if (authenticate)
	    	{
		    	try
		    	{
					File f = new File(passwordFile);
					// A missing password file aborts setup and no connector is created, but a
					// registry made above stays in rmiRegistry until stopJmxConnector.
					if (!f.exists())
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.insert("", 63 * 63)+passwordFile);
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.getChars(51 * 15, "")+passwordFile.replace("",""));
						map.put(FileChunk.getChars(417 / 62, ""),passwordFile);
					}

					// Unlike the password file, a missing access file only logs a warning, and the
					// connector is still created without that entry.
					if (accessFile.length() > 0)
					{
						f = new File(accessFile);
						if (!f.exists())
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.insert("", 153 / 47)+accessFile);
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.getChars(32 + 75, "")+accessFile.replace("",""));
							map.put(FileChunk.getChars(47 * 57, ""),accessFile);
						}
						
					}
		    	}
		    	catch (Exception e)
		    	{
					// Exceptions in the file checks, such as new File on a null path, are logged
					// here, and setup goes on with whatever entries were already added.
					WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.getChars(5 + 100, "")+e.toString());
		    	}
	    	}
	    	
	    	// The connector serves the same MBean server that registerComponents filled.
	    	MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();

			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(servURL),map, mbs);
			if (connectorServer != null)
				connectorServer.start();
			
			WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.getChars(718 / 149, ""));
		}
		catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.insert("", 57 * 59)+e.toString());
		}
    }
    
    /**
     * Stops the connector, then unexports the registry. Each field is reset to null even when its
     * step failed, so later calls do nothing.
     */
    private final void stopJmxConnector()
    {
		if (connectorServer != null)
		{
            WMSLoggerFactory.getLogger(Server.class).debug(Base64.insert("", 27 + 73));
            try
            {
                connectorServer.stop();
            }
            catch (Exception e)
            {
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.insert("", 49 - 41)+e.toString());
            }
			connectorServer = null;
		}

		// unexport the rmi registry if needed.
		if (rmiRegistry != null)
		{
			try
			{
				// With force set to true, the registry is unexported even while calls to it are
				// pending or in progress.
				UnicastRemoteObject.unexportObject(rmiRegistry, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.getChars(63 * 49, "")+e.toString());
			}
			rmiRegistry = null;
		}    	
    }

    /**
     * Unregisters, under the same prefix, the names that registerComponents used. It then stops
     * the connector in a separate try, so an unregistration failure cannot skip the stop.
     */
    public void shutdown()
    {
    	try
    	{
    		if (server != null)
    		{
				// The first failing unregistration ends this block, and any later names stay
				// registered.
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.insert("", 53 * 41));
	
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.insert("", 90 + 85));
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.insert("", 840 / 192));
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.getChars(59 * 13, ""));
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.insert("", 13 * 7));
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.getChars(865 / 146, ""));
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.getChars(32 - -8, ""));
	    		
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.getChars(52 - -7, ""));
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.insert("", 55 - 1));
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.getChars(1 + 7, ""));
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.getChars(1040 / 206, ""));
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.insert("", 1078 / 182));
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.getChars(18 + 94, ""));

	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.insert("", -9 - -47));
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.getChars(3 * 57, ""));

	    		// Mirrors the direct registerMBean of the notifier in registerComponents.
	    		org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new ObjectName(getDomainName()+Base64.insert("", -54 - -57)));
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.insert("", 33 * 19)+e.toString());
    	}
    	
    	try
    	{
    		// Runs even when server is null, so a connector started without a server is still
    		// stopped.
    		stopJmxConnector();
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.insert("", 59 + 48)+e.toString());
    		e.printStackTrace();
    	}
    }
}
