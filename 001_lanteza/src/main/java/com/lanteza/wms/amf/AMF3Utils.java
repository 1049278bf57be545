package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

// AMF3 variable-length integers (U29) and strings.
public class AMF3Utils
{
	/**
	 * U29: up to three bytes give 7 bits each, with the high bit meaning "more"; a fourth byte
	 * gives all 8 bits. Example: 0x81 0x00 reads as 128.
	 */
	public static int deserializeInt(ByteBuffer in)
	{
		int value = 0;
		for (int i = 0; i < 3; i++)
		{
			int b = in.get() & 0xFF;
			value = (value << 7) | (b & 0x7F);
			if ((b & 0x80) == 0)
				return value;
		}
		return (value << 8) | (in.get() & 0xFF);
	}

	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		// Only the low 29 bits are written, so a negative int goes out as a large positive value;
		// the integer reader sign-extends it back.
		value &= 0x1FFFFFFF;
		if (value < 0x80)
			out.write(value);
		else if (value < 0x4000)
		{
			out.write(0x80 | (value >> 7));
			out.write(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			out.write(0x80 | (value >> 14));
			out.write(0x80 | ((value >> 7) & 0x7F));
			out.write(value & 0x7F);
		}
		else
		{
			// In the four-byte form the first three bytes carry 7 bits each and the last carries a
			// full 8.
			out.write(0x80 | (value >> 22));
			out.write(0x80 | ((value >> 15) & 0x7F));
			out.write(0x80 | ((value >> 8) & 0x7F));
			out.write(value & 0xFF);
		}
	}

	public static String readUTF(ByteBuffer in, int len)
	{
		if (len < 0 || len > in.remaining())
			throw new BufferUnderflowException();
		byte[] bytes = new byte[len];
		in.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static String deserializeString(ByteBuffer in, AMFDataContextDeserialize context)
	{
		int ref = deserializeInt(in);
		// Low bit 0 means a reference to string table entry ref >> 1; low bit 1 means ref >> 1
		// bytes follow inline.
		if ((ref & 1) == 0)
			return context.getString(ref >> 1);
		String value = readUTF(in, ref >> 1);
		// Empty strings never enter the table, which matches the writer, so reference indexes stay
		// aligned.
		if (value.length() > 0)
			context.addString(value);
		return value;
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		out.write(1);
	}

	public static void serializeUTF(DataOutputStream out, String value) throws IOException
	{
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		serializeInt(out, (bytes.length << 1) | 1);
		out.write(bytes);
	}
}
