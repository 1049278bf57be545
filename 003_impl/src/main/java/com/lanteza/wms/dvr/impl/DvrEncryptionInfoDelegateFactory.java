package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
	/**
	 * Instantiates className through its no-arg constructor; returns null after logging if that
	 * fails. There is no init step.
	 */
	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		DvrBaseEncryptionInfoDelegate delegate = null;
		try
		{
			delegate = (DvrBaseEncryptionInfoDelegate)Class.forName(className).newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrEncryptionInfoDelegateFactory.class).error("createInstance[" + className + "]: " + e.toString());
		}
		return delegate;
	}
}
