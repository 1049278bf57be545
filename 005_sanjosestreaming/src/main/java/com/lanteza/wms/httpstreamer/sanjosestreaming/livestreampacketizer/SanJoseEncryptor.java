/*
 * Encrypts chunk data with a `javax.crypto.Cipher` in encrypt mode. The key comes from
 * `SanJoseEncInfo` and the IV from a sequence number. `init` must run before `encryptChunk`:
 * intermediate pieces go through `update`, and the last piece through `doFinal`. The static
 * `initProvider` flag is shared by every instance, so the Bouncy Castle provider is registered at
 * most once per class load.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
    /**
     * Cleared after the first `init`, even if registering the provider failed, so no later
     * instance tries again.
     */
    public static boolean initProvider = true;

    SecretKeySpec keySpec = null;
    Cipher cipher = null;
	
	public void init(SanJoseEncInfo encInfo, int sequence)
	{
    	if(initProvider)
    	{
        	try
        	{
        		SystemUtils.addBouncyCastleSecurityProvider();
        	}
        	catch(Exception e)
        	{
                WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", 119+97)+e.toString());
        	}
    		initProvider = false;
    	}
		
    	keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.getChars(13*17, ""));

    	// 16-byte IV whose first eight bytes stay zero; `BufferUtils.longToByteArray` writes the
    	// sequence into bytes 8–15.
    	byte [] IV = new byte[16];
		
		BufferUtils.longToByteArray(sequence, IV, 8, 8);
				
		IvParameterSpec ivSpec = new IvParameterSpec(IV);	 
			
        try
		{
			cipher = Cipher.getInstance(FileChunk.getChars(75-2, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);	
		}
		catch (Exception e)
        {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(-23 - -36, "")+e.toString());
        }
	}

	public void close()
	{
		keySpec = null;
		cipher = null;
	}
	
	/**
	 * Returns the bytes the cipher produced, or null if the cipher call throws (the error is
	 * logged). With `finalChunk` false, `Cipher.update` can also return null when the input does
	 * not complete a block; pass true only for the last piece of a stream.
	 */
	public byte [] encryptChunk(byte [] dataBytes, int doffset, int dlen, boolean finalChunk)
	{
		byte [] chunkBytes = null;
		
		try
		{
			if(finalChunk)
				chunkBytes = cipher.doFinal(dataBytes, doffset, dlen);
			else
				chunkBytes = cipher.update(dataBytes, doffset, dlen);
		}
		catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 59*11)+e.toString());
        }
	
		return chunkBytes;
	}
	
}
