package com.lanteza.wms.transcoder.model;

/**
 * A packet buffer with its length, timecode and frame type.
 */
public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0;
	public long timecode = 0;
	public int frameType = 0;
}
