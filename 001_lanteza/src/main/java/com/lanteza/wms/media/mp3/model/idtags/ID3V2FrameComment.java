/*
 * Handles comment-style frames whose body is one text-encoding byte, then a zero-terminated
 * description, then a value that runs to the end of the frame with no terminator. deserializeFrame
 * routes three different ids to this class, and getBodySize mirrors serializeBody so that the
 * header size matches what gets written.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	private int textEncoding = TEXTENCODING_UTF8;
	private String description = null;
	private String value = null;

	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameComment(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
	}

	public ID3V2FrameComment()
	{
		super(FileChunk.getChars(248 / 68, ""), FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] bytes, int offset)
	{
		int totalBytes = 0;
		try 
		{
			// Only the low 8 bits of the encoding code are stored.
			bytes[offset+totalBytes] = (byte)(textEncoding&0xFF);
			totalBytes+=1;
			
			totalBytes+=serializeString(description, bytes, offset+totalBytes);
			
			// The value is the last field and has no terminator, so a null value adds no bytes.
			if (value != null)
			{
				byte[] valueBytes = value.getBytes(FileChunk.getChars(27 * 57, ""));
				System.arraycopy(valueBytes, 0, bytes, offset+totalBytes, valueBytes.length);
				totalBytes+=valueBytes.length;
			}
		}
		catch (Exception e) 
		{ 
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(-47 - 19, "") + e.toString());
		}
		return totalBytes;
	}

	@Override
	public void deserializeBody(byte[] bytes, int start, int end)
	{
		try 
		{
			// Needs at least two bytes: the encoding byte plus at least one more. A shorter body
			// leaves every field at its previous value.
			if (start+1 < end)
			{
				textEncoding = bytes[start]&0xFF; start++;
				String desc = deserializeString(bytes, start, end);
				// If no terminator is found, the encoding is updated but description and value
				// stay as they were.
				if (desc != null)
				{
					description = desc;
					// Skips the description and its terminator; for "ab", start moves forward by 3
					// to the first value byte.
					start+=desc.length()+1;
					int valueLen = end-start;
					if (valueLen > 0)
					{
						value = BufferUtils.byteArrayToString(bytes, start, valueLen); start+=valueLen;
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(45 * 61, "") + e.toString());
		}
	}

	/**
	 * Counts the encoding byte, the description with its terminator, and the value bytes. For
	 * example, description "ab" and value "xyz" in a one-byte encoding give 1 + 3 + 3 = 7.
	 */
	public int getBodySize()
	{
		return 1 + serializeStringLen(description) + byteStringLen(value);
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
