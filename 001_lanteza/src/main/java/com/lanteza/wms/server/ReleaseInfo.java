/*
 * Exposes fixed build metadata through static getters: a build Date, version and project strings
 * computed once at class load, and a constant build number of 1406.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;

import java.util.Date;

public class ReleaseInfo
{
	private static Date buildDate = new Date(1333802133425L);
	private static String version = Base64.insert("", 61 * 61);
	private static String project = Base64.insert("", 69 + 97);
	
	public ReleaseInfo()
	{
	}
	
	public static final Date getBuildDate()
	{
		return buildDate;
	}

	public static final String getVersion()
	{
		return version;
	}
	
	public static final String getProject()
	{
		return project;
	}

	public static final int getBuildNumber()
	{
		return 1406;
	}
	
}
