/*
 * Live variant of the index. init() builds a disconnected media stream carrying the name,
 * extension and session, so getStream() is non-null. When the extension's content type is 2, it
 * parses a media list into per-rendition items. Items are stored twice: a map keyed by bitrate
 * string for lookups, and a list in arrival order for the name and bitrate lists. The live index
 * keeps no reader, so open, close and indexFile do nothing and the chunk, playlist and ABST
 * queries return null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{

	/**
	 * Keys are decimal bitrate strings, e.g. 800000 becomes "800000". Two renditions with the same
	 * bitrate leave only the later one in the map, while order keeps both.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem>	items		= new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	protected List<HTTPStreamerSanJoseLiveIndexItem>		order		= new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	public HTTPStreamerSanJoseLiveIndex()
	{
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String url, String streamExt, String streamName, long playStart, long playDuration)
	{
		super.init(appContext, httpStreamerSession, url, streamExt, streamName, playStart, playDuration);
		MediaStreamMap streams = appInstance.getStreams();
		// The stream is built before indexing so it exists even when the content type skips
		// indexPlaylist.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0, -1, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);

		int mrContentType = appInstance.getMediaReaderContentType(streamExt);
		// Only content type 2 triggers playlist indexing; for other types the item lists stay
		// empty.
		if (mrContentType == 2)
			indexPlaylist();
	}

	/**
	 * If a playlist, get a list of the streams and bitrates
	 */
	public void indexPlaylist()
	{
		// This combined name is used only in the log messages below.
		String fullStreamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			// A missing list, first segment or rendition set logs a warning and returns with no
			// items added.
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.getChars(92 - 71, "") + fullStreamName + FileChunk.getChars(38 - 24, ""));
				return;
			}

			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.insert("", 44 + 55) + fullStreamName + Base64.insert("", 478 / 152));
				return;
			}

			List<MediaListRendition> renditions = mediaListSegment.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.getChars(801 / 121, "") + fullStreamName + FileChunk.getChars(35 + 82, ""));
				return;
			}

			for (MediaListRendition rendition : renditions)
			{
				// Only renditions of type 9 that are not flagged audio-only become items.
				boolean isVideoStream = rendition.getType() == 9;
				if (isVideoStream && !rendition.isWowzaAudioOnly())
				{
					String renditionStreamName = rendition.getName();
					long bitrate = rendition.getBitrateTotal();
					HTTPStreamerSanJoseLiveIndexItem indexItem = new HTTPStreamerSanJoseLiveIndexItem(this);
					indexItem.setStreamName(renditionStreamName);
					indexItem.setBitrate(bitrate);
					// The map and the list are updated together under the map's lock, so they gain
					// each item in one step.
					synchronized (items)
					{
						items.put(bitrate + "", indexItem);
						order.add(indexItem);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Items added before the exception remain in place.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.insert("", 49 * 37) + fullStreamName + FileChunk.getChars(112 - 4, "") + ex.toString());
		}
	}

	public List<String> getStreamNamesRaw()
	{
		List<String> streamNamesRaw = new ArrayList<String>();
		for (HTTPStreamerSanJoseLiveIndexItem item : order)
		{
			streamNamesRaw.add(item.getStreamName());
		}

		return streamNamesRaw;
	}

	/**
	 * Names that resolve to null are dropped, so this list can be shorter than getBitrates() and
	 * its positions may not line up.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (HTTPStreamerSanJoseLiveIndexItem item : order)
		{
			String newStreamName = adjustStreamName(item.getStreamName());
			if (newStreamName != null)
				streamNames.add(newStreamName);
		}

		return streamNames;
	}

	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for (HTTPStreamerSanJoseLiveIndexItem item : order)
		{
			bitrates.add(new Long(item.getBitrate()));
		}

		return bitrates;
	}

	/**
	 * bitrateStr must match a key exactly, e.g. "800000"; any unmatched string returns null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;

		HTTPStreamerSanJoseLiveIndexItem item = items.get(bitrateStr);
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
	}

	public String getPlaylistStr()
	{
		return null;
	}

	public void close()
	{
	}

	public void open()
	{
	}

	public LiveStreamPacketizerSanJoseChunk getChunk(int idx, long chunkIdx)
	{
		return null;
	}

	public byte[] getABSTData(String playlistName)
	{
		return null;
	}

}
