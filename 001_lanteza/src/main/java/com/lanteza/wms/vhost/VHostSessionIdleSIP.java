/*
 * Uses the same timeout rules as VHostSessionIdleRTSP: the RTP session named by the
 * RtmpSessionInfo's RTSP session id can supply its own idle frequency, with the vhost RTP idle
 * frequency as the fallback, and a MINA both-idle event fires when the time since the later of
 * last I/O and last idle event reaches it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleSIP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * Stays -1 until an RTP session reports a frequency of zero or more; after that the lookup is
	 * skipped on every later poll.
	 */
	public long sessionIdleTimeout = -1;
	
	public VHostSessionIdleSIP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			if (sessionHolder.vhost==null)
				return;
			
			if (sessionIdleTimeout < 0)
			{
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(Base64.insert("",855 / 209));
				if (sessionInfo!=null)
				{
					String rtspSessionId = sessionInfo.getRTSPSessionId();
					if (rtspSessionId!=null)
					{
						RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);
						if (rtpSession != null)
						{
							int idleFrequency = rtpSession.getIdleFrequency();
							if (idleFrequency>=0)
							{
								sessionIdleTimeout = idleFrequency;
							}
						}
					}
				}
			}

			long idleFrequency = sessionHolder.vhost.getRTPIdleFrequency();
			// Only a positive cached value replaces the vhost default: cached 0 with vhost 45000
			// waits 45000, while cached 8000 waits 8000.
			if (sessionIdleTimeout > 0)
				idleFrequency = sessionIdleTimeout;
			
			long lastIdleTime = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
	    	if (idleFrequency > 0 && lastIdleTime!=0L && (currentTime-lastIdleTime) >= idleFrequency)
	    	{
	    		sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
	    		sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session,IdleStatus.BOTH_IDLE);
	    	}
		}    			
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.insert("",-17 - 17)+e.toString());
    	}
	}
}
