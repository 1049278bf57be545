package com.lanteza.wms.media.mpeg2;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.BitReader;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

// MPEG-2 video (ISO/IEC 13818-2): sequence header/extension and picture coding types.
public class MPEG2Utils
{
	public static final int START_PICTURE = 0x00;
	public static final int START_SEQUENCE = 0xb3;
	public static final int START_EXTENSION = 0xb5;
	public static final int START_GOP = 0xb8;

	private static final double[] FRAME_RATES = { 0, 24000.0 / 1001, 24, 25, 30000.0 / 1001, 30, 50, 60000.0 / 1001, 60 };

	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		byte[] data = MPEG4Utils.getPacketBytes(packet);
		int seq = MPEG4Utils.findStartCode(data, 0, data.length, START_SEQUENCE);
		if (seq < 0)
			return null;
		int end = data.length;
		for (int pos = seq + 4; (pos = MPEG4Utils.findStartCode(data, pos, data.length, -1)) >= 0; pos += 4)
		{
			int code = data[pos + 3] & 0xff;
			if (code == START_GOP || code == START_PICTURE)
			{
				end = pos;
				break;
			}
		}
		byte[] config = new byte[end - seq];
		System.arraycopy(data, seq, config, 0, config.length);
		return config;
	}

	private static int pictureFrameType(byte[] data)
	{
		int pic = MPEG4Utils.findStartCode(data, 0, data.length, START_PICTURE);
		if (pic < 0 || pic + 5 >= data.length)
			return -1;
		int codingType = (data[pic + 5] >> 3) & 0x07;
		return codingType == 1 ? 1 : (codingType == 3 ? 3 : 2);
	}

	public static boolean formatPacket(RTPPacket packet, byte[] codecConfig)
	{
		int frameType = pictureFrameType(MPEG4Utils.getPacketBytes(packet));
		if (frameType < 0)
			return false;
		packet.setFrameType(frameType);
		return true;
	}

	public static List<RTPPacket> formatPacket(RTPPacket packet, long timecode)
	{
		List<RTPPacket> ret = new ArrayList<RTPPacket>();
		if (formatPacket(packet, (byte[])null))
			ret.add(packet);
		return ret;
	}

	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] data, int offset, int len)
	{
		int end = offset + len;
		int seq = MPEG4Utils.findStartCode(data, offset, end, START_SEQUENCE);
		if (seq < 0 || seq + 12 > end)
			return null;
		MPEG2CodecConfigInfo info = new MPEG2CodecConfigInfo();
		int p = seq + 4;
		info.frameWidth = ((data[p] & 0xff) << 4) | ((data[p + 1] & 0xf0) >> 4);
		info.frameHeight = ((data[p + 1] & 0x0f) << 8) | (data[p + 2] & 0xff);
		info.aspectRatioInfo = (data[p + 3] >> 4) & 0x0f;
		int rateCode = data[p + 3] & 0x0f;
		if (rateCode < FRAME_RATES.length)
			info.frameRate = FRAME_RATES[rateCode];

		for (int pos = p; (pos = MPEG4Utils.findStartCode(data, pos, end, START_EXTENSION)) >= 0; pos += 4)
		{
			if (pos + 10 > end || ((data[pos + 4] >> 4) & 0x0f) != 1)
				continue;
			byte[] ext = new byte[6];
			System.arraycopy(data, pos + 4, ext, 0, 6);
			BitReader r = new BitReader(ext);
			r.getInt(4);
			r.getInt(1);
			info.profile = r.getInt(3);
			info.level = r.getInt(4);
			info.progressiveSequence = r.getInt(1);
			r.getInt(2);
			info.frameWidth |= r.getInt(2) << 12;
			info.frameHeight |= r.getInt(2) << 12;
			r.getInt(12);
			r.getInt(1);
			r.getInt(8);
			r.getInt(1);
			int extN = r.getInt(2);
			int extD = r.getInt(5);
			info.frameRate = info.frameRate * (extN + 1) / (extD + 1);
			break;
		}

		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		double dar = 0;
		switch (info.aspectRatioInfo)
		{
			case 2: dar = 4.0 / 3; break;
			case 3: dar = 16.0 / 9; break;
			case 4: dar = 2.21; break;
		}
		if (dar > 0)
			info.displayWidth = (int)Math.round(info.frameHeight * dar);
		return info;
	}
}
