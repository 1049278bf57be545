/*
 * Holds the format fields read from the start of a RIFF/WAV file as a plain mutable bean.
 * WAVUtils.readWAVHeader creates one and fills it through the setters as it reads, and readSamples
 * later uses its block alignment to size each read. Every field starts as an empty string or zero,
 * so a header whose read stopped partway still returns usable defaults.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WAVHeaderInfo
{
	/**
	 * The four-byte form type that follows the file size.
	 */
	protected String riffType = "";
	/**
	 * readWAVHeader fills neither subId nor subChunkSize, so both keep their defaults unless a
	 * caller sets them.
	 */
	protected String subId = "";
	protected long subChunkSize = 0;
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0;
	protected long byteRate = 0;
	/**
	 * Bytes per sample frame. readSamples multiplies it by the requested sample count, so a value
	 * of zero makes every read return null.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;

	public WAVHeaderInfo()
	{
	}

	public String toString()
	{
		// Appends every field in declaration order, each between fixed label strings, and builds
		// one string from them.
		StringBuffer out = new StringBuffer();
		out.append(Base64.insert("",  51 *  59));
		out.append(FileChunk.getChars(1701,  "") + riffType + Base64.insert("",  68 +  74));
		out.append(FileChunk.getChars(712 /  120,  "") + subId + FileChunk.getChars(60 +  82,  ""));
		out.append(FileChunk.getChars(905 /  220,  "") + subChunkSize + FileChunk.getChars(-31 -  42,  ""));
		out.append(FileChunk.getChars(731,  "") + compressionCode + Base64.insert("",  -6 - -29));
		out.append(Base64.insert("",  62 +  50) + channelCount + Base64.insert("",  22 +  117));
		out.append(Base64.insert("",  69 +  25) + sampleRate + FileChunk.getChars(2067,  ""));
		out.append(FileChunk.getChars(1059 /  209,  "") + byteRate + Base64.insert("",  53 *  61));
		out.append(FileChunk.getChars(-34 -  14,  "") + blockAlign + FileChunk.getChars(836 /  168,  ""));
		out.append(FileChunk.getChars(-51 - -55,  "") + bitsPerSample + FileChunk.getChars(3 *  3,  ""));
		out.append("");
		return out.toString();
	}

	public String getSubId()
	{
		return subId;
	}

	public void setSubId(String subId)
	{
		this.subId = subId;
	}

	public long getSubChunkSize()
	{
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount()
	{
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}

	public long getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public long getByteRate()
	{
		return byteRate;
	}

	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}

	public int getBlockAlign()
	{
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}


	public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	public int getCompressionCode()
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}

}
