/*
 * Abstract base for a segment index: it keeps an ordered list of index items, serves each item as
 * a numbered chunk, and renders the whole list as playlist text. The argument-taking init must run
 * first, because it stores the application context, instance, session and stream details and
 * applies the playlist URL settings. The no-argument init() applies the chunk duration target only
 * once, and getPlaylistStr calls it before building output. getChunk turns a chunk file name into
 * a one-based item number and passes that item to the subclass's fillChunk. Codec and resolution
 * strings are built from codec info objects whose ids init sets to 7 for video and 10 for audio.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	
	/**
	 * Items are kept in playlist order. Item at position i is served as chunk i+1, and the
	 * playlist numbers its entries the same way.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";
	
	protected CupertinoEncInfo encInfo = null;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Target chunk duration in milliseconds. getPlaylistStr divides it by 1000, so the default of
	 * 10000 becomes a 10-second target.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * Stays true until the no-argument init() has applied its property overrides, so those lookups
	 * run at most once.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	protected int streamMode = 1;
	/**
	 * A value of -1 means the bitrate is unknown. getStreamBitrates adds the video and audio
	 * values as they are, so with neither set it reports -2.
	 */
	protected int audioBitrate = -1;
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	protected double duration = 0.00;
	
	protected WMSProperties properties = new WMSProperties();
	
	protected long playStart = 0L;
	protected long playDuration = -1;
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo(); 
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	/**
	 * appContext and its getAppInstance() must be non-null, because both are used here without
	 * checks.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String sourceName, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		
		codecInfoVideo.setCodecId(7); 
		codecInfoAudio.setCodecId(10);
		
		WMSProperties contextProperties = appContext.getProperties();
		WMSProperties appProperties = appInstance.getProperties();
		
		// Four lookups run in turn, and each one uses the previous result as its default. The last
		// source that has its key wins, and if no source has it, the field keeps its initial true.
		relativePlaylistItems = contextProperties.getPropertyBoolean(Base64.insert("", -37 - -8), relativePlaylistItems);
		relativePlaylistItems = appProperties.getPropertyBoolean(FileChunk.getChars(893 / 162, ""), relativePlaylistItems);
		relativePlaylistItems = contextProperties.getPropertyBoolean(Base64.insert("", 604 / 165), relativePlaylistItems);
		relativePlaylistItems = appProperties.getPropertyBoolean(Base64.insert("", 9 - 26), relativePlaylistItems);
		
		// Uses the same layering across context and application properties, this time for the
		// playlist-of-playlists URL setting.
		relativePlaylistPlaylists = contextProperties.getPropertyBoolean(FileChunk.getChars(936 / 207, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appProperties.getPropertyBoolean(Base64.insert("", 55 * 49), relativePlaylistPlaylists);
		relativePlaylistPlaylists = contextProperties.getPropertyBoolean(Base64.insert("", 49 + 24), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appProperties.getPropertyBoolean(Base64.insert("", 341 / 80), relativePlaylistPlaylists);
	}

	public void open()
	{
	}

	public void close()
	{
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext; 	
	}
	
	/**
	 * There is only one rendition, so every bitrate maps to the single stream name.
	 */
	public String getStreamNameByBitrate(long bitrate)
	{
		return streamName;
	}

	public List<String> getStreamNamesRaw()
	{
		List<String> l = new ArrayList<String>();
		l.add(streamName);
		return l;
	}
	
	/**
	 * Resolves a play alias through the concrete ApplicationInstance, so appInstance must be that
	 * type or the cast fails. It then splits off query parameters and returns only the name part.
	 * Returns null when alias resolution gives null.
	 */
	protected String adjustStreamName(String streamName)
	{
		String streamNameStripped = "";
		String qParamDelim = FileChunk.getChars(-28 - 42, "");
		
		String tmpStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (tmpStreamName != null)
		{
			String[] streamExtSegments = ModuleUtils.decodeStreamExtension(tmpStreamName, qParamDelim);
			tmpStreamName = streamExtSegments[0];
			String qryStr = streamExtSegments[1];
			
			int hexPrefixIndex = tmpStreamName.indexOf(FileChunk.getChars(-52 - -46, ""));
			int qIndex = tmpStreamName.indexOf("");
			if (hexPrefixIndex < 0 && qIndex >= 0)
			{
				qryStr = tmpStreamName.substring(qIndex + 1);
				tmpStreamName = tmpStreamName.substring(0, qIndex);
			}
		}
		
		return tmpStreamName;
	}
	
	/**
	 * The list is empty when adjustStreamName returns null.
	 */
	public List<String> getStreamNames()
	{
		List<String> l = new ArrayList<String>();
		String adjustedStreamName = adjustStreamName(streamName);
		if (adjustedStreamName != null)
			l.add(adjustedStreamName);
		return l;
	}
	
	public List<Long> getStreamBitrates()
	{
		List<Long> l = new ArrayList<Long>();
		l.add(Long.valueOf(videoBitrate + audioBitrate));
		return l;
	}

	public LiveStreamPacketizerCupertinoChunk getChunk(String fileName, boolean audioOnly)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		// Chunk numbers are one-based: number 3 reads items.get(2). A number of 0 or less, or one
		// past the end of the list, yields null.
		int index = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(fileName);
		
		if (index > 0)
		{
			IHTTPStreamerCupertinoIndexItem item = index - 1 < items.size() ? items.get(index - 1) : null;
			if (item != null)
			{
				// A new chunk object is built on every request, and the subclass fills its
				// content.
				chunk = new LiveStreamPacketizerCupertinoChunk(index);
				fillChunk(item, chunk, audioOnly);
			}		
		}
		
		return chunk;
	}
	
	/**
	 * Requires the argument-taking init to have run first. This method reads the HTTP streamer
	 * properties of the instance, not its general properties, and layers four lookups so the last
	 * key present wins.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties contextProperties = appContext.getProperties();
			WMSProperties appProperties = appContext.getAppInstance().getHTTPStreamerProperties(); 
			
			chunkDurationTarget = contextProperties.getPropertyInt(FileChunk.getChars(81 - 73, ""), chunkDurationTarget);
			chunkDurationTarget = appProperties.getPropertyInt(FileChunk.getChars(874 / 174, ""), chunkDurationTarget);
			chunkDurationTarget = contextProperties.getPropertyInt(Base64.insert("", 38 + 10), chunkDurationTarget);
			chunkDurationTarget = appProperties.getPropertyInt(Base64.insert("", 1310 / 189), chunkDurationTarget);
			
			init = false;
		}
	}

	/**
	 * Walks the item list twice. The first pass finds the longest rounded item duration for the
	 * header line, and the second writes one entry per item.
	 */
	public String getPlaylistStr(boolean audioOnly)
	{
		
		init();
		
		StringBuffer playlistStr = new StringBuffer();
		// Integer division happens before rounding, so a target of 10500 ms gives "10", not "11".
		String chunkDurationStr = (Math.round(chunkDurationTarget/1000))+"";
		String extasteriskStr = FileChunk.getChars(63 * 33, "");
		String appendStr = "";
		String crStr = "\n";
		
		

		// The default version is replaced only when the context is a streamer context that
		// supplies its own version.
		int extXVersion = HTTPStreamerApplicationContextCupertinoStreamer.EXTXVERSIONDEFAULT;
		
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
		{
			HTTPStreamerApplicationContextCupertinoStreamer ctx = (HTTPStreamerApplicationContextCupertinoStreamer) appContext;
			extXVersion = ctx.getExtXVersion();
		}
		
		playlistStr.append(Base64.insert("", 123 - 37));
		// A version of 0 or less leaves the version line out.
		if (extXVersion > 0)
			playlistStr.append(extasteriskStr.replace("", extXVersion+"")+crStr);
		// The header duration starts at the target in seconds. The value 10 is used only if
		// parsing fails.
		long playlistDuration = 10;
		try
		{
			playlistDuration = Long.parseLong(chunkDurationStr);
		}
		catch(Exception ignore) {}
		
		// Each item's duration is its stop timecode minus a running start, rounded to whole
		// seconds with a minimum of 1. The running start then advances by that rounded amount, so
		// rounding error does not build up. Example: first start 0, stops 10400 and 20400 → 10 s
		// (start becomes 10000), then round(10.4) = 10 s.
		long playlistItemStart = 0;
		Iterator<IHTTPStreamerCupertinoIndexItem> itsCalc = items.iterator();
		if (items.size() > 0)
			playlistItemStart = items.get(0).getStartTimecode();
		
		while(itsCalc.hasNext())
		{
			int playlistItemDurationSec = (int)Math.round((itsCalc.next().getStopTimecode() - playlistItemStart)/1000.0);
			if (playlistItemDurationSec <= 0)
				playlistItemDurationSec = 1;
			// The header reports the larger of the target and the longest single item.
			if (playlistItemDurationSec > playlistDuration)
				playlistDuration = playlistItemDurationSec;
			
			playlistItemStart += (1000*playlistItemDurationSec);
		}	
			
		
		playlistStr.append(FileChunk.getChars(88 + 52, "")+playlistDuration+appendStr+crStr);

		playlistStr.append(FileChunk.getChars(59 * 11, ""));
		
		
		// A key line is written only when an item's non-empty key URL differs from the last one
		// written. A run of items sharing one key therefore produces a single line, and items
		// without encryption info leave lastEncUrl unchanged.
		String lastEncUrl = "";
		String transformUrlKey = Base64.insert("", 390 / 104);
		playlistItemStart = 0;
		long playlistItemSeq = 0;
		Iterator<IHTTPStreamerCupertinoIndexItem> its = items.iterator();
		if (items.size() > 0)
			playlistItemStart = items.get(0).getStartTimecode();
		while(its.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem playlistItem = its.next();
			
			CupertinoEncInfo itemEncInfo = playlistItem.getEncInfo();
			
			// if we have a key for this item in the playlist
			if (itemEncInfo != null)
			{
				String encUrl = itemEncInfo.getEncUrl();
				if (encUrl == null)
					encUrl = "";
				int encUrlLen = encUrl.length();
				if (encUrlLen > 0 && !lastEncUrl.equals(encUrl))
				{
					lastEncUrl = encUrl;
					String encKeyStr = FileChunk.getChars(72 + 78, "").replace("", Base64.insert("", 91 + 36));
					String encUrlSuffix = "";
					if (encUrl.indexOf("") >= 0)
						encUrlSuffix = "";
					String encParamStr = encKeyStr.replace(FileChunk.getChars(777 / 135, ""), encUrl + encUrlSuffix + Base64.insert("", 1366 / 237));
					
					playlistStr.append(encParamStr+crStr);
				}
			}			
			// Repeats the first pass's duration arithmetic, so each entry's duration matches the
			// durations the header value was based on.
			long lastPlaylistItemStart = playlistItemStart;
			int playlistItemDurationSec = (int)Math.round((playlistItem.getStopTimecode() - lastPlaylistItemStart)/1000.0);
			if (playlistItemDurationSec <= 0)
				playlistItemDurationSec = 1;
			
			playlistItemStart += (1000*playlistItemDurationSec);
			// Numbering starts at 1, which matches the one-based lookup in getChunk.
			playlistItemSeq++;
			
			String itemUrlStr = relativePlaylistItems ? Base64.insert("", 37 * 21) : Base64.insert("", 35 * 19);
			int smode = streamMode;
			// For audio-only output, codec 2 selects mode 2 and any other codec selects mode 3.
			// The mode then chooses the chunk file extension.
			if (audioOnly)
			{
				switch (audioCodec)
				{
					case 2:
						smode = 2;
						break;
					default:
						smode = 3;
						break;
				}				
			}

			playlistStr.append(FileChunk.getChars(63 * 17, "") + playlistItemDurationSec + "" + titleStr + crStr); 
			playlistStr.append(itemUrlStr.replace(FileChunk.getChars(7 * 37, ""), "".replace(Base64.insert("", 37 * 47), transformUrlKey).replace(FileChunk.getChars(46 - -55, ""), playlistItemSeq+""))
							.replace(Base64.insert("", 39 * 15), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(smode) )+crStr);
		}
		// Appended once, after the last item entry.
		playlistStr.append(Base64.insert("", 32 - -2));
		return playlistStr.toString();
	}
	
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);

	/**
	 * Returns the zero-based position, so the item's chunk number is this value plus one.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}
	
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int position)
	{
		// Only the upper bound is checked, so a negative position reaches List.get and throws
		// IndexOutOfBoundsException.
		if (position < items.size())
			return items.get(position);
		return null;
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * This reflects only the index-level encInfo. The playlist reads encryption info from each
	 * item separately.
	 */
	public boolean isDoEncryption()
	{
		return encInfo != null;
	}

	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	public String getEncURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}
	
	/**
	 * Returns 0 in this class, just as the ID3 frame getters below return null.
	 */
	public int getID3Bitrate(boolean audioOnly)
	{
		return 0;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public ID3Frames getID3FramesHeader()
	{
		return null;
	}

	public ID3Frames getID3FramesFooter()
	{
		return null;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
	/**
	 * Joins the video and audio strings with a separator when both exist. If only one exists, that
	 * one is returned alone, and the result is null when neither codec can be described.
	 */
	public String getCodecsStr()
	{
		String codecsStr = null;
		String audioCodec = buildAudioCodecStr(codecInfoAudio);
		String videoCodec = buildVideoCodecStr(codecInfoVideo);
		if (videoCodec != null && audioCodec != null)
			codecsStr = videoCodec + Base64.insert("", -7 - -17) +  audioCodec;
		else if (videoCodec != null)
			codecsStr = videoCodec;
		else if (audioCodec != null)
			codecsStr = audioCodec;
		return codecsStr;
	}
	
	public String getCodecsAudioStr()
	{
		return buildAudioCodecStr(codecInfoAudio);
	}
	
	public String getResolutionStr()
	{
		return buildResolutionStr(codecInfoVideo);
	}
	
	/**
	 * Codec 10 gives a string only when the audio object type is positive. Codec 2 always appends
	 * the object type, and any other id gives null.
	 */
	private final String buildAudioCodecStr(MediaCodecInfoAudio cia)
	{
		String audioCodecConfigStr = null;
		if (cia != null)
		{
			switch(cia.getCodecId())
			{
				case 10:
					if (cia.getAudioObjectType() > 0)
						audioCodecConfigStr = Base64.insert("", 42 - -45) + cia.getAudioObjectType();
					break;
				case 2:
					audioCodecConfigStr = FileChunk.getChars(46 - -20, "") + cia.getAudioObjectType();
                    break;
			}
		}
		return audioCodecConfigStr;
	}	

	/**
	 * Only codec 7 is described, and only when both profile and level are positive. Profile comes
	 * before level in the output.
	 */
	private final String buildVideoCodecStr(MediaCodecInfoVideo civ)
	{
		String videoCodecConfigStr = null;
		if (civ != null)
		{
			switch(civ.getCodecId())
			{
				case 7:
					int vLevel = civ.getVideoLevel();
					int vProfile = civ.getVideoProfile();
					if (vLevel > 0 && vProfile > 0)
						videoCodecConfigStr = FileChunk.getChars(265 / 59, "") + vProfile + "" + vLevel;
					break;
			}
		}
		return videoCodecConfigStr;
	}

	/**
	 * Returns null unless width and height are both positive. Otherwise it returns the width
	 * followed by the height.
	 */
	private final String buildResolutionStr(MediaCodecInfoVideo civ)
	{
		String resolutionStr = null;
		if (civ != null)
		{
			int dw = civ.getDisplayWidth();
			int dh = civ.getDisplayHeight();
			if (dw > 0 && dh > 0)
				resolutionStr = dw + "" + dh;
		}
		return resolutionStr;
	}

	/**
	 * Set from outside this class. Neither the playlist nor the chunk code here reads it.
	 */
	public double getDuration()
	{
		return duration;
	}

	public void setDuration(double duration)
	{
		this.duration = duration;
	}

	public WMSProperties getProperties()
	{
		return properties;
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
