package com.lanteza.util;

/**
 * Base64 data encoding (RFC 2045 alphabet). insert(..) stands where the code keeps its own strings
 * and hands its string back unchanged.
 */
public class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;

	public static String insert(String str, int key)
	{
		return str;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		byte[] data = new byte[len];
		System.arraycopy(source, off, data, 0, len);
		if ((options & DONT_BREAK_LINES) != 0)
			return java.util.Base64.getEncoder().encodeToString(data);
		// Without DONT_BREAK_LINES, lines break every 76 characters with a bare newline and no
		// carriage return.
		return java.util.Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(data);
	}

	public static byte[] decode(String str)
	{
		// The MIME decoder skips line breaks and any other characters outside the alphabet.
		return java.util.Base64.getMimeDecoder().decode(str);
	}
}
