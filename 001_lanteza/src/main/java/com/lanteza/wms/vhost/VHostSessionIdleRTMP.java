/*
 * Idle check for an RTMP client session: when the client's idle frequency has passed since the
 * later of the session's last I/O and last idle event, it hands off to the client's doIdle instead
 * of firing a filter-chain event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			long idleFrequency = sessionHolder.client.getIdleFrequency();
			long lastIdleTime = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
	    	// A frequency of zero or less disables the check.
	    	if (idleFrequency > 0 && lastIdleTime!=0L && (currentTime-lastIdleTime) >= idleFrequency)
			{
				sessionHolder.client.doIdle();
	    	}
		}    			
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(FileChunk.getChars(100,"")+e.toString());
    	}
	}
}
