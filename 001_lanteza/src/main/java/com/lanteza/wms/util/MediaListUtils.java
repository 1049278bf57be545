package com.lanteza.wms.util;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.MediaListReaderFactory;

public class MediaListUtils
{
	// the media list of a stream, read by the media list reader of its extension, or given by the application instance's provider
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String mediaExt, IHTTPStreamerSession httpSession)
	{
		// The reader is picked by the media extension; when there is no reader for it, the result
		// is null.
		IMediaListReader mediaListReader = MediaListReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), mediaExt);
		if (mediaListReader == null)
			return null;

		// The reader is set up for this stream before either path below reads from it.
		mediaListReader.init(appInstance, null, mediaExt, appInstance.getStreamStoragePath(), streamName, httpSession);

		// The cast needs the concrete ApplicationInstance. When a provider is set, it resolves the
		// list from the reader instead of the reader giving its own.
		IMediaListProvider mediaListProvider = ((ApplicationInstance)appInstance).getMediaListProvider();
		if (mediaListProvider != null)
			return mediaListProvider.resolveMediaList(mediaListReader);
		return mediaListReader.getMediaList();
	}
}
