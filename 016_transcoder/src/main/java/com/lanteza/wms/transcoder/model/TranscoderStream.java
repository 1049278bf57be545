/*
 * Holds one transcoder stream's setup: a single source, named destinations, and name groups, plus
 * integer codes shared with the destination classes. Destinations live in a HashMap. The put, get,
 * remove, count and copy methods all synchronize on that map. The list and name-set getters return
 * copies made under that lock, so callers can iterate them without holding it. The counters walk
 * the destinations and sort each one's audio or video part into pass-through or encoded. init and
 * shutdown forward to the name groups.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";

	/**
	 * Each placeholder wraps its name in ${ and }, so STREAMNAME_PLACEHOLDER is the text
	 * ${SourceStreamName}; renaming a *_PLACEHOLDERNAME constant changes the placeholder text with
	 * it.
	 */
	public static final String STREAMNAME_PLACEHOLDER = "${" + STREAMNAME_PLACEHOLDERNAME + "}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";

	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;

	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
    public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;

	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;	// same value as DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = 1;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;

	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;

	// fourcc codes, first character in the lowest byte
	public static final int FOURCC_YV12 = ('Y' << 0) | ('V' << 8) | ('1' << 16) | ('2' << 24);
	/**
	 * Worked packing: 'I'=0x49, '4'=0x34, '2'=0x32, '0'=0x30 give 0x30323449, and FOURCC_YV12
	 * above packs to 0x32315659.
	 */
	public static final int FOURCC_I420 = ('I' << 0) | ('4' << 8) | ('2' << 16) | ('0' << 24);
	public static final int FOURCC_NV12 = ('N' << 0) | ('V' << 8) | ('1' << 16) | ('2' << 24);
	public static final int FOURCC_ARGB = ('A' << 0) | ('R' << 8) | ('G' << 16) | ('B' << 24);
	public static final int FOURCC_BGRA = ('B' << 0) | ('G' << 8) | ('R' << 16) | ('A' << 24);
	public static final int FOURCC_VUYA = ('V' << 0) | ('U' << 8) | ('Y' << 16) | ('A' << 24);

	/**
	 * Negative codes stored in a destination part's codec field in place of a real codec;
	 * TranscoderStreamDestination compares codec against the literals -1 and -2, so these values
	 * cannot change on their own.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;

	private TranscoderStreamSource source = new TranscoderStreamSource();
	/**
	 * Keyed by the name passed to putDestination, which need not equal the destination's
	 * getName(); this map is also the monitor for every synchronized block here.
	 */
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();

	public TranscoderStream()
	{
	}

	/**
	 * Passes both arguments on unchanged; the TranscoderStream given here is the one the name
	 * groups receive, not necessarily this instance.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		nameGroups.init(liveStreamTranscoder, transcoderStream);
	}

	public boolean isEmpty()
	{
		return (destinations.size() <= 0);
	}

	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{

	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}

	/**
	 * Counts destinations whose audio part exists and reports pass-through; a destination with no
	 * audio part falls in neither audio count. Example: pass-through audio, encoded audio and no
	 * audio give 1 here and 1 from getCountOfTrueAudioEncodes.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int cnt = 0;
		
		synchronized(destinations)
		{
			for (TranscoderStreamDestination transcoderStreamDestination : destinations.values())
			{
				TranscoderStreamDestinationAudio transcoderStreamDestinationAudio = transcoderStreamDestination.getAudio();
				if (transcoderStreamDestinationAudio != null && transcoderStreamDestinationAudio.isPassThrough())
					cnt++;
			}			
		}
		
		return cnt;
	}

	/**
	 * Among destinations with an audio part, the rest not counted as pass-through, so with an
	 * unchanged map the two audio counts add up to the number of audio parts.
	 */
	public int getCountOfTrueAudioEncodes()
	{
		int cnt = 0;
		
		synchronized(destinations)
		{
			for (TranscoderStreamDestination transcoderStreamDestination : destinations.values())
			{
				TranscoderStreamDestinationAudio transcoderStreamDestinationAudio = transcoderStreamDestination.getAudio();
				if (transcoderStreamDestinationAudio != null && !transcoderStreamDestinationAudio.isPassThrough())
					cnt++;
			}			
		}
		
		return cnt;
	}

	/**
	 * Same split as the audio counters, on the video part; destinations without video are skipped.
	 */
	public int getCountOfPassThroughVideoEncodes()
	{
		int cnt = 0;
		
		synchronized(destinations)
		{
			for (TranscoderStreamDestination transcoderStreamDestination : destinations.values())
			{
				TranscoderStreamDestinationVideo transcoderStreamDestinationVideo = transcoderStreamDestination.getVideo();
				if (transcoderStreamDestinationVideo != null && transcoderStreamDestinationVideo.isPassThrough())
					cnt++;
			}			
		}
		
		return cnt;
	}

	public int getCountOfTrueVideoEncodes()
	{
		int cnt = 0;
		
		synchronized(destinations)
		{
			for (TranscoderStreamDestination transcoderStreamDestination : destinations.values())
			{
				TranscoderStreamDestinationVideo transcoderStreamDestinationVideo = transcoderStreamDestination.getVideo();
				if (transcoderStreamDestinationVideo != null && !transcoderStreamDestinationVideo.isPassThrough())
					cnt++;
			}			
		}
		
		return cnt;
	}

	public TranscoderStreamSource getSource()
	{
		return source;
	}

	/**
	 * Replaces any destination already stored under the same name.
	 */
	public void putDestination(String name, TranscoderStreamDestination transcoderStreamDestination)
	{
		synchronized(destinations)
		{
			destinations.put(name, transcoderStreamDestination);
		}
	}

	public TranscoderStreamDestination getDestination(String name)
	{
		synchronized(destinations)
		{
			return destinations.get(name);
		}
	}

	public TranscoderStreamDestination removeDestination(String name)
	{
		synchronized(destinations)
		{
			return destinations.remove(name);
		}
	}

	/**
	 * The returned set is a copy, so later puts or removes do not show in it; its order follows
	 * the HashMap and is unspecified.
	 */
	public Set<String> getDestinationNames()
	{
		Set<String> set = new HashSet<String>();
		synchronized(destinations)
		{
			set.addAll(destinations.keySet());
		}
		return set;
	}

	/**
	 * Snapshot list in unspecified order, letting callers such as toString call into each
	 * destination without holding the map's monitor.
	 */
	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> list = new ArrayList<TranscoderStreamDestination>();

		synchronized(destinations)
		{
			list.addAll(destinations.values());
		}
		
		return list;
	}

	@Override
	public String toString()
	{
		// Built from fixed text, the source's description and each destination's description from
		// a getDestinations snapshot.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.insert("", 105 + 78));
		sb.append(Base64.insert("", 84 - 1) + source.toString() + Base64.insert("", 11 * 33));
		sb.append(Base64.insert("", 10 - 12));
		int cnt = 0;
		for (TranscoderStreamDestination destination : getDestinations())
		{
			// Separator only between entries: with two destinations it is added once, before the
			// second.
			if (cnt > 0)
				sb.append(FileChunk.getChars(3 - -35, "*'"));
			sb.append(destination.toString());
			cnt++;
		}
		sb.append("}");
		
		return sb.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}
}
