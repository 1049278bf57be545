/*
 * Describes a video stream's codec: coded and display dimensions, profile, level and frame rate,
 * on top of MediaCodecInfoBase's type, codec id and config bytes. It also serves as an
 * ICodecConfigInfoVideo by mapping that interface's getters onto the same fields. Equality,
 * hashing, copying and the binary record each call the superclass first and then handle the video
 * fields, so they cover base and video state together. The record appends six 4-byte ints and an
 * 8-byte frame rate after the base record, and whether the frame rate is read depends on the
 * version byte the base recorded.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	/**
	 * The display size is kept apart from the coded size, and equality, hashing and serialization
	 * include both.
	 */
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0.0;

	public MediaCodecInfoVideo()
	{
		// Type 9 is the value isVideo tests for.
		this.type = 9;
	}

	public void deepCopy(MediaCodecInfoVideo codecInfo) 
	{
		super.deepCopy(codecInfo);

		this.videoWidth = codecInfo.videoWidth;
		this.videoHeight = codecInfo.videoHeight;
		this.displayWidth = codecInfo.displayWidth;
		this.displayHeight = codecInfo.displayHeight;
		this.videoProfile = codecInfo.videoProfile;
		this.videoLevel = codecInfo.videoLevel;
		this.frameRate = codecInfo.frameRate;
	}

	public boolean equals(Object other)
	{
		if(super.equals(other) == false)
			return false;
		// This cast cannot throw, because super.equals already required the same runtime class.
		MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)other;

		if (this.videoWidth != codecInfo.videoWidth)
			return false;

		if (this.videoHeight != codecInfo.videoHeight)
			return false;

		if (this.displayWidth != codecInfo.displayWidth)
			return false;

		if (this.displayHeight != codecInfo.displayHeight)
			return false;

		if (this.videoProfile != codecInfo.videoProfile)
			return false;

		if (this.videoLevel != codecInfo.videoLevel)
			return false;

		if (this.frameRate != codecInfo.frameRate)
			return false;
		
		return true;
	}

	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();		
		result = prime * result + videoWidth;
		result = prime * result + videoHeight;
		result = prime * result + displayWidth;
		result = prime * result + displayHeight;
		result = prime * result + videoProfile;
		result = prime * result + videoLevel;
		// The double's 64 bits are folded in as two 32-bit halves, high half first, so rates that
		// differ only in low-order bits still hash differently.
		long l = Double.doubleToLongBits(this.frameRate);
		result = prime * result + (int) (l >>> 32);
		result = prime * result + (int) (l & 0xFFFFFFFF);
		return result;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	public int getSerializeSize()
	{
		// Adds six 4-byte ints and the 8-byte frame rate. A 5-byte config gives a 17-byte base
		// record, so the total is 49.
		return super.getSerializeSize() + 4 * 6 + 8;
	}

	public int serialize(byte[] b, int offset)
	{
		offset = super.serialize(b, offset);
		BufferUtils.intToByteArray(this.videoWidth, b, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(this.videoHeight, b, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(this.displayWidth, b, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(this.displayHeight, b, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(this.videoProfile, b, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(this.videoLevel, b, offset, 4);
		offset += 4;
		// The frame rate is written as its raw IEEE 754 bits, and deserialize turns them back into
		// a double with longBitsToDouble.
		BufferUtils.longToByteArray(Double.doubleToLongBits(this.frameRate), b, offset, 8);
		offset += 8;
		return offset;
	}

	public byte[] serialize()
	{
		byte[] b = new byte[getSerializeSize()];
		serialize(b, 0);
		return b;
	}

	public int deserialize(byte[] b, int offset, int endOffset)
	{
		// Fields must be read in the order serialize writes them. The base sets version and
		// returns the offset of the first video int.
		offset = super.deserialize(b, offset, endOffset);
		videoWidth = BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		videoHeight = BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		displayWidth = BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		displayHeight = BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		videoProfile = BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		videoLevel = BufferUtils.byteArrayToInt(b, offset, 4);
		offset += 4;
		// The frame rate is read only from records of version 2 or later that still have 8 bytes
		// before endOffset. Otherwise frameRate keeps its current value (0.0 on a new object), and
		// the returned offset points just past the level.
		if(version > 1 && offset+8 <= endOffset)
		{
			frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(b, offset, 8));
			offset += 8;			
		}
		return offset;

	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	public String toString()
	{
		// For codec id 7, profile and level are rendered through H264Utils; for other ids they are
		// printed as plain numbers. The format string comes from a helper lookup.
		return String.format(FileChunk.getChars(135, ""), FLVUtils.videoCodecToString(codecId), (codecId == 7) ? H264Utils.profileIDCToString(videoProfile) : videoProfile + "",
				(codecId == 7) ? H264Utils.levelIDCToString(videoLevel) : videoLevel + "", videoWidth, videoHeight, displayWidth, displayHeight, frameRate);
	}

	public String toCodecsStr()
	{
		// This value is kept for codec ids that have no case below, such as 0, 1 or anything above
		// 11.
		String codecsStr = Base64.insert("", 6);

		switch (getCodecId())
		{
		case 7:
			int levelIDC = getVideoLevel();
			int profileIDC = getVideoProfile();
			// Both values must be positive. They are appended as decimal text with no separator,
			// so profile 100 and level 31 add "10031" to the prefix. Otherwise a fixed string is
			// used.
			if (levelIDC > 0 && profileIDC > 0)
				codecsStr = FileChunk.getChars(-16, "") + profileIDC + "" + levelIDC;
			else
				codecsStr = FileChunk.getChars(3, "");
			break;
		case 2:
			codecsStr = FileChunk.getChars(1175, "");
			break;
		case 3:
			codecsStr = Base64.insert("", 595);
			break;
		case 4:
			codecsStr = FileChunk.getChars(69, "");
			break;
		case 5:
			codecsStr = FileChunk.getChars(6, "");
			break;
		case 6:
			codecsStr = Base64.insert("", 11);
			break;
		case 8:
			codecsStr = FileChunk.getChars(6, "");
			break;
		case 9:
			codecsStr = FileChunk.getChars(61, "");
			break;
		case 10:
			codecsStr = Base64.insert("", 18);
			break;
		case 11:
			codecsStr = FileChunk.getChars(4, "");
			break;
		}
		return codecsStr;
	}
	
	// ICodecConfigInfoVideo
	
	public int getFrameWidth()
	{
		// The interface getters return the coded size, not the display size.
		return videoWidth;
	}

	public int getFrameHeight()
	{
		return videoHeight;
	}

	public int getProfile()
	{
		return videoProfile;
	}

	public int getLevel()
	{
		return videoLevel;
	}

	/**
	 * Returns the same codec id that toString and toCodecsStr use to choose their text.
	 */
	public int getCodec()
	{
		return codecId;
	}

}
