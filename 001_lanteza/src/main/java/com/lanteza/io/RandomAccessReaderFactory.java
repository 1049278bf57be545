package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

// Creates the IRandomAccessReader of the named class and initializes it for a media file.
public class RandomAccessReaderFactory
{
	/**
	 * Returns null when the class cannot be loaded, constructed or cast to IRandomAccessReader.
	 * Any exception is logged rather than thrown, so callers must check the result.
	 */
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String basePath, String mediaName, String mediaExtension, IMediaStream stream)
	{
		IRandomAccessReader reader = null;
		try
		{
			reader = (IRandomAccessReader)Class.forName(className).getDeclaredConstructor().newInstance();
			reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
			// Trackers are attached only when there is a stream; the client counter also needs a
			// client.
			if (reader instanceof ITrackRandomAccessReaderPerformance && stream != null)
			{
				((ITrackRandomAccessReaderPerformance)reader).setStreamIOTracker(stream.getMediaIOPerformance());
				IClient client = stream.getClient();
				if (client != null)
					((ITrackRandomAccessReaderPerformance)reader).setClientIOTracker(client.getTotalIOPerformanceCounter());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error("RandomAccessReaderFactory.createInstance[" + className + "]: " + e.toString());
		}
		return reader;
	}
}
