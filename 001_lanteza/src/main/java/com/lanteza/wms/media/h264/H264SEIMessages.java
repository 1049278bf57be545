package com.lanteza.wms.media.h264;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class H264SEIMessages
{
	private List<H264SEIMessage>  messages = new ArrayList<H264SEIMessage>();
	private byte header[] = null;
	private byte trailer[] = null;
	private boolean modified = false;

	public H264SEIMessages()
	{
	}
	
	/**
	 * Returns true if this H264SEIMessages object contains no SEI messages
	 * 
	 * @return true when this H264SEIMessages object contains no SEI messages, otherwise returns false
	 */
	public boolean isEmpty()
	{
		synchronized(messages)
		{
			if (messages.size() <= 0)
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the H264SEIMessages object as a byte array
	 * 
	 * @return H264SEIMessages object as byte array
	 */
	public byte[] toByteArray()
	{
		return toByteArray(0);
	}
	
	/**
	 * Returns a byte array of the H264SEIMessages object as a byte array with the specified number of bytes
	 * reserved for an offset
	 * 
	 * @return H264SEIMessages object as byte array
	 */
	public byte[] toByteArray(int reservedOffset)
	{
		List<H264SEIMessage>  tmpMessages = new ArrayList<H264SEIMessage>();
		synchronized(messages)
		{
			tmpMessages.addAll(messages);
		}
		
		byte tmpBuf[] = null;
		
		if (tmpMessages.size() > 0)
		{
			int sz = getSize(true);
			tmpBuf = new byte[reservedOffset + sz];
			
			int ofs = reservedOffset;
			
			if (header == null)
			{
				header = new byte[1];
				header[0] = 0x06;
			}
			
			System.arraycopy(header, 0, tmpBuf, ofs, header.length);
			ofs += header.length;
			
			Iterator<H264SEIMessage> msgs = messages.iterator();
			while (msgs.hasNext())
			{
				H264SEIMessage msg = msgs.next();
				sz+=msg.getSize();
				
				ofs+=H264SEIMessage.encodeLength(msg.getPayloadType(), tmpBuf, ofs);
				long plen = msg.getPayloadLen();
				
				ofs+=H264SEIMessage.encodeLength(plen, tmpBuf, ofs);
				
				if (plen > 0)
				{
					System.arraycopy(msg.getPayloadBuffer(), msg.getPayloadOffset(), tmpBuf, ofs, (int)plen);
					ofs+=plen;
				}
			}
			
			if (trailer == null)
			{
				trailer = new byte[1];
				trailer[0] = (byte)0x80;
			}
			
			System.arraycopy(trailer, 0, tmpBuf, ofs, trailer.length);
			ofs+=trailer.length;
		}
		
		return tmpBuf;
	}
	
	/**
	 * Returns the estimated size in bytes of the SEI messages
	 * 
	 * @return estimated size of SEI messages in bytes
	 * 
	 * @see #getSize(boolean)
	 */
	public int getSize()
	{
		return getSize(false);
	}
	
	/**
	 * Returns the estimated size in bytes of the SEI messages; will account for header and trailer bytes if includeHeaderTrailer is true
	 * 
	 * @param includeHeaderTrailer set to true to account for header and trailer bytes
	 * 
	 * @return estimated size of SEI messages in bytes
	 * 
	 * @see #getSize()
	 */
	public int getSize(boolean includeHeaderTrailer)
	{
		int sz = 0;
		
		synchronized(messages)
		{
			if (header != null)
			{
				sz += header.length;
			}
			else if (includeHeaderTrailer)
			{
				sz += 1;
			}
			
			if (trailer != null)
			{
				sz += trailer.length;
			}
			else if (includeHeaderTrailer)
			{
				sz += 1;
			}
			
			Iterator<H264SEIMessage> msgs = messages.iterator();
			while (msgs.hasNext())
			{
				H264SEIMessage msg = msgs.next();
				sz+=msg.getSize();
			}
		}
		return sz;
	}

	/**
	 * Injects the SEI messages into the packet using NAL unit length fields of 4 bytes
	 * 
	 * @param packet AMFPacket that the SEI units should be added to
	 * 
	 * @see #injectSEIMessages(AMFPacket, int)
	 */
	public void injectSEIMessages(AMFPacket packet)
	{
		this.injectSEIMessages(packet, 4);
	}

	/**
	 * Injects the SEI message into the packet using NAL units that are the specified length
	 * 
	 * @param packet AMFPacket that the SEI units should be added to
	 * @param nalLenSize number of bytes used for the length field of each NAL unit
	 * 
	 * @see #injectSEIMessages(AMFPacket)
	 */
	public void injectSEIMessages(AMFPacket packet, int nalLenSize)
	{
		if (packet == null)
			return;
		
		if (FLVUtils.getVideoCodec(packet) != 7)
			return;
		
		byte[] tmpBuf = packet.getData();
		int ofs = 5;
		int tmpLen = packet.getSize() - ofs;
		
		List<PacketFragment>  fragments = new ArrayList<PacketFragment>();
		int len = 0;
		boolean bAddedSEI = false;
		
		int nalLen = 0; 
		int rOfs = 0;
		while(rOfs+nalLenSize <= tmpLen)
		{
			nalLen = BufferUtils.byteArrayToInt(tmpBuf, ofs+rOfs, nalLenSize);
			if(nalLen < 0 || rOfs+nalLen+nalLenSize > tmpLen)
				break;
			
			int nalType = tmpBuf[ofs+rOfs+nalLenSize] & 0x1F;
			boolean addBufOrig = true;
			
			if ((nalType == 0x06 || nalType == 0x01 || nalType == 0x05) && !bAddedSEI)
			{
				addBufOrig = nalType == 0x06?false:true; 
				byte tmpSEIBuf[] = this.toByteArray(nalLenSize);
				if (tmpSEIBuf != null)
				{
					BufferUtils.intToByteArray(tmpSEIBuf.length-nalLenSize, tmpSEIBuf, 0, nalLenSize);
					fragments.add(new PacketFragment(tmpSEIBuf, 0, tmpSEIBuf.length));
					len += tmpSEIBuf.length;
				}
				bAddedSEI = true;
			}
			
			if (addBufOrig)
			{
				fragments.add(new PacketFragment(tmpBuf, ofs+rOfs, nalLen+nalLenSize));
				len+=nalLen+nalLenSize;
			}
			
			rOfs+=nalLen+nalLenSize;
			if (rOfs >= tmpLen)
				break;
		}
		
		byte stripedBuf[] = new byte[ofs+len];
		int wOfs = 0;
		System.arraycopy(tmpBuf, 0, stripedBuf, wOfs, ofs);
		wOfs+=ofs;
		Iterator<PacketFragment> i_fragments = fragments.iterator();
		while(i_fragments.hasNext())
		{
			PacketFragment fragment = i_fragments.next();
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), stripedBuf, wOfs, fragment.getLen());
			wOfs+=fragment.getLen();
		}
		
		packet.setDataBuffer(stripedBuf);		
	}
	
	/**
	 * Extracts the first SEI unit found in the packet and returns its SEI messages
	 * 
	 * @param packet AMFPacket that contains the SEI units
	 * 
	 * @return H264SEIMessages object containing SEI messages contained in SEI unit
	 * 
	 * @see #extractSEIMessages(byte[], int, int)
	 */
	public static H264SEIMessages extractSEIMessages(AMFPacket packet)
	{
		return H264SEIMessages.extractSEIMessages(packet, 4);
	}
	
	/**
	 * Extracts the first SEI unit found in the packet and returns its SEI messages; uses the specified size to find the NAL units in the packet
	 * 
	 * @param packet AMFPacket that contains the SEI units
	 * @param nalLenSize number of bytes used for the length field of each NAL unit
	 * 
	 * @return H264SEIMessages object containing SEI messages contained in SEI unit
	 * 
	 * @see #extractSEIMessages(byte[], int, int)
	 */
	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalLenSize)
	{
		H264SEIMessages msgs = null;
		
		if (packet != null)
		{
			if (FLVUtils.getVideoCodec(packet) == 7)
			{
				byte[] tmpBuf = packet.getData();
				int ofs = 5;
				int tmpLen = packet.getSize() - ofs;
				msgs = extractSEIMessages(tmpBuf, ofs, tmpLen, nalLenSize);
			}
		}
		
		if (msgs == null)
			msgs = new H264SEIMessages();
		return msgs;
	}
	
	/**
	 * Extracts the first SEI unit found in the byte array and returns its SEI messages; NAL unit length fields are 4 bytes
	 * 
	 * @param tmpBuf byte array containing the SEI units
	 * @param ofs offset in byte array to start reading
	 * @param len length in bytes to read
	 * 
	 * @return H264SEIMessages object containing SEI messages contained in SEI unit
	 * 
	 * @see #extractSEIMessages(byte[], int, int, int)
	 */
	public static H264SEIMessages extractSEIMessages(byte tmpBuf[], int ofs, int len)
	{
		return extractSEIMessages(tmpBuf, ofs, len, 4);
	}
	
	/**
	 * Extracts the first SEI unit found in the byte array and returns its SEI messages; uses the specified size to find the NAL units
	 * 
	 * @param tmpBuf byte array containing the SEI units
	 * @param ofs offset in byte array to start reading
	 * @param len length in bytes to read
	 * @param nalLenSize number of bytes used for the length field of each NAL unit
	 * 
	 * @return H264SEIMessages object containing SEI messages contained in SEI unit, or null if none was found
	 * 
	 * @see #extractSEIMessages(byte[], int, int)
	 */
	public static H264SEIMessages extractSEIMessages(byte tmpBuf[], int ofs, int len, int nalLenSize)
	{
		H264SEIMessages msgs = null;
		int rOfs = 0;
		
		int nalLen = 0;
		while(rOfs+nalLenSize <= len)
		{
			nalLen = BufferUtils.byteArrayToInt(tmpBuf, ofs+rOfs, nalLenSize);
			if(nalLen < 0 || rOfs+nalLen+nalLenSize > len)
				break;

			int nalType = tmpBuf[ofs+rOfs+nalLenSize] & 0x1F;
			if (nalType == 0x06)
			{
				msgs = extractSEIMessagesFromSEIUnit(tmpBuf, ofs+rOfs+nalLenSize, nalLen);
				break;
			}
			
			rOfs+=nalLen+nalLenSize;
			if (rOfs >= len)
				break;
		}
		
		return msgs;
	}

	/**
	 * Extracts the SEI messages from the specified SEI unit
	 * 
	 * @param tmpBuf byte array containing the SEI units
	 * @param ofs offset in byte array to start reading
	 * @param len length in bytes to read
	 * 
	 * @return H264SEIMessages object containing SEI messages contained in SEI unit
	 * 
	 * @see #extractSEIMessages(byte[], int, int, int)
	 */
	public static H264SEIMessages extractSEIMessagesFromSEIUnit(byte tmpBuf[], int ofs, int len)
	{
		H264SEIMessages msgs = new H264SEIMessages();
		int rOfs = 0;
		
		msgs.header = new byte[1];
		msgs.header[rOfs] = tmpBuf[ofs+rOfs];
		rOfs++;
		
		while(rOfs+2 <= len)
		{
			int msgStart = rOfs;
			int sz = 0xFF;
			int pType = 0;
			while (sz == 0xFF && rOfs < len)
			{
				sz = (int)tmpBuf[ofs+rOfs] & 0xFF;
				rOfs++;
				pType+=sz;
			}
			if (sz == 0xFF)
			{
				rOfs = msgStart;
				break;
			}
			
			int pLen = 0;
			sz = 0xFF;
			while (sz == 0xFF && rOfs < len)
			{
				sz = (int)tmpBuf[ofs+rOfs] & 0xFF;
				rOfs++;
				pLen+=sz;
			}
			if (sz == 0xFF)
			{
				rOfs = msgStart;
				break;
			}
				
			if(rOfs+pLen > len)
				break;
			
			H264SEIMessage msg = new H264SEIMessage(pType, tmpBuf, ofs+rOfs, pLen);
			msgs.messages.add(msg);
			
			rOfs+=pLen;
			if (rOfs >= len)
				break;
		}
		
		int tailLen = len - rOfs;
		if (tailLen > 0)
		{
			msgs.trailer = new byte[tailLen];
			System.arraycopy(tmpBuf, ofs+rOfs, msgs.trailer, 0, msgs.trailer.length);
			rOfs+=msgs.trailer.length;
		}
		
		return msgs;
	}

	/**
	 * Adds an SEI message to the SEI message list
	 * 
	 * @param msg H264SEIMessage object
	 * 
	 * @see #addMessage(int, H264SEIMessage)
	 */
	public void addMessage(H264SEIMessage msg)
	{
		synchronized(messages)
		{
			messages.add(msg);
		}
	}
	
	/**
	 * Adds an SEI message to the SEI message list at the specified list index
	 * 
	 * @param idx index location to add the message in the list
	 * @param msg H264SEIMessage object
	 * 
	 * @see #addMessage(H264SEIMessage)
	 */
	public void addMessage(int idx, H264SEIMessage msg)
	{
		synchronized(messages)
		{
			messages.add(idx, msg);
		}
	}
	
	/**
	 * Removes the SEI message at the specified index in the SEI messages list
	 * 
	 * @param idx index location to remove the message from the list
	 */
	public void removeMessage(int idx)
	{
		synchronized(messages)
		{
			if(idx < messages.size())
				messages.remove(idx);
		}
	}

	/**
	 * Removes the SEI message from the SEI messages list
	 * 
	 * @param msg H264SEIMessage object
	 * 
	 * @return boolean repesenting the success of the message removal
	 */
	public boolean removeMessage(H264SEIMessage msg)
	{
		synchronized(messages)
		{
			return messages.remove(msg);
		}
	}

	/**
	 * Gets the SEI message at the specified index in the SEI messages list
	 * 
	 * @param idx index location of the message in the list
	 * 
	 * @return H264SEIMessage object
	 */
	public H264SEIMessage getMessage(int idx)
	{
		synchronized(messages)
		{
			if(idx < messages.size())
			{
				return messages.get(idx);
			}
		}
		return null;
	}

	/**
	 * Returns the SEI message(s) that match the SEI payload type value
	 * 
	 * @param type SEI payload type value
	 * 
	 * @return List of H264SEIMessage object referenced by this H264SEIMessages object
	 */
	public List<H264SEIMessage> getMessagesByPayloadType(int type)
	{
		List<H264SEIMessage> tmpMessages = new ArrayList<H264SEIMessage>();
		synchronized(messages)
		{
			Iterator<H264SEIMessage> msgs = messages.iterator();
			while (msgs.hasNext())
			{
				H264SEIMessage msg = msgs.next();
				if (msg.getPayloadType() == type)
				{
					tmpMessages.add(msg);
				}
			}
		}
		return tmpMessages;
	}

	/**
	 * Returns the number of SEI messages in the SEI messages object
	 * 
	 * @return number of SEI messages in the SEI messages object
	 */
	public int getMessageCount()
	{
		synchronized(messages)
		{
			return messages.size();
		}
	}
	
	/**
	 * Returns the bytes that are a part of the SEI unit after the last SEI paylaod.
	 * 
	 * @return byte array of data after the last SEI paylod
	 */
	public byte[] getTrailer()
	{
		return trailer;
	}
	
	/**
	 * Sets the trailer of bytes to append after the SEI
	 * 
	 * @param trailer array of bytes
	 * 
	 * @see #getTrailer()
	 */
	public void setTrailer(byte[] trailer)
	{
		this.trailer = trailer;
	}
	
	/**
	 * Returns the modified flag as set with setModified
	 * 
	 * @return the modified flag
	 * 
	 * @see #setModified(boolean)
	 */
	public boolean isModified()
	{
		return modified;
	}
	
	/**
	 * Sets the modified flag
	 * 
	 * @param modified the modified flag
	 * 
	 * @see #isModified()
	 */
	public void setModified(boolean modified)
	{
		this.modified = modified;
	}
	
	/**
	 * Returns the raw header byte(s) that are read in when the data is extracted
	 * 
	 * @return raw header byte(s) that are read in when the data is extracted
	 * 
	 * @see #setHeader(byte[])
	 */
	public byte[] getHeader()
	{
		return header;
	}
	
	/**
	 * Sets the raw header byte(s) that are written out when the data is packaged with toByteArray()
	 * 
	 * @param header raw header bytes that are written out when the data is packaged with toByteArray()
	 * 
	 * @see #getHeader()
	 */
	public void setHeader(byte[] header)
	{
		this.header = header;
	}
}
