package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkInterceptorFactory
{
	/**
	 * The class needs a public no-arg constructor. Returns null if loading or the cast fails; if
	 * init throws, the instance is still returned.
	 */
	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore store, String className)
	{
		IDvrChunkInterceptorDelegate delegate = null;
		try
		{
			delegate = (IDvrChunkInterceptorDelegate)Class.forName(className).newInstance();
			delegate.init(store);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkInterceptorFactory.class).error("createInstance[" + className + "]: " + e.toString());
		}
		return delegate;
	}
}
