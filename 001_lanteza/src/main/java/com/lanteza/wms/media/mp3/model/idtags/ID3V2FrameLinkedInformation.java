/*
 * Handles a frame body made of a 4-byte frame identifier, a zero-terminated URL, and raw data that
 * runs to the end of the frame. getDescription and setDescription read and write the same url
 * field as getURL and setURL. The layout that deserializeBody reads is the one serializeBody
 * writes, and getBodySize sums the same three parts.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
	private long frameIdentifier = 0;
	private String url = null;
	private byte[] data = null;

	public ID3V2FrameLinkedInformation(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameLinkedInformation()
	{
		super(Base64.insert("", 3 * 9), FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] bytes, int offset)
	{
		int totalBytes = 0;
		try 
		{
			// The identifier always takes 4 bytes, which matches the constant 4 in getBodySize.
			BufferUtils.longToByteArray(frameIdentifier, bytes, offset+totalBytes, 4);
			totalBytes+=4;
			
			totalBytes+=serializeString(url, bytes, offset+totalBytes);
			
			if (data != null)
			{
				System.arraycopy(data, 0, bytes, offset+totalBytes, data.length);
				totalBytes+=data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 843 / 167) + e.toString());
		}
		return totalBytes;
	}

	@Override
	public void deserializeBody(byte[] bytes, int start, int end)
	{
		try 
		{
			// The body must be longer than the 4 identifier bytes; otherwise nothing is parsed and
			// the fields keep their old values.
			if (start+4 < end)
			{
				frameIdentifier = BufferUtils.byteArrayToLong(bytes, start, 4); start+=4;
				
				String str = deserializeString(bytes, start, end);
				if (str != null)
				{
					url = str;
					// Moves past the URL and its zero byte; the data part is everything left up to
					// end.
					start+=str.length()+1;
					int dataLength = end-start;
					if (dataLength > 0)
					{
						data = new byte[dataLength];
						// Copies the data into a new array, so later changes to the source buffer
						// do not affect this frame.
						System.arraycopy(bytes, start, data, 0, dataLength);
						start+=dataLength;
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(41 * 37, "") + e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		// For example, URL "ab" in a one-byte encoding with 5 data bytes gives 4 + 3 + 5 = 12.
		return 4 + serializeStringLen(url) + (data == null ? 0 : data.length);
	}

	public String getDescription()
	{
		return url;
	}

	public void setDescription(String description)
	{
		this.url = description;
	}

	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}

	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String URL)
	{
		this.url = URL;
	}

	public byte[] getData()
	{
		return data;
	}
	
	public void setData(byte[] data)
	{
		this.data = data;
	}
}
