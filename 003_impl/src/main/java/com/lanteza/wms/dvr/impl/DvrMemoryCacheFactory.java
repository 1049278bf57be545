/*
 * Builds an IDvrChunkMemoryCache by reflection from a class name and initializes it with the given
 * store. A missing class, a class that cannot be instantiated or one of the wrong type yields null
 * after logging. An exception thrown by init is logged, but the already-assigned instance is still
 * returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory
{
	private static final Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;

	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String className)
	{
	    IDvrChunkMemoryCache memoryCache = null;

		try
		{
			// newInstance needs an accessible no-argument constructor; otherwise it throws, and
			// the catch below returns null.
			Object object = Class.forName(className).newInstance();
			if (!(object instanceof IDvrChunkMemoryCache))
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(41 + 40, "") + className + FileChunk.getChars(26 - -13, ""));
				// Setting object to null makes the cast yield null instead of throwing
				// ClassCastException, and skips init.
				object = null;
			}
			memoryCache = (IDvrChunkMemoryCache)object;
            if (memoryCache != null)
            	memoryCache.init(store);            	
		} 
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(1081 / 206, "") + ex.toString());
			ex.printStackTrace();
		}
		return memoryCache;
	}
}
