/*
 * Rebuilds H.263 frames from RTP packets by grouping all packets that share one RTP timestamp into
 * an RTPPacket. When a packet arrives with a different timestamp, the previous group is written
 * with its timecode converted through the RTCP handler, and a new group is begun through
 * ensurePacket. Payload bytes are appended only once RTCP time sync is ready for the group's
 * timecode, after skipping a two-byte header and optional extra bytes. startup registers this
 * object as timecode provider for RTCP events.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence			rtpSequence			= new RTPSequence();
	/**
	 * Group being filled; its timecode decides when the next timestamp starts a new group.
	 */
	private RTPPacket           currentPacket		= null;
	private byte[] scratchBuffer	= null;
	private BitWriter bitWriter = null;
	private long				lastSequence		= -1;
	
	private int ebit = 0;
	private int sbit = 0;
	private H263Frame h263Frame = null;
	private byte[] codecConfig = null;
	private byte[] pendingConfig = null;
	private Object configLock = new Object();
	
	private long				keyTimecode			= -1;
	private long				firstTimecode		= -1;
	private boolean				waitingForStart		= false;
	private int skipBytes = 0;
	private boolean waitforLoadReconfig = false;
	private int configCount = 0;
	private byte[] oldConfigEvent = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	
	private RolloverLong timestamp = new RolloverLong(32);

	private boolean waitforLoadReconfig1 = false;
	
	private long				keyTimecode1 = -1;
	private RTPPacket           currentPacket1 = null;
	
	/**
	 * Stays true until the first timestamp change, so the first group collected is dropped rather
	 * than written.
	 */
	private boolean started = true; 
	private byte[] payloadHeader = null;
	
	public RTPDePacketizerRFC2190H263()
	{
		super();
	}
	
	public void init(RTPContext rtpContext,RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext,depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(61*41, ""));
		// Allocated here, so init must run before handleRTPPacket meets a packet with the split3
		// flag.
		payloadHeader = new byte[2];
	}
	
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(19 * 21, "")))
				return true;
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress localAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{	
			int loglen=length;
			loglen=Math.min(loglen, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(3*23, "")+rtpTrack.getTrackId()+""+length+Base64.insert("",50-(11))+DebugUtils.formatBytesShort(buffer, offset, loglen)+"");
		}
		if (!checkRTCPSSRC(localAddress, rtpTrack, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(localAddress, rtpTrack, buffer, offset, length);
	}
	
	/**
	 * Every group is created as type 9, codec 9 and frame type 2; nothing here marks key frames.
	 */
	private final RTPPacket ensurePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(9);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}
	
	public void handleRTPPacket(SocketAddress localAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{	
			int loglen=length;
			loglen=Math.min(loglen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("",11+(12))+rtpTrack.getTrackId()+""+length+FileChunk.getChars(39*19, "")+DebugUtils.formatBytesShort(buffer, offset, loglen)+"");
		}
		receiverReportHandler.handleRTPPacket(localAddress, rtpTrack, buffer, offset, length);
		if (!checkRTPSSRC(localAddress, rtpTrack, buffer, offset, length))
			return;
		
		length = removeRTPPadding(buffer, offset, length);
		
		rtpSequence.handleRTPPacket(rtpTrack, buffer, offset, length);
		
		long curTimecode = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		
		timestamp.set(curTimecode);

		int timescale = rtpTrack.getTimescale();

		setVideoCodecId(rtpTrack, 9);
		
		long curTimecodeX = timestamp.get();
		// a new timestamp starts a new frame
		if (currentPacket != null && currentPacket.getTimecode() != curTimecodeX)
		{
			if (!started)
			{
				// The timecode is converted with the track's timescale through rtcpHandler before
				// writing.
				currentPacket.write(rtpTrack, rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timescale));
			}
			started = false;
			currentPacket = null;
		}
		
		if (currentPacket == null)
		{
			currentPacket = ensurePacket(curTimecodeX);
		}
		
		try
		{
			int xssrcOffset     = skipRTPExtensions(buffer, offset, length, 12);

			int modeOffset = 0;
			
			// Payload header byte 0: bit 2 is split3, bit 1 is inter, bit 0 is the high bit of a
			// 6-bit length whose low 5 bits are the top of byte 1.
			boolean inter       = ((buffer[offset + xssrcOffset + modeOffset] >> 1) & 0x01) == 1;
			boolean split3      = ((buffer[offset + xssrcOffset + modeOffset] >> 2) & 0x01) == 1;
			int headerLengthHigh = buffer[offset + xssrcOffset + modeOffset] & 0x01;
			modeOffset++;
			
			// length of the extra picture header that follows the payload header
			int extraHeaderLength = (headerLengthHigh << 5) + ((buffer[offset + xssrcOffset + modeOffset] >> 3) & 0x1F);
			modeOffset++;

			if (inter)
			{
				modeOffset++;
			}
			
			if (currentPacket != null)
			{
				boolean tsReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
				if (!tsReady)
				{
					// Before sync the packet's payload is dropped, but the group still exists and
					// keeps its timecode.
					checkRTCPMissingWarning();
				}
				else
				{
					if (extraHeaderLength > 0)
					{
						modeOffset += extraHeaderLength;
					}

					// restore the two zero bytes of the picture start code
					if (split3)
					{
						currentPacket.addFragment(new PacketFragment(payloadHeader));
					}
					
					// Negative when the headers run past the packet end; then nothing is appended.
					int remaining = length-(xssrcOffset+modeOffset);
					
					if (remaining >= 0)
					{					
						currentPacket.addFragment(new PacketFragment(buffer, offset + xssrcOffset + modeOffset, remaining));
					}
				}
			}
		}
		catch(Exception e)
		{
			// Errors are logged and only this packet's data is lost; currentPacket stays for later
			// packets.
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-19 - -45, "")+e.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		waitingForStart = rtpTrack.isWaitForFirstEnd();
		
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (keyTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, keyTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(keyTimecode, rtpTrack.getTimescale());
		}
		
		return -1;
	}
}
