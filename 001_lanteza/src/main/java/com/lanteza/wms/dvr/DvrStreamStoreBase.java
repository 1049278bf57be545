/*
 * Stores and serves DVR chunks for one stream. It takes batches of audio, video and data packets,
 * checks their timing and maps packet timecodes onto a continuous DVR timeline. It writes each
 * chunk to the file system and the memory cache, then hands the resulting manifest entries to the
 * stream manager. init must run before anything else, because it reads configuration, builds
 * storage, cache, converter, purge controller, chunker and manifest, and seeds the time mapper
 * from the manifest. Recording flags gate the store methods, and reads go through retrieveChunk,
 * which falls through several chunk sources in a fixed order.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	/**
	 * Logger category shared by every log call in this class, including logStateChange.
	 */
	private static final Class<DvrStreamStoreBase> logClass = DvrStreamStoreBase.class;
	
	/**
	 * These three flags are read in initProperties. logStateChanges gates logStateChange,
	 * logRetrievals gates the per-source retrieval logs and the lookup logs in the getters, and
	 * logFailedRetrievals gates logFailedRetrieval.
	 */
	private boolean logStateChanges = false;
	private boolean logRetrievals = false;
	private boolean logFailedRetrievals = false;

	/**
	 * Builds DvrChunk objects from packet holders and is set by initPacketConverter. While it is
	 * null, the store methods produce no chunk and return null or false.
	 */
	protected IDvrPacketConverter packetConverter;
	/**
	 * Maps packet timecodes to DVR time. It is created at the end of init from the manifest's next
	 * DVR time, is remapped by storeChunks when a time reset is detected, and is reset by
	 * resetTimeMap.
	 */
	private DvrTimeMapper timeMapper;

	/**
	 * Largest allowed gap, in packet-timecode units, between the audio and video start times of
	 * one storeChunks batch. It is also the limit for audio-over-video duration clustering and the
	 * threshold for the data-drift warning.
	 */
	protected int allowableAVPacketDelta = 2000;
	/**
	 * Any audio or video duration above this value refuses the whole storeChunks batch; the
	 * default is 120000.
	 */
	protected int allowableMaximumChunkDuration = 120000;
	
	/**
	 * Detail logging for refused batches. maxInvalidChunksLogged caps how many are logged, and a
	 * cap of 0 means no cap. The counter only grows in this class.
	 */
	protected boolean logInvalidChunkDetails = false;
	protected int maxInvalidChunksLogged = 10;
	protected int numInvalidChunksLogged = 0;
	
	/**
	 * Same scheme as the invalid-chunk fields, applied to batches that pass validation.
	 */
	protected boolean logValidChunkDetails = false;
	protected int maxValidChunksLogged = 10;
	protected int numValidChunksLogged = 0;

	//distance between expected and actual packet times to trigger a time reset
	protected int packetDeltaToTriggerTimeReset = 200;
	
	//distance between expected and actual packet times to notify of a time reset
	protected int packetDeltaToNotify = 200;
	
	protected long maxRecordingLengthSeconds = 108 * 1000;

	/**
	 * Optional hook that may replace the upstream UTC anchor in determineUtcTimes. It is only
	 * created when initProperties finds a configured delegate class name.
	 */
	protected IDvrChunkUtcDelegate utcDelegate = null;
	/**
	 * Store-level properties. initProperties layers them over the manager's properties, so a key
	 * set here takes precedence over the manager's value.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamName;
	protected IDvrManifest manifest;
	
	/**
	 * Group size handed to the chunker in init. It is read from configuration with 600 as the
	 * default.
	 */
	protected int chunkGroupingSeconds = 600;
	protected String chunkMemoryCacheClass = FileChunk.getChars(1070 / 173, "");
	protected String purgeControlClass = FileChunk.getChars(857 / 172, "");
	protected IDvrPurgeController purgeController;
	protected DvrArtifactChunker chunker;
	protected IDvrFileSystem fileSystem;
	protected IDvrManifestPersister manifestWriter;
	protected String manifestPersisterClass;
	/**
	 * Stream state flags. canRecord, canPlay and hasEncryption have setters that refresh the
	 * manifest. In this class the recording flags change only through the start, pause, resume and
	 * stop methods, each of which reports the new state to the manager.
	 */
	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;
	protected boolean isRecordingPaused = false;
	protected boolean isRecording = false;
	protected boolean isLive = false;
	protected boolean isManifestLoaded = false;
	protected String contextString = "";
	/**
	 * Guarded by its own monitor rather than the instance lock; notifications iterate over a copy
	 * taken under that monitor.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();
	/**
	 * Packet time expected for the next video chunk, which is the previous start plus its
	 * duration. It stays -1 until the first accepted video batch, which makes that batch count as
	 * a time reset. aNextExpectedPacketTime does the same for audio, and in this class only
	 * storeChunks writes either.
	 */
	protected long vNextExpectedPacketTime = -1;
	protected long aNextExpectedPacketTime = -1;
	/**
	 * Optional in-memory chunk cache. addChunk fills it, and retrieveChunk consults it first and
	 * writes every found chunk back into it.
	 */
	protected IDvrChunkMemoryCache chunkCache;
	protected IDvrStreamManager dvrManager;
	/**
	 * Origin used to find repeater and media-cache sources. It comes from the DVR application
	 * context, with the application instance as fallback when that is empty.
	 */
	protected String repeaterChunkOriginUrl;
	
	/**
	 * Make the repeater and media-cache failure warnings appear only once each. Nothing in this
	 * class clears them after they are set.
	 */
	private boolean repeaterWarned = false;
	private boolean mediaCacheWarned = false;

	/**
	 * Choose the UTC anchor in determineUtcTimes. With useFirstHolderUtc, the audio holder anchors
	 * when present. useAlternateUtc takes the first packet's UTC instead of the holder's value.
	 */
	private boolean useFirstHolderUtc = true;
	private boolean useAlternateUtc = false;
	
	/**
	 * When false, retrieveChunk skips the media-cache source entirely. readerClass names the
	 * random-access reader that source creates.
	 */
	private boolean mediaCacheEnabled = false;
	private String readerClass = FileChunk.getChars(22 + 83, "");
	
	/**
	 * Replaced by a generated random media name when the Cupertino compatibility check is enabled
	 * in initProperties; exposed through getCupertinoMediaName.
	 */
	String cupertinoMediaName = FileChunk.getChars(608 / 165, "");
	
	/**
	 * Starts as the manager's storage window in initProperties and may be overridden by
	 * configuration; returned by getDvrStorageWindowSeconds.
	 */
	protected int dvrWindowSeconds = 0;

	/**
	 * Only stores the manager and stream name. init must run before the other methods, since the
	 * manifest, time mapper, chunker and cache are created there.
	 */
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
	{
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}
	
	/**
	 * The order of steps matters. initProperties sets the cache class and grouping size that
	 * initChunkCaching and the chunker read. The time mapper is seeded only after createManifest,
	 * so a store with recorded content continues from its end. For example, if the manifest's
	 * audio channel reports 10,500 and its video channel 10,480, the mapper starts at 10,500.
	 */
	public void init()
	{
		synchronized (this)
		{
			// Prefix used in every log message of this store, built from the manager's context
			// string and the stream name.
			this.contextString = this.dvrManager.getContextStr() + "" + this.streamName;

			logStateChange(Base64.insert("", 1052 / 175));

			this.initProperties();
			this.initializeStorageSystem();
			this.initChunkCaching();
			this.initPacketConverter();
			this.initPurgeController();
			
			this.chunker = new DvrArtifactChunker(this, this.chunkGroupingSeconds);

			createManifest();
			long firsTimecode = getNextDvrTimeFromManifest();
			this.timeMapper = new DvrTimeMapper(firsTimecode);
		}
	}

	/**
	 * Runs after initProperties and before cache, converter and purge controller are built.
	 * createChunkArtifact and getFileSystem rely on the fileSystem field that storage setup
	 * provides.
	 */
	protected abstract void initializeStorageSystem();
	/**
	 * Runs after the converter and before the chunker. changeCurrentTime does nothing while
	 * purgeController is null.
	 */
	protected abstract void initPurgeController();
	
	/**
	 * Subclasses may override this to supply another converter; storeChunks and storeOnMetadata
	 * use whatever is set here.
	 */
	protected void initPacketConverter()
	{
		this.packetConverter = new DvrPacketConverter();
	}
	
	/**
	 * Uses chunkMemoryCacheClass as read by initProperties, which is why initProperties must run
	 * first.
	 */
	protected void initChunkCaching()
	{
		this.chunkCache = DvrMemoryCacheFactory.createInstance(this, this.chunkMemoryCacheClass);
	}
	
	/**
	 * Reads every tunable from a merged view of manager and store properties, falling back to the
	 * current field value or a fixed default. It then logs the repeater origin and, when info
	 * logging is on, a summary of the timing settings.
	 */
	protected void initProperties()
	{
		DvrApplicationContext dvrApplicationContext = resolveApplicationContext();
		
		// The putAll order gives precedence: manager properties go in first, then this store's
		// own, so a key present in both ends up with the store's value.
		WMSProperties configProps = new WMSProperties();
		configProps.putAll(this.dvrManager.getProperties());
		configProps.putAll(this.properties);
		WMSProperties tmpProps = configProps;
				
		this.chunkGroupingSeconds = tmpProps.getPropertyInt(Base64.insert("", 1 - 53), 600);
		
		this.allowableAVPacketDelta = tmpProps.getPropertyInt(FileChunk.getChars(413 / 78, ""), 2000);
		
		this.allowableMaximumChunkDuration = tmpProps.getPropertyInt(FileChunk.getChars(7 * 43, ""), 120000);
		
		this.packetDeltaToTriggerTimeReset = tmpProps.getPropertyInt(Base64.insert("", 979 / 220), 200);
		this.packetDeltaToNotify = tmpProps.getPropertyInt(FileChunk.getChars(588 / 139, ""), 200);
		
		this.maxInvalidChunksLogged = tmpProps.getPropertyInt(Base64.insert("", 29 * 3), 10);
		this.logInvalidChunkDetails = tmpProps.getPropertyBoolean(Base64.insert("", 9 + 99), this.logInvalidChunkDetails);
		String invalidChunksPattern = tmpProps.getPropertyStr(FileChunk.getChars(79 + 68, ""), null);
		// Detail logging stays on only for streams whose base name equals the configured pattern
		// or matches it as a regular expression. With no pattern set, every stream logs when the
		// flag is on.
		if(this.logInvalidChunkDetails && !StringUtils.isEmpty(invalidChunksPattern))
			this.logInvalidChunkDetails = matchesPattern(this.dvrManager.getStreamBaseName(), invalidChunksPattern);
		
		this.maxValidChunksLogged = tmpProps.getPropertyInt(Base64.insert("", 17 * 27), 10);
		this.logValidChunkDetails = tmpProps.getPropertyBoolean(Base64.insert("", 2 - -34), this.logValidChunkDetails);
		String validChunksPattern = tmpProps.getPropertyStr(Base64.insert("", 21 - 61), null);
		if(this.logValidChunkDetails && !StringUtils.isEmpty(validChunksPattern))
			this.logValidChunkDetails = matchesPattern(this.dvrManager.getStreamBaseName(), validChunksPattern);
		
		this.repeaterChunkOriginUrl = dvrApplicationContext.getRepeaterChunkOriginUrl();
		
		// A missing or empty origin in the DVR application context falls back to the application
		// instance's repeater origin.
		if(this.repeaterChunkOriginUrl == null || this.repeaterChunkOriginUrl.equals(""))
			this.repeaterChunkOriginUrl = this.dvrManager.getApplicationInstance().getRepeaterOriginUrl();
		
		this.chunkMemoryCacheClass = tmpProps.getPropertyStr(Base64.insert("", 3 * 59), "");
		
		this.manifestPersisterClass = tmpProps.getPropertyStr(Base64.insert("", 12 + 69), "");
		
		this.useFirstHolderUtc = tmpProps.getPropertyBoolean(Base64.insert("", 3 * 45), this.useFirstHolderUtc);
		this.useAlternateUtc = tmpProps.getPropertyBoolean(Base64.insert("", -19 - 33), this.useAlternateUtc);
		
		String dvrUtcDelegateClass = tmpProps.getPropertyStr(FileChunk.getChars(29 * 27, ""), "");
		// No delegate is created when the class property is empty. determineUtcTimes then relies
		// only on the holders' own UTC values.
		if(!StringUtils.isEmpty(dvrUtcDelegateClass))
			this.utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, dvrUtcDelegateClass);
		
		this.mediaCacheEnabled = tmpProps.getPropertyBoolean(Base64.insert("", 311 / 52), this.mediaCacheEnabled);
		
		this.readerClass = tmpProps.getPropertyStr(Base64.insert("", 519 / 99), this.readerClass);
		
		this.logStateChanges = tmpProps.getPropertyBoolean(FileChunk.getChars(121 + 56, ""), this.logStateChanges);
		this.logRetrievals = tmpProps.getPropertyBoolean(FileChunk.getChars(-50 - -62, ""), this.logRetrievals);
		this.logFailedRetrievals = tmpProps.getPropertyBoolean(FileChunk.getChars(44 - -42, ""), this.logFailedRetrievals);
		
		// The manager's storage window is taken first so that it serves as the default when
		// configuration does not override it.
		this.dvrWindowSeconds = this.getDvrManager().getDvrStorageWindowSeconds();
		this.dvrWindowSeconds = tmpProps.getPropertyInt(Base64.insert("", 621 / 177), this.dvrWindowSeconds);

		boolean dvrCheckCupertinoCompatible = tmpProps.getPropertyBoolean(Base64.insert("", -58 - -31), false);
		// The random media name is generated only when the check is enabled; otherwise the initial
		// value of cupertinoMediaName stays.
		if(dvrCheckCupertinoCompatible)
			cupertinoMediaName = LiveStreamPacketizerCupertinoUtils.getRandomMediaName(8);
		
		WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
		String msg = String.format(Base64.insert("", -27 - 1), Base64.insert("", 619 / 149), getContextStr(), this.repeaterChunkOriginUrl);
		targLogger.info(msg);
		
		// The summary list is built only when info logging is enabled, so the formatting work is
		// skipped otherwise.
		if (targLogger.isInfoEnabled() == true)
		{
			List<String> propSummary = new ArrayList<String>();
			propSummary.add(String.format(FileChunk.getChars(19 * 29, ""), Base64.insert("", 30 - 27), this.chunkGroupingSeconds));
			propSummary.add(String.format(FileChunk.getChars(653 / 111, ""), FileChunk.getChars(21 * 39, ""), this.allowableAVPacketDelta));
			propSummary.add(String.format(Base64.insert("", 3 + 67), Base64.insert("", 19 * 43), this.packetDeltaToTriggerTimeReset));
			propSummary.add(String.format(FileChunk.getChars(70 + 43, ""), Base64.insert("", 33 * 5), this.packetDeltaToNotify));
			if(dvrCheckCupertinoCompatible)
				propSummary.add(String.format(FileChunk.getChars(-43 - 16, ""), cupertinoMediaName));
			msg = String.format(FileChunk.getChars(6 + 73, ""), Base64.insert("", 25 * 59), getContextStr(), propSummary);
			targLogger.info(msg);
		}
	}
	
	/**
	 * Returns true for an empty pattern, for an exact match, or for a full regular-expression
	 * match through String.matches. A pattern that fails to compile gives false instead of
	 * throwing. The equality test lets a literal name that contains regex metacharacters still
	 * match itself.
	 */
	private final boolean matchesPattern(String streamName, String pattern)
	{
		if(StringUtils.isEmpty(pattern))
			return true;
		
		if(pattern.equals(streamName))
			return true;
		
		try{ return (streamName.matches(pattern)); }
		catch(Exception ex) { return false; }
	}


	/**
	 * Without an application instance, a context built with null is returned, so initProperties
	 * can still ask it for a repeater origin.
	 */
	private final DvrApplicationContext resolveApplicationContext()
	{
		DvrApplicationContext rc = null;
		IApplicationInstance appInstance = getAppInstance();
		if(appInstance == null)
			rc = new DvrApplicationContext(null);
			
		else
			rc = appInstance.getDvrApplicationContext();

		return rc;
	}

	public void shutdown()
	{
	}
	
	/**
	 * Returns the larger of the DVR times the manifest reports for channel 8 (read as audio) and
	 * channel 9 (read as video). It gives 0 for a missing manifest or channel. Example: 10,500 and
	 * 10,480 give 10,500. init, resetTimeMap and the reset branch of storeChunks use it so new
	 * chunks line up after recorded ones.
	 */
	protected long getNextDvrTimeFromManifest()
	{
		long audioDvrTime = 0;
		long videoDvrTime = 0;
		long rc = 0;
		
		if(this.manifest != null)
		{
			DvrChannelManifest audioChannelManifest = this.manifest.getManifestChannel(8);
			if(audioChannelManifest != null)
				audioDvrTime = audioChannelManifest.getDvrTime();
			
			DvrChannelManifest videoChannelManifest = this.manifest.getManifestChannel(9);
			if(videoChannelManifest != null)
				videoDvrTime = videoChannelManifest.getDvrTime();
		}
		
		rc = videoDvrTime;
		if(audioDvrTime > videoDvrTime)
			rc = audioDvrTime;
		
		return rc;
	}
	
	abstract public void createManifest();

	/**
	 * Removes every match of a fixed regular expression from the name; the input must not be null.
	 */
	protected String normalizeStreamName(String originalName)
	{
		String newStreamName = originalName.replaceAll(FileChunk.getChars(62 + 51, ""), "");
		return newStreamName;
	}
	
	/**
	 * This and the other has* queries report false while no manifest exists, instead of failing.
	 */
	public boolean hasVideo()
	{
		boolean rc = false;
		if(this.manifest != null)
			rc = this.manifest.hasVideo();
		return rc;
	}
	
	public boolean hasAudio()
	{
		boolean rc = false;
		if(this.manifest != null)
			rc = this.manifest.hasAudio();
		return rc;
	}
	
	public boolean hasData()
	{
		boolean rc = false;
		if(this.manifest != null)
			rc = this.manifest.hasData();
		return rc;
	}
	
	public boolean hasOnMetadata()
	{
		boolean rc = false;
		if(this.manifest != null)
			rc = this.manifest.hasOnMetadata();
		return rc;
	}
	
	public boolean canRecord()
	{
		return this.canRecord;
	}
	
	/**
	 * The change is ignored while recording, with a warning, but the state log below runs in both
	 * cases. refreshManifest needs the manifest that init creates.
	 */
	public void setCanRecord(boolean canRecord)
	{
		if(!isRecording())
		{
			this.canRecord = canRecord;
			this.manifest.refreshManifest();
		}
		else
		{
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(FileChunk.getChars(-55 - 27, ""), Base64.insert("", -9 - -12), this.getContextStr());
			targLogger.warn(msg);
		}
		logStateChange(Base64.insert("", 709 / 119));
	}
	
	public boolean canPlay()
	{
		return this.canPlay;
	}
	
	/**
	 * Unlike setCanRecord, this applies at any time, including during recording. The manifest must
	 * already exist.
	 */
	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;
		this.manifest.refreshManifest();
		logStateChange(FileChunk.getChars(39 - 2, ""));
	}
	
	public boolean hasEncryption()
	{
		return this.hasEncryption;
	}
	
	public void setHasEncryption(boolean hasEncryption)
	{
		this.hasEncryption = hasEncryption;
		this.manifest.refreshManifest();
		logStateChange(Base64.insert("", 37 * 53));
	}
	
	public boolean isRecordingPaused()
	{
		return this.isRecordingPaused;
	}
	
	public boolean isRecording()
	{
		return this.isRecording;
	}
	
	public boolean isLive()
	{
		return this.isLive;
	}
	
	public boolean isLoaded()
	{
		return this.isManifestLoaded;
	}

	/**
	 * Succeeds only when recording is allowed and not already running, and it marks the stream
	 * live as well. On failure it logs which condition blocked it and returns false without
	 * changing state or notifying the manager.
	 */
	public boolean startRecording()
	{
		boolean canStartRec = false;
		
		if(canRecord()&& !isRecording())
		{
			this.isRecording = true;
			this.isLive = true;
			this.notifyStateChange();
			
			canStartRec = true;
		}
		else
		{
			if(!canRecord())
			{
				WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
				String msg = String.format(Base64.insert("", 33 * 15), FileChunk.getChars(-18 - -44, ""), this.getContextStr());
				targLogger.warn(msg);
			}
			else
			{
				WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
				String msg = String.format(FileChunk.getChars(260 / 42, ""), Base64.insert("", -42 - 45), this.getContextStr());
				targLogger.warn(msg);
			}
		}
		logStateChange(FileChunk.getChars(28 - 42, ""));
		
		return canStartRec;
	}

	/**
	 * Sends the manager a snapshot of the five flags for this stream name. Every successful state
	 * transition calls it after updating the fields.
	 */
	private final void notifyStateChange()
	{
		DvrStreamStoreState stateUpdate = new DvrStreamStoreState(this.isRecording, this.isRecordingPaused, this.isLive, this.canRecord, this.canPlay);
		this.dvrManager.stateChange(this.streamName, stateUpdate);
	}
	
	/**
	 * Does not check isRecording. After setting the flag, it hands the time mapper the manifest's
	 * current DVR time through resetTimeMap. A second pause while paused only warns and returns
	 * false.
	 */
	public boolean pauseRecording()
	{
		boolean canPauseRec = false;
		
		if(!isRecordingPaused())
		{
			this.isRecordingPaused = true;
			this.notifyStateChange();
			this.resetTimeMap();
			
			canPauseRec = true;
		}
		else
		{
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(FileChunk.getChars(51 * 63, ""), FileChunk.getChars(1106 / 178, ""), this.getContextStr());
			targLogger.warn(msg);
		}
		
		logStateChange(FileChunk.getChars(9 * 3, ""));
		return canPauseRec;
	}

	/**
	 * Only clears the pause flag and notifies. No time-map work is done here; storeChunks decides
	 * on a reset when the next batch arrives.
	 */
	public boolean resumeRecording()
	{
		boolean canResumeRec = false;
		
		if(isRecordingPaused())
		{
			this.isRecordingPaused = false;
			this.notifyStateChange();
			
			canResumeRec = true;
		}
		else
		{
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(FileChunk.getChars(43 * 3, ""), Base64.insert("", 47 * 9), this.getContextStr());
			targLogger.warn(msg);
			
		}
		
		logStateChange(Base64.insert("", 281 / 91));
		return canResumeRec;
	}

	/**
	 * Clears the pause flag together with recording and live, so a later startRecording begins
	 * unpaused. It fails with a warning when not recording.
	 */
	public boolean stopRecording()
	{
		boolean canStopRec = false;
		
		if(isRecording())
		{
			this.isRecordingPaused = false;
			this.isRecording = false;
			this.isLive = false;

			this.notifyStateChange();
			
			canStopRec = true;
		}
		else
		{
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(FileChunk.getChars(91 + 12, ""), FileChunk.getChars(-2 - -50, ""), this.getContextStr());
			targLogger.warn(msg);
		}
		
		logStateChange(FileChunk.getChars(182 / 56, ""));
		
		return canStopRec;
	}

	public void start()
	{
	}

	/**
	 * Only touches the time mapper. The next-expected packet times are kept, so the next batch is
	 * still compared with the last accepted one.
	 */
	public void reset()
	{
		synchronized (this)
		{
			this.resetTimeMap();
		}
	}

	/**
	 * Stores one batch of video, audio and data packets, any of which may be null. It returns the
	 * manifest chunk index used, or -1 when the batch is refused or a time maps below zero.
	 * Validation, time mapping and chunk writing happen under the instance lock. The collected
	 * entries are handed to the manager, and any reset notice is sent, after the lock is released.
	 */
	public long storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder)
	{
		int chunkIndex = -1;
		boolean invalidChunksFound = false;
		boolean resetTime = false;
		boolean notifyTimeReset = false;

		long previousPacketTime = 0;
		long previousDvrTime = 0;
		TimeMapRecord forcedTimeMapRecord = null;
		// Entries are collected in this order: an optional time-map entry, then the video, audio,
		// codec and data entries. They are handed to the manager as one list.
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		
		// This check runs before taking the lock. It logs the video packet timecode, or -1 when
		// there is no video holder, and stores nothing.
		if(!this.canRecord() || !this.isRecording() || this.isRecordingPaused())
		{
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			long packetTimecode = (videoHolder != null) ? videoHolder.getPacketTimecode() : -1;
			String msg = String.format(Base64.insert("", 111 - 76), Base64.insert("", 64 - 46), this.getContextStr(), packetTimecode, videoDuration);
			targLogger.info(msg);

			logStateChange(FileChunk.getChars(871 / 148, ""));
			return -1;
		}
		
		// Starts at -1 and keeps the largest start time among the entries produced. It stays -1 if
		// no chunk entry is created.
		long maxStartTimecode = -1;
		
		synchronized (this)
		{
			//read packet times
			boolean hasAudioInfo = false;
			boolean hasVideoInfo = false;
			boolean hasDataInfo = false;
			
			long audioTime = 0;
			long videoTime = 0;
			long dataTime = 0;
			
			if(audioHolder != null)
			{
				hasAudioInfo = true;
				audioTime = audioHolder.getPacketTimecode();
			}
			
			if(videoHolder != null)
			{
				hasVideoInfo = true;
				videoTime = videoHolder.getPacketTimecode();
			}
			
			if(dataHolder != null)
			{
				hasDataInfo = true;
				dataTime = dataHolder.getPacketTimecode();
			}
			
			// UTC times for all holders are derived up front. The reset branch, the three store
			// calls and the codec entry all take their UTC values from this result.
			DvrRelatedTimecodes recomputedTimes = determineUtcTimes(audioHolder, videoHolder, dataHolder);
			
			if(hasVideoInfo)
			{
				// A zero or negative duration refuses the batch. The checks keep running so that
				// every problem of the batch is logged before returning.
				if(!(videoDuration > 0))
				{
					WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
					String msg = String.format(Base64.insert("", 987 / 251), Base64.insert("", 35 * 13), this.getContextStr(), videoDuration);
					targLogger.warn(msg);

					invalidChunksFound = true;
				}
			}
			
			if(hasAudioInfo)
			{
				if(!(audioDuration > 0))
				{
					WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
					String msg = String.format(Base64.insert("", 114 + 27), FileChunk.getChars(531 / 121, ""), this.getContextStr(), audioDuration);
					targLogger.warn(msg);

					invalidChunksFound = true;
				}
			}

			if(hasVideoInfo)
			{
				// Example: with the default limit of 120000, a video duration of 130000 refuses
				// the batch.
				if(videoDuration > this.allowableMaximumChunkDuration)
				{
					WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
					String msg = String.format(Base64.insert("", 649 / 134), Base64.insert("", 51 * 47), this.getContextStr(), videoDuration, this.allowableMaximumChunkDuration);
					targLogger.warn(msg);

					invalidChunksFound = true;
				}
			}
			
			if(hasAudioInfo)
			{
				if(audioDuration > this.allowableMaximumChunkDuration)
				{
					WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
					String msg = String.format(Base64.insert("", 631 / 91), FileChunk.getChars(37 * 55, ""), this.getContextStr(), audioDuration, this.allowableMaximumChunkDuration);
					targLogger.warn(msg);

					invalidChunksFound = true;
				}
			}
			
			if(hasAudioInfo && hasVideoInfo)
			{
				// Example with the default 2000: an audio start of 50,000 and a video start of
				// 52,500 differ by 2,500, so the batch is refused.
				long packetDelta = Math.abs(audioTime - videoTime);
				if(packetDelta > this.allowableAVPacketDelta)
				{
					WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
					String msg = String.format(FileChunk.getChars(20 + 51, ""), Base64.insert("", -57 - -38), this.getContextStr(), packetDelta, this.allowableAVPacketDelta, audioTime, videoTime);
					targLogger.warn(msg);

					invalidChunksFound = true;
				}
				else
				{
					//test for clustering
					long clusteringDelta = audioDuration - videoDuration;  //positive indicates clustering
					// Only durations count here. Audio of 12,500 against video of 10,000 gives
					// 2,500, which is over the default 2,000 and refused. A longer video never
					// fails this test because the difference is then negative.
					if(clusteringDelta > this.allowableAVPacketDelta)
					{
						WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
						String msg = String.format(FileChunk.getChars(15 * 59, ""), FileChunk.getChars(39 * 27, ""), this.getContextStr(), clusteringDelta, this.allowableAVPacketDelta, audioDuration, videoDuration);
						targLogger.warn(msg);

						invalidChunksFound = true;
					}
				}
			}
			
			if(invalidChunksFound)
			{
				// Detail logging is capped by maxInvalidChunksLogged, except that a cap of 0 logs
				// every refused batch.
				if(this.logInvalidChunkDetails && ((this.numInvalidChunksLogged < this.maxInvalidChunksLogged) || (this.maxInvalidChunksLogged == 0)))
				{
					this.numInvalidChunksLogged++;
					this.logChunk(Level.WARN, FileChunk.getChars(918 / 202, ""), videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);
				}
				// Refusal happens before any expected-time update or remap, so the next batch is
				// still compared with the last accepted one.
				return -1;
			}

			// Same cap rule as for refused batches: a cap of 0 logs every accepted batch.
			if(this.logValidChunkDetails && ((this.numValidChunksLogged < this.maxValidChunksLogged) || (this.maxValidChunksLogged == 0)))
			{
				this.numValidChunksLogged++;
				this.logChunk(Level.INFO, Base64.insert("", 85 - 60), videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);
			}
			
			//check for data timecode sync issues.
			//data chunks take the video timecode, or the audio timecode when there is no video
			
			if(hasVideoInfo && hasDataInfo)
			{
				// A data timecode further than allowableAVPacketDelta from video only produces a
				// warning. Either way the data chunk takes the video time, so it maps to the same
				// DVR time as the video chunk.
				long packetDelta = Math.abs(videoTime - dataTime);
				if(packetDelta > this.allowableAVPacketDelta)
				{
					WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
					String msg = String.format(Base64.insert("", -62 - 28), Base64.insert("", 61 * 61), this.getContextStr(), this.allowableAVPacketDelta, videoTime, dataTime);
					targLogger.warn(msg);
				}
				dataTime = videoTime;
			}
			else if(hasAudioInfo && hasDataInfo)
			{
				// Without video, data is checked against audio and then takes the audio time in
				// the same way.
				long packetDelta = Math.abs(audioTime - dataTime);
				if(packetDelta > this.allowableAVPacketDelta)
				{
					WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
					String msg = String.format(Base64.insert("", 49 * 29), Base64.insert("", 24 - 7), this.getContextStr(), this.allowableAVPacketDelta, audioTime, dataTime);
					targLogger.warn(msg);
				}
				dataTime = audioTime;
			}		
			
			//check if packet times have reset
			if(hasVideoInfo)
			{
				// The first video batch after construction always triggers a reset with
				// notification, because the expected time is still -1.
				if(this.vNextExpectedPacketTime == -1)
				{
					resetTime = true;
					notifyTimeReset = true;
				}
				else
				{
					// Example with both thresholds at 200: an expected 20,000 and an actual 20,150
					// keep the mapping. An actual 20,350 differs by 350, so it remaps and
					// notifies. Raising packetDeltaToNotify to 1,000 would make that jump remap
					// without a notice.
					long packetDelta = Math.abs(this.vNextExpectedPacketTime - videoTime);
					if(packetDelta > this.packetDeltaToTriggerTimeReset)
					{
						resetTime = true;
						if(packetDelta > this.packetDeltaToNotify)
							notifyTimeReset = true;
					}
				}
			}
			
			// Audio is tested the same way; either stream alone can trigger the reset and the
			// notice.
			if(hasAudioInfo)
			{
				if(this.aNextExpectedPacketTime == -1)
				{
					resetTime = true;
					notifyTimeReset = true;
				}
				else
				{
					long packetDelta = Math.abs(this.aNextExpectedPacketTime - audioTime);
					if(packetDelta > this.packetDeltaToTriggerTimeReset)
					{
						resetTime = true;
						if(packetDelta > this.packetDeltaToNotify)
							notifyTimeReset = true;
					}
				}
			}

			// The index is fetched once, before any entry is built, so the time-map entry and
			// every chunk entry of this batch share it.
			chunkIndex = this.manifest.getNextChunkIndex();
			
			if(resetTime)
			{
				// The new mapping ties the manifest's current DVR time to the earlier of the two
				// packet times, or to the only one present. Example: a manifest at 600,000 with
				// audio at 5,000 and video at 5,020 picks audio, so packet time 5,000 maps to DVR
				// 600,000.
				long manifestLastEndTime = getNextDvrTimeFromManifest();
				
				//we have a packet time reset
				boolean useAudioForReset = false;
				
				if(hasAudioInfo && hasVideoInfo)
				{
					//select the lesser of the two
					if(audioTime < videoTime)
						useAudioForReset = true;
				}
				else
				{
					if(hasAudioInfo)
						useAudioForReset = true;
				}

				//remap time
				previousPacketTime = this.timeMapper.getPacketTime();  //get previous packet time.
				previousDvrTime =  this.timeMapper.getDvrTime(); //get previous dvr time.
				
				long newPacketTime = 0;
				long newUtcTime = 0;
				
				if(useAudioForReset)
				{
					newPacketTime = audioTime;
					newUtcTime = recomputedTimes.a;
				}
				else
				{
					newPacketTime = videoTime;
					newUtcTime = recomputedTimes.v;
				}

				WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
				String msg = String.format(Base64.insert("", 111 + 20), FileChunk.getChars(126 - 46, ""), this.getContextStr(), previousDvrTime, previousPacketTime, manifestLastEndTime, newPacketTime, newUtcTime);
				targLogger.info(msg);				

				this.timeMapper.setMapping(manifestLastEndTime, newPacketTime);
				
				// The remap is recorded as the first entry of the list, ahead of the chunk entries
				// whose DVR times depend on it.
				TimeMapRecord timeMapRecord = new TimeMapRecord(manifestLastEndTime, newPacketTime, newUtcTime);

				//now add the remap packet to the list of entries
				entries.add(new DvrManifestTimeMapEntry(this.manifest.getNextTimeMapIndex(), chunkIndex, manifestLastEndTime, newPacketTime, newUtcTime, timeMapRecord));
			}

			//map the time for the given packet timecodes
			long dvrAudioTime = -1;
			long dvrVideoTime = -1;
			long dvrDataTime = -1;

			if(hasVideoInfo)
			{
				// The expected time for the next video batch is start plus duration, so 40,000
				// plus 2,000 gives 42,000. It is set before the negativity check below.
				dvrVideoTime = this.timeMapper.getDvrTime(videoTime);
				this.vNextExpectedPacketTime = videoTime + videoDuration;
				// A negative DVR time stops the batch with -1 before any chunk is written.
				if(dvrVideoTime < 0)
				{
					WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
					String msg = String.format(FileChunk.getChars(55 * 21, ""), Base64.insert("", 126 + 47), this.getContextStr(), dvrVideoTime);
					targLogger.warn(msg);

					return -1;
				}
			}
			
			if(hasAudioInfo)
			{
				this.aNextExpectedPacketTime = audioTime + audioDuration;

				dvrAudioTime = this.timeMapper.getDvrTime(audioTime);
				if(dvrAudioTime < 0)
				{
					WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
					String msg = String.format(FileChunk.getChars(-4 - -51, ""), FileChunk.getChars(892 / 221, ""), this.getContextStr(), dvrAudioTime);
					targLogger.warn(msg);

					return -1;
				}
			}
			
			if(hasDataInfo)
			{
				// Data uses the video or audio time adopted above, so its DVR time equals theirs.
				dvrDataTime = this.timeMapper.getDvrTime(dataTime);
				if(dvrDataTime < 0)
				{
					WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
					String msg = String.format(FileChunk.getChars(1220 / 206, ""), FileChunk.getChars(63 * 15, ""), this.getContextStr(), dvrDataTime);
					targLogger.warn(msg);

					return -1;
				}
			}

			MediaCodecInfoVideo firstVideoInfo = null;
			MediaCodecInfoAudio firstAudioInfo = null;
			boolean getCodecEntry = false;
			
			
			if(hasVideoInfo)
			{
				// A new codec entry is wanted when no codec entry covers this DVR time, or when
				// the covering entry's video codec differs from the holder's. Codec info of
				// another type is ignored and leaves firstVideoInfo null.
				IMediaCodecInfo info = videoHolder.getCodecInfo();
				if(info != null)
				{
					if(info instanceof MediaCodecInfoVideo)
					{
						MediaCodecInfoVideo value = (MediaCodecInfoVideo)info;
						firstVideoInfo = value;
						
						DvrManifestCodecEntry existingEntry = manifest.getCodecEntryForTime(dvrVideoTime);
						
						if(existingEntry == null)
							getCodecEntry = true;
						else
						{
							if(existingEntry instanceof DvrManifestCodecEntry)
							{
								DvrManifestCodecEntry codecEntry = existingEntry;
								
								if(!value.equals(codecEntry.getVideoCodec()))
									getCodecEntry = true;
							}
						}
					}
				}

				// The chunk is stored whether or not codec info was found. Only a non-null entry
				// is added to the list and counted in maxStartTimecode.
				DvrManifestEntry videoEntry = this.storeVideoChunk(chunkIndex, dvrVideoTime, videoTime, recomputedTimes.v, videoDuration, videoHolder);
				if(videoEntry != null)
				{
					entries.add(videoEntry);
					maxStartTimecode = maxStartTimecode(maxStartTimecode, videoEntry);
				}
			}
			
			if(hasAudioInfo)
			{
				IMediaCodecInfo info = audioHolder.getCodecInfo();
				if(info != null)
				{
					if(info instanceof MediaCodecInfoAudio)
					{
						MediaCodecInfoAudio value = (MediaCodecInfoAudio)info;
						firstAudioInfo = value;
						
						// Audio is checked against the codec entry at its own DVR time; a change
						// on either stream is enough to request a new codec entry.
						DvrManifestCodecEntry existingEntry = manifest.getCodecEntryForTime(dvrAudioTime);
						
						if(existingEntry == null)
							getCodecEntry = true;
						else
						{
							if(existingEntry instanceof DvrManifestCodecEntry)
							{
								DvrManifestCodecEntry codecEntry = existingEntry;
								
								if(!value.equals(codecEntry.getAudioCodec()))
									getCodecEntry = true;
							}
						}
					}
				}
				
				DvrManifestEntry audioEntry = this.storeAudioChunk(chunkIndex, dvrAudioTime, audioTime, recomputedTimes.a, audioDuration, audioHolder);
				if(audioEntry != null)
				{
					entries.add(audioEntry);
					maxStartTimecode = maxStartTimecode(maxStartTimecode, audioEntry);
				}
			}

			if(getCodecEntry)
			{
				// The codec entry starts at the earliest of the audio and video values when both
				// exist. Video-only keeps the video defaults, and audio-only switches to the audio
				// values. A stream without matching codec info contributes null to the entry.
				long dvrCodecTime = dvrVideoTime;
				long packetTime = videoTime;
				long codecUtcTime = recomputedTimes.v;
				
				if(hasAudioInfo && hasVideoInfo)
				{
					dvrCodecTime = Math.min(dvrAudioTime, dvrVideoTime);
					packetTime = Math.min(audioTime, videoTime);
					codecUtcTime = Math.min(recomputedTimes.a, recomputedTimes.v);
				
				}
				else if(hasAudioInfo)
				{
					dvrCodecTime = dvrAudioTime;
					packetTime = audioTime;
					codecUtcTime = recomputedTimes.a;
				}
				
				DvrManifestCodecEntry codecEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), dvrCodecTime, packetTime, codecUtcTime, firstAudioInfo, firstVideoInfo);
				if(codecEntry != null)
					entries.add(codecEntry);
			}
			
			if(hasDataInfo)
			{
				// The data duration is replaced by a positive video duration, or failing that a
				// positive audio duration. The caller's dataDuration is used only when neither
				// applies.
				if(hasVideoInfo && (videoDuration > 0))
					dataDuration = videoDuration;
				else if(hasAudioInfo && (audioDuration > 0))
					dataDuration = audioDuration;
					
				DvrManifestEntry dataEntry = this.storeDataChunk(chunkIndex, dvrDataTime, dataTime, recomputedTimes.d, dataDuration, dataHolder);
				if(dataEntry != null)
				{
					entries.add(dataEntry);
					maxStartTimecode = maxStartTimecode(maxStartTimecode, dataEntry);
				}
				
			}
			
			// Moves the purge controller's current time to the latest chunk start of this batch.
			this.changeCurrentTime(maxStartTimecode);
		}
		
		// The manager receives the entries outside the instance lock. The list can hold only a
		// time-map or codec entry when every store step returned null.
		this.dvrManager.addManifestEntries(this.streamName, entries);
		
		//notify the manager of a time reset
		if(notifyTimeReset)
		{
			// The notice carries the mapping that was in force before the remap. It is sent only
			// for a first batch or when the jump exceeded packetDeltaToNotify.
			dvrManager.notifyTimeReset(this, previousDvrTime, previousPacketTime, forcedTimeMapRecord);
		}
		
		// Runs after every accepted batch, including ones that produced no chunk entry.
		this.stopIfMaximumRecordingReached();
		
		return chunkIndex;

	}
	
	/**
	 * Hook that does nothing here; subclasses may override it to end recording.
	 */
	protected void stopIfMaximumRecordingReached() {
	}

	/* calculate the UTC time for the given input times
	 * 
	 */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder audioHolder, DvrPacketHolder videoHolder, DvrPacketHolder dataHolder)
	{
		//compute UTC times
		boolean hasAudioInfo = false;
		// Picks one upstream UTC value as anchor and derives the others by adding packet-time
		// differences. Example with the audio anchor: audio UTC 9,000,000, audio time 40,000,
		// video time 40,033 and data time 40,010 give video UTC 9,000,033 and data UTC 9,000,010.
		boolean hasVideoInfo = false;
		boolean hasDataInfo = false;
		
		// The -1 values stay for missing holders, and the first-packet values stay -1 when that
		// packet carries no DVR UTC.
		long audioUtc = -1;
		long videoUtc = -1;
		
		//UTC time carried by the first packet of each holder
		long initialAudioUtc = -1;
		long initialVideoUtc = -1;
		
		long audioTime = 0;
		long videoTime = 0;
		long dataTime = 0;
		
		if(audioHolder != null)
		{
			hasAudioInfo = true;
			audioTime = audioHolder.getPacketTimecode();
			audioUtc = audioHolder.getUtcTimecode();
			initialAudioUtc = getFirstPacketUtcTime(audioHolder);
		}
		
		if(videoHolder != null)
		{
			hasVideoInfo = true;
			videoTime = videoHolder.getPacketTimecode();
			videoUtc = videoHolder.getUtcTimecode();
			initialVideoUtc = getFirstPacketUtcTime(videoHolder);
		}
		
		if(dataHolder != null)
		{
			hasDataInfo = true;
			dataTime = dataHolder.getPacketTimecode();
		}
		
		// The data value starts at -1 and is filled in only when a data holder exists.
		DvrRelatedTimecodes rc = new DvrRelatedTimecodes(audioUtc, videoUtc, -1);
		
		long upstreamUtcTime;
		
		// With useFirstHolderUtc on and audio present, audio anchors; otherwise video anchors.
		// useAlternateUtc swaps the holder's UTC for its first packet's UTC, which is -1 when that
		// packet is not a DvrAMFPacket.
		if(hasAudioInfo && useFirstHolderUtc)
		{
			upstreamUtcTime = audioUtc;
			if(this.useAlternateUtc)
				upstreamUtcTime = initialAudioUtc;
		}
		else
		{
			upstreamUtcTime = videoUtc;
			if(this.useAlternateUtc)
				upstreamUtcTime = initialVideoUtc;
		}
		
		if(this.utcDelegate != null)
		{
			AMFPacket audioPacket = DvrPacketHolder.getFirstPacket(audioHolder);
			AMFPacket videoPacket = DvrPacketHolder.getFirstPacket(videoHolder);
			
			// The delegate receives the chosen anchor together with all raw UTC inputs and first
			// packets, and its return value becomes the anchor.
			upstreamUtcTime = utcDelegate.determineUtcTime(upstreamUtcTime, audioUtc, initialAudioUtc, audioPacket, videoUtc, initialVideoUtc, videoPacket);
		}

		//compute remaining utc times by finding the difference between the given utc and gathered packet timecodes
		
		if(hasAudioInfo && useFirstHolderUtc)
		{
			// This branch condition matches the anchor choice above, so the anchoring stream gets
			// the unshifted value and the others are offset from it.
			rc.a = upstreamUtcTime;
			if(hasVideoInfo)
			{
				long diff = videoTime - audioTime;
				rc.v = upstreamUtcTime + diff;
			}
			
			if(hasDataInfo)
			{
				long diff = dataTime - audioTime;
				rc.d = upstreamUtcTime + diff;
			}
		}
		else
		{
			rc.v = upstreamUtcTime;
			if(hasAudioInfo)
			{
				long diff = audioTime - videoTime;
				rc.a = upstreamUtcTime + diff;
			}

			if(hasDataInfo)
			{
				long diff = dataTime - videoTime;
				rc.d = upstreamUtcTime + diff;
			}
		}
		
		return rc;
	}
	
	private final long getFirstPacketUtcTime(DvrPacketHolder holder)
	{
		long rc = -1;
		// Returns -1 when there is no first packet or when it is not a DvrAMFPacket.
		AMFPacket p = DvrPacketHolder.getFirstPacket(holder);
		if(p != null && p instanceof DvrAMFPacket)
			rc = ((DvrAMFPacket)p).getUtcTime();
		return rc;
	}

	/* used for dvr debug logs
	 */
	protected void logChunk(Level severity, String debugMsg, int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder)
	{
		WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
		// Prefixes the message with this store's context string before handing it to the shared
		// debug logger.
		DvrDebugUtils.logChunk(targLogger, severity, String.format(FileChunk.getChars(1239 / 245, ""), this.getContextStr(), debugMsg), videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);
	}
	
	/**
	 * Stores one metadata packet at the DVR time the manifest reports for channel 9, the channel
	 * getNextDvrTimeFromManifest reads as video. It returns false for a null packet, when not
	 * recording, when that time is negative, or when no chunk is produced. Unlike storeChunks, the
	 * entry goes straight to the manager through addOnMetadataChunk.
	 */
	public boolean storeOnMetadata(long timecode, long utcTimecode, AMFPacket packet)
	{
		if(packet == null)
		{
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(Base64.insert("", 1493 / 226), FileChunk.getChars(37 + 109, ""), this.getContextStr(), timecode);
			targLogger.warn(msg);
			
			return false;
		}
		
		if(!this.canRecord() || !this.isRecording() || this.isRecordingPaused())
		{
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(FileChunk.getChars(1094 / 166, ""), FileChunk.getChars(7 * 7, ""), this.getContextStr(), packet.getAbsTimecode());
			targLogger.info(msg);

			logStateChange(Base64.insert("", 43 + 98));
			return false;
		}

		DvrChunk dvrOnMetadataChunk = null;
		// The packet is placed at the channel's current DVR time; its timecode is not passed
		// through the time mapper.
		long dvrTime = this.manifest.getDvrTime(9);
		if(dvrTime >= 0)
		{
			if(this.packetConverter != null)
				dvrOnMetadataChunk = this.packetConverter.createDvrOnMetadataChunk(dvrTime, timecode, packet);
		}
		else
		{
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(FileChunk.getChars(1039 / 191, ""), FileChunk.getChars(125 - 120, ""), this.getContextStr(), dvrTime);
			targLogger.error(msg);

			return false;
		}
		
		if(dvrOnMetadataChunk != null)
		{
			this.addOnMetadataChunk(dvrTime, timecode, utcTimecode, dvrOnMetadataChunk, packet);
		}
		else
		{
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(FileChunk.getChars(4 + 126, ""), Base64.insert("", -12 - -43), this.getContextStr(), timecode);
			targLogger.warn(msg);
			
			return false;
			
		}
		
		return true;
	}
	
	/**
	 * Returns null for a null or empty holder, or when the converter yields no chunk. Otherwise
	 * the written entry carries the holder's encryptions. storeVideoChunk follows the same steps
	 * with the video converter.
	 */
	protected DvrManifestEntry storeAudioChunk(int chunkIndex, long dvrTime, long packetTimecode, long utcTimecode, int duration, DvrPacketHolder packetHolder)
	{
		Base64.insert("", 36 + 21);
		DvrChunk dvrAudioChunk = null;
		if(packetHolder == null || (packetHolder.getPacketCount() <= 0))
		{
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(FileChunk.getChars(5 + 61, ""), FileChunk.getChars(83 + 104, ""), Base64.insert("", 97 + 103), this.getContextStr(), duration);
			targLogger.warn(msg);
			
			return null;
		}
		
		if(this.packetConverter != null)
			dvrAudioChunk = this.packetConverter.createDvrAudioChunk(dvrTime, chunkIndex, duration, packetHolder);
		if(dvrAudioChunk != null)
		{
			DvrManifestChunkEntry entry = this.addChunk(packetHolder.getType(), dvrTime, packetTimecode, utcTimecode, duration, chunkIndex, dvrAudioChunk);
			entry.setEncryptions(packetHolder.getEncryptions());
			return entry;
		}
		else
		{
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(Base64.insert("", 7 - 30), FileChunk.getChars(17 * 29, ""), FileChunk.getChars(42 + 21, ""), this.getContextStr(), dvrTime, duration);
			targLogger.warn(msg);
			
			return null;
		}
	}
	
	protected DvrManifestEntry storeVideoChunk(int chunkIndex, long dvrTime, long packetTimecode, long utcTimecode, int duration, DvrPacketHolder packetHolder)
	{
		FileChunk.getChars(37 * 57, "");
		DvrChunk dvrVideoChunk = null;
		if(packetHolder == null || (packetHolder.getPacketCount() <= 0))
		{
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(Base64.insert("", 279 / 84), FileChunk.getChars(65 + 42, ""), FileChunk.getChars(57 * 21, ""), this.getContextStr(), duration);
			targLogger.warn(msg);
			
			return null;
		}
		
		if(this.packetConverter != null)
			dvrVideoChunk = this.packetConverter.createDvrVideoChunk(dvrTime, chunkIndex, duration, packetHolder);
		if(dvrVideoChunk != null)
		{
			DvrManifestChunkEntry entry = this.addChunk(packetHolder.getType(), dvrTime, packetTimecode, utcTimecode, duration, chunkIndex, dvrVideoChunk);
			entry.setEncryptions(packetHolder.getEncryptions());
			return entry;
		}
		else
		{
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(Base64.insert("", 464 / 73), FileChunk.getChars(8 - 23, ""), FileChunk.getChars(31 * 7, ""), this.getContextStr(), dvrTime, duration);
			targLogger.warn(msg);
			
			return null;
		}
	}

	/**
	 * Like the audio and video variants, except that a negative duration is refused with an error,
	 * zero is accepted, and no encryptions are copied onto the entry.
	 */
	protected DvrManifestEntry storeDataChunk(int chunkIndex, long dvrTime, long packetTimecode, long utcTimecode, int duration, DvrPacketHolder packetHolder)
	{
		Base64.insert("", 21 + 36);
		DvrChunk dvrDataChunk = null;
		if(packetHolder == null || (packetHolder.getPacketCount() <= 0))
		{
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(Base64.insert("", -3 - 4), FileChunk.getChars(-2 - 8, ""), FileChunk.getChars(1 - -30, ""), this.getContextStr(), duration);
			targLogger.warn(msg);
			
			return null;
		}

		if(duration < 0)
		{
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(FileChunk.getChars(93 + 120, ""), FileChunk.getChars(8 - 55, ""), FileChunk.getChars(925 / 206, ""), this.getContextStr(), duration);
			targLogger.error(msg);
			
			return null;
		}

		if(this.packetConverter != null)
			dvrDataChunk = this.packetConverter.createDvrDataChunk(dvrTime, chunkIndex, duration, packetHolder);
		if(dvrDataChunk != null)
		{
			return this.addChunk(packetHolder.getType(), dvrTime, packetTimecode, utcTimecode, duration, chunkIndex, dvrDataChunk);
		}
		else
		{
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(Base64.insert("", 61 * 37), FileChunk.getChars(2 + 102, ""), Base64.insert("", 613 / 110), this.getContextStr(), dvrTime, duration);
			targLogger.warn(msg);
			
			return null;
		}
	}

	
	/**
	 * Add chunk data to the dvr store and cache.
	 * @param packetType
	 * @param dvrTime
	 * @param packetTimecode
	 * @param utcTimecode
	 * @param duration
	 * @param chunkIndex
	 * @param dvrChunk
	 */
	protected DvrManifestChunkEntry addChunk(int packetType, long dvrTime, long packetTimecode, long utcTimecode, int duration, int chunkIndex, DvrChunk dvrChunk)
	{
		// Listeners hear about the chunk before it is written and again after it is cached. The
		// entry spans dvrTime to dvrTime plus duration, so 60,000 and 2,000 give 60,000 to 62,000.
		this.notifyPreChunkAdded(this);
		
		DvrChunkArtifact chunkArtifact = this.createChunkArtifact(packetType, dvrTime, dvrChunk);

		long start = dvrTime;
		long end = start + duration;
		DvrManifestChunkEntry rc = new DvrManifestChunkEntry(packetType, chunkIndex, start, end, packetTimecode, utcTimecode, chunkArtifact);
		
		if(this.chunkCache != null)
			this.chunkCache.addToCache(rc, dvrChunk);
		
		this.notifyPostChunkAdded(this);
		
		return rc;
	}
	
	protected void addOnMetadataChunk(long dvrTime, long packetTimecode, long utcTimecode, DvrChunk dvrChunk, AMFPacket metadataPacket)
	{
		// The artifact uses packet type 0 for its file name, and the index comes from the
		// manifest's metadata counter. The entry is sent to the manager at once as a one-element
		// list and is not put into the memory cache.
		this.notifyPreChunkAdded(this);
		
		DvrChunkArtifact chunkArtifact = this.createChunkArtifact(0, dvrTime, dvrChunk);

		long start = dvrTime;
		int chunkIndex = this.manifest.getNextMetadataIndex();
		DvrManifestOnMetadataEntry rc = new DvrManifestOnMetadataEntry(chunkIndex, start, packetTimecode, utcTimecode, chunkArtifact, metadataPacket.getData());
		
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(rc);
		this.dvrManager.addManifestEntries(this.streamName, entries);
		
		this.notifyPostChunkAdded(this);
	}

	/**
	 * Writes the chunk under the group container that the chunker picks for its DVR time, creating
	 * the container when absent. It returns null only when that creation fails. A file already at
	 * the target name is deleted first; a failed delete is only warned about and the write still
	 * goes ahead.
	 */
	protected DvrChunkArtifact createChunkArtifact(int packetType, long dvrTime, DvrChunk dvrChunk)
	{
		DvrChunkArtifact rc = null;
		
		String parentContainer = this.chunker.determineChunkGroupIdentifier(dvrTime);
		if(!this.fileSystem.exists(parentContainer))
		{
			if(!this.fileSystem.createContainer(parentContainer))
			{
				String msg = String.format(Base64.insert("", 490 / 142), Base64.insert("", 41 * 29), this.getContextStr(), parentContainer);
				WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
				targLogger.error(msg);
				return null;
			}
		}

		//build the chunk filename into the artifact
		String artifactName = this.buildChunkFileName(packetType, dvrTime, dvrChunk);

		//check if a file with that name exists
		// and delete it if it does
		String artifactIdentifier = parentContainer + IDvrFileSystem.separator + artifactName;
		if(this.fileSystem.exists(artifactIdentifier))
		{
			if(!this.fileSystem.delete(artifactIdentifier))
			{
				String msg = String.format(FileChunk.getChars(338 / 96, ""), this.getContextStr(), artifactIdentifier);
				WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
				targLogger.warn(msg);
			}
		}
			
		
		//flush the chunk to the filesystem at the specified location and filename
		try
		{
			// Write failures are logged with their exception instead of being thrown, so addChunk
			// still builds an entry.
			DvrChunkWriterUtils.persistChunk(this, this.dvrManager.getApplicationInstance(), artifactIdentifier, dvrChunk);
		}
		catch (Exception e)
		{
			String msg = String.format(Base64.insert("", 7 * 7), Base64.insert("", 625 / 142), this.getContextStr(), artifactIdentifier);
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			targLogger.error(msg, e);
			
			artifactIdentifier = null;
		}
		
		long size = this.fileSystem.getSize(artifactIdentifier);
		
		// The file system's size is stored as an int in the artifact.
		rc = new DvrChunkArtifact(parentContainer, artifactName, (int)size);
		
		return rc;
	}
	
	private final String buildChunkFileName(int packetType, long dvrTime, DvrChunk dvrChunk)
	{
		// Splits DVR milliseconds into hours, minutes, seconds and milliseconds, so 3,723,456
		// gives 1, 2, 3 and 456. Packet types 0, 8, 9 and 18 each pick their own format, and any
		// other type keeps the default. All formats receive the same four values in that order.
		long hours = dvrTime / (60 * 60 * 1000);
		long totalMinutes = dvrTime % (60 * 60 * 1000);
		long minutes = totalMinutes / (60 * 1000);
		long totalSeconds = totalMinutes % (60 * 1000);
		long seconds =  totalSeconds / 1000;
		long milliseconds = totalSeconds % 1000;

		String formatString = Base64.insert("", 53 - -24);
		
		switch (packetType)
		{
			case 0:
				formatString = Base64.insert("", 95 + 45);
				break;
			
			case 8:
				formatString = FileChunk.getChars(31 * 37, "");
				break;
				
			case 9:
				formatString = Base64.insert("", -18 - -16);
				break;

			case 18:
				formatString = FileChunk.getChars(49 * 43, "");
				break;

			default:
				break;
		}
		
		String rc = String.format(formatString, hours, minutes, seconds, milliseconds);
		
		return rc;
	}

	/**
	 * Looks up an entry by its exact time key and returns null when there is no manifest or the
	 * entry is not a chunk entry. Lookup and retrieval run under the instance lock, so they wait
	 * for storeChunks and purges.
	 */
	public DvrChunk getDvrChunkAtTime(int packetType, long dvrTime)
	{
		DvrChunk rc = null;

		if(this.manifest == null)
		{
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(Base64.insert("", -37 - -61), Base64.insert("", 54 - 21), this.getContextStr(), packetType, dvrTime);
			targLogger.debug(msg);
			
			return rc;
		}

		synchronized (this)
		{
			DvrManifestChunkEntry entry = null;
			DvrManifestEntry generic = this.manifest.getRecordedEntryByTimeKey(packetType, dvrTime);
			if((generic != null) && generic instanceof DvrManifestChunkEntry)
			{
				entry = (DvrManifestChunkEntry)generic;
				rc = this.retrieveChunk(entry);
			}
			if(this.logRetrievals)
			{
				WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
				String msg = String.format(Base64.insert("", 45 * 19), FileChunk.getChars(97 + 111, ""), this.getContextStr(), packetType, dvrTime, generic, rc);
				targLogger.info(msg);
			
			}
		}
		return rc;
	}
	
	/**
	 * Snaps to the closest chunk start for the type. Example: dvrTime 10,050 with a closest start
	 * of 10,000 differs by 50, so a timeGap of 100 returns that chunk and a timeGap of 40 returns
	 * null.
	 */
	public DvrChunk getDvrChunkNearTime(int packetType, long dvrTime, long timeGap)
	{
		DvrChunk rc = null;

		if(this.manifest == null)
		{
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(Base64.insert("", 53 * 3), Base64.insert("", 31 * 3), this.getContextStr(), packetType, dvrTime, timeGap);
			targLogger.debug(msg);
			
			return rc;
		}

		synchronized (this)
		{
			long closestTimecode = this.getClosestStartTime(packetType, dvrTime);
			long timeDiff = Math.abs(dvrTime - closestTimecode);
			
			if(timeDiff <= timeGap)
			{
				DvrManifestChunkEntry entry = null;
				DvrManifestEntry generic = this.manifest.getRecordedEntryByTimeKey(packetType, closestTimecode);
				if((generic != null) && generic instanceof DvrManifestChunkEntry)
				{
					entry = (DvrManifestChunkEntry)generic;
					rc = this.retrieveChunk(entry);
				}
				
				if(this.logRetrievals)
				{
					WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
					String msg = String.format(Base64.insert("", -6 - 55), Base64.insert("", 56 + 63), this.getContextStr(), packetType, dvrTime, timeGap, closestTimecode, generic, rc);
					targLogger.info(msg);
				
				}
				
			}
			else
			{
				if(this.logRetrievals)
				{
					WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
					String msg = String.format(Base64.insert("", 416 / 110), Base64.insert("", 34 - 42), this.getContextStr(), packetType, dvrTime, timeGap, closestTimecode);
					targLogger.info(msg);
				
				}
			}
		}
		return rc;
	}
	
	/**
	 * Same as the time lookups but keyed by index. The entry is logged along with the result when
	 * logRetrievals is on.
	 */
	public DvrChunk getDvrChunkByIndex(int packetType, int index)
	{
		DvrChunk rc = null;

		if(this.manifest == null)
		{
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(Base64.insert("", 11 + 72), Base64.insert("", 140 / 32), this.getContextStr(), packetType, index);
			targLogger.debug(msg);
			
			return rc;
		}

		synchronized (this)
		{
			DvrManifestEntry entry = this.manifest.getRecordedEntryByIndex(packetType, index);
			if((entry != null) && entry instanceof DvrManifestChunkEntry)
				rc = this.retrieveChunk((DvrManifestChunkEntry)entry);
			if(this.logRetrievals)
			{
				WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
				String msg = String.format(Base64.insert("", 320 / 83), FileChunk.getChars(99 + 35, ""), this.getContextStr(), packetType, index, entry, rc);
				targLogger.info(msg);
			
			}
		}
		return rc;
	}
	
	/**
	 * Sources are tried in this order: the memory cache, the subclass store, the media cache when
	 * enabled, then the repeater origins. Any chunk found is written back into the memory cache,
	 * including one that came from it. A total miss is logged only when logFailedRetrievals is on.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry entry)
	{
		DvrChunk rc = null;
		if(entry == null)
			return rc;
		
		//first try the memory cache if we have one
		rc = this.retrieveChunkFromMemoryCache(entry);
		if(this.logRetrievals && rc != null)
			logRetrieval(Base64.insert("", 45 * 49), entry, rc);
		
		if(rc == null)
		{
			rc = this.retrieveChunkFromDvrStore(entry);
			if(this.logRetrievals && rc != null)
				logRetrieval(Base64.insert("", -95 + 104), entry, rc);
		}
		
		if((rc == null) && this.mediaCacheEnabled)
		{
			rc = this.retrieveChunkFromMediaCache(entry);
			if(this.logRetrievals && rc != null)
				logRetrieval(Base64.insert("", 5 * 5), entry, rc);
		}

		if(rc == null)
		{
			rc = this.retrieveChunkFromRepeater(entry);
			if(this.logRetrievals && rc != null)
				logRetrieval(FileChunk.getChars(51 - -33, ""), entry, rc);
		}
		
		//if we have a chunk let's add it back to the cache
		if(rc != null)
			this.addChunkToMemoryCache(entry, rc);

		if(this.logFailedRetrievals && rc == null)
			logFailedRetrieval(FileChunk.getChars(621 / 169, ""), entry);
		
		return rc;
	}
	
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry entry)
	{
		DvrChunk rc = null;
		
		if(entry == null)
			return rc;
		
		if(this.chunkCache != null)
			rc = this.chunkCache.retrieveRawChunk(entry);
		
		return rc;
	}
	
	protected void addChunkToMemoryCache(DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		if((entry == null) || (chunk == null))
			return;
		
		if(this.chunkCache != null)
			this.chunkCache.addToCache(entry, chunk);
	}
	
	/**
	 * The subclass's own persistent store, consulted after the memory cache.
	 */
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry);
	
	/**
	 * Tries each repeater origin over HTTP in turn and stops at the first that yields a chunk. The
	 * request path combines the origin's application, the stream name, the entry type and the
	 * index. Both warnings share repeaterWarned, so only the first of them is ever logged.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry entry)
	{
		DvrChunk rc = null;
		
		LiveMediaStreamURL[] targetURLs = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, this.dvrManager.getApplicationInstance(), this.streamName);
		if((targetURLs == null) || targetURLs.length == 0) 
		{
			if(!this.repeaterWarned)
			{
				WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
				String msg = String.format(FileChunk.getChars(343 / 56, ""), Base64.insert("", 49 - -6), this.getContextStr());
				targLogger.warn(msg);
				
				this.repeaterWarned = true;
			}
			return null;

		}
		
		for(LiveMediaStreamURL targetURL : targetURLs)
		{
			String path = String.format(FileChunk.getChars(51 - -5, ""), targetURL.getApplication(), this.streamName, entry.type, entry.index);
			String server = String.format(Base64.insert("", 35 + 112), targetURL.getDomain(), targetURL.getPort());
			String httpEndpoint = String.format(FileChunk.getChars(97 - 89, ""), server);
			
			HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
			reader.init(httpEndpoint, path);
			
			byte[] chunkData = reader.read();
			rc = deserializeChunk(chunkData);
			
			if(rc != null)
				break;
		}

		if(rc == null)
		{
			if(!this.repeaterWarned)
			{
				WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
				String msg = String.format(Base64.insert("", 53 + 105), FileChunk.getChars(-25 - -47, ""), this.getContextStr());
				targLogger.warn(msg);
				
				for(LiveMediaStreamURL targetUrl : targetURLs)
				{
					String msgDetail = String.format(FileChunk.getChars(5 * 37, ""), Base64.insert("", 37 - -58), this.getContextStr(), targetUrl.toString().replace(Base64.insert("", 23 * 45), ""));
					targLogger.warn(msgDetail);
				
				}
				
				this.repeaterWarned = true;
			}
		}
		
		return rc;
	}

	/**
	 * Tries each origin in turn through a random-access reader named by readerClass, opened on a
	 * disconnected stream whose name is built from a prefix, the server and the same path pieces
	 * as the repeater. A missing reader skips to the next origin. Exceptions are logged and the
	 * next origin is tried.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry entry)
	{
		DvrChunk rc = null;
		
		if(!this.mediaCacheEnabled)
			return rc;
	
		LiveMediaStreamURL[] targetURLs = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl, this.dvrManager.getApplicationInstance(), this.streamName);
		if((targetURLs == null) || targetURLs.length == 0) 
		{
			if(!this.mediaCacheWarned)
			{
				WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
				String msg = String.format(Base64.insert("", 37 - -62), Base64.insert("", -65 - -46), this.getContextStr());
				targLogger.warn(msg);
				
				this.mediaCacheWarned = true;
			}
			return null;

		}
		
		for(LiveMediaStreamURL targetURL : targetURLs)
		{
			String name = String.format(FileChunk.getChars(-37 - -52, ""), targetURL.getApplication(), this.streamName, entry.type, entry.index);
			String server = String.format(FileChunk.getChars(-52 - 55, ""), targetURL.getDomain(), targetURL.getPort());
			String.format(FileChunk.getChars(41 * 57, ""), server);
		
			try
			{
				IApplicationInstance appInstance = this.dvrManager.getApplicationInstance();
				String appStoragePath = appInstance.getStreamStoragePath();
				MediaStreamMap streamMap = appInstance.getStreams();
				
				String prefix = Base64.insert("", 835 / 226);
				String storePath = prefix + "" + server + "" + name;
				String oldName = null;
				String extension = Base64.insert("", 108 + 56);
				String queryString = "";
								
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streamMap, 0, new WMSProperties());
				stream.setName(storePath, oldName, extension, queryString, 0.0, -1.0, 1);
				IRandomAccessReader mediaReader = RandomAccessReaderFactory.createInstance(appInstance, this.readerClass, appStoragePath, storePath, extension, stream);
				
				if(mediaReader == null)
				{
					WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
					String msg = String.format(FileChunk.getChars(352 / 69, ""), FileChunk.getChars(-33 - -59, ""), this.getContextStr(), this.readerClass);
					targLogger.error(msg);
					
					continue;
				}
				
				if(mediaReader.exists())
				{
					try {mediaReader.open();} catch (IOException e) {e.printStackTrace();}
					// The whole object is read in one call into a buffer sized from the reader's
					// length.
					int chunkDataLength = (int)mediaReader.length();
					byte[] chunkData = new byte[chunkDataLength];
					mediaReader.read(chunkData, 0, chunkDataLength);
					try {mediaReader.close();} catch (IOException e) {e.printStackTrace();}
					rc = deserializeChunk(chunkData);
				}
			}
			catch (Exception e)
			{
				WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
				String msg = String.format(Base64.insert("", 17 * 7), FileChunk.getChars(-47 + 83, ""), this.getContextStr(), e.getMessage());
				targLogger.error(msg, e);
				
				rc = null;
			}

			if(rc != null)
				break;
		}

		if(rc == null)
		{
			if(!this.mediaCacheWarned)
			{
				WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
				String msg = String.format(Base64.insert("", 1193 / 177), Base64.insert("", 7 - -8), this.getContextStr());
				targLogger.warn(msg);
				
				for(LiveMediaStreamURL targetUrl : targetURLs)
				{
					String msgDetail = String.format(Base64.insert("", 45 - 48), FileChunk.getChars(61 * 23, ""), this.getContextStr(), targetUrl.toString().replace(Base64.insert("", 33 * 51), ""));
					targLogger.warn(msgDetail);
				
				}
				
				this.mediaCacheWarned = true;
			}
		}
		
		return rc;
	}

	/**
	 * The source string says where the chunk was found; the message also shows the entry's type
	 * and index.
	 */
	protected void logRetrieval(String source, DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
		String msg = String.format(FileChunk.getChars(1086 / 180, ""), Base64.insert("", 1610 / 231), source, this.getContextStr(), entry.getType(), entry.getIndex(), entry, chunk);
		targLogger.info(msg);
		
	}

	/**
	 * Besides the missed entry, this logs the first and last recorded entries of the same type,
	 * showing the range the manifest held at the time of the miss.
	 */
	protected void logFailedRetrieval(String message, DvrManifestChunkEntry entry)
	{
		WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
		String msg = String.format(FileChunk.getChars(61 + 44, ""), FileChunk.getChars(2 - 60, ""), message, this.getContextStr(), entry.getType(), entry.getIndex(), entry);
		targLogger.warn(msg);
		
		IDvrManifest manifest = getManifest();
		if(manifest != null)
		{
			String firstEntry = "";
			String lastEntry = "";
			DvrManifestEntry manifestEntry = manifest.getFirstEntry(entry.getType());
			if(manifestEntry != null)
			{
				firstEntry = String.format(FileChunk.getChars(51 * 3, ""), manifestEntry.getIndex(), manifestEntry);
				
			}
			manifestEntry = manifest.getLastRecordedEntry(entry.getType());
			if(manifestEntry != null)
			{
				lastEntry = String.format(Base64.insert("", 21 * 47), manifestEntry.getIndex(), manifestEntry);
			}
			
			msg = String.format(Base64.insert("", -10 - 27), FileChunk.getChars(75 + 96, ""), message, this.getContextStr(), firstEntry, lastEntry);
			targLogger.warn(msg);
			
		}
	}
	
	/**
	 * Only the first block of the deserialized holder is used. Null or empty data, or a holder
	 * with no blocks, gives null.
	 */
	private final DvrChunk deserializeChunk(byte[] data)
	{
		DvrChunk rc = null;
		if(data != null && data.length > 0)
		{
			DvrRawChunksHolder holder = new DvrRawChunksHolder();
			holder.deserialize(data);
			List<DvrRawChunkBlock> blocks = holder.getBlockList();
			if( !blocks.isEmpty() )
				rc = blocks.get(0).getChunk();
		}
		return rc;
	}
	
	/**
	 * Returns the recorded manifest entry with the given packet type and index, or null.
	 * 
	 * @param packetType
	 * @param chunkIndex
	 * @return DvrManifestEntry
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int packetType, int chunkIndex)
	{
		// Unlike the chunk getters, this reads the manifest without taking the instance lock. A
		// miss is logged at debug level and returns null.
		DvrManifestEntry rc = null;

		if(this.manifest == null)
		{
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(Base64.insert("", 41 * 47), FileChunk.getChars(-53 + 101, ""), this.getContextStr(), packetType, chunkIndex);
			targLogger.debug(msg);
			
			return rc;
		}

		rc = this.manifest.getRecordedEntryByIndex(packetType, chunkIndex);

		if(rc == null)
		{
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(Base64.insert("", 681 / 214), Base64.insert("", 67 + 45), this.getContextStr(), packetType, chunkIndex);
			targLogger.debug(msg);
			
		}

		return rc;
	}
	
	/**
	 * Returns the live manifest entries for the given packet type and time, up to the given limit.
	 * 
	 * @param packetType
	 * @param packetTime
	 * @param limit
	 * @return List<DvrManifestEntry>
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int packetType, long packetTime, int limit)
	{
		// Returns null when no manifest exists; otherwise the manifest query runs under the
		// instance lock.
		List<DvrManifestEntry> rc = null;

		if(this.manifest == null)
		{
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(Base64.insert("", -65 - 50), FileChunk.getChars(847 / 187, ""), this.getContextStr(), packetType, packetTime);
			targLogger.debug(msg);
			
			return rc;
		}
		synchronized (this)
		{
			rc = this.manifest.getLiveEntriesWithLimit(packetType, packetTime, limit);
		}

		return rc;
	}

	/**
	 * Returns the recorded manifest entries for the given packet type and time, up to the given limit.
	 * 
	 * @param packetType
	 * @param packetTime
	 * @param limit
	 * @return List<DvrManifestEntry>
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int packetType, long packetTime, int limit)
	{
		// Same locking and null rule as getLiveEntriesWithLimit, applied to recorded entries.
		List<DvrManifestEntry> rc = null;

		if(this.manifest == null)
		{
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(FileChunk.getChars(548 / 158, ""), Base64.insert("", 45 * 33), this.getContextStr(), packetType, packetTime);
			targLogger.debug(msg);
			
			return rc;
		}
		synchronized (this)
		{
			rc = this.manifest.getRecordedEntriesWithLimit(packetType, packetTime, limit);
		}
		
		return rc;
	}
	
	/**
	 * Reset the time map to the next DVR time based on the manifest.
	 */
	protected void resetTimeMap()
	{
		// Does nothing before init creates the mapper. pauseRecording and reset both call this.
		if(this.timeMapper == null)
			return;
		
		long manifestLastDvrTime = this.getNextDvrTimeFromManifest();
		
		WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
		String msg = String.format(Base64.insert("", 27 - 38), Base64.insert("", 91 - 33), this.getContextStr(), manifestLastDvrTime);
		targLogger.info(msg);
		
		this.timeMapper.resetNextDvrTime(manifestLastDvrTime);
	}
	
	/**
	 * Find the starting time of the chunk closest to the given <code>packetTimecode</code>
	 * for the given channel type.
	 * 
	 * @param packetType
	 * @param packetTimecode
	 * @return
	 */
	public long getClosestStartTime(int packetType, long packetTimecode)
	{
		// Requires the manifest to exist. getDvrChunkNearTime calls this while holding the
		// instance lock.
		return this.manifest.getClosestStartTime(packetType, packetTimecode);
	}
	
	private final long maxStartTimecode(long existingMaxStartTm, DvrManifestEntry newEntry)
	{
		// Example: an existing -1 and a new entry starting at 30,000 give 30,000. A null entry
		// leaves the existing value.
		long rc = existingMaxStartTm;

		if(newEntry != null)
		{
			long newEntryStartTm = newEntry.getStartTimecode();
			if(newEntryStartTm > existingMaxStartTm)
				rc = newEntryStartTm;
		}
		
		return rc;
	}
	
	/**
	 * Changes the purge controller's current DVR time to the given <code>packetTimecode</code>,
	 * unless it is earlier than the current time.
	 * @param packetTimecode
	 */
	protected void changeCurrentTime(long packetTimecode)
	{
		if(this.purgeController == null)
			return;
		
		long currentTime = this.purgeController.getCurrentTime();
		// Example: with a current time of 30,000, a new time of 28,000 is warned about and
		// ignored, so the purge controller's time never moves backwards.
		if(packetTimecode < currentTime)
		{
			WMSLogger targLogger = WMSLoggerFactory.getLogger(logClass);
			String msg = String.format(FileChunk.getChars(243 / 72, ""), Base64.insert("", 33 * 7), this.getContextStr(), currentTime, packetTimecode);
			targLogger.warn(msg);
			
			return;
		}
		
		this.purgeController.setCurrentDvrTime(packetTimecode);
	}
	
	/**
	 * Remove the given range of manifest entries from the manifest and the DVR store.
	 * @param groups
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup groups)
	{
		// A null or empty group returns before any listener is told. The pre-notice goes out
		// before the lock and the post-notice after it, with the removed entries, or null when no
		// manifest exists. The manifest decides which entries go, and removeArtifacts deletes
		// their stored chunks under the lock.
		if(groups == null || groups.isEmpty())
			return;

		this.notifyPreChunksPurged(this, groups);

		List<DvrManifestEntry> removedEntries = null;
		
		synchronized (this)
		{
			if(this.manifest != null)
			{
				ArrayList<DvrManifestEntry> entriesToRemove = new ArrayList<DvrManifestEntry>();
				
				for(DvrManifestEntryRange range : groups.ranges)
				{
					entriesToRemove.addAll(this.manifest.getRecordedEntriesInRange(range));	
				}

				
				removedEntries = this.manifest.purgeEntries(groups); //purge the manifest based on the map provided				
				this.removeArtifacts(removedEntries);
			}
		}
		
		this.notifyPostChunksPurged(this, groups, removedEntries);
	}

	/**
	 * Delete the artifacts in the DVR store associated with the given list of <code>entries</code>.
	 * @param entries
	 */
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> entries);
	
	public void addDvrChunkListener(IDvrStoreChunkListener listener)
	{
		// Adds under the list's monitor; the list does not reject duplicates, so a listener added
		// twice is notified twice.
		synchronized(this.dvrChunkListeners)
		{
			this.dvrChunkListeners.add(listener);
		}
	}
	
	public void removeDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized(this.dvrChunkListeners)
		{
			this.dvrChunkListeners.remove(listener);
		}
	}
	
	final void notifyPreChunkAdded(IDvrStreamStore store)
	{
		// Each notify method passes this store rather than its store argument. Listeners run on a
		// copy outside the list's monitor, so one can add or remove listeners without disturbing
		// the loop.
		ArrayList<IDvrStoreChunkListener> targListeners = this.copyChunkListeners();
		for(IDvrStoreChunkListener targListener : targListeners)
			targListener.preChunkAdded(this);
	}
	
	final void notifyPostChunkAdded(IDvrStreamStore store)
	{
		ArrayList<IDvrStoreChunkListener> targListeners = this.copyChunkListeners();
		for(IDvrStoreChunkListener targListener : targListeners)
			targListener.postChunkAdded(this);
	}

	final void notifyPreChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup groups)
	{
		ArrayList<IDvrStoreChunkListener> targListeners = this.copyChunkListeners();
		for(IDvrStoreChunkListener targListener : targListeners)
			targListener.preChunksPurged(this, groups);
	}

	final void notifyPostChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup groups, List<DvrManifestEntry> entries)
	{
		ArrayList<IDvrStoreChunkListener> targListeners = this.copyChunkListeners();
		for(IDvrStoreChunkListener targListener : targListeners)
			targListener.postChunksPurged(this, groups, entries);
	}
	
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		ArrayList<IDvrStoreChunkListener> rc = null;
		synchronized (this.dvrChunkListeners)
		{
			// The copy is taken under the same monitor that add and remove use.
			rc = new ArrayList<IDvrStoreChunkListener>(this.dvrChunkListeners);
		}
		return rc;
	}
	
	public String getStreamName()
	{
		return this.streamName;
	}
	
	public String getContextStr()
	{
		// Built in init; empty before init runs.
		return this.contextString;
	}

	public DvrTimeMapper getTimeMapper()
	{
		return this.timeMapper;
	}
	
	public IDvrPurgeController getPurgeController()
	{
		return this.purgeController;
	}

	public int getDvrStorageWindowSeconds()
	{
		return this.dvrWindowSeconds;
	}
	
	public IDvrChunker getChunker()
	{
		return this.chunker;
	}
	
	public IDvrFileSystem getFileSystem()
	{
		return this.fileSystem;
	}
	
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public IApplicationInstance getAppInstance()
	{
		// Fetched from the manager on each call; resolveApplicationContext handles a null result.
		return this.dvrManager.getApplicationInstance();
	}
	
	public IDvrManifest getManifest()
	{
		return this.manifest;
	}
	
	public IDvrStreamManager getDvrManager()
	{
		return this.dvrManager;
	}
	
	public void addManifestEntries(List<DvrManifestEntry> entries)
	{
		// No lock is taken here, and the manifest must already exist.
		this.manifest.addToManifest(entries);
	}

	public String getCupertinoMediaName() {
		return this.cupertinoMediaName;
	}
	
	private final void logStateChange(String context)
	{
		// Does nothing unless logStateChanges is on; otherwise it logs the context label with all
		// five state flags.
		if(!this.logStateChanges)
			return;
		
		String msg = String.format(FileChunk.getChars(203 / 62, ""), this.getContextStr(), context, isRecording, isRecordingPaused, isLive, canRecord, canPlay);
		WMSLogger targLogger = WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass);
		targLogger.info(msg);
		
	}
	
	@Override
	public String toString()
	{
		// Includes the load, play, record, encryption and recording flags, the stream name and the
		// store-level properties.
		String rc = String.format(Base64.insert("", 23 * 47), FileChunk.getChars(47 * 53, ""), this.isManifestLoaded, this.canPlay, this.canRecord, this.hasEncryption, this.isRecording, this.isRecordingPaused, this.streamName, this.properties); 
		return rc;
	}


}
