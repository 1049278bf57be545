/*
 * Runs the audio-decode stage of a live transcoding session. Incoming audio packets are queued in
 * the shared session audio object, and a worker loop pops them one at a time and hands each to
 * decodePacket. The first packet that describes the codec records codec info, creates and
 * initializes the native decoder, and sets up every encoder worker. After the first frame decodes,
 * the real sample rate and channel count are read back to initialize the encoders and allocate
 * decoder buffers. Each later frame is decoded into a slot of the decoder frame ring, and a frame
 * marker is queued to each non-pass-through encoder. Queue and counter state is guarded by the
 * session audio lock, which every public entry point takes before calling runIfNeeded.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Worker bound to one transcoder. init must run before packets arrive, because it fetches the
 * session audio object and adopts that object's lock as this worker's lock.
 */
public class TranscoderWorkerAudioDecoder
extends TranscoderWorkerBase
{
    private TranscoderStreamSourceAudio streamSource = null;
    private TranscoderWorkerAudioEncoder audioEncoder = null;
    private TranscoderSessionAudio sessionAudio = null;
	/**
	 * Stays true until the first packet that needs initialization has been handled. It is cleared
	 * even when there are no encoders or creation fails, so decoder creation is tried once per
	 * worker.
	 */
	private boolean decoderPending = true;
	/**
	 * Stays true until setupEncoder has been called on the encoder workers. Both flags must be
	 * false before any frame is decoded.
	 */
	private boolean encoderPending = true;
	/**
	 * Implementation type passed to the native decoder for codec 2 only. It is overwritten with
	 * the layer from the first parsed MP3 header.
	 */
	private int decoderImplementation = 3;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSource)
	{
		// The base init runs first. Every synchronized block below then uses the session audio
		// lock, so these blocks serialize with any other code holding that lock.
		super.init(liveStreamTranscoder);
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.lock = sessionAudio.getLock();
		this.streamSource = streamSource;
	}

	/**
	 * Creates getDecoderTotalFrames native buffers, then allocates them with a per-frame sample
	 * count chosen by codec. For example, codec 2 in stereo at 44100 Hz gives allocate(2048, 2,
	 * 44100). A non-zero native result is logged and ends the method. Exceptions are logged and
	 * not rethrown, so the caller carries on either way.
	 */
	private final void initDecoderBuffers(int codecId, int channels, int sampleRate)
	{
		try {
			long ret = 0;
			ret = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
			doNativeLogging();
			if (ret != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 40 - -30)+ret);
				return;
			}
			// 1024 applies to every codec other than 2; the case for 10 only restates it.
			long samplesPerFrameL = 1024;
			switch (codecId)
			{
				case 2:
					samplesPerFrameL = 2048;
					break;
				case 10:
					samplesPerFrameL = 1024;
					break;
			}
			ret = nativeSession.audioDecoderBuffersAllocate(nativeObj, samplesPerFrameL, channels, sampleRate);
			doNativeLogging();
			if (ret != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(186 / 43, "")+ret);
				return;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.insert("", 47 * 43)+e.toString());
		}
	}

	private final void initDecoder(int codecId)
	{
		try {
			long ret = 0;
			// The implementation type comes from the transcoder's per-codec setting, except for
			// codec 2, which uses the layer saved from the MP3 header.
			int decoderImplementationType = liveStreamTranscoder.getDecoderAudioImplementation(codecId);
			if (codecId == 2) {
				decoderImplementationType = this.decoderImplementation;
			}
			ret = nativeSession.audioDecoderCreate(nativeObj, codecId, decoderImplementationType);
			doNativeLogging();
			// A create or initialize failure logs its return code and returns early, which also
			// skips the info log and setLogStop.
			if (ret != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-47 - 33, "")+ret);
				return;
			}
			ret = nativeSession.audioDecoderInitialize(nativeObj);
			doNativeLogging();
			if (ret != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 31 - 6)+ret);
				return;
			}
			MediaCodecInfoAudio codecInfo = this.sessionAudio.getCodecInfo();
			StringBuffer encodeInfo = new StringBuffer();
			if (codecInfo != null)
			{
				encodeInfo.append(Base64.insert("", 1157 / 177)+FLVUtils.audioCodecToString(codecInfo.getCodecId())+Base64.insert("", 19 - 12));
				// AAC and MP3 object types are logged as profile names; other codecs log the raw
				// number.
				encodeInfo.append(FileChunk.getChars(41 * 37, "")+(codecInfo.getCodecId() == 10 || codecInfo.getCodecId() == 2 ? AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()) : codecInfo.getAudioObjectType()+"")+Base64.insert("", 42 - -32));
				encodeInfo.append(Base64.insert("", -54 - 48)+codecInfo.getAudioSampleFrequency()+FileChunk.getChars(3 * 55, ""));
				encodeInfo.append(Base64.insert("", 28 - 63)+codecInfo.getAudioChannels());
			}
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + encodeInfo.toString() + "" ,null,Base64.insert("", 102 + 83),"",200,this.liveStreamTranscoder.getStreamName());

			this.streamSource.setLogStop(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.insert("", -48 - -5)+e.toString());
		}
	}

	/**
	 * Reports waiting decoder work only while the worker is active. Reading under the lock keeps
	 * this answer consistent with the run loop's exit checks.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (active)
				return sessionAudio.isDecoderWorkWaiting();
			return false;
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet )
	{
		synchronized(lock)
		{
			// The packet is queued and runIfNeeded is called inside one locked block, the same
			// lock under which the run loop decides to stop.
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}

	public void markEncoderFrameDone(long frameNumber) 
	{
		synchronized(lock)
		{
			// Called when an encoder has finished a frame. The session updates its per-frame
			// counter, then runIfNeeded is called in the same locked block.
			sessionAudio.markEncoderFrameDone(frameNumber);
			runIfNeeded();
		}
	}

	public void incDecoderCurrentFrame() 
	{
		synchronized(lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	/**
	 * Each pass takes the lock, checks the exit conditions, and pops one packet. It then decodes
	 * outside the lock, so producers calling handlePacket are not blocked during native decoding.
	 */
	public void run()
	{
		int packetCount = 0;
		long prevFrameAbsTime = -1;
		while (true)
		{
			try
			{
				AMFPacket packet = null;
				long decoderNextFrame = -1;
				boolean passThroughAudio = false;

				synchronized(lock)
				{
					// Every exit clears isRunning and calls runIfNeeded under the lock.
					// packetCount counts only packets sent on to decodePacket. For example, with
					// maxCycleCount 10, the check after the eleventh counted packet ends this
					// call.
					if (!active || packetCount > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					
					// A free frame number is obtained before popping, so a packet is never removed
					// from the queue when no frame is available.
					decoderNextFrame = sessionAudio.getDecoderNextFrame();
					if (decoderNextFrame < 0L)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					
					TranscoderAMFPacketHolder packetHolde = sessionAudio.popPacket();
					if (packetHolde == null)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					packet = packetHolde.packet;
					// With decoder filter 255, non-config packets are skipped without decoding or
					// counting. Config packets and null entries still go to decodePacket; for a
					// null entry, decodePacket does nothing.
					if (packet != null && (!FLVUtils.isAudioCodecConfig(packet) && sessionAudio.getDecoderFilter() == 255))
						passThroughAudio = true;
					else
						packetCount++;
				}
				
				if (!passThroughAudio)
					decodePacket(packet, decoderNextFrame);

			}
			catch (Exception e)
			{
				// A failure is logged and the loop moves on to the next packet.
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.getChars(-42 - 4, "")+e.toString());
			}
		}
	}

	/**
	 * Only type 8 packets with more than 2 bytes do any work. The steps are: hand the packet to
	 * pass-through encoders, derive codec info, perform one-time initialization, decode the first
	 * frame to learn the real format, then decode the frame and dispatch it.
	 */
	private final void decodePacket(AMFPacket packet, long decoderNextFrame)
	{
		try 
		{
			long ret = 0L;
			long audioFrameAbsTime = 0;
			// Read once and used as the modulus that maps a frame number to a decoder slot.
			long baseDecoderTotalFrame = sessionAudio.getDecoderTotalFrames();
			List<TranscoderWorkerAudioEncoder> audioEncoderWorkers = transcodingSession.getAudioEncoderWorkers();
			// cleared when every encoder is pass-through; codec info is still tracked
			boolean isDecodeNeeded = true;

			if (packet != null)
			{
				int audioCodec = -1;
				if (packet.getType() == 8)
				{
					if (sessionAudio.getPassThroughCount() > 0)
					{
						Iterator<TranscoderWorkerAudioEncoder> encoderWorkers = audioEncoderWorkers.iterator();
						int encoderCount = 0;
						while (encoderWorkers.hasNext())
						{
							TranscoderWorkerAudioEncoder audioWorker = encoderWorkers.next();
							if (audioWorker.isPassThrough())
							{
								audioWorker.addPassThroughPacket(packet);
								continue;
							}
							encoderCount++;
						}

						// When every encoder is pass-through, the frame is counted as sent and all
						// encoder frames are marked done at once.
						if (encoderCount == 0)
						{
							synchronized(lock)
							{
								sessionAudio.incDecoderSentFrames();
								sessionAudio.markEncoderAllFramesDone();
								isDecodeNeeded = false;
							}
						}
					}

					boolean isCodecNeedsInit = false;
					boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					byte[] dataBuffer = packet.getData();
					int dataSize = packet.getSize();
					if (dataSize > 2)
					{
						audioFrameAbsTime = packet.getAbsTimecode();
						audioCodec = FLVUtils.getAudioCodec(dataBuffer[0]);

						// The payload starts after the one-byte audio header; AAC adds a
						// packet-type byte. For an AAC packet of size 100, dataBufferPos is 2 and
						// dataBufferLen is 98.
						int dataBufferPos = 1;
						if (audioCodec == 10)
							dataBufferPos = 2;
						int dataBufferLen = dataSize - dataBufferPos;
						
						if (isCodecConfig)
						{
							if (audioCodec == 10)
							{
								// The bytes after the header are copied into the codec info.
								// Initialization is flagged even if parsing returns null.
								AACFrame aacFrame = AACUtils.decodeAACCodecConfig(dataBuffer, dataBufferPos);
								if (aacFrame != null)
								{
									byte codecBuffer[] = new byte[packet.getSize() - dataBufferPos];
									System.arraycopy(dataBuffer, dataBufferPos, codecBuffer, 0, codecBuffer.length);
									MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
									codecInfo.setCodecId(10);
									codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
									codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
									codecInfo.setAudioChannels(aacFrame.getChannels());
									codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
									codecInfo.setCodecConfig(codecBuffer);
									sessionAudio.setCodecInfo(codecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
								}
								isCodecNeedsInit = true;
							}
							else
								isCodecNeedsInit = true;
						}
						else
						{
							// Codec info is derived from ordinary frames only while setup is still
							// pending.
							if (decoderPending || encoderPending)
							{
								switch (audioCodec)
								{
								case 2:
								{
									// A one-byte audio header plus a 4-byte MP3 frame header is
									// needed. A short packet or a failed sync returns with the
									// flags unchanged, so the next packet tries again.
									if (packet.getSize() < 5)
										return;
									
									byte mp3HeaderBuf[] = new byte[4];
									MP3HeaderData mp3HeaderData = new MP3HeaderData();
									System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, 4);
									int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuf, mp3HeaderData);
									if (mp3Header == 0)
										return;
									
									MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);
									int channels = 2;
									// Mode 3 is mono; every other mode is treated as stereo.
									switch (mp3HeaderData.h_mode)
									{
									case 0:
									case 1:
										channels = 2;
										break;
									case 2:
										channels = 2;
										break;
									case 3:
										channels = 1;
										break;
									}
									
									MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
									codecInfo.setCodecId(2);
									codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
									codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
									codecInfo.setAudioChannels(channels);
									codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
									decoderImplementation = mp3HeaderData.h_layer;
									sessionAudio.setCodecInfo(codecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
									isCodecNeedsInit = true;
								}
									break;
								// Codecs 7 and 8 get fixed values that are not read from the
								// stream: mono, 16000 Hz, 1024 samples per frame.
								case 7:
								case 8:
								{
									MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
									codecInfo.setCodecId(audioCodec);
									codecInfo.setAudioObjectType(0);
									codecInfo.setAudioSamplesPerFrame(1024);
									codecInfo.setAudioChannels(1);
									codecInfo.setAudioSampleFrequency(16000);
									sessionAudio.setCodecInfo(codecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
									isCodecNeedsInit = true;
								}
									break;
								// Codec 11 gets fixed values: mono, 16000 Hz, 320 samples per
								// frame.
								case 11:
								{
									MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
									codecInfo.setCodecId(audioCodec);
									codecInfo.setAudioObjectType(1);
									codecInfo.setAudioSamplesPerFrame(320);
									codecInfo.setAudioChannels(1);
									codecInfo.setAudioSampleFrequency(16000);
									sessionAudio.setCodecInfo(codecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
									isCodecNeedsInit = true;
								}
									break;
								// For any other codec, isCodecNeedsInit stays false and the
								// pending flags stay true, so such frames are never decoded.
								default:
									break;
								}
							}
						}

						
						// If the codec-config decode fails, the method returns before
						// decoderPending is cleared, so the next init packet retries creation.
						if (isDecodeNeeded && isCodecNeedsInit)
						{
							if (decoderPending)
							{
								if (sessionAudio.getEncoderCount() > 0)
								{
									initDecoder(audioCodec);

									if (isCodecConfig)
									{
										ret = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, dataBuffer, dataBufferPos, dataBufferLen);
										doNativeLogging();
										if (ret != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(110 - 83, "")+ret);
											return;
										}
									}
								}
								decoderPending = false;
							}
							
							// setupEncoder is called on every worker, pass-through ones included.
							if (encoderPending)
							{
								Iterator<TranscoderWorkerAudioEncoder> encoderWorkers = audioEncoderWorkers.iterator();
								while (encoderWorkers.hasNext())
								{
									TranscoderWorkerAudioEncoder audioWorker = encoderWorkers.next();
									audioWorker.setupEncoder();
								}
								encoderPending = false;
							}
						}
						
						if (isDecodeNeeded && !isCodecConfig && !decoderPending && !encoderPending)
						{
							if (sessionAudio.getEncoderCount() > 0)
							{
								ret = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
								doNativeLogging();
								// A result of 0 means no frame has been decoded yet, so this
								// packet primes the decoder.
								if (ret == 0L)
								{
									ret = 0L;
									// For codecs 7 and 8, a 9-byte config is sent instead of frame
									// data. It holds a marker of 1, a sample rate (8000, or the
									// RTP audio track timescale when one exists), and 1 channel.
									if (audioCodec == 7 || audioCodec == 8)
									{
										int defaultSampleHz = 8000;
										int defaultChannels = 1;
										// config: one marker byte, then sample rate and channel count
										byte[] configBuff = new byte[1+4+4];
										String streamName = this.liveStreamTranscoder.getStreamName();
										if (streamName != null)
										{
											IMediaStream stream = this.liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
											if (stream != null)
											{
												RTPStream rtpStream = stream.getRTPStream();
												if (rtpStream != null)
												{
													RTPTrack audioTrack = rtpStream.getAudioTrack();
													if (audioTrack != null)
														defaultSampleHz = audioTrack.getTimescale();
												}
											}
										}
										int configBuffPos = 0;
										configBuff[configBuffPos++] = 1;
										
										BufferUtils.intToByteArray(defaultSampleHz, configBuff, configBuffPos, 4);
										configBuffPos += 4;
										BufferUtils.intToByteArray(defaultChannels, configBuff, configBuffPos, 4);
										ret = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, configBuff, 0L, configBuff.length);
									}
									else
										ret = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, dataBuffer, dataBufferPos, dataBufferLen);
									doNativeLogging();
									if (ret != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 106 + 32)+ret);
										return;
									}

									// If the decoder still has no frame, return and wait for the
									// next packet.
									ret = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
									if (ret == 0L)
										return;
									
									// The decoder's actual rate and channels initialize each
									// encoder and size the decoder buffers, and are then stored in
									// the session.
									TranscoderLongByReference srPtrRef = new TranscoderLongByReference();
									nativeSession.audioDecoderGetSampleRate(nativeObj, srPtrRef);
									doNativeLogging();
									int sampleRate = (int)srPtrRef.value;

									TranscoderLongByReference chPtrRef = new TranscoderLongByReference();
									nativeSession.audioDecoderGetChannels(nativeObj, chPtrRef);
									doNativeLogging();
									int channelCount = (int)chPtrRef.value;
									
									Iterator<TranscoderWorkerAudioEncoder> encoderWorkers = audioEncoderWorkers.iterator();
									while (encoderWorkers.hasNext())
									{
										TranscoderWorkerAudioEncoder audioWorker = encoderWorkers.next();
										audioWorker.initializeEncoder(channelCount, sampleRate);
									}

									initDecoderBuffers(audioCodec, channelCount, sampleRate);
	
									sessionAudio.setDecoderAudioInfo(channelCount, sampleRate);
								}
								// ret is non-zero here either because the first frame was already
								// decoded or because the check just above succeeded. In the second
								// case, the packet that completed setup is also decoded as a
								// frame.
								if (ret != 0L)
								{
									// The slot is the frame number modulo the ring size. For
									// example, 19 % 8 gives slot 3. The full frame number is kept
									// in the marker each encoder receives.
									ret = nativeSession.audioDecoderDecodeFrame(nativeObj, dataBuffer, dataBufferPos, dataBufferLen, audioFrameAbsTime, decoderNextFrame % baseDecoderTotalFrame);
									doNativeLogging();
									if (ret != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(37 * 53, "")+ret);
										return;
									}
									
									// Under the lock, the frame is counted as sent, a marker is
									// queued to each non-pass-through encoder, and the session
									// records how many encoders were handed this frame.
									synchronized(lock)
									{
										sessionAudio.incDecoderSentFrames();

										int encoderCount = 0;
										Iterator<TranscoderWorkerAudioEncoder> encoderWorkers = audioEncoderWorkers.iterator();
										while (encoderWorkers.hasNext())
										{
											TranscoderWorkerAudioEncoder audioWorker = encoderWorkers.next();
											if (audioWorker.isPassThrough())
												continue;
											encoderCount++;
											TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
											decodedFrame.decoderNextFrame = decoderNextFrame;
											audioWorker.addEncoderFrame(decodedFrame);
										}
										if (encoderCount > 0)
											sessionAudio.addEncoderFrameCounter(decoderNextFrame, encoderCount);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// The failure is logged with its stack trace, and the pending flags keep whatever
			// values they had reached.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(58 + 39, "")+e.toString());
			e.printStackTrace();
		}
	}
}
