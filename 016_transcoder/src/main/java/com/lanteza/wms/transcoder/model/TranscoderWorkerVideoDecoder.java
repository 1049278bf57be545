/*
 * Decodes a live stream's incoming video packets and hands the decoded frames to the session's
 * video scaler worker. handlePacket queues packets on the shared session video object under its
 * lock and wakes the worker. run pops them under that lock, applies the decoder frame filter and
 * the key-frame wait, and then calls processPacket outside the lock. The first codec-config packet
 * creates the native decoder and allocates encoder buffers when any encoder exists, and it also
 * sets up every encoder worker. Media frames reach the native decoder only after both setup flags
 * have been cleared.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	/**
	 * Set once in init; createDecoder reads its fourcc, GPU id, encoding parameters and logging
	 * flag.
	 */
	private TranscoderStreamSourceVideo streamSource = null;
	/**
	 * Shared session video state: the packet queue, frame counters, decoder filter and codec info.
	 * Its lock guards every queue and counter access in this class.
	 */
	private TranscoderSessionVideo		sessionVideo = null;
	/**
	 * Receives each decoded frame that could be paired with queued timing data; when null, decoded
	 * frames are still counted but not forwarded.
	 */
	private TranscoderWorkerVideoScaler scalerWorker = null;
	
	/**
	 * Cleared only inside the encoder-count check in processPacket, so with no encoders it stays
	 * set and no media frame is ever fed to the native decoder.
	 */
	private boolean 					decoderSetupPending = true;
	/**
	 * Cleared after every encoder worker has been given the source size and rate and has had
	 * setupEncoder called, which happens on the first codec-config packet.
	 */
	private boolean 					encoderSetupPending = true;
	
	/**
	 * Timecode and frame type of each frame given to the native decoder, consumed in order as the
	 * decoder reports output frames; entries are matched by position, not by timecode.
	 */
	private List<TranscoderDecodedFrame>decFrames = new ArrayList<TranscoderDecodedFrame>();
	
	public TranscoderWorkerVideoDecoder()
	{
		super();
	}

	/**
	 * Must run before packets arrive: it replaces the inherited lock with the session video lock,
	 * so this worker and the other callers synchronize on one object.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSource)
	{
		super.init(liveStreamTranscoder);
		this.sessionVideo = transcodingSession.getSessionVideo();
		this.lock = this.sessionVideo.getLock();
		this.streamSource = streamSource;
		this.scalerWorker = transcodingSession.getVideoScalerWorker();
	}
	
	/**
	 * Creates one native buffer set sized by the encoder total frame count, then registers one
	 * native buffer per configured encoder frame size, scaled against the given source dimensions.
	 * If set creation reports a nonzero status, it returns before any size is added.
	 */
	public void allocateEncoderBuffers(long maxWidth, long maxHeight)
	{
		long status = 0L;

		try
		{
			status = nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 920 / 232) + e.toString());
		}
		
		// status stays 0 when the create call throws, so an exception alone still lets the size
		// loop run.
		if (status != 0L)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 120 + 21) + sessionVideo.getEncoderTotalFrames());
			return;
		}
		
		try
		{
			for(TranscoderVideoFrameSizeHolder f : this.sessionVideo.getEncoderFrameSizes())
			{		
				// Resolves this size's actual width and height from the source maximum before they
				// are passed to the native add call.
				f.calculateActualSize(maxWidth,maxHeight);
				
				TranscoderLongByReference frameIndex = new TranscoderLongByReference();
				// Preset to -1 so that a call which throws or never writes an index is treated as
				// a failure by the check below, and the holder keeps its earlier index.
				frameIndex.value =-1;
		
				TranscoderVideoFrameSize frameSize = f.getVideoFrameSize();
				
				try
				{
					status = nativeSession.videoEncoderBufferAdd(nativeObj, f.getActualWidth(), f.getActualHeight(), frameSize.getFitMode(), frameSize.getFourcc(), frameIndex);
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(1104 / 176, "") + f.toString() + FileChunk.getChars(25 + 29, "") + e.toString());
				}
	
				if (status != 0L || frameIndex.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-40 - -20, "") + f.toString() + FileChunk.getChars(68 + 116, ""));
				}
				else
				{
					f.setFrameIndex(frameIndex.value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(35 * 17, "") + e.toString());
		}
	}
	
	/**
	 * Steps run in a fixed order: create the decoder for the codec and source fourcc, set the GPU
	 * id, apply parameters, optionally read them back and log them, initialize, create buffers,
	 * and log a codec summary. A nonzero status is only logged and later steps still run; an
	 * exception skips every remaining step.
	 */
	private final void createDecoder(int videoFourcc)
	{
		try
		{
			long status = 0L;
			
			status = nativeSession.videoDecoderCreate(nativeObj,videoFourcc,liveStreamTranscoder.getDecoderVideoImplementation(videoFourcc),streamSource.getFourcc());
			doNativeLogging();

			if (status != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(35 * 25, "") + status);
			}
			
			status = nativeSession.videoDecoderSetGPUID(nativeObj, streamSource.getGPUID());
			doNativeLogging();

			if (status != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 22 - -18) + status);
			}

			Map<String, String> encodingParams = streamSource.getEncodingParameters();
			
			// Parameters are applied only for a non-empty source map, and always before
			// videoDecoderInitialize.
			if (encodingParams != null && encodingParams.size()>0)
			{
				List<TranscoderNativeParameterValue> decodingParams = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(encodingParams,0);
				if (decodingParams != null && decodingParams.size()>0)
				{
					TranscoderNativeParameterValue[] params = decodingParams.toArray(new TranscoderNativeParameterValue[decodingParams.size()]);			
					status = nativeSession.videoDecoderSetParameterValues(nativeObj, params);
					doNativeLogging();
					if (status != 0L)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 592 / 197) + status);
					}
				}
			}
			
			// Diagnostic path: reads current native values back into the parameter list and logs
			// type, description, name and value for each; each value is cast to
			// TranscoderNativeParameterHolder.
			if (streamSource.isLogDecodingParameters()==true)
			{
				List<? extends TranscoderNativeParameterValue> decodingParams = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if (decodingParams != null && decodingParams.size()>0)
				{
					TranscoderNativeParameterValue[] params = decodingParams.toArray(new TranscoderNativeParameterValue[decodingParams.size()]);			
					status = nativeSession.videoDecoderGetParameterValues(nativeObj, params);
					doNativeLogging();
					if (status != 0L)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(61 * 11, "") + status);
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(Base64.insert("", 12 - 59));
						
						for(int i=0;i<params.length;i++)
						{
							TranscoderNativeParameterHolder p = (TranscoderNativeParameterHolder)params[i];
							logger.info(Base64.insert("", 45 - -57) + p.dataTypeToString() + FileChunk.getChars(280 / 42, "") + p.getDescription());
							logger.info(p.getGroupName() + "" + p.getVariableName() + FileChunk.getChars(1162 / 212, "") + p.valueToString());
						}
					}
				}
			}
			
			status = nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();
			if (status != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(919 / 150, "") + status);
			}
			
			// The decoder buffer count equals the session decoder total frames, the same count
			// processPacket uses as the modulus for the target frame slot.
			status = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
			doNativeLogging();
			if (status != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-53 - 15, "") + status);
			}
			
			MediaCodecInfoVideo videoCodecInfo = sessionVideo.getCodecInfo();
			StringBuffer buff = new StringBuffer();
			if (videoCodecInfo != null)
			{
				buff.append(Base64.insert("", 5 * 39));
				buff.append(FLVUtils.videoCodecToString(videoCodecInfo.getCodecId()));
				buff.append(FileChunk.getChars(27 * 49, ""));

				buff.append(Base64.insert("", 100 + 54));
				// FLV codec id 7 is H.264, whose profile and level are formatted by H264Utils; any
				// other codec prints the raw numbers.
				if (videoCodecInfo.getCodecId() == 7)
					buff.append(H264Utils.profileIDCToString(videoCodecInfo.getVideoProfile()));
				else
					buff.append(videoCodecInfo.getVideoProfile());
				buff.append(Base64.insert("", 513 / 85));
				
				buff.append(FileChunk.getChars(49 * 13, ""));
				if (videoCodecInfo.getCodecId() == 7)
					buff.append(H264Utils.levelIDCToString(videoCodecInfo.getVideoLevel()));
				else
					buff.append(videoCodecInfo.getVideoLevel());
				buff.append(FileChunk.getChars(5 * 31, ""));
					
				buff.append(FileChunk.getChars(66 + 16, ""));
				buff.append(videoCodecInfo.getVideoWidth());
				buff.append("");
				buff.append(videoCodecInfo.getVideoHeight());
				buff.append(Base64.insert("", 32 - -25));
				
				buff.append(FileChunk.getChars(47 * 29, ""));
				buff.append(videoCodecInfo.getDisplayWidth());
				buff.append("");
				buff.append(videoCodecInfo.getDisplayHeight());
				buff.append(Base64.insert("", 83 - 42));
				
				buff.append(Base64.insert("", 21 - 2));
				buff.append(videoCodecInfo.getFrameRate());
			}
			
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(buff.toString(),null,Base64.insert("", 43 + 32),"", 200,liveStreamTranscoder.getStreamName());
			// Set after the summary is logged, once the decoder has been created.
			streamSource.setLogStop(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.insert("", 39 - -8) + e.toString());
		}
	
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (this.lock)
		{
			// An inactive worker reports no work, whatever is still queued.
			if (active == false)
				return false;
			return this.sessionVideo.isDecoderWorkWaiting();
		}
	}

	/**
	 * Every packet, codec config included, is queued under the lock, and the worker is then woken
	 * if it is idle.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized (this.lock)
		{
			this.sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
		
			runIfNeeded();
		}	
	}
	
	/**
	 * Advances the session's current decoder frame and re-checks for work under the lock, since
	 * run exits whenever no next decoder frame is available.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized (this.lock)
		{
			this.sessionVideo.incDecoderCurrentFrame();
			
			runIfNeeded();
		}
	}
	
	/**
	 * Each cycle decides under the lock whether to exit or which packet to take, then does the
	 * native work outside the lock. It exits when inactive, when the cycle limit is passed, when
	 * no decoder frame slot is free, or when the queue is empty while no packet is in process.
	 */
	public void run()
	{
		boolean processPacket = false;
		int i=0;
		long nextFrameNumber = -1;
		
		while(true)
		{
			// while a packet is still in process the decoder is polled without new input
			processPacket = true;
			try
			{
				AMFPacket packet = null;
				boolean exit = false;
				
				synchronized(this.lock)
				{
					// i counts only processed cycles, so with maxCycleCount 2 the cycles with i at
					// 0, 1 and 2 run and the worker stops once i reaches 3.
					if (this.active == false || i>this.maxCycleCount)
					{
						exit = true;
					}
					else
					{	
						nextFrameNumber = this.sessionVideo.getDecoderNextFrame();
						if (nextFrameNumber < 0)
						{
							exit = true;
						}
						else
						{
							// While a packet is in process, packet stays null with processPacket
							// true, so processPacket only polls the decoder.
							if (this.sessionVideo.isPacketInProcess() == false)
							{
								TranscoderAMFPacketHolder packetHolder = this.sessionVideo.popPacket();
								
								if (packetHolder == null)
									exit = true;
								else
								{
									packet = packetHolder.packet;
									processPacket = true;
									
									// Codec-config packets bypass filtering, so decoder and
									// encoder setup never miss them.
									if (packet != null && FLVUtils.isVideoCodecConfig(packet)==false)
									{
										boolean keyFrame = FLVUtils.isVideoKeyFrame(packet);
										boolean lastKeyFrame = this.sessionVideo.isLastDecodeKeyFrame();
										
										int filter = sessionVideo.getDecoderFilter();
										
										// Filter 255 drops every media frame. Filter 1 drops a
										// non-key frame when the last processed frame was not a
										// key frame: for K, P, P, the first P passes and the
										// second is dropped. Any other filter keeps every frame.
										if (filter == 255)
										{
											processPacket = false;
										}
										else if (filter == 1)
										{
											if (keyFrame==false && lastKeyFrame==false)
											{
												processPacket = false;
											}
										}
										
										// Applied after the filter: while waiting, non-key frames
										// are dropped, and the first key frame clears the wait and
										// is kept.
										if (processPacket == true && this.sessionVideo.isWaitForKeyFrame())
										{
											if (keyFrame)
												this.sessionVideo.setWaitForKeyFrame(false);
											else
												processPacket = false;
										}
									}
								}
							}
							
							// Dropped packets do not count toward the cycle limit.
							if (processPacket == true)
								i++;
						}	
					}
				}
				
				if (exit == true)
				{
					// Clears the running flag before re-checking for work, so packets queued
					// during this pass can start a new run.
					this.isRunning = false;
					runIfNeeded();
					return;
				}	
				
				if (processPacket == true)
					processPacket(packet, nextFrameNumber);
			}
			catch(Exception e)
			{
				// An exception is logged, and the loop continues with the same cycle count.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(111 - 89, "") + e.toString());
			}
		}	
	}
	
	/**
	 * A null packet means poll only: it skips the input stage and runs the decode loop alone. A
	 * packet goes through pass-through handoff, codec-config setup or decoder input.
	 */
	private final void processPacket(AMFPacket packet, long nextFrameNumber)
	{
		try
		{
			long timecode = 0;

			long totalFrames = this.sessionVideo.getDecoderTotalFrames();
			long frameType = 0;
			
			if (packet != null)
			{
				// 9 is the FLV video tag type; any other packet is ignored without polling the
				// decoder.
				if (packet.getType()!=9)
					return;
				
				boolean sendPacketToDecoder = true;			

				// Each pass-through encoder gets the raw packet. When no encoder needs decoded
				// frames, the packet counts as sent and is never decoded, but codec-config
				// handling below still runs.
				if (this.sessionVideo.getPassThroughCount()>0)
				{
					int encodeCount = 0;
					for(TranscoderWorkerVideoEncoder encoderWorker:transcodingSession.getVideoEncoderWorkers())
					{
						if (encoderWorker.isPassThrough())
						{
							encoderWorker.addPassThroughPacket(packet);
						}
						else
						{
							encodeCount++;
						}
					}
					
					if (encodeCount == 0)
					{
						sendPacketToDecoder = false;
						this.sessionVideo.incDecoderSentFrames();
						this.sessionVideo.markEncoderAllFramesDone(); //for pass through encoders
					}
				}

				boolean isVideoCodecConfig = FLVUtils.isVideoCodecConfig(packet); 
				boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				
				int lastPktVideoCodecId = 0;
				int lastPktSrcVideoWidth = 0;
				int lastPktSrcVideoHeight = 0;
				double lastPktSrcVideoFrameRate = 0.0;

				// The key-frame flag is recorded only for media frames; run reads it for filter 1.
				if (isVideoCodecConfig == false)
					this.sessionVideo.setLastDecodeKeyFrame(isVideoKeyFrame);
				
				byte[] data = packet.getData();
				int packetLen = packet.getSize();
				
				// The payload starts after a 5-byte header, so a packet of 5 bytes or less carries
				// nothing to decode.
				if (packetLen <= 5)
					return;
				
				timecode = packet.getAbsTimecode();
				long timecodeOffset = FLVUtils.getVideoTimecodeOffset(packet);
				frameType = FLVUtils.getFrameType(data[0]);
				lastPktVideoCodecId = FLVUtils.getVideoCodec(data[0]);
				// Presentation time is the absolute timecode plus the composition offset, for
				// example 1000 + 40 = 1040.
				timecode = timecode + timecodeOffset;
				
				long status;
				
				// Codec ids 7, 10 and 11 are parsed by H264Utils, MPEG4Utils and MPEG2Utils.
				// Unparsable config or any other id leaves the source size and frame rate at zero.
				if (isVideoCodecConfig == true)
				{
					MediaCodecInfoVideo videoCodecInfo = null;
					switch(lastPktVideoCodecId)
					{
						case 7:
						{
			        		H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(data,5);
			        		if (configInfo == null)
			        			break;
			        		
			    			sessionVideo.setDecoderConfigInfo(configInfo);
			    			
			    			videoCodecInfo = new MediaCodecInfoVideo();
			    			byte[] videoCodecConfig = new byte[data.length - 5];
			    			System.arraycopy(data,5,videoCodecConfig,0,videoCodecConfig.length);
			    			
			    			videoCodecInfo.setCodecId(lastPktVideoCodecId);
			    			videoCodecInfo.setVideoLevel(configInfo.levelIDC);
			    			videoCodecInfo.setVideoProfile(configInfo.profileIDC);
			    			videoCodecInfo.setVideoWidth(configInfo.width);
			    			videoCodecInfo.setVideoHeight(configInfo.height);
			    			videoCodecInfo.setDisplayWidth(configInfo.displayWidth);
			    			videoCodecInfo.setDisplayHeight(configInfo.displayHeight);
			    			videoCodecInfo.setFrameRate(configInfo.frameRate);
			    			videoCodecInfo.setCodecConfig(videoCodecConfig);
			    			
			    			// The display size, not the coded frame size, becomes the source size
			    			// for buffer allocation and encoder setup.
			    			lastPktSrcVideoWidth = configInfo.displayWidth;
			    			lastPktSrcVideoHeight = configInfo.displayHeight;
			    			lastPktSrcVideoFrameRate = configInfo.frameRate;
			    			
			    			sessionVideo.setCodecInfo(videoCodecInfo);
			    			liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
							break;
						}
						
						case 10:
						{
			        		MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(data,5,data.length - 5);
			        		if (configInfo == null)
			        			break;
			        		System.out.println(FileChunk.getChars(-57 - -4, "") + configInfo.toString());

			        		sessionVideo.setDecoderConfigInfo(configInfo);

			    			videoCodecInfo = new MediaCodecInfoVideo();
			    			byte[] videoCodecConfig = new byte[data.length - 5];
			    			System.arraycopy(data,5,videoCodecConfig,0,videoCodecConfig.length);
			    			
			    			videoCodecInfo.setCodecId(lastPktVideoCodecId);
			    			videoCodecInfo.setVideoLevel(configInfo.level);
			    			videoCodecInfo.setVideoProfile(configInfo.profile);
			    			videoCodecInfo.setVideoWidth(configInfo.frameWidth);
			    			videoCodecInfo.setVideoHeight(configInfo.frameHeight);
			    			videoCodecInfo.setDisplayWidth(configInfo.displayWidth);
			    			videoCodecInfo.setDisplayHeight(configInfo.displayHeight);
			    			videoCodecInfo.setFrameRate(configInfo.frameRate);
			    			videoCodecInfo.setCodecConfig(videoCodecConfig);
			    			
			    			lastPktSrcVideoWidth = configInfo.displayWidth;
			    			lastPktSrcVideoHeight = configInfo.displayHeight;
			    			lastPktSrcVideoFrameRate = configInfo.frameRate;
			    			
			    			sessionVideo.setCodecInfo(videoCodecInfo);
			    			liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
							break;
						}
						
						case 11:
						{
			        		MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(data,5,data.length - 5);
			        		if (configInfo == null)
			        			break;

			        		sessionVideo.setDecoderConfigInfo(configInfo);

			    			videoCodecInfo = new MediaCodecInfoVideo();
			    			byte[] videoCodecConfig = new byte[data.length - 5];
			    			System.arraycopy(data,5,videoCodecConfig,0,videoCodecConfig.length);
			    			
			    			videoCodecInfo.setCodecId(lastPktVideoCodecId);
			    			videoCodecInfo.setVideoLevel(configInfo.level);
			    			videoCodecInfo.setVideoProfile(configInfo.profile);
			    			videoCodecInfo.setVideoWidth(configInfo.frameWidth);
			    			videoCodecInfo.setVideoHeight(configInfo.frameHeight);
			    			videoCodecInfo.setDisplayWidth(configInfo.displayWidth);
			    			videoCodecInfo.setDisplayHeight(configInfo.displayHeight);
			    			videoCodecInfo.setFrameRate(configInfo.frameRate);
			    			videoCodecInfo.setCodecConfig(videoCodecConfig);
			    			
			    			lastPktSrcVideoWidth = configInfo.displayWidth;
			    			lastPktSrcVideoHeight = configInfo.displayHeight;
			    			lastPktSrcVideoFrameRate = configInfo.frameRate;
			    			
			    			sessionVideo.setCodecInfo(videoCodecInfo);
			    			liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
							break;
						} 
						
						default:
						{
						}
					}
				
					// Fallback when the config gives no rate; for example, a missing rate with a
					// source stream rate of 30 gives 30.
					if (lastPktSrcVideoFrameRate<= 0)
					{
						double sourceFrameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
						lastPktSrcVideoFrameRate = sourceFrameRate;
						
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(543 / 88, "") + liveStreamTranscoder.getContextStr() + FileChunk.getChars(-64 - -53, "") + lastPktSrcVideoFrameRate);
					}
					
					// Cap: with a max of 60 and a config rate of 120, the rate is replaced by the
					// source stream rate, for example 30.
					double sourceMaxFrameRate = this.liveStreamTranscoder.getSourceStreamMaxFrameRate();
					if (sourceMaxFrameRate > 0)
					{
						if (lastPktSrcVideoFrameRate > this.liveStreamTranscoder.getSourceStreamMaxFrameRate())
						{
							double sourceFrameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
							lastPktSrcVideoFrameRate = sourceFrameRate;
							
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 7 * 11) + liveStreamTranscoder.getContextStr() + FileChunk.getChars(17 + 117, "") + sourceMaxFrameRate + FileChunk.getChars(1181 / 240, "") + lastPktSrcVideoFrameRate);
						}
					}
					
					// The native decoder is created only on the first config packet with encoders
					// present. Buffers are allocated only when both dimensions are known, and
					// every config packet is decoded.
					if (sessionVideo.getEncoderCount()>0)
					{
						if (decoderSetupPending)
						{
							createDecoder(lastPktVideoCodecId);
							if (lastPktSrcVideoWidth>0 && lastPktSrcVideoHeight>0)
	 							allocateEncoderBuffers(lastPktSrcVideoWidth, lastPktSrcVideoHeight);
							decoderSetupPending = false;
						}
							
						status = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, data, 5L, packetLen-5);
						doNativeLogging();
						if (status != 0L)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(90 + 80, "") + status);
							// Returning here leaves encoderSetupPending set, so the encoders are
							// set up on a later config packet that decodes successfully.
							return;
						}
					}					
						
					// Encoders are set up once, from the first config packet's values; later
					// config packets do not set them up again.
					if (encoderSetupPending)
					{
						for(TranscoderWorkerVideoEncoder encoderWorker:transcodingSession.getVideoEncoderWorkers())
						{
							encoderWorker.setSourceVideoParams(lastPktSrcVideoWidth, lastPktSrcVideoHeight, lastPktSrcVideoFrameRate);
							encoderWorker.setupEncoder();
						}
						
						encoderSetupPending = false;
					}
				}
			 
				// Only media frames go to the decoder, and only after setup; pass-through-only
				// packets stop here.
				if (sendPacketToDecoder == false || isVideoCodecConfig == true || decoderSetupPending == true || encoderSetupPending == true)
					return;
				
				this.sessionVideo.notifyOnBeforeDecodeFrame(this.streamSource, frameCount);
				
				// The timing data is queued before the native add, so the decode loop below can
				// pair it with the output frame.
				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
				decodedFrame.timecode = timecode;
				decodedFrame.frameType = frameType;
				decFrames.add(decodedFrame);
				
				nativeSession.videoDecoderAddFrame(nativeObj, data, 5L, packetLen-5, timecode,frameType);
				doNativeLogging();
				
				// Keeps run from popping new packets until the decoder reports that it needs
				// input.
				this.sessionVideo.setPacketInProcess(true);
				this.sessionVideo.notifyOnAfterDecodeFrame(this.streamSource, frameCount);
				
				// The inherited frameCount numbers the frames given to the before and after decode
				// callbacks.
				frameCount++;
			}
			
			boolean done = false;
			
			TranscoderLongByReference decodeStatusRef = new TranscoderLongByReference();
			
			// Decodes into slot nextFrameNumber % totalFrames, so frame 13 with 8 slots uses slot
			// 5. The loop repeats until the decoder asks for input or delivers a frame.
			do
			{
				decodeStatusRef.value = 0;
											
				nativeSession.videoDecoderDecode(nativeObj, nextFrameNumber%totalFrames, decodeStatusRef);
				doNativeLogging();
				
				TranscoderDecodedFrame decodedFrame = null;
				
				// bit 1: decoder needs input
				if ((decodeStatusRef.value & 1L) == 1L)
				{
					this.sessionVideo.setPacketInProcess(false);
					done = true;
				}
				
				// bits 2 and 4: frame available in an external buffer
				if ((decodeStatusRef.value & 2L) == 2L &&
					(decodeStatusRef.value & 4L) == 4L)
				{
					// An output frame with no queued timing data is neither counted nor forwarded.
					if (decFrames.size()>0)
						decodedFrame = decFrames.remove(0);
					
					boolean repeatFlag = (decodeStatusRef.value & 8L) == 8L;
					
					synchronized(this.lock)
					{	
						if (decodedFrame != null)
						{
							this.sessionVideo.incDecoderSentFrames();
							if (this.scalerWorker != null)
							{  
								// The un-wrapped next frame number is stamped on the frame before
								// it is handed to the scaler under the lock.
								decodedFrame.decoderNextFrame = nextFrameNumber;
								this.scalerWorker.addDecodedFrame(decodedFrame);
							}
						}
					}
					
					done = true;
				}
			}
			while(done == false);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(20 + 76, "") + e.toString());
			e.printStackTrace();
		}
	}
}
