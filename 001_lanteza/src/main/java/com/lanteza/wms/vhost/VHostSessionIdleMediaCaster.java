/*
 * Idle check for a session owned by a media caster: the IMediaCaster stored as a session attribute
 * supplies the timeout, and a MINA both-idle event fires once that much time has passed since the
 * later of last I/O and last idle event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			// A session without this attribute throws a NullPointerException on the next line,
			// which the catch below turns into a logged error.
			IMediaCaster mediaCaster = (IMediaCaster)sessionHolder.session.getAttribute(FileChunk.getChars(903/160,""));
			long idleFrequency = mediaCaster.getIdleTimeout();
			long lastIdleTime = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
	    	if (idleFrequency > 0 && lastIdleTime!=0L && (currentTime-lastIdleTime) >= idleFrequency)
	    	{
	    		sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
	    		sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session,IdleStatus.BOTH_IDLE);
	    	}
		}    			
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(FileChunk.getChars(3+80,"")+e.toString());
    	}
	}
}
