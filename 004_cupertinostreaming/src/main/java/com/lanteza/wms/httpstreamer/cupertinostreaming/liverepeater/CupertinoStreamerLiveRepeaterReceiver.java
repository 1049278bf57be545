/*
 * Replays a live stream's repeater commands onto that stream's Cupertino packetizer, so an edge
 * rebuilds chunks built elsewhere. Video data arrives in pieces that together fill one packet of
 * packetSize bytes; addVideoData gathers them in chunkBuffer, using the inherited videoLevel as
 * the write position. Once a packet is full, it deserializes one CupertinoRepeaterHolder and
 * dispatches on its type. Before the first video data after init or a reset, the packetizer is
 * thrown away and recreated as a repeater edge. Audio and data input only move their fill levels
 * and their bytes are dropped.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> loggerClass = CupertinoStreamerLiveRepeaterReceiver.class;

	private IMediaStream 					mediaStream = null;
	private byte[]							chunkBuffer = null;
	private String							streamName = null;
	private String							packetizerId = null;
	private IApplicationInstance 			appInstance = null;
	private int								chunkCount = 0;
	private int								audioChunkCount = 0;
	private boolean							repeaterEdgePending = true;

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.mediaStream = stream;
		appInstance = stream.getStreams().getAppInstance();
		streamName = mediaStream.getName();
		// The parsed id gives the base name, which is either decoded from an encoded URL name or
		// used as the stream name directly.
		MediaCasterStreamId mci = MediaCasterItem.parseIdString(streamName);
		String name = mci.getName();
		if (name.indexOf(FileChunk.getChars(783 / 142, "")) >= 0)
		{
			// encoded URL name: keep the full stream name if it cannot be decoded
			String nwStreamName = LiveMediaStreamURL.decodeURLToStreamName(name);
			if (nwStreamName != null)
			{
				streamName = nwStreamName;
			}
		}
		else
		{
			streamName = name;
		}
		// streamName and packetizerId together are the key for every packetizer lookup, removal
		// and creation in the MediaStreamMap.
		packetizerId = mediaStream.getLiveStreamPacketizer();
	}
	
	
	public  String getContextStr()
	{
	    // Builds the context text that prefixes every log message in this class.
	    return appInstance.getApplication().getName()+ ""+appInstance.getName()+""+streamName;
	}    
    
	/**
	 * Dropping chunkBuffer discards a partly filled packet. videoLevel is not cleared here, but
	 * ensureBuffer zeroes it when the next buffer is allocated. Setting the pending flag makes the
	 * next video data rebuild the packetizer.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 78 - 61) + getContextStr() + "" + packetizerId);
		chunkBuffer = null;
		chunkCount = 0;
		audioChunkCount = 0;
	    repeaterEdgePending = true;
	}

	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 23 + 83) + getContextStr() + "" + streamName + "" + packetizerId);
		// The packetizer is removed from the map before the state reset, so a later stream with
		// the same key starts with a new one.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	
	/**
	 * Holding the packetizer lock makes the removal and the re-fetch with the flag true one step
	 * for other users of the same lock. The packetizer that results is then marked as a repeater
	 * edge.
	 */
	private final void resetRepeaterEdge()
	{
		MediaStreamMap streams = mediaStream.getStreams();
	    WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(1093 / 158, "") + getContextStr() + "" + streamName + "" + packetizerId);
        synchronized (streams.getLiveStreamPacketizerLock())
        {
            streams.removeLiveStreamPacketizer(streamName, packetizerId);

            ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true); 
            packetizer.setRepeaterEdge(true);
    	}
	}

	/**
	 * Bytes still needed to finish the current packet. For example, len 100 with audioLevel 30
	 * gives 70.
	 */
	public int getAudioMissing(int len)
	{
		return len - super.audioLevel;
	}

	public int getDataMissing(int len)
	{
		return len - super.dataLevel;
	}


	public int getVideoMissing(int len)
	{
		return len - super.videoLevel;
	}

	/**
	 * The bytes are ignored and only the level is tracked. With packetSize 100, adding 60 and then
	 * 40 brings the level to 100, which wraps it back to 0.
	 */
	public void addAudioData(byte[] inBuffer, int inOffset, int inLen, int packetSize, long timecode)
	{
		super.audioLevel += inLen;

		if (super.audioLevel >= packetSize)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] inBuffer, int inOffset, int inLen, int packetSize, long timecode)
	{
		super.dataLevel += inLen;

		if (super.dataLevel >= packetSize)
			super.dataLevel = 0;
	}


	/**
	 * Allocation happens lazily, once per packet, and resets the write offset so the new buffer is
	 * filled from index 0.
	 */
	private final void ensureBuffer(int packetSize)
	{
		if (chunkBuffer == null)
		{
			chunkBuffer = new byte[packetSize];
			super.videoLevel = 0;
		}
	}

	public void addVideoData(byte[] inBuffer, int inOffset, int inLen, int packetSize, long timecode)
	{
	    if (repeaterEdgePending)
	    {
	        resetRepeaterEdge();
	        repeaterEdgePending = false;
	    }
	    
		ensureBuffer(packetSize);

		try
		{
			// If the piece would overflow chunkBuffer, arraycopy throws. The error is only logged
			// and processing continues.
			System.arraycopy(inBuffer, inOffset, chunkBuffer, super.videoLevel, inLen);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(3 - 48, "")+getContextStr()+""+packetizerId+FileChunk.getChars(-14 - 60, "")+e.toString());
		}
		
		// The level advances even when the copy failed, so packet boundaries stay aligned with
		// packetSize.
		super.videoLevel += inLen;

		int repeaterType = -1;
		try
		{
			// Only a full packet is parsed. For example, with packetSize 500 and pieces of 200,
			// 200 and 100, the levels are 200, 400 and 500, and only the third piece triggers
			// dispatch.
			if (super.videoLevel >= packetSize)
			{
				if (chunkBuffer != null)
				{
					MediaStreamMap streams = mediaStream.getStreams();
					ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
					if (packetizer != null)
					{
						if (packetizer instanceof LiveStreamPacketizerCupertino)
						{
							LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino) packetizer;
							// Records the current time on the packetizer as its latest activity.
							liveStreamPacketizerCupertino.touch(System.currentTimeMillis());

							// a complete buffer holds one serialized repeater command
							CupertinoRepeaterHolder repeaterHolder = CupertinoRepeaterHolder.deserialize(chunkBuffer, 0, chunkBuffer.length);
							// A buffer that deserializes to null is skipped without a log entry.
							if (repeaterHolder != null)
							{
								repeaterType = repeaterHolder.getRepeaterType();
								switch (repeaterType)
								{
								case CupertinoRepeaterHolder.REPEATER_START:
									liveStreamPacketizerCupertino.startChunkTS(repeaterHolder.getChunkId(), true, repeaterHolder.getStreamMode(), repeaterHolder.getVideoCodec(),
											repeaterHolder.getAudioCodec(), repeaterHolder.getTimecode(), repeaterHolder.getEncUrl(), repeaterHolder.getEncRepeaterBytes());
									break;
								case CupertinoRepeaterHolder.REPEATER_TS:
									// chunkCount counts TS pieces added since the last end
									// command, and audioChunkCount does the same for audio.
									chunkCount += 1;
									liveStreamPacketizerCupertino.addToChunkTS(repeaterHolder.getHolder());
									break;
								case CupertinoRepeaterHolder.REPEATER_END:
									chunkCount = 0;
									liveStreamPacketizerCupertino.endChunkTS(repeaterHolder.getTimecode());
									break;
								case CupertinoRepeaterHolder.REPEATER_RESET:
									liveStreamPacketizerCupertino.resetStream();
									break;

								case CupertinoRepeaterHolder.REPEATER_START_AUDIO:
									liveStreamPacketizerCupertino.startChunkAudioTS(repeaterHolder.getChunkId(), true, repeaterHolder.getStreamMode(),
											repeaterHolder.getVideoCodec(), repeaterHolder.getAudioCodec(), repeaterHolder.getTimecode(),
											repeaterHolder.getEncUrl(), repeaterHolder.getEncRepeaterBytes());
									break;
								case CupertinoRepeaterHolder.REPEATER_TS_AUDIO:
									audioChunkCount += 1;
									liveStreamPacketizerCupertino.addToChunkAudioTS(repeaterHolder.getHolder());
									break;
								case CupertinoRepeaterHolder.REPEATER_END_AUDIO:
									audioChunkCount = 0;
									liveStreamPacketizerCupertino.endChunkAudioTS(repeaterHolder.getTimecode());
									break;

								case CupertinoRepeaterHolder.REPEATER_MSG:
									String repeaterMessage = repeaterHolder.getRepeaterMessage();
									// A message equal to a fixed string rebuilds the packetizer
									// under the lock, as resetRepeaterEdge does.
									if(repeaterMessage.equals(Base64.insert("", -16 - -12)))
									{
										synchronized (streams.getLiveStreamPacketizerLock())
										{
											streams.removeLiveStreamPacketizer(streamName, packetizerId);
											packetizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
		
											packetizer.setRepeaterEdge(true);
											liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino) packetizer;
										}
									}
									break;
								case CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
									liveStreamPacketizerCupertino.setCodecInfoVideo(repeaterHolder.getCodecInfoVideo());
									break;
								case CupertinoRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
									liveStreamPacketizerCupertino.setCodecInfoAudio(repeaterHolder.getCodecInfoAudio());
									break;
									
								// Unknown command types are logged together with the type number.
								default:
									WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(1437 / 216, "")+repeaterType+""+getContextStr() + "" + packetizerId + "");
									break;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure during lookup or dispatch is logged. repeaterType is still -1 here if
			// the failure came before the type was read.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 51 * 35)+repeaterType+""+getContextStr() + "" + packetizerId + FileChunk.getChars(10 - 37, "") + e.toString());
		}

		// Whether dispatch succeeded or not, a full packet is released, so the next piece starts a
		// new buffer at level 0.
		if (super.videoLevel >= packetSize)
		{
			super.videoLevel = 0;
			chunkBuffer = null;;
		}
	}
}
