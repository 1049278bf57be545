package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

/**
 * One packet held for TS output, as a slice of block with its type, codec and timecode.
 */
public class SanJoseTSHolder
{
	private int type;
	private int codec;
	private byte[] block;
	private int offset;
	private int len;
	private long timecode;
	private int dataLen;
	private boolean key;
	private int duration;

	/**
	 * Type, codec and timecode are fixed here. dataLen, key and duration stay 0 or false until
	 * their setters are called.
	 */
	public SanJoseTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public byte[] getBlock()
	{
		return block;
	}

	/**
	 * The slice (block, offset, len) can be replaced through its setters, one field at a time.
	 */
	public void setBlock(byte[] block)
	{
		this.block = block;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}
}
