package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

public interface IMediaListReader
{
	/**
	 * Binds the reader to its application instance, stream, base path and media name; the HTTP
	 * streamer session can be replaced later through its setter.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderName, String basePath, String mediaName, IHTTPStreamerSession httpStreamerSession);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties properties);
	public String getMediaExtension();
	public MediaList getMediaList();
	public IHTTPStreamerSession getHTTPStreamerSession();
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession);
}
