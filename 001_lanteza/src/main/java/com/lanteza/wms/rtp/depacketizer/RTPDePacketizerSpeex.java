/*
 * Turns each accepted RTP packet of an audio track, selected by a sample-type prefix, into one
 * output audio packet. After SSRC filtering, padding removal and sequence tracking, the payload
 * past the header and extensions is wrapped in an RTPPacket, minus up to two trailing 0xff/0x7f
 * bytes. The RTPPacket carries the rolled-over RTP timestamp. It is written with a timecode
 * converted by rtcpHandler once time sync is ready; until then it is discarded. startup registers
 * this object as the timecode provider for the RTCP listener.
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

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric	rtcpEventListener	= new RTCPEventHandlerGeneric();
	private RTPSequence				sequence			= new RTPSequence();
	/**
	 * -1 means no timecode is known, and getAdjTimecode then returns -1.
	 */
	private long					lastTimecode		= -1;
	private RolloverLong			timestampRollover	= new RolloverLong(32);
	/**
	 * Holds the packet for the RTP packet being handled; it is reset to null at the end of each
	 * successful call, so no fragments carry over.
	 */
	private RTPPacket				currentPacket		= null;
	private int						fragmentCount		= 0;
	/**
	 * Limits the timescale warning to the first mismatching packet of this instance.
	 */
	private boolean                 timescaleWarnPending = true;

	public RTPDePacketizerSpeex()
	{
		super();
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem packetizerItem)
	{
		super.init(rtpContext, packetizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -28 - 56));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			// Only audio tracks with a non-null sample type starting with the prefix are accepted;
			// a null sample type gives false.
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.insert("", -23 - -61)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] packet, int offset, int length)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(64 + 18, "") + track.getTrackId() + "" + length + Base64.insert("", 84 - 70) + DebugUtils.formatBytesShort(packet, offset, Math.min(length, 16)) + "");

		if (!checkRTCPSSRC(address, track, packet, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(address, track, packet, offset, length);
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] packet, int offset, int length)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-62 - -43, "") + track.getTrackId() + "" + length + FileChunk.getChars(72 + 118, "") + DebugUtils.formatBytesShort(packet, offset, Math.min(length, 16)) + "");

		// Receiver reports count the packet before the SSRC check, so rejected packets are
		// included.
		receiverReportHandler.handleRTPPacket(address, track, packet, offset, length);

		if (!checkRTPSSRC(address, track, packet, offset, length))
			return;

		// Padding is stripped before the trailing-byte scan below, so that scan looks at real
		// payload bytes.
		length = removeRTPPadding(packet, offset, length);

		sequence.handleRTPPacket(track, packet, offset, length);

		// RTP timestamp from header bytes 4 to 7; its rolled-over value becomes the packet
		// timecode.
		long timestamp = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		timestampRollover.set(timestamp);

		int timeScale = track.getTimescale();
		int channelCount = track.getChannelCount();
		
		setAudioCodecId(track, 11);
		
		try
		{
			int pos = 12;

			pos = skipRTPExtensions(packet, offset, length, pos);

			int videoFrameType = 0;

			if (currentPacket == null)
			{				
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(11);
				// Frame type grows with channel count: 1 channel gives 2, and 2 channels give 3.
				int audioType = 2 + (channelCount - 1);
				// The warning fires for any timescale other than 16000, but only once because the
				// flag is then cleared.
				if (timeScale != 16000 && timescaleWarnPending)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(812 / 139, ""));
					timescaleWarnPending = false;
				}
				currentPacket.setFrameType(audioType);
				currentPacket.setTimecode(timestampRollover.get());
			}
			
			// drop up to two trailing 0xff / 0x7f bytes; a 0x7f ends the trailing run
			int skip = 0;
			// Example: a payload ending 0x7f 0xff sees 0xff first (skip 1), then 0x7f (skip 2,
			// stop). One ending 0xff 0x7f stops at the 0x7f with skip 1. One ending 0x41 0xff
			// gives skip 1.
			for(int i=1; i<3; i++)
			{
				if ((packet[offset + length - i]==(byte)0xff) || (packet[offset + length - i]==(byte)0x7f))
				{
					skip++;
					if (packet[offset + length - i]==(byte)0x7f)
						break;
				}
				else
					break;
			}

			// Example: length 60, pos 12 and skip 2 give a 46-byte fragment starting at offset +
			// 12; videoFrameType is 0 here, so it adds nothing.
			PacketFragment fragment = new PacketFragment(packet, offset + pos + videoFrameType, length - (pos + videoFrameType + skip));
		
			currentPacket.addFragment(fragment);
			fragmentCount++;
			
			// Until RTCP time sync is available the packet is not written, only the missing-RTCP
			// warning check runs.
			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
			if (!timeSyncReady)
			{
				if (!timeSyncReady)
				{
					checkRTCPMissingWarning();
				}
			}
			else
			{
				// The rollover value equals the packet's timecode set above, so either could feed
				// the conversion.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timeScale);
				if (debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(track, adjTimecode);
			}
						
			// Cleared whether or not the packet was written, so an unsynchronised packet is simply
			// discarded.
			currentPacket = null;
			fragmentCount = 0;
			
		}
		catch (Exception e)
		{
			// Failures are logged only at debug level, so they are silent unless debug logging is
			// on.
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 459 / 137) + e.toString());
		}

	}

	public void startup(RTPTrack track)
	{
		// The provider must be set before the listener is added, so RTCP events can query
		// getAdjTimecode.
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track,lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode,track.getTimescale());
		
		return -1;
	}
	
}
