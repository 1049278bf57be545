/*
 * Live media stream that hands nearly all of its publish-side work to one LiveReceiver: incoming
 * audio, video and data chunks, timecode tracking, codec config packets, packetizer lookup and
 * logging. init must run before any of the rest, because it binds the receiver to this stream,
 * applies latency and packet-rate limits from the properties, and registers the receiver as the
 * metadata provider. close and shutdown stop the receiver before the base stream. The publish
 * lifecycle hooks are empty here.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Created with the stream and used for its whole life; every delegating method below depends
	 * on it having been initialised in init.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();

	@Override
    public void init(MediaStreamMap streams, int streamId, WMSProperties properties)
    {
		// The base init must come first so getProperties returns this stream's properties.
		super.init(streams, streamId, properties);
		liveReceiver.init(this);
		
		// Defaults of 8000 for latency and 200 packets per second apply when the properties are
		// absent.
		int maximumLiveLatency = getProperties().getPropertyInt(Base64.insert("", 29 * 41), 8000);
		liveReceiver.setMaximumLiveLatency(maximumLiveLatency);
		int maximumPacketsPerSecond = getProperties().getPropertyInt(Base64.insert("", 747 / 133), 200);
		liveReceiver.setMaximumPacketsPerSecond(maximumPacketsPerSecond);
		// The stream id serves as the receiver's source id.
		liveReceiver.setSrc(streamId);
		setMetaDataProvider(liveReceiver);
    }

	public void startPublishing()
	{
	}
	
	public void stopPublishing()
	{
	}

	/**
	 * The missing-byte counts are worked out against the base stream's current chunk sizes.
	 */
	public int getVideoMissing()
	{
		return liveReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		return liveReceiver.getDataMissing(dataSize);
	}

	public int getAudioMissing()
	{
		return liveReceiver.getAudioMissing(audioSize);
	}
	
	/**
	 * Each add call passes the base class's current chunk size and timecode for that channel along
	 * with the bytes.
	 */
	public void addVideoData(byte data[], int startTS, int totalBytes)
	{
		liveReceiver.addVideoData(data, startTS, totalBytes, videoSize, videoTC);
	}

	public void addDataData(byte data[], int startTS, int totalBytes)
	{
		liveReceiver.addDataData(data, startTS, totalBytes, dataSize, dataTC);
	}

	public void addAudioData(byte data[], int startTS, int totalBytes)
	{
		liveReceiver.addAudioData(data, startTS, totalBytes, audioSize, audioTC);
	}

    public long getMaxTimecode()
    {
    	return liveReceiver.getMaxTimecode();
    }

    public int getPacketCount()
	{
    	return liveReceiver.getPacketCount();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}
	
	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}
    
	public void trim()
	{
		liveReceiver.trim();
	}

	public void publish()
	{
	}

	/**
	 * The receiver is shut down before the base stream is torn down.
	 */
	@Override
	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}

	@Override
	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Receiver logging values are refreshed only for a publishing stream, not a playing one.
		if (isPlay() == false)
			liveReceiver.updateLoggingValues();
		
		// When the stream comes over RTP, its session's logging values are refreshed too.
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			RTPSession rtpSession = rtpStream.getSession();
			if (rtpSession != null)
			{
				rtpSession.updateLoggingValues();
			}
		}
	}
	
	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}
	
	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}
	
	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}
	
	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}
	
	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}
	
	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}

	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}
	
	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}
	
	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}

	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}
	
	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}
	
	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}

	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	/**
	 * Returns the stored AAC or H.264 config in force at the given timecode; a null result keeps a
	 * transcoder runner's pending flag set so it retries on the next packet.
	 */
	public AMFPacket getAudioCodecConfigPacket(long currentTimecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(currentTimecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long currentTimecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(currentTimecode);
	}

	/**
	 * Stores a config packet with its timecode so later getCodecConfig calls can return it.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket amf0Packet)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, amf0Packet);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket amf0Packet)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, amf0Packet);
	}

	public void flush()
	{
		liveReceiver.flush();
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	/**
	 * Packetizers are looked up by name in the receiver.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}
	
    /**
     * Codec ids of the published stream are held by the receiver, not by this class.
     */
    public int getPublishVideoCodecId()
    {
    	return liveReceiver.getVideoCodecId();
    }
	
    public int getPublishAudioCodecId()
    {
    	return liveReceiver.getAudioCodecId();
    }
    
    public void setPublishVideoCodecId(int videoCodecId)
    {
    	liveReceiver.setVideoCodecId(videoCodecId);
    }

    public void setPublishAudioCodecId(int audioCodecId)
    {
    	liveReceiver.setAudioCodecId(audioCodecId);
    }
    
    /**
     * Readiness is decided by the receiver for the audio and video channels that are enabled.
     */
    public boolean isPublishStreamReady(boolean isAudioEnabled,boolean isVideoEnabled)
    {
    	return liveReceiver.isPublishStreamReady(isAudioEnabled,isVideoEnabled);
    }
}
