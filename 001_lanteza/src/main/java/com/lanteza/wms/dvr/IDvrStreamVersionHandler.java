package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

/**
 * Decides which versioned store of a base stream to record to or play from, and whether an
 * archived version is loaded, handled or deleted.
 */
public interface IDvrStreamVersionHandler
{
	public String getArchiveStrategy(IDvrStreamManager dvrStreamManager, String baseStreamName);

	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager dvrStreamManager, String streamName);

	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager dvrStreamManager, String streamName);

	public boolean handleArchivedStream(IDvrStreamManager dvrStreamManager, String baseStreamName, String streamVersionName, SortedSet<Integer> versions, DvrManifestHolder mfh);

	public boolean shouldLoadArchivedStream(IDvrStreamManager dvrStreamManager, String baseStreamName, String streamVersionName, SortedSet<Integer> versions, DvrManifestHolder mfh);

	public boolean shouldDeleteArchivedStream(IDvrStreamManager dvrStreamManager, IDvrStreamStore streamStore);
}
