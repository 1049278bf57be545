package com.lanteza.wms.dvr;

/**
 * Receives a store's recording state changes, and time resets together with their record.
 */
public interface IDvrRecordingListener
{
	public void recordingPaused(IDvrStreamStore stream);

	public void recordingStopped(IDvrStreamStore stream);

	public void recordingResumed(IDvrStreamStore stream);

	public void recordingReset(IDvrStreamStore stream);

	public void recordingStarted(IDvrStreamStore stream);

	public void timeReset(IDvrStreamStore stream, long numSec, long numFrames, TimeMapRecord record);
}
