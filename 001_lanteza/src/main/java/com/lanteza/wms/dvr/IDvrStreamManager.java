package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

/**
 * Owns the DVR stores under one base stream name: the store being recorded, the default store for
 * streaming, and any stores loaded from archive.
 */
public interface IDvrStreamManager
{
	public String getStreamBaseName();

	public IDvrStreamStore getRecordingStreamStore();

	public void setRecordingStreamStore(IDvrStreamStore streamStore);

	public void setDefaultStreamingStore(IDvrStreamStore streamStore);

	public IDvrStreamStore getDefaultStreamingStore();

	public List<IDvrStreamStore> getStreamStores();

	public IDvrStreamStore getHighestVersionedStore();

	public IDvrStreamStore getStreamStore(String commonStreamName);

	public IDvrStreamStore startRecording();

	public IDvrStreamStore stopRecording();

	public IDvrStreamStore pauseRecording();

	public IDvrStreamStore resumeRecording();

	public IDvrStreamStore loadArchivedStore(String commonStreamName, DvrManifestHolder holder);

	public void resetStream(IMediaStream stream);

	public void resetStream();

	public boolean canRecord();

	public boolean isRecording();

	public boolean isRecordingPaused();

	/**
	 * Each packet holder is paired with the timescale just before it, in the order video, audio,
	 * data.
	 */
	public long storeChunks(int videoTimescale, DvrPacketHolder videoPacketHolder, int audioTimescale, DvrPacketHolder audioPacketHolder, int dataTimescale, DvrPacketHolder dataPacketHolder);

	public boolean storeOnMetadata(long videoTimescale, long audioTimescale, AMFPacket metaData);

	public void addDvrRecordingListener(IDvrRecordingListener dvrRecordingListener);

	/**
	 * oldTime and newTime are passed on together with the record that marks the reset.
	 */
	public void notifyTimeReset(IDvrStreamStore streamStore, long oldTime, long newTime, TimeMapRecord timeRecord);

	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean didDeleteFS);

	public IApplicationInstance getApplicationInstance();

	public WMSProperties getProperties();

	public int getDvrStorageWindowSeconds();

	public int getMinimumAvailableChunks();

	public String getArchiveStrategy();

	public String getDvrStorageDir();

	public IDvrStreamVersionHandler getStreamVersionHandler();

	public String getDvrFileSystemClass();

	public void addRepeaterHeartBeatItem();

	public void stateChange(String storeName, DvrStreamStoreState state);

	public void initialManifest(String storeName, IDvrManifest manifest);

	public void initialManifestEnd(String storeName);

	public void purgeManifestEntries(String storeName, DvrManifestEntryRangeGroup rangeGroup);

	public void addManifestEntries(String storeName, List<DvrManifestEntry> entries);

	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();

	public String getEncryptionRepeaterSharedSecret();

	public String getContextStr();

	public void touch(long time);
}
