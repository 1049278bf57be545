package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public byte[] getCodecConfig();

	public int getSerializeSize();

	public int serialize(byte[] b, int offset);

	public int deserialize(byte[] b, int offset, int endOffset);
}
