package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Table of fixed-size entries, each holding several values of dataSize bytes; get(index, field)
 * picks one.
 */
public interface IFastIntBuffer
{
	public int get(int index, int field);

	public int size();

	public void setName(String name);

	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader randomAccessReader);

	public void setRandomAccessReaderStartPos(long randomAccessReaderStartPos);

	public void setTotalSize(int totalSize);

	public void allocateBuffer();

	public void setData(byte[] data);
}
