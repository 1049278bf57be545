/*
 * Records a published stream by forwarding its incoming audio, video and data packets, publish
 * controls and codec ids to a RecordReceiver created with the stream. init must run before packets
 * arrive: it lets the base stream set up its properties, copies two boolean settings (both false
 * when absent) into the receiver, and only then calls receiver.init(). Playback is disabled here,
 * so length, size and logging come from the base stream only while isPlay() is true and from the
 * receiver otherwise.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	/**
	 * Created once in the constructor and not reassigned, so every delegating method below can use
	 * it without a null check.
	 */
	private RecordReceiver receiver = null;

	public MediaStreamRecord()
	{
		super();

		this.receiver = new RecordReceiver(this);

	}

	@Override
	public void init(MediaStreamMap streamMap, int streamid, WMSProperties properties)
	{
		super.init(streamMap, streamid, properties);
		
    	// Both settings are read from the properties that super.init just set up, so that call
    	// must come first.
    	boolean versionFileFormat = getProperties().getPropertyBoolean(FileChunk.getChars(49 + 26, ""), false);
    	boolean waitForVideoKeyFrame = getProperties().getPropertyBoolean(FileChunk.getChars(-60 - -22, ""), false);
    	
		this.receiver.setVersionFile(versionFileFormat);
		this.receiver.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		// Runs after both setters so the receiver starts with the configured options.
		this.receiver.init();
	}
	
	public void resetRecord()
	{
		this.receiver.resetRecord();
	}
	
	public void addVideoData(byte buffer[], int offset, int length)
	{
		// The base stream's current videoSize and videoTC are passed along with the bytes, so the
		// receiver works from these values rather than reading the stream.
		this.receiver.addVideoData(buffer, offset, length, this.videoSize, this.videoTC);
	}
	
	public void addDataData(byte buffer[], int offset, int length)
	{
		this.receiver.addDataData(buffer, offset, length, this.dataSize, this.dataTC);
	}
	
	public void addAudioData(byte buffer[], int offset, int length)
	{
		this.receiver.addAudioData(buffer, offset, length, this.audioSize, this.audioTC);
	}
	
	public int getAudioMissing()
	{
		// The receiver computes the result from the stream's current audioSize.
		return this.receiver.getAudioMissing(this.audioSize);
	}
	
	public int getVideoMissing()
	{
		return this.receiver.getVideoMissing(this.videoSize);
	}
	
	public int getDataMissing()
	{
		return this.receiver.getDataMissing(this.dataSize);
	}
	
	public void publish()
	{
		this.receiver.publish();
		// the local reset() is a no-op, so the base stream state is reset directly
		super.reset();
	}
	
	public void trim()
	{
	}
	
	/**
	 * Left empty so that reset calls on this stream do not clear recording state; publish resets
	 * the base state itself.
	 */
	@Override
	public void reset()
	{
	}
	
	public void resetNoLookup()
	{
	}
	
	public boolean play()
	{
		// Play is refused for a recording stream.
		return false;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		// Receiver values are logged only while the stream is not in play mode.
		if (!isPlay())
			this.receiver.updateLoggingValues();
	}
	

	@Override
	public double length()
	{
		double len = 0;
		
		if (isPlay())
			len = super.length();
		else
			len = this.receiver.length();
		
		return len;
	}

	@Override
	public long size()
	{
		long s = 0;
		if (isPlay())
			s = super.size();
		else
			s = this.receiver.size();
		
		return s;
	}

	public void startPublishing() {
		this.receiver.startPublishing();
	}
	
	public void stopPublishing() {
		this.receiver.stopPublishing();
	}
	
	public void setVersionFile(boolean version) {
		this.receiver.setVersionFile(version);
	}

	public void startAudioPacket() {
		this.receiver.startAudioPacket();
	}

	public void startVideoPacket() {
		this.receiver.startVideoPacket();
	}

	public void startDataPacket() {
		this.receiver.startDataPacket();
	}

	public int getPublishVideoCodecId()
	{
		return this.receiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return this.receiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int codecId)
	{
		this.receiver.setVideoCodecId(codecId);
	}

	public void setPublishAudioCodecId(int codecId)
	{
		this.receiver.setAudioCodecId(codecId);
	}

}
