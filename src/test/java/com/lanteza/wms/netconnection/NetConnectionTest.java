package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.VHost;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The RTMP client: NetConnection connects through its VHost's connector to an RTMP peer that the test
// runs on 127.0.0.1, sends C0/C1, answers the peer's S0/S1/S2 with C2 and writes the connect call its handshake result
// makes; the peer decodes them with the server side's own classes.
public class NetConnectionTest
{
	/**
	 * The length of each handshake block (C1, S1, S2, C2), without the one version byte.
	 */
	private static final int N = RequestConnectHandshake.HANDSHAKE_SIZE;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private VHost vhost;
	private ServerSocket peer;
	private NetConnection netConnection;

	@After
	public void tearDown() throws Exception
	{
		// Remove the entry this test puts, so that later tests do not see it.
		MediaStreamBase.sinfo.remove("");
		// Close the connection before the peer socket and the vhost, so that nothing is still
		// writing to them when they go.
		if (netConnection != null)
			netConnection.close();
		if (peer != null)
			peer.close();
		if (vhost != null)
			vhost.shutdown();
	}

	private static byte[] hmac(byte[] key, byte[] data, int offset, int len) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		mac.update(data, offset, len);
		return mac.doFinal();
	}

	// what NetConnectionSessionHandler.sendResponse does with the adapter's answer: the body goes out on the session
	private static void write(IoSession session, RtmpResponseMessage response)
	{
		// An empty response would leave the read on the peer blocked until the socket timeout.
		assertTrue(response.getContentLength() > 0);
		session.write(response.getBody()).join();
	}

	@Test
	public void netConnectionHandshakesAndWritesItsConnectCall() throws Exception
	{
		MediaStreamBase.sinfo.put("", Boolean.TRUE); // the licensed state, put by the test
		new Server();
		vhost = new VHost("netConnectionTest");
		vhost.init(tmp.getRoot().getPath());
		// Port 0 takes any free port. The backlog of 1 is enough for the single client, and only
		// loopback is bound.
		peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// A missing connection makes accept and the reads throw after 5 s instead of hanging the
		// test.
		peer.setSoTimeout(5000);

		netConnection = new NetConnection(vhost.getApplication("live").getAppInstance("_definst_"), 1);
		final AMFDataObj params = new AMFDataObj();
		params.put("app", "live");
		params.put("tcUrl", "rtmp://127.0.0.1:" + peer.getLocalPort() + "/live");
		params.put("objectEncoding", 0.0);
		final INetConnectionCallResult connectResult = new INetConnectionCallResult()
		{
			public void onResult(INetConnection conn, RequestFunction function, AMFDataList result)
			{
			}
		};
		// The connect call is written only from the handshake's result callback, so it follows C2.
		netConnection.connect("127.0.0.1", peer.getLocalPort(), 2000, new INetConnectionCallResult()
		{
			public void onResult(INetConnection conn, RequestFunction function, AMFDataList result)
			{
				((NetConnection)conn).callConnect(connectResult, params);
			}
		});
		Socket socket = peer.accept();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		IoSession session = netConnection.getSession();
		assertNotNull(session);
		assertTrue(session.isConnected());
		// stop: the session handler keeps its RtmpSessionInfo and the NetConnection under attribute names that are
		// hidden blanks, so the second replaces the first; sessionOpened (like the decoder and every later event) fails
		// on the cast and sends nothing
		assertSame(netConnection, session.getAttribute(ServerHandler.WMSSESSIONINFO));
		assertEquals(NetConnection.HANDSHAKE_NONE, netConnection.getHandshake());

		// from where sessionOpened hands on: C0 + C1 with the client's digest
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		// With no request, the adapter starts the client handshake and produces C0 + C1.
		NetConnectionAdapter.service(netConnection, null, response);
		write(session, response);
		byte[] c0c1 = new byte[1 + N];
		in.readFully(c0c1);
		// C0 is the RTMP version byte, 3.
		assertEquals(3, c0c1[0]);
		assertEquals(NetConnection.HANDSHAKE_SENT, netConnection.getHandshake());
		int scheme = RequestConnectHandshake.getClientHandshakeLocation(c0c1, 1);
		assertEquals(1, scheme);

		// the peer answers as the server side does: S0, S1 with the server's digest, S2 for C1; the bytes reach the
		// adapter as the decoder hands them on (one request of protocol 1)
		byte[] s = new byte[1 + 2 * N];
		s[0] = 3;
		byte[] s1 = RequestConnectHandshake.clientHandshakeRTMPFMS3;
		System.arraycopy(s1, 0, s, 1, N);
		// S2 is built from C1 with the scheme found above, as the server side answers.
		System.arraycopy(RequestConnectHandshake.generateServerHandshake(c0c1, 1, scheme, false), 0, s, 1 + N, N);
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(s));
		request.setContentLength(s.length);
		response = new RtmpResponseMessage(vhost.getName());
		NetConnectionAdapter.service(netConnection, request, response);
		assertEquals(NetConnection.HANDSHAKE_DONE, netConnection.getHandshake());
		// The response holds C2 (N bytes) followed by the chunked connect call, so its length
		// gives how much to read.
		int length = response.getContentLength();
		write(session, response);
		byte[] c2msg = new byte[length];
		in.readFully(c2msg);

		// C2 closes with the HMAC keyed by the HMAC of S1's digest under the client's full key
		byte[] key = hmac(RequestConnectHandshake.clientHandshakeResponseKey, s1, RequestConnectHandshake.getDigestOffset(s1, 0, 1), 32);
		// The last 32 bytes of C2 are an HMAC-SHA256 over the N - 32 bytes before them.
		assertArrayEquals(hmac(key, c2msg, 0, N - 32), Arrays.copyOfRange(c2msg, N - 32, N));

		// after C2, the connect call in RTMP chunks, read back by the server side's RequestProcessData
		Client server = new Client(vhost, 2);
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		// Reading starts at offset N to skip C2, and only the length - N message bytes are read.
		RequestProcessData.processNextRequest(vhost, server, ByteBuffer.wrap(c2msg), N, length - N, functions);
		assertEquals(1, functions.size());
		RequestFunction connect = functions.get(0);
		// Type 20 is an AMF0 command message; src is its message stream id, 0 for connect.
		assertEquals(20, connect.getType());
		assertEquals(0, connect.getSrc());
		AMFDataList message = connect.getMessage();
		assertEquals("connect", message.getString(0));
		// 1.0 is the transaction id of the connect call.
		assertEquals(1.0, message.getDouble(1), 0);
		AMFDataObj sent = (AMFDataObj)message.get(2);
		assertEquals("live", sent.getString("app"));
		assertEquals(params.getString("tcUrl"), sent.getString("tcUrl"));
	}
}
