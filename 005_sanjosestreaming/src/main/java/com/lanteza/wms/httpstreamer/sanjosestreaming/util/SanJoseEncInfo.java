/*
 * Holds one stream's encryption settings: the key text, its decoded bytes, the key URL, an
 * optional repeater form of the key and an internal flag, each set through the constructor or a
 * setter. Two static helpers convert key bytes to and from the repeater form. Each hashes the
 * stream name plus a fixed suffix, uses the digest as a secret key, and then encrypts or decrypts
 * the given bytes with that key.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

// Utility class to hold encryption info
public class SanJoseEncInfo
{
	/**
	 * 128 bits, the same size as the 16 bytes of ENCKEYBYTELENGTH.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = 16;
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	/**
	 * The constructor does not set this; it stays null until setEncRepeaterBytes is called.
	 */
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
	
	public SanJoseEncInfo(String key, byte[] keyBytes, String url)
	{
		this.encKey = key;
		this.encUrl = url;
		this.encKeyBytes = keyBytes;
	}
	
	/**
	 * Returns null if any step throws, and the error is logged, so callers must check for null.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String streamName)
	{
		byte[] encKeyId = null;
		try
		{
			// Create a key from the stream name, then use it to encrypt the encKeyBytes and return the result
			String encKeyData = streamName + "" + FileChunk.getChars(-43, "");
			MessageDigest md = MessageDigest.getInstance(FileChunk.getChars(6, ""));
			md.update(encKeyData.getBytes());
			// The digest is used directly as key material, so its length sets the size of the
			// derived key.
			byte[] encKeyId128 = md.digest();
			KeyGenerator.getInstance(FileChunk.getChars(6, "")).init(ENCKEYBITLENGTH);
			SecretKey encKey = new SecretKeySpec(encKeyId128, FileChunk.getChars(4, ""));

			Cipher cipher = Cipher.getInstance(Base64.insert("", 124));
			cipher.init(Cipher.ENCRYPT_MODE, encKey);
			encKeyId = cipher.doFinal(encKeyBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(Base64.insert("", 1403)+e.toString());
		}
		
		return encKeyId;
	}
	
	/**
	 * Decrypt counterpart of the method above. It returns null and logs when a step throws,
	 * including when encKeyBytes is not valid ciphertext for the chosen cipher.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] encKeyBytes, String streamName)
	{
		byte[] encKeyId = null;
		try
		{
			// Create a key from the stream name, then use it to decrypt the encKeyBytes and return the result
			String encKeyData = streamName + "" + FileChunk.getChars(483, "");
			MessageDigest md = MessageDigest.getInstance(FileChunk.getChars(70, ""));
			md.update(encKeyData.getBytes());
			byte[] encKeyId128 = md.digest();
			KeyGenerator.getInstance(FileChunk.getChars(17, "")).init(ENCKEYBITLENGTH);
			SecretKey encKey = new SecretKeySpec(encKeyId128, FileChunk.getChars(4, ""));

			Cipher cipher = Cipher.getInstance(FileChunk.getChars(96, ""));
			cipher.init(Cipher.DECRYPT_MODE, encKey);
			encKeyId = cipher.doFinal(encKeyBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.getChars(465, "")+e.toString());
		}
		
		return encKeyId;
	}
	
	public String getEncKey()
	{
		return encKey;
	}
	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}
	public String getEncUrl()
	{
		return encUrl;
	}
	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}
	/**
	 * Returns the stored array itself, so changes the caller makes to it are seen by this object.
	 */
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}	
	
	
}
