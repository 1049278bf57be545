/*
 * Serves an MP3 file as Cupertino (HTTP Live Streaming) audio segments on top of the MP3 reader it
 * extends. indexFile must run first: it reads the settings once, fills the index with codec
 * details, an estimated bitrate, an optional cover picture and a list of fixed-length time
 * segments. fillChunk then turns one of those segments into packets. It seeks only when needed,
 * reads MP3 frames until the segment's stop time and hands the packets to a lazily built chunker.
 * Both methods hold the inherited lock because they share the reader's position and bitstream.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	/**
	 * Defaults in milliseconds or counts, replaced by readSettings when the application context
	 * supplies values.
	 */
	private int indexIntervalMs = 500;
	private int segmentDuration = 10000;
	private int audioGroupCount = 3;
	
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Set to false after the first readSettings call, so the settings are read at most once per
	 * reader, even when the context is null.
	 */
	private boolean settingsPending = true;
	private boolean firstFrame = true;
	private boolean enableDataEvents = true;
	
	public MediaReaderMP3Cupertino()
	{
	}
	
	/**
	 * Each setting is looked up four times, alternating application and HTTP-streamer properties,
	 * with the current value passed as the default. The last lookup that supplies a value decides
	 * the result.
	 */
	private final void readSettings(IHTTPStreamerCupertinoIndex index)
	{
		if (settingsPending)
		{
			IHTTPStreamerApplicationContext appContext = index.getApplicationContext();
			if (appContext != null)
			{
				if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					HTTPStreamerApplicationContextCupertinoStreamer cupertinoContext = (HTTPStreamerApplicationContextCupertinoStreamer) appContext;
					// Data events can only be switched by a Cupertino-specific context; other
					// contexts keep the default of true.
					enableDataEvents = cupertinoContext.isEnableDataEvents();
				}

				WMSProperties appProps = appContext.getProperties();
				WMSProperties vhostProps = appContext.getAppInstance().getHTTPStreamerProperties();

				indexIntervalMs = appProps.getPropertyInt(Base64.insert("", 43 + 54), indexIntervalMs);
				indexIntervalMs = vhostProps.getPropertyInt(Base64.insert("", 48 + 105), indexIntervalMs);
				indexIntervalMs = appProps.getPropertyInt(FileChunk.getChars(42 + 123, ""), indexIntervalMs);
				indexIntervalMs = vhostProps.getPropertyInt(FileChunk.getChars(674 / 103, ""), indexIntervalMs);

				segmentDuration = appProps.getPropertyInt(FileChunk.getChars(-30 - -35, ""), segmentDuration);
				segmentDuration = vhostProps.getPropertyInt(Base64.insert("", 29 * 15), segmentDuration);
				segmentDuration = appProps.getPropertyInt(Base64.insert("", 53 * 35), segmentDuration);
				segmentDuration = vhostProps.getPropertyInt(FileChunk.getChars(63 - 10, ""), segmentDuration);

				audioGroupCount = appProps.getPropertyInt(FileChunk.getChars(-39 - 31, ""), audioGroupCount);
				audioGroupCount = vhostProps.getPropertyInt(FileChunk.getChars(1493 / 244, ""), audioGroupCount);
				audioGroupCount = appProps.getPropertyInt(Base64.insert("", 81 + 65), audioGroupCount);
				audioGroupCount = vhostProps.getPropertyInt(Base64.insert("", 69 - 13), audioGroupCount);
			}
			settingsPending = false;
		}
	}
	
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		readSettings(index);

		synchronized (lock)
		{
			try
			{
				index.setStreamMode(2);       
				index.setAudioCodec(2);

				// Picks one attached picture. If there is exactly one, it is used; otherwise key
				// 16 is tried, then key 3, then whichever entry the map iterates first.
				if (attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture aPicture = null;
					if (attachedPictures.size() == 1 && aPicture == null)
					{
						Iterator<ID3V2FrameAttachedPicture> iter = attachedPictures.values().iterator();
						if (iter.hasNext())
							aPicture = iter.next();
					}

					if (aPicture == null)
						aPicture = attachedPictures.get(new Integer(16));

					if (aPicture == null)
						aPicture = attachedPictures.get(new Integer(3));

					if (aPicture == null)
					{
						Iterator<ID3V2FrameAttachedPicture> iter = attachedPictures.values().iterator();
						if (iter.hasNext())
							aPicture = iter.next();
					}

					if (aPicture != null)
					{
						ID3Frames id3FramesHeader = index.getID3FramesHeader();
						if (id3FramesHeader != null)
						{
							int size = aPicture.getSize();
							// Pictures of 256 KiB (262144 bytes) or more are only logged and never
							// added to the ID3 header.
							if (size < 256 * 1024)
								id3FramesHeader.putFrame(aPicture);
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.insert("", 449 / 75) + stream.getContextStr() + FileChunk.getChars(48 + 69, "") + size);
						}
					}
				}

				// duration is in milliseconds. For example, 4,800,000 bytes over 240000 ms gives
				// 240 s and an estimated 160,000 bits per second.
				double durationS = (double) (duration) / 1000.0;
				if (durationS > 0 && streamSize > 0)
				{
					double estBitrate = streamSize * 8L / durationS;
					index.setAudioBitrate((int) Math.round(estBitrate));
				}

				index.setDuration(durationS);

				MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
				codecInfoAudio.setAudioChannels(channels);
				codecInfoAudio.setAudioSampleFrequency(frequency);
				codecInfoAudio.setAudioSamplesPerFrame(samplesPerFrame);
				codecInfoAudio.setCodecId(2);
				codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(layers));
				
				// Any object type other than 34 is logged as a warning; 34 is logged as info.
				if (codecInfoAudio.getAudioObjectType() != 34)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.getChars(787 / 144, "") + stream.getContextStr() + FileChunk.getChars(19 + 33, "") + codecInfoAudio.toCodecsStr() + Base64.insert("", 1245 / 244) + codecInfoAudio.toString());
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(7 * 63, "") + stream.getContextStr() + FileChunk.getChars(124 + 33, "") + codecInfoAudio.toCodecsStr() + Base64.insert("", 1152 / 238) + codecInfoAudio.toString());

				long playStart = index.getPlayStart();
				long playDuration = index.getPlayDuration();

				// A play window narrows the range: start defaults to 0, and the end is capped at
				// playStart + playDuration but never past the file's duration.
				long playStartTC = 0;
				if (playStart > 0)
					playStartTC = playStart;

				long playDurationTC = duration;

				if (playDuration > 0)
					playDurationTC = Math.min(duration, playStart + playDuration);

				long posOffset = playStartTC;

				// Splits the range into segments of segmentDuration, with a shorter last one. With
				// a duration of 25000 and segments of 10000, items 1..3 cover 0-10000, 10000-20000
				// and 20000-25000. If the start is at or past the end, dur is not positive and no
				// item is added.
				int n = 0;
				do
				{
					long dur = segmentDuration;

					if ((posOffset + dur) > playDurationTC)
						dur = playDurationTC - posOffset;

					if (dur <= 0)
						break;

					HTTPStreamerCupertinoIndexItemH264 indexInfo = new HTTPStreamerCupertinoIndexItemH264();
					indexInfo.setIndex(++n);
					indexInfo.setStartTimecode(posOffset);
					indexInfo.setStopTimecode(posOffset + dur);
					// Audio-only items carry no video samples, so both sample bounds are -1.
					indexInfo.setStartVideoSample(-1);
					indexInfo.setLastVideoSample(-1);

					index.addIndexItem(indexInfo);

					posOffset += dur;

				}
				while (posOffset < playDurationTC);

				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null)
				{
					// Registers the file's length and its duration in seconds with the session
					// under the stream name.
					HTTPStreamerFileInfo mediaPlaylistInfo = new HTTPStreamerFileInfo(index.getStreamName(), length, (double) duration / 1000.0);
					httpSession.putFileInfo(index.getStreamName(), mediaPlaylistInfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.getChars(15 * 63, "") + e.toString());
			}
		}
	}

	/**
	 * Built on first use with the settings current at that moment. If fillChunk runs before
	 * indexFile, the chunker keeps the field defaults.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setEnableDataEvents(enableDataEvents);
		}
		return chunker;
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpAppContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean videoOnly, ID3Frames id3FrameUpdate, ID3Frames id3FrameAdd)
	{
		synchronized (lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				
				long startTC = indexItem.getStartTimecode();
				long stopTC = indexItem.getStopTimecode();
				long durationTC = stopTC - startTC;

				chunk.setStartTimecode(startTC);
				chunk.setDuration(durationTC);
				chunk.setStreamMode(2);

				long videoSamplePos = sample2TC(currentSample);
				// Milliseconds times 90 gives a 90 kHz timestamp; 1000 ms becomes 90000.
				long videoPTSPos = videoSamplePos * 90; // to 90KHz

				// Sequential requests continue from the current position without a seek. A seek
				// happens only when the position is before the segment or at least half a segment
				// past its start. For a segment starting at 10000 with segments of 10000, a
				// position of 10026 reads on, while 3000 or 15000 triggers a seek.
				if (videoSamplePos < startTC || videoSamplePos >= (startTC + (segmentDuration / 2)))
				{
					long seekPos = startTC;

					PlaylistSeekResult seekResult = seek(seekPos, 3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());

						videoSamplePos = sample2TC(currentSample);
						videoPTSPos = videoSamplePos * 90; // to 90KHz
					}
				}

				List<CupertinoPacketHolder> packetHolderList = new ArrayList<CupertinoPacketHolder>();

				while ((h = bitstream.readFrame()) != null)
				{
					// A non-positive frame size stops the chunk. The error is logged at most once
					// per reader through bitrateErrorSent.
					if (bitstream.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.insert("", 37 * 29) + bitstream.framesize + FileChunk.getChars(14 + 75, ""));
							bitrateErrorSent = true;
						}
						break;
					}

					// Each packet reserves 5 bytes beyond the frame data. They hold the leading
					// byte from packetHeader and the sync header, which are copied ahead of the
					// frame bytes.
					int len = 5 + bitstream.framesize;

					if (len > 0)
					{
						Object notificationParams = null;

						if (firstFrame)
						{
							int spsObjectType = MP3Utils.layerToObjectType(h.layer());
							String codecStr = Base64.insert("", 6 - -56) + spsObjectType;
							firstFrame = false;
						}

						AMFPacket messageData = new AMFPacket(8, 0, len);
						// The packet is stamped with the position before currentSample advances,
						// so it carries the frame's own start time.
						messageData.setAbsTimecode(videoSamplePos);

						CupertinoPacketHolder holder = new CupertinoPacketHolder(messageData, videoPTSPos);
						packetHolderList.add(holder);

						byte[] data = messageData.getData();
						h.getSyncHeader(syncHeader);
						int messageOffset = 0;
						data[messageOffset++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, data, messageOffset, syncHeader.length);
						messageOffset += syncHeader.length;
						System.arraycopy(bitstream.frame_bytes, 0, data, messageOffset, bitstream.framesize);
						messageOffset += bitstream.framesize;

					}
					// The sample counter advances one frame at a time. Reading stops once the next
					// frame would start at or after stopTC, so every packet in the chunk starts
					// before the segment's end.
					bitstream.closeFrame();
					currentSample += samplesPerFrame;

					videoSamplePos = sample2TC(currentSample);
					videoPTSPos = videoSamplePos * 90; // to 90KHz

					if (videoSamplePos >= stopTC)
						break;
				}

				// The collected frames are passed with the ID3 updates to the shared chunker,
				// which builds the segment's output.
				chunker.fillChunk(httpAppContext, index, indexItem, videoOnly, chunk, packetHolderList, -1, 2, id3FrameUpdate, id3FrameAdd);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.insert("", 880 / 129) + e.toString());
				e.printStackTrace();
			}
		}
	}
}
