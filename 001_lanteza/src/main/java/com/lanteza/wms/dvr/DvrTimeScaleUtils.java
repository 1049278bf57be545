package com.lanteza.wms.dvr;

public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		if (store == null || store.getManifest() == null)
			return request;
		return convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		// Requests already in DVR time, or with no time map, come back as the same object.
		if (request == null || timeMap == null || request.getTimeScale() == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;

		// Builds a new request rather than changing the input; only the start and a specified end
		// are carried over.
		DvrPlaylistRequest result = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		result.setPlaylistStart(timeMap.toDvr(request.getPlaylistStart(), request.getTimeScale()));
		if (request.hasSpecifiedEnd())
			result.setPlaylistEnd(timeMap.toDvr(request.getPlaylistEnd(), request.getTimeScale()));
		return result;
	}
}
