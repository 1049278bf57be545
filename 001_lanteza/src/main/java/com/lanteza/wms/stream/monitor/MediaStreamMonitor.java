package com.lanteza.wms.stream.monitor;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
	public boolean debugLog = false;
	
	public final static int MONITORSTATE_HEALTHY = 0;
	public final static int MONITORSTATE_NOTSTARTED = 1;
	public final static int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	public final static int MONITORSTATE_STREAMTIMEOUT = 3;

    public final static int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
    public final static int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
    public final static int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
    public final static int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
    public final static int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
    public final static int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
    public final static int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;

    public final static int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
    public final static int MONITORSTATE_VIDEOTIMEOUT = 12;
    public final static int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
    public final static int MONITORSTATE_AUDIOTIMEOUT = 14;
    
	protected Object lock = new Object();

	protected IMediaStream stream = null;

	protected int healthState = MONITORSTATE_NOTSTARTED;
	protected long lastSeq = -1;
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	protected long lastNewPacketsRT = -1;
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
	protected boolean isStreamStarted = false;
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;

	protected int streamMonitorStreamStartTimeout = 20000; 		// ms timeout for the first packets of the stream, if 0 not enabled
	protected int streamMonitorStreamTimeout = 12000; 			// ms timeout for new packets of the stream, if 0 not enabled
	protected int streamMonitorVideoStartTimeout = 0; 			// ms timeout for startup video packets
	protected int streamMonitorVideoTimeout = 0; 				// ms timeout for video packets, if 0 video stream timeout not enabled
	protected int streamMonitorAudioStartTimeout = 0; 			// ms timeout for startup audio packets
	protected int streamMonitorAudioTimeout = 0; 				// ms timeout for audio packets, if 0 audio stream timeout not enabled

	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance= -500;

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance= -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance= -500;

	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;
	
	public MediaStreamMonitor()
	{
	}	

	public void init(IMediaStream stream)
	{
		this.stream = stream;
		
		if(WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			debugLog = true;
	}
	
	/**
	 * All modules must lock over this 'lock' Object when accessing the class
	 * 
	 * @return the Object to lock
	 */
	public Object getLock()
	{
		return lock;
	}

	public void close()
	{
		this.stream = null;
	}
	
	private final void resetLastPacketState()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;
	}
	
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(Base64.insert("", 1186 / 212) + getStreamContextStr() + "");

		synchronized (lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;
			resetLastPacketState();
			firstMonitorTC = -1;
			lastMonitorTC = -1;
		    isStreamStarted = false;
		    audioOutOfToleranceCount = 0;
		    videoOutOfToleranceCount = 0;
		    dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}

	private final String getStreamContextStr()
	{
		if (stream == null)
			return Base64.insert("", 523 / 169);
		
		return stream.getContextStr();
	}
	
	public void monitor()
	{
		long timeNow = System.currentTimeMillis();
		long timeSinceLastMonitor = 0;
		
		if(lastMonitorTC > 0)
			timeSinceLastMonitor = timeNow-lastMonitorTC;
		
		lastMonitorTC = timeNow;
		
		if(firstMonitorTC < 0)
			firstMonitorTC = timeNow;					

		long firstSeq = -1;
		long nextSeq = -1;

		try
		{
		
			AMFPacket amfPacket = null;

			boolean healthy = false;
			boolean hasNewPackets = false;
	
			boolean isVideoOutOfPosTolerance = false;
			boolean isVideoOutOfNegTolerance = false;
			
			boolean isAudioOutOfPosTolerance = false;
			boolean isAudioOutOfNegTolerance = false;
	
			boolean isDataOutOfPosTolerance = false;
			boolean isDataOutOfNegTolerance = false;
	
			boolean isAVSyncOutOfTolerance = false;
	
			int packetCount = 0;
			int videoPacketCount = 0;
			int audioPacketCount = 0;
			int dataPacketCount = 0;
			
			long audioTCDelta = 0, videoTCDelta = 0, dataTCDelta = 0;
	
			synchronized (lock)
			{
				if (stream != null)
				{
					List<AMFPacket> playPackets = stream.getPlayPackets();
					if (playPackets != null)
					{
						int firstPacketIdx = 0;
						int playPacketCount = playPackets.size();
						if (playPacketCount > 0)
						{
							healthy = true;
							
							amfPacket = playPackets.get(playPacketCount - 1);
							
							if (lastSeq < 0)
								firstPacketIdx = 0;
							else
								firstPacketIdx = (int) (playPacketCount - (amfPacket.getSeq() - lastSeq));

							if (firstPacketIdx < 0)
							{
								resetLastPacketState();
								firstPacketIdx = 0;
							}
		
							for (int p = firstPacketIdx; p < playPacketCount; p++)
							{
								amfPacket = playPackets.get(p);
		
								lastSeq = amfPacket.getSeq();
								
								packetCount++;
								
								int packetType = amfPacket.getType();
								long packetTC = amfPacket.getAbsTimecode();
								
								if (firstSeq < 0)
									firstSeq = lastSeq;
								
								nextSeq = lastSeq;
		
								// check timecode
								switch (packetType)
								{
									case 15: // data
									case 18: // data
										if (lastDataTC >= 0)
										{
											if (packetTC - lastDataTC > streamMonitorDataTCPosTolerance)
											{
												isDataOutOfPosTolerance = true;
												dataTCDelta = packetTC - lastDataTC;
												dataOutOfToleranceCount++;
											}
											else if(packetTC - lastDataTC < streamMonitorDataTCNegTolerance)
											{
												isDataOutOfNegTolerance = true;
												dataTCDelta = packetTC - lastDataTC;
												dataOutOfToleranceCount++;
											}
										}
										lastDataTC = packetTC;
										lastDataRT = timeNow;
										dataPacketCount++;
										break;
									case 9: // video
										if (lastVideoTC >= 0)
										{
											if (packetTC - lastVideoTC > streamMonitorVideoTCPosTolerance)
											{
												isVideoOutOfPosTolerance = true;
												videoTCDelta = packetTC - lastVideoTC;
												videoOutOfToleranceCount++;
											}
											else if(packetTC - lastVideoTC < streamMonitorVideoTCNegTolerance)
											{
												isVideoOutOfNegTolerance = true;
												videoTCDelta = packetTC - lastVideoTC;
												videoOutOfToleranceCount++;
											}
										}
										lastVideoTC = packetTC;
										lastVideoRT = timeNow;
										videoPacketCount++;
										break;
									case 8: // audio
										if (lastAudioTC >= 0)
										{
											if (packetTC - lastAudioTC > streamMonitorAudioTCPosTolerance)
											{
												isAudioOutOfPosTolerance = true;
												audioTCDelta = packetTC - lastAudioTC;
												audioOutOfToleranceCount++;
											}
											else if(packetTC - lastAudioTC < streamMonitorAudioTCNegTolerance)
											{
												isAudioOutOfNegTolerance = true;
												audioTCDelta = packetTC - lastAudioTC;
												audioOutOfToleranceCount++;
											}
										}
										lastAudioTC = packetTC;
										lastAudioRT = timeNow;
										audioPacketCount++;
										break;
								}
		
								// check AV sync
								if (lastVideoTC >= 0 && lastAudioTC >= 0)
								{
									if(packetType == 9 || packetType == 8)
									{
										if (Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance)
										{
											isAVSyncOutOfTolerance = true;
											avSyncOutOfToleranceCount++;
										}
									}
								}
							}
							
							if (packetCount > 0)
								hasNewPackets = true;
						}
					}
				}
			
				int newHealthState = -1;

				// determine health state
				
				// check to see if the stream has started yet
				if (!isStreamStarted)
				{
					// the stream has started once packets are present
					if (healthy)
						isStreamStarted = true;
					// check for stream start timeout
					else if (timeNow - firstMonitorTC > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
						newHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT; // start timeout
				}

				if (isStreamStarted && newHealthState < 0)
				{
					// check stream for packets
					if (hasNewPackets)
						lastNewPacketsRT = timeNow;
					// check for stream timeout
					else if (timeNow - lastNewPacketsRT > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
						newHealthState = MONITORSTATE_STREAMTIMEOUT; // timeout

					// check for stream specific timeouts
					if (newHealthState < 0)
					{
						if(lastVideoTC < 0)
						{
							if(streamMonitorVideoStartTimeout > 0 && timeNow - firstMonitorTC > streamMonitorVideoStartTimeout)  // is video packet start timeout enabled?
								newHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT; // video timeout startup
						}
						else if (videoPacketCount <= 0) // no new video packets
						{
							if(streamMonitorVideoTimeout > 0 && timeNow - lastVideoRT > streamMonitorVideoTimeout) // is video packet timeout enabled?
								newHealthState = MONITORSTATE_VIDEOTIMEOUT; // video timeout
						}
						
						if (newHealthState < 0)
						{
							if(lastAudioTC < 0)
							{
								if(streamMonitorAudioStartTimeout > 0 && timeNow - firstMonitorTC > streamMonitorAudioStartTimeout)  // is audio packet start timeout enabled?
									newHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT; // audio timeout startup
							}
							else if (audioPacketCount <= 0) // no new audio packets
							{
								if(streamMonitorAudioTimeout > 0 && timeNow - lastAudioRT > streamMonitorAudioTimeout) // is audio packet timeout enabled?
									newHealthState = MONITORSTATE_AUDIOTIMEOUT; // audio timeout
							}
							
							if (newHealthState < 0)
							{
								// check video timecodes
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (isVideoOutOfNegTolerance) 
										newHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (isVideoOutOfPosTolerance) 
										newHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
								}
			
								// check audio timecodes
								if (streamMonitorAudioTCToleranceEnable)
								{
									if (isAudioOutOfNegTolerance)
										newHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (isAudioOutOfPosTolerance)
										newHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
								}
			
								// check data timecodes
								if (streamMonitorDataTCToleranceEnable)
								{
									if (isDataOutOfNegTolerance)
										newHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (isDataOutOfPosTolerance)
										newHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
								}
			
								// check av sync
								if (streamMonitorAVSyncToleranceEnable)
								{
									if (isAVSyncOutOfTolerance)
										newHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
								}
							}
						}
					}
				}
		
				if (newHealthState >= 0)
					healthState = newHealthState;
				else if (isStreamStarted)
					healthState = MONITORSTATE_HEALTHY;

				if (debugLog)
				{
					StringBuffer logMsg = new StringBuffer();
					
					logMsg.append(Base64.insert("", 55 * 25) + getStreamContextStr() + FileChunk.getChars(35 * 49, ""));
		
					logMsg.append(Base64.insert("", 1015 / 148) + timeSinceLastMonitor);
					logMsg.append(FileChunk.getChars(63 * 13, "") + firstSeq + "" + nextSeq + "" + lastSeq);
					logMsg.append(FileChunk.getChars(149 / 34, "") + healthState);
					logMsg.append(FileChunk.getChars(337 / 70, "") + packetCount + "" + audioPacketCount + "" + videoPacketCount + "" + dataPacketCount);
					logMsg.append(FileChunk.getChars(111 / 35, "") + audioOutOfToleranceCount + "" + streamMonitorAudioTCToleranceEnable + "" + audioTCDelta);
					logMsg.append(Base64.insert("", 14 + 121) + videoOutOfToleranceCount + "" + streamMonitorVideoTCToleranceEnable + "" + videoTCDelta);
					logMsg.append(Base64.insert("", 93 + 40) + dataOutOfToleranceCount + "" + streamMonitorDataTCToleranceEnable + "" + dataTCDelta);
					logMsg.append(Base64.insert("", 17 * 47) + avSyncOutOfToleranceCount + "" + streamMonitorAVSyncToleranceEnable);
		
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(logMsg.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(FileChunk.getChars(10 - 32, "") + e.toString());
		}

	}

	/**
	 * This method returns the MONITORSTATE_ value of this instance. 
	 * It's the state of the stream monitor.
	 * 
	 * @return healthState the MONITORSTATE_ value of this instance
	 */
	public int getHealthState()
	{
		synchronized (lock)
		{
			return healthState;
		}
	}

	/**
	 * This method converts the healthState int to a String value.  
	 * It's the state of the stream monitor.
	 *
	 * @return the name of the MONITORSTATE_ value
	 */
	public static String healthStateToName(int healthState)
	{
		String healthStateStr = FileChunk.getChars(334 / 76, "");
		switch (healthState)
		{
			case MONITORSTATE_NOTSTARTED:
				healthStateStr = Base64.insert("", 53 - -31);
				break;
			case MONITORSTATE_HEALTHY:
				healthStateStr = Base64.insert("", 46 - -58);
				break;
			case MONITORSTATE_STREAMSTARTUPTIMEOUT:
				healthStateStr = FileChunk.getChars(-61 - -26, "");
				break;
			case MONITORSTATE_STREAMTIMEOUT:
				healthStateStr = Base64.insert("", 67 + 92);
				break;
			case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				healthStateStr = Base64.insert("", 45 + 41);
				break;
			case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				healthStateStr = Base64.insert("", 51 * 49);
				break;
			case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				healthStateStr = Base64.insert("", 1 - -7);
				break;
			case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				healthStateStr = FileChunk.getChars(-14 - -1, "");
				break;
			case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				healthStateStr = Base64.insert("", 8 - -43);
				break;
			case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				healthStateStr = FileChunk.getChars(62 + 17, "");
				break;
			case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				healthStateStr = Base64.insert("", -10 - 32);
				break;
			case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				healthStateStr = FileChunk.getChars(1088 / 179, "");
				break;
			case MONITORSTATE_VIDEOTIMEOUT:
				healthStateStr = Base64.insert("", 1 - 6);
				break;
			case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				healthStateStr = FileChunk.getChars(61 * 21, "");
				break;
			case MONITORSTATE_AUDIOTIMEOUT:
				healthStateStr = Base64.insert("", 54 - 59);
				break;
		}
		
		return healthStateStr;
	}

	/**
	 * This method returns the streamMonitorStreamStartTimeout value 
	 * in ms.  If no packets have been received on the stream in
	 * streamMonitorStreamStartTimeout ms, the stream monitor's
	 * healthState set to MONITORSTATE_STREAMSTARTUPTIMEOUT.  
	 * 
	 * @return the streamMonitorStreamStartTimeout  
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}

	/**
	 * This method sets the streamMonitorStreamStartTimeout value 
	 * in ms.  If no packets have been received on the stream in
	 * streamMonitorStreamStartTimeout ms, the stream monitor's
	 * healthState set to MONITORSTATE_STREAMSTARTUPTIMEOUT.  
	 * 
	 * @param streamMonitorStreamStartTimeout value streamMonitorStreamStartTimeout
	 */
	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}

	/**
	 * This method returns the streamMonitorStreamTimeout value in ms.  
	 * If no new packets have been received on the stream in streamMonitorStreamTimeout 
	 * ms, the stream monitor's healthState set to MONITORSTATE_STREAMTIMEOUT.  
	 * 
	 * @return the streamMonitorStreamTimeout  
	 */
	public int getStreamMonitorStreamTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorStreamTimeout;
		}
	}
	
	/**
	 * This method sets the streamMonitorStreamTimeout value in ms.  
	 * If no new packets have been received on the stream in streamMonitorStreamTimeout 
	 * ms, the stream monitor's healthState set to MONITORSTATE_STREAMTIMEOUT.  
	 * 
	 * @param streamMonitorStreamTimeout value streamMonitorStreamTimeout
	 */
	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}

	/**
	 * This method returns whether or not the video timecode tolerance is enabled.  
	 * If video timecode tolerance is enable, then the health state of the stream 
	 * will be affected if a video packet's timecode is off by more than the 
	 * positive or negative video timecode tolerance values.
	 * 
	 * @return the stream monitor stream monitorVideoTCToleranceEnable 
	 */
	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}
	
	/**
	 * This method sets whether or not the video timecode tolerance is enabled.  
	 * If video timecode tolerance is enable, then the health state of the stream 
	 * will be affected if a video packet's timecode is off by more than the 
	 * positive or negative video timecode tolerance values.
	 * 
	 * @param streamMonitorVideoTCToleranceEnable 
	 */
	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}
	
	/**
	 * This method returns the video timecode positive tolerance value in ms.
	 * If video timecode tolerance is enable, then the health state of the stream 
	 * will be affected if a video packet's timecode is off by more than the 
	 * positive video timecode tolerance values.
	 * 
	 * @return the streamMonitorVideoTCPosTolerance
	 */
	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}
	
	/**
	 * This method sets the video timecode positive tolerance value in ms.
	 * If video timecode tolerance is enable, then the health state of the stream 
	 * will be affected if a video packet's timecode is off by more than the 
	 * positive video timecode tolerance values.
	 * 
	 * @param streamMonitorVideoTCPosTolerance 
	 */
	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}

	/**
	 * This method returns the video timecode negative tolerance value in ms.
	 * If video timecode tolerance is enable, then the health state of the stream 
	 * will be affected if a video packet's timecode is off by more than the 
	 * negative video timecode tolerance values.
	 * 
	 * @return the streamMonitorVideoTCNegTolerance
	 */
	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}
	
	/**
	 * This method sets the video timecode negative tolerance value in ms.
	 * If video timecode tolerance is enable, then the health state of the stream 
	 * will be affected if a video packet's timecode is off by more than the 
	 * negative video timecode tolerance values.
	 * 
	 * @param streamMonitorVideoTCNegTolerance 
	 */
	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}
	
	/**
	 * This method returns whether or not the audio timecode tolerance is enabled.  
	 * If audio timecode tolerance is enable, then the health state of the stream 
	 * will be affected if a audio packet's timecode is off by more than the 
	 * positive or negative audio timecode tolerance values.
	 * 
	 * @return the enabled state of the audio tc tolerance
	 */
	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}
	
	/**
	 * This method sets whether or not the audio timecode tolerance is enabled.  
	 * If audio timecode tolerance is enable, then the health state of the stream 
	 * will be affected if a audio packet's timecode is off by more than the 
	 * positive or negative audio timecode tolerance values.
	 * 
	 * @param streamMonitorAudioTCToleranceEnable 
	 */
	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}
	
	/**
	 * This method returns the audio timecode positive tolerance value in ms.
	 * If audio timecode tolerance is enable, then the health state of the stream 
	 * will be affected if a audio packet's timecode is off by more than the 
	 * positive audio timecode tolerance values.
	 * 
	 * @return the positive timecode tolerance
	 */
	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}
	
	/**
	 * This method sets the audio timecode positive tolerance value in ms.
	 * If audio timecode tolerance is enable, then the health state of the stream 
	 * will be affected if a audio packet's timecode is off by more than the 
	 * positive audio timecode tolerance values.
	 * 
	 * @param streamMonitorAudioTCPosTolerance 
	 */
	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}
	
	/**
	 * This method returns the audio timecode negative tolerance value in ms.
	 * If audio timecode tolerance is enable, then the health state of the stream 
	 * will be affected if a audio packet's timecode is off by more than the 
	 * negative audio timecode tolerance values.
	 * 
	 * @return the negative audio timecode tolerance
	 */
	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}
	
	/**
	 * This method sets the audio timecode negative tolerance value in ms.
	 * If audio timecode tolerance is enable, then the health state of the stream 
	 * will be affected if a audio packet's timecode is off by more than the 
	 * negative audio timecode tolerance values.
	 * 
	 * @param streamMonitorAudioTCNegTolerance 
	 */
	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}
	
	/**
	 * This method returns whether or not the data timecode tolerance is enabled.  
	 * If data timecode tolerance is enable, then the health state of the stream 
	 * will be affected if a data packet's timecode is off by more than the 
	 * positive or negative data timecode tolerance values.
	 * @return the data timecode tolerance enabled state
	 * 
	 */
	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}
	
	/**
	 * This method sets whether or not the data timecode tolerance is enabled.  
	 * If data timecode tolerance is enable, then the health state of the stream 
	 * will be affected if a data packet's timecode is off by more than the 
	 * positive or negative data timecode tolerance values.
	 * 
	 * @param streamMonitorDataTCToleranceEnable 
	 */
	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}
	
	/**
	 * This method returns the data timecode positive tolerance value in ms.
	 * 
	 * @return the positive data timecode tolerance
	 */
	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}
	
	/**
	 * This method sets the data timecode positive tolerance value in ms.
	 * If data timecode tolerance is enable, then the health state of the stream 
	 * will be affected if a data packet's timecode is off by more than the 
	 * positive data timecode tolerance values.
	 * 
	 * @param streamMonitorDataTCPosTolerance 
	 */
	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	/**
	 * This method returns the data timecode negative tolerance value in ms.
	 * If data timecode tolerance is enable, then the health state of the stream 
	 * will be affected if a data packet's timecode is off by more than the 
	 * negative data timecode tolerance values.
	 * 
	 * @return the negative data timecode tolerance
	 */
	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}
	
	/**
	 * This method sets the data timecode negative tolerance value in ms.
	 * If data timecode tolerance is enable, then the health state of the stream 
	 * will be affected if a data packet's timecode is off by more than the 
	 * negative data timecode tolerance values.
	 * 
	 * @param streamMonitorDataTCNegTolerance 
	 */
	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}
	
	/**
	 * This method returns whether or not the av sync tolerance is enabled.  
	 * If av sync tolerance is enable, then the health state of the stream 
	 * will be affected if the last video and audio timecodes differ by more 
	 * than the av sync tolerance value.  The av sync tolerance
	 * is calculated by comparing the difference between the last video
	 * timecode and the last audio timecode.   
	 * 
	 * @return the av sync tolerance enabled state
	 */
	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized (lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}
	
	/**
	 * This method sets whether or not the av sync tolerance is enabled.  
	 * If av sync tolerance is enable, then the health state of the stream 
	 * will be affected if the last video and audio timecodes differ by more 
	 * than the av sync tolerance value.  The av sync tolerance
	 * is calculated by comparing the difference between the last video
	 * timecode and the last audio timecode.   
	 * 
	 * @param streamMonitorAVSyncToleranceEnable 
	 */
	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized (lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}
	
	/**
	 * This method returns av sync tolerance value.
	 * If av sync tolerance is enable, then the health state of the stream 
	 * will be affected if the last video and audio timecodes differ by more 
	 * than the av sync tolerance value.  The av sync tolerance
	 * is calculated by comparing the difference between the last video
	 * timecode and the last audio timecode.   
	 * 
	 * @return the av sync tolerance value
	 */
	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized (lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}
	
	/**
	 * This method sets the av sync tolerance value in ms.
	 * If av sync tolerance is enable, then the health state of the stream 
	 * will be affected if the last video and audio timecodes differ by more 
	 * than the av sync tolerance value.
	 * 
	 * @param streamMonitorAVSyncTolerance
	 */
	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized (lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}
	
	/**
	 * This method returns the firstMonitorTC value.  
	 * The first call to monitor stores the current time
	 * and is used to determine start timeouts.  
	 * @return the first monitor time
	 */
	public long getFirstMonitorTC()
	{
		synchronized (lock)
		{
			return firstMonitorTC;
		}
	}

	/**
	 * This method returns the count of audio out of tolerance.
	 * If audio timecode tolerance is enable, then the health state of the stream 
	 * will be affected if a audio packet's timecode is off by more than the 
	 * positive or negative audio timecode tolerance value.
	 * 
	 * @return the audioOutOfToleranceCount  
	 */
	public int getAudioOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return audioOutOfToleranceCount;
		}
	}
	
	/**
	 * This method returns the count of video out of tolerance.
	 * If video timecode tolerance is enable, then the health state of the stream 
	 * will be affected if a video packet's timecode is off by more than the 
	 * positive or negative video timecode tolerance value.
	 * 
	 * @return the videoOutOfToleranceCount
	 */
	public int getVideoOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return videoOutOfToleranceCount;
		}
	}
	
	/**
	 * This method returns the dataOutOfToleranceCount. 
	 * If data timecode tolerance is enable, then the health state of the stream 
	 * will be affected if a data packet's timecode is off by more than the 
	 * positive or negative data timecode tolerance value.
	 * 
	 * @return the dataOutOfToleranceCount
	 */
	public int getDataOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return dataOutOfToleranceCount;
		}
	}
	
	/**
	 * This method returns the count of av sync out of tolerance.
	 * If av sync tolerance is enable, then the health state of the stream 
	 * will be affected if the last video and audio timecodes differ by more 
	 * than the av sync tolerance value.  The av sync tolerance
	 * is calculated by comparing the difference between the last video
	 * timecode and the last audio timecode.   
	 * 
	 * @return the avSyncOutOfToleranceCount
	 */
	public int getAvSyncOutOfToleranceCount()
	{
		synchronized (lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}

	/**
	 * This method sets the stream monitor's stream over a synchronized block. 
	 * 
	 * @param stream {@link com.lanteza.wms.stream.IMediaStream}
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized (lock)
		{
			this.stream = stream;
		}
	}

	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}
	
	public int getStreamMonitorVideoTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorVideoTimeout;
		}
	}
	
	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}
	
	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}
	
	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized (lock)
		{
			return streamMonitorAudioTimeout;
		}
	}
	
	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized (lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
	
}
