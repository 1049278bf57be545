/*
 * Turns each incoming RTP packet of a G.711 audio track into one audio packet, which is written
 * once RTCP time sync is available. For every RTP packet it feeds the receiver report handler,
 * validates the source, removes padding and extensions, and tracks the sequence. It then stamps
 * the packet with a rolled-over timestamp converted by the RTCP handler. RTCP packets are
 * validated and passed to the shared RTCP handler, and startup registers this object as its
 * timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{		
	/**
	 * Added to rtcpHandler in startup, with this object as its timecode provider.
	 */
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * -1 means no timecode, which makes getAdjTimecode return -1.
	 */
	private long lastTimecode = -1L;
	/**
	 * Sized at 32 bits to match the RTP timestamp field read at header offset 4.
	 */
	private RolloverLong timestampRollover = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean ready = true;
	/**
	 * Stays 0 until canHandle or the first packet matches the sample type to id 7 or 8.
	 */
	private int codecId = 0;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 47 * 37));			
	}

	/**
	 * Besides answering, it records codecId as a side effect. Non-audio tracks and tracks with no
	 * sample type return false.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if(rtpTrack.isAudio())
		{
			String sdpCodecName = rtpTrack.getSampleType();
			if(sdpCodecName != null)
			{
				boolean canHandle = false;
				if (sdpCodecName.toLowerCase().startsWith(FileChunk.getChars(69 - 63, "")))
				{
					codecId = 7;
					canHandle = true;
				}
				else if (sdpCodecName.toLowerCase().startsWith(Base64.insert("", -49 - 43)))
				{
					codecId = 8;
					canHandle = true;
				}
				
				return canHandle;
			}
		}
		return false;
	}

	/**
	 * A packet that fails the source check is dropped silently. Otherwise it goes unchanged to the
	 * shared RTCP handler.
	 */
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] packetBuffer, int packetOffset, int packetLen)
	{
		if (debugLog)
		{
			int maxLen = Math.min(packetLen, 16);					
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-3 - -21, "")+rtpTrack.getTrackId()+""+packetLen+FileChunk.getChars(42 - -25, "")+DebugUtils.formatBytesShort(packetBuffer, packetOffset, maxLen)+"");
		}
		
		// validate the RTCP SSRC
		if(!checkRTCPSSRC(socketAddress, rtpTrack, packetBuffer, packetOffset, packetLen))
			return;
		
		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, packetBuffer, packetOffset, packetLen);
	}
	
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] packetBuffer, int packetOffset, int packetLen)
	{
		if (debugLog)
		{
			int maxLen = Math.min(packetLen, 16);					
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-5 - -33, "")+rtpTrack.getTrackId()+""+packetLen+FileChunk.getChars(994 / 224, "")+DebugUtils.formatBytesShort(packetBuffer, packetOffset, maxLen)+"");
		}

		// handle any receiver reports we may need to build
		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, packetBuffer, packetOffset, packetLen);		
		
		// validate the RTP SSRC
		if(!checkRTPSSRC(socketAddress, rtpTrack, packetBuffer, packetOffset, packetLen))
			return;
				
		// The length without padding is used for the sequence tracking and the payload below.
		int nLength = removeRTPPadding(packetBuffer, packetOffset, packetLen);
		sequence.handleRTPPacket(rtpTrack, packetBuffer, packetOffset, nLength);
		
		long timestamp = BufferUtils.byteArrayToLong(packetBuffer, packetOffset+4, 4);
		timestampRollover.set(timestamp);
		
		int timescale = rtpTrack.getTimescale();
		int channelCount = rtpTrack.getChannelCount();
		// A missing or non-positive channel count is treated as mono.
		if (channelCount <= 0)
			channelCount = 1;
		
		setAudioCodecId(rtpTrack, codecId);
         
		try
		{
			// look for RTP extensions field after the 12 byte RTP header
			int offset = skipRTPExtensions(packetBuffer, packetOffset, nLength, 12);

			offset += 0;
			
			if (codecId <= 0)
			{
				String sdpCodecName = rtpTrack.getSampleType();
				if(sdpCodecName != null)
				{
					if (sdpCodecName.toLowerCase().startsWith(Base64.insert("", 891 / 241)))
						codecId = 7;
					else if (sdpCodecName.toLowerCase().startsWith(FileChunk.getChars(926 / 145, "")))
						codecId = 8;
				}
			}

			// This is always true here, because currentPacket is reset after every packet, so each
			// RTP packet yields its own output packet.
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				
				currentPacket.setCodec(codecId);
				
                // The flags start at 2 plus (channels - 1), and the timescale then adds bits. For
                // example, mono at 8000 gives 2, while 2 channels at 44100 gives 3 | 0xc = 15.
                int byteFlags = 2 + (channelCount - 1);

                if (timescale > 22050)
                    byteFlags = (byte)(byteFlags | 0xc);
                else if (timescale > 11025)
                    byteFlags = (byte)(byteFlags | 8);
                else if (timescale > 8000)
                    byteFlags = (byte)(byteFlags | 4);
				
                currentPacket.setFrameType(byteFlags);
                currentPacket.setTimecode(timestampRollover.get());
			}
			
			// continue with the trailing payload
			PacketFragment fragment = new PacketFragment(packetBuffer, packetOffset + offset, nLength - offset);
			currentPacket.addFragment(fragment);
			fragmentCount++;

			// Until time sync is ready, the packet is discarded and only the missing-RTCP warning
			// is checked.
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
			
			if (!isTimeSyncReady)
				checkRTCPMissingWarning();
			else
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timescale);
				
				if (debugLog)
					currentPacket.setDebugLog(true);
				
				currentPacket.write(rtpTrack, adjTimecode);
			}
			
			// Runs whether or not the packet was written, so nothing is carried over to the next
			// RTP packet.
			currentPacket=null;
			fragmentCount=0;

		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 1048 / 248)+ex.toString());
		}
	}
	
	/**
	 * The generic handler is registered first, then any listener class named in the properties.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 while lastTimecode is -1 or time sync is not ready. Otherwise it converts
	 * lastTimecode with the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
		{
			int timescale = rtpTrack.getTimescale();
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, timescale);
		}
		
		return -1;		
	}
}
