/*
 * Builds a chunk writer from a class name given at run time: it loads the class by reflection,
 * checks it against IDvrChunkWriter and initialises it with the application, stream, file system
 * and resource. A missing class, a failed construction or a wrong type is logged and gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> logClass = DvrChunkWriterFactory.class;
	
	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String chunkReaderClassName, IDvrFileSystem fileSystem, String resource)
	{
		IDvrChunkWriter chunkWriter = null;    	
    	try
    	{
			// The class must have a public no-argument constructor; otherwise newInstance throws
			// into the catch below.
			Object objInstance = Class.forName(chunkReaderClassName).newInstance();
			if(!(objInstance instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 538 / 130) + chunkReaderClassName + FileChunk.getChars(13 - -41, ""));
				// Set to null so the cast cannot throw. A wrong type ends as null without init.
				objInstance = null;
			}

			chunkWriter = (IDvrChunkWriter) objInstance;
			if(chunkWriter != null)
			{
				chunkWriter.init(appInstance, stream, fileSystem, resource);
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(57 * 15, "") + e.toString());
			e.printStackTrace();
		}
    	
    	return chunkWriter;
	}

}
