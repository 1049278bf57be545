package com.lanteza.wms.dvr.impl;

import com.lanteza.util.PacketFragment;

// The fragment header written in front of a DVR chunk's media data.
public class DvrChunkHeader
{
	/**
	 * Null until set; getHeaderData returns the same fragment, not a copy.
	 */
	private PacketFragment headerData = null;

	public PacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(PacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
