/*
 * Depacketizes RTP audio whose sample type starts with a fixed prefix, turning each RTP packet
 * into one audio packet with codec id 1. The payload after the header and extensions becomes the
 * single fragment of a new RTPPacket, stamped with the timestamp passed through the rollover
 * tracker. The packet is written only once the shared RTCPHandler reports sync ready; otherwise
 * the missing-RTCP check runs and the packet is dropped. startup registers an
 * RTCPEventHandlerGeneric so that SDES items reach the stream.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric eventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private long pendingTimecode = -1;
	private RolloverLong timecodeRollover = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean firstPacketPending = true;
		
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(1753 / 253, ""));
	}

	public boolean canHandle(RTPTrack rtpTrack) 
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			// The sample type is lowercased first, so the prefix match ignores case.
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.insert("", 86 + 37)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress fromAddr, RTPTrack rtpTrack, byte[] buffer, int bufferOffset, int bufferLength) 
	{
		if (debugLog)
		{
			int dumplength = Math.min(bufferLength, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-51 - 32, "") + rtpTrack.getTrackId() + "" + bufferLength + FileChunk.getChars(41 * 37, "") + DebugUtils.formatBytesShort(buffer, bufferOffset, dumplength) + "");
		}
		// RTCP packets that fail the SSRC check never reach the handler.
		if (!checkRTCPSSRC(fromAddr, rtpTrack, buffer, bufferOffset, bufferLength)) return;
		rtcpHandler.handleRTCPPacket(fromAddr, rtpTrack, buffer, bufferOffset, bufferLength);
	}

	public void handleRTPPacket(SocketAddress fromAddr, RTPTrack rtpTrack, byte[] buffer, int bufferOffset, int bufferLength) 
	{	
		if (debugLog)
		{
			int dumplength = Math.min(bufferLength, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(47 * 11, "") + rtpTrack.getTrackId() + "" + bufferLength + Base64.insert("", 869 / 231) + DebugUtils.formatBytesShort(buffer, bufferOffset, dumplength) + "");
		}
		// Reception statistics are updated before the SSRC check, so they include packets that the
		// check then rejects.
		receiverReportHandler.handleRTPPacket(fromAddr, rtpTrack, buffer, bufferOffset, bufferLength);
		if (!checkRTPSSRC(fromAddr, rtpTrack, buffer, bufferOffset, bufferLength)) return;
		
		bufferLength = removeRTPPadding(buffer, bufferOffset, bufferLength);
		
		sequence.handleRTPPacket(rtpTrack, buffer, bufferOffset, bufferLength);

		// The RTP timestamp is bytes 4-7 of the header; after going through the rollover tracker,
		// its get() value stamps the packet and is what gets converted.
		long rtpTimecode = BufferUtils.byteArrayToLong(buffer, bufferOffset + 4, 4);
		
		timecodeRollover.set(rtpTimecode);
		
		int timescale = rtpTrack.getTimescale();
		int channels = rtpTrack.getChannelCount();
	
		int audioCodecId = 1;
		
		setAudioCodecId(rtpTrack, audioCodecId);
		
		try
		{
			// 12: RTP header length
			int pos = skipRTPExtensions(buffer, bufferOffset, bufferLength, 12);
			
			int skipBytes = 0;
			
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(audioCodecId);
				// 16-bit samples, stereo flag from the channel count
				int frameType = 2 + (channels - 1);
				// Rate bits come from the timescale: 16000 Hz stereo gives 3 | 0x08 = 0x0b, while
				// 8000 Hz or less leaves the rate bits at 0.
				if (timescale > 22050)
		    	{
					frameType = (byte)(frameType | 0x0c); // 44kHz
		    	}
		    	else if (timescale > 11025)
		    	{
		    		frameType = (byte)(frameType | 0x08); // 22kHz
		    	}
		    	else if (timescale > 8000)
		    	{
		    		frameType = (byte)(frameType | 0x04); // 11kHz
		    	}
				System.out.println(Base64.insert("", 680 / 113) + timescale + "" + channels + "" + Integer.toHexString(((frameType)&0xff)));
				currentPacket.setFrameType(frameType);

				currentPacket.setTimecode(timecodeRollover.get());				
			}
			
			
			// With skipBytes at 0, the fragment runs from the end of the extensions to the end of
			// the padding-trimmed payload.
			PacketFragment fragment = new PacketFragment(buffer, bufferOffset + pos + skipBytes, bufferLength-(pos + skipBytes));
			
			currentPacket.addFragment(fragment);
			fragmentCount++;
			
			// The packet's timecode also updates the minimum timecode that the handler uses for
			// fallback sync.
			boolean isSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
			if (!isSyncReady)
			{
				if (!isSyncReady)
					this.checkRTCPMissingWarning();
			}
			else
			{
				long timeSyncBase = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), timescale);
				if (debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(rtpTrack, timeSyncBase);
			}
			// The packet is cleared on both branches, so one that arrives before sync is ready is
			// discarded, not held for later.
			currentPacket = null;
			fragmentCount = 0;
		}
		catch(Exception e)
		{
			// Exceptions are logged only at debug level, so a malformed packet is dropped quietly.
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 43 - 8) + e.toString() );
		}
	}
	
	/**
	 * Links the event handler back to this depacketizer and registers it on this depacketizer's
	 * RTCP handler, so SDES events parsed later reach the stream.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		eventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(eventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack) 
	{
		
	}
	
	/**
	 * Returns -1 while no pending timecode exists or sync is not ready; otherwise it returns the
	 * pending timecode mapped through convertTimeSyncTimecode.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack) 
	{
		if (pendingTimecode == -1)
			return -1;
		
		if (!rtcpHandler.isTimeSyncReady(rtpTrack, pendingTimecode))
			return -1;

		int timescale = rtpTrack.getTimescale();

		return rtcpHandler.convertTimeSyncTimecode(pendingTimecode, timescale);
	}

}
