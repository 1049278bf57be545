package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingLiveDataTrack;

public interface IHTTPStreamerSmoothLivePacketizerDataTrackHandler
{
	/**
	 * Returns the data for the data track chunk at the given timecode.
	 * 
	 * @param timecode	timecode of the chunk
	 */
	public String getTrackData(long timecode);

	/**
	 * Returns the description of the data track.
	 * 
	 * @return the data track object
	 * 
	 * @see SmoothStreamingLiveDataTrack
	 */
	public SmoothStreamingLiveDataTrack getTrackInfo();

}
