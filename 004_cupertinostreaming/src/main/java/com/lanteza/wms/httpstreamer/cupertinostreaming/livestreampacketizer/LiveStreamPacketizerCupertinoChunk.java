package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex = 0;
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	private int size = 0;
	private int dataSize = 0;
	/**
	 * Stays -1 until set. The chunker multiplies it by 90 when the packet list is empty.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	/**
	 * Compared against the STREAMMODE_AAC and STREAMMODE_MP3 constants to choose packed audio.
	 */
	private int streamMode = 1;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private boolean newCodecInfo = false;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		super();
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}
	
	/**
	 * size is the byte total of the added blocks. setBlockList does not recompute it.
	 */
	public void addBlock(byte [] data, int doffset, int dlen)
	{
		blockList.add(new LiveStreamingCupertinoBlock(data,doffset,dlen));
		size+=dlen;
	}

	public int getSize()
	{
		return size;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
	{
		this.blockList = blockList;
	}
	
	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	/**
	 * Adds the media payload lengths, not the written TS bytes, so dataSize differs from size.
	 */
	public void incDataSize(int inc)
	{
		this.dataSize += inc;
	}

	public void incAudioCount()
	{
		audioCount++;
	}
	
	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}


	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}


	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}


	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}


	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}
}
