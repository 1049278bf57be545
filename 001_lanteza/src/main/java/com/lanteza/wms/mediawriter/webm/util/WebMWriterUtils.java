package com.lanteza.wms.mediawriter.webm.util;

import java.security.SecureRandom;

import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;

// EBML (Matroska/WebM) element writing: IDs with their marker bits, variable length sizes, typed payloads.
public class WebMWriterUtils
{
	private static final SecureRandom random = new SecureRandom();

	public static void writeId(WebMWriterOutputStream out, long id)
	{
		int len = 1;
		// Length is the ID's byte count, at most 4. The marker bits are already in the id:
		// 0x1654AE6B writes 4 bytes, 0xAE writes one.
		while (len < 4 && (id >>> (8 * len)) != 0)
			len++;
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(id >>> (8 * i)) & 0xff);
	}

	// size as a vint of the given length (1..8 bytes)
	public static void writeSize(WebMWriterOutputStream out, long size, int len)
	{
		// The marker bit sits just above the 7*len value bits. For len 1 the first byte gets 0x80;
		// for len 8 it gets 0x01.
		long value = size | (1L << (7 * len));
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(value >>> (8 * i)) & 0xff);
	}

	public static void writeSize(WebMWriterOutputStream out, long size)
	{
		int len = 1;
		// Picks the shortest length whose all-ones value is still above size, since all ones reads
		// as unknown. So 126 fits 1 byte and 127 needs 2.
		while (len < 8 && size >= (1L << (7 * len)) - 1)
			len++;
		writeSize(out, size, len);
	}

	public static void writeGroupStart(WebMWriterOutputStream out, long id, long size)
	{
		writeId(out, id);
		// Masked to 56 bits so only the marker sets the first byte's flag. A size of -1 therefore
		// gives all value bits set, the unknown size.
		writeSize(out, size & 0x00ffffffffffffffL, 8);
	}

	public static WebMWriterGroupItem pushGroupStart(WebMWriterOutputStream out, long id)
	{
		writeId(out, id);
		int sizePosition = out.getPosition();
		// Placeholder 0 in a fixed 8 bytes. popGroupStart patches it once all of the group's data
		// is written.
		writeSize(out, 0, 8);
		return new WebMWriterGroupItem(sizePosition, out.getPosition());
	}

	public static void popGroupStart(WebMWriterOutputStream out, WebMWriterGroupItem item)
	{
		int end = out.getPosition();
		out.setPosition(item.getSizePosition());
		// Counts the bytes from the data start to here, e.g. 30 bytes of children give 30.
		writeSize(out, end - item.getDataPosition(), 8);
		out.setPosition(end);
	}

	public static void writeBytes(WebMWriterOutputStream out, long id, byte[] data)
	{
		writeId(out, id);
		writeSize(out, data.length);
		out.write(data, 0, data.length);
	}

	public static void writeString(WebMWriterOutputStream out, long id, String value)
	{
		// getBytes uses the platform default charset.
		writeBytes(out, id, value.getBytes());
	}

	public static void writeUnsignedLong(WebMWriterOutputStream out, long id, long value)
	{
		int len = 1;
		// Shortest big-endian form, never under 1 byte: 0 writes one zero byte, 256 writes 2.
		while (len < 8 && (value >>> (8 * len)) != 0)
			len++;
		writeId(out, id);
		writeSize(out, len);
		for (int i = len - 1; i >= 0; i--)
			out.write((int)(value >>> (8 * i)) & 0xff);
	}

	public static void writeUnsignedInt(WebMWriterOutputStream out, long id, int value)
	{
		// Masked so a negative int is written as its unsigned 32-bit value, e.g. -1 as 0xFFFFFFFF.
		writeUnsignedLong(out, id, value & 0xffffffffL);
	}

	public static void writeDouble(WebMWriterOutputStream out, long id, double value)
	{
		long bits = Double.doubleToLongBits(value);
		writeId(out, id);
		// Always 8 bytes; doubles are never shortened to a float.
		writeSize(out, 8);
		for (int i = 7; i >= 0; i--)
			out.write((int)(bits >>> (8 * i)) & 0xff);
	}

	public static byte[] generateUUID(int len)
	{
		byte[] ret = new byte[len];
		random.nextBytes(ret);
		return ret;
	}

	public static byte[] generateUUID()
	{
		byte[] ret = generateUUID(8);
		// The top bit is cleared, so the 8 bytes read back as a non-negative long.
		ret[0] &= 0x7f;
		return ret;
	}
}
