package com.lanteza.wms.plugin.security.encryption;

import java.io.UnsupportedEncodingException;

import com.lanteza.util.BufferUtils;

// Tiny Encryption Algorithm (64 bit blocks, 128 bit key, 32 cycles); strings travel as hex of the cipher text
public class TEA
{
	private static final int DELTA = 0x9E3779B9;
	private static final int CYCLES = 32;

	private static int[] toKey(String key) throws UnsupportedEncodingException
	{
		byte[] keyBytes = new byte[16];
		byte[] raw = key.getBytes("UTF-8");
		System.arraycopy(raw, 0, keyBytes, 0, Math.min(raw.length, 16));
		int[] k = new int[4];
		for (int i = 0; i < 4; i++)
			k[i] = BufferUtils.byteArrayToInt(keyBytes, i * 4, 4);
		return k;
	}

	public static String encrypt(String data, String key) throws UnsupportedEncodingException
	{
		int[] k = toKey(key);
		byte[] raw = data.getBytes("UTF-8");
		byte[] buf = new byte[((raw.length + 7) / 8) * 8];
		System.arraycopy(raw, 0, buf, 0, raw.length);
		for (int pos = 0; pos < buf.length; pos += 8)
		{
			int v0 = BufferUtils.byteArrayToInt(buf, pos, 4);
			int v1 = BufferUtils.byteArrayToInt(buf, pos + 4, 4);
			int sum = 0;
			for (int i = 0; i < CYCLES; i++)
			{
				sum += DELTA;
				v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
			}
			BufferUtils.intToByteArray(v0, buf, pos, 4);
			BufferUtils.intToByteArray(v1, buf, pos + 4, 4);
		}
		return BufferUtils.encodeHexString(buf);
	}

	public static String decrypt(String data, String key) throws UnsupportedEncodingException
	{
		int[] k = toKey(key);
		byte[] buf = BufferUtils.decodeHexString(data);
		if (buf == null || buf.length % 8 != 0)
			return null;
		for (int pos = 0; pos < buf.length; pos += 8)
		{
			int v0 = BufferUtils.byteArrayToInt(buf, pos, 4);
			int v1 = BufferUtils.byteArrayToInt(buf, pos + 4, 4);
			int sum = DELTA * CYCLES;
			for (int i = 0; i < CYCLES; i++)
			{
				v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
				v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				sum -= DELTA;
			}
			BufferUtils.intToByteArray(v0, buf, pos, 4);
			BufferUtils.intToByteArray(v1, buf, pos + 4, 4);
		}
		int len = buf.length;
		while (len > 0 && buf[len - 1] == 0)
			len--;
		return new String(buf, 0, len, "UTF-8");
	}
}
