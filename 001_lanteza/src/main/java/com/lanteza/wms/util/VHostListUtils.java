/*
 * Reads an XML server config file and merges each virtual host element it lists into the
 * VHostList's shared name-to-item map. A new name gets a fresh VHostItem, which is inserted; an
 * existing name has its item reset and refilled. The list is then told whether each item was
 * created or updated. An element without a name or path node is logged and skipped. Any exception
 * ends the load and is logged, and items handled before it keep their changes.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils
{
	public static void loadConfigFile(VHostList vhostList, String configFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 466 / 95) + configFilePath);

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while reading the config file
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document serverConfigXML = db.parse(configFilePath);
			XPath xp = XMLUtils.newXPathFactory().newXPath();
			// This map is shared with other threads, which is why the lookup-or-insert below locks
			// on it.
			Map<String, VHostItem> vhostMap = vhostList.getVHostMap();

			if (serverConfigXML != null)
			{
				Element documentElement = serverConfigXML.getDocumentElement();

				XPathExpression vhostListExpr = xp.compile(FileChunk.getChars(71 + 81, ""));
				// Each selected node is cast to Element. A non-element node would throw a
				// ClassCastException, which the outer catch logs, and the remaining entries would
				// be skipped.
				NodeList vhostNodeList = (NodeList) vhostListExpr.evaluate(documentElement, XPathConstants.NODESET);

				if (vhostNodeList != null)
				{
					for (int i = 0; i < vhostNodeList.getLength(); i++)
					{
						Element elem = (Element) vhostNodeList.item(i);

						Node vhostNameNode = XMLUtils.getNodeByTagName(elem, FileChunk.getChars(1142 / 188, ""));
						Node vhostPathNode = XMLUtils.getNodeByTagName(elem, FileChunk.getChars(29 * 17, ""));
						// The connection limit node is optional. Only the name and path nodes
						// decide whether an element is used.
						Node vhostServerConnectionLimitNode = XMLUtils.getNodeByTagName(elem, FileChunk.getChars(109 - 31, ""));
						if (vhostNameNode != null && vhostPathNode != null)
						{
							String vhostName = XMLUtils.getNodeValue(vhostNameNode);
							String vhostPath = XMLUtils.getNodeValue(vhostPathNode);
							String vhostServerConnectionLimit = null;
							if (vhostServerConnectionLimitNode != null)
							{
								vhostServerConnectionLimit = XMLUtils.getNodeValue(vhostServerConnectionLimitNode);
							}

							VHostItem vhostItem = null;
							boolean bVHostAdd = false;
							// Lookup and insert happen under one lock so that two concurrent loads
							// cannot both create an item for the same name. The item's fields are
							// filled in after the lock is released.
							synchronized (vhostMap)
							{
								// If a name appears twice in the file, the second element finds
								// the item created by the first. That item is reset, refilled with
								// the later values, and reported as an update.
								vhostItem = vhostMap.get(vhostName);
								if (vhostItem == null)
								{
									bVHostAdd = true;
									vhostItem = new VHostItem();
									vhostMap.put(vhostName, vhostItem);
								}
							}

							if (vhostItem != null)
							{
								// reset runs before the setters, so the item is rebuilt from this
								// element alone. Every item matched in this file is also marked
								// visited.
								vhostItem.reset();
								vhostItem.setVisited(true);
								vhostItem.setName(vhostName);
								if (vhostServerConnectionLimit != null)
									vhostItem.setConnectionLimit(Integer.parseInt(vhostServerConnectionLimit));
								// The configured path may contain environment-variable references,
								// which are expanded before the path is stored as the item's
								// config directory.
								vhostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(vhostPath));
								// bVHostAdd is true only when this call inserted the item, and
								// that flag picks which notification is sent.
								if (bVHostAdd)
									vhostList.notifyVHostItemCreate(vhostItem);
								else
									vhostList.notifyVHostItemUpdate(vhostItem);
							}

							WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhostItem.toString());
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostListUtils.class).error(FileChunk.getChars(57 * 55, "") + configFilePath + FileChunk.getChars(-36 - -60, ""));
						}

					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.insert("", 55 + 79) + configFilePath + Base64.insert("", 58 - 49) + e.toString());
			e.printStackTrace();
		}
	}
}
