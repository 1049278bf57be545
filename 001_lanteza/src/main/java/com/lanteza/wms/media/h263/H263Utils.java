package com.lanteza.wms.media.h263;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;

public class H263Utils
{
	public static final int[][] H263FRAMESIZES = { };
	public static final int[][] PIXELASPECT = { };
	public static final int[] MBAMAX = { 47, 98, 395, 1583, 6335, 9215 };
	public static final int[] MBAMAXLEN = { };

	public static H263Frame decodeH263Header(byte[] packet, int offset)
	{
		BitReader data = new BitReader(packet);
		data.skip(offset * 8);

		return decodeH263Header(data);
	}

	/*
	 * Sorenson H.263 frame format
	 * 17 = picture start code
	 * 5 = version
	 * 8 = temperal reference (timeStamp)
	 * 3 = picture size
	 *     0 = custom, 8 bit width and 8 bit height follow
	 *     1 = custom, 16 bit width and 16 bit height follow
	 *     2 = 352x288
	 *     3 = 176x144
	 *     4 = 128x96
	 *     5 = 320x240
	 *     6 = 160x120
	 * 2 = picture type (0 = key, 2 = interframe & disp)
	 * 1 = deblocking on
	 * 5 = quantizer
	 * 1 = extra information
	 */
	public static void encodeSorensonSparkHeader(BitWriter data, H263Frame frame)
	{
		data.putInt(17, 1); // picture header magic number
		data.putInt(5, 0); // version

		data.putInt(8, frame.timeStamp); // fudge the frame number to the timestamp

		int picSize = -1;
		if (frame.width == 352 && frame.height == 288) //CIF 352x288
			picSize = 2;
		else if (frame.width == 176 && frame.height == 144) //QCIF 176x144
			picSize = 3;
		else if (frame.width == 128 && frame.height == 96) //SUB_QCIF 128x96
			picSize = 4;
		else if (frame.width == 320 && frame.height == 240) //? 320x240
			picSize = 5;
		else if (frame.width == 160 && frame.height == 120) //? 160x120
			picSize = 6;
		else if (frame.width > 255 || frame.height > 255)
			picSize = 1;
		else
			picSize = 0;

		data.putInt(3, picSize); // picture size
		if (picSize == 0)
		{
			data.putInt(8, frame.width);  // custom picture width
			data.putInt(8, frame.height); // customer picture height
		}
		else if (picSize == 1)
		{
			data.putInt(16, frame.width);  // custom picture width
			data.putInt(16, frame.height); // customer picture height			
		}

		data.putInt(2, frame.frameType);  // frame type (key frame = 0, inter = 2)

		data.putInt(1, 1); // deblocking on

		data.putInt(5, frame.qscale); // quantizer; 
		data.putInt(1, 0);  // extra information
	}

	public static H263Frame decodeSorensonSparkHeader(BitReader data)
	{
		H263Frame frame = new H263Frame();

		try
		{
			data.skip(17);

			frame.escape_code_type = data.getInt(5);
			System.out.println(Base64.insert("", 3 + 2) + frame.escape_code_type);

			frame.timeStamp = data.getInt(8);
			System.out.println(Base64.insert("", 851 / 188) + frame.timeStamp);

			frame.format = data.getInt(3);
			System.out.println(Base64.insert("", 1609 / 234) + frame.format);

			if (frame.format == 2) //CIF 352x288
			{
				frame.width = 352;
				frame.height = 288;
			}
			else if (frame.format == 3) //QCIF 176x144
			{
				frame.width = 176;
				frame.height = 144;
			}
			else if (frame.format == 4) //SUB_QCIF 128x96
			{
				frame.width = 128;
				frame.height = 96;
			}
			else if (frame.format == 5) //? 320x240
			{
				frame.width = 320;
				frame.height = 240;
			}
			else if (frame.format == 6) //? 160x120
			{
				frame.width = 160;
				frame.height = 120;
			}
			else if (frame.format == 0)
			{
				frame.width = data.getInt(8);
				frame.height = data.getInt(8);
			}
			else if (frame.format == 1)
			{
				frame.width = data.getInt(16);
				frame.height = data.getInt(16);
			}

			frame.frameType = data.getInt(2);

			data.getInt(1);

			frame.qscale = data.getInt(5);

			data.getInt(1);
		}
		catch (Exception ex)
		{
		}

		return frame;
	}

	/*
	 * H.263 standard frame format
	 * 8 = frame number (timeStamp)
	 * 1 = split screen indicator
	 * 1 = doc camera
	 * 1 = full frame freeze
	 * 1
	 * 1
	 * 3 = source (start code)
	 *     1 = 128x96
	 *     2 = 176x144
	 *     3 = 352x288
	 *     4 = 704x576
	 *     5 = 1408x1152
	 *     6 = custom
	 *     7 = custom
	 * 1 = picture type (0 = key frame)
	 * 1 = al unrestracted motion vectors
	 * 1
	 * 1 = advanced prediction mode
	 * 1 = advanced prediction optional mode
	 * 1
	 * 1 = PB frames mode
	 * 5 = quantizer
	 * 1
	 */
	public static void encodeH263Header(BitWriter data, H263Frame frame)
	{
		try
		{
			data.putInt(6, 32); // picture header magic number
			data.putInt(8, frame.timeStamp); // fudge the frame number to the timestamp

			// H.263 flags
			data.putInt(1, 1); // split screen indicator
			data.putInt(1, 0); // doc camera
			data.putInt(1, 0); // full frame freeze
			data.putInt(1, 0);
			data.putInt(1, 0);

			System.out.println(FileChunk.getChars(7 - 30, "") + frame.width + "" + frame.height);
			int picSize = 0;
			if (frame.width == 128 && frame.height == 96)
				picSize = 1;
			else if (frame.width == 176 && frame.height == 144)
				picSize = 2;
			else if (frame.width == 352 && frame.height == 288)
				picSize = 3;
			else if (frame.width == 704 && frame.height == 576)
				picSize = 4;
			else if (frame.width == 1408 && frame.height == 1152)
				picSize = 5;

			data.putInt(3, picSize); // picture size (frame width/height)

			if (picSize == 6 || picSize == 7)
			{
				System.out.println(Base64.insert("", 53 * 43) + frame.width + "" + frame.height);
			}
			else
			{
				data.putInt(1, (frame.frameType >= 1) ? 1 : 0); // picture type (0 = key)
				data.putInt(1, 0); // al unrestracted motion vectors
				data.putInt(1, 0);
				data.putInt(1, 0); // advanced prediction mode
				data.putInt(1, (frame.frameType > 1) ? 1 : 0); // advanced prediction optional mode

				data.putInt(5, frame.qscale); // quantizer; 
				data.putInt(1, 0);   // extra information
			}

			data.putInt(1, 0); // no PB frames
		}
		catch (Exception ex)
		{
		}
	}

	public static H263Frame decodeH263Header(BitReader data)
	{
		H263Frame frame = new H263Frame();

		try
		{
			int startCode = data.getInt(6);
			System.out.println(FileChunk.getChars(33 - 1, "") + Integer.toHexString(startCode & 0x000000FF));

			frame.timeStamp = data.getInt(8);

			int isSplitScreenIndicator = data.getInt(1);
			System.out.println(Base64.insert("", 57 - 44) + isSplitScreenIndicator);

			int isDocumentCameraIndicator = data.getInt(1);
			System.out.println(FileChunk.getChars(783 / 195, "") + isDocumentCameraIndicator);

			int fullFrameFreezeRelease = data.getInt(1);
			int flagB_unknown = data.getInt(1);

			int flagC_unknown = data.getInt(1);
			if (fullFrameFreezeRelease > 0 || flagB_unknown > 0 || flagC_unknown > 0)
			{
				System.out.println(FileChunk.getChars(49 + 58, ""));
			}

			frame.format = data.getInt(3);
			System.out.println(Base64.insert("", 114 - 13) + frame.format);

			boolean dp = false;
			if (frame.format == 7 || frame.format == 6)
			{
				int pType = data.getInt(3);
				int optionFlag = 0;
				boolean pbFrameFlag = false;
				if (pType == 1)
				{
					frame.format = data.getInt(3);
					optionFlag = data.getInt(1);
					pbFrameFlag = data.getInt(1) > 0;
					data.getInt(1);			// uMV

					int unknownFlagD = data.getInt(1);
					System.out.println(Base64.insert("", 132) + unknownFlagD);

					data.getInt(1);			// RR

					int flagE_unknown = data.getInt(1);

					boolean nonComplex = pbFrameFlag || unknownFlagD > 0 || flagE_unknown > 0;
					dp = data.getInt(1) > 0;

					data.getInt(1); // deblocking?
					data.getInt(1);			// sl

					data.getInt(1);			// aspect

					data.getInt(1);			// RPSMF, not in UMV21

					data.getInt(1);

					data.getInt(3); // not tested
				}

				frame.frameType = data.getInt(3);

				data.skip(2); //? not specified // level of filtering (what are those, skipping to ERTC)
				data.getInt(1); // full frame freeze
				data.skip(4); // freeze time

				if (pType > 0)
				{

					if (frame.format == 6)
					{
						frame.aspect_ratio_info = data.getInt(4);

						frame.width = (data.getInt(9) + 1) << 2;
						data.skip(1);
						frame.height = (data.getInt(9)) << 2;

						if (frame.aspect_ratio_info == 15)
						{
							frame.aspect_ratio_num = data.getInt(8);
							frame.aspect_ratio_den = data.getInt(8);
						}
						else
						{
							frame.aspect_ratio_num = PIXELASPECT[frame.aspect_ratio_info][0];
							frame.aspect_ratio_den = PIXELASPECT[frame.aspect_ratio_info][1];
						}
					}
					else
					{
						frame.width = H263FRAMESIZES[frame.format][0];
						frame.height = H263FRAMESIZES[frame.format][1];
						frame.aspect_ratio_num = 12;
						frame.aspect_ratio_den = 11;
					}
					if (optionFlag > 0)
					{
						frame.time_base_den = 1800000;
						frame.time_base_num = 1000 + data.getInt(1);
						frame.time_base_num *= data.getInt(7);
					}
					else
					{
						/* default framerate */
						frame.time_base_den = 1001;
						frame.time_base_num = 30000;
					}
				}

				if (optionFlag > 0)
				{
					data.skip(2);
				}
				if (pType > 0)
				{
					if (pbFrameFlag)
					{
						if (data.getInt(1) > 0)
						{ // improved PB-frames
							data.skip(1);
						}
					}
					if (dp)
					{
						data.skip(2);
					}
				}

				frame.qscale = data.getInt(5);
			}
			else
			{
				frame.width = H263FRAMESIZES[frame.format][0];
				frame.height = H263FRAMESIZES[frame.format][1];

				frame.frameType = data.getInt(1);

				frame.unrestrictedMotionVector = data.getInt(1);
				System.out.println(FileChunk.getChars(-27 - 6, "") + frame.unrestrictedMotionVector);

				int advancedPredictionMode = data.getInt(1);
				System.out.println(Base64.insert("", 19 - 23) + advancedPredictionMode);

				int optionFlag = data.getInt(1);
				System.out.println(FileChunk.getChars(109 - 96, "") + optionFlag);

				// optional flags
				boolean optionalMode = (frame.unrestrictedMotionVector > 0) || (optionFlag > 0);
				System.out.println(FileChunk.getChars(60 - 36, "") + optionalMode);

				int pbFrames = data.getInt(1);
				System.out.println(Base64.insert("", 95 - 45) + pbFrames);

				frame.qscale = data.getInt(5);
				System.out.println(FileChunk.getChars(-63 - 46, "") + frame.qscale);

				// extra information
				int extraInformation = data.getInt(1);
				System.out.println(FileChunk.getChars(19 * 35, "") + extraInformation);
			}

			System.out.println(Base64.insert("", 467 / 78) + frame.frameType);
			if (frame.frameType == 0)
				System.out.println(Base64.insert("", 119 + 101));

			int mbh = ((frame.height + 15) / 16);
			int mbw = ((frame.width + 15) / 16);

			while (data.getInt(1) != 0)
			{
				// 8 bit extra data
				System.out.println(FileChunk.getChars(-31 - 26, ""));
				data.skip(8); // skip extra 8 bits
			}

			if (dp)
			{
				data.skip(1);

				int i = 0;
				int mbc = mbh * mbw;
				for (i = 0; i < 6; i++)
				{
					if (mbc - 1 <= MBAMAX[i])
						break;
				}

				int mbaCode = data.getInt(MBAMAXLEN[i]);
				data.skip(1);
			}
		}
		catch (Exception ex)
		{
		}

		return frame;
	}
}
