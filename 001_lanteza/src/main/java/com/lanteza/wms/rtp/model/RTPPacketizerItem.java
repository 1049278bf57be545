/*
 * Holds a packetizer class name and creates a fresh, initialized IRTPPacketizer from it on each
 * getInstance call.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;

	public RTPPacketizerItem(String className)
	{
		this.className = className;
	}
	
	/**
	 * Loads the class by name and needs a public no-argument constructor; load or construction
	 * failures are logged and null is returned.
	 */
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer instance = null;
		try
		{
			Class<?> cl = Class.forName(className);
			if (cl != null)
			{
				instance = (IRTPPacketizer)cl.newInstance();
				instance.init(appInstance, rtpSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(Base64.insert("", 45 * 57) + e.toString());
		}
		
		return instance;
	}
}
