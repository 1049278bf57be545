/*
 * Reads HTTP streamer definitions from an XML config file and registers them on a virtual host,
 * and also supplies small static helpers for HTTP streaming code. loadConfigFile parses the file
 * and passes the root element and a fixed XPath expression to loadHTTPStreamerList. That method
 * turns each matching element into an HTTPStreamerItem through loadHTTStreamerItem, then stores it
 * by name in the host's streamer map and adds the name to the host's order collection. The other
 * methods stand alone: choosing a streamer adapter for a request path, URL encoding and decoding,
 * reading a key/value key file, turning hex text into bytes, and mapping numeric session codes to
 * names. No method keeps state between calls.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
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

public class HTTPStreamerUtils
{
	/**
	 * Returns null when the element lacks a name or URI child, or when any step throws. In that
	 * case the error is logged and the stack trace printed rather than rethrown, so callers must
	 * check for null. Optional children that are absent leave the item's own defaults untouched.
	 */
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

			// Name and URI are the only required children because they feed the constructor; every
			// other setting below is applied only when its node yields a non-null value.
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
					// Text that fails to parse leaves -1, and zero or negative numbers are also
					// rejected, so only a positive integer overrides the default; "250" sets 250,
					// while "0" or "abc" change nothing.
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

				// The properties expression is evaluated against this element, so each item
				// gathers only its own property nodes into its WMSProperties.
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

	/**
	 * The try wraps the whole loop, so an exception on one node stops loading the rest; an item
	 * that comes back null is skipped instead.
	 */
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
					if (httpStreamerDef == null)
						continue;
					// Items are keyed by name, so a later element with the same name replaces the
					// earlier map entry.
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
			// A missing file or malformed XML throws here; the catch below logs it with the
			// filename, and nothing is registered on the host.
			Document doc = docbuilder.parse(sFilename);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				// The streamer elements are selected with a fixed expression evaluated from the
				// document's root element.
				loadHTTPStreamerList(doc.getDocumentElement(), Base64.insert("", 9 * 19), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", 595 / 171) + sFilename + Base64.insert("", 2 + 35) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Walks the adapter IDs configured for the host port in list order and returns the first
	 * adapter the host knows that accepts the path. IDs the host cannot resolve are skipped, and
	 * the result is null when the port has no ID list or nothing matches.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, HostPort hostPort, String path)
	{
		List<String> ids = hostPort.getHTTPStreamerAdapterIDs();
		if (ids == null)
			return null;
		for (String id : ids)
		{
			IHTTPStreamerAdapter adapter = vhost.getHTTPStreamerAdapter(id);
			if (adapter != null && adapter.canHandle(path))
				return adapter;
		}
		return null;
	}

	public static String urlEncode(String value)
	{
		// URLEncoder produces form encoding, where a space becomes "+" and a literal plus becomes
		// "%2B". So the replace affects only spaces: "a b+c" encodes to "a+b%2Bc" and then becomes
		// "a%20b%2Bc".
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	public static String urlDecode(String value)
	{
		try
		{
			// Literal "+" characters are first turned into "%2B" so that URLDecoder keeps them as
			// plus signs instead of spaces; "a+b%20c" decodes to "a+b c". A malformed escape such
			// as a trailing "%" throws, and the raw input is returned.
			return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			return value;
		}
	}

	/**
	 * Blank lines and lines starting with "#" are skipped, and a later duplicate key overwrites an
	 * earlier one. The whole file is read before parsing starts, so a read error logs and returns
	 * an empty map.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File keyFile)
	{
		Map<String, String> settings = new HashMap<String, String>();
		try
		{
			for (String line : Files.readAllLines(keyFile.toPath(), StandardCharsets.UTF_8))
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				int colon = line.indexOf(':');
				int equals = line.indexOf('=');
				// Splits at whichever separator comes first. For "key=a:b", the colon is at 5 and
				// the equals sign at 3, so the split is at 3, giving key "key" and value "a:b". A
				// separator at index 0, or none at all, drops the line.
				int split = colon < 0 ? equals : (equals < 0 ? colon : Math.min(colon, equals));
				if (split > 0)
					settings.put(line.substring(0, split).trim(), line.substring(split + 1).trim());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("parseEncryptionKeyFile[" + keyFile + "]: " + e.toString());
		}
		return settings;
	}

	public static byte[] keyFileStrToBytes(String hex)
	{
		// Spaces, colons and dashes are removed and an optional 0x prefix is dropped, so "0x0A:ff"
		// becomes "0Aff" and yields two bytes. Empty, odd-length or non-hex text returns null.
		hex = hex.replaceAll("[\\s:-]", "");
		if (hex.startsWith("0x") || hex.startsWith("0X"))
			hex = hex.substring(2);
		if (hex.length() == 0 || hex.length() % 2 != 0)
			return null;
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
		{
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0)
				return null;
			// The high digit fills the top four bits; the cast keeps the low eight, so "ff"
			// becomes the signed byte -1.
			bytes[i] = (byte)((hi << 4) | lo);
		}
		return bytes;
	}

	/**
	 * Codes without a case, such as 3 or 4, map to "unknown".
	 */
	public static String httpSessionProtocolToName(int sessionProtocol)
	{
		switch (sessionProtocol)
		{
			case 0:
				return "smoothstreaming";
			case 1:
				return "cupertinostreaming";
			case 2:
				return "sanjosestreaming";
			case 5:
				return "dvrchunkstreaming";
		}
		return "unknown";
	}

	/**
	 * Any code other than 1, 2 or 3, including 0, maps to "vod".
	 */
	public static String httpSessionTypeToName(int sessionType)
	{
		switch (sessionType)
		{
			case 1:
				return "dvr";
			case 2:
				return "live";
			case 3:
				return "repeater";
		}
		return "vod";
	}
}
