package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Writes held packets into a chunk opened by startChunk and closed by endChunk. The canRecord
 * methods report which packet types this writer takes.
 */
public interface IDvrPacketWriter
{
	public void sendOnMetadata(long timecode, AMFPacket metaDataPacket);

	public void startChunk(int chunkNumber, int videoCodecId, int audioCodecId, long timecode, long timecode90);

	public void endChunk(long timecode, long timecode90);

	public void addToChunk(DvrPacketHolder packetHolder);

	public void setCodecInfoAudio(MediaCodecInfoAudio aInfo);

	public void setCodecInfoVideo(MediaCodecInfoVideo vInfo);

	public boolean canRecordAudio();

	public boolean canRecordVideo();

	public boolean canRecordData();
}
