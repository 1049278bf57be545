/*
 * Receives RTP and RTCP traffic for a video track whose sample type starts with a fixed prefix.
 * Packets from another SSRC are dropped, and RTCP goes to the shared rtcpHandler. For each RTP
 * packet it updates receiver reports, strips padding, records sequence and timestamp, and sets the
 * track's video codec id. It then positions a BitReader past the RTP header and extensions to read
 * the first payload bits, but builds no output packet. startup registers the RTCP listener with
 * this object as its timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence				sequence						= new RTPSequence();
	/**
	 * -1 means no timecode is known; getAdjTimecode returns -1 in that case.
	 */
	private long					lastTimecode					= -1;
	private RTCPEventHandlerGeneric	rtcpEventListener				= new RTCPEventHandlerGeneric();
	private RolloverLong			timestampRollover				= new RolloverLong(32);

	/**
	 * Copied from the track in startup.
	 */
	private boolean					waitForFirstEnd					= false;

	public RTPDePacketizerSorensonVideo3()
	{
		super();
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem packetizerItem)
	{
		super.init(rtpContext, packetizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 39 * 19));
	}

	/**
	 * Returns true only for a video track with a non-null sample type whose lower-cased form
	 * starts with the prefix; a null sample type gives false.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.insert("", 63 * 63)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] packet, int offset, int length)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 60 - 45) + track.getTrackId() + "" + length + FileChunk.getChars(63 * 61, "") + DebugUtils.formatBytesShort(packet, offset, Math.min(length, 16)) + "");

		// RTCP from an SSRC other than the track's is ignored before it can affect time sync.
		if (!checkRTCPSSRC(address, track, packet, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(address, track, packet, offset, length);
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] packet, int offset, int length)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(242 / 72, "") + track.getTrackId() + "" + length + Base64.insert("", 575 / 89) + DebugUtils.formatBytesShort(packet, offset, Math.min(length, 16)) + "");

		// Receiver report statistics see the packet before the SSRC filter, so packets rejected
		// below are still counted.
		receiverReportHandler.handleRTPPacket(address, track, packet, offset, length);

		if (!checkRTPSSRC(address, track, packet, offset, length))
			return;

		// Padding is removed first so every later length check and read stops at the real payload
		// end.
		length = removeRTPPadding(packet, offset, length);

		sequence.handleRTPPacket(track, packet, offset, length);

		// The 32-bit RTP timestamp sits at bytes 4 to 7 of the header.
		long pktTimestamp = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		timestampRollover.set(pktTimestamp);
		int timeScale = track.getTimescale();

		setVideoCodecId(track, 2);

		try
		{
			System.out.println(DebugUtils.formatBytes(packet, offset, Math.min(length, 128)));
			System.out.println(Base64.insert("", 89 - 37) + timestampRollover.get() + Base64.insert("", 13 - -10) + length + Base64.insert("", 33 + 63) + sequence.longValue());

			// The fixed RTP header is 12 bytes; extensions, if any, follow it.
			int pos = 12;
			pos = skipRTPExtensions(packet, offset, length, pos);

			int payloadHeaderSize = 0;

			// The reader is bounded at offset + length, the end of the unpadded data.
			BitReader br = new BitReader(packet, offset + length);
			// Addition binds tighter than the shift, so this skips (offset + pos +
			// payloadHeaderSize) * 8 bits; with offset 0 and pos 12 that is 96 bits.
			br.skip(offset + pos + payloadHeaderSize << 3);
			br.skip(1);

			// payload header bits are read but not used yet
			br.getInt(1);
			br.getInt(1);
			br.getInt(1);
		}
		catch (Exception e)
		{
			// A payload too short for these reads ends up here and is only logged.
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 90 - 20) + e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
		// Registers the RTCP listener so RTCP events can query this object through
		// IRTPTimecodeProvider.
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// The RTCP-synchronised timecode is available only once a timecode is known and the
		// handler reports time sync for it.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode,track.getTimescale());
		
		return -1;
	}
	
}
