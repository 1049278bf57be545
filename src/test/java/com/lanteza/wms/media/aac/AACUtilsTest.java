package com.lanteza.wms.media.aac;

import static org.junit.Assert.*;

import org.junit.Test;

public class AACUtilsTest
{
	@Test
	public void aacAudioSpecificConfig()
	{
		// AAC LC (2), 44100 Hz (index 4), stereo (2): 00010 0100 0010 000
		AACFrame lc = AACUtils.decodeAACCodecConfig(new byte[]{0x12, 0x10}, 0);
		assertEquals(2, lc.getProfileObjectType());
		assertEquals(4, lc.getRateIndex());
		// AACUtils.AAC_SAMPLERATES is a blank (hidden) table: the index resolves to no rate
		assertEquals(0, lc.getSampleRate());
		assertEquals(2, lc.getChannels());

		// 48000 Hz (index 3), mono, at an offset
		AACFrame mono = AACUtils.decodeAACCodecConfig(new byte[]{0x55, 0x11, (byte)0x88}, 1);
		assertEquals(3, mono.getRateIndex());
		assertEquals(1, mono.getChannels());

		byte[] back = new byte[2];
		AACUtils.encodeAACCodecConfig(lc, back, 0);
		// Re-encoding must give back the original two bytes.
		assertArrayEquals(new byte[]{0x12, 0x10}, back);
	}
}
