package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

/**
 * Subclasses supply the user lookups; vhost and rtpSession stay null until their setters are
 * called.
 */
public abstract class AuthenticateUsernamePasswordProviderBase implements IAuthenticateUsernamePasswordProvider
{
	protected IVHost vhost = null;
	protected RTPSession rtpSession = null;

	public abstract String getPassword(String username);

	public abstract boolean userExists(String username);

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}
}
