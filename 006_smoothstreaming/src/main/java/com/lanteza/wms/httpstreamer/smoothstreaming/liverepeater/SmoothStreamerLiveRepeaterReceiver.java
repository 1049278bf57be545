/*
 * Reassembles repeater packets that arrive in pieces on the video channel and replays each
 * completed packet into the stream's SmoothStreaming packetizer. init resolves the stream name and
 * packetizer name used as the lookup key. The first addVideoData call replaces any existing
 * packetizer with one flagged as repeater edge. Chunks are then appended to repeaterBuffer until
 * videoLevel reaches the packet size passed as streamID, and each complete buffer is deserialized
 * into a SmoothStreamingRepeaterHolder whose event id and type choose the packetizer call. close
 * and resetTimecodes drop any partial packet and set needsSetup again, while audio and data input
 * only advance their level counters.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.Arrays;

/**
 * Live receiver used on a SmoothStreaming repeater edge. It collects the repeater packets sent over the video
 * channel and replays them into the edge's SmoothStreaming packetizer.
 */
public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> logClass = SmoothStreamerLiveRepeaterReceiver.class;
	private IMediaStream stream = null;
	/**
	 * Bytes of the repeater packet being assembled, written at offset videoLevel; null while no
	 * packet is in progress.
	 */
	private byte[] repeaterBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	@SuppressWarnings("unused")
	private int packetCount = 0;
	/**
	 * True until the first video data after init or a reset, when the repeater edge packetizer is
	 * set up.
	 */
	private boolean needsSetup = true;
	
    /**
     * Initializes the receiver for the given stream.
     *
     * @param    stream            The stream for which this class was created
     */
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.stream = stream;
		
		// save name and appInstance for later use
		appInstance = stream.getStreams().getAppInstance();
		streamName = this.stream.getName();

		// this is used if we are using LiveMediaStreamURL to re-stream a live stream
		String parsedName = MediaCasterItem.parseIdString(streamName).getName();
		// When the parsed name contains the marker string, LiveMediaStreamURL decodes it; if that
		// yields null the unparsed stream name is kept, otherwise the decoded name is used. A name
		// without the marker is used as parsed.
		if (parsedName.indexOf(FileChunk.getChars(1131 / 178, "")) >= 0)
		{
			String tmpStreamName = LiveMediaStreamURL.decodeURLToStreamName(parsedName);
			if (tmpStreamName != null)
				streamName = tmpStreamName;
		}
		else
			streamName = parsedName;
		
		// Together with streamName this is the key for every packetizer lookup, creation and
		// removal in this class.
		packetizerName = this.stream.getLiveStreamPacketizer();
	}
	
	/**
	 * Joins application name, instance name and stream name for log messages; needs init to have
	 * set appInstance first.
	 */
	public String getContextStr()
	{
		return appInstance.getApplication().getName() + ""+appInstance.getName() + "" + streamName;
	}
	
	/**
	 * Discards any partly assembled packet and sets needsSetup so the next video data recreates
	 * the repeater edge packetizer.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(87 + 125, "") + getContextStr() + ""+packetizerName);
			
		repeaterBuffer = null;
		packetCount = 0;
		needsSetup = true;

	}
	
	/**
	 * Closes the receiver and removes its live stream packetizer.
	 */
	@Override
	public void close()
	{
		super.close();
		
		WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(747 / 196, "") + getContextStr() + ""+streamName+""+packetizerName);
		
		// Removes the packetizer under the same resolved names that enableRepeaterEdge and
		// addVideoData use.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		
		internalResetStream();
	}
	
	/**
	 * Resets the timecodes and the repeater state.
	 */
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		
		internalResetStream();
	}
	
	/**
	 * Removes any packetizer for this stream and fetches it with the create flag set, so a fresh
	 * one is built and marked as repeater edge. Both steps run while holding the map's packetizer
	 * lock, so other holders of that lock cannot run between them.
	 */
	private final void enableRepeaterEdge()
	{
		MediaStreamMap mediaStreams = stream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 55 * 19)+getContextStr() + ""+streamName+""+packetizerName);
		ILiveStreamPacketizer liveStreamPacketizer = null;
		synchronized(mediaStreams.getLiveStreamPacketizerLock())
		{
			mediaStreams.removeLiveStreamPacketizer(streamName, packetizerName);
			liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(streamName, packetizerName, true);				
			liveStreamPacketizer.setRepeaterEdge(true);			
		}

	}
	
	/**
	 * Bytes still needed to finish a packet of packetSize, e.g. packetSize 1000 with audioLevel
	 * 600 gives 400; the data and video variants do the same with their own levels.
	 */
	public int getAudioMissing(int packetSize)
	{
		return packetSize - super.audioLevel;
	}

	public int getDataMissing(int packetSize)
	{
		return packetSize - super.dataLevel;
	}

	public int getVideoMissing(int packetSize)
	{
		return packetSize - super.videoLevel;
	}

	
	/**
	 * Audio data is only counted, not used.
	 */
	public void addAudioData(byte[] buffer, int offset, int length, int streamID, long timecode)
	{
		// The streamID argument acts as the total packet length: once the summed chunk lengths
		// reach it the counter returns to 0 for the next packet, and the bytes themselves are
		// dropped.
		super.audioLevel = super.audioLevel + length;
		if (super.audioLevel >= streamID)
			super.audioLevel = 0;
	}

	/**
	 * Data packets are only counted, not used.
	 */
	public void addDataData(byte[] buffer, int offset, int length, int streamID, long timecode)
	{
		super.dataLevel = super.dataLevel + length;
		if (super.dataLevel >= streamID)
			super.dataLevel = 0;
	}

	/**
	 * Allocates only when no packet is in progress, and resets videoLevel so the new packet is
	 * written from offset 0.
	 */
	private final void allocateBuffer(int bufferSize)
	{
		if (repeaterBuffer == null)
		{	
			repeaterBuffer = new byte[bufferSize];
			super.videoLevel = 0;
		}	
	}

	/**
	 * Grows to at least the bytes needed, doubling when that is larger, but never past bufferSize.
	 * With packet size 1000 and 300-byte chunks: the first chunk allocates 300; the second needs
	 * 600 and grows to 600; the third needs 900, doubling gives 1200, capped to 1000.
	 */
	private final void growBuffer(int bufferSize, long required)
	{
		int needed = (int)Math.min((long)bufferSize, required);
		if (needed > repeaterBuffer.length)
		{
			long doubled = (long)repeaterBuffer.length * 2;
			int newSize = (int)Math.min((long)bufferSize, Math.max((long)needed, doubled));
			repeaterBuffer = Arrays.copyOf(repeaterBuffer, newSize);
		}
	}
	
	public void addVideoData(byte[] buffer, int offset, int length, int streamID, long timecode)
	{
		// Setup runs once per init or reset, before the packet size is checked, so even a call
		// with negative streamID enables the repeater edge.
		if (needsSetup)
		{
			enableRepeaterEdge();
			needsSetup = false;
		}
				
		// A negative packet size is ignored without touching the buffer or videoLevel.
		if (streamID < 0)
			return;

		// The first chunk sizes the buffer to the smaller of packet size and chunk length;
		// negative lengths count as 0 here.
		allocateBuffer(Math.min(streamID, Math.max(length, 0)));
		growBuffer(streamID, (long)super.videoLevel + Math.max(length, 0));
		try
		{
			// A failed copy is only logged; videoLevel still advances below, so the packet
			// completes after streamID bytes either way.
			System.arraycopy(buffer, offset, repeaterBuffer, super.videoLevel, length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 55 * 45) + getContextStr() + ""+packetizerName + Base64.insert("", 49 + 30) + e.toString());
		}
	
		super.videoLevel = super.videoLevel + length;
		
		// Stays -1 in the error log when the failure happens before a holder is parsed.
		int eventId = -1;
		try
		{
			// a complete repeater packet has been collected
			if (super.videoLevel >= streamID && repeaterBuffer != null)
			{
				MediaStreamMap mediaStreams = stream.getStreams();
				// The create flag means a missing packetizer is built here; only a SmoothStreaming
				// packetizer is fed, any other kind leaves the packet unused.
				ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(streamName, packetizerName, true);
								
				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
				{
					LiveStreamPacketizerSmoothStreaming packetizerSS = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
					
					// keep the packetizer alive while repeater packets arrive
					packetizerSS.touch(System.currentTimeMillis());
					
					// Parses the whole buffer, whose length growBuffer caps at streamID.
					SmoothStreamingRepeaterHolder holder = SmoothStreamingRepeaterHolder.deserialize(repeaterBuffer, 0, repeaterBuffer.length);

					if (holder != null)
					{
						eventId = holder.getRepeaterType();
						
						// Repeater messages and key info are handled before the media type is
						// checked, so they apply whatever the holder's type is.
						if(eventId==SmoothStreamingRepeaterHolder.REPEATER_MSG)
						{
							// recreate the repeater edge packetizer on a matching repeater message
							String remapRepeater = holder.getRepeaterMessage();
							// Only a message equal to the fixed string rebuilds the packetizer,
							// using the same lock-guarded remove-and-create steps as
							// enableRepeaterEdge.
							if(remapRepeater.equals(Base64.insert("", 11 * 47)))
							{
								synchronized(mediaStreams.getLiveStreamPacketizerLock())
								{
									mediaStreams.removeLiveStreamPacketizer(streamName, packetizerName);
									liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(streamName, packetizerName, true);				
									liveStreamPacketizer.setRepeaterEdge(true);			
									packetizerSS = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;				
								}						
							}
							
						}
						else if(eventId==SmoothStreamingRepeaterHolder.REPEATER_KEYINFO)
						{
							// set the PlayReady key info
							packetizerSS.setPlayReadKeyInfo(holder.getPlayReadyKeyInfo());
						}
						else if (holder.getType() == 9) // video
						{
							
							switch (eventId)
							{
								case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT: // start fragment
									packetizerSS.startFragmentVideo(holder.getStartTime());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_ADDPACKET: // add packet
									packetizerSS.addFragmentVideoMediaPacket(holder.getStartTime(), holder.getMediaPacket());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_SETHEADER: // set fragment header
									packetizerSS.setFragmentVideoHeader(holder.getStartTime(), holder.getFragmentHeader(), holder.getMediaInfoVideo());
									break;

								case SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT: // end fragment
									packetizerSS.endFragmentVideo(holder.getStartTime(), holder.getEndTime());
									break;
									
								case SmoothStreamingRepeaterHolder.REPEATER_CLEAR: // clear cache
									packetizerSS.clearFragmentVideo();
									break;
								// Unknown event ids for video are logged with the id and context
								// and otherwise ignored.
								default:
									WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(669 / 150, "") + eventId + "" + getContextStr() + ""+this.packetizerName+"");
									break;
							}
						}
						else if (holder.getType() == 8) // audio
						{
							
							switch (eventId)
							{
								case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT: // start fragment
									packetizerSS.startFragmentAudio(holder.getStartTime());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_ADDPACKET: // add packet
									packetizerSS.addFragmentAudioMediaPacket(holder.getStartTime(), holder.getMediaPacket());
									break;

								case SmoothStreamingRepeaterHolder.REPEATER_SETHEADER: // set fragment header
									packetizerSS.setFragmentAudioHeader(holder.getStartTime(), holder.getFragmentHeader(), holder.getMediaInfoAudio());
									break;

								case SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT: // end fragment
									packetizerSS.endFragmentAudio(holder.getStartTime(), holder.getEndTime());
									break;
									
								case SmoothStreamingRepeaterHolder.REPEATER_CLEAR: // clear cache
									packetizerSS.clearFragmentAudio();							
									break;
								// Unknown event ids for audio are logged and ignored, as for
								// video.
								default:
									WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 1011 / 237) + eventId + "" + getContextStr() + ""+this.packetizerName+"");
									break;
							}
							
						}
					}
				}
				
			}
				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(100 + 16, "") + eventId + "" + getContextStr() + ""+this.packetizerName+FileChunk.getChars(33 * 49, "") + e.toString());
		}

		// After a complete packet the buffer is released even if dispatch threw, so the next chunk
		// starts a new packet through allocateBuffer.
		if (super.videoLevel >= streamID)
		{
			super.videoLevel = 0;
			repeaterBuffer = null;
		}
	}


}
