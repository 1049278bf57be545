/*
 * Builds 188-byte MPEG transport stream packets in place in a caller's buffer: PAT, PMT and
 * PCR-carrying packets. Unused tail bytes are padded from RTPMPEGTSFill.FILL. It also maps
 * internal codec numbers to the stream_type values written into the PMT, where 0 means the stream
 * is left out. Each fill method writes from offset onward and puts only the low 4 bits of the
 * caller's continuity count into the header. The caller therefore supplies and advances that count
 * and must leave TS_PACKETLEN bytes free at offset.
 */
package com.lanteza.wms.media.ts;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;

public class TransportStreamUtils
{
    /**
     * The unknown types are both 0, which fillPMT and fillPMT2 treat as no stream of that kind.
     */
    public static final int STREAM_TYPE_VIDEO_UNKNOWN = 0x00;
    public static final int STREAM_TYPE_AUDIO_UNKNOWN = 0x00;
    public static final int STREAM_TYPE_VIDEO_MPEG1 = 0x01;
    public static final int STREAM_TYPE_VIDEO_MPEG2 = 0x02;
    public static final int STREAM_TYPE_AUDIO_MPEG1 = 0x03;
    public static final int STREAM_TYPE_AUDIO_MPEG2 = 0x04;
    public static final int STREAM_TYPE_PRIVATE_SECTION = 0x05;
    public static final int STREAM_TYPE_PRIVATE_DATA = 0x06;
    public static final int STREAM_TYPE_AUDIO_AAC = 0x0F;
    public static final int STREAM_TYPE_AUDIO_HEAAC = 0x11;
    public static final int STREAM_TYPE_VIDEO_MPEG4 = 0x10;
    public static final int STREAM_TYPE_VIDEO_H264 = 0x1B;
    public static final int STREAM_TYPE_AUDIO_AC3 = 0x81;
    public static final int STREAM_TYPE_AUDIO_DTS = 0x8A;
	
    /**
     * Every packet builder pads its output out to exactly this many bytes from offset.
     */
    public static final int TS_PACKETLEN = 188;

    /**
     * Only codec 7 maps to H.264 (0x1B); any other codec yields 0, which leaves video out of the
     * PMT.
     */
    public static int videoCodecToStreamType(int videoCodec) 
    {
    	int videoStreamType = 0;
	
    	switch (videoCodec)
		{
	        case 7:
				videoStreamType = STREAM_TYPE_VIDEO_H264;
				break;
	    }

    	return videoStreamType;
   }
 
    /**
     * Same mapping, passing profile -1.
     */
    public static int audioCodecToStreamType(int audioCodec)
    {
    	return audioCodecToStreamType(audioCodec, -1);
    }

    /**
     * Codec 2 maps to MPEG-2 audio (0x04) and codec 10 maps to AAC (0x0F); any other codec yields
     * 0, which leaves audio out of the PMT.
     */
    public static int audioCodecToStreamType(int audioCodec, int profile)
    {
    	int audioStreamType = 0;
        
        switch (audioCodec)
        {
            case 2:
            	audioStreamType = STREAM_TYPE_AUDIO_MPEG2;
                break;
            case 10:
            	audioStreamType = STREAM_TYPE_AUDIO_AAC;
                break;
        }
        
        return audioStreamType;
   }

    /**
     * Copies length bytes of the fill pattern; length must not exceed FILL's length, or arraycopy
     * throws.
     */
    public static void fillBlock(byte[] buf, int offset, int length) 
    {
    	System.arraycopy(RTPMPEGTSFill.FILL, 0, buf, offset, length);
    }
    
    /**
     * Fills a PCR packet with an optional discontinuity flag. pcrMS*90 converts milliseconds to 90
     * kHz ticks, so 1000 ms gives 90000. The shift by 7 lines up the 33-bit PCR base so that
     * pcrBytes[3] to [6] and the top bit of pcrBytes[7] carry it, and 0x7e sets the six reserved
     * bits to one and clears the extension's high bit.
     */
    public static void fillPCR(byte[] buf, int offset, long continuityCount, boolean hasDiscontinuity, long pcrMS) 
    {
		byte[] adapField = {};

		int pktIdx = 0;
		System.arraycopy(adapField, 0, buf, offset+pktIdx, adapField.length);
		
		// adjust the continuity count
		buf[offset + pktIdx + 3] &= ~0x0F;
		// Only the low nibble of the count is kept, so a count of 17 is written as 1; the upper
		// nibble of header byte 3 is preserved.
		buf[offset + pktIdx + 3] |= (byte)(continuityCount&0x0F);

		// set the discontinuity bit in the adaption field
		if (hasDiscontinuity)
			buf[offset + pktIdx+5]|=0x80;

		// set the PCR value into the adaption field
		byte[] pcrBytes = BufferUtils.longToByteArray(pcrMS*90<<7);
		int pcri = 6;
        buf[offset + pktIdx+pcri+4]=(byte)((pcrBytes[7]&0x80)+0x7e);
        buf[offset + pktIdx+pcri+3]=(byte)(pcrBytes[6]&0xFF);
        buf[offset + pktIdx+pcri+2]=(byte)(pcrBytes[5]&0xFF);
        buf[offset + pktIdx+pcri+1]=(byte)(pcrBytes[4]&0xFF);
        buf[offset + pktIdx+pcri+0]=(byte)(pcrBytes[3]&0xFF);
        pktIdx+=adapField.length;

        fillBlock(buf, offset + pktIdx, TS_PACKETLEN-pktIdx);
    }

    /**
     * Chooses between two hex-coded templates depending on whether a video stream type is given,
     * copies it at offset, sets the continuity nibble and pads the rest of the packet.
     */
    public static void fillPATWrong(byte[] buf, int offset, long continuityCount, int vidStreamType, int audStreamType) 
    {
    	int pktIdx = 0;
    	buf[offset + pktIdx++]=(byte)0x47;
    	
    	byte[] patBytes = null;
    	if (vidStreamType == 0) //audio only
    		patBytes = BufferUtils.decodeHexString(Base64.insert("", 47*23));
    	else
    		patBytes = BufferUtils.decodeHexString(Base64.insert("", 2-34));
    	
    	System.arraycopy(patBytes, 0, buf, offset, patBytes.length);

		// adjust the continuity count
		buf[offset + pktIdx+3] &= ~0x0F;
		buf[offset + pktIdx+3] |= (byte)(continuityCount&0x0F);
		
		int offs = patBytes.length;
        fillBlock(buf, offset + offs, TS_PACKETLEN-offs);
    }

    /**
     * Content comes entirely from a fixed hex template, so only the continuity nibble varies
     * between calls. Padding starts right after the template, whose length must not exceed 188.
     */
    public static void fillPAT(byte[] buf, int offset, long continuityCount) 
    {
    	int pktIdx = 0;
    	
    	byte[] patBytes = BufferUtils.decodeHexString(Base64.insert("", 512/114));
    	
    	System.arraycopy(patBytes, 0, buf, offset, patBytes.length);

		// adjust the continuity count
		buf[offset + pktIdx+3] &= ~0x0F;
		buf[offset + pktIdx+3] |= (byte)(continuityCount&0x0F);
		
		int offs = patBytes.length;
        fillBlock(buf, offset + offs, TS_PACKETLEN-offs);
    }

    /**
     * Delegates with timedTextPid -1, so no ID3 descriptors or metadata stream entry are written.
     */
    public static void fillPMT(byte[] buf, int offset, long continuityCount, int vidPid, int audPid, int vidStreamType, int audStreamType) 
    {
    	fillPMT(buf, offset, continuityCount, vidPid, audPid, -1, vidStreamType, audStreamType);
    }

    /**
     * Writes a PMT on PID 0x0FFF for program 1. It leaves a zero placeholder for the section
     * length, patches it once all entries are written, then appends a CRC and pads.
     */
    public static void fillPMT(byte[] buf, int offset, long continuityCount, int vidPid, int audPid, int timedTextPid, int vidStreamType, int audStreamType) 
    {
    	int pid = 0x0FFF;
    	int pktIdx = 0;
    	
    	// TS header
        buf[offset + pktIdx++] = (byte)0x47;
        // 0x40 marks the payload start, and the PID's high bits are masked to five.
        buf[offset + pktIdx++] = (byte)((0x40 | (0x1F & (pid >> 8))));
        buf[offset + pktIdx++] = (byte)(pid & 0xFF);
        // 0x10 means payload only with no adaptation field, and it is combined with the continuity
        // nibble.
        buf[offset + pktIdx++] = (byte)(0x10L|(continuityCount&0x0F));
        
        // specific cmd header
        buf[offset + pktIdx++] = (byte)0x00;
        
        // data section
        buf[offset + pktIdx++] = (byte)0x02;
        // 0xB0 holds the section-syntax and reserved bits with the length's high bits at zero.
        // Only the low length byte is patched later, so the section must stay under 256 bytes.
        buf[offset + pktIdx++] = (byte)0xB0;

        // section length header place holder
        buf[offset + pktIdx++] = (byte)0x00;
        // sldo is the index just past the length byte; the section length is counted from here.
        int sldo = pktIdx;
        
        // table info
        buf[offset + pktIdx++] = (byte)0x00;
        // Program number 0x0001; the next byte sets version 0 with current_next set.
        buf[offset + pktIdx++] = (byte)0x01;
        buf[offset + pktIdx++] = (byte)(0xC0 + 1);
        buf[offset + pktIdx++] = (byte)0x00;
        buf[offset + pktIdx++] = (byte)0x00;
        // The PCR PID is the video PID, or the audio PID when there is no video.
        int pcrPid = vidPid;
        if (vidStreamType == 0)
        	pcrPid = audPid;
        // 0xE0 supplies the three reserved bits, so the PID must be below 0x2000.
        buf[offset + pktIdx++] = (byte)(0xE0 + (pcrPid >> 8));
        buf[offset + pktIdx++] = (byte)(pcrPid & 0xFF);
        buf[offset + pktIdx++] = (byte)0xF0;
       
        // program info (if present)
        buf[offset + pktIdx++] = (byte)(timedTextPid > 0 ? 17 : 0);
        if(timedTextPid > 0)
        {
           // ID3 metadata pointer descriptor
           buf[offset + pktIdx++] = (byte)0x25;
           // 15 descriptor bytes follow this length byte.
           buf[offset + pktIdx++] = (byte)0x0F;
           buf[offset + pktIdx++] = (byte)0xFF;
           buf[offset + pktIdx++] = (byte)0xFF;
           buf[offset + pktIdx++] = (byte)0x49; // I
           buf[offset + pktIdx++] = (byte)0x44; // D
           buf[offset + pktIdx++] = (byte)0x33; // 3
           buf[offset + pktIdx++] = (byte)0x20;
           buf[offset + pktIdx++] = (byte)0xFF;
           buf[offset + pktIdx++] = (byte)0x49; // I
           buf[offset + pktIdx++] = (byte)0x44; // D
           buf[offset + pktIdx++] = (byte)0x33; // 3
           buf[offset + pktIdx++] = (byte)0x20;
           buf[offset + pktIdx++] = (byte)0x00; 
           buf[offset + pktIdx++] = (byte)0x1F;
           buf[offset + pktIdx++] = (byte)0x00;
           buf[offset + pktIdx++] = (byte)0x01;
           
           // ID3 metadata stream
           buf[offset + pktIdx++] = (byte)0x15;
           buf[offset + pktIdx++] = (byte)(0xE0 + (timedTextPid >> 8));
           buf[offset + pktIdx++] = (byte)(timedTextPid & 0xFF);
           buf[offset + pktIdx++] = (byte)0xF0;
           buf[offset + pktIdx++] = (byte)0x0F;
           
           // metadata descriptor
           buf[offset + pktIdx++] = (byte)0x26; 
           // 13 descriptor bytes follow this length byte.
           buf[offset + pktIdx++] = (byte)0x0D;
           buf[offset + pktIdx++] = (byte)0xFF;
           buf[offset + pktIdx++] = (byte)0xFF;
           buf[offset + pktIdx++] = (byte)0x49; // I
           buf[offset + pktIdx++] = (byte)0x44; // D
           buf[offset + pktIdx++] = (byte)0x33; // 3
           buf[offset + pktIdx++] = (byte)0x20;
           buf[offset + pktIdx++] = (byte)0xFF;
           buf[offset + pktIdx++] = (byte)0x49; // I
           buf[offset + pktIdx++] = (byte)0x44; // D
           buf[offset + pktIdx++] = (byte)0x33; // 3
           buf[offset + pktIdx++] = (byte)0x20;
           buf[offset + pktIdx++] = (byte)0x00;
           buf[offset + pktIdx++] = (byte)0x0F;
        }
        
        // video stream info (if present)
        if(vidStreamType != 0)
        {
        	buf[offset + pktIdx++] = (byte)vidStreamType;
			buf[offset + pktIdx++] = (byte)(0xE0 + (vidPid >> 8));
            buf[offset + pktIdx++] = (byte)(vidPid & 0xFF);
            buf[offset + pktIdx++] = (byte)0xF0;
            // An ES info length of zero means no descriptors follow for this stream.
            buf[offset + pktIdx++] = (byte)0;
        }
        
        // audio stream info (if present)
        if(audStreamType != 0)
        {
        	buf[offset + pktIdx++] = (byte)audStreamType;
            buf[offset + pktIdx++] = (byte)(0xE0 + (audPid >> 8));
            buf[offset + pktIdx++] = (byte)(audPid & 0xFF);
            buf[offset + pktIdx++] = (byte)0xF0;
            buf[offset + pktIdx++] = (byte)0;
        }
        
        // section length
        int sectionLen = (pktIdx - sldo + 4);
        // Added onto the zero placeholder written earlier, leaving the 0xB0 byte untouched.
        buf[offset + sldo-1] += sectionLen; 
        
        // section crc
       	int crcVal = BufferUtils.doCRC32(-1, buf, offset + 5, sectionLen - 1);
        // Emits crcVal's lowest byte first, shifting right by 8 after each byte.
        for(int i=0; i < 4; i++)
        {
            buf[offset + pktIdx++] = (byte)(crcVal & 0xff);
            crcVal >>= 8;
        }

        // Pads from just after the CRC to the end of the packet.
        fillBlock(buf, offset + pktIdx, TS_PACKETLEN-pktIdx);
    }
    
    /**
     * Same layout as the eight-argument fillPMT without timed text; program_info_length is always
     * written as 0.
     */
    public static void fillPMT2(byte[] buf, int offset, long continuityCount, int vidPid, int audPid, int vidStreamType, int audStreamType) 
    {
    	int pid = 0x0FFF;
    	int pktIdx = 0;
    	
    	// TS header
        buf[offset + pktIdx++] = (byte)0x47;
        buf[offset + pktIdx++] = (byte)((0x40 | (0x1F & (pid >> 8))));
        buf[offset + pktIdx++] = (byte)(pid & 0xFF);
        buf[offset + pktIdx++] = (byte)(0x10L|(continuityCount&0x0F));
        
        // specific cmd header
        buf[offset + pktIdx++] = (byte)0x00;
        
        // data section
        buf[offset + pktIdx++] = (byte)0x02;
        buf[offset + pktIdx++] = (byte)0xB0;

        // section length header place holder
        buf[offset + pktIdx++] = (byte)0x00;
        int sldo = pktIdx;
        
        // table info
        buf[offset + pktIdx++] = (byte)0x00;
        buf[offset + pktIdx++] = (byte)0x01;
        buf[offset + pktIdx++] = (byte)(0xC0 + 1);
        buf[offset + pktIdx++] = (byte)0x00;
        buf[offset + pktIdx++] = (byte)0x00;
        int pcrPid = vidPid;
        if (vidStreamType == 0)
        	pcrPid = audPid;
        buf[offset + pktIdx++] = (byte)(0xE0 + (pcrPid >> 8));
        buf[offset + pktIdx++] = (byte)(pcrPid & 0xFF);
        buf[offset + pktIdx++] = (byte)0xF0;
        buf[offset + pktIdx++] = (byte)0x00;
        
        // video stream info
        if(vidStreamType != 0)
        {
        	buf[offset + pktIdx++] = (byte)vidStreamType;
			buf[offset + pktIdx++] = (byte)(0xE0 + (vidPid >> 8));
            buf[offset + pktIdx++] = (byte)(vidPid & 0xFF);
            buf[offset + pktIdx++] = (byte)0xF0;
            buf[offset + pktIdx++] = (byte)0;
        }
        
        // audio stream info
        if(audStreamType != 0)
        {
        	buf[offset + pktIdx++] = (byte)audStreamType;
            buf[offset + pktIdx++] = (byte)(0xE0 + (audPid >> 8));
            buf[offset + pktIdx++] = (byte)(audPid & 0xFF);
            buf[offset + pktIdx++] = (byte)0xF0;
            buf[offset + pktIdx++] = (byte)0;
        }
        
        // section length
        int sectionLen = (pktIdx - sldo + 4);
        buf[offset + sldo-1] += sectionLen; 
        
        // section crc
       	int crcVal = BufferUtils.doCRC32(-1, buf, offset + 5, sectionLen - 1);
        for(int i=0; i < 4; i++)
        {
            buf[offset + pktIdx++] = (byte)(crcVal & 0xff);
            crcVal >>= 8;
        }

        fillBlock(buf, offset + pktIdx, TS_PACKETLEN-pktIdx);
    }
}
