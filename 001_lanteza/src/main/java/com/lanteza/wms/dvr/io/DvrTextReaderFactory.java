/*
 * Builds an IDvrTextReader from a class name given at run time. The class is loaded by reflection,
 * checked against the interface and initialised with the application, stream, file system and
 * resource. Any failure to load, construct or match the type is logged and gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> logClass = DvrTextReaderFactory.class;
	
	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String chunkReaderClassName, IDvrFileSystem fileSystem, String resource, IMediaStream stream)
	{
		IDvrTextReader chunkReader = null;
		
    	try
    	{
			// Needs a public no-argument constructor. Missing classes or constructors throw into
			// the catch below, leaving the result null.
			Object objInstance = Class.forName(chunkReaderClassName).newInstance();
			if(!(objInstance instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(228 / 36, "") + chunkReaderClassName + FileChunk.getChars(-26 - -14, ""));
				// Setting this to null makes the cast below yield null instead of throwing, so
				// init is skipped for a mismatched class.
				objInstance = null;
			}
			
			chunkReader = (IDvrTextReader) objInstance;
			if(chunkReader != null)
			{
				chunkReader.init(appInstance, stream, fileSystem, resource);
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", -55 - -30) + e.toString());
			e.printStackTrace();
		}
    	
    	return chunkReader;
	}

}
