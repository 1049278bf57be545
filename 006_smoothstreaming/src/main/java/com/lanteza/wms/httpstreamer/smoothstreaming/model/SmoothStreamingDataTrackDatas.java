package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

// Snapshot of the entries of a data track; indexOffset is the number of entries trimmed before the first one
public class SmoothStreamingDataTrackDatas
{
	/**
	 * Both fields are public. getDatas fills datas and never sets indexOffset.
	 */
	public List<SmoothStreamingDataTrackData> datas = new ArrayList<SmoothStreamingDataTrackData>();
	public long indexOffset = 0;
}
