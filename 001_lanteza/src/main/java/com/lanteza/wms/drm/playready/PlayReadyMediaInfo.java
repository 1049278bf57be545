package com.lanteza.wms.drm.playready;

// The protection system header of a protected MP4 file: its system ID and system specific data.
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	/**
	 * Formats only a 16-byte ID: lowercase hex with dashes before bytes 4, 6, 8 and 10, giving
	 * groups of 8-4-4-4-12 digits. Any other length gives null.
	 */
	public String getSystemIdAsString()
	{
		if (systemId == null || systemId.length != 16)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < systemId.length; i++)
		{
			if (i == 4 || i == 6 || i == 8 || i == 10)
				sb.append('-');
			sb.append(String.format("%02x", systemId[i] & 0xff));
		}
		return sb.toString();
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
