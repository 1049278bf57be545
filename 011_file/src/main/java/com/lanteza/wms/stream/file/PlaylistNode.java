/*
 * Holds one playlist entry: the requested stream name, its resolved file URL, the play window
 * (playStart, playLen, playReset), extension and query string, and slots for per-entry data such
 * as duration, size, id, extra, readerData, start and stop timecodes and a stream-not-found flag.
 * It has no logic apart from the two timecode validity checks, where -1 means unset.
 * MediaStreamFilePlay.setName fills the name, window, extension, query and URL before adding the
 * node to its playlist.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;

import java.net.URL;

public class PlaylistNode
{
	private URL url;
	private String name, id;
	private int duration = 0;
	private int size = 0;
	private Object extra = null;
	/**
	 * These defaults hold only until setName copies in the requested start and length.
	 */
	private double playStart = -2, playLen = -1;
	/**
	 * Defaults to 1, one of the two values that make setName reset the player and clear the
	 * playlist.
	 */
	private int playReset = 1;
	/**
	 * setName replaces the extension with the requested one, which is also appended to the name
	 * when the URL is built.
	 */
	private String streamExt = Base64.insert("", 4 + 56), queryStr = "";
	private Object readerData = null;
	/**
	 * isStartTCValid and isStopTCValid test only for exactly -1, so any other value, even a
	 * negative one, counts as valid.
	 */
	private long startTC = -1, stopTC = -1;
	private boolean sentStreamNotFound = false;
	
	public PlaylistNode()
	{
		extra = null;
		readerData = null;
	}
	
	public Object getExtra()
	{
		return extra;
	}

	public void setExtra(Object extra)
	{
		this.extra = extra;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public String getID()
	{
		return id;
	}

	public void setID(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public URL getURL()
	{
		return url;
	}

	public void setURL(URL url)
	{
		this.url = url;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public void setPlayLen(double playLen)
	{
		this.playLen = playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public void setPlayReset(int playReset)
	{
		this.playReset = playReset;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(double playStart)
	{
		this.playStart = playStart;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public Object getReaderData()
	{
		return readerData;
	}

	public void setReaderData(Object readerData)
	{
		this.readerData = readerData;
	}

	public long getStartTC()
	{
		return startTC;
	}
	
	public boolean isStartTCValid()
	{
		return (startTC!=-1)?true:false;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	public boolean isStopTCValid()
	{
		return (stopTC!=-1)?true:false;
	}
	
	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}
}
