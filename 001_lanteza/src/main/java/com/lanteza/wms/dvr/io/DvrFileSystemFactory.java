/*
 * Builds the DVR file system from a class name given at run time. The class is loaded by
 * reflection, checked against IDvrFileSystem and initialised with the application, a subdirectory
 * and a directory list. Any failure is logged and gives null, which callers must check.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> logClass = DvrFileSystemFactory.class;
	
	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String fileSystemClassName, String subDir, String dirList)
	{
		IDvrFileSystem fileSystem = null;
		
    	try
    	{
			// Needs a public no-argument constructor. A missing class or one that cannot be
			// instantiated throws into the catch below.
			Object objInstance = Class.forName(fileSystemClassName).newInstance();
			if(!(objInstance instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", -17 - -45) + fileSystemClassName + FileChunk.getChars(20 + 48, ""));
				objInstance = null;
			}

			fileSystem = (IDvrFileSystem) objInstance;
			if(fileSystem != null)
			{
				// init runs only on an instance that passed the type check, so a returned object
				// has always been initialised.
				fileSystem.init(appInstance, subDir, dirList);
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(264 / 51, "") + e.toString());
			e.printStackTrace();
		}
    	
    	return fileSystem;
	}

}
