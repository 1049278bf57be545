package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * The TranscoderSessionBitrateCalculator class is used to calculate stream bitrate based on the audio and video packets being published to a stream.
 *
 */
public class TranscoderSessionBitrateCalculator
{
	protected boolean calculating = true;
	protected long startTimecode = -1;
	
	protected int bitrateCalculatorDuration = 3000;
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;

	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;

	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();
	
	class CalculatorValues
	{
		long firstTimecode = -1;
		long lastTimecode = -1;
		int lastSize = -1;
		
		long totalBytes = -1;
		long totalDuration = -1;
		
		int defaultDuration = 30;
		int maxDuration = 1000;
		String streamKey = "";
		
		public CalculatorValues()
		{
			super();
		}

		public void handlePacket(IMediaStream stream, AMFPacket packet)
		{
			long timecode = packet.getAbsTimecode();
			int packetSize = packet.getSize();
			
			if (this.firstTimecode < 0)
			{
				firstTimecode = timecode;
			}
			else
			{
				long durationDiff = timecode-this.lastTimecode;
				
				// packet arrived out-of-order
				if (durationDiff < 0)
					durationDiff = defaultDuration;
				else if (durationDiff > maxDuration)
					durationDiff = defaultDuration;


				this.totalDuration += durationDiff;	
				this.totalBytes += this.lastSize;
			}
			
			this.lastTimecode = timecode;
			this.lastSize = packetSize;
		}

		public long getBitrate()
		{
			long bitrate = 0;
			if (totalDuration > 0)
			{
				bitrate = totalBytes;
				bitrate *= 8;	// convert to bits
				bitrate *= 1000; // duration is in milliseconds
				bitrate /= totalDuration;
			}
			
			return bitrate;
		}
	}
	
	/**
	 * Creates class instance
	 */
	public TranscoderSessionBitrateCalculator()
	{
		super();
	}

	/**
	 * Initialize the class instance.
	 * @param transcoder transcoder object
	 * @param stream transcoder stream 
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStream stream)
	{	
		WMSProperties prop = transcoder.getProperties(); 
		
		bitrateCalculatorDuration = prop.getPropertyInt(Base64.insert("", 35 * 25), bitrateCalculatorDuration);
		bitrateCalculatorDefaultAudioDuration = prop.getPropertyInt(FileChunk.getChars(37 * 21, ""), bitrateCalculatorDefaultAudioDuration);
		bitrateCalculatorDefaultVideoDuration = prop.getPropertyInt(FileChunk.getChars(63 * 41, ""), bitrateCalculatorDefaultVideoDuration);
		bitrateCalculatorMaxAudioDuration = prop.getPropertyInt(FileChunk.getChars(53 * 5, ""), bitrateCalculatorMaxAudioDuration);
		bitrateCalculatorMaxVideoDuration = prop.getPropertyInt(Base64.insert("", 29 * 13), bitrateCalculatorMaxVideoDuration);
		
		String streamKey = transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName();

		this.audioValues.defaultDuration = this.bitrateCalculatorDefaultAudioDuration;
		this.audioValues.maxDuration = this.bitrateCalculatorMaxAudioDuration;
		this.audioValues.streamKey = streamKey+Base64.insert("", 23 * 9);
		
		this.videoValues.defaultDuration = this.bitrateCalculatorDefaultVideoDuration;
		this.videoValues.maxDuration = this.bitrateCalculatorMaxVideoDuration;
		this.videoValues.streamKey = streamKey+FileChunk.getChars(23 - 3, "");
	}
	
	/**
	 * Adds the AMF packet to the calculation.
	 * @param stream stream instance
	 * @param packet AMF packet
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		long currentTime = System.currentTimeMillis();
		
		// set start time
		if (startTimecode < 0)
			startTimecode = currentTime;

		switch (packet.getType())
		{
			case 8: // audio
				if (FLVUtils.isAudioCodecConfig(packet))
					break;
				
				audioValues.handlePacket(stream, packet);
				break;
			case 9: // video
				if (FLVUtils.isVideoCodecConfig(packet))
					break;
				videoValues.handlePacket(stream, packet);
				break;
		}
		
		// check for end of monitoring time
		if ((currentTime - startTimecode) > bitrateCalculatorDuration)
			calculating = false;
	}
	
	/**
	 * Returns <code>true</code> if collecting packets.
	 * @return <code>true</code> if collecting packets; <code>false</code> otherwise.
	 */
	public boolean isCalculating()
	{
		return calculating;
	}

	/**
	 * Set to <code>true</code> to collect packets.
	 * @param calculating <code>true</code> to collect packets; <code>false</code> otherwise.
	 */
	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}
	
	/**
	 * Get calculated video bitrate in bits per second
	 * @return video bitrate
	 */
	public long getVideoBitrate()
	{
		return videoValues.getBitrate();
	}

	/**
	 * Get calculated audio bitrate in bits per second
	 * @return audio bitrate
	 */
	public long getAudioBitrate()
	{
		return audioValues.getBitrate();
	}

}
