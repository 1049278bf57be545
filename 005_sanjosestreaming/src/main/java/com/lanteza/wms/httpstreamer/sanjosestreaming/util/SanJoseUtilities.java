package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	public static final int FLV_TAGHEADER_SIZE = 11;
	public static final int FLV_TAGTRAILER_SIZE = 4;

	// bytes of a null terminated string in an abst/asrt/afrt box
	public static int getABSTStringLength(String str)
	{
		// Counts bytes in the platform default charset, plus 1 for the terminator. null counts as
		// empty and gives 1.
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	// the packet as one FLV tag: 11 byte tag header, body, 4 byte previous tag size
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null)
			return null;
		byte[] data = packet.getData();
		// A packet without a data array gives an empty tag body.
		int size = data == null ? 0 : packet.getSize();
		long timecode = holder.getTimecode();

		byte[] block = new byte[FLV_TAGHEADER_SIZE+size+FLV_TAGTRAILER_SIZE];
		block[0] = (byte)holder.getType();
		block[1] = (byte)(size >> 16);
		block[2] = (byte)(size >> 8);
		block[3] = (byte)size;
		// The low 24 bits of the timecode come first and the high 8 bits go in byte 7. e.g.
		// 0x01020304 is stored as 02 03 04 01. Bytes 8 to 10 stay zero.
		block[4] = (byte)(timecode >> 16);
		block[5] = (byte)(timecode >> 8);
		block[6] = (byte)timecode;
		block[7] = (byte)(timecode >> 24);
		if (size > 0)
			System.arraycopy(data, 0, block, FLV_TAGHEADER_SIZE, size);
		// The trailing size counts the header and body but not itself. e.g. a 100 byte body gives
		// 111.
		int tagSize = FLV_TAGHEADER_SIZE+size;
		int pos = FLV_TAGHEADER_SIZE+size;
		block[pos] = (byte)(tagSize >> 24);
		block[pos+1] = (byte)(tagSize >> 16);
		block[pos+2] = (byte)(tagSize >> 8);
		block[pos+3] = (byte)tagSize;
		return block;
	}
}
