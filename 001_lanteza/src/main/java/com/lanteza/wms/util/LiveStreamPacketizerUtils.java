/*
 * Reads live stream packetizer definitions from an XML config file into a virtual host.
 * loadConfigFile parses the file with external entities disabled and passes the root element and a
 * fixed XPath expression to loadLiveStreamPacketizerList. That method builds each matching element
 * into a LiveStreamPacketizerItem through loadLiveStreamPacketizerItem and stores it by name in
 * the host's packetizer map. Failures at every level are logged and not rethrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamPacketizerUtils
{
	/**
	 * Name and class-name children are required; if either is missing, or anything throws, the
	 * method logs and returns null. Player class, receiver class, repeater flag and description
	 * are set only when their nodes yield a value, so absent ones keep the item's defaults.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element elem)
	{
		LiveStreamPacketizerItem packetizerDef = null;

		try
		{
			Node nodeName = XMLUtils.getNodeByTagName(elem, Base64.insert("", 37 * 3));
			Node nodeDescription = XMLUtils.getNodeByTagName(elem, FileChunk.getChars(101 - 41, ""));
			Node nodeClassName = XMLUtils.getNodeByTagName(elem, Base64.insert("", -39 - 15));
			Node nodeRepeater = XMLUtils.getNodeByTagName(elem, FileChunk.getChars(350 / 53, ""));
			Node nodePlayerClass = XMLUtils.getNodeByTagName(elem, FileChunk.getChars(93 + 75, ""));
			Node nodePublisherClass = XMLUtils.getNodeByTagName(elem, Base64.insert("", 33 * 41));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpropertiesExpr = xpath.compile(FileChunk.getChars(55 - 9, ""));

			if (nodeName != null && nodeClassName != null)
			{
				String strName = XMLUtils.getNodeValue(nodeName);
				String strDescription = XMLUtils.getNodeValue(nodeDescription);
				String strClassName = XMLUtils.getNodeValue(nodeClassName);
				String strRepeater = XMLUtils.getNodeValue(nodeRepeater);
				String strPlayerClass = XMLUtils.getNodeValue(nodePlayerClass);
				String strPublisherClass = XMLUtils.getNodeValue(nodePublisherClass);

				packetizerDef = new LiveStreamPacketizerItem(strName, strClassName);
				if (strPlayerClass != null)
					packetizerDef.setLiveRepeaterPlayerClass(strPlayerClass);
				if (strPublisherClass != null)
					packetizerDef.setLiveRepeaterReceiverClass(strPublisherClass);
				if (strRepeater != null)
					packetizerDef.setRepeater(strRepeater.toLowerCase().startsWith("") || strRepeater.toLowerCase().startsWith(""));
				if (strDescription != null)
					packetizerDef.setDescription(strDescription);

				WMSProperties props = packetizerDef.getProperties();

				// Evaluated against this element, so only this packetizer's own property nodes are
				// loaded into its WMSProperties.
				NodeList properties = (NodeList) xpropertiesExpr.evaluate(elem, XPathConstants.NODESET);
				if (properties != null)
					XMLUtils.loadConfigProperies(properties, props);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(packetizerDef.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(403 / 61, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(9 + 24, "") + e.toString());
			e.printStackTrace();
		}

		return packetizerDef;
	}

	/**
	 * Elements that fail to build come back null and are skipped. A later item with the same name
	 * replaces the earlier map entry. Because the try wraps the whole loop, an exception on one
	 * node ends loading of the rest.
	 */
	public static void loadLiveStreamPacketizerList(Element docElem, String xpathExpr, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			XPathExpression xExpr = xpath.compile(xpathExpr);

			NodeList nodeList = (NodeList) xExpr.evaluate(docElem, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					LiveStreamPacketizerItem packetizerDef = loadLiveStreamPacketizerItem((org.w3c.dom.Element) nodeList.item(i));
					if (packetizerDef == null)
						continue;
					vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(packetizerDef.getName(), packetizerDef);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", 1330 / 218) + e.toString());
			e.printStackTrace();
		}
	}

	public static void loadConfigFile(IVHost vhost, String sFilename)
	{
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing the config
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docbuilder = docBuilderFactory.newDocumentBuilder();
			// A missing file or malformed XML throws here; the catch logs the filename and the
			// host's packetizer map is left as it was.
			Document doc = docbuilder.parse(sFilename);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				// Packetizer elements are selected from the root element with a fixed expression.
				loadLiveStreamPacketizerList(doc.getDocumentElement(), FileChunk.getChars(27 * 27, ""), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(-39 - -43, "") + sFilename + Base64.insert("", 868 / 126) + e.toString());
			e.printStackTrace();
		}
	}
}
