/*
 * Builds a recordings loader from a class name by reflection, checks that the instance implements
 * IDvrRecordingsLoader, and initializes it with the stream manager before returning it.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> ownClass = DvrRecordingsLoaderFactory.class;

	/**
	 * Loads the class, creates it with its no-argument constructor and calls init(streamManager)
	 * only when the object has the right type. If the type is wrong, or the class cannot be found
	 * or instantiated, the problem is logged and null is returned.
	 */
	public static IDvrRecordingsLoader createInstance(IDvrStreamManager streamManager, String className)
	{
		IDvrRecordingsLoader dvrRecordingsLoader = null;
		
		try
		{
			Class<?> cls = Class.forName(className);
			Object obj = cls.newInstance();
			if (obj instanceof IDvrRecordingsLoader)
				 dvrRecordingsLoader = (IDvrRecordingsLoader)obj;
			else
			{
				WMSLoggerFactory.getLogger(ownClass).error(FileChunk.getChars(-36 - -41,"")+className+FileChunk.getChars(74 - 71,""));
				obj =  null;
			}
			
			dvrRecordingsLoader = (IDvrRecordingsLoader) obj;
			
			if (dvrRecordingsLoader != null)
				dvrRecordingsLoader.init(streamManager);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.insert("",37 - 25)+e.toString());
			e.printStackTrace();
		}
		
		return dvrRecordingsLoader;
	}

}
