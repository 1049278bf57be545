/*
 * Builds and serves the index for one on-demand stream: it collects per-bitrate video and audio
 * entries, opens and re-keys them, writes the manifest text, and hands out fragments by track type
 * and bitrate. Subclasses register entries through addVideoEntry and addAudioEntry after init;
 * indexFile must then run before getPlaylistStr or getFragment, because it chooses the primary
 * keys those methods read. All methods share the two entry maps and the primary keys. PlayReady
 * key data is settled in init, and it decides whether encryptors exist and whether a protection
 * section is written.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";
	
	protected String titleStr = "";
	
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;	
	protected IMediaStream stream = null;
	
	/**
	 * Keyed by bitrate text; until indexFile runs, keys are whatever the subclass registered, and
	 * afterwards they are the keys getFragment and the manifest use.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * Keeps video keys in registration order, since the HashMap has no order; indexFile uses it to
	 * pick the primary and the order of re-keying. A key registered twice appears twice here.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	/**
	 * The first-registered key until indexFile recomputes it; getPlaylistStr reads this entry for
	 * duration, fragment count and fragment timing.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;
	protected String contextStr = "";
	protected int smoothStreamingMediaMajorVersion=2;
	protected int smoothStreamingMediaMinorVersion=1;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long indexVideoStartTimecode = -1;
	
	/**
	 * Returns a new one-element list on every call, so callers may change it without touching this
	 * index.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}
		
	/**
	 * Guards only the entry lookup and fragment fetch in getFragment.
	 */
	protected Object fragLock = new Object();

	/**
	 * Must run before entries are indexed, because the media versions and PlayReady state set here
	 * are passed to every entry when it is opened.
	 */
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration)
	{		
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		
		this.playStart = playStart;
		this.playDuration = playDuration;
		
		WMSProperties smoothProps = appContext.getProperties();
		WMSProperties appProps = appInstance.getProperties();

		// Each version is read from the streamer context first and then from the application
		// instance, so an application-level value wins over the context value, and the field
		// initialisers (2 and 1) apply when neither is set.
		this.smoothStreamingMediaMajorVersion = smoothProps.getPropertyInt(Base64.insert("", 1238 / 241), smoothStreamingMediaMajorVersion);
		this.smoothStreamingMediaMinorVersion = smoothProps.getPropertyInt(FileChunk.getChars(267 / 52, ""), smoothStreamingMediaMinorVersion);
		this.smoothStreamingMediaMajorVersion = appProps.getPropertyInt(FileChunk.getChars(7 * 15, ""), smoothStreamingMediaMajorVersion);
		this.smoothStreamingMediaMinorVersion = appProps.getPropertyInt(FileChunk.getChars(17 - 11, ""), smoothStreamingMediaMinorVersion);

		// Joins application, instance and stream names; used only as context in the log line
		// written when encryption is set up.
		this.contextStr = appInstance.getApplication().getName() + ""+appInstance.getName()+ "" + streamName;
		
		// A missing key record is replaced by an empty one so the module hook below always gets an
		// object it can fill in; the cast on the next line requires the session to be a
		// HTTPStreamerSessionSmoothStreamer.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance,streamName);
		if(playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, playReadyKeyInfo);
		// A record the hook left incomplete is dropped, so a partial key never produces encryptors
		// or a protection section.
		if(!playReadyKeyInfo.isComplete())
			playReadyKeyInfo = null;
		
		setPlayReadyKeyInfo(playReadyKeyInfo);
	}

	/**
	 * With a null argument only the key field is cleared; encryptors are created only for a
	 * non-null key, one per track type, both initialised from the same key.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		if(playReadyKeyInfo!=null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyInfo);
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyInfo);
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(55 * 55, "") + contextStr + Base64.insert("", 36 + 82)+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + Base64.insert("", 630 / 104)+playReadyKeyInfo.getKeyIdAsString());
		}
	}

	/**
	 * The first key registered becomes the primary video; every entry is flagged as video here,
	 * and indexFile later removes any entry that no longer reports video after it is opened.
	 */
	protected void addVideoEntry(String key, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		videoEntries.put(key, entry);
		entry.setStreamerIndex(this);
		entry.setVideo(true);
		this.videoOrder.add(key);
		if (primaryVideo == null)
			primaryVideo = key;
	}
	
	/**
	 * Unlike video, no order is kept for audio; only the first-registered key matters, because
	 * indexFile opens and keeps just that one audio entry.
	 */
	protected void addAudioEntry(String key, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		audioEntries.put(key, entry);
		entry.setStreamerIndex(this);
		entry.setAudio(true);
		if (primaryAudio == null)
			primaryAudio = key;
	}	

	/**
	 * Opens all video entries and only the primary audio entry, drops entries that fail the
	 * track-type or bitrate checks, and rebuilds both maps under their final bitrate keys before
	 * assigning each entry a zero-based index.
	 */
	public void indexFile()
	{
		int numAudio = audioEntries.size();
		int numVideo = videoEntries.size();
		// With no entries at all the maps and primaries are left as registered.
		if (numAudio == 0 && numVideo == 0)
			return;
				
		// The primary audio entry is captured before any map is rebuilt, since primaryAudio is
		// reset further down.
		HTTPStreamerSmoothStreamerIndexEntry primaryAudioEntry = null;
		if (primaryAudio != null)
			primaryAudioEntry = audioEntries.get(primaryAudio);
					
		List<String> removeEntries = new ArrayList<String>();
		Set<String> videoSet = videoEntries.keySet();
		// The open result is not checked here; an entry stays unless it no longer reports video
		// after opening.
		for (String key : videoSet)
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
			indexEntry(entry);
			if (!entry.isVideo())
				removeEntries.add(key);
		}
		
		if (removeEntries.size() > 0)
		{
			for (String key : removeEntries)
			{
				videoEntries.remove(key);
			}

			// The new primary is the earliest key in registration order that survived, or null if
			// every video entry was dropped.
			primaryVideo = null;

			for (String key : videoOrder)
			{
				if (videoEntries.containsKey(key))
				{
					primaryVideo = key;
					break;
				}
			}
		}

		HTTPStreamerApplicationContextSmoothStreamer smoothContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
		boolean useSMILBitrates = smoothContext.isSmoothStreamingUseSMILBitrates();

		// When no audio was registered this block is skipped and audioEntries stays empty;
		// otherwise the map is replaced by one holding at most the primary entry, so any other
		// registered audio entries are discarded.
		if (primaryAudioEntry != null)
		{
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> tmpAudioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			primaryAudio = null;
			indexEntry(primaryAudioEntry);
			if (primaryAudioEntry.isAudio())
			{
				SmoothStreamingMediaInfoAudio audioMediaInfo = primaryAudioEntry.getMediaInfoAudio();
				int audioBitrate = audioMediaInfo.getAudioBitrate();
				// A primary audio entry with a non-positive bitrate is dropped, which leaves the
				// audio map empty and primaryAudio null.
				if (audioBitrate > 0)
				{
					String key = audioBitrate+"";
					String keyPlaylist = null;
					// The entry's own audio bitrate takes precedence over its playlist bitrate;
					// either one replaces the media bitrate as the key only when the context
					// enables SMIL bitrates.
					if(primaryAudioEntry.getEntryBitrateAudio() > 0)
					{
						keyPlaylist = primaryAudioEntry.getEntryBitrateAudio()+"";
					}
					else if(primaryAudioEntry.getPlaylistBitrate() != null)
					{
						keyPlaylist = primaryAudioEntry.getPlaylistBitrate();
					}
					if(useSMILBitrates && keyPlaylist != null)
						key = keyPlaylist;

					tmpAudioEntries.put(key, primaryAudioEntry);
					if (primaryAudio == null)
						primaryAudio = key;
				}
			}
			audioEntries = tmpAudioEntries;
		}

		// Video entries are re-keyed in registration order. Example: media bitrate 1200000 with an
		// entry bitrate of 1000000 and SMIL bitrates on gives key "1000000"; with SMIL bitrates
		// off it gives "1200000". If two entries end up with the same key, the later one replaces
		// the earlier in the map, while primaryVideo keeps the first key.
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> tmpVideoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		primaryVideo = null;
		for (String videoKey : videoOrder)
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(videoKey);
			// Keys removed above, and repeated keys from duplicate registration, are skipped or
			// harmlessly re-put.
			if (entry == null)
				continue;
			SmoothStreamingMediaInfoVideo videoMediaInfo = entry.getMediaInfoVideo();
			int videoBitrate = videoMediaInfo.getVideoBitrate();
			// Entries whose media reports no positive bitrate are left out of the final map.
			if (videoBitrate <= 0)
				continue;
			String key = videoBitrate+""; 
			String keyPlaylist = null;

			if(entry.getEntryBitrateVideo() > 0)
			{
				keyPlaylist = entry.getEntryBitrateVideo()+"";
			}
			else if(entry.getPlaylistBitrate() != null)
			{
				keyPlaylist = entry.getPlaylistBitrate();
			}
			
			if(useSMILBitrates && keyPlaylist != null)
				key = keyPlaylist;

			tmpVideoEntries.put(key, entry);
			if (primaryVideo == null)
				primaryVideo = key;
		}
		// getFragment looks entries up by the decimal text of an int bitrate, so only keys of that
		// form can be reached by fragment requests.
		videoEntries = tmpVideoEntries;

		setEntryIndexes();
	}
	
	/**
	 * Numbers entries 0..n-1 separately for video and audio in HashMap iteration order.
	 * getPlaylistStr walks the same unchanged maps in the same order, so its quality-level counter
	 * matches these indexes.
	 */
	@SuppressWarnings("unused")
	private final void setEntryIndexes()
	{
		
		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		int videoCount = 0;
		int audioCount = 0;

		for (String key : videoEntries.keySet())
		{
			entry = videoEntries.get(key);
			entry.setIndex(videoCount++);
		}

		for (String key : audioEntries.keySet())
		{
			entry = audioEntries.get(key);
			entry.setIndex(audioCount++);
		}
	}	
	
	/**
	 * Opens the entry with this index's session, application and media versions; the returned open
	 * state is ignored by indexFile.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return entry.isOpen();
	}
	
	/**
	 * A HashSet is used, so an entry stored under two keys or in both maps appears only once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		allEntries.addAll(videoEntries.values());
		allEntries.addAll(audioEntries.values());
		return allEntries;
	}
	
	/**
	 * Exceptions from one entry are swallowed so the remaining entries still get closed; the maps
	 * themselves are not emptied, only the local set.
	 */
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> allEntries = getAllEntries();
		for (HTTPStreamerSmoothStreamerIndexEntry entry : allEntries)
		{
			try
			{
				entry.close();
			}
			catch (Exception e)
			{
			}
		}
		
		allEntries.clear();
	}

	public void open()
	{
	}	
	
	/**
	 * Requires indexFile to have run: with a non-empty map a null or stale primary key makes the
	 * entry lookup return null and the next call fail.
	 */
	public String getPlaylistStr()
	{
		StringBuffer result = new StringBuffer();
		
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		SmoothStreamingMediaInfoVideo videoMediaInfo = null;
		SmoothStreamingMediaInfoAudio audioMediaInfo = null;
		PlayReadyMediaInfo playReadyMediaInfo = null;
		 
		long audioTrackDuration = 0;
		long videoTrackDuration = 0;
		long trackDuration = 0;
		 
		// The reported duration is the larger of the primary video and primary audio track
		// durations.
		if (videoEntries.size() > 0)
		{
			videoEntry = videoEntries.get(primaryVideo);
			if(videoEntry.getPlayReadyMediaInfo() != null)
				playReadyMediaInfo =videoEntry.getPlayReadyMediaInfo();

			videoMediaInfo = videoEntry.getMediaInfoVideo();
			videoTrackDuration = videoMediaInfo.getVideoTrackDuration();

			// With a play window the duration is the span of the kept fragments. Example: first
			// fragment at 2000 and last fragment ending at 12000 give 10000; when the last end
			// timecode is negative, the full track duration is used as the end instead.
			if(videoEntry.getPlayStart() > 0 || videoEntry.getPlayDuration() > 0)
			{
				List<SmoothStreamerIndexBaseFrag> videoFrags = videoEntry.getVideoFrags();
				if(videoFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstSideCar = videoFrags.get(0);
					SmoothStreamerIndexBaseFrag lastSideCar = videoFrags.get(videoFrags.size()-1);
					videoTrackDuration=lastSideCar.endTimecode < 0 ? videoTrackDuration : lastSideCar.endTimecode;
					videoTrackDuration = videoTrackDuration-firstSideCar.timecode;
				}
			}
			
			trackDuration = videoTrackDuration > trackDuration ? videoTrackDuration : trackDuration;
		}

		if (audioEntries.size() > 0)
		{
			audioEntry = audioEntries.get(primaryAudio);
			// When both primary entries carry PlayReady media info, the audio entry's info
			// replaces the video entry's.
			if(audioEntry.getPlayReadyMediaInfo() != null)
				playReadyMediaInfo =audioEntry.getPlayReadyMediaInfo();

			audioMediaInfo = audioEntry.getMediaInfoAudio();
			audioTrackDuration = audioMediaInfo.getAudioTrackDuration();
			
			if(audioEntry.getPlayStart() > 0 || audioEntry.getPlayDuration() > 0)
			{
				List<SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();
				if(audioFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstSideCar = audioFrags.get(0);
					SmoothStreamerIndexBaseFrag lastSideCar = audioFrags.get(audioFrags.size()-1);
					audioTrackDuration=lastSideCar.endTimecode < 0 ? audioTrackDuration : lastSideCar.endTimecode;
					audioTrackDuration = audioTrackDuration-firstSideCar.timecode;
				}
			}

			trackDuration = audioTrackDuration > trackDuration ? audioTrackDuration : trackDuration;
		}
		
		String playAttr = "";
		// These locals shadow the playStart and playDuration fields; the manifest uses each
		// primary entry's own window, not the values passed to init.
		long playStart = 0;
		long playDuration = 0;
		
		result.append(Base64.insert("", -20 - -8));
		
		result.append(FileChunk.getChars(7 * 57, "") + smoothStreamingMediaMajorVersion +
							  FileChunk.getChars(33 * 7, "") + smoothStreamingMediaMinorVersion +
							  Base64.insert("", 127 - 18) + trackDuration +
							  Base64.insert("", 26 - 17) + "\n");
		
		if (audioEntry != null)
		{
			playAttr = "";
			playStart = audioEntry.getPlayStart();
			playDuration = audioEntry.getPlayDuration();
			
			// Start and duration are added only when positive and are joined by a separator when
			// both are present; an empty result is replaced by a fixed fragment rather than left
			// blank.
			if(playStart > 0)
			{
				if(playAttr.length() > 0)
					playAttr += Base64.insert("", 116 + 22);
				
				playAttr +=Base64.insert("", 2 - -1)+playStart;
			}
			if(playDuration > 0)
			{
				if(playAttr.length() > 0)
					playAttr += Base64.insert("", 279 / 84);
				
				playAttr +=Base64.insert("", 809 / 201)+playDuration;
			}

			if(playAttr.length() > 0)
				playAttr = FileChunk.getChars(1 + 83, "")+playAttr;
			else
				playAttr = Base64.insert("", 9 * 57);
			
			// Major version 2 or higher writes the newer header with the audio entry count; lower
			// versions use the older layout without it.
			if (smoothStreamingMediaMajorVersion >= 2)
			{
				result.append(FileChunk.getChars(62 - 27, "") + audioEntry.getAudioFrags().size() +
						FileChunk.getChars(118 + 4, "") + audioEntries.size() +
						Base64.insert("", 59 * 51) + FileChunk.getChars(1104 / 160, "") + Base64.insert("", 267 / 85) +
						playAttr + FileChunk.getChars(31 * 23, "") + "\n");
			}
			else
			{
				result.append(Base64.insert("", 49 * 39) + audioEntry.getAudioFrags().size() +
						Base64.insert("", -64 - 12) + Base64.insert("", 396 / 79) + FileChunk.getChars(639 / 120, "") +
						playAttr + Base64.insert("", 45 - 47) + "\n");
			}
			
			for (String audioBitrate : audioEntries.keySet())
			{
				HTTPStreamerSmoothStreamerIndexEntry tmpEntry = audioEntries.get(audioBitrate);
				
				SmoothStreamingMediaInfoAudio mediaInfoAudio = tmpEntry.getMediaInfoAudio();
				String waveFormatTag = "";
				// Wave-format data is written as hex only when present, under a tag name that
				// differs below major version 2.
				if (mediaInfoAudio.getAudioWaveFormatEx() != null)
				{
					String tagName = FileChunk.getChars(-1 - 45, "");
					if (smoothStreamingMediaMajorVersion < 2)
						tagName=FileChunk.getChars(84 - 71, "");
					waveFormatTag = " "+tagName+Base64.insert("", 37 * 15)+ BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx())+ "";
				}

				if (smoothStreamingMediaMajorVersion >= 2)
				{
					String fourCC = mediaInfoAudio.getAudioFourCC();
					result.append(FileChunk.getChars(14 + 82, "") + audioBitrate +
									FileChunk.getChars(38 - -6, "") + fourCC +
									FileChunk.getChars(802 / 233, "") + mediaInfoAudio.getAudioSamplingRate() +
									Base64.insert("", 9 + 126) + mediaInfoAudio.getAudioChannels() +
									Base64.insert("", 758 / 135) + mediaInfoAudio.getAudioBitsPerSample() +
									Base64.insert("", 81 + 126) + mediaInfoAudio.getAudioPacketSize() +
									Base64.insert("", -50 - 29) + mediaInfoAudio.getAudioTag() + "" +
									waveFormatTag+
									FileChunk.getChars(25 - 51, "")+"\n");
				}
				else
				{
					result.append(Base64.insert("", 59 + 87) + audioBitrate + ""
									+ waveFormatTag + Base64.insert("", 26 - 42) + "\n");
				}
			}
			

			// Fragment durations are emitted as differences between consecutive start timecodes.
			// Example: timecodes 0, 20000000 and 40000000 with no end timecode and a track
			// duration of 55000000 give 20000000, 20000000 and 15000000.
			List<SmoothStreamerIndexBaseFrag> frags = audioEntry.getAudioFrags();
			long fragTime = 0;
			long prevFragTime = 0;
			int count = frags.size();
			if (count > 0)
				prevFragTime = frags.get(0).timecode;

			for (int i = 0; i < count; i++)
			{
				if (i < (count - 1))
				{
					SmoothStreamerIndexBaseFrag frag = frags.get(i + 1);
					fragTime = frag.timecode - prevFragTime;
					prevFragTime = frag.timecode;
				}
				else
				{
					// last fragment runs to its end timecode, or to the end of the track
					fragTime = 0;
					SmoothStreamerIndexBaseFrag frag = frags.get(i);
					// An end timecode of zero or less falls back to the full media track duration,
					// not the trimmed duration computed above; a negative result is clamped to
					// zero.
					if(frag.endTimecode > 0)
						fragTime = frag.endTimecode - prevFragTime;
					else
						fragTime = audioMediaInfo.getAudioTrackDuration() - prevFragTime;
					
					if(fragTime < 0)
						fragTime = 0;

				}
				result.append(FileChunk.getChars(1160 / 198, "") + fragTime + FileChunk.getChars(39 * 5, "")+"\n");
			}
			
			result.append(Base64.insert("", 144 / 47));
		}

		if (videoEntry != null)
		{
			int videoHeight = 0;
			int videoWidth = 0;
			int videoDisplayHeight = 0;
			int videoDisplayWidth = 0;
			int videoPixels = 0;
			
			// The header advertises the largest frame by pixel count across all video entries; on
			// a tie in pixels the entry met first in map order is kept.
			for (String videoBitrate : videoEntries.keySet())
			{
				HTTPStreamerSmoothStreamerIndexEntry tmpEntry = videoEntries.get(videoBitrate);
				SmoothStreamingMediaInfoVideo mediaInfoVideo = tmpEntry.getMediaInfoVideo();
				int pixels = (mediaInfoVideo.getVideoWidth() * mediaInfoVideo.getVideoHeight());
				if(pixels > videoPixels)
				{
					videoPixels = pixels;
					videoHeight = mediaInfoVideo.getVideoHeight();
					videoWidth = mediaInfoVideo.getVideoWidth();
					videoDisplayHeight = mediaInfoVideo.getDisplayHeight();
					videoDisplayWidth = mediaInfoVideo.getDisplayWidth();
				}
			}
			
			playAttr = "";
			playStart = videoEntry.getPlayStart();
			playDuration = videoEntry.getPlayDuration();
			
			if(playStart > 0)
			{
				if(playAttr.length() > 0)
					playAttr += FileChunk.getChars(88 + 5, "");
				
				playAttr +=Base64.insert("", 49 + 19)+playStart;
			}
			if(playDuration > 0)
			{
				if(playAttr.length() > 0)
					playAttr += FileChunk.getChars(-25 - 60, "");
				
				playAttr +=FileChunk.getChars(43 - -51, "")+playDuration;
			}

			// Same start and duration rules as for audio, using the primary video entry's window.
			if(playAttr.length() > 0)
				playAttr = Base64.insert("", 593 / 163)+playAttr;
			else
				playAttr = Base64.insert("", -21 - 12);

			if (smoothStreamingMediaMajorVersion >= 2)
			{
				result.append(
						FileChunk.getChars(34 + 30, "") + videoEntry.getVideoFrags().size() +
							Base64.insert("", 122 + 65) + videoEntries.size() +
							Base64.insert("", 7 + 9) + videoWidth +
							FileChunk.getChars(60 - 49, "") + videoHeight +
							FileChunk.getChars(5 * 27, "") + videoDisplayWidth +
							Base64.insert("", 15 * 23) + videoDisplayHeight +
							Base64.insert("", 25 - -29) + FileChunk.getChars(21 * 21, "") + FileChunk.getChars(690 / 157, "") +
							playAttr+
							FileChunk.getChars(9 * 29, "")+
							"\n"
				);
			}
			else
			{
				// The older layout takes its FourCC from the primary video entry only.
				result.append(
						FileChunk.getChars(339 / 102, "") + videoMediaInfo.getVideoFourCC() +
							FileChunk.getChars(1409 / 214, "") + videoEntry.getVideoFrags().size() +
							Base64.insert("", 17 * 49) + Base64.insert("", 7 - -55) + FileChunk.getChars(410 / 135, "") +
							playAttr+
							FileChunk.getChars(31 + 76, "")+
							"\n"
				);
			}

			int qlIndex = 0;
			// qlIndex follows the map's iteration order, matching the indexes given out by
			// setEntryIndexes.
			for (String videoBitrate : videoEntries.keySet())
			{
				HTTPStreamerSmoothStreamerIndexEntry tmpEntry = videoEntries.get(videoBitrate);
				SmoothStreamingMediaInfoVideo mediaInfoVideo = tmpEntry.getMediaInfoVideo();
				
				String codecPrivateTag = "";
				// Codec private data is written as hex only when the media info has it.
				if (mediaInfoVideo.getVideoCodecPrivateData() != null)
					codecPrivateTag = Base64.insert("", 703 / 136) + BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData())+ "";

				String fourCC = mediaInfoVideo.getVideoFourCC();
				// One specific FourCC value is replaced by the codec id configured on the streamer
				// context.
				if(appContext != null && Base64.insert("", 19 * 53).equals(fourCC))
				{
					HTTPStreamerApplicationContextSmoothStreamer smoothContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
					fourCC = smoothContext.getH264CodecId();
				}

				if (smoothStreamingMediaMajorVersion >= 2)
				{
					result.append(
							Base64.insert("", 104 - 36) + qlIndex +
									FileChunk.getChars(906 / 239, "") + videoBitrate +
									Base64.insert("", 858 / 214) + fourCC +
									Base64.insert("", 1138 / 168) + mediaInfoVideo.getVideoWidth() +
									Base64.insert("", 43 * 55) + mediaInfoVideo.getVideoHeight() + "" +
									codecPrivateTag+
									Base64.insert("", 87 + 40)+"\n"
					);
				}
				else
				{
					result.append(
							FileChunk.getChars(27 - -36, "") + videoBitrate +
									FileChunk.getChars(1152 / 167, "") + fourCC +
									FileChunk.getChars(35 * 43, "") + mediaInfoVideo.getVideoWidth() +
									FileChunk.getChars(238 / 61, "") + mediaInfoVideo.getVideoHeight() + "" +
									codecPrivateTag+
									FileChunk.getChars(830 / 201, "")+"\n"
					);
				}
				qlIndex++;
			}

			// Same duration rules as the audio fragment list, with the video track duration as the
			// fallback end.
			List<SmoothStreamerIndexBaseFrag> frags = videoEntry.getVideoFrags();
			long fragTime = 0;
			long prevFragTime = 0;
			int count = frags.size();
			if (count > 0)
				prevFragTime = frags.get(0).timecode;

			for (int i = 0; i < count; i++)
			{
				if (i < (count - 1))
				{
					SmoothStreamerIndexBaseFrag frag = frags.get(i + 1);
					fragTime = frag.timecode - prevFragTime;
					prevFragTime = frag.timecode;
				}
				else
				{
					// last fragment runs to its end timecode, or to the end of the track
					fragTime = 0;
					SmoothStreamerIndexBaseFrag frag = frags.get(i);
					if(frag.endTimecode > 0)
						fragTime = frag.endTimecode - prevFragTime;
					else
						fragTime = videoMediaInfo.getVideoTrackDuration() - prevFragTime;

					if(fragTime < 0)
						fragTime = 0;
				}
				result.append(FileChunk.getChars(1703 / 250, "") + fragTime + Base64.insert("", 9 * 7) + "\n");
			}
			
			result.append(FileChunk.getChars(-18 - 7, ""));
		}
		
		// Protection data from an entry's media info takes precedence; the key-info protection
		// header is written only when no entry supplied media info.
		if(playReadyMediaInfo != null)
		{
			String systemIdTag = "";
			String systemIdStr = playReadyMediaInfo.getSystemIdAsString();
			if(systemIdStr != null)
				systemIdTag = FileChunk.getChars(61 * 31, "") + systemIdStr + "";
			String extraDataTag = "";
			byte[] extraDataBytes = playReadyMediaInfo.getExtraData();
			// Extra data, when present, is Base64-encoded with the library's option flag 8 before
			// it is placed in the section.
			if(extraDataBytes != null)
				extraDataTag = Base64.encodeBytes(extraDataBytes, 8);
			result.append(FileChunk.getChars(28 + 73, ""));
			result.append(Base64.insert("", 25 * 15) +systemIdTag + "" + extraDataTag +Base64.insert("", 3 * 31)+ "\n");
			result.append(Base64.insert("", 49 * 57));
		}
		else if(playReadyKeyInfo != null)
		{
			String protectionHeaderStr = "";
			
			byte[] protectionHeaderData = playReadyKeyInfo.getProtectionHeaderBytes();
			if(protectionHeaderData != null)
				protectionHeaderStr = Base64.encodeBytes(protectionHeaderData, 8);

			result.append(FileChunk.getChars(13 + 56, ""));
			result.append(FileChunk.getChars(24 + 45, "")
								  +protectionHeaderStr
								  +FileChunk.getChars(1093 / 180, "")
								  +"\n");
			result.append(Base64.insert("", 1119 / 188));
		}
				
		result.append(Base64.insert("", 44 + 10));

		return result.toString();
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
	 * Returns null for a type other than 8 or 9, or when no entry is stored under the bitrate's
	 * decimal text.
	 */
	public PacketFragmentList getFragment(int type, int bitrate, long timecode, boolean mapTimecode)
	{
		PacketFragmentList fragmentList = null;
		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		synchronized (fragLock)
		{
			// type 8 is audio, type 9 is video
			if (type == 8)
			{
				entry = audioEntries.get(bitrate+"");
				if (entry != null)
					fragmentList = entry.getAudioFragment(timecode, mapTimecode);
			}
			else if (type == 9)
			{
				entry = videoEntries.get(bitrate+"");
				if (entry != null)
					fragmentList = entry.getVideoFragment(timecode, mapTimecode);
			}
		}
		return fragmentList;
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}
	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	/**
	 * Stays -1 until a caller sets it; nothing shown in this class reads it apart from the getter.
	 */
	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}
}
