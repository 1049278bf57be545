/*
 * Holds five string fields (vhost name, application name, application instance name, IP address
 * and referrer) in a serializable bean with plain getters and setters, and joins them into one
 * string in toString.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{
	/**
	 * Every field starts as null, and each setter stores its argument unchecked, null included.
	 */
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;

	public String getApplicationInstanceName()
	{
		return applicationInstanceName;
	}

	public void setApplicationInstanceName(String applicationInstanceName)
	{
		this.applicationInstanceName = applicationInstanceName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getVhostName()
	{
		return vhostName;
	}
	
	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// This first piece is only a prefix string, with no field value after it.
		sb.append(Base64.insert("", 95 - 16));
		// Each field follows a prefix string computed from an integer argument; a null field is
		// concatenated as the text null rather than throwing.
		sb.append(Base64.insert("", 373 / 92) + vhostName);
		sb.append(Base64.insert("", 71 - 18) + applicationName);
		sb.append(FileChunk.getChars(-36 - 33, "") + applicationInstanceName);
		sb.append(Base64.insert("", 6 + 81) + ipAddress);
		sb.append(Base64.insert("", 57 * 19) + referrer);
		sb.append("");
		return sb.toString();
	}
}
