/*
 * Records a live stream into DVR chunks. Incoming packets go to a DvrPacketHandler, which is given
 * this object as its chunk writer, so chunk calls come back through startChunk, addToChunk and
 * endChunk. startChunk creates pending audio, video and data holders, and addToChunk fills them
 * and sets their start timecodes and codec details. endChunk works out each track's duration,
 * checks it, passes the holders to the DVR manager and then clears them. The pending holders and
 * the manager calls share the inherited lock, and a license check gates both packet and metadata
 * intake.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Tracks one recorded stream; each chunk's packets live in the three pending holders between a
 * startChunk call and the matching endChunk.
 */
public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private static final Class<LiveStreamDvrRecorder> loggerClass = LiveStreamDvrRecorder.class;
	private static boolean debugLogging = false;

	/**
	 * Cap on how many successful chunk writes endChunk logs; zero removes the cap.
	 */
	private int maxLoggedChunks = 10;
	/**
	 * init replaces these defaults from properties; they are only forwarded to the packet handler,
	 * not used elsewhere in this class.
	 */
	private int chunkDurationMinimum = 1500;
	private int packetDurationMaximum = 5000;
	private int chunkTargetDuration = 2000;
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int maxSaveHolderSize = 500;
	/**
	 * Longest video or audio chunk duration endChunk accepts before it re-derives the duration
	 * from the holders' own packet durations.
	 */
	private int maxChunkTimecodeGap = (60 * 1000);
	/**
	 * Largest allowed gap between the audio end timecode and the chunk-closing timecode before
	 * endChunk re-derives both durations.
	 */
	private int maxTimecodeDrift = 500;
	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketCount = 200;
	/**
	 * Zero means no sorting; init logs the sort setting only when it is positive.
	 */
	private int packetSortTime = 0;

	/**
	 * Replaced by a new instance on every internalResetStream, so configurePacketHandler must run
	 * again after each replacement.
	 */
	private DvrPacketHandler packetHandler = new DvrPacketHandler();

	private int loggedChunkCount = 0;

	/**
	 * Handed to the packet handler as its target for finished chunks; since it is this object,
	 * chunk calls from the handler reach this class's IDvrPacketWriter methods.
	 */
	private IDvrPacketWriter chunkWriter = this;
	/**
	 * Null outside a chunk: startChunk creates these, and endChunk and resetStream set them back
	 * to null.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;

	/**
	 * Cleared after the first endChunk and set nowhere else, so codec details are logged once per
	 * recorder, even across stream resets.
	 */
	private boolean codecLogPending = true;

	/**
	 * Checked before any packet or metadata is accepted; an invalid license makes those calls
	 * return without doing anything.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();

	private boolean chunkBreakOnPTS = true;

	public LiveStreamDvrRecorder() throws LicensingException
	{
	}

	@Override
	public void init(String streamName, String recordingStreamName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorder)
	{
		super.init(streamName, recordingStreamName, appInstance, dvrRecorder);

		WMSProperties props =  this.getProperties();
		// Each lookup falls back to the field's current value, so a missing property keeps the
		// default shown above.
		maxLoggedChunks = props.getPropertyInt(FileChunk.getChars(57 * 9, ""), maxLoggedChunks);
		packetSortTime = props.getPropertyInt(FileChunk.getChars(644 / 173, ""), packetSortTime);
		chunkDurationMinimum = props.getPropertyInt(FileChunk.getChars(46 - -10, ""), chunkDurationMinimum);
		packetDurationMaximum = props.getPropertyInt(Base64.insert("", 111 + 123), packetDurationMaximum);
		chunkTargetDuration = props.getPropertyInt(FileChunk.getChars(117 + 118, ""), chunkTargetDuration);
		waitForCodecTime = props.getPropertyInt(FileChunk.getChars(35 + 33, ""), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(FileChunk.getChars(401 / 101, ""), maxSaveHolderSize);
		maxChunkTimecodeGap = props.getPropertyInt(Base64.insert("", 168 / 43), maxChunkTimecodeGap);
		maxTimecodeDrift = props.getPropertyInt(Base64.insert("", 12 - 39), maxTimecodeDrift);
		canRecordAudio = props.getPropertyBoolean(Base64.insert("", 1087 / 164), canRecordAudio);
		canRecordVideo = props.getPropertyBoolean(Base64.insert("", 120 - 60), canRecordVideo);
		canRecordData = props.getPropertyBoolean(FileChunk.getChars(103 - 85, ""), canRecordData);

		// Having neither audio nor video enabled is only logged as an error; init carries on and
		// still configures the handler.
		if (!canRecordAudio && !canRecordVideo)
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 11 * 5), this.getContextStr()));

		// Optional stream-name filter; when set, it limits raw packet debugging to streams that
		// match it.
		String debugFilter = props.getPropertyStr(FileChunk.getChars(124 + 33, ""), null);

		debugRawPackets = props.getPropertyBoolean(FileChunk.getChars(882 / 159, ""), debugRawPackets);
		// The filter can only narrow: it may turn raw debugging off for this stream but never
		// turns it on.
		if(debugRawPackets && !StringUtils.isEmpty(debugFilter))
			debugRawPackets = matchesFilter(streamName,debugFilter);

		debugRawPacketCount = props.getPropertyInt(Base64.insert("", 27 * 51), debugRawPacketCount);
		
		debugTossedHolders = props.getPropertyBoolean(FileChunk.getChars(24 + 46, ""), debugTossedHolders);
		
		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.getChars(52 - -46, ""), chunkBreakOnPTS);
		
		// a second property name may override the first
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.insert("", 53 - 58), chunkBreakOnPTS);
		
		audioGroupCount = props.getPropertyInt(Base64.insert("", 17 - 40), audioGroupCount);
		
		// Must come after all property reads, because the handler receives the primitive values as
		// they stand at this point.
		this.configurePacketHandler();

		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		if(packetSortTime > 0)
			logger.info(Base64.insert("", 1168 / 169)+this.getContextStr()+FileChunk.getChars(169 / 36, "")+(packetSortTime)+Base64.insert("", 75 - 68));
		logger.info(Base64.insert("", -42 - -37)+this.getContextStr()+FileChunk.getChars(49 * 59, "")+(chunkTargetDuration)+FileChunk.getChars(61 * 37, ""));
		logger.info(Base64.insert("", 27 * 13)+this.getContextStr()+FileChunk.getChars(35 + 80, "")+(waitForCodecTime)+Base64.insert("", -49 - -29));
		logger.info(FileChunk.getChars(17 * 55, "")+this.getContextStr()+Base64.insert("", 7 * 17)+this.canRecordAudio());
		logger.info(Base64.insert("", 588 / 86)+this.getContextStr()+FileChunk.getChars(-40 - 51, "")+this.canRecordVideo());
	}
	
	/**
	 * Tests a stream name in three steps: an empty filter matches everything, an exact string
	 * match wins, and otherwise the filter is tried as a regular expression. A malformed pattern
	 * or a null name throws inside the try and counts as no match. Example: "cam.*" matches
	 * "cam1", but "cam" does not, because String.matches must match the whole name.
	 */
	private final boolean matchesFilter(String streamName, String filter)
	{
		if(StringUtils.isEmpty(filter))
			return true;
		
		if(filter.equals(streamName))
			return true;
		
		try
		{
			if(streamName.matches(filter))
				return true;
		}
		catch (Exception e) 
		{
			return false;
		}
		return false;
	}

	/**
	 * Pushes the current settings and record flags into packetHandler and sets this object as its
	 * chunk writer; called from init and again after a reset builds a new handler.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketCount);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
	}

	/**
	 * The packet handler is started before the base recorder's startStream.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 51 * 33)+stream.getContextStr()+(""));
		packetHandler.startStream(stream);
		startStream(this.stream);
	}

	/**
	 * Replaces the handler rather than clearing it, reapplies the same settings to the new one,
	 * then drops the pending chunk holders.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 53 * 61)+stream.getContextStr()+(""));
		packetHandler = new DvrPacketHandler();
		this.configurePacketHandler();
		this.resetStream();
	}
	
	/**
	 * Clears the pending holders under the lock that endChunk also takes, so the two never
	 * interleave, then resets the DVR manager if one is attached.
	 */
	public void resetStream()
	{
		synchronized(lock)
		{
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
			if(this.dvrManager != null)
				this.dvrManager.resetStream();
		}
	}

	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket amfPacket)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		// update the recorders idle or timeout time
		this.touch(System.currentTimeMillis());

		packetHandler.handlePacket(stream, amfPacket);
	}

	/**
	 * Stores a metadata packet in the DVR, first starting recording if it is not running and
	 * startup recording is requested. The activity time is refreshed even for a null packet, which
	 * is then ignored. Nothing is stored when no manager is attached or recording did not start.
	 */
	public void sendOnMetadata(long timecode, AMFPacket metaDataPacket)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		long curTime = System.currentTimeMillis();

		// update the recorders idle or timeout time
		this.touch(curTime);

		if(debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 35 * 43)+timecode+Base64.insert("", 88 + 125)+metaDataPacket);

		if (metaDataPacket == null)
			return;

		synchronized(lock)
		{
			if (this.dvrManager != null)
			{
				if (!isRecording() && shouldStartRecordingOnStartup())
					startRecording();
				if (isRecording())
					this.dvrManager.storeOnMetadata(timecode, curTime, metaDataPacket);
			}
		}
	}

	/**
	 * Opens a chunk by creating any missing pending holder and stamping it with the wall-clock
	 * time and its track type (8 audio, 9 video, 18 data). Holders that already exist are kept
	 * unchanged, so a repeated call resets no codecs or start times. Only the data holder takes
	 * its start timecode here; audio and video get theirs from their first packet in addToChunk.
	 */
	public void startChunk(int chunkNumber, int videoCodecId, int audioCodecId, long timecode, long timecode90)
	{
		long curTime = System.currentTimeMillis();

		if(debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(37 - 38, "")+timecode+Base64.insert("", 1074 / 178)+super.recordingStreamName+FileChunk.getChars(441 / 115, "")+chunkNumber+Base64.insert("", 40 + 13)+videoCodecId+Base64.insert("", 19 + 42)+audioCodecId);

		if (pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(curTime);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodecId);
		}
		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(curTime);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodecId);
		}
		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(curTime);
			pendingDataPackets.setType(18);
			pendingDataPackets.setPacketTimecode(timecode);
		}
	}

	/**
	 * Builds one audio and one video log line from the holders' codec ids and codec info, treating
	 * a null holder as codec id -1. Both lines are always logged. Warnings follow for: codec id 2
	 * with an object type other than 34; id 10 with more than 2 channels or a rate above 48000;
	 * video id 7 with a profile other than 66 or a level above 30; any other video or audio id;
	 * and a missing track.
	 */
	private final void logCodecInfo(DvrPacketHolder packetsA, DvrPacketHolder packetsV)
	{
		int audioCodecId = -1;
		MediaCodecInfoAudio audioCodecInfo = null;
		int videoCodecId = -1;
		MediaCodecInfoVideo videoCodecInfo = null;

		if(packetsA != null)
		{
			audioCodecId = packetsA.getCodec();
			audioCodecInfo = (MediaCodecInfoAudio)packetsA.getCodecInfo();
		}	


		if(packetsV != null)
		{
			videoCodecId = packetsV.getCodec();
			videoCodecInfo = (MediaCodecInfoVideo)packetsV.getCodecInfo();
		}	

		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		String tmpMsgV = Base64.insert("", 19 * 25)+this.getContextStr()+(""),tmpMsgA = tmpMsgV,tmpMsgCodecA="",tmpMsgCodecV="";
		String videoDetails=(videoCodecInfo == null ? "" :Base64.insert("", 81 - 10)+videoCodecInfo.toString());
		String audioDetails=(audioCodecInfo == null ? "" :FileChunk.getChars(1008 / 176, "")+audioCodecInfo.toString());
		String videoCodecText = null;
		String audioCodecText = null;
		// A codec id of -1 means no such track, so its detail text is dropped and only the plain
		// message is logged.
		if(videoCodecId == -1)
		{
			tmpMsgV += FileChunk.getChars(61 - 42, "");
			videoDetails = "";
		}
		else
		{
			// Only video codec id 7 with known info gets a profile-and-level label; other ids fall
			// back to the numeric id.
			if(videoCodecId == 7 && videoCodecInfo != null)
				videoCodecText = FileChunk.getChars(-5 - 10, "")+videoCodecInfo.getVideoProfile()+""+videoCodecInfo.getVideoLevel();

			tmpMsgV += ""+(videoCodecText == null ? FileChunk.getChars(35 - -2, "")+videoCodecId : videoCodecText)+"";
		}

		if(audioCodecId == -1)
		{
			tmpMsgA += Base64.insert("", 96 + 90);
			audioDetails = "";
		}
		else
		{
			if(audioCodecInfo != null)
			{
				// Audio ids 10 and 2 are labeled with their audio object type when codec info
				// exists.
				if(audioCodecId == 10)
					audioCodecText = FileChunk.getChars(12 + 72, "")+audioCodecInfo.getAudioObjectType();
				else if(audioCodecId == 2)
					audioCodecText = FileChunk.getChars(30 - 48, "")+audioCodecInfo.getAudioObjectType();
			}
			
			tmpMsgA += ""+(audioCodecText == null ? FileChunk.getChars(109 - 74, "")+audioCodecId : audioCodecText)+"";
		}

		if(videoCodecId == 7)	
			logger.info(tmpMsgV+Base64.insert("", 67 - 14)+videoDetails);
		else
			logger.info(tmpMsgV);
		if(audioCodecId == 10)	
			logger.info(tmpMsgA+FileChunk.getChars(-45 - -30, "")+audioDetails);
		else if(audioCodecId == 2)
			logger.info(tmpMsgA+Base64.insert("", 259 / 42)+audioDetails);
		else				
			logger.info(tmpMsgA);

		if(audioCodecId == 2 && audioCodecInfo != null && audioCodecInfo.getAudioObjectType() != 34)
			logger.warn(tmpMsgA+Base64.insert("", 45 * 13));
		if(audioCodecId == 10 && audioCodecInfo != null && (audioCodecInfo.getAudioChannels() > 2 || audioCodecInfo.getAudioSampleFrequency() > 48000))
			logger.warn(tmpMsgA+FileChunk.getChars(81 + 73, "")+audioDetails);

		if(videoCodecId == 7 && videoCodecInfo != null && (videoCodecInfo.getVideoProfile() != 66 || videoCodecInfo.getVideoLevel() > 30))
			logger.warn(tmpMsgV+Base64.insert("", 57 * 29)+videoDetails);

		if(videoCodecId != -1 && videoCodecId != 7)
			logger.warn(tmpMsgV+Base64.insert("", 933 / 163)+videoDetails);
		if(audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2)
			logger.warn(tmpMsgA+Base64.insert("", 575 / 85)+audioDetails);

		// At most one missing-track warning is written: audio is checked first, so a stream with
		// neither track only warns about audio.
		if(audioCodecId == -1)		
			logger.warn(tmpMsgA+FileChunk.getChars(17 + 18, ""));
		else if(videoCodecId == -1)
			logger.warn(tmpMsgV+Base64.insert("", 484 / 131));
	}

	/**
	 * Closes the current chunk. The video duration comes from the closing timecode and the audio
	 * duration from the audio holder's start plus its duration. Both are checked and, while
	 * recording, stored through the DVR manager. The pending holders are cleared whether or not
	 * anything was stored, so the next chunk needs a fresh startChunk.
	 */
	public void endChunk(long timecode, long timecode90)
	{
		if(codecLogPending)
		{
			logCodecInfo(pendingAudioPackets,pendingVideoPackets);
			codecLogPending = false;
		}

		// The audio end is the audio holder's start timecode plus its duration, or -1 with no
		// holder; it is checked against the closing timecode below.
		long pendingAudioEndTimecode = this.getPacketEndTimecode(timecode90,this.pendingAudioPackets);

		synchronized(lock)
		{
			DvrPacketHolder audioHolder = null;
			DvrPacketHolder videoHolder = null;
			DvrPacketHolder dataHolder = null;

			int audioChunkDuration = -1;
			int videoChunkDuration = -1;
			int dataChunkDuration = -1;

			boolean hasVideoPackets = (pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0);
			boolean hasAudioPackets = (pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0);

			if (this.dvrManager != null)
			{
				if(hasVideoPackets)
				{
					videoHolder = pendingVideoPackets;
					// Example: a video start of 10000 and a closing timecode of 12000 give 2000.
					videoChunkDuration = (int)(timecode - pendingVideoPackets.getPacketTimecode());

					boolean applyChunkValidation = false;
					
					// Any of these marks the duration as doubtful: it is not positive, it is
					// longer than maxChunkTimecodeGap, there is no usable audio end, or the audio
					// and video ends are more than maxTimecodeDrift apart. Example: an audio end
					// of 12600 against a close at 12000 drifts 600, over the default 500.
					if (timecode < 0 || videoChunkDuration <= 0)
						applyChunkValidation = true;
					else if (videoChunkDuration > maxChunkTimecodeGap)
						applyChunkValidation = true;
					else if(hasAudioPackets && pendingAudioEndTimecode < 0)
						applyChunkValidation = true;
					else if(hasAudioPackets && Math.abs(pendingAudioEndTimecode-timecode) > maxTimecodeDrift)
						applyChunkValidation = true;
					
					if(applyChunkValidation)
						videoChunkDuration = validateChunkDuration(pendingVideoPackets, videoChunkDuration);
				}
	
				if (hasAudioPackets)
				{
					audioHolder = pendingAudioPackets;
					audioChunkDuration = (int)(pendingAudioEndTimecode - pendingAudioPackets.getPacketTimecode());

					boolean applyChunkValidation = false;
					
					// These mirror the video tests, so a drift between the tracks sends both
					// durations to validation.
					if (pendingAudioEndTimecode < 0 || audioChunkDuration <= 0)
						applyChunkValidation = true;
					else if (audioChunkDuration > maxChunkTimecodeGap)
						applyChunkValidation = true;
					else if(hasVideoPackets && timecode < 0)
						applyChunkValidation = true;
					else if(hasVideoPackets && Math.abs(pendingAudioEndTimecode-timecode) > maxTimecodeDrift)
						applyChunkValidation = true;
					
					if(applyChunkValidation)
						audioChunkDuration = validateChunkDuration(pendingAudioPackets, audioChunkDuration);
				}

				// Durations are computed even when not recording, but they are stored and logged
				// only while recording.
				if(isRecording())
				{
					long chunksWritten = this.dvrManager.storeChunks(videoChunkDuration, videoHolder, audioChunkDuration, audioHolder, dataChunkDuration, dataHolder);
	
					// A negative count gets its own log line with packet counts and durations;
					// successful writes are logged only while under the maxLoggedChunks cap.
					if(chunksWritten < 0)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(706 / 212, ""), FileChunk.getChars(17 - 61, ""),this.getContextStr(),(audioHolder == null ? 0 : audioHolder.getPacketCount()), (videoHolder == null ? 0 : videoHolder.getPacketCount()), (dataHolder == null ? 0 : dataHolder.getPacketCount()),audioChunkDuration,videoChunkDuration,dataChunkDuration));
					}
					else if(maxLoggedChunks == 0 || this.loggedChunkCount <= maxLoggedChunks)
					{
						this.loggedChunkCount++;
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 19 * 11), FileChunk.getChars(55 * 7, ""),this.getContextStr(),chunksWritten,(audioHolder == null ? 0 : audioHolder.getPacketCount()), (videoHolder == null ? 0 : videoHolder.getPacketCount()), (dataHolder == null ? 0 : dataHolder.getPacketCount()),audioChunkDuration,videoChunkDuration,dataChunkDuration));
					}
				}
			}

			// Cleared even when no manager is attached, so the packets of a chunk that was not
			// stored are discarded.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}

	/**
	 * Compares a timecode-based duration with the sum of the holder's own packet durations. It
	 * keeps the timecode value unless the two differ by more than 50, in which case it warns and
	 * returns the sum. Example: 2000 against a sum of 1980 keeps 2000, while -5 against 1980
	 * returns 1980.
	 */
	private final int validateChunkDuration(DvrPacketHolder videoHolder, int timeDuration)
	{
		int origDuration = timeDuration;
		int holderDuration = getHolderDuration(videoHolder);
		if(Math.abs(origDuration - holderDuration) > 50)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 27 - -1), FileChunk.getChars(33 * 55, ""),this.getContextStr(),origDuration,holderDuration));
			timeDuration = holderDuration;
		}

		return timeDuration;
	}

	/**
	 * Sums leaf durations recursively, so a group counts its children's durations instead of its
	 * own; a group with an empty child list gives 0.
	 */
	private final int getHolderDuration(DvrPacketHolder holder)
	{
		int duration = 0;
		if(holder.isGroup())
		{
			for(DvrPacketHolder cH : (List<DvrPacketHolder>)(List)holder.getHolders())
			{
				duration += getHolderDuration(cH);
			}
		}
		else
		{
			duration += holder.getDuration();
		}

		return duration;
	}

	/**
	 * Routes a holder to the pending holder of its type (8 audio, 9 video, 18 data) and fills in
	 * any start timecodes and codec details that pending holder still lacks (-1 or null).
	 * startChunk must have run first, because the pending holders are used without null checks;
	 * other types are ignored.
	 */
	public void addToChunk(DvrPacketHolder packetHolder)
	{
		long packetTimecode = packetHolder.getPacketTimecode();
		long packetTimecode90 = packetHolder.getPacketTimecode90();

		long newTimecode = -1;

		if(packetHolder.getType() == 8)
		{
			if(pendingAudioPackets.getCodecInfo() == null)
			{
				pendingAudioPackets.setCodecInfo(packetHolder.getCodecInfo());
			}

			if(pendingAudioPackets.getCodec() == -1)
			{
				pendingAudioPackets.setCodec(packetHolder.getCodec());
			}

			// A zero timecode is not taken as a start, so the first nonzero one in the chunk fills
			// the slot.
			if(pendingAudioPackets.getPacketTimecode() == -1 && packetTimecode != 0)
			{
				pendingAudioPackets.setPacketTimecode(packetTimecode);
			}

			if(pendingAudioPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
			{
				pendingAudioPackets.setPacketTimecode90(packetTimecode90);

				// When the start timecode and the 90-per-unit start disagree by more than one
				// unit, the 90-based value is rounded back and adopted if it is within 3. Example:
				// 1000 with 90200 differ by 200, and round(90200/90) is 1002, within 3, so both
				// holders move to 1002. With 90450 the result, 1005, is too far and the start
				// stays.
				if(Math.abs(packetTimecode*90-packetTimecode90) > 90)
				{
					newTimecode = Math.round(packetTimecode90 / 90.0);
					if(Math.abs(packetTimecode - newTimecode) <= 3)
					{
						pendingAudioPackets.setPacketTimecode(newTimecode);
						packetHolder.setPacketTimecode(newTimecode);
					}
					else
					{
						newTimecode = -1;
					}
				}
			}


			appendHolders(packetHolder,pendingAudioPackets);

			// Set again after appending, so the pending holder ends up with the corrected start.
			if(newTimecode != -1)
				pendingAudioPackets.setPacketTimecode(newTimecode);
		}
		else if(packetHolder.getType() == 9)
		{
			if(pendingVideoPackets.getPacketTimecode() == -1 && packetTimecode != 0)
			{
				pendingVideoPackets.setPacketTimecode(packetTimecode);
			}

			if(pendingVideoPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
			{
				pendingVideoPackets.setPacketTimecode90(packetTimecode90);
			}

			// Codec config packets only replace the video codec info, and set the codec id if it
			// is unset; they are not appended as media.
			if(packetHolder.isCodecConfig())
			{
				IMediaCodecInfo cInfo = packetHolder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(cInfo);
				if(pendingVideoPackets.getCodec() == -1)
				{
					pendingVideoPackets.setCodec(packetHolder.getCodec());
				}
			}
			else
			{
				appendHolders(packetHolder,pendingVideoPackets);
			}
		}
		else if(packetHolder.getType() == 18)
		{
			// The data holder already got its start timecode in startChunk, so only the 90-based
			// start is filled in here.
			if(pendingDataPackets.getPacketTimecode90() == -1 && packetTimecode90 != 0)
			{
				pendingDataPackets.setPacketTimecode90(packetTimecode90);
			}

			appendHolders(packetHolder,pendingDataPackets);
		}
	}

	/**
	 * Flattens one level: a group's children are added one by one (none if its list is null),
	 * while a single holder is added as is.
	 */
	private final void appendHolders(DvrPacketHolder srcHolder, DvrPacketHolder dstHolder)
	{
		if(srcHolder.isGroup())
		{
			List cHs = srcHolder.getHolders();
			if(cHs != null)
			{
				for(DvrPacketHolder cH : (List<DvrPacketHolder>)cHs)
				{
					dstHolder.addHolder(cH);
				}
			}
		}
		else
		{
			dstHolder.addHolder(srcHolder);
		}
	}

	/**
	 * Codec info arriving when no chunk is open is dropped, because there is no pending holder;
	 * the activity time is still refreshed.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio aInfo)
	{
		this.touch(System.currentTimeMillis());

		if (pendingAudioPackets != null)
		{
			pendingAudioPackets.setCodecInfo(aInfo);
		}
	}

	/**
	 * Same as the audio case: the info is dropped when no chunk is open, but the activity time is
	 * still refreshed.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo vInfo)
	{
		this.touch(System.currentTimeMillis());
		
		if (pendingVideoPackets != null)
		{
			pendingVideoPackets.setCodecInfo(vInfo);
		}
	}

	private final long getPacketEndTimecode(long utcTimecode, DvrPacketHolder packetHolder)
	{
		return packetHolder == null ? -1 : packetHolder.getPacketTimecode() + packetHolder.getDuration();
	}
	
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
}
