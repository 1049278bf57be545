/*
 * Describes one rendition in a name group: its destination name, the MediaListRendition that the
 * group's segment holds, and whether it carries audio and video. getAudioCodec and geVideoCodec
 * resolve the codec the destination outputs, using the session's source codec when the
 * destination's codec is -1. checkRediness fills in the rendition's name, bitrates, codec ids and
 * size from destination settings and session state, reports anything missing into a shared
 * readiness object, and latches isAllReady once nothing is missing.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember {
	
	protected Object lock = new Object();
	protected String name = "";
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	/**
	 * The group's validateMembers clears these two flags when the destination disables the track;
	 * they gate the codec lookups and checkRediness.
	 */
	protected boolean isVideo = true;
	protected boolean isAudio = true;
	/**
	 * Once true, checkRediness returns at once; nothing shown resets it.
	 */
	protected boolean isAllReady = false;
	

	public Object getLock() {
		return lock;
	}
	
	public void setLock(Object lock) {
		this.lock = lock;
	}
	

	/**
	 * Returns -1 when audio is off, either destination is missing, or the destination has no audio
	 * settings. A destination codec of -1 means the source codec is used, and that can be -1 too.
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		int audioCodec = -1;
		
		//BEGIN: DST AUDIO CODEC
		if (isAudio)
		{
			TranscoderStreamDestination dstStream = transcoderStream.getDestination(this.name);
			TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination dstSession = transcodingSession.getSessionDestination(name);
			
			if (dstStream != null && dstSession != null)
			{
				TranscoderStreamDestinationAudio streamAudio = dstStream.getAudio();
				if (streamAudio != null)
				{
					audioCodec=streamAudio.getCodec();
					if (audioCodec == -1)
						audioCodec = transcodingSession.getSourceAudioCodec();
				}
			}
		}
		
		//END: DST AUDIO CODEC
		
		return audioCodec;
	}
	
	/**
	 * Works like getAudioCodec but for video, including the fallback to the source codec when the
	 * destination codec is -1.
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		int videoCodec = -1;
		
		//BEGIN: DST VIDEO CODEC
		if (isVideo)
		{
			TranscoderStreamDestination dstStream = transcoderStream.getDestination(this.name);
			TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination dstSession = transcodingSession.getSessionDestination(name);
			
			if (dstStream != null && dstSession != null)
			{
				TranscoderStreamDestinationVideo streamVideo = dstStream.getVideo();
				if (streamVideo != null)
				{
					videoCodec=streamVideo.getCodec();
					if (videoCodec == -1)
						videoCodec = transcodingSession.getSourceVideoCodec();
				}
			}
		}
		
		//END: DST VIDEO CODEC
		
		return videoCodec;
	}
	


	/**
	 * Only the latch check is locked, so two concurrent calls may both fill the rendition; both
	 * write the same values from the same inputs.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness,
			LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream) {
		
		synchronized(lock)
		{
			if (isAllReady)
				return;
		}
		
		TranscoderStreamDestination dstStream = transcoderStream.getDestination(name);
		TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
		TranscoderSessionDestination dstSession = transcodingSession.getSessionDestination(name);
		
		if (dstStream != null && dstSession != null)
		{
			// The rendition's name is the destination's stream extension followed by its stream
			// name.
			String fileName = dstSession.getDstStreamExt()+""+dstSession.getDstStreamName();
			mediaListRendition.setName(fileName);
			
			
			boolean isBitrateMissing = false;
			boolean isAudioCodecMissing = false;
			boolean isVideoCodecMissing = false;
			boolean isSizeMissing = false;
					
			//BEGIN: DST AUDIO CODEC
			if (dstStream.isEnable() && isAudio)
			{
				TranscoderStreamDestinationAudio streamAudio = dstStream.getAudio();
				if (streamAudio != null)
				{
					int audioCodec=streamAudio.getCodec();
					// A -1 codec takes the bitrate and codec from the source. Source codecs 10 and
					// 2 need the session's parsed codec info, while any other codec builds an id
					// from the number alone.
					if (audioCodec == -1)
					{
						//Use Source Codec
						
						if (transcodingSession.isSourceAudioBitrateAvailable())
							mediaListRendition.setBitrateAudio((int)transcodingSession.getSourceAudioBitrate());
						else
							isBitrateMissing = true;
						
						int srcAudioCodec = transcodingSession.getSourceAudioCodec();
						
					
						if (srcAudioCodec != -1)
						{
							if (srcAudioCodec == 10)
							{
								MediaCodecInfoAudio codecInfo = transcodingSession.getSessionAudio().getCodecInfo();
								if (codecInfo != null)
									mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
								else
								{
									isAudioCodecMissing = true;
								}
							}
							else if (srcAudioCodec == 2)
							{
								MediaCodecInfoAudio codecInfo = transcodingSession.getSessionAudio().getCodecInfo();
								if (codecInfo != null)
									mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
								else
								{
									isAudioCodecMissing = true;
								}
							}
							else
							{
								MediaCodecInfoAudio tempCodecInfo = new MediaCodecInfoAudio();
								tempCodecInfo.setCodecId(srcAudioCodec);
								mediaListRendition.setAudioCodecId(tempCodecInfo.toCodecsStr());
							}
						}
						else
						{
							isAudioCodecMissing = true;
						}
					}
					else if (audioCodec == 10 || audioCodec == 9)
					{
						int audioBitrate = streamAudio.getBitrate();
						if (audioBitrate > 0)
							mediaListRendition.setBitrateAudio(audioBitrate);
						else 
							isBitrateMissing = true;
						
						
						TranscoderSessionAudioEncode sessionAudioEncode = null;
						TranscoderSessionAudio sessionAudio = transcodingSession.getSessionAudio();
						sessionAudioEncode = sessionAudio.getEncode(name);

						MediaCodecInfoAudio codecInfo = null;
						if (sessionAudioEncode != null)
							codecInfo = sessionAudioEncode.getCodecInfo();
						
						if (codecInfo != null)
							mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
						else
							isAudioCodecMissing = true;
					}
					else
					{
						
						int audioBitrate = streamAudio.getBitrate();
						if (audioBitrate > 0)
							mediaListRendition.setBitrateAudio(audioBitrate);
						else
							isBitrateMissing = true;
						
						MediaCodecInfoAudio tempCodecInfo = new MediaCodecInfoAudio();
						tempCodecInfo.setCodecId(audioCodec);
						mediaListRendition.setAudioCodecId(tempCodecInfo.toCodecsStr());
					}
				}
			}
			//END: DST AUDIO CODEC
				
			
			//BEGIN: DST VIDEO CODEC
			if (dstStream.isEnable() && isVideo)
			{
				TranscoderStreamDestinationVideo streamVideo = dstStream.getVideo();

				if (streamVideo != null)
				{
					int videoCodec=streamVideo.getCodec();
					if (videoCodec == -1)
					{
						//Use Source Codec
						
						if (transcodingSession.isSourceVideoBitrateAvailable())
							mediaListRendition.setBitrateVideo((int)transcodingSession.getSourceVideoBitrate());
						else
							isBitrateMissing = true;
							
						int srcVideoCodec = transcodingSession.getSourceVideoCodec();
						
						if (srcVideoCodec != -1)
						{
							// Source video codec 7 takes its codec id and display size from the
							// session's codec info; other source codecs set only an id, and size
							// is neither set nor reported missing.
							if (srcVideoCodec == 7)
							{
								
								MediaCodecInfoVideo codecInfo = transcodingSession.getSessionVideo().getCodecInfo();
								if (codecInfo != null)
								{
									mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
									mediaListRendition.setSize(codecInfo.getDisplayWidth(),codecInfo.getDisplayHeight());
								}
								else
								{
									isVideoCodecMissing = true;
									isSizeMissing = true;
								}
							}
							else
							{
								MediaCodecInfoVideo tempCodecInfo = new MediaCodecInfoVideo();
								tempCodecInfo.setCodecId(srcVideoCodec);
								mediaListRendition.setVideoCodecId(tempCodecInfo.toCodecsStr());
							}
						}
						else
						{
							isVideoCodecMissing = true;
							isSizeMissing = true;
						}
					}
					else if (videoCodec == 7 || videoCodec == 8)
					{
						int videoBitrate = streamVideo.getBitrate();
						if (videoBitrate > 0)
							mediaListRendition.setBitrateVideo(videoBitrate);
						else
							isBitrateMissing = true;
						
						
						TranscoderSessionVideoEncode sessionVideoEncode = null;
						TranscoderSessionVideo sessionVideo = transcodingSession.getSessionVideo();
						sessionVideoEncode = sessionVideo.getEncode(name);
						
						MediaCodecInfoVideo codecInfo = null;
						if (sessionVideoEncode != null)
							codecInfo = sessionVideoEncode.getCodecInfo();
						
						if (codecInfo != null)
						{
							mediaListRendition.setVideoCodecId(codecInfo.toCodecsStr());
							mediaListRendition.setSize(codecInfo.getDisplayWidth(),codecInfo.getDisplayHeight());
						}
						else
						{
							isVideoCodecMissing = true;
							isSizeMissing = true;
						}
					}
					else
					{
						int videoBitrate = streamVideo.getBitrate();
						if (videoBitrate > 0)
							mediaListRendition.setBitrateVideo(videoBitrate);
						else
							isBitrateMissing = true;
						
						MediaCodecInfoVideo tempCodecInfo = new MediaCodecInfoVideo();
						tempCodecInfo.setCodecId(videoCodec);
						mediaListRendition.setVideoCodecId(tempCodecInfo.toCodecsStr());
					}
				}
				else
				{
					isBitrateMissing = true;
					isVideoCodecMissing = true;
					isSizeMissing = true;
				}
			}
			//END: DST VIDEO CODEC
			
			
			if (isBitrateMissing)
				rediness.bitrateMissing = true;
			
			if (isAudioCodecMissing)
				rediness.audioCodecIdMissing = true;
			
			if (isVideoCodecMissing)
				rediness.videoCodecIdMissing = true;
			
			if (isSizeMissing)
				rediness.sizeMissing = true;
			

			// The member latches only when this pass found nothing missing. For example, if the
			// bitrate was missing, the next call recomputes everything.
			synchronized(lock)
			{
				if (!isBitrateMissing && !isAudioCodecMissing && !isVideoCodecMissing && !isSizeMissing)
					isAllReady = true;
			}	
			
		}
	}
	

	public String getName(String streamName) {
		String tempStr = this.getName();
		if (tempStr == null)
			tempStr = FileChunk.getChars(114 + 34, "") + this.name;
		// Replaces a fixed token in the member name with the given stream name.
		return tempStr.replace(FileChunk.getChars(3 - 17, ""), streamName);
	}
	
	public String getName() {
		synchronized(lock)
		{
			return name;
		}
	}
	
	public void setName(String name) {
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	

	/**
	 * Returns the same object the group added to its segment, so the values checkRediness writes
	 * appear in the group's media list.
	 */
	public MediaListRendition getMediaListRendition() {
		synchronized(lock)
		{
			return mediaListRendition;
		}
	}
	
}
