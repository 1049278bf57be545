/*
 * Fires a MINA both-idle event through the session's filter chain once the vhost keep-alive
 * timeout has passed since the later of the session's last I/O and its last idle event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			long idleFrequency = sessionHolder.vhost.getKeepAliveTimeout();
			long lastIdleTime = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
	    	// A timeout of zero or less turns the check off; with timeout 30000, last I/O 100000
	    	// and last idle 90000, the event fires from time 130000 on.
	    	if (idleFrequency > 0 && lastIdleTime!=0L && (currentTime-lastIdleTime) >= idleFrequency)
	    	{
	    		sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
	    		sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session,IdleStatus.BOTH_IDLE);
	    	}
		}    			
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(FileChunk.getChars(63 * 19,"")+e.toString());
    	}
	}
}
