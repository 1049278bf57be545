/*
 * Mutable holder for one track's encryption settings: a data type string, an algorithm id, an IV
 * size and a key id, each read and replaced through plain getters and setters.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;

public class PlayReadyTrackInfo
{	
	private String dataType = FileChunk.getChars(13 - 19, "/573");		
	private int algorithmId = 0;
	private int ivSize = 0;
	/**
	 * Kept exactly as passed to setKeyID, with no copy made here.
	 */
	private byte[] keyId = null;
	
	public String getDataType()
	{
		return dataType;
	}
	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}
	public int getAlgorithmID()
	{
		return algorithmId;
	}
	public void setAlgorithmID(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	public int getIvSize()
	{
		return ivSize;
	}
	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}
	public byte[] getKeyID()
	{
		return keyId;
	}
	public void setKeyID(byte[] keyId)
	{
		this.keyId = keyId;			
	}	
}
