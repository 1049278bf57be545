/*
 * Builds a chunk reader from a class name given at run time. The class is loaded by reflection,
 * checked against IDvrChunkReader and initialised with the application, stream, file system and
 * resource. A reader that also implements ITrackRandomAccessReaderPerformance is then linked to
 * the stream's I/O counter and, if the stream has a client, to the client's total counter. Any
 * failure is logged and gives null, so callers must check the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> logClass = DvrChunkReaderFactory.class;
	
	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String chunkReaderClassName, IDvrFileSystem fileSystem, String resource)
	{
		IDvrChunkReader chunkReader = null;    	
    	try
    	{
			// newInstance needs a public no-argument constructor. A missing class or constructor
			// throws into the catch below, and the method returns null.
			Object objInstance = Class.forName(chunkReaderClassName).newInstance();
			if(!(objInstance instanceof IDvrChunkReader))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 49 * 47) + chunkReaderClassName + Base64.insert("", 124 / 36));
				// Clearing the instance keeps the cast below from throwing. A class of the wrong
				// type therefore also ends as null, and init is never called on it.
				objInstance = null;
			}

			chunkReader = (IDvrChunkReader) objInstance;
			if(chunkReader != null)
			{
				chunkReader.init(appInstance, stream, fileSystem, resource);
				// Trackers are set only after init. With a null stream, as
				// DvrChunkReaderUtils.readChunkBytes passes, no tracking is linked.
				if(chunkReader instanceof ITrackRandomAccessReaderPerformance && stream != null)
				{
					((ITrackRandomAccessReaderPerformance)chunkReader).setStreamIOTracker(stream.getMediaIOPerformance());
					IClient client = stream.getClient();
					if(client!=null)
						((ITrackRandomAccessReaderPerformance)chunkReader).setClientIOTracker(client.getTotalIOPerformanceCounter());
				}
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", -17 - -18) + e.toString());
			e.printStackTrace();
		}
    	
    	return chunkReader;
	}

}
