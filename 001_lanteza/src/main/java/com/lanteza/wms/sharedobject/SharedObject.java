package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.MediaStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

// A remote shared object: named slots kept in sync with every connected client through RTMP shared object events.
public class SharedObject implements ISharedObject
{
	/**
	 * Shared object event type codes, written as the first byte of each event.
	 */
	public static final int EVENT_CHANGE = 4;
	public static final int EVENT_SUCCESS = 5;
	public static final int EVENT_SEND_MESSAGE = 6;
	public static final int EVENT_STATUS = 7;
	public static final int EVENT_CLEAR = 8;
	public static final int EVENT_REMOVE = 9;
	public static final int EVENT_USE_SUCCESS = 11;

	private static final String FILE_EXTENSION = ".xml";

	private String name = null;
	private boolean persistent = false;
	private String storageDir = null;
	private int version = 0;
	private boolean dirty = false;
	private SharedObjects parent = null;
	/**
	 * Insertion order is kept, so joining clients and the saved file list slots in the order they
	 * were first set.
	 */
	private Map<String, ISharedObjectSlot> slots = new LinkedHashMap<String, ISharedObjectSlot>();
	private List<SharedObjectClient> clients = new ArrayList<SharedObjectClient>();

	/**
	 * A persistent object reads its saved slots from storageDir when built. A missing file leaves
	 * it empty.
	 */
	public SharedObject(String name, boolean persistent, String storageDir)
	{
		this.name = name;
		this.persistent = persistent;
		this.storageDir = storageDir;
		if (persistent)
			load();
	}

	public String getName()
	{
		return name;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	public synchronized int getVersion()
	{
		return version;
	}

	public void setParent(SharedObjects parent)
	{
		this.parent = parent;
	}

	// {read, write} of the client's shared object access lists
	public static boolean[] getAccess(IClient client, String name)
	{
		return new boolean[]{MediaStream.hasAccess(client.getSharedObjectReadAccess(), name), MediaStream.hasAccess(client.getSharedObjectWriteAccess(), name)};
	}

	/**
	 * A copy, so callers can iterate without holding this object's lock.
	 */
	public synchronized List<SharedObjectClient> getClients()
	{
		return new ArrayList<SharedObjectClient>(clients);
	}

	private SharedObjectClient findClient(IClient client)
	{
		for (SharedObjectClient soClient : clients)
		{
			if (soClient.getClient() == client)
				return soClient;
		}
		return null;
	}

	/**
	 * A client added twice keeps one entry but again gets use-success, clear and every slot,
	 * encoded for its object encoding. Listeners are notified outside the lock.
	 */
	public void addClient(IClient client)
	{
		synchronized (this)
		{
			SharedObjectClient soClient = findClient(client);
			if (soClient == null)
			{
				soClient = new SharedObjectClient(client);
				clients.add(soClient);
			}
			soClient.addEvent(event(EVENT_USE_SUCCESS, new byte[0]));
			soClient.addEvent(event(EVENT_CLEAR, new byte[0]));
			for (ISharedObjectSlot slot : slots.values())
				soClient.addEvent(changeEvent(slot.getName(), slot.getData(), client.getObjectEncoding()));
		}
		if (client instanceof Client)
			((Client)client).registerSharedObject(this);
		if (parent != null)
			parent.notifySharedObjectConnect(this, client);
	}

	/**
	 * Disconnect listeners hear only about a client that was actually a member.
	 */
	public void removeClient(IClient client)
	{
		boolean removed = false;
		synchronized (this)
		{
			SharedObjectClient soClient = findClient(client);
			if (soClient != null)
				removed = clients.remove(soClient);
		}
		if (client instanceof Client)
			((Client)client).unregisterSharedObject(this);
		if (removed && parent != null)
			parent.notifySharedObjectDisconnect(this, client);
	}

	public void disconnect(IClient client)
	{
		removeClient(client);
	}

	public synchronized AMFData getProperty(String name)
	{
		ISharedObjectSlot slot = slots.get(name);
		return slot == null ? null : slot.getData();
	}

	public void setProperty(String name, AMFData value)
	{
		setSlot(null, name, value);
	}

	public void setSlotValue(IClient client, String key, byte[] value, AMFDataContextDeserialize context)
	{
		SharedObjectSlot slot = new SharedObjectSlot(key);
		slot.setData(value, context);
		setSlot(client, key, slot.getData());
	}

	/**
	 * Each change raises the version by one, and the slot records that value as both slot and
	 * object version. The client that made the change gets a success event instead of the value.
	 * From setProperty the client is null, so every member gets the value.
	 */
	private synchronized void setSlot(IClient client, String key, AMFData value)
	{
		ISharedObjectSlot slot = slots.get(key);
		if (slot == null)
		{
			slot = new SharedObjectSlot(key);
			slots.put(key, slot);
		}
		slot.setData(value);
		version++;
		slot.setSlotVersion(version);
		slot.setSoVersion(version);
		slot.setLastOperation(EVENT_CHANGE);
		dirty = true;
		for (SharedObjectClient soClient : clients)
		{
			if (soClient.getClient() == client)
				soClient.addEvent(event(EVENT_SUCCESS, utf(key)));
			else
				soClient.addEvent(changeEvent(key, slot.getData(), soClient.getClient().getObjectEncoding()));
		}
	}

	/**
	 * An unknown key changes nothing: no version bump and no events.
	 */
	public synchronized void deleteSlot(IClient client, String key)
	{
		if (slots.remove(key) == null)
			return;
		version++;
		dirty = true;
		for (SharedObjectClient soClient : clients)
			soClient.addEvent(event(EVENT_REMOVE, utf(key)));
	}

	// value holds the message arguments as AMF0 values, as the client sent them
	public synchronized void sendInternal(IClient client, String handler, byte[] value, AMFDataContextDeserialize context)
	{
		AMFDataList handlerData = new AMFDataList();
		handlerData.add(handler);
		byte[] handlerBytes = handlerData.serialize();
		int valueLen = value == null ? 0 : value.length;
		byte[] data = new byte[handlerBytes.length + valueLen];
		System.arraycopy(handlerBytes, 0, data, 0, handlerBytes.length);
		if (valueLen > 0)
			System.arraycopy(value, 0, data, handlerBytes.length, valueLen);
		for (SharedObjectClient soClient : clients)
			soClient.addEvent(event(EVENT_SEND_MESSAGE, data));
	}

	// sends the client its queued events as one shared object message
	public void getClientUpdates(IClient client)
	{
		byte[] events;
		synchronized (this)
		{
			SharedObjectClient soClient = findClient(client);
			events = soClient == null ? null : soClient.takeEvents();
		}
		if (events != null)
			writeMessage(client, name, persistent, version, events);
	}

	public static void writeError(IClient client, String name, boolean persistent, String code, boolean useFailed)
	{
		writeMessage(client, name, persistent, 0, statusEvent(code));
	}

	public void writeSetValueError(IClient client, String name, boolean persistent, String key, String code)
	{
		writeMessage(client, name, persistent, getVersion(), statusEvent(code));
	}

	public void writeDeleteError(IClient client, String name, boolean persistent, String key, String code)
	{
		writeMessage(client, name, persistent, getVersion(), statusEvent(code));
	}

	/**
	 * Event data: the code, then the level "error", each as a length-prefixed string.
	 */
	private static byte[] statusEvent(String code)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] codeBytes = utf(code);
		bytes.write(codeBytes, 0, codeBytes.length);
		byte[] levelBytes = utf("error");
		bytes.write(levelBytes, 0, levelBytes.length);
		return event(EVENT_STATUS, bytes.toByteArray());
	}

	// header: name, version, persistence flag, reserved; AMF3 clients get the message type 16 form with its leading byte
	private static void writeMessage(IClient client, String name, boolean persistent, int version, byte[] events)
	{
		try
		{
			int encoding = client.getObjectEncoding();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// The extra zero byte is written only for clients whose object encoding is not 0.
			if (encoding != 0)
				out.write(0);
			out.writeUTF(name);
			out.writeInt(version);
			// The persistence flag is 2 for a persistent object, otherwise 0.
			out.writeInt(persistent ? 2 : 0);
			out.writeInt(0);
			out.write(events);
			ResponseFunction function = new ResponseFunction(client);
			function.createSOMessage(bytes.toByteArray(), encoding);
			client.getRespFunctions().add(function);
		}
		catch (Exception e)
		{
			// On failure nothing is queued for the client, and the events are not retried.
			WMSLoggerFactory.getLogger(SharedObject.class).error("writeMessage: " + e.toString());
		}
	}

	/**
	 * Two-byte big-endian length, then UTF-8 bytes: "ab" gives 00 02 61 62. Only the low 16 bits
	 * of the length are written.
	 */
	private static byte[] utf(String value)
	{
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		byte[] result = new byte[bytes.length + 2];
		result[0] = (byte)(bytes.length >> 8);
		result[1] = (byte)bytes.length;
		System.arraycopy(bytes, 0, result, 2, bytes.length);
		return result;
	}

	/**
	 * One type byte, a four-byte big-endian length, then the data. Empty data gives 5 bytes: the
	 * type and four zeros.
	 */
	private static byte[] event(int type, byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.allocate(5 + data.length);
		buffer.put((byte)type);
		buffer.putInt(data.length);
		buffer.put(data);
		return buffer.array();
	}

	private static byte[] changeEvent(String key, AMFData value, int objectEncoding)
	{
		AMFDataList valueData = new AMFDataList();
		valueData.add(value);
		byte[] keyBytes = utf(key);
		// Object encoding 0 serializes the value as AMF0; any other encoding uses AMF3.
		byte[] valueBytes = valueData.serialize(objectEncoding == 0 ? 0 : 3);
		byte[] data = new byte[keyBytes.length + valueBytes.length];
		System.arraycopy(keyBytes, 0, data, 0, keyBytes.length);
		System.arraycopy(valueBytes, 0, data, keyBytes.length, valueBytes.length);
		return event(EVENT_CHANGE, data);
	}

	private File getFile()
	{
		return new File(storageDir, name + FILE_EXTENSION);
	}

	/**
	 * Writes only persistent, changed objects that have a storage directory, and rewrites the
	 * whole file. A failed write leaves dirty set, so the next flush tries again.
	 */
	public synchronized void flush()
	{
		if (!persistent || !dirty || storageDir == null)
			return;
		try
		{
			File file = getFile();
			// Creates the storage directory if it does not exist yet.
			file.getParentFile().mkdirs();
			PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
			out.println("<SharedObject>");
			for (ISharedObjectSlot slot : slots.values())
			{
				out.println("\t<Slot>");
				slot.flush(out, "\t\t");
				out.println("\t</Slot>");
			}
			out.println("</SharedObject>");
			out.close();
			dirty = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error("flush: " + e.toString());
		}
	}

	/**
	 * Only child elements are read, and slots the loader rejects are skipped. On a parse error the
	 * slots read so far are kept.
	 */
	private void load()
	{
		if (storageDir == null)
			return;
		File file = getFile();
		if (!file.isFile())
			return;
		try
		{
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling())
			{
				if (node instanceof Element)
				{
					SharedObjectSlot slot = SharedObjectSlot.load((Element)node);
					if (slot != null)
					{
						slots.put(slot.getName(), slot);
						// The version resumes at the highest saved slot version, so later changes
						// keep counting up from it.
						version = Math.max(version, slot.getSlotVersion());
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error("load: " + e.toString());
		}
	}
}
