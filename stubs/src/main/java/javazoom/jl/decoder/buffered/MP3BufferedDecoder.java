package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

// Stands in for the product's JLayer addition: MPEG audio frame headers decoded from bytes in memory, with JLayer's Header tables and rules.
public class MP3BufferedDecoder
{
	// returns the 32-bit header held in the first four bytes of data when they start a frame, else 0
	public static int syncHeader(byte syncmode, byte[] data, MP3HeaderData headerData)
	{
		if (data == null || data.length < 4)
			return 0;
		int header = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
		boolean sync = (header & 0xFFE00000) == 0xFFE00000;
		if (sync)
			sync = ((header >>> 10) & 3) != 3;
		if (sync)
			sync = ((header >>> 17) & 3) != 0;
		if (sync)
			sync = ((header >>> 19) & 3) != 1;
		if (sync)
			sync = ((header >>> 12) & 0xF) != 0xF;
		return sync ? header : 0;
	}

	public static void decodeHeader(int header, int offset, MP3HeaderData headerData)
	{
		headerData.h_version = (header >>> 19) & 1;
		if (((header >>> 20) & 1) == 0)
			headerData.h_version = Header.MPEG25_LSF;
		headerData.h_sample_frequency = (header >>> 10) & 3;
		headerData.h_layer = 4 - ((header >>> 17) & 3);
		headerData.h_protection_bit = (header >>> 16) & 1;
		headerData.h_bitrate_index = (header >>> 12) & 0xF;
		headerData.h_padding_bit = (header >>> 9) & 1;
		headerData.h_mode = (header >>> 6) & 3;
		headerData.h_mode_extension = (header >>> 4) & 3;
	}

	public static int frequency(MP3HeaderData headerData)
	{
		return Header.frequencies[headerData.h_version][headerData.h_sample_frequency];
	}

	public static int samples_per_frame(MP3HeaderData headerData)
	{
		if (headerData.h_layer == 1)
			return 384;
		if (headerData.h_layer == 3 && headerData.h_version != Header.MPEG1)
			return 576;
		return 1152;
	}

	// the frame size in bytes without the four header bytes
	public static int calculateFrameSize(MP3HeaderData headerData)
	{
		int bitrate = Header.bitrates[headerData.h_version][headerData.h_layer - 1][headerData.h_bitrate_index];
		int frequency = frequency(headerData);
		int frameSize;
		if (headerData.h_layer == 1)
		{
			frameSize = (12 * bitrate) / frequency;
			if (headerData.h_padding_bit != 0)
				frameSize++;
			frameSize <<= 2;
		}
		else
		{
			frameSize = (144 * bitrate) / frequency;
			if (headerData.h_layer == 3 && headerData.h_version != Header.MPEG1)
				frameSize >>= 1;
			if (headerData.h_padding_bit != 0)
				frameSize++;
		}
		return frameSize - 4;
	}
}
