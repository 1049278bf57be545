package com.lanteza.wms.media.mp3.model.idtags;

// ID3v2 synchsafe integers: 7 significant bits per byte, most significant byte first.
public class ID3V2Utils
{
	public static void intToByteArraySafeSync(int value, byte[] buf, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			buf[offset + i] = (byte)(value & 0x7f);
			value >>= 7;
		}
	}

	public static long byteArrayToIntSafeSync(byte[] buf, int offset, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 7) | (buf[offset + i] & 0x7f);
		return value;
	}
}
