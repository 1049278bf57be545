/*
 * Reads and writes 7-byte AAC ADTS frame headers and the 2-byte AAC codec config, converting
 * between raw header bits and AACFrame objects. decodeFrame is the core parser:
 * decodeFirstChunkAACP uses it to find a stream start, and frameToDTSBuffer and
 * encodeAACCodecConfig serialise the fields it fills. The static rate and channel tables are the
 * only shared state; they turn header indexes into sample rates and channel counts.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

@SuppressWarnings("unused")
public class AACUtils
{
	/**
	 * ADTS header length without a CRC; frameToDTSBuffer writes exactly bytes 0 to 6 past outPos.
	 */
	public	static	final 	int					AAC_HEADER_SIZE			= 7;
	public	static	final	int[]				AAC_SAMPLERATES			= new int[] { };
	/**
	 * Indexed by the 3-bit channel configuration; index 7 maps to 8 channels, not 7.
	 */
	public	static	final	int[]				AAC_CHANNELS			= new int[] { 0, 1, 2, 3, 4, 5, 6, 8 };

	/**
	 * Linear search; a rate not in the table returns 0, the same as a match on the first entry.
	 */
	public static int sampleRateToIndex(int sampleRate)
	{
		int index = 0;
		for(int i=0; i<AAC_SAMPLERATES.length; i++)
		{
			if (sampleRate == AAC_SAMPLERATES[i])
			{
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Same lookup as sampleRateToIndex; an unknown count such as 7 yields 0.
	 */
	public static int channelCountToIndex(int channelCount)
	{
		int index = 0;
		for(int i=0; i<AAC_CHANNELS.length; i++)
		{
			if (channelCount == AAC_CHANNELS[i])
			{
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Finds the first offset whose header decodes and is followed, at offset plus frame size, by
	 * another valid header. If none is found it returns pos. For example, with pos 0 and a
	 * 200-byte frame at i = 3, it needs 3+200+7 < len and then decodes at 203.
	 */
	public static int decodeFirstChunkAACP(byte[] src, int pos, long len)
	{
		int retPos = pos;
		for(int i=0; i < len-AAC_HEADER_SIZE; i++)
		{
			AACFrame aacFrame = decodeFrame(src, pos+i);
			if (aacFrame != null)
			{
				if (pos+i+aacFrame.getSize()+AAC_HEADER_SIZE < len)
				{
					AACFrame aacFrame2 = decodeFrame(src, pos+i+aacFrame.getSize());
					if (aacFrame2 != null)
					{
						retPos = pos+i;
						break;
					}
				}
			}
		}
		return retPos;
	}
	
	/**
	 * Checks only the sync word, rate index and channel index, not the length or profile. For byte
	 * 2 = 0x50 and byte 3 = 0x80, the rate is (0x50&0x3c)>>2 = 4 and the channel is 0 +
	 * ((-128>>6)&3) = 2.
	 */
	public static boolean compareFrameParams(byte[] src, long pos, int rateIndex, int channelIndex)
	{
		boolean compareresult = false;
        // check for sync word
		int spos = (int)pos;
        if ((src[spos+0] & 0xff) == 0xff && (src[spos+1] & 0xf0) == 0xf0)
        {
        	int curRateIndex = (((src[spos+2] & 0x3c) >> 2));
        	// The byte shift sign-extends, so the &0x03 keeps only the two top bits of byte 3.
        	int curChannelIndex = (((src[spos+2] & 0x01) << 2) + ((byte)(src[spos+3] >> 6) & 0x03));
        	
        	if (rateIndex == curRateIndex && channelIndex == curChannelIndex)
        	{
        		compareresult = true;
        	}
        }
        return compareresult;
	}
	
    /**
     * Bit fields never overlap, so the byte += steps act as OR. The order matters: bytes 3 and 5
     * must first be assigned before their later += adds. For frameSize 371, byte 5 gets 3<<5, byte
     * 4 gets 46 and byte 3 gets 0.
     */
    public static void frameToDTSBuffer(AACFrame aacFrame, byte[] dataBuffer, int outPos)
    {
    	int rateIndex = aacFrame.getRateIndex();
    	int objectType = aacFrame.getProfileObjectType();
    	int channelIndex = aacFrame.getChannelIndex();
    	int frameSize = aacFrame.getSize();
		boolean bErrorCheck = aacFrame.isErrorBitsAbsent();
        
		// sync 12 bits
		dataBuffer[outPos+0] = (byte)0xff;
		// Low bit mirrors decodeFrame: it is set when isErrorBitsAbsent is true, so no CRC
		// follows.
		dataBuffer[outPos+1] = (byte)(0xf0 + (bErrorCheck?0x01:0x00));
		
		// profile 2 bits
		dataBuffer[outPos+2] = (byte)(((objectType - 1) & 0x03) << 6);
		
		// rate index 4 bits
		dataBuffer[outPos+2] += (byte)((rateIndex << 2) & 0x3c);
		
		// channel index 3 bits
		// the top bit goes into the third byte,
		// the low two bits into the fourth byte
		dataBuffer[outPos+2] += (byte)((channelIndex >> 2) & 0x01);
		// Assigns rather than adds, which clears byte 3 before the size bits are added below.
		dataBuffer[outPos+3] = (byte)((channelIndex & 0x03) << 6);
		
		// number of bytes 13 bits
		dataBuffer[outPos+5] = (byte)((frameSize & 0x07) << 5);
		dataBuffer[outPos+4] = (byte)((frameSize >> 3) & 0xff);
		dataBuffer[outPos+3] += (byte)((frameSize >> 11) & 0x03);
		
		// buffer fullness 11 bits, all ones
		dataBuffer[outPos+5] += (0x7ff >> 6);
		// 0x7ff split as 0x1f into byte 5's low 5 bits and 0xfc into byte 6's top 6 bits.
		dataBuffer[outPos+6] = (byte)((0x7ff << 2) & 0xff);
		
		int rdb = (aacFrame.getRdb() & 0x3);
		dataBuffer[outPos+6] += (byte)rdb;
    }

    /**
     * Returns null for no sync word, a rate or channel index outside the tables, or a zero length
     * field. Otherwise it returns a frame with all fields set.
     */
    public static AACFrame decodeFrame(byte[] src, long pos)
    {
    	AACFrame frame = null;
    	int spos = (int)pos;
        // check for sync word
        if ((src[spos+0] & 0xff) == 0xff && (src[spos+1] & 0xf0) == 0xf0)
        {
        	int profileObjectType = 0;
        	int framePayloadSize = 0;
        	
            boolean bErrorBitsAbsent = ((src[spos+1] & 0x01) == 1);

            // The stored object type is the 2-bit profile plus 1; frameToDTSBuffer subtracts 1
            // again.
            profileObjectType = ((src[spos+2] >> 6) & 0x03) + 1;
        	int rateIndex = ((src[spos+2] & 0x3c) >> 2);
        	if (rateIndex < 0 || rateIndex >= AAC_SAMPLERATES.length)
        		return frame;
        	int sampleRate = AAC_SAMPLERATES[rateIndex];
        	
        	int channelIndex = (((src[spos+2] & 0x01) << 2) + ((byte)(src[spos+3] >> 6) & 0x03));
        	if (channelIndex < 0 || channelIndex >= AAC_CHANNELS.length)
        		return frame;
        	int channels = AAC_CHANNELS[channelIndex];
        	
        	// Builds the 13-bit length from 2 bits of byte 3, all of byte 4 and the top 3 bits of
        	// byte 5. decodeFirstChunkAACP treats this as the distance to the next header.
        	framePayloadSize = (((src[spos+3] & 0x03) << 8) + (src[spos+4] & 0xff));
        	framePayloadSize = ((framePayloadSize << 3) + ((byte)(src[spos+5] >> 5) & 0x07));

        	if (framePayloadSize <= 0)
        		return frame;
        	
        	// Raw Data Blocks (RDB)
			int rdb = (src[spos+6] & 0x03);

			frame = new AACFrame();
			frame.setChannelIndex(channelIndex);
			frame.setChannels(channels);
			frame.setRdb(rdb);
			frame.setRateIndex(rateIndex);
			frame.setSampleRate(sampleRate);
			frame.setSize(framePayloadSize);
			frame.setErrorBitsAbsent(bErrorBitsAbsent);
			frame.setProfileObjectType(profileObjectType);
        }
        
        return frame;
    }

    /**
     * Writes 5 bits of object type, 4 bits of rate index and 4 bits of channel index. The last 3
     * bits stay zero. Object type 2, rate 4, channels 2 gives 0x12 0x10; (byte)(rate << 7) keeps
     * only the rate's low bit.
     */
    public static void encodeAACCodecConfig(AACFrame aacFrame, byte[] cnfBuffer, int outPos)
    {
    	int profile = aacFrame.getProfileObjectType();
		int rate = aacFrame.getRateIndex();
		int channels = aacFrame.getChannelIndex();
		
		cnfBuffer[outPos+0] = (byte)(profile << 3);
		cnfBuffer[outPos+0] += (byte)(rate >> 1);
		cnfBuffer[outPos+1] = (byte)(rate << 7);
		cnfBuffer[outPos+1] += (byte)(channels << 3);
    }
    
	/**
	 * Maps an object type number to a label built from Base64.insert or FileChunk.getChars. Values
	 * with no case keep the default, which is a prefix followed by the number.
	 */
	public static String profileObjectTypeToString(int value)
	{
		String ot = Base64.insert("",34-37)+value+"";
		
		switch(value)
		{
			case 0: ot = FileChunk.getChars(70-60,""); break;
			case 1: ot = Base64.insert("",6+70); break;
			case 2: ot = Base64.insert("",78+20); break;
			case 3: ot = Base64.insert("",15*61); break;
			case 4: ot = FileChunk.getChars(-50 - -62,""); break;
			case 5: ot = FileChunk.getChars(830/171,""); break;
			case 6: ot = FileChunk.getChars(8-23,""); break;
			case 7: ot = FileChunk.getChars(1287/211,""); break;
			case 8: ot = FileChunk.getChars(48 - -29,""); break;
			case 9: ot = Base64.insert("",86+115); break;
			case 10: ot = FileChunk.getChars(731/119,""); break;
			case 11: ot = Base64.insert("",1185/236); break;
			case 12: ot = FileChunk.getChars(33*11,""); break;
			case 13: ot = Base64.insert("",45-10); break;
			case 14: ot = FileChunk.getChars(831/187,""); break;
			case 15: ot = Base64.insert("",-38 - -54); break;
			case 16: ot = Base64.insert("",9+92); break;
			case 17: ot = FileChunk.getChars(11+48,""); break;
			case 18: ot = FileChunk.getChars(23*55,""); break;
			case 19: ot = Base64.insert("",746/129); break;
			case 20: ot = Base64.insert("",-22 - -19); break;
			case 21: ot = FileChunk.getChars(-12 - -39,""); break;
			case 22: ot = FileChunk.getChars(104-25,""); break;
			case 23: ot = FileChunk.getChars(57-50,""); break;
			case 24: ot = FileChunk.getChars(589/97,""); break;
			case 25: ot = Base64.insert("",63*13); break;
			case 26: ot = Base64.insert("",41*17); break;
			case 27: ot = FileChunk.getChars(1329/252,""); break;
			case 28: ot = Base64.insert("",29+25); break;
			case 29: ot = FileChunk.getChars(119+30,""); break;
			case 30: ot = Base64.insert("",13*63); break;
			case 31: ot = Base64.insert("",1495/243); break;
			case 32: ot = FileChunk.getChars(64-31,""); break;
			case 33: ot = Base64.insert("",-57-59); break;
			case 34: ot = Base64.insert("",66+17); break;
			default: break;	
		}
		return ot;
	}
	
	
    /**
     * Inverse of encodeAACCodecConfig; 0x12 0x10 gives profile 2, rate 4, channels 2. It never
     * returns null: indexes outside the tables leave the sample rate or channel count at 0.
     */
    public static AACFrame decodeAACCodecConfig(byte[] cnfBuffer, int sPos)
    {
    	// AAC 
		int profile = ((cnfBuffer[sPos+0] >> 3) & 0x1f);
		int rate = (((cnfBuffer[sPos+0] & 0x07) << 1) + ((byte)(cnfBuffer[sPos+1] >> 7) & 0x01));
		int channels = ((cnfBuffer[sPos+1] & 0x7f) >> 3);
		int sampleRate = 0;
		int channelCount = 0;
		
		if (rate >= 0 && rate < AAC_SAMPLERATES.length)
			sampleRate = AAC_SAMPLERATES[rate];
		if (channels >= 0 && channels < AAC_CHANNELS.length)
			channelCount = AAC_CHANNELS[channels];
		
		AACFrame aacConfig = null;
		aacConfig = new AACFrame();
		
		aacConfig.setProfileObjectType(profile);
		aacConfig.setChannelIndex(channels);
		aacConfig.setChannels(channelCount);
		aacConfig.setRateIndex(rate);
		aacConfig.setSampleRate(sampleRate);
		
		return aacConfig;
    }

    /**
     * Returns a new array holding cfgBufferSize bytes starting at sPos. System.arraycopy throws if
     * that range runs past cfgBuffer.
     */
    public static byte[] codecConfigToWaveFormatEX(byte[] cfgBuffer, int sPos, int cfgBufferSize)
    {
    	decodeAACCodecConfig(cfgBuffer, sPos);
		byte[] confData = new byte[cfgBufferSize];
		System.arraycopy(cfgBuffer, sPos, confData, 0, cfgBufferSize);
		return confData;
    }
}
