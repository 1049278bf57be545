package com.lanteza.util;

import java.nio.ByteBuffer;

// Byte array <-> number conversions (big-endian unless reversed = little-endian), hex strings and the MPEG-2 CRC32.
public class BufferUtils
{
	public static final char[] alphas = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private static final char[] hexChars = "0123456789abcdef".toCharArray();

	private static final int[] crcTable = new int[256];

	static
	{
		for (int i = 0; i < 256; i++)
		{
			int crc = i << 24;
			for (int j = 0; j < 8; j++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
			crcTable[i] = crc;
		}
	}

	public static long byteArrayToLong(byte[] b, int offset, int len, boolean reversed)
	{
		long val = 0;
		for (int i = 0; i < len; i++)
			val = (val << 8) | (b[offset + (reversed ? len - 1 - i : i)] & 0xFF);
		return val;
	}

	public static long byteArrayToLong(byte[] b, int offset, int len)
	{
		return byteArrayToLong(b, offset, len, false);
	}

	public static long byteArrayToLong(byte[] b)
	{
		// Reads at most the first 8 bytes; a shorter array gives a value from fewer bytes.
		return byteArrayToLong(b, 0, Math.min(8, b.length), false);
	}

	public static int byteArrayToInt(byte[] b, int offset, int len, boolean reversed)
	{
		// The cast keeps only the low 32 bits.
		return (int)byteArrayToLong(b, offset, len, reversed);
	}

	public static int byteArrayToInt(byte[] b, int offset, int len)
	{
		return (int)byteArrayToLong(b, offset, len, false);
	}

	public static int byteArrayToInt(byte[] b, int offset)
	{
		return (int)byteArrayToLong(b, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] b)
	{
		return (int)byteArrayToLong(b, 0, Math.min(4, b.length), false);
	}

	public static short byteArrayToShort(byte[] b, int offset, int len)
	{
		// The cast keeps only the low 16 bits, so 0xFFFF reads as -1.
		return (short)byteArrayToLong(b, offset, len, false);
	}

	public static void longToByteArray(long val, byte[] b, int offset, int len, boolean reversed)
	{
		for (int i = 0; i < len; i++)
		{
			// Writes the low len bytes of val: 0x0102 with len 2 gives 01 02, or 02 01 when
			// reversed.
			b[offset + (reversed ? i : len - 1 - i)] = (byte)(val & 0xFF);
			val >>= 8;
		}
	}

	public static void longToByteArray(long val, byte[] b, int offset, int len)
	{
		longToByteArray(val, b, offset, len, false);
	}

	public static byte[] longToByteArray(long val, int len)
	{
		byte[] b = new byte[len];
		longToByteArray(val, b, 0, len, false);
		return b;
	}

	public static byte[] longToByteArray(long val)
	{
		return longToByteArray(val, 8);
	}

	public static void intToByteArray(int val, byte[] b, int offset, int len, boolean reversed)
	{
		// The int is sign-extended to long, so for a negative value with len over 4 the extra
		// bytes are FF.
		longToByteArray(val, b, offset, len, reversed);
	}

	public static void intToByteArray(int val, byte[] b, int offset, int len)
	{
		longToByteArray(val, b, offset, len, false);
	}

	public static byte[] intToByteArray(int val, int len)
	{
		return longToByteArray(val, len);
	}

	public static byte[] intToByteArray(int val)
	{
		return longToByteArray(val, 4);
	}

	public static int getUnsignedShort(ByteBuffer in)
	{
		// Masking gives 0..65535 instead of a negative short.
		return in.getShort() & 0xFFFF;
	}

	public static String byteArrayToString(byte[] b, int offset, int len)
	{
		// ISO-8859-1 maps each byte to the char of the same value, so every byte survives the
		// conversion.
		return new String(b, offset, len, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	public static String byteArrayToString(byte[] b)
	{
		return byteArrayToString(b, 0, b.length);
	}

	public static boolean startsWith(byte[] b, byte[] prefix)
	{
		if (b == null || prefix == null || prefix.length > b.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (b[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static String encodeHexString(byte[] b, int offset, int len)
	{
		StringBuilder ret = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++)
			ret.append(hexChars[(b[i] >> 4) & 0x0F]).append(hexChars[b[i] & 0x0F]);
		return ret.toString();
	}

	public static String encodeHexString(byte[] b)
	{
		return encodeHexString(b, 0, b.length);
	}

	public static byte[] decodeHexString(String str)
	{
		// An odd length gets a leading 0, so "abc" decodes to 0a bc.
		if ((str.length() & 1) != 0)
			str = "0" + str;
		byte[] b = new byte[str.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)((Character.digit(str.charAt(i * 2), 16) << 4) | Character.digit(str.charAt(i * 2 + 1), 16));
		return b;
	}

	// MPEG-2 section CRC32; returned byte-swapped, so that writing its low byte first lays it out big-endian
	public static int doCRC32(int crc, byte[] b, int offset, int len)
	{
		for (int i = offset; i < offset + len; i++)
			crc = (crc << 8) ^ crcTable[((crc >>> 24) ^ b[i]) & 0xFF];
		return Integer.reverseBytes(crc);
	}
}
