package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.RtmpRequestDecoder;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// An RTMP session from where ServerHandler hands an open session on: RtmpRequestDecoder ->
// RTMPRequestAdapter (open, handshake, chunked messages) -> RequestProcessData/RequestProcessFunctions.
public class RTMPSessionTest
{
	public static final String VHOST = "rtmpSessionTest";
	public static IVHost vhost;

	@BeforeClass
	public static void setUp()
	{
		// what Server.start does for the client ids before any session
		Server server = new Server();
		server.getClientIdGenerator().init(server.getProperties());
		vhost = VHostSingleton.getInstance(VHOST, true);
	}

	@AfterClass
	public static void tearDown()
	{
		VHostSingleton.remove(VHOST);
		vhost = null;
	}

	// the open step of ServerHandler.processMessage: a request of type 1 with no client yet makes the client
	public static Client open(IoSession session)
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
		sessionInfo.setVHost((com.lanteza.wms.vhost.VHost)vhost);
		session.setAttribute(ServerHandler.WMSSESSIONINFO, sessionInfo);
		RtmpRequestMessage open = new RtmpRequestMessage(sessionInfo, VHOST, 1, false);
		open.setType(1);
		open.setClientId(-1);
		open.setVHost(vhost);
		RtmpResponseMessage openResponse = new RtmpResponseMessage(VHOST);
		RTMPRequestAdapter.service(open, openResponse);
		return (Client)vhost.getClient(openResponse.getClientId());
	}

	// an IoSession that holds attributes only, as the decoder and the adapter use it
	public static IoSession session()
	{
		final Map<Object, Object> attributes = new HashMap<Object, Object>();
		return (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[]{IoSession.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method m, Object[] args)
			{
				if (m.getName().equals("getAttribute"))
					return attributes.get(args[0]);
				if (m.getName().equals("setAttribute"))
					return attributes.put(args[0], args.length > 1 ? args[1] : Boolean.TRUE);
				Class<?> r = m.getReturnType();
				return r == boolean.class ? Boolean.FALSE : r == int.class ? Integer.valueOf(0) : r == long.class ? Long.valueOf(0) : null;
			}
		});
	}

	// the bytes go through the decoder as MINA hands them on, then to the adapter, as ServerHandler.serviceAndRespond does
	public static byte[] send(RtmpRequestDecoder decoder, IoSession session, int clientId, byte[] bytes) throws Exception
	{
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		assertEquals(MessageDecoderResult.OK, decoder.decodable(session, buffer));
		final List<Object> out = new ArrayList<Object>();
		decoder.decode(session, buffer, new ProtocolDecoderOutput()
		{
			public void write(Object message)
			{
				out.add(message);
			}

			public void flush()
			{
			}
		});
		assertEquals(1, out.size());
		RtmpRequestMessage request = (RtmpRequestMessage)out.get(0);
		assertEquals(1, request.getProtocol());
		request.setVHostName(VHOST);
		request.setVHost(vhost);
		request.setClientId(clientId);
		RtmpResponseMessage response = new RtmpResponseMessage(VHOST);
		RTMPRequestAdapter.service(request, response);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (ByteBuffer bb : response.getBodyList())
		{
			byte[] b = new byte[bb.remaining()];
			bb.get(b);
			all.write(b);
		}
		return all.toByteArray();
	}

	public static byte[] hmac(byte[] key, byte[] data, int offset, int len) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		mac.update(data, offset, len);
		return mac.doFinal();
	}

	@Test
	public void rtmpSessionFromOpenThroughHandshakeToConnect() throws Exception
	{
		IoSession session = session();
		Client client = open(session);
		assertNotNull(client);
		int clientId = client.getClientId();
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(ServerHandler.WMSSESSIONINFO);

		// C0 + C1 (with its digest) -> S0 + S1 + S2
		RtmpRequestDecoder decoder = new RtmpRequestDecoder();
		byte[] c1 = RequestConnectHandshake.generateClientHandshake();
		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		System.arraycopy(c1, 0, c0c1, 1, 1536);
		byte[] s = send(decoder, session, clientId, c0c1);
		assertEquals(1, sessionInfo.getProtocol());
		assertEquals(1 + 1536 + 1536, s.length);
		assertEquals(3, s[0]);
		byte[] s1 = new byte[1536];
		System.arraycopy(s, 1, s1, 0, 1536);
		// S1 carries the server's digest: the client's answer is then a digest-keyed C2, not the echo of S1
		byte[] c2 = RequestConnectHandshake.generateClientResponse(s1, 0);
		assertFalse(java.util.Arrays.equals(s1, c2));
		// S2 closes with the HMAC keyed by the HMAC of C1's digest under the server's full key
		int c1DigestPos = RequestConnectHandshake.getDigestOffset(c1, 0, 1);
		byte[] s2Key = hmac(RequestConnectHandshake.serverHandshakeResponseKey, c1, c1DigestPos, 32);
		byte[] s2Digest = new byte[32];
		System.arraycopy(s, 1 + 1536 + 1536 - 32, s2Digest, 0, 32);
		assertArrayEquals(hmac(s2Key, s, 1 + 1536, 1536 - 32), s2Digest);
		assertEquals(1, client.getHandshake());

		// C2, then a set-chunk-size of 100 and a connect call split into chunks of 100, built with the project's classes
		Client writer = new Client(vhost, 1);
		ByteArrayOutputStream messages = new ByteArrayOutputStream();
		ResponseFunction chunkSize = new ResponseFunction(writer, new AMFObj(2));
		chunkSize.setType(1);
		chunkSize.setMessageBytes(BufferUtils.intToByteArray(100));
		chunkSize.write(messages, 128);
		AMFDataList connect = new AMFDataList();
		connect.add(new AMFDataItem("connect"));
		connect.add(new AMFDataItem(1.0));
		AMFDataObj params = new AMFDataObj();
		params.put("app", "live");
		params.put("flashVer", "WIN 11,1,102,55");
		params.put("tcUrl", "rtmp://localhost/live/_definst_");
		params.put("objectEncoding", 0.0);
		connect.add(params);
		ResponseFunction call = new ResponseFunction(writer, new AMFObj(3));
		call.setType(20);
		byte[] connectBytes = connect.serialize();
		call.setMessageBytes(connectBytes);
		call.write(messages, 100);
		byte[] msg = messages.toByteArray();
		byte[] c2msg = new byte[1536 + msg.length];
		System.arraycopy(c2, 0, c2msg, 0, 1536);
		System.arraycopy(msg, 0, c2msg, 1536, msg.length);
		byte[] r = send(decoder, session, clientId, c2msg);

		assertEquals(3, client.getHandshake());
		assertEquals(100, client.getReceiveChunkSize());
		// the chunks of the call were joined into one AMF0 command message of its full size on chunk stream 3
		AMFObj obj3 = (AMFObj)client.getReqAMFObjs().get(3);
		assertEquals(connectBytes.length, obj3.getSize());
		assertEquals(20, obj3.getType());
		assertTrue(obj3.isByteContainerEmpty());
		assertNull(client.getLeftOverData());
		// stop: RequestProcessFunctions compares the call's name with a hidden string, so "connect" does not reach
		// ModuleConnect; no application instance is attached and nothing is answered
		assertNull(client.getAppInstance());
		assertFalse(client.isConnected());
		assertEquals(0, r.length);
	}

	@Test
	public void clientWithoutVersionGetsItsC1Echoed() throws Exception
	{
		IoSession session = session();
		Client client = open(session);
		byte[] c0c1 = new byte[1537];
		new java.util.Random(5).nextBytes(c0c1);
		c0c1[0] = 3;
		c0c1[5] = 0;   // C1's version bytes start with 0: the old handshake
		byte[] s = send(new RtmpRequestDecoder(), session, client.getClientId(), c0c1);
		assertEquals(3, s[0]);
		assertArrayEquals(java.util.Arrays.copyOfRange(c0c1, 1, 1537), java.util.Arrays.copyOfRange(s, 1537, 3073));
		assertFalse(client.isEncrypted());
	}

	// a request of the default protocol (3) without a request string decodes without a command
	@Test
	public void requestWithoutRequestStringDecodesItsHeader()
	{
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.decodeHeader(vhost, null, null, null, null);
		assertEquals(3, request.getProtocol());
		assertEquals(-1, request.getClientId());
	}
}
