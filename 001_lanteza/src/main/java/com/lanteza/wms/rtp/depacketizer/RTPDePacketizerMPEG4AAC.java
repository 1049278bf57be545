/*
 * Turns incoming RTP audio packets that carry MPEG-4 AAC access units (AUs) into timed media
 * packets. On the first packets it reads the AU-header field widths from the track info. For each
 * packet it parses the AU header section with a BitReader, cuts each AU out of the payload and
 * stamps it from a shared timecode. It then holds each AU until RTCP time sync is ready, and
 * writes the track's codec config once before the first frame. Calling startup registers this
 * object as a timecode provider, so getAdjTimecode can report the last timecode in synced time.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider {

	/**
	 * Cleared on the first write after time sync, whether or not a codec config was available
	 * then, so the config is written at most once.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Created, filled and then either written or dropped within a single AU iteration, so it is
	 * null again when each iteration ends unless an exception cuts in.
	 */
	private RTPPacket pendingPacket = null;

	/**
	 * Set only once the AU size length or the timestamp length is positive; until then the track
	 * info is read again on every packet and no payload is parsed.
	 */
	private boolean headerParamsReady = false;
	private int sizeLength = 0;
	private int auHeadersLength = 0;
	private int constantAuSize = 0;
	private int constantDuration = 0;  

	private int indexLength = 0;  
	private int indexDeltaLength = 0;  
    
	private int auSizeLength = 0;  
	private int timestampLength = 0;  
	private int timestampDeltaLength = 0;  
	private int dtsDeltaLength = 0;  
	private int ctsDeltaLength = 0;  
	private int randomAccessFlagLength = 0;  
	private int auxiliaryDataSizeLength = 0;  
 
	/**
	 * Stays -1 until the first RTP packet passes the SSRC check; getAdjTimecode treats -1 as
	 * "nothing to report".
	 */
	private long lastTimecode = -1;
	
	/**
	 * Holds the 32-bit RTP timestamp; set() takes the raw header value per packet, while setAbs()
	 * stores the per-AU values derived from it.
	 */
	private RolloverLong timecode = new RolloverLong(32);
	
	private boolean forceCodecConfig = false;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(819 / 120, ""));
		// Reads a boolean property, falling back to the field's current value (false).
		forceCodecConfig = properties.getPropertyBoolean(FileChunk.getChars(-24 - 42, ""), forceCodecConfig);
	}

	/**
	 * Accepts any audio track; the codec is not checked here.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
			return true;
		return false;
	}

	public void handleRTCPPacket(SocketAddress fromAddress, RTPTrack track, byte[] buffer, int offset, int len)
	{
		if (debugLog)
		{
			int dbglen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 98 / 31) + track.getTrackId() + "" + len + Base64.insert("", 27 * 3) + DebugUtils.formatBytesShort(buffer, offset, dbglen) + "");
		}

		// Packets whose SSRC fails the check never reach the RTCP handler.
		if (!checkRTCPSSRC(fromAddress, track, buffer, offset, len))
			return;

        rtcpHandler.handleRTCPPacket(fromAddress, track, buffer, offset, len);
	}

	/**
	 * Returns defaultValue when the key is absent or its value is not an integer, e.g. "13" gives
	 * 13 and "abc" gives the default.
	 */
	private final int getIntTrackInfo(RTPTrack track, String key, int defaultValue)
	{
		int value = defaultValue;
		String valueStr = track.getTrackInfo(key);
		if (valueStr != null)
		{
			try
			{
				value = Integer.parseInt(valueStr);
			}
			catch (Exception e)
			{
				value = defaultValue;
			}
		}
		return value;
	}
	
	public void handleRTPPacket(SocketAddress fromAddress, RTPTrack track, byte[] buffer, int offset, int len)
	{
		if (debugLog)
		{
			int dbglen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 86 + 41) + track.getTrackId() + "" + len + FileChunk.getChars(19 + 13, "") + DebugUtils.formatBytesShort(buffer, offset, dbglen) + "");
		}
		
		// The receiver report handler sees every packet, including ones the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(fromAddress, track, buffer, offset, len);

		if (!checkRTPSSRC(fromAddress, track, buffer, offset, len))
			return;

		// Padding is removed first so that len, and every later bounds check against it, covers
		// only real payload.
		len = removeRTPPadding(buffer, offset, len);

		rtpSequence.handleRTPPacket(track, buffer, offset, len);

		// Takes the 32-bit RTP timestamp from header bytes 4 to 7.
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);

		timecode.set(timestamp);
        
		setAudioCodecId(track, 0x0A);

		try
		{
			boolean isPacketFinal = false;

            // marker bit
			int m = buffer[offset + 1];
			// The marker bit is the high bit of the second header byte, e.g. byte 0xE0
			// sign-extends to -32, -32 >> 7 is -1, and & 1 gives 1, so the packet is final.
			isPacketFinal = (((m >> 7) & 0x01) == 0x01);
			
			// The returned value is used as an offset from offset; 12 is the fixed RTP header
			// size.
			int offset_aupayload = skipRTPExtensions(buffer, offset, len, 12);

			if(!headerParamsReady)
			{
				sizeLength = getIntTrackInfo(track,FileChunk.getChars(51 * 47, ""),0);
				constantAuSize = getIntTrackInfo(track,Base64.insert("", 4 + 44),0);
				 
				constantDuration = getIntTrackInfo(track,Base64.insert("", 465 / 109),0);
				 
				indexLength = getIntTrackInfo(track,Base64.insert("", 45 * 23),0);
				indexDeltaLength = getIntTrackInfo(track,FileChunk.getChars(44 - 33, ""),0);
				auSizeLength = getIntTrackInfo(track,Base64.insert("", 25 + 12),0);
				timestampLength = getIntTrackInfo(track,FileChunk.getChars(377 / 109, ""),0);
				timestampDeltaLength = getIntTrackInfo(track,Base64.insert("", 28 + 58),0);
				dtsDeltaLength = getIntTrackInfo(track,Base64.insert("", 386 / 59),0);
				ctsDeltaLength = getIntTrackInfo(track,Base64.insert("", 100 + 115),0);
				randomAccessFlagLength = getIntTrackInfo(track,Base64.insert("", 13 * 11),0);
				auxiliaryDataSizeLength = getIntTrackInfo(track,Base64.insert("", -45 - -48),0);

				if(sizeLength > 0)
					auHeadersLength = (sizeLength / 8) + ((sizeLength % 8) > 0 ? 1 : 0) + 2;
				if ((auSizeLength + timestampLength) > 0)
					headerParamsReady = true;
				
				if (headerParamsReady && debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(61 + 55, "") + sizeLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(5 * 5, "") + constantAuSize);
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 52 + 101) + constantDuration);
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 27 * 15) + indexLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 5 * 59) + indexDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(72 + 24, "") + auSizeLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(1 + 26, "") + auSizeLength);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(25 * 25, "") + timestampDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 25 * 35) + dtsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 727 / 181) + ctsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 12 + 87) + randomAccessFlagLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 35 - 3) + auxiliaryDataSizeLength);

					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 71 - 66) + sizeLength);
				}

			}
			
			if (headerParamsReady)
			{
				// read AU header section (next 2 bytes indicate how many bits follow in the AU header section)
			    int aacHeader = ((int)buffer[offset + offset_aupayload] & 0xFF) << 8;
				// Only the second byte of the 16-bit length field is read as the header section's
				// bit count.
				int auHeadersLengthBits = (int)buffer[offset + offset_aupayload + 1] & 0xFF;

			    // Same rounding as above, e.g. 16 bits gives 2 + 0 + 2 = 4 bytes.
			    int auHeadersLength = (auHeadersLengthBits / 8) + ((auHeadersLengthBits % 8) > 0 ? 1 : 0) + 2;
			    BitReader auheaders = null;
			    // The reader is built only when the whole header section fits in the payload;
			    // otherwise auheaders stays null and the packet's AUs are skipped.
			    if(auHeadersLength <= (len-offset_aupayload))
			    {
			    	byte[] auheader = new byte[auHeadersLength - 2];
			    	System.arraycopy(buffer, offset + offset_aupayload + 2, auheader, 0, auHeadersLength - 2);
			    	auheaders = new BitReader(auheader);
			    }

			    int auDataLength = 0;
			    int dtsDelta = 0;
			    int ctsDelta = 0;
				int ts = 0;
			    int indexDelta = 0;

			    int frameOffset = 0;
			    int auCount = 0;

				int timescale = track.getTimescale();
				
				boolean firstAu = true;
			    
			    // Timecode of the packet as read from its header, before any per-AU adjustment.
			    long tc = timecode.get();
			    
			    while(auheaders != null)
			    {				
			    	// An explicit size field wins over a constant size; with neither, auDataLength
			    	// keeps its previous value.
			    	if(auSizeLength > 0)
			    	{
			    		// Each break like this stops the loop for the rest of the packet when too
			    		// few header bits remain, so no partial AU is emitted.
			    		if(auheaders.remaining() < auSizeLength)
			    			break;
			    		auDataLength = auheaders.getInt(auSizeLength);
			    	}
			    	else if(constantAuSize > 0)
			    	{
			    		auDataLength = constantAuSize;
			    	}

				    // The first AU carries a full index and timestamp, and later AUs carry deltas;
				    // the index values are read only to move the reader forward.
				    if(firstAu && indexLength > 0)
				    {
			    		if(auheaders.remaining() < indexLength)
			    			break;
			    		auheaders.getInt(indexLength);
				    }
				    else if(!firstAu && indexDeltaLength > 0)
				    {
			    		if(auheaders.remaining() < indexDeltaLength)
			    			break;
			    		auheaders.getInt(indexDeltaLength);
				    }
			    	
				    if(firstAu && timestampLength > 0)
				    {
			    		if(auheaders.remaining() < timestampLength)
			    			break;
			    		ts = auheaders.getInt(timestampLength);
				    }
				    else if(!firstAu && timestampDeltaLength > 0)
				    {
			    		if(auheaders.remaining() < timestampDeltaLength)
			    			break;
			    		ts += auheaders.getInt(timestampDeltaLength);
				   }

				    boolean dtsDeltaFlag = false;
				    dtsDelta = 0;
				    // Each delta is a one-bit presence flag followed, if set, by a signed value of
				    // the configured width.
				    if(dtsDeltaLength > 0)
				    {
			    		if(auheaders.remaining() < 1)
			    			break;
			    		dtsDeltaFlag = auheaders.getBit()>0;
			    		if(dtsDeltaFlag)
			    		{
				    		if(auheaders.remaining() < dtsDeltaLength)
				    			break;
			    			dtsDelta = auheaders.getIntSigned(dtsDeltaLength);
			    		}
				    }

				    boolean ctsDeltaFlag = false;
				    ctsDelta = 0;
				    if(ctsDeltaLength > 0)
				    {
			    		if(auheaders.remaining() < 1)
			    			break;
			    		ctsDeltaFlag = auheaders.getBit()>0;
			    		if(ctsDeltaFlag)
			    		{
				    		if(auheaders.remaining() < ctsDeltaLength)
				    			break;
			    			ctsDelta = auheaders.getIntSigned(ctsDeltaLength);
			    		}
				    }

				    int randomAccessFlag = 0;
				    if(randomAccessFlagLength > 0)
				    {
			    		if(auheaders.remaining() < 1)
			    			break;
			    		randomAccessFlag = auheaders.getBit();
				    }

				    int auxiliaryDataSize = 0;
				    if(auxiliaryDataSizeLength > 0)
				    {
			    		if(auheaders.remaining() < auxiliaryDataSizeLength)
			    			break;
			    		auxiliaryDataSize = auheaders.getInt(auxiliaryDataSizeLength);
				    }
				    
				    // From the second AU on, the timecode advances by constantDuration, or else by
				    // the track's samples per frame, e.g. 1024 per AU, so AUs land at T, T+1024
				    // and so on. When a DTS delta is present it instead adds tc plus dtsDelta.
				    if(!firstAu)
				    {
				    	long currentTc = timecode.get();
				    	long newTc;
				    	if(!dtsDeltaFlag)
				    		newTc = currentTc + (constantDuration>0?constantDuration:track.getSamplesPerFrame());
				    	else
				    		newTc = currentTc + (tc + dtsDelta);
				    	timecode.setAbs(newTc);
				    }
				    
				    if(ctsDeltaFlag)
				    {
				    	// The CTS shift is stored in the shared timecode, so later AUs in this
				    	// packet advance from the shifted value.
				    	long ctsTc = timecode.get() + ctsDelta;
				    	timecode.setAbs(ctsTc);
				    }
				    
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(31 - 15, "")+isPacketFinal+FileChunk.getChars(814 / 230, "") + timecode.get() + FileChunk.getChars(-23 - 58, "") + auDataLength + FileChunk.getChars(37 * 47, "") + ts + Base64.insert("", 117 + 13) + dtsDelta + FileChunk.getChars(4 - -50, "") + ctsDelta + Base64.insert("", 58 + 113) + randomAccessFlag + Base64.insert("", -19 - 20) + auxiliaryDataSize);
					}

					if(auDataLength > 0)
					{
						// AUs are laid out back to back after the header section, e.g. with a
						// 4-byte section and AUs of 200 and 180 bytes, the second starts at
						// payload + 4 + 200.
						int aupacket_offset = offset + offset_aupayload + auHeadersLength + frameOffset;
							// An AU that runs past the end of the packet is skipped, but
							// frameOffset still advances past it.
							if(offset+len-aupacket_offset >= auDataLength)
							{					    	
								if(pendingPacket == null)
								{
									pendingPacket = new RTPPacket();
									pendingPacket.setType(8);
									pendingPacket.setCodec(10);
									pendingPacket.setFrameType(15);
									pendingPacket.setTimecode(timecode.get());
								}
								PacketFragment packetFragment = new PacketFragment(buffer, aupacket_offset, auDataLength);
								pendingPacket.addFragment(packetFragment);
								
								IPacketFragment firstFragment = pendingPacket.getFragments().get(0);
								// When the first fragment decodes as an AAC frame whose size
								// equals the packet size, it is taken to start with a 7-byte ADTS
								// header. A 2-byte codec config is derived from that header if the
								// track has none, and the header is then stripped.
								if(firstFragment != null && firstFragment.getLen() >= 7)
								{
									AACFrame aacFrame = AACUtils.decodeFrame(firstFragment.getBuffer(), firstFragment.getOffset());
									if(aacFrame != null)
									{
										if(debugLog)
											WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(1123 / 175, "")+pendingPacket.getSize()+FileChunk.getChars(981 / 213, "")+aacFrame.toString());
										if(aacFrame.getSize() == pendingPacket.getSize())
										{
											if(track.getCodecConfig() == null)
											{
												byte[] codecConfig = new byte[2];
												AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
												track.setCodecConfig(codecConfig);
											}
											
											// strip the 7 byte ADTS header
											firstFragment.setOffset(firstFragment.getOffset()+7);
											firstFragment.setLen(firstFragment.getLen()-7);
											pendingPacket.setSize(pendingPacket.getSize()-7);
										}
									}
								}

								boolean isReadyToWrite = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());
	
								// wait for sync packet before writing media frames
								if (!isReadyToWrite)
									pendingPacket = null;
								
								if (!isReadyToWrite)
								{
									checkRTCPMissingWarning();
								}
								else
								{
									// Maps the RTP timecode into the synchronized timeline using
									// the track timescale.
									long adjTimestamp = rtcpHandler.convertTimeSyncTimecode(timecode.get(),timescale);
	
									if (codecConfigPending)
									{
										byte[] codecConfig = track.getCodecConfig();
										if (codecConfig != null)
										{
											if(debugLog)
											{
												WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(58 - 37, "") + DebugUtils.formatBytesShort(codecConfig));
												AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
												if(aacFrame != null)
													WMSLoggerFactory.getLogger(null).info(Base64.insert("", -29 - 57)+aacFrame.toString());
											}
											RTPUtils.writeCodecConfig(track, adjTimestamp, codecConfig);
										}
										codecConfigPending = false;
									}
			
									if(debugLog)
										pendingPacket.setDebugLog(true);
									pendingPacket.write(track, adjTimestamp);							
										pendingPacket = null;
								}
							}
					}
					
					frameOffset += auDataLength;
					auCount++;

					firstAu = false;
			    	// Ends the loop once the reader's count reaches the bit length declared in the
			    	// packet.
			    	if(auheaders.count() >= auHeadersLengthBits)
			    		break;
			    }

			}
			// Updated even when the header parameters are not yet ready, so getAdjTimecode can
			// report from the first packet.
			lastTimecode = timecode.get();
		}
		catch (Exception e)
		{
			// Any exception, such as an index past the end of a short packet, drops the rest of
			// this packet but keeps the depacketizer running.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.insert("", 42 + 105) + e.toString());

			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// Makes this object's getAdjTimecode available through the RTCP event handler, which is
		// then registered with the RTCP handler.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{

	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 before any RTP packet has been seen or before time sync is ready for the last
		// timecode.
		if(lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return -1;
	}
}
