package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Shared objects: SO messages (type 19) of two clients go the way RTMPRequestAdapter takes them
// past the handshake (RequestProcessData -> RequestProcessFunctions -> RequestProcessSO -> SharedObjectActions) to
// the application instance's shared objects; a slot set by one client is synced to the other.
public class SharedObjectSyncTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private VHost vhost;

	@After
	public void tearDown()
	{
		MediaStreamBase.sinfo.remove("");
		if (vhost != null)
			vhost.shutdown();
	}

	/**
	 * Event layout: one type byte, a 4-byte big-endian length, then the data; type 1 with no data
	 * is 5 bytes.
	 */
	private static byte[] event(int type, byte[] data) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(type);
		out.writeInt(data.length);
		out.write(data);
		return bytes.toByteArray();
	}

	/**
	 * writeUTF writes a 2-byte length and then the bytes: "msg" becomes 5 bytes, 00 03 'm' 's'
	 * 'g'.
	 */
	private static byte[] utf(String s) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF(s);
		return bytes.toByteArray();
	}

	// a client's SO message on the wire: chunked by ResponseFunction, read back by the server side into the client
	private void send(Client client, String soName, byte[]... events) throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		// After the name come three ints; events() reads the first back as the version.
		out.writeUTF(soName);
		out.writeInt(0);
		out.writeInt(0);   // not persistent
		out.writeInt(0);
		for (byte[] e : events)
			out.write(e);
		// The sending client only serves the chunking; the message is then read as arriving from
		// the given client.
		ResponseFunction function = new ResponseFunction(new Client(vhost, 99));
		function.createSOMessage(body.toByteArray(), 0);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		function.write(wire, 128);
		List<RequestFunction> rfl = new ArrayList<RequestFunction>();
		// The whole wire image is handed over as one read, from offset 0 for its full size.
		RequestProcessData.processNextRequest(vhost, client, ByteBuffer.wrap(wire.toByteArray()), 0, wire.size(), rfl);
		RequestProcessFunctions.processFunctions(vhost, client, rfl);
	}

	// what RTMPRequestAdapter writes to a client after a request: its SO updates, as RTMP chunks, decoded back
	private List<RequestFunction> receive(Client client)
	{
		// Called for its effect of queueing the client's pending updates onto its response
		// functions before they are written.
		client.getSharedObjectUpdates();
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		client.getRespFunctions().output(wire, client.getSendChunkSize());
		List<RequestFunction> rfl = new ArrayList<RequestFunction>();
		// A separate client decodes the output, so the receiving client's own state is not
		// touched.
		RequestProcessData.processNextRequest(vhost, new Client(vhost, 98), ByteBuffer.wrap(wire.toByteArray()), 0, wire.size(), rfl);
		return rfl;
	}

	// "name v<version> type[:key]..." of a type 19 message
	private static String events(RequestFunction message) throws Exception
	{
		assertEquals(19, message.getType());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(message.getData()));
		// The version follows the name; the two ints after it are skipped.
		StringBuilder sb = new StringBuilder(in.readUTF() + " v" + in.readInt());
		in.readInt();
		in.readInt();
		while (in.available() > 0)
		{
			int type = in.read();
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			sb.append(" ").append(type);
			if (type == 4 || type == 5)
				sb.append(":").append(new DataInputStream(new ByteArrayInputStream(data)).readUTF());
			// The value follows the key's 2-byte length and bytes; using data[1] alone holds only
			// for keys under 128 bytes ("msg": 2 + 3 = 5).
			if (type == 4)
				sb.append("=").append(new AMFDataList(java.util.Arrays.copyOfRange(data, 2 + data[1], data.length)).getString(0));
		}
		return sb.toString();
	}

	@Test
	public void slotSetByOneClientIsSyncedToTheOther() throws Exception
	{
		MediaStreamBase.sinfo.put("", Boolean.TRUE); // the licensed state, put by the test
		new Server();
		vhost = new VHost("soSyncTest");
		vhost.init(tmp.getRoot().getPath());
		IApplicationInstance appInstance = vhost.getApplication("chat").getAppInstance("_definst_");
		Client a = new Client(vhost, 1);
		Client b = new Client(vhost, 2);
		a.init(appInstance);   // as ModuleConnect does on connect
		b.init(appInstance);
		ISharedObjects sharedObjects = appInstance.getSharedObjects(false);

		// the application instance's default access strings are hidden blanks: the use is refused with a status event
		send(a, "room", event(1, new byte[0]));
		assertNull(sharedObjects.get("room"));
		assertEquals("room v0 7", events(receive(a).get(0)));

		// with access set on the clients (what the hidden application settings would give them)
		for (Client c : new Client[]{a, b})
		{
			c.setSharedObjectReadAccess("*");
			c.setSharedObjectWriteAccess("*");
		}
		// b uses the object before a's change, so it is already a subscriber when the slot is set.
		send(b, "room", event(1, new byte[0]));
		AMFDataList value = new AMFDataList();
		value.add(new AMFDataItem("hello"));
		byte[] key = utf("msg");
		byte[] valueBytes = value.serialize();
		byte[] slot = new byte[key.length + valueBytes.length];
		System.arraycopy(key, 0, slot, 0, key.length);
		System.arraycopy(valueBytes, 0, slot, key.length, valueBytes.length);
		// Slot data is the key in writeUTF form followed directly by the serialized AMF value.
		send(a, "room", event(1, new byte[0]), event(3, slot));

		ISharedObject so = sharedObjects.get("room");
		assertNotNull(so);
		assertEquals("hello", ((SharedObject)so).getProperty("msg").getValue());
		// the setter gets use-success, clear and the success of its change; the other client the change itself
		assertEquals("room v1 11 8 5:msg", events(receive(a).get(0)));
		List<RequestFunction> toB = receive(b);
		// b gets exactly one message, holding its use success and the change.
		assertEquals(1, toB.size());
		assertEquals("room v1 11 8 4:msg=hello", events(toB.get(0)));
		// A second pull after the updates were written must queue nothing new.
		b.getSharedObjectUpdates();
		assertFalse("nothing is sent twice", b.getRespFunctions().isPending());
	}
}
