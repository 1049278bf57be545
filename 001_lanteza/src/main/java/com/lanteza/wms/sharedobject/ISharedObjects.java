package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

/**
 * The shared objects of one scope by name. getLock returns the lock that guards the set.
 * Persistent ones are stored under getStorageDir and read back by load.
 */
public interface ISharedObjects
{
	public WMSReadWriteLock getLock();
	public int size();
	public ISharedObject get(String name);
	public void put(String name, ISharedObject so);
	public ISharedObject removeInternal(String name);
	public void remove(String name);
	public boolean exists(String name);
	public boolean exists(ISharedObject so);
	public boolean isPersistent();
	public void removeClient(IClient client);
	public void flush();
	public void getClientUpdates(IClient client);
	public void disconnect(IClient client);
	public void addSharedObjectListener(com.lanteza.wms.sharedobject.ISharedObjectNotify notify);
	public void removeSharedObjectListener(com.lanteza.wms.sharedobject.ISharedObjectNotify notify);
	public void notifySharedObjectCreate(ISharedObject so);
	public void notifySharedObjectDestroy(ISharedObject so);
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void load();
}
