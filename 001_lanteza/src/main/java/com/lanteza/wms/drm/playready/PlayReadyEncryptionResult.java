/*
 * Holds one sample's encryption record and writes it into a caller's buffer: an optional IV, then
 * an optional table of clear/encrypted length pairs built by addSegment. getSize reports exactly
 * how many bytes getBytes will write, so callers size or pack their buffer with getSize before
 * calling getBytes.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragmentList;

public class PlayReadyEncryptionResult
{
	private int[][] segments = null;
	private int segmentCount = 0;
	
	private byte[] iv = null;

	private PacketFragmentList fragments = new PacketFragmentList();

	public PlayReadyEncryptionResult()
	{
	}
	
	public boolean isSubSampleInfo()
	{
		return segmentCount > 0;		
	}
	
	public int getSize()
	{
		int size = iv == null ? 0 : iv.length;
		// The table is two bytes of segment count plus six bytes per segment; for example, an
		// 8-byte IV with 3 segments gives 8 + 2 + 18 = 28.
		size += segmentCount > 0 ? (2 + segmentCount * 6) : 0;		
		return size;
	}
	
	public void getBytes(byte[] buffer, int index)
	{
		int n = 0;
		
		if (iv != null)
		{
			System.arraycopy(iv, 0, buffer, index+n, iv.length);
			n += iv.length;
		}
		
		if (segmentCount > 0)
		{
			BufferUtils.intToByteArray(segmentCount, buffer, index+n, 2);
			n += 2;
			for (int i=0; i<segmentCount; i++)
			{
				BufferUtils.intToByteArray(segments[i][0], buffer, index+n, 2);
				n += 2;
				BufferUtils.intToByteArray(segments[i][1], buffer, index+n, 4);
				n += 4;
			}
		}	
	}
	
	public void addSegment(int clearLength, int encryptedLength)
	{
		if (segments == null)
			segments = new int[12][];
		
		boolean isNew = true;
		// try to use the last segment, if one was created previously
		if (segmentCount > 0 && segments[segmentCount-1][1] == 0 ) 
		{
			segments[segmentCount-1][0] += clearLength;
			segments[segmentCount-1][1] += encryptedLength;
			isNew = false;
		}
		
		if (isNew)
		{
			segments[segmentCount] = new int[2];
			segments[segmentCount][0] = clearLength;
			segments[segmentCount][1] = encryptedLength;
			segmentCount++;			
		}
	}
	
	public int getSegmentTotal()
	{
		int total = 0;
		for (int i=0; i<segmentCount; i++)
			total += segments[i][0] + segments[i][1];
		return total;
	}
	
	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public byte[] getIv()
	{
		return iv;
	}
	
	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}
}
