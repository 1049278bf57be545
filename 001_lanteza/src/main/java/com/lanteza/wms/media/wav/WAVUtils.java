/*
 * Reads the leading RIFF header and first sub-chunk of a WAV file through a RandomAccessFile, then
 * reads raw sample bytes from wherever the file pointer was left. readWAVHeader must be called
 * first, because it both fills a WAVHeaderInfo and positions the pointer; readSamples reads from
 * the current position using that header's block alignment. Both methods catch every exception,
 * log it at debug level and return what they have so far.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{
	public static WAVHeaderInfo readWAVHeader(RandomAccessFile rfile)
	{
		WAVHeaderInfo ret = new WAVHeaderInfo();
		try
		{
			byte[] buffer = new byte[8];

			// skip file id
			rfile.readFully(buffer, 0, 4);
			String fileId = BufferUtils.byteArrayToString(buffer, 0, 4);

			// skip file size
			rfile.readFully(buffer, 0, 4);
			long fileSize = BufferUtils.byteArrayToLong(buffer, 0, 4, true);

			// read riff type
			rfile.readFully(buffer, 0, 4);
			String tmpRiffType = BufferUtils.byteArrayToString(buffer, 0, 4);
			ret.setRiffType(tmpRiffType);

			// read sub chunk id
			long posNextChunk = rfile.getFilePointer();
			// At this point posNextChunk holds the offset of this sub-chunk's id, which the second
			// branch seeks from.
			rfile.readFully(buffer, 0, 4);
			String subChunkId = BufferUtils.byteArrayToString(buffer, 0, 4);
			// Only the matching id is parsed, as 16 bytes of format fields laid out as
			// 2+2+4+4+2+2.
			if (subChunkId.equals(Base64.insert("",  17 - -52)))
			{
				// read sub chunk size
				rfile.readFully(buffer, 0, 4);
				long subChunkSize = BufferUtils.byteArrayToLong(buffer, 0, 4, true);

				// posNextChunk is moved to the start of the chunk body, so the final seek is
				// measured from there.
				posNextChunk = rfile.getFilePointer();
				rfile.readFully(buffer, 0, 2);
				int compressionCode = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				ret.setCompressionCode(compressionCode);

				rfile.readFully(buffer, 0, 2);
				int channelCount = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				ret.setChannelCount(channelCount);

				rfile.readFully(buffer, 0, 4);
				long sampleRate = BufferUtils.byteArrayToLong(buffer, 0, 4, true);
				ret.setSampleRate(sampleRate);

				rfile.readFully(buffer, 0, 4);
				long byteRate = BufferUtils.byteArrayToLong(buffer, 0, 4, true);
				ret.setByteRate(byteRate);

				rfile.readFully(buffer, 0, 2);
				int blockAlign = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				ret.setBlockAlign(blockAlign);

				rfile.readFully(buffer, 0, 2);
				int bitsPerSample = BufferUtils.byteArrayToInt(buffer, 0, 2, true);
				ret.setBitsPerSample(bitsPerSample);

				// Skips the rest of the body plus 8 more bytes, the id and size of the following
				// chunk. With the body at offset 20 and a size of 16, the pointer lands at 44.
				rfile.seek(posNextChunk + subChunkSize + 8);
			}
			else if (subChunkId.equals(FileChunk.getChars(47 +  104,  "")))
			{
				// posNextChunk still marks this chunk's id, so adding 8 moves past its id and size
				// to its body.
				rfile.seek(posNextChunk + 8);
			}
			else
			{
				// An unknown id is only printed, and the pointer stays just past it.
				System.out.println(FileChunk.getChars(47 -  8,  "") + subChunkId);
			}


		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(18 +  88,  "") + ex.toString());
		}
		return ret;
	}


	public static byte[] readSamples(RandomAccessFile rfile, WAVHeaderInfo hdrInfo, int numSamples)
	{
		byte[] ret = null;
		try
		{
			// For example, a block align of 4 and 1024 samples asks for 4096 bytes; if only 1000
			// bytes remain, the read is clamped to 1000, which need not be a whole number of
			// blocks.
			int readlen = hdrInfo.getBlockAlign() * numSamples;
			if ((rfile.getFilePointer() + readlen) > rfile.length())
				readlen = (int)(rfile.length() - rfile.getFilePointer());

			// If nothing is left, or the block align is zero, the method returns null rather than
			// an empty array.
			if (readlen > 0)
			{
				ret = new byte[readlen];
				rfile.readFully(ret);
			}

		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("",  -9 - -57) + ex.toString());
		}
		return ret;
	}

}
