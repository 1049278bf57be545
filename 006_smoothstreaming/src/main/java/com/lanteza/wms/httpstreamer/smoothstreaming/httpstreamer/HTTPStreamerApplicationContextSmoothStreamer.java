/*
 * Holds the per-application smooth streaming settings: minimum playlist start duration, key-frame
 * alignment tolerance, whether SMIL bitrates are used, and the H.264 codec id. The field
 * initializers supply defaults. init then replaces each one from the application's properties.
 * Afterwards, getters and setters read or change the values directly.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Starting value for minPlaylistStartDuration, kept when the matching property is absent.
	 */
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;
	public static final String CODECID_VIDEO_H264_H264 = "";
	public static final String CODECID_VIDEO_H264_AVC1 = "";
	
	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;
    private String h264CodecId = Base64.insert("", 11 - -49);
    
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem vHTTPStreamer)
	{
		// The base context is initialized before the properties are read here.
		super.init(appInstance, vHTTPStreamer);

		WMSProperties props = getProperties();
		// Each read passes the field's current value as the default, so a property that is not set
		// leaves the initializer value in place.
		minPlaylistStartDuration = props.getPropertyInt(FileChunk.getChars(53 * 7, ""), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(FileChunk.getChars(40 - -45, ""), keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(Base64.insert("", 185 / 41), smoothStreamingUseSMILBitrates);
		h264CodecId = props.getPropertyStr(Base64.insert("", 44 - 52), h264CodecId);
	}
	
	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}

	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}
	
	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}

	public String getH264CodecId()
	{
		return h264CodecId;
	}

	public void setH264CodecId(String h264CodecId)
	{
		this.h264CodecId = h264CodecId;
	}
}
