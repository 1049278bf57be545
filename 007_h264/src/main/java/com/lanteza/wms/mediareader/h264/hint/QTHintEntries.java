/*
 * Parses the body of one RTP hint sample into a reusable array of QTHintEntry packets, each with
 * its own QTHintDataEntry list. parseEntry reads a count and then, for every packet, a fixed
 * 12-byte part, an optional TLV block and a run of data entries. It writes into objects that are
 * kept between calls and replaced only when more are needed. The parsed packets are later sized
 * and written out through QTHintEntry.getPacketSize and fillPacket.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTHintEntries
{
	public int entryCount = 0;
	
	public QTHintEntry[] hintEntries = null;
	
	/**
	 * Bit masks tested against the second flags byte; for example a byte of 0x06 sets hasTLV and
	 * isBFrame but not isRFrame.
	 */
	public static final int FLAG_HASTLV = 4;
	public static final int FLAG_ISBFRAME = 2;
	public static final int FLAG_ISRFRAME = 1;
	
	public QTHintEntries()
	{
		super();
		hintEntries = new QTHintEntry[8];
		for(int i=0;i<hintEntries.length;i++)
			hintEntries[i]= new QTHintEntry();
	}
	

	/**
	 * Grows only: existing entries are kept and new ones are created past the old length. A
	 * smaller count leaves the array as it is, so entries beyond entryCount keep their old values.
	 */
	private final void resizeHintEntries()
	{
		if(entryCount>hintEntries.length)
		{
			QTHintEntry[] newBuf = new QTHintEntry[entryCount];  
			for(int i=0;i<newBuf.length;i++)
			{
				if(i<hintEntries.length) 
					newBuf[i] = hintEntries[i];
				else
					newBuf[i] = new QTHintEntry();
			}
			hintEntries = newBuf;
		}
	}
	
	public void setEntryCount(int value)
	{
		entryCount = value;
		resizeHintEntries();
	}
	
	/**
	 * Reads big-endian fields from buf starting at pos; entrySize is not used, so buf must hold
	 * every field the counts describe.
	 */
	public void parseEntry(byte[] buf, int pos, int entrySize)
	{
		// The count comes from the first two bytes of buf whatever pos is, and pos then skips a
		// 4-byte field.
		entryCount = BufferUtils.byteArrayToInt(buf,0,2);
		pos += 4;
		setEntryCount(entryCount);
		for(int i=0;i<entryCount;i++)
		{
			QTHintEntry entry = hintEntries[i];
			entry.relativeTransmissionTime = BufferUtils.byteArrayToInt(buf, pos, 4);
			pos+=4;
			System.arraycopy(buf, pos,entry.headerInfo, 0, 2);
			pos+=2;
			// Sets the top bit of the first header byte, which in the RTP fixed header is the high
			// bit of the 2-bit version field.
			entry.headerInfo[0]|=0x80;
			
			entry.seqNum = BufferUtils.byteArrayToInt(buf, pos, 2);
			pos+=2;
			System.arraycopy(buf, pos,entry.flags, 0, 2);
			pos+=2;
			int dataCount = BufferUtils.byteArrayToInt(buf, pos, 2);
			pos+=2;
			entry.setDataCount(dataCount);
			
			entry.hasTLV = (entry.flags[1]&FLAG_HASTLV)==FLAG_HASTLV;
			entry.isBFrame = (entry.flags[1]&FLAG_ISBFRAME)==FLAG_ISBFRAME;
			entry.isRFrame = (entry.flags[1]&FLAG_ISRFRAME)==FLAG_ISRFRAME;

			entry.timecodeOffset = 0;
			if(entry.hasTLV )
			{
				int tlvlength = BufferUtils.byteArrayToInt(buf, pos, 4);
				pos+=4;
								
				byte[] type = new byte[4];
				
				// walk the length/type/value records until the whole TLV block is consumed
				int tlvsize = 4;
				do
				{
					int vallength = BufferUtils.byteArrayToInt(buf, pos, 4);
					pos+=4;
					tlvsize += 4;
					System.arraycopy(buf, pos, type, 0, 4);
					pos+=4;
					tlvsize += 4;
					// When the record type matches, the first 4 value bytes become timecodeOffset;
					// pos then skips the rest of the value either way.
					if(new String(type).equals(Base64.insert("", 3)))
					{
						entry.timecodeOffset = BufferUtils.byteArrayToInt(buf, pos, 4);
					}
					tlvsize += vallength-8;
					pos+= vallength-8;
				}while(tlvsize!=tlvlength);
				
			}
			
			for(int j=0;j<dataCount;j++)
			{
				QTHintDataEntry dataEntry = entry.dataEntries[j];
				// The immediate, sample and sample-description layouts each take 16 bytes counting
				// this mode byte; any other value, no-op included, consumes only this byte.
				dataEntry.dataSource = buf[pos];
				pos+=1;
				switch(dataEntry.dataSource)
				{
					case QTHintEntry.DATAMODE_NOOP:
						break;
					case QTHintEntry.DATAMODE_IMMEDIATE:
					{
						dataEntry.dataSize = BufferUtils.byteArrayToShort(buf, pos, 1);
						pos+=1;
						// All 14 inline bytes are copied whatever dataSize says.
						System.arraycopy(buf, pos, dataEntry.data, 0, 14);
						pos+=14;
					}
					break;
					case QTHintEntry.DATAMODE_SAMPLE:
					{
						dataEntry.trackRefIndex = buf[pos];
						pos+=1;
						dataEntry.length = BufferUtils.byteArrayToInt(buf, pos, 2);
						pos+=2;
						dataEntry.sampleNumber = BufferUtils.byteArrayToInt(buf, pos, 4);;
						pos+=4;
						// Turns a stored number into the zero-based index moveToSample takes; a
						// stored 0 stays 0.
						if(dataEntry.sampleNumber>0)
						{
							dataEntry.sampleNumber--;
						}
						dataEntry.offset = BufferUtils.byteArrayToInt(buf, pos, 4);;
						pos+=4;
						dataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(buf, pos, 2);;
						pos+=2;
						dataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(buf, pos, 2);;
						pos+=2;
					}
					break;
					case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
					{
						dataEntry.trackRefIndex = buf[pos];
						pos+=1;
						dataEntry.length = BufferUtils.byteArrayToInt(buf, pos, 2);
						pos+=2;
						dataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(buf, pos, 4);;
						pos+=4;
						dataEntry.offset = BufferUtils.byteArrayToInt(buf, pos, 4);;
						pos+=4;
						dataEntry.reserved = BufferUtils.byteArrayToInt(buf, pos, 4);;
						pos+=4;
					}
					break;
				}
			}
		}
	}
	
	/**
	 * A count line, then each packet's index followed by its own dump.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.getChars(3465, "") + entryCount+"\n");
		for(int i=0;i<entryCount;i++)
		{
			sb.append(Base64.insert("", 90)+i+"\n");
			sb.append(hintEntries[i].toString());
		}
		
		return sb.toString();
	}
		
}
