package com.lanteza.wms.drm.playready;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.util.BufferUtils;

/**
 * PlayReady sample protection as the Smooth packetizers call it (PlayReadyUtils over PlayReadyEncryptor). The AES
 * cipher itself is looked up under hidden names (Cipher.getInstance in PlayReadyEncryptor.init), so no cipher is made
 * and no sample decrypts back; the tests assert what the code computes around it: the per-sample IV and the
 * clear/protected sub-sample map of a video sample.
 */
public class PlayReadyUtilsTest
{
	private static PlayReadyEncryptor encryptor()
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setAlgorithmId(PlayReadyKeyInfo.ALGORITHMID_CTR);
		keyInfo.setContentKey(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.init(keyInfo);
		return encryptor;
	}

	/**
	 * Writes a 4-byte length prefix, then size payload bytes 0x40, 0x41, and so on. Returns the
	 * position just past the NAL.
	 */
	private static int nal(byte[] packet, int pos, int size)
	{
		BufferUtils.intToByteArray(size, packet, pos, 4);
		for (int i = 0; i < size; i++)
			packet[pos + 4 + i] = (byte) (0x40 + i);
		return pos + 4 + size;
	}

	@Test
	public void videoSampleIsSplitIntoClearAndBlockAlignedProtectedRuns() throws Exception
	{
		// Three length-prefixed NALs: 4 + 40 = 44, 4 + 3 = 7 and 4 + 20 = 24 bytes, 75 in all.
		byte[] packet = new byte[44 + 7 + 24];
		int pos = nal(packet, 0, 40);
		pos = nal(packet, pos, 3);
		nal(packet, pos, 20);

		// The last argument is how many leading bytes of each NAL, prefix included, stay clear.
		// The rest is protected only in whole 16-byte blocks, and the leftover joins the clear
		// run. For NAL 3: 24 - 5 = 19, 19 % 16 = 3, giving 8 clear and 16 protected.
		PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(encryptor(), packet, 0, packet.length, 5);

		// NAL 1: 5 clear + 39 -> 7 bytes short of a block stay clear: 12 clear, 32 protected
		// NAL 2: too short to protect: 7 clear; NAL 3: 8 clear, 16 protected, joined to the clear-only run before it
		assertTrue(result.isSubSampleInfo());
		assertEquals(packet.length, result.getSegmentTotal());
		// Layout: an 8-byte IV, a 2-byte entry count at 8, then 6 bytes per entry (2 clear, 4
		// protected) at 10 and 16.
		assertEquals(8 + 2 + 2 * 6, result.getSize());
		byte[] bytes = new byte[result.getSize()];
		result.getBytes(bytes, 0);
		assertEquals(2, BufferUtils.byteArrayToInt(bytes, 8, 2));
		assertEquals(12, BufferUtils.byteArrayToInt(bytes, 10, 2));
		assertEquals(32, BufferUtils.byteArrayToInt(bytes, 12, 4));
		assertEquals(7 + 8, BufferUtils.byteArrayToInt(bytes, 16, 2));
		assertEquals(16, BufferUtils.byteArrayToInt(bytes, 18, 4));

		// the clear runs are the sample's own bytes, and the runs together are as long as the sample
		byte[] out = result.getFragments().toByteArray();
		// 12 + 32 + 15 + 16 = 75 bytes, the whole sample.
		assertEquals(packet.length, out.length);
		for (int i = 0; i < 12; i++)
			assertEquals(packet[i], out[i]);
	}

	@Test
	public void eachSampleGetsTheNextEightByteIvAndAudioHasNoSubSamples() throws Exception
	{
		PlayReadyEncryptor encryptor = encryptor();
		byte[] sample = new byte[37];
		PlayReadyEncryptionResult first = PlayReadyUtils.encryptAudio(encryptor, sample, 0, sample.length);
		PlayReadyEncryptionResult second = PlayReadyUtils.encryptAudio(encryptor, sample, 0, sample.length);

		assertEquals(PlayReadyEncryptor.CTR_IVSIZESMALL, first.getIv().length);
		// The IV is read as a 64-bit number; each sample's IV is the previous one plus 1.
		assertEquals(BufferUtils.byteArrayToLong(first.getIv(), 0, 8) + 1, BufferUtils.byteArrayToLong(second.getIv(), 0, 8));
		assertFalse(first.isSubSampleInfo());
		// An audio result is only the 8-byte IV, with no sub-sample table.
		assertEquals(8, first.getSize());
		assertEquals(sample.length, first.getFragments().toByteArray().length);
	}
}
