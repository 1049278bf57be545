package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

/**
 * An entry of a media index, with an extent, a checksum and a last-access time.
 */
public interface IMediaIndexItem
{
	public boolean isHitEnd();
	public int getExtent();
	public String getChecksum();
	public void setChecksum(IRandomAccessReader reader);
	public IMediaIndexItem clone();
	public long getLastAccessed();
	public void setLastAccessed(long lastAccessed);
}
