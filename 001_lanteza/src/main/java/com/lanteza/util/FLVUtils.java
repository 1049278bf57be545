/*
 * Static helpers for reading and writing FLV streams: the 13-byte file header, 11-byte tag headers
 * each followed by a four-byte previous-tag-size field, and an AMF metadata tag at the start of a
 * file. Readers either parse a whole tag into an AMFPacket or fill a caller-owned int[] indexed by
 * the FLV_CHUNKHEADER_* constants, and random-access helpers step back over tags or patch the
 * duration inside an existing file. The interleave and writePackets methods merge separate audio,
 * video and data queues by absolute timecode, carrying per-stream running offsets between calls in
 * a long[] indexed by the FLV_TCINDEX* constants. The remaining helpers read the first payload
 * bytes of a packet (codec, frame type, key frame, codec config, timecode offset) and map codec
 * ids to and from strings.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds only static methods and constants; the final modifier stops subclassing, and no state is
 * kept between calls except what callers pass in, such as the tsOffsets array.
 */
public final class FLVUtils
{

	/**
	 * Slot indexes into the int[] filled by readChunkHeader and readPrevChunkHeader; that array
	 * must have at least FLV_CHUNKHEADER_VALUESIZE entries. The ITYPE slot is set to 0x7F when no
	 * header could be read, so callers check it before using the other slots.
	 */
	public static final int FLV_CHUNKHEADER_ITYPE = 0;
	public static final int FLV_CHUNKHEADER_ISIZE = 1;
	public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
	public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
	public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;
	
	/**
	 * An FLV tag header is 11 bytes: type (1), data size (3), timecode (3 plus 1 extended byte)
	 * and stream id (3).
	 */
	public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;
	/**
	 * Header reads take two extra bytes so the first two payload bytes (codec/frame flags and
	 * packet subtype) land in the FIRSTBYTE and SECONDBYTE slots without a second read.
	 */
	public static final int FLV_CHUNKHEADER_BUFFERSIZE = FLV_CHUNKHEADER_HEADERSIZE+2;

	/**
	 * Length of the chunk-header int array; one slot per index constant from ITYPE to SECONDBYTE.
	 */
	public static final int FLV_CHUNKHEADER_VALUESIZE = 5;

	/**
	 * Frame type values as produced by getFrameType, which keeps only two bits, so results lie in
	 * 0..3.
	 */
	public static final int FLV_UFRAME = 0;
	public static final int FLV_KFRAME = 1;
	public static final int FLV_DFRAME = 3;
	public static final int FLV_PFRAME = 2;
	
	/**
	 * Indexes into the tsOffsets array shared by interleavePackets and writePackets; the array
	 * needs at least three entries.
	 */
	public static final int FLV_TCINDEXAUDIO = 0;
	public static final int FLV_TCINDEXVIDEO = 1;
	public static final int FLV_TCINDEXDATA  = 2;
	
	/**
	 * Only id 0 has its own string; every other id returns the default chosen before the switch.
	 */
	public static String streamCodecToString(int codecID)
	{
		String codec = FileChunk.getChars(515 / 84, "");
		switch(codecID)
		{
			case (0): 
				codec = FileChunk.getChars(1068 / 163, "");
				break;
		}
		return codec;
	}
	
	/**
	 * Compares case-insensitively against each lookup string in turn and the first match wins, so
	 * several spellings can yield the same id (three map to 10). Returns -1 when nothing matches;
	 * a null argument throws NullPointerException at the first comparison.
	 */
	public static int audioCodecStringToId(String codecStr)
	{
		int codecId = -1;
		if(codecStr.equalsIgnoreCase(Base64.insert("", 1243 / 207)))
			codecId = 10;
		else if(codecStr.equalsIgnoreCase(Base64.insert("", 1116 / 203)))
			codecId = 10;
		else if(codecStr.equalsIgnoreCase(Base64.insert("", 49 * 15)))
			codecId = 10;
		else if(codecStr.equalsIgnoreCase(FileChunk.getChars(1367 / 215, "")))
			codecId = 2;
		else if(codecStr.equalsIgnoreCase(FileChunk.getChars(50 - -14, "")))
			codecId = 9;
		else if(codecStr.equalsIgnoreCase(Base64.insert("", 45 * 49)))
			codecId = 11;
		else if(codecStr.equalsIgnoreCase(Base64.insert("", 59 * 63)))
			codecId = 0;
		else if(codecStr.equalsIgnoreCase(FileChunk.getChars(330 / 78, "")))
			codecId = 1;
		else if(codecStr.equalsIgnoreCase(FileChunk.getChars(42 - 54, "")))
			codecId = 3;
		else if(codecStr.equalsIgnoreCase(FileChunk.getChars(20 - 1, "")))
			codecId = 4;
		else if(codecStr.equalsIgnoreCase(FileChunk.getChars(43 * 53, "")))
			codecId = 5;
		else if(codecStr.equalsIgnoreCase(Base64.insert("", 952 / 218)))
			codecId = 6;
		else if(codecStr.equalsIgnoreCase(FileChunk.getChars(45 - 14, "")))
			codecId = 7;
		else if(codecStr.equalsIgnoreCase(FileChunk.getChars(23 * 23, "")))
			codecId = 8;
		else if(codecStr.equalsIgnoreCase(FileChunk.getChars(109 + 109, "")))
			codecId = 15;
		
		return codecId;
	}

	/**
	 * Ids 2 to 11 have their own strings; any other id, including 0, 1 and negatives, returns the
	 * default set before the switch.
	 */
	public static String videoCodecToMetaDataString(int codecId)
	{
		String codec = FileChunk.getChars(605 / 127, "");
		switch(codecId)
		{
			case (2):
				codec = FileChunk.getChars(61 * 17, "");
				break;
			case (3):
				codec = FileChunk.getChars(80 + 1, "");
				break;
			case (4):
				codec = FileChunk.getChars(35 - 11, "");
				break;
			case (5):
				codec = FileChunk.getChars(541 / 162, "");
				break;
			case (6):
				codec = Base64.insert("", -15 - 60);
				break;
			case (7):
				codec = Base64.insert("", 49 * 35);
				break;
			case (8):
				codec = Base64.insert("", 44 + 113);
				break;
			case (9):
				codec = FileChunk.getChars(651 / 195, "");
				break;
			case (10):
				codec = Base64.insert("", 56 - 53);
				break;
			case (11):
				codec = FileChunk.getChars(990 / 204, "");
				break;
		}
		return codec;
	}
	/**
	 * Covers ids 0 to 11 and 15; ids 12 to 14 and anything else fall back to the default string.
	 */
	public static String audioCodecToMetaDataString(int codecId)
	{
		String codec = Base64.insert("", 46 + 91);
		switch(codecId)
		{
			case (0):
				codec = Base64.insert("", 797 / 251);
				break;
			case (1):
				codec = Base64.insert("", 176 / 32);
				break;
			case (2):
				codec = Base64.insert("", 16 - 32);
				break;
			case (3):
				codec = FileChunk.getChars(53 - 46, "");
				break;
			case (4):
				codec = Base64.insert("", 37 * 29);
				break;
			case (5):
				codec = Base64.insert("", -48 - 38);
				break;
			case (6):
				codec = Base64.insert("", 78 + 41);
				break;
			case (7):
				codec = FileChunk.getChars(5 * 13, "");
				break;
			case (8):
				codec = Base64.insert("", 31 * 11);
				break;
			case (9):
				codec = Base64.insert("", 155 / 39);
				break;
			case (10):
				codec = FileChunk.getChars(244 / 50, "");
				break;
			case (11):
				codec = Base64.insert("", 325 / 50);
				break;
			case (15):
				codec = FileChunk.getChars(84 - 8, "");
				break;
		}
		return codec;
	}
	/**
	 * The default joins a lookup string with the numeric id, so an unlisted id such as 13 still
	 * yields text that contains "13".
	 */
	public static String audioCodecToString(int codecID)
	{
		String codec = FileChunk.getChars(-1 - -28, "") + codecID + "";
		switch(codecID)
		{
			case (0):
				codec = FileChunk.getChars(3 * 25, "");
				break;
			case (1):
				codec = Base64.insert("", 1253 / 188);
				break;
			case (2):
				codec = Base64.insert("", 63 + 71);
				break;
			case (3):
				codec = FileChunk.getChars(-6 - -46, "");
				break;
			case (4):
				codec = Base64.insert("", 55 * 11);
				break;
			case (5):
				codec = FileChunk.getChars(5 * 15, "");
				break;
			case (6):
				codec = FileChunk.getChars(1364 / 222, "");
				break;
			case (7):
				codec = Base64.insert("", 41 * 51);
				break;
			case (8):
				codec = Base64.insert("", 11 - 34);
				break;
			case (9):
				codec = FileChunk.getChars(27 * 23, "");
				break;
			case (10):
				codec = FileChunk.getChars(189 / 54, "");
				break;
			case (11):
				codec = Base64.insert("", 27 * 7);
				break;
			case (15):
				codec = FileChunk.getChars(-65 - 31, "");
				break;
		}
		return codec;
	}

	/**
	 * Same first-match, case-insensitive scheme as audioCodecStringToId: several strings map to 7,
	 * 10 and 11, and -1 means no match. The order of tests only matters if two lookup strings
	 * compare equal ignoring case.
	 */
	public static int videoCodecStringToId(String codecStr)
	{
		int codecId = -1;
		if(codecStr.equalsIgnoreCase(FileChunk.getChars(810 / 218, "")))
			codecId = 7;
		else if(codecStr.equalsIgnoreCase(FileChunk.getChars(28 + 124, "")))
			codecId = 7;
		else if(codecStr.equalsIgnoreCase(FileChunk.getChars(796 / 145, "")))
			codecId = 7;
		else if(codecStr.equalsIgnoreCase(FileChunk.getChars(86 + 66, "")))
			codecId = 2;
		else if(codecStr.equalsIgnoreCase(Base64.insert("", 47 * 21)))
			codecId = 3;
		else if(codecStr.equalsIgnoreCase(Base64.insert("", -66 - -48)))
			codecId = 4;
		else if(codecStr.equalsIgnoreCase(Base64.insert("", -11 - -32)))
			codecId = 5;
		else if(codecStr.equalsIgnoreCase(Base64.insert("", 25 * 33)))
			codecId = 6;
		else if(codecStr.equalsIgnoreCase(FileChunk.getChars(57 * 21, "")))
			codecId = 8;
		else if(codecStr.equalsIgnoreCase(FileChunk.getChars(691 / 122, "")))
			codecId =10;
		else if(codecStr.equalsIgnoreCase(Base64.insert("", 7 * 51)))
			codecId =10;
		else if(codecStr.equalsIgnoreCase(FileChunk.getChars(34 - 47, "")))
			codecId =10;
		else if(codecStr.equalsIgnoreCase(Base64.insert("", 33 * 37)))
			codecId =10;
		else if(codecStr.equalsIgnoreCase(Base64.insert("", 61 * 7)))
			codecId =11;
		else if(codecStr.equalsIgnoreCase(Base64.insert("", -10 - 47)))
			codecId =11;
		else if(codecStr.equalsIgnoreCase(FileChunk.getChars(48 - 3, "")))
			codecId =11;		
		else if(codecStr.equalsIgnoreCase(FileChunk.getChars(1215 / 209, "")))
			codecId =11;
		else if(codecStr.equalsIgnoreCase(FileChunk.getChars(1572 / 233, "")))
			codecId =9;
		else if(codecStr.equalsIgnoreCase(Base64.insert("", 32 - 37)))
			codecId =9;
		
		return codecId;
	}
	
	/**
	 * As with audioCodecToString, unlisted ids such as 0 or 12 produce the default text with the
	 * id appended.
	 */
	public static String videoCodecToString(int codecID)
	{
		String codec = FileChunk.getChars(811 / 177, "") + codecID + "";
		switch(codecID)
		{
			case (2):
				codec = FileChunk.getChars(-4 - -59, "");
				break;
			case (3):
				codec = FileChunk.getChars(39 * 23, "");
				break;
			case (4):
				codec = Base64.insert("", 46 - 42);
				break;
			case (5):
				codec = Base64.insert("", 588 / 179);
				break;
			case (6):
				codec = Base64.insert("", 832 / 165);
				break;
			case (7):
				codec = FileChunk.getChars(58 - 50, "");
				break;
			case (8):
				codec = FileChunk.getChars(126 + 27, "");
				break;
			case (9):
				codec = Base64.insert("", 31 * 35);
				break;
			case (10):
				codec = Base64.insert("", 22 + 8);
				break;
			case (11):
				codec = FileChunk.getChars(61 * 45, "");
				break;
		}
		return codec;
	}

	/**
	 * Picks the label by the FLV_KFRAME, FLV_PFRAME and FLV_DFRAME constants; other values keep
	 * the initial value.
	 */
	public static String frameTypeToString(int frameType)
	{
		String frame = "";
		switch(frameType)
		{
			case FLV_KFRAME:
				frame = "";
				break;
			case FLV_PFRAME:
				frame = "";
				break;
			case FLV_DFRAME:
				frame = "";
				break;
		}
		return frame;
	}

	/**
	 * Reads the frame type from bits 4 and 5 of the first payload byte stored in the header array;
	 * for example 0x17 gives (0x17 >> 4) & 3 = 1, FLV_KFRAME, and 0x27 gives 2.
	 */
	public static int getFrameType(int header[])
	{
		return (header[FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 0x03;
	}

	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x03;
	}

	/**
	 * The audio codec is the high nibble of the first payload byte; 0xAF gives 10, 0x2F gives 2.
	 */
	public static int getAudioCodec(int firstByte)
	{
		return (firstByte >> 4) & 0x0F;
	}

	/**
	 * The video codec is the low nibble; 0x17 and 0x27 both give 7. A negative int from a
	 * sign-extended byte still yields the same nibble because only the low four bits are kept.
	 */
	public static int getVideoCodec(int firstByte)
	{
		return (firstByte & 0x0F);
	}

	/**
	 * A negative byte is sign-extended before the shift, but the mask discards the extension:
	 * (byte)0x97 is -105, -105 >> 4 is -7, and -7 & 3 is 1, the same as 0x97 >> 4 & 3.
	 */
	public static int getFrameType(byte firstByte)
	{
		return (firstByte >> 4) & 0x03;
	}

	/**
	 * Reads one complete tag (header, payload, trailing previous-tag-size) and returns it as an
	 * AMFPacket, or null at end of stream. If an exception is thrown after the packet is created,
	 * it is logged and the partly filled packet is returned rather than null.
	 */
	public static AMFPacket readChunk(InputStream fis)
	{
		byte valueBuf[] = new byte[4];
		AMFPacket packet = null;
		if (fis == null)
			return null;
		try
		{
			int bytesRead = 0;
			bytesRead = fis.read(valueBuf,0, 1);
			if(bytesRead != -1)
			{
				// Masking with 0xFF turns the signed byte into 0..255, so type 0x89 reads as 137
				// rather than -119.
				int chunkType = valueBuf[0] & 0xFF;	
				bytesRead = fis.read(valueBuf,0, 3);
				if(bytesRead != -1)
				{
					// Three-byte data size from the tag header; it sizes both the AMFPacket and
					// the payload buffer below.
					int chunkSize = BufferUtils.byteArrayToInt(valueBuf, 0, 3, false);
					bytesRead = fis.read(valueBuf,0, 3);
					if(bytesRead != -1)
					{
						long chunkTimecode = BufferUtils.byteArrayToInt(valueBuf, 0, 3, false);
						// These four bytes are the extended timecode byte and the three stream-id
						// bytes; both are dropped, so the packet timecode holds only the low 24
						// bits.
						bytesRead = fis.read(valueBuf,0, 4);
						if(bytesRead != -1)
						{
							packet = new AMFPacket(chunkType, 0, chunkSize);
							packet.setTimecode(chunkTimecode);
							byte[] byteBuf = new byte[chunkSize];
							bytesRead = fis.read(byteBuf);
							if(bytesRead != -1)
							{
								packet.addData(byteBuf, 0, chunkSize);

								// Consumes the previous-tag-size field so the stream is left at
								// the start of the next tag for the next call.
								bytesRead = fis.read(valueBuf,0, 4);
							}
						}
					}
				}
			}
			// An end-of-stream result at any step, including the trailing size read, discards the
			// packet so callers only get tags whose bytes were all present.
			if(bytesRead == -1)
				packet = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(100 + 65, "")+e.toString());
		}
		return packet;
	}

	/**
	 * Same layout as the InputStream version, but readFully throws EOFException on short input, so
	 * any truncated tag, as well as any other failure, yields null without logging.
	 */
	public static AMFPacket readChunk(DataInput input) 
	{
		byte valueBuf[] = new byte[4];
		AMFPacket packet = null;
		if (input == null)
			return null;
		try
		{
			input.readFully(valueBuf, 0, 1);
			int chunkType = valueBuf[0] & 0xFF;	
			input.readFully(valueBuf, 0, 3);
			int chunkSize = BufferUtils.byteArrayToInt(valueBuf, 0, 3, false);
			input.readFully(valueBuf, 0, 3);
			long chunkTimecode = BufferUtils.byteArrayToInt(valueBuf, 0, 3, false);
			input.readFully(valueBuf, 0, 4);
			packet = new AMFPacket(chunkType, 0, chunkSize);
			packet.setTimecode(chunkTimecode);
			byte[] byteBuf = new byte[chunkSize];
			input.readFully(byteBuf);
			packet.addData(byteBuf, 0, chunkSize);
			input.readFully(valueBuf, 0, 4);
		}
		catch(Exception e)
		{
			packet = null;
		}
		return packet;
	}
	
	/**
	 * Expects the file pointer at the start of a tag, just past the previous tag's size field. It
	 * reads that size, jumps back to the start of the previous tag, decodes its header into
	 * chunkHeader and leaves the pointer at the start of that tag's payload. ITYPE stays 0x7F when
	 * the size is zero or negative, as at the first tag, or when reading fails.
	 */
	static public void readPrevChunkHeader(RandomAccessFile rf, byte[] chunkBuffer, int[] chunkHeader)
	{
		chunkHeader[FLV_CHUNKHEADER_ITYPE] = 0x7f;
		if (rf == null)
			return;
		try
		{
			// The four bytes just before the current tag hold the size of the previous tag, header
			// included.
			rf.seek(rf.getFilePointer() - 4);
			rf.readFully(chunkBuffer, 0, 4);
			
			int offsetSize = BufferUtils.byteArrayToInt(chunkBuffer, 0, 4, false);

			if (offsetSize > 0)
			{
				// The previous tag spans offsetSize bytes plus its own four-byte size field, so it
				// starts offsetSize + 4 before the current position. Example: pointer at 1000 and
				// offsetSize 511 give a seek to 485.
				rf.seek(rf.getFilePointer() - (offsetSize + 4));
				rf.readFully(chunkBuffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);

				chunkHeader[FLV_CHUNKHEADER_ITYPE] = chunkBuffer[0] & 0xFF;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] = chunkBuffer[1] & 0xFF;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] |= chunkBuffer[2] & 0xFF;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ISIZE] |= chunkBuffer[3] & 0xFF;
				// Byte 7 is the extended timecode byte and becomes the top 8 bits, followed by
				// bytes 4, 5 and 6. Example: bytes 4..7 = 12 34 56 01 give 0x01123456.
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] = chunkBuffer[7] & 0xFF;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= chunkBuffer[4] & 0xFF;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= chunkBuffer[5] & 0xFF;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= chunkBuffer[6] & 0xFF;
				// Both payload bytes are masked to 0..255 here.
				chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE] = chunkBuffer[11] & 0xFF;
				chunkHeader[FLV_CHUNKHEADER_SECONDBYTE] = chunkBuffer[12] & 0xFF;
				
				// move to the end of the header
				rf.seek(rf.getFilePointer() - (FLV_CHUNKHEADER_BUFFERSIZE - FLV_CHUNKHEADER_HEADERSIZE));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(625 / 176, "")+e.toString());
		}
	}

	/**
	 * Decodes the tag header at the current file position into chunkHeader and then repositions to
	 * the start of the payload, 11 bytes on, because 13 bytes were read. On failure ITYPE is set
	 * back to 0x7F and the file position is not restored.
	 */
	public static void readChunkHeader(RandomAccessFile rf, final byte[] chunkBuffer, int[] chunkHeader)
	{
		chunkHeader[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		if (rf == null)
			return;
		long filePointer = 0;
		try
		{
			filePointer = rf.getFilePointer();
			rf.readFully(chunkBuffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);

			chunkHeader[FLV_CHUNKHEADER_ITYPE] = chunkBuffer[0] & 0xFF;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] = chunkBuffer[1] & 0xFF;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] |= chunkBuffer[2] & 0xFF;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ISIZE] |= chunkBuffer[3] & 0xFF;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] = chunkBuffer[7] & 0xFF;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= chunkBuffer[4] & 0xFF;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= chunkBuffer[5] & 0xFF;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			chunkHeader[FLV_CHUNKHEADER_ITIMECODE] |= chunkBuffer[6] & 0xFF;
			// Unlike readPrevChunkHeader these bytes are not masked, so 0x97 is stored as -105;
			// getFrameType and getVideoCodec still give 1 and 7 for it, and isVideoKeyFrame(int[])
			// masks the second byte itself.
			chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE] = chunkBuffer[11];
			chunkHeader[FLV_CHUNKHEADER_SECONDBYTE] = chunkBuffer[12];
			
			// move to the end of the header
			rf.seek(filePointer+FLV_CHUNKHEADER_HEADERSIZE);
		}
		catch(Exception e)
		{
			chunkHeader[FLV_CHUNKHEADER_ITYPE] = 0x7F;
		}
	}
	
	
	/**
	 * Skips the 13-byte file header (signature and version, flags, header size, previous tag size
	 * 0) without checking any of it. Returns false only when a read hits end of stream; an
	 * IOException is logged and true is still returned.
	 */
	public static boolean readHeader(InputStream fis)
	{
		byte valueBuf[] = new byte[4];
		if(fis == null)
			return false;
		boolean result = true;
		try
		{
			int bytesRead = 0;
			// read signature
			bytesRead = fis.read(valueBuf,0, 4);
			if(bytesRead != -1)
			{
				// read flags
				bytesRead = fis.read(valueBuf,0, 1);
				if(bytesRead != -1)
				{
					// FLVHeaderSize
					bytesRead = fis.read(valueBuf,0, 4);
					if(bytesRead != -1)
					{
						// PreviousTagSize0
						bytesRead = fis.read(valueBuf,0, 4);
					}
				}
			}
			if(bytesRead == -1)
				result = false;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(18 - -59, "")+e.toString());
		}
		return result;
	}

	/**
	 * Skips the same 13 bytes with readFully; any failure, including a file shorter than 13 bytes,
	 * returns false.
	 */
	public static boolean readHeader(DataInput input)
	{
		byte valueBuf[] = new byte[4];
		if(input == null)
			return false;
		boolean result = true;
		try
		{
			// read signature
			input.readFully(valueBuf, 0, 4);
			// read flags
			input.readFully(valueBuf, 0, 1);
			// FLVHeaderSize
			input.readFully(valueBuf, 0, 4);
			// PreviousTagSize0
			input.readFully(valueBuf, 0, 4);
		}
		catch(Exception e)
		{
			result = false;
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 822 / 229)+e.toString());
		}
		return result;
	}

	/**
	 * Writes only the 13-byte file header, with no metadata tag, so tags written next start at
	 * offset 13.
	 */
	public static void writeShortHeader(OutputStream fos)
	{
		byte valueBuf[] = new byte[4];
		if(fos == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", -25 - 62));
			return;
		}
		try
		{
			// write signature
			valueBuf[0] = 'F';
			valueBuf[1] = 'L';
			valueBuf[2] = 'V';
			valueBuf[3] = (byte) 0x01;
			fos.write(valueBuf);
			// write flags
			valueBuf[0] = 0x05;
			fos.write(valueBuf, 0, 1);
			// write FLVHeaderSize (flip bytes)
			valueBuf[0] = (byte) 0;
			valueBuf[1] = (byte) 0;
			valueBuf[2] = (byte) 0;
			valueBuf[3] = (byte) 9;
			fos.write(valueBuf);
			// PreviousTagSize0 (flip bytes)
			valueBuf[0] = (byte) 0;
			valueBuf[1] = (byte) 0;
			valueBuf[2] = (byte) 0;
			valueBuf[3] = (byte) 0;
			fos.write(valueBuf);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 41 * 19)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same 13 bytes as the OutputStream version, written to a DataOutput.
	 */
	public static void writeShortHeader(DataOutput output)
	{
		byte valueBuf[] = new byte[4];
		if (output == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(-61 - 28, ""));
			return;
		}
		try
		{
			// write signature
			valueBuf[0] = 'F';
			valueBuf[1] = 'L';
			valueBuf[2] = 'V';
			valueBuf[3] = (byte) 0x01;
			output.write(valueBuf);
			// write flags
			valueBuf[0] = 0x05;
			output.write(valueBuf, 0, 1);
			// write FLVHeaderSize (flip bytes)
			valueBuf[0] = (byte) 0;
			valueBuf[1] = (byte) 0;
			valueBuf[2] = (byte) 0;
			valueBuf[3] = (byte) 9;
			output.write(valueBuf);
			// PreviousTagSize0 (flip bytes)
			valueBuf[0] = (byte) 0;
			valueBuf[1] = (byte) 0;
			valueBuf[2] = (byte) 0;
			valueBuf[3] = (byte) 0;
			output.write(valueBuf);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(206 / 35, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Passing -1 for both codec ids and a null codec string leaves those entries out of the
	 * metadata.
	 */
	public static void writeHeader(OutputStream fos, double duration, Map extraMetaData)
	{
		writeHeader(fos, duration, -1, -1, null, extraMetaData);
	}

	/**
	 * Writes the 13-byte file header followed by a script-data tag (type 18) at timecode 0 whose
	 * payload is an AMF list of a name string and a mixed array. The array holds the duration, the
	 * current time formatted with the default time zone and locale, codec ids when they are 0 or
	 * more, the codec string when not null, and then the caller's extra entries.
	 */
	public static void writeHeader(OutputStream fos, double duration, int audioCodecId, int videoCodecId, String codecString, Map extraMetaData)
	{
		byte valueBuf[] = new byte[4];
		if (fos == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(27 + 31, ""));
			return;
		}
		try
		{
			// write signature
			valueBuf[0] = 'F';
			valueBuf[1] = 'L';
			valueBuf[2] = 'V';
			valueBuf[3] = (byte) 0x01;
			fos.write(valueBuf);
			// write flags
			valueBuf[0] = 0x05;
			fos.write(valueBuf, 0, 1);
			// write FLVHeaderSize (flip bytes)
			valueBuf[0] = (byte) 0;
			valueBuf[1] = (byte) 0;
			valueBuf[2] = (byte) 0;
			valueBuf[3] = (byte) 9;
			fos.write(valueBuf);
			// PreviousTagSize0 (flip bytes)
			valueBuf[0] = (byte) 0;
			valueBuf[1] = (byte) 0;
			valueBuf[2] = (byte) 0;
			valueBuf[3] = (byte) 0;
			fos.write(valueBuf);

			// metadata packet type
			int metaDataPacketType = 18;

			//write metadata tag

			Date now = new Date();	
			String dateString = FastDateFormat.getInstance(Base64.insert("", 40 + 104),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale).format(now);
			
			AMFDataList values = new AMFDataList();
			AMFDataMixedArray metaDataMap = new AMFDataMixedArray();
			
			metaDataMap.put(Base64.insert("", 57 + 81), new AMFDataItem(duration));
			metaDataMap.put(Base64.insert("", -47 - 60), new AMFDataItem(dateString));
			if (videoCodecId >= 0)
			{
				metaDataMap.put(FileChunk.getChars(1191 / 222, ""), new AMFDataItem(videoCodecId));
			}
			if (audioCodecId >= 0)
			{
				metaDataMap.put(Base64.insert("", 59 - 57), new AMFDataItem(audioCodecId));
			}
			if (codecString != null)
				metaDataMap.put(FileChunk.getChars(1070 / 227, ""), new AMFDataItem(codecString));

			//put passed in metadata
			if (extraMetaData != null)
			{
				// A one-element array is reused for each key because AMFUtils.convertParams takes
				// an array of parameters; only element 0 of its result is used.
				Object[] metaDataChunk = new Object[1];
				for(String key : (Set<String>) extraMetaData.keySet())
				{
					metaDataChunk[0] = extraMetaData.get(key);
					
					AMFData[] pamfd = AMFUtils.convertParams(metaDataChunk);
					// Values that convertParams cannot convert, signalled by a null result, are
					// skipped rather than aborting the header.
					if(pamfd != null)
						metaDataMap.put(key, pamfd[0]);
				}
			}
			
			values.add(new AMFDataItem(FileChunk.getChars(51 * 5, "")));
			values.add(metaDataMap);
			
			// The serialized list length is the tag data size, so it must stay under 2^24 bytes to
			// fit the three-byte size field.
			byte[] metaDataBytes = values.serialize();
			int metaDataSize = metaDataBytes.length;
			ByteBuffer metaData = ByteBuffer.wrap(metaDataBytes);
			writeChunk(fos, metaData, metaDataSize, 0, (byte)metaDataPacketType);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 109 - 103)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes one FLV tag: 11-byte header, chunkSize payload bytes and the four-byte tag size.
	 * Example: chunkSize 500 and timecode 0x01234567 give size bytes 00 01 F4, timecode bytes 23
	 * 45 67 01, and a trailing size of 511 (00 00 01 FF). Errors are logged with every argument
	 * and not rethrown.
	 */
	public static void writeChunk(OutputStream fos, ByteBuffer buffer, int chunkSize, long timecode, byte chunkType)
	{
		byte valueBuf[] = new byte[4];
		if (fos == null)
			return;
		try
		{
			// write chunk type
			
			valueBuf[0] = chunkType;
			fos.write(valueBuf, 0, 1);
			// write chunk size
			valueBuf[0] = (byte) (0xFF & (chunkSize >> 16));
			valueBuf[1] = (byte) (0xFF & (chunkSize >> 8));
			valueBuf[2] = (byte) (0xFF & (chunkSize));
			fos.write(valueBuf, 0, 3);
			// write timecode (lower 24 bits, then extended byte)
			valueBuf[0] = (byte) (0xFFL & (timecode >> 16));
			valueBuf[1] = (byte) (0xFFL & (timecode >> 8));
			valueBuf[2] = (byte) (0xFFL & (timecode));
			// The fourth timecode byte carries bits 24..31, giving a 32-bit timecode split as low
			// 24 bits plus an extended byte.
			valueBuf[3] = (byte) (0xFFL & (timecode >> 24));
			fos.write(valueBuf, 0, 4);
			// write stream id
			valueBuf[0] = 0;
			valueBuf[1] = 0;
			valueBuf[2] = 0;
			fos.write(valueBuf, 0, 3);
			// write the chunk data straight from the buffer's backing array
			if (buffer != null)
			{
				// array() throws for direct or read-only buffers; that exception is caught below.
				// The payload is taken from arrayOffset onward, so the buffer's position is
				// ignored and chunkSize bytes from the start of its data are written.
				byte[] b = buffer.array();
				int offset = buffer.arrayOffset();
				if(b != null)
					fos.write(b, offset, chunkSize);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 15 * 57) + chunkSize);
			}
			// next tag size (flip bytes)
			int tagSize = chunkSize + 11;
			valueBuf[0] = (byte) (0xFF & (tagSize >> 24));
			valueBuf[1] = (byte) (0xFF & (tagSize >> 16));
			valueBuf[2] = (byte) (0xFF & (tagSize >> 8));
			valueBuf[3] = (byte) (0xFF & (tagSize));
			fos.write(valueBuf);

		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(21 * 39, "")+e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(53 * 7, "")+chunkType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", -49 - 5)+buffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 30 - 17)+timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 59 * 5)+chunkSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(57 * 25, "")+valueBuf);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", -2 - 62)+fos);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", -32 - -30)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Byte-for-byte the same layout as the OutputStream writeChunk, written to a DataOutput such
	 * as a RandomAccessFile.
	 */
	public static void writeChunk(DataOutput fos, ByteBuffer buffer, int chunkSize, long timecode, byte chunkType)
	{
		byte valueBuf[] = new byte[4];
		if (fos == null)
			return;
		try
		{
			// write chunk type
			valueBuf[0] = chunkType;
			fos.write(valueBuf, 0, 1);
			// write chunk size
			valueBuf[0] = (byte) (0xFF & (chunkSize >> 16));
			valueBuf[1] = (byte) (0xFF & (chunkSize >> 8));
			valueBuf[2] = (byte) (0xFF & (chunkSize));
			fos.write(valueBuf, 0, 3);
			// write timecode (lower 24 bits, then extended byte)
			valueBuf[0] = (byte) (0xFFL & (timecode >> 16));
			valueBuf[1] = (byte) (0xFFL & (timecode >> 8));
			valueBuf[2] = (byte) (0xFFL & (timecode));
			valueBuf[3] = (byte) (0xFFL & (timecode >> 24));
			fos.write(valueBuf, 0, 4);

			// write stream id
			valueBuf[0] = 0;
			valueBuf[1] = 0;
			valueBuf[2] = 0;
			fos.write(valueBuf, 0, 3);
			// write the chunk data straight from the buffer's backing array
			if (buffer != null)
			{
				byte[] b = buffer.array();
				int offset = buffer.arrayOffset();
				if (b != null)
					fos.write(b, offset, chunkSize);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(1250 / 241, "") + chunkSize);
			}
			// next tag size (flip bytes)
			int tagSize = chunkSize + 11;
			valueBuf[0] = (byte) (0xFF & (tagSize >> 24));
			valueBuf[1] = (byte) (0xFF & (tagSize >> 16));
			valueBuf[2] = (byte) (0xFF & (tagSize >> 8));
			valueBuf[3] = (byte) (0xFF & (tagSize));
			fos.write(valueBuf);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", -60 - -40)+e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(735 / 120, "")+chunkType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 35 * 45)+buffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 54 - -40)+timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", -62 - -2)+chunkSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 27 * 47)+valueBuf);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 58 - -48)+fos);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(33 - 15, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes a null type list, so every data packet gets type 18.
	 */
	public static List interleavePackets(List audio, List video, List data,
											List audioTC, List videoTC, List dataTC, long[] tsOffsets)
	{
		return interleavePackets(audio, video, data, audioTC, videoTC, dataTC, null, tsOffsets);
	}
	
	/**
	 * Merges the audio, video and data queues into one list ordered by absolute timecode, leaving
	 * the input lists unchanged. Each list of payloads runs in parallel with its list of Long
	 * timecodes, and with dataPT (Integer tag types) when given. On exception the partial result
	 * is returned and tsOffsets is not updated.
	 */
	public static List<AMFPacket> interleavePackets(List audio, List video, List data,
											List audioTC, List videoTC, List dataTC, List dataPT, long[] tsOffsets)
	{
		List<AMFPacket> result = new ArrayList<AMFPacket>();
		
		try
		{
			// Each stored timecode is added to the stream's running offset, and after a packet is
			// taken the offset becomes that packet's absolute timecode, so entries act as deltas.
			// Example: audioTC [0, 23, 23] with offset 1000 gives 1000, 1023, 1046.
			long audioTimecodeOffset = tsOffsets[FLV_TCINDEXAUDIO];
			long videoTimecodeOffset = tsOffsets[FLV_TCINDEXVIDEO];
			long dataTimecodeOffset = tsOffsets[FLV_TCINDEXDATA];
			
			// send packets in chronological order
			int aPIndex = 0;
			int vPIndex = 0;
			int dPIndex = 0;
			//go through each packet queue in FIFO format and determine what packet to send next
			while(!(audioTC.size() == aPIndex && videoTC.size() == vPIndex && dataTC.size() == dPIndex))
			{
				long aLinearActualTimecode = 0; 
				long vLinearActualTimecode = 0;
				long dLinearActualTimecode = 0;
				
				// An exhausted queue keeps Long.MAX_VALUE so it never wins the comparison while
				// another queue still has packets.
				long aTC = Long.MAX_VALUE;
				long vTC = Long.MAX_VALUE;
				long dTC = Long.MAX_VALUE;
				if (audioTC.size() > aPIndex)
				{
					aLinearActualTimecode = (long)(Long)audioTC.get(aPIndex);
					aTC = aLinearActualTimecode + audioTimecodeOffset;
				}
				if (videoTC.size() > vPIndex)
				{
					vLinearActualTimecode = (long)(Long)videoTC.get(vPIndex);
					vTC = vLinearActualTimecode + videoTimecodeOffset;
				} 
				if (dataTC.size() > dPIndex)
				{
					dLinearActualTimecode = (long)(Long)dataTC.get(dPIndex);
					dTC = dLinearActualTimecode + dataTimecodeOffset;
				} 
					
				AMFPacket p = null;
		
					
				// On equal timecodes data wins over video and video over audio.
				if(dTC <= vTC && dTC <= aTC) // process a data packet
				{
					ByteBuffer buffer = (ByteBuffer)data.get(dPIndex);
					byte pType = (byte)18;
					if(dataPT != null)
						pType = ((Integer)dataPT.get(dPIndex)).byteValue();
					p = new AMFPacket();
					p.setType(pType);
					// The packet keeps the stored delta as its timecode and the computed value as
					// its absolute timecode; writePackets(fos, packets, offset) writes the
					// absolute one.
					p.setTimecode(dLinearActualTimecode);
					p.setAbsTimecode(dTC);
					p.setDataBuffer(buffer);
					
					dataTimecodeOffset = dTC;
					dPIndex++;
				}
				else if(vTC <= aTC && vTC <= dTC) // process a video packet
				{
					ByteBuffer buffer = (ByteBuffer)video.get(vPIndex);
					p = new AMFPacket();
					p.setType(9);
					p.setTimecode(vLinearActualTimecode);
					p.setAbsTimecode(vTC);
					p.setDataBuffer(buffer);
					
					videoTimecodeOffset = vTC;
					vPIndex++;
				}
				else // must be processing an audio packet
				{
					ByteBuffer buffer = (ByteBuffer)audio.get(aPIndex);
					p = new AMFPacket();
					p.setType(8);
					p.setTimecode(aLinearActualTimecode);
					p.setAbsTimecode(aTC);
					p.setDataBuffer(buffer);
						
					audioTimecodeOffset = aTC;
					aPIndex++;
				}
				
				if (p != null)
					result.add(p);
			}
		
			// The final offsets are written back so the next call continues each stream's timeline
			// from where this batch ended.
			tsOffsets[FLV_TCINDEXAUDIO] = audioTimecodeOffset;
			tsOffsets[FLV_TCINDEXVIDEO] = videoTimecodeOffset;
			tsOffsets[FLV_TCINDEXDATA] = dataTimecodeOffset;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(-17 - 16, "")+audioTC.size()+Base64.insert("", 39 * 29)+videoTC.size()+FileChunk.getChars(635 / 137, "")+dataTC.size()+Base64.insert("", 43 - -45)+e.toString());
			e.printStackTrace();
		}		
		
		return result;
	}
	
    /**
     * Writes already interleaved packets, rebasing each absolute timecode by timecodeOffset.
     * Example: absolute 5040 with offset 5000 is written as 40; a negative result is logged and
     * clamped to 0. The size written is the payload buffer's limit.
     */
    public static void writePackets(OutputStream fos, List packets, long timecodeOffset) 
    {
		try
		{
			Iterator<AMFPacket> iterator = packets.iterator();
			while(iterator.hasNext())
			{
				AMFPacket p = iterator.next();
				
				ByteBuffer b = p.getDataBuffer();
	
				long ts = p.getAbsTimecode()-timecodeOffset;
				if (ts < 0)
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(Base64.insert("", -45 - -44) + p.getAbsTimecode() + "" + timecodeOffset);
					ts = 0;
				}
				writeChunk(fos, b, b.limit(), ts, (byte)p.getType());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(63 * 5, "")+e.toString());
			e.printStackTrace();
		}
    }
	
	/**
	 * Passes a null type list, so data packets are written as type 18, and no timecode adjuster.
	 */
	public static void writePackets(OutputStream fos, List audio, List video, List data,
											List audioTC, List videoTC, List dataTC, long[] tsOffsets)
	{
		writePackets(fos, audio, video, data, audioTC, videoTC, dataTC, null, tsOffsets);
	}
	
	/**
	 * Passes no timecode adjuster, so data payloads are written unchanged.
	 */
	public static void writePackets(OutputStream fos, List audio, List video, List data,
											List audioTC, List videoTC, List dataTC, List dataPT, long[] tsOffsets)
	{
		writePackets(fos, audio, video, data, audioTC, videoTC, dataTC, dataPT, tsOffsets, null);
	}
	
	/**
	 * Uses the same ordering and running-offset rules as interleavePackets, but writes each tag as
	 * soon as it is chosen and removes it from the head of its lists, so all lists must be mutable
	 * and in step. Timecodes written are absolute, with no rebasing. If an exception occurs,
	 * packets already written have been removed, and tsOffsets is left unchanged.
	 */
	public static void writePackets(OutputStream fos, List audio, List video, List data,
											List audioTC, List videoTC, List dataTC, List dataPT,
											long[] tsOffsets, IFLVWriterAdjustTimecode iadjust)
	{
		try
		{
			long audioTimecodeOffset = tsOffsets[FLV_TCINDEXAUDIO];
			long videoTimecodeOffset = tsOffsets[FLV_TCINDEXVIDEO];
			long dataTimecodeOffset = tsOffsets[FLV_TCINDEXDATA];

			//go through each packet queue in FIFO format and determine what packet to send next
			while(!(audioTC.size() == 0 && videoTC.size() == 0 && dataTC.size() == 0))
			{
				long aLinearActualTimecode = Long.MAX_VALUE; 
				long vLinearActualTimecode = Long.MAX_VALUE;
				long dLinearActualTimecode = Long.MAX_VALUE;
				
				long aTC = Long.MAX_VALUE;
				long vTC = Long.MAX_VALUE;
				long dTC = Long.MAX_VALUE;
				
				if (audioTC.size() > 0)
				{
					aLinearActualTimecode = (long)(Long)audioTC.get(0);
					aTC = aLinearActualTimecode + audioTimecodeOffset;
				}
				if (videoTC.size() > 0)
				{
					vLinearActualTimecode = (long)(Long)videoTC.get(0);
					vTC = vLinearActualTimecode + videoTimecodeOffset;
				} 
				if (dataTC.size() > 0)
				{
					dLinearActualTimecode = (long)(Long)dataTC.get(0);
					dTC = dLinearActualTimecode + dataTimecodeOffset;
				} 
				
				if(dTC <= vTC && dTC <= aTC) // process a data packet
				{
					ByteBuffer buffer = (ByteBuffer)data.get(0);
					byte pType = (byte)18;
					if(dataPT != null)
						pType = ((Integer)dataPT.get(0)).byteValue();
					
					ByteBuffer adjustedBuffer = null;
					// The adjuster can return a rewritten payload for a data packet at its
					// absolute timecode; a null result keeps the original buffer.
					if(iadjust != null)
						adjustedBuffer = iadjust.adjustDataTimecode(buffer, pType, dTC);
					
					if(adjustedBuffer != null)
						buffer = adjustedBuffer;
					
					writeChunk(fos, buffer, buffer.limit(), dTC, pType);
					dataTimecodeOffset = dTC;
					// The type list is shortened first so all three data lists stay the same
					// length after this packet is consumed.
					if(dataPT != null)
						dataPT.remove(0);
					data.remove(0);
					dataTC.remove(0);
					
				}
				else if(vTC <= aTC && vTC <= dTC) // process a video packet
				{
					ByteBuffer buffer = (ByteBuffer)video.get(0);
					
					writeChunk(fos, buffer, buffer.limit(), vTC, (byte)9);
					
					videoTimecodeOffset = vTC;
					video.remove(0);
					videoTC.remove(0);

				}
				else // must be processing an audio packet
				{
					ByteBuffer buffer = (ByteBuffer)audio.get(0);
					
					writeChunk(fos, buffer, buffer.limit(), aTC, (byte)8);
					
					audioTimecodeOffset = aTC;
					audio.remove(0);
					audioTC.remove(0);
				}
			}
			
			// Stores the last absolute timecode of each stream for the next call, matching
			// interleavePackets.
			tsOffsets[FLV_TCINDEXAUDIO] = audioTimecodeOffset;
			tsOffsets[FLV_TCINDEXVIDEO] = videoTimecodeOffset;
			tsOffsets[FLV_TCINDEXDATA] = dataTimecodeOffset;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 43 * 53) + audioTC.size() + Base64.insert("", 43 * 25) + videoTC.size() + FileChunk.getChars(608 / 89, "") + dataTC.size() + Base64.insert("", 865 / 191) + e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Rebases the three streams so the earliest first timecode becomes 0, changing only each head
	 * entry, and returns the amount subtracted. Because later entries are treated as deltas by the
	 * interleaving methods, shifting the head shifts the whole stream. Example: heads 1200 and
	 * 1180 with no data become 20 and 0, returning 1180. With all lists empty nothing changes and
	 * Long.MAX_VALUE is returned.
	 */
	public static long adjustFirstPacketTCs(List audioTC, List videoTC, List dataTC)
	{
		long timecodeOffset = 0;
		long minTimecode = Long.MAX_VALUE;
		if(audioTC.size() > 0)
		{
			long aFirstPacketTime = (Long) audioTC.get(0);
			minTimecode = Math.min(minTimecode, aFirstPacketTime);
		}
		if(videoTC.size() > 0)
		{
			long vFirstPacketTime = (Long) videoTC.get(0);
			minTimecode = Math.min(minTimecode, vFirstPacketTime);
		}
		if(dataTC.size() > 0 )
		{
			long dFirstPacketTime = (Long) dataTC.get(0);
			minTimecode = Math.min(minTimecode, dFirstPacketTime);
		}
		
		//adjust all the packet times if needed
		if(audioTC.size() > 0)
		{
			long aFPTC = ((long) (Long) audioTC.get(0)) - minTimecode;
			audioTC.set(0, new Long(aFPTC));
		}
		if(videoTC.size() > 0)
		{
			long vFPTC = ((long) (Long) videoTC.get(0)) - minTimecode;
			videoTC.set(0, new Long(vFPTC));
		}
		if(dataTC.size() > 0)
		{
			long dFPTC = ((long) (Long) dataTC.get(0)) - minTimecode;
			dataTC.set(0, new Long(dFPTC));
		}
		
		timecodeOffset = minTimecode;
		
		return timecodeOffset;
	}
	
	/**
	 * Overwrites the duration stored in an existing file in place, as an 8-byte big-endian double
	 * from RandomAccessFile.writeDouble. It first tests a fixed 8-byte marker at offset 44 and
	 * writes at offset 53 on a match; otherwise it scans the first tag's payload. If neither path
	 * finds its pattern, the file is left as it was and nothing is reported.
	 */
	public static void writeDuration(File file, double duration)
	{
		RandomAccessFile rf = null;
		byte[] byteBuffer = null;
		
		try
		{		
			// The file is opened through a RandomAccessFile subclass; the mode string comes from
			// the lookup call.
			rf = new WowzaRandomAccessFile(file.toString(), Base64.insert("", -41 - -13));
			rf.seek(44);
			byte[] magicBuf = new byte[8];
			rf.read(magicBuf);
			String magic = "";
			// new String(byte[]) uses the platform default charset; a failure leaves magic empty
			// so the marker test simply fails.
			try
			{
				magic = new String(magicBuf);
			}
			catch(Exception e)
			{
			}

			boolean written = false;
			if (written == false && magic != null && magic.equals(Base64.insert("", 37 - 29)))
			{
				rf.seek(53);
				rf.writeDouble(duration);
				written = true;
			}

			if (written == false)
			{
				// Offset 13 is the first tag, right after the 13-byte file header; readChunkHeader
				// leaves the pointer at that tag's payload.
				rf.seek(13);
				byteBuffer = new byte[FLV_CHUNKHEADER_BUFFERSIZE];
				int[] cHeader = new int[FLVUtils.FLV_CHUNKHEADER_VALUESIZE];
				readChunkHeader(rf, byteBuffer, cHeader);
				// Only a script-data tag (18) or type 15 is searched; any other first tag, or a
				// failed header read (0x7F), skips the update.
				if (cHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 18 
						|| cHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 15)
				{
					// read metadata
					byteBuffer = new byte[cHeader[FLVUtils.FLV_CHUNKHEADER_ISIZE]];
					rf.read(byteBuffer, 0, byteBuffer.length);

					// search for the length-prefixed "duration" key followed by the number type marker
					for(int i = 0; i < byteBuffer.length-10; i++)
					{
						if (true
							&& byteBuffer[i + 0] == 0x08

							&& byteBuffer[i + 1] == 0x64
							&& byteBuffer[i + 2] == 0x75
							&& byteBuffer[i + 3] == 0x72

							&& byteBuffer[i + 4] == 0x61
							&& byteBuffer[i + 5] == 0x74
							&& byteBuffer[i + 6] == 0x69
							&& byteBuffer[i + 7] == 0x6F

							&& byteBuffer[i + 8] == 0x6E
							&& byteBuffer[i + 9] == 0x00
						)
						{
							// After reading, the pointer is at the payload end, so subtracting the
							// size returns to the payload start and adding i + 10 lands just past
							// the ten matched bytes, where the 8-byte value starts. Example: size
							// 300 and match at i = 20 write at payload start + 30.
							rf.seek(rf.getFilePointer() - cHeader[FLVUtils.FLV_CHUNKHEADER_ISIZE] + i + 10);
							rf.writeDouble(duration);
							written = true;
							break;
						}
					}
				}					
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(56 + 62, "")+e.toString());
			e.printStackTrace();
		}
		// Kept outside the first try so the file is closed whether or not the update failed.
		try
		{		
			if(rf != null)
				rf.close();
			rf = null;
			byteBuffer = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(47 * 5, "")+e.toString());
			e.printStackTrace();
		}
	}	

	/**
	 * Returns a last timecode for the file, first from the metadata tag, then from the last tag's
	 * header. Metadata path: a value in the first tag's mixed array is multiplied by 1000 and
	 * rounded, e.g. 12.3456 gives 12346. Returns 0 when both paths fail.
	 */
	public static long getLastTC(File file)
	{
		long lastTC = 0;
		boolean read = false;

		if (read == false)
		{
			BufferedInputStream bis = null;
			AMFPacket headerPacket = null;
			try
			{
				bis = new BufferedInputStream(new FileInputStream(file));
				readHeader(bis);
				// readChunk returns null on a truncated file; getType then throws, the exception
				// is logged and the fallback below runs.
				headerPacket = readChunk(bis);
				if(headerPacket.getType() == 18)
				{
					AMFDataList amfList = new AMFDataList(headerPacket.getData());
					// Item 0 is the name string and item 1 must be AMF type 8, a mixed array, for
					// the lookup to proceed.
					if(amfList.size() > 1 && amfList.get(1).getType() == 8) // this is the metadata object
					{
						AMFDataMixedArray ecma_array = (AMFDataMixedArray)amfList.get(1);
						if(ecma_array.containsKey(FileChunk.getChars(9 * 23, "")))
						{
							long longLastTC = Math.round(ecma_array.getDouble(FileChunk.getChars(632 / 135, "")) * (double)1000);
							lastTC = longLastTC;
							read = true;
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(100 + 82, "")+e.toString());
			}
			try
			{		
				if(bis != null)
					bis.close();
				bis = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(28 - 4, "")+e.toString());
			}
		}

		if (read == false)
		{
			RandomAccessFile rf = null;
			try
			{
				// use the previous tag size stored at the end of the file to find the last chunk
				rf = new WowzaRandomAccessFile(file.toString(), "");
				long fileLength = rf.length();
				// The file must be longer than 17 bytes so a tag-size field and a header can both
				// exist.
				if (fileLength > FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE+4)
				{
					rf.seek(fileLength-4);
					int offsetSize = rf.readInt();
					
					if (offsetSize > 0)
					{
						// move back to the offset
						rf.seek((fileLength-(offsetSize+4)));
						
						int[] cHeader = new int[FLVUtils.FLV_CHUNKHEADER_VALUESIZE];
						byte[] byteBuffer = new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE];
						FLVUtils.readChunkHeader(rf, byteBuffer, cHeader);
						// The combined timecode is read as unsigned, so an extended byte of 0x80
						// or more still gives a positive value.
						lastTC = ((long)cHeader[FLVUtils.FLV_CHUNKHEADER_ITIMECODE] & 0xFFFFFFFFL);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 35 * 59)+e.toString());
			}
			try
			{		
				if(rf != null)
					rf.close();
				rf = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 1089 / 184)+e.toString());
			}
		}
		return lastTC;
	}
	
	/**
	 * A video packet (type 9, at least 2 bytes) is a key frame when its frame type is 1; for codec
	 * 7 the second byte must also be 1. Example: 0x17 0x01 is a key frame, 0x17 0x00 is not, and
	 * 0x12 0x00 is, because codec 2 ignores the second byte.
	 */
	public static boolean isVideoKeyFrame(AMFPacket chunk)
	{
		boolean isKeyFrame = false;
		if (chunk.getType() == 9 && chunk.getSize() >= 2)
		{
			int firstByte = chunk.getFirstByte();
			isKeyFrame = getFrameType(firstByte) == FLV_KFRAME;
			if(isKeyFrame)
			{
				// AVC packets count as key frames only when the second byte is 1
				int secondByte = chunk.getSecondByte();
				if(FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
					isKeyFrame = false;
			}
		}
		return isKeyFrame;
	}

	/**
	 * True for a type 9 packet of codec 7, 8, 10 or 11 whose second byte is 0; example first bytes
	 * 0x17 0x00 give true, 0x17 0x01 false.
	 */
	public static boolean isVideoCodecConfig(AMFPacket chunk)
	{
		boolean isCodecConfig = false;
		if (chunk.getType() == 9 && chunk.getSize() >= 2)
		{
			int firstByte = chunk.getFirstByte();
			int secondByte = chunk.getSecondByte();
			int videoCodecType = getVideoCodec(firstByte);
			if ((videoCodecType == 7 || videoCodecType == 10 || videoCodecType == 11 || videoCodecType == 8) && secondByte == 0)
				isCodecConfig = true;
		}
		return isCodecConfig;
	}

	/**
	 * True for a type 8 packet whose codec (high nibble) is 10 or 9 and whose second byte is 0;
	 * example 0xAF 0x00 gives true.
	 */
	public static boolean isAudioCodecConfig(AMFPacket chunk)
	{
		boolean isCodecConfig = false;
		if (chunk.getType() == 8 && chunk.getSize() >= 2)
		{
			int firstByte = chunk.getFirstByte();
			int secondByte = chunk.getSecondByte();
			int audioCodecType = getAudioCodec(firstByte);
			if ((audioCodecType == 10 || audioCodecType == 9) && secondByte == 0)
				isCodecConfig = true;
		}
		return isCodecConfig;
	}

	/**
	 * Returns -1 unless the packet is codec-2 audio with at least 5 bytes, the FLV audio byte plus
	 * four for the frame header.
	 */
	public static int getAudioMP3Layer(AMFPacket chunk)
	{
		int layer = -1;
		if (chunk.getType() == 8 && chunk.getSize() >= 2)
		{
			int firstByte = chunk.getFirstByte();
			int audioCodecType = getAudioCodec(firstByte);
			if(audioCodecType == 2) // mp3
			{
				if(chunk.getSize() >= 5)
				{
					// is there enough data for mp3 header
					byte[] buffer = chunk.getData();
					// Skips the first byte, the FLV audio flags, so MP3Utils sees the payload from
					// index 1 for size - 1 bytes.
					layer = MP3Utils.getLayer(buffer,1,chunk.getSize()-1);
				}
			}
		}
		return layer;
	}
	
	/**
	 * Returns -1 for non-audio or empty packets, otherwise the high nibble of the first byte.
	 */
	public static int getAudioCodec(AMFPacket chunk)
	{
		int codec = -1;
		if (chunk.getType() == 8 && chunk.getSize() >= 1)
		{
			int firstByte = chunk.getFirstByte();
			codec = getAudioCodec(firstByte);
		}
		return codec;
	}
	
	/**
	 * Returns -1 for non-video or empty packets, otherwise the low nibble of the first byte.
	 */
	public static int getVideoCodec(AMFPacket chunk)
	{
		int codec = -1;
		if (chunk.getType() == 9 && chunk.getSize() >= 1)
		{
			int firstByte = chunk.getFirstByte();
			codec = getVideoCodec(firstByte);
		}
		return codec;
	}
	
	/**
	 * Defaults to FLV_PFRAME for anything that is not a non-empty video packet, so callers never
	 * treat such packets as key frames.
	 */
	public static int getVideoFrameType(AMFPacket chunk)
	{
		int videoFrameType = FLV_PFRAME;
		if (chunk.getType() == 9 && chunk.getSize() >= 1)
		{
			int firstByte = chunk.getFirstByte();
			videoFrameType = getFrameType(firstByte);
		}
		return videoFrameType;
	}
	
	/**
	 * Returns 0 unless the packet is video with at least 5 bytes; it then delegates to the byte[]
	 * overload, which repeats the codec check.
	 */
	public static int getVideoTimecodeOffset(AMFPacket chunk)
	{
		int videoTimecodeOffset = 0;
		if (chunk.getType() == 9 && chunk.getSize() >= 5)
		{
			byte[] b = chunk.getData();
			int videoCodecType = getVideoCodec(b[0]);
			if(videoCodecType == 7 || videoCodecType == 11 || videoCodecType == 10 || videoCodecType == 8)
			{
				videoTimecodeOffset = getVideoTimecodeOffset(b);
			}
		}
		return videoTimecodeOffset;
	}
	
	/**
	 * For codecs 7, 8, 10 and 11 bytes 2 to 4 hold a signed 24-bit timecode offset; other codecs
	 * and arrays shorter than 5 give 0.
	 */
	public static int getVideoTimecodeOffset(byte[] data)
	{
		int videoTimecodeOffset = 0;
		if(data.length >= 5)
		{
			int videoCodecType = getVideoCodec(data[0]);
			if(videoCodecType == 7 || videoCodecType == 11 || videoCodecType == 10 || videoCodecType == 8)
			{
				videoTimecodeOffset = BufferUtils.byteArrayToInt(data, 2, 3);
	
				// we use the sign bit for sign extension
				if((videoTimecodeOffset & 0x00800000) == 0x00800000)
					videoTimecodeOffset |= 0xFF000000;
			}
		}
		return videoTimecodeOffset;
	}
	
	/**
	 * Reads absolute indexes 0 and 1, so the buffer's position is neither used nor moved; the
	 * limit must be at least 2.
	 */
	public static boolean isVideoKeyFrame(ByteBuffer buffer)
	{
		boolean isKeyFrame = false;
		if(buffer.limit() >= 2)
		{
			int firstByte = buffer.get(0) & 0xFF;
			isKeyFrame = getFrameType(firstByte) == FLV_KFRAME;
			if(isKeyFrame)
			{
				// AVC packets count as key frames only when the second byte is 1
				int secondByte = buffer.get(1) & 0xFF;
				if(FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
					isKeyFrame = false;
			}
		}
		return isKeyFrame;
	}

	/**
	 * Same test as the AMFPacket version, applied to a raw payload array.
	 */
	public static boolean isVideoKeyFrame(byte[] data)
	{
		boolean isKeyFrame = false;
		if(data.length >= 2)
		{
			int firstByte = data[0] & 0xFF;
			isKeyFrame = getFrameType(firstByte) == FLV_KFRAME;
			if(isKeyFrame)
			{
				// AVC packets count as key frames only when the second byte is 1
				int secondByte = data[1] & 0xFF;
				if(FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
					isKeyFrame = false;
			}
		}
		return isKeyFrame;
	}
	
	/**
	 * Works on the array from readChunkHeader or readPrevChunkHeader; only ITYPE is checked, with
	 * no size test, and the second byte is masked because readChunkHeader may store it
	 * sign-extended.
	 */
	public static boolean isVideoKeyFrame(int[] header)
	{
		boolean isKeyFrame = false;
		if(header[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 9)
		{
			isKeyFrame = getFrameType(header[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]) == FLV_KFRAME;
			if(isKeyFrame)
			{
				// AVC packets count as key frames only when the second byte is 1
				int secondByte = header[FLVUtils.FLV_CHUNKHEADER_SECONDBYTE] & 0xFF;
				if(FLVUtils.getVideoCodec(header[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]) == 7 && secondByte != 1)
					isKeyFrame = false;
			}
		}
		return isKeyFrame;
	}
	
    /**
     * Builds a copy of the packet with the rewritten payload and the same type, source and
     * timecodes; returns null when the packet is empty, the payload was not changed, or an error
     * is logged.
     */
    public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long timePosition)
    {
    	AMFPacket p = null;
		try
		{
			if (packet.getSize() > 0)
			{
				ByteBuffer packetBuffer = packet.getDataBuffer();

				if (packetBuffer != null)
				{
					ByteBuffer buffer = updateOnCuePointTimecode(packetBuffer, packet.getType(), timePosition);
			
					if(buffer != null)
					{
						// The returned buffer comes from ByteBuffer.wrap, so position 0 and limit
						// cover the whole payload; the position is restored after the copy.
						byte[] data = new byte[buffer.limit()];
						
						int position = buffer.position();
						buffer.get(data);
						buffer.position(position);
		
						p = new AMFPacket(packet.getType(),
											packet.getSrc(), data.length);
						p.setTimecode(packet.getTimecode());
						p.setAbsTimecode(packet.getAbsTimecode());
						p.addData(data, 0, data.length);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(31 - -12, "")+e.toString());
		}
		return p;
    }
    
    /**
     * Parses the payload as an AMF list and, when item 0 is a string matching a name and item 1 is
     * an object or mixed array holding a given key, stores timePosition / 1000.0 there (15250
     * becomes 15.25). The list is serialized with argument 3 for type-15 packets and 0 otherwise.
     * Returns null when nothing was changed or on error.
     */
    public static ByteBuffer updateOnCuePointTimecode(ByteBuffer buffer, int packetType, long timePosition)
    {
    	ByteBuffer outBuffer = null;
    	
		try
		{
			if (buffer != null && buffer.limit() > 0)
			{
		    	boolean modified = false;
		    	
				AMFDataList list = new AMFDataList(buffer);
				
				if (list != null && list.size() >= 2)
				{
					if (true
						&&list.get(0).getType() == 2
						&&list.getString(0).equalsIgnoreCase(Base64.insert("", 121 - 73))
						)
					{
						int parmType = list.get(1).getType();
						
						// 3 = object, 8 = ECMA array
						if( parmType == 3 
								|| parmType == 8)
						{
							
				        	switch(parmType)
				            {
				        		case 8:
				        		{
				        			if(((AMFDataMixedArray)list.get(1)).containsKey(FileChunk.getChars(1114 / 182, "")))
				        			{
				        				((AMFDataMixedArray)list.get(1)).put(FileChunk.getChars(35 * 27, ""), new AMFDataItem((double)timePosition/1000.0));
				        				modified = true;
				        			}
				        			break;
				        		}
				        		case 3:
				        		{
				        			if(((AMFDataObj)list.get(1)).containsKey(FileChunk.getChars(16 - -29, "")))
				        			{
				        				((AMFDataObj)list.get(1)).put(FileChunk.getChars(863 / 208, ""), new AMFDataItem((double)timePosition/1000.0));
				        				modified = true;
				        			}
				        			break;
				        		}
				            }
						}
						
						if(modified)
						{
							byte[] data = list.serialize(packetType == 15 ? 3 : 0);
							if(data != null)
							{
								outBuffer = ByteBuffer.wrap(data);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 25 * 37)+e.toString());
		}
		return outBuffer;
    }
    
    
   /**
    * True for a type 18 or 15 packet whose AMF list names the metadata call. One leading zero byte
    * is skipped before parsing. When the first string matches a given wrapper name, the check
    * moves to the next item, so either item 0 or item 1 must be a string matching the metadata
    * name case-insensitively, with another item after it.
    */
   public static boolean isOnMetadataPacket(AMFPacket packet)
   {
	   boolean isOnMetadata = false;
	   int packetType = packet.getType();
	   if (packetType == 18 || packetType == 15)
	   {
		   byte[] data = packet.getData();
		   if(data != null && data.length > 0)
		   {
			   int start = 0;
			   if(data[0] == 0)
				   start++;
			   AMFDataList list = new AMFDataList(data, start, data.length-start);
			   if(list.size() > 1 && list.get(0).getType() == 2)
			   {
				   String methodName = list.getString(0);
				   int offset = 0;
				   if(methodName.equals(Base64.insert("", 85 - 2)))
					   offset++;
				   if (list.size() > offset+1)
				   {
					   if (list.get(offset).getType() == 2 && list.getString(offset).equalsIgnoreCase(Base64.insert("", 159 / 51)))
					   {
						  isOnMetadata = true;
					   }
				   }
			   }
		   }
	   }
	   return isOnMetadata;
   }
}
