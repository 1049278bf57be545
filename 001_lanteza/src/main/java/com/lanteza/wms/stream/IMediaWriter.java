package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream stream);
	/**
	 * Each times or durations list goes with the packet list of the same kind; the two flags reset
	 * the audio and video clocks.
	 */
	public void writePackets(List videoPackets, List videoTimes, List videoDurations, List audioPackets, List audioTimes, List dataPackets, List dataTimes, boolean resetAudioClock, boolean resetVideoClock);
	public void putMetaData(String name, AMFData data);
	public void setVersionFile(boolean versionFile);
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public long getDuration();
}
