/*
 * Rebuilds one encryption entry from the bytes DvrEncryptionInfoHolder stores per entry. The input
 * is a version byte that is read and ignored, a type byte, then a body for that type. Type 2
 * becomes a PlayReadyKeyInfo and type 1 a CupertinoEncInfo. An unknown type gives null, and so
 * does any exception while reading, such as a buffer shorter than its length fields claim; the
 * exception is logged.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> CLASS = DvrEncryptionInfoFactory.class;

	public static IDvrEncryptionInfo deserialize(byte[] data)
	{
		ByteBuffer buf = ByteBuffer.wrap(data);
		return deserialize(buf);
	}

	public static IDvrEncryptionInfo deserialize(ByteBuffer buf)
	{
		try
		{
			buf.get(); // version
			IDvrEncryptionInfo ei = null;
			byte type = buf.get();
			switch (type)
			{
				case 2:
					ei = deserializePlayReady(buf);
					break;
				case 1:
					ei = deserializeSecureToken(buf);
					break;
			}
			return ei;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(69 + 4, "") + e.toString());
			e.printStackTrace();
		}
		return null;
	}

	private static IDvrEncryptionInfo deserializePlayReady(ByteBuffer buf)
	{
		// The body is a 4-byte algorithm id and a 4-byte IV length, followed by five fields, each
		// preceded by a 2-byte length. The fields are key id, seed, content key, checksum and
		// license URL. A length of 0 or less leaves that field null and reads nothing for it.
		int algorithmID = buf.getInt();
		int ivLen = 0;
		ivLen = buf.getInt();
		short keyLen = 0;
		keyLen = buf.getShort();
		byte[] keyID = null;
		if (keyLen > 0)
		{
			keyID = new byte[keyLen];
			buf.get(keyID, 0, keyLen);
		}
		keyLen = buf.getShort();
		byte[] seed = null;
		if (keyLen > 0)
		{
			seed = new byte[keyLen];
			buf.get(seed, 0, keyLen);
		}
		keyLen = buf.getShort();
		byte[] contentKey = null;
		if (keyLen > 0)
		{
			contentKey = new byte[keyLen];
			buf.get(contentKey, 0, keyLen);
		}
		keyLen = buf.getShort();
		byte[] checksum = null;
		if (keyLen > 0)
		{
			checksum = new byte[keyLen];
			buf.get(checksum, 0, keyLen);
		}
		keyLen = buf.getShort();
		String licenseURL = null;
		if (keyLen > 0)
		{
			byte[] url = new byte[keyLen];
			buf.get(url, 0, keyLen);
			// new String(byte[]) decodes with the platform default charset.
			licenseURL = new String(url);
		}
		PlayReadyKeyInfo pri = new PlayReadyKeyInfo();
		pri.setAlgorithmId(algorithmID);
		pri.setIvLen(ivLen);
		pri.setKeyId(keyID);
		pri.setSeed(seed);
		pri.setContentKey(contentKey);
		pri.setChecksum(checksum);
		pri.setLicenseURL(licenseURL);
		return pri;
	}

	private static IDvrEncryptionInfo deserializeSecureToken(ByteBuffer buf)
	{
		// The body is three fields, each with a 2-byte length: library name, pass-through
		// parameter name and key. A length of 0 or less leaves that field null.
		short keyLen = 0;
		keyLen = buf.getShort();
		String libraryName = null;
		if (keyLen > 0)
		{
			byte[] lname = new byte[keyLen];
			buf.get(lname, 0, keyLen);
			libraryName = new String(lname);
		}
		keyLen = buf.getShort();
		String passThruParamName = null;
		if (keyLen > 0)
		{
			byte[] pname = new byte[keyLen];
			buf.get(pname, 0, keyLen);
			passThruParamName = new String(pname);
		}
		keyLen = buf.getShort();
		byte[] key = null;
		if (keyLen > 0)
		{
			key = new byte[keyLen];
			buf.get(key, 0, keyLen);
		}
		return new CupertinoEncInfo(libraryName, key, passThruParamName);
	}
}
