/*
 * Turns FLV-style audio and video packets into an MPEG transport stream, optionally wrapped in
 * RTP, and sends it on a transport track. handleAMFPacket is the entry point. It reads tuning
 * properties on the first call, re-sends PAT and PMT on a wall-clock interval, and groups audio
 * frames or converts a video frame to start-code form. Each PES packet is cut into 188-byte TS
 * packets. prepareBlock hands out slots in a shared block buffer, and sendBlock transmits a block
 * once it is full or when a flush is forced. extractStreamInfo must run beforehand for the PMT
 * stream types and PCR placement to reflect the real codecs.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Per-stream packetizer: every field below is mutable state carried between calls, so one instance
 * serves one outgoing stream.
 */
public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Fixed size of every TS packet; each slot in the block and every packet assembled below fills
	 * exactly this many bytes.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * Size of the RTP header reserved at the front of a block when isRTPWrapped is set.
	 */
	public static final int TS_RTPHEADER = 12;
	/**
	 * 71 is 0x47, the byte that opens every TS packet.
	 */
	public static final int TS_SYNCBYTE = 71;
	
	/**
	 * Default packets per block: 7 × 188 = 1316 payload bytes, or 1328 with the RTP header.
	 */
	public static final int TS_PACKETPERBLOCK = 7;
	/**
	 * Default number of audio frames collected before they are written as one PES packet.
	 */
	public static final int TS_AUDIOGROUPCOUNT = 3;
	/**
	 * Milliseconds of wall-clock time allowed between PAT/PMT repeats; compared against
	 * System.currentTimeMillis in handleAMFPacket.
	 */
	public static final int PATINTERVAL = 90;
	public static final int PCRINTERVAL = 36;

	/**
	 * Track that carries the transport stream; it is looked up lazily, and no media is packetized
	 * while it is null.
	 */
	protected RTPTrack transportTrack = null;
	/**
	 * Wall-clock time of the last PAT/PMT send; -1 forces a send on the first call.
	 */
	protected long lastPAT = -1;
	
    /**
     * Block currently being filled. prepareBlock allocates a new zero-filled array each time it
     * starts one, so no slot is ever reused.
     */
    protected byte[] block = null;

    /**
     * Number of TS packets placed in the current block, counting the one being written.
     */
    protected int pcount = 0;
    /**
     * Byte offset of the current TS packet's slot in block; every write below is relative to it.
     */
    protected int pptr = 0;

    /**
     * Default PIDs; the same values are passed to fillPMT, so the PMT and the packet headers
     * agree.
     */
    protected int videoPID = 0x100;
    protected byte videoStreamID = (byte)0xe0;	// 1110 0000
    protected int videoCodec = -1;
    
    protected int audioPID = 0x101;
    protected int dataPID = 0x102;
    protected byte audioStreamID = (byte)0xc0;	// 1100 0000
    protected int audioCodec = -1;
    protected int audioObjectType = -1;
    
    /**
     * Four-bit continuity counters kept in a long. -1 makes the first packet carry 1, and & 0xF
     * wraps the value, e.g. 16 is written as 0.
     */
    protected long videoCCounter = -1;
    protected long audioCCounter = -1;
    /**
     * Shared by PAT and PMT, and incremented once per pair in sendPatAndPmt.
     */
    protected long patCCounter = 0;

    /**
     * AAC decoder configuration taken from the sequence-header packet. Raw AAC frames are dropped
     * until it is set.
     */
    protected AACFrame aacFrame = null;
    /**
     * SPS and PPS split from the AVC sequence header, inserted ahead of keyframes that lack them.
     */
    protected H264CodecConfigParts h264CodecConfigPart = null;
    protected H264CodecConfigInfo h264CodecConfigInfo = null;
    
    /**
     * Last audio and video media times in milliseconds, fed to computePCRTimecode.
     */
    protected long lastAudioTimecode = -1;
    protected long lastVideoTimecode = -1;
    /**
     * Last PCR value handed out, used to keep PCRs from going backwards.
     */
    protected long lastPCRTimecode = -1;

    /**
     * While true, the next PCR adaptation field sets the 0x80 discontinuity flag; cleared after
     * the first packet of that kind.
     */
    protected boolean isFirstAudioPacket = true;
    protected boolean isFirstVideoPacket = true;

    /**
     * Accumulates audio frames until mpegtsAudioGroupCount of them are ready.
     */
    protected WaitingAAC waitingAAC = new WaitingAAC();
    
    /**
     * Set once the stream properties have been read, so the lookup happens only on the first
     * handleAMFPacket call.
     */
    protected boolean inited = false;
    
    /**
     * Milliseconds subtracted from the PCR so it runs behind the PTS values it accompanies.
     */
    protected int pcrBufferTime = 750;
    protected boolean mpegtsFlushEveryPacket = false;
    protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
    /**
     * A value of 1 writes every audio frame as its own PES packet.
     */
    protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	/**
	 * When set, PES length fields are written as 0 and video PES packets are no longer split at
	 * the 16-bit limit.
	 */
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
    protected boolean debugAACTimecodes = false;
    /**
     * Enables sample-count based AAC timestamps instead of the millisecond timecode times 90.
     */
    protected boolean moreAccurateTimecodes = true;
    /**
     * Stream types that override the codec-derived ones in the PMT when set to a value of 0 or
     * more.
     */
    protected int audioStreamType = -1;
    protected int videoStreamType = -1;
    
    protected int nalUnitLen = 4;
    
	public RTPPacketizerMPEGTS()
	{
		super();
		// Payload type placed in the RTP header and the SDP: 33 is the static RTP type for MPEG-2
		// transport streams.
		sdpTypeId = 33;
	}

    /**
     * Points pptr at the next free 188-byte slot. When no block exists, or all
     * mpegtsPacketsPerBlock slots are used, the full block is sent first and a new one is started.
     * Example with RTP wrapping and 7 per block: calls return offsets 12, 200, …, 1140, and the
     * eighth call sends 1328 bytes and restarts at 12. The callers pass transportTrack as
     * videoTrack.
     */
    private final void prepareBlock(OutputStream out, RTPTrack videoTrack, long timecode)
    {
    	if (block == null || pcount >= mpegtsPacketsPerBlock)
    	{
    		if (block != null)
    		{
    			sendBlock(out, videoTrack, false, timecode);
    		}
    		
    		// The RTP header space sits in front of the packets, so sendBlock can fill it in place
    		// without copying.
    		block = new byte[(isRTPWrapped?TS_RTPHEADER:0)+(mpegtsPacketsPerBlock * TS_PACKETLEN)];
            pcount = 1;
            pptr = (isRTPWrapped?TS_RTPHEADER:0);
    	}
    	else
    	{
    		pcount++;
    		pptr += TS_PACKETLEN;
    	}
    }
    
    /**
     * Sends whatever packets the block holds and drops it, so the next prepareBlock starts a fresh
     * block.
     */
    private final void flushBlock(OutputStream out, RTPTrack videoTrack, boolean force, long timecode)
    {
    	if (block != null)
    		sendBlock(out, videoTrack, force, timecode);
    	
    	block = null;
    }

    /**
     * Transmits the block with only the filled slots counted, so a partial block sends just pcount
     * packets. A full block sent from prepareBlock carries the timestamp of the call that found it
     * full, i.e. of the packet that opens the next block.
     */
    private final void sendBlock(OutputStream out, RTPTrack videoTrack, boolean force, long timecode)
    {
    	if (block != null)
    	{
	    	if (isRTPWrapped)
	    	{
				long videoSSRC = videoTrack.getSSRC();
				// The RTP header is written only now, when the block is sent, and the shared
				// sequence number advances once per block.
				fillHeader(block, false, sequence, timecode, videoSSRC, sdpTypeId);
	    		sequence++;
	    	}
	    		
			int len = (isRTPWrapped ? TS_RTPHEADER : 0) + (pcount * TS_PACKETLEN);
			videoTrack.sendRTPMessage(out, block, 0, len);
    	}
    }
   
    /**
     * Writes a PAT and then a PMT into two consecutive slots, both using patCCounter as their
     * continuity counter. Stream types come from the codecs recorded by extractStreamInfo unless a
     * property overrides them.
     */
    private final int sendPatAndPmt(OutputStream out, IMediaStream stream, RTPTrack videoTrack, long timecode)
    {
    	int sentBytes = 0;
    	
    	prepareBlock(out, transportTrack, timecode);
        sentBytes += TS_PACKETLEN;
        // The returned total also feeds handleAMFPacket's sentBytes, which decides whether the
        // final flush runs.
        TransportStreamUtils.fillPAT(block, pptr, patCCounter);
        
        sentBytes += TS_PACKETLEN;
    	int tempVideoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
    	int tempAudioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);
    	
    	// Property-supplied stream types win over the codec-derived ones.
    	if (audioStreamType >= 0)
    		tempAudioStreamType = audioStreamType;
    	if (videoStreamType >= 0)
    		tempVideoStreamType = videoStreamType;
    	
    	prepareBlock(out, transportTrack, timecode);
        sentBytes += TS_PACKETLEN;
        TransportStreamUtils.fillPMT(block, pptr, patCCounter, videoPID, audioPID, tempVideoStreamType, tempAudioStreamType);
        
        sentBytes += TS_PACKETLEN;
        patCCounter++;
        
        return sentBytes;
    }

    /**
     * Derives the PCR in milliseconds. It takes the earlier of the last audio and video times, or
     * whichever exists, never below the previous PCR and never negative, then subtracts
     * pcrBufferTime when the value is at least that large. Example: audio 2000, video 1980, buffer
     * 750 gives 1230, which is stored in lastPCRTimecode.
     */
    private final long computePCRTimecode()
    {
    	long pcrTimecode = -1;
		// Using the minimum keeps the clock from passing the slower of the two streams.
		if(lastAudioTimecode>=0 && lastVideoTimecode>=0)
        {
			pcrTimecode = Math.min(lastAudioTimecode, lastVideoTimecode);
        }
		else if (lastAudioTimecode>=0)
		{
			pcrTimecode = lastAudioTimecode;
		}
		else if (lastVideoTimecode>=0)
		{
			pcrTimecode = lastVideoTimecode;
		}
		
		// This floor is applied before the buffer is subtracted, against a stored value that
		// already had the buffer removed.
		if (lastPCRTimecode != -1)
		{
			if (pcrTimecode < lastPCRTimecode)
				pcrTimecode = lastPCRTimecode;
		}			

		if (pcrTimecode < 0)
			pcrTimecode = 0;
		
    	// Values below the buffer stay unchanged rather than going negative, e.g. 400 stays 400
    	// with a 750 buffer.
    	if (pcrTimecode >= pcrBufferTime)
    		pcrTimecode -= pcrBufferTime;
    	
    	// Remembered so later calls never return a smaller PCR before the buffer step.
    	lastPCRTimecode = pcrTimecode;
    	
    	return pcrTimecode;
    }
    
    /**
     * Packetizes one audio or video packet and returns the byte count credited to the TS packets
     * it produced. The timecode is in milliseconds; multiplying by 90 gives the 90 kHz clock used
     * for PTS, DTS and RTP, e.g. 1000 ms becomes 90000.
     */
    public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack videoTrack, AMFPacket amfPacket, long timecode)
    {
    	int sentBytes = 0;
    	long timestamp = timecode*90;
    	// timestamp of the last block that was prepared, used for the final flush
    	long blockTimestamp = timestamp;
		
    	// Reads the configuration once. If no stream is passed, it is resolved through the track's
    	// RTP stream, and the defaults above remain when no properties exist.
    	if (!inited)
    	{
    		if (stream == null)
	    		stream = videoTrack.getRTPStream().getStream();
    		
    		if (stream != null)
    		{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					// pcrBufferTime is read under two keys. The second read takes the first result
					// as its default, so the second key wins when both are set.
					pcrBufferTime = props.getPropertyInt(Base64.insert("", 1 + 126), pcrBufferTime);
					pcrBufferTime = props.getPropertyInt(Base64.insert("", 41 * 53), pcrBufferTime);
					
					mpegtsPacketsPerBlock = props.getPropertyInt(FileChunk.getChars(-57 - -5, ""), mpegtsPacketsPerBlock);
			        mpegtsAudioGroupCount = props.getPropertyInt(FileChunk.getChars(432 / 106, ""), mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = props.getPropertyBoolean(Base64.insert("", 45 * 43), mpegtsFlushEveryPacket);
					debugAACTimecodes = props.getPropertyBoolean(FileChunk.getChars(32 + 25, ""), debugAACTimecodes);
			        mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.insert("", 331 / 65), mpegtsAlwaysSendZeroPacketLen);
                    moreAccurateTimecodes = props.getPropertyBoolean(Base64.insert("", 105 + 108), moreAccurateTimecodes);
					

			        videoPID = props.getPropertyInt(FileChunk.getChars(55 - 53, ""), videoPID);	
					// Stream IDs are masked to one byte because they are written directly as the
					// PES stream_id.
					videoStreamID = (byte)(props.getPropertyInt(FileChunk.getChars(31 * 7, ""), videoStreamID)&0xff);
					videoStreamType = props.getPropertyInt(FileChunk.getChars(71 + 115, ""), videoStreamType);
			
					audioPID = props.getPropertyInt(FileChunk.getChars(-37 - 38, ""), audioPID);	
					audioStreamID = (byte)(props.getPropertyInt(Base64.insert("", 55 * 49), audioStreamID)&0xff);
					audioStreamType = props.getPropertyInt(FileChunk.getChars(7 - -23, ""), audioStreamType);

			        if (mpegtsFlushEveryPacket)
				        WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(FileChunk.getChars(-59 - 59, "")+mpegtsFlushEveryPacket);							
				}
			}
						
			// Set even when no stream or properties were found, so the lookup is not retried.
			inited = true;
    	}
		
		long now = System.currentTimeMillis();
		// PAT/PMT is repeated whenever more than PATINTERVAL milliseconds of wall time have passed
		// since the last send, regardless of media time, so receivers joining mid-stream can find
		// the program.
		if (lastPAT == -1 || (now-lastPAT) > PATINTERVAL)
		{
			lastPAT = now;
			sentBytes += sendPatAndPmt(out, stream, videoTrack, timestamp);
		}

		// The transport track is looked up once by name from the RTP stream and cached.
		if (transportTrack == null)
		{
			transportTrack = videoTrack.getRTPStream().getTrack(FileChunk.getChars(106 - 4, ""));
		}

		// Any break out of this labelled block skips the rest of the packetizing and falls through
		// to the optional flush at the end.
		handlePacket:
		if (transportTrack != null)
		{
			videoTrack.getRTPStream();
			
			// Every branch below reads the first two payload bytes, so shorter packets are
			// ignored.
			if (amfPacket.getSize() < 2)
				break handlePacket;
			
			int packetType = amfPacket.getType();
			int byte0 = amfPacket.getFirstByte();
			int byte1 = amfPacket.getSecondByte();

            /* AUDIO */
    		if (packetType == 8)
    		{
    			// Audio packet. This local codec id comes from the packet itself; the field of the
    			// same name, set by extractStreamInfo, is what drives the PMT.
    			byte[] data = amfPacket.getData();
    			int datalen = amfPacket.getSize();
    			int audioCodec = FLVUtils.getAudioCodec(byte0);

    			// Codec 10 with byte1 not equal to 1 is an AAC sequence header (byte1 0) or
    			// another non-frame packet. Only the header is decoded, and neither produces
    			// output.
    			if(audioCodec==10 && byte1!=1)
    			{
    				if(byte1==0)
    					aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
    				break handlePacket;
    			}
    			else if(audioCodec==10 && aacFrame==null)
    			{
    				// we don't have a config yet. 
    				break handlePacket;
    			}
    			else if(audioCodec==10)
    			{
                    // Tracks AAC time in samples. If the predicted time of this frame is within 1
                    // ms of the incoming timecode, the PTS is computed from samples. Otherwise the
                    // sample counter is reset from the timecode, and a sample-rate change also
                    // resets it.
                    if (moreAccurateTimecodes){
                        if(lastAACSampleRate!=-1 && lastAACSampleRate==aacFrame.getSampleRate()){
                            // Example at 44100 Hz with 1024-sample frames: last 44100 + 1024 =
                            // 45124 samples, which is 1023 ms. An incoming 1023 ms gives diff 0,
                            // so the PTS becomes 45124 × 90000 / 44100 ≈ 92090 instead of 1023 ×
                            // 90 = 92070.
                            long calcTs = lastAACTimecode+aacFrame.getSampleCount();
                            long newTimestamp = Math.round(calcTs * 1000.0/lastAACSampleRate);
                            
                            int diffTs = (int) Math.abs(newTimestamp-timecode);
                            
                            // this will tell us how many millis off our calculation unadjusted is.
                            if(debugAACTimecodes)
                            	System.out.println(Base64.insert("", 27 - -24)+diffTs+FileChunk.getChars(13 * 63, "")+newTimestamp+""+timecode+""+lastAACSampleRate);
                            
                            // Within 1 ms the drift from millisecond rounding is corrected; a
                            // larger gap, such as after a seek or lost frames, falls back to the
                            // incoming time.
                            if(diffTs<=1){
                            	// use the new value to correct the timestamp.
								timestamp = Math.round((double)(calcTs * 90000L)/lastAACSampleRate);
                                lastAACTimecode = calcTs;
                            } else {
                            	// use the incomming value to determine new lastAACTimecode
                                lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
                                if(debugAACTimecodes)
                                	System.out.println(FileChunk.getChars(1245 / 254, "")+diffTs+FileChunk.getChars(724 / 177, "")+lastAACTimecode);
                            }
                        } else {
                            // First AAC frame, or a new sample rate: the sample counter is seeded
                            // from the millisecond timecode, e.g. 2000 ms at 48000 Hz gives 96000.
                            lastAACSampleRate = aacFrame.getSampleRate();
                            lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
                        }
                    }
    				
    				// ADTS frame length counts its 7-byte header plus the raw AAC bytes after the
    				// 2 FLV audio bytes, e.g. a 302-byte packet gives 307.
    				aacFrame.setSize(datalen-2+7);
    				byte[] frameHeader=new byte[7];
    				AACUtils.frameToDTSBuffer(aacFrame, frameHeader, 0);
    				
    				// Two fragments per AAC frame, the ADTS header and the payload referenced in
    				// place, while fragmentCount counts frames, not fragments.
    				waitingAAC.fragments.add(new PacketFragment(frameHeader, 0, frameHeader.length));
    				waitingAAC.byteCount+=frameHeader.length;
    				waitingAAC.fragments.add(new PacketFragment(data, 2, datalen-2));
    				waitingAAC.byteCount+=datalen-2;
    				waitingAAC.fragmentCount++;				
    				
    				// The group's PTS is that of its first frame; later frames only update the
    				// last values.
    				if(waitingAAC.startTimecode==-1)
    				{
    					waitingAAC.startTimecode = timecode;
    					waitingAAC.startTimestamp = timestamp;
    				}
    				waitingAAC.lastTimecode = timecode;
    				waitingAAC.lastTimestamp = timestamp;
    			}
    			else if(audioCodec==2)
    			{
    				// Codec 2 (MP3) frames are queued without their single FLV header byte and
    				// need no added header.
    				waitingAAC.fragments.add(new PacketFragment(data, 1, datalen-1));
    				waitingAAC.byteCount += datalen-1;
    				waitingAAC.fragmentCount++;
    				
    				if(waitingAAC.startTimecode==-1)
    				{
    					waitingAAC.startTimecode = timecode;
    					waitingAAC.startTimestamp = timestamp;
    				}
    				waitingAAC.lastTimecode = timecode;
    				waitingAAC.lastTimestamp = timestamp;
    			}
    			else
    			{
    				// if we don't recognize the audio type, we won't even try and package it.
    				break handlePacket;
    			}
                    			
				// Only once enough frames are queued is one PES packet built from all of them, cut
				// into as many TS packets as needed.
				if(waitingAAC.fragmentCount>=mpegtsAudioGroupCount)
    			{
    				// Audio reports its clock to the PCR calculation only when a group is written,
    				// using the group's first frame time.
    				lastAudioTimecode = waitingAAC.startTimecode;
    				
    				int totalDatalen = waitingAAC.byteCount;
    				long pts = waitingAAC.startTimestamp;
    				long dts = pts;
    				boolean hasDTS = false;
    				int srcBufferLen = 0;

    				// pull the first packet to work with. should always have at least one.
    				PacketFragment pf = waitingAAC.fragments.remove(0);
    				int srcIdx = 0;
    				int srcOffset = pf.getOffset();
    				int srcLen = pf.getLen();
    				byte[] srcBuffer = pf.getBuffer();
    				
    				boolean startNewPES = true;
    				long pcrTimecode = pts;
    				boolean sendPCR = false;
    				// PCR travels with audio only when extractStreamInfo saw no video codec;
    				// otherwise video packets carry it.
    				if (this.videoCodec == -1)
    				{
    					sendPCR = true;
    					pcrTimecode = computePCRTimecode();
    				}
    				
    				// repeat until all groups sent.
    				do
    				{
    					// update the timestamp for the beginning of the next block
    					blockTimestamp = pts;
						
						// Each pass claims one 188-byte slot, which may cause the previous full
						// block to be sent with this PTS.
						prepareBlock(out, transportTrack, blockTimestamp);
		                sentBytes += TS_PACKETLEN;
		                
		                // required to start the block
		                int ptr = 0;
		                block[pptr+ptr] = TS_SYNCBYTE; ptr++;
		                
		                // 0x40 is the payload-unit-start flag, set only on the packet that opens
		                // the PES. The top 5 PID bits share this byte, and the low 8 bits follow.
		                block[pptr+ptr] = (byte)(((startNewPES?0x40:0) + (0x1F&(audioPID>>8))));	ptr++;
		                block[pptr+ptr] = (byte)(audioPID&0xFF);	ptr++;
		                
		                if(audioCCounter==-1)
		                	audioCCounter = 1;
		                else
		                	audioCCounter++;
		                // 0x10 means payload present; the adaptation-field bit 0x20 is OR-ed in
		                // later when padding or a PCR is added.
		                block[pptr+ptr] = (byte)(0x10 + (audioCCounter&0xF)); ptr++;
		                
		                // if start, the PES packet w/ DTS. 
		                int pesHeaderLen = 0;
		                if(startNewPES)
		                {
		                	// PES header is 9 fixed bytes (start code, stream id, length, two flag
		                	// bytes, header length) plus 5 for PTS or 10 for PTS and DTS, so 14
		                	// here.
		                	int tempDataLen = (hasDTS?10:5);
			    			pesHeaderLen = 9 + tempDataLen;
			    		}

		                // Space left for payload after the 4-byte TS header and any PES header,
		                // e.g. 188 − 4 − 14 = 170 on the first packet.
		                int maxAdaptLen = (TS_PACKETLEN-ptr-pesHeaderLen);
		                int maxRootCopyLen = maxAdaptLen;
		                if(maxRootCopyLen>(totalDatalen-srcBufferLen))
		                	maxRootCopyLen=(totalDatalen-srcBufferLen);

		                
		                // we're sending PCR in this packet. if we don't hae anythign else to add, the_
		                // length will be 0
						if(sendPCR)
						{
							// PCR packet: the adaptation field takes 8 bytes (length byte, flags
							// byte, 6-byte PCR) plus stuffing so that header, field, PES header
							// and data total exactly 188.
							block[pptr+3] |= 0x20; // tell the packet to contain the adaptation field;
						
							
							int copyLen = maxAdaptLen-8;
			                if(copyLen>(totalDatalen-srcBufferLen))
			                	copyLen=(totalDatalen-srcBufferLen);
		                
	                        // Example: 100 data bytes in the first packet give copyLen 100 and
	                        // fillLen 188 − (4 + 100 + 14 + 8) = 62, so the adaptation length byte
	                        // is 69 and 4 + 1 + 69 + 14 + 100 = 188.
	                        int fillLen = TS_PACKETLEN-(ptr+copyLen+pesHeaderLen+8);

			                if(fillLen<0)
			                    fillLen=0;
							
	                        // The length byte counts what follows it: 1 flags byte, 6 PCR bytes
	                        // and the stuffing.
	                        block[pptr+ptr] = (byte)(7+fillLen&0xFF);	ptr++;
			                // 0x10 flags a PCR, and 0x80 adds the discontinuity indicator on the
			                // very first audio packet.
			                block[pptr+ptr] = (byte)(isFirstAudioPacket?0x90:0x10); ptr++;
	
			                // Converts milliseconds to 90 kHz and shifts left by 7, so the lowest
			                // base bit lands in bit 7 of the last byte. That bit is merged with
			                // 0x7E, the reserved bits, into the fifth PCR byte.
			                long pcrVal = pcrTimecode*90<<7;
			                byte[] bytes = BufferUtils.longToByteArray(pcrVal);
							
	                        block[pptr+ptr+4] = (byte)(0x7E + (0x80&bytes[7]));
	                        block[pptr+ptr+3] = (byte)(0xFF&bytes[6]);
	                        block[pptr+ptr+2] = (byte)(0xFF&bytes[5]);
	                        block[pptr+ptr+1] = (byte)(0xFF&bytes[4]);
	                        block[pptr+ptr+0] = (byte)(0xFF&bytes[3]);
	
	                        // Six PCR bytes are reserved; the sixth is not written and keeps the
	                        // zero of the freshly allocated block.
	                        ptr+=6;
	                        
	                        if (fillLen > 0)
	                        {
	                        	System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+ptr, fillLen);
	                        	ptr+=fillLen;
	                        }

		                    // Update the packet Len
		                    maxRootCopyLen=TS_PACKETLEN-ptr-pesHeaderLen;
		                    if(maxRootCopyLen>(totalDatalen-srcBufferLen))
		                        maxRootCopyLen=(totalDatalen-srcBufferLen);
		                    sendPCR = false;
						}
						// We can put another PES header here byt we have to set up an adaptation field to do so
						else if((ptr+maxRootCopyLen+pesHeaderLen)<TS_PACKETLEN)
						{
	                        // Without a PCR, a short final packet is padded with an adaptation
	                        // field so the data ends exactly at byte 188. Example: 50 bytes left
	                        // with no PES header gives fillLen 134, written as length 133, flags 0
	                        // and 132 stuffing bytes.
	                        int fillLen = TS_PACKETLEN-(ptr+maxRootCopyLen+pesHeaderLen);
			            	block[pptr+3] |= 0x20; // tell the packet to contain the adaptation field;

							// A single spare byte is absorbed by a zero-length adaptation field,
							// which is just the length byte.
							if(fillLen>1)
	                        {
	                            fillLen--;
	                            block[pptr+ptr] = (byte)(fillLen&0xFF);	ptr++;
	                            block[pptr+ptr] = 0; ptr++;
	                            
	                            fillLen--;
	                            if (fillLen > 0)
	                            {
	                            	System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+ptr, fillLen);
	                            }
	                            ptr+=fillLen;
	                        }
	                        else
	                        {
	                            block[pptr+ptr] = 0;	ptr++;
	                        }
	                    }

		                // The packet header needs to be updated
		                sendPCR = false;
		                // Writes the PES header only in the first TS packet of this PES.
		                if(startNewPES)
			            {
			                block[pptr+ptr] = 0;	ptr++;
			                block[pptr+ptr] = 0;	ptr++;
			                block[pptr+ptr] = 1;	ptr++;
			                block[pptr+ptr] = audioStreamID;	ptr++;

			                // write the packet len
			                int tempDataLen = (hasDTS?10:5);
			    			// The PES length counts everything after the length field: 3 flag
			    			// bytes, the timestamps and the data. Example: 1200 audio bytes with
			    			// PTS only give 1208.
			    			int packetLen = totalDatalen+tempDataLen+3;

			    			// A zero length means unbounded, which PES permits when the length is
			    			// not stated.
			    			if (mpegtsAlwaysSendZeroPacketLen)
		                		packetLen = 0;

		    		        BufferUtils.intToByteArray(packetLen, block, pptr+ptr, 2);
		    		        ptr+=2;

		    		        // 0x80 is the fixed '10' marker; 0x80 in the next byte means PTS only,
		    		        // 0xC0 means PTS and DTS.
		    		        block[pptr+ptr] = (byte) 0x80;	ptr++;			    			
			    			block[pptr+ptr] = (byte) (hasDTS?0xC0:0x80);	ptr++;
			    			block[pptr+ptr] = (byte) tempDataLen;	ptr++;

			                // 33-bit timestamp spread over 5 bytes with a marker bit of 1 after
			                // each piece. The top byte carries 0x20 for PTS only or 0x30 for a PTS
			                // followed by a DTS.
			                long ti=pts;
			                block[pptr+ptr+4] = (byte)((((ti&0x7F) <<1)+1));  ti>>=7;
			                block[pptr+ptr+3] = (byte)((ti&0xFF)); ti>>=8;
			                block[pptr+ptr+2] = (byte)((((ti&0x7F) <<1)+1)); ti>>=7;
			                block[pptr+ptr+1] = (byte)((ti&0xFF)); ti>>=8;
			                block[pptr+ptr+0] = (byte)((((ti&7) <<1)+1 + (hasDTS?0x30:0x20)));
			                ptr+=5;

			                // Inside this branch hasDTS is always true, so the DTS prefix is 0x10.
			                if(hasDTS)
			                {
				                ti=dts;
				                block[pptr+ptr+4] = (byte)((((ti&0x7F) <<1)+1));  ti>>=7;
				                block[pptr+ptr+3] = (byte)((ti&0xFF)); ti>>=8;
				                block[pptr+ptr+2] = (byte)((((ti&0x7F) <<1)+1)); ti>>=7;
				                block[pptr+ptr+1] = (byte)((ti&0xFF)); ti>>=8;
				                block[pptr+ptr+0] = (byte)((((ti&7) <<1)+1 + (hasDTS?0x10:0x20)));
				                ptr+=5;
			                }

			                //Update this for the first packet in the series
			                startNewPES = false;	
			    		}
			    			
                        do
                        {
                            // Copies from the current fragment until the packet is full or all
                            // queued bytes are out, moving to the next fragment when one is used
                            // up.
                            int copyLen = maxRootCopyLen;
                            if (copyLen > (srcLen-srcIdx))
                            	copyLen = (srcLen-srcIdx);        
                            
            	 			System.arraycopy(srcBuffer, srcOffset+srcIdx, block, pptr+ptr, copyLen);
	
            	 			srcIdx += copyLen;
            	 			ptr += copyLen;
            	 			
            	 			srcBufferLen += copyLen;
            	 			maxRootCopyLen -= copyLen;
		                	
                            // When the last fragment is used up, srcIdx resets and the loop ends
                            // because srcBufferLen reaches totalDatalen.
                            if (srcIdx >= srcLen)
                            {
        		                srcIdx = 0;
        		                
        		                if(waitingAAC.fragments.size()>0)
        		                {
                    				pf = waitingAAC.fragments.remove(0);
                    				srcOffset = pf.getOffset();
                    				srcLen = pf.getLen();
                    				srcBuffer = pf.getBuffer();
        		                }
                            }
                        }while ((ptr < TS_PACKETLEN) && srcBufferLen < totalDatalen);
			    			
			    		// The discontinuity flag applies only to the first PCR-bearing audio
			    		// packet.
			    		isFirstAudioPacket = false;
    				}
    				while(srcBufferLen < totalDatalen);
    				
    				// Empties the queue so the next frame opens a new group. The startTimecode
    				// reset lets the next frame set fresh start times.
    				waitingAAC.clear();  				
    			}
    		}
    		
            /* VIDEO */
    		if (packetType == 9)
    		{
    			// Video packet: the time is recorded for PCR use before anything else, even for
    			// sequence headers.
    			lastVideoTimecode = timecode;
    			
            	// The local codec shadows the field set by extractStreamInfo. Codec 7 with byte1 1
            	// is an AVC frame; any other codec is also handled by this branch.
            	int videoCodec = FLVUtils.getVideoCodec(byte0);
            	byte[] data = amfPacket.getData();
            	int datalen = amfPacket.getSize();
            	
            	
				// byte1 0 for codec 7 is the AVC sequence header, handled at the end instead of
				// being packetized.
				if(videoCodec!=7 || byte1==1)
	            {
					int timeAdjust = FLVUtils.getVideoTimecodeOffset(data);
	            	// The composition offset makes PTS = (timecode + offset) × 90 and DTS =
	            	// timecode × 90. For example, 1000 ms with +40 gives PTS 93600 and DTS 90000;
	            	// with no offset, only a PTS is written.
	            	long ts = timecode*90;
	            	long ets = ts;

	            	if (timeAdjust != 0)
	            		ets = (timecode + timeAdjust)*90;
	            	
	            	boolean hasDTS = (timeAdjust != 0);
	            	
					// NAL units start after the 5-byte FLV video header. Each is preceded by a
					// length field whose size comes from the decoded AVC configuration, 4 bytes by
					// default.
					int pos = 5;
					int nalUnitLen = 4;
					if(this.h264CodecConfigInfo != null)
					{
						nalUnitLen = this.h264CodecConfigInfo.nalUnitLen;
					}
						
					int nalDataLen = 0;
					int nalCount = 0;
					
					boolean hasPPS = false;
					boolean hasSPS = false;
					boolean hasAD = false;
					
					List<PacketFragment> packetFragments = new ArrayList<PacketFragment>();
					
					// Four-byte start code 00 00 00 01 that replaces each length prefix, turning
					// the frame into start-code form; its fragment is shared by every unit.
					byte[] tagPrefix = new byte[4];
					tagPrefix[3] = 1;
					
					// PES payload cap: 65522 + 3 + 10 header bytes = 65535, so the 16-bit PES
					// length never overflows even with a DTS.
					int chunkThreshold = 65522;
					
					// Parsing stops on a zero or negative length, or on a length that runs past
					// the packet, so a damaged unit and anything after it are dropped.
					while(pos+nalUnitLen<=datalen)
					{
						int nalUnitDataLen = BufferUtils.byteArrayToInt(data, pos, nalUnitLen);
						pos+=nalUnitLen;
						
						// The unit type is the low 5 bits of the first NAL byte: 7 is SPS, 8 is
						// PPS, 9 is access unit delimiter.
						if(nalUnitDataLen<=0 || pos+nalUnitDataLen>datalen)
							break;
						
						int nalUnitType = data[pos] & 0x1F;
						
						if (nalUnitType == 7)
						{
							hasSPS = true;
						}
						else if (nalUnitType == 8)
						{
							hasPPS = true;
						}
						else if (nalUnitType == 9)
						{
							hasAD = true;
						}
						
						// Fragments reference the packet data in place; nalDataLen totals the
						// bytes that will be emitted, start codes included.
						packetFragments.add(new PacketFragment(tagPrefix, 0, tagPrefix.length));
						packetFragments.add(new PacketFragment(data, pos, nalUnitDataLen));
						
						nalDataLen += nalUnitDataLen + tagPrefix.length;
						nalCount++;
						
						pos+=nalUnitDataLen;
						if(pos>=datalen)
							break;
					}

					int tailIdx=0;
					int frameType = FLVUtils.getFrameType(byte0);
					
					// tailIdx is where SPS/PPS insertions begin. It follows the delimiter, either
					// the one added here or the delivered one, whose start code and unit are taken
					// to be the first two fragments.
					if (!hasAD)
					{
						if (hasAD == false)
						{
							// prepend an access unit delimiter
							byte[] bytes = new byte[tagPrefix.length+2];
							bytes[3] = 1;
							bytes[tagPrefix.length] = 9;
							
							// The delimiter's payload byte holds the picture-type bits plus the
							// trailing stop bit. Keyframes (type 1) get 0x10, frame type 3 gets
							// 0x50, and all others get 0x30.
							if(frameType==1)
								bytes[tagPrefix.length+1] = 0x10;
							else if(frameType==3)
								bytes[tagPrefix.length+1] = 0x50;
							else
								bytes[tagPrefix.length+1] = 0x30;
							
							packetFragments.add(tailIdx++,new PacketFragment(bytes, 0, bytes.length));
							nalDataLen += bytes.length;
							nalCount++;
	
							hasAD = true;
						}					
					}
					else
					{
						// skip the existing access unit delimiter
						tailIdx += 2;
					}

					
					// Keyframes missing SPS or PPS get them from the stored configuration, placed
					// right after the delimiter so decoders can start at this frame.
					if(frameType == 1 && (!hasPPS || !hasAD))
					{
						if (frameType == 1 && !hasSPS && h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
						{
							hasSPS = true;
							packetFragments.add(tailIdx++,new PacketFragment(tagPrefix, 0, tagPrefix.length));
							nalDataLen += tagPrefix.length;
							
							packetFragments.add(tailIdx++, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
							nalDataLen += h264CodecConfigPart.sps.length;
							nalCount++;
						}
						// Every stored PPS is inserted, each with its own start code.
						if (frameType == 1 && !hasPPS && h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
						{
	        	       		// placing SPS/PPS right before the keyframes
							for (byte[] pps : h264CodecConfigPart.ppss)
							{
								hasPPS = true;
								packetFragments.add(tailIdx++,new PacketFragment(tagPrefix, 0, tagPrefix.length));
								nalDataLen += tagPrefix.length;
	
		        	   			packetFragments.add(tailIdx++,new PacketFragment(pps, 0, pps.length));
		        	   			nalDataLen += pps.length;
		        	   			nalCount++;
							}
						}
					}
					
					// The frame is split into PES packets of at most packetLenMax bytes. Example:
					// 150000 bytes become PES payloads of 65522, 65522 and 18956, each with the
					// same PTS/DTS.
					if(nalCount>0)
					{
						int packetLenMax = chunkThreshold;
		                if(this.mpegtsAlwaysSendZeroPacketLen)
		        			packetLenMax = Integer.MAX_VALUE;
						
						int srcBufferLen = 0;
						int srcIdx = 0;
						
						PacketFragment pf = packetFragments.remove(0);
	    				int srcOffset = pf.getOffset();
	    				int srcLen = pf.getLen();
	    				byte[] srcBuffer = pf.getBuffer();
	    	            
	    	            int curNALCount = 0;
	    	            // One PCR value per frame, repeated in the first TS packet of each PES
	    	            // packet.
	    	            long pcrTimeCode = computePCRTimecode();
	    				
	    				do
	    				{
		    				// Each PES packet restarts with a header and a PCR adaptation field.
		    				boolean startNewPES = true;
		    				boolean sendPCR = true;
		    				int pesBytesSent = 0;
	    					
		    	            // Payload of this PES packet: the rest of the frame, capped at
		    	            // packetLenMax.
		    	            int nextLen = nalDataLen-srcBufferLen;
		                    if(nextLen>packetLenMax)
		                    	nextLen=packetLenMax;
		                    
		    	            // Counts PES packets within this frame, so that only the first gets
		    	            // the data-alignment flag.
		    	            curNALCount++;
		    	            
		    	            do
		    	            {
			                    blockTimestamp = timestamp;
								
		                        prepareBlock(out, transportTrack, blockTimestamp);
		                        sentBytes += TS_PACKETLEN;
		                        
		                        // required to start the block
		                        int ptr = 0;
		                        block[pptr+ptr] = TS_SYNCBYTE; ptr++;
		                        
		                        block[pptr+ptr] = (byte)(((startNewPES?0x40:0) + (0x1F&(videoPID>>8))));	ptr++;
		                        block[pptr+ptr] = (byte)(videoPID&0xFF);	ptr++;
		                        
		                        // Video has its own continuity counter, since it is counted per
		                        // PID.
		                        if(videoCCounter==-1)
		                        	videoCCounter = 1;
		                        else
		                        	videoCCounter++;
		                        
		                        block[pptr+ptr] = (byte)(0x10 + (videoCCounter&0xF)); ptr++;
		                        
		                        // if start, the PES packet w/ DTS. 
		                        int pesHeaderLen = 0;
		                        if(startNewPES)
		                        {
			    		        	int tempDataLen = (hasDTS?10:5);
			    		        	pesHeaderLen = 9 + tempDataLen;
			    		        }
	
		                        int maxAdaptLen = (TS_PACKETLEN-ptr-pesHeaderLen);
		                        int maxRootCopyLen = maxAdaptLen;
		                        if(maxRootCopyLen>(nextLen-pesBytesSent))
		                        	maxRootCopyLen=(nextLen-pesBytesSent);
	
		                        
		                        // we're sending PCR in this packet. if we don't hae anythign else to add, the_
		                        // length will be 0
								if(sendPCR)
								{
									block[pptr+3] |= 0x20; // tell the packet to contain the adaptation field;
								
									
									// Same 8-byte PCR adaptation field and stuffing layout as in
									// the audio path, but sized against this PES packet's
									// remaining bytes.
									int copyLen = maxAdaptLen-8;
					                if(copyLen>(nextLen-pesBytesSent))
					                	copyLen=(nextLen-pesBytesSent);
				                
			                        int fillLen = TS_PACKETLEN-(ptr+copyLen+pesHeaderLen+8);
	
					                if(fillLen<0)
					                    fillLen=0;
									
			                        block[pptr+ptr] = (byte)(7+fillLen&0xFF);	ptr++;
					                // Adds the random-access flag 0x40 on keyframes, beside the
					                // PCR flag and the first-packet discontinuity flag.
					                block[pptr+ptr] = (byte)((isFirstVideoPacket?0x90:0x10) | (frameType==1?0x40:0)); ptr++;
			
					                long pcrVal = pcrTimeCode*90<<7;
					                byte[] bytes = BufferUtils.longToByteArray(pcrVal);
									
			                        block[pptr+ptr+4] = (byte)(0x7E + (0x80&bytes[7]));
			                        block[pptr+ptr+3] = (byte)(0xFF&bytes[6]);
			                        block[pptr+ptr+2] = (byte)(0xFF&bytes[5]);
			                        block[pptr+ptr+1] = (byte)(0xFF&bytes[4]);
			                        block[pptr+ptr+0] = (byte)(0xFF&bytes[3]);
			
			                        ptr+=6;
			                        
			                        if (fillLen > 0)
			                        {
			                        	System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+ptr, fillLen);
			                        	ptr+=fillLen;
			                        }
	
			                        // Update the packet Len
			                        maxRootCopyLen=TS_PACKETLEN-ptr-pesHeaderLen;
			                        if(maxRootCopyLen>(nextLen-pesBytesSent))
			                            maxRootCopyLen=(nextLen-pesBytesSent);
			                        sendPCR = false;
								}
								// We can put another PES header here byt we have to set up an adaptation field to do so
								else if((ptr+maxRootCopyLen+pesHeaderLen)<TS_PACKETLEN)
								{
			                        int fillLen = TS_PACKETLEN-(ptr+maxRootCopyLen+pesHeaderLen);
					            	block[pptr+3] |= 0x20; // tell the packet to contain the adaptation field;
	
									if(fillLen>1)
			                        {
			                            fillLen--;
			                            block[pptr+ptr] = (byte)(fillLen&0xFF);	ptr++;
			                            block[pptr+ptr] = 0; ptr++;
			                            
			                            fillLen--;
			                            if (fillLen > 0)
			                            {
			                            	System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr+ptr, fillLen);
			                            }
			                            ptr+=fillLen;
			                        }
			                        else
			                        {
			                            block[pptr+ptr] = 0;	ptr++;
			                        }
			                    }
	
				                // The packet header needs to be updated
				                sendPCR = false;
				                if(startNewPES)
					            {
				                    block[pptr+ptr] = 0;	ptr++;
				                    block[pptr+ptr] = 0;	ptr++;
				                    block[pptr+ptr] = 1;	ptr++;
				                    block[pptr+ptr] = videoStreamID;	ptr++;
	
				                    // write the packet len
					    			int tempDataLen = (hasDTS?10:5);
				    		        // Example: a 65522-byte chunk with DTS gives 65522 + 10 + 3 =
				    		        // 65535.
				    		        int packetLen = nextLen+tempDataLen+3;

				                    if (mpegtsAlwaysSendZeroPacketLen)
				                		packetLen = 0;

				                    else if(packetLen>=65536)
				                        System.out.println(FileChunk.getChars(6 + 54, "")+packetLen);
				    		        BufferUtils.intToByteArray(packetLen, block, pptr+ptr, 2);
				    		        ptr+=2;
	
				    		        // 0x84 sets data_alignment_indicator on the PES packet that
				    		        // opens the frame; continuation PES packets use 0x80.
				    		        block[pptr+ptr] = (byte) ((curNALCount>1)?0x80:0x84);	ptr++;			    			
					    			block[pptr+ptr] = (byte) (hasDTS?0xC0:0x80);	ptr++;
					    			block[pptr+ptr] = (byte) tempDataLen;	ptr++;
	
					                // The composition time, ets, goes in the PTS slot and the
					                // decode time, ts, in the DTS slot.
					                long ti=ets;
				                    block[pptr+ptr+4] = (byte)((((ti&0x7F) <<1)+1));  ti>>=7;
				                    block[pptr+ptr+3] = (byte)((ti&0xFF)); ti>>=8;
				                    block[pptr+ptr+2] = (byte)((((ti&0x7F) <<1)+1)); ti>>=7;
				                    block[pptr+ptr+1] = (byte)((ti&0xFF)); ti>>=8;
				                    block[pptr+ptr+0] = (byte)((((ti&7) <<1)+1 + (hasDTS?0x30:0x20)));
				                    ptr+=5;
	
					                if(hasDTS)
					                {
						                ti=ts;
						                block[pptr+ptr+4] = (byte)((((ti&0x7F) <<1)+1));  ti>>=7;
						                block[pptr+ptr+3] = (byte)((ti&0xFF)); ti>>=8;
						                block[pptr+ptr+2] = (byte)((((ti&0x7F) <<1)+1)); ti>>=7;
						                block[pptr+ptr+1] = (byte)((ti&0xFF)); ti>>=8;
						                block[pptr+ptr+0] = (byte)((((ti&7) <<1)+1 + (hasDTS?0x10:0x20)));
						                ptr+=5;
					                }
	
					                //Update this for the first packet in the series
					                startNewPES = false;	
					    		}
					    			
		                        // Stops at the end of the TS packet, the end of this PES chunk or
		                        // the end of the frame, whichever comes first.
		                        do
		                        {
		                            int copyLen = maxRootCopyLen;
		                            if (copyLen > (srcLen-srcIdx))
		                            	copyLen = (srcLen-srcIdx);        
		                            
		            	 			System.arraycopy(srcBuffer, srcOffset+srcIdx, block, pptr+ptr, copyLen);
			
		            	 			srcIdx += copyLen;
		            	 			ptr += copyLen;
		            	 			
		            	 			srcBufferLen += copyLen;
		            	 			maxRootCopyLen -= copyLen;
		            	 			pesBytesSent += copyLen;
		                        	
		                            if (srcIdx >= srcLen)
		                            {
		        		                srcIdx = 0;
		        		                
		        		                // Fragments are taken in order, so inserted delimiter, SPS
		        		                // and PPS units come out before the frame's own units.
		        		                if(packetFragments.size()>0)
		        		                {
		                    				pf = packetFragments.remove(0);
		                    				srcOffset = pf.getOffset();
		                    				srcLen = pf.getLen();
		                    				srcBuffer = pf.getBuffer();
		        		                }
		                            }
		                        }while ((ptr < TS_PACKETLEN) && pesBytesSent < nextLen && srcBufferLen < nalDataLen);
	
					    		// Only the first video packet ever written carries the
					    		// discontinuity flag.
					    		isFirstVideoPacket = false;
		    				}
		    				while(pesBytesSent < nextLen && srcBufferLen < nalDataLen);
		    			}
		    			while(srcBufferLen < nalDataLen);
		    		}					
				}
				else if (byte1 == 0)
				{
					// The AVC sequence header is kept both as raw SPS/PPS and as decoded info;
					// only nalUnitLen is used here, to size the frame's length prefixes.
					h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, datalen-5);
					h264CodecConfigInfo = H264Utils.decodeAVCC(data, 5);
				}
    		}
		}

    	// With mpegtsFlushEveryPacket, a partly filled block is sent at the end of every call that
    	// produced output, trading larger blocks for lower latency.
    	if (transportTrack != null && sentBytes > 0 && mpegtsFlushEveryPacket)
		{
			flushBlock(out, transportTrack, false, blockTimestamp);
		}
    	
    	return sentBytes;
    }
    
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack videoTrack)
	{
		int flushedBytes = 0;
		
		return flushedBytes;
	}	

	/**
	 * Records the codecs that sendPatAndPmt maps to PMT stream types and that decide whether audio
	 * carries the PCR.
	 */
	@Override
	public void extractStreamInfo(RTPTrack videoTrack, AMFPacket amfPacket, AMFPacket amfPacketVideoConfig)
	{
		if (amfPacket != null)
		{
			if (amfPacket.getType() == 8)
			{
				audioCodec = FLVUtils.getAudioCodec(amfPacket);
				if (audioCodec == 10)
				{
					// The AAC object type is read from the config packet argument, past its 2 FLV
					// header bytes; the PMT audio stream type may depend on it.
					if ((amfPacketVideoConfig != null) && (amfPacketVideoConfig.getSize() > 2))
					{
						byte[] data = amfPacketVideoConfig.getData();
						if (data != null){
							AACFrame frame = AACUtils.decodeAACCodecConfig(data, 2);
							
							if (frame != null)
							{
								audioObjectType = frame.getProfileObjectType();
							}
						}
					}
				}
			}
			else if (amfPacket.getType() == 9)
			{
				videoCodec = FLVUtils.getVideoCodec(amfPacket);
			}
		}
	}

	/**
	 * Queue of audio frames waiting to be packed into one PES packet, with the first and last
	 * timecodes and timestamps of the group.
	 */
	class WaitingAAC
	{
		long startTimecode = -1;
		long startTimestamp = -1;
		long lastTimecode = -1;
		long lastTimestamp = -1;
		/**
		 * Counts frames, while byteCount sums all queued bytes, including ADTS headers.
		 */
		int fragmentCount = 0;
		int byteCount = 0;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();
		
		public  WaitingAAC()
		{
		
		}
		
		/**
		 * Resets for the next group. The timestamps are not cleared because they are rewritten
		 * whenever startTimecode is -1.
		 */
		public void clear()
		{
			startTimecode = -1;
			lastTimecode = -1;
			fragmentCount = 0;
			byteCount = 0;
			fragments.clear();	// arraylist - no need to alloc object
		}
	}

	/**
	 * Builds the SDP description for the transport track: payload type sdpTypeId with a 90000 Hz
	 * clock, matching the ×90 conversion used for all timestamps.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket amfPacketMetaData, AMFPacket amfPacketVideoConfig, int videoPayloadType, int rtpAudioChannels)
	{
		StringBuffer sdpBuffer = new StringBuffer();
		int timescale = 90000;
		try
		{
		    // The SDP text is assembled from helper-produced strings around the payload type and
		    // clock rate; a failure is logged and leaves the buffer partly filled.
		    sdpBuffer.append(Base64.insert("", 163 / 41)+sdpTypeId+Base64.insert("", 753 / 206) + timescale + Base64.insert("", 29 - -45));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.getChars(6 - -49, "") + e.toString());
		}

		// The returned info carries the same timescale and payload type written into the SDP text.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuffer.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}
}
