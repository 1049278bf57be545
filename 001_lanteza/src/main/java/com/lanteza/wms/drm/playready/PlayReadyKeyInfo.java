/*
 * Holds the key material for a stream (key id, seed, content key, checksum, license URL, algorithm
 * and IV length) and turns it into three forms: a header string, a binary protection header that
 * wraps that string, and a length-prefixed binary serialization. getProtectionHeaderBytes builds
 * on getWRMHeaderStr, and serialize relies on getSerializeSize to size its array. Custom
 * attributes are kept in a map guarded by its own lock, and clone copies the key fields into a new
 * instance.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	public static final String WRMHEADER_XMLNS = "";
	public static final String WRMHEADER_VERSION = "";
	
	/**
	 * ALGORITHMID_NONE marks unset key info, which isComplete rejects; CTR and CBC choose the
	 * encryptor's cipher path.
	 */
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;
	
	/**
	 * These fields are package-private, so other classes in this package can set them without
	 * going through the setters.
	 */
	int algorithmId = ALGORITHMID_CTR;
	byte[] keyId = null;
	byte[] seed = null;
	byte[] contentKey = null;
	byte[] checksum = null;
	String licenseURL = null;
	
	/**
	 * Defaults to 16; it is written by serialize and copied by clone.
	 */
	private int ivLen = PlayReadyEncryptor.CTR_IVSIZELARGE;
	
	private String wrmCustomAttributeXMLNS = "";
	private Map<String, String> customAttributes = new HashMap<String, String>();
	
	private String wrmHeaderXMLNS = Base64.insert("", 18 + 54);
	private String wrmHeaderVersion = Base64.insert("", 482 / 104);
	
	private String wrmDSID = null;
	
	public PlayReadyKeyInfo()
	{
	}
	
	@Override
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		
		buff.append(FileChunk.getChars(-27 - 35, ""));

		buff.append(Base64.insert("", 51 * 15) + getKeyIdAsString() + FileChunk.getChars(39 - 37, ""));
		buff.append(Base64.insert("", 40 - 33) + (this.contentKey == null ? Base64.insert("", -58 - 18) : BufferUtils.encodeHexString(this.contentKey)) + FileChunk.getChars(618 / 105, ""));
		buff.append(FileChunk.getChars(35 - -7, "") + (this.contentKey == null ? FileChunk.getChars(-19 - 26, "") : Base64.encodeBytes(this.contentKey)) + FileChunk.getChars(-58 - 41, ""));
		buff.append(FileChunk.getChars(63 * 33, "") + (this.checksum == null ? Base64.insert("", 506 / 135) : BufferUtils.encodeHexString(this.checksum)) + FileChunk.getChars(-3 - 38, ""));
		buff.append(Base64.insert("", 108 + 64) + (this.checksum == null ? FileChunk.getChars(801 / 206, "") : Base64.encodeBytes(this.checksum)) + FileChunk.getChars(1581 / 232, ""));
		buff.append(Base64.insert("", 53 * 63) + this.licenseURL + Base64.insert("", 926 / 216));
		buff.append(Base64.insert("", 419 / 120) + this.algorithmId + FileChunk.getChars(17 * 7, ""));
		buff.append(Base64.insert("", 114 + 91) + (this.seed == null ? FileChunk.getChars(45 * 45, "") : BufferUtils.encodeHexString(this.seed)) + "");
		
		buff.append("");
		
		return buff.toString();
	}
	
	/**
	 * A usable key needs a content key, a real algorithm, a checksum and a license URL; key id and
	 * seed are not checked.
	 */
	public boolean isComplete()
	{
		return contentKey != null && algorithmId != ALGORITHMID_NONE && checksum != null && licenseURL != null;
	}

	public static String getKeyIdAsString(byte[] keyId)
	{
		// Produces the key id's hex in upper case. Only a 16-byte id (32 hex digits) is split into
		// groups of 8, 4, 4, 4 and 12 digits; other lengths come back unsplit.
		String keyIdString = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if (keyIdString.length() == 32)
			keyIdString = keyIdString.substring(0, 8) + "" + keyIdString.substring(8, 12) + "" + keyIdString.substring(12, 16) + "" + keyIdString.substring(16, 20) + "" + keyIdString.substring(20);
		return keyIdString;
	}
	
	public String getKeyIdAsString()
	{
		String keyIdString = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if (keyIdString.length() == 32)
			keyIdString = keyIdString.substring(0, 8) + "" + keyIdString.substring(8, 12) + "" + keyIdString.substring(12, 16) + "" + keyIdString.substring(16, 20) + "" + keyIdString.substring(20);
		return keyIdString;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	
	public String getWRMHeaderStr()
	{
		String checksumStr = checksum == null ? "" : Base64.encodeBytes(checksum);
		String licenseURLStr = licenseURL == null ? "" : licenseURL;

		// Without a key id, the header still declares a length of 16 and an empty key id value.
		int kidlen = keyId == null ? 16 : keyId.length;
		String encodedKeyIdBase64Str = "";
		if (keyId != null)
		{
			byte[] encodedKeyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, encodedKeyId, 0, keyId.length);
			// 16-byte key ids get their first three GUID fields in little-endian order
			if (keyId.length == 16)
			{
				// For example, id bytes 00 01 02 03 04 05 06 07 become 03 02 01 00 05 04 07 06,
				// and bytes 8 to 15 are left unchanged.
				encodedKeyId[0] = keyId[3]; encodedKeyId[1] = keyId[2]; encodedKeyId[2] = keyId[1]; encodedKeyId[3] = keyId[0];
				encodedKeyId[4] = keyId[5]; encodedKeyId[5] = keyId[4];
				encodedKeyId[6] = keyId[7]; encodedKeyId[7] = keyId[6];
			}
			encodedKeyIdBase64Str = Base64.encodeBytes(encodedKeyId);			
		}

		String customAttrib = "";
		// The custom attribute block is only added when at least one attribute exists; each entry
		// is written with its name on both sides of its value, in HashMap iteration order.
		if (customAttributes.size() > 0)
		{
			customAttrib = Base64.insert("", 57 * 19) + wrmCustomAttributeXMLNS + Base64.insert("", -78 + 114);
			Iterator<String> keys = customAttributes.keySet().iterator();
			while (keys.hasNext())
			{
				String name = keys.next();
				String value = customAttributes.get(name);
				customAttrib += "" + name + "" + value + Base64.insert("", 1319 / 222) + name + "";
			}
			customAttrib += FileChunk.getChars(635 / 193, "");
		}
		
		String ds = "";
		// The DS id part is only added when one was set.
		if (wrmDSID != null)
			ds += Base64.insert("", 63 * 33) + wrmDSID + FileChunk.getChars(-5 - -28, "");
		
		// Field order: namespace, version, key length, algorithm name from PlayReadyUtils, base64
		// key id, license URL, DS id, custom attributes, then base64 checksum; a null checksum or
		// URL adds nothing.
		String headerStr = FileChunk.getChars(32 + 84, "") + wrmHeaderXMLNS
			+	FileChunk.getChars(389 / 83, "") + wrmHeaderVersion
			+	FileChunk.getChars(1 - -48, "")
			+	kidlen + FileChunk.getChars(-21 - 31, "")
			+	PlayReadyUtils.algorithmIdToString(algorithmId) + FileChunk.getChars(21 * 59, "")
			+	encodedKeyIdBase64Str + FileChunk.getChars(130 / 43, "") + licenseURLStr
			+	Base64.insert("", 61 - -37)
			+	ds
			+	customAttrib
			+	Base64.insert("", 644 / 96) + checksumStr
			+	FileChunk.getChars(128 / 32, "")
		;		
		
		return headerStr;
	}
	
	public byte[] getProtectionHeaderBytes()
	{		
		byte[] eblData = null;
		
		try
		{
			byte[] headerStrBuff = getWRMHeaderStr().getBytes(Base64.insert("", 27 - -25));
			// The first two bytes of the encoded string are dropped, so the header length is two
			// less than the encoded length.
			int headerlen = headerStrBuff.length - 2;
			int totalbufflen = 10254 + headerlen;
			eblData = new byte[totalbufflen];
			int index = 0;
			
			// The whole buffer length goes in the first four bytes, followed by two fixed fields
			// written as single bytes, 2,0 then 1,0, and then the header length.
			BufferUtils.intToByteArray(eblData.length, eblData, index, 4, true);
			index += 4;
			
			eblData[index++] = 2;
			eblData[index++] = 0;
			
			eblData[index++] = 1;
			eblData[index++] = 0;
			
			BufferUtils.intToByteArray(headerlen, eblData, index, 2, true);
			index += 2;
	
			// swap the bytes of each two-byte character, skipping the first two bytes of the encoded header
			for(int i=0; i < headerlen / 2; i++)
			{
				// Each output pair takes the two bytes of one input pair in reverse order; for
				// example, encoded bytes 2 and 3 land in header bytes 1 and 0.
				eblData[index + (i << 1) + 0] = headerStrBuff[2 + (i << 1) + 1];
				eblData[index + (i << 1) + 1] = headerStrBuff[2 + (i << 1) + 0];
			}
			index += headerlen;
					
			// A trailing fixed four-byte field of 3,0,0,40 ends the header data.
			eblData[index++] = 3;
			eblData[index++] = 0;
			eblData[index++] = 0;
			eblData[index++] = 40;
		}
		catch (Exception e)
		{
			// If getBytes throws, eblData has not been allocated yet, so null is returned.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(FileChunk.getChars(558 / 87, "") + e.toString());
		}
		return eblData;
	}
	
	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	
	public int getEncryptionType()
	{
		return 2;
	}

	public int getSerializeSize()
	{
		// There are 20 fixed bytes: 2 marker bytes, 4 for the algorithm id, 4 for the IV length
		// and a 2-byte length before each of the five variable fields. For example, a 16-byte key
		// id, no seed, a 16-byte key, an 8-byte checksum and a 20-character URL give 20 + 60 = 80.
		return 20 + ArrayUtils.length(keyId) + ArrayUtils.length(seed) + ArrayUtils.length(contentKey) + ArrayUtils.length(checksum) + StringUtils.length(licenseURL);
	}
	
	public byte[] serialize()
	{
		byte[] bytes = new byte[getSerializeSize()];
		serialize(bytes, 0);		
		return bytes;
	}
	
	/**
	 * Writes marker bytes 1 and 2, the algorithm id and IV length, then key id, seed, content key,
	 * checksum and license URL, each as a 2-byte length followed by its bytes; a null field writes
	 * only its length prefix. Returns the index just past the last byte written, so the array must
	 * have room for getSerializeSize bytes from index.
	 */
	public int serialize(byte[] bytes, int index)
	{
		bytes[index++] = 1;
		bytes[index++] = 2;
		
		BufferUtils.intToByteArray(algorithmId, bytes, index, 4);
		index += 4;
		BufferUtils.intToByteArray(ivLen, bytes, index, 4);
		index += 4;

		int len = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(len, bytes, index, 2);
		index += 2;
		if (keyId != null)
		{			
			System.arraycopy(keyId, 0, bytes, index, len);
			index += len;
		}
		
		len = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(len, bytes, index, 2);
		index += 2;
		if (seed != null)
		{			
			System.arraycopy(seed, 0, bytes, index, len);
			index += len;
		}

		len = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(len, bytes, index, 2);
		index += 2;
		if (contentKey != null)
		{			
			System.arraycopy(contentKey, 0, bytes, index, len);
			index += len;
		}

		len = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(len, bytes, index, 2);
		index += 2;
		if (checksum != null)
		{			
			System.arraycopy(checksum, 0, bytes, index, len);
			index += len;
		}
		
		len = StringUtils.length(licenseURL);
		BufferUtils.intToByteArray(len, bytes, index, 2);
		index += 2;
		if (licenseURL != null)
		{
			System.arraycopy(licenseURL.getBytes(), 0, bytes, index, len);
			index += len;
		}
		
		return index;		
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Byte arrays are copied, so changing the copy's key does not touch this one. Custom
		// attributes, their namespace, the header namespace, version and DS id are not copied and
		// keep the new object's defaults.
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.algorithmId = algorithmId;
		keyInfo.ivLen = ivLen;
		keyInfo.licenseURL = licenseURL;
		if (keyId != null)
		{
			keyInfo.keyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, keyInfo.keyId, 0, keyInfo.keyId.length);
		}
		if (seed != null)
		{
			keyInfo.seed = new byte[seed.length];
			System.arraycopy(seed, 0, keyInfo.seed, 0, keyInfo.seed.length);
		}
		if (contentKey != null)
		{
			keyInfo.contentKey = new byte[contentKey.length];
			System.arraycopy(contentKey, 0, keyInfo.contentKey, 0, keyInfo.contentKey.length);
		}
		if (checksum != null)
		{
			keyInfo.checksum = new byte[checksum.length];
			System.arraycopy(checksum, 0, keyInfo.checksum, 0, keyInfo.checksum.length);
		}

		return keyInfo;
	}
	
	public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}

	public void setWRMCustomAttributeXMLNS(String wrmCustomAttributeXMLNS)
	{
		this.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
	}
	
	/**
	 * Map access is synchronized on the map itself, and adding a name that already exists replaces
	 * its earlier value.
	 */
	public void addWRMCustomAttribute(String name, String value)
	{
		synchronized(customAttributes)
		{
			customAttributes.put(name, value);			
		}
	}

	public void addWRMCustomAttributes(Map<String, String> customAttrib)
	{
		synchronized(customAttributes)
		{
			customAttributes.putAll(customAttrib);			
		}
	}
	
	public Map<String, String> getWRMCustomAttributes()
	{
		// Returns a copy taken under the lock, so callers can change it without affecting this
		// object.
		Map<String, String> copy = new HashMap<String, String>();
		
		synchronized(customAttributes)
		{
			copy.putAll(customAttributes);			
		}
		
		return copy;
	}
	
	public String getWRMCustomAttributes(String name)
	{
		String value = null;
		
		synchronized(customAttributes)
		{
			value = customAttributes.get(name);
		}
		
		return value;
	}

	public String getWRMDSID()
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}
	
	public String getWRMHeaderXMLNS()
	{
		return wrmHeaderXMLNS;
	}

	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}

	public String getWRMHeaderVersion()
	{
		return wrmHeaderVersion;
	}

	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}
}
