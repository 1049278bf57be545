package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;

// What an application instance holds for one HTTP streamer: its settings merged from the streamer and the application.
public abstract class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	protected IApplicationInstance appInstance = null;
	protected IVHost vhost = null;
	protected WMSProperties properties = new WMSProperties();
	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;
	protected boolean streamDomainProtectionActive = false;

	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		this.appInstance = appInstance;
		this.vhost = appInstance.getVHost();
		this.streamTypeStr = appInstance.getStreamType();
		if (item != null)
			properties.putAll(item.getProperties());
		properties.putAll(appInstance.getProperties());
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return repeaterMediaCasterDef;
	}

	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef)
	{
		this.repeaterMediaCasterDef = repeaterMediaCasterDef;
	}

	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}

	public void setStreamTypeStr(String streamTypeStr)
	{
		this.streamTypeStr = streamTypeStr;
	}

	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive)
	{
		this.streamDomainProtectionActive = streamDomainProtectionActive;
	}
}
