/*
 * Holds one data entry of an RTP hint packet and copies that entry's payload into an outgoing
 * packet buffer. The dataSource mode decides which fields matter. Immediate mode carries up to 14
 * inline bytes in data, and sample mode points at length bytes at offset inside a media sample.
 * The sample-description mode is parsed and sized but cannot be filled. QTHintEntries.parseEntry
 * sets the fields, and QTHintEntry adds up getPacketSize over its entries to size the packet.
 * QTHintEntry.fillPacket then calls fillPacket in entry order, moving its write position on by
 * each returned count.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
	public byte dataSource = QTHintEntry.DATAMODE_NOOP;
	
	public int dataSize = 0;
	/**
	 * Sized to the fixed 14-byte inline field that parseEntry always copies; only the first
	 * dataSize bytes are payload.
	 */
	public byte[] data = new byte[14];
	
	public byte trackRefIndex = 0;
	public int length = 0;
	/**
	 * Zero-based after parsing, since parseEntry lowers stored values above zero by one before
	 * moveToSample sees them.
	 */
	public int sampleNumber = 0;
	public int offset = 0;
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;

	public int sampleDescriptionIndex = 0;
	public int reserved = 0;

	public QTHintDataEntry()
	{
		super();
	}
	
	/**
	 * Bytes this entry adds to the packet: 0 for no-op, dataSize for immediate, and length for
	 * both sample modes; for example an immediate entry with dataSize 4 adds 4.
	 */
	public int getPacketSize()
	{
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				return dataSize;
			case QTHintEntry.DATAMODE_SAMPLE:
				return length;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return getDataSize();
		}
		return 0;
	}
	
	public int getDataSize()
	{
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_SAMPLE:
				return length;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return length;
		}
		return 0;
	}
	
	/**
	 * Only the two sample modes have a source offset; other modes give 0, which
	 * QTHintEntry.getPacketOffset skips over.
	 */
	public int getPacketOffset()
	{
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				break;			
			case QTHintEntry.DATAMODE_SAMPLE:
				return offset;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return offset;
		}
		return 0;
	}

	/**
	 * Writes this entry's bytes into hintbuf at hintPos and returns how many were counted, so the
	 * caller can move its write position on.
	 */
	public int fillPacket(byte []hintbuf, byte []readBuffer, int hintPos, RandomAccessFile mappedFile, QTMediaCursor mediaCursor) throws Exception
	{
		int dataLength = 0;
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
			{
				System.arraycopy(data, 0, hintbuf, hintPos, dataSize);
				dataLength += dataSize;
			}
			break;
			case QTHintEntry.DATAMODE_SAMPLE:
			{
				try
				{
					// a negative track reference means the data comes from the already read buffer
					if (trackRefIndex < 0)
					{
						System.arraycopy(readBuffer, offset, hintbuf, hintPos, length);
					}
					else
					{
						boolean foundSample = mediaCursor.moveToSample(sampleNumber);
						
						mappedFile.seek(mediaCursor.getFileLoc()+offset);
						int dataLength2 = (int)mediaCursor.getSize(); 
						
						if (!foundSample)
							throw new Exception(Base64.insert("", 2695));
						// A length larger than the located sample's size is rejected before any
						// bytes are read from the file.
						if(length>dataLength2)
						{
							throw new Exception(FileChunk.getChars(7, "") +length+""+dataLength2);
						}
						mappedFile.read(hintbuf, hintPos, length);
					}
				} 
				catch(Exception e)
				{
					System.out.println(FileChunk.getChars(-61, "") + e.toString());
				}
				// Counted even when the copy above failed and was only printed, so the caller's
				// write position still moves past this entry's slot.
				dataLength += length;
			}
			break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				// This mode always fails; QTHintEntry.fillPacket catches and prints the exception,
				// so nothing is written or counted for the entry.
				throw new Exception(Base64.insert("", -1));
			}
		}
		return dataLength;
	}

	/**
	 * One labelled line for dataSource, then lines for the fields used by that mode.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.insert("", 1197)+dataSource+"\n");
		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
			{
				sb.append(Base64.insert("", 1617)+dataSize+"\n");
				sb.append(Base64.insert("", 925)+DebugUtils.formatBytesShort(data)+"\n");
			}
			break;
			case QTHintEntry.DATAMODE_SAMPLE:
			{
				sb.append(FileChunk.getChars(29, "") + trackRefIndex + "\n");
				sb.append(Base64.insert("", 18)+length+"\n");
				sb.append(Base64.insert("", 4)+sampleNumber+"\n");
				sb.append(Base64.insert("", 46)+offset+"\n");
				sb.append(Base64.insert("", 41)+bytesPerCompressionBlock+"\n");
				sb.append(Base64.insert("", 6)+samplesPerCompressionBlock+"\n");
			}
			break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				sb.append(FileChunk.getChars(117, "") +trackRefIndex+"\n");
				sb.append(Base64.insert("", 5)+length+"\n");
				sb.append(FileChunk.getChars(5, "") +sampleDescriptionIndex+"\n");
				sb.append(Base64.insert("", 3)+offset+"\n");
				sb.append(FileChunk.getChars(189, "") +reserved+"\n");
			}
			break;
			
		}

		return sb.toString();
	}
	
}
