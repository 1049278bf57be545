/*
 * Holds the fields every codec description shares (media type, codec id and raw config bytes) and
 * the base behaviour that subclasses extend: value equality, hashing, deep copying and a binary
 * record. serialize writes one version byte, two 4-byte ints, a 3-byte length and then the config
 * bytes. Subclasses append their own fields after that. deserialize reads the same layout and
 * keeps the version byte, so subclasses can decide which trailing fields are present.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	protected int version = -1;		// version info for serializers - not included in equals/hashcode/deepcopy
	protected int type = -1;		// audio=8 or video=9
	protected int codecId = -1;
	
	/**
	 * The setter and getter store and return this array by reference; only deepCopy creates a
	 * separate array.
	 */
	protected byte[] codecConfig = null;

	public MediaCodecInfoBase()
	{
	}
	
	public void deepCopy(MediaCodecInfoBase codecInfo)
	{
		this.type = codecInfo.type;
		this.codecId = codecInfo.codecId;

		this.codecConfig = null;
		if(codecInfo.codecConfig !=null)
		{
			// Allocating a new array means later writes to either object's config do not reach the
			// other.
			this.codecConfig = new byte[codecInfo.codecConfig.length];
			System.arraycopy(codecInfo.codecConfig, 0, this.codecConfig, 0, this.codecConfig.length);
		}
	}

	public boolean equals(Object other)
	{
		// Requiring the exact same runtime class lets subclass equals methods cast without checks,
		// and it keeps an audio object from ever equalling a video object.
		if(other == null || other.getClass() != getClass())
			return false;
		MediaCodecInfoBase codecInfo = (MediaCodecInfoBase)other;

		if (this.type != codecInfo.type)
			return false;

		if (this.codecId != codecInfo.codecId)
			return false;

		if (Arrays.equals(this.codecConfig, codecInfo.codecConfig) == false)
			return false;

		return true;
	}

	public int hashCode()
	{
		final int prime = 31;
		int result = 17;
		result = prime * result + type;
		result = prime * result + codecId;
		result = prime * result + Arrays.hashCode(codecConfig);
		return result;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return this.type;
	}

	public boolean isAudio()
	{
		return (this.type == 8);
	}

	public boolean isVideo()
	{
		return (this.type == 9);
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public int getSerializeSize()
	{
		// The header is 1 version byte, 4 type bytes and 4 codec id bytes, plus a 3-byte length,
		// followed by the config. A null config and an empty one both add nothing.
		return 9 + 3 + (codecConfig != null ? codecConfig.length : 0);
	}

	/**
	 * Always writes version 2, which MediaCodecInfoVideo.deserialize requires before it reads the
	 * frame rate back.
	 */
	public int serialize(byte[] b, int offset)
	{
		// ver
		b[offset] = 2;
		offset += 1;
		BufferUtils.intToByteArray(this.type, b, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(this.codecId, b, offset, 4);
		offset += 4;
		if (codecConfig != null)
		{
			BufferUtils.intToByteArray(codecConfig.length, b, offset, 3);
			offset += 3;
			System.arraycopy(codecConfig, 0, b, offset, codecConfig.length);
			offset += codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, b, offset, 3);
			offset += 3;
		}
		return offset;
	}

	public int deserialize(byte[] b, int offset, int endOffset)
	{
		version = b[offset];
		offset += 1;
		type = BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		codecId = BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		int codecConfigLen = BufferUtils.byteArrayToInt(b, offset, 3);
		offset += 3;
		// A zero length allocates nothing and leaves codecConfig as it was. The offset advances by
		// exactly the number of bytes the length field gives.
		if (codecConfigLen > 0)
		{
			codecConfig = new byte[codecConfigLen];
			System.arraycopy(b, offset, this.codecConfig, 0, codecConfigLen);
			offset += codecConfigLen;
		}
		return offset;
	}

	public String toCodecsStr()
	{
		return Base64.insert("", 1071);
	}
}
