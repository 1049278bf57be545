/*
 * Reassembles MPEG audio frames carried in RTP packets into RTPPacket objects and writes each
 * completed frame to the track. handleRTPPacket checks the SSRC, strips padding, records the
 * sequence number and timestamp, then reads the 4-byte audio-specific header. A zero fragment
 * offset starts a new frame, whose length comes from its decoded frame header, and a nonzero
 * offset appends to the frame in progress. The fields currentPacket, frameSize, awaitingHeader and
 * lastSequence carry that state from one packet to the next. startup registers this object with
 * the RTCP handler as a timecode provider, which getAdjTimecode serves.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{	
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	
	private long lastTimecode = -1;
	/**
	 * Holds the 32-bit RTP timestamp read from each packet, and get() supplies the timecode used
	 * for packets and time conversion.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	
	/**
	 * Frame being assembled, or null between frames; a new frame header, a time-sync drop or a
	 * completed write resets it.
	 */
	private RTPPacket currentPacket = null;
	/**
	 * Sequence value of the previous packet that passed the SSRC check, -1 before the first; used
	 * to spot gaps between continuation fragments.
	 */
	private long lastSequence = -1;

	/**
	 * While true, continuation fragments are ignored; it clears on a packet with fragment offset
	 * zero and is set again after a sequence gap.
	 */
	private boolean awaitingHeader = true;
	/**
	 * Expected total bytes of the current frame including its 4-byte header, or -1 when no header
	 * has been decoded, which blocks writing.
	 */
	private int frameSize = -1;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpPacketizerItem) 
	{
    	super.init(rtpContext, rtpPacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(1236/180,""));
    }
	
	/**
	 * Accepts only audio tracks whose lower-cased sample type starts with the given prefix and
	 * whose RTP map type is 14; a null sample type is rejected.
	 */
	public boolean canHandle(RTPTrack rtpStream) 
	{
		if (rtpStream.isAudio())
		{
			String sampleType = rtpStream.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(25*3, "")) && rtpStream.getRTPMapType()==14)
				return true;
		}
		
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress saddr, RTPTrack rtpStream, byte[] buf, int offset, int size) 
	{
		if (debugLog)
		{
			int logSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("",29-24) + rtpStream.getTrackId() + "" + size + FileChunk.getChars(63*35,"") +  DebugUtils.formatBytesShort(buf, offset, logSize) + "");
		}

		// RTCP packets that fail the SSRC check never reach the shared rtcpHandler.
		if (!checkRTCPSSRC(saddr, rtpStream, buf, offset, size))
			return;
		
		rtcpHandler.handleRTCPPacket(saddr, rtpStream, buf, offset, size);
	}
	
    /**
     * Creates currentPacket lazily with fixed type, codec and frame type values; later calls
     * return the same object and ignore their argument, so a frame keeps the timecode of its first
     * fragment.
     */
    private final RTPPacket getOrCreatePacket(long timecode)
    {
    	if (currentPacket == null)
    	{
    		currentPacket = new RTPPacket();

    		currentPacket.setType(8);
    		currentPacket.setCodec(2);
    		currentPacket.setFrameType(15);	
   
     		currentPacket.setTimecode(timecode);
    	}

    	return currentPacket;   	
    }
    
	public void handleRTPPacket(SocketAddress saddr, RTPTrack rtpStream, byte[] buf, int offset, int size) 
	{
		if (debugLog)
		{
			int logSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).info(Base64.insert("",47*7) + rtpStream.getTrackId() + "" + size + FileChunk.getChars(368/75,"") +  DebugUtils.formatBytesShort(buf, offset, logSize) + "");
		}
		
		// The receiver report handler sees every packet, including ones the SSRC check then
		// rejects.
		receiverReportHandler.handleRTPPacket(saddr, rtpStream, buf, offset, size);  

		if (!checkRTPSSRC(saddr, rtpStream, buf, offset, size))
			return;
		
		size = removeRTPPadding(buf, offset, size);

		rtpSequence.handleRTPPacket(rtpStream, buf, offset, size);	
		
		// Bytes 4 to 7 of the RTP header hold the timestamp.
		long timecode = BufferUtils.byteArrayToLong(buf, offset+4, 4);
		timestamp.set(timecode);
		
		int rtpStreamTimeScale = rtpStream.getTimescale();

	    setAudioCodecId(rtpStream, 2);
		
	    try
	    {
	    	int idx = 0;
	    	// Moves idx past the 12-byte fixed RTP header and any header extension, so later reads
	    	// are relative to the payload.
	    	idx += skipRTPExtensions(buf, offset, size, 12);
	    	
	    	// skip the MBZ field of the MPEG audio-specific header
	    	idx += 2;
	    	// Zero means this packet starts a new frame with its frame header; nonzero means it
	    	// continues the current frame.
	    	int mp3Offset = BufferUtils.byteArrayToInt(buf, offset+idx, 2);
	    	idx+=2;
	    		    		    		   
	    	RTPPacket readyPacket = null;
	    	
			if (mp3Offset > 0)
			{
				if (!awaitingHeader)
				{
					// A continuation must directly follow the previous packet; with lastSequence
					// 100 and a current value of 102 a fragment was lost, so this data is dropped
					// and parsing waits for the next frame header.
					if (rtpSequence.longValue() != lastSequence+1)
					{
						awaitingHeader=true;
					}
					else
					{
						readyPacket = getOrCreatePacket(timestamp.get());
						readyPacket.addFragment(new PacketFragment(buf, offset+idx, size-idx));	// add all the audio data							
					}
				}
			}
			else
			{
				// reset our parsing state since we should have a new frame header
				awaitingHeader = false;
				frameSize = -1;
				currentPacket = null;
								
				// decode mp3 header and get prepared
				byte[] headerBytes = new byte[4];
				// Copies the 4-byte MPEG audio frame header; if fewer bytes remain, arraycopy
				// throws and the catch below logs it.
				System.arraycopy(buf, offset+idx, headerBytes, 0, headerBytes.length);
				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, mp3HeaderData);
				// syncHeader returns 0 when the bytes do not form a frame header; then no packet
				// is started and frameSize stays -1, so nothing is written until a later frame
				// header.
				if (mp3Header != 0)
				{
					MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);
					frameSize = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
					// Example: if calculateFrameSize gives 413, frameSize becomes 417, and the
					// frame is written once its fragments total 417 bytes or more.
					frameSize += 4;	// add audio header size
					
					readyPacket = getOrCreatePacket(timestamp.get());
					readyPacket.addFragment(new PacketFragment(buf, offset+idx, size-idx));	// add all the audio data							
				}									
			}
			
			if (readyPacket != null && frameSize != -1)
			{
				// A frame cannot be written before RTCP time sync is ready for its timecode; until
				// then it is discarded and the missing-RTCP warning check runs.
				boolean ts = rtcpHandler.isTimeSyncReady(rtpStream, currentPacket.getTimecode());
				if (!ts)	// drop packet	
				{
					currentPacket = null;
					frameSize = -1;
					if (!ts)
						checkRTCPMissingWarning();
				}
				else
				{
					if (readyPacket.getSize() >= frameSize)
					{
						// The write timecode is converted from the current packet's timestamp
						// using the track timescale.
						long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), rtpStreamTimeScale);
										
						if (debugLog)
							readyPacket.setDebugLog(true);
	
						readyPacket.write(rtpStream, adjTimecode);
						
						currentPacket = null;
						frameSize = -1;
					}					
				}
			}
			
	    	// Reached only when no exception was thrown, so a failed packet leaves the previous
	    	// sequence value in place.
	    	lastSequence = rtpSequence.longValue();
	    }
	    catch(Exception ex)
	    {
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(37*39,"") + ex.toString());
	    }
   	
	}
		
	/**
	 * Registers the event handler as a listener with this object as its timecode provider, so RTCP
	 * events can query getAdjTimecode.
	 */
	public void startup(RTPTrack rtpStream)
	{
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
