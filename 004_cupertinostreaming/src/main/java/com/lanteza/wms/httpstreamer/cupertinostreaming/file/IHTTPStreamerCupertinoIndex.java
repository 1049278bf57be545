/*
 * Declares what a Cupertino stream index offers: setup through init with context, session, names,
 * chunk size and chunk length, population through indexFile, and rendering through getPlaylistStr.
 * It also covers access to index items, encryption settings, chunk creation and filling, stream
 * names and bitrates, codec, resolution and ID3 data, duration, and play range.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	/**
	 * The parameter name differs from the playlist implementation, which calls it addParams.
	 */
	public String getPlaylistStr(boolean chunkStartNum);
	
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession,
			String playlistName, String streamName, String streamExt, long chunkSize, long chunkLenMS);
	
	public void indexFile(IHTTPStreamerSession httpSession);
	
	public void close();
	
	public void open();
	
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item);
	
	public int getIndexCount();

	public IHTTPStreamerCupertinoIndexItem getIndexItem(int indexIndex);

	public String getTitleStr();
	
	public void setTitleStr(String titleStr);

	public boolean isDoEncryption();

	public String getEncURL();
	
	public CupertinoEncInfo getEncInfo();

	public LiveStreamPacketizerCupertinoChunk getChunk(String stream, boolean lastChunkInPlaylist);
	
	/**
	 * The playlist implementation leaves this empty, so callers cannot rely on a chunk being
	 * filled.
	 */
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean lastChunkInPlaylist);

	public IHTTPStreamerApplicationContext getApplicationContext();

	public IHTTPStreamerSession getHttpStreamerSession();
	
	public String getStreamName();

	/**
	 * In the playlist implementation this list passes names through adjustment and may drop some,
	 * while getStreamNamesRaw returns them unchanged.
	 */
	public List<String> getStreamNames();

	public List<Long> getStreamBitrates();

	public List<String> getStreamNamesRaw();

	public int getStreamMode();

	public void setStreamMode(int streamMode);

	public int getAudioBitrate();

	public void setAudioBitrate(int audioBitrate);

	public int getVideoBitrate();

	public void setVideoBitrate(int videoBitrate);

	public int getAudioCodec();

	public void setAudioCodec(int audioCodec);

	public int getID3Bitrate(boolean isVideo);
	
	public ID3Frames getID3FramesHeader();

	public ID3Frames getID3FramesFooter();

	public ID3Frames getID3FramesHeaderAudio();

	public ID3Frames getID3FramesFooterAudio();

	public MediaCodecInfoVideo getCodecInfoVideo();

	public MediaCodecInfoAudio getCodecInfoAudio();
	
	public String getCodecsStr();
	
	public String getCodecsAudioStr();

	public String getResolutionStr();

	public double getDuration();
	
	public void setDuration(double duration);

	public WMSProperties getProperties();

	/**
	 * The playlist implementation keeps start and duration per node instead and writes only values
	 * greater than zero.
	 */
	public long getPlayStart();
	public void setPlayStart(long start);
	public long getPlayDuration();
	public void setPlayDuration(long duration);
	
	/**
	 * The playlist implementation returns null when no stream has this bitrate.
	 */
	public String getStreamNameByBitrate(long bitrate);
}
