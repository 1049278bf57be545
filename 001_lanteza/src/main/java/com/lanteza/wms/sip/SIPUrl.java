package com.lanteza.wms.sip;

// A SIP URI (RFC 3261 19.1): sip:[application[/instance]/]stream@host[:port][;params][?headers]
public class SIPUrl
{
	private String user = null;
	private String host = null;
	private int port = -1;
	private String appName = null;
	private String appInstanceName = null;
	private String streamName = null;

	/**
	 * With strict false, a missing or foreign scheme, an unparsable port and an empty host are all
	 * accepted; strict mode throws IllegalArgumentException for each.
	 */
	public SIPUrl(String url, boolean strict)
	{
		String rest = url.trim();
		if (rest.startsWith("<") && rest.endsWith(">"))
			rest = rest.substring(1, rest.length() - 1);
		int colon = rest.indexOf(':');
		String scheme = colon > 0 ? rest.substring(0, colon).toLowerCase() : null;
		if (scheme != null && (scheme.equals("sip") || scheme.equals("sips")))
			rest = rest.substring(colon + 1);
		else if (strict)
			throw new IllegalArgumentException(url);

		int end = rest.length();
		// Parameters and headers are cut at whichever of ';' or '?' comes first.
		for (char c : new char[] { ';', '?' })
		{
			int idx = rest.indexOf(c);
			if (idx >= 0 && idx < end)
				end = idx;
		}
		rest = rest.substring(0, end);

		// The last '@' splits user from host, so an earlier '@' stays part of the user.
		int at = rest.lastIndexOf('@');
		String hostPort = rest;
		if (at >= 0)
		{
			user = rest.substring(0, at);
			hostPort = rest.substring(at + 1);
		}
		int portIdx = hostPort.lastIndexOf(':');
		// A colon before a closing ']' belongs to a bracketed host, not to the port.
		if (portIdx > 0 && hostPort.indexOf(']') < portIdx)
		{
			try
			{
				port = Integer.parseInt(hostPort.substring(portIdx + 1));
				hostPort = hostPort.substring(0, portIdx);
			}
			catch (NumberFormatException e)
			{
				if (strict)
					throw new IllegalArgumentException(url);
			}
		}
		host = hostPort;
		if (strict && host.length() == 0)
			throw new IllegalArgumentException(url);

		// For example, "live/inst/a/cam1" gives app "live", instance "inst/a" and stream "cam1"; a
		// user without '/' is only a stream name, and a trailing '/' is dropped by split.
		if (user != null)
		{
			String[] parts = user.split("/");
			int count = parts.length;
			streamName = parts[count - 1];
			if (count >= 2)
				appName = parts[0];
			if (count >= 3)
			{
				StringBuffer instance = new StringBuffer(parts[1]);
				for (int i = 2; i < count - 1; i++)
					instance.append('/').append(parts[i]);
				appInstanceName = instance.toString();
			}
		}
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}
}
