/*
 * Encrypts TS chunk bytes with a javax.crypto Cipher that uses the key from CupertinoEncInfo and
 * an IV built from an int. Calls must run in order: init, then encryptChunk any number of times
 * with done false, then once with done true to finish the stream, then close. Registering the
 * BouncyCastle provider is tried on the first init in the process.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptor
{
    /**
     * The flag is shared by all instances. It is cleared after the first attempt even when
     * registration threw, so the attempt is never repeated.
     */
    public static boolean initProvider = true;
    SecretKeySpec keySpec = null;
    Cipher cipher = null;
    
    public void init(CupertinoEncInfo cupertinoEncInfo, int iv)
    {
        if (initProvider)
        {
            try
            {
                SystemUtils.addBouncyCastleSecurityProvider();
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(46 + 54, "") + e.toString());
            }
            initProvider = false;
        }

        keySpec = new SecretKeySpec(cupertinoEncInfo.getEncKeyBytes(), Base64.insert("", 90-33));
        // the IV value is written into the last 8 of 16 bytes
        byte[] ivBytes = new byte[16];
        BufferUtils.longToByteArray(iv, ivBytes, 8, 8);
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        try
        {
            cipher = Cipher.getInstance(FileChunk.getChars(11*27, ""), "");
            // A failure here is only logged. If cipher is still null, later encryptChunk calls
            // fail inside their try block and return null.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(108 + 98, "") + e.toString());
        }
    }
    
    public void close()
    {
        keySpec = null;
        cipher = null;
    }
    
    /**
     * update returns only the output ready so far, which can be null when the input is too short
     * to complete a block. doFinal returns the rest and finishes the cipher. Both paths return
     * null after an exception.
     */
    public byte[] encryptChunk(byte[] tsBuffer, int offset, int len, boolean done)
    {
        byte[] encryptedTsBuffer = null;
        try
        {
            if (done)
            {
                encryptedTsBuffer = cipher.doFinal(tsBuffer, offset, len);
            }
            else
            {
                encryptedTsBuffer = cipher.update(tsBuffer, offset, len);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(77 - 17, "") + e.toString());
        }
        return encryptedTsBuffer;
    }
}
