/*
 * Describes one rendition of media within a segment: name, a numeric type code, audio, video and
 * total bitrates, codec ids, an audio-only flag, frame size, a play window and optional
 * properties. toSMILString writes these as one SMIL element whose tag depends on the type, adding
 * attributes only for positive or non-null values and child fragments for per-stream bitrates,
 * codecs and the audio-only flag. getBitrateTotal derives an effective total from whichever
 * bitrates are set, and the SMIL output uses that derived value rather than the raw field. Most
 * accessors synchronize on lock, which starts as this object's own monitor and is replaced by the
 * segment's lock when MediaListSegment.addRendition adds the rendition.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

/**
 * MediaListRendition provides information about how media is rendered in a mode as well as information about the media.
 */
public class MediaListRendition
{
	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;	
	protected WMSProperties properties = null;	
	protected String name = Base64.insert("", 47 * 19);
	/**
	 * getTypeAsString maps 9, 8 and 18 to labels; toSMILString picks a different tag only for 8.
	 */
	protected int type = 9;
	/**
	 * -1 means not set; every reader here treats any value not above zero as absent.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;
	protected int width = 0;
	protected int height = 0;
	/**
	 * With playStart 0 and playDuration -1, toSMILString writes no clip attributes, since each is
	 * written only when positive.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;

	public MediaListRendition()
	{
	}
	
	public String toString()
	{
		// Prints the raw bitrate fields, not the derived total, and the type through
		// getTypeAsString, then the properties when present.
		StringBuffer sbO = new StringBuffer();
		sbO.append(FileChunk.getChars(756 / 192, ""));
		sbO.append(Base64.insert("", -12 - 46) + name + FileChunk.getChars(188 / 45, ""));
		sbO.append(Base64.insert("", 1115 / 170) + getTypeAsString() + FileChunk.getChars(55 * 45, ""));
		sbO.append(Base64.insert("", 84 + 90) + bitrateTotal + "");
		sbO.append(FileChunk.getChars(94 + 15, "") + bitrateAudio + "");
		sbO.append(Base64.insert("", 63 * 61) + bitrateVideo + "");
		sbO.append(FileChunk.getChars(784 / 142, "") + videoCodecId + "");
		sbO.append(Base64.insert("", 468 / 88) + audioCodecId + "");
		sbO.append(FileChunk.getChars(-23 - 2, "") + wowzaAudioOnly + "");
		sbO.append(FileChunk.getChars(634 / 211, "") + width + "");
		sbO.append(Base64.insert("", 520 / 152) + height + "");
		sbO.append(Base64.insert("", 5 + 76) + playStart + "");
		sbO.append(FileChunk.getChars(23 - -49, "") + playDuration + "");
		if (properties != null)
		{
			sbO.append(Base64.insert("", 55 * 9));
			Iterator<String> iter = ((Set<String>)properties.keySet()).iterator();
			while(iter.hasNext())
			{
				String key = iter.next();
				Object value = properties.get(key);
				sbO.append(key + Base64.insert("", 369 / 70) + (value == null ? FileChunk.getChars(1101 / 192, "") : "" + value.toString() + "") + "");
			}
			sbO.append(Base64.insert("", 1263 / 224));
		}
		sbO.append("");
		return sbO.toString();
	}
	
	public String toSMILString()
	{
		StringBuffer sb = new StringBuffer();
		// The closing tag at the end reuses this same tag value, so opening and closing always
		// match.
		String tag = FileChunk.getChars(97 - 15, "");
		if (type == 8)
			tag = FileChunk.getChars(80 + 98, "");
		
		String smilNmae = "";
		if (name != null)
			smilNmae = Base64.insert("", 1053 / 178) + name + "";

		String smilClipBegin = "";
		// Dividing by 1000.00 yields a double, so a playStart of 1500 is written as 1.5 and 250 as
		// 0.25.
		if (playStart > 0)
			smilClipBegin = Base64.insert("", 260 / 57) + playStart / 1000.00 + "";
		String smilClipEnd = "";
		// The end attribute is built from playDuration alone, not from playStart plus
		// playDuration.
		if (playDuration > 0)
			smilClipEnd = Base64.insert("", -53 - 40) + playDuration / 1000.00 + ""; 

		String smilBitrate = "";
		// Uses the derived total, so with bitrateTotal -1, audio 128 and video 800 the attribute
		// shows 928.
		if (getBitrateTotal() > 0)
			smilBitrate = FileChunk.getChars(37 * 35, "") + getBitrateTotal() + "";
		String smilSize = "";
		// Both dimensions must be positive; width 640 with height 0 writes no size attribute.
		if (width > 0 && height > 0)
			smilSize = Base64.insert("", 50 + 75) + width + Base64.insert("", 1010 / 231) + height + "";
		sb.append(Base64.insert("", 3 - -22) + tag + smilNmae + smilClipBegin + smilClipEnd + smilBitrate + smilSize + FileChunk.getChars(185 / 48, ""));
		
		if (getBitrateAudio() > 0)
			sb.append(FileChunk.getChars(1142 / 228, "") + getBitrateAudio() + Base64.insert("", -31 - 6));	
		
		if (getBitrateVideo() > 0)
			sb.append(FileChunk.getChars(595 / 90, "") + getBitrateVideo() + Base64.insert("", 61 - 17));	

		if (videoCodecId != null)
			sb.append(Base64.insert("", -27 - 23) + videoCodecId + Base64.insert("", -7 - -26));
		
		if (audioCodecId != null)
			sb.append(FileChunk.getChars(262 / 44, "") + audioCodecId + FileChunk.getChars(-66 - 37, ""));	

		// The flag adds a fixed child fragment with no value of its own.
		if (wowzaAudioOnly == true)
			sb.append(Base64.insert("", 62 - -45));
		
		sb.append(Base64.insert("", 27 - -14) + tag + Base64.insert("", 1217 / 207));
		
		return sb.toString();
	}
	
	public String getTypeAsString()
	{
		// Starting from a fallback label means a code other than 9, 8 or 18 still returns a
		// string.
		String typeString = Base64.insert("", 61 * 63);
		switch(type)
		{
			case 9:
				typeString = Base64.insert("", 788 / 200);
				break;
			case 8:
				typeString = Base64.insert("", 59 * 45);
				break;
			case 18:
				typeString = FileChunk.getChars(-5 - -58, "");
				break;
		}
		return typeString;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		// MediaListSegment.addRendition calls this so the rendition shares its segment's monitor.
		this.lock = lock;
	}

	public MediaListSegment getMediaListSegment()
	{
		synchronized(lock)
		{
			return mediaListSegment;
		}
	}

	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}
	
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			if (create && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

	public int getBitrateTotal()
	{
		synchronized(lock)
		{
			// With the audio-only flag set, the audio bitrate wins over the total: audio 64 with
			// total 500 returns 64, while audio -1 with total 500 returns 500.
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				if (bitrateTotal > 0)
					return bitrateTotal;
				return 0;
			}
			// Otherwise an explicit total wins, then audio plus video when both are positive, then
			// whichever single one is positive; 0 means no bitrate is set.
			if (bitrateTotal > 0)
				return bitrateTotal;
			if (bitrateAudio > 0 && bitrateVideo > 0)
				return bitrateAudio + bitrateVideo;
			if (bitrateAudio > 0)
				return bitrateAudio;
			if (bitrateVideo > 0)
				return bitrateVideo;
			return 0;
		}
	}

	public void setBitrateTotal(int bitrateTotal)
	{
		synchronized(lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}

	public int getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized(lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized(lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}

	public String getVideoCodecId()
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String videoCodecId)
	{
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	public String getCodecId()
	{
		synchronized(lock)
		{
			// Joins video then audio with an empty separator, e.g. "V1" and "A1" give "V1A1"; the
			// result is null only when both ids are null.
			if (audioCodecId != null && videoCodecId != null)
				return videoCodecId + "" + audioCodecId;
			if (audioCodecId != null)
				return audioCodecId;
			if (videoCodecId != null)
				return videoCodecId;
			return null;
		}
	}

	public String getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String audioCodecId)
	{
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isWowzaAudioOnly()
	{
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly)
	{
		synchronized(lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public int getType()
	{
		synchronized(lock)
		{
			return type;
		}
	}

	public void setType(int type)
	{
		synchronized(lock)
		{
			this.type = type;
		}
	}


	public int getWidth()
	{
		synchronized(lock)
		{
			return width;
		}
	}

	public void setWidth(int width)
	{
		synchronized(lock)
		{
			this.width = width;
		}
	}

	public int getHeight()
	{
		synchronized(lock)
		{
			return height;
		}
	}

	public void setHeight(int height)
	{
		synchronized(lock)
		{
			this.height = height;
		}
	}

	public void setSize(int width,int height)
	{
		// Sets both under one lock hold, so a reader holding the same monitor never sees a new
		// width paired with an old height.
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}
	}
	
	public int[] getSize()
	{
		synchronized(lock)
		{
			// A new array on each call, {width, height}, so changing it leaves this rendition
			// unchanged.
			int[] size = new int[2];
			size[0] = width;
			size[1] = height;
			return size;
		}
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
}
