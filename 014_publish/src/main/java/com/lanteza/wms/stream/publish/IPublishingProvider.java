package com.lanteza.wms.stream.publish;

public interface IPublishingProvider
{
	/**
	 * play and both seek forms return a boolean result.
	 */
	public boolean play(Publisher publisher);
	public void close();
	public boolean seek(long seekTimecode);
	public boolean seek(long seekTimecode, int seekType);
	public long getDuration();
	public void setDuration(long duration);
	public void setRealTimeStartTime(long realTimeStart);
	public void setSendOnMetadata(boolean sendOnMetadata);
}
