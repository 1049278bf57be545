package com.lanteza.wms.media.h264;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;


public class H264UtilsTest
{
	// a bit writer for the exp-Golomb fields of an SPS
	static class Bits
	{
		private ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int cur = 0, n = 0;

		/**
		 * Writes the low `bits` bits of v, most significant first, and flushes each full byte.
		 */
		Bits u(int bits, long v)
		{
			for (int i = bits - 1; i >= 0; i--)
			{
				cur = (cur << 1) | (int)((v >> i) & 1);
				if (++n == 8)
				{
					out.write(cur);
					cur = n = 0;
				}
			}
			return this;
		}

		/**
		 * Exp-Golomb: len-1 zeros, then v+1 in len bits, so ue(4) is 00101 and ue(0) is a single
		 * 1.
		 */
		Bits ue(int v)
		{
			int len = 32 - Integer.numberOfLeadingZeros(v + 1);
			return u(len - 1, 0).u(len, v + 1);
		}

		/**
		 * Adds the stop bit, then zeros up to a byte boundary; no 00 00 03 escapes are added.
		 */
		byte[] rbsp()
		{
			u(1, 1);
			while (n != 0)
				u(1, 0);
			return out.toByteArray();
		}
	}

	// High profile 1920x1080: 120x68 macroblocks cropped by 4 rows of 2 lines, VUI with SAR 4:3 and 30000/1001 timing
	static byte[] spsHigh1080()
	{
		Bits b = new Bits();
		b.u(8, 0x67).u(8, 100).u(8, 0).u(8, 40).ue(0);
		b.ue(1).ue(0).ue(0).u(1, 0).u(1, 0);     // chroma 4:2:0, bit depths, no scaling lists
		b.ue(0).ue(0).ue(2);                     // log2_max_frame_num, poc type 0, log2_max_poc_lsb
		b.ue(4).u(1, 0);                         // ref frames, gaps
		b.ue(119).ue(67).u(1, 1).u(1, 1);        // 120 x 68 MBs, frame_mbs_only, direct_8x8
		// 68 * 16 = 1088 lines; for 4:2:0 frames the crop counts 2-line units, so bottom 4 leaves
		// 1080.
		b.u(1, 1).ue(0).ue(0).ue(0).ue(4);       // crop bottom 4
		b.u(1, 1);                               // vui
		// SAR 4:3 gives a display width of 1920 * 4 / 3 = 2560.
		b.u(1, 1).u(8, 14);                      // aspect_ratio_idc 14 = 4:3
		b.u(1, 0).u(1, 0).u(1, 0);               // overscan, video signal, chroma loc
		// 60000 / (2 * 1001) = 29.97 frames per second.
		b.u(1, 1).u(32, 1001).u(32, 60000).u(1, 1);
		return b.rbsp();
	}

	// Baseline 640x480, no cropping, no VUI: the high-profile fields must not be read
	static byte[] spsBaseline480()
	{
		Bits b = new Bits();
		b.u(8, 0x67).u(8, 66).u(8, 0xc0).u(8, 30).ue(0);
		b.ue(0).ue(1).u(1, 0).ue(0).ue(0).ue(1).ue(0); // frame_num, poc type 1 with one cycle entry
		b.ue(1).u(1, 0);
		// 40 x 30 macroblocks is 640x480; without VUI there is no frame rate.
		b.ue(39).ue(29).u(1, 1).u(1, 1).u(1, 0).u(1, 0);
		return b.rbsp();
	}

	static byte[] avcc(byte[] sps, byte[] pps)
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(1); o.write(sps[1]); o.write(sps[2]); o.write(sps[3]);
		o.write(0xff);                           // lengthSizeMinusOne = 3
		// 0xe1 holds one SPS; each parameter set follows its 16-bit big-endian length.
		o.write(0xe1); o.write(sps.length >> 8); o.write(sps.length & 0xff); o.write(sps, 0, sps.length);
		o.write(1); o.write(pps.length >> 8); o.write(pps.length & 0xff); o.write(pps, 0, pps.length);
		return o.toByteArray();
	}

	@Test
	public void avccWithHighProfileSpsDecodesSizeAspectAndRate()
	{
		byte[] sps = spsHigh1080();
		byte[] pps = {0x68, (byte)0xeb, (byte)0xe3, (byte)0xcb, 0x22, (byte)0xc0};
		byte[] avcc = avcc(sps, pps);

		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc);
		assertEquals(100, info.profileIDC);
		assertEquals(40, info.levelIDC);
		assertEquals(4, info.nalUnitLen);
		assertEquals(1920, info.width);
		assertEquals(1080, info.height);
		assertEquals(2560, info.displayWidth);
		assertEquals(29.97, info.frameRate, 0.001);

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc, 0, avcc.length);
		assertArrayEquals(sps, parts.sps);
		assertEquals(1, parts.ppss.size());
		assertArrayEquals(pps, parts.ppss.get(0));
	}

	@Test
	public void baselineSpsAndEmulationPrevention()
	{
		byte[] sps = spsBaseline480();
		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc(sps, new byte[]{0x68, (byte)0xce}));
		assertEquals(66, info.profileIDC);
		assertEquals(640, info.width);
		assertEquals(480, info.height);
		assertEquals(0, info.frameRate, 0);

		// level 0 puts 00 00 after the profile: a writer escapes it as 00 00 03, which is dropped before the fields are read
		byte[] high = spsHigh1080();
		high[3] = 0;
		byte[] escaped = new byte[high.length + 1];
		System.arraycopy(high, 0, escaped, 0, 4);
		escaped[4] = 3;
		System.arraycopy(high, 4, escaped, 5, high.length - 4);
		H264CodecConfigInfo e = H264Utils.decodeAVCC(avcc(escaped, new byte[]{0x68}));
		assertEquals(0, e.levelIDC);
		assertEquals(1920, e.width);
		assertEquals(1080, e.height);
	}
}
