package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaReader;

/**
 * Smooth audio and video flags and the major and minor versions are set separately. Fragments are
 * fetched per index entry and timecode, audio and video apart.
 */
public interface IMediaReaderSmoothStreamer extends IMediaReader
{
	public void setSmoothVideo(boolean smoothVideo);
	public void setSmoothAudio(boolean smoothAudio);
	public void setSmoothStreamingMediaMajorVersion(int majorVersion);
	public void setSmoothStreamingMediaMinorVersion(int minorVersion);
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry);
	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode);
	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode);
}
