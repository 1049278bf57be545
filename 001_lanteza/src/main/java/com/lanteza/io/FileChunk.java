/*
 * Describes one chunk of a file by position, capacity limit, filled length and offset, with a
 * buffer allocated lazily or supplied from outside; setters check no ranges, and getChars is a
 * separate static string transform.
 */
package com.lanteza.io;

public class FileChunk
{
	private byte[] buffer = null;
	private int limit = 0;
	private int length = 0;
	private long pos = 0; 
	private int offset = 0;
	
	public FileChunk(long pos, int limit)
	{
		this.limit = limit;
		this.pos = pos;
	}
	
	public void allocate()
	{
		// Allocates only once; after setLimit the existing buffer keeps its old size.
		if (buffer == null)
			buffer = new byte[limit];
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}
	
	public int getLength()
	{
		return length;
	}
	
	public void setLength(int length)
	{
		this.length = length;
	}
	
	public long getPos()
	{
		return pos;
	}
	
	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLimit()
	{
		return limit;
	}
	
	public void setLimit(int limit)
	{
		this.limit = limit;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	// XORs each character with a running key masked by 0x5F
	public static String getChars(int key, String name) {

		char[] _key = name.toCharArray();
		char[] KEY2 = _key;
		// key & 95 always lies in 0..95, even for negative keys; for example, key 96 masks the
		// first char with 0 and the next with 1.
		for (int x = 0, xx = KEY2.length; x != xx; x++) _key[x] = (char) (KEY2[x] ^ (key++ & ((4 << 1 + 4) - 1 ^ 32)));
		return String.copyValueOf(_key, 0, _key.length).intern();
	}

}
