/*
 * Creates a DVR recorder for a stream from its configuration item. It loads the class named by the
 * item's base class by reflection, creates it with its no-argument constructor, and runs init
 * between the application's create and init notifications. Any failure, including a
 * LicensingException from the recorder's constructor or an unknown class name, is logged and gives
 * null, so callers must check the result.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dvrRecorderItem)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		try
		{
			String streamName = stream.getName();
			String recorderName = dvrRecorderItem.getName();
	    	String className = dvrRecorderItem.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			// Class.forName throws for an unknown class name, which lands in the catch below.
			Class<?> c = Class.forName(className);
			if (c == null)
				WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 43 + 126) + className);
			else
			{
				// A class that does not implement ILiveStreamDvrRecorder fails this cast with
				// ClassCastException, which is also caught below.
				dvrRecorder = (ILiveStreamDvrRecorder)c.newInstance();
				if (dvrRecorder == null)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(105 + 82, "") + className);
				else
				{
					// The create listeners see the recorder before init, and the init listeners
					// see it after, with its settings loaded.
					appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
					dvrRecorder.init(streamName, recorderName, appInstance, dvrRecorderItem);
					appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", -79 + 83) + e.toString());
		}
		return dvrRecorder;
	}
}
