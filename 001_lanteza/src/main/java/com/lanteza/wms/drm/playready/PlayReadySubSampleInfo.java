package com.lanteza.wms.drm.playready;

// One clear/encrypted byte run of a protected sample.
public class PlayReadySubSampleInfo
{
	/**
	 * PlayReadySampleInfo writes the clear count as 2 bytes, followed by the encrypted count as 4.
	 */
	public int bytesClear = 0;
	public int bytesEncrypted = 0;
}
