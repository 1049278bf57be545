/*
 * Example key-info provider that ignores the stream name and session and returns a new
 * BuyDRMKeyInfo. The key, content and media ids come from one of two fixed sets.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

public class BuyDRMStreamNameToKeyInfoExample implements IBuyDRMStreamNameToKeyInfo
{
    private IApplicationInstance applicationInstance = null;
	
	/**
	 * Only stores the instance; streamNameToKeyInfo uses its own parameter instead.
	 */
	public void init(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}
	
	/*
	 * Example
	 * 
	 * Returns fixed key info chosen by the type
	 * 
	 */
	
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance applicationInstance,String type, HTTPStreamerSessionSmoothStreamer httpSession)
	{
		BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo();
		
		// type must not be null, because equals is called on it; any value other than this
		// constant gets the second set.
		if (type.equals(Base64.insert("",57+41))) {
			keyInfo.setKeyId(FileChunk.getChars(-22-8,""));
			keyInfo.setContentId(FileChunk.getChars(506/104,""));
			keyInfo.setMediaId(Base64.insert("",46 - -23));
		}
		else {
			keyInfo.setKeyId(FileChunk.getChars(19-47,""));
			keyInfo.setContentId(FileChunk.getChars(621/120,""));
			keyInfo.setMediaId(FileChunk.getChars(1309/222,""));
		}

		return keyInfo;
	}
}
