/*
 * Holds one SEI message as a payload type plus a slice (buffer, offset, length) of a byte array,
 * and writes numbers in the SEI style: a run of 0xFF bytes ended by one byte below 0xFF.
 */
package com.lanteza.wms.media.h264;

public class H264SEIMessage
{
	private long payloadType = -1;
	private int payloadOffset = 0;
	private byte payloadBuffer[] = null;
	private int payloadLen = 0;
	
	public H264SEIMessage()
	{
	}
	
	public H264SEIMessage(int pt, byte buf[], int offset, int len)
	{
		payloadType = pt;
		payloadBuffer = buf;
		payloadOffset = offset;
		payloadLen = len;
	}
	
	public long getPayloadType()
	{
		return payloadType;
	}
	
	public void setPayloadType(long v)
	{
		payloadType = v;
	}
	
	public int getPayloadOffset()
	{
		return payloadOffset;
	}
	
	public void setPayloadOffset(int v)
	{
		payloadOffset = v;
	}

	public byte[] getPayloadBuffer()
	{
		return payloadBuffer;
	}
	
	public void setPayloadBuffer(byte buffer[])
	{
		payloadBuffer = buffer;
	}

	public int getPayloadLen()
	{
		return payloadLen;
	}
	
	public void setPayloadLen(int v)
	{
		payloadLen = v;
	}

	static int encodedLength(long value) 
	{
		int ofs=0;
		long curvalue = value;
		while (true) 
		{
			// Each 255 subtracted costs one byte; e.g. 300 needs 2 bytes (0xFF, 45), and 255 also
			// needs 2 (0xFF, 0x00).
			curvalue=curvalue-0xFFL;
			ofs++;
			if (curvalue<0L)
				break;
		}
		return ofs;
	}
	
	static int encodeLength(long value, byte buf[], int offset)
	{
		int ofs=0;
		long curvalue = value;
		while (true) 
		{
			// Writes exactly the byte count encodedLength predicts, so buf must have that many
			// bytes free from offset.
			if (curvalue>=0xFFL)
				buf[offset+ofs]=(byte)0xFF;
			else
				buf[offset+ofs]=(byte)(curvalue&0xFFL);
			curvalue=curvalue-0xFFL;
			ofs++;
			if (curvalue<0L)
				break;
		}
		return ofs;
	}
	
	public int getSize()
	{
		int sz = 0;
		// Counts the type and length fields plus the payload, but not the SEI unit's header or
		// trailer bytes.
		sz += encodedLength(payloadType);
		sz += encodedLength(payloadLen);
		sz += payloadLen;
		return sz;
	}
}
