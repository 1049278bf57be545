package com.lanteza.wms.stream;

import com.lanteza.wms.medialist.MediaList;

public interface IMediaListProvider
{
	/**
	 * Resolves the media list from the state of the given reader.
	 */
	public MediaList resolveMediaList(IMediaListReader mediaListReader);
}
