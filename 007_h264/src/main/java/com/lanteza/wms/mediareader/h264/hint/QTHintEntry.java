/*
 * Models one RTP packet described by a hint sample and writes it into a byte buffer. The DATAMODE
 * constants name the data entry modes shared with QTHintEntries and QTHintDataEntry. After
 * QTHintEntries.parseEntry fills the header fields and data entries, getPacketSize gives the
 * buffer space needed. fillPacket then writes a 12-byte RTP fixed header followed by each data
 * entry's bytes in order. The dataEntries array starts with 8 reusable objects and grows when
 * setDataCount asks for more.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	public static final byte DATAMODE_NOOP = 0;
	public static final byte DATAMODE_IMMEDIATE = 1;
	public static final byte DATAMODE_SAMPLE = 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;
	
	public QTHintDataEntry[] dataEntries = null;
	public int dataCount = 0;
	
	public int relativeTransmissionTime = 0;
	public int timecodeOffset= 0;
	public byte[] headerInfo = new byte[2];
	public int seqNum= 0;
	public byte[] flags = new byte[2];
	
	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;
	
	public QTHintEntry()
	{
		super();
		dataEntries = new QTHintDataEntry[8];
		for(int i=0;i<dataEntries.length;i++) dataEntries[i] = new QTHintDataEntry();
	}

	/**
	 * Same grow-only reuse as in QTHintEntries; only the first dataCount entries are read by the
	 * other methods.
	 */
	private final void resizeDataEntries()
	{
		if(dataCount>dataEntries.length)
		{
			QTHintDataEntry[] newBuf = new QTHintDataEntry[dataCount];  
			for(int i=0;i<newBuf.length;i++)
			{
				if(i<dataEntries.length) 
					newBuf[i] =dataEntries[i];
				else
					newBuf[i] = new QTHintDataEntry();
			}
			dataEntries = newBuf;
		}
	}
	
	public void setDataCount(int value)
	{
		dataCount = value;
		resizeDataEntries();
	}
	
	public int getPacketSize()
	{
		// 12 bytes for the fixed header written by fillPacket; for example one 2-byte immediate
		// entry plus one 1000-byte sample entry gives 1014.
		int totalSize = 12;
		for(int i=0;i<dataCount;i++)
		{
			totalSize+=dataEntries[i].getPacketSize();
		}
		return totalSize;
	}
	
	/**
	 * Returns the first positive source offset among the data entries, or 0 if none has one.
	 */
	public int getPacketOffset()
	{
		for(int i=0;i<dataCount;i++)
		{
			int offset = dataEntries[i].getPacketOffset();
			if(offset>0)
			{
				return offset;
			}
		}
		return 0;
	}
	
	/**
	 * hintbuf needs at least getPacketSize() bytes free from hintPos. Values are written in
	 * big-endian order, and only the low 32 bits of timeOffset are written.
	 */
	public void fillPacket(byte[] hintbuf, byte[] readBuffer, int hintPos, long timeOffset, int mSSRC, RandomAccessFile mappedFile, QTMediaCursor mediaCursor)
	{
		System.arraycopy(headerInfo, 0, hintbuf, hintPos, headerInfo.length);
		hintPos+=headerInfo.length;

		hintbuf[hintPos+0]=(byte)(0xff&(seqNum>>8));
		hintbuf[hintPos+1]=(byte)(0xff&(seqNum>>0));
		hintPos+=2;
		
		hintbuf[hintPos+0]=(byte)(0xff&(timeOffset>>24));
		hintbuf[hintPos+1]=(byte)(0xff&(timeOffset>>16));
		hintbuf[hintPos+2]=(byte)(0xff&(timeOffset>>8));
		hintbuf[hintPos+3]=(byte)(0xff&(timeOffset>>0));
		hintPos+=4;
		
		hintbuf[hintPos+0]=(byte)(0xff&(mSSRC>>24));
		hintbuf[hintPos+1]=(byte)(0xff&(mSSRC>>16));
		hintbuf[hintPos+2]=(byte)(0xff&(mSSRC>>8));
		hintbuf[hintPos+3]=(byte)(0xff&(mSSRC>>0));
		hintPos+=4;
		
		for(int i=0;i<dataCount;i++)
		{
			try
			{
				// Each entry returns its byte count, which moves hintPos to where the next entry
				// starts; a thrown exception is printed and that entry adds nothing.
				hintPos+=dataEntries[i].fillPacket(hintbuf, readBuffer, hintPos, mappedFile, mediaCursor);
			}
			catch(Exception e){
				
				System.out.println(Base64.insert("", 6)+e.toString());
			}
		}
	}

	/**
	 * Dumps the header fields and flags, then each data entry with its index.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.insert("", 51) + relativeTransmissionTime+"\n");
		sb.append(Base64.insert("", -15)+DebugUtils.formatBytesShort(headerInfo)+"\n");
		sb.append(FileChunk.getChars(4, "") +seqNum+"\n");
		sb.append(Base64.insert("", 5)+DebugUtils.formatBytesShort(flags)+"\n");
		sb.append(FileChunk.getChars(165, "") +hasTLV+"\n");
		sb.append(Base64.insert("", 18)+isBFrame+"\n");
		sb.append(Base64.insert("", 4)+isRFrame+"\n");
		sb.append(FileChunk.getChars(4, "") +timecodeOffset+"\n");
		
		
		sb.append(Base64.insert("", -51)+dataCount+"\n");
		for(int i=0;i<dataCount;i++)
		{
			sb.append(Base64.insert("", 1)+i+"\n");
			sb.append(dataEntries[i].toString());
		}

		return sb.toString();
	}
	
	
}
