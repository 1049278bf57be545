package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Sink for chunk contents. The isPacketize methods report which media types it takes.
 */
public interface ICupertinoChunkWriter
{
	public void startChunk(int chunkMediaType, int chunkSubType, int chunkVariant, long timecode);
	public void endChunk(long timecode);
	public void addToChunk(CupertinoPacketHolder holder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
}
