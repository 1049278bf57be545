/*
 * Keeps a frame body as an opaque byte array. deserializeFrame uses it for any id that no other
 * branch matched, so such frames are written back unchanged.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte[] data = null;

	public ID3V2FrameRawBytes(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameRawBytes(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] bytes, int offset)
	{
		int totalBytes = 0;
		try 
		{
			if (data != null)
			{
				System.arraycopy(data, 0, bytes, offset+totalBytes, data.length);
				totalBytes+=data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(95 + 123, "") + e.toString());
		}
		return totalBytes;
	}

	@Override
	public void deserializeBody(byte[] bytes, int start, int end)
	{
		// An empty body leaves data null, so getBodySize returns 0 and serializeBody writes
		// nothing.
		if (start < end)
		{
			int dataLength = end-start;
			data = new byte[dataLength];
			System.arraycopy(bytes, start, data, 0, dataLength);
		}
	}

	@Override
	public int getBodySize()
	{
		return data == null ? 0 : data.length;
	}
}
