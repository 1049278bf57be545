package com.lanteza.wms.application;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Listener told when an application's instances are created and destroyed.
 */
public interface IApplicationInstanceNotify
{
	public void onApplicationInstanceCreate(IApplicationInstance instance);
	public void onApplicationInstanceDestroy(IApplicationInstance instance);
}
