/*
 * Holds audio track parameters and converts them to and from bytes with DataOutputStream and
 * DataInputStream, which use big-endian order. serialize writes a version byte of 1, the numeric
 * fields, tag and FourCC as modified UTF-8 strings, then a 16-bit length and the WaveFormatEx
 * bytes; deserialize reads the same sequence back. Field order in both methods must change
 * together or values shift. Numeric fields that start at -1 mean the value is not known.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio
{
	private int audioBitrate = -1;
	private long audioTrackDuration = 0;
	/**
	 * Null means no WaveFormatEx; it is written as length 0 and read back as null.
	 */
	private byte[] audioWaveFormatEx = null;
	private int audioSamplingRate = -1;
	private int audioChannels = -1;
	private int audioBitsPerSample = 16;
	private int audioPacketSize = 4;
	private String audioTag = Base64.insert("", 15 * 17);
	private String audioFourCC = FileChunk.getChars(111 - 14, "");
	
	
	/**
	 * Never returns null: on a read error it logs and returns an object holding the fields read so
	 * far and defaults for the rest. The version byte is read but not checked.
	 */
	public static SmoothStreamingMediaInfoAudio deserialize(byte[] buf, int offset, int length)
	{
		SmoothStreamingMediaInfoAudio smoothAudio = new SmoothStreamingMediaInfoAudio();
		
		try
		{
			ByteArrayInputStream bas = new ByteArrayInputStream(buf, offset, length);
			DataInputStream dataInput = new DataInputStream(bas);

			// version byte
			dataInput.readByte();
			smoothAudio.audioBitrate = dataInput.readInt();
			smoothAudio.audioTrackDuration = dataInput.readLong();
			smoothAudio.audioSamplingRate = dataInput.readInt();
			smoothAudio.audioChannels = dataInput.readInt();
			smoothAudio.audioBitsPerSample = dataInput.readInt();
			smoothAudio.audioPacketSize = dataInput.readInt();
			smoothAudio.audioTag = dataInput.readUTF();
			smoothAudio.audioFourCC = dataInput.readUTF();
			
			// A length of 0 or less leaves audioWaveFormatEx null.
			short count = dataInput.readShort();
			if (count > 0)
			{
				smoothAudio.audioWaveFormatEx = new byte[count];
				dataInput.read(smoothAudio.audioWaveFormatEx);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.insert("", 23 - -46) + e.toString());
			
		}
    	
    	return smoothAudio;
	}

	/**
	 * Returns null if writing fails; the caller gets no partial buffer.
	 */
	public byte[] serialize()
	{
		byte[] returnBuf = null;
		try
		{
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(bas);

			int version = 1;
			dataOutput.writeByte(version);
			dataOutput.writeInt(audioBitrate);
			dataOutput.writeLong(audioTrackDuration);
			dataOutput.writeInt(audioSamplingRate);
			dataOutput.writeInt(audioChannels);
			dataOutput.writeInt(audioBitsPerSample);
			dataOutput.writeInt(audioPacketSize);
			dataOutput.writeUTF(audioTag);
			dataOutput.writeUTF(audioFourCC);
			
			if (audioWaveFormatEx != null)
			{
				// The length prefix is a 16-bit value, matching the readShort in deserialize.
				dataOutput.writeShort(audioWaveFormatEx.length);
				dataOutput.write(audioWaveFormatEx);
			}
			else
			{
				dataOutput.writeShort(0);
			}
			
			returnBuf = bas.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.insert("", 31 * 13) + e.toString());
		}
		
		return returnBuf;
	}

	
	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public String getAudioFourCC()
	{
		return audioFourCC;
	}

	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}

	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}

	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}

	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}

	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}


	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}


	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}


	public int getAudioChannels()
	{
		return audioChannels;
	}


	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}


	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}


	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}


	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}


	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}


	public String getAudioTag()
	{
		return audioTag;
	}


	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}
	
	
}
