package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// A live multi-bitrate (SMIL) playlist: the video entries by bitrate, in playlist order, and the audio stream
public class SmoothStreamingLivePlaylist
{
	/**
	 * Keyed by bitrate string. Insertion order is entry index order.
	 */
	private LinkedHashMap<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// A replaced bitrate keeps its old index and position, and a new bitrate gets the next
		// index. e.g. with 3 entries, a new bitrate gets index 3. getBitrates is read before the
		// put.
		entry.setIndex(entries.containsKey(bitrate) ? getBitrates().indexOf(bitrate) : entries.size());
		entries.put(bitrate, entry);
	}

	public SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public SmoothStreamingLivePlaylistEntry get(int index)
	{
		if (index < 0 || index >= entries.size())
			return null;
		// The values are copied on each call, so lookup by index takes time linear in the entry
		// count. An out of range index gives null.
		return new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values()).get(index);
	}

	public List<String> getBitrates()
	{
		return new ArrayList<String>(entries.keySet());
	}

	public List<String> getStreamNames()
	{
		// Stream names come in entry order without duplicates, then the audio stream is added if
		// it is set and not already listed.
		List<String> streamNames = new ArrayList<String>();
		for(SmoothStreamingLivePlaylistEntry entry : entries.values())
		{
			if (!streamNames.contains(entry.getStreamName()))
				streamNames.add(entry.getStreamName());
		}
		if (audioStreamName != null && !streamNames.contains(audioStreamName))
			streamNames.add(audioStreamName);
		return streamNames;
	}

	// renames the bitrate keys (old to new), keeping the order
	public void remapBitrates(Map<String, String> bitratesMap)
	{
		// The map is rebuilt in the old order, and bitrates missing from bitratesMap keep their
		// key. Entries mapped to the same new key collapse into the later one. Each entry keeps
		// its index.
		LinkedHashMap<String, SmoothStreamingLivePlaylistEntry> remapped = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for(Map.Entry<String, SmoothStreamingLivePlaylistEntry> entry : entries.entrySet())
		{
			String newBitrate = bitratesMap.get(entry.getKey());
			remapped.put(newBitrate == null ? entry.getKey() : newBitrate, entry.getValue());
		}
		entries = remapped;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
