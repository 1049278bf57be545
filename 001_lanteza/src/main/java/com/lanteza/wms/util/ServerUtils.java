/*
 * Reads server settings from an XML configuration file and applies them to an IServer: thread pool
 * sizes, the command interface host and port, JMX remote settings, user agents, admin interface
 * objects, properties, listeners and UDP port options. loadConfigFile drives the process, handing
 * the JMX element to loadJMXRemoteConfiguration and each listener element to loadServerListener or
 * loadVHostListener. Listener classes are loaded by name through reflection and built with their
 * no-argument constructor. Server listeners are attached to the given server, while virtual host
 * listeners go to the shared VHostSingleton registry. Settings missing from the file keep the
 * values the server or its components already hold.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils
{
	public static void loadServerListener(IServer server, Element listener)
	{
		try
		{
			// The listener element must hold a child whose text is the fully qualified class name;
			// without it only an error is logged.
			Node classNameNode = XMLUtils.getNodeByTagName(listener, FileChunk.getChars(3*49, ""));
            if (classNameNode != null) 
            {
				String className = XMLUtils.getNodeValue(classNameNode).trim();
	            try
	            {
					// Any failure here, whether loading, instantiating or casting a class that
					// does not implement IServerNotify, is caught by the inner handler. One bad
					// listener therefore does not stop the caller's loop from loading the rest.
					Class<?> wmcl = Class.forName(className);
					
					if (wmcl != null)
					{
						// Class.newInstance needs an accessible no-argument constructor.
						IServerNotify serverListener = (IServerNotify)wmcl.newInstance();
						
						if (serverListener != null)
							server.addServerListener(serverListener);
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(FileChunk.getChars(7*19, "")+className+Base64.insert("", 8+98));
					}
					else
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(FileChunk.getChars(1022/247, "")+className+Base64.insert("", -27-62));
              	}
            	catch (Exception e)
              	{
            		WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.getChars(62+51, "")+className+FileChunk.getChars(-11-58, "")+e.toString());
              	}
			}
			else
				WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.getChars(102+62, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", 17*27)+e.toString());
			e.printStackTrace();
		}
	}

	public static void loadVHostListener(Element listener)
	{
		try
		{
			Node classNameNode = XMLUtils.getNodeByTagName(listener, FileChunk.getChars(2-27, ""));
            if (classNameNode != null) 
            {
				String className = XMLUtils.getNodeValue(classNameNode).trim();
	            try
	            {
					Class<?> wmcl = Class.forName(className);

					if (wmcl != null)
					{
						// Same rules as loadServerListener, but the class must implement
						// IVHostNotify and is registered globally in VHostSingleton rather than on
						// one server.
						IVHostNotify serverListener = (IVHostNotify)wmcl.newInstance();
						
						if (serverListener != null)
							VHostSingleton.addVHostListener(serverListener);
						else
						    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(17*47, "")+className+FileChunk.getChars(4+40, ""));
					}                    
					else
					    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(23*59, "")+className+Base64.insert("", 43-48));
              	}
            	catch (Exception e)
              	{
				    WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.getChars(43*13, "")+className+Base64.insert("", 54+42)+e.toString());
              	}
			}
			else
			    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(116-45, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 125+61)+e.toString());
			e.printStackTrace();
		}
	}
	
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemoteConfig, Element listener)
	{
		try
		{
			// All nine child elements are looked up first; each one that is absent leaves the
			// matching field of jmxRemoteConfig as it was.
			Node enabledNode = XMLUtils.getNodeByTagName(listener, Base64.insert("", 84+91));
			Node ipAddressNode = XMLUtils.getNodeByTagName(listener, Base64.insert("", 24+79));
			Node rmiPortNode = XMLUtils.getNodeByTagName(listener, Base64.insert("", 99+1));
			Node rmiRegistryPortNode = XMLUtils.getNodeByTagName(listener, Base64.insert("", 105+82));
			Node rmiServerHostnameNode = XMLUtils.getNodeByTagName(listener, Base64.insert("", 7-1));
			Node authenticateNode = XMLUtils.getNodeByTagName(listener, Base64.insert("", 15*57));
			Node passwordFileNode = XMLUtils.getNodeByTagName(listener, FileChunk.getChars(-39-(-38), ""));
			Node accessFileNode = XMLUtils.getNodeByTagName(listener, Base64.insert("", -57-(-52)));
			Node sslNode = XMLUtils.getNodeByTagName(listener, Base64.insert("", 14-(-60)));
			
			// The flags test with contains on the lower-cased text, so whitespace or other text
			// around the token still sets the flag true; any other present value sets it false.
			if (enabledNode != null) jmxRemoteConfig.setEnabled(XMLUtils.getNodeValue(enabledNode).toLowerCase().contains(FileChunk.getChars(1157/175, "")));
			if (sslNode != null) jmxRemoteConfig.setSSL(XMLUtils.getNodeValue(sslNode).toLowerCase().contains(Base64.insert("", 29*53)));
			if (authenticateNode != null) jmxRemoteConfig.setAuthenticate(XMLUtils.getNodeValue(authenticateNode).toLowerCase().contains(Base64.insert("", 53+1)));

			if (rmiPortNode != null)
			{
				String rmiPortStr = XMLUtils.getNodeValue(rmiPortNode);
				// Starting from the current port means a value that is not an integer is logged,
				// and the existing port is written back unchanged.
				int rmiPort = jmxRemoteConfig.getRmiConnectionPort();
				
				try
				{
					rmiPort = Integer.parseInt(rmiPortStr);
				}
                catch (Exception e)
                {
				    WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", 167/55)+rmiPortStr);
                }

				jmxRemoteConfig.setRmiConnectionPort(rmiPort);
			}

			if (rmiRegistryPortNode != null)
			{
				String rmiRegistryPortStr = XMLUtils.getNodeValue(rmiRegistryPortNode);
				int rmiRegistryPort = jmxRemoteConfig.getRmiRegistryPort();
				
				try
				{
					rmiRegistryPort = Integer.parseInt(rmiRegistryPortStr);
				}
                catch (Exception e)
                {
				    WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", 1223/190)+rmiRegistryPortStr);
                }

				jmxRemoteConfig.setRmiRegistryPort(rmiRegistryPort);
			}

			// Environment variable references in the file paths are expanded before being stored.
			if (passwordFileNode != null) jmxRemoteConfig.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(passwordFileNode)));
			if (accessFileNode	 != null) jmxRemoteConfig.setAccessFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(accessFileNode)));
			
			if (ipAddressNode != null)
			{
				String ipAddress = XMLUtils.getNodeValue(ipAddressNode);
				// A null node value skips expansion and is stored as null.
				if (ipAddress != null)	ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
				jmxRemoteConfig.setIpAddress(ipAddress);
			}
			
			if (rmiServerHostnameNode != null)
			{
				String rmiServerHostname = XMLUtils.getNodeValue(rmiServerHostnameNode);
				if (rmiServerHostname != null)
				{
					rmiServerHostname = SystemUtils.expandEnvironmentVariables(rmiServerHostname);
					// An empty host name after expansion is ignored, keeping whatever host name
					// the config already had.
					if (rmiServerHostname.length() > 0)
						jmxRemoteConfig.setRmiServerHostName(rmiServerHostname);
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", 43*57)+e.toString());
			e.printStackTrace();
		}
	}

	
	public static void loadConfigFile(IServer server, String configFilename)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(57*51, "")+configFilename);

		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs while parsing
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document configDoc = docBuilderFactory.newDocumentBuilder().parse(configFilename);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (configDoc != null)
			{
				Element rootElem = configDoc.getDocumentElement();
				
				if (XMLUtils.getXMLPropertyExists(xpath, FileChunk.getChars(1018/148, ""), rootElem))
				{
					// a single pool size is split evenly between handler and transport pools
					int coreThreadPoolSize = XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 25-10), rootElem, 0);
					// Integer division drops any remainder: a configured size of 9 gives 4 handler
					// and 4 transport threads, and a size of 1 gives 0 for both.
					server.setCoreHandlerPoolSize(coreThreadPoolSize/2);
					server.setCoreTransportPoolSize(coreThreadPoolSize/2);
				}
				else
				{
					// Without the combined setting, each pool size is read separately and falls
					// back to the server's current value.
					server.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(-61-(-17), ""), rootElem, server.getCoreTransportPoolSize()));
					server.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 1426/235), rootElem, server.getCoreHandlerPoolSize()));
				}
 
 				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(rootElem, null, Base64.insert("", 117-109)));

 				Node jmxRemoteNode = (Node)xpath.compile(FileChunk.getChars(-64-3, "")).evaluate(rootElem, XPathConstants.NODE);
 				// The cast to Server needs the concrete Server class; any other IServer throws
 				// ClassCastException. The outer catch then logs it, and every later step of
 				// loading is skipped.
 				if (jmxRemoteNode != null) loadJMXRemoteConfiguration(((Server)server).getJmxRemoteConfig(), (Element)jmxRemoteNode);

 				String userAgentString = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 43+74), rootElem, null);
 				// User agents are replaced only when the property is present; otherwise the server
 				// keeps its current list.
 				if (userAgentString != null)
 				{
 					String[] userAgents = userAgentString.split(FileChunk.getChars(3*43, ""));
 					server.setUserAgents(userAgents);
 				}

  				String serverObjects = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(108+107, ""), rootElem, null);
 				if (serverObjects != null)
 				{
 					String[] serverObjectList = serverObjects.split(Base64.insert("", 63*5));
 					List<String> adminObjectList = server.getAdminInterfaceObjectList();
 					// The admin list is emptied before refilling, so the file's entries replace
 					// rather than extend the existing ones. Each piece is trimmed and lower-cased,
 					// so " Foo " is stored as "foo", and pieces of only spaces are dropped.
 					adminObjectList.clear();
 					for(int i=0; i<serverObjectList.length; i++)
 					{
 						String serverObject = serverObjectList[i].trim().toLowerCase();
 						if (serverObject.length() > 0)
 							adminObjectList.add(serverObject);
 					}
 				}

 				XMLUtils.loadConfigProperies(rootElem, FileChunk.getChars(648/182, ""), server.getProperties());

 				// Server listeners are attached in document order, then virtual host listeners;
 				// each loader catches its own errors, so a failing class only costs its own entry.
 				NodeList serverListeners = (NodeList)xpath.compile(Base64.insert("", 269/63)).evaluate(rootElem, XPathConstants.NODESET);
 				if (serverListeners != null)
				{
	 				for (int i = 0; i < serverListeners.getLength(); i++)
	 					loadServerListener(server, (Element)serverListeners.item(i));
				}
 				
 				NodeList vhostListeners = (NodeList)xpath.compile(Base64.insert("", 117-12)).evaluate(rootElem, XPathConstants.NODESET);
 				if (vhostListeners != null)
				{
	 				for (int i = 0; i < vhostListeners.getLength(); i++)
	 					loadVHostListener((Element)vhostListeners.item(i));
				}


 				UDPPortManager udpPortManager = server.getUDPPortManager();
 				// Both UDP options fall back to the port manager's current values when the file
 				// does not set them.
 				udpPortManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(35*11, ""), rootElem, udpPortManager.getDatagramStartingPort()));
 				udpPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, FileChunk.getChars(1+60, ""), rootElem, udpPortManager.isDatagramPortSharing()));
			}
		}
		catch (Exception e)
		{
			// An exception anywhere above ends loading at that point; settings already applied to
			// the server stay in effect.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", 1025/170)+configFilename+Base64.insert("", -22-(-28))+e.toString());
			e.printStackTrace();
		}
	}




}
