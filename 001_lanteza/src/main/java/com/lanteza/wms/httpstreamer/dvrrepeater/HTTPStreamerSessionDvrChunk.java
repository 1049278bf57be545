/*
 * HTTP streamer session for DVR chunk requests. The constructor sets a fixed connection type,
 * session protocol and session timeout. The logging hooks delegate to the base class, and
 * updateLoggingValues also adds one global log value.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{
	private static final Class<HTTPStreamerSessionDvrChunk> loggerClass = HTTPStreamerSessionDvrChunk.class;
	
	public HTTPStreamerSessionDvrChunk()
	{
		super();
		
		// These codes are set once at construction, before any other method of the session is
		// called.
		connectionHolder.setConnectionType(7);
		setSessionProtocol(5);
		setSessionTimeout(20000);
	}
	
	@Override
	public void shutdown()
	{
		super.shutdown();
	}
	
	@Override
	public void updateLoggingValues()
	{
	    super.updateLoggingValues();

	    WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 38 - -15), "");
	}

	@Override
	public void clearLoggingValues()
	{
	    super.clearLoggingValues();
	}
}
