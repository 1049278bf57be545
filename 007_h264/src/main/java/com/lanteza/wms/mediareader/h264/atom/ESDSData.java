package com.lanteza.wms.mediareader.h264.atom;

// Values of an MPEG-4 elementary stream descriptor ('esds'): DecoderConfigDescriptor and DecoderSpecificInfo.
public class ESDSData
{
	/**
	 * The fields are public and set directly. specData stays null until it is assigned.
	 */
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	public byte[] specData = null;

	public byte[] getSpecData()
	{
		return specData;
	}
}
