package com.lanteza.wms.plugin.security.encryption;

import static org.junit.Assert.*;

import org.junit.Test;

// the cipher of the live repeater's challenge (LiveMediaStreamReceiver)
public class TEATest
{
	@Test
	public void zeroKeyAndBlockGiveTheReferenceVectorAndRoundTrip() throws Exception
	{
		String zeros16 = new String(new char[16]);
		// TEA reference vector: key 0, plain text 0 -> 41ea3a0a 94baa940
		assertEquals("41ea3a0a94baa940", TEA.encrypt(new String(new char[8]), zeros16).toLowerCase());
		String cipher = TEA.encrypt("challenge-1234", "0123456789abcdef");
		// The 14 characters are padded to two 8-byte blocks, and hex turns 16 bytes into 32
		// characters.
		assertEquals(32, cipher.length());
		assertEquals("challenge-1234", TEA.decrypt(cipher, "0123456789abcdef"));
		// Changing a single key character must not give back the plain text.
		assertFalse("challenge-1234".equals(TEA.decrypt(cipher, "0123456789abcdeX")));
	}
}
