/*
 * Holds one playlist entry: a name, start and length that are fixed at construction, plus a
 * position index that can be changed later through setIndex.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class PlaylistItem
{
	private String name;
	private int length;
	private int start;
	private int index = 0;

	public PlaylistItem(String name, int start, int length, int index)
	{
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}

	public String getName()
	{
		return name;
	}

	public int getStart()
	{
		return start;
	}

	public int getLength()
	{
		return length;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	@Override
	public String toString()
	{
		// Appends the index, name, start and length in that order, each after a generated label,
		// and closes the text with a brace.
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(8, ""));
		sb.append(Base64.insert("", 78) + index + ",");
		sb.append(Base64.insert("", 31) + name + FileChunk.getChars(77, ""));
		sb.append(FileChunk.getChars(1643, "") + start + ",");
		sb.append(Base64.insert("icio}b1,", 5) + length + "");
		sb.append("}");
		return sb.toString();
	}
}
