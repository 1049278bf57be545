package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.sharedobject.ISharedObject;

/**
 * Callbacks when a shared object is created or destroyed and when a client joins or leaves one.
 */
public interface ISharedObjectNotify
{
	public void onSharedObjectCreate(ISharedObject so);
	public void onSharedObjectConnect(ISharedObject so, IClient client);
	public void onSharedObjectDisconnect(ISharedObject so, IClient client);
	public void onSharedObjectDestroy(ISharedObject so);
}
