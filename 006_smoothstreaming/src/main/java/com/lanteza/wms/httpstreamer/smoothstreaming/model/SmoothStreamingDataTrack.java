package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// A data (text) track listed in a live manifest with its entries
public class SmoothStreamingDataTrack
{
	private String type = null;
	private String subType = null;
	private String name = null;
	private long timeScale = -1;
	private String parentStreamIndex = null;
	private boolean manifestOutput = true;
	private Map<String, String> attributes = new HashMap<String, String>();
	private List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();
	private List<SmoothStreamingDataTrackData> datas = new ArrayList<SmoothStreamingDataTrackData>();
	/**
	 * This lock guards only datas. The attributes and qualityLevels getters return the live map
	 * and list, not copies.
	 */
	private Object lock = new Object();

	public SmoothStreamingDataTrack(String type, String subType, String name, long timeScale, String parentStreamIndex, boolean manifestOutput)
	{
		this.type = type;
		this.subType = subType;
		this.name = name;
		this.timeScale = timeScale;
		this.parentStreamIndex = parentStreamIndex;
		this.manifestOutput = manifestOutput;
	}

	public void addData(SmoothStreamingDataTrackData data)
	{
		synchronized(lock)
		{
			datas.add(data);
		}
	}

	/**
	 * The copy is taken under the lock, so callers can walk it afterwards without holding the
	 * lock. indexOffset is left at 0.
	 */
	public SmoothStreamingDataTrackDatas getDatas()
	{
		SmoothStreamingDataTrackDatas snapshot = new SmoothStreamingDataTrackDatas();
		synchronized(lock)
		{
			snapshot.datas.addAll(datas);
		}
		return snapshot;
	}

	public String getType()
	{
		return type;
	}

	public String getSubType()
	{
		return subType;
	}

	public String getName()
	{
		return name;
	}

	public long getTimeScale()
	{
		return timeScale;
	}

	public String getParentStreamIndex()
	{
		return parentStreamIndex;
	}

	public boolean isManifestOutput()
	{
		return manifestOutput;
	}

	public Map<String, String> getAttributes()
	{
		return attributes;
	}

	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		return qualityLevels;
	}
}
