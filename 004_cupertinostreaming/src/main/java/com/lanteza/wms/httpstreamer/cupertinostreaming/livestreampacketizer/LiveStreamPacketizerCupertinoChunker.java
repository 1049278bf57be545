package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

// Writes the packets of one VOD chunk into a Cupertino chunk as transport stream (or packed audio) blocks
public class LiveStreamPacketizerCupertinoChunker
{
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	private int audioGroupCount = LiveStreamPacketizerCupertino.AUDIOGROUPCOUNT;
	private boolean enableDataEvents = true;

	/**
	 * Blocks are written in this order: header, header ID3, media in list order, leftover audio,
	 * footer ID3.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, boolean audioOnly, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packetList, int videoCodec, int audioCodec, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter)
	{
		int streamMode = chunk.getStreamMode();
		boolean packedAudio = (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC || streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3);

		// An empty list falls back to the chunk start times 90. For example, 2000 becomes 180000.
		long startTimecode90 = packetList.isEmpty() ? chunk.getStartTimecode()*90 : packetList.get(0).getTimecode90();
		// Packed audio starts with an ID3 timestamp tag instead of PAT/PMT. getTSHeader also sets
		// the PCR PID, so it must run before any media.
		byte[] header = packedAudio ? tsPacketizer.getAudioID3TagHeader(startTimecode90) : tsPacketizer.getTSHeader(videoCodec, audioCodec);
		chunk.addBlock(header, 0, header.length);

		if (enableDataEvents && id3FramesHeader != null && !id3FramesHeader.isEmpty())
			addData(chunk, id3FramesHeader, packedAudio, startTimecode90);

		// Audio packets are grouped into one PES per audioGroupCount packets.
		CupertinoPacketHolder audioGroup = null;
		long lastTimecode90 = startTimecode90;
		for(CupertinoPacketHolder holder : packetList)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null)
				continue;
			lastTimecode90 = holder.getTimecode90();
			int type = packet.getType();
			if (type == 8)
			{
				int codec = FLVUtils.getAudioCodec(packet);
				boolean codecConfig = FLVUtils.isAudioCodecConfig(packet);
				CupertinoPacketHolder audioHolder = new CupertinoPacketHolder(packet, 8, codec, codecConfig, holder.getTimecode90()/90, holder.getTimecode90());
				if (audioGroup == null)
					audioGroup = new CupertinoPacketHolder(null, 8, codec, false, holder.getTimecode90()/90, holder.getTimecode90());
				audioGroup.addHolder(audioHolder);
				if (audioGroup.getPacketCount() >= audioGroupCount)
				{
					addAudio(chunk, audioGroup, packedAudio);
					audioGroup = null;
				}
			}
			else if (type == 9 && !packedAudio)
			{
				if (FLVUtils.isVideoCodecConfig(packet))
				{
					// A config packet only updates SPS/PPS and writes nothing; later key frames
					// carry it.
					tsPacketizer.videoCodecConfigIngest(packet);
					continue;
				}
				CupertinoPacketHolder videoHolder = new CupertinoPacketHolder(packet, 9, FLVUtils.getVideoCodec(packet), false, holder.getTimecode90()/90, holder.getTimecode90());
				videoHolder.setKey(FLVUtils.isVideoKeyFrame(packet));
				byte[] ts = tsPacketizer.videoPacketToTS(videoHolder);
				if (ts != null)
				{
					chunk.addBlock(ts, 0, ts.length);
					chunk.incVideoCount();
					if (videoHolder.isKey())
						chunk.incVideoKeyCount();
					chunk.incDataSize(videoHolder.getDataLen());
				}
			}
			else if ((type == 18 || type == 15) && enableDataEvents && appContext != null)
			{
				// A fresh frame set is used for each packet, so an empty result adds nothing.
				ID3Frames id3Frames = new ID3Frames();
				appContext.notifyVODListenerOnFillChunkDataPacket(index, indexItem, chunk, audioOnly, packet, id3Frames);
				if (!id3Frames.isEmpty())
					addData(chunk, id3Frames, packedAudio, holder.getTimecode90());
			}
		}
		// The leftover group is flushed before the footer so it keeps its place in time.
		if (audioGroup != null && audioGroup.getPacketCount() > 0)
			addAudio(chunk, audioGroup, packedAudio);

		if (enableDataEvents && id3FramesFooter != null && !id3FramesFooter.isEmpty())
			addData(chunk, id3FramesFooter, packedAudio, lastTimecode90);
	}

	private void addAudio(LiveStreamPacketizerCupertinoChunk chunk, CupertinoPacketHolder audioGroup, boolean packedAudio)
	{
		byte[] bytes = null;
		if (!packedAudio)
			bytes = tsPacketizer.audioPacketsToTS(audioGroup.getHolders());
		else if (audioGroup.getCodec() == 2)
			bytes = tsPacketizer.audioPacketsToMP3(audioGroup.getHolders());
		else
			bytes = tsPacketizer.audioPacketsToAAC(audioGroup.getHolders());
		if (bytes != null && bytes.length > 0)
		{
			chunk.addBlock(bytes, 0, bytes.length);
			chunk.incAudioCount();
			chunk.incDataSize(audioGroup.getDataLen());
		}
	}

	private void addData(LiveStreamPacketizerCupertinoChunk chunk, ID3Frames id3Frames, boolean packedAudio, long timecode90)
	{
		byte[] bytes = packedAudio ? tsPacketizer.dataPacketsToAAC(id3Frames) : tsPacketizer.dataPacketsToTS(id3Frames, timecode90);
		if (bytes != null && bytes.length > 0)
			chunk.addBlock(bytes, 0, bytes.length);
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	/**
	 * This sets both this gate and the PMT ID3 stream, so the data PID is declared exactly when
	 * data can be written.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
		tsPacketizer.setEnableDataEvents(enableDataEvents);
	}
}
