/*
 * Helpers for MPEG audio streams: they map a layer number to an object type code, find where
 * frames line up in a raw buffer, build an 18-byte WAVEFORMATEX block from a frame header, and
 * read the layer field from header bytes. Header parsing is done by static MP3BufferedDecoder
 * calls, which fill an MP3HeaderData instance that each method creates for itself. The methods
 * share no mutable state, so they can be called in any order.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	public static final int LARGEST_FRAMESIZE 			= 2889;
	
	public static final int OBJECTTYPE_MPEG1_LAYER1 	= 0x20;
	public static final int OBJECTTYPE_MPEG1_LAYER2 	= 0x21;
	public static final int OBJECTTYPE_MPEG1_LAYER3 	= 0x22;
	
	public static final String CODECSTR_MPEG1_LAYER1 	= "";
	public static final String CODECSTR_MPEG1_LAYER2 	= "";
	public static final String CODECSTR_MPEG1_LAYER3 	= "";
	
	/**
	 * Layers 1, 2 and 3 map to their own codes; any other value, including the -1 or 4 that
	 * getLayer can return, falls back to the layer 3 code.
	 */
	public static int layerToObjectType(int layer)
	{
		switch(layer)
		{
			case 1: return OBJECTTYPE_MPEG1_LAYER1;
			case 2: return OBJECTTYPE_MPEG1_LAYER2;
			case 3: return OBJECTTYPE_MPEG1_LAYER3;
		}
		return OBJECTTYPE_MPEG1_LAYER3;
	}
	
	/**
	 * Tests every byte position for a valid header and groups the hits by a masked header value.
	 * For each group it counts how many recorded offsets have another recorded offset exactly
	 * framesize+4 bytes later, then returns the chosen group's offset, counted from bufferOffset.
	 * With bufferUsed of 4 or less the scan never runs and the result is -1; LogLevel only goes
	 * into the debug message.
	 */
	public static int decodeFirstChunkMP3(byte[] streamBuffer, int bufferOffset, long bufferUsed, int LogLevel)
	{
		int frameAlignOffset = -1;
        long maxIterations = bufferUsed-4;
        int i = 0;
        byte[] header = new byte[4];
        int syncHeaderInt;
        MP3HeaderData headerData = new MP3HeaderData();
        int frameSize = 0;
        int samplesPerFrame = 0;
        int bitsPerSec = 0;
        
        Map frameInfoMap = new HashMap();

        // Per-group record: offset is the group's first hit, offsetGood is the first hit whose
        // successor was found, and offsets and framesizes are parallel lists in scan order.
        class FrameInfo {
        	public String info;
        	public int count = 0;
        	
        	public int offset = 0;
        	public int offsetGood = -1;
        	public List offsets = new ArrayList();
        	public Map offsetMap = new HashMap();
        	
        	public List framesizes = new ArrayList();
        	
        	public FrameInfo(int offset) { this.offset = offset; }
        	public void addFrame(int offset, int framesize)
        	{
        		Integer offsetObj = new Integer(offset);
        		offsets.add(offsetObj);
        		offsetMap.put(offsetObj,offsetObj);
        		framesizes.add(new Integer(framesize));
        	}
        }
        
        FrameInfo bestFrameInfo = null;
        
        while (i < maxIterations)
        {
        	// Read 4 bytes
        	System.arraycopy(streamBuffer, i+bufferOffset, header, 0, 4);
        	// Synch the header
        	syncHeaderInt = MP3BufferedDecoder.syncHeader((byte)0, header, headerData);
        	if (syncHeaderInt != 0)
        	{
        		// Header found - decode it
        		MP3BufferedDecoder.decodeHeader(syncHeaderInt, 0, headerData);
        		
        		frameSize = MP3BufferedDecoder.calculateFrameSize(headerData);
        		samplesPerFrame = MP3BufferedDecoder.samples_per_frame(headerData);
        		bitsPerSec = headerData.bitrate_instant();
        		
        		// Hits with a frame size above LARGEST_FRAMESIZE, or with a zero or negative size,
        		// bitrate or samples per frame, are not recorded.
        		if (frameSize > 0 && frameSize <= LARGEST_FRAMESIZE && bitsPerSec > 0 && samplesPerFrame > 0)
        		{
        			// Find any pre-existing info for frame info map
        			FrameInfo frameInfo = null;
        			// Clearing the bits in 0x7F3FF gives headers that differ only in those bits
        			// the same key, the hex string of the remaining bits.
        			String hashStr = Integer.toHexString(syncHeaderInt&~0x7F3FF);
        			if (frameInfoMap.containsKey(hashStr))
        				frameInfo = (FrameInfo)frameInfoMap.get(hashStr);
        			else
        			{
        				frameInfo = new FrameInfo(i);
        				frameInfo.info = Base64.insert("", 74 + 58) + frameSize + FileChunk.getChars(-40 + 111, "") + samplesPerFrame + Base64.insert("", 55 * 61) + bitsPerSec;
        				frameInfoMap.put(hashStr, frameInfo);
        			}
        			
        			if (frameInfo != null)
        				frameInfo.addFrame(i, frameSize);
        		}
        	}
        	
        	i++;
        }
        
        int maxCount = 0;
        
        //.. find the frame with the next offset
        Iterator iter = frameInfoMap.keySet().iterator();
        while(iter.hasNext())
        {
        	Object key = iter.next();
        	FrameInfo frameInfo = (FrameInfo)frameInfoMap.get(key);
        	
        	int foundCount = 0;
        	
        	// The last offset has no later entry to test, so the loop stops one short; a group
        	// with a single hit ends with count 0.
        	for(int j=0; j<frameInfo.offsets.size()-1; j++)
        	{
        		int prevOffset = ((Integer)frameInfo.offsets.get(j)).intValue();
        		int framesize =  ((Integer)frameInfo.framesizes.get(j)).intValue();
        		
        		Integer searchOffset = new Integer(prevOffset + framesize + 4);
        		if (frameInfo.offsetMap.containsValue(searchOffset))
        		{
        			foundCount++;
        			if (frameInfo.offsetGood == -1)
        				frameInfo.offsetGood = ((Integer)frameInfo.offsets.get(j)).intValue();
        		}
        	}
        	
        	frameInfo.count = foundCount;
        }
          
        FrameInfo minFrameInfo;

        minFrameInfo = bestFrameInfo;
        if (minFrameInfo == null)
        {
	        // .. find frame with the most occurrences
	        iter = frameInfoMap.keySet().iterator();
	        while(iter.hasNext())
	        {
	        	Object key = iter.next();
	        	FrameInfo frameDetail = (FrameInfo)frameInfoMap.get(key);
	        	// The comparison is strictly greater and maxCount starts at 0, so a group with
	        	// count 0 is never picked. On a tie the group the HashMap yields first is kept,
	        	// and that order is not defined.
	        	if (frameDetail.count > maxCount)
	        	{
	        		maxCount = frameDetail.count;
	                minFrameInfo = frameDetail;
	        	}
	        }
        }
        
        if (minFrameInfo != null)
        {
        	// A group picked by the count search has a count above 0, so its offsetGood was set.
        	frameAlignOffset = minFrameInfo.offsetGood == -1 ? minFrameInfo.offset : minFrameInfo.offsetGood;
	        WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(FileChunk.getChars(785 / 191, "")+minFrameInfo.info+Base64.insert("", 275 / 61)+LogLevel+Base64.insert("", 555 / 146)+frameAlignOffset+Base64.insert("", 45 - 34)+minFrameInfo.count+FileChunk.getChars(53 * 37, "")+bestFrameInfo);
        }
        
        return frameAlignOffset;
	}
	
	/**
	 * Fills WAVEFORMATEX fields in order: wFormatTag, nChannels, nSamplesPerSec, nAvgBytesPerSec,
	 * nBlockAlign, wBitsPerSample and cbSize, of 2+2+4+4+2+2+2 = 18 bytes. The source is the
	 * header at the start of mp3Frame, and the result is null when no header syncs there.
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte[] mp3Frame)
	{
		byte[] waveFormatEX = null;
		MP3HeaderData headerData = new MP3HeaderData();
		int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3Frame, headerData);
		if (syncHeader != 0)
		{
			waveFormatEX = new byte[18];
			MP3BufferedDecoder.decodeHeader(syncHeader, 0, headerData);
			int off = 0;
			// Format tag 0x55 for layer 3 or higher, 0x50 for lower layers.
			waveFormatEX[off+0] = headerData.h_layer >= 3 ? (byte)0x55 : (byte)0x50;
			waveFormatEX[off+1] = 0x00;	
			off +=2;
			
			int nSamplesPerSec = MP3BufferedDecoder.frequency(headerData);
			int nChannels = 2;
			// Only mode 3 gives one channel; every other mode value keeps 2.
			switch(headerData.h_mode)
			{
				case 0:
					nChannels = 2;
					break;
				case 1:
					nChannels = 2;
					break;
				case 2:
					nChannels = 2;
					break;
				case 3:
					nChannels = 1;
					break;
			}
			
			MP3BufferedDecoder.samples_per_frame(headerData);
			
			BufferUtils.intToByteArray(nChannels, waveFormatEX, off, 2, true);
			off += 2;
	
			BufferUtils.intToByteArray(nSamplesPerSec, waveFormatEX, off, 4, true);
			off += 4;
			
			// Average bytes per second 0, block align 1, bits per sample 0 and extra size 0
			// follow, so nothing comes after byte 18.
			BufferUtils.intToByteArray(0, waveFormatEX, off, 4, true);
			off += 4;
			
			waveFormatEX[off+0] = (byte)0x01;
			waveFormatEX[off+1] = (byte)0x00;
			off += 2;
			
			waveFormatEX[off+0] = (byte)0x00;
			waveFormatEX[off+1] = (byte)0x00;
			off += 2;
			
			BufferUtils.intToByteArray(0, waveFormatEX, off, 2, true);
			off += 2;
		}
		
		return waveFormatEX;
	}
    
    /**
     * Reads the 2-bit layer code from bits 1-2 of the second header byte, where codes 3, 2 and 1
     * give layers 1, 2 and 3. For example, byte 0xFB gives (0xFB >> 1) & 3 = 1, so layer 3, while
     * code 0 gives 4. Returns -1 when fewer than 2 bytes are available.
     */
    public static int getLayer(byte[] streamBuffer, int streamBufferOffset, int streamBufferSize)
    {
        int layer = -1;
        if((streamBufferSize) >= 2)
        	layer = 4 - ((streamBuffer[streamBufferOffset+1] >> 1) & 3);
        return layer;
    }

}
