package com.lanteza.wms.mediacaster;

import org.apache.mina.common.IoSession;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

public interface IMediaCaster
{
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);

	public void registerPlayer(IMediaStreamPlay player);

	public void unregisterPlayer(IMediaStreamPlay player);

	public void sessionOpened(IoSession session);

	public void sessionClosed(IoSession session);

	public boolean doWatchdog();

	public void forceReset();

	public void shutdown(boolean permanent);

	public IVHost getVHost();

	public String getMediaCasterId();

	public MediaCasterStreamItem getMediaCasterStreamItem();

	public MediaCasterItem getMediaCasterDef();

	public IMediaStream getStream();

	public int getIdleTimeout();

	public int getMediaCasterType();
}
