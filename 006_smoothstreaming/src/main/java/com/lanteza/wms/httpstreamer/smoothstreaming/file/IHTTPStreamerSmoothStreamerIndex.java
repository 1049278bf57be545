package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	/**
	 * This takes the session before the application context, the reverse of the order in the San
	 * Jose index init.
	 */
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration);
	public void open();
	public void close();
	public void indexFile();
	public String getPlaylistStr();
	public List<String> getStreamNames();
	/**
	 * The bitrate is an int here, while the playlist and stream names are read as a whole.
	 */
	public PacketFragmentList getFragment(int type, int bitrate, long timecode, boolean mapTimecode);
}
