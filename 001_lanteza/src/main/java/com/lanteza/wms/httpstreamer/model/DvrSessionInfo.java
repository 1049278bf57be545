package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;

import java.util.HashMap;
import java.util.Map;

// The DVR state of an HTTP streamer session: which DVR manager, which stream versions and playlist it plays.
public class DvrSessionInfo
{
	private IApplicationInstance appInstance = null;
	private String dvrManagerId = null;
	private Map<String, String> streamVersions = new HashMap<String, String>();
	private DvrPlaylistRequest playlistRequest = null;
	private String playlistAlignmentId = null;
	private long firstChunkIndex = -1;

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this(appInstance, dvrManagerId, null, null, null);
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> streamVersions, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		if (streamVersions != null)
			this.streamVersions.putAll(streamVersions);
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getDvrManagerId()
	{
		return dvrManagerId;
	}

	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}

	public String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}

	public void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public long getFirstChunkIndex()
	{
		return firstChunkIndex;
	}

	public void setFirstChunkIndex(long firstChunkIndex)
	{
		this.firstChunkIndex = firstChunkIndex;
	}

	public synchronized boolean hasStreamVersion(String streamName)
	{
		return streamVersions.containsKey(streamName);
	}

	public synchronized void putStreamVersionMapping(String streamName, String streamVersionName)
	{
		streamVersions.put(streamName, streamVersionName);
	}

	public synchronized String getStreamVersionName(String streamName, boolean defaultToStreamName)
	{
		String name = streamVersions.get(streamName);
		return (name == null && defaultToStreamName) ? streamName : name;
	}
}
