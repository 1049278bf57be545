/*
 * Encodes decoded audio frames for one transcoder destination through a native encoder and
 * publishes the result, or forwards packets untouched when the destination is pass-through. The
 * add methods queue work under the shared session-audio lock, and run drains that queue. Decoded
 * frames go to the native encoder. Each encoded packet goes out through sendAACFrame or
 * sendVorbisFrame, preceded by a codec-config packet whenever the destination asks for one. Output
 * goes to the session packet sorter when one exists, which later hands holders back through
 * sendSorterHolder; otherwise it goes straight to the destination publisher under the destination
 * lock. setupEncoder must run before initializeEncoder, because it sets encoderHandle.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	private String					destinationName			= null;
	private TranscoderStreamDestinationAudio			streamDestination	= null;
	private TranscoderSessionAudio				sessionAudio			= null;
	private TranscoderSessionDestination			sessionDestination		= null;
	private TranscoderVideoFrameSize				videoFrameSize			= null;

	private TranscoderWorkerAudioDecoder			audioDecoderWorker		= null;
	/**
	 * Native encoder handle. It stays -1 until setupEncoder adds an encoder, and it is never set
	 * for pass-through or disabled destinations.
	 */
	private long					encoderHandle			= -1;
	/**
	 * Holds pending work, each holder carrying a decoded frame, a pass-through packet or a sorter
	 * holder. It is guarded by lock, so every add and the run loop touch it only while holding
	 * that lock.
	 */
	private List<TranscoderEncodeFrameHolder>	frameQueue				= new LinkedList<TranscoderEncodeFrameHolder>();

	private boolean					passThrough				= false;
	private boolean					disable					= false;
	private int						codec					= -1;
	/**
	 * Built by initializeEncoder. Byte 0 is 2, bytes 1 and 2 are the low 8 bits of the first two
	 * header lengths, and all header bytes are concatenated after them.
	 */
	private byte []					codecConfig				= null;
	
	private int						audioChannels			= 0;
	private int						audioSampleRate			= 0;
	
	private TranscoderSessionAudioEncode			sessionAudioEncode		= null;
	
	/**
	 * Set to false after the first non-config pass-through packet, so the MP3 layer check in
	 * sendPassThroughPacket happens once per worker.
	 */
	private boolean					firstPacket				= true;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestination)
	{
		super.init(liveStreamTranscoder);
		this.destinationName = streamDestination.getDestination().getName();
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.sessionDestination = transcodingSession.getSessionDestination(destinationName);
		// The worker shares the session-audio lock, so queue access is serialized with the other
		// users of that lock.
		this.lock = sessionAudio.getLock();
		this.passThrough = streamDestination.isPassThrough();
		this.disable = streamDestination.isDisable();
		this.streamDestination = streamDestination;
		this.audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		this.codec = streamDestination.getCodec();
		
		sessionAudioEncode = sessionAudio.getEncode(destinationName);
	}

	/**
	 * Needs encoderHandle from setupEncoder. Configures the native encoder in a fixed order:
	 * sample rate, channels, quality, bitrate, then initialize. It stops and logs at the first
	 * call that returns nonzero, leaving codecConfig unset.
	 */
	public void initializeEncoder(int audioChannels, int audioSampleRate)
	{
		long res = 0;
		try
		{
			// These are stored even for pass-through or disabled destinations. The timecode
			// conversions divide by audioSampleRate, so a rate of zero makes those sends throw and
			// land in their catch blocks.
			this.audioChannels = audioChannels;
			this.audioSampleRate = audioSampleRate;
			
			if (streamDestination.isPassThrough() || streamDestination.isDisable())
				return;

			res = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, audioSampleRate);
			doNativeLogging();
			if (res != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(15 * 21, "") + destinationName + FileChunk.getChars(15 + 59, "") + res);
				return;
			}
	
			res = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, audioChannels);
			doNativeLogging();
			if (res != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(250 / 50, "") + destinationName + Base64.insert("", -2 + 36) + res);
				return;
			}
	
			res = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
			doNativeLogging();
			if (res != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 957 / 226) + destinationName + Base64.insert("", 7 - 2) + res);
				return;
			}
	
			res = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, streamDestination.getBitrate());
			doNativeLogging();
			if (res != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 29 * 51) + destinationName + FileChunk.getChars(-8 - -50, "") + res);
				return;
			}
	
			res = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
			doNativeLogging();
			if (res != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(52 - 5, "") + destinationName + FileChunk.getChars(1034 / 187, "") + res);
				return;
			}
			
			// Collects the native header packets and sums their lengths. When that sum is zero,
			// codecConfig stays null and nothing is published to the session.
			List<TranscoderPacket> headers = new ArrayList<TranscoderPacket>();
			nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, headers);
			doNativeLogging();
			int codecConfigSize = 0;
			int codecConfigCount = 0;
			for(TranscoderPacket packet : headers)
			{
				codecConfigSize += packet.len; 
				codecConfigCount++;
			}
			
			if (codecConfigSize > 0)
			{
				// Three leading bytes come before the header data. For example, headers of 30, 100
				// and 3000 bytes give a 3133-byte array starting 2, 30, 100, with the data copied
				// from offset 3.
				codecConfig = new byte[codecConfigSize+3];
				int codecConfigOffset = 3;
				for(TranscoderPacket packet : headers)
				{
					System.arraycopy(packet.buffer, 0, codecConfig, codecConfigOffset, (int)packet.len);
					codecConfigOffset += packet.len;
				}
				
				codecConfig[0] = 2;
				// Only the first two lengths are recorded, each cut to one byte. A length of 300
				// is stored as 44.
				codecConfig[1] = (byte)(headers.get(0).len&0xFF);
				codecConfig[2] = (byte)(headers.get(1).len&0xFF);
				
				// The encode entry is looked up again under the lock. The config and channel and
				// rate info are set only if it still exists.
				synchronized(lock)
				{
					TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.getEncode(destinationName);
					if (sessionAudioEncode != null)
					{
						sessionAudioEncode.setAudioPrivateData(codecConfig);
						sessionAudioEncode.setEncoderAudioInfo(audioChannels, audioSampleRate);
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(26 + 85, "") + destinationName + FileChunk.getChars(31 + 19, "") + res);
		}

		return;
	}

	/**
	 * Creates the native encoder only for active, non-pass-through destinations. A failure leaves
	 * encoderHandle at -1 and is only logged.
	 */
	public void setupEncoder()
	{
		long res = 0;
		try
		{
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{
				TranscoderLongByReference out = new TranscoderLongByReference();
		
				res = nativeSession.audioEncoderAdd(nativeObj, streamDestination.getCodec(), 0, out);
				if (res != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 23 * 33) + res);
				}
				else
				{
					encoderHandle = out.value;
					transcodingSession.addLogContextMap(Base64.insert("", 1064 / 233) + encoderHandle, destinationName);
					doNativeLogging();
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(27 * 33, "") + destinationName + Base64.insert("", 857 / 217) + res);
		}
		
		// These two lines run on every path, including pass-through, disabled and failed setup, so
		// the transcoder is always told this encode session finished setup.
		sessionAudioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(sessionAudioEncode);
	}

	/**
	 * Builds one line describing the destination, its bitrate and, when known, the codec id,
	 * object type or profile, sample rate and channels. It writes the line only when
	 * getAndSetLogStop returns false.
	 */
	private final void logCodecInfo() {
		MediaCodecInfoAudio codecInfo = sessionAudioEncode.getCodecInfo();

		StringBuffer buff = new StringBuffer();
		buff.append(Base64.insert("", 11 * 39)+destinationName+FileChunk.getChars(28 - -41, ""));
		buff.append(Base64.insert("", 860 / 216)+streamDestination.getBitrate()+Base64.insert("", 31 + 60));
		if (codecInfo != null) {
			buff.append(FileChunk.getChars(-13 - -9, "") + FLVUtils.audioCodecToString(codecInfo.getCodecId()) + FileChunk.getChars(797 / 227, ""));
			// AAC (10) and MP3 (2) show the profile name, other codecs the raw object type
			buff.append(FileChunk.getChars(94 - 37, "") + (codecInfo.getCodecId() != 10 && codecInfo.getCodecId() != 2 ? codecInfo.getAudioObjectType() + "" : AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType())) + Base64.insert("", 55 * 51));
			buff.append(FileChunk.getChars(1 - 44, "") + codecInfo.getAudioSampleFrequency() + FileChunk.getChars(-37 - -46, ""));
			buff.append(Base64.insert("", 275 / 56) + codecInfo.getAudioChannels());	
		}

		if (!streamDestination.getAndSetLogStop()) {
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(buff.toString(), null, FileChunk.getChars(40 + 97, ""), "", 200, liveStreamTranscoder.getStreamName());
		}
	}

	/**
	 * The three add methods differ only in what they wrap. Each appends under lock and then calls
	 * runIfNeeded, so the worker is considered for scheduling while the queue change is still
	 * protected.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder tpsh)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(tpsh));
			runIfNeeded();
		}
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	public void addEncoderFrame(TranscoderDecodedFrame frame)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(frame));
			runIfNeeded();
		}
	}

	/**
	 * An inactive worker reports no work even if frames remain queued.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;
			return frameQueue.size() > 0;
		}
	}
	
	public String getName()
	{
		return destinationName;
	}
	
	public void setName(String name)
	{
		this.destinationName = name;
	}
	
	/**
	 * Returns true once the packet is handed to the sorter or publisher, or dropped when no
	 * publisher exists. It returns false only if an exception escapes. The MP3 check runs after
	 * the send, so it never blocks delivery.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean result = false;
		try
		{
			TranscoderPacketSorterSession		sorter = transcodingSession.getPacketSorter();
			// With a sorter, the packet is copied into a holder whose sender is this worker. The
			// sorter can then return it through sendSorterHolder.
			if (sorter != null)
			{
				TranscoderPacketSorterHolder tpsh = new TranscoderPacketSorterHolder( this, 8, packet.getAbsTimecode());
				tpsh.addFragment(packet.getData(), 0, packet.getSize());
				sorter.addAudioPacket(destinationName, tpsh);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}
			result = true;
			
			// check the first non-config packet for a low MP3 layer
			if (firstPacket && !FLVUtils.isAudioCodecConfig(packet))
			{
				// Codec id 2 is MP3 here. A layer below 3 produces a warning, but the packet has
				// already been sent.
				if (FLVUtils.getAudioCodec(packet) == 2)
				{
					int mp3layer = FLVUtils.getAudioMP3Layer(packet);
					if (mp3layer < 3)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 127 + 47) + destinationName + FileChunk.getChars(46 + 120, "") + mp3layer + Base64.insert("", 32 + 113));
					}
					
				}
				
				firstPacket = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 152 / 35) + destinationName + Base64.insert("", 21 * 53) + e.toString());
		}

		return result;
	}

	/**
	 * Final delivery step for holders that went through the sorter. It writes each fragment in
	 * order under the destination lock and silently skips the write when no publisher is attached.
	 */
	public boolean sendSorterHolder(TranscoderPacketSorterHolder tpsh)
	{
		boolean result = false;
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startAudioData(tpsh.fragmentList.size(), tpsh.packetTimecode);
					for (IPacketFragment fragment : tpsh.fragmentList.getFragmentsInternal())
					{
						publisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}
			}
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 109 - 56) + destinationName + Base64.insert("", 19 * 59) + e.toString());
		}

		return result;
	}
	
	public boolean sendAACFrame(TranscoderPacket encodePacket)
	{
		return sendAACFrame(encodePacket, null);
	}

	/**
	 * Sends one encoded AAC packet, or the given specialData instead of the packet bytes when it
	 * is non-null. Returns true whenever the length check passes, even if the inner send threw and
	 * was logged.
	 */
	public boolean sendAACFrame(TranscoderPacket encodePacket, byte [] specialData)
	{
		boolean result = false;
		try
		{
			// A packet must be longer than 7 bytes, because the first 7 bytes are dropped as the
			// AAC header. A 7-byte packet is not sent and returns false.
			if (encodePacket.buffer != null && encodePacket.len > 0 && encodePacket.len > 7)	// skip aac header
			{
				int len = 0;
				int offset = 0;
				byte [] rawData = null;
				byte [] header = null;
				if (specialData == null)
				{
					// Normal frames get a two-byte prefix: 0xAF, the FLV audio tag byte for AAC,
					// then packet type 1 for raw data. Prepared specialData already carries its
					// own prefix.
					rawData = encodePacket.buffer;
					offset = 7;
					len = (int)(encodePacket.len - offset);

					header = new byte[2];
					header[0] = (byte)0xAF;
					header[1] = 1;	// AACPacketType
				}
				else
				{
					rawData = specialData;
					len = rawData.length;
				}
				
				// sample position to milliseconds
				long timecode = (encodePacket.timecode*10000+5)/(audioSampleRate*10);
				try
				{					
					TranscoderPacketSorterSession		sorter = transcodingSession.getPacketSorter();
					// Both branches send the prefix first and then the payload. The publisher
					// branch announces the combined length, for example 2 + 393 = 395 for a
					// 400-byte packet.
					if (sorter != null)
					{
						TranscoderPacketSorterHolder tpsh = new TranscoderPacketSorterHolder( this, 8, timecode);
						if (header != null)
							tpsh.addFragment(header, 0, header.length);
						tpsh.addFragment(rawData, offset, len);
						sorter.addAudioPacket(destinationName, tpsh);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData(len + (header == null ? 0 : header.length), timecode);
								if (header != null)
									publisher.addAudioDataInc(header, 0, header.length);
								publisher.addAudioDataInc(rawData, offset, len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(9 * 23, "") + destinationName + Base64.insert("", 92 - 86) + e.toString());
				}

				result = true;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(88 - 87, "") + destinationName + Base64.insert("", 1132 / 227) + ex.toString());
			ex.printStackTrace();
		}
		
		return result;
	}
	
	public boolean sendVorbisFrame(TranscoderPacket encodePacket)
	{
		return sendVorbisFrame(encodePacket, null);
	}

	/**
	 * Same flow as sendAACFrame, but the whole packet is used with no header skipped, and an empty
	 * packet returns false.
	 */
	public boolean sendVorbisFrame(TranscoderPacket encodePacket, byte [] specialData)
	{
		boolean result = false;
		try
		{
			if (encodePacket.buffer != null && encodePacket.len > 0)
			{
				int len = 0;
				byte [] rawData = null;
				byte [] header = null;
				if (specialData == null)
				{
					rawData = encodePacket.buffer;
					len = (int)encodePacket.len;

					// The high nibble 9 matches the codec id 9 used for Vorbis in run. The second
					// byte 1 marks a normal frame, while the config path sets it to 0.
					header = new byte[2];
					header[0] = (byte)0x90;
					header[1] = 1;
				}
				else
				{
					rawData = specialData;
					len = rawData.length;
				}
				
				// sample position to milliseconds
				long timecode = (encodePacket.timecode*10000+5)/(audioSampleRate*10);
				try
				{					
					TranscoderPacketSorterSession		sorter = transcodingSession.getPacketSorter();
					if (sorter != null)
					{
						TranscoderPacketSorterHolder tpsh = new TranscoderPacketSorterHolder( this, 8, timecode);
						if (header != null)
							tpsh.addFragment(header, 0, header.length);
						tpsh.addFragment(rawData, 0, len);
						sorter.addAudioPacket(destinationName, tpsh);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData((len + (header == null ? 0 : header.length)), timecode);
								if (header != null)
									publisher.addAudioDataInc(header, 0, header.length);
								publisher.addAudioDataInc(rawData, 0, len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", -47 - 24) + destinationName + Base64.insert("", 21 + 60) + e.toString());
				}

				result = true;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 17 * 63) + destinationName + FileChunk.getChars(296 / 44, "") + ex.toString());
		}
		
		return result;
	}

	/**
	 * Publishes Vorbis codec info for this destination, with codecConfig attached when
	 * initializeEncoder produced one. It then sends a config packet stamped with this packet's
	 * timecode.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket encodePacket)
	{
		boolean result = false;
		try
		{
			MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
			codecInfo.setCodecId(9);
			codecInfo.setAudioChannels(audioChannels);
			codecInfo.setAudioSampleFrequency(audioSampleRate);
			if (codecConfig != null)
				codecInfo.setCodecConfig(codecConfig);
			
			long timecode = (encodePacket.timecode*10000+5)/(audioSampleRate*10);
			
			sessionAudioEncode.setCodecInfo(codecInfo);
			
			sessionDestination.updateEncodeCodecInfoAudio(timecode, codecInfo);
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfo);
			
			logCodecInfo();
								
			// The first two bytes of the track data are overwritten with 0x9F and 0.
			// sendVorbisFrame then receives it as specialData and adds no prefix of its own.
			byte [] rawData = WebMUtils.audioCodecConfigToWebMTrack(codecInfo, 0, 2);
			rawData[0] = (byte)0x9F;
			rawData[1] = 0;
			
			sendVorbisFrame(encodePacket, rawData);
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(-55 + 74, "") + destinationName + FileChunk.getChars(41 - 20, "") + e.toString());
		}
		
		return result;
	}

	
	/**
	 * Parses the encoded packet's AAC header to build a two-byte codec config and publish codec id
	 * 10 info. It returns false when the buffer is null or the frame does not decode, and run then
	 * keeps requesting config.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket encodePacket)
	{
		boolean result = false;
		try
		{
			if (encodePacket.buffer != null)
			{
				AACFrame frame = AACUtils.decodeFrame(encodePacket.buffer, 0);
				if (frame != null)
				{
					byte [] codecConfig = new byte[2];
					AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
					
					MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
					codecInfo.setCodecId(10);
					codecInfo.setAudioChannels(audioChannels);
					codecInfo.setAudioSampleFrequency(audioSampleRate);
					codecInfo.setAudioObjectType(frame.getProfileObjectType());
					codecInfo.setCodecConfig(codecConfig);
					
					long timecode = (encodePacket.timecode*10000+5)/(audioSampleRate*10);
					
					sessionAudioEncode.setCodecInfo(codecInfo);
					
					sessionDestination.updateEncodeCodecInfoAudio(timecode, codecInfo);
					liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfo);
					
					logCodecInfo();

					// Config is sent as 0xAF, packet type 0, then the two config bytes, so the
					// specialData is four bytes long in total.
					byte [] specialData = new byte[2+codecConfig.length];
					specialData[0] = (byte)0xAF;
					specialData[1] = 0;	// AACPacketType
					System.arraycopy(codecConfig, 0, specialData, 2, codecConfig.length);
										
					// The packet's own audio is not sent here. run sends it as a normal frame
					// after config succeeds.
					sendAACFrame(encodePacket, specialData);
					result = true;
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(657 / 105, "") + destinationName + Base64.insert("", 15 * 23) + ex.toString());
			ex.printStackTrace();
		}

		
		return result;
	}

	/**
	 * Updates the publisher's stream codec id only when a publisher is attached, under the same
	 * destination lock used for sends.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishAudioCodecId(codec);
			}
		}
	}

	/**
	 * Handles at most maxCycleCount + 1 holders per call. handledFramesThisRun is checked before
	 * each removal, so with a maxCycleCount of 10 the eleventh frame is taken and the next pass
	 * ends the run.
	 */
	public void run()
	{
		int handledFramesThisRun = 0;

		// Read once per run and used as the modulus for decoder frame indexes. A total of zero
		// makes the encode call throw, which the inner catch logs.
		long totalFrames = sessionAudio.getDecoderTotalFrames();

		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder frameHolder = null;

				synchronized (lock)
				{
					// Ending the run sets isRunning to false and calls runIfNeeded while still
					// holding lock. An add that happens at the same moment cannot slip between the
					// queue check and the end of the run.
					boolean doEnd = false;

					if (!active)
						doEnd = true;
					else if (handledFramesThisRun > maxCycleCount)
						doEnd = true;
					else if (frameQueue.size() > 0)
					{
						frameHolder = frameQueue.remove(0);
						handledFramesThisRun++;
					}
					else
						doEnd = true;

					if (doEnd)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				// Disabled destinations skip encoding. Their decoded frames are still released to
				// the decoder below.
				boolean encoderDoSend = true;
				if (disable)
					encoderDoSend = false;

				if (frameHolder.encoderNextFrame != null)
				{
					boolean req_codecConfig = false;
		
					if (encoderDoSend)
					{
						try
						{
							incFrameCount();
					
							List<TranscoderPacket>		encodePackets		= new ArrayList<TranscoderPacket>();
							// The decoder frame number is reduced modulo totalFrames. With 8
							// frames, decoder frame 19 maps to slot 3. The native call appends
							// zero or more encoded packets to encodePackets.
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, frameHolder.encoderNextFrame.decoderNextFrame % totalFrames, encodePackets);
							doNativeLogging();
							for(TranscoderPacket encodePacket : encodePackets)
							{
								// The flag is re-read for every packet, so a config request raised
								// mid-stream is served before the next packet.
								req_codecConfig = sessionDestination.isSendPublisherCodecConfigAudio();
								if (req_codecConfig)
								{ 
									setPublishCodec(codec);
									
									// 9: Vorbis, 10: AAC
									switch (codec)
									{
										case 10:
											if (sendAACCodecConfig(encodePacket))
												req_codecConfig = false;
											break;
										case 9:
											if (sendVorbisCodecConfig(encodePacket))
												req_codecConfig = false;
											break;
										default:
											req_codecConfig = false;
											break;
									}
						
									// On a failed config send the flag stays true, and the packet
									// is not sent as a frame. Codecs other than 9 and 10 clear it
									// and send nothing.
									sessionDestination.setSendPublisherCodecConfigAudio(req_codecConfig);
								}
    

								if (!req_codecConfig)
								{
									switch (codec)
									{
										case 10:
											sendAACFrame(encodePacket);
											break;
										case 9:
											sendVorbisFrame(encodePacket);
											break;
									}
								}

							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.insert("", 348 / 82) + destinationName + FileChunk.getChars(72 + 50, "") + e.toString());
						}
					}
	
					// Runs even when encoding is disabled or threw, so the decoder is always told
					// the frame is finished.
					audioDecoderWorker.markEncoderFrameDone(frameHolder.encoderNextFrame.decoderNextFrame);
				}

				// A holder may carry several kinds at once. Each non-null part is handled in this
				// fixed order.
				if (frameHolder.packet != null)
				{
					sendPassThroughPacket(frameHolder.packet);
				}
				
				if (frameHolder.sorterHolder != null)
				{
					sendSorterHolder(frameHolder.sorterHolder);
				}

				// Called after every holder, including pass-through and sorter ones.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(2 + 25, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reflects the destination's pass-through flag as copied in init, not as re-read later.
	 */
	public boolean isPassThrough()
	{
		return passThrough;
	}

}
