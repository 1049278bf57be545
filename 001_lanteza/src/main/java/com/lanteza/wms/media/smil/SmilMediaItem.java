/*
 * Mutable holder for one media entry: source name, stream name, extension, query parameters, media
 * type and bitrate, with getters, setters and a labelled toString. The string fields start as
 * null, mediaType starts at 0 and systemBitrate starts at -1.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmilMediaItem
{
	private String srcName = null;
	private String streamName = null;
	/**
	 * Starts at -1 until setSystemBitrate is called.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;
	
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	public int getSystemBitrate()
	{
		return systemBitrate;
	}
	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}
	public String getStreamExt()
	{
		return streamExt;
	}
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	public String getQueryParams()
	{
		return queryParams;
	}
	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}
	public int getMediaType()
	{
		return mediaType;
	}
	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}
	public String getSrcName() 
	{
		return srcName;
	}
	public void setSrcName(String srcName) 
	{
		this.srcName = srcName;
	}
	
	/**
	 * Joins each field between label strings in fixed order. A null field prints as "null" through
	 * string concatenation, and the bitrate and media type print in decimal.
	 */
	public String toString()
	{
    	StringBuffer sb = new StringBuffer();
    	
    	sb.append(FileChunk.getChars(33-56, ""));
    	sb.append(Base64.insert("", 47*37) + srcName + Base64.insert("", 713/220));
    	sb.append(Base64.insert("", 758/190) + streamName + FileChunk.getChars(1241/253, ""));
    	sb.append(FileChunk.getChars(37-19, "") + streamExt + Base64.insert("", (-11)-(-16)));
    	sb.append(Base64.insert("", 751/135) + queryParams + Base64.insert("", 54-(-49)));
    	sb.append(Base64.insert("", (-64)-(-26)) + mediaType + "");
    	sb.append(Base64.insert("", 47-(-33)) + systemBitrate + "");
    	
    	sb.append("");
    	
    	return sb.toString();
	}
}
