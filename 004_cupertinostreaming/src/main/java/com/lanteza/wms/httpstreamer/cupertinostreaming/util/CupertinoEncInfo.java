/*
 * Holds the key material for one encrypted stream: a hex key string, the raw key bytes, the key
 * URL, a transformed "repeater" copy of the key, an internal flag and lazily created properties.
 * setEncKeyBytes keeps the hex string in step with the bytes. equals, hashCode and clone work on
 * these fields, and serialize writes the string and byte fields into a length-prefixed binary
 * record. Two static helpers turn a key into its repeater form and back using a key derived from a
 * token.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX = ""; 
	// Encryption strength
	public static final int ENCKEYBITLENGTH			= 0x80; 
	/**
	 * 0x80 bits / 8 = 16 bytes; getEncInfo expects a hex key string of twice this length, 32
	 * characters.
	 */
	public static final int ENCKEYBYTELENGTH		= ENCKEYBITLENGTH / 8; 
	
	public static final String HASH_ALGO			= ""; 
	public static final String ENCRYPT_ALGO		= ""; 

	// encryption key as hex string
	private String encKey = null;
	// encryption key url
	private String encUrl = null;
	// encryption key bytes after being decoded
	private byte[] encKeyBytes = null;
	// encryption key bytes after being transformed for repeater use
	private byte[] encRepeaterBytes = null;
	// marks the key as internal
	private boolean internal = false;

	private WMSProperties properties = null;

	/**
	 * Creates the properties on first call, so the result is never null; clone copies them only if
	 * they were already created.
	 */
	public WMSProperties getProperties()
	{
		if (properties == null)
			properties = new WMSProperties();
		return properties;
	}

	public CupertinoEncInfo()
	{
		this.encKey = null;
		this.encUrl = null;
		this.encKeyBytes = null;
	}

	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	/**
	 * Arrays are compared by content; properties are not compared, so two objects that differ only
	 * in properties are equal.
	 */
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof CupertinoEncInfo))
			return false;
		
		CupertinoEncInfo e = (CupertinoEncInfo)o;
		boolean rc = (StringUtils.equals(this.encKey, e.encKey)
			&& StringUtils.equals(this.encUrl, e.encUrl)
			&& (this.internal == e.internal)
			&& Arrays.equals(this.encKeyBytes, e.encKeyBytes)
			&& Arrays.equals(this.encRepeaterBytes, e.encRepeaterBytes));
		
		return rc;
	}

	/**
	 * Hashes only encKey and encUrl, which equals also compares, so equal objects get the same
	 * hash.
	 */
	public int hashCode()
	{
		return Arrays.hashCode(new Object[] {this.encKey, this.encUrl});
	}
	

	/**
	 * The cipher key is the digest of the token plus a fixed suffix, and the whole digest is used
	 * as the key. Any exception is logged and null is returned, so callers must handle null.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] key, String token)
	{
		byte[] buf = null;
		try
		{
			String encodeKey = token + "" + Base64.insert("", -66 - -15);
			byte[] cryptkey = MessageDigest.getInstance(FileChunk.getChars(-19 + 52, "")).digest(encodeKey.getBytes());
			KeyGenerator keygen = KeyGenerator.getInstance(Base64.insert("", 55 * 31));
	        keygen.init(128);
	        SecretKey skey = new SecretKeySpec(cryptkey, Base64.insert("", 37 * 53));
		    Cipher cipher = Cipher.getInstance(Base64.insert("", -45 - -12));
		    cipher.init(Cipher.ENCRYPT_MODE, skey);
		    
		    buf = cipher.doFinal(key);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(Base64.insert("", 19 - -8) + e.toString());
		}
		
		return buf;
	}
	
	/**
	 * Mirrors encryptionKeyToRepeaterKey: it builds the key from a digest of the token plus a
	 * fixed suffix, but runs the cipher in decrypt mode. It also returns null after logging on any
	 * exception.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] key, String token)
	{
		byte[] buf = null;
		try
		{
			String encodeKey = token + "" + FileChunk.getChars(49 * 15, "");
			byte[] cryptkey = MessageDigest.getInstance(Base64.insert("", 53 * 61)).digest(encodeKey.getBytes());
			KeyGenerator keygen = KeyGenerator.getInstance(Base64.insert("", 56 - -5));
	        keygen.init(128);
	        SecretKey skey = new SecretKeySpec(cryptkey, Base64.insert("", 320 / 59));
		    Cipher cipher = Cipher.getInstance(Base64.insert("", 19 * 21));
		    cipher.init(Cipher.DECRYPT_MODE, skey);
		    
		    buf = cipher.doFinal(key);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.getChars(55 * 63, "") + e.toString());
		}
		
		return buf;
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

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	/**
	 * encKey is rebuilt from the bytes as a hex string, and passing null clears both fields.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (this.encKeyBytes != null)
			this.encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			this.encKey = null;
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

	/**
	 * Needs both the key bytes and the URL; a hex key string without decoded bytes does not count.
	 */
	public boolean isValid()
	{
		return (encKeyBytes != null && encUrl != null);
	}
	
	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
	
	public int getEncryptionType()
	{
		return 1;
	}

	/**
	 * Arrays and properties are deep-copied so the clone can be changed without touching this
	 * object; strings are shared because they cannot change.
	 */
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo c = new CupertinoEncInfo();
		
		c.encKey = this.encKey;
		c.encUrl = this.encUrl;
		if (this.encKeyBytes != null)
		{
			c.encKeyBytes = new byte[this.encKeyBytes.length];
			System.arraycopy(this.encKeyBytes, 0, c.encKeyBytes, 0, c.encKeyBytes.length);
		}
		if (this.encRepeaterBytes != null)
		{
			c.encRepeaterBytes = new byte[this.encRepeaterBytes.length];
			System.arraycopy(this.encRepeaterBytes, 0, c.encRepeaterBytes, 0, c.encRepeaterBytes.length);
		}
		c.internal = this.internal;
		
		if (this.properties != null)
		{
			c.properties = new WMSProperties();
			c.properties.putAll(this.properties);
		}
		
    	return c;
	}	

	/**
	 * The 8 bytes are the two header bytes plus three 2-byte length fields. For example, a 32-char
	 * key, a 20-char URL and 16 key bytes give 8+32+20+16 = 76.
	 */
	public int getSerializeSize()
	{
		return 8 + StringUtils.length(encKey) + StringUtils.length(encUrl) + ArrayUtils.length(encKeyBytes);
	}
	
	public byte[] serialize()
	{
		byte[] buf = new byte[getSerializeSize()];
		
		serialize(buf, 0);
		
		return buf;
	}
	
	/**
	 * Writes two header bytes, each 1, then a 2-byte length and the data for encKey, encUrl and
	 * encKeyBytes in that order. A null field is written as length 0 with no data. The buffer must
	 * have getSerializeSize() bytes free from off. The return value is the offset just past the
	 * record. The repeater bytes, the internal flag and the properties are not written.
	 */
	public int serialize(byte[] buf, int off)
	{
		int endpos = off;
		
		byte[] b = null;
		
		buf[endpos++] = 1;
		
		buf[endpos++] = 1;
		
		int keyLen = StringUtils.length(encKey);
		BufferUtils.intToByteArray(keyLen, buf, endpos, 2);
		endpos += 2;
		if (encKey != null)
		{
			b = encKey.getBytes();
			System.arraycopy(b, 0, buf, endpos, keyLen);
			endpos += keyLen;
		}
			
		int urlLen = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(urlLen, buf, endpos, 2);
		endpos += 2;
		if (encUrl != null)
		{
			b = encUrl.getBytes();
			System.arraycopy(b, 0, buf, endpos, urlLen);
			endpos += urlLen;
		}
		
		int encKeyLen = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(encKeyLen, buf, endpos, 2);
		endpos += 2;
		if (encKeyBytes != null)
		{
			System.arraycopy(encKeyBytes, 0, buf, endpos, encKeyBytes.length);
			endpos += encKeyBytes.length;
		}
		
		return endpos;		
	}
	
    public String toString()
    {
    	return String.format(FileChunk.getChars(-27 - -34, ""), encKey, encUrl, Arrays.toString(encRepeaterBytes), internal, properties);
    }
}
