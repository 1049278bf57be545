/*
 * Idle handling for a net-connection session, run on every poll: it calls the connection's own
 * idle work when a handler is set and enough time has passed since the session's last idle event,
 * then runs the ping-timeout and idle-ping checks.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			INetConnection netConnection = (INetConnection)sessionHolder.session.getAttribute(Base64.insert("",29 * 25));
			
	    	// Without an idle handler the idle work is skipped, but the ping checks below still
	    	// run.
	    	if (netConnection.getIdleHandler()!=null)
	    	{
				long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);

				if ((currentTime-lastIdleTime) >= netConnection.getIdleFrequency())
	    			netConnection.doIdle();
	    	}
	    	
	    	netConnection.checkPingTimeout();
	    	netConnection.checkLastIdlePing();
		}    			
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(Base64.insert("",9 - -13)+e.toString());
    	}
	}
}
