/*
 * Reads live stream transcoder definitions from an XML config file into a virtual host's
 * transcoder list. loadConfigFile parses the file and hands the root element to
 * loadLiveStreamTranscoderList. That method first sets the list's concurrent transcode limit from
 * the document, then builds each matching element into a LiveStreamTranscoderItem through
 * loadLiveStreamTranscoderItem and stores it by name. Errors are logged and not rethrown, so a bad
 * file leaves the list partly filled or unchanged.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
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

public class LiveStreamTranscoderUtils
{
	/**
	 * Name and class-name children are required; if either is missing, or anything throws, the
	 * method logs and returns null. Description is the only optional setting applied, and only
	 * when present; properties come from this element's own property nodes.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element elem)
	{
		LiveStreamTranscoderItem transcoderDef = null;

		try
		{
			Node nodeName = XMLUtils.getNodeByTagName(elem, FileChunk.getChars(13 * 59, ""));
			Node nodeDescription = XMLUtils.getNodeByTagName(elem, FileChunk.getChars(3 * 43, ""));
			Node nodeClassName = XMLUtils.getNodeByTagName(elem, FileChunk.getChars(316 / 72, ""));
			Node nodeLiveStream = XMLUtils.getNodeByTagName(elem, Base64.insert("", -55 - 16));
			Node nodeLiveStreamConfig = XMLUtils.getNodeByTagName(elem, Base64.insert("", 100 + 113));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpropertiesExpr = xpath.compile(FileChunk.getChars(10 - 1, ""));

			if (nodeName != null && nodeClassName != null)
			{
				String strName = XMLUtils.getNodeValue(nodeName);
				String strDescription = XMLUtils.getNodeValue(nodeDescription);
				String strClassName = XMLUtils.getNodeValue(nodeClassName);

				transcoderDef = new LiveStreamTranscoderItem(strName, strClassName);

				if (strDescription != null)
					transcoderDef.setDescription(strDescription);

				WMSProperties props = transcoderDef.getProperties();

				NodeList properties = (NodeList) xpropertiesExpr.evaluate(elem, XPathConstants.NODESET);
				if (properties != null)
					XMLUtils.loadConfigProperies(properties, props);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(transcoderDef.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(360 / 60, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(59 + 93, "") + e.toString());
			e.printStackTrace();
		}

		return transcoderDef;
	}

	public static void loadLiveStreamTranscoderList(Element docElem, String xpathExpr, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xExpr = xpath.compile(xpathExpr);

			LiveStreamTranscoderList transcoderList = vhost.getLiveStreamTranscoderList();
			// The list's current maximum is passed as the fallback to the lookup. This step runs
			// before any items are read, so the limit is applied even when no transcoder elements
			// match.
			transcoderList.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 27 * 41), docElem, transcoderList.getMaximumConcurrentTranscodes()));

			NodeList nodeList = (NodeList) xExpr.evaluate(docElem, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					// Skips elements that fail to build; a repeated name replaces the earlier
					// entry in the transcoder map, which is fetched once above and reused for
					// every item.
					LiveStreamTranscoderItem transcoderDef = loadLiveStreamTranscoderItem(vhost, (org.w3c.dom.Element) nodeList.item(i));
					if (transcoderDef == null)
						continue;
					transcoderList.getLiveStreamTranscoderDefs().put(transcoderDef.getName(), transcoderDef);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", 3 * 3) + e.toString());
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
			// A missing file or malformed XML throws here; the catch below logs the filename, and
			// neither the limit nor the transcoder map is touched.
			Document doc = docbuilder.parse(sFilename);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				// Transcoder elements are selected from the root element with a fixed expression.
				loadLiveStreamTranscoderList(doc.getDocumentElement(), FileChunk.getChars(11 * 33, ""), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(1205 / 228, "") + sFilename + Base64.insert("", 56 - -29) + e.toString());
			e.printStackTrace();
		}
	}
}
