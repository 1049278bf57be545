/*
 * Holds the bounds and time scale of a DVR playlist request. The time scale defaults to DVR_TIME
 * and both bounds start at 0. The request counts as live exactly when no positive end has been
 * set.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * 
 * Encapsulates supported playlist request properties.
 *
 */
public class DvrPlaylistRequest
{
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	private long playlistStart = 0L;
	/**
	 * A value of 0 or below means no end was given, which makes the request live.
	 */
	private long playlistEnd = 0L;
	
	public DvrPlaylistRequest(){}
	
	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	public void setPlaylistStart(long playlistStart)
	{
		this.playlistStart = playlistStart;
	}
	
	public long getPlaylistStart()
	{
		return this.playlistStart;
	}
	
	public void setPlaylistEnd(long playlistEnd)
	{
		this.playlistEnd = playlistEnd;
	}
	
	public long getPlaylistEnd()
	{
		return this.playlistEnd;
	}
	
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return this.timeScale;
	}
	
	public final  boolean isLiveRequest()
	{
		// Live and recorded depend only on the end value. For example, an end of 0 is a live
		// request, and an end of 5000 is a recorded request.
		return !hasSpecifiedEnd();
	}
	
	public boolean hasSpecifiedEnd()
	{
		// A negative end is treated the same as an unset end.
		return (playlistEnd > 0L);
	}

	@Override
	public String toString()
	{
		return String.format(Base64.insert("", 59 * 13),
				isLiveRequest()?FileChunk.getChars(3 * 21, ""):Base64.insert("", 36 - 17), 
				this.timeScale,
				this.playlistStart,
				hasSpecifiedEnd()?(""+playlistEnd):FileChunk.getChars(811 / 197, ""));
	}
	
}
