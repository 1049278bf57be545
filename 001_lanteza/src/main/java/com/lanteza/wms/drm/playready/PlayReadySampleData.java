/*
 * Packs per-sample encryption records into 2048-byte buffers and hands each filled buffer on as a
 * PacketFragment. Records come either from a PlayReadyEncryptionResult or from sample info read
 * through the track atom, and both paths use the same packing rule: a record that would overflow
 * the current buffer closes it and starts a new one. flush closes the last partial buffer, so it
 * must run before the fragments or size are read as complete.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

public class PlayReadySampleData
{
	public static final int PLAYREADY_BUFFERSIZE = 2048;
	
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();

	private int count = 0;
	/**
	 * Counts only the bytes of closed fragments, not bytes still in the open buffer.
	 */
	private int size =0;
	private int subSampleCount = 0;
	private byte[] buffer = null;
	private int bufferUsed = 0;
	
	private int ivLen = PlayReadyEncryptor.CTR_IVSIZELARGE;
	private byte[] keyId = null;
	private int algorithmId =  PlayReadyKeyInfo.ALGORITHMID_CTR;

	public List<PacketFragment> getFragments()
	{
		return fragments;
	}

	public int getSize()
	{
		return size;
	}

	public int getCount()
	{
		return count;
	}
	
	public boolean isSubSamples()
	{
		return subSampleCount > 0;
	}
	
	public void flush()
	{
		if (bufferUsed > 0)
		{
			fragments.add(new PacketFragment(buffer, 0, bufferUsed));
			size += bufferUsed;
		}
		buffer = null;
		bufferUsed = 0;
	}
	
	public void add(PlayReadyEncryptionResult encryptionResult)
	{
		int nbytes = encryptionResult.getSize();
		
		// For example, with 2030 bytes used, a 28-byte record would reach 2058, so the current
		// 2030 bytes become a fragment and the record starts a fresh buffer.
		if (buffer == null || bufferUsed + nbytes > PLAYREADY_BUFFERSIZE)
		{
			if (buffer != null)
			{
				fragments.add(new PacketFragment(buffer, 0, bufferUsed));
				size += bufferUsed;
			}
			buffer = new byte[PLAYREADY_BUFFERSIZE];
			bufferUsed = 0;
		}
		
		encryptionResult.getBytes(buffer, bufferUsed);
		bufferUsed += nbytes;
		count++;
		
		if (encryptionResult.isSubSampleInfo())
			subSampleCount++;
	}
	
	
	public void add(IRandomAccessReader inputFile, QTAtomtrak trakAtom, long saizOffset)
	{
		PlayReadySampleInfo sampleInfo = trakAtom.getPlayReadySampleInfo(inputFile, saizOffset);
		// A null sample info adds nothing and leaves count unchanged.
		if (sampleInfo != null)
		{
			int nbytes = sampleInfo.getSize();
			
			if (buffer == null || bufferUsed + nbytes > PLAYREADY_BUFFERSIZE)
			{
				if (buffer != null)
				{
					fragments.add(new PacketFragment(buffer, 0, bufferUsed));
					size += bufferUsed;
				}
				buffer = new byte[PLAYREADY_BUFFERSIZE];
				bufferUsed = 0;
			}
			
			sampleInfo.getBytes(buffer, bufferUsed);
			bufferUsed += nbytes;
			count++;
			
			if (sampleInfo.isSubSampleInfo())
				subSampleCount++;
		}
	}
	
	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
}
