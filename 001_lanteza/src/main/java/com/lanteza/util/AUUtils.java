/*
 * Reads raw byte blocks from an InputStream: a fixed-size header, one packet, or a run of packets
 * into a caller buffer. Each method makes a single read call and reports only end of stream, while
 * exceptions are logged and swallowed.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;

public class AUUtils
{
	public static boolean readHeader(InputStream in)
	{
		// Header bytes go into a local 24-byte array that is not returned; the result only tells
		// whether the first read hit end of stream.
		byte hdr[] = new byte[24];
		boolean hasHeader = true;
		if (in == null)
		{
			return false;
		}

		int totalBytes=0;
		try
		{
			int bytesRead = 0;
			
			if ((bytesRead = in.read(hdr, totalBytes, hdr.length)) == -1)
				hasHeader = false;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.insert("k\u007fzxU{~$$0yd", -60 - 11) + e.toString());
		}
		
		return hasHeader;
	}

	public static byte[] readSample(InputStream fis, int packetSize)
	{
		if (fis == null)
		{
			return null;
		}
		
		// Returns null for a null stream or when read returns -1; after an exception the allocated
		// buffer is still returned.
		byte buffer[] = new byte[packetSize];

		int totalBytes = 0;
		try
		{
			int bytesRead = 0;
			
			if ((bytesRead=fis.read(buffer, totalBytes, packetSize)) == -1)
				buffer = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(FileChunk.getChars(126 - 100, "h~}yM~mqnf>%")+e.toString());
		}

		return buffer;
	}

	public static boolean readSamples(InputStream fis, byte bigBuffer[], int packetSize, int packetCount)
	{
		boolean res = true;
		
		if (fis == null)
		{
			return false;
		}

		int totalBytes=0;
		try
		{
			int bytesRead = 0;
			// Reads up to packetSize*packetCount bytes at offset 0 of bigBuffer; if that exceeds
			// the buffer length, read throws, the exception is logged and true is still returned.
			int toRead = packetSize*packetCount;
			
			if ((bytesRead = fis.read(bigBuffer, totalBytes, toRead)) == -1)
				res = false;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.insert("umhnXm`~cub(3", 72 + 63)+e.toString());
		}
		
		return res;
	}
}
