/*
 * Collects one track's codec setup for the writer. Raw H.264 and AAC configuration bytes are
 * decoded when set, filling in video width and height or audio sample rate and channel count. An
 * MP3 frame header can supply the audio values instead, and the direct setters can overwrite any
 * of them; whichever call runs last wins. A track can also carry pre-formatted raw atom bytes, in
 * which case itemCount becomes the number of atoms found in them rather than the number of data
 * types added.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig 
{
	private byte[] h264CodecConfig = null;
	private byte[] aacCodecConfig = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;
	private byte[] preFormattedBytes = null;			// optional, used to set raw atoms
	private List<String> dataTypes = new ArrayList<String>(); // associated data types
	/**
	 * Stays -1 until set directly or derived from a successfully decoded H.264 configuration.
	 */
	private int videoHeight = -1;						// height of the video track
	private int videoWidth = -1;						// width of the video track
	private int audioSampleRate = 0;					// sample rate of the audio track
	/**
	 * Defaults to 2, and keeps its value when an AAC config fails to decode or no MP3 header is
	 * found.
	 */
	private int audioChannelCount = 2;					// channel count for the audio track
	/**
	 * Reflects whichever of addDataType, setBytes or setItemCount ran last.
	 */
	private int itemCount	= 1;

	public void addDataType(String type)
	{
		dataTypes.add(type);
		itemCount = dataTypes.size();
	}
	
	public List<String> getDataTypes()
	{
		// Returns a copy so callers cannot alter the stored list.
		List<String> typeCopy = new ArrayList<String>();
		typeCopy.addAll(dataTypes);
		return typeCopy;
	}
	
	public boolean isPreFormatted()
	{
		return preFormattedBytes != null;
	}
	
	public byte[] getBytes()
	{
		return preFormattedBytes;
	}
	
	/**
	 * Walks size-prefixed atoms by reading a 4-byte size at each position and jumping ahead by it.
	 * For example, 24 bytes holding sizes 16 then 8 visit positions 0, 16 and 24 and count 2. Data
	 * shorter than 4 bytes counts 0.
	 */
	private final int countAtoms(byte[] data)
	{
		int count = 0;
		int index = 0;
		
		while(index + 4 <= data.length)
		{
			int atomSize = (int)BufferUtils.byteArrayToLong(data, index, 4);
			index += atomSize;
			count++;
			if(index >= data.length)
				break;
		}
		
		return count;
	}
	
	public void setBytes(byte[] data)
	{
		this.preFormattedBytes = data;
		
		if(data != null)
			this.itemCount = countAtoms(data);
	}
	
	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264CodecConfigInfo;
	}

	public void setH264CodecConfig(byte[] codecConfig)
	{
		h264CodecConfig = codecConfig;

		// Get info for H264 SPS
		if (h264CodecConfig != null)
			h264CodecConfigInfo = H264Utils.decodeAVCC(h264CodecConfig);
		else
			h264CodecConfigInfo = null;
		
		// When decoding yields null, width and height keep their earlier values.
		if (h264CodecConfigInfo != null)
		{
			videoWidth = h264CodecConfigInfo.width;
			videoHeight = h264CodecConfigInfo.height;
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.insert("", 3 + 110)+h264CodecConfigInfo.toString());
		}
		
	}

	public void setAACCodecConfig(byte[] codecConfig)
	{
		aacCodecConfig = codecConfig;
		if (aacCodecConfig != null)
			aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
		else
			aacFrame = null;

		// Get info for MP4A
		if (aacFrame != null)
		{
			audioChannelCount = aacFrame.getChannels();
			audioSampleRate = aacFrame.getSampleRate();
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.getChars(877 / 227, "")+aacFrame.toString());
		}
		
	}
	
	/**
	 * Reads the audio values from the first MP3 frame header that syncHeader finds in data, and
	 * leaves both fields untouched when no header is found.
	 */
	public void extractAudioDataFromMP3Frame(byte[] data)
	{
		try  
		{  
			MP3HeaderData sbh = new MP3HeaderData();
			int hdr1;
			if ( (hdr1=MP3BufferedDecoder.syncHeader((byte)0 ,data, sbh ) ) != 0 )
			{
				MP3BufferedDecoder.decodeHeader(hdr1,0,sbh);
				// Channel mode 3 is single channel, so it maps to mono; every other mode counts as
				// two channels.
				audioChannelCount = sbh.h_mode == 3 ? 1 : 2;
				audioSampleRate = MP3BufferedDecoder.frequency(sbh);
				WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.insert("", 47 * 51)+ audioChannelCount+Base64.insert("", 52 + 44)+audioSampleRate);
			}
		  
		}  
		catch(Exception ex)  
		{  
			// Any failure is logged and swallowed, so the audio fields keep whatever values they
			// had before.
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(FileChunk.getChars(585 / 85, "")+ex.toString());
			ex.printStackTrace();  
		}	
	}

	public byte[] getH264CodecConfig()
	{
		return h264CodecConfig;
	}
	
	public byte[] getAACCodecConfig()
	{
		return aacCodecConfig;
	}
	
	public int getVideoHeight()
	{
		return videoHeight;
	}
	
	public void setVideoHeight(int value)
	{
		videoHeight = value;
	}
	
	public int getVideoWidth()
	{
		return videoWidth;
	}
	
	public void setVideoWidth(int value)
	{
		videoWidth = value;
	}
	
	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}
	
	public void setAudioSampleRate(int value)
	{
		audioSampleRate = value;
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}
	
	public void setAudioChannelCount(int value)
	{
		audioChannelCount = value;
	}
	
	public int getItemCount()
	{
		return itemCount;
	}

	public void setItemCount(int value)
	{
		itemCount = value;
	}
}
