/*
 * Builds a depacketizer from an item's class name by reflection. It merges the item's properties
 * with the application instance's RTP properties. If the properties name a wrapper class, the
 * wrapper is placed around the new instance, which is then configured and initialized. It returns
 * null when the class cannot be created.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	/**
	 * Passes a null application instance, so only the item's properties are used.
	 */
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		return createInstance(rtpContext, rtpDePacketizerItem, null);
	}
	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer rtpDePacketizer = null;
		try
		{
			// The application's RTP properties are merged second, so they override item properties
			// that share the same key.
			WMSProperties rtpDePacketizerProperties = new WMSProperties();
			if(rtpDePacketizerItem != null)
				rtpDePacketizerProperties.putAll(rtpDePacketizerItem.getProperties());

			if(appInstance != null)
				rtpDePacketizerProperties.putAll(appInstance.getRTPProperties());
			
			IRTPDePacketizerWrapper rtpDePacketizerWrapper = null;
			
			// The wrapper is optional. If it fails to load, the error is logged and the
			// depacketizer is returned unwrapped.
			String rtpDePacketizerWrapperClassName = rtpDePacketizerProperties.getPropertyStr(FileChunk.getChars(63 * 41, ""));
			if(rtpDePacketizerWrapperClassName != null)
			{
				try
				{
		            Class<?> rtpDePacketizerWrapperClass = Class.forName(rtpDePacketizerWrapperClassName);
					
		    		rtpDePacketizerWrapper = (IRTPDePacketizerWrapper)rtpDePacketizerWrapperClass.newInstance();
		    		
				}
				catch (Exception e) 
				{
					rtpDePacketizerWrapper = null;
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.getChars(706 / 204, "")+rtpDePacketizerWrapperClassName + Base64.insert("", -59 - -47) + e.toString());
					e.printStackTrace();
				}
			}
			
			// A null item throws here, and the outer catch logs the exception and returns null.
			String className = rtpDePacketizerItem.getBaseClass();
			
			try
			{
	            Class<?> rtpDePacketizerClass = Class.forName(className);
	            if (rtpDePacketizerClass == null)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.insert("", 48 - -52)+rtpDePacketizerWrapperClassName+"");
				}
				else
				{
					rtpDePacketizer = (IRTPDePacketizer)rtpDePacketizerClass.newInstance();
				}
			}
			catch (Exception e) 
			{
				// A LicensingException still leaves rtpDePacketizer null, but is not logged here.
				if(!(e instanceof LicensingException))
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.getChars(48 - -18, "")+className+Base64.insert("", 37 * 41) + e.toString());
					e.printStackTrace();
				}
			}
			
			if(rtpDePacketizer != null)
			{
				if(rtpDePacketizerWrapper != null)
				{
					// Once wrapped, the wrapper becomes the returned object and receives the
					// properties and init in place of the inner instance.
					rtpDePacketizerWrapper.setDePacketizer(rtpDePacketizer);
					rtpDePacketizer = rtpDePacketizerWrapper;
				}
				// Properties must be set before init, because init reads its settings from them.
				rtpDePacketizer.setProperties(rtpDePacketizerProperties);
				rtpDePacketizer.init(rtpContext, rtpDePacketizerItem);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.getChars(25 + 57, "")+e.toString());
			e.printStackTrace();
		}
		
		return rtpDePacketizer;
	}
}
