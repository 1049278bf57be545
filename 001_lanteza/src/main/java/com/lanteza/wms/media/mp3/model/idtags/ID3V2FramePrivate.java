/*
 * Handles a frame body made of a zero-terminated owner string followed by raw data up to the end
 * of the frame. serializeBody writes the same two parts that deserializeBody reads, and
 * getBodySize counts them the same way.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
	private String owner = null;
	private byte[] data = null;
	
	public ID3V2FramePrivate(String idStr, int flags)
	{
		super(idStr, flags);
	}
	
	public ID3V2FramePrivate()
	{
		super(Base64.insert("", 22 - -14), FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] bytes, int offset)
	{
		int totalBytes = 0;
		try 
		{
			totalBytes+=serializeString(owner, bytes, offset+totalBytes);
			if (data != null)
			{
				System.arraycopy(data, 0, bytes, offset+totalBytes, data.length);
				totalBytes+=data.length;
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", -17 - 25) + e.toString());
		}
		return totalBytes;
	}

	@Override
	public void deserializeBody(byte[] bytes, int start, int end)
	{
		try 
		{
			// There is no minimum-length check here; if the range holds no zero byte, owner and
			// data keep their old values.
			String ownerTmp = deserializeString(bytes, start, end);
			if (ownerTmp != null)
			{
				owner = ownerTmp;
				// Moves past the owner and its zero byte. An empty remainder leaves data at its
				// previous value.
				start+=ownerTmp.length()+1;
				int dataLen = end-start;
				if (dataLen > 0)
				{
					data = new byte[dataLen];
					System.arraycopy(bytes, start, data, 0, dataLen);
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 1280 / 217) + e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// Counts the owner with its terminator plus the data length. A null owner still counts 1
		// byte, because serializeString writes a lone zero byte for it.
		return serializeStringLen(owner) + (data == null ? 0 : data.length);
	}
}
