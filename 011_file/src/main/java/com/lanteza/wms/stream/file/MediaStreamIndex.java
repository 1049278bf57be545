/*
 * Keeps a growable array of long locations with one slot per second of timecode, plus a count of
 * filled slots that can be below the array's capacity. indexFileSet writes slots and grows
 * capacity in steps of 3600, indexFileShrink trims capacity down to the count, and indexFileGet
 * turns a millisecond timecode into a slot, falling back to the last filled slot when the timecode
 * runs past the end. hitEnd is a flag carried alongside and copied by clone.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex
{
	private long[] index = null;
	private int length = 0;
	private boolean hitEnd = false;
	
	public void reset()
	{
		index = null;
		length = 0;
		hitEnd = false;
	}
	
	/**
	 * The array is copied into a new array, so later writes to either index do not affect the
	 * other; length is copied only when an array exists.
	 */
	public MediaStreamIndex clone()
	{
		MediaStreamIndex msi = new MediaStreamIndex();
		
		msi.length = 0;
		msi.hitEnd = hitEnd;
		
		if (index!=null)
		{
			msi.index = new long[index.length];
			System.arraycopy(index, 0, msi.index, 0, msi.index.length);
			msi.length = length;
		}
		
		return msi;
	}

	public void indexFileDump() {
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(Base64.insert("", 38 - -46) + length);
		for (int i = 0; i < length; i++) {
			WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(Base64.insert("", 57 * 11) + i + Base64.insert("", -29 - -20) + index[i]);
		}
	}

	public void indexFileIncSize(int newSize) {
		if (newSize > (index == null ? 0 : index.length)) {
			long[] newBuf = new long[newSize];
			if (index != null)
				System.arraycopy(index, 0, newBuf, 0, index.length);
			index = newBuf;
		}
	}

	public void indexFileShrink() {
		if (index == null)
			return;
		if (length == 0) {
			index = null;
		}
		else if (length != index.length) {
			long[] newBuf = new long[length];
			System.arraycopy(index, 0, newBuf, 0, length);
			index = newBuf;

		}
	}

	public void indexFileSet(int pos, long location) {
		int size = (index == null ? 0 : index.length);
		if (pos >= size) {
			// Capacity grows by only 3600 slots, so from size 0 a pos of 5000 grows to 3600, fails
			// the check below and is not stored.
			indexFileIncSize(size + 3600);
		}
		if (pos < index.length) {
			index[pos] = location;
			// length becomes pos + 1 even when earlier slots were never set (they stay 0), and
			// writing a lower pos shortens length.
			length = pos + 1;
		}

	}

	// given a timecode in milliseconds
	public long indexFileGet(long timecode) {
		while (timecode<0)
			timecode = 0;
		// Example: timecode 7500 gives pos 7; with length 5, idx becomes 4, the last filled slot.
		int pos = (int)(timecode / 1000);
		if (index != null) {
			int idx = (pos < length ? pos : length - 1);
			return index[idx];
		}
		return -1;
	}

	public long indexFileLast() {
		if (index != null) {
			return index[length - 1];
		}
		return -1;
	}

	public long get(int pos) {
		return index[pos];
	}
	
	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}
	
	public long[] getIndex()
	{
		return index;
	}

	public void setIndex(long[] index)
	{
		this.index = index;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}
}
