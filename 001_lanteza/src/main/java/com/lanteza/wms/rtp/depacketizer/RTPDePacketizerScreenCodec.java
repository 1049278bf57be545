/*
 * Rebuilds screen-codec video frames from RTP packets whose 2-byte payload header carries start,
 * end, frame-type and codec bits. Fragments are appended only after a start-flagged packet has
 * arrived with no sequence gap since. A gap clears the partial frame unless that packet is itself
 * flagged as a start. On the end flag, the frame is written with its timestamp converted through
 * RTCP time sync, or dropped if sync is not ready.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase
    implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private long syncTimecode = -1;
	private RTCPEventHandlerGeneric timecodeListener = new RTCPEventHandlerGeneric();		
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
	private RTPPacket currentPacket = null; 	
	private long lastSequence = -1;
	/**
	 * True until a start-flagged packet arrives with the sequence unbroken; while true, fragments
	 * are discarded.
	 */
	private boolean waitingForStart = true;
	
	public RTPDePacketizerScreenCodec()
	{
		super();
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem item) 
	{
		super.init(context, item);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(60 - -41, ""));

	}
	
	public boolean canHandle(RTPTrack track)
	{
		// Accepts video tracks whose sample type begins, ignoring case, with a fixed prefix.
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(6 + 47, "")))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] packet, int offset, int size) 
	{
		if(debugLog)
		{
			int dumpsize = Math.min(size,16);		
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(40 - 37, "")+track.getTrackId()+""+size+FileChunk.getChars(57 * 17, "")+DebugUtils.formatBytesShort(packet,offset,dumpsize)+"");
		}
		
		if(!checkRTCPSSRC(remoteAddress, track, packet, offset, size))
			return;	

		rtcpHandler.handleRTCPPacket(remoteAddress, track, packet, offset, size);
	}

	private final void clearPacket()
	{
		currentPacket = null;
	}
	
	/**
	 * The first packet of a frame fixes its codec (flag 0 gives 3, anything else gives 6), frame
	 * type and timecode; later calls return the same frame.
	 */
	private final RTPPacket getOrCreatePacket(long ts, int codec, int frameType)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(codec == 0 ? 3 : 6);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(ts);
		}
		
		return currentPacket;
	}
	
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int offset, int size) 
	{
		if(debugLog)
		{
			int dumpsize = Math.min(size,16);		
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(85 - 67, "")+track.getTrackId()+""+size+Base64.insert("", 5 - -41)+DebugUtils.formatBytesShort(data,offset,dumpsize)+"");
		}

		receiverReportHandler.handleRTPPacket(remoteAddress, track, data, offset, size);
		
		if(!checkRTPSSRC(remoteAddress, track, data, offset, size))
			return;	

		int datasize = removeRTPPadding(data,offset,size);

		sequence.handleRTPPacket(track, data, offset, datasize);
		
		long seqts = BufferUtils.byteArrayToLong(data, offset+4, 4);
		timestamp.set(seqts);

		int timescale = track.getTimescale();
		
		try
		{
		    int pos = skipRTPExtensions(data, offset, datasize, 12);

		    // Example header byte 0x6A: start and end bits set, frameType (0x6A>>3)&3 = 1,
		    // codecFlag (0x6A>>1)&3 = 1, so codec 6.
		    boolean startFlag = (data[offset+pos+0] & 0x40) == 0x40;
		    boolean endFlag = (data[offset+pos+0] & 0x20) == 0x20;
		    int frameType = (data[offset+pos+0]>>3) & 0x03;
		    int codecFlag = (data[offset+pos+0]>>1) & 0x03;

		    // skip the 2-byte payload header
		    pos += 2;
		    
		    setVideoCodecId(track, codecFlag == 0 ? 3 : 6);

		    RTPPacket p = null;

		    // The first packet or a sequence gap forces waiting for a start flag; a start flag on
		    // this same packet ends the wait at once.
		    if (lastSequence == -1 || lastSequence+1 != sequence.longValue())
		    	waitingForStart  = true;
		    if (waitingForStart && startFlag)
		    	waitingForStart = false;

		    if (waitingForStart)
		    {
		    	clearPacket();
		    }
		    else
		    {
			    p = getOrCreatePacket(timestamp.get(), codecFlag, frameType);
			    p.addFragment(new PacketFragment(data, offset+pos, datasize-pos));
		    }

		    // Write only when RTCP can map the frame's timecode; otherwise drop the frame and
		    // raise the missing-RTCP warning.
		    if (p != null && endFlag)
		    {
			    boolean rtcpReady = rtcpHandler.isTimeSyncReady(track, p.getTimecode());
			    if (!rtcpReady)
			    {
			      	clearPacket();
		    		
			    	if(!rtcpReady)
						checkRTCPMissingWarning();
			    }
			    else
			    {	
		    		long pts = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);

		    		if (debugLog)
		    			p.setDebugLog(true);
					
		    		p.write(track, pts);
					clearPacket();
			    }
		    }
			
		    // Updated even for dropped packets, so each gap is seen once. After an exception it is
		    // skipped, and the next packet then counts as a gap.
		    lastSequence = sequence.longValue();
		    
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(100 + 47, "")+e.toString());
		}
	}	
		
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

}
