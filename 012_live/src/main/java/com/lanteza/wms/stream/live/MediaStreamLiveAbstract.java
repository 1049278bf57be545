package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

// A published live stream whose packets go to an exchangeable live receiver
public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * A subclass may set this before init() to use another receiver; init() creates a LiveReceiver
	 * only if none is set.
	 */
	protected ILiveReceiver liveReceiver = null;

	@Override
	public void init(MediaStreamMap streams, int streamId, WMSProperties properties)
	{
		super.init(streams, streamId, properties);
		if (liveReceiver == null)
			liveReceiver = new LiveReceiver();
		// After super.init(), the receiver is bound to this stream, and streamId becomes its
		// source.
		liveReceiver.init(this);
		liveReceiver.setSrc(streamId);
		// A receiver that also provides metadata becomes this stream's metadata provider.
		if (liveReceiver instanceof IMediaStreamMetaDataProvider)
			setMetaDataProvider((IMediaStreamMetaDataProvider)liveReceiver);
	}

	public int getVideoMissing()
	{
		// The receiver works out the missing bytes from the current packet size; with
		// NullLiveReceiver, a 1000-byte packet holding 400 bytes gives 600.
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

	public void addVideoData(byte[] data, int offset, int size)
	{
		// Each chunk goes with the size and timecode of the packet being assembled, read from this
		// stream's videoSize and videoTC.
		liveReceiver.addVideoData(data, offset, size, videoSize, videoTC);
	}

	public void addDataData(byte[] data, int offset, int size)
	{
		liveReceiver.addDataData(data, offset, size, dataSize, dataTC);
	}

	public void addAudioData(byte[] data, int offset, int size)
	{
		liveReceiver.addAudioData(data, offset, size, audioSize, audioTC);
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

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}

	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int codecId)
	{
		liveReceiver.setVideoCodecId(codecId);
	}

	public void setPublishAudioCodecId(int codecId)
	{
		liveReceiver.setAudioCodecId(codecId);
	}

	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		return liveReceiver.isPublishStreamReady(checkAudio, checkVideo);
	}

	public void trim()
	{
		liveReceiver.trim();
	}

	public void flush()
	{
		liveReceiver.flush();
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// The receiver's logging values are updated only when this stream is not a play stream.
		if (!isPlay())
			liveReceiver.updateLoggingValues();
	}

	@Override
	public void shutdown()
	{
		// The receiver is shut down before the stream itself, and close() likewise closes the
		// receiver first.
		liveReceiver.shutdown();
		super.shutdown();
	}

	@Override
	public void close()
	{
		liveReceiver.close();
		super.close();
	}
}
