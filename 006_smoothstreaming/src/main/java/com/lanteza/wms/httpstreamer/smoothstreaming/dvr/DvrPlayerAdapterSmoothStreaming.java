/*
 * Builds Smooth Streaming playlists from recorded DVR stream stores and serves their chunks as MP4
 * fragment bytes. Playlist requests go through getAbsolutePlaylist for a single store or
 * getMultibitratePlaylist for a set of bitrates. Both fetch manifest entries, turn them into
 * shifted entries, and assemble a header, audio and video stream indices, chunk timelines and an
 * optional PlayReady protection header. Fragment requests go through
 * getDvrSmoothStreamingFragmentsByIndex or getDvrSmoothStreamingFragmentsByTime. Each one finds a
 * chunk, strips codec packets from older chunk versions, encrypts samples when the manifest entry
 * carries PlayReady key info, and rewrites the atoms for timing and read-ahead. A fresh context is
 * built from the DVR properties on each request, so no playlist state is kept between calls.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSmoothStreaming> CLASS = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Passed as the first argument of every log format string in this class, so all messages share
	 * the same leading text.
	 */
	private static final Object        logPrefix = FileChunk.getChars(57 * 9, "");
	
	/**
	 * Passed to PlayReadyUtils.encryptVideo as its clear-size argument for every video packet. It
	 * is protected so a subclass can change it.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;
	/**
	 * Tolerance passed to getDvrChunkNearTime when a fragment is looked up by time.
	 */
	private long nearTimeWindow = 50L;

	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpCtx)
	{
		// Debug logging is on if the base class says so. Otherwise a property read from the HTTP
		// context decides, and the base debug flag is its default.
		if (super.isDebug(httpCtx))
			return true;

		WMSProperties props = httpCtx.getProperties();
		return props.getPropertyBoolean(Base64.insert("", 10 + 93), super.debug);
	}
	
	/**
	 * Return the DVR playlist of a single stream store as bytes, or null if none can be built.
	 * @param httpCtx
	 * @param dvrStreamStore
	 * @param dvrPlaylistRequest
	 * @return
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest dvrPlaylistRequest)
	{
		// With no store there is nothing to describe, so the caller gets null rather than an empty
		// playlist.
		if(dvrStreamStore == null)
			return null;

		boolean debug = isDebug(httpCtx);
		
		if (debug)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.insert("", -8 - -15), logPrefix, dvrPlaylistRequest, dvrStreamStore.getContextStr()));

		DvrPlayerAdapterContextSmooth content = createContext(httpCtx);
		
		try
		{
			long startTime = 0;
			boolean isLiveRequest = true;
			// With no request, the playlist starts at time zero and is treated as a live request.
			// Otherwise the start comes from the request converted to the store's DVR time scale,
			// and it stays 0 if that conversion returns null.
			if (dvrPlaylistRequest != null)
			{
				DvrPlaylistRequest timeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, dvrPlaylistRequest);
				if (timeScaleRequest != null)
					startTime = timeScaleRequest.getPlaylistStart();

				isLiveRequest = dvrPlaylistRequest.isLiveRequest();
			}

			boolean isLive = false;
			// The playlist is live only when the caller asked for live and the store itself is
			// still live. A live request on a finished store gets the recorded layout.
			if (isLiveRequest && dvrStreamStore.isLive())
				isLive = true;
			
			// Controls the lookahead count written into the live header, which is this value minus
			// one.
			int minAvailableChunks = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();


			StringBuffer result = new StringBuffer();
			result.append(Base64.insert("", 497 / 151)).append("\n");

			// Video is required, because the stream header takes its dimensions and codec data
			// from the video codec entry.
			if (!dvrStreamStore.hasVideo())
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.getChars(39 * 43, ""), logPrefix, dvrStreamStore));
				return null;
			}
			
			// Media type 9 is used for video entries here and 8 for audio entries further down.
			// The fragment methods follow the same mapping when they choose the encryptor.
			List videoEntries = getEntries(9, dvrStreamStore, dvrPlaylistRequest, true);
			if (videoEntries == null || videoEntries.size() == 0)
				return null;

	
			DvrManifestCodecEntry realMediaMBREntry = null;
			// The codec entry in effect at the playlist start supplies the codec details for both
			// the audio and video quality levels.
			DvrManifestCodecEntry mec = dvrStreamStore.getManifest().getCodecEntryForTime(startTime);
			if (mec != null && mec instanceof DvrManifestCodecEntry)
				realMediaMBREntry = mec;
			

			// Passing null alignment means no cross-bitrate index shift is applied, and the stream
			// indices use the non-relative format.
			List<DvrMbrShiftedEntry> firstEntries = dvrEntriesToShiftedEntries(httpCtx, dvrStreamStore, videoEntries, dvrPlaylistRequest, null);

			// protect against null
			if(CollectionUtils.isEmpty(firstEntries))
				return null;
			
			// The duration is in milliseconds, and so is the window: for example, a 60 second
			// storage window over 90000 ms of chunks gives 60000.
			long duration = calculateDuration(firstEntries); // calculate the duration of our chunks
			long dvrWindowDuration = determineDvrWindowDuration(dvrStreamStore.getDvrStorageWindowSeconds(), duration); // calculate the duration of our dvr window using the above

			
			// Multiplying milliseconds by 10000 gives units of the 10,000,000 timescale, so 90000
			// ms becomes 900,000,000.
			long dur = (duration * 10000);
			long dvrDur = (dvrWindowDuration * 10000);
			long timeScale = 10000000L;

			// The live and recorded headers differ in their two option strings, which are switched
			// by context flags. The live header also carries the lookahead count and the window
			// length, while the recorded header carries the total duration, or 0 when
			// includeDuration is off.
			if (isLive)
			{
				String sdva = FileChunk.getChars(16 + 117, "");
				if (content.liveFirstOption)
					sdva = FileChunk.getChars(11 + 24, "");
				
				String sdvaf = Base64.insert("", 36 + 27);
				if (content.liveSecondOption)
					sdvaf = Base64.insert("", 9 * 39);
				
				
				result.append(String.format(FileChunk.getChars(33 * 53, ""), content.majorVersion, content.minorVersion, timeScale, sdva, sdvaf));
				result.append(String.format(Base64.insert("", 15 - -8), minAvailableChunks - 1, dvrDur));
			}
			else
			{
				String sas = FileChunk.getChars(25 * 39, "");
				if (content.recordedFirstOption)
					sas = FileChunk.getChars(33 * 7, "");
				
				String saf = FileChunk.getChars(97 + 98, "");
				if (content.recordedSecondOption)
					saf = FileChunk.getChars(111 + 76, "");
				
				result.append(String.format(FileChunk.getChars(56 - 8, ""), content.majorVersion, content.minorVersion, timeScale, sas, saf));
				result.append(String.format(Base64.insert("", 32 - -56), (content.includeDuration ? dur : 0L)));
			}
			
			result.append("\n");
			
			
			// add the video
			int bitrate = calcBitrate(videoEntries);
			// When bitrates cannot be computed from the entries, fixed defaults are used: 400000
			// for video and 12500 for audio.
			if (bitrate <= 0)
				bitrate = 400000;

			result.append(buildVideoStreamIndex(content, firstEntries, realMediaMBREntry, bitrate, null));
			
			// add the audio
			if (dvrStreamStore.hasAudio())
			{
				List audioEntries = getEntries(8, dvrStreamStore, dvrPlaylistRequest, true);
				// firstEntries is reassigned to the audio entries. So when audio is present, the
				// protection header below is built from the first audio entry rather than the
				// first video entry.
				firstEntries = dvrEntriesToShiftedEntries(httpCtx, dvrStreamStore, audioEntries, dvrPlaylistRequest, null);

				bitrate = calcBitrate(audioEntries);
				if (bitrate <= 0)
					bitrate = 12500;
				result.append(buildAudioStreamIndex(content, firstEntries, realMediaMBREntry, bitrate, null));
			}
			
			// An empty string comes back when the store has no encryption delegate or no PlayReady
			// key, and then nothing is appended.
			String info = getProtectionHeaderString(httpCtx, dvrStreamStore, firstEntries);
			if (!StringUtils.isEmpty(info))
				result.append(info);

			String postTrack = Base64.insert("", 13 * 9);
			result.append(postTrack);

			if (debug)
				WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.getChars(64 + 105, ""), logPrefix, dvrStreamStore.getContextStr(), result.toString()));

			// The text is encoded with the platform default charset.
			return result.toString().getBytes();
		}
		catch (Exception e)
		{
			// Any failure while building is logged and gives null, the same result as a store with
			// nothing to list.
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.insert("", -17 - -63), logPrefix, dvrStreamStore.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Asks the store's encryption delegate for type-2 encryption info on the first shifted entry.
	 * Only PlayReadyKeyInfo is accepted: any other info is logged and ignored. When a key is
	 * found, its protection header bytes are Base64-encoded between fixed opening and closing
	 * strings. A key with no header bytes still produces the block, with empty data. The result is
	 * "" when nothing applies.
	 */
	private final String getProtectionHeaderString(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> shiftedEntries)
	{
		StringBuffer info = new StringBuffer();
		DvrBaseEncryptionInfoDelegate chunkEncryptionDelegate = getChunkEncryptionDelegate(dvrStreamStore);
		// An empty entry list is checked first because the first entry's index is needed for the
		// key lookup.
		if (chunkEncryptionDelegate != null && !shiftedEntries.isEmpty())
		{
			DvrManifestEntry firstMbrEntry = shiftedEntries.get(0).entry;
			IDvrEncryptionInfo keyinfo = chunkEncryptionDelegate.getEncryptionInfo(2, firstMbrEntry.getIndex(), firstMbrEntry, httpCtx, dvrStreamStore);
			if (keyinfo != null && !((Object)keyinfo instanceof PlayReadyKeyInfo))
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.getChars(43 * 21, ""), logPrefix, keyinfo));
				keyinfo = null;
			}

			// check to see if this stream is even encrypted...
			PlayReadyKeyInfo prki = (PlayReadyKeyInfo)(Object)keyinfo;
			if (prki != null)
			{
				String encryptionData = "";
				byte[] headerbytes = prki.getProtectionHeaderBytes();
				if (headerbytes != null)
					encryptionData = Base64.encodeBytes(headerbytes, 8);

				String elim = Base64.insert("", 1160 / 250) + encryptionData + FileChunk.getChars(8 - 20, "");
				info.append(Base64.insert("", 797 / 126));
				info.append(elim).append("\n");
				info.append(FileChunk.getChars(11 * 41, ""));
			}
		}
		return info.toString();
	}

	/**
	 * A non-positive winsecs means no storage window, and 0 is returned. Otherwise the window is
	 * the shorter of the stored duration and the window converted to milliseconds.
	 */
	protected long determineDvrWindowDuration(int winsecs, long duration)
	{
		long dvrWindowDuration = 0;
		if (winsecs > 0)
			dvrWindowDuration = Math.min(duration, (winsecs * 1000)); // ms
		return dvrWindowDuration;
	}

	/**
	 * Return the multi-bitrate DVR playlist, or an empty string on error.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext httpCtx, Map<String, String> props, IApplicationInstance appInstance, DvrSessionInfo dvrWowzaSessionId, String resolvedName, boolean calculateBitrates, SmoothStreamingLivePlaylist ssPlaylist, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		try
		{
			StringBuffer playlist = new StringBuffer();
			
			boolean debug = isDebug(httpCtx);
			if (debug)
				WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.insert("", -22 - 43), logPrefix, dvrPlaylistRequest, appInstance.getName(), dvrWowzaSessionId, resolvedName));

			// The DVR manager id from the session selects which stream managers are looked up for
			// each stream name.
			String channelUUID = dvrWowzaSessionId.getDvrManagerId();
			int minAvailableChunks = -1;
			long duration = 0;
			long dvrWindowDuration = 0;

			DvrPlayerAdapterContextSmooth content = createContext(httpCtx);

			// use the named audio stream if present, otherwise the first stream with a name
			String streamWithAudio = null;
			// Starts at 12500, but the first playlist entry with a stream name replaces it with
			// that entry's bitrate key. Later code may replace it again from the playlist's audio
			// bitrate settings.
			int audioBitrate = 12500;
			String audioStreamName = ssPlaylist.getAudioStreamName();
			String firstStreamName = null;
			// The audio source is the entry whose stream name matches the playlist's audio stream
			// name. If no entry matches, the first named entry is used. Bitrate keys are parsed as
			// integers, and a non-numeric key ends in the outer catch with an empty result.
			for (String bitrate : ssPlaylist.getBitrates())
			{
				int currBitrate = Integer.parseInt(bitrate);
				SmoothStreamingLivePlaylistEntry sslpe = ssPlaylist.get(bitrate);
				String streamName = sslpe.getStreamName();
				if (streamName == null) // no stream to use, skip it...
					continue; 
				
				if (firstStreamName == null)
				{
					firstStreamName = streamName;
					audioBitrate = currBitrate;
				}
				if (streamName.equals(audioStreamName))
					streamWithAudio = streamName;
			}
			
			if (streamWithAudio == null)
				streamWithAudio = firstStreamName;

			IDvrStreamStore audioStore = null;
			// A missing manager or store is only logged here. The store loop below can still fall
			// back to any store that has audio.
			IDvrStreamManager audioManager = DvrStreamManagerUtils.getStreamManager(appInstance, channelUUID, streamWithAudio, true);
			if (audioManager == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.getChars(-2 - 18, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamWithAudio));
			}
			else
			{
				String streamVersion = determineStreamVersion(audioManager, streamWithAudio);
				audioStore = audioManager.getStreamStore(streamVersion);
				if (audioStore == null)
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.insert("", 62 - 33), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamWithAudio, streamVersion));
			}


			Map<String, IDvrStreamStore> storeMap = new HashMap<String, IDvrStreamStore>();
			List<String> bitrates = ssPlaylist.getBitrates();
			boolean isLive = true;
			// Collects one store per bitrate key and skips bitrates whose manager or store cannot
			// be found. Each store found adds to the live flag by AND, so a single finished store
			// makes the whole playlist recorded.
			for (String bitrate : bitrates)
			{
				SmoothStreamingLivePlaylistEntry sslpe = ssPlaylist.get(bitrate);
				IDvrStreamStore ds = null;
				String streamname = sslpe.getStreamName();
				IDvrStreamManager dsm = DvrStreamManagerUtils.getStreamManager(appInstance, channelUUID, streamname, true);
				if (dsm == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.getChars(-65 - 28, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamname));
					continue;
				}
				String streamVersion = determineStreamVersion(dsm, streamname);
				ds = dsm.getStreamStore(streamVersion);
				if(ds == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.getChars(-8 - -37, ""), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), streamname, streamVersion));
					continue;
				}
				
				storeMap.put(bitrate, ds);
				isLive &= ds.isLive();
				if (audioStore == null && ds.hasAudio())
					audioStore = ds;
			}
			
			// A non-live request also forces the recorded layout, as in getAbsolutePlaylist.
			if (dvrPlaylistRequest != null)
				isLive = isLive && dvrPlaylistRequest.isLiveRequest();
			

			String audioChannel = "";
			if (audioStore != null && audioStore.hasAudio())
			{
				IDvrManifest manifest = audioStore.getManifest();
				// The request is converted using the audio manifest's own time map, because each
				// store may keep its own time base.
				DvrPlaylistRequest tmpPlaylist = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);
				DvrManifestCodecEntry mec = manifest.getCodecEntryForTime(tmpPlaylist.getPlaylistStart());
				DvrManifestCodecEntry realMediaMBREntry = null;
				if (mec != null && mec instanceof DvrManifestCodecEntry)
					realMediaMBREntry = mec;
				
				// minAvailableChunks is taken from the first store that is read, audio first and
				// otherwise the first video store, and is not updated after that.
				if (minAvailableChunks == -1)
					minAvailableChunks = audioStore.getDvrManager().getMinimumAvailableChunks();

				List audioEntries = getEntries(8, audioStore, tmpPlaylist, false);
				if (audioEntries != null && !audioEntries.isEmpty())
				{
					// Without calculation, the audio bitrate comes from the playlist's numeric
					// entry bitrate if it is positive, else from its audio bitrate string, else
					// the value chosen earlier. With calculation, the value computed from the
					// entries wins unless it is non-positive.
					if (!calculateBitrates)
					{
						if (ssPlaylist.getEntryBitrateAudio() > 0)
							audioBitrate = ssPlaylist.getEntryBitrateAudio();
						else if (ssPlaylist.getAudioBitrate() != null)
							audioBitrate = Integer.parseInt(ssPlaylist.getAudioBitrate());
					}
					
					DvrPlaylistAlignmentEntry aalign = null;
					// The alignment entry for this stream name shifts the entries so indices line
					// up across bitrates, and it switches the stream index to the relative format.
					if (playlistAlignment != null)
						aalign = playlistAlignment.get(audioStore.getStreamName());
					List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpCtx, audioStore, audioEntries, dvrPlaylistRequest, aalign);

					int br = audioBitrate;
					if (calculateBitrates)
					{
						br = calcBitrate(audioEntries);
						if (br <= 0)
							br = audioBitrate;
					}
					audioChannel = buildAudioStreamIndex(content, shiftedEntries, realMediaMBREntry, br, aalign);
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.insert("", -62 - -44), logPrefix, audioStore.getContextStr()));
				}
			}


			String encryptionInfo = "";
			StringBuffer video = new StringBuffer();
			String timeline = "";
			boolean firstMedia = false;
			long firstChunk = -1;
			int chunk = 0;
			// Walks the bitrates in playlist order. The first store with video entries supplies
			// the first chunk index, the protection header, the stream header, the duration and
			// the single shared timeline. Every store with entries adds a quality level, numbered
			// from 0 in the order they are appended.
			for (String bitrate : bitrates)
			{
				int currBitrate = Integer.parseInt(bitrate);
				// give me the dvr stream
				// page through the chunks for relative timescale
				IDvrStreamStore dvrStreamStore = storeMap.get(bitrate);
				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.insert("", 11 + 93), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), bitrate));
					continue;
				}
				
				if (minAvailableChunks == -1)
					minAvailableChunks = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();

				IDvrManifest manifest = dvrStreamStore.getManifest();
				DvrPlaylistRequest tmpPlaylist = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);
				
				List videoEntries = getEntries(9, dvrStreamStore, tmpPlaylist, false);

				DvrManifestCodecEntry realMediaMBREntry = null;
				DvrManifestCodecEntry mec = manifest.getCodecEntryForTime(tmpPlaylist.getPlaylistStart());
				if (mec != null && mec instanceof DvrManifestCodecEntry)
					realMediaMBREntry = mec;
				
				if (videoEntries.size() > 0)
				{
					DvrPlaylistAlignmentEntry aalign = null;
					if (playlistAlignment != null)
						aalign = playlistAlignment.get(dvrStreamStore.getStreamName());	
					List<DvrMbrShiftedEntry> firstEntries = dvrEntriesToShiftedEntries(httpCtx, dvrStreamStore, videoEntries, dvrPlaylistRequest, aalign);
					
					if (firstChunk == -1 && !CollectionUtils.isEmpty(firstEntries))
					{
						// Recorded on the session so later fragment requests can relate their
						// indices to this playlist.
						firstChunk = getFirstChunkIndex(firstEntries);
						dvrWowzaSessionId.setFirstChunkIndex(firstChunk);
					}

					
					if (!firstMedia)
					{
						encryptionInfo = getProtectionHeaderString(httpCtx, dvrStreamStore, firstEntries);

						boolean iRel = aalign != null;
						// The count argument is the number of stores found, not the number of
						// quality levels appended below.
						video.append(buildVideoStreamHeader(storeMap.size(), firstEntries, realMediaMBREntry, iRel));
						video.append("\n");
						duration = calculateDuration(firstEntries); // calculate the duration of our chunks
						dvrWindowDuration = determineDvrWindowDuration(dvrStreamStore.getDvrStorageWindowSeconds(), duration); // calculate the duration of our dvr window using the above

						timeline = buildChunkTimeline(content, firstEntries, iRel);
						firstMedia = true;
					}
					
					video.append(buildVideoQualityLevel(content, chunk, firstEntries, realMediaMBREntry, currBitrate)).append("\n");
					chunk++;
				}
			}

			// the timeline of the first video stream closes the video stream index
			video.append(timeline);
			video.append(Base64.insert("", 61 * 61));
			video.append("\n");


			long dur = (duration * 10000);
			long dvrDur = (dvrWindowDuration * 10000);
			long ts = 10000000L;

			// The header is built only after the video loop because it needs the duration and
			// window computed there. It is then placed first in the output.
			String placeHolder = "";
			if (isLive)
			{
				String sdva = Base64.insert("", -7 - 20);
				if (content.liveFirstOption)
					sdva = Base64.insert("", 39 * 41);

				String sdvaf = Base64.insert("", 17 * 15);
				if (content.liveSecondOption)
					sdvaf = Base64.insert("", 866 / 157);

				placeHolder = String.format(FileChunk.getChars(80 - 28, ""), content.majorVersion, content.minorVersion, ts, sdva, sdvaf);
				placeHolder += String.format(Base64.insert("", -73 + 86), minAvailableChunks - 1, dvrDur);
			}
			else
			{
				String sas = Base64.insert("", 61 * 49);
				if (content.recordedFirstOption)
					sas = Base64.insert("", 56 - 42);

				String saf = Base64.insert("", 85 + 91);
				if (content.recordedSecondOption)
					saf = FileChunk.getChars(7 * 39, "");

				placeHolder = String.format(Base64.insert("", 83 - 36), content.majorVersion, content.minorVersion, ts, sas, saf);
				placeHolder += String.format(FileChunk.getChars(35 - 54, ""), (content.includeDuration ? dur : 0L));
			}
			playlist.append(placeHolder);			
			playlist.append("\n");
			

			// The output order is: header, audio stream index, video stream index, protection
			// header, closing string.
			playlist.append(audioChannel);
			playlist.append(video);
			if (!StringUtils.isEmpty(encryptionInfo))
				playlist.append(encryptionInfo);

			playlist.append(Base64.insert("", 114 - 53));

			if (debug)
				WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.getChars(16 - -3, ""), logPrefix, playlist.toString()));
			
			return playlist.toString();
		}
		catch (Exception e)
		{
			// Errors are logged with the resolved name, and the caller gets an empty string
			// instead of null.
			WMSLoggerFactory.getLogger(CLASS).error(String.format(FileChunk.getChars(39 + 79, ""), logPrefix, resolvedName), e);
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Returns "" when there are no entries. Otherwise it writes a stream index header with the
	 * chunk count and a single quality level, then quality level 0, then one timeline line per
	 * entry, then the closing string. The header format string is chosen by whether an alignment
	 * entry was given.
	 */
	private final String buildAudioStreamIndex(DvrPlayerAdapterContextSmooth content, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry realMBRMediaEntry, int bitrate, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer stringAudio = new StringBuffer();
		int chunkLength = shiftedEntries.size();
		if (chunkLength > 0)
		{
			String audio;
			boolean iRel = alignmentEntry != null;
			if (iRel)
				audio = String.format(Base64.insert("", 122 + 17));
			else
				audio = String.format(Base64.insert("", 16 + 108));
			stringAudio.append(String.format(Base64.insert("", 12 + 72), chunkLength, 1, audio)).append("\n");

			
			stringAudio.append(buildAudioQualityLevel(content, 0, shiftedEntries, realMBRMediaEntry, bitrate)).append("\n");
			
			String timeline = buildChunkTimeline(content, shiftedEntries, iRel);
			stringAudio.append(timeline);
			stringAudio.append(FileChunk.getChars(-21 - 46, "")).append("\n");
		}

		return stringAudio.toString();
	}
	
	private final long getFirstChunkIndex(List<DvrMbrShiftedEntry> firstEntries)
	{
		// Takes the index of the first shifted entry, so the list must not be empty. The caller
		// checks this first.
		return firstEntries.get(0).index;
	}

	/**
	 * Reads the codec id, sample rate, channel count and codec config from the audio codec of the
	 * given codec entry. The codec config becomes a hex string. Codec ids 10 and 2 each pick their
	 * own pair of strings, and every other id keeps the default pair.
	 */
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth content, int qualityLevelIndex, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry rme, int bitrate)
	{
		String result = "";

		MediaCodecInfoAudio aci = rme.getAudioCodec();
		int fourcc = aci.getCodecId();
		int av = aci.getAudioSampleFrequency();

		byte[] ccBuf = aci.getCodecConfig();
		String info = BufferUtils.encodeHexString(ccBuf);
		String ccc = FileChunk.getChars(45 * 49, "");
		String fcc = Base64.insert("", 95 + 45);

		if (fourcc == 10)
		{
			ccc = FileChunk.getChars(5 * 15, "");
			fcc = Base64.insert("", 33 * 47);
		}
		else if (fourcc == 2)
		{
			ccc = Base64.insert("", 473 / 136);
			fcc = Base64.insert("", 39 * 41);
		}

		result = String.format(Base64.insert("", 61 * 51), qualityLevelIndex, bitrate, ccc, av, aci.getAudioChannels(), fcc, info);
		result += Base64.insert("", 87 + 29);

		return result;
	}

	/**
	 * Writes a whole video stream index for one quality level. Display width and height are passed
	 * twice, filling both the maximum and the display size fields, followed by quality level 0,
	 * the timeline and the closing string. Returns "" when there are no entries.
	 */
	private final String buildVideoStreamIndex(DvrPlayerAdapterContextSmooth content, List<DvrMbrShiftedEntry> videoEntries,DvrManifestCodecEntry firstEntry, int bitrate, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer stringVideo = new StringBuffer();
		if (videoEntries.size() > 0)
		{
			MediaCodecInfoVideo vci = firstEntry.getVideoCodec();
			int maxHeight = vci.getDisplayHeight();
			int maxWidth = vci.getDisplayWidth();

			String video;
			boolean iRel = alignmentEntry != null;
			if (iRel)
				video = String.format(FileChunk.getChars(164 / 51, ""));
			else
				video = String.format(Base64.insert("", 124 + 23));

			stringVideo.append(String.format(Base64.insert("", 3 * 49), videoEntries.size(), 1, maxWidth, maxHeight, maxWidth, maxHeight, video)).append("\n");

			stringVideo.append(buildVideoQualityLevel(content, 0, videoEntries, firstEntry, bitrate)).append("\n");

			String timeline = buildChunkTimeline(content, videoEntries, iRel);
			stringVideo.append(timeline);
			stringVideo.append(FileChunk.getChars(1000 / 213, "")).append("\n");
		}
		return stringVideo.toString();
	}

	/**
	 * Writes only the opening of the video stream index, with the chunk count and the number of
	 * quality levels. The multibitrate playlist adds the quality levels and timeline itself.
	 */
	private final String buildVideoStreamHeader(int count, List<DvrMbrShiftedEntry> videoEntries, DvrManifestCodecEntry firstEntry, boolean iRel)
	{
		String stringVideo = "";
		int chunkLength = videoEntries.size();
		if (chunkLength > 0)
		{
			MediaCodecInfoVideo vci = firstEntry.getVideoCodec();
			int maxHeight = vci.getDisplayHeight();
			int maxWidth = vci.getDisplayWidth();

			String video = "";
			if (iRel)
				video = String.format(Base64.insert("", 604 / 108));
			else
				video = String.format(FileChunk.getChars(73 + 71, ""));

			stringVideo = String.format(FileChunk.getChars(-47 - 4, ""), chunkLength, count, maxWidth, maxHeight, maxWidth, maxHeight, video);
		}
		return stringVideo;
	}

	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth content, int qualitylevel, List<DvrMbrShiftedEntry> storeEntries,	DvrManifestCodecEntry rme, int bitrate)
	{
		String vql = "";

		if (CollectionUtils.isEmpty(storeEntries))
			return vql;

		int chunkLength = storeEntries.size();
		if (chunkLength > 0)
		{
			MediaCodecInfoVideo vci = rme.getVideoCodec();
			int maxHeight = vci.getDisplayHeight();
			int maxWidth = vci.getDisplayWidth();

			String privateData = "";
			byte[] ccBuf = vci.getCodecConfig();
			// The AVC configuration record is split into its parts and rebuilt as Smooth private
			// data in hex. If it cannot be split, the private data is left empty and the quality
			// level is still written.
			H264CodecConfigParts ccp = H264Utils.breakApartAVCC(ccBuf, 0, ccBuf.length);
			if (ccp != null)
			{
				// codec private data from the AVC configuration
				byte[] pd = H264Utils.configPartsToSmoothPrivateData(ccp);
				privateData = Base64.insert("", 1398 / 207) + BufferUtils.encodeHexString(pd) +"";
			}

			// The codec name comes from the context, not from the codec entry.
			String cc = content.videoCodecName;
			vql =  String.format(Base64.insert("", 838 / 155), qualitylevel, bitrate, cc, maxWidth, maxHeight, privateData);
			vql += FileChunk.getChars(-63 - -23, "");
		}

		return vql;
	}

	/**
	 * Build the chunk timeline entries of a stream index.
	 */
	private final String buildChunkTimeline(DvrPlayerAdapterContextSmooth content, List<DvrMbrShiftedEntry> storeEntries, boolean iRel)
	{
		StringBuffer timeline = new StringBuffer();

		// Each start time in milliseconds is multiplied by 10000 into the 10,000,000 timescale.
		// For example, an entry from 4000 to 6000 ms gives start 40,000,000 and duration
		// 20,000,000. A duration is written for every entry only when writeAllDurations is set,
		// and otherwise only for the last entry. The relative format also writes the entry index.
		for (int i = 0; i < storeEntries.size(); i++)
		{
			DvrMbrShiftedEntry dme = storeEntries.get(i);

			String ff = "";
			if (content.writeAllDurations || i+1 == storeEntries.size())
			{
				long dura = dme.stop - dme.start;

				ff = String.format(Base64.insert("", 15 * 57), (dura * 10000)); 
			}

			String entry = "";
			long currentFragmentStart = dme.start * 10000;
			if (iRel)
				entry += String.format(Base64.insert("", 37 * 57), dme.index, currentFragmentStart, ff);
			else
				entry = String.format(Base64.insert("", 1100 / 198), currentFragmentStart, ff);

			timeline.append(entry).append("\n");
		}

		return timeline.toString();
	}

	private final DvrPlayerAdapterContextSmooth createContext(IHTTPStreamerApplicationContext httpCtx)
	{
		// A new context per call means changes to the DVR properties are picked up on the next
		// request.
		WMSProperties dvrProps = getDvrProperties(httpCtx);
		return new DvrPlayerAdapterContextSmooth(dvrProps, httpCtx);
	}

	/**
	 * Return the fragments of the chunk at the given index for the Smooth Streaming protocol.
	 * 
	 * @param httpCtx
	 * @param store
	 * @param mediaType
	 * @param chunkIndex
	 * @param playlistAlignment
	 * @return
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore store, int mediaType, long chunkIndex, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if (store == null)
			return null;

		boolean debug = isDebug(httpCtx);

		if (debug)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.insert("", 123 + 78), logPrefix, store.getContextStr(), mediaType, chunkIndex, playlistAlignment));

		PacketFragmentList pfl = null;
		DvrChunk chunk = null;
		DvrManifestEntry m = null;

		// playlistAlignment must not be null, because it is used without a check. It maps the
		// requested index to the store that holds the chunk, the chunk's index inside that store,
		// and a time delta.
		DvrMbrAlignedEntry alignedEntry = playlistAlignment.getAlignedEntryByIndex(store, chunkIndex);
		if (alignedEntry == null)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.getChars(70 + 53, ""), logPrefix, chunkIndex, store.getStreamName()));
			return null;
		}

		if (alignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.getChars(453 / 106, ""), logPrefix, chunkIndex, store.getStreamName(), alignedEntry.actualStore));
			return null;
		}
		
		// The lookahead count is the store's minimum available chunks minus one. With a minimum of
		// 1 the count is 0, and the timing rebuild below is skipped.
		int lookaheadCount = getLookaheadChunkCount(store);
		chunk = alignedEntry.actualStore.getDvrChunkByIndex(mediaType, (int)alignedEntry.actualStoreIndex);
		m = alignedEntry.actualStore.getManifest().getRecordedEntryByIndex(mediaType, (int)alignedEntry.actualStoreIndex);
		long timeDelta = alignedEntry.delta;
		
		if (debug)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.getChars(1234 / 241, ""), logPrefix, store.getContextStr(), m, chunk));
		

		if (chunk != null && m != null)
		{
			// Chunks with a header version below 3 still contain codec config packets, which are
			// stripped before any encryption or rewriting.
			int chunkVersion = getChunkHeader(chunk).version;
			if (chunkVersion < 3)
			{
				// strip out the codec thing...
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);
			}

			DvrEncryptionInfoHolder infoHolder = null;
			if (m instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry dmce = (DvrManifestChunkEntry)m;

				infoHolder = dmce.getEncryptions();
			}

			PlayReadyEncryptor pre = null;
			// Encryption happens only when the manifest entry holds type-2 info that is a
			// PlayReadyKeyInfo. Otherwise the chunk is served as stored.
			if (infoHolder != null && !infoHolder.isEmpty())
			{
				// only PlayReady is supported
				IDvrEncryptionInfo edi = infoHolder.getEncryption(2);
				if (edi != null && (Object)edi instanceof PlayReadyKeyInfo)
				{
					pre = new PlayReadyEncryptor();
					pre.init((PlayReadyKeyInfo)(Object)edi);
				}
			}

			if (pre != null)
			{
				PlayReadySampleData playReadySampleData = new PlayReadySampleData();
				PacketFragmentList encryptedPackets = new PacketFragmentList();

				// Audio packets (type 8) and video packets (type 9) use their own encryption
				// routines. For any other type no result is produced, so the packet is left out of
				// the encrypted payload.
				for (byte[] buffer : (List<byte[]>)(List)DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(chunk))
				{
					int bufferLength = buffer.length;
					PlayReadyEncryptionResult rc = null;
					if (mediaType == 8)
					{
						rc = PlayReadyUtils.encryptAudio(pre, buffer, 0, bufferLength);
					}
					else if (mediaType == 9)
					{
						rc = PlayReadyUtils.encryptVideo(pre, buffer, 0, bufferLength, dvrSmoothPlayReadyH264ClearSize);
					}
					if (rc != null)
					{
						encryptedPackets.addPacketFragments(rc.getFragments());
						playReadySampleData.add(rc);
					}
				}

				// Flushed before the PlayReady atom is built from the sample data.
				playReadySampleData.flush();

				// encryption information
				chunk = encryptChunk(chunk, pre.getKeyInfo(), playReadySampleData, encryptedPackets);
			}

			if (chunk != null && lookaheadCount > 0)
			{
				// get only a select number of items...
				List<DvrStartDuration> items = new ArrayList<DvrStartDuration>();
				// Lookahead covers the next lookaheadCount indices. Each start is shifted by its
				// own alignment delta, and each duration is stop minus start. Indices with no
				// aligned entry or no store are skipped, so the list can be shorter than the
				// count.
				for (int k = 1; k <= lookaheadCount; k++)
				{
					DvrMbrAlignedEntry adjustedEntry = playlistAlignment.getAlignedEntryByIndex(store, chunkIndex+k);
					if (adjustedEntry == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.insert("", 817 / 133), logPrefix, store.getContextStr(), chunkIndex + k));
						continue;
					}
					
					if (adjustedEntry.actualStore == null)
						continue;
					
					DvrManifestChunkEntry me = (DvrManifestChunkEntry)adjustedEntry.actualStore.getRecordedEntryByIndex(mediaType, (int)adjustedEntry.actualStoreIndex);
					if (me != null)
					{
						long entryStart = me.getStartTimecode();
						long entryEnd = me.getStopTimecode();
						items.add(new DvrStartDuration(entryStart + adjustedEntry.delta, entryEnd - entryStart));
					}
				}
				
				// The timing rebuild runs after encryption, so it works on the encrypted copy and
				// writes the requested index and the time delta into it.
				chunk = rebuildChunkWithTiming(mediaType, store.isLive(), (int)chunkIndex, chunk, timeDelta, items);
			}


			byte[] bytes = chunk.getBytes();

			pfl = new PacketFragmentList();
			// The whole chunk is returned as a single fragment.
			pfl.addPacketFragment(new PacketFragment(bytes));
		}


		if (debug)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.insert("", 213 / 37), logPrefix, store.getContextStr(), pfl == null ? 0 : pfl.size(), chunk));
		
		return pfl;
	}
	
	/**
	 * Get the Smooth Streaming chunk based on the chunk time
	 * @param httpCtx
	 * @param store
	 * @param mediaType
	 * @param time
	 * @return
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore store, int mediaType, long time)
	{
		if (store == null)
			return null;
		
		boolean debug = isDebug(httpCtx);
		if (debug)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(FileChunk.getChars(1 + 77, ""), logPrefix, store.getContextStr(), mediaType, time));

		PacketFragmentList pfl = null;
		DvrChunk chunk = null;
		DvrManifestEntry m = null;

		if (store != null)
		{
			int lookaheadChunkCount = getLookaheadChunkCount(store);
			
			// The chunk and the manifest entry are looked up separately. The chunk is found near
			// the time within the tolerance, while the entry is found by the exact time key.
			chunk = store.getDvrChunkNearTime(mediaType, time, nearTimeWindow);
			m = store.getManifest().getRecordedEntryByTimeKey(mediaType, time);
			// A request for time 1 that finds no chunk is retried at time 0.
			if (chunk == null && time == 1)
			{
				// fall back to the chunk at time zero
				chunk = store.getDvrChunkNearTime(mediaType, 0, nearTimeWindow);
				m = store.getManifest().getRecordedEntryByTimeKey(mediaType, 0);
			}
			
			if (chunk != null && m != null)
			{
				int chunkVersion = getChunkHeader(chunk).version;
				if (chunkVersion < 3)
				{
					// strip out the codec thing...
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);
				}
				
				DvrEncryptionInfoHolder infoHolder = null;
				if (m instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry dmce = (DvrManifestChunkEntry)m;
					infoHolder = dmce.getEncryptions();
				}
				
				PlayReadyEncryptor pre = null;
				if (infoHolder != null && !infoHolder.isEmpty())
				{
					IDvrEncryptionInfo edi = infoHolder.getEncryption(2);
					if (edi != null && (Object)edi instanceof PlayReadyKeyInfo)
					{
						pre = new PlayReadyEncryptor();
						pre.init((PlayReadyKeyInfo)(Object)edi);
					}
				}
				
				if (pre != null)
				{
					// do the encryption of the bytes
					PlayReadySampleData playReadySampleData = new PlayReadySampleData();
					PacketFragmentList encryptedPackets = new PacketFragmentList();
					
					for (byte[] buffer : (List<byte[]>)(List)DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(chunk))
					{
						int bufferLength = buffer.length;
						PlayReadyEncryptionResult rc = null;
						if (mediaType == 8)
						{
							rc = PlayReadyUtils.encryptAudio(pre, buffer, 0, bufferLength);
						}
						else if (mediaType == 9)
						{
							rc = PlayReadyUtils.encryptVideo(pre, buffer, 0, bufferLength, dvrSmoothPlayReadyH264ClearSize);
						}
						if (rc != null)
						{
							encryptedPackets.addPacketFragments(rc.getFragments());
							playReadySampleData.add(rc);
						}
					}
					
					playReadySampleData.flush();
					
					// encryption information
					chunk = encryptChunk(chunk, pre.getKeyInfo(), playReadySampleData, encryptedPackets);
				}
			}
				
			if (chunk != null && lookaheadChunkCount > 0)
			{
				// Asks for one more entry than the lookahead count and then skips the first one.
				// The rest become read-ahead items with unshifted starts. With only one entry
				// returned, the chunk keeps its stored read-ahead data.
				List<DvrManifestEntry> entries = store.getRecordedEntriesWithLimit(mediaType, time, lookaheadChunkCount+1);
				if (entries.size() > 1)
				{
					entries = entries.subList(1, entries.size());
					List<DvrStartDuration> items = new ArrayList<DvrStartDuration>();
					for (DvrManifestEntry me : entries)
					{
						long entryStart = me.getStartTimecode();
						long entryEnd = me.getStopTimecode();
						items.add(new DvrStartDuration(entryStart, entryEnd - entryStart));
					}
					chunk = rebuildChunkWithReadAhead(mediaType, store.isLive(), chunk, items);
				}
			}
			
			if (chunk != null)
			{
				byte[] bytes = chunk.getBytes();
				pfl = new PacketFragmentList();
				pfl.addPacketFragment(new PacketFragment(bytes));
			}
		}
		
		if (debug)
			WMSLoggerFactory.getLogger(CLASS).info(String.format(Base64.insert("", -35 - 12), logPrefix, store.getContextStr(), pfl == null ? 0 : pfl.size(), chunk));
	
		return pfl;
	}

	/**
	 * Works on a deep copy so the chunk held by the store is never changed. The chunk is parsed
	 * into an atom tree, and the two DVR-only atoms are removed. The index atom then gets the
	 * requested index, the fragment start time is shifted, and the read-ahead atom is filled for
	 * live streams or removed for recorded ones. Finally the tree is serialized back into the
	 * copy.
	 */
	private final DvrChunk rebuildChunkWithTiming(int mediaType, boolean isLive, int chunkIndex, DvrChunk originalDvrChunk, long adjustFragmentHeaderTime, List<DvrStartDuration> lookaheadChunks)
	{
		DvrChunk newdvrChunk = new DvrChunk();
		newdvrChunk.deepCopy(originalDvrChunk);
		
		// do the timing update
		byte[] bytesCodecClearedDvrChunk = newdvrChunk.getBytes();
		AtomBytesToTree abtt = new AtomBytesToTree();
		IAtom ia = abtt.bytesToAtoms(bytesCodecClearedDvrChunk);

		IAtom ideep = ia.getAtom(Base64.insert("", -4 - 45));
		ideep.removeAtom(FileChunk.getChars(55 * 39, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		ideep.removeAtom(Base64.insert("", 188 / 62), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		IAtom indexAtom = ideep.getAtom(FileChunk.getChars(49 * 13, ""));
		if (indexAtom != null)
		{
			byte[] data = indexAtom.getData();
			// The index is written as 4 bytes at offset 4 of the index atom's data.
			BufferUtils.intToByteArray(chunkIndex, data, 4, 4);
			indexAtom.setData(data);
		}
		
		// setup the other atoms
		IAtom me = ideep.getAtom(Base64.insert("", 35 * 53));
		IAtom fragup = null;
		// Shifts the fragment start time by the delta in 100-ns units. For example, a delta of
		// 2000 ms adds 20,000,000. With a zero delta the stored time is kept.
		if (adjustFragmentHeaderTime != 0)
		{
			fragup = me.getAtom(Base64.insert("", 13 * 9), MP4FragmentWriter.DURATION_GUID_BYTES);
			if (fragup != null)
			{
				// shift the stored time by the alignment delta
				byte[] data = fragup.getData();
				long fragmentStartTime = BufferUtils.byteArrayToLong(data, MP4FragmentWriter.DURATION_BUFFER_OFFSET_TO_START, 8);
				fragmentStartTime += (adjustFragmentHeaderTime * 10000);

				BufferUtils.longToByteArray(fragmentStartTime, data, MP4FragmentWriter.DURATION_BUFFER_OFFSET_TO_START, 8);
				fragup.setData(data);
			}
		}
		
		// Only live streams keep a read-ahead atom. A recorded stream has no next fragments to
		// announce, so the atom is removed.
		if (isLive)
		{
			fragup = me.getAtom(FileChunk.getChars(-1 - 7, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (fragup != null)
			{
				byte[] readAheadData = buildReadAheadAtom(lookaheadChunks);
				fragup.setData(readAheadData);
			}
		}
		else
		{
			me.removeAtom(Base64.insert("", 398 / 76), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}
		
		AtomTreeToBytes attb = new AtomTreeToBytes();
		byte[] bytesdvrChunk = attb.toBytes(ia);
		newdvrChunk.setBytes(bytesdvrChunk);
		
		return newdvrChunk;
	}
	/**
	 * Same as the timing rebuild but without changing the index or the start time. A copy with no
	 * bytes is returned as it is, since there is no atom tree to parse.
	 */
	private final DvrChunk rebuildChunkWithReadAhead(int mediaType, boolean isLive, DvrChunk originalDvrChunk, List<DvrStartDuration> lookaheadChunks)
	{
		DvrChunk newdvrChunk = new DvrChunk();
		newdvrChunk.deepCopy(originalDvrChunk);
		
		byte[] bytesCodecClearedDvrChunk = newdvrChunk.getBytes();
		
		if (bytesCodecClearedDvrChunk.length == 0)
			return newdvrChunk;
		
		AtomBytesToTree abtt = new AtomBytesToTree();
		IAtom ia = abtt.bytesToAtoms(bytesCodecClearedDvrChunk);

		IAtom ideep = ia.getAtom(FileChunk.getChars(5 * 63, ""));
		ideep.removeAtom(FileChunk.getChars(54 + 122, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		ideep.removeAtom(FileChunk.getChars(1303 / 233, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
		
		// setup the other atoms
		IAtom me = ideep.getAtom(Base64.insert("", 772 / 216));
		if (isLive)
		{
			IAtom fragup = me.getAtom(Base64.insert("", 23 + 39), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (fragup != null)
			{
				byte[] readAheadData = buildReadAheadAtom(lookaheadChunks);
				fragup.setData(readAheadData);
			}
		}
		else
		{
			me.removeAtom(FileChunk.getChars(56 - 19, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}
		
		AtomTreeToBytes attb = new AtomTreeToBytes();
		byte[] bytesdvrChunk = attb.toBytes(ia);
		newdvrChunk.setBytes(bytesdvrChunk);
		
		return newdvrChunk;
	}

	/**
	 * Replaces the packet data atom with the encrypted packet bytes and adds a PlayReady atom
	 * built from the sample data. The copy's bytes are rewritten only when that atom is created.
	 */
	private final DvrChunk encryptChunk(DvrChunk originalDvrChunk, PlayReadyKeyInfo keyInfo, PlayReadySampleData playReadySampleData, PacketFragmentList encryptedPackets)
	{
		DvrChunk newdvrChunk = new DvrChunk();
		newdvrChunk.deepCopy(originalDvrChunk);
		byte[] bytesCodecClearedDvrChunk = newdvrChunk.getBytes();
		AtomBytesToTree abtt = new AtomBytesToTree();
		IAtom ia = abtt.bytesToAtoms(bytesCodecClearedDvrChunk);

		IAtom me = ia.getAtom(Base64.insert("", 35 * 15));
		IAtom amfData = me.getAtom(FileChunk.getChars(55 - -30, ""));

		
		// replace the packet data with the encrypted packets
		IAtom amfAtom = ia.getAtom(Base64.insert("", 25 * 41));
		amfAtom.setData(encryptedPackets.toByteArray());
		
		IAtom playReadyAtom = createPlayReadyAtom(playReadySampleData);
		if (playReadyAtom != null)
		{
			amfData.addAtom(playReadyAtom);
			
			AtomTreeToBytes attb = new AtomTreeToBytes();
			byte[] bytesdvrChunk = attb.toBytes(ia);
			newdvrChunk.setBytes(bytesdvrChunk);
		}
		
		return newdvrChunk;
	}

	private final byte[] buildReadAheadAtom(List<DvrStartDuration> fragments)
	{
		int count = fragments.size();

		// The buffer holds 29 bytes plus 16 per fragment, so 2 fragments give 61 bytes. The
		// leading 8 bytes are dropped so the rest can be set as the data of the existing
		// read-ahead atom.
		int readAheadAtomSize = 29 + (count << 4);
		byte[] atom = new byte[readAheadAtomSize];
		MP4FragmentWriterContext params = new MP4FragmentWriterContext();

		MP4FragmentWriterMedia mediaData = new MP4FragmentWriterMedia();

		mediaData.readAheadStartTimes = new long[count];
		mediaData.readAheadDurations = new long[count];
		for (int i = 0; i < count; i++)
		{
			DvrStartDuration e = fragments.get(i);

			// Times are kept in milliseconds and converted to 100-ns units only here.
			mediaData.readAheadStartTimes[i] = e.startTime * 10000;
			mediaData.readAheadDurations[i] = e.duration * 10000;
		}

		MP4FragmentWriter.writeAtomUUIDReadAhead(atom, 0, params, mediaData);
		
		byte[] result = new byte[atom.length-8];
		System.arraycopy(atom, 8, result, 0, result.length);
		return result;
	}
	
	/**
	 * A start time and a duration, both in milliseconds, for one read-ahead fragment.
	 */
	public class DvrStartDuration
	{
		private long startTime;
		private long duration;
		public DvrStartDuration(long startTime, long duration)
		{
			super();
			this.startTime = startTime;
			this.duration = duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(FileChunk.getChars(-8 - -34, ""), startTime, duration);
		}
	}
	
	private final IAtom createPlayReadyAtom(PlayReadySampleData playReadySampleData)
	{
		// The writer reports the size, fills the buffer from offset 0, and the bytes are parsed
		// back into a single atom so it can be added to a tree.
		int prSize = MP4FragmentWriter.getPlayReadySize(playReadySampleData);
		byte[] atom = new byte[prSize];
		MP4FragmentWriterContext params = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia fragmentData = new MP4FragmentWriterMedia();
		fragmentData.playReadySampleData = playReadySampleData;
		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(atom, 0, params, fragmentData);
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		return atomBytesToTree.bytesToAtom(atom);
	}
	
	private final int getLookaheadChunkCount(IDvrStreamStore store)
	{
		// For example, a minimum of 4 available chunks gives 3 lookahead chunks. A minimum of 0
		// gives -1, which the callers treat like 0.
		return store.getDvrManager().getMinimumAvailableChunks() - 1;
	}
}
