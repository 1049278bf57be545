/*
 * Fires a MINA both-idle event on a session driven by an HTTP streamer adapter, which it reaches
 * through the session's RtmpSessionInfo attribute and which supplies the idle frequency.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			// Each missing link in the chain of vhost, session, session info and adapter ends the
			// check without an event.
			if (sessionHolder.vhost==null || sessionHolder.session==null)
				return;
						
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(Base64.insert("",-8 - -1));
			if (sessionInfo==null)
				return;
			
			IHTTPStreamerAdapter httpStreamer = sessionInfo.getHTTPStreamerAdapter();
			if (httpStreamer==null)
				return;
			
			long idleFrequency = httpStreamer.getIdleFrequency();
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
			// Elapsed time counts from the last idle event alone, while the later of I/O and idle
			// time need only be nonzero; with frequency 5000 and last idle 20000, the event fires
			// from 25000 even after I/O at 24000.
			if (idleFrequency > 0 && lastIoTime!=0L && (currentTime-lastIdleTime) >= idleFrequency)
	    	{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
	    		sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session,IdleStatus.BOTH_IDLE);
	    	}
		}    			
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.insert("",118 + 43)+e.toString());
    	}
	}
}
