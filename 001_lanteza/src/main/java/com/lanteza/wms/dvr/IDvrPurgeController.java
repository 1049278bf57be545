package com.lanteza.wms.dvr;

/**
 * Tracks the current DVR time of the store given to init.
 */
public interface IDvrPurgeController
{
	public void init(IDvrStreamStore store);

	public void setCurrentDvrTime(long currentDvrTime);

	public long getCurrentTime();

	public long getLastPurgeTime();
}
