/*
 * Turns a live media stream into Smooth Streaming fragments, a live manifest text, and a replay
 * log of fragment events. Incoming packets go to a SmoothStreamingPacketHandler, which drives the
 * start, add-packet, end and set-header calls for audio and video. Each fragment is buffered as
 * pending until its header arrives, then moved into the matching SmoothStreamingFragments list,
 * which is trimmed before the manifest is rebuilt. Every fragment event is also recorded as a
 * SmoothStreamingRepeaterHolder under one shared lock with a global sequence counter. Finished
 * manifest pieces are published under ismcXMLLock, and the many getters read them under that same
 * lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingLiveDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingLiveDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Divisor that turns fragment timecodes and durations into the units of the duration
	 * properties, and the multiplier for the reverse; for example a stored duration of 20,000,000
	 * is logged as 2000.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;

	/**
	 * Finished fragments per track; the constructor argument is the same type code (9 video, 8
	 * audio, 18 data) that the repeater lists and holders use for that track.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);

	/**
	 * Fragments still being assembled, keyed by their start time; an entry lives from
	 * startFragment until setFragmentHeader removes it, and a second start with the same time
	 * replaces the first entry.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();

	/**
	 * Full manifest text as last published by updateISMCXML; until the first rebuild that has
	 * fragments it keeps this fixed initial text.
	 */
	protected String xmlISMC = FileChunk.getChars(71 + 94, "");

	/**
	 * Per-section copies of the last manifest, kept so callers can assemble their own variants;
	 * all are written together under ismcXMLLock.
	 */
	protected String xmlSmoothStreamingMedia = "";

	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";

	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";

	protected boolean xmlIsData = false;
	protected String xmlData = "";

	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";

	/**
	 * Guards every published manifest field and is shared with dataTracks, so data track changes
	 * and manifest publication use one monitor.
	 */
	protected Object ismcXMLLock = new Object();
	public Object getManifestLock(){return ismcXMLLock;}

	/**
	 * Replaced by a new instance on every stream reset, so no packet state carries over from the
	 * previous stream.
	 */
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();

	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;

	/**
	 * Window settings in property units; the manifest values are multiplied by MILLISTOSILVERLIGHT
	 * before being compared with fragment timecodes.
	 */
	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = 4;

	protected int smoothManifestTargetDuration = 24000;
	protected int smoothManifestMinFragmentCount = 4;

	protected int smoothRepeaterTargetDuration = 24000;
	protected int smoothRepeaterMinFragmentCount = 4;


	protected int smoothPlayReadyH264ClearSize = 5;

	protected int smoothFragmentTargetAudioDuration = 2000;
	protected int smoothFragmentMaximumAudioDuration = 20000;

	/**
	 * Counters that give each new pending fragment a unique, increasing id; clearing fragments
	 * does not reset them.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;

	protected int maxChunkLogCount = 10;
	protected int packetSortTime = 0;

	protected boolean alignAudioWithVideo = false;

	/**
	 * Single lock shared by both repeater lists, the repeater sequence counter and the PlayReady
	 * key and encryptors.
	 */
	protected Object reapeaterItemsLock = new Object();

	/**
	 * Counts every repeater item added to either list, so a reader can tell whether anything
	 * changed since the value it last saw.
	 */
	protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);

	/**
	 * Set only through setPlayReadKeyInfo; when non-null the manifest gets a protection section
	 * built from its header bytes.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;

	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	protected String contextStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;

	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);

	protected long nextFragmentIdData = 0;
	protected boolean xmlIsLiveData = false;

	protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;

	/**
	 * Optional hooks set from outside; the track handler supplies the data track description used
	 * in the manifest.
	 */
	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;


	public LiveStreamPacketizerSmoothStreaming()
	{
		super();

		// Both repeater lists share reapeaterItemsLock, so audio and video events are ordered
		// against each other and against repeaterSeq.
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock,8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock,9);
	}

	@Override
	public void init(String streamName, String filePath, IApplicationInstance appInstance, LiveStreamPacketizerItem streamPacketizerItem)
	{
		super.init(streamName, filePath, appInstance, streamPacketizerItem);
		// Looks up the application context once with the second argument true; the video FourCC
		// substitution in updateISMCXML runs only when this is non-null.
		appContext = appInstance.getHTTPStreamerApplicationContext(Base64.insert("", 537 / 141), true);

		// Combined application and stream identifier, passed to each fragment list and used as the
		// context in log lines.
		contextStr = appInstance.getContextStr()+""+streamName;

		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();

		// Each property lookup passes the current field value as the fallback, so the built-in
		// default stays unless the stream properties override it.
		readAheadSize = props.getPropertyInt(Base64.insert("", 83 + 7), readAheadSize);

		smoothBufferTargetDuration = props.getPropertyInt(Base64.insert("", 258 / 44), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(FileChunk.getChars(107 - 101, ""), smoothMinimumVideoFragmentDuration);

		smoothManifestTargetDuration = props.getPropertyInt(FileChunk.getChars(1317 / 231, ""), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(FileChunk.getChars(256 / 46, ""), smoothRepeaterTargetDuration);


		smoothBufferMinFragmentCount = props.getPropertyInt(Base64.insert("", 648 / 155), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(Base64.insert("", 29 * 63), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(FileChunk.getChars(21 - -39, ""), smoothRepeaterMinFragmentCount);

		smoothPlayReadyH264ClearSize = props.getPropertyInt(Base64.insert("", 9 * 33), smoothPlayReadyH264ClearSize);

		smoothFragmentTargetAudioDuration = props.getPropertyInt(FileChunk.getChars(57 - 50, ""), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(Base64.insert("", -16 - 27), smoothFragmentMaximumAudioDuration);

		alignAudioWithVideo = props.getPropertyBoolean(Base64.insert("", 27 * 27), alignAudioWithVideo);

		maxChunkLogCount = props.getPropertyInt(FileChunk.getChars(39 * 17, ""), maxChunkLogCount);
		// The second lookup uses the first result as its fallback, so when both keys are present
		// the later one wins.
		maxChunkLogCount = props.getPropertyInt(Base64.insert("", 7 * 7), maxChunkLogCount);

		packetSortTime = props.getPropertyInt(Base64.insert("", 5 * 21), packetSortTime);
		packetSortTime = props.getPropertyInt(FileChunk.getChars(43 + 113, ""), packetSortTime);

		enableDataEvents = props.getPropertyBoolean(FileChunk.getChars(-40 - 50, ""), enableDataEvents);
		// The application properties are read after the stream properties and take precedence over
		// them.
		enableDataEvents = appProps.getPropertyBoolean(FileChunk.getChars(1 - 16, ""), enableDataEvents);

		dataEventFrequency = props.getPropertyInt(FileChunk.getChars(32 + 26, ""), dataEventFrequency);
		dataEventFrequency = appProps.getPropertyInt(FileChunk.getChars(122 + 44, ""), dataEventFrequency);

		// The three fragment lists get identical buffer and manifest limits, so audio, video and
		// data are trimmed by the same rules.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);

		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);

		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);


		smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.insert("", 99 - 96), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(FileChunk.getChars(9 * 15, ""), smoothStreamingMediaMinorVersion);

		// The application-level version numbers override the stream-level ones read just above.
		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(FileChunk.getChars(52 - -34, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(FileChunk.getChars(-33 - -27, ""), smoothStreamingMediaMinorVersion);

		// A key object always exists for the module hook, even when the utility finds no stored
		// key info, so the hook can fill it in.
		PlayReadyKeyInfo encInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance,streamName);
		if (encInfo == null)
			encInfo = new PlayReadyKeyInfo();
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, encInfo);
		// Incomplete key info is dropped and setPlayReadKeyInfo is skipped, so a stream with no
		// usable key produces no protection section.
		if (!encInfo.isComplete())
			encInfo = null;

		if (encInfo != null)
			setPlayReadKeyInfo(encInfo);

		packetHandler.init(this);
	}

	/**
	 * Swaps the key and both encryptors together under the repeater lock; passing null clears all
	 * three.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
	{
		// Audio and video each get their own encryptor built from the same key info.
		synchronized (reapeaterItemsLock)
		{
			this.playReadyKeyInfo = playReadyKeyInfo;
			if (playReadyKeyInfo != null)
			{
				this.playReadyEncryptorAudio = new PlayReadyEncryptor();
				this.playReadyEncryptorAudio.init(playReadyKeyInfo);
				this.playReadyEncryptorVideo = new PlayReadyEncryptor();
				this.playReadyEncryptorVideo.init(playReadyKeyInfo);
			}
			else
			{
				this.playReadyEncryptorAudio = null;
				this.playReadyEncryptorVideo = null;
			}
		}

		// The log line is written outside the lock, and only when a key was set.
		if (playReadyKeyInfo != null)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(-9 - 25, "")+contextStr+Base64.insert("", 47 * 45)+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+FileChunk.getChars(21 * 59, "")+playReadyKeyInfo.getKeyIdAsString());
		}
	}

	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized (reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Starts a clean packet state for the new stream and empties both audio and video fragment
	 * lists, each emitting a clear event into its repeater list; data fragments are left as they
	 * are.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.insert("", 9 * 29) + stream.getContextStr() + "");
		this.packetHandler = new SmoothStreamingPacketHandler();
		this.packetHandler.init(this);
		clearFragmentAudio();
		clearFragmentVideo();
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The wall-clock time marks activity through touch and is also handed to the packet
		// handler as the arrival time of the packet.
		long timecode = System.currentTimeMillis();
		touch(timecode);
		packetHandler.handlePacket(timecode, stream, packet);
	}

	/**
	 * Sequence and item lookups are passed to the per-track repeater lists, which apply their own
	 * locking.
	 */
	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}

	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> list, long repeaterSeq)
	{
		repeaterListAudio.getRepeaterItems(list, repeaterSeq);
	}


	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}

	/**
	 * Returns the counter shared by audio and video events, read under the same lock that
	 * increments it.
	 */
	public long getRepeaterLastSeqence()
	{
		long seq = -1;
		synchronized (reapeaterItemsLock)
		{
			seq = repeaterSeq;
		}
		return seq;
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> list, long repeaterSeq)
	{
		repeaterListVideo.getRepeaterItems(list, repeaterSeq);
	}


	/**
	 * Adds the event and bumps the global sequence in one locked step, so a reader never sees a
	 * new sequence number without its item.
	 */
	private final void addAudioRepeaterHolder(SmoothStreamingRepeaterHolder repeater, boolean trim)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(repeater);
			repeaterSeq++;
			// Trimming is requested only for end-fragment events; it keeps at least
			// smoothRepeaterMinFragmentCount fragments and uses the earliest synced start time as
			// a bound.
			if (trim)
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getSyncStartTimecode());
		}
	}

	private final void addVideoRepeaterHolder(SmoothStreamingRepeaterHolder repeater, boolean trim)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(repeater);
			repeaterSeq++;

			if (trim)
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getSyncStartTimecode());
		}
	}

	/**
	 * Builds a finished fragment whose start and stop times come from the pending record. The stop
	 * time is start plus duration, so the duration must already be set. The header bytes come
	 * first in the fragment list, followed by each frame's fragments in arrival order. The
	 * fragment is stored, the list is trimmed against minStartTime, and the manifest is rebuilt.
	 */
	private final void addPendingFragment(SmoothStreamingFragments smoothFragments, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader pendingFragmentHeader, long minStartTime)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();

		fragment.setStartTimecode(pendingFragment.startTime);
		fragment.setStopTimecode(pendingFragment.startTime+pendingFragment.duration);

		fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);

		fragment.setDuration(pendingFragment.duration);

		PacketFragmentList pfl = fragment.getFragmentList();

		pfl.addPacketFragment(pendingFragmentHeader.getHeaderData());

		Iterator<IMP4MediaPacket> frames = pendingFragment.frames.iterator();
		while(frames.hasNext())
		{
			IMP4MediaPacket frame = frames.next();
			pfl.addPacketFragments(frame.getFragmentList());
		}

		smoothFragments.addFragment(fragment.getStartTimecode(), fragment);
		// Trimming runs after the add, so the new fragment is counted when the list decides what
		// to keep.
		smoothFragments.trim(minStartTime);
		// Runs on every finished fragment, so manifest readers see the new fragment as soon as it
		// is stored.
		updateISMCXML();
	}


	/**
	 * Drops pending and finished audio, then records a clear event without trimming. If video and
	 * data fragments are also empty, updateISMCXML does nothing and the previously published
	 * manifest stays in place.
	 */
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();

		SmoothStreamingRepeaterHolder repeater = new SmoothStreamingRepeaterHolder();
		repeater.setType(8);
		repeater.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_CLEAR);
		addAudioRepeaterHolder(repeater, false);
	}


	/**
	 * Opens a pending audio fragment under its start time and takes the next fragment id; later
	 * calls for this fragment must use the same startTime key.
	 */
	public void startFragmentAudio(long startTime)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.fragmentId = nextFragmentIdAudio++;
		pendingAudioFragments.put(new Long(startTime), pendingFragment);

		SmoothStreamingRepeaterHolder repeater = new SmoothStreamingRepeaterHolder();
		repeater.setFragmentId(pendingFragment.fragmentId);
		repeater.setType(8);
		repeater.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT);
		repeater.setStartTime(startTime);
		addAudioRepeaterHolder(repeater, false);
	}

	/**
	 * Appends a packet to the pending fragment with this start time and mirrors it as an
	 * add-packet repeater event; a null packet is ignored.
	 */
	public void addFragmentAudioMediaPacket(long startTime, SmoothStreamingMediaPacket packet)
	{
		if (packet != null)
		{
			//Adding an audio packet to the list
			SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTime));
			// No pending fragment exists for this key when start was never called or the header
			// was already set; the packet is then only logged and not stored.
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(packet);
				SmoothStreamingRepeaterHolder repeater = new SmoothStreamingRepeaterHolder();
				repeater.setFragmentId(pendingFragment.fragmentId);
				repeater.setType(8);
				repeater.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ADDPACKET);
				repeater.setStartTime(startTime);
				repeater.setMediaPacket(packet);
				addAudioRepeaterHolder(repeater, false);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.getChars(921 / 204, "")+getContextStr()+Base64.insert("", 11 + 71)+startTime);
			}
		}
	}

	/**
	 * Takes the most recent start timecode of each of audio and video. It returns the smaller of
	 * the two when both are positive, the one positive value when only one is, and -1 when neither
	 * is. For example, audio 500 and video 480 give 480, and a value of 0 counts as missing.
	 */
	private final long getSyncStartTimecode()
	{
		long audioStart = audioFragments.getLastStartTimecode();
		long videoStart = videoFragments.getLastStartTimecode();
		if (audioStart > 0 && videoStart > 0)
			return Math.min(audioStart,videoStart);
		if (audioStart > 0)
			return audioStart;
		if (videoStart > 0)
			return videoStart;
		return -1;
	}

	/**
	 * Finishes a pending audio fragment: it removes the fragment from the pending map, attaches
	 * the media info, stores the fragment and logs a set-header event. It reads the duration that
	 * endFragmentAudio stored, so the end call normally comes first, and a later end call for this
	 * start time only logs a warning.
	 */
	public void setFragmentAudioHeader(long startTime, SmoothStreamingFragmentHeader header, SmoothStreamingMediaInfoAudio mediaInfo)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoAudio = mediaInfo;
			// The trim bound is computed before the new fragment is added, so it reflects the
			// earlier last start times.
			addPendingFragment(audioFragments, pendingFragment, header, getSyncStartTimecode());

			SmoothStreamingRepeaterHolder repeater = new SmoothStreamingRepeaterHolder();
			repeater.setFragmentId(pendingFragment.fragmentId);
			repeater.setType(8);
			repeater.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_SETHEADER);
			repeater.setStartTime(startTime);
			repeater.setFragmentHeader(header);
			repeater.setMediaInfoAudio(mediaInfo);
			addAudioRepeaterHolder(repeater, false);

			// A maxChunkLogCount of 0 logs every fragment; otherwise only ids from 0 up to that
			// count are logged.
			if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.getChars(763 / 251, "")+getContextStr()+Base64.insert("", 1093 / 186)+pendingFragment.fragmentId+Base64.insert("", 687 / 215)+pendingFragment.frames.size()+Base64.insert("", -16 - -2)+(pendingFragment.duration/MILLISTOSILVERLIGHT));
		}

	}

	/**
	 * Rebuilds a duration from frame timecodes when the given end time lies before the start. It
	 * sums the gaps between consecutive frames, reusing the previous good gap whenever a gap is
	 * negative, then adds the gap from the last frame to endTime. For example, frames at 0, 400,
	 * 300 with endTime 700 give 400 + 400 + 400 = 1200, and no frames give 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long endTime)
	{
		long newDuration = 0;
		long lastStart = -1;
		long lastDuration = 0;
		Iterator<IMP4MediaPacket> frames = pendingFragment.frames.iterator();
		while(frames.hasNext())
		{
			IMP4MediaPacket p = frames.next();
			long startTime = p.getTimecode();
			long duration = 0;
			// The first frame has no previous frame, so it contributes no gap of its own.
			if (lastStart >= 0)
			{
				duration = startTime - lastStart;
				if (duration < 0)
					duration = lastDuration;
				else
					lastDuration = duration;
				newDuration += duration;
			}
			lastStart = startTime;
		}
		// The tail gap is added only if at least one frame was seen; a negative tail also falls
		// back to the last good gap, which is 0 if none was found.
		if (lastStart >= 0)
		{
			long duration = endTime - lastStart;
			if (duration < 0)
				duration = lastDuration;
			newDuration += duration;
		}
		return newDuration;
	}

	/**
	 * Sets the pending fragment's duration and records an end event, which is the only event type
	 * that trims the repeater list. The fragment stays pending until its header is set.
	 */
	public void endFragmentAudio(long startTime, long endTime)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.duration = endTime - startTime;
			// A negative span, such as from timecodes that went backwards, is replaced by the
			// frame-based estimate from recalculateDuration.
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment,endTime);

			SmoothStreamingRepeaterHolder repeater = new SmoothStreamingRepeaterHolder();
			repeater.setFragmentId(pendingFragment.fragmentId);
			repeater.setType(8);
			repeater.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT);
			repeater.setStartTime(startTime);
			repeater.setEndTime(endTime);
			addAudioRepeaterHolder(repeater, true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("", 37 - 33)+getContextStr()+FileChunk.getChars(1108 / 237, "")+startTime);
	}


	/**
	 * The video counterpart of clearFragmentAudio, with the same empty-manifest behaviour.
	 */
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();

		SmoothStreamingRepeaterHolder repeater = new SmoothStreamingRepeaterHolder();
		repeater.setType(9);
		repeater.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_CLEAR);
		addVideoRepeaterHolder(repeater, false);
	}

	/**
	 * Same flow as startFragmentAudio, using the video map, id counter and repeater list.
	 */
	public void startFragmentVideo(long startTime)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.fragmentId = nextFragmentIdVideo++;
		pendingVideoFragments.put(new Long(startTime), pendingFragment);

		SmoothStreamingRepeaterHolder repeater = new SmoothStreamingRepeaterHolder();
		repeater.setFragmentId(pendingFragment.fragmentId);
		repeater.setType(9);
		repeater.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT);
		repeater.setStartTime(startTime);
		addVideoRepeaterHolder(repeater, false);
	}

	/**
	 * Same flow as addFragmentVideoMediaPacket's audio counterpart; packets for an unknown start
	 * time are logged and dropped.
	 */
	public void addFragmentVideoMediaPacket(long startTime, SmoothStreamingMediaPacket packet)
	{
		if (packet != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(packet);
				SmoothStreamingRepeaterHolder repeater = new SmoothStreamingRepeaterHolder();
				repeater.setFragmentId(pendingFragment.fragmentId);
				repeater.setType(9);
				repeater.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ADDPACKET);
				repeater.setStartTime(startTime);
				repeater.setMediaPacket(packet);
				addVideoRepeaterHolder(repeater, false);
			}
			else
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("", 1101 / 236)+getContextStr()+Base64.insert("", 22 - 10)+startTime);
		}
	}

	/**
	 * Same flow as setFragmentAudioHeader for video: it removes the pending entry, stores the
	 * fragment, records the header event and may log.
	 */
	public void setFragmentVideoHeader(long startTime, SmoothStreamingFragmentHeader header, SmoothStreamingMediaInfoVideo mediaInfo)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoVideo = mediaInfo;
			addPendingFragment(videoFragments, pendingFragment, header, getSyncStartTimecode());

			SmoothStreamingRepeaterHolder repeater = new SmoothStreamingRepeaterHolder();
			repeater.setFragmentId(pendingFragment.fragmentId);
			repeater.setType(9);
			repeater.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_SETHEADER);
			repeater.setStartTime(startTime);
			repeater.setFragmentHeader(header);
			repeater.setMediaInfoVideo(mediaInfo);
			addVideoRepeaterHolder(repeater, false);
			if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.getChars(20 - -16, "")+getContextStr()+FileChunk.getChars(13 * 63, "")+pendingFragment.fragmentId+Base64.insert("", 3 * 9)+pendingFragment.frames.size()+FileChunk.getChars(17 * 55, "")+(pendingFragment.duration/MILLISTOSILVERLIGHT));
		}
	}

	/**
	 * Same flow as endFragmentAudio for video, including the fallback to recalculateDuration for a
	 * negative span and trimming of the video repeater list.
	 */
	public void endFragmentVideo(long startTime, long endTime)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.duration = endTime - startTime;
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment,endTime);
			SmoothStreamingRepeaterHolder repeater = new SmoothStreamingRepeaterHolder();
			repeater.setFragmentId(pendingFragment.fragmentId);
			repeater.setType(9);
			repeater.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT);
			repeater.setStartTime(startTime);
			repeater.setEndTime(endTime);
			addVideoRepeaterHolder(repeater,true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("", 206 / 31)+getContextStr()+FileChunk.getChars(816 / 132, "")+startTime);
	}

	/**
	 * Rebuilds every manifest section from the current fragment lists. It picks a shared time
	 * window for audio and video, renders each section into locals, then copies all of them into
	 * the published fields in one step under ismcXMLLock. Any exception is logged and leaves the
	 * previous manifest in place.
	 */
	public void updateISMCXML()
	{
		try
		{
			String smoothStreamingMedia = "";
			String streamIndexVideo = "";
			String qualityLevelVideo = "";
			StringBuffer samplesVideo = new StringBuffer();
			String streamIndexAudio = "";
			String qualityLevelAudio = "";
			StringBuffer samplesAudio = new StringBuffer();
			StringBuffer streamIndexData = new StringBuffer();
			StringBuffer streamIndexLiveData = new StringBuffer();
			StringBuffer smoothProtection = new StringBuffer();

			int videoCount = videoFragments.size();
			int audioCount = audioFragments.size();
			int dataCount = dataTracks.getDataTrackCount();
			int liveDataFramentCount = dataFragments.size();

			// With no audio, video or live data fragments nothing is rebuilt, so the last
			// published manifest remains, even after a clear.
			if (videoCount > 0 || audioCount > 0 || liveDataFramentCount > 0)
			{
				// Each result holds start and stop timecodes in its first two elements and a
				// duration in the third, which can raise the window length; a null means that
				// track offers nothing usable.
				long[] audioStartStopTime = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long[] videoStartStopTime = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);

				// For example, 24000 × 10000 gives 240,000,000, which grows if either track
				// reports a larger third element.
				long targetDuration = (smoothManifestTargetDuration * MILLISTOSILVERLIGHT);

				if (audioStartStopTime != null)
					targetDuration = Math.max(targetDuration, audioStartStopTime[2]);
				if (videoStartStopTime != null)
					targetDuration = Math.max(targetDuration, videoStartStopTime[2]);


				long startTime = -1;
				long stopTime = -1;

				// With both tracks, the window is cut from the overlap of their ranges. Example:
				// audio runs 100M–500M and video 120M–480M, so the overlap is 120M–480M, which is
				// 360M long and at least the 240M target. The stop becomes 480M and the start
				// 240M.
				if (audioStartStopTime != null && videoStartStopTime != null)
				{
					long optimumStartTime = Math.max(audioStartStopTime[0], videoStartStopTime[0]);
					long optimumStopTime = Math.min(audioStartStopTime[1], videoStartStopTime[1]);

					long optimumDuration = optimumStopTime - optimumStartTime;

					// A window that would start before 0 is shifted to begin at 0 and keeps the
					// full target length; every branch below applies the same clamp.
					if (optimumDuration >= targetDuration)
					{
						stopTime = optimumStopTime;
						startTime = stopTime - targetDuration;
						if (startTime < 0)
						{
							startTime = 0;
							stopTime = startTime + targetDuration;
						}
					}
					else if (optimumDuration > 0)
					{
						startTime = optimumStartTime;
						stopTime = startTime + targetDuration;
						// A short overlap starts the window at the overlap start; if that pushes
						// the stop past the later track end, the window is slid back to end there.
						if (stopTime > Math.max(audioStartStopTime[1], videoStartStopTime[1]))
						{
							stopTime = Math.max(audioStartStopTime[1], videoStartStopTime[1]);
							startTime = stopTime - targetDuration;
							if (startTime < 0)
							{
								startTime = 0;
								stopTime = startTime + targetDuration;
							}
						}
					}
					else
					{
						// With no overlap at all, the window ends at the later of the two track
						// ends.
						stopTime = Math.max(audioStartStopTime[1], videoStartStopTime[1]);
						startTime = stopTime - targetDuration;
						if (startTime < 0)
						{
							startTime = 0;
							stopTime = startTime + targetDuration;
						}
					}
				}
				else if (audioStartStopTime != null)
				{
					stopTime = audioStartStopTime[1];
					startTime = stopTime - targetDuration;
					if (startTime < 0)
					{
						startTime = 0;
						stopTime = startTime + targetDuration;
					}
				}
				else if (videoStartStopTime != null)
				{
					stopTime = videoStartStopTime[1];
					startTime = stopTime - targetDuration;
					if (startTime < 0)
					{
						startTime = 0;
						stopTime = startTime + targetDuration;
					}
				}

				// The head section embeds the configured major and minor version and
				// readAheadSize.
				String xmlISMCHead = FileChunk.getChars(22 + 105, "")+smoothStreamingMediaMajorVersion+Base64.insert("", 163 / 47)+smoothStreamingMediaMinorVersion+Base64.insert("", 111 + 110)+readAheadSize+FileChunk.getChars(37 - 6, "")+"\n";
				if (audioCount > 0)
				{
					// Holding the fragment list's lock while reading its media info and time list
					// keeps both consistent with each other.
					synchronized(audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();

						streamIndexAudio = FileChunk.getChars(61 * 13, "");

						String codecPrivateData = "";

						// The codec private data piece is added only when the media info carries
						// that buffer, written as a hex string.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							codecPrivateData = FileChunk.getChars(1026 / 158, "")+BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx())+"";

						String audioFourCC = mediaInfoAudio.getAudioFourCC();

						qualityLevelAudio = Base64.insert("", 117 + 6)+audioFourCC+
								FileChunk.getChars(198 / 47, "")+mediaInfoAudio.getAudioSamplingRate()+
								FileChunk.getChars(20 + 61, "")+mediaInfoAudio.getAudioChannels()+
								Base64.insert("", 618 / 107)+mediaInfoAudio.getAudioBitsPerSample()+
								FileChunk.getChars(21 * 17, "")+mediaInfoAudio.getAudioPacketSize()+
								FileChunk.getChars(462 / 136, "")+mediaInfoAudio.getAudioTag()+
								""+codecPrivateData+
								FileChunk.getChars(61 * 25, "")+"\n";

						// Yields one start and stop pair per chunk inside the window, keeping at
						// least smoothManifestMinFragmentCount.
						List<long[]> audioTimeInfo = audioFragments.getTimeInfo(startTime, stopTime, smoothManifestMinFragmentCount);

						int j = 0;
						Iterator<long[]> iterator = audioTimeInfo.iterator();
						while(iterator.hasNext())
						{
							long[] chunk = iterator.next();
							j++;
							String durationLine = "";
							// Only the final chunk gets the extra duration piece, computed as stop
							// minus start, for example 480M − 460M = 20M.
							if (j == audioTimeInfo.size())
								durationLine = FileChunk.getChars(1231 / 187, "")+(chunk[1]-chunk[0])+"";
							samplesAudio.append(Base64.insert("", 657 / 129)+chunk[0]+""+durationLine+Base64.insert("", 38 + 23)+"\n");
						}

					}
				}

				if (videoCount > 0)
				{
					synchronized(videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();

						streamIndexVideo = Base64.insert("", 906 / 159)+mediaInfoVideo.getVideoWidth()+FileChunk.getChars(60 + 30, "")+mediaInfoVideo.getVideoHeight()+FileChunk.getChars(6 - -6, "")+mediaInfoVideo.getDisplayWidth()+Base64.insert("", 51 * 27)+mediaInfoVideo.getDisplayHeight()+Base64.insert("", 1 - -32)+FileChunk.getChars(485 / 111, "")+Base64.insert("", 262 / 44)+FileChunk.getChars(7 * 15, "")+FileChunk.getChars(15 * 25, "")+"\n";

						String codecPrivateData = "";

						if (mediaInfoVideo.getVideoCodecPrivateData() != null)
							codecPrivateData = FileChunk.getChars(63 * 11, "")+BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData())+"";

						String videoFourCC = mediaInfoVideo.getVideoFourCC();
						// When an application context exists and the FourCC equals the fixed value
						// tested here, it is replaced by the context's getH264CodecId value.
						if (appContext!=null && Base64.insert("", 925 / 249).equals(videoFourCC))
							videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();

						qualityLevelVideo = Base64.insert("", 13 * 51)+videoFourCC+Base64.insert("", -2 - -54)+mediaInfoVideo.getVideoWidth()+Base64.insert("", 55 * 23)+mediaInfoVideo.getVideoHeight()+""+codecPrivateData+Base64.insert("", 51 * 37)+"\n";

						// The video samples use the same window and minimum count as audio, so
						// both tracks list the same time range.
						List<long[]> videoTimeInfo = videoFragments.getTimeInfo(startTime, stopTime, smoothManifestMinFragmentCount);

						int j = 0;
						Iterator<long[]> iterator = videoTimeInfo.iterator();
						while(iterator.hasNext())
						{
							long[] chunk = iterator.next();
							j++;
							String durationLine = "";
							if (j == videoTimeInfo.size())
								durationLine = Base64.insert("", 20 - 45)+(chunk[1]-chunk[0])+"";
							samplesVideo.append(Base64.insert("", 241 / 71)+chunk[0]+""+durationLine+Base64.insert("", 618 / 150)+"\n");
						}
					}

				}
				// The live data section is built only when data fragments exist, and only if a
				// track handler supplies a description.
				if (liveDataFramentCount > 0)
					appendDataTrackManifest(streamIndexLiveData, startTime, stopTime, this.dataTrackHandler);
				if (dataCount > 0)
					LiveStreamPacketizerSmoothStreamerUtils.formatDataTracks(streamIndexData, dataTracks);
				// The key is read here without the repeater lock, so a key change made during a
				// rebuild shows up on the next rebuild.
				if (playReadyKeyInfo != null)
				{
					String protectionHeaderBase64 = "";
					byte[] protectionHeader = playReadyKeyInfo.getProtectionHeaderBytes();
					if (protectionHeader != null)
						protectionHeaderBase64 = Base64.encodeBytes(protectionHeader, 8);
					smoothProtection.append(FileChunk.getChars(864 / 167, ""));
					smoothProtection.append(Base64.insert("", 12 - -64)+protectionHeaderBase64+Base64.insert("", 835 / 146)+"\n");
					smoothProtection.append(FileChunk.getChars(43 * 9, ""));

				}

				// All published fields are replaced inside one critical section, so a reader never
				// mixes sections from two rebuilds.
				StringBuffer xmlISMCAtomic = new StringBuffer();
				synchronized (ismcXMLLock)
				{
					xmlISMCAtomic.append(Base64.insert("", 577 / 168));
					xmlISMCAtomic.append(xmlISMCHead);

					// The head section is kept separately so a caller can rebuild the manifest
					// from individual parts.
					xmlSmoothStreamingMedia = xmlISMCHead.toString();

					xmlIsAudio = audioCount > 0;
					if(xmlIsAudio)
					{
						xmlISMCAtomic.append(streamIndexAudio);
						xmlISMCAtomic.append(qualityLevelAudio);
						xmlISMCAtomic.append(samplesAudio);
						xmlISMCAtomic.append(Base64.insert("", 51 * 13));
					}

					xmlIsVideo = videoCount > 0;
					if(xmlIsVideo)
					{
						// The combined manifest removes this substring from the video stream
						// index, while xmlStreamIndexVideo below keeps the text unchanged.
						xmlISMCAtomic.append(streamIndexVideo.toString().replace(Base64.insert("", -14 - -57), ""));
						xmlISMCAtomic.append(qualityLevelVideo);
						xmlISMCAtomic.append(samplesVideo);
						xmlISMCAtomic.append(Base64.insert("", 15 - 27));
					}

					xmlStreamIndexVideo = streamIndexVideo.toString();
					xmlQualityLevelVideo = qualityLevelVideo.toString();
					xmlSamplesVideo = samplesVideo.toString();

					xmlStreamIndexAudio = streamIndexAudio.toString();
					xmlQualityLevelAudio = qualityLevelAudio.toString();
					xmlSamplesAudio = samplesAudio.toString();

					xmlIsData = dataCount > 0;
					if(xmlIsData)
						xmlISMCAtomic.append(streamIndexData);

					xmlData = streamIndexData.toString();

					xmlIsLiveData = liveDataFramentCount > 0;
					if(xmlIsLiveData)
						xmlISMCAtomic.append(streamIndexLiveData);

					// Protection is marked present only when text was appended above, which
					// happens only when a key was set.
					xmlIsProtection = smoothProtection.length() > 0;
					if(xmlIsProtection)
						xmlISMCAtomic.append(smoothProtection);

					xmlProtection = smoothProtection.toString();

					xmlISMCAtomic.append(Base64.insert("", 49 * 31));
					xmlISMC = xmlISMCAtomic.toString();
				}

			}
		}
		catch(Exception e)
		{
			// Any failure while building leaves every published field unchanged, because
			// publication is the last step of the try block.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.insert("", 45 - 44)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 when no video media info is known yet; getAudioBitrate below does the same for
	 * audio.
	 */
	public int getVideoBitrate()
	{
		int videoBitrate = 0;
		synchronized (videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
			if (mediaInfoVideo != null)
				videoBitrate = mediaInfoVideo.getVideoBitrate();
		}
		return videoBitrate;
	}

	public int getAudioBitrate()
	{
		int audioBitrate = 0;
		synchronized (audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
			if (mediaInfoAudio != null)
				audioBitrate = mediaInfoAudio.getAudioBitrate();
		}
		return audioBitrate;
	}

	/**
	 * Byte lookups go straight to the fragment lists by start time; the two-argument video form
	 * uses packet index 0.
	 */
	public PacketFragmentList getAudioPacket(long packetStartTime, boolean inSync)
	{
		return audioFragments.getFragmentBytes(packetStartTime, inSync);
	}

	public PacketFragmentList getVideoPacket(long packetStartTime, boolean inSync)
	{
		return getVideoPacket(packetStartTime, inSync, 0);
	}

	public PacketFragmentList getVideoPacket(long packetStartTime, boolean inSync, int packetIndex)
	{
		return videoFragments.getFragmentBytes(packetStartTime, inSync, packetIndex);
	}

	public String getXMLSmoothStreamingMedia()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}

	public boolean isXMLIsVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}

	public String getXMLStreamIndexVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}

	public String getXMLQualityLevelVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}

	public String getXMLSamplesVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}

	public boolean isXMLIsData()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsData;
		}
	}

	public boolean isXMLIsProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}

	public String getXMLStreamIndexAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}

	public String getXMLQualityLevelAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}

	public String getXMLSamplesAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}

	public String getXMLData()
	{
		synchronized (ismcXMLLock)
		{
			return xmlData;
		}
	}

	public String getXMLProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlProtection;
		}
	}

	public String getXMLISMC()
	{
		synchronized (ismcXMLLock)
		{
			return xmlISMC;
		}
	}

	/**
	 * The longer of the video and audio buffered durations, converted with MILLISTOSILVERLIGHT;
	 * for example 300,000,000 becomes 30000.
	 */
	public long getPlaylistDuration()
	{
		return Math.max(videoFragments.getDuration(),audioFragments.getDuration())/MILLISTOSILVERLIGHT;
	}

	/**
	 * A minimum of 0 always passes; otherwise the buffered duration must reach it.
	 */
	public boolean testPlaylistDuration(long minPlaylistDuration)
	{
		long duration = getPlaylistDuration();
		return (minPlaylistDuration == 0 || duration >= minPlaylistDuration);
	}

	public SmoothStreamingDataTracks getDataTracks()
	{
		return dataTracks;
	}

	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	/**
	 * Setting a new track handler takes effect on the next manifest rebuild.
	 */
	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
	{
		return dataTrackHandler;
	}

	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		this.dataTrackHandler = dataTrackHandler;
	}

	/**
	 * Empties the data fragments and rebuilds; as with audio and video, the manifest stays
	 * unchanged if all lists are now empty.
	 */
	public void clearFragmentData()
	{
		dataFragments.clear();
		updateISMCXML();
	}

	/**
	 * Data fragments skip the pending stage: the duration is given directly, the fragment is
	 * stored at once, and no repeater event is recorded.
	 */
	public void addDataFragment(long startTime, long duration, SmoothStreamingFragmentHeader fragmentHeader)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.duration = duration;
		pendingFragment.fragmentId = nextFragmentIdData++;
		addPendingFragment(dataFragments, pendingFragment, fragmentHeader, getSyncStartTimecode());
	}

	/**
	 * Writes the live data stream section: a header line with type, optional attributes and the
	 * quality level count, then one line per quality level indexed from 0, then the sample chunks
	 * for the window.
	 */
	private final void appendDataTrackManifest(StringBuffer streamIndexLiveData, long startTime, long stopTime, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		try
		{
			// A missing handler, a missing track or an empty quality level list appends nothing.
			if (dataTrackHandler != null)
			{
				SmoothStreamingLiveDataTrack dataTrack = dataTrackHandler.getTrackInfo();
				if (dataTrack != null)
				{
					final List<SmoothStreamingLiveDataTrackQualityLevel> qualityLevels = dataTrack.getQualityLevels();
					if (!CollectionUtils.isEmpty(qualityLevels))
					{
						String type = dataTrack.getType();
						// An empty type falls back to a fixed default; name, subtype and language
						// attributes are left out when empty.
						if (StringUtils.isEmpty(type))
							type = Base64.insert("", 89 - 67);

						String name = dataTrack.getName();
						String nameXml = StringUtils.isEmpty(name) ? "" : String.format(Base64.insert("", 37 * 15), name);

						String subType = dataTrack.getSubType();
						String subTypeXml = StringUtils.isEmpty(subType) ? "" : String.format(FileChunk.getChars(330 / 56, ""), subType);

						String language = dataTrack.getLanguage();
						String languageXml = StringUtils.isEmpty(language) ? "" : String.format(FileChunk.getChars(797 / 151, ""), language);

						int qualityLevelsCount = qualityLevels.size();
						streamIndexLiveData.append(String.format(Base64.insert("", 52 + 30), type, subTypeXml, nameXml, languageXml, qualityLevelsCount));
						streamIndexLiveData.append("\n");
						streamIndexLiveData.append(String.format(FileChunk.getChars(47 - 5, ""), FileChunk.getChars(39 - -51, ""), FileChunk.getChars(5 * 51, "")));
						streamIndexLiveData.append("\n");

						int qualityLevelIndex = 0;
						for (SmoothStreamingLiveDataTrackQualityLevel qualityLevel : qualityLevels)
						{
							String fourCC = qualityLevel.getFourCC();
							String fourCcXml = StringUtils.isEmpty(fourCC) ? "" : String.format(FileChunk.getChars(345 / 65, ""), fourCC);
							String bitrate = qualityLevel.getBitrate();
							// An empty bitrate falls back to a fixed default so the format call
							// always gets a value.
							if (StringUtils.isEmpty(bitrate)) bitrate = Base64.insert("", 93 - 44);

							streamIndexLiveData.append(String.format(FileChunk.getChars(15 * 35, ""), qualityLevelIndex, bitrate, fourCcXml));
							streamIndexLiveData.append("\n");
							qualityLevelIndex++;
						}

						// Data chunks use the window chosen for audio and video, so all tracks
						// cover the same range.
						List<long[]> dataTimeInfo = dataFragments.getTimeInfo(startTime, stopTime, smoothManifestMinFragmentCount);

						int j = 0;
						Iterator<long[]> iterator = dataTimeInfo.iterator();
						while(iterator.hasNext())
						{
							long[] chunk = iterator.next();
							j++;
							String durationLine = "";
							if (j == dataTimeInfo.size())
								durationLine = Base64.insert("", 11 - -62)+(chunk[1]-chunk[0])+"";
							streamIndexLiveData.append(Base64.insert("", 9 * 37)+chunk[0]+""+durationLine+Base64.insert("", 80 - 20)+"\n");
						}
					  streamIndexLiveData.append(FileChunk.getChars(809 / 125, ""));
					}
				}
			}
		}
		catch(Exception e)
		{
			// Exceptions are printed and swallowed, so any text already appended stays in the
			// buffer and is published.
			e.printStackTrace();
		}
	}


	/**
	 * Returns the buffer of the first packet fragment stored for this start time, or null when
	 * there is no fragment or its list is empty.
	 */
	public byte[] getDataPacket(long startTime, boolean inSync)
	{
		if (dataFragments == null)
			return null;
		PacketFragmentList pfl = dataFragments.getFragmentBytes(startTime, inSync);
		if (pfl == null)
			return null;
		// Only the first fragment is returned; for data fragments that is the header data that
		// addPendingFragment puts first.
		List<IPacketFragment> frags = pfl.getFragments();
		if (!CollectionUtils.isEmpty(frags))
		{
			Iterator<IPacketFragment> it = frags.iterator();
			if (it.hasNext())
				return it.next().getBuffer();
		}
		return null;
	}

}
