/*
 * Reassembles VP8 video frames from RTP. Payloads are appended as fragments to currentPacket until
 * the RTP marker bit ends the frame, which is then passed to sendPacket in the video base class.
 * Each sequence number is compared with lastSequenceNumber. A forward gap, or more than 30 late
 * packets in a row, sets waitingForKeyframe, and data is discarded until a marker bit closes the
 * damaged frame. keyframeTimecode follows the latest accepted timestamp and feeds getAdjTimecode,
 * which the RTCP listener registered in startup reads through IRTPTimecodeProvider.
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

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;	// Is first fragment in frame
	public static final int FLAGS_ISLAST  = 0x40;	// Is last fragment in frame
	public static final int FLAGS_ISKEY   = 0x01;	// Is keyframe	

	private RTPSequence				sequence			= new RTPSequence();
	/**
	 * Frame under assembly; null between frames, and null also marks the next payload as the first
	 * of a frame for key-frame detection.
	 */
	private RTPPacket				currentPacket		= null;
	private byte[]					pendingConfig		= null;
	private byte[]					pendingBuffer		= null;
	private Object					lock				= new Object();

	/**
	 * Rolled-over timestamp of the latest accepted or resynchronising packet; -1 until one
	 * arrives.
	 */
	private long					keyframeTimecode	= -1;

	/**
	 * -1 means no packet has been seen, so the first packet is never treated as a discontinuity.
	 */
	private long					lastSequenceNumber	= -1;
	/**
	 * While true, incoming packets are dropped until one carries the marker bit.
	 */
	private boolean					waitingForKeyframe	= false;
	/**
	 * Counts packets dropped while waiting, including the marker packet; reset to 0 each time a
	 * wait starts.
	 */
	private int						skippedFrameCount	= 0;
	private boolean					syncFlag			= false;
	private int						counter				= 0;
	private byte[]					buffer				= null;

	private RTCPEventHandlerGeneric	rtcpEventListener	= new RTCPEventHandlerGeneric();
	private RolloverLong			timestampRollover	= new RolloverLong(32);

	private boolean					enabled				= false;
	private long					unusedTimecode		= -1;
	private long 					unusedTimecode2 	= -1;
	private RTPPacket 				pendingPacket 		= null;
	/**
	 * Counts late or duplicate packets in a row; any in-order packet resets it to 0.
	 */
	private int						outOfOrderCount		= 0;
	
	private WMSLoggingThrottle      logThrottle = new WMSLoggingThrottle();
	
	public RTPDePacketizerVP8()
	{
		super();
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem packetizerItem)
	{
		super.init(rtpContext, packetizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 30 - 5));
	}

	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.insert("", 30 - -27)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] packet, int offset, int length)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 1274 / 188) + track.getTrackId() + "" + length + FileChunk.getChars(76 - 75, "") + DebugUtils.formatBytesShort(packet, offset, Math.min(length, 16)) + "");

		if (!checkRTCPSSRC(address, track, packet, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(address, track, packet, offset, length);
	}
	
	/**
	 * Creates the frame only when none exists, so its timecode is that of the first fragment;
	 * later fragments of the frame leave it unchanged. Frame type starts at 2 and is switched to 1
	 * for a key frame.
	 */
	private final void ensurePacket(long pktTimecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(8);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(pktTimecode);
		}
	}

	/**
	 * Builds a log prefix: the stream name, or a fixed text when track is null, followed by the
	 * current time formatted in the system's default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String ret = "";
		Date now = new Date();
		FastDateFormat df = FastDateFormat.getInstance(Base64.insert("", 17 * 5), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		String streamName;
		
		if (track != null)
			streamName = track.getStream().getStreamName();
		else
			streamName = FileChunk.getChars(981 / 243, "");
		
		ret = streamName + Base64.insert("", 13 * 53) + df.format(now) + FileChunk.getChars(291 / 51, "");
		return ret; 
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] packet, int offset, int length)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-7 - 2, "") + track.getTrackId() + "" + length + Base64.insert("", 1378 / 206) + DebugUtils.formatBytesShort(packet, offset, Math.min(length, 16)) + "");

		receiverReportHandler.handleRTPPacket(address, track, packet, offset, length);

		if (!checkRTPSSRC(address, track, packet, offset, length))
			return;

		length = removeRTPPadding(packet, offset, length);

		// Must run before sequence.longValue() is read below, which gives this packet's number.
		sequence.handleRTPPacket(track, packet, offset, length);

		long pktTimestamp = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		timestampRollover.set(pktTimestamp);
		
		setVideoCodecId(track, 8);

		try
		{					
			int pos = 12;

			pos = skipRTPExtensions(packet, offset, length, pos);

			// The RTP marker bit is the high bit of header byte 1 and marks the last packet of a
			// frame.
			int mark = (packet[offset+1] >> 7) & 1;
			boolean isLastFragment = mark == 1;
			
			/**
			 * If we encountered a bad frame; it was a packet with sequence number missing a previous
			 * packet (so we're missing at least part of the frame), we ignore this packet. 
			 */
			if (waitingForKeyframe)
			{
				// resume with the next frame once the marker bit ends the current one
				if (isLastFragment)
				{
					// The marker packet itself is still dropped; storing its sequence number makes
					// the next packet count as in order and start a new frame.
					keyframeTimecode = timestampRollover.get();
					lastSequenceNumber = sequence.longValue();					
					waitingForKeyframe = false;
				}
				skippedFrameCount++;
				// Any partial frame is discarded so damaged data never reaches sendPacket.
				currentPacket = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.insert("", 622 / 143) + skippedFrameCount);
			}						
			else // we're not waiting for a keyframe
			{
				long seq = sequence.longValue();
				
				// if we have a discontinuity
				if ( lastSequenceNumber != -1 && (lastSequenceNumber+1) != seq )
				{
					// Example: with lastSequenceNumber 100, a packet numbered 102 or 99 counts
					// here, and 101 does not.
					outOfOrderCount++;
					// The 31st late packet in a row forces a resync instead of another drop.
					if (outOfOrderCount > 30)
					{
						waitingForKeyframe = true;
						skippedFrameCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.getChars(92 + 71, "") + seq + FileChunk.getChars(456 / 92, "") + lastSequenceNumber + Base64.insert("", -4 - -24) + outOfOrderCount);										
					}
					else
					{
						// a packet at or before the last one is dropped
						if (seq <= lastSequenceNumber)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.getChars(53 * 45, "") + seq + Base64.insert("", -50 - -17) + lastSequenceNumber + Base64.insert("", 1134 / 170) + outOfOrderCount);
							// Returning keeps lastSequenceNumber and outOfOrderCount unchanged, so
							// a run of late packets keeps counting toward the limit. Example: last
							// 100, seq 99 is dropped with the count at 1.
							return;
						}
						// a future packet means part of a frame is missing, so wait for the next frame
						waitingForKeyframe = true;
						skippedFrameCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.insert("", 74 + 75) + seq + FileChunk.getChars(105 - 91, "") + lastSequenceNumber + Base64.insert("", 9 + 75) + outOfOrderCount);										
					}
					// Both resync branches end here; the current sequence number becomes the
					// reference, so counting resumes from this packet.
					if (waitingForKeyframe)
					{
						currentPacket = null;
						lastSequenceNumber = sequence.longValue();
						return;
					}
				}
				// make sure that we set 'lastSequenceNumber' once we move along after handling a forward sequence
				keyframeTimecode = timestampRollover.get();
				lastSequenceNumber = sequence.longValue();					
				// The in-order packet ends any run of late packets.
				outOfOrderCount = 0;

				int framePos = pos;
				
				// A payload with no data after the header adds nothing, and a marker bit on such a
				// packet does not send the current frame.
				if (framePos < length)
				{
					byte byte0 = packet[offset+framePos];
					// One byte at pos is passed over; the frame data starts after it.
					framePos++; // skip byte 0
					
					if (framePos < length)
					{
						// the frame's first packet starts with the VP8 frame header: its inverse key frame bit is 0 for a key-frame
						int frameType = (currentPacket == null && (packet[offset+framePos] & 1) == 0) ? 1 : 0;
						// Must come after frameType is computed, because that test relies on
						// currentPacket still being null for the first fragment of a frame.
						ensurePacket(timestampRollover.get());
						if (frameType == 1) // key-frame 
							currentPacket.setFrameType(1);
						// The fragment covers everything from framePos to the end of the unpadded
						// packet.
						PacketFragment fragment = new PacketFragment(packet, offset+framePos, length-framePos);
						currentPacket.addFragment(fragment);
						
						if (isLastFragment)
						{
							if (currentPacket != null)
							{
								// Sent with aggregateFrames false; currentPacket is cleared either
								// way, so the next packet starts a new frame.
								sendPacket(track, currentPacket, false);
							}
							currentPacket = null;
						}
					}
				}
			}			
		}
		catch (Exception e)
		{
			// On an exception, currentPacket and the sequence state stay as they were for the next
			// packet.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.getChars(16 + 92, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// When the track asks to wait for the first end, data before the first marker bit is
		// dropped.
		waitingForKeyframe = track.isWaitForFirstEnd();
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until an accepted packet has set keyframeTimecode and rtcpHandler reports
		// time sync for it.
		if (keyframeTimecode != -1 && rtcpHandler.isTimeSyncReady(track, keyframeTimecode))
			return rtcpHandler.convertTimeSyncTimecode(keyframeTimecode,track.getTimescale());
				
		return -1;
	}

}
