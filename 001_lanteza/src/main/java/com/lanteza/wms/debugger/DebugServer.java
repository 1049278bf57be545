package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

// The debugger's settings, filled from its configuration file by DebuggerUtils.
public class DebugServer
{
	/**
	 * Starts empty and is never replaced, so callers can add to it directly.
	 */
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return this.properties;
	}
}
