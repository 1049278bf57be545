/*
 * Converts between WebM track entries and the server's audio and video codec info objects. The
 * getWebMHeader methods build a stream's opening WebM bytes: an EBML header, an open-ended
 * segment, segment info and a Tracks group. They work either from codec info objects or from AMF
 * packets, whose data the webmTrackTo... parsers decode first. Those parsers run
 * WebMReaderParser.parseTracks over a byte range with a local listener that copies track fields
 * into a fresh codec info object, and the ...ToWebMTrack methods do the reverse, each writing one
 * track entry. All writing goes through WebMWriterUtils, where every pushGroupStart is closed by a
 * popGroupStart on the returned item, innermost group first.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{
	/**
	 * Packets are turned into codec info first. A null packet leaves that side null, which the
	 * overload below treats as zero channels, rate or size, so that track is left out.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioPacket, int audioTrackNumber, AMFPacket videoPacket, int videoTrackNumber)
	{
		MediaCodecInfoAudio audioCodecConfig = null;
		MediaCodecInfoVideo videoCodecConfig = null;

		if (audioPacket != null)
			audioCodecConfig = webmTrackToAudioCodecConfig(audioPacket);

		if (videoPacket != null)
			videoCodecConfig = webmTrackToVideoCodecConfig(videoPacket);

		return getWebMHeader(stream, audioCodecConfig, audioTrackNumber, videoCodecConfig, videoTrackNumber);
	}

	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audio, int audioTrackNumber, MediaCodecInfoVideo video, int videoTrackNumber)
	{
		byte[] ret = null;

		// The codec ids come from the stream's published values, not from the codec info objects,
		// and they decide which tracks are written.
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();

		int width = 0;
		int height = 0;
		double frameRate = 0;

		int audioChannels = 0;
		int audioRate = 0;
		// Fixed at 16, so the audio guard below depends only on the codec id, channels and rate.
		int audioBitsPerSample = 16;
		byte[] codecConfig = null;

		if (audio != null)
		{
			audioChannels = audio.getAudioChannels();
			audioRate = audio.getAudioSampleFrequency();
			codecConfig = audio.getCodecConfig();
		}

		if (video != null)
		{
			width = video.getDisplayWidth();
			height = video.getDisplayHeight();
			frameRate = video.getFrameRate();
		}
		
		try
		{
			WebMWriterOutputStream out = new WebMWriterOutputStream(8192);

			// EBML
			WebMWriterGroupItem ebmlHeader = WebMWriterUtils.pushGroupStart(out, 440786851L);
			WebMWriterUtils.writeString(out, 17026L, FileChunk.getChars(47 -  40,  ""));
			WebMWriterUtils.writeUnsignedInt(out, 17031L, 2);
			WebMWriterUtils.writeUnsignedInt(out, 17029L, 2);
			WebMWriterUtils.popGroupStart(out, ebmlHeader);

			// Segment
			WebMWriterUtils.writeGroupStart(out, 408125543L, 0x00ffffffffffffffL); // use unknown file size

			// SegmentInfo
			WebMWriterGroupItem segmentInfoItem = WebMWriterUtils.pushGroupStart(out, 357149030L);
			WebMWriterUtils.writeBytes(out, 29604L, WebMWriterUtils.generateUUID(16));
			WebMWriterUtils.writeUnsignedInt(out, 2807729L, 1000000); // webm typically uses ms
			WebMWriterUtils.writeString(out, 19840L, Base64.insert("",  2 -  30));
			WebMWriterUtils.writeString(out, 22337L, Base64.insert("",  57 *  11));
			// Current wall-clock time in milliseconds since the epoch, as returned by
			// Date.getTime().
			WebMWriterUtils.writeUnsignedLong(out, 17505L, new Date().getTime());
			WebMWriterUtils.writeDouble(out, 17545L, 100000000000L);
			WebMWriterUtils.popGroupStart(out, segmentInfoItem);

			// Tracks
			WebMWriterGroupItem tracksItem = WebMWriterUtils.pushGroupStart(out, 374648427L);
			
			// Id 9 is the one webmTrackToAudioCodecConfig stamps on its result. Any other
			// published audio codec, or a missing channel count or rate, gives a header with no
			// audio track.
			if (audioCodecId == 9 && audioChannels > 0 && audioRate > 0 && audioBitsPerSample > 0)
			{
				WebMWriterGroupItem audioTrackItem = WebMWriterUtils.pushGroupStart(out, 174L);
				WebMWriterUtils.writeUnsignedInt(out, 215L, audioTrackNumber);
				WebMWriterUtils.writeUnsignedInt(out, 131L, 2); // audio
				WebMWriterUtils.writeBytes(out, 29637L, WebMWriterUtils.generateUUID());
				
				WebMWriterGroupItem trackItem = WebMWriterUtils.pushGroupStart(out, 225L);
				WebMWriterUtils.writeUnsignedInt(out, 159L, audioChannels);
				WebMWriterUtils.writeDouble(out, 181L, audioRate);
				WebMWriterUtils.popGroupStart(out, trackItem);
				
				WebMWriterUtils.writeString(out, 134L, FileChunk.getChars(17 -  28,  ""));
				
				// Codec-private bytes are written only when the supplied config carries them.
				if(codecConfig != null)
					WebMWriterUtils.writeBytes(out, 25506L, codecConfig);
				
				WebMWriterUtils.writeString(out, 21358L, FileChunk.getChars(53 +  121,  ""));
				
				WebMWriterUtils.popGroupStart(out, audioTrackItem);
			}
			
			// Id 8 likewise matches webmTrackToVideoCodecConfig, and video also needs a positive
			// width and height.
			if (videoCodecId == 8 && width > 0 && height > 0)
			{
				WebMWriterGroupItem videoTrackItem = WebMWriterUtils.pushGroupStart(out, 174L);
				WebMWriterUtils.writeUnsignedInt(out, 215L, videoTrackNumber);
				WebMWriterUtils.writeUnsignedInt(out, 131L, 1); // video
				WebMWriterUtils.writeBytes(out, 29637L, WebMWriterUtils.generateUUID());
				
				// Writes one billionth of a second per frame unit: 25 fps gives 1e12 / 25000 =
				// 40,000,000. The rate is scaled by 1000 before the cast so fractional rates
				// survive, e.g. 29.97 becomes 29970 and 1e12 / 29970 = 33,366,700.
				if(frameRate > 0)
					WebMWriterUtils.writeUnsignedLong(out, 2352003L, 1000000000000L / ((long) (1000 * frameRate)));
				
				WebMWriterGroupItem trackItem = WebMWriterUtils.pushGroupStart(out, 224L);
				WebMWriterUtils.writeUnsignedInt(out, 176L, width);
				WebMWriterUtils.writeUnsignedInt(out, 186L, height);
				// The display size is written equal to the pixel size; the parser below sets both
				// from the pixel size too.
				WebMWriterUtils.writeUnsignedInt(out, 21680L, width);
				WebMWriterUtils.writeUnsignedInt(out, 21690L, height);
				WebMWriterUtils.popGroupStart(out, trackItem);
				
				WebMWriterUtils.writeString(out, 134L, Base64.insert("",  715 /  137));
				WebMWriterUtils.writeString(out, 21358L, Base64.insert("",  46 -  45));
				WebMWriterUtils.popGroupStart(out, videoTrackItem);
			}

			WebMWriterUtils.popGroupStart(out, tracksItem);

			// Reached only if every write succeeded. On any exception the method logs the stream's
			// context at info level and returns null.
			ret = out.getBuffer(true);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(Base64.insert("",  94 +  96) + stream.getContextStr() + "");
		}
		return ret;
	}
	
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket packet)
	{
		MediaCodecInfoVideo ret = null;
		// The first five bytes of the packet data are skipped before parsing; data of five bytes
		// or fewer gives null instead of a config.
		int hdrsize = 5;
		byte[] bVideoHeader = packet.getData();
		if (bVideoHeader.length > hdrsize)
			ret = webmTrackToVideoCodecConfig(bVideoHeader, hdrsize, bVideoHeader.length - hdrsize);
		return ret;
	}
	
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket packet)
	{
		MediaCodecInfoAudio ret = null;
		// Same as for video, but with a two-byte prefix.
		int hdrsize = 2;
		byte[] bAudioHeader = packet.getData();
		if (bAudioHeader.length > hdrsize)
			ret = webmTrackToAudioCodecConfig(bAudioHeader, hdrsize, bAudioHeader.length - hdrsize);
		return ret;
	}

	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] data, int offset, int length)
	{
		// The codec id is set before parsing, so a failed or empty parse still returns a config
		// tagged 8, holding whatever the listener filled before the failure.
		MediaCodecInfoVideo videoCodecConfig = new MediaCodecInfoVideo();
		videoCodecConfig.setCodecId(8);
		try
		{
			// The reader is bounded to offset through offset + length, and length is also passed
			// as the parse limit.
			WebMRandomAccessReaderBuffer in = new WebMRandomAccessReaderBuffer(data, offset, offset + length);
			WebMReaderContext context = new WebMReaderContext();
			
			// Local listener that holds the target object; parseTracks calls into it as it decodes
			// track elements.
			class VideoTrackNotify extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoVideo videoCodecConfig = null;
				
				public VideoTrackNotify(MediaCodecInfoVideo videoCodecConfig)
				{
					this.videoCodecConfig = videoCodecConfig;
				}
				
				/**
				 * The pixel size is copied into the display size as well, which is what
				 * getWebMHeader and videoCodecConfigToWebMTrack read back.
				 */
				public void onTrackVideo(long flags, long stereoMode, long pixelWidth, long pixelHeight, long[] dispSize, double frameRate, boolean interlaced)
				{
					videoCodecConfig.setVideoWidth((int) pixelWidth);
					videoCodecConfig.setVideoHeight((int) pixelHeight);
					videoCodecConfig.setDisplayWidth((int) pixelWidth);
					videoCodecConfig.setDisplayHeight((int) pixelHeight);
					if(frameRate > 0)
						videoCodecConfig.setFrameRate(frameRate);
				}
				
				public void onTrack(long flags, long number, byte[] uid, long defaultDuration, String codecId, String name, byte[] codecPrivate) 
				{
					// Fills the rate from the track's default duration only when none is set yet,
					// so a positive rate already supplied by onTrackVideo is kept.
					if(videoCodecConfig.getFrameRate() <= 0)
					{
						if(defaultDuration > 0)
						{
							// Inverse of the writer's formula. 40,000,000 gives 1e12 / 40,000,000
							// = 25,000, then 25,000 / 1000.0 = 25.0. 33,366,700 gives 29,970 (the
							// long division truncates), i.e. 29.97.
							double frameRate = 1000000000000L / defaultDuration / 1000.0;
							videoCodecConfig.setFrameRate(frameRate);
						}
					}
				}
			};

			
			context.setParserListener(new VideoTrackNotify(videoCodecConfig));
			WebMReaderParser.parseTracks(in, context, length);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.getChars(-64 -  63,  "") + e.toString());
		}
		return videoCodecConfig;
	}
	
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] data, int offset, int length)
	{
		// Tagged with id 9 up front, the id getWebMHeader requires before it writes an audio
		// track.
		MediaCodecInfoAudio audioCodecConfig = new MediaCodecInfoAudio();
		audioCodecConfig.setCodecId(9);
		try
		{
			WebMRandomAccessReaderBuffer in = new WebMRandomAccessReaderBuffer(data, offset, offset + length);
			WebMReaderContext context = new WebMReaderContext();
			
			class AudioTrackNotify extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoAudio audioCodecConfig = null;
				
				public AudioTrackNotify(MediaCodecInfoAudio audioCodecConfig)
				{
					this.audioCodecConfig = audioCodecConfig;
				}
				
				public void onTrack(long flags, long number, byte[] uid, long defaultDuration, String codecId, String name, byte[] codecPrivate) 
				{
					// These codec-private bytes are what getWebMHeader and
					// audioCodecConfigToWebMTrack later write verbatim.
					if(codecPrivate != null)
						audioCodecConfig.setCodecConfig(codecPrivate);
				}
				
				public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
				{
					// Non-positive values are ignored so defaults stay. The frequency is truncated
					// to int, so 44100.0 stays 44100 and 22050.5 becomes 22050.
					if(samplingFrequency > 0.0)
						audioCodecConfig.setAudioSampleFrequency((int) samplingFrequency);
					if(channels > 0)
						audioCodecConfig.setAudioChannels((int) channels);
				}

			};
			
			context.setParserListener(new AudioTrackNotify(audioCodecConfig));
			WebMReaderParser.parseTracks(in, context, length);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.insert("",  47 *  41) + e.toString());
		}
		return audioCodecConfig;
	}
	
	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo videoCodecConfig, int trackNumber, int startPos)
	{
		// The display size is also written as the pixel size, mirroring the parser, which sets
		// both from the pixel size.
		int width = videoCodecConfig.getDisplayWidth();
		int height = videoCodecConfig.getDisplayHeight();
		double frameRate = videoCodecConfig.getFrameRate();

		// A positive startPos is applied with setPosition before any element is written.
		WebMWriterOutputStream out = new WebMWriterOutputStream(200);
		if (startPos > 0)
			out.setPosition(startPos);

		try
		{
			// Video Track
			WebMWriterGroupItem videoTrackItem = WebMWriterUtils.pushGroupStart(out, 174L);
			WebMWriterUtils.writeUnsignedInt(out, 215L, trackNumber);
			WebMWriterUtils.writeUnsignedInt(out, 131L, 1); // video
			WebMWriterUtils.writeBytes(out, 29637L, WebMWriterUtils.generateUUID());
			
			// The same per-frame value as in getWebMHeader, here narrowed to int; 25 fps still
			// gives 40,000,000.
			if(frameRate > 0)
				WebMWriterUtils.writeUnsignedLong(out, 2352003L, (int) (1000000000000L / ((long) (1000 * frameRate))));
			
			WebMWriterGroupItem trackItem = WebMWriterUtils.pushGroupStart(out, 224L);
			WebMWriterUtils.writeUnsignedInt(out, 176L, width);
			WebMWriterUtils.writeUnsignedInt(out, 186L, height);
			WebMWriterUtils.writeUnsignedInt(out, 21680L, width);
			WebMWriterUtils.writeUnsignedInt(out, 21690L, height);
			// Unlike getWebMHeader, this method also writes the rate itself as a double inside the
			// video settings group.
			if(frameRate > 0)
				WebMWriterUtils.writeDouble(out, 2327523L, frameRate);
			WebMWriterUtils.popGroupStart(out, trackItem);
			
			WebMWriterUtils.writeString(out, 134L, Base64.insert("",  -64 - -62));
			WebMWriterUtils.writeString(out, 21358L, Base64.insert("",  51 - -15));
			WebMWriterUtils.popGroupStart(out, videoTrackItem);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.getChars(55 *  57,  "") + e.toString());
		}

		// Returned even if a write threw, so a caller may receive a partial track entry.
		return out.getBuffer(true);
	}
	
	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioCodecConfig, int trackNumber, int startPos)
	{
		int channels = audioCodecConfig.getAudioChannels();
		int sampleRate = audioCodecConfig.getAudioSampleFrequency();
		int bitsPerSample = 16;
		byte[] codecConfig = audioCodecConfig.getCodecConfig();
		
		// The initial capacity is 200 plus the codec-private length, e.g. 200 + 19 = 219 for a
		// 19-byte config.
		int bufferSize = 200;
		if(codecConfig != null)
			bufferSize += codecConfig.length;

		WebMWriterOutputStream out = new WebMWriterOutputStream(bufferSize);
		if (startPos > 0)
			out.setPosition(startPos);

		try
		{
			// Audio Track
			WebMWriterGroupItem audioTrackItem = WebMWriterUtils.pushGroupStart(out, 174L);
			WebMWriterUtils.writeUnsignedInt(out, 215L, trackNumber);
			WebMWriterUtils.writeUnsignedInt(out, 131L, 2); // audio
			WebMWriterUtils.writeBytes(out, 29637L, WebMWriterUtils.generateUUID());
			
			WebMWriterGroupItem trackItem = WebMWriterUtils.pushGroupStart(out, 225L);
			WebMWriterUtils.writeUnsignedInt(out, 159L, channels);
			WebMWriterUtils.writeDouble(out, 181L, sampleRate);
			// The bit depth is always 16 here, whatever the config holds.
			WebMWriterUtils.writeUnsignedInt(out, 25188L, bitsPerSample);
			WebMWriterUtils.popGroupStart(out, trackItem);
			
			WebMWriterUtils.writeString(out, 134L, Base64.insert("",  53 *  39));
			
			if(codecConfig != null)
				WebMWriterUtils.writeBytes(out, 25506L, codecConfig);
			
			WebMWriterUtils.writeString(out, 21358L, Base64.insert("",  20 - -17));
			
			WebMWriterUtils.popGroupStart(out, audioTrackItem);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.getChars(33 +  54,  "") + e.toString());
		}

		// As with video, the buffer is returned after a failed write too.
		return out.getBuffer(true);
	}


}
