/*
 * Holds one live data track: its descriptive settings, its quality levels, a map of extra
 * attributes, and a queue of data items. Callers append items at the tail with addData and drop
 * them from the head with trimData. indexOffset counts every item ever trimmed, so an item's
 * absolute position is indexOffset plus its place in the list. All fields are read and written
 * under the single lock object. The getters for lists and maps hand back copies, so callers can
 * iterate them without holding the lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmoothStreamingLiveDataTrack {

	public static final String SUBTYPE_SCRIPT_COMMANDS = "";
	public static final String SUBTYPE_CHAPTER = "CHAP";
	public static final String SUBTYPE_CAPTIONS = "CAPT";
	public static final String SUBTYPE_SUBTITLES = "SUBT";
	public static final String SUBTYPE_DESCRIPTIONS = "DESC";
	public static final String SUBTYPE_CONTROL_EVENTS = "";
	public static final String SUBTYPE_DATA = "DATA";
	
	public static final String FOURCC_TTML = "";
	public static final String FOURCC_DFXP = "";
	
	/**
	 * Guarded by lock like every other mutable field; getQualityLevels copies it under the lock.
	 */
	private List<SmoothStreamingLiveDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingLiveDataTrackQualityLevel>();
	private String type = null;
	private String name = null;
	private String language = null;
	private String subType = null;
	/**
	 * Stays -1 until setTimeScale is called.
	 */
	private long timeScale = -1;
	private String parentStreamIndex = null;
	private boolean manifestOutput = true;
	private String urlStr = null;
	private Map<String,String> attributes = new HashMap<String,String>();
	private List<SmoothStreamingDataTrackData> data = new ArrayList<SmoothStreamingDataTrackData>();
	/**
	 * Number of items removed from the head so far; only trimData changes it, and it never
	 * decreases.
	 */
	private long indexOffset = 0;
	private Object lock = new Object();

	public SmoothStreamingDataTrackDatas getDatas()
	{
		// Takes the list and the offset in one locked step so they match: the first item in the
		// returned datas has absolute index indexOffset. Reading them through separate calls could
		// pair a list with an offset taken after a trim.
		SmoothStreamingDataTrackDatas sdtds = new SmoothStreamingDataTrackDatas();
		synchronized(lock)
		{
			sdtds.datas.addAll(data);
			sdtds.indexOffset = indexOffset;
		}
		return sdtds;
	}
	
	public void addData(SmoothStreamingDataTrackData data)
	{
		synchronized(lock)
		{
			this.data.add(data);			
		}
	}

	public int trimData()
	{
		// Drops a single item from the head.
		return trimData(1);
	}

	/**
	 * Removes up to numberOfMoofs items from the head and returns how many went. The loop runs
	 * numberOfMoofs times but removes only while the list is non-empty, so with three items
	 * trimData(5) removes three, adds 3 to indexOffset and returns 3. A count of zero or less
	 * removes nothing.
	 */
	public int trimData(int numberOfMoofs)
	{
		int result = 0;
		synchronized(lock)
		{
			int size = numberOfMoofs;
			for(int i=0;i<size;i++)
			{
				if (this.data.size() > 0)
				{
					this.data.remove(0);
					indexOffset++;
					result++;
				}
			}
		}
		
		return result;
	}
	
	public int getDataSize()
	{
		int size = 0;
		synchronized(lock)
		{
			size = this.data.size();
		}
		
		return size;
	}
	
	public void addQualityLevel(SmoothStreamingLiveDataTrackQualityLevel qualityLevel)
	{
		synchronized(lock)
		{
			this.qualityLevels.add(qualityLevel);			
		}
	}
	
	/**
	 * Returns whether the list held the level, as reported by List.remove, which matches by
	 * equals.
	 */
	public boolean removeQualityLevel(SmoothStreamingLiveDataTrackQualityLevel qualityLevel)
	{
		boolean result = false;
		synchronized(lock)
		{
			result = this.qualityLevels.remove(qualityLevel);			
		}
		return result;
	}

	public List<SmoothStreamingLiveDataTrackQualityLevel> getQualityLevels()
	{
		List<SmoothStreamingLiveDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingLiveDataTrackQualityLevel>();
		synchronized(lock)
		{
			qualityLevels.addAll(this.qualityLevels);
		}
		return qualityLevels;
	}
	
	public String getType()
	{
		String type = null;
		synchronized(lock)
		{
			type = this.type;			
		}
		return type;
	}
	
	public void setType(String type)
	{
		synchronized(lock)
		{
			this.type = type;			
		}
	}

	public String getName()
	{
		String name = null;
		synchronized(lock)
		{
			name = this.name;			
		}
		return name;
	}
	
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;			
		}
	}

	public String getLanguage()
	{
		String language = null;
		synchronized(lock)
		{
			language = this.language;			
		}
		return language;
	}
	
	public void setLanguage(String language)
	{
		synchronized(lock)
		{
			this.language = language;			
		}
	}
	
	public String getSubType()
	{
		String subType = null;
		synchronized(lock)
		{
			subType = this.subType;			
		}
		return subType;
	}
	
	public void setSubType(String subType)
	{
		synchronized(lock)
		{
			this.subType = subType;			
		}
	}
	
	public long getTimeScale()
	{
		long timeScale = -1;
		synchronized(lock)
		{
			timeScale = this.timeScale;			
		}
		return timeScale;
	}
	
	public void setTimeScale(long timeScale)
	{
		synchronized(lock)
		{
			this.timeScale = timeScale;			
		}
	}
	
	public String getParentStreamIndex()
	{
		String parentStreamIndex = null;
		synchronized(lock)
		{
			parentStreamIndex = this.parentStreamIndex;			
		}
		return parentStreamIndex;
	}
	
	public void setParentStreamIndex(String parentStreamIndex)
	{
		synchronized(lock)
		{
			this.parentStreamIndex = parentStreamIndex;			
		}
	}
	
	public boolean isManifestOutput()
	{
		boolean manifestOutput = true;
		synchronized(lock)
		{
			manifestOutput = this.manifestOutput;			
		}
		return manifestOutput;
	}
	
	public void setManifestOutput(boolean manifestOutput)
	{
		synchronized(lock)
		{
			this.manifestOutput = manifestOutput;			
		}
	}

	public String getUrlStr()
	{
		String urlStr = null;
		synchronized(lock)
		{
			urlStr = this.urlStr;
		}
		return urlStr;
	}
	
	public void setUrlStr(String urlStr)
	{
		synchronized(lock)
		{
			this.urlStr = urlStr;
		}
	}

	/**
	 * Keeps the passed list itself rather than a copy, so later addQualityLevel and
	 * removeQualityLevel calls change that list; getQualityLevels still returns copies.
	 */
	public void setQualityLevels(List<SmoothStreamingLiveDataTrackQualityLevel> qualityLevels)
	{
		synchronized(lock)
		{
			this.qualityLevels = qualityLevels;			
		}
	}
	
	public void setAttribute(String name, String value)
	{
		synchronized(lock)
		{
			this.attributes.put(name, value);
		}
	}
	
	public void removeAttribute(String name)
	{
		synchronized(lock)
		{
			this.attributes.remove(name);			
		}
	}
	
	/**
	 * Returns a copy, so changes to the returned map do not reach the track.
	 */
	public Map<String,String> getAttributes()
	{
		Map<String, String> attributes = new HashMap<String, String>();
		synchronized(lock)
		{
			attributes.putAll(this.attributes);
		}
		return attributes;
	}

}
