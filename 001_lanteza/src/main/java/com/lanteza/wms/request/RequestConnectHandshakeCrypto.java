package com.lanteza.wms.request;

import java.math.BigInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// The per-thread HMAC and Diffie-Hellman material of the RTMP handshake (made by RequestConnectHandshakeCryptoFactory).
public class RequestConnectHandshakeCrypto
{
	public Mac serverMac1 = null;
	public SecretKeySpec serverKey1 = null;
	public Mac clientMac1 = null;
	public SecretKeySpec clientKey1 = null;
	public Mac mac2 = null;
	public BigInteger pHandshake = null;
	public BigInteger gHandshake = null;
}
