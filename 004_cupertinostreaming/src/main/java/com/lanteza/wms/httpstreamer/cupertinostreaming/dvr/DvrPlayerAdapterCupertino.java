/*
 * Turns a DVR stream store's manifest into an HLS media playlist, and converts stored DVR audio
 * and video chunks into packetized output chunks: TS, or audio-only output for stream modes 2 and
 * 3. On the playlist path, the public request methods convert the request to the manifest time
 * scale and fetch manifest entries. They then hand the entries to the list-based
 * getAbsolutePlaylist, which writes the header lines and calls buildMediaEntries for the
 * per-segment key, duration and URL lines. On the chunk path, convertDvrChunks parses both chunks
 * into AMF packets, merges them by timecode and groups audio packets; it passes each group or
 * video frame through writePacketHolder and queueTSHolder into the output chunk. The packetizer,
 * encryptor and pendingTSHolder fields are shared state across one conversion, which is why
 * convertDvrChunks is synchronized and ends with a final flushing call to queueTSHolder.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

// builds DVR playlists for HLS and converts DVR chunks to TS or audio-only chunks
public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	private final static Class<DvrPlayerAdapterCupertino> CLASS_REF = DvrPlayerAdapterCupertino.class;
	/**
	 * Passed as the first format argument of the log messages in this class.
	 */
	private final static Object logArg = FileChunk.getChars(208 / 63, "");

	/**
	 * One packetizer per adapter; it keeps the video codec config handed to
	 * videoCodecConfigIngest, so later video frames in the same conversion are packetized against
	 * it.
	 */
	private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
	/**
	 * Replaced at the start of each convertDvrChunks call; non-null only when the store's
	 * encryption delegate returned a CupertinoEncInfo for that chunk.
	 */
	private CupertinoEncryptor encryptor = null;
	/**
	 * One-slot delay buffer: each queued holder is written only when the next one arrives or the
	 * final flush runs, so the encryptor can be told which block is the last one of the chunk.
	 */
	private CupertinoTSHolder pendingTSHolder = null;

	/**
	 * Debug is on if the base class says so; otherwise it is read as a boolean application
	 * property, defaulting to the base debug flag.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appCtx)
	{
		if (super.isDebug(appCtx))
			return true;
		
		WMSProperties props = appCtx.getProperties();
		boolean isDebug = props.getPropertyBoolean(FileChunk.getChars(1110 / 204, ""), super.debug);
		return isDebug;
	}

	/**
	 * Returns null for a missing store, a null request, no matching entries or any exception
	 * (which is logged). Otherwise it delegates to the list-based overload with entries fetched
	 * using a true flag.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, boolean chunked, DvrPlaylistRequest request,IDvrMbrPlaylistAlignment align)
	{
		if (dvrStore == null)
		{
			WMSLoggerFactory.getLogger(CLASS_REF).warn(String.format(FileChunk.getChars(44 + 62, ""), logArg, dvrStore));
			return null;
		}
		if (isDebug(appCtx))
			WMSLoggerFactory.getLogger(CLASS_REF).info(String.format(FileChunk.getChars(57 + 119, ""), logArg, dvrStore.getContextStr(), request));
		if (request == null)
			return null;

		// The request is converted to the manifest's time map first, because getEntries and the
		// codec lookup work in DVR time scale units.
		DvrPlaylistRequest timeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore.getManifest().getTimeMap(), request);
		
		try
		{
			List<DvrManifestEntry> entries = getEntries(dvrStore, timeScaleRequest, true);
			if (entries == null || entries.isEmpty())
				return null;
			return getAbsolutePlaylist(appCtx, dvrStore, chunked, entries, timeScaleRequest, align);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS_REF).error(String.format(Base64.insert("", 1344 / 234), logArg, dvrStore.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Unlike the single-bitrate variant, this method does not check the request for null before
	 * converting it. Chunked requests call the getEntries overload with an extra leading value of
	 * 8; both branches pass false as the flag and build the playlist with the list-based overload.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, boolean chunked, DvrPlaylistRequest request,IDvrMbrPlaylistAlignment align)
	{
		if (dvrStore == null)
		{
			WMSLoggerFactory.getLogger(CLASS_REF).warn(String.format(FileChunk.getChars(119 - 28, ""), logArg, dvrStore));
			return null;
		}

		if (isDebug(appCtx))
			WMSLoggerFactory.getLogger(CLASS_REF).info(String.format(Base64.insert("", 125 + 80), logArg, dvrStore.getContextStr(), request));

		DvrPlaylistRequest timeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore.getManifest().getTimeMap(), request);

		try
		{
			if (chunked)
			{
				List<DvrManifestEntry> entries = getEntries(8, dvrStore, timeScaleRequest, false);
				if (entries == null || entries.isEmpty())
					return null;
				return getAbsolutePlaylist(appCtx, dvrStore, chunked, entries, timeScaleRequest, align);
			}
			else
			{
				List<DvrManifestEntry> entries = getEntries(dvrStore, timeScaleRequest, false);
				if (entries == null || entries.isEmpty())
					return null;
				return getAbsolutePlaylist(appCtx, dvrStore, chunked,  entries, timeScaleRequest, align);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS_REF).error(String.format(Base64.insert("", 649 / 209), logArg, dvrStore.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds the playlist text from already-selected entries. Null or empty entries and a null
	 * request return null; any exception is logged and also yields null.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, boolean chunked, List<DvrManifestEntry> entries, DvrPlaylistRequest request,IDvrMbrPlaylistAlignment align)
	{
		try
		{
			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(CLASS_REF).warn(String.format(FileChunk.getChars(330 / 65, ""), logArg));
				return null;
			}

			if (request == null)
				return null;
			
			// A playlist counts as live only if both the request and the store say so; the adapter
			// context then overrides this.
			boolean live = request.isLiveRequest();
			DvrPlaylistAlignmentEntry dvrMbrAlignmentEntry = null;
			if (dvrStore != null)
			{
				live = live && dvrStore.isLive();
				if (align != null)
					dvrMbrAlignmentEntry = align.get(dvrStore.getStreamName());
			}
			
			DvrPlayerAdapterContextCupertino adapterCtx = createAdapterContext(appCtx);
			// allowDvr forces live, which suppresses the extra non-live line below; otherwise
			// dvrEnabled forces non-live. When neither is set, the request/store result stands.
			if (adapterCtx.allowDvr)
				live = true;
			else if (adapterCtx.dvrEnabled)
				live = false;
			
			// Entries are shifted using this stream's multi-bitrate alignment entry, if one is
			// registered for the stream name; an empty result means no playlist.
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appCtx, dvrStore, entries, request, dvrMbrAlignmentEntry);
			if (CollectionUtils.isEmpty(shiftedEntries))
				return null;

			DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
			// The first shifted entry's index becomes the sequence number written in the header,
			// so clients number segments from there.
			int startIndex = 0;
			if (firstEntry != null)
				startIndex = (int)firstEntry.index;
			
			// Uses the longest single segment, not the sum, rounded as described in
			// getTotalDurationSeconds.
			int targetDuration = getTotalDurationSeconds(shiftedEntries);
			
			// Defaults to 3 unless a Cupertino streamer context supplies its own value; zero or
			// below omits the version line entirely.
			int extXversion = 3;
			if (appCtx != null && appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				extXversion = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).getExtXVersion();
			StringBuffer m3U8Content = new StringBuffer();
			m3U8Content.append(FileChunk.getChars(34 - -60, ""));
			if (extXversion > 0)
				m3U8Content.append(Base64.insert("", 55 - 31).replace("", extXversion + "") + "\n");
			m3U8Content.append(FileChunk.getChars(34 - 44, ""));
			m3U8Content.append(FileChunk.getChars(30 - 13, "") + targetDuration + "\n");
			m3U8Content.append(Base64.insert("", 1015 / 196) + startIndex + "\n");
			// This line is appended only for non-live playlists, before any segment lines.
			if (!live)
				m3U8Content.append(Base64.insert("", 15 * 39));
			String unknownDuration = Base64.insert("", 21 * 27);
			
			if (chunked)
			{
				// For chunked playlists, the media format depends on the audio codec in effect at
				// the playlist start: codec id 2 selects an alternative format string. Non-chunked
				// playlists pass unknownDuration as the format instead.
				String mediaFormatRaw = FileChunk.getChars(9 - 38, "");
				DvrManifestCodecEntry codecEntry = dvrStore.getManifest().getCodecEntryForTime(request.getPlaylistStart());
				if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry && codecEntry.getAudioCodec().getCodecId() == 2)
					mediaFormatRaw = FileChunk.getChars(1217 / 182, "");
					
				m3U8Content.append(buildMediaEntries(mediaFormatRaw, appCtx, dvrStore, shiftedEntries, dvrMbrAlignmentEntry));	
			}
			else
				m3U8Content.append(buildMediaEntries(unknownDuration, appCtx, dvrStore, shiftedEntries, dvrMbrAlignmentEntry));

			if (isDebug(appCtx))
			{				
				WMSLoggerFactory.getLogger(CLASS_REF).info(String.format(FileChunk.getChars(845 / 184, ""), logArg, dvrStore.getContextStr(), m3U8Content.toString()));
			}

			// getBytes() with no argument encodes using the platform default charset.
			return m3U8Content.toString().getBytes();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS_REF).error(String.format(FileChunk.getChars(697 / 145, ""), logArg, dvrStore.getContextStr()), e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Rounds the longest segment duration up in a way that adds a full second to exact multiples:
	 * 4200 ms gives round(4.7) = 5, 3600 ms gives round(4.1) = 4, and 4000 ms gives round(4.5) =
	 * 5. An empty list yields 2.
	 */
	private final int getTotalDurationSeconds(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		if (!shiftedEntries.isEmpty())
		{
			long maxDurationMS = 0;
			for(DvrMbrShiftedEntry shiftedEntry : shiftedEntries)
			{
				long durationMS = shiftedEntry.stop - shiftedEntry.start;
				if (durationMS > maxDurationMS)
					maxDurationMS = durationMS;
			}
			
			return (int)Math.round((double) maxDurationMS / 1000.0 + 0.5);	
		}
		return 2;
	}

	/**
	 * Converts one holder to output bytes by type. Type 8 is an audio group, packed as MP3 in mode
	 * 2, AAC in mode 3 and TS otherwise. Type 9 is a video frame. Type 18 produces nothing. A null
	 * packet leaves tsHolder null, and queueTSHolder ignores that without flushing.
	 */
	private final void writePacketHolder(LiveStreamPacketizerCupertinoChunk outputChunk, CupertinoPacketHolder packetHolder, int streamMode)
	{
		CupertinoTSHolder tsHolder = null;
		if (packetHolder.getType() == 8)
		{
			byte[] packet = null;
			if (streamMode==2)
				packet = packetizer.audioPacketsToMP3(packetHolder.getHolders());
			else if (streamMode==3)
				packet = packetizer.audioPacketsToAAC(packetHolder.getHolders());
			else
			{
				List<CupertinoPacketHolder> holders = packetHolder.getHolders();
				packet = packetizer.audioPacketsToTS(holders);
			}
			if (packet != null)
			{
				tsHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), packet, 0, packet.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
				// The data length records the source payload size, not the packetized size;
				// addHolderToChunk adds it to the chunk's data size.
				tsHolder.setDataLen(packetHolder.getDataLen());
			}
			queueTSHolder(outputChunk, tsHolder, false);
		}
		else if (packetHolder.getType() == 9)
		{
			// Codec config frames only update the packetizer's state and emit no output block.
			if (packetHolder.isCodecConfig())
				packetizer.videoCodecConfigIngest(packetHolder.getPacket());
			else
			{
				byte[] packet = packetizer.videoPacketToTS(packetHolder);
				if (packet != null)
				{
					tsHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), packet, 0, packet.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
					tsHolder.setKey(packetHolder.isKey());
				}
				queueTSHolder(outputChunk, tsHolder, false);
			}
		}
		else if (packetHolder.getType() == 18)
		{

		}
	}

	/**
	 * Emits, for each shifted entry, an optional key line, a duration line and a URL line. A key
	 * line is written only when the entry's encryption URL is non-empty and differs (ignoring
	 * case) from the previous one: for URLs A, A, B, key lines precede the first and third
	 * segments only.
	 */
	private final String buildMediaEntries(String mediaFormatRaw, IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, List<DvrMbrShiftedEntry> entries, DvrPlaylistAlignmentEntry align)
	{
		StringBuffer mediaEntries = new StringBuffer();
		String currentKey = "";
		int entryCount = entries.size();
		int count = 0;
		
		String mediaExtRawString = resolveMediaName(dvrStore);
		
		DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(dvrStore);
		
		if (entryCount > 0)
		{
			for (count = 0; count < entryCount; count++)
			{
				DvrMbrShiftedEntry shiftedEntry = entries.get(count);
				DvrManifestEntry curEntry = shiftedEntry.entry;

				// Durations come from the shifted start and stop, so aligned multi-bitrate
				// playlists report the aligned lengths.
				long durationMS = shiftedEntry.stop - shiftedEntry.start;
				
				String encUrl = null;
				long chunkIndex = curEntry.getIndex();

				if (encryptionDelegate != null)
				{
					// Encryption info is looked up only for chunk entries. A non-Cupertino info
					// object is logged and treated as unencrypted for that segment.
					if (curEntry instanceof DvrManifestChunkEntry)
					{
						IDvrEncryptionInfo encInfo = encryptionDelegate.getEncryptionInfo(1, (int)chunkIndex, curEntry, appCtx, dvrStore);
						
						if (encInfo != null && !(encInfo instanceof CupertinoEncInfo))
						{
							WMSLoggerFactory.getLogger(CLASS_REF).warn(String.format(FileChunk.getChars(728 / 106, ""), logArg, encInfo));
							encInfo = null;
						}
						if (encInfo != null)
							encUrl = ((CupertinoEncInfo)encInfo).getEncUrl();
					}

				}

				if (encUrl != null && encUrl.length() > 0 && !currentKey.equalsIgnoreCase(encUrl))
				{
					String keyDataImport = FileChunk.getChars(1213 / 216, "").replace("", Base64.insert("", 1205 / 186));
					String keyIVModifier = "";
					if (encUrl.indexOf("") >= 0)
						keyIVModifier = "";
					keyDataImport = keyDataImport.replace(FileChunk.getChars(70 + 89, ""), encUrl + keyIVModifier + FileChunk.getChars(55 * 9, ""));
					mediaEntries.append(keyDataImport + "\n");
					currentKey = encUrl;
				}

				mediaEntries.append(Base64.insert("", 621 / 206) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(durationMS) + "" + "\n");
				
				String formattedURL = FileChunk.getChars(5 - 24, "");
				formattedURL = formattedURL.replace("", mediaExtRawString);
				// The URL uses the shifted index rather than the manifest entry's own index,
				// keeping URLs consistent with the header's sequence number.
				formattedURL = formattedURL.replace(FileChunk.getChars(21 * 5, ""), "" + shiftedEntry.index);
				formattedURL = formattedURL.replace(Base64.insert("", 57 * 33), mediaFormatRaw);
	
				mediaEntries.append(String.format(FileChunk.getChars(1179 / 226, ""), Base64.insert("", 740 / 111), Base64.insert("", 17 * 33)).replace(Base64.insert("", 21 - 32), formattedURL)).append("\n");
			}
		}

		return mediaEntries.toString();
	}

	/**
	 * Falls back to a fixed name when there is no store. A non-null store must be a
	 * DvrStreamStoreBase; any other type throws ClassCastException, which the playlist builder's
	 * catch turns into a null result.
	 */
	private final String resolveMediaName(IDvrStreamStore dvrStore)
	{
		String mediaExtRawString =  Base64.insert("", -53 - -26);
		if (dvrStore != null)
			mediaExtRawString = ((DvrStreamStoreBase)dvrStore).getCupertinoMediaName();
		return mediaExtRawString;
	}

	/**
	 * Synchronized because it resets and reuses the shared packetizer, encryptor and pending
	 * holder. Returns the filled LiveStreamPacketizerCupertinoChunk, or null when neither stream
	 * is usable or an exception occurs.
	 */
	public synchronized Object convertDvrChunks(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStore, int streamMode, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, long videoOffset)
	{
		try
		{
			boolean debug = isDebug(appCtx);

			if (debug)
				WMSLoggerFactory.getLogger(CLASS_REF).info(String.format(Base64.insert("", 44 - 46), logArg, dvrStore.getContextStr(), streamMode, videoEntry, audioEntry, videoOffset));

			boolean hasVideo = (videoEntry != null && videoChunk != null);
			// Video is only included in stream mode 1; the other modes are audio-only even when a
			// video chunk is supplied.
			if (streamMode != 1)
				hasVideo = false;
			boolean hasAudio = (audioEntry != null && audioChunk != null);

			if (!hasVideo && !hasAudio)
			{
				WMSLoggerFactory.getLogger(CLASS_REF).warn(String.format(FileChunk.getChars(88 + 70, ""), logArg, dvrStore.getContextStr(), audioEntry, videoEntry));
				return null;
			}

			// Number of audio packets grouped into one output holder: 3 by default, overridable
			// through a store property.
			int audioPacketHolderSize = 3;
			if (dvrStore != null)
			{
				WMSProperties props = dvrStore.getProperties();
				audioPacketHolderSize = props.getPropertyInt(Base64.insert("", 1229 / 224), audioPacketHolderSize);
			}
			
			long chunkTimecode = 0;
			long chunkEndTimecode = 0;
			int chunkIndex = 0;
			// Chunk index and time range come from the video entry when video is present,
			// otherwise from the audio entry.
			if (hasVideo)
			{
				chunkTimecode = videoEntry.getStartTimecode();
				chunkEndTimecode = videoEntry.getStopTimecode();
				chunkIndex = videoEntry.getIndex();
			}
			else
			{
				chunkTimecode = audioEntry.getStartTimecode();
				chunkEndTimecode = audioEntry.getStopTimecode();
				chunkIndex = audioEntry.getIndex();
			}

			// Only the start is shifted by the offset, so the duration set on the output chunk is
			// measured from the shifted start to the unshifted stop.
			chunkTimecode += videoOffset;
			
			// get the audioCodec and videoCodec and store into the outputChunk
			MediaCodecInfoAudio audioCodecInfo = null;
			MediaCodecInfoVideo videoCodecInfo = null;
			int audioCodec = -1;
			int videoCodec = -1;
			int audioSamplesPerFrame = -1;
			int audioFreq = -1;
			if (hasAudio)
			{
				// Without codec info, audio is assumed to be codec 10 and video codec 7, and the
				// frequency and samples-per-frame stay -1 until recovered from packet data.
				audioCodec = 10;
				audioCodecInfo = audioChunk.getMediaInfoAudio();
				if (audioCodecInfo != null)
				{
					audioCodec = audioCodecInfo.getCodecId();

					audioFreq = audioCodecInfo.getAudioSampleFrequency();
					audioSamplesPerFrame = audioCodecInfo.getAudioSamplesPerFrame();
				}
			}
			if (hasVideo)
			{
				videoCodec = 7;
				videoCodecInfo = videoChunk.getMediaInfoVideo();
				if (videoCodecInfo != null)
					videoCodec = videoCodecInfo.getCodecId();
			}

			long chunkTimecode90 = chunkTimecode * 90;

			// Cleared so an encryptor left over from the previous chunk is never applied to this
			// one.
			encryptor = null;

			// get the encryptionInfo if needed
			String encUrl = null;
			byte[] encRepeaterBytes = null;
			DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(dvrStore);
			if (encryptionDelegate != null)
			{
				IDvrEncryptionInfo dvrEncryptionInfo = null;

				// Encryption info follows the same source as the timing: the video entry if it is
				// a chunk entry, otherwise the audio entry.
				if (hasVideo && videoEntry instanceof DvrManifestChunkEntry)
					dvrEncryptionInfo = encryptionDelegate.getEncryptionInfo(1, chunkIndex, videoEntry, appCtx, dvrStore);
				else if (hasAudio && audioEntry instanceof DvrManifestChunkEntry)
					dvrEncryptionInfo = encryptionDelegate.getEncryptionInfo(1, chunkIndex, audioEntry, appCtx, dvrStore);

				if (dvrEncryptionInfo != null && !(dvrEncryptionInfo instanceof CupertinoEncInfo))
				{
					WMSLoggerFactory.getLogger(CLASS_REF).warn(String.format(Base64.insert("", 50 - -19), logArg, dvrEncryptionInfo));
					dvrEncryptionInfo = null;
				}

				if (dvrEncryptionInfo != null && dvrEncryptionInfo instanceof CupertinoEncInfo)
				{
					this.encryptor = new CupertinoEncryptor();
					this.encryptor.init((CupertinoEncInfo)dvrEncryptionInfo, chunkIndex);
					encUrl = ((CupertinoEncInfo)dvrEncryptionInfo).getEncUrl();
					encRepeaterBytes = ((CupertinoEncInfo)dvrEncryptionInfo).getEncRepeaterBytes();
				}
			}

			// create the output chunk
			LiveStreamPacketizerCupertinoChunk outputChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
			outputChunk.setStartTimecode(chunkTimecode);
			outputChunk.setCacheable(false);
			outputChunk.setEncUrl(encUrl);
			outputChunk.setEncRepeaterBytes(encRepeaterBytes);
			outputChunk.setStreamMode(streamMode);
			outputChunk.setDuration(chunkEndTimecode - chunkTimecode);

			if (hasAudio)
				outputChunk.setCodecInfoAudio(audioCodecInfo);
			if (hasVideo)
				outputChunk.setCodecInfoVideo(videoCodecInfo);

			// The header is queued first as a type 18 holder, so it precedes all media blocks and
			// is counted as neither audio nor video. Modes other than 1, 2 and 3 get no header.
			byte[] header = buildChunkHeader(streamMode, videoCodec, audioCodec, chunkTimecode);
			if (header != null)
			{
				CupertinoTSHolder headerHolder = new CupertinoTSHolder(18, -1, header, 0, header.length, chunkTimecode, chunkTimecode * 90);
				queueTSHolder(outputChunk, headerHolder, false);
			}

			DvrChunkToAMFPacketParser adapter = new DvrChunkToAMFPacketParser();
			List<AMFPacket> videoPackets = null;
			if (hasVideo)
				videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, videoOffset);

			long audioTimeAdjust90 = 0;
			List<AMFPacket> audioPackets = null;
			if (hasAudio)
			{
				audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, videoOffset);
				
				UUIDDvrHeaderData audioHeaderData = adapter.extractHeaderInfo(audioChunk);
				if (audioHeaderData != null)
				{
					// Correction between the stored 90 kHz start and the millisecond start times
					// 90, e.g. 90045 - 1000*90 = 45 ticks. Values beyond 180 ticks (2 ms) are
					// discarded as implausible.
					audioTimeAdjust90 = (audioHeaderData.packetStart90 - (audioHeaderData.packetStart * 90));
					if (Math.abs(audioTimeAdjust90) > 90 * 2)
						audioTimeAdjust90 = 0;
				}
			}
			
			// if info is missing, extract from packet data
			if (hasAudio && audioPackets!=null)
			{
				// Missing frequency or frame size is recovered from the first audio packet; if
				// that also fails, the audio packets are dropped in the loop below.
				if (audioFreq == -1 || audioSamplesPerFrame == -1)
				{
					MediaCodecInfoAudio mediaCodecInfoAudio = extractAudioInfoFromPacket(audioCodec, audioPackets.get(0));
					if (mediaCodecInfoAudio != null)
					{
						audioFreq = mediaCodecInfoAudio.getAudioSampleFrequency();
						audioSamplesPerFrame = mediaCodecInfoAudio.getAudioSamplesPerFrame();
					}
				}
			}

			List<AMFPacket> allPackets = new ArrayList<AMFPacket>();
			if (audioPackets != null && !audioPackets.isEmpty())
			{
				// For codec 2 the first audio packet is removed before merging; it has already
				// been used for info extraction above.
				if (audioCodec == 2)
					audioPackets.remove(0);
				allPackets.addAll(audioPackets);
			}
			if (videoPackets != null && !videoPackets.isEmpty())
				allPackets.addAll(videoPackets);

			// Collections.sort is stable, so on equal timecodes audio packets, added first, stay
			// ahead of video packets.
			Collections.sort(allPackets, new PacketTimeComparator());

			CupertinoPacketHolder audioPacketHolder = null;
			int audioChunkCount = 0;
			int audioSampleRate = -1;
			long nextAudioSample = 0;
			for (AMFPacket amfPacket : allPackets)
			{
				int amfType = amfPacket.getType();

				CupertinoPacketHolder packetHolder = packetToHolder(amfPacket);
				amfPacket.setAbsTimecode(packetHolder.getTimecode());

				// Audio packets are handled only when the frequency and frame size are known;
				// otherwise they match neither branch and are skipped.
				if (amfType == 8 && audioFreq > 0 && audioSamplesPerFrame > 0)
				{
					long packetTimecode = packetHolder.getTimecode();
					long packetTimecode90 = (packetTimecode * 90) + audioTimeAdjust90;
					if (audioCodec == 2 || audioCodec == 10)
					{
						// The sample counter restarts from the packet's time on the first audio
						// packet or a rate change. Example at 44100 Hz and adjust 0: a packet at
						// 1000 ms gives 90000*44100/90000 = 44100 samples.
						if (audioSampleRate == -1 || audioSampleRate != audioFreq)
						{
							audioSampleRate = audioFreq;
							nextAudioSample = Math.round((double)(((packetTimecode * 90) + audioTimeAdjust90) * (long)audioSampleRate) / 90000.0);
						}
						else
						{
							// keep audio timestamps sample-accurate while they stay within 1 ms of the packet time
							long candidateSample = (nextAudioSample + audioSamplesPerFrame);
							double candiateTimeSec = 1000.0 * candidateSample / audioSampleRate;

							int candidateDiffMS = (int)Math.abs(Math.round(candiateTimeSec) - packetTimecode);
							if (candidateDiffMS <= 1)
							{
								packetTimecode90 = Math.round((double) (candidateSample * 90000L) / audioSampleRate);
								nextAudioSample = candidateSample;
							}
							else
							{
								// A jump of more than 1 ms resynchronizes the counter to the
								// packet's own time and uses the uncorrected 90 kHz time.
								nextAudioSample = Math.round((double) (((packetTimecode * 90) + audioTimeAdjust90) * audioSampleRate) / 90000.0);
								packetTimecode90 = (packetTimecode * 90) + audioTimeAdjust90;
							}
						}
					}

					packetHolder.setTimecode90(packetTimecode90);

					// A new group takes its timecodes from its first packet.
					if (audioPacketHolder == null)
					{
						audioPacketHolder = new CupertinoPacketHolder();
						audioPacketHolder.setType(8);
						audioPacketHolder.setCodecInfo(audioCodecInfo);
						audioPacketHolder.setTimecode(packetTimecode);
						audioPacketHolder.setTimecode90(packetTimecode90);
					}
					audioPacketHolder.addHolder(packetHolder);
					// A full group is written at once; a smaller trailing group is flushed after
					// the loop.
					if (audioPacketHolder.getHolders().size() == audioPacketHolderSize)
					{
						writePacketHolder(outputChunk, audioPacketHolder, streamMode);

						audioChunkCount++;
						audioPacketHolder = null;
					}
				}
				else if (amfType == 9)
				{
					// Video frames are written one at a time, each tagged with the chunk's video
					// codec info.
					packetHolder.setCodecInfo(videoCodecInfo);
					writePacketHolder(outputChunk, packetHolder, streamMode);
				}
			}

			if (audioPacketHolder != null)
			{
				writePacketHolder(outputChunk, audioPacketHolder, streamMode);
				audioChunkCount++;
			}

			outputChunk.setAudioCount(audioChunkCount);

			// Final flush: the still-pending holder is written with the last flag set, so its
			// encryption is finished as the chunk's final block.
			queueTSHolder(outputChunk, null, true);

			if (debug)
				WMSLoggerFactory.getLogger(CLASS_REF).info(String.format(Base64.insert("", 12 + 1), logArg, dvrStore.getContextStr(), outputChunk.getAudioCount(), outputChunk.getVideoCount(), outputChunk.getBlockCount(), outputChunk.getDataSize()));

			return outputChunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS_REF).error(String.format(Base64.insert("", 875 / 187), logArg, dvrStore.getContextStr()), e);
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Derives audio codec info from one packet's payload; returns null for codecs other than 10
	 * and 2, for short packets, or when the header cannot be decoded.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodec, AMFPacket audioPacket)
	{
		MediaCodecInfoAudio mediaCodecInfoAudio = null;
		if (audioCodec == 10)
		{
			// The AAC config is decoded after a 2-byte prefix, and the stored config bytes are the
			// remainder of the packet.
			AACFrame aacCodecConfig = audioPacket.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(audioPacket.getData(), 2) : null;
			if (aacCodecConfig != null)
			{
				byte[] aacCodecConfigBytes = new byte[audioPacket.getSize() - 2];
				System.arraycopy(audioPacket.getData(), 2, aacCodecConfigBytes, 0, aacCodecConfigBytes.length);

				mediaCodecInfoAudio = new MediaCodecInfoAudio();
				mediaCodecInfoAudio.setCodecId(10);
				mediaCodecInfoAudio.setAudioObjectType(aacCodecConfig.getProfileObjectType());
				mediaCodecInfoAudio.setAudioSamplesPerFrame(aacCodecConfig.getSampleCount());
				mediaCodecInfoAudio.setAudioChannels(aacCodecConfig.getChannels());
				mediaCodecInfoAudio.setAudioSampleFrequency(aacCodecConfig.getSampleRate());
				mediaCodecInfoAudio.setCodecConfig(aacCodecConfigBytes);
			}
		}
		else if (audioCodec == 2)
		{
			if (audioPacket.getSize() >= 5)
			{
				byte[] frameHeaderData = new byte[4];
				MP3HeaderData headerData = new MP3HeaderData();

				// The 4 MP3 header bytes start after a 1-byte prefix; a sync result of 0 means no
				// valid header and yields null.
				System.arraycopy(audioPacket.getData(), 1, frameHeaderData, 0, 4);

				int firstHeader = MP3BufferedDecoder.syncHeader((byte)0, frameHeaderData, headerData);

				if (firstHeader != 0)
				{
					MP3BufferedDecoder.decodeHeader(firstHeader, 0, headerData);

					int channels = 2;
					// Mode 3 maps to one channel; every other mode value, including unlisted ones,
					// maps to two.
					switch (headerData.h_mode)
					{
						case 0:
							channels = 2;
							break;
						case 1:
							channels = 2;
							break;
						case 2:
							channels = 2;
							break;
						case 3:
							channels = 1;
							break;
					}

					mediaCodecInfoAudio = new MediaCodecInfoAudio();
					mediaCodecInfoAudio.setCodecId(2);
					mediaCodecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
					mediaCodecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
					mediaCodecInfoAudio.setAudioChannels(channels);
					mediaCodecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
				}
			}
		}
		return mediaCodecInfoAudio;
	}

	/**
	 * Wraps a packet with its absolute timecode in ms and the same time in 90 kHz units (1000 ms
	 * becomes 90000). The codec id is read from the FLV tag for audio and video, with 0 for other
	 * types.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet)
	{
		long timecode = packet.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);

		int packetType = packet.getType();
		int codecTypeId = 0;
		if (packetType == 8)
			codecTypeId = FLVUtils.getAudioCodec(packet);
		else if (packetType == 9)
			codecTypeId = FLVUtils.getVideoCodec(packet);

		CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(packet, packetType, codecTypeId, isCodecConfig, timecode, timecode * 90);

		if (packetType == 9)
			packetHolder.setKey(FLVUtils.isVideoKeyFrame(packet));

		return packetHolder;
	}

	/**
	 * Mode 1 gets a TS header built from both codec ids; modes 2 and 3 get an ID3 tag header
	 * stamped with the 90 kHz start time.
	 */
	private final byte[] buildChunkHeader(int streamMode, int videoCodec, int audioCodec, long chunkTimecode)
	{
		byte[] chunkHeader = null;

		if (streamMode == 1)
			chunkHeader = packetizer.getTSHeader(videoCodec, audioCodec);
		else if (streamMode==3 || streamMode==2)
			chunkHeader = packetizer.getAudioID3TagHeader(chunkTimecode * 90);

		return chunkHeader;
	}

	/**
	 * A null holder outside the final call is ignored and flushes nothing. Otherwise the pending
	 * holder is encrypted, if needed, and written. On non-final calls it is encrypted with the
	 * last flag false, so only the holder flushed by the final call is marked last.
	 */
	private final void queueTSHolder(LiveStreamPacketizerCupertinoChunk outputChunk, CupertinoTSHolder TSHolder, boolean lastHolder)
	{
		if (TSHolder == null && !lastHolder)
			return;
		if (this.pendingTSHolder != null)
		{
			if (encryptor != null)
			{
				byte[] dataToEncrypt = this.pendingTSHolder.getBlock();
				int offset = this.pendingTSHolder.getOffset();
				int len = this.pendingTSHolder.getLen();

				boolean isLastHolder = lastHolder;
				byte[] encryptedData = encryptor.encryptChunk(dataToEncrypt, offset, len, isLastHolder);

				// If the encryptor returns null, the block is written unencrypted as it was.
				if (encryptedData != null)
				{
					this.pendingTSHolder.setBlock(encryptedData);
					this.pendingTSHolder.setOffset(0);
					this.pendingTSHolder.setLen(encryptedData.length);
				}
			}

			addHolderToChunk(outputChunk, this.pendingTSHolder);
			this.pendingTSHolder = null;
		}

		this.pendingTSHolder = TSHolder;
	}

	/**
	 * Only types 8 and 9 increment the audio and video counters. The data size grows by the
	 * holder's recorded data length, not by the possibly padded or packetized block length.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerCupertinoChunk outputChunk, CupertinoTSHolder TSHolder)
	{
		if (outputChunk != null)
		{
			byte[] buffer = TSHolder.getBlock();

			switch (TSHolder.getType())
			{
				case 8:
					outputChunk.incAudioCount();
					break;
				case 9:
					outputChunk.incVideoCount();
					if (TSHolder.isKey())
						outputChunk.incVideoKeyCount();
					break;
			}

			outputChunk.addBlock(buffer, TSHolder.getOffset(), TSHolder.getLen());
			outputChunk.incDataSize(TSHolder.getDataLen());
		}
	}

	private final DvrPlayerAdapterContextCupertino createAdapterContext(IHTTPStreamerApplicationContext appCtx)
	{
		WMSProperties dvrProps = getDvrProperties(appCtx);
		return new DvrPlayerAdapterContextCupertino(dvrProps, appCtx);
	}
	
	/**
	 * Orders packets by ascending absolute timecode, comparing by the sign of the difference.
	 */
	private final class PacketTimeComparator implements Comparator<AMFPacket>
	{
		public int compare(AMFPacket pktA, AMFPacket pktB)
		{
			long diff = pktA.getAbsTimecode() - pktB.getAbsTimecode();
			if (diff < 0)
				return -1;
			else if (diff > 0)
				return 1;
			return 0;
		}
	}
}
