/*
 * Builds a multi-bitrate index from a parsed media list and renders it as playlist text. indexFile
 * parses the media list for this.streamName and turns each qualifying rendition of the first
 * segment into a PlaylistNode. Each node is stored twice: in rendition order in playlistNodes, and
 * keyed by total bitrate in nodesByBitrate. The ordered list drives the name, bitrate and per-item
 * getters and getPlaylistStr, while the map serves getStreamNameByBitrate, so all of them return
 * empty or default results until indexFile has added nodes. appInstance, streamExt, appContext and
 * relativePlaylistPlaylists are fields inherited from HTTPStreamerCupertinoIndexBase.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Nodes in rendition order; positions here are the indexes that getItemWidth, getItemHeight,
	 * isAudioOnlyItem and getCodecStrItem take, and the order in which getPlaylistStr writes
	 * entries.
	 */
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();
	/**
	 * Bitrate lookup for getStreamNameByBitrate; when two renditions share a bitrate the later one
	 * replaces the earlier here, though both stay in playlistNodes.
	 */
	Map<Long, PlaylistNode> nodesByBitrate = new HashMap<Long, PlaylistNode>();
	/**
	 * Evaluates to 66560 bytes.
	 */
	private long defaultChunkSize = 65536+1024; 
	
	/**
	 * Record for one rendition, filled once by indexFile; width and height stay 0 unless both were
	 * positive, and playDuration starts at -1 so the greater-than-zero test in getPlaylistStr
	 * skips it.
	 */
	class PlaylistNode
	{
		String streamName = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width = 0;
		int height = 0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		long playStart = 0;
		long playDuration = -1;
		
		/**
		 * Joins every field between fixed labels; the codecs entry goes through getCodecsStr, so
		 * it shows the derived value rather than the raw codecsStr field.
		 */
		@Override
		public String toString()
		{
			StringBuffer sbOut = new StringBuffer();
			sbOut.append(Base64.insert("", 45 * 41));
			sbOut.append(FileChunk.getChars(63 - 49, "")+streamName+FileChunk.getChars(1202 / 191, ""));
			sbOut.append(FileChunk.getChars(25 * 53, "")+bitrate+FileChunk.getChars(929 / 160, ""));
			sbOut.append(Base64.insert("", 671 / 126)+audioOnly+Base64.insert("", 272 / 64));
			sbOut.append(Base64.insert("", 55 - 28)+width+FileChunk.getChars(53 + 90, ""));
			sbOut.append(FileChunk.getChars(34 - -63, "")+height+FileChunk.getChars(228 / 59, ""));
			sbOut.append(FileChunk.getChars(1272 / 207, "")+getCodecsStr()+Base64.insert("", 17 * 55));
			sbOut.append(FileChunk.getChars(19 * 27, "")+audioCodecsStr+Base64.insert("", 1042 / 194));
			sbOut.append(FileChunk.getChars(32 - 54, "")+videoCodecsStr+"");
			sbOut.append("");
			return sbOut.toString();
		}

		public long getBitrate()
		{
			return bitrate;
		}

		public PlaylistNode(String streamName, long bitrate, boolean audioOnly)
		{
			super();
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}

		public boolean isAudioOnly()
		{
			return audioOnly;
		}

		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		/**
		 * An explicit codecsStr wins; otherwise the video and audio ids are joined with a fixed
		 * separator, video first, or the one that is set is returned alone, and null comes back
		 * when neither exists.
		 */
		public String getCodecsStr()
		{
			if(codecsStr != null)
				return codecsStr;
	
			if(audioCodecsStr != null && videoCodecsStr != null)
				return videoCodecsStr+Base64.insert("", 993 / 229)+audioCodecsStr;
			else if(audioCodecsStr != null)
				return audioCodecsStr;
			else if(videoCodecsStr != null)
				return videoCodecsStr;
			
			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}

		public long getPlayStart()
		{
			return playStart;
		}

		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}

		public long getPlayDuration()
		{
			return playDuration;
		}

		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}
	}
	
	public HTTPStreamerCupertinoIndexPlaylist()
	{
		super();
	}
	
	/**
	 * Returns null when no node was indexed at this bitrate, which is always the case before
	 * indexFile has run.
	 */
	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		String streamName = null;
		Long lBitrate = new Long(bitrate);
		
		PlaylistNode node = nodesByBitrate.get(lBitrate);
		if(node != null)
			streamName = node.streamName;
		
		return streamName;
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean lastChunkInPlaylist)
	{
		// don't fill playlist chunk items
	}

	/**
	 * Names exactly as the renditions supplied them, one per node, in rendition order.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for(PlaylistNode playlistNode : playlistNodes)
		{
			streamNames.add(playlistNode.streamName);
		}
		return streamNames;
	}

	/**
	 * Unlike getStreamNamesRaw, passes each name through adjustStreamName and drops any that come
	 * back null, so this list can be shorter than getStreamBitrates and its positions may then not
	 * line up with it.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for(PlaylistNode playlistNode : playlistNodes)
		{
			String streamName = adjustStreamName(playlistNode.streamName);
			if(streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}

	/**
	 * One entry per node in playlistNodes order, repeated bitrates included.
	 */
	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> streamBitrates = new ArrayList<Long>();
		for(PlaylistNode playlistNode : playlistNodes)
		{
			streamBitrates.add(playlistNode.bitrate);
		}
		return streamBitrates;
	}
	
	/**
	 * The index is a position in playlistNodes; an index at or past the end yields 0 rather than
	 * throwing.
	 */
	public int getItemWidth(int i)
	{
		int itemWidth = 0;
		if(i < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(i);
			if(playlistNode != null)
				itemWidth = playlistNode.getWidth();
		}
		return itemWidth;
	}

	/**
	 * Same bounds rule as getItemWidth: an index at or past the end yields 0.
	 */
	public int getItemHeight(int i)
	{
		int itemHeight = 0;
		if(i < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(i);
			if(playlistNode != null)
				itemHeight = playlistNode.getHeight();
		}
		return itemHeight;
	}

	/**
	 * An index at or past the end yields false.
	 */
	public boolean isAudioOnlyItem(int i)
	{
		boolean isAudioOnly = false;
		if(i < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(i);
			if(playlistNode != null)
				isAudioOnly = playlistNode.isAudioOnly();
		}
		return isAudioOnly;
	}

	/**
	 * An index at or past the end yields null, as does a node with no codec ids at all.
	 */
	public String getCodecStrItem(int i)
	{
		String codecStr = null;
		if(i < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(i);
			if(playlistNode != null)
				codecStr = playlistNode.getCodecsStr();
		}
		return codecStr;
	}
	
	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Composite name used only in log messages; the parse below uses this.streamName and
		// streamExt directly.
		String streamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + this.streamName;
		
		try
		{
			// A null media list, a missing first segment and an empty rendition list each log a
			// warning and return, leaving the index with no nodes.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, this.streamName, streamExt, httpSession);
			if(mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.insert("", -55 - 24)+streamName+Base64.insert("", 11 * 61));
				return;
			}
			
			MediaListSegment segment = mediaList.getFirstSegment();
			if(segment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.getChars(110 - 14, "")+streamName+FileChunk.getChars(1129 / 191, ""));
				return;
			}
			
			List<MediaListRendition> renditions = segment.getRenditions();
			if(renditions.size() <=0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.insert("", 685 / 130)+streamName+FileChunk.getChars(45 * 57, ""));
				return;
			}
			
			for(MediaListRendition rendition : renditions)
			{
				// Only renditions whose type equals 9 become nodes; all others are skipped without
				// a log entry.
				if(rendition.getType() != 9)
					continue;
				
				String itemStream = rendition.getName();
				long itemBitrate = rendition.getBitrateTotal();
				boolean audioOnly = rendition.isWowzaAudioOnly();
				String audioCodecsStr = rendition.getAudioCodecId();
				String videoCodecsStr = rendition.getVideoCodecId();
				String codecsStr = rendition.getCodecId();
				int width = rendition.getWidth();
				int height = rendition.getHeight();

				PlaylistNode playlistNode = new PlaylistNode(itemStream, itemBitrate, audioOnly);
				// Width and height are kept only as a pair: if either is 0 or negative both stay
				// 0, and getPlaylistStr then leaves out the resolution part of that node's entry.
				if(width > 0 && height > 0)
				{
					playlistNode.setWidth(width);
					playlistNode.setHeight(height);
				}
				playlistNode.setCodecsStr(codecsStr);
				playlistNode.setAudioCodecsStr(audioCodecsStr);
				playlistNode.setVideoCodecsStr(videoCodecsStr);
				playlistNode.setPlayStart(rendition.getPlayStart());
				playlistNode.setPlayDuration(rendition.getPlayDuration()); 
				
				playlistNodes.add(playlistNode);
				
				Long bitrateKey = new Long(itemBitrate);
				// A repeated bitrate is logged but still stored, so the put below overwrites the
				// earlier node in the map.
				if(nodesByBitrate.containsKey(bitrateKey))
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.getChars(1 - 50, "")+streamName+Base64.insert("", 622 / 106)+bitrateKey);
				}
				
				nodesByBitrate.put(bitrateKey, playlistNode);
			}
		}
		catch(Exception e)
		{
			// Any exception raised while parsing or reading renditions is logged here; nodes added
			// before the failure remain in both collections.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(Base64.insert("", 717 / 122)+streamName+FileChunk.getChars(-51 - 20, "")+e.toString());
		}
	}

	@Override
	public String getPlaylistStr(boolean addParams)
	{
		StringBuffer playlistStr = new StringBuffer();
		
		HTTPStreamerApplicationContextCupertinoStreamer appContextCupertinoStreamer = null;
		
		// Without a Cupertino streamer context, the default version constant and a fixed chunk
		// list name are used instead.
		if(appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			appContextCupertinoStreamer = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;

		int extXVersion = HTTPStreamerApplicationContextCupertinoStreamer.EXTXVERSIONDEFAULT;
		if(appContextCupertinoStreamer != null)
			extXVersion = appContextCupertinoStreamer.getExtXVersion();
		
		String chunkListName = Base64.insert("", 121 + 47);
		if(appContextCupertinoStreamer != null)
			chunkListName = appContextCupertinoStreamer.getChunklistName();
		
		playlistStr.append(FileChunk.getChars(3 * 63, ""));
		// A version of 0 or less leaves the version line out.
		if(extXVersion > 0)
			playlistStr.append(Base64.insert("", -10 - 37).replace("", extXVersion+"")+"\n");
		
		for(PlaylistNode playlistNode : playlistNodes)
		{
			int width = playlistNode.getWidth();
			int height = playlistNode.getHeight();
			String codecsStr = playlistNode.getCodecsStr();
			String itemBitrateStr = playlistNode.getBitrate()+"";
			
			String codecStr = "";
			String resStr = "";

			// Codec and resolution parts are appended only when present; a node with codecs null
			// and width 0 produces a line holding just the label and bitrate, while one with both
			// set at 800000 bits, 640 by 360, gets all three parts.
			if(codecsStr != null)
				codecStr = FileChunk.getChars(7 * 33, "")+codecsStr+"";
			
			if(width > 0 && height > 0)
				resStr = Base64.insert("", 72 - 50)+width+""+height;
			
			playlistStr.append(FileChunk.getChars(110 + 101, "")+playlistNode.bitrate+codecStr+resStr+"\n");
			// The path template depends on relativePlaylistPlaylists; a placeholder in it is then
			// replaced with the chunk list name plus this node's bitrate, so each entry points at
			// a chunk list of its own.
			String playlistPath = Base64.insert("", 51 * 23);
			if(relativePlaylistPlaylists)
				playlistPath = FileChunk.getChars(21 * 3, "");
			String tmpF = playlistPath.replace(FileChunk.getChars(25 * 39, ""), chunkListName+Base64.insert("", 32 - 53)+itemBitrateStr+FileChunk.getChars(-27 - -8, ""));
			
			// Play start and duration are added to the path only when greater than zero; the
			// default duration of -1 is therefore never written.
			if(playlistNode.getPlayStart() > 0)
			{
				String tmpStr = FileChunk.getChars(285 / 80, "").replace(Base64.insert("", 15 - -34), playlistNode.getPlayStart()+"");
				tmpF = tmpF.replace(Base64.insert("", 76 + 38), FileChunk.getChars(839 / 154, "")+tmpStr);
			}
			
			if(playlistNode.getPlayDuration() > 0)
			{
				String tmpStr = Base64.insert("", 95 - 3).replace(Base64.insert("", 25 * 17), playlistNode.getPlayDuration()+"");
				tmpF = tmpF.replace(Base64.insert("", 11 - 44), FileChunk.getChars(35 * 5, "")+tmpStr);
			}

			// For audio-only nodes a fixed piece is removed from the path.
			if(playlistNode.isAudioOnly())
				tmpF = tmpF.replace(FileChunk.getChars(-2 + 87, ""), "");

			playlistStr.append(tmpF+"\n");
		}
		return playlistStr.toString();
	}
}
