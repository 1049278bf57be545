package com.lanteza.util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

// DOM and XPath helpers for the settings readers.
public class XMLUtils
{
	/**
	 * A new factory on every call, so XPath objects made from it are never shared between callers.
	 */
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	public static Node getNodeByTagName(Element element, String tagName)
	{
		NodeList nodes = element.getElementsByTagName(tagName);
		// Searches all descendants, not only direct children, and takes the first in document
		// order; null when there is no match.
		return nodes.getLength() > 0 ? nodes.item(0) : null;
	}

	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		// Only the first child counts: text split by a comment or CDATA returns just its first
		// part, and a first child that is an element gives null.
		Node child = node.getFirstChild();
		return child == null ? null : child.getNodeValue();
	}

	public static String getNodeValueByTagName(Element element, String tagName)
	{
		return getNodeValue(getNodeByTagName(element, tagName));
	}

	private static Node getXMLNode(XPath xpath, String path, Element root)
	{
		try
		{
			// A malformed expression is logged at debug and reads as absent, so it looks the same
			// as a missing setting.
			return (Node)xpath.evaluate(path, root, XPathConstants.NODE);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).debug("getXMLNode: " + e.toString());
		}
		return null;
	}

	public static boolean getXMLPropertyExists(XPath xpath, String path, Element root)
	{
		return getXMLNode(xpath, path, root) != null;
	}

	public static String getXMLPropertyStr(XPath xpath, String path, Element root, String defaultValue)
	{
		Node node = getXMLNode(xpath, path, root);
		if (node == null)
			return defaultValue;
		String value = node.getTextContent();
		// An element that is present but empty returns "", not the default.
		return value == null ? defaultValue : value.trim();
	}

	public static String getXMLPropertyStr(XPath xpath, String path, Element root)
	{
		return getXMLPropertyStr(xpath, path, root, null);
	}

	public static int getXMLPropertyInt(XPath xpath, String path, Element root, int defaultValue)
	{
		String value = getXMLPropertyStr(xpath, path, root, null);
		try
		{
			// Empty or unparsable text falls back to the default; the value is already trimmed, so
			// " 7 " gives 7.
			if (value != null && value.length() > 0)
				return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).warn("getXMLPropertyInt: " + path + ": " + e.toString());
		}
		return defaultValue;
	}

	public static boolean getXMLPropertyBool(XPath xpath, String path, Element root, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xpath, path, root, null);
		// Any text other than "true" in some case, such as "yes", gives false rather than the
		// default.
		return value == null || value.length() == 0 ? defaultValue : Boolean.parseBoolean(value);
	}

	// each node is a property element holding Name, Value and an optional Type (Boolean, Integer, Long, Double or String)
	public static void loadConfigProperies(NodeList propertyNodes, WMSProperties properties)
	{
		for (int i = 0; i < propertyNodes.getLength(); i++)
		{
			Node node = propertyNodes.item(i);
			// Skips the whitespace text nodes between property elements.
			if (!(node instanceof Element))
				continue;
			Element element = (Element)node;
			String name = getNodeValueByTagName(element, "Name");
			String value = getNodeValueByTagName(element, "Value");
			String type = getNodeValueByTagName(element, "Type");
			if (name == null)
				continue;
			name = name.trim();
			// A missing Value becomes "": stored as is for String, read as false for Boolean, and
			// it throws for the numeric types, which skips the property.
			value = value == null ? "" : value.trim();
			try
			{
				// Type is matched case-insensitively after trimming; an unknown type is stored as
				// a string.
				if (type == null || type.trim().equalsIgnoreCase("String"))
					properties.setProperty(name, value);
				else if (type.trim().equalsIgnoreCase("Boolean"))
					properties.setProperty(name, Boolean.valueOf(value));
				else if (type.trim().equalsIgnoreCase("Integer"))
					properties.setProperty(name, Integer.valueOf(value));
				else if (type.trim().equalsIgnoreCase("Long"))
					properties.setProperty(name, Long.valueOf(value));
				else if (type.trim().equalsIgnoreCase("Double"))
					properties.setProperty(name, Double.valueOf(value));
				else
					properties.setProperty(name, value);
			}
			catch (NumberFormatException e)
			{
				WMSLoggerFactory.getLogger(XMLUtils.class).warn("loadConfigProperies: " + name + ": " + e.toString());
			}
		}
	}

	public static void loadConfigProperies(Element root, String path, WMSProperties properties)
	{
		try
		{
			NodeList nodes = (NodeList)newXPathFactory().newXPath().evaluate(path, root, XPathConstants.NODESET);
			if (nodes != null)
				loadConfigProperies(nodes, properties);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).debug("loadConfigProperies: " + e.toString());
		}
	}
}
