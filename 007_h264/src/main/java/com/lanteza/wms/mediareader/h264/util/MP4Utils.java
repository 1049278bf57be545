/*
 * Parses the body of an MP4 esds atom from a random-access reader into an ESDSData. readEsds
 * drives the parse: it skips version and flags, then reads descriptors in stream order through
 * readDescriptor, which reads a one-byte tag and then the size through readLength. All three reads
 * share one 4-byte scratch buffer and advance the reader's file pointer, so the calls must follow
 * the byte layout exactly. On an exception the message is printed and whatever was filled so far
 * is returned.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

public class MP4Utils
{
	public static final int MP4_TAG_ESDS_DESCRIPTOR = 3;
	public static final int MP4_TAG_CONFIG_DESCRIPTOR = 4;
	public static final int MP4_TAG_SPEC_DESCRIPTOR = 5;

	// descriptor length: up to 4 bytes, 7 bits each, high bit marks continuation
	static int readLength(IRandomAccessReader rarFile, byte[] buf)
	{
		int len = 0;
		
		try	
		{
			int i, b;
			
			// Caps the loop at four bytes, so at most 28 bits of length; e.g. bytes 0x81 0x10 give
			// len 1, then (1<<7)|0x10 = 144, and the loop stops because 0x10 has no high bit.
			i = 4;
			do
			{
				rarFile.read(buf, 0, 1);
				b = BufferUtils.byteArrayToInt(buf, 0, 1);
				len = (len<<7) | (b&0x7F);
				i--;
			} while ((b&0x80)!=0 && i!=0);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(43 - -39, "")+e.toString());
		}
		
		return len;
	}
	
	static MP4Descriptor readDescriptor(IRandomAccessReader rarFile, byte[] buf)
	{
		// Stays null if reading the tag or length throws.
		MP4Descriptor mp4desc = null;
		
		try	
		{
			rarFile.read(buf, 0, 1);
			int tag = BufferUtils.byteArrayToInt(buf, 0, 1);
			int len = readLength(rarFile, buf);
			
			mp4desc = new MP4Descriptor(tag, len);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(1355 / 242, "")+e.toString());
		}
		
		return mp4desc;
	}
	
	
	static ESDSData readEsds(IRandomAccessReader rarFile)
	{
		ESDSData esds = new ESDSData();
		byte buf[] = new byte[4];
		
		try	
		{
			rarFile.seek(rarFile.getFilePointer()+4L);	// skip version and flags
			
			MP4Descriptor mp4desc = readDescriptor(rarFile, buf);
			if (mp4desc.tag == MP4_TAG_ESDS_DESCRIPTOR)
			{
				rarFile.seek(rarFile.getFilePointer()+3L);	// skip esid and flags
			}
			else
			{
				rarFile.seek(rarFile.getFilePointer()+2L);	// skip esid
			}
			mp4desc = readDescriptor(rarFile, buf);
			if (mp4desc.tag == MP4_TAG_CONFIG_DESCRIPTOR)
			{
				rarFile.read(buf, 0, 1);
				// The decoder config fields follow in fixed order and widths: 1, 1, 3, 4 and 4
				// bytes.
				esds.objecType = BufferUtils.byteArrayToInt(buf, 0, 1);

				rarFile.read(buf, 0, 1);
				esds.streamType = BufferUtils.byteArrayToInt(buf, 0, 1);

				rarFile.read(buf, 0, 3);
				esds.bufferSize = BufferUtils.byteArrayToInt(buf, 0, 3);
				
				rarFile.read(buf, 0, 4);
				esds.maxBitRate = BufferUtils.byteArrayToInt(buf);

				rarFile.read(buf, 0, 4);
				esds.avgBitRate = BufferUtils.byteArrayToInt(buf);
				
				// specData stays null unless this descriptor has tag 5 and a positive length; that
				// many bytes are then read raw.
				mp4desc = readDescriptor(rarFile, buf);
				if (mp4desc.tag == MP4_TAG_SPEC_DESCRIPTOR && mp4desc.len > 0)
				{
					esds.specData = new byte[mp4desc.len];
					rarFile.read(esds.specData, 0, mp4desc.len);
				}
			}
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("", 21 * 5)+e.toString());
		}
		
		return esds;
	}
	
	static class MP4Descriptor
	{
		public int tag = 0;
		public int len = 0;
		
		public MP4Descriptor(int tag, int len)
		{
			this.tag = tag;
			this.len = len;
		}	
	}

}
