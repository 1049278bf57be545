/*
 * Builds an IDvrTextWriter from the class named by chunkReaderClassName. It loads the class by
 * reflection, checks it against the interface and initialises it with the application, stream,
 * file system and resource. Any failure to load, construct or match the type is logged and gives
 * null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> logClass = DvrTextWriterFactory.class;
	
	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String chunkReaderClassName, IDvrFileSystem fileSystem, String resource)
	{
		IDvrTextWriter chunkWriter = null;
    	try
    	{
			// Requires a public no-argument constructor. Otherwise newInstance throws, the catch
			// logs the error, and null is returned.
			Object objInstance = Class.forName(chunkReaderClassName).newInstance();
			if(!(objInstance instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(629 / 108, "") + chunkReaderClassName + Base64.insert("", 1 - -11));
				// Cleared so the cast below gives null rather than throwing, and the mismatched
				// instance is never initialised.
				objInstance = null;
			}

			chunkWriter = (IDvrTextWriter) objInstance;
			if(chunkWriter != null)
			{
				chunkWriter.init(appInstance, stream, fileSystem, resource);
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(184 / 60, "") + e.toString());
			e.printStackTrace();
		}
    	
    	return chunkWriter;
	}

}
