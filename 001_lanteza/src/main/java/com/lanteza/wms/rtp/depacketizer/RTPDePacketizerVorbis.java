/*
 * Turns RTP packets for an audio track into whole audio packets and passes them on with
 * sendPacket. For each packet, handleRTPPacket feeds the receiver-report handler, checks the SSRC,
 * strips padding, updates the sequence tracker and reads the 32-bit RTP timestamp into a rolling
 * counter. It then checks the packet against the last accepted sequence number: a forward gap, or
 * more than 30 gaps in a row, puts the track into a resync state that drops data until a packet
 * with the marker bit arrives. Payload bytes after a one-byte header are collected as fragments
 * into one pending packet, which is sent and cleared on the marker bit. The timestamp of the last
 * accepted packet is kept as the sync timecode, which getAdjTimecode turns into adjusted time
 * through the RTCP handler registered in startup.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;

	private RTPSequence sequence = new RTPSequence();
	/**
	 * Packet being built from fragments; null between frames, and cleared whenever a gap or resync
	 * drops the partial frame.
	 */
	private RTPPacket currentPacket = null;
	private byte[] buffer = null;
	private byte[] headerBytes = null;
	private Object lock = new Object();
	/**
	 * RTP timestamp of the last accepted packet, or -1 until one is accepted; getAdjTimecode reads
	 * it.
	 */
	private long syncTimecode = -1;
	/**
	 * Sequence number of the last accepted packet, or -1 before the first; the next in-order
	 * packet must be exactly one higher.
	 */
	private long lastSequence = -1;
	/**
	 * While true, packets are dropped until one with the marker bit set, so output restarts on a
	 * frame boundary.
	 */
	private boolean waitingForSync = false;
	private int frameCount = 0;
	private boolean pendingFlag = false;
	private int fragmentCount = 0;
	private byte[] payload = null;
	private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean hasSequence = false;
	private long lastTimecode = -1;
	private long baseTimecode = -1;
	private RTPPacket lastPacket = null;
	/**
	 * Gaps seen since the last in-order packet; it goes back to 0 only when an in-order packet is
	 * accepted.
	 */
	private int outOfOrderCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	public RTPDePacketizerVorbis()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-18 - -61, "")); //$NON-NLS-1$
	}

	/**
	 * Accepts only audio tracks whose sample type, compared in lower case, starts with the fixed
	 * prefix.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (!rtpTrack.isAudio())
			return false;

		String sampleType = rtpTrack.getSampleType();
		if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(47 - -63, "")))
			return true;
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] packetBuf, int offset, int length)
	{
		if (debugLog)
		{
			int debugLength = Math.min(length, 0x10);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-60 - 14, "") + rtpTrack.getTrackId() + "" + length + Base64.insert("", -66 - -56) + DebugUtils.formatBytesShort(packetBuf, offset, debugLength) + ""); 
		}

		// RTCP packets that fail the SSRC check are dropped before they reach the shared RTCP
		// handler.
		if(!checkRTCPSSRC(remoteAddress, rtpTrack, packetBuf, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddress, rtpTrack, packetBuf, offset, length);
	}

	/**
	 * Creates the pending packet only if none exists, so its timecode is the timestamp of the
	 * first fragment in the frame.
	 */
	private final void ensurePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(9);
			currentPacket.setTimecode(timecode);
		}
	}

	/**
	 * Builds a log prefix from the stream name, or a fixed text when the track is null, plus the
	 * current time in the default zone and locale.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String timebaseDebug = "";
		Date now = new Date();
		FastDateFormat f = FastDateFormat.getInstance(Base64.insert("", 1296 / 229),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
		return (rtpTrack == null ? FileChunk.getChars(25 - 2, "") : rtpTrack.getStream().getStreamName()) + Base64.insert("", 13 * 45) + f.format(now) + Base64.insert("", -25 - -60); 
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] packetBuf, int offset, int length)
	{
		if (debugLog)
		{
			int debugLength = Math.min(length, 0x10);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 12 - 30) + rtpTrack.getTrackId() + "" + length + Base64.insert("", -65 - -11) + DebugUtils.formatBytesShort(packetBuf, offset, debugLength) + ""); 
		}

		receiverReportHandler.handleRTPPacket(remoteAddress, rtpTrack, packetBuf, offset, length);

		if(!checkRTPSSRC(remoteAddress, rtpTrack, packetBuf, offset, length))
			return;

		length = removeRTPPadding(packetBuf, offset, length);

		sequence.handleRTPPacket(rtpTrack, packetBuf, offset, length);

		// The four bytes at offset 4 hold the 32-bit RTP timestamp, and the rolling counter
		// extends it past wraparound.
		long timecode = BufferUtils.byteArrayToLong(packetBuf, offset + 4, 4);
		timestamp.set(timecode);

		setVideoCodecId(rtpTrack, 8);

		try
		{
			// 12 is the size of the fixed RTP header; extension headers are skipped after it.
			int dataOffset = 12;
			
			dataOffset = skipRTPExtensions(packetBuf, offset, length, dataOffset);
			
			// Top bit of the second header byte, the RTP marker bit, which closes a frame here.
			int M = ((packetBuf[offset + 1] >> 7) & 0x01);

			if (waitingForSync)
			{
				// The marker packet itself is also dropped, and the frame after it starts clean.
				if (M == 1)
				{
					syncTimecode = timestamp.get();
					lastSequence = sequence.longValue();
					waitingForSync = false;
				}
				frameCount++;
				currentPacket = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.getChars(55 * 49, "") + frameCount); 
				return;
			}
			else
			{
				long currentSequence = sequence.longValue();
				// Example: last 100 and current 103 is a forward gap, so the track resyncs;
				// current 98 is older, so it is dropped and lastSequence stays 100.
				if (lastSequence != -1 && lastSequence + 1 != currentSequence)
				{
					outOfOrderCount++;
					if (outOfOrderCount > 30)
					{
						// After more than 30 gaps in a row, a resync is forced whatever the
						// direction of the gap.
						waitingForSync = true;
						frameCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.getChars(-9 - -31, "") + currentSequence + Base64.insert("", 31 + 98) + lastSequence + Base64.insert("", -39 - 11) + outOfOrderCount); 
					}
					else if (currentSequence > lastSequence)
					{
						waitingForSync = true;
						frameCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.getChars(35 * 47, "") + currentSequence + FileChunk.getChars(29 - -60, "") + lastSequence + Base64.insert("", 43 * 57) + outOfOrderCount); 
					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + FileChunk.getChars(50 + 89, "") + currentSequence + Base64.insert("", 61 * 47) + lastSequence + Base64.insert("", 434 / 81) + outOfOrderCount); 
						// Late or duplicate packet: it is dropped without touching lastSequence,
						// so the gap count keeps growing.
						return;
					}
					if (waitingForSync)
					{
						currentPacket = null;
						// Starting the wait from this packet keeps the next packet from being
						// counted as a gap again.
						lastSequence = sequence.longValue();
						return;
					}
				}
				syncTimecode = timestamp.get();
				lastSequence = sequence.longValue();
				outOfOrderCount = 0;
			}

			int dataLength = length - dataOffset;

			if (dataLength > 0)
			{
				// The first payload byte is a per-packet header; only the bytes after it go into
				// the frame.
				int F = ((packetBuf[offset + dataOffset] & 0x40) >> 6);
				dataOffset++;
				dataLength--;

				if (dataLength > 0)
				{
					ensurePacket(timestamp.get());

					// The fragment points into the caller's packetBuf at the payload offset and
					// length.
					PacketFragment fragment = new PacketFragment(packetBuf, offset + dataOffset, dataLength);
					currentPacket.addFragment(fragment);

					if (M == 1)
					{
						if (currentPacket != null)
							sendPacket(rtpTrack, currentPacket, false);
						currentPacket = null;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while parsing one packet is logged, and the depacketizer state is kept
			// for the next packet.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.getChars(298 / 87, "") + e.toString()); 
			e.printStackTrace();
		}

		return;
	}

	public void startup(RTPTrack rtpTrack)
	{
		// With wait-for-first-end set, output starts only after the first marker packet.
		waitingForSync = rtpTrack.isWaitForFirstEnd();
		
		rtcpListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

//IRTPTimecodeProvider
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 until a packet has been accepted and the RTCP handler reports time sync ready
		// for that timestamp.
		if (syncTimecode == -1)
			return -1;
		if (!rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
			return -1;
		return rtcpHandler.convertTimeSyncTimecode(syncTimecode, rtpTrack.getTimescale());
	}

}
