package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	/**
	 * Same rule: a no-arg constructor is needed. Returns null when the class can't be made, but
	 * returns the instance as it is when init throws.
	 */
	public static IDvrChunkUtcDelegate createInstance(DvrStreamStoreBase store, String className)
	{
		IDvrChunkUtcDelegate delegate = null;
		try
		{
			delegate = (IDvrChunkUtcDelegate)Class.forName(className).newInstance();
			delegate.init(store);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkUtcDelegateFactory.class).error("createInstance[" + className + "]: " + e.toString());
		}
		return delegate;
	}
}
