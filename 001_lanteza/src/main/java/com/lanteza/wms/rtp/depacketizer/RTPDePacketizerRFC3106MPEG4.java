/*
 * Collects MPEG-4 video payloads carried in RTP into one RTPPacket per RTP timestamp and writes
 * each picture when a packet with a different timestamp arrives. No payload header is parsed:
 * everything after the RTP header and extensions is picture data. On flush the codec configuration
 * is taken from the track's config bytes or, failing that, extracted from the picture; it is sent
 * to the track once, and each picture goes through MPEG4Utils.formatPacket before writing. startup
 * registers this object with the RTCP handler as a timecode provider, which getAdjTimecode serves.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider 
{
	private RTPSequence rtpSequence = new RTPSequence();
	
	private RTPPacket currentPacket = null;
	private boolean waitForFirstEnd = false;
	private long lastTimecode = -1;

    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);

	/**
	 * True until the first timestamp change; the picture accumulated before that change is
	 * discarded instead of written.
	 */
	private boolean awaitingHeader = true;
	private byte[] codecConfig = null;
  /**
   * Cleared once the codec configuration has been sent to the track, so it is sent only once.
   */
  private boolean configPending = true;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpPacketizerItem) 
	{
		super.init(rtpContext, rtpPacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(994/192,""));
	}

	public boolean canHandle(RTPTrack rtpStream)
	{
		if (rtpStream.isVideo())
    	{
    		String sampleType = rtpStream.getSampleType();
    		// Accepts only video tracks whose lower-cased sample type starts with the given
    		// prefix; a null sample type is rejected.
    		if(sampleType != null && sampleType.toLowerCase().startsWith(Base64.insert("",11*31))){
    			return true;
    		}
    	}
		
		return false;
	}

	public void handleRTCPPacket(SocketAddress saddr, RTPTrack rtpStream, byte[] buf, int offset, int size)
	{
    	if (debugLog)
		{
			int logSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("",486/123) + rtpStream.getTrackId() + "" + size + FileChunk.getChars(45*63,"") +  DebugUtils.formatBytesShort(buf, offset, logSize) + "");
		}

    	if (!checkRTCPSSRC(saddr, rtpStream, buf, offset, size))
    		return;
    	
       	rtcpHandler.handleRTCPPacket(saddr, rtpStream, buf, offset, size);
	}
	
    /**
     * Lazily creates the packet with fixed type, codec and frame type values; later calls ignore
     * the timecode argument, so a picture keeps its first packet's timestamp.
     */
    private final RTPPacket getOrCreatePacket(long timecode)
    {
    	if (currentPacket == null)
    	{
    		currentPacket = new RTPPacket();
    		
    		currentPacket.setType(9);
			currentPacket.setCodec(10);
			currentPacket.setFrameType(2);	    		
    		
    		currentPacket.setTimecode(timecode);
    	}
    	
    	return currentPacket;
    }

	public void handleRTPPacket(SocketAddress saddr, RTPTrack rtpStream, byte[] buf, int offset, int size)
	{	
		if (debugLog)
		{
			int logSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("",70+74) + rtpStream.getTrackId() + "" + size + FileChunk.getChars(1258/228,"") +  DebugUtils.formatBytesShort(buf, offset, logSize) + "");
		}

		receiverReportHandler.handleRTPPacket(saddr, rtpStream, buf, offset, size); 
		
		if (!checkRTPSSRC(saddr, rtpStream, buf, offset, size))
			return;
		
		size = removeRTPPadding(buf, offset, size);
		
		rtpSequence.handleRTPPacket(rtpStream, buf, offset, size);	
		
		long timecode = BufferUtils.byteArrayToLong(buf, offset+4, 4);
		timestamp.set(timecode);
		
		int rtpStreamTimeScale = rtpStream.getTimescale();
 
		setVideoCodecId(rtpStream, 10);

		timecode = timestamp.get();
		
		// A timestamp change ends the previous picture; packets stamped 3000, 3000, 6000 flush a
		// two-fragment picture at 3000 when the third arrives.
		if (currentPacket != null && currentPacket.getTimecode() != timecode) 
		{
			if (!awaitingHeader)
			{
				// The finished picture is converted with its own timecode, not the new packet's.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), rtpStreamTimeScale);
	
				if (codecConfig == null)
				{
					if (codecConfig == null)
						codecConfig = rtpStream.getConfigBytes();
					
					if (codecConfig == null)
						codecConfig = MPEG4Utils.extractCodecBytes(currentPacket);
					
					if (codecConfig != null)
					{
						MPEG4CodecConfigInfo codecConfigInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (codecConfigInfo != null)
							WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(3*15,"") + codecConfigInfo.toString());			
					}
				}
					
				if (codecConfig != null)
				{			
					// The track's config is set, its sent-metadata flag reset and a config packet
					// written with the picture's adjusted timecode, all before the picture.
					if (configPending)
					{
						rtpStream.setCodecConfig(codecConfig);
						rtpStream.getStream().resetSentMetadataFlag();
						
						RTPUtils.writeCodecConfig(rtpStream, 10, adjTimecode, codecConfig);
						configPending = false;
					}				
				}
										
				// A picture is written only when a config exists and formatPacket returns true, so
				// pictures seen before any config are dropped.
				boolean write = MPEG4Utils.formatPacket(currentPacket, codecConfig);
				
				if (codecConfig != null && write)
					currentPacket.write(rtpStream, adjTimecode);		
			}
			
			// Set after every flush, so from the second timestamp change on, flushed pictures are
			// written.
			awaitingHeader = false;
			currentPacket = null; 
		} 
		
		if (currentPacket == null) 
			currentPacket = getOrCreatePacket(timecode);   
		
		try
		{	
			int idx = 0;
			
			// Only the RTP header and extensions are skipped, and the frame type stays at the
			// value set when the packet was created.
			idx += skipRTPExtensions(buf, offset, size, 12);
			
			if (currentPacket != null)
			{
				// Without time sync the fragment's data is not added and the missing-RTCP warning
				// check runs; the picture object is still flushed later.
				boolean ts = rtcpHandler.isTimeSyncReady(rtpStream, currentPacket.getTimecode());
				if (!ts)	// drop packet	
				{
					if (!ts)
						checkRTCPMissingWarning();
				}
				else
				{
					// Payload runs from idx to the size after padding was removed; empty
					// remainders are not added.
					int fraglen = size-idx;

					if (fraglen > 0)
						currentPacket.addFragment(new PacketFragment(buf, offset+idx, fraglen)); // add all the video data											
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(31- -31,"") + e.toString());
		}
		
	}
		
	public void startup(RTPTrack rtpStream)
	{
		// Copies the track's wait-for-first-end setting, then registers the event handler with
		// this object as timecode provider.
		waitForFirstEnd = rtpStream.isWaitForFirstEnd();
        rtcpEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(rtcpEventHandler);
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpStream);
	}
	
	public void shutdown(RTPTrack rtpStream)
	{
	}

	/**
	 * Returns -1 until lastTimecode is set and time sync is ready for it; otherwise returns it
	 * converted with the track timescale.
	 */
	public long getAdjTimecode(RTPTrack rtpStream)
	{
		if (lastTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(rtpStream, lastTimecode))
				return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpStream.getTimescale());
		}
		
		return -1;
	}
}
