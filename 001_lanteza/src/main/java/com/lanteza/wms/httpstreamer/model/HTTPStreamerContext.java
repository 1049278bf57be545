package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

// The VHost's HTTP streamer state: its sessions and the stream encryption keys it hands out.
public class HTTPStreamerContext
{
	private HTTPStreamerSessions sessions = null;
	private Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	private SecureRandom random = new SecureRandom();

	public HTTPStreamerContext(IVHost vhost)
	{
		this.sessions = new HTTPStreamerSessions(vhost);
	}

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	public synchronized byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		String key = appInstance.getContextStr() + "/" + streamName;
		byte[] encKey = encKeys.get(key);
		if (encKey == null)
		{
			encKey = new byte[16];
			random.nextBytes(encKey);
			encKeys.put(key, encKey);
		}
		return encKey;
	}
}
