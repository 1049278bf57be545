/*
 * Rebuilds H.264 frames from RTP packets, keyed on the 32-bit RTP timestamp. The frame built so
 * far is closed and passed to sendPacket when a packet with a new timestamp arrives. Payloads are
 * unpacked as single NAL units, STAP-A aggregates or FU-A fragments, and each NAL unit is written
 * as a 4-byte big-endian length followed by its bytes. When start-code conversion is enabled, the
 * raw payload is kept as is and converted in sendPacket instead. A sequence gap drops data until
 * the timestamp next changes. sendPacket holds each frame back by one so that a later frame with
 * an earlier timecode can give the held frame a time offset.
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

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase
    implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Tracks the RTP sequence number; its longValue() is compared with lastSequence to detect
	 * gaps.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled for the current timestamp; null until startFrame creates it and after
	 * it has been flushed.
	 */
	private RTPPacket currentPacket = null;
	private byte[] pendingBuffer = null;		
	private byte[] scratchBuffer = null;
	private Object lock = new Object();	
	/**
	 * Timestamp of the last accepted packet, or -1 before any; getAdjTimecode converts it through
	 * the RTCP handler.
	 */
	private long syncTimecode = -1;
	/**
	 * Sequence number of the last accepted packet; -1 disables the gap check.
	 */
	private long lastSequence = -1;
	/**
	 * While true, packets are discarded until the RTP timestamp changes.
	 */
	private boolean waitForFirstEnd = false;
	private int skippedPackets = 0;	
	private boolean dropFlag = false;	
	/**
	 * Running NAL length of the FU-A unit in progress, counting the rebuilt 1-byte NAL header.
	 */
	private int pendingLength = 0;	
	/**
	 * 5-byte FU-A header whose first four bytes get pendingLength in flushLengthHeader; null when
	 * no FU-A unit is open.
	 */
	private byte[] lengthBuffer = null;	
	
	private RTCPEventHandlerGeneric timecodeListener = new RTCPEventHandlerGeneric();		

	/**
	 * Holds the 32-bit RTP timestamp field of the current packet; frames are keyed on its get()
	 * value.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	
	/**
	 * Latches to true once the track reports codec config, and is never reset.
	 */
	private boolean codecConfigSeen = false;			
	
	/**
	 * Timecode of the last frame passed to the superclass; averaged with an out-of-order timecode
	 * in sendPacket.
	 */
	private long prevTimecode = -1;
	/**
	 * Timestamp of the previous packet; -1 means no packet yet, so the first change is not
	 * flagged.
	 */
	private long lastTimestamp = -1;
	/**
	 * Frame held back by sendPacket until the next frame arrives.
	 */
	private RTPPacket lastPacket = null;
	
	/**
	 * Gaps seen since the last in-order packet; reset to 0 when a packet is accepted.
	 */
	private int gapCount = 0;
	
	/**
	 * Limits how often the warnings for unsupported NAL types are logged.
	 */
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	private boolean convertStartCodes = false;
	
	public RTPDePacketizerRFC3984H264()
	{
		super();		
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item) 
	{
		super.init(context, item);
		
		// Start-code conversion is off unless the property enables it.
		convertStartCodes = properties.getPropertyBoolean(FileChunk.getChars(1202 / 246, ""), convertStartCodes);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(21 * 3, ""));

	}
	
	public boolean canHandle(RTPTrack track)
	{
		return track.isVideo();		
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] packet, int offset, int size) 
	{
		if(debugLog)
		{
			int dumpsize = Math.min(size,16);		
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 148 / 34)+track.getTrackId()+""+size+FileChunk.getChars(-37 - -35, "")+DebugUtils.formatBytesShort(packet,offset,dumpsize)+"");
		}
		
		if(!checkRTCPSSRC(remoteAddress, track, packet, offset, size))
			return;	

		rtcpHandler.handleRTCPPacket(remoteAddress, track, packet, offset, size);
	}

	@Override
	protected boolean isCodecConfig(RTPTrack track) 
	{
		if(!codecConfigSeen)
			codecConfigSeen = track.isCodecConfig();

		return codecConfigSeen;
	}
	
	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}
	
	/**
	 * Closes the open FU-A unit by writing pendingLength big-endian into bytes 0-3 of its header.
	 * For example, 1401 becomes 00 00 05 79. This must run before a new NAL unit starts or the
	 * frame is sent, because the length is unknown when the FU-A start fragment is added.
	 */
	private final void flushLengthHeader()
	{
		if (this.lengthBuffer != null)
		{
			this.lengthBuffer[0] = (byte)((pendingLength >> 24) & 0xFF);
			this.lengthBuffer[1] = (byte)((pendingLength >> 16) & 0xFF);
	        this.lengthBuffer[2] = (byte)((pendingLength >> 8) & 0xFF);
	        this.lengthBuffer[3] = (byte)(pendingLength & 0xFF);
		}
		
		this.lengthBuffer = null;
		this.pendingLength = 0;
	}

	/**
	 * Creates the frame only if none exists, so the first packet of a timestamp fixes the timecode
	 * and later calls reuse the same frame.
	 */
	private final void startFrame(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
	
			currentPacket.setType(9);
			currentPacket.setCodec(7);
			currentPacket.setFrameType(1);
			currentPacket.setTimecode(timecode);
		}
	}
	
	/**
	 * Builds a log prefix from the stream name (fixed text when track is null) and the current
	 * time in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String ret = "";
		Date now = new Date();
		FastDateFormat sdf = FastDateFormat.getInstance(Base64.insert("", 9 * 41), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		ret = (track!=null?track.getStream().getStreamName():FileChunk.getChars(99 - 43, ""))+Base64.insert("", 15 * 63)+sdf.format(now)+FileChunk.getChars(12 - 59, "");
		
		return ret;
	}
	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] rtppacket, int packetoffset, int packetsize) 
	{
		if(debugLog)
		{
			int dumpsize = Math.min(packetsize,16);		
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(37 * 63, "")+track.getTrackId()+""+packetsize+Base64.insert("", 24 + 11)+DebugUtils.formatBytesShort(rtppacket,packetoffset,dumpsize)+"");
		}

		receiverReportHandler.handleRTPPacket(remoteAddress, track, rtppacket, packetoffset, packetsize);
		
		if(!checkRTPSSRC(remoteAddress, track, rtppacket, packetoffset, packetsize))
			return;	

		// contentLength is measured from packetoffset, as is payloadOffset below.
		int contentLength = removeRTPPadding(rtppacket,packetoffset,packetsize);

		sequence.handleRTPPacket(track, rtppacket, packetoffset, contentLength);
		// Bytes 4-7 of the RTP header hold the timestamp.
		long timestamp = BufferUtils.byteArrayToLong(rtppacket, packetoffset+4, 4);
		this.timestamp.set(timestamp);

		// make sure the codec id is set
		setVideoCodecId(track, 7);
		
		try
		{
			boolean markerFlag = ((rtppacket[packetoffset+1]>>7) & 0x01) == 0x01;

			boolean timestampChangedFlag = false;
			
			// A new timestamp ends the current frame. timestampChangedFlag stays false on the very
			// first packet because lastTimestamp is still -1.
			if (this.timestamp.get() != lastTimestamp)
			{
				if (currentPacket != null)
				{
					flushLengthHeader();					
					sendPacket(track, currentPacket, false);
					currentPacket = null;			
				}
				else
				{
					currentPacket = null;			
				}
				
				if (lastTimestamp >= 0)
					timestampChangedFlag = true;				
				
				lastTimestamp = this.timestamp.get();
			}
			
		    // Offsets start after the fixed 12-byte RTP header and any header extensions.
		    int payloadOffset = skipRTPExtensions(rtppacket, packetoffset, contentLength, 12);
		    
			// While resyncing, packets that share the old timestamp are dropped. The first packet
			// with a new timestamp ends the wait and sets lastSequence to one below the current
			// number, so the gap check below passes.
			if (waitForFirstEnd)
			{
				if (!timestampChangedFlag)
				{
					skippedPackets++;
					currentPacket = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.insert("", 42 - 24)+skippedPackets);
					return;
				}
				
				syncTimecode = this.timestamp.get();
				lastSequence = sequence.longValue()-1;				
				waitForFirstEnd = false;
			}
			
			long currentSequence = sequence.longValue();
			
			// Example: lastSequence 100 and current 103 count as a forward gap and start a resync.
			// A late packet 98 is dropped, unless more than 30 gaps have piled up, which forces a
			// resync instead.
			if (lastSequence != -1 && lastSequence+1 != currentSequence)
			{
				gapCount++;
				
				// after too many gaps, resync even on late packets
				if (gapCount > 30)
				{
					waitForFirstEnd = true;				
					skippedPackets = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.getChars(63 * 53, "")+currentSequence+FileChunk.getChars(-5 - -14, "")+lastSequence+FileChunk.getChars(39 - 18, "")+gapCount);
				}
				else if (currentSequence > lastSequence) 
				{
					waitForFirstEnd = true;				
					skippedPackets = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.getChars(73 - 28, "")+currentSequence+Base64.insert("", 41 - -13)+lastSequence+FileChunk.getChars(599 / 120, "")+gapCount);
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.insert("", 23 + 20)+currentSequence+Base64.insert("", 25 * 41)+lastSequence+FileChunk.getChars(14 - 4, "")+gapCount);
					return;
				}
				
				// Both resync paths discard the partial frame and take this packet's sequence as
				// the new baseline.
				if (waitForFirstEnd)
				{
					currentPacket = null;
					lastSequence = sequence.longValue();
					
					return;
				}
			}

			syncTimecode = this.timestamp.get();
			lastSequence = sequence.longValue();
			gapCount = 0;
			
			if (payloadOffset < contentLength)
			{
				// The whole payload is kept as one fragment; sendPacket converts start codes to
				// lengths later.
				if (convertStartCodes)
				{
					startFrame(this.timestamp.get());
					
					// payload offset is the start code
					PacketFragment frag = new PacketFragment(rtppacket, packetoffset+payloadOffset, contentLength-payloadOffset);
					currentPacket.addFragment(frag);
				}
				else
				{
					// The low 5 bits of the NAL header give the unit type.
					int nalutype = (rtppacket[packetoffset+payloadOffset+0] & 0x1f);
								
					// type 30: skip a 12-byte header in front of the NALU
					if (nalutype == 30)
					{
						payloadOffset += 12;
						nalutype = (rtppacket[packetoffset+payloadOffset+0] & 0x1f);
					}
								
					// single NALU
					if (nalutype >= 0 && nalutype <= 23)
					{
						// Single NAL unit: the whole payload follows a 4-byte length prefix.
						int length = contentLength-payloadOffset;
						
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-21 - 36, "")+this.timestamp.get()+FileChunk.getChars(-52 - -17, "")+length);

						if (length > 0)
						{
							startFrame(this.timestamp.get());
							flushLengthHeader();

							byte[] lengthData = new byte[4];
							lengthData[0] = (byte)((length >> 24) & 0xFF);
							lengthData[1] = (byte)((length >> 16) & 0xFF);
						    lengthData[2] = (byte)((length >> 8) & 0xFF);
						    lengthData[3] = (byte)(length & 0xFF);
			
							// length header
							PacketFragment frag = new PacketFragment(lengthData, 0, lengthData.length);
							currentPacket.addFragment(frag);

							// nalu content
							frag = new PacketFragment(rtppacket, packetoffset+payloadOffset, contentLength-payloadOffset);
							currentPacket.addFragment(frag);							
						}
					}
					// STAP-A
					else if (nalutype == 24)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-52 - -27, "")+this.timestamp.get());
	
						// STAP-A: a 1-byte indicator is followed by units, each a 2-byte size and
						// its NAL bytes. The loop stops on a zero size, on fewer than 2 bytes
						// left, or at the payload end.
						int offset = payloadOffset+1;
						int size = contentLength-offset;
	
						int pos=0;
					    while(true)
					    {
					    	if ((size-pos) < 2)
					    		break;
	
					    	int len = BufferUtils.byteArrayToInt(rtppacket, packetoffset+offset+pos, 2);
					    	if (len == 0)
					    		break;
					    	pos+=2;
					    	
					    	// A unit whose size runs past the payload is not copied; pos moves
					    	// past it and the loop ends.
					    	if (len > 0 && len <= size-pos)
					    	{
					    		int type = (rtppacket[packetoffset+offset+pos] & 0x1f);
					    		
					    		if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(58 + 17, "")+this.timestamp.get()+FileChunk.getChars(18 + 73, "")+len);
	
					    		// Types outside 1-23, and type 14, are skipped without output.
					    		if (!(type >= 1 && type <= 23 && type != 14))
					    		{
					    			pos+=len;
					    			if (pos < size)
					    				continue;
					    			break;
					    		}
					    		
					    		startFrame(this.timestamp.get());
				    			flushLengthHeader();
				    				
				    			byte[] lengthData = new byte[4];
								lengthData[0] = (byte)((len >> 24) & 0xFF);
								lengthData[1] = (byte)((len >> 16) & 0xFF);
							    lengthData[2] = (byte)((len >> 8) & 0xFF);
							    lengthData[3] = (byte)(len & 0xFF);

							    // length header
							    PacketFragment frag = new PacketFragment(lengthData, 0, lengthData.length);
								currentPacket.addFragment(frag);
	
							    // nalu content
							    frag = new PacketFragment(rtppacket, packetoffset+offset+pos, len);
								currentPacket.addFragment(frag);							
					    	}
					    	
					    	pos+=len;
					    	if (pos >= size)
					    		break;
					    }
					}
					// FU-A
					else if (nalutype == 28)
					{
						// FU-A: byte 0 is the indicator and byte 1 the FU header, whose top bit
						// marks the first fragment. Fragment data starts 2 bytes in.
						if(payloadOffset+1 < contentLength)
						{
							boolean start = (((rtppacket[packetoffset+payloadOffset+1])>>7) & 0x01) == 0x01;
							
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 39 * 49)+this.timestamp.get()+FileChunk.getChars(23 * 21, "")+start);
	
	
							startFrame(this.timestamp.get());
							
							if (start)
							{
								flushLengthHeader();									

								// rebuild the NALU header from the indicator and the FU header
								int nal_ref_idc = (rtppacket[packetoffset+payloadOffset+0] & 0xE0);
								// The top 3 bits come from the indicator and the type bits from
								// the FU header.
								nal_ref_idc |= rtppacket[packetoffset+payloadOffset+1] & 0x1F;
								
								lengthBuffer = new byte[5];
								// Fragment bytes plus 1 for the rebuilt header. Example: a
								// 1400-byte payload gives 1399, and a following 1400-byte middle
								// fragment adds 1398, giving 2797.
								pendingLength = contentLength-payloadOffset-2+1;
								
								lengthBuffer[4] = (byte)((nal_ref_idc) & 0xFF);
								
								// length header
								PacketFragment frag = new PacketFragment(lengthBuffer, 0, lengthBuffer.length);
								currentPacket.addFragment(frag);
							}
							else
								pendingLength += contentLength-payloadOffset-2;

							// nalu content
							PacketFragment frag = new PacketFragment(rtppacket, packetoffset+payloadOffset+2, contentLength-payloadOffset-2);
							currentPacket.addFragment(frag);
						}
					}
					// STAP-B
					else if (nalutype == 25)
					{
						// STAP-B, MTAP16, MTAP24 and FU-B units are not assembled; each only logs
						// a throttled warning.
						if(logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.insert("", 11 * 35));
					}					
					// MTAP16
					else if (nalutype == 26)
					{
						if(logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.getChars(17 + 44, ""));
					}					
					// MTAP24
					else if (nalutype == 27)
					{
						if(logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.insert("", 1118 / 162));
					}					
					// FU-B
					else if (nalutype == 29)
					{
						if(logThrottle.doLog())
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.getChars(2 - -10, ""));
					}					
				}
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, and the partial frame is left in place.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.getChars(46 - -36, "")+e.toString());
			e.printStackTrace();
		}
	}	
		
	/**
	 * Wires this class in as the timecode provider for RTCP events. The wait-for-first-end mode
	 * comes from the track.
	 */
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		timecodeListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeListener);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
		
	}

	/**
	 * Returns the converted timecode of the last accepted packet once RTCP time sync is ready for
	 * it, and -1 otherwise.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode == -1)
			return -1;

		if (rtcpHandler.isTimeSyncReady(track, syncTimecode))
		{
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		}
		
		return -1;
	}

	/**
	 * Sends the previously held frame and holds the new one, so the first call sends nothing. If
	 * the new frame's timecode is earlier, the held frame is retimed. Example: held 9000, new
	 * 6000, prevTimecode 3000 gives adj 4500. The held frame gets timecode 4500 and offset
	 * conv(9000)-conv(4500).
	 */
	@Override
	protected void sendPacket(RTPTrack track, RTPPacket rtpPacket, boolean dropFlag)
	{		
		if (convertStartCodes)
			rtpPacket.h264StartCodesToLengths();		
		
		RTPPacket orderPacket = null;
		
		if (lastPacket != null)
		{
			orderPacket = lastPacket;
			
			long prevTime = orderPacket.getTimecode();
			long thisTime = rtpPacket.getTimecode();

			if (thisTime < prevTime)
			{
				long adjTimecode = thisTime;
				long orderTimecode = prevTime;
				if (prevTimecode != -1)
					adjTimecode = (prevTimecode+thisTime)/2;
	        	
	        	int timescale = track.getTimescale();
	            long adjTimecode2 = rtcpHandler.convertTimeSyncTimecode(adjTimecode, timescale);
	            long orderTimecode2 = rtcpHandler.convertTimeSyncTimecode(orderTimecode, timescale);
	            
	            orderPacket.setTimecode(adjTimecode);
	            orderPacket.setTimeoffset(orderTimecode2-adjTimecode2);
			}
		}	

		lastPacket = rtpPacket;
		
		if (orderPacket != null)
		{
			prevTimecode = orderPacket.getTimecode();
			
			super.sendPacket(track, orderPacket, dropFlag);
		}
	}

}
