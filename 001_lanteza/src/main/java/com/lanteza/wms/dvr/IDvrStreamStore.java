package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

/**
 * One recorded version of a stream, with its manifest, chunker, file system and purge controller.
 */
public interface IDvrStreamStore
{
	public void init();

	public void shutdown();

	public boolean hasVideo();

	public boolean hasAudio();

	public boolean canRecord();

	public void setCanRecord(boolean canRecord);

	public boolean canPlay();

	public void setCanPlay(boolean canPlay);

	public boolean hasEncryption();

	public void setHasEncryption(boolean hasEncryption);

	public boolean isRecordingPaused();

	public boolean isRecording();

	public boolean isLive();

	public boolean isLoaded();

	public boolean startRecording();

	public boolean pauseRecording();

	public boolean resumeRecording();

	public boolean stopRecording();

	public void reset();

	/**
	 * Each packet holder is paired with the duration just before it, in the order video, audio,
	 * data.
	 */
	public long storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder);

	public boolean storeOnMetadata(long timecode, long utcTimecode, AMFPacket packet);

	public DvrChunk getDvrChunkNearTime(int packetType, long dvrTime, long timeGap);

	public DvrChunk getDvrChunkByIndex(int packetType, int index);

	public DvrManifestEntry getRecordedEntryByIndex(int packetType, int chunkIndex);

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int packetType, long packetTime, int limit);

	public long getClosestStartTime(int packetType, long packetTimecode);

	/**
	 * Takes a range group such as the one DvrInternalManifest.getEntriesToPurge builds.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup groups);

	public String getStreamName();

	public String getContextStr();

	public IDvrPurgeController getPurgeController();

	public int getDvrStorageWindowSeconds();

	public IDvrChunker getChunker();

	public IDvrFileSystem getFileSystem();

	public WMSProperties getProperties();

	public IApplicationInstance getAppInstance();

	public IDvrManifest getManifest();

	public IDvrStreamManager getDvrManager();

	public void addManifestEntries(List<DvrManifestEntry> entries);
}
