package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

/**
 * init receives the application instance; streamNameToKeyInfo resolves a stream's key info.
 */
public interface IBuyDRMStreamNameToKeyInfo
{
	public void init(IApplicationInstance applicationInstance);
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance applicationInstance, String type, HTTPStreamerSessionSmoothStreamer httpSession);
}
