/*
 * Application context for this streamer that adds one boolean flag for debugging fragment request
 * errors. The flag is read from the context's properties during init, after the base init, and
 * defaults to false. A getter and a setter let code read it or change it later.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean debugFragmentRequestErrors = false;

	
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		super.init(appInstance, item);
		debugFragmentRequestErrors = getProperties().getPropertyBoolean(FileChunk.getChars(120+2,""), debugFragmentRequestErrors);
	}
	
	
	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return debugFragmentRequestErrors;
	}
	
	public void setSanjoseDebugFragmentRequestErrors(boolean value)
	{
		debugFragmentRequestErrors = value;
	}

}
