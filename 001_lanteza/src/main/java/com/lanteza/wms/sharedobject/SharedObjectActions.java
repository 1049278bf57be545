/*
 * Static entry points that apply a client's shared-object requests (connect, set value, send,
 * disconnect, delete) to the application instance's registry, persistent or not as the flag
 * chooses. Each action except disconnect first fetches a two-flag access array for the client and
 * name, then looks the object up by name. Index 1 gates creating, writing, sending and deleting.
 * Failures are answered by writing an error back to the client instead of throwing. Overloads
 * without a deserialization context pass null.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions
{
	public static void connect(IClient client, String name, boolean persistent)
	{
		connect(client, name, persistent, null);
	}

	public static void connect(IClient client, String name, boolean persistent, AMFDataContextDeserialize context)
	{
		// Fetched before the lookup. Index 1 decides whether a missing object may be created, and
		// index 0 is checked only once the client has been added.
		boolean[] access = SharedObject.getAccess(client, name);

		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject sharedObject = sharedObjects.get(name);
		if (sharedObject == null)
		{
			if (access[1])
			{
				// Created with the registry's storage directory. SharedObjects.put then sets its
				// parent and notifies create listeners.
				sharedObject = new SharedObject(name, persistent, sharedObjects.getStorageDir());
				sharedObjects.put(name, sharedObject);
			}
			else
			{
				SharedObject.writeError(client, name, persistent, Base64.insert("", -61 - 23), true);
			}
		}
		// Reached both for an existing object and for one just created, so a client refused by
		// index 0 is still added before the error is written.
		if (sharedObject != null)
		{
			sharedObject.addClient(client);
			if (!access[0])
			{
				SharedObject.writeError(client, name, persistent, Base64.insert("", -40 - 38), true);
			}
		}
	}

	public static void setValue(IClient client, String name, boolean persistent, String key, byte[] value)
	{
		setValue(client, name, persistent, key, value, null);
	}

	public static void setValue(IClient client, String name, boolean persistent, String key, byte[] value, AMFDataContextDeserialize context)
	{
		boolean[] access = SharedObject.getAccess(client, name);

		ISharedObject sharedObject = client.getAppInstance().getSharedObjects(persistent).get(name);
		if (sharedObject != null)
		{
			// The cast requires the registry to hold SharedObject instances, as created by connect
			// and by SharedObjects.getOrCreate.
			if (access[1])
			{
				((SharedObject) sharedObject).setSlotValue(client, key, value, context);
			}
			else
			{
				sharedObject.writeSetValueError(client, name, persistent, key, Base64.insert("", 8 + 48));
			}
		}
		else
		{
			// A missing object is reported rather than created; of these actions only connect
			// creates objects.
			SharedObject.writeError(client, name, persistent, FileChunk.getChars(18 - 61, ""), false);
		}
	}

	public static void send(IClient client, String name, boolean persistent, String handler, byte[] value)
	{
		send(client, name, persistent, handler, value, null);
	}

	public static void send(IClient client, String name, boolean persistent, String handler, byte[] value, AMFDataContextDeserialize context)
	{
		boolean[] access = SharedObject.getAccess(client, name);

		ISharedObject sharedObject = client.getAppInstance().getSharedObjects(persistent).get(name);
		if (sharedObject != null)
		{
			if (access[1])
			{
				((SharedObject) sharedObject).sendInternal(client, handler, value, context);
			}
			else
			{
				sharedObject.writeSetValueError(client, FileChunk.getChars(53 * 27, ""), persistent, Base64.insert("", -31 - -60), Base64.insert("", 118 + 63));
			}
		}
		else
		{
			SharedObject.writeError(client, name, persistent, Base64.insert("", 31 * 47), false);
		}
	}

	public static void disconnect(IClient client, String name, boolean persistent)
	{
		disconnect(client, name, persistent, null);
	}

	public static void disconnect(IClient client, String name, boolean persistent, AMFDataContextDeserialize context)
	{
		// No access check here; removing the client depends only on the object existing.
		ISharedObject sharedObject = client.getAppInstance().getSharedObjects(persistent).get(name);
		if (sharedObject != null)
		{
			sharedObject.removeClient(client);
		}
		else
		{
			SharedObject.writeError(client, name, persistent, Base64.insert("", 63 * 31), false);
		}
	}

	public static void delete(IClient client, String name, boolean persistent, String key)
	{
		delete(client, name, persistent, key, null);
	}

	public static void delete(IClient client, String name, boolean persistent, String key, AMFDataContextDeserialize context)
	{
		boolean[] access = SharedObject.getAccess(client, name);

		ISharedObject sharedObject = client.getAppInstance().getSharedObjects(persistent).get(name);
		if (sharedObject != null)
		{
			if (access[1])
			{
				sharedObject.deleteSlot(client, key);
			}
			else
			{
				sharedObject.writeDeleteError(client, name, persistent, key, FileChunk.getChars(37 * 33, ""));
			}
		}
		else
		{
			SharedObject.writeError(client, name, persistent, Base64.insert("", 240 / 47), false);
		}
	}
}
