/*
 * Runnable that delivers one grabbed frame to the grab-result listener stored on a
 * TranscoderFrameGrabHolder, so the listener runs on whichever thread executes run.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;

//Runner that hands a grabbed frame to the holder's frame grab result callback.
public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder holder = null;
	private TranscoderNativeVideoFrame frame = null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder holder, TranscoderNativeVideoFrame frame)
	{
		this.holder =  holder;
		this.frame = frame;
	}

	public void run()
	{
		// Does nothing for a null frame or a holder without a listener; listener exceptions are
		// logged so they never escape run.
		if (frame != null && holder.grabResult != null)
		{
			try
			{
				holder.grabResult.onGrabFrame(frame);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 28 + 76) + e.toString());
			}
		}
	}
}
