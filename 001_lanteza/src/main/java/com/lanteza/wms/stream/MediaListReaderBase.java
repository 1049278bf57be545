/*
 * Holds the state shared by media list reader implementations: the application instance, stream,
 * base path, media name, reader definition and HTTP streamer session. setMediaReaderItem must run
 * before init, because init reads the file extension from that definition.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public abstract class MediaListReaderBase implements IMediaListReader {

	protected IApplicationInstance appInstance = null;	
	protected IMediaStream stream = null;
	protected String mediaReadType = null;	
	protected String basePath = null;
	protected String mediaName = null;

	protected MediaReaderItem mediaReaderItem = null;
	protected String mediaExtension = "";
	/**
	 * Subclasses can synchronize on this. init replaces it with the stream when one is given, so
	 * they share the stream's monitor.
	 */
	protected Object lock = new Object();

	/**
	 * Both start from fixed strings. init lowercases the type and then copies that same value into
	 * the extension field.
	 */
	protected String mediaReaderType = FileChunk.getChars(41+124,"");
	protected String mediaReaderExt = FileChunk.getChars(87+47,"");
	
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	public MediaListReaderBase()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderName, String basePath, String mediaName, IHTTPStreamerSession httpStreamerSession)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		
		lock = stream != null ? stream : lock;
		
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		// This relies on setMediaReaderItem having been called already; otherwise mediaReaderItem
		// is still null here.
		this.mediaExtension = mediaReaderItem.getFileExtension();
		this.httpStreamerSession = httpStreamerSession;
	}

	@Override
	public void setMediaReaderItem(MediaReaderItem mediaReaderDef) {
		this.mediaReaderItem = mediaReaderDef;
	}

	@Override
	public String getMediaExtension() {
		return mediaExtension;
	}

	@Override
	public IHTTPStreamerSession getHTTPStreamerSession() {
		return httpStreamerSession;
	}

	@Override
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession) {
		this.httpStreamerSession = httpStreamerSession;
	}
	

}
