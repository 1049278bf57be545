package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;

import java.util.List;

/**
 * A shared object by name: its slots, read and set by name, and the clients that receive its
 * changes.
 */
public interface ISharedObject
{
	public String getName();
	public boolean isPersistent();
	public int getVersion();
	public void addClient(IClient client);
	public void removeClient(IClient client);
	/**
	 * Takes the client off this shared object.
	 */
	public void disconnect(IClient client);
	public List<SharedObjectClient> getClients();
	public AMFData getProperty(String name);
	public void setProperty(String name, AMFData value);
	public void deleteSlot(IClient client, String name);
	public void flush();
	public void writeSetValueError(IClient client, String name, boolean persistent, String key, String code);
	public void writeDeleteError(IClient client, String name, boolean persistent, String key, String code);
}
