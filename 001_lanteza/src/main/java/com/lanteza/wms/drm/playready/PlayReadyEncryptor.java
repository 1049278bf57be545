/*
 * Encrypts sample data with a content key, either in a counter mode built by hand on top of a
 * block cipher or in CBC mode. init takes the key info, sets up the cipher and seeds a random
 * 64-bit counter. startEncrypt then makes a per-sample nonce from that counter and resets the
 * block index, and encryptChunk encrypts that sample's data in one or more calls. Counter, nonce,
 * block index and counter block are state shared between these calls, so init must come first and
 * startEncrypt must come before each sample's chunks.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	/**
	 * The flag is static, so the provider is registered at most once per class load; it is cleared
	 * after the first attempt whether or not that attempt succeeded.
	 */
	public static boolean initProvider = true;

	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;

	private SecretKeySpec keySpec = null;
	private Cipher cipher = null;
	private PlayReadyKeyInfo keyInfo = null;
	private long counter = 0;
	private int blockIndex = 0;
	
	private byte[] nonce = null;
	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;

	private int blockSize = 16;
	private byte[] counterBlock = new byte[CTR_IVSIZELARGE];
	private byte[] keystreamBlock = new byte[16];
	
	public PlayReadyEncryptor()
	{
	}
	
	private final void ensureSecurityProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();			
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(Base64.insert("", 41 * 45) + e.toString());	
			}
			initProvider = false;
		}
	}
	
	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		this.algorithmId = keyInfo.getAlgorithmId();
		
		ensureSecurityProvider();

		// A random 8-byte start means each init begins its nonces at an unpredictable counter
		// value.
		SecureRandom rand = new SecureRandom();
		byte[] initialValue = new byte[8];
		rand.nextBytes(initialValue);
		counter = BufferUtils.byteArrayToLong(initialValue);
		
		byte[] keyBytes = keyInfo.getContentKey();
		keySpec = new SecretKeySpec(keyBytes, FileChunk.getChars(114 - 24, ""));
		
		try
		{
			switch (algorithmId)
			{
				case PlayReadyKeyInfo.ALGORITHMID_CTR:
					cipher = Cipher.getInstance(FileChunk.getChars(208 / 36, ""), "");
					cipher.init(Cipher.ENCRYPT_MODE, keySpec);
					break;
				case PlayReadyKeyInfo.ALGORITHMID_CBC:
					// The CBC cipher is only created here; it is initialized for each chunk in
					// encryptCbc, once the nonce to use as IV is known.
					cipher = Cipher.getInstance(FileChunk.getChars(-34 - 39, ""), "");
					break;
				default:
					WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.insert("", 23 * 19) + algorithmId);
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.insert("", 15 * 43) + e.toString());			
		}
	}
	
	private final byte[] buildNonce(long counter)
	{
		byte[] nonce = null;
		
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				nonce = new byte[CTR_IVSIZESMALL];
				BufferUtils.longToByteArray(counter, nonce, 0, CTR_IVSIZESMALL);
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				// CBC needs a 16-byte IV, so the 8-byte counter is written twice to fill it.
				nonce = new byte[CTR_IVSIZELARGE];
				BufferUtils.longToByteArray(counter, nonce, 0, CTR_IVSIZESMALL);
				BufferUtils.longToByteArray(counter, nonce, CTR_IVSIZESMALL, CTR_IVSIZESMALL);
				break;
		}
		
		return nonce;
	}
	
	public byte[] startEncrypt()
	{
		nonce = buildNonce(counter);

		// the nonce fills the first half of the CTR counter block
		System.arraycopy(nonce, 0, counterBlock, 0, CTR_IVSIZESMALL);
		// Incrementing after the nonce is built gives each sample a different nonce, and
		// blockIndex restarts so the keystream for a new sample begins at block 0.
		counter++;
		blockIndex = 0;

        return nonce;
	}
	
	public void stopEncrypt()
	{
	}
	
	private final byte[] encryptCbc(byte[] data, int index, int length)
	{
		byte[] encryptedBytes = new byte[length];
		System.arraycopy(data, index, encryptedBytes, 0, encryptedBytes.length);

		try
		{
			// Reinitializing with the current nonce restarts the CBC chain at the start of every
			// chunk.
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(nonce));

			// only whole blocks are encrypted, a trailing partial block stays clear
			int blockLength = length - (length % 16);
			// For example, length 40 encrypts the first 32 bytes, and the last 8 keep the clear
			// copy made above.
			cipher.doFinal(data, index, blockLength, encryptedBytes, 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(FileChunk.getChars(437 / 96, "") + e.toString());
		}
		
		return encryptedBytes;
	}

	public void startSegment()
	{
	}
	
	private final byte[] encryptCtr(byte[] data, int index, int length)
	{
		byte[] encryptedBytes = new byte[length];
		System.arraycopy(data, index, encryptedBytes, 0, length);
		
		try
		{
			int offset = index;
			int count = length;
			int pos = 0;
			
			// store the block index in the last three bytes of the counter block
			counterBlock[13] = (byte) ((blockIndex >> 16) & 0xFF);
			counterBlock[14] = (byte) ((blockIndex >> 8) & 0xFF);
			counterBlock[15] = (byte) (blockIndex & 0xFF);

			int blocksize = blockSize;
			// Each pass encrypts the counter block to get one keystream block and XORs it into the
			// data; bytes 8 to 12 of the counter block are never written here and stay zero. For
			// example, 40 bytes with block size 16 take passes of 16, 16 and 8 bytes and advance
			// blockIndex by 3.
			do
			{
				if ((pos + blocksize) > count)
				   blocksize = count - pos;
				
				cipher.update(counterBlock, 0, CTR_IVSIZELARGE, keystreamBlock, 0);
				// xor each byte in the block
				for (int i = 0; i < blocksize; i++)				
					encryptedBytes[pos + i] = (byte) (keystreamBlock[i] ^ data[offset + i]);
				
				// blockIndex keeps counting across encryptChunk calls for the same sample, but a
				// short final block leaves the rest of its keystream unused, so the next chunk
				// starts on a fresh block.
				blockIndex++;
				counterBlock[13] = (byte) ((blockIndex >> 16) & 0xFF);
				counterBlock[14] = (byte) ((blockIndex >> 8) & 0xFF);
				counterBlock[15] = (byte) (blockIndex & 0xFF);
				
				offset += blocksize;
				pos += blocksize;
			} while (pos < count);			
		}	
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.insert("", 41 * 27) + e.toString());
			e.printStackTrace();
		}
		
		return encryptedBytes;
	}
	
	public byte[] encryptChunk(byte[] data, int index, int length)
	{
		byte[] encryptedData = null;
		
		switch (algorithmId)
		{
			case PlayReadyKeyInfo.ALGORITHMID_CTR:
				encryptedData = encryptCtr(data, index, length);
				break;
			case PlayReadyKeyInfo.ALGORITHMID_CBC:
				encryptedData = encryptCbc(data, index, length);
				break;
		}
		
		return encryptedData;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	
	public boolean isBlockAligned()
	{
		return true;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	/**
	 * The block size only sets the step of the counter-mode loop; the CBC path always encrypts in
	 * 16-byte blocks.
	 */
	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}
}
