package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

// The encryption entry of one protected sample as read from a file: its IV and clear/encrypted runs.
public class PlayReadySampleInfo
{
	public int algorithmID = PlayReadyKeyInfo.ALGORITHMID_CTR;
	public boolean isLocalKeyId = false;
	public int ivSize = 0;
	public byte[] keyID = null;
	public byte[] iv = null;
	public PlayReadySubSampleInfo[] subSample = null;

	public boolean isSubSampleInfo()
	{
		return subSample != null && subSample.length > 0;
	}

	/**
	 * Serialized length is the IV bytes, then a 2-byte count and 6 bytes per run. Example: an
	 * 8-byte IV with 3 runs gives 8 + 2 + 18 = 28.
	 */
	public int getSize()
	{
		int size = iv == null ? 0 : iv.length;
		size += isSubSampleInfo() ? (2 + subSample.length * 6) : 0;
		return size;
	}

	/**
	 * Writes the layout getSize counts: IV, 2-byte run count, then a 2-byte clear length and a
	 * 4-byte encrypted length per run.
	 */
	public void getBytes(byte[] buffer, int index)
	{
		int n = 0;
		if (iv != null)
		{
			System.arraycopy(iv, 0, buffer, index + n, iv.length);
			n += iv.length;
		}
		// With no runs there is no count field at all, not a zero count.
		if (isSubSampleInfo())
		{
			BufferUtils.intToByteArray(subSample.length, buffer, index + n, 2);
			n += 2;
			for (PlayReadySubSampleInfo info : subSample)
			{
				BufferUtils.intToByteArray(info.bytesClear, buffer, index + n, 2);
				n += 2;
				BufferUtils.intToByteArray(info.bytesEncrypted, buffer, index + n, 4);
				n += 4;
			}
		}
	}
}
