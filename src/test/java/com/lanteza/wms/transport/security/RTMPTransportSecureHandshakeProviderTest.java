package com.lanteza.wms.transport.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPSessionTest;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.server.RtmpRequestDecoder;
import com.lanteza.wms.vhost.VHost;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

import org.apache.mina.common.IoSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The secure (encrypted) RTMP handshake answered by RTMPTransportSecureHandshakeProvider, and its rules.
public class RTMPTransportSecureHandshakeProviderTest
{
	private static final int N = RequestConnectHandshake.HANDSHAKE_SIZE;

	@BeforeClass
	public static void setUp()
	{
		RTMPSessionTest.setUp();
	}

	@AfterClass
	public static void tearDown()
	{
		RTMPSessionTest.tearDown();
	}

	private static int dhOffsetHigh(byte[] b, int off)
	{
		int sum = 0;
		for (int i = 1532; i < 1536; i++)
			sum += b[off + i] & 0xFF;
		return sum % 632 + 772;
	}

	@Test
	public void secureHandshakeIsAnsweredByTheProviderUpToItsKeyExchange() throws Exception
	{
		// the client's DH key pair over the handshake's group, made by the JDK
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
		generator.initialize(new DHParameterSpec(RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake));
		KeyPair clientKeys = generator.generateKeyPair();
		byte[] y = ((DHPublicKey)clientKeys.getPublic()).getY().toByteArray();
		byte[] clientPublic = new byte[128];
		int n = Math.min(128, y.length);
		System.arraycopy(y, y.length - n, clientPublic, 128 - n, n);

		// C0 = 6 (encrypted), C1 with the public key at its DH offset and the client's digest after bytes 8..11
		byte[] c1 = new byte[N];
		new Random(11).nextBytes(c1);
		c1[4] = 9;
		System.arraycopy(clientPublic, 0, c1, dhOffsetHigh(c1, 0), 128);
		int digestPos = RequestConnectHandshake.getDigestOffset(c1, 0, 1);
		byte[] digest = RequestConnectHandshake.calculateDigest(Mac.getInstance("HmacSHA256"), RequestConnectHandshake.clientHandshakeResponseKey,
			RequestConnectHandshake.CLIENT_KEY_SHORT, c1, 0, digestPos);
		System.arraycopy(digest, 0, c1, digestPos, 32);
		byte[] c0c1 = new byte[N + 1];
		c0c1[0] = 6;
		System.arraycopy(c1, 0, c0c1, 1, N);

		IoSession session = RTMPSessionTest.session();
		Client client = RTMPSessionTest.open(session);
		byte[] s = RTMPSessionTest.send(new RtmpRequestDecoder(), session, client.getClientId(), c0c1);

		// the provider named by the VHost (default: this part's class) answers: S0 keeps the encrypted type
		assertTrue(RequestConnectHandshake.getSecureHandshakeProvider(client.getVHost()) instanceof RTMPTransportSecureHandshakeProvider);
		assertTrue(client.isEncrypted());
		assertEquals(1 + N + N, s.length);
		assertEquals(6, s[0]);
		byte[] s1 = Arrays.copyOfRange(s, 1, 1 + N);
		assertTrue(RequestConnectHandshake.verifyDigest(Mac.getInstance("HmacSHA256"), RequestConnectHandshake.serverHandshakeResponseKey,
			RequestConnectHandshake.SERVER_KEY_SHORT, s1, 0, RequestConnectHandshake.getDigestOffset(s1, 0, 1)));
		// stop: the provider asks KeyPairGenerator for an algorithm whose name is a hidden (blank) string, so no
		// server key is made, no shared secret is derived and no RC4 handlers are installed on the client
		assertNull(client.getRTMPEncryptHandlerIn());
		assertNull(client.getRTMPEncryptHandlerOut());
	}

	@Test
	public void providerIsTakenFromTheVHostProperty() throws Exception
	{
		VHost vhost = new VHost("secureProviderTest");
		vhost.getProperties().setProperty(RequestConnectHandshake.PROVIDER_PROPERTY, "com.lanteza.wms.transport.security.NoSuchProvider");
		assertNull(RequestConnectHandshake.getSecureHandshakeProvider(vhost));
		// without a provider, S1 of an encrypted connection is still made, with the server's version and digest
		byte[] c0c1 = new byte[N + 1];
		byte[] s1 = RequestConnectHandshake.generateServerHandshake(new Client(vhost, 5), c0c1, 1, 1, true);
		assertArrayEquals(new byte[]{0, 0, 0, 0, 3, 5, 1, 1}, Arrays.copyOf(s1, 8));
		assertTrue(RequestConnectHandshake.verifyDigest(Mac.getInstance("HmacSHA256"), RequestConnectHandshake.serverHandshakeResponseKey,
			RequestConnectHandshake.SERVER_KEY_SHORT, s1, 0, RequestConnectHandshake.getDigestOffset(s1, 0, 1)));
	}

	@Test
	public void dhKeyOffsets() throws Exception
	{
		Method high = RTMPTransportSecureHandshakeProvider.class.getDeclaredMethod("getDigestOffsetHigh", byte[].class, int.class);
		Method low = RTMPTransportSecureHandshakeProvider.class.getDeclaredMethod("getDigestOffsetLow", byte[].class, int.class);
		high.setAccessible(true);
		low.setAccessible(true);
		byte[] b = new byte[N + 2];
		Arrays.fill(b, 2 + 1532, 2 + 1536, (byte)0xFF);   // 1020 % 632 = 388
		Arrays.fill(b, 2 + 768, 2 + 772, (byte)100);       // 400 % 632 = 400
		assertEquals(388 + 772, high.invoke(null, b, 2));
		assertEquals(400 + 8, low.invoke(null, b, 2));
	}

	private static String rc4(String key, String plain)
	{
		RC4 rc4 = new RC4();
		byte[] k = key.getBytes(StandardCharsets.US_ASCII);
		rc4.setKey(k, 0, k.length);
		byte[] data = plain.getBytes(StandardCharsets.US_ASCII);
		rc4.encrypt(data, 0, data.length);
		return BufferUtils.encodeHexString(data).toUpperCase();
	}

	@Test
	public void rc4PublishedVectorsAndStream()
	{
		assertEquals("BBF316E8D940AF0AD3", rc4("Key", "Plaintext"));
		assertEquals("1021BF0420", rc4("Wiki", "pedia"));
		assertEquals("45A01F645FC35B383552544B9BF5", rc4("Secret", "Attack at dawn"));

		// one end encrypts in pieces, the other decrypts in one go with the key taken from inside a larger buffer
		byte[] key = {0, 0, 'S', 'e', 'c', 'r', 'e', 't', 0};
		byte[] data = "Attack at dawn".getBytes(StandardCharsets.US_ASCII);
		RC4 out = new RC4();
		out.setKey(key, 2, 6);
		out.encrypt(data, 0, 5);
		out.encrypt(data, 5, data.length - 5);
		assertEquals("45A01F645FC35B383552544B9BF5", BufferUtils.encodeHexString(data).toUpperCase());
		RC4 in = new RC4();
		in.setKey(key, 2, 6);
		in.encrypt(data, 0, data.length);
		assertEquals("Attack at dawn", new String(data, StandardCharsets.US_ASCII));
	}
}
