/*
 * Splits an MP4-style H.264/AAC/MP3 file into a list of time-based chunks and then builds each
 * chunk's packets for segmented HTTP delivery. indexFile reads the track atoms to record codec
 * details, bitrates and duration on the index. It then adds index items cut at video key frames,
 * or fixed-length time slices when the file has no key frames. fillChunk positions the shared
 * cursor at an item's start, reads samples into FLV-style AMFPacket bodies with 90 kHz timestamps,
 * and passes the list to a chunker that is created once and reused. Both methods synchronize on
 * the base class lock. Chunker settings come from properties that only indexFile loads, so
 * indexFile should run before the first fillChunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MediaReaderH264Cupertino extends MediaReaderH264 implements IMediaReaderCupertino
{
	/**
	 * With the default values, a key-frame chunk is closed once at least chunkDuration -
	 * minChunkDuration = 9500 ms has passed since the previous cut.
	 */
	private int minChunkDuration = 500; // minimum chunk duration in milliseconds
	private int chunkDuration = 10000; // target chunk duration in milliseconds
	/**
	 * A key frame within this many milliseconds of the requested start opens the first chunk;
	 * otherwise the last key frame before the start is used.
	 */
	private int playStartTolerance = 500; // tolerance when to start the chunk list based on the user requested start time in milliseconds
	private int audioGroupCount = 3; // audio group count passed to the chunker
	/**
	 * Created on the first fillChunk and kept, so its settings are fixed at that moment.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Cleared after the first loadProperties call, even when no application context was available.
	 */
	private boolean propertiesPending = true;
	
	/**
	 * These two flags make sure the first decoder configuration of each kind is inspected only
	 * once for the life of this reader.
	 */
	private boolean firstVideoConfig = true;
	private boolean firstAudioConfig = true;
    private boolean forceH264Baseline = false;
    
    private boolean debugAudioSync = false;
    /**
     * Taken from the first AAC configuration; -1 until then, which turns off timestamp smoothing
     * for AAC.
     */
    private int audioSampleRate = -1;
    private int audioSamplesPerFrame = -1;
	private boolean debugMp3Sync = false;    
    
    /**
     * Parsed from the first MP3 frame header that syncs; -1 until then, which turns off MP3
     * timestamp smoothing.
     */
    private int mp3SampleRate = -1;
    private int mp3SamplesPerFrame = -1;
    private int mp3ObjectType = -1;
    private byte[] mp3HeaderBytes = null;
    private MP3HeaderData mp3HeaderData = null;

    /**
     * syncAudioTimeMillis holds a running position counted in audio samples at syncSampleRate, not
     * in milliseconds; syncSampleRate is -1 until the first AAC sample seeds it.
     */
    private long syncSampleRate = -1;
    private long syncAudioTimeMillis = -1;

    /**
     * Same sample-count state as above, kept separately for the MP3 path.
     */
    private long mp3SyncSampleRate = -1;
    private long mp3SyncTimeMillis = -1;
    /**
     * Overridden only when the application context is the Cupertino streamer context.
     */
    private boolean enableDataEvents = true;
    
	public void open(String mediaName, String mediaMode)
	{
		// The cursor type is set before the base open runs.
		setCursorType(0);		
		super.open(mediaName, mediaMode);
	}
	
	/**
	 * Reads the settings only once. Each setting is read alternately from the context properties
	 * and the application instance's HTTP streamer properties, and every read takes the value so
	 * far as its default. As a result, the last key that is present wins, and the defaults above
	 * remain when no key is present.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex index)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext httpStreamerApplicationContext = index.getApplicationContext();
			if (httpStreamerApplicationContext != null)
			{
				// Only this context subclass supplies the data-events flag; any other context
				// keeps the current value.
				if (httpStreamerApplicationContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).isEnableDataEvents();
				
				// load the HTTP Cupertino streamer properties
				WMSProperties props = httpStreamerApplicationContext.getProperties();
				WMSProperties httpStreamerprops = httpStreamerApplicationContext.getAppInstance().getHTTPStreamerProperties();
				
				// Four keys are read in turn for this value, so a later key overrides an earlier
				// one. The tolerance, chunk duration and group count below follow the same
				// pattern.
				minChunkDuration = props.getPropertyInt(Base64.insert("", 117 - 67), minChunkDuration);
				minChunkDuration = httpStreamerprops.getPropertyInt(FileChunk.getChars(19 - -13, ""), minChunkDuration);
				minChunkDuration = props.getPropertyInt(FileChunk.getChars(57 * 23, ""), minChunkDuration);
				minChunkDuration = httpStreamerprops.getPropertyInt(FileChunk.getChars(579 / 122, ""), minChunkDuration);

				playStartTolerance = props.getPropertyInt(FileChunk.getChars(49 * 7, ""), playStartTolerance);
				playStartTolerance = httpStreamerprops.getPropertyInt(Base64.insert("", 57 + 9), playStartTolerance);

				chunkDuration  = props.getPropertyInt(Base64.insert("", 33 - 18), chunkDuration);
				chunkDuration  = httpStreamerprops.getPropertyInt(Base64.insert("", 57 * 37), chunkDuration);
				chunkDuration  = props.getPropertyInt(Base64.insert("", 319 / 56), chunkDuration);
				chunkDuration  = httpStreamerprops.getPropertyInt(Base64.insert("", 27 * 39), chunkDuration);
								
				audioGroupCount = props.getPropertyInt(FileChunk.getChars(883 / 213, ""), MediaReaderH264Cupertino.this.audioGroupCount);
				audioGroupCount = httpStreamerprops.getPropertyInt(FileChunk.getChars(6 - -22, ""), MediaReaderH264Cupertino.this.audioGroupCount);
				audioGroupCount = props.getPropertyInt(FileChunk.getChars(392 / 98, ""), MediaReaderH264Cupertino.this.audioGroupCount);
				audioGroupCount = httpStreamerprops.getPropertyInt(Base64.insert("", 11 * 7), MediaReaderH264Cupertino.this.audioGroupCount);
                
				// Here the two context-property keys are read first and the two streamer-property
				// keys last, so a streamer property overrides the context ones.
				forceH264Baseline = props.getPropertyBoolean(Base64.insert("", 42 - 63), forceH264Baseline);
				forceH264Baseline = props.getPropertyBoolean(FileChunk.getChars(254 / 55, ""), forceH264Baseline);
				forceH264Baseline = httpStreamerprops.getPropertyBoolean(FileChunk.getChars(-10 - 31, ""), forceH264Baseline);
				forceH264Baseline = httpStreamerprops.getPropertyBoolean(Base64.insert("", 17 - 44), forceH264Baseline);
                        
				debugAudioSync = props.getPropertyBoolean(Base64.insert("", 1208 / 234), debugAudioSync);
				debugAudioSync = httpStreamerprops.getPropertyBoolean(Base64.insert("", 1235 / 206), debugAudioSync);
				debugMp3Sync = props.getPropertyBoolean(Base64.insert("", 43 * 9), debugMp3Sync);
				debugMp3Sync = httpStreamerprops.getPropertyBoolean(Base64.insert("", 19 * 37), debugMp3Sync);

			}
			
			// Set even when the context was null, so the defaults then stay in force for this
			// reader.
			propertiesPending = false;
		}
	}
	
	/**
	 * Fills the index from the file's track atoms and key-frame table. Audio codec details and
	 * bitrate are recorded first, then the video details. Chunks are cut between key frames,
	 * respecting the play start and play duration taken from the index.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		loadProperties(index);
		
		// Holds the same lock as fillChunk. Any exception is logged and swallowed, so the index
		// may be left partly filled.
		synchronized(lock)
		{
			try
			{
				index.setAudioCodec(audioCodec);
				                    
				double videoDuration = 0;
				double audioDuration = 0;

				QTAtommoov moov = container.getMoovAtom();
				
				QTAtomtrak audioTrack =  moov.getAudioTrack(trackIndexAudio);
				if (audioTrack != null)
				{
					QTAtomstbl stbl = null;
					long ts = audioTrack.getMdiaAtom().getTimescale();
					// Track duration in seconds is the media duration divided by its timescale,
					// e.g. 2,646,000 / 44,100 = 60.0 s.
					double trackDuration = (double)audioTrack.getMdiaAtom().getDuration() / ts;
					long audioSize = cursor.audioGetTotalTrackSize();
					if (trackDuration >= 0)
					{
						// Bitrate is total bytes × 8 / seconds, e.g. 1,200,000 bytes over 60 s
						// gives 160,000 bits per second.
						index.setAudioBitrate((int)Math.round(audioSize * 8 / trackDuration));
						audioDuration = trackDuration;
					}
										
					if (audioTrack != null)
						stbl = audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stbl != null)
					{
						// Defaults are set first: the stbl channel count, the track timescale as
						// the sample rate, 1024 samples per frame, and object type 34 for codec id
						// 2 or 2 otherwise. For AAC (codec id 0xA) these defaults are replaced
						// below by values decoded from the ESDS configuration.
						MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
						codecInfoAudio.setCodecId(audioCodec);
						codecInfoAudio.setAudioChannels(stbl.getAudioChannels());
						codecInfoAudio.setAudioSampleFrequency((int)audioTrack.getMdiaAtom().getTimescale());
						codecInfoAudio.setAudioSamplesPerFrame(1024);
						if (audioCodec == 2)
							codecInfoAudio.setAudioObjectType(34);
						else
							codecInfoAudio.setAudioObjectType(2);
						
						ESDSData esds = stbl.getESDSData();
						if (esds != null)
						{
							byte[] esdsData = esds.getSpecData();
							if (esdsData != null)
							{
								// The raw ESDS bytes are kept as the codec configuration for every
								// audio codec; they are decoded only for AAC.
								codecInfoAudio.setCodecConfig(esdsData);
								if (audioCodec == 0xA)
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(esdsData, 0);
		        					if (aacFrame != null)
		        					{
		        						codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
		        						codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
		        						codecInfoAudio.setAudioChannels(aacFrame.getChannels());
		        						codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
		        					}
								}
							}
						}
						
						// Both branches log at info level with the same fields; the branch chooses
						// between two messages depending on whether the audio stays within two
						// channels and 48 kHz.
						if (codecInfoAudio.getAudioChannels() <= 2 && codecInfoAudio.getAudioSampleFrequency() <= 48000)
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 788 / 248) + stream.getContextStr() + Base64.insert("", 2 - -63) + codecInfoAudio.toCodecsStr() + Base64.insert("", 514 / 148) + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + FileChunk.getChars(37 - -40, "") + codecInfoAudio.toString());
						else
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 284 / 69) + stream.getContextStr() + FileChunk.getChars(25 - 9, "") + codecInfoAudio.toCodecsStr() + Base64.insert("", 23 - 37) + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + Base64.insert("", 1403 / 221) + codecInfoAudio.toString());
					}
				}

				
				QTAtomtrak videoTrack =  moov.getVideoTrack(trackIndexVideo);
				if (videoTrack != null)
				{
					long ts = videoTrack.getMdiaAtom().getTimescale();
					double trackDuration = (double)videoTrack.getMdiaAtom().getDuration() / ts;
					long videoSize = cursor.videoGetTotalTrackSize();
					if (trackDuration >= 0)
					{
						// Same bytes-to-bits-per-second calculation as for audio.
						index.setVideoBitrate((int)Math.round(videoSize * 8 / trackDuration));
						videoDuration = trackDuration;
					}

					QTAtomstbl stbl = null;
					
					if (videoTrack != null)
						stbl = videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stbl != null)
					{
						AVCCData avcc = stbl.getAVCCData();
						if (avcc != null)
						{
							MediaCodecInfoVideo codecInfoVideo = index.getCodecInfoVideo();
							
							// Video details are recorded only when an avcC configuration exists; 7
							// is the FLV codec id for H.264/AVC.
							codecInfoVideo.setCodecId(7);
							codecInfoVideo.setVideoLevel(avcc.getAvcLevel());
							codecInfoVideo.setVideoProfile(avcc.getAvcProfile());
							codecInfoVideo.setVideoWidth(stbl.getFrameWidth());
							codecInfoVideo.setVideoHeight(stbl.getFrameHeight());
							codecInfoVideo.setDisplayWidth(stbl.getDisplayWidth());
							codecInfoVideo.setDisplayHeight(stbl.getDisplayHeight());
							codecInfoVideo.setFrameRate(stbl.getFrameRate());

							byte[] avcC = avcc.getAvccBytes();
							if (avcC != null)
								codecInfoVideo.setCodecConfig(avcC);
							
							// The message branch depends on whether the stream is profile_idc 66
							// (Baseline) at level 30 or lower.
							if (codecInfoVideo.getVideoProfile() == 66 && codecInfoVideo.getVideoLevel() <= 30)
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 19 * 55) + stream.getContextStr() + FileChunk.getChars(1013 / 153, "") + codecInfoVideo.toCodecsStr() + FileChunk.getChars(23 * 31, "") + codecInfoVideo.toString());
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(9 * 17, "") + stream.getContextStr() + FileChunk.getChars(59 * 37, "") + codecInfoVideo.toCodecsStr() + Base64.insert("", 24 + 70) + codecInfoVideo.toString());
						}
					}
				}

				// The overall duration in seconds is the longer of the two tracks; a missing track
				// contributes 0.
				index.setDuration(Math.max(videoDuration, audioDuration));
				
				// A play start or play duration of zero or less means no trimming on that side.
				long playStart = index.getPlayStart(); // in milliseconds;
				long playDuration = index.getPlayDuration();  // in milliseconds
				
				int itemCount = 0;
				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				if (videoKeyFrameCount > 0)
				{
					HTTPStreamerCupertinoIndexItemH264 indexItem = null;

					// These hold the start of the chunk currently being built. They begin at 0, so
					// without a play start the first chunk starts at the beginning of the file.
					long videoSamplePrev = 0;
					long timeMillisPrev = 0;
					// last key frame before the requested play start
					long timeMillisBeforeStart = 0;
					long videoSampleBeforeStart = 0;
					boolean addFinalItem = true;
					
					// Stays false until the first key frame at or after the requested play start
					// has been handled.
					boolean reachedSS = false;
					for(int i=0; i<videoKeyFrameCount; i++)
					{
						long videoSample = cursor.getVideoKeyFrameSample(i);
						if (videoSample < 0)
							continue;
						
						long timecode = cursor.videoSampleToTimecode(videoSample);
						
						long timeMillis = cursor.videoTimecodeToTimeMillis(timecode);
						
						// Example: play start 20000, tolerance 500, key frames at 18000 and 21000.
						// The frame at 18000 is remembered; 21000 lies 1000 ms away, so the chunk
						// starts at the 18000 frame. A frame at 20300 would start the chunk
						// itself.
						if (!reachedSS && playStart>0)
						{
							if (timeMillis < playStart)
							{
								timeMillisBeforeStart = timeMillis;
								videoSampleBeforeStart = videoSample;
								continue;
							}
							else if (Math.abs(timeMillis - playStart)<playStartTolerance)
							{
								videoSamplePrev = videoSample;
								timeMillisPrev = timeMillis;
							}
							else
							{
								videoSamplePrev = videoSampleBeforeStart;
								timeMillisPrev = timeMillisBeforeStart;
							}
						}
						
						reachedSS = true;
						
						// Trimmed end: the last item stops at the smaller of the requested end and
						// the file duration in milliseconds. Its last video sample of -2 makes
						// fillChunk stop by time rather than at a key frame.
						if (playDuration > 0 && timeMillis >= (playStart + playDuration))
						{
							// create last chunk
							indexItem = new HTTPStreamerCupertinoIndexItemH264();
							itemCount++;
							indexItem.setIndex(itemCount);
							indexItem.setStartTimecode(timeMillisPrev);
							indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
							indexItem.setStartVideoSample(videoSamplePrev);
							indexItem.setLastVideoSample(-2);
							index.addIndexItem(indexItem);

							addFinalItem = false;
							break;
						}
						
						// Example with a 10000 ms target and 500 ms minimum: key frames every 3000
						// ms give 9000 < 9500, so the chunk closes at 12000 and spans [0, 12000].
						// Each cut ends the item just before this key frame and starts the next
						// item at it.
						if ((timeMillis - timeMillisPrev) >= (chunkDuration - minChunkDuration))
						{
							indexItem = new HTTPStreamerCupertinoIndexItemH264();
							itemCount++;
							indexItem.setIndex(itemCount);
							indexItem.setStartTimecode(timeMillisPrev);
							indexItem.setStopTimecode(timeMillis);
							indexItem.setStartVideoSample(videoSamplePrev);
							indexItem.setLastVideoSample(videoSample);
							index.addIndexItem(indexItem);
							
							videoSamplePrev = videoSample;
							timeMillisPrev = timeMillis;
						}
					}
					
					// The remainder from the last cut runs to the end of the file or the trimmed
					// end. A last video sample of -1 tells fillChunk to read until the end of the
					// file.
					if (addFinalItem && videoKeyFrameCount > 0)
					{
						// create the final chunk
						indexItem = new HTTPStreamerCupertinoIndexItemH264();
						itemCount++;
						indexItem.setIndex(itemCount);
						indexItem.setStartTimecode(timeMillisPrev);
						if (playDuration > 0)
							indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
						else
							indexItem.setStopTimecode(duration);
						indexItem.setStartVideoSample(videoSamplePrev);
						indexItem.setLastVideoSample(-1);
						index.addIndexItem(indexItem);
					}
					
				}
				else
				{
					// Without key frames the index is switched to stream mode 2 for MP3 or 3
					// otherwise.
					index.setStreamMode(audioCodec == 2 ? 2 : 3);	
					
					long timeMillis = 0;
					if (playStart > 0)
						timeMillis = playStart;
					
					HTTPStreamerCupertinoIndexItemH264 indexItem = null;
										
					long timeMillisEnd = duration;
					if (playDuration > 0)
						timeMillisEnd = Math.min(duration, playStart+playDuration);
					
					// Cuts fixed slices, the last one shortened to fit. For example, 25000 ms with
					// 10000 ms chunks gives [0,10000], [10000,20000] and [20000,25000]. A start
					// already at or past the end produces no items.
					while(true)
					{
						long duration2 = chunkDuration;

						if ((timeMillis + duration2) > timeMillisEnd)
							duration2 = timeMillisEnd - timeMillis;
						
						if (duration2 <= 0)
							break;
						
						indexItem = new HTTPStreamerCupertinoIndexItemH264();
						itemCount++;
						indexItem.setIndex(itemCount);
						indexItem.setStartTimecode(timeMillis);
						indexItem.setStopTimecode(timeMillis + duration2);
						// A start video sample of -1 sends fillChunk down its audio-only path.
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
						index.addIndexItem(indexItem);
						
						timeMillis += duration2;
						
						if (timeMillis >= timeMillisEnd)
							break;
					}
				}
				
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null)
				{
					// store the file info in the session
					HTTPStreamerFileInfo hsfi = new HTTPStreamerFileInfo(index.getStreamName(), this.length, this.duration / 1000.0);
					httpSession.putFileInfo(index.getStreamName(), hsfi);
				}
			}
			catch(Exception e)
			{
				// Only the exception text is logged; the index keeps whatever items were added
				// before the failure.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.getChars(55 + 40, "") + e.toString());
			}
		}
	}
			
	/**
	 * Builds the chunker on first use with the group count, baseline flag and data-events flag,
	 * and logs when baseline is forced. Later calls return the same instance unchanged.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
            chunker.setForceH264BaselineProfile(forceH264Baseline);
            chunker.setEnableDataEvents(enableDataEvents);
            if (forceH264Baseline)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 123 - 113) + appInstance.getContextStr() + "" + mediaName + FileChunk.getChars(29 * 51, ""));
		}
		
		return chunker;
	}
	
	/**
	 * Reads the samples of one index item into a packet list and hands it to the chunker. Items
	 * with a start video sample read from that key frame. Items without one read audio and data
	 * samples by time. The AAC and MP3 timestamp-smoothing state carries over from one call to the
	 * next.
	 */
	public void fillChunk( HTTPStreamerApplicationContextCupertinoStreamer httpCupertinoApplicationContext,  IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem,  LiveStreamPacketizerCupertinoChunk chunk, boolean onFirstVideoKeyframe, ID3Frames id3Frames, ID3Frames id3FramesNext)
	{
		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				
				long timecodeStart		  = indexItem.getStartTimecode();
				long timecodeEnd		  = indexItem.getStopTimecode();
				// The item must be the H.264 item type that indexFile creates; any other type
				// throws a ClassCastException here, which the catch below logs.
				long videoSampleStart	  = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getStartVideoSample();
				long videoSampleLast	  = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getLastVideoSample();
				
				chunk.setStartTimecode(timecodeStart);
				chunk.setDuration(timecodeEnd - timecodeStart);
				
				// Repositioning is skipped when the caller is already on the first video key frame
				// and on audio-only items.
				if (!onFirstVideoKeyframe && videoSampleStart >= 0)
				{
					// Seeking happens only when the cursor is not already on the start key frame,
					// so chunks read back to back continue from where the previous one stopped.
					if (cursor.getVideoSample() != videoSampleStart)
					{
						// move to the start key frame and align the audio and data samples with it
						long videoTimecode = cursor.videoSampleToTimecode(videoSampleStart);
						long videoTimeMillis = cursor.videoTimecodeToTimeMillis(videoTimecode);
						// The audio and data positions are derived from the key frame's time in
						// milliseconds, so all three tracks start together.
						long audioTimecode = cursor.audioTimeMillisToTimecode(videoTimeMillis);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						long dataTimecode = cursor.dataTimeMillisToTimecode(videoTimeMillis);
						long dataSample = cursor.dataTimecodeToSample(dataTimecode);
						if (dataSample >= 0)
						{
							// Moves the data sample forward at most ten times until it reaches the
							// key frame's time. If no valid next data sample exists, data is
							// disabled with -1.
							for(int i=0; i<10; i++)
							{
								long dataSampleTimecode = cursor.dataSampleToTimecode(dataSample);
								if (cursor.dataTimecodeToTimeMillis(dataSampleTimecode) >= videoTimeMillis)
									break;
								if (!cursor.getDataSampleValid(dataSample + 1))
								{
									dataSample = -1;
									break;
								}
								dataSample++;
							}
						}
						
						long audioSampleTimecode = cursor.audioSampleToTimecode(audioSample);
						// The audio sample is nudged forward by one when it would start before the
						// video and a next sample exists.
						if (cursor.audioTimecodeToTimeMillis(audioSampleTimecode) < videoTimeMillis && cursor.getAudioSampleValid(audioSample + 1))
						{
							audioSample++;
							cursor.audioSampleToTimecode(audioSample);
						}
						
						setStreamPosition(new H264StreamPosition(audioSample, videoSampleStart, dataSample));
						// The end flags are cleared because the new position may lie before a
						// track end that was reached earlier.
						cursor.resetVideoAtEnd();
						cursor.resetAudioAtEnd();
					}
					
					List<CupertinoPacketHolder> packetList = new ArrayList<CupertinoPacketHolder>();

					// Starting at -1 makes the first audio and first video sample each emit a
					// configuration packet.
					long audioSampleDescPrev = -1;
					long videoSampleDescPrev = -1;
					long audioTimescale = cursor.getAudioTimescale();
					long videoSample;
					do
					{
						int cursorType = cursor.getCurrentType();
								
						long timeMillis = cursor.getTimeMillis();
						// The PTS is on the 90 kHz clock used by the chunker, whereas the packet
						// timecode stays in milliseconds.
						long pts = cursor.getTimeScaled(90000);
						cursor.getSample();
						long sampleDesc = cursor.getSampleDesc();

						// Body header bytes: one flags byte for every packet, one more for AAC
						// (packet type), and four more for video (packet type plus a 24-bit
						// composition offset).
						int packetHeaderSize = 1;
						int compositionTimecode = 0;
						
						if (cursorType == AMFPacket.TYPE_AUDIO)
						{
							// A configuration packet is emitted whenever the sample description
							// changes, so a track that switches descriptions gets a fresh
							// configuration at the switch.
							if (audioSampleDescPrev != sampleDesc)
							{
								byte[] audioDecoderBytes = getAudioCodecConfig(sampleDesc);
								if (audioDecoderBytes != null)
								{
									AMFPacket senddataAmfPacket = new AMFPacket(AMFPacket.TYPE_AUDIO, 0, audioDecoderBytes.length+2);
									senddataAmfPacket.setAbsTimecode(timeMillis);

									packetList.add(new CupertinoPacketHolder(senddataAmfPacket, pts));
									byte[] amfdata = senddataAmfPacket.getData();
									// 0xAF is the FLV audio tag byte used for AAC; the
									// configuration follows a two-byte header.
									amfdata[0] = (byte)0xAF;
					                    
									System.arraycopy(audioDecoderBytes, 0, amfdata, 2, audioDecoderBytes.length);

									if (firstAudioConfig)
				                    {
										// Only the first configuration supplies the sample rate
										// and frame size that drive the smoothing below.
										AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioDecoderBytes, 0);
										if (aacFrame != null)
										{
											audioSampleRate = aacFrame.getSampleRate();
											audioSamplesPerFrame = aacFrame.getSampleCount();
										}
				                        firstAudioConfig = false;
				                    }	                    
								}
								
								audioSampleDescPrev = sampleDesc;
							}
												
				            // Smoothing applies only when the track timescale differs from the
				            // codec sample rate. Example at 44100 Hz and 1024 samples per frame: a
				            // count of 441000 becomes 442024, which is 10023 ms. If the cursor
				            // also reads 10023 ms (within 1 ms), the PTS becomes 442024 × 90000 /
				            // 44100 ≈ 902090. Otherwise the count is reseeded from the cursor time
				            // and the cursor PTS is kept.
				            if (audioSampleRate > 0 && audioTimescale != audioSampleRate)
				            {
				            	if (syncSampleRate != -1 && syncSampleRate == audioSampleRate)
				            	{
				            		long timeMillis2 = syncAudioTimeMillis + audioSamplesPerFrame;
				            		long timeMillis3 = Math.round(timeMillis2 * 1000.0 / syncSampleRate);
				            		
				            		int deltaTimeMillis = (int)Math.abs(timeMillis3 - timeMillis);
				            		
					            	if (debugAudioSync)
				            			System.out.println(Base64.insert("", 24 - 39) + deltaTimeMillis + Base64.insert("", 277 / 86) + timeMillis3 + "" + timeMillis + "" + syncSampleRate);
				            		
				            		if (deltaTimeMillis <= 1)
				            		{
				            			pts = Math.round((double)(timeMillis2 * 90000L) / syncSampleRate);
				            			syncAudioTimeMillis = timeMillis2;
				            		}
				            		else
				            		{
				            			syncAudioTimeMillis = Math.round(timeMillis * syncSampleRate / 1000.0);
				            			if (debugAudioSync)
				            				System.out.println(FileChunk.getChars(15 * 43, "") + syncAudioTimeMillis);
				            		}
				            	}
				            	else
				            	{
					            	// First AAC sample, or a change of rate: the sample count is
					            	// seeded from the cursor time, e.g. 10000 ms at 44100 Hz gives
					            	// 441000.
					            	syncSampleRate = audioSampleRate;
					            	syncAudioTimeMillis = Math.round(timeMillis * syncSampleRate / 1000.0);
				            	}
				            }
				            
			                if (audioCodec == 0xA)
			                	packetHeaderSize++;
						}
						else if (cursorType == AMFPacket.TYPE_VIDEO)
						{
							if (videoSampleDescPrev != sampleDesc)
							{								
								byte[] videoDecoderBytes = getVideoCodecConfig(sampleDesc);
								if (videoDecoderBytes != null)
								{
			                        AMFPacket senddataAmfPacket = new AMFPacket(AMFPacket.TYPE_VIDEO, 0, videoDecoderBytes.length+5);
			                        senddataAmfPacket.setAbsTimecode(timeMillis);
			                        packetList.add(new CupertinoPacketHolder(senddataAmfPacket, pts));
			                        byte[] amfdata = senddataAmfPacket.getData();
			                        // 0x17 is the FLV video tag byte for an AVC key frame; the
			                        // configuration follows the five-byte header.
			                        amfdata[0] = 0x17;
			                        System.arraycopy(videoDecoderBytes, 0, amfdata, 5, videoDecoderBytes.length);
									if (firstVideoConfig)
				                    {
										// decode the first configuration once, errors are ignored
										try
										{
											H264Utils.decodeAVCC(senddataAmfPacket.getData(), 5);
										}
										catch (Exception e)
										{}
										firstVideoConfig = false;
				                    }
			                    }
		                        videoSampleDescPrev = sampleDesc;
							}
							
							packetHeaderSize += 4;
				            // The CTTS offset in milliseconds is written below as 24-bit
				            // big-endian, e.g. 40 ms becomes 00 00 28.
				            compositionTimecode = cursor.getCTTSMillis();
						}
						
						long fileLoc = cursor.getFileLoc();
						int size = (int)cursor.getSize();
						if (size > 0)
						{
							AMFPacket amfPacket = new AMFPacket(cursorType, 0, size + packetHeaderSize);
					        amfPacket.setAbsTimecode(timeMillis);
					        byte[] amfdata = amfPacket.getData();
		                    amfdata[0] = getFirstByte(cursor);
		                    if (packetHeaderSize > 1)
		                    {
		                    	amfdata[1] = 0x01;
		                    	if (packetHeaderSize > 2)
		                    	{
			                    	amfdata[2] = (byte)((compositionTimecode >> 16) & 0xFF);
			                    	amfdata[3] = (byte)((compositionTimecode >> 8)  & 0xFF);
			                    	amfdata[4] = (byte)((compositionTimecode >> 0)  & 0xFF);
		                    	}
		                    }
		                    int bytesRead = 0;
							// Seek and read on the shared stream must happen together, so they are
							// done under the stream's own monitor.
							synchronized(videoFileStream)
							{
								videoFileStream.seek(fileLoc);
								bytesRead = videoFileStream.read(amfdata, packetHeaderSize, size);
							}
		                    
			            	// A short read drops the sample without an error.
			            	if (size == bytesRead)
			            	{
			            		// MP3 header parsing copies four bytes after the one-byte body
			            		// header, so at least five bytes are needed.
			            		if (size >= 5)
			            		{
			            			if (cursorType == AMFPacket.TYPE_AUDIO && audioCodec == 2)
			            			{
			            				// The MP3 header is retried on each sample until it syncs
			            				// once; the rate is then fixed for this reader.
			            				if (mp3SampleRate < 0)
			            				{
			            					if (mp3HeaderBytes == null)
			            					{
			            						mp3HeaderBytes = new byte[4];
			            						mp3HeaderData = new MP3HeaderData();
			            					}
			            				
			            					System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);
				            				int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
				            				if (header != 0)
				            				{
				            					MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
				            					mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
				            					mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
				            					mp3ObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
				            				}
			            				}

			            				if (firstAudioConfig)
					                    {
					                    	firstAudioConfig = false;
					                    }
					                    
					                    // The same frame-count smoothing as for AAC, using the MP3
					                    // rate, frame size and separate state.
					                    if (mp3SampleRate > 0 && audioTimescale != mp3SampleRate)
					                    {
					                    	if (mp3SyncSampleRate != -1 && mp3SyncSampleRate == mp3SampleRate)
					                    	{
					                    		long timeMillis2 = mp3SyncTimeMillis + mp3SamplesPerFrame;
					                    		long timeMillis3 = Math.round(timeMillis2 * 1000.0 / mp3SyncSampleRate);
					                    		
					                    		int deltaTimeMillis = (int)Math.abs(timeMillis3 - timeMillis);
					                    		
						                    	if (debugMp3Sync)
					                    			System.out.println(FileChunk.getChars(55 - -35, "") + deltaTimeMillis + FileChunk.getChars(1526 / 232, "") + timeMillis3 + "" + timeMillis + "" + mp3SyncSampleRate + "" + audioTimescale);
					                    		
					                    		if (deltaTimeMillis <= 1)
					                    		{
					                    			pts = Math.round((double)(timeMillis2 * 90000L) / mp3SyncSampleRate);
					                    			mp3SyncTimeMillis = timeMillis2;
					                    		}
					                    		else
					                    		{
					                    			mp3SyncTimeMillis = Math.round(timeMillis * mp3SyncSampleRate / 1000.0);
					                    			if (debugMp3Sync)
					                    				System.out.println(Base64.insert("", 11 * 33) + mp3SyncTimeMillis);
					                    		}
					                    	}
					                    	else
					                    	{
						                    	mp3SyncSampleRate = mp3SampleRate;
						                    	mp3SyncTimeMillis = Math.round(timeMillis * mp3SyncSampleRate / 1000.0);
					                    	}
					                    }
									}
			            		}

			            		packetList.add(new CupertinoPacketHolder(amfPacket, pts));
			            	}
						}

						// Stop rules: a last sample of -2 ends after the stop time; -1 runs to the
						// end of the file; a value of 0 or more ends just before that key frame,
						// which starts the next chunk.
						cursor.moveNextSample();
						if (cursor.isAtEnd())
							break;
						videoSample = cursor.getVideoSample();
					} while((videoSampleLast != -2 || cursor.getTimeMillis() <= timecodeEnd) && (videoSampleLast < 0 || videoSample < videoSampleLast));

					// Both codecs are passed, together with the ID3 frames for this chunk and the
					// next.
					chunker.fillChunk(httpCupertinoApplicationContext, index, indexItem, onFirstVideoKeyframe, chunk, packetList, videoCodec, audioCodec, id3Frames, id3FramesNext);
				}
				else
				{
					// Audio-only chunks use the same stream-mode values as indexFile: 2 for MP3, 3
					// otherwise.
					chunk.setStreamMode(audioCodec == 2 ? 2 : 3);

					long timeMillis = cursor.isAtEnd() ? 0 : cursor.getTimeMillis();
					long timecode = cursor.isAtEnd() ? 0 : cursor.getTimeScaled(90000); 

					// The audio is reseeked when the cursor is before the chunk start or at least
					// half a chunk past it. With 10000 ms chunks starting at 20000, positions
					// 20000 to 24999 are kept.
					if (timeMillis < timecodeStart || timeMillis >= (timecodeStart + (chunkDuration/2)))
					{
						timecode = cursor.audioTimeMillisToTimecode(timecodeStart);
						long sample = cursor.audioTimecodeToSample(timecode);
						cursor.setAudioSample(sample);
					}
						
					List<CupertinoPacketHolder> packetList = new ArrayList<CupertinoPacketHolder>();
					
					long audioSampleDescPrev = -1;
					do
					{
						int cursorType = cursor.getCurrentType();
								
						timeMillis = cursor.getTimeMillis();
						long pts = cursor.getTimeScaled(90000);
						long sample = cursor.getSample();
						// The sample description comes from the base helper here, because the
						// cursor may also stand on video or data samples.
						long sampleDesc = getSampleDesc(cursor, sample, cursorType);

						boolean sendPacket = true;
						
						int packetHeaderSize = 1;
						int compositionTimecode = 0;
						
						if (cursorType == AMFPacket.TYPE_AUDIO)
						{
							if (audioSampleDescPrev != sampleDesc)
							{
								byte[] audioDecoderBytes = getAudioCodecConfig(sampleDesc);
								if (audioDecoderBytes != null)
								{
									AMFPacket senddataAmfPacket = new AMFPacket(AMFPacket.TYPE_AUDIO, 0, audioDecoderBytes.length+2);
									senddataAmfPacket.setAbsTimecode(timeMillis);

									packetList.add(new CupertinoPacketHolder(senddataAmfPacket, pts));
									byte[] amfdata = senddataAmfPacket.getData();
									amfdata[0] = (byte)0xAF;
		                            
									System.arraycopy(audioDecoderBytes, 0, amfdata, 2, audioDecoderBytes.length);
									
									if (firstAudioConfig)
				                    {
										AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioDecoderBytes, 0);
										if (aacFrame != null)
										{
											// The info messages differ depending on whether the
											// audio fits within two channels and 48 kHz.
											if (aacFrame.getChannels() <= 2 && aacFrame.getSampleRate() <= 48000)
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(19 + 64, "") + stream.getContextStr() + FileChunk.getChars(82 + 78, "") + aacFrame.toString());
											else
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(64 - 54, "") + stream.getContextStr() + Base64.insert("", 63 * 53) + aacFrame.toString());
										}
										
				                        firstAudioConfig = false;
				                    }	                    
								}
								
								audioSampleDescPrev = sampleDesc;
							}
				            
				            if (audioCodec == 0xA)
				            	packetHeaderSize++;
						}
						else if (cursorType != AMFPacket.TYPE_DATA_AMF0 && cursorType != AMFPacket.TYPE_DATA_AMF3)
							sendPacket = false;
						else if (onMetadataSample >= 0 && sample == onMetadataSample)
							sendPacket = false;
						
						if (sendPacket)
						{
							long fileLoc = cursor.getFileLoc();
							int size = (int)cursor.getSize();
							if (size > 0)
							{
								AMFPacket amfPacket = new AMFPacket(cursorType, 0, size + packetHeaderSize);
						        amfPacket.setAbsTimecode(timeMillis);
						        byte[] amfdata = amfPacket.getData();
			                    amfdata[0] = getFirstByte(cursor);
			                    if (packetHeaderSize > 1)
			                    {
			                    	amfdata[1] = 0x01;
			                    	if (packetHeaderSize > 2)
			                    	{
				                    	amfdata[2] = (byte)((compositionTimecode >> 16) & 0xFF);
				                    	amfdata[3] = (byte)((compositionTimecode >> 8)  & 0xFF);
				                    	amfdata[4] = (byte)((compositionTimecode >> 0)  & 0xFF);
			                    	}
			                    }
			                    int bytesRead = 0;
								synchronized(videoFileStream)
								{
									videoFileStream.seek(fileLoc);
									bytesRead = videoFileStream.read(amfdata, packetHeaderSize, size);
								}
				            	// As in the video path, a short read drops the packet.
				            	if (size == bytesRead)
				            		packetList.add(new CupertinoPacketHolder(amfPacket, pts));
							}
						}

						cursor.moveNextSample();
							
					} while(!cursor.isAtEnd() && cursor.getTimeMillis() < timecodeEnd);	
					// A video codec of -1 tells the chunker the packet list holds no video.
					chunker.fillChunk(httpCupertinoApplicationContext, index, indexItem, onFirstVideoKeyframe, chunk, packetList, -1, audioCodec, id3Frames, id3FramesNext);
				}
			}
			catch(Exception e)
			{
				// The error is logged and its stack trace printed; the chunk is left with whatever
				// was set before the failure.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.insert("", 7 + 42) + e.toString());
				e.printStackTrace();
			}
		}
	}
}
