/*
 * Depacketizes RTP audio that carries MPEG-4 LATM payloads into individual AAC frames. On the
 * first RTP packet it parses a StreamMuxConfig bitstream, given as hex text in the track's info,
 * through parseStreamMuxConfig, parseAudioSpecificConfig and parseGASpecificConfig. From that it
 * builds a two-byte codec config and stores it on the track, or falls back to defaults when none
 * is available. Each RTP packet is then split into sub-frames using the length scheme the config
 * selects, and each sub-frame is written with a timecode from the RTCP handler's time sync. The
 * 32-bit RTP timestamp lives in a rollover counter shared by packet handling and getAdjTimecode,
 * and startup makes this object the RTCP event handler's timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared after the first sub-frame is written, so the codec config is written at most once.
	 */
	private boolean							firstPacket		  	= true;
	private RTCPEventHandlerGeneric			rtcpEventHandler	= new RTCPEventHandlerGeneric();
	/**
	 * Receives each RTP packet that passed the SSRC check, after padding has been removed.
	 */
	private RTPSequence						sequence			= new RTPSequence();
	/**
	 * -1 means no RTP packet has been processed yet, and getAdjTimecode returns -1 in that case.
	 */
	private long							lastTimecode = -1;
	/**
	 * Once true, the config is never resolved again, whether it came from the track or from
	 * defaults.
	 */
	private boolean							configParsed 		= false;
	private boolean							fallbackConfig 		= false;
	/**
	 * Stays null until the first RTP packet; handleRTPPacket reads frameLengthType and
	 * frameLengthBits from it.
	 */
	private StreamMuxConfig					muxConfig = null;
	
	/**
	 * Extends the 32-bit RTP header timestamp across wrap-around; within one packet it is advanced
	 * once per sub-frame.
	 */
	private RolloverLong					timestamp = new RolloverLong(32);
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);	
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 91 + 40));
	}
	
	public boolean canHandle(RTPTrack aTrack)
	{
		if (!aTrack.isAudio())
			return false;
		String sampleType = aTrack.getSampleType();
		if (sampleType == null)
			return false;
		// A track passes only when it is audio, has a non-null sample type, and that type,
		// lowercased, starts with the given prefix.
		if (!sampleType.toLowerCase().startsWith(Base64.insert("", 727 / 165)))
			return false;
		return true;
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack aTrack, byte[] data, int offset, int size)
	{
		if(debugLog)
		{
			// Only the first 16 bytes, or fewer for a short packet, are dumped.
			int dumpLen = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-21 - -49, "")+aTrack.getTrackId()+""+size+FileChunk.getChars(27 - -54, "")+DebugUtils.formatBytesShort(data, offset, dumpLen)+"");				
		}

		// Packets that fail the SSRC check are dropped before they reach the shared RTCP handler.
		if (!checkRTCPSSRC(addr, aTrack, data, offset, size))
			return;
		
		rtcpHandler.handleRTCPPacket(addr, aTrack, data, offset, size);
	}

	// Reads a LATM variable-length value: a 2-bit byte count followed by (count+1) bytes
	private final int readVarValue(BitReader bitReader) 
	{
		// Example: a count of 1 followed by bytes 0x01 and 0x02 gives (0x01 << 8) + 0x02 = 258.
		int length = bitReader.getInt(2);
		
		int value = 0;		
		for(int i=0; i<=length; i++)
		{
			value = (value << 8) + bitReader.getInt(8);
		}

		return value;
	}

	/**
	 * Fields stay zero, and gaSpecificConfig stays null, for anything not read before a parse
	 * error or for an unsupported object type.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int extensionAudioObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfig = 0;
		int sbrPresent = 0;
		int frameLength = 0;
		GASpecificConfig gaSpecificConfig = null;
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.insert("", 21 * 13));
			sb.append(Base64.insert("", 43 - 23)+audioObjectType);
			sb.append(Base64.insert("", -43 - -20)+extensionAudioObjectType);
			sb.append(Base64.insert("", 170 / 48)+samplingFrequencyIndex);
			sb.append(FileChunk.getChars(711 / 145, "")+samplingFrequency);
			sb.append(Base64.insert("", 330 / 54)+extensionSamplingFrequencyIndex);
			sb.append(Base64.insert("", 40 - -58)+extensionSamplingFrequency);
			sb.append(FileChunk.getChars(1 + 115, "")+channelConfig);
			sb.append(Base64.insert("", -52 - -61)+sbrPresent);
			sb.append(Base64.insert("", 88 - 47)+frameLength);
			sb.append(FileChunk.getChars(92 + 19, "")+(gaSpecificConfig==null?Base64.insert("", 53 * 51):gaSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}
	}
	
	class GASpecificConfig
	{
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;	
		int extensionFlag = 0;
		int layerNumber = 0;
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.insert("", 114 + 115));
			sb.append(Base64.insert("", 780 / 124)+frameLengthFlag);
			sb.append(FileChunk.getChars(59 * 45, "")+dependsOnCoreCoder);
			sb.append(FileChunk.getChars(120 - 110, "")+coreCoderDelay);
			sb.append(FileChunk.getChars(13 * 13, "")+extensionFlag);
			sb.append(Base64.insert("", 23 * 43)+layerNumber);
			sb.append("");
			return sb.toString();
		}
	}
	

	/**
	 * A default instance also serves as the fallback config; its frameLengthType of 0 makes
	 * handleRTPPacket read byte-summed frame lengths.
	 */
	class StreamMuxConfig 
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int otherDataLength = 0;
		boolean sameTimeFraming = false;
		int numSubFrames = 0;
		int numPrograms = 0;
		int frameLengthType = 0;
		int frameLengthBits = 0;
		int bufferFullness = 0;
		AudioSpecificConfig audioSpecificConfig = null;

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.getChars(-54 - 33, ""));
			sb.append(FileChunk.getChars(110 - 90, "")+audioMuxVersion);
			sb.append(Base64.insert("", -65 - 1)+audioMuxVersionA);
			sb.append(FileChunk.getChars(8 - -53, "")+otherDataLength);
			sb.append(Base64.insert("", 21 - -63)+sameTimeFraming);
			sb.append(FileChunk.getChars(41 * 41, "")+numSubFrames);
			sb.append(Base64.insert("", -3 - -64)+numPrograms);
			sb.append(FileChunk.getChars(41 + 108, "")+frameLengthType);
			sb.append(Base64.insert("", 36 + 48)+frameLengthBits);
			sb.append(Base64.insert("", 43 * 45)+bufferFullness);
			sb.append(Base64.insert("", 979 / 218)+(audioSpecificConfig==null?FileChunk.getChars(48 - -32, ""):audioSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}
		
		public int getNumberSubFrames()
		{
			return numSubFrames;
		}

		// Builds a two-byte AAC LC codec config from the sampling frequency index and channel configuration
		public byte[] getCodecConfig()
		{
			byte[] buffer = new byte[2];
			
			// Index 5 and channel config 2 are used when no AudioSpecificConfig was parsed, as
			// with the fallback config.
			int samplingFrequencyIndex = audioSpecificConfig==null?5:audioSpecificConfig.samplingFrequencyIndex;
			int channelConfig = audioSpecificConfig==null?2:audioSpecificConfig.channelConfig;
			
			int i=0;
			// The layout is a 5-bit object type of 2 (0x10 is 2 << 3), then a 4-bit sampling
			// frequency index, then a 4-bit channel config; byte 0 gets the index's top three
			// bits.
			buffer[i] = (byte)0x10;
			buffer[i] += (samplingFrequencyIndex >> 1);
			i++;
			buffer[i] = (byte)0x0;
			// The compound assignment narrows to byte, so sfi << 7 keeps only the index's low bit,
			// in the top position. With 5 and 2, byte 0 = 0x10 + 2 = 0x12 and byte 1 = 0x80 (640
			// truncated) + 0x10 = 0x90.
			buffer[i] += (samplingFrequencyIndex << 7);
			buffer[i] += (channelConfig << 3);
			return buffer;
		}
	}

	private final GASpecificConfig parseGASpecificConfig(BitReader bitReader, AudioSpecificConfig audioSpecificConfig)
	{
		GASpecificConfig gaSpecificConfig = new GASpecificConfig();
		
		try
		{
			gaSpecificConfig.frameLengthFlag = bitReader.getInt(1); 
			
			gaSpecificConfig.dependsOnCoreCoder = bitReader.getInt(1);
			// The 14-bit delay is present in the bitstream only when dependsOnCoreCoder is 1.
			if (gaSpecificConfig.dependsOnCoreCoder == 1)
			{
				gaSpecificConfig.coreCoderDelay = bitReader.getInt(14);
			}
			
			gaSpecificConfig.extensionFlag = bitReader.getInt(1);

			// This only logs a warning; parsing continues with the fields already read.
			if (audioSpecificConfig.channelConfig == 0)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(908 / 171, ""));
			}

			// The 3-bit layerNumber is read only for object types 6 and 20.
			if (audioSpecificConfig.audioObjectType == 6 || audioSpecificConfig.audioObjectType == 20)
			{				
				gaSpecificConfig.layerNumber = bitReader.getInt(3);
			}
				
			if (gaSpecificConfig.extensionFlag == 1)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(21 * 5, ""));
			}
		
		}
		catch (Exception e)
		{
			// On a read failure the fields read so far are kept, and the partial config is
			// returned instead of throwing.
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(-32 - 47, "")+e.toString());
			e.printStackTrace();
		}		
		return gaSpecificConfig;
	}


	private final AudioSpecificConfig parseAudioSpecificConfig(BitReader bitReader) 
	{
		AudioSpecificConfig audioSpecificConfig = new AudioSpecificConfig();
		
		try
		{
			audioSpecificConfig.audioObjectType = bitReader.getInt(5);
			// 31 is an escape value: the real type is 32 plus the next 6 bits, so 6 bits of 3 give
			// 35.
			if (audioSpecificConfig.audioObjectType == 31)
				audioSpecificConfig.audioObjectType = 32 + bitReader.getInt(6);
			
			audioSpecificConfig.samplingFrequencyIndex = bitReader.getInt(4);
			// Index 15 means the frequency follows as an explicit 24-bit value; any other index is
			// looked up in AACUtils.AAC_SAMPLERATES.
			if (audioSpecificConfig.samplingFrequencyIndex == 0x0f)
				audioSpecificConfig.samplingFrequency = bitReader.getInt(24);
			else
				audioSpecificConfig.samplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.samplingFrequencyIndex];
			audioSpecificConfig.channelConfig = bitReader.getInt(4);
			
			// Type 5 is followed by the extension sampling frequency and then the object type
			// again, which replaces 5 so the switches below see the underlying type.
			if (audioSpecificConfig.audioObjectType == 5) 
			{
				audioSpecificConfig.extensionAudioObjectType = audioSpecificConfig.audioObjectType;
				audioSpecificConfig.sbrPresent = 1;
				audioSpecificConfig.extensionSamplingFrequencyIndex = bitReader.getInt(4);
				if (audioSpecificConfig.extensionSamplingFrequencyIndex == 0x0f)
					audioSpecificConfig.extensionSamplingFrequency = bitReader.getInt(24);
				else
					audioSpecificConfig.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.extensionSamplingFrequencyIndex];

				audioSpecificConfig.audioObjectType = bitReader.getInt(5);
				if (audioSpecificConfig.audioObjectType == 31)
					audioSpecificConfig.audioObjectType = 32 + bitReader.getInt(6);
			} 
			
			// A GASpecificConfig is parsed only for the listed object types; other types leave it
			// null and log a warning.
			switch (audioSpecificConfig.audioObjectType)
			{
				case 1: case 2: case 3: case 4: case 6: case 7:
				case 17: case 19: case 20: case 21: case 22: case 23:
					
					audioSpecificConfig.gaSpecificConfig = parseGASpecificConfig(bitReader, audioSpecificConfig);
					
				break;
				default:
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(59 * 61, "")+audioSpecificConfig.audioObjectType);
			}

			// This independent check logs a further warning for types 17 and 19 to 27 and changes
			// nothing that was parsed.
			switch (audioSpecificConfig.audioObjectType)
			{
				case 17: case 19: case 20: case 21: case 22: case 23:
				case 24: case 25: case 26: case 27: 
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(-60 - 31, ""));
				break;
			}
		}
		catch (Exception e)
		{
			// As in the GA parser, a failure returns the partly filled config.
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(342 / 61, "")+e.toString());
			e.printStackTrace();
		}
		
		return audioSpecificConfig;
	}

	private final StreamMuxConfig parseStreamMuxConfig(BitReader bitReader) 
	{
		StreamMuxConfig streamMuxConfig = new StreamMuxConfig();
		
		try
		{
			streamMuxConfig.audioMuxVersion = bitReader.getInt(1);
			streamMuxConfig.audioMuxVersionA = 0;
			
			// audioMuxVersionA is present only when audioMuxVersion is 1; otherwise it stays 0.
			if (streamMuxConfig.audioMuxVersion == 1)
			{
				streamMuxConfig.audioMuxVersionA = bitReader.getInt(1);
			}
			
			// When audioMuxVersionA is 1, nothing more is read and the config keeps its defaults,
			// including frameLengthType 0.
			if (streamMuxConfig.audioMuxVersionA == 0)
			{
				streamMuxConfig.otherDataLength = 0;
				if (streamMuxConfig.audioMuxVersion == 1)
					streamMuxConfig.otherDataLength = readVarValue(bitReader);
				
				streamMuxConfig.sameTimeFraming = bitReader.getInt(1)==1?true:false;
				if (streamMuxConfig.sameTimeFraming == false)
					WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 473 / 107)+streamMuxConfig.sameTimeFraming);
				
				// handleRTPPacket does not read this count; it splits the payload until its bytes
				// run out.
				streamMuxConfig.numSubFrames = bitReader.getInt(6);
				
				streamMuxConfig.numPrograms = bitReader.getInt(4);
				
				// numPrograms and numLayers hold the count minus one, hence <=; a value of 0 means
				// one program or one layer.
				for (int i=0; i<=streamMuxConfig.numPrograms ; i++) 
				{
					int numLayers = bitReader.getInt(3);
					
					for (int j=0; j<=numLayers ; j++) 
					{
						boolean sameConfig = false;
						// The first layer of the first program always carries its own config; each
						// later entry reads a sameConfig bit first.
						if (i > 0 || j > 0)
						{
							sameConfig = bitReader.getInt(1)==1?true:false;
						}
					
						if (sameConfig == false)
						{
							// The AudioSpecificConfig is read inline only for audioMuxVersion 0;
							// otherwise it stays null and getCodecConfig uses its defaults.
							if (streamMuxConfig.audioMuxVersion == 0)
							{
								streamMuxConfig.audioSpecificConfig = parseAudioSpecificConfig(bitReader);
							}
							else
								WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 831 / 153));
						}
						
						// Type 0 reads an 8-bit buffer fullness here and makes each payload prefix
						// frames with byte-summed lengths; type 1 reads a 9-bit fixed frame
						// length.
						streamMuxConfig.frameLengthType = bitReader.getInt(3);
						
						if (streamMuxConfig.frameLengthType == 0)
							streamMuxConfig.bufferFullness = bitReader.getInt(8);
						else if (streamMuxConfig.frameLengthType == 1)
							streamMuxConfig.frameLengthBits = bitReader.getInt(9);
						else
							WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 57 - 44)+streamMuxConfig.frameLengthType);
						
						// Only the first layer and, below, the first program are parsed; after a
						// warning the loops stop and any further bits are left unread.
						if (numLayers > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 69 - 15)+numLayers);
							break;
						}
					}

					if (streamMuxConfig.numPrograms > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 757 / 123)+streamMuxConfig.numPrograms);
						break;
					}
				}
			}
					
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(798 / 133, "")+e.toString());
			e.printStackTrace();
		}

		return streamMuxConfig;
	}
	
	private final boolean loadConfigFromTrack(RTPTrack aTrack)
	{
		boolean rc = false;
		// The value of this track info entry is hex text of the StreamMuxConfig bitstream.
		String mpeg4ProtocolConfig = aTrack.getTrackInfo(FileChunk.getChars(33 * 7, ""));
		if (mpeg4ProtocolConfig != null)
		{
			// A missing entry, or hex that decodes to null, leaves rc false, and the caller then
			// uses the default config.
			byte[] data = BufferUtils.decodeHexString(mpeg4ProtocolConfig);
			if (data != null)
			{
				BitReader bitReader = new BitReader(data);
			
				try
				{
					muxConfig = parseStreamMuxConfig(bitReader);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(54 - 35, "")+e.toString());
					return rc;
				}
				
				if (muxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(60 - 29, "")+muxConfig.toString());
					// On success the track's codec config is replaced by the two-byte config built
					// from the parsed values.
					aTrack.setCodecConfig(muxConfig.getCodecConfig());
					rc = true;
				}
			}
		}
		
		return rc;
	}
	
	/**
	 * Builds the same two-byte layout as StreamMuxConfig.getCodecConfig, but from an index and
	 * channel config supplied by the caller.
	 */
	public byte[] getFakeCodecConfig(int samplingFrequencyIndex, int channelConfig)
	{
		byte[] buffer = new byte[2];
		int i=0;
		buffer[i] = (byte)0x10;
		buffer[i] += (samplingFrequencyIndex >> 1);
		i++;
		buffer[i] = (byte)0x0;
		buffer[i] += (samplingFrequencyIndex << 7);
		buffer[i] += (channelConfig << 3);
		return buffer;
	}
	
	public void handleRTPPacket(SocketAddress addr, RTPTrack aTrack, byte[] data, int offset, int size)
	{
		if(debugLog)
		{
			int dumpLen = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-50 - -54, "")+aTrack.getTrackId()+""+size+FileChunk.getChars(28 + 102, "")+DebugUtils.formatBytesShort(data, offset, dumpLen)+"");				
		}
		
		// The receiver report handler sees every packet, including those the SSRC check then
		// drops.
		receiverReportHandler.handleRTPPacket(addr, aTrack, data, offset, size);
		
		if (!checkRTPSSRC(addr, aTrack, data, offset, size))
			return;
		
		// From here on, len (the size without RTP padding) is used in place of size.
		int len = removeRTPPadding(data, offset, size);
		
		sequence.handleRTPPacket(aTrack, data, offset, len);

		// RTP header bytes 4 to 7 hold the 32-bit timestamp.
		long tcu32 = BufferUtils.byteArrayToLong(data, offset+4, 4);
		timestamp.set(tcu32);
		
		setAudioCodecId(aTrack, 10);	
		
		// The config is resolved on the first packet that passes the SSRC check, because the track
		// info is read at that point.
		if (configParsed == false)
		{
			configParsed = loadConfigFromTrack(aTrack);
			
			// no usable config in the track description: fall back to defaults
			if (configParsed == false)
			{
				// Fallback: a default StreamMuxConfig (frameLengthType 0, codec config from index
				// 5 and channel config 2); a codec config already on the track is kept.
				muxConfig = new StreamMuxConfig();
				if (aTrack.getCodecConfig() == null)
					aTrack.setCodecConfig(muxConfig.getCodecConfig());
				configParsed = true;
				fallbackConfig = true;
			}
		}

		try
		{
			boolean marker = ((data[offset+1] >> 7) & 0x01) == 1;
			int hdrSize = 12;
			// The returned value is used as the payload's offset from offset, past the 12-byte
			// header and any extensions, and is subtracted from len to give the payload size.
			int extCount = skipRTPExtensions(data, offset, len, hdrSize);
			if (configParsed == true)
			{
				int timescale = aTrack.getTimescale();
				
				// Until RTCP time sync is ready the packet's audio is dropped, and only the
				// missing-RTCP warning check runs.
				boolean isSyncReady = rtcpHandler.isTimeSyncReady(aTrack, timestamp.get());
				if (isSyncReady == false)
				{
					checkRTCPMissingWarning();					
				}
				else
				{
					// When frameLengthType is above 1, nothing is written.
					if (muxConfig.frameLengthType <= 1)
					{
						int playbackOffset = 0;
						int leftSize = len-extCount;
						// Each pass extracts one sub-frame; playbackOffset is relative to the
						// payload start, and leftSize counts payload bytes not yet consumed.
						do
						{
							int frameSize = 0;
							if (muxConfig.frameLengthType == 0)
							{
								// frame length is a sum of bytes, continued while a byte is 255
								do
								{
									// Example: length bytes 255, 255, 10 give frameSize 520, move
									// playbackOffset forward by 3 and reduce leftSize by 3; the
									// loop also stops once the sum exceeds the bytes left.
									int b = data[offset+extCount+playbackOffset] & 0xff;
									frameSize += b;							
									playbackOffset++;
									leftSize--;
									if (b != 255)
										break;
								}
								while (frameSize <= leftSize && leftSize > 0);
							}
							else if (muxConfig.frameLengthType == 1)
							{
								// For type 1, every sub-frame uses the fixed length from the
								// config, and the payload has no prefix bytes.
								frameSize = muxConfig.frameLengthBits;
							}
							
							// A length beyond the remaining bytes stops work on this packet;
							// frames already written stay written.
							if (frameSize > leftSize)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.insert("", 19 * 3)+frameSize+""+leftSize);
								break;
							}
							
							// The timecode comes from the current timestamp, which has already
							// been advanced for earlier sub-frames of this packet.
							long timecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
							// The codec config is written once, ahead of the first frame and with
							// that frame's timecode; if the track has none, nothing is written but
							// firstPacket is still cleared.
							if (firstPacket)
							{
								byte[] codecConfig = aTrack.getCodecConfig();
								if (codecConfig != null)
								{
									if(debugLog)
									{
										WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(39 * 37, "")+DebugUtils.formatBytesShort(codecConfig));
										AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
										if(aacFrame != null)
											WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(57 * 3, "")+aacFrame.toString());
									}
									
									RTPUtils.writeCodecConfig(aTrack, timecode, codecConfig);
								}
								firstPacket = false;
							}
								
							RTPPacket rtpPacket = new RTPPacket();
							rtpPacket.setType(8);
							rtpPacket.setCodec(10);
							rtpPacket.setFrameType(15);
							rtpPacket.setTimecode(timestamp.get());
							// The fragment refers to data in place, starting just after the length
							// prefix bytes.
							rtpPacket.addFragment(new PacketFragment(data, offset+extCount+playbackOffset, frameSize));
							if(debugLog)
								rtpPacket.setDebugLog(true);
							rtpPacket.write(aTrack, timecode);
							
							// Each sub-frame moves the timestamp forward by the track's samples
							// per frame, giving consecutive timecodes; the next packet resets it
							// from its own header.
							long tsu32 = timestamp.get()+aTrack.getSamplesPerFrame();
							timestamp.setAbs(tsu32);
							playbackOffset += frameSize;
							leftSize -= frameSize;
						}
						while (leftSize > 0);
					}
				}
			}
			// This is recorded even when sync was not ready; getAdjTimecode applies its own sync
			// check before converting it.
			lastTimecode = timestamp.get();
		}
		catch (Exception e)
		{
			// Any exception while splitting, such as reading past the array, is logged and the
			// rest of the packet is dropped.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.getChars(57 * 3, "")+e.toString());
			e.printStackTrace();
		}
	} 
	
	public void startup(RTPTrack aTrack)
	{
		// This object becomes the event handler's timecode provider before the handler is
		// registered with the shared RTCP handler.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, aTrack);
	}
	
	public void shutdown(RTPTrack aTrack)
	{
	}

	/**
	 * Returns the last packet's timestamp converted through RTCP time sync, or -1 when no packet
	 * has been seen or sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack aTrack)
	{
		if(lastTimecode == -1)
			return -1;
		
		if(rtcpHandler.isTimeSyncReady(aTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, aTrack.getTimescale());
		return -1;
	}
}
