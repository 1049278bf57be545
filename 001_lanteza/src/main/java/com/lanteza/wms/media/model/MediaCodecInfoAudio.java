/*
 * Holds audio codec parameters on top of the type, codec id and config bytes kept by
 * MediaCodecInfoBase. Equality, hashing, deep copying, serialization and deserialization each call
 * the superclass first and then handle the four audio ints. Those ints follow the base record in a
 * fixed order, so serialize and deserialize must keep the same sequence. toString and toCodecsStr
 * build their text from helper string lookups chosen by codec id.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;

	public MediaCodecInfoAudio()
	{
		// Type 8 is the value isAudio tests for.
		this.type = 8;
	}

	public boolean equals(Object other)
	{
		if (super.equals(other) == false)
			return false;
		// This cast cannot throw, because super.equals already returned false for null or for any
		// other runtime class.
		MediaCodecInfoAudio codecInfo = (MediaCodecInfoAudio)other;
			
		if (this.audioSampleFrequency != codecInfo.audioSampleFrequency)
			return false;

		if (this.audioChannels != codecInfo.audioChannels)
			return false;

		if (this.audioSamplesPerFrame != codecInfo.audioSamplesPerFrame)
			return false;

		if (this.audioObjectType != codecInfo.audioObjectType)
			return false;

		return true;
	}

	public int hashCode()
	{
		final int prime = 31;
		// Starting from the base hash keeps this consistent with equals, which compares the base
		// fields too.
		int result = super.hashCode();
		result = prime * result + audioSampleFrequency;
		result = prime * result + audioChannels;
		result = prime * result + audioSamplesPerFrame;
		result = prime * result + audioObjectType;
		return result;

	}

	public void deepCopy(MediaCodecInfoAudio codecInfo) 
	{
		// The base copies the type and the codec id, and it copies the config bytes into a new
		// array.
		super.deepCopy(codecInfo);
		
		this.audioSampleFrequency = codecInfo.audioSampleFrequency;
		this.audioChannels = codecInfo.audioChannels;
		this.audioSamplesPerFrame = codecInfo.audioSamplesPerFrame;
		this.audioObjectType = codecInfo.audioObjectType;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	public int getSerializeSize()
	{
		// Adds four 4-byte ints to the base record. A 5-byte config gives a 17-byte base record,
		// so the total is 33.
		return super.getSerializeSize() + 4 * 4;
	}

	public int serialize(byte[] b, int offset)
	{
		// The caller must provide at least getSerializeSize bytes from offset. The returned offset
		// points just past the last byte written, so records can be written back to back.
		offset = super.serialize(b, offset);
		BufferUtils.intToByteArray(this.audioSampleFrequency, b, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(this.audioChannels, b, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(this.audioSamplesPerFrame, b, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(this.audioObjectType, b, offset, 4);
		offset += 4;
		return offset;
	}

	public byte[] serialize()
	{
		byte[] b = new byte[getSerializeSize()];
		serialize(b, 0);
		return b;
	}

	public int deserialize(byte[] b, int offset, int endOffset)
	{
		// Reads in the order serialize writes. The base reads the header and config first, then
		// returns the offset where the audio fields start.
		offset = super.deserialize(b, offset, endOffset);
		audioSampleFrequency = BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		audioChannels = BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		audioObjectType = BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		return offset;
	}

	public String toString()
	{
		// For codec ids 10 and 2 the object type is rendered through AACUtils; for any other id it
		// is printed as a plain number.
		return String.format(Base64.insert("", 9), FLVUtils.audioCodecToString(codecId), audioChannels, audioSampleFrequency, audioSamplesPerFrame, (codecId == 10 || codecId == 2) ? AACUtils.profileObjectTypeToString(audioObjectType) : audioObjectType+"");
	}

	public String toCodecsStr()
	{
		// This value is kept for codec ids that have no case below, such as 12 to 14 or negative
		// ids.
		String codecsStr = Base64.insert("", 88);
		switch(getCodecId())
		{
			case 0:
				codecsStr = Base64.insert("", 495);
				break;
			case 1:
				codecsStr = Base64.insert("", 3);
				break;
			case 2:
				// Ids 2 and 15 append the object type in decimal to a fixed prefix, even when the
				// type is 0.
				codecsStr = FileChunk.getChars(28, "") + getAudioObjectType();
				break;
			case 3:
				codecsStr = Base64.insert("", -33);
				break;
			case 4:
				codecsStr = FileChunk.getChars(114, "");
				break;
			case 5:
				codecsStr = Base64.insert("", -40);
				break;
			case 6:
				codecsStr = FileChunk.getChars(122, "");
				break;
			case 7:
				codecsStr = FileChunk.getChars(-36, "");
				break;
			case 8:
				codecsStr = Base64.insert("", 14);
				break;
			case 9:
				codecsStr = FileChunk.getChars(6, "");
				break;
			case 10:
				// Id 10 appends the object type only when it is positive. For example, type 2
				// gives the prefix followed by "2"; a type of 0 or less uses a fixed string
				// instead.
				if (getAudioObjectType() > 0)
					codecsStr = FileChunk.getChars(53, "") + getAudioObjectType();
				else
					codecsStr = FileChunk.getChars(185, "");
				break;
			case 11:
				codecsStr = Base64.insert("", 5);
				break;
			case 15:
				codecsStr = FileChunk.getChars(17, "") + getAudioObjectType();
				break;
		}
		return codecsStr;
	}
}
