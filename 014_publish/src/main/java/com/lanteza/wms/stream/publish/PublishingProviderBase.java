package com.lanteza.wms.stream.publish;

// What every source of a server-side published stream shares
public abstract class PublishingProviderBase
{
	/**
	 * Starts true, and only setSendOnMetadata changes it.
	 */
	protected boolean sendOnMetadata = true;

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
