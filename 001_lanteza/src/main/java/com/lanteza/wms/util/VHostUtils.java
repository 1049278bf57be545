package com.lanteza.wms.util;

import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

// host ports and their socket settings read from the settings element a caller selects
public class VHostUtils
{
	// the host port of the element that xpathExpr selects under root; null when there is none
	public static HostPort loadHostPort(Element root, IVHost vhost, String xpathExpr)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// Only an Element is used; no match, or a node that is not an element, gives null.
			Node node = (Node)xpath.compile(xpathExpr).evaluate(root, XPathConstants.NODE);
			if (!(node instanceof Element))
				return null;

			Element elem = (Element)node;
			String port = getValue(elem, "Port");
			// Port is required, and without it no HostPort is made.
			if (port == null)
				return null;

			HostPort hostPort = new HostPort();
			hostPort.setPort(Integer.parseInt(port));

			String ipAddress = getValue(elem, "IpAddress");
			if (ipAddress != null)
				hostPort.setIpAddress(ipAddress.equals("*") ? "" : ipAddress);

			String processorCount = getValue(elem, "ProcessorCount");
			if (processorCount != null)
				hostPort.setProcessorCount(Integer.parseInt(processorCount));

			// Socket settings come from the same element as the port.
			loadHostPortConfig(elem, vhost, hostPort.getConfiguation());

			return hostPort;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error("VHostUtils.loadHostPort: " + e.toString());
		}
		return null;
	}

	// socket settings, each an element named after its HostPortConfig property
	public static void loadHostPortConfig(Element elem, IVHost vhost, HostPortConfig config)
	{
		// An absent element leaves that setting as it was. A malformed number throws
		// NumberFormatException to the caller, and settings after it are not read.
		// Boolean.parseBoolean gives false for anything but "true" in any case.
		String value = null;
		if ((value = getValue(elem, "ReuseAddress")) != null)
			config.setReuseAddress(Boolean.parseBoolean(value));
		if ((value = getValue(elem, "ReceiveBufferSize")) != null)
			config.setReceiveBufferSize(Integer.parseInt(value));
		if ((value = getValue(elem, "SendBufferSize")) != null)
			config.setSendBufferSize(Integer.parseInt(value));
		if ((value = getValue(elem, "KeepAlive")) != null)
			config.setKeepAlive(Boolean.parseBoolean(value));
		if ((value = getValue(elem, "TcpNoDelay")) != null)
			config.setTcpNoDelay(Boolean.parseBoolean(value));
		if ((value = getValue(elem, "SoLinger")) != null)
			config.setSoLinger(Integer.parseInt(value));
		if ((value = getValue(elem, "AcceptorBackLog")) != null)
			config.setAcceptorBackLog(Integer.parseInt(value));
		if ((value = getValue(elem, "ConnectionTimeout")) != null)
			config.setConnectionTimeout(Integer.parseInt(value));
	}

	private static String getValue(Element elem, String tagName)
	{
		String value = XMLUtils.getNodeValueByTagName(elem, tagName);
		// The value is trimmed before environment variables are expanded, so " 1935 " parses as
		// 1935.
		return value == null ? null : SystemUtils.expandEnvironmentVariables(value.trim());
	}

	/**
	 * VHost worker threads clear their own context; any other thread resets the logger's MDC.
	 */
	public static void clearLoggingContext()
	{
		Thread thread = Thread.currentThread();
		if (thread instanceof VHostWorkerThread)
			((VHostWorkerThread)thread).clear();
		else
			WMSLoggerFactory.resetMDC();
	}
}
