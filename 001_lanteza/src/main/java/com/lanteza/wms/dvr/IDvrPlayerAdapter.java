package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Map;

/**
 * Answers playback questions for DVR stores. The readiness, bitrate and request methods each come
 * in a single-store form and a list form, and the list form covers several stores together.
 */
public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager dvrManager, String streamName);

	public boolean isPlaylistReady(IDvrStreamStore dvrStore, DvrPlaylistRequest playlistRequest);

	public boolean isPlaylistReady(List<IDvrStreamStore> stores, DvrPlaylistRequest playlistRequest);

	public int calcBitrate(IDvrStreamStore dvrStore, int mediaType, long manifestIndex);

	public int calcBitrate(List<DvrManifestEntry> entries);

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, Map<String, String> dvrPlayRequest);

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpContext, List<IDvrStreamStore> stores, Map<String, String> dvrPlayRequest);

	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession);
}
