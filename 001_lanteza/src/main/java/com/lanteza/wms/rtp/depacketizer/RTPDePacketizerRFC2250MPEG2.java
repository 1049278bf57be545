/*
 * Collects MPEG video payloads carried in RTP into one RTPPacket per RTP timestamp, and writes
 * each picture when a packet with a different timestamp arrives. On that flush it derives the
 * codec configuration from the first picture that yields one, sends it to the track once before
 * any picture, and passes each picture through MPEG2Utils.formatPacket before writing. For every
 * packet it parses the 4-byte video-specific header and the optional MPEG-2 extension to find
 * where picture data starts and to set the frame type from the picture coding type. When
 * dumpEnabled is true, the fragments of each written picture are also appended to a file.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{	
	private RTPSequence rtpSequence = new RTPSequence();
	
	/**
	 * Picture being assembled; every fragment added to it shares the RTP timestamp it was created
	 * with.
	 */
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
	private String dumpFilePath = Base64.insert("",3*11);
	/**
	 * When true, init deletes any existing dump file and each written picture is appended to
	 * dumpFilePath.
	 */
	private boolean dumpEnabled = false;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpPacketizerItem) 
	{
		super.init(rtpContext, rtpPacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("",39*5));
		
		// Deleting the old file means appends start from an empty file; any failure here is
		// ignored.
		if (dumpEnabled)
		{
			try
			{
				File dumpFile = new File(dumpFilePath);
				if (dumpFile.exists())
				{
					dumpFile.delete();
				}
			}
			catch(Exception e3)
			{
				
			}
		}		
	}

    public boolean canHandle(RTPTrack rtpStream)
	{
    	if (rtpStream.isVideo())
    	{
    		String sampleType = rtpStream.getSampleType();
			// Accepts only video tracks whose lower-cased sample type starts with the given
			// prefix; a null sample type is rejected.
			if(sampleType != null && sampleType.toLowerCase().startsWith(Base64.insert("",1225/193))){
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
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("",21*21) + rtpStream.getTrackId() + "" + size + Base64.insert("",106-59) +  DebugUtils.formatBytesShort(buf, offset, logSize) + "");
		}
	
    	if (!checkRTCPSSRC(saddr, rtpStream, buf, offset, size))
    		return;
    	
       	rtcpHandler.handleRTCPPacket(saddr, rtpStream, buf, offset, size);
    }
   
    /**
     * Lazily creates the packet with fixed type and codec values and default frame type 2, which
     * handleRTPPacket overwrites per packet; later calls ignore the timecode argument.
     */
    private final RTPPacket getOrCreatePacket(long timecode)
    {
    	if (currentPacket == null)
    	{
    		currentPacket = new RTPPacket();
    		
    		currentPacket.setType(9);
			currentPacket.setCodec(11);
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
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(618/108,"") + rtpStream.getTrackId() + "" + size + FileChunk.getChars(45*9,"") +  DebugUtils.formatBytesShort(buf, offset, logSize) + "");
		}

		receiverReportHandler.handleRTPPacket(saddr, rtpStream, buf, offset, size); 
		
		if (!checkRTPSSRC(saddr, rtpStream, buf, offset, size))
			return;
		
		size = removeRTPPadding(buf, offset, size);
		
		rtpSequence.handleRTPPacket(rtpStream, buf, offset, size);	
		
		long timecode = BufferUtils.byteArrayToLong(buf, offset+4, 4);
		timestamp.set(timecode);

		int rtpStreamTimeScale = rtpStream.getTimescale();
		
		setVideoCodecId(rtpStream, 11);

		// From here timecode holds the value read back from timestamp, which is compared with the
		// current picture's timecode.
		timecode = timestamp.get();
		
		// A timestamp change ends the previous picture. Example: packets stamped 9000, 9000, 12000
		// give a two-fragment picture at 9000 that is flushed when the third arrives, which then
		// starts a new picture at 12000.
		if (currentPacket != null && currentPacket.getTimecode() != timecode) 
		{
			if (!awaitingHeader)
			{
				// The finished picture is converted with its own timecode, not the new packet's.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), rtpStreamTimeScale);
				
				if (codecConfig == null)
				{
					// Extraction is tried on each flushed picture until one yields bytes, and the
					// decoded details are logged once.
					codecConfig = MPEG2Utils.extractCodecBytes(currentPacket);
					if (codecConfig != null)
					{
						MPEG2CodecConfigInfo codecConfigInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (codecConfigInfo != null)
							WMSLoggerFactory.getLogger(null).info(Base64.insert("",-16-18) + codecConfigInfo.toString());			
					}
				}		
					
				if (codecConfig != null)
				{						
					// The track's config is set, its sent-metadata flag reset and a config packet
					// written with the picture's adjusted timecode, all before the picture itself.
					if (configPending)
					{
						rtpStream.setCodecConfig(codecConfig);
						rtpStream.getStream().resetSentMetadataFlag();
						
						RTPUtils.writeCodecConfig(rtpStream, 11, adjTimecode, codecConfig);
						configPending = false;
					}		
				}
						
				// formatPacket runs even without a config, but a picture is written only when a
				// config exists and formatPacket returns true, so pictures seen before the config
				// are dropped.
				boolean write = MPEG2Utils.formatPacket(currentPacket, codecConfig);		
				
				if (codecConfig != null && write)
				{			
					currentPacket.write(rtpStream, adjTimecode);
	
					if (dumpEnabled)
					{
						try
						{
							File dumpFile = new File(dumpFilePath);
							// Opens the dump file in the given mode and seeks to its end so each
							// picture is appended; any failure is ignored.
							RandomAccessFile dumpFileStream = new RandomAccessFile(dumpFile, Base64.insert("",-8-46));
							dumpFileStream.seek(dumpFileStream.length());
							for(IPacketFragment fragment : currentPacket.getFragments())
							{
								dumpFileStream.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							}
							dumpFileStream.close();
						}
						catch(Exception e3)
						{
							
						}
					}
				}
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
						
			// Moves idx past the 12-byte fixed RTP header and any header extension.
			idx += skipRTPExtensions(buf, offset, size, 12);
			
			// MPEG video-specific header, bytes 0-1: MBZ, T, TR
			boolean t = ((buf[offset+idx+0]>>2)&1) == 1;
			
			idx++;
			// The header is read one byte at a time; a payload that ends inside it returns early
			// and adds no data, but the picture created above stays in place.
			idx++; if (idx >= size) return;
			
			// byte 2: AN, N, S, B, E, P
			@SuppressWarnings("unused") boolean an = ((buf[offset+idx+0]>>7)&1) == 1;
			@SuppressWarnings("unused") boolean n = ((buf[offset+idx+0]>>6)&1) == 1;
			@SuppressWarnings("unused") boolean s = ((buf[offset+idx+0]>>5)&1) == 1;
			@SuppressWarnings("unused") boolean b = ((buf[offset+idx+0]>>4)&1) == 1;
			@SuppressWarnings("unused") boolean e = ((buf[offset+idx+0]>>3)&1) == 1;
			// Low 3 bits give the picture coding type, used below to choose the frame type.
			int p = (buf[offset+idx+0])&7;
			
			idx++; if (idx >= size) return;
			
			// byte 3: FBV, BFC, FFV, FFC
			@SuppressWarnings("unused") boolean fbv = ((buf[offset+idx+0]>>7)&1) == 1;
			@SuppressWarnings("unused") int bfc = (buf[offset+idx+0]>>4)&7;
			@SuppressWarnings("unused") boolean ffv = ((buf[offset+idx+0]>>3)&1) == 1;
			@SuppressWarnings("unused") int ffc = (buf[offset+idx+0])&7;
			
			idx++; if (idx >= size) return;
			
			boolean extFlag1 = false;
			boolean extFlag2 = false;
			
			if (t == true)
			{
				// MPEG-2 video-specific header extension
				extFlag1 = ((buf[offset+idx+0]>>6)&1) == 1;
				// The second extension flag sits in the fourth byte of the first extension word
				// and must be read before idx moves past that word.
				extFlag2 = ((buf[offset+idx+3]>>6)&1) == 1;
				
				idx += 4; if (idx >= size) return;
				
				if (extFlag2)
				{
					idx += 4; if (idx >= size) return;
				}
				
				if (extFlag1)
				{
					// extension data length is given in 32-bit words
					idx += (buf[offset+idx]&0xff)<<2; if (idx >= size) return;
				}
			}
					
			if (currentPacket != null)
			{
				// picture coding type: I frames are key frames, B and D frames are disposable
				int frameType = 2;
				
				// Example: p of 1 gives frame type 1, p of 3 or 4 gives 3, and any other value
				// keeps 2; it is set on every packet, so the last fragment's value wins.
				if (p == 1)
				{
					frameType = 1;
				}
				else if (p == 3 || p == 4)
				{
					frameType = 3;
				}
				
				currentPacket.setFrameType(frameType);
				
				// Without time sync the fragment's data is not added, but the picture object
				// remains and is flushed on the next timestamp change.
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
						currentPacket.addFragment(new PacketFragment(buf, offset+idx, fraglen));	// add all the video data												
				}
			}

		} 
		catch(Exception e3)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("",-29-11) + e3.toString());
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
