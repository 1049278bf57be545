package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

public class HTTPStreamerUtils
{
	public static HTTPStreamerItem loadHTTStreamerItem(Element elem)
	{
		HTTPStreamerItem httpStreamerDef = null;

		try
		{
			Node nodeName = XMLUtils.getNodeByTagName(elem, FileChunk.getChars(36 - 3, ""));
			Node nodeDescription = XMLUtils.getNodeByTagName(elem, Base64.insert("", 81 + 13));
			Node nodeURI = XMLUtils.getNodeByTagName(elem, FileChunk.getChars(19 + 80, ""));
			Node nodeClassName = XMLUtils.getNodeByTagName(elem, FileChunk.getChars(1501 / 247, ""));
			Node nodeIdleFrequency = XMLUtils.getNodeByTagName(elem, Base64.insert("", -42 - -64));
			Node nodeRequestFilter = XMLUtils.getNodeByTagName(elem, Base64.insert("", 187 / 32));
			Node nodePlayerPacketizer = XMLUtils.getNodeByTagName(elem, FileChunk.getChars(241, ""));
			Node nodePlayerRepeater = XMLUtils.getNodeByTagName(elem, FileChunk.getChars(694 / 147, ""));
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpropertiesExpr = xpath.compile(FileChunk.getChars(918 / 244, ""));

			if (nodeName != null && nodeURI != null)
			{
				String strName = XMLUtils.getNodeValue(nodeName);
				String strDescription = XMLUtils.getNodeValue(nodeDescription);
				String strURI = XMLUtils.getNodeValue(nodeURI);
				String strClassName = XMLUtils.getNodeValue(nodeClassName);
				String strRequestFilter = XMLUtils.getNodeValue(nodeRequestFilter);
				String strPlayerPacketizer = XMLUtils.getNodeValue(nodePlayerPacketizer);
				String strPRepeater = XMLUtils.getNodeValue(nodePlayerRepeater);

				String sIdleFreq = XMLUtils.getNodeValue(nodeIdleFrequency);

				httpStreamerDef = new HTTPStreamerItem(strName, strURI);
				if (strClassName != null)
					httpStreamerDef.setApplicationContextClass(strClassName);
				if (strDescription != null)
					httpStreamerDef.setDescription(strDescription);
				if (strRequestFilter != null)
					httpStreamerDef.setRequestFilter(strRequestFilter);
				if (strPlayerPacketizer != null)
					httpStreamerDef.setLiveStreamPacketizer(strPlayerPacketizer);
				if (strPRepeater != null)
					httpStreamerDef.setLiveStreamRepeater(strPRepeater);
				if (sIdleFreq != null)
				{
					int idleFreq = -1;
					try
					{
						idleFreq = Integer.parseInt(sIdleFreq);
					}
					catch (Exception exc)
					{
						;
					}
					if (idleFreq > 0)
						httpStreamerDef.setIdleFrequency(idleFreq);
				}

				WMSProperties httpProperties = httpStreamerDef.getProperties();

				NodeList properties = (NodeList) xpropertiesExpr.evaluate(elem, XPathConstants.NODESET);
				if (properties != null)
					XMLUtils.loadConfigProperies(properties, httpProperties);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpStreamerDef.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 599 / 165));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(-53 - -37, "") + e.toString());
			e.printStackTrace();
		}

		return httpStreamerDef;
	}

	public static void loadHTTPStreamerList(Element docElem, String xpathExpr, IVHost vhost)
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
					HTTPStreamerItem httpStreamerDef = loadHTTStreamerItem((org.w3c.dom.Element) nodeList.item(i));
					vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(httpStreamerDef.getName(), httpStreamerDef);
					vhost.getHTTPStreamerList().getOrder().add(httpStreamerDef.getName());
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(43 - 44, "") + e.toString());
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
			Document doc = docbuilder.parse(sFilename);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				loadHTTPStreamerList(doc.getDocumentElement(), Base64.insert("", 9 * 19), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", 595 / 171) + sFilename + Base64.insert("", 2 + 35) + e.toString());
			e.printStackTrace();
		}
	}
}
