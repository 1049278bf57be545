/*
 * Feeds a wrapped de-packetizer MPEG-TS data that is put back in order and cut on 188-byte
 * transport packet boundaries. Lifecycle, property, RTCP and receiver-report calls go straight to
 * the wrapped instance, so setDePacketizer must run before any of them. handleRTPPacket holds
 * arriving payloads and, once more than maxBufferedPackets are held, releases one payload per
 * call. It picks the payload whose TS header has the expected continuity counter, or else the
 * oldest payload if that payload looks like a stream start. Trailing bytes that do not fill a
 * whole TS packet are kept and completed from the front of the next released payload.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption implements IRTPDePacketizerWrapper
{
	
	/**
	 * Null until setDePacketizer runs, so any delegating method called before that throws
	 * NullPointerException.
	 */
	private IRTPDePacketizer dePacketizer = null;
	/**
	 * Kept in arrival order. Each holder keeps the caller's array reference, offset and length as
	 * they were given.
	 */
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	/**
	 * soffset is the number of bytes at the start of the next payload needed to finish a split TS
	 * packet, and continuity is the counter expected next. Null means sync is lost and only a
	 * start payload can be released.
	 */
	private NextContinuity nextContinuity = null;
	/**
	 * Nothing is released until 41 payloads are held. After that each call adds one and releases
	 * at most one, so output runs about 40 packets behind input.
	 */
	private int maxBufferedPackets = 40;
	/**
	 * Holds one split TS packet, with its known bytes at the front. remainderFill counts the bytes
	 * still missing at its end.
	 */
	private byte[] remainderBytes = null;
	private int remainderFill = 0;
	
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack videoTrack)
	{
		return dePacketizer.canHandle(videoTrack);
	}

	public void handleRTCPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] data, int offset, int len)
	{
		this.dePacketizer.handleRTCPPacket(remoteAddr, track, data, offset, len);
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.dePacketizer.init(rtpContext, rtpDePacketizerItem);
	}

	public void setProperties(WMSProperties props)
	{
		this.dePacketizer.setProperties(props);
	}

	public void shutdown(RTPTrack track)
	{
		this.dePacketizer.shutdown(track);
	}

	public void startup(RTPTrack track)
	{
		this.dePacketizer.startup(track);
	}

	// buffer packets until we get in sequence packet
	// and split them along 188 byte TS packet boundaries
	
	public boolean isStart(byte[] bytes, int offset, int len)
	{
		// Example: len 400 gives 400 % 188 = 24 and num = 2, so the sync byte 0x47 is checked at
		// offsets 0 and 188. An exact multiple of 188 is accepted without checking sync bytes.
		if (len < 188)
			return false;
		
		if ((len % 188) == 0)
			return true;
		
		if (bytes[offset] != 0x47) 
			return false;
		
		int num = len/188;
		
		if (num == 0)
			return false;
			
		for (int i = 0; i < num; i++)
		{
			if (bytes[offset+i*188] != 0x47)
			{
				return false;
			}
		}
		
		return true;
	}

	public boolean isNext(byte[] bytes, int offset, int len, int soffset, int continuity)
	{
		if (len == soffset) // continuity has been incremented for empty packet
			return true;
		
		// The payload must cover the soffset bytes that finish the split packet plus one full TS
		// packet.
		if (len < soffset + 188)
			return false;
		
		if (bytes[offset+soffset] != 0x47) 
			return false;
		
		int r = 188 - soffset;
		// r is the part of the split packet already held. When r is over 3, the low nibble of the
		// fourth header byte, the continuity counter, is compared at soffset.
		if (r > 3)
		{
			if ((bytes[offset+soffset+3] & 0x0f) != continuity)
				return false;			
		}
		else
		{
			if ((bytes[offset-r+3] & 0x0f) != continuity)
				return false;						
		}
		
		return true;
	}
		
	/**
	 * Returns null when the payload is longer than soffset but shorter than soffset + 188, and the
	 * caller then treats sync as lost.
	 */
	public NextContinuity getNextContinuity(byte[] bytes, int offset, int len, int soffset, int continuity)
	{
		NextContinuity nc = null;
		
		if (len == soffset) // continuity has been incremented for empty packet
		{
			// The counter is 4 bits wide, so 15 wraps to 0.
			int newcontinuity = (continuity+1)%16;
			nc = new NextContinuity(0, newcontinuity);
		}
		else if (len >= soffset + 188)
		{
			// Example: soffset 0 and len 1320 give num 7, r 4 and remainder 184. The counter is
			// read at offset + 1319, the header of the partial last packet, and the result expects
			// that counter plus one. When r is 3 or less, the last full packet's header is read
			// instead.
			int num = (len - soffset) / 188;
			int r = (len - soffset) % 188;
			int remainder = 188 - r; // bytes to fill out the 188 byte packet
			int newcontinuity = 0;
			if (r > 3)
			{
				int index = offset + (num-0)*188 + 3;
				newcontinuity = bytes[soffset+index] & 0x0f;
				
			}
			else
			{
				int index = offset+(num-1)*188 + 3;
				newcontinuity = bytes[soffset+index] & 0x0f;				
			}
			newcontinuity = (newcontinuity+1)%16;
			nc = new NextContinuity(remainder, newcontinuity);
		}
		
		return nc;
	}
	
	/**
	 * Tells whether the payload's final split packet carries the counter just before the expected
	 * one, with 0 wrapping to 15. The search in handleRTPPacket stops at such a payload.
	 */
	public boolean isLookingForSame(byte[] bytes, int offset, int len, int soffset, int continuity)
	{
		int r = 188 - soffset;
		
		if (len < r)
			return false;
		
		int n = continuity - 1;
		int expected = n;
		if (expected < 0)
			expected = 15;
		
		if (r > 3)
		{
			
			if (bytes[offset+len-r] != 0x47) 
				return false;
			
			if ((bytes[offset+len-r+3] & 0x0f) == expected)
				return true;
			
		}
		else
		{
			if (len < r + 188)
				return false;
			
			if (bytes[offset+len-188-r] != 0x47) 
				return false;
			
			if ((bytes[offset+len-188-r+3] & 0x0f) == expected)
				return true;
			
		}

		return false;
	}
	
	public void handleRTPPacket(SocketAddress remoteAddr, RTPTrack track, byte[] bytes, int offset, int len)
	{
		packetHolders.add(new PacketHolder(bytes, offset, len));
		
		// Each call past the threshold releases exactly one payload or drops one.
		if (packetHolders.size() > maxBufferedPackets)
		{
			PacketHolder pktHolder = null;
			boolean outOfSequence = true;
				
			if (nextContinuity != null)
			{
				int index = 0;
				int foundIndex = -1;
				
				System.out.println(Base64.insert("", 116 + 84));
				// Scans in arrival order, so a later-arriving payload with the right counter can
				// be released before earlier ones. This is how reordered packets come out in
				// sequence.
				for(PacketHolder ph : packetHolders)
				{
					boolean isNext = isNext(ph.bytes, ph.offset, ph.len, nextContinuity.soffset, nextContinuity.continuity);
					System.out.println(FileChunk.getChars(1536 / 236, "")+index+""+isNext);
					if (isNext)
					{
						foundIndex = index;
						break;
					}
					else if (isLookingForSame(ph.bytes, ph.offset, ph.len, nextContinuity.soffset, nextContinuity.continuity))
					{
						break;
					}
					index ++;
				}
				
				if (foundIndex >= 0)
				{
					outOfSequence = false;
					pktHolder = packetHolders.remove(foundIndex);
					nextContinuity = getNextContinuity(pktHolder.bytes, pktHolder.offset, pktHolder.len, nextContinuity.soffset, nextContinuity.continuity);			
				}
				else
				{
					// With no match, the expected state and any partial packet are dropped, and
					// the same call falls through to the start check.
					nextContinuity = null;
					remainderBytes = null; // the packet that was to complete it is lost
					remainderFill = 0;
				}
			}
						
			if (outOfSequence)
			{
				pktHolder = packetHolders.remove(0);
				
				if (isStart(pktHolder.bytes, pktHolder.offset, pktHolder.len))
				{
					// A start payload has len of at least 188, so the counter is read from the
					// payload itself and the passed 0 is not used.
					nextContinuity = getNextContinuity(pktHolder.bytes, pktHolder.offset, pktHolder.len, 0, 0);
				}
				else
				{
					System.out.println(Base64.insert("", 254 / 66));
					pktHolder = null; // must wait for start of a new stream
					remainderBytes = null;
					remainderFill = 0;
				}
			}
			
			if (pktHolder != null)
			{
				
				// fill any existing remainder bytes
				if (remainderBytes != null)
				{
					// Example: with 24 bytes held, remainderFill is 164. The first 164 bytes of
					// this payload fill indices 24 to 187, and that whole 188-byte packet is sent
					// before the rest.
					System.arraycopy(pktHolder.bytes, pktHolder.offset, remainderBytes, remainderBytes.length-remainderFill, remainderFill);
					dePacketizer.handleRTPPacket(remoteAddr, track, remainderBytes, 0, remainderBytes.length);
					pktHolder.offset += remainderFill;
					pktHolder.len -= remainderFill;
					remainderBytes = null;
					remainderFill = 0;
				}

				// save trailing bytes if the packet length is not a multiple of 188
				if (pktHolder.len > 0)
				{
					int remainder = pktHolder.len % 188;
					if (remainder > 0)
					{
						// Example: a remaining len of 400 leaves 24 trailing bytes. They are
						// copied out, remainderFill becomes 164, and 376 bytes (two TS packets)
						// are forwarded.
						remainderBytes = new byte[188];
						remainderFill = 188 - remainder;
						System.arraycopy(pktHolder.bytes, pktHolder.offset+pktHolder.len-remainder, remainderBytes, 0, remainder);
						pktHolder.len -= remainder;			
					}

					if (pktHolder.len > 0)
					{
						dePacketizer.handleRTPPacket(remoteAddr, track, pktHolder.bytes, pktHolder.offset, pktHolder.len);
					}
				}
			}
		}
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
	
	/**
	 * Expected position of the next payload. isSame compares both fields.
	 */
	class NextContinuity
	{
		public int soffset = 0;
		public int continuity = 0;
		
		public NextContinuity(int soffset, int continuity)
		{
			this.soffset = soffset;
			this.continuity = continuity;			
		}
		
		public boolean isSame(NextContinuity nContinuity)
		{
			return soffset == nContinuity.soffset && continuity == nContinuity.continuity; 
		}
	}

	/**
	 * offset and len are moved forward in place while a released payload is split.
	 */
	class PacketHolder
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		
		public PacketHolder(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}


}
