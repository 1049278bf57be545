package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import javax.crypto.Mac;

import org.junit.Test;

// Rules: the plain handshake's digest offsets and its answer to a client's C1 in each digest scheme.
public class RequestConnectHandshakeTest
{
	private static final int N = RequestConnectHandshake.HANDSHAKE_SIZE;

	@Test
	public void digestOffsets()
	{
		byte[] b = new byte[N];
		Arrays.fill(b, 8, 12, (byte)200);       // 800 % 728 = 72, after bytes 8..11
		Arrays.fill(b, 772, 776, (byte)0xFF);   // 1020 % 728 = 292, after bytes 772..775
		assertEquals(72 + 12, RequestConnectHandshake.getDigestOffset(b, 0, 1));
		assertEquals(292 + 776, RequestConnectHandshake.getDigestOffset(b, 0, 0));
		// The offset counts from the given start, so the same bytes one position into a longer
		// array, as after C0, give the same result.
		byte[] shifted = new byte[N + 1];
		System.arraycopy(b, 0, shifted, 1, N);
		assertEquals(72 + 12, RequestConnectHandshake.getDigestOffset(shifted, 1, 1));
	}

	// C1 closed by the client's digest in the given scheme, as a Flash Player sends it
	private static byte[] clientC1(int scheme) throws Exception
	{
		byte[] c1 = new byte[N];
		// A seed per scheme keeps each C1 the same on every run.
		new Random(scheme + 7).nextBytes(c1);
		int pos = RequestConnectHandshake.getDigestOffset(c1, 0, scheme);
		byte[] digest = RequestConnectHandshake.calculateDigest(Mac.getInstance("HmacSHA256"), RequestConnectHandshake.clientHandshakeResponseKey,
			RequestConnectHandshake.CLIENT_KEY_SHORT, c1, 0, pos);
		// The digest is written at the offset its own scheme gives, which is where
		// getClientHandshakeLocation looks for it.
		System.arraycopy(digest, 0, c1, pos, 32);
		return c1;
	}

	@Test
	public void serverAnswersEachClientScheme() throws Exception
	{
		// Runs scheme 1, then 0, then -1, where -1 means no digest was found.
		for (int scheme = 1; scheme >= -1; scheme--)
		{
			byte[] c0c1 = new byte[N + 1];
			if (scheme >= 0)
				System.arraycopy(clientC1(scheme), 0, c0c1, 1, N);
			else
				new Random(3).nextBytes(c0c1);   // no digest anywhere
			// C0 is the version byte 3, and C1 follows it from offset 1.
			c0c1[0] = 3;
			assertEquals(scheme, RequestConnectHandshake.getClientHandshakeLocation(c0c1, 1));
			byte[] s2 = RequestConnectHandshake.generateServerHandshake(c0c1, 1, scheme, false);
			if (scheme < 0)
			{
				// With no digest in C1, S2 is C1 returned unchanged.
				assertArrayEquals(Arrays.copyOfRange(c0c1, 1, N + 1), s2);
				continue;
			}
			int pos = RequestConnectHandshake.getDigestOffset(c0c1, 1, scheme);
			// The S2 key is the HMAC of the client's 32-byte digest under the server key. The last
			// 32 bytes of S2 are the HMAC of the rest of S2 under that key.
			byte[] key = RTMPSessionTest.hmac(RequestConnectHandshake.serverHandshakeResponseKey, c0c1, 1 + pos, 32);
			assertArrayEquals(RTMPSessionTest.hmac(key, s2, 0, N - 32), Arrays.copyOfRange(s2, N - 32, N));
		}
		assertEquals(3, RequestConnectHandshake.getServerHandshakeType((byte)3));
	}

	@Test
	public void serverS1CarriesItsDigestAndVersion() throws Exception
	{
		byte[] s1 = RequestConnectHandshake.clientHandshakeRTMPFMS3;
		assertEquals(N, s1.length);
		// A four-byte zero time, then the four version bytes.
		assertArrayEquals(new byte[]{0, 0, 0, 0, 3, 5, 1, 1}, Arrays.copyOf(s1, 8));
		assertTrue(RequestConnectHandshake.verifyDigest(Mac.getInstance("HmacSHA256"), RequestConnectHandshake.serverHandshakeResponseKey,
			RequestConnectHandshake.SERVER_KEY_SHORT, s1, 0, RequestConnectHandshake.getDigestOffset(s1, 0, 1)));
		// a client that finds no digest in S1 echoes it as C2
		byte[] plain = s1.clone();
		// Flipping one digest bit is enough to make S1 count as digest-less.
		plain[RequestConnectHandshake.getDigestOffset(s1, 0, 1)] ^= 1;
		assertArrayEquals(plain, RequestConnectHandshake.generateClientResponse(plain, 0));
		assertFalse(Arrays.equals(s1, RequestConnectHandshake.generateClientResponse(s1, 0)));
	}
}
