package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem transcoderItem = null;
	/**
	 * Never null; init adds to it rather than replacing it.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderItem)
	{
		this.streamName = streamName;
		this.appInstance = appInstance;
		this.transcoderItem = transcoderItem;
		this.properties.putAll(transcoderItem.getProperties());
		// Application instance transcoder properties go in last, so on a shared key they override
		// the item's own.
		this.properties.putAll(appInstance.getTranscoderProperties());
	}

	public String getStreamName()
	{
		return streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
