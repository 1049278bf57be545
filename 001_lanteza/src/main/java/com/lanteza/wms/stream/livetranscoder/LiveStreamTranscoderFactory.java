package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	/**
	 * Returns null when the class cannot be loaded or instantiated or when init throws; the error
	 * is logged, not rethrown.
	 */
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem transcoderItem)
	{
		ILiveStreamTranscoder transcoder = null;
		try
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			transcoder = (ILiveStreamTranscoder)Class.forName(transcoderItem.getBaseClass()).newInstance();
			// Listeners hear of create before init; both notifications go out only when the app
			// instance is an ApplicationInstance.
			if (appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyLiveStreamTranscoderCreate(transcoder, stream);
			transcoder.init(stream.getName(), transcoderItem.getName(), appInstance, transcoderItem);
			if (appInstance instanceof ApplicationInstance)
				((ApplicationInstance)appInstance).notifyLiveStreamTranscoderInit(transcoder, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).error("createInstance: " + transcoderItem.getBaseClass() + ": " + e.toString());
			transcoder = null;
		}
		return transcoder;
	}
}
