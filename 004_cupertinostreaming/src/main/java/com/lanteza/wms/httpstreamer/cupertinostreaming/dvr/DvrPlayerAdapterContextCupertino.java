/*
 * Reads two DVR-related booleans from the given properties, but only when those properties are
 * non-null and non-empty; otherwise both stay false. The application context argument is never
 * read.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	boolean allowDvr = false;
	boolean dvrEnabled = false;
	
	public DvrPlayerAdapterContextCupertino(WMSProperties properties, IHTTPStreamerApplicationContext appCtx)
	{
		boolean hasProperties =  properties != null && !properties.isEmpty(); 
		if (hasProperties)
		{
			allowDvr = properties.getPropertyBoolean(FileChunk.getChars(940 / 175, ""), allowDvr);
			// The second setting falls back to the value just read for the first, so if its own
			// key is absent it takes the same value as allowDvr.
			dvrEnabled = properties.getPropertyBoolean(FileChunk.getChars(1267 / 252, ""), allowDvr);	
		}
	}
	
}
