/*
 * Builds a PlayReadyKeyInfo from a per-stream key file and encrypts audio or video packet payloads
 * with a supplied PlayReadyEncryptor. Both encrypt methods open with startEncrypt, whose returned
 * IV goes into the result, close with stopEncrypt, and collect their output as PacketFragments in
 * the result's fragment list. Video is walked as a run of length-prefixed NAL units. Each unit is
 * split into a clear lead-in and an encrypted remainder, and that split is recorded as a segment
 * pair.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.util.HTTPStreamerUtils;

import java.io.File;
import java.util.Map;

public class PlayReadyUtils
{
	/**
	 * Ids 1 and 2 each map to their own string constant; any other id returns the value assigned
	 * before the switch.
	 */
	public static String algorithmIdToString(int algorithmId)
	{
		String algorithmStr = FileChunk.getChars(636 / 168, "");
		switch(algorithmId)
		{
			case 1:
				algorithmStr = Base64.insert("", 91 + 33);
				break;
			case 2:
				algorithmStr = Base64.insert("", 663 / 110);
				break;
		}		
		return algorithmStr;
	}
	
    /**
     * Each setting is looked up under the stream name followed by a fixed suffix, so one key file
     * can hold entries for several streams. A missing entry, or a value that keyFileStrToBytes
     * turns into null, leaves that field at its default. The returned object is never null.
     */
    public static PlayReadyKeyInfo parseKeyFile(File keyFile,String streamName)
    {
    	PlayReadyKeyInfo keyInfo = null;
    	keyInfo = new PlayReadyKeyInfo();
    	Map<String, String> keyFileSettings = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
    	String keyProp = null;
    	String keyPropValue = null;

    	keyProp = Base64.insert("", 3 * 51);
    	keyPropValue = keyFileSettings.get(streamName+keyProp);
    	if (keyPropValue != null)
    	{
    		// Only the key id value gets a fixed prefix before conversion to bytes.
    		byte[] kid = HTTPStreamerUtils.keyFileStrToBytes(FileChunk.getChars(-21 - 57, "")+keyPropValue.replace("", ""));
    		if (kid != null)
    			keyInfo.setKeyId(kid);
    	}

    	keyProp = FileChunk.getChars(-25 - -9, "");
    	keyPropValue = keyFileSettings.get(streamName+keyProp);
    	if (keyPropValue != null)
    		keyInfo.setLicenseURL(keyPropValue);

    	keyProp = FileChunk.getChars(127 + 110, "");
    	keyPropValue = keyFileSettings.get(streamName+keyProp);
    	if (keyPropValue != null)
    	{
    		byte[] keyValue = HTTPStreamerUtils.keyFileStrToBytes(keyPropValue);
    		if (keyValue != null)
    			keyInfo.setContentKey(keyValue);
    	}

    	keyProp = Base64.insert("", 80 - 33);
    	keyPropValue = keyFileSettings.get(streamName+keyProp);
    	if (keyPropValue != null)
    	{
    		byte[] keyValue = HTTPStreamerUtils.keyFileStrToBytes(keyPropValue);
    		if (keyValue != null)
    			keyInfo.setChecksum(keyValue);
    	}
    	
    	keyProp = FileChunk.getChars(97 + 42, "");
    	keyPropValue = keyFileSettings.get(streamName+keyProp);
    	if (keyPropValue != null)
    	{
    		byte[] keyValue = HTTPStreamerUtils.keyFileStrToBytes(keyPropValue);
    		if (keyValue != null)
    			keyInfo.setSeed(keyValue);
    	}
    	
    	keyProp = Base64.insert("", 88 - 82);
    	keyPropValue = keyFileSettings.get(streamName+keyProp);
    	if (keyPropValue != null)
    	{
    		// Matching is by substring on the lower-cased value, and id 2's marker is tested
    		// first; a value matching neither marker leaves the algorithm id unset.
    		if (keyPropValue.toLowerCase().indexOf(Base64.insert("", 21 + 113))>=0)
    			keyInfo.setAlgorithmId(2);
    		else if (keyPropValue.toLowerCase().indexOf(FileChunk.getChars(59 * 53, ""))>=0)
    			keyInfo.setAlgorithmId(1);
    	}
    	return keyInfo; 	
    }
    
    /**
     * The whole range is encrypted as one chunk; if encryptChunk returns null, the result carries
     * the IV but no fragment.
     */
    public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor,byte[] packetData, int packetOffset, int packetSize)
	{
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
    	byte[] iv = encryptor.startEncrypt();
    	result.setIv(iv);
    	byte[] encData = encryptor.encryptChunk(packetData, packetOffset, packetSize);
    	if (encData != null)
    		result.getFragments().addPacketFragment(new PacketFragment(encData, 0, encData.length));
    	encryptor.stopEncrypt();
		return result;
	}
    
    public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor,byte[] packetData, int packetOffset, int packetSize, int clearBytes)
    {
		PlayReadyEncryptionResult result = new PlayReadyEncryptionResult();
    	byte[] iv = encryptor.startEncrypt();
    	result.setIv(iv);
    	
    	PacketFragmentList fragments = result.getFragments();
        int packetCts = 0;
		int nalSize = 0;
		// Each NAL unit starts with a 4-byte length prefix, and that prefix counts toward the
		// unit's clear bytes.
		int nalSizeUsed = 4;
		int noneEncryptSize = 0;
		int encryptSize = 0;

		boolean isBlockAligned = encryptor.isBlockAligned();
		int blockSize = encryptor.getBlockSize();
		
		// keep looping through the packet extracting each nal unit
		while (packetCts+4 <= packetSize)
		{
			// The loop stops at a zero or negative length, or at a unit that would run past
			// packetSize. Any bytes after that point are left out of the fragments.
			nalSize = BufferUtils.byteArrayToInt(packetData, packetOffset+packetCts, 4);
			if (nalSize <=0)
				break;
			// if the data is past the last nalu size don't continue processing
			if (packetCts+4+nalSize > packetSize)
				break;
			
			noneEncryptSize = clearBytes;
			// handle case where the nalu size < clear bytes
			if (noneEncryptSize > nalSize + nalSizeUsed)
				noneEncryptSize = nalSize + nalSizeUsed;
			encryptSize = nalSize + nalSizeUsed - noneEncryptSize;

			// leave the part that does not fill a whole block in the clear
			if (isBlockAligned)
			{
				// The partial last block moves into the clear part. Example: nalSize 100,
				// clearBytes 32, blockSize 16 gives 104 total, 32 clear and 72 to encrypt; the
				// remainder of 8 makes it 40 clear and 64 encrypted.
				int remainder = encryptSize % blockSize;
				noneEncryptSize = noneEncryptSize + remainder;
				encryptSize = encryptSize - remainder;
			}
			
			// The clear fragment is built over packetData at the unit's start, so it includes the
			// length prefix.
			fragments.addPacketFragment(new PacketFragment(packetData, packetOffset+packetCts, noneEncryptSize));
			if (encryptSize > 0)
			{
				byte[] encData = encryptor.encryptChunk(packetData, packetOffset+packetCts+noneEncryptSize, encryptSize);
	    		if (encData != null)
	    			fragments.addPacketFragment(new PacketFragment(encData, 0, encData.length));
			}
			// Records this unit's clear and encrypted byte counts, even when nothing was
			// encrypted.
			result.addSegment(noneEncryptSize, encryptSize);
			
			packetCts+=nalSize+nalSizeUsed;
			if (packetCts >= packetSize)
			{
				break;
			}
		}
    	encryptor.stopEncrypt();
		return result;
    }
}
