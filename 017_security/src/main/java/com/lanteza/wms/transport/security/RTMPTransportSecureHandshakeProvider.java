/*
 * Answers the client's handshake with a Diffie-Hellman key exchange. generateServerHandshake
 * derives where each side's 128-byte public key sits in its handshake block from four bytes of
 * that block, writes a fresh server key into sendBuffer, reads the client key from receiveBuffer
 * and computes the shared secret. applyRtmpEncryption then keys one inbound and one outbound
 * IRTMPEncrypt handler from MACs of the two public keys under that secret and sets both on the
 * Client. Failures are logged and never thrown to the caller.
 */
package com.lanteza.wms.transport.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.IRTMPTransportSecureHandshakeProvider;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RequestConnectHandshake;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Secure handshake provider that performs a Diffie-Hellman key exchange with
 * the client during the RTMP handshake and installs RC4 encryption handlers
 * on the client, keyed from the shared secret.
 */
public class RTMPTransportSecureHandshakeProvider implements IRTMPTransportSecureHandshakeProvider
{
	
	private static int getDigestOffsetHigh(byte[] buffer, int offset)
	{
		int res = 0;
		for (int i = 1532; i <= 1535; i++)
			res += buffer[offset + i] & 0xff;

		// The sum of bytes 1532..1535 lies in 0..1020, so the result lies in 772..1403, and a
		// 128-byte key placed there ends by index 1530, clear of those four bytes. For example,
		// bytes 1, 2, 3 and 4 sum to 10, which gives 782.
		res = (res % 632) + 772;

		return res;
	}

	private static int getDigestOffsetLow(byte[] buffer, int offset)
	{
		int res = 0;
		for (int i = 768; i <= 771; i++)
			res += buffer[offset + i] & 0xff;

		// The result lies in 8..639, so a 128-byte key ends by index 766, before the bytes
		// 768..771 that choose the offset. For example, a sum of 700 gives 700 % 632 + 8 = 76.
		res = (res % 632) + 8;

		return res;
	}

	/**
	 * Returns null after logging when getting the algorithm, initialising the key or computing the
	 * MAC throws.
	 */
	private static byte[] computeHmac(byte[] plainText, byte[] key)
	{
		// compute the HMAC of plainText using key; null on failure
		byte[] hmacSHA256Code = null;
		try
		{
			Mac mac = Mac.getInstance(FileChunk.getChars(6, ""));
			SecretKeySpec secretKey = new SecretKeySpec(key, Base64.insert("", 30));
			mac.init(secretKey);
			mac.update(plainText);

			hmacSHA256Code = mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.insert("", 161)+e.toString());
		}
		return hmacSHA256Code;
	}

	private static void applyRtmpEncryption(Client client, byte[] clientPublicKey, byte[] serverPublicKey, byte[] sharedKey)
	{
		try
		{
			// set encryption handlers
			byte[] computedClientGenerated = computeHmac(serverPublicKey, sharedKey);
			IRTMPEncrypt inboundEncryptHandler = new RC4();
			// Each handler is keyed with only the first 16 bytes of its MAC: the inbound handler
			// from the MAC over the server key, the outbound handler from the MAC over the client
			// key.
			inboundEncryptHandler.setKey(computedClientGenerated, 0, 16);
			client.setRTMPEncryptHandlerIn(inboundEncryptHandler);
			byte[] computedServerGenerated = computeHmac(clientPublicKey, sharedKey);
			IRTMPEncrypt outboundEncryptHandler = new RC4();
			outboundEncryptHandler.setKey(computedServerGenerated, 0, 16);
			byte[] buffer = new byte[1536];
			// advance the outbound keystream by one handshake length; the output is discarded
			outboundEncryptHandler.encrypt(buffer, 0, buffer.length);
			// If anything throws after the inbound handler is set, the client keeps that handler
			// with no outbound one, and the error is only logged.
			client.setRTMPEncryptHandlerOut(outboundEncryptHandler);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.insert("", 111)+e.toString());
		}
	}

	@Override
	public byte getServerHandshakeType(byte requestedHandshakeType)
	{
		// The requested handshake type is returned unchanged.
		return requestedHandshakeType;
	}

	@Override
	public void generateServerHandshake(byte[] sendBuffer, Client client, byte[] receiveBuffer, int receiveOffset, int clientType)
	{
		try
		{
			// Bytes 1532..1535 of sendBuffer must already be filled before this call, because they
			// pick where the server key is written.
			int serverDHOffset = getDigestOffsetHigh(sendBuffer, 0);
			// A clientType of zero or below finds the client key by the low scheme, and any
			// positive value uses the high scheme.
			int clientDHOffset = clientType <= 0 ? getDigestOffsetLow(receiveBuffer, receiveOffset) : getDigestOffsetHigh(receiveBuffer, receiveOffset);

			KeyPairGenerator keyPairGen;
			PrivateKey serverPrivateKey = null;
			byte[] serverPublicKeyByteArray = null;
			byte[] sharedKey = null;

			DHParameterSpec dhPartSpec = new DHParameterSpec(RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake, 1023);
			keyPairGen = KeyPairGenerator.getInstance(Base64.insert("", 4));
			keyPairGen.initialize(dhPartSpec);
			KeyPair keyPair = keyPairGen.genKeyPair();
			serverPrivateKey = keyPair.getPrivate();
			DHPublicKey serverPublicKey = (DHPublicKey) keyPair.getPublic();
			// The public value is turned into bytes through its hex text, which drops leading
			// zeros, so the result can be shorter than 128 bytes.
			byte[] y = BufferUtils.decodeHexString(serverPublicKey.getY().toString(16));

			if (y != null)
			{
				if (y.length < 128)
				{
					// BigInteger wasn't 128 bytes, pad
					serverPublicKeyByteArray = new byte[128];
					// Left-pads with zeros, so a 127-byte value lands at index 1.
					System.arraycopy(y, 0, serverPublicKeyByteArray, 128 - y.length, y.length);
				}
				else
				{
					serverPublicKeyByteArray = y;
				}
				System.arraycopy(serverPublicKeyByteArray, 0, sendBuffer, serverDHOffset, serverPublicKeyByteArray.length);

				// Generate the shared secret
				int x = 0;
				byte[] clientPublicKeyByteArray;
				// Leading zero bytes of the client key are skipped before parsing. With two of
				// them, the array is 126 bytes long.
				while (receiveBuffer[receiveOffset + clientDHOffset + x] == 0x00)
					x++;
				clientPublicKeyByteArray = new byte[128 - (x)];
				System.arraycopy(receiveBuffer, receiveOffset + clientDHOffset + x, clientPublicKeyByteArray, 0, clientPublicKeyByteArray.length);
				KeyFactory keyFactory = KeyFactory.getInstance(Base64.insert("", -27));
				DHPublicKey clientPublicKey = (DHPublicKey) keyFactory.generatePublic(new DHPublicKeySpec(new BigInteger(BufferUtils.encodeHexString(clientPublicKeyByteArray), 16), RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake));
				KeyAgreement serverAgreement = KeyAgreement.getInstance(FileChunk.getChars(99, ""));
				serverAgreement.init(serverPrivateKey);
				serverAgreement.doPhase(clientPublicKey, true);

				sharedKey = serverAgreement.generateSecret();
				// For the MACs, the full 128 bytes are re-read as received, leading zeros
				// included, so the MAC covers the key exactly as it was sent.
				if (clientPublicKeyByteArray.length != 128)
				{
					clientPublicKeyByteArray = new byte[128];
					System.arraycopy(receiveBuffer, receiveOffset + clientDHOffset, clientPublicKeyByteArray, 0, clientPublicKeyByteArray.length);
				}
				applyRtmpEncryption(client, clientPublicKeyByteArray, serverPublicKeyByteArray, sharedKey);
			}
		}
		catch (Exception e)
		{
			// A failure is only logged, so sendBuffer may already hold the server key while no
			// encryption handlers are set.
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.getChars(40, "")+e.toString());
		}
	}

}
