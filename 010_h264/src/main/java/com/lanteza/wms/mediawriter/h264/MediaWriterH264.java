/*
 * Records a stream's AAC or MP3 audio, H.264 video and AMF data packets into a QuickTime-style
 * file, which is finished by writing a moov atom. Each call to writePackets passes a batch to
 * writePacketsInternal. A start batch prepares the output and temp files. Every batch reads codec
 * details from its first buffers, interleaves packets by timecode, filters them, rebases their
 * timecodes and appends samples to the tracks held by one shared QTWriterContext. An end batch
 * flushes the temp data and writes the moov atom. setParent must be called before any batch,
 * because parentStream is used there without a null check.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	/**
	 * Supplies the output file, the properties, the client id and the application instance that is
	 * told when writing completes.
	 */
	private IMediaStream parentStream = null;
	private MediaWriterItem writerItem = null;
	/**
	 * Filled by putMetaData and replaced by setExtraMetadata; the write path shown here never
	 * reads it.
	 */
	private Map extraMetadata = new HashMap();
    /**
     * Read on a start batch to choose between versioning and deleting an existing output file when
     * not appending.
     */
    private boolean versionFile = false;
    /**
     * The three need*Info flags make codec setup happen once. Each is cleared only after its setup
     * actually runs, so an empty first buffer or a missing data track leaves it set for the next
     * batch.
     */
    private boolean needAudioInfo = true;
    private boolean needVideoInfo = true;
    private boolean needDataInfo = true;
    /**
     * The first written audio or video packet of each track is forced to timecode 0, so that each
     * track starts at zero in the file.
     */
    private boolean firstAudioPending = true;
    private boolean firstVideoPending = true;
    private boolean firstDataPending = true;
    private int audioCodecType = -1;
    private int videoCodecType = -1;
    /**
     * Count of header bytes skipped at the front of each video packet. It becomes 5 once H.264 is
     * detected.
     */
    private int videoNalLengthSize = 1;
    /**
     * Count of header bytes skipped at the front of each audio packet. It becomes 2 for AAC and
     * stays 1 otherwise.
     */
    private int audioHeaderSize = 1;
    private int placeholderCount = 1;
    /**
     * Shared by all batches; holds the tracks, the output path, the temp output and any state
     * loaded for append.
     */
    private QTWriterContext context = new QTWriterContext();
    private QTWriterContextTrack audioTrack = null;
    private QTWriterContextTrack videoTrack = null;
    private QTWriterContextTrack dataTrack = null;
	/**
	 * One running time per packet kind, passed to FLVUtils.interleavePackets on every batch so
	 * interleaving carries over between batches.
	 */
	private long[] interleaveTimes = new long[]{0L,0L,0L};
    private boolean warnAudioCodec = true;
    private boolean warnVideoCodec = true;
    /**
     * When set before a start batch, audio is held back and video is dropped until the first key
     * frame arrives.
     */
    private boolean waitForVideoKeyFrame = false;
    private boolean videoBufferedAhead = false;
    private boolean keyFrameFound = false;
    /**
     * Absolute timecode of the first packet actually written; every later packet is stored
     * relative to it.
     */
    private long baseTimecode = 0L;
    private boolean baseTimeSet = false;
    private double spareDuration = 0.0;
	/**
	 * Largest rebased timecode written on any track, in milliseconds, excluding
	 * appendDurationMillis.
	 */
	private long duration = 0L;
	private boolean debugLogging = false;
	/**
	 * Length of the file already present when appending, as reported by the context after
	 * loadForAppend; added to cue point times so they follow the old content.
	 */
	private long appendDurationMillis = 0L;
    private boolean recordData = true;
    private boolean recordOnMetaData = false;
    /**
     * Reset on every start batch and cleared after the completion notice, so the application is
     * told at most once per start/end pair.
     */
    protected boolean notifyWriteComplete = true;
    
   	/**
   	 * Stream properties are read only on the first batch; later property changes have no effect.
   	 */
   	private boolean loadProperties = true;
    
    public MediaWriterH264()
    {
		if (debugLogging)
		{
	        WMSLoggerFactory.getLogger(null).info(Base64.insert("", 730 / 169));		
	    }
    }

    public void setMediaWriterItem(MediaWriterItem item)
    {
		if (debugLogging)
		{
	        WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(42 + 16, "") + this.getClientLabel()+Base64.insert("", 121 + 80)+item);
	    }
    	this.writerItem = item;
    }

    public void setParent(IMediaStream stream)
    {
    	parentStream = stream;
    	
		if (debugLogging)
		{
	        WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(-61 - 27, "")+this.getClientLabel()+FileChunk.getChars(383 / 57, "")+stream);
	    }
    }

	/**
	 * Callers hand over their lists and get them back empty: every list is cleared after writing,
	 * with only events allowed to be null.
	 */
	public void writePackets(List audio, List video,
			List data, List audioTC, List videoTC,
			List dataTC, List events, boolean isStartPoint, boolean isEndPoint)
	{
		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(119 - 20, "")+this.getClientLabel()+FileChunk.getChars(31 - 9, "")+isStartPoint+Base64.insert("", 51 - 42)+isStartPoint);
		}

		this.writePacketsInternal(audio, video, data, audioTC, videoTC, dataTC, events, isStartPoint, isEndPoint);
        audio.clear();          
        video.clear();
        data.clear();
        audioTC.clear();
        videoTC.clear();
        dataTC.clear();
        
        if (events != null)
        	events.clear();
	}

    /**
     * Returns a fixed label when there is no parent stream or client, otherwise the client id as
     * text.
     */
    private final String getClientLabel()
    {
    	String clientLabel = Base64.insert("", 41 - -64);
    	
    	if (parentStream != null)
    	{
    		IClient client = parentStream.getClient();
    		
    		if (client != null)
    		{
    			clientLabel = client.getClientId()+"";
    		}
    	}
    	
    	return clientLabel;
    }

	/**
	 * audio, video and data lists are parallel to their timecode lists, index by index. startWrite
	 * opens a recording, and endWrite finishes the file. Both may be true on the same batch.
	 */
	public void writePacketsInternal(List<ByteBuffer> audioToWrite, List<ByteBuffer> videoToWrite, List<ByteBuffer> dataToWrite, List<Long> audioTimecodesToWrite, List<Long> videoTimecodesToWrite, List<Long> dataTimecodesToWrite, List eventsToWrite, boolean startWrite, boolean endWrite)
	{    		
		if (debugLogging)
		{
	        WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(-61 - -42, "")+this.getClientLabel()+FileChunk.getChars(819 / 119, "")+startWrite+Base64.insert("", 31 * 55)+startWrite+Base64.insert("", 71 + 28)+parentStream.isAppend());
	    }

        WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.insert("", 337 / 68)+startWrite+Base64.insert("", 99 + 9)+endWrite+FileChunk.getChars(47 * 7, "")+audioToWrite.size()+Base64.insert("", 1003 / 239)+videoToWrite.size()+Base64.insert("", 4 + 13)+dataToWrite.size());
        
		// The temp file sits beside the output file, under the same path plus a fixed suffix.
		File outFile = parentStream.getStreamFileForWrite();
		File tmpFile = new File(outFile.getAbsolutePath()+FileChunk.getChars(67 + 84, ""));
		
		if (loadProperties)
		{
			if (parentStream != null)
			{
				WMSProperties	properties = parentStream.getProperties();
				recordData = properties.getPropertyBoolean(FileChunk.getChars(61 * 47, ""), recordData);
				recordOnMetaData = properties.getPropertyBoolean(FileChunk.getChars(-80 + 113, ""), recordOnMetaData);
			}
			
			loadProperties = false;
		}
		
		boolean isAppend = false;
		if (startWrite)
		{
	        WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.getChars(36 - 2, "")+outFile.getAbsolutePath()+FileChunk.getChars(42 + 39, "")+tmpFile.getAbsolutePath());
        	
	        // Local copy: a failed append load sets it to true for this call only, while the field
	        // keeps its configured value.
	        boolean versionFile = this.versionFile;
	        isAppend = parentStream.isAppend();
	        notifyWriteComplete = true;

	        context.setOutPath(outFile.getAbsolutePath());
	        
        	// A temp file left from an earlier recording is removed so the new one starts empty.
        	// Delete failures are ignored.
        	if (tmpFile.exists())
        	{
        		if (debugLogging)
        		{
        	        WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(51 * 63, "") + this.getClientLabel()+FileChunk.getChars(196 / 32, ""));
        	    }
        		try
        		{
        			tmpFile.delete();
        		}
        		catch(Exception e)
        		{
        		}
        	}


	        if (outFile.exists())
	        {
		        // Appending needs both files opened. If either open fails, isAppend stays true and
		        // the existing file is kept untouched.
		        if (isAppend)
		        {
		        	RandomAccessFile raf = null;
		        	RandomAccessFile tmpRaf = null;
		        	
		        	try
		        	{
			        	raf = new WowzaRandomAccessFile(outFile, FileChunk.getChars(153 / 31, ""));
		        	}
		        	catch(Exception e)
		        	{
		        		raf = null;
		        	}
		        	
		        	if (raf != null)
		        	{
			        	try
			        	{
			        		tmpRaf = new WowzaRandomAccessFile(tmpFile, FileChunk.getChars(103 - 4, ""));
			        	}
			        	catch(Exception e)
			        	{
			        		tmpRaf = null;
			        	}
			        	
			        	if (tmpRaf != null)
			        	{
			        		// When the existing file cannot be loaded for append, the recording
			        		// starts fresh and the old file is versioned rather than deleted.
			        		if (QTWriterUtils.loadForAppend(raf, tmpRaf, context) == false)
			        		{
			        			isAppend = false;
			        			versionFile = true;
			        		}
			        		appendDurationMillis = context.getAppendDurationMillis();
			        	}
		        	}
		        	
		        	if (tmpRaf != null)
		        	{
		        		try{tmpRaf.close();}catch(Exception e){}
		        		tmpRaf = null;
		        	}
		        	
		        	if (raf != null)
		        	{
		        		try{raf.close();}catch(Exception e){}
		        		raf = null;
		        	}
		        }
		        
	        	// A fresh recording over an existing file either versions it out of the way or
	        	// deletes it, depending on versionFile.
	        	if (isAppend == false)
	        	{
	        		if (versionFile)
	        		{
	        			FileUtils.versionFile(outFile);
					}
					else
					{
	        			try{outFile.delete();}catch(Exception e){}
					}
	        	}
	        }
	        else
	        {
	        	// No existing file means nothing to append to, whatever the stream asks for.
	        	isAppend = false;
	        }		        
		 }	
   		

	        	
         // Codec setup is based only on the first audio buffer of a batch.
         if (needAudioInfo && (audioToWrite.size() > 0))
         {
        	 long	audioTimecode = audioTimecodesToWrite.get(0);
        	 ByteBuffer firstAudioBuf = audioToWrite.get(0);

        	 if (firstAudioBuf.limit() > 0)
        	 {
        		 // The codec id is the high nibble of the first byte. The mask removes the sign
        		 // extension: a byte 0xAF shifts to 0xFA as an int and masks to 0x0A, which
        		 // selects AAC.
        		 audioCodecType = (firstAudioBuf.get(0) >> 4) & 0x0F;
	        	 String audioCodec = MediaUtils.audioCodecTypeToString(audioCodecType);
                 
	        	 WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.getChars(41 * 61, "")+audioTimecode+FileChunk.getChars(331 / 69, "")+Integer.toHexString(audioCodecType)+Base64.insert("", 51 * 25)+audioCodec+Base64.insert("", 1133 / 228)+audioHeaderSize);
	     
	             if (audioCodecType == 0x0A)
	             {
	            	 // AAC packets carry the codec byte plus an AAC packet-type byte, so sample
	            	 // data begins at offset 2.
	            	 audioHeaderSize = 1 + 1;
	
	            	 if (audioTrack == null)
	            		 audioTrack = context.getAudioTrack();
	                 QTWriterUtils.extractAACCodecInfoFromStream(parentStream, audioTrack, audioTimecode);
	             }
	             else if (audioCodecType == 0x02)
	             {
	            	 // MP3 details are read from the first packet's backing array itself, not from
	            	 // the stream.
	            	 byte[] audioBuf = audioToWrite.get(0).array();

	            	 if (audioTrack == null)
	            		 audioTrack = context.getAudioTrack();
	            	 QTWriterUtils.extractMP3CodecInfoFromPacket(audioBuf, audioTrack);
	             }
	             else
	             {
	                 WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.insert("", 51 * 37)+audioCodec);
	             }
	             
	             needAudioInfo = false;
        	 }
         }
         
         if (needVideoInfo && (videoToWrite.size() > 0))
         {
        	 long videoTimecode = videoTimecodesToWrite.get(0);
        	 ByteBuffer firstVideoBuf = videoToWrite.get(0);
        	 if (firstVideoBuf.limit() >0)
        	 {
	        	 // The video codec id is the low nibble of the first byte. For example, 0x17 gives
	        	 // 7, which selects H.264.
	        	 videoCodecType = firstVideoBuf.get(0) & 0x0F;
	        	 String videoCodec = MediaUtils.videoCodecTypeToString(videoCodecType);
                 
	        	 WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.insert("", 62 + 107)+videoTimecode+Base64.insert("", -18 - -58)+Integer.toHexString(videoCodecType)+FileChunk.getChars(-56 - -38, "")+videoCodec+Base64.insert("", 51 * 21)+videoNalLengthSize);
	             

	             if (videoCodecType == 0x07)
	             {
	                 // The skipped bytes are the codec byte, the AVC packet-type byte and three
	                 // bytes of composition time offset.
	                 videoNalLengthSize = 5;

	                 if (videoTrack == null)
	                	 videoTrack = context.getVideoTrack();
	                 QTWriterUtils.extractH264CodecInfoFromStream(parentStream, videoTrack, videoTimecode);
	          	 }
	             else
	             {
	            	 WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.getChars(53 - 51, "")+videoCodec);
	             }
	             
	             needVideoInfo = false;
        	  }
         }
         
         if (needDataInfo && (dataToWrite.size() > 0))
         {
        	// The data track is created on the first batch that has data. If the context gives
        	// none, the setup is retried on the next batch.
        	if (dataTrack == null)
        		dataTrack = context.getDataTrack();
        	
        	if (dataTrack != null)
        	{
	        	QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
	
	        	codecConfig.addDataType(Base64.insert("", 5 * 17));
	        	codecConfig.addDataType(FileChunk.getChars(-47 + 95, ""));
	    		dataTrack.addCodecConfig(codecConfig);
	    		dataTrack.setSampleType(3);
	    		// A timescale of 1000 makes data track timecodes plain milliseconds.
	    		dataTrack.setTimescale(1000L);
	    		needDataInfo = false;
        	}
         }
                  
        if (startWrite)
        {
        	// More than two video packets in the start batch sets videoBufferedAhead, which drops
        	// audio until the first key frame clears it. Without waitForVideoKeyFrame this never
        	// happens.
        	if (waitForVideoKeyFrame)
        		videoBufferedAhead = (videoToWrite.size() > 2) ? true : false;
        }
 
       	RandomAccessFile raf = null;
       	RandomAccessFile tmpRaf = null;

    	try
    	{
    		// Both files are opened and positioned at their end, so each batch appends after the
    		// previous one.
    		raf = new WowzaRandomAccessFile(outFile, FileChunk.getChars(60 - -20, ""));
    		raf.seek(raf.length());

    		tmpRaf = new WowzaRandomAccessFile(tmpFile, Base64.insert("", 68 - 35));
    		tmpRaf.seek(tmpRaf.length());

    		context.setTmpOut(tmpRaf);

           	if (startWrite)
           	{
           		// Appended files already have their header, which loadForAppend read into the
           		// context.
           		if (isAppend == false)
           			QTWriterUtils.writeNewFileHeader(raf, context);
           	}

	    	// Merges the three kinds, and any events, into one list ordered by timecode, using
	    	// interleaveTimes from earlier batches.
	    	List<AMFPacket> interleavePackets = (List<AMFPacket>)(List)FLVUtils.interleavePackets(audioToWrite, videoToWrite, dataToWrite, audioTimecodesToWrite, videoTimecodesToWrite, dataTimecodesToWrite, eventsToWrite, interleaveTimes);
	    	Iterator<AMFPacket> iter = interleavePackets.iterator();
	    	while(iter.hasNext())
	        {
	    		AMFPacket pkt = iter.next();
	          	
	        	long pktTimecode = pkt.getAbsTimecode();
	        	// Rebased against the first written packet and clamped at zero. For example, with
	        	// baseTimecode 5000, an absolute 4990 becomes 0 and 5040 becomes 40.
	        	pktTimecode -= baseTimecode;
	        	if (pktTimecode < 0)
	        		pktTimecode = 0;
	
	       		// Data packets are dropped when recordData is off, and onMetaData packets are
	       		// dropped unless recordOnMetaData is on.
	       		int pktType = pkt.getType();
	       		// data packets: onMetaData is only written when recordOnMetaData is set
	       		if ((pktType == AMFPacket.TYPE_DATA_AMF0 ||pktType == AMFPacket.TYPE_DATA_AMF3) && (recordData == false || (recordOnMetaData == false && FLVUtils.isOnMetadataPacket(pkt) == true)))
	     			continue;

	    		byte[] pktData = pkt.getData();
	    		int pktLen = pkt.getSize();
	    		
	    		if (pktLen <= 0)
	    			continue;
	    		
	    		int firstByte = pkt.getFirstByte();
	    		
	    		if (pktType == AMFPacket.TYPE_DATA_AMF0 || pktType == AMFPacket.TYPE_DATA_AMF3)
	    		{
                    // The first packet to pass the filters, of any kind, sets the base. Its own
                    // rebased timecode becomes 0, since baseTimecode was still 0 when it was
                    // rebased.
                    if (baseTimeSet == false)
                    {
                        baseTimecode = pktTimecode;
                        pktTimecode = 0;
                        baseTimeSet = true;
                    }

                    // Before the first data sample, a timing packet at time zero is written when
                    // the track supplies one.
                    if (firstDataPending)
                    {
                    	byte[] offsetData = dataTrack.getOnTimeCoordInfoPacket(0.00);
                    	if (offsetData != null)
                    	{
                    		dataTrack.addPacket(raf, offsetData, 0, offsetData.length, false, dataTrack.millisToTimecode(0L));
                    	}

                    	firstDataPending = false;
                    }             
                    
                    // Cue points get their embedded time rewritten to the rebased time plus the
                    // appended length. Any other packet makes this call return null and is written
                    // as it is.
                    AMFPacket offsetPacket = FLVUtils.updateOnCuePointTimecode(pkt, pktTimecode + appendDurationMillis);
                    if (offsetPacket != null)
                    {
                    	pktData = offsetPacket.getData();
                   		pktLen = offsetPacket.getSize();
                    }
                    
                    dataTrack.addPacket(raf, pktData, 0, pktLen, false, dataTrack.millisToTimecode(pktTimecode));
                    if (pktTimecode > duration)
                    {
                    	duration = pktTimecode;
                    }
	    		}
	    		else
	    		{
		    		if (pktType == AMFPacket.TYPE_AUDIO)
		    		{
		                int audioType = FLVUtils.getAudioCodec(firstByte);
		
		                if (audioType == 0x0A)
		                {
		                    // only raw AAC frames are written, not the sequence header
		                    if (pktLen >= 2)
		                    {
		                        int aacPacketType = pkt.getSecondByte();
		                        // Anything but AAC raw frames, packet type 1, is skipped, so
		                        // sequence headers never become samples. Packets shorter than two
		                        // bytes are not checked here.
		                        if (aacPacketType != 0x01)
		                        {
		                            continue;
		                        }
		                    }
		                }
		                else if (audioType != 0x02)
		                {
		                    if (warnAudioCodec)
		                    {
		                        String audioCodec = MediaUtils.audioCodecTypeToString(audioType);
		                        WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.getChars(53 - -25, "")+audioCodec);
		                        warnAudioCodec = false;
		                    }
		
		                    continue;
		                }
		                                
		            	// Audio is dropped while waiting for the first key frame of a video-heavy
		            	// start batch.
		            	if (videoBufferedAhead)
		                	continue;
		
		                if (baseTimeSet == false)
		                {
		                    baseTimecode = pktTimecode;
		                    pktTimecode = 0;
		                    baseTimeSet = true;
		                }
		
		                if (firstAudioPending)
		                {
		                    pktTimecode = 0;
		                    firstAudioPending = false;
		                }             
		    		
		                byte[] audioData = pktData;
		    			int audioHdrSize = audioHeaderSize;
		                // An AAC packet of 300 bytes becomes a 298-byte sample read from offset 2.
		                int dataSize = pktLen - audioHdrSize;
		                boolean isKeyFrame = false;
		                long audioTimecode = pktTimecode;
	
	                    audioTrack.addPacket(raf, audioData, audioHdrSize, dataSize, isKeyFrame, audioTrack.millisToTimecode(audioTimecode));
	                    
	                    if (pktTimecode > duration)
	                    {
	                    	duration = pktTimecode;
	                    }
		                
		    		}
		    		else if (pktType == AMFPacket.TYPE_VIDEO)
		    		{
		                int videoType = FLVUtils.getVideoCodec(firstByte);		    			
		
		                if (videoType == 0x07)
		                {
		                    // only AVC NAL unit packets are written
		                    if (pktLen >= 2)
		                    {
		                        int avcPacketType = pkt.getSecondByte();
		                        // Two-byte packets with bits 0x50 set in the first byte and packet
		                        // type 0 or 1 carry no frame data and are skipped. Otherwise only
		                        // packet type 1, NAL units, passes, which excludes the sequence
		                        // header.
		                        if (pktLen == 2 && ((firstByte & 0x50) == 0x50) && (avcPacketType == 0 || avcPacketType == 1))
		                        {
		                            continue;
		                        }
		                        else if (avcPacketType != 1)
		                        {
		                            continue;
		                        }
		                    }
		                }
		                else
		                {
		                    // Non-H.264 video is dropped, with one warning per writer.
		                    if (warnVideoCodec)
		                    {
		                        String videoCodec = MediaUtils.videoCodecTypeToString(videoType);
		                        WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.insert("", 1137 / 211)+videoCodec);
		                        warnVideoCodec = false;
		                    }
		
		                    continue;
		                }
		
		                int frameType = FLVUtils.getFrameType(firstByte);
		                boolean keyFrame = (frameType == FLVUtils.FLV_KFRAME) ? true : false;
	
		                // Until a key frame is found, non-key frames are dropped. The first key
		                // frame also releases any held-back audio.
		                if (waitForVideoKeyFrame)
		                {
			                if (keyFrameFound == false)
			                {
			                	if (keyFrame == false)
			                		continue;
			                	
			                	keyFrameFound = true;
			                	videoBufferedAhead = false;
			                }
	                    }
		                
		                if (baseTimeSet == false)
		                {
		                    baseTimecode = pktTimecode;
		                    pktTimecode = 0;
		                    baseTimeSet = true;
		                }
		
		                if (firstVideoPending)
		                {
		                    pktTimecode = 0;
		                    firstVideoPending = false;
		                }             
		    		
		                byte[] videoData = pktData;
		    			int videoHdrSize = videoNalLengthSize;
		                int dataSize = pktLen - videoHdrSize;
		    			long timecodeOffset = 0;
		    			long vtc = pktTimecode;
		    			
		    			// The composition offset can only be read when the packet is longer than
		    			// its 5-byte header.
		    			if (videoType == 0x07 && pktLen > 5)
		    			{
		    				long h264Offset = FLVUtils.getVideoTimecodeOffset(videoData);
		    				
		    				if (h264Offset != 0)
		    				{
		        				long vto = videoTrack.millisToTimecode(vtc+h264Offset);
		        				// Both times are converted separately and then subtracted, so the
		        				// offset matches the rounding of the track timecodes. For example,
		        				// with vtc 1000 and offset 66, the stored offset is ttc(1066)
		        				// minus ttc(1000).
		        				timecodeOffset = vto - videoTrack.millisToTimecode(vtc);
		    				}
		    			}
		                
	                    videoTrack.addPacket(raf, videoData, videoHdrSize, dataSize, keyFrame, videoTrack.millisToTimecode(vtc), timecodeOffset);
	                    
	                    if (pktTimecode > duration)
	                    {
	                    	duration = pktTimecode;
	                    }
		    		}
	    		}
	        }
	
    		if (endWrite)
	    	{	
	    		// Temp data must be flushed into the output before the moov atom is written after
	    		// it.
	    		QTWriterUtils.flush(raf, tmpRaf, context);
	    		QTWriterUtils.writeMOOVAtom(raf, context);
	    	}
		}
		catch(Exception x)
		{
	        // Any failure during the batch is logged, and the files are still closed below.
	        WMSLoggerFactory.getLogger(MediaWriterH264.class).error(Base64.insert("", -28 - -18)+outFile.getPath()+Base64.insert("", 31 * 27)+x.toString());
		    x.printStackTrace();
		}

    	if (raf != null)
    	{
	    	try{raf.close();}catch(Exception e){}
	    	raf = null;
    	}
    	
    	if (tmpRaf != null)
    	{
    		try{tmpRaf.close();}catch(Exception e){}
	    	tmpRaf = null;
    	}
    	
		if (endWrite)
		{
			try
			{
				// The temp file is only needed while recording, so it is removed once the file is
				// finished.
				if (tmpFile.exists())
					tmpFile.delete();
			}
			catch(Exception e)
			{
			}		

			// notifyWriteComplete stops a second end batch from repeating the notice until a new
			// start batch.
			if (parentStream != null && notifyWriteComplete)
			{
				parentStream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parentStream, outFile);

				notifyWriteComplete = false;
			}
        }

	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		if (debugLogging)
		{
	        WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(7 - -54, "") + this.getClientLabel()+"");
	    }
		// Returns the configured value, which a failed append load on a start batch does not
		// change.
		return this.versionFile;
	}

	public void setVersionFile(boolean versionableFile)
	{
		if (debugLogging)
		{
	        WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(1299 / 203, "") + this.getClientLabel()+FileChunk.getChars(29 + 56, "")+versionableFile);
	    }
		this.versionFile = versionableFile;
	}

	public void putMetaData(String key, AMFData value)
	{
		this.extraMetadata.put(key, value);
	}
	
	public boolean isWaitForVideoKeyFrame()
	{
		return this.waitForVideoKeyFrame;
	}
	
	/**
	 * Must be set before the start batch for videoBufferedAhead to be computed.
	 */
	public void setWaitForVideoKeyFrame(boolean pWait)
	{
		this.waitForVideoKeyFrame = pWait;
	}
	
	/**
	 * Milliseconds from the first written packet to the latest written one, across all tracks.
	 */
	public long getDuration()
	{
		return this.duration;
	}
	
	public boolean isRecordData() 
	{
		return recordData;
	}

	/**
	 * Also overwritten from the stream properties on the first batch, unless a property is absent.
	 */
	public void setRecordData(boolean recordData) 
	{
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData() {
		return recordOnMetaData;
	}

	/**
	 * Also overwritten from the stream properties on the first batch, unless a property is absent.
	 */
	public void setRecordOnMetaData(boolean recordOnMetaData) {
		this.recordOnMetaData = recordOnMetaData;
	}

}
