package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	/**
	 * A chunk is opened with the stream mode, the audio and video stream ids and a start timecode,
	 * and closed with its end timecode.
	 */
	public void startChunk(int streamMode, int audioStreamId, int videoStreamId, long timecode);
	public void endChunk(long timecode);
	public void addToChunk(SanJosePacketHolder packetHolder);
	public void setMetaData(SanJosePacketHolder packetHolder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
}
