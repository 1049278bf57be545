/*
 * Runs the transcoding of one incoming live stream. init creates a native session instance, an
 * optional packet-sorter thread, and a session destination plus video, audio and data encoder
 * workers for each enabled destination; decoders are created only when some destination needs that
 * track. handlePacket then records source codecs and bitrates and passes audio and video packets
 * to the decoders and data packets to the data encoders. About once a second the behind filter
 * measures how long queued packets have waited and throttles video and audio decoding. Codec,
 * bitrate, counter and timing fields are read and written under the shared lock; shutdown stops
 * the sorter, the workers, the native instance and the destinations in that order.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession
{
	/**
	 * Values held in videoBehindFilterState. updateBehindFilter maps ALL and the three SKIP states
	 * to decoder filter 0 with skip counts 0, 1, 2 and 4; KEYONLY maps to decoder filter 1 and OFF
	 * to 255, both with skip count 0.
	 */
	public static final int BEHINDFILTER_VIDEO_ALL = 0;
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY = 4;
	public static final int BEHINDFILTER_VIDEO_OFF = 255;

	/**
	 * Audio behind-filter states: ALL sets the audio decoder filter to 0 and OFF sets it to 255.
	 */
	public static final int BEHINDFILTER_AUDIO_ALL = 0;
	public static final int BEHINDFILTER_AUDIO_OFF = 255;

	/**
	 * Indexes into the array that getEncoderCounts returns; TOTAL is that array's length.
	 */
	public static final int TRANSCODERCOUNT_AUDIO = 0;
	public static final int TRANSCODERCOUNT_VIDEO = 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	public static final int TRANSCODERCOUNT_TOTAL = 3;

	/**
	 * Monitor for the codec, bitrate, media-packet counter, last-received time and active-timeout
	 * fields; getLock hands it out so other code can use the same monitor.
	 */
	private Object lock = new Object();

	/**
	 * Upper bound in milliseconds on how long shutdownWorkers(true) keeps polling for workers to
	 * stop running.
	 */
	private int waitForShutdownTimeout = 3000;

	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	private LiveStreamTranscoder transcoder = null;
	/**
	 * Handle returned by createInstance. It stays 0 if creation fails or throws, and shutdown sets
	 * it back to 0 after destroyInstance, so a second shutdown skips the destroy call.
	 */
	private long nativeObj = 0;
	private TranscoderStream transcoderStream = null;

	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;

	/**
	 * Each map is keyed by destination name. One destination with video, audio and data settings
	 * has an entry in all three encoder maps under the same name.
	 */
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkers = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkers = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();

	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();
	private TranscoderSessionData sessionData = new TranscoderSessionData();

	/**
	 * Cleared by the first handlePacket call, which initializes every destination with the live
	 * stream exactly once, even if that init throws.
	 */
	private boolean firstPacket = true;

	/**
	 * Created only when the transcoder asks for packet sorting; otherwise it stays null, and every
	 * use checks for null first.
	 */
	private TranscoderPacketSorterSession packetSorter = null;

	/**
	 * A value of -1 makes the first handlePacket evaluate the filter at once; after that, a new
	 * sample is taken only when more than behindFilterInterval ms have passed.
	 */
	private long lastBehindFilterTime = -1;
	private long behindFilterInterval = 1000;
	/**
	 * Ring buffer of the last five lag samples. behindFilterSum is their running total and
	 * behindFilterCount counts every sample ever taken, so count % 5 gives the slot to overwrite.
	 */
	private long[] behindFilterWindow = new long[5];
	private long behindFilterSum = 0;
	private long behindFilterCount = 0;;
	private boolean behindFilterDisabled = false;

	/**
	 * Average lag thresholds in milliseconds, read from properties in init. Any value of 0 or less
	 * disables its step, because each comparison also requires the threshold to be greater than 0.
	 */
	private int videoSkip1Threshold = 1500;
	private int videoSkip2Threshold = 2500;
	private int videoSkip4Threshold = 3500;
	private int videoKeyOnlyThreshold = 4000;
	private int videoOffThreshold = 6000;
	private int audioOffThreshold = 6000;

	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	private int videoBehindFilterState = BEHINDFILTER_VIDEO_ALL;
	private int audioBehindFilterState = BEHINDFILTER_AUDIO_ALL;

	/**
	 * Stay at -1 and false until bitrateCalculator finishes; handlePacket then sets all four
	 * together under the lock.
	 */
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;

	/**
	 * Stay at -1 until a codec id is learned from the stream's publish info or from the first
	 * packet of that type; after that they are never changed.
	 */
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;

	/**
	 * Each flag lets through only the first unsupported-codec warning per track for the session.
	 */
	private boolean warnAudioCodec = true;
	private boolean warnVideoCodec = true;

	/**
	 * Suffixes appended to the log context in doNativeLogging. Keys are the contextType and
	 * contextIndex of a native log statement joined as text, for example type 2 and index 0 give
	 * "20".
	 */
	private Map<String, String> logContextMap = new HashMap<String, String>();

	private long mediaPacketsAudioProcessed = 0;
	private long mediaPacketsVideoProcessed = 0;
	/**
	 * System time of the last packet handed to the audio or video decoder; -1 means none yet, and
	 * isSessionActive reports the session inactive until it is set.
	 */
	private long mediaPacketsLastReceivedTimecode = -1;
	private long sessionActiveTimeout = 500;

	/**
	 * Must run before any packet arrives. It reads property overrides, creates the native
	 * instance, starts the sorter, then makes two passes over the destinations: the first creates
	 * session destinations and encode workers and sends create notifications, the second
	 * initializes the encoders after the decoders exist. Errors in native setup are logged and
	 * init continues.
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		this.transcoder = transcoder;
		this.transcoderStream = transcoderStream;
		this.bitrateCalculator.init(transcoder, transcoderStream);

		WMSProperties props = transcoder.getProperties();
		// Each property read passes the current field value as the default, so an absent property
		// leaves the built-in value in place.
		this.behindFilterDisabled = props.getPropertyBoolean(FileChunk.getChars(31 * 43, ""), this.behindFilterDisabled);
		this.videoSkip1Threshold = props.getPropertyInt(Base64.insert("", 469 / 112), this.videoSkip1Threshold);
		this.videoSkip2Threshold = props.getPropertyInt(FileChunk.getChars(62 + 117, ""), this.videoSkip2Threshold);
		this.videoSkip4Threshold = props.getPropertyInt(FileChunk.getChars(48 + 58, ""), this.videoSkip4Threshold);
		this.videoKeyOnlyThreshold = props.getPropertyInt(FileChunk.getChars(582 / 178, ""), this.videoKeyOnlyThreshold);
		this.videoOffThreshold = props.getPropertyInt(Base64.insert("", 48 + 44), this.videoOffThreshold);
		this.audioOffThreshold = props.getPropertyInt(Base64.insert("", 53 * 21), this.audioOffThreshold);

		try
		{
			// Flushing right after creation sends any statements the native layer queued during
			// creation to the Java logger.
			this.nativeObj = this.nativeSession.createInstance();
			doNativeLogging();
			
			// A zero handle only produces a warning; the rest of init still builds workers and
			// destinations.
			if (this.nativeObj == 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 30 + 24));
			else
			{
				// The challenge and response with the native instance run only when the computed
				// sig contains the expected text; otherwise no response is set.
				String id = (String) MediaStreamBase.sinfo.get("");
				String sig = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), id);
				if (sig.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.getChars(13 * 15, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
				{			
					// Gets a long digest
					TranscoderLongByReference mac = new TranscoderLongByReference();
					this.nativeSession.getLicenseChallenge(this.nativeObj, mac);   	    	    	 
	
					// Match response
					byte[] digest = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					
					// Mixes the 8-byte challenge with 16 digest bytes by XOR, starting at offsets
					// taken from challenge bytes 3 and 5 and wrapping both arrays. For example,
					// with ptr1=2 and ptr2=15, n=0 XORs macArr[2] with digest[15], n=1 XORs
					// macArr[3] with digest[0], and n=8 comes back to macArr[2] with digest[7], so
					// each challenge byte is mixed twice.
					byte[] macArr = BufferUtils.longToByteArray(mac.value); 
	    			int ptr1 = ((int)macArr[3])&0x0FF;
	    			int ptr2 = ((int)macArr[5])&0x0FF;
	    			
	    			for (int n=0;n<16;n++)
	    				macArr[(ptr1+n)%8]=(byte)(digest[(ptr2+n)%16]^macArr[(ptr1+n)%8]);
	    			
	    			this.nativeSession.setLicenseResponse(this.nativeObj, BufferUtils.byteArrayToLong(macArr));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 36 + 13) + e.toString());
			e.printStackTrace();
		}

		// The sorter is started before destinations are set up, so it is running before the first
		// packet can reach handlePacket.
		startPacketSorter();

		// These counts are used only to decide below whether the video and audio decoders are
		// needed.
		int destCountVideo = 0;
		int destCountAudio = 0;
		int destCountData = 0;

		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		Iterator<TranscoderStreamDestination> destIterator = destinations.iterator();
		// Collects the distinct output pixel formats of the video destinations, so the source can
		// be told which format to decode to.
		Set<Integer> fourccSet = new HashSet<Integer>();
		while (destIterator.hasNext())
		{
			TranscoderStreamDestination destination = destIterator.next();
			// A disabled destination gets no session destination, workers or notifications, and
			// the second pass skips it the same way.
			if (!destination.isEnable())
				continue;
			
			TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, destination);
			this.sessionDestinations.put(destination.getName(), sessionDestination);
			this.transcoder.notifySessionDestinationCreate(sessionDestination);

			TranscoderStreamDestinationVideo destVideo = destination.getVideo();
			if (destVideo != null)
			{
				TranscoderWorkerVideoEncoder videoEncodeWorker = new TranscoderWorkerVideoEncoder();
				this.videoEncoderWorkers.put(destination.getName(), videoEncodeWorker);

				TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.addEncodeSession(destination.getName());
				// The encode session and its worker synchronize on the same lock object.
				sessionVideoEncode.setLock(videoEncodeWorker.getLock());

				fourccSet.add(new Integer(destVideo.getFourcc()));

				destCountVideo++;

				this.transcoder.notifySessionVideoEncodeCreate(sessionVideoEncode);
			}

			TranscoderStreamDestinationAudio destAudio = destination.getAudio();
			if (destAudio != null)
			{
				TranscoderWorkerAudioEncoder audioEncodeWorker = new TranscoderWorkerAudioEncoder();
				this.audioEncoderWorkers.put(destination.getName(), audioEncodeWorker);

				TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.addEncodeSession(destination.getName());
				sessionAudioEncode.setLock(audioEncodeWorker.getLock());

				destCountAudio++;

				this.transcoder.notifySessionAudioEncodeCreate(sessionAudioEncode);
			}

			TranscoderStreamDestinationData destData = destination.getData();
			if (destData != null)
			{
				TranscoderWorkerDataEncoder dataEncodeWorker = new TranscoderWorkerDataEncoder();
				this.dataEncoderWorkers.put(destination.getName(), dataEncodeWorker);

				TranscoderSessionDataEncode sessionDataEncode = sessionData.addEncodeSession(destination.getName());
				sessionDataEncode.setLock(dataEncodeWorker.getLock());

				destCountData++;

				this.transcoder.notifySessionDataEncodeCreate(sessionDataEncode);
			}
		}

		// A format is pushed to the source only when every video destination asks for the same
		// one; with none or with mixed formats, the source setting is left as it is.
		if (fourccSet.size() == 1)
		{
			int fourcc = -1;
			for (Integer fourccItem : fourccSet)
				fourcc = fourccItem;

			if (fourcc == 842094158) // NV12 -> YV12
				fourcc = 842094169;

			transcoderStream.getSource().getVideo().setFourcc(fourcc);
		}

		TranscoderStreamSource source = transcoderStream.getSource();
		TranscoderStreamSourceVideo sourceVideo = source.getVideo();
		TranscoderStreamSourceAudio sourceAudio = source.getAudio();

		// Buffer counts and encoder and pass-through counts are given to the session objects
		// before any decoder or encoder worker is initialized.
		sessionVideo.setDecoderTotalFrames(transcoder.getVideoDecodingBuffers());
		sessionVideo.setEncoderTotalFrames(transcoder.getVideoEncodingBuffers());
		sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
		sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());

		sessionAudio.setDecoderTotalFrames(transcoder.getAudioDecodingBuffers());
		sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
		sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());

		// The decoder and scaler are created only if an enabled destination wants video and the
		// source has video. Without them, handlePacket still gives video timecodes to the sorter
		// but drops the packets.
		if (destCountVideo > 0 && sourceVideo != null)
		{
			this.videoDecoderWorker = new TranscoderWorkerVideoDecoder();
			this.videoScalerWorker = new TranscoderWorkerVideoScaler();
			this.videoDecoderWorker.init(transcoder, sourceVideo);
			this.videoScalerWorker.init(transcoder, sourceVideo);
		}

		// The same rule applies to audio: no audio destination or no source audio means no audio
		// decoder, and audio packets are not decoded.
		if (destCountAudio > 0 && sourceAudio != null)
		{
			this.audioDecoderWorker = new TranscoderWorkerAudioDecoder();
			this.audioDecoderWorker.init(transcoder, sourceAudio);
		}

		// init all encoders
		for (TranscoderStreamDestination destination : destinations)
		{
			if (!destination.isEnable())
				continue;
			
			TranscoderStreamDestinationVideo destVideo = destination.getVideo();
			if (destVideo != null)
			{
				// A missing worker only skips init; the init notification is still sent with the
				// encode session from sessionVideo.
				TranscoderWorkerVideoEncoder videoEncodeWorker = this.videoEncoderWorkers.get(destination.getName());
				if (videoEncodeWorker != null)
					videoEncodeWorker.init(transcoder, destVideo);
				
				this.transcoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(destination.getName()));
			}

			TranscoderStreamDestinationAudio destAudio = destination.getAudio();
			if (destAudio != null)
			{
				TranscoderWorkerAudioEncoder audioEncodeWorker = this.audioEncoderWorkers.get(destination.getName());
				if (audioEncodeWorker != null)
					audioEncodeWorker.init(transcoder, destAudio);

				this.transcoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(destination.getName()));
			}
			
			TranscoderStreamDestinationData destData = destination.getData();
			if (destData != null)
			{
				TranscoderWorkerDataEncoder dataEncodeWorker = this.dataEncoderWorkers.get(destination.getName());
				if (dataEncodeWorker != null)
					dataEncodeWorker.init(transcoder, destData);
				
				this.transcoder.notifySessionDataEncodeInit(sessionData.getEncode(destination.getName()));
			}
		}

		// A second flush logs any statements the native layer produced while decoders and encoders
		// were being initialized.
		doNativeLogging();
	}

	/**
	 * Pulls the queued statements for this native handle and logs each one at levels 1 to 5
	 * (debug, info, warn, error, fatal); any other level is dropped. A negative contextType keeps
	 * the default context text; otherwise the transcoder context is used, with the logContextMap
	 * suffix added when one is registered for that key.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(this.nativeObj, logStatements);

		if (logStatements.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for (TranscoderLogStatement logStatement : logStatements)
			{
				String contextStrBase = FileChunk.getChars(6 + 72, "");

				if (logStatement.contextType >= 0)
				{
					contextStrBase = this.transcoder.getContextStr();

					String logEntryKey = null;
					logEntryKey = logStatement.contextType + "" + logStatement.contextIndex;

					String logContext = null;
					synchronized (logContextMap)
					{
						logContext = logContextMap.get(logEntryKey);
					}

					if (logContext != null)
						contextStrBase += "" + logContext;
				}

				// The statement is rewritten in place: a prefix is added and a placeholder is
				// replaced by the context string built above.
				logStatement.statement = Base64.insert("", 105 + 50) + logStatement.statement.replace(Base64.insert("", 120 + 82), contextStrBase);

				switch (logStatement.level)
				{
					case 1:
						logger.debug(logStatement.statement);
						break;
					case 2:
						logger.info(logStatement.statement);
						break;
					case 3:
						logger.warn(logStatement.statement);
						break;
					case 4:
						logger.error(logStatement.statement);
						break;
					case 5:
						logger.fatal(logStatement.statement);
						break;
				}
			}
		}
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * The sorter runs as a daemon thread, so it does not keep the JVM alive. It is named from the
	 * application context and stream name and gets its buffer size and flush interval from the
	 * transcoder.
	 */
	private final void startPacketSorter()
	{
		if (transcoder.isSortPackets())
		{
			String sorterName = transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName();

			packetSorter = new TranscoderPacketSorterSession();
			packetSorter.setBufferSize(transcoder.getSortBufferSize());
			packetSorter.setFlushInterval(transcoder.getSortFlushInterval());
			packetSorter.setSorterName(sorterName);
			packetSorter.setName(FileChunk.getChars(87 - 32, "") + sorterName);
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
	}

	/**
	 * Asks the sorter to shut down but keeps the reference, so getPacketSorter still returns it
	 * afterwards.
	 */
	private final void stopPacketSorter()
	{
		if (packetSorter != null)
			packetSorter.shutdown();
	}

	/**
	 * Called once, from the first handlePacket, so that each destination is initialized with the
	 * live stream object.
	 */
	private final void initDestinations(IMediaStream stream)
	{
		Iterator<TranscoderSessionDestination> destIterator = sessionDestinations.values().iterator();
		while (destIterator.hasNext())
		{
			TranscoderSessionDestination destination = destIterator.next();
			destination.init(stream);
		}
	}

	private final void shutdownDestinations()
	{
		Iterator<TranscoderSessionDestination> destIterator = sessionDestinations.values().iterator();
		while (destIterator.hasNext())
		{
			TranscoderSessionDestination destination = destIterator.next();
			destination.shutdown();
		}
	}

	private final void resetDestinations()
	{
		Iterator<TranscoderSessionDestination> destIterator = sessionDestinations.values().iterator();
		while (destIterator.hasNext())
		{
			TranscoderSessionDestination destination = destIterator.next();
			destination.reset();
		}
	}

	private final void closeDestinations()
	{
		Iterator<TranscoderSessionDestination> destIterator = sessionDestinations.values().iterator();
		while (destIterator.hasNext())
		{
			TranscoderSessionDestination destination = destIterator.next();
			destination.close();
		}
	}

	/**
	 * Records the metadata timecode with the sorter before passing the packet to the data
	 * encoders. Unlike handlePacket, it does no codec check, destination init, behind-filter
	 * update or bitrate tracking.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long absTimecode, boolean paused)
	{
		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(absTimecode);

		encodeOnMetadataPacket(stream, packet, absTimecode, paused);
	}

	/**
	 * Treats type 8 as audio, 9 as video, and 15 and 18 as data, which are always accepted. For
	 * audio and video, only the listed codec ids give true. A warning is logged once per track,
	 * and only for a non-empty packet; any other packet type gives false.
	 */
	private final boolean checkPacketCodec(AMFPacket packet)
	{
		boolean result = false;
		switch (packet.getType())
		{
			case 8:
				int audioChunkCodec = FLVUtils.getAudioCodec(packet);

				if (audioChunkCodec == 10 || audioChunkCodec == 2 || audioChunkCodec == 11 || audioChunkCodec == 7 || audioChunkCodec == 8)
					result = true;

				if (packet.getSize() > 0 && !result && warnAudioCodec)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(6 - 37, "") + transcoder.getAppInstance().getContextStr() + Base64.insert("", 1082 / 194) + FLVUtils.audioCodecToString(audioChunkCodec));
					warnAudioCodec = false;
				}

				break;
			case 9:

				int videoChunkCodec = FLVUtils.getVideoCodec(packet);

				if (videoChunkCodec == 7 || videoChunkCodec == 10 || videoChunkCodec == 11 || videoChunkCodec == 9)
					result = true;

				if (packet.getSize() > 0 && !result && warnVideoCodec)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 724 / 126) + transcoder.getAppInstance().getContextStr() + FileChunk.getChars(11 * 51, "") + FLVUtils.videoCodecToString(videoChunkCodec));
					warnVideoCodec = false;
				}

				break;
			case 15:
			case 18:
				result = true;
				break;
		}

		return result;
	}

	/**
	 * Per-packet entry point. It checks the codec, initializes destinations on the first packet,
	 * updates the behind filter, captures source codecs, feeds the bitrate calculator and then
	 * dispatches by packet type. The single currentTimeMillis value is used both as the filter
	 * time and as the receive time.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		checkPacketCodec(packet);

		// If initDestinations throws, the error is logged and firstPacket is still cleared, so
		// init is not retried on later packets.
		if (firstPacket)
		{
			try
			{
				initDestinations(stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 52 - 17) + e.toString());
			}

			firstPacket = false;
		}

		long currentTimeMillis = System.currentTimeMillis();
		
		// Use system time to track clock drift / behind
		updateBehindFilter(currentTimeMillis);
		
		int packetType = packet.getType();
		synchronized (lock)
		{
			// The codec declared at publish time takes priority; the packet header is read only
			// when that is unknown and the packet has the matching type.
			if (sourceAudioCodec == -1)
			{
				int audioCodec = stream.getPublishAudioCodecId();

				if (audioCodec == -1 && packetType == 8)
					audioCodec = FLVUtils.getAudioCodec(packet);

				if (audioCodec != -1)
					sourceAudioCodec = audioCodec;
			}

			if (sourceVideoCodec == -1)
			{
				int videoCodec = stream.getPublishVideoCodecId();

				if (videoCodec == -1 && packetType == 9)
					videoCodec = FLVUtils.getVideoCodec(packet);

				if (videoCodec != -1)
					sourceVideoCodec = videoCodec;
			}
		}

		// The calculator runs until it reports it is done. The results are then copied once under
		// the lock, and the notifications are sent outside the lock; after that the isCalculating
		// check skips this block.
		if (bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(stream, packet);
			if (!bitrateCalculator.isCalculating())
			{
				synchronized (lock)
				{
					sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
					sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
					sourceVideoBitrateAvailable = true;
					sourceAudioBitrateAvailable = true;
				}

				transcoder.notifyCalculateSourceVideoBitrate(bitrateCalculator.getVideoBitrate());
				transcoder.notifyCalculateSourceAudioBitrate(bitrateCalculator.getAudioBitrate());
			}
		}

		try
		{
			switch (packetType)
			{
				// The sorter gets the timecode even when no decoder exists. The processed counters
				// and the receive time change only when a decoder takes the packet, so data
				// packets never keep the session active.
				case 8:
					if (packetSorter != null)
						packetSorter.addAudioSubmitTimecode(packet.getAbsTimecode());

					if (audioDecoderWorker != null)
					{
						incMediaPacketsAudioProcessed();
						touchMediaPacketsReceived(currentTimeMillis);
						audioDecoderWorker.handlePacket(stream, packet);
					}
					break;
				case 9:
					if (packetSorter != null)
						packetSorter.addVideoSubmitTimecode(packet.getAbsTimecode());

					if (videoDecoderWorker != null)
					{
						incMediaPacketsVideoProcessed();
						touchMediaPacketsReceived(currentTimeMillis);
						videoDecoderWorker.handlePacket(stream, packet);
					}

					break;
				case 15:
				case 18:
					if (packetSorter != null)
						packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());

					encodeDataPacket(stream, packet);
					break;
			}
		}
		catch (Exception e)
		{
			// Worker exceptions are logged with the packet type and not rethrown, so one bad
			// packet does not stop the stream.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(-44 - 50, "") + packetType + Base64.insert("", 50 + 105) + e.toString());
		}
	}
	
	/**
	 * Test support: when behindFilterCycle is true, the measured lag is replaced by a stepped
	 * sequence of thresholds that advances and is logged every behindFilterLogInterval ms.
	 */
	int behindFilterLogInterval = 1000 * 20; // Every 20 sec print out behind filter trace count state
	long behindFilterLogTime = -1;
	int behindFilterCycleIndex = 0;
	boolean behindFilterCycle = false; //  Change to true to do a trace of all filters
	
	/**
	 * Takes at most one sample per interval. The sample is the wait time of the older head packet
	 * in the video and audio queues, or 0 when both queues are empty. lastBehindFilterTime is
	 * updated even when the filter is disabled, so disabling only skips the measuring and state
	 * changes.
	 */
	protected void updateBehindFilter(long currentTimeMillis)
	{
		if (lastBehindFilterTime < 0 || currentTimeMillis - lastBehindFilterTime > behindFilterInterval)
		{
			lastBehindFilterTime = currentTimeMillis;
			if (!behindFilterDisabled)
			{
				long oldestPacketSystime = Long.MAX_VALUE;
				TranscoderAMFPacketHolder sessionVideoHolder = sessionVideo.peekPacket();
				if (sessionVideoHolder != null && sessionVideoHolder.systime < oldestPacketSystime)
					oldestPacketSystime = sessionVideoHolder.systime;

				TranscoderAMFPacketHolder sessionAudioHolder = sessionAudio.peekPacket();
				if (sessionAudioHolder != null && sessionAudioHolder.systime < oldestPacketSystime)
					oldestPacketSystime = sessionAudioHolder.systime;

				long systemTimeDiff = 0;
				
				if (behindFilterCycle)
				{
					if (behindFilterLogTime < 0)
						behindFilterLogTime = currentTimeMillis;
					
					boolean cycleAdvanced = false;
					if (currentTimeMillis - behindFilterLogTime > behindFilterLogInterval)
					{
						behindFilterLogTime = currentTimeMillis;
						behindFilterCycleIndex++;
						cycleAdvanced = true;
					}
					
					// Index modulo 11 walks the thresholds up and back down: 0 gives 0, 1 to 5 go
					// from videoSkip1 to videoOff, 6 is audioOff, and 7 to 10 step back down to
					// videoSkip1. With the defaults, index 3 yields 3500.
					switch ((behindFilterCycleIndex%11))
					{
						case 1:
						{
							systemTimeDiff = videoSkip1Threshold;							
							break;
						}
						case 2:
						{
							systemTimeDiff = videoSkip2Threshold;
							break;
						}
						case 3:
						{
							systemTimeDiff = videoSkip4Threshold;
							break;
						}
						case 4:
						{
							systemTimeDiff = videoKeyOnlyThreshold;
							break;
						}
						case 5:
						{
							systemTimeDiff = videoOffThreshold;
							break;
						}
						case 6:
						{
							systemTimeDiff = audioOffThreshold;
							break;
						}
						case 7:
						{
							systemTimeDiff = videoKeyOnlyThreshold;
							break;
						}
						case 8:
						{
							systemTimeDiff = videoSkip4Threshold;
							break;
						}
						case 9:
						{
							systemTimeDiff = videoSkip2Threshold;
							break;
						}
						case 10:
						{
							systemTimeDiff = videoSkip1Threshold;
							break;
						}					
						case 0:
						default:
						{
							systemTimeDiff = 0;
							break;
						}
					}
		
					if (cycleAdvanced)
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.insert("", -42 - -9) + transcoder.getAppInstance().getContextStr()+ "" + transcoder.getStreamName() + FileChunk.getChars(93 + 50, "") + systemTimeDiff);
					
				}
				else
				{
					if (oldestPacketSystime == Long.MAX_VALUE)
						systemTimeDiff = 0;
					else
						systemTimeDiff = currentTimeMillis - oldestPacketSystime;
				}
				// Keep behind filter queue of values

				int index = (int) (behindFilterCount % behindFilterWindow.length);

				if (behindFilterCount >= behindFilterWindow.length)
					behindFilterSum -= behindFilterWindow[index];

				behindFilterSum += systemTimeDiff;
				behindFilterWindow[index] = systemTimeDiff;
				behindFilterCount++;

				// Don't apply filter until the window has been filled
				if (behindFilterCount > behindFilterWindow.length)
				{
					long avgSystemTimeDiff = behindFilterSum / behindFilterWindow.length;

					// -------------------------------------------
					// Video Filter Logic
					// -------------------------------------------
					int avStateValue = BEHINDFILTER_VIDEO_ALL;
					// The checks run from most to least severe, so the highest threshold reached
					// decides the state; an average below every enabled threshold leaves ALL.
					if (videoOffThreshold > 0 && avgSystemTimeDiff >= videoOffThreshold)
						avStateValue = BEHINDFILTER_VIDEO_OFF;
					else if (videoKeyOnlyThreshold > 0 && avgSystemTimeDiff >= videoKeyOnlyThreshold)
						avStateValue = BEHINDFILTER_VIDEO_KEYONLY;
					else if (videoSkip4Threshold > 0 && avgSystemTimeDiff >= videoSkip4Threshold)
						avStateValue = BEHINDFILTER_VIDEO_SKIP4FRAME;
					else if (videoSkip2Threshold > 0 && avgSystemTimeDiff >= videoSkip2Threshold)
						avStateValue = BEHINDFILTER_VIDEO_SKIP2FRAME;
					else if (videoSkip1Threshold > 0 && avgSystemTimeDiff >= videoSkip1Threshold)
						avStateValue = BEHINDFILTER_VIDEO_SKIP1FRAME;

					// Decoder filter and skip counts are pushed and logged only when the state
					// changes, so a steady state costs nothing each second.
					if (avStateValue != videoBehindFilterState)
					{
						switch (avStateValue)
						{
							case BEHINDFILTER_VIDEO_ALL:
								sessionVideo.setDecoderFilter(0);
								setVideoSkipFrameCount(0);
								break;
							case BEHINDFILTER_VIDEO_KEYONLY:
								sessionVideo.setDecoderFilter(1);
								setVideoSkipFrameCount(0);
								break;
							case BEHINDFILTER_VIDEO_OFF:
								sessionVideo.setDecoderFilter(255);
								setVideoSkipFrameCount(0);
								break;
							case BEHINDFILTER_VIDEO_SKIP1FRAME:
								sessionVideo.setDecoderFilter(0);
								setVideoSkipFrameCount(1);
								break;
							case BEHINDFILTER_VIDEO_SKIP2FRAME:
								sessionVideo.setDecoderFilter(0);
								setVideoSkipFrameCount(2);
								break;
							case BEHINDFILTER_VIDEO_SKIP4FRAME:
								sessionVideo.setDecoderFilter(0);
								setVideoSkipFrameCount(4);
								break;
						}

						WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(434 / 140, "") + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + FileChunk.getChars(35 - -6, "") + getVideoBehindFilterName(avStateValue));

						videoBehindFilterState = avStateValue;
					}

					// -------------------------------------------
					// Audio Filter Logic
					// -------------------------------------------
					int aStateValue = BEHINDFILTER_AUDIO_ALL;
					// Audio has only two states and is decided from the same average,
					// independently of the video state.
					if (audioOffThreshold > 0 && avgSystemTimeDiff >= audioOffThreshold)
						aStateValue = BEHINDFILTER_AUDIO_OFF;

					if (aStateValue != audioBehindFilterState)
					{
						switch (aStateValue)
						{
							case BEHINDFILTER_AUDIO_ALL:
								sessionAudio.setDecoderFilter(0);
								break;
							case BEHINDFILTER_AUDIO_OFF:
								sessionAudio.setDecoderFilter(255);
								break;
						}

						WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(43 * 9, "") + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + FileChunk.getChars(7 - 17, "") + getAudioBehindFilterName(aStateValue));

						audioBehindFilterState = aStateValue;
					}

				}
			}
		}
	}

	/**
	 * Applies the count to the encode sessions present at the time of the call; an encode added
	 * later keeps its own value until the next state change.
	 */
	private final void setVideoSkipFrameCount(int skipFrameCount)
	{
		for (TranscoderSessionVideoEncode encode : this.sessionVideo.getEncodes())
			encode.setSkipFrameCount(skipFrameCount);
	}

	/**
	 * Returns a readable name for the log message; values outside the known states keep the
	 * default text.
	 */
	private final String getVideoBehindFilterName(int value)
	{
		String name = Base64.insert("", 1196 / 192);
		switch (value)
		{
			case BEHINDFILTER_VIDEO_ALL:
				name = FileChunk.getChars(52 - 53, "");
				break;
			case BEHINDFILTER_VIDEO_KEYONLY:
				name = FileChunk.getChars(925 / 197, "");
				break;
			case BEHINDFILTER_VIDEO_OFF:
				name = FileChunk.getChars(866 / 238, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP1FRAME:
				name = Base64.insert("", 7 * 47);
				break;
			case BEHINDFILTER_VIDEO_SKIP2FRAME:
				name = FileChunk.getChars(-18 - -54, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP4FRAME:
				name = Base64.insert("", 435 / 113);
				break;
		}

		return name;
	}

	private final String getAudioBehindFilterName(int value)
	{
		String name = FileChunk.getChars(120 + 71, "");
		switch (value)
		{
			case BEHINDFILTER_AUDIO_ALL:
				name = FileChunk.getChars(65 - 28, "");
				break;
			case BEHINDFILTER_AUDIO_OFF:
				name = FileChunk.getChars(61 * 15, "");
				break;
		}

		return name;
	}

	/**
	 * Passes the metadata packet, with its timecode and paused flag, only to data encoder workers
	 * that report themselves active.
	 */
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket packet, long absTimecode, boolean paused)
	{
		Collection<TranscoderWorkerDataEncoder> dataEncodersWorkers = dataEncoderWorkers.values();
		for (TranscoderWorkerDataEncoder encoderWorker : dataEncodersWorkers)
		{
			if (encoderWorker.isActive())
				encoderWorker.addPassThroughOnMetadataPacket(packet, absTimecode, paused);
		}
	}

	/**
	 * Data packets skip decoding and go as pass-through packets to every active data encoder
	 * worker.
	 */
	protected void encodeDataPacket(IMediaStream stream, AMFPacket packet)
	{
		Collection<TranscoderWorkerDataEncoder> dataEncodersWorkers = dataEncoderWorkers.values();
		for (TranscoderWorkerDataEncoder encoderWorker : dataEncodersWorkers)
		{
			if (encoderWorker.isActive())
				encoderWorker.addPassThroughPacket(packet);
		}
	}

	/**
	 * Deactivates every worker; a worker whose deactivate returns true is added to the wait list.
	 * With force, the list is polled every millisecond and workers that have stopped running are
	 * removed, until the list is empty or waitForShutdownTimeout has passed; workers still running
	 * are then left behind. Without force, it returns right after deactivating.
	 */
	public void shutdownWorkers(boolean force)
	{
		List<ITranscoderWorker> shutdownWorkers = new ArrayList<ITranscoderWorker>();

		if (videoDecoderWorker != null && videoDecoderWorker.deactivate())
			shutdownWorkers.add(videoDecoderWorker);

		if (videoScalerWorker != null && videoScalerWorker.deactivate())
			shutdownWorkers.add(videoScalerWorker);

		if (audioDecoderWorker != null && audioDecoderWorker.deactivate())
			shutdownWorkers.add(audioDecoderWorker);

		Collection<TranscoderWorkerVideoEncoder> videoEncoders = videoEncoderWorkers.values();
		for (TranscoderWorkerVideoEncoder videoEncoder : videoEncoders)
		{
			if (videoEncoder.deactivate())
				shutdownWorkers.add(videoEncoder);
		}

		Collection<TranscoderWorkerAudioEncoder> audioEncoders = audioEncoderWorkers.values();
		for (TranscoderWorkerAudioEncoder audioEncoder : audioEncoders)
		{
			if (audioEncoder.deactivate())
				shutdownWorkers.add(audioEncoder);
		}

		Collection<TranscoderWorkerDataEncoder> dataEncoders = dataEncoderWorkers.values();
		for (TranscoderWorkerDataEncoder dataEncoder : dataEncoders)
		{
			if (dataEncoder.deactivate())
				shutdownWorkers.add(dataEncoder);
		}

		if (force && shutdownWorkers.size() > 0)
		{
			long startTimeMillis = System.currentTimeMillis();
			do
			{
				// Loops over a copy so workers can be removed from shutdownWorkers during the loop
				// without a ConcurrentModificationException.
				List<ITranscoderWorker> processWorkers = new ArrayList<ITranscoderWorker>();
				processWorkers.addAll(shutdownWorkers);
				for (ITranscoderWorker processWorker : processWorkers)
				{
					if (!processWorker.isRunning())
						shutdownWorkers.remove(processWorker);
				}

				long nowMillis = System.currentTimeMillis();
				// The timeout is checked after each pass and before sleeping, so the loop ends on
				// the first pass that sees more than waitForShutdownTimeout ms elapsed.
				if (nowMillis - startTimeMillis > waitForShutdownTimeout)
					break;

				if (shutdownWorkers.size() > 0)
				{
					try
					{
						Thread.sleep(1);
					}
					catch (Exception e)
					{
					}
				}
			}
			while (shutdownWorkers.size() > 0);
		}
	}

	/**
	 * Logs a stop event with status 200 and the stream name for each source track and destination
	 * track whose settings ask for stop logging, all through the video decoder logger.
	 */
	private final void logStopped()
	{
		TranscoderStreamSource source = transcoderStream.getSource();
		if (source.getVideo() != null && source.getVideo().isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.insert("", 7 + 111), "", 200, this.transcoder.getStreamName());

		if (source.getAudio() != null && source.getAudio().isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, FileChunk.getChars(61 - -63, ""), "", 200, this.transcoder.getStreamName());

		Iterator<TranscoderStreamDestination> iter = transcoderStream.getDestinations().iterator();
		while (iter.hasNext())
		{
			TranscoderStreamDestination destination = iter.next();
			if (destination.getVideo() != null && destination.getVideo().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.insert("", 727 / 167) + destination.getName() + Base64.insert("", -33 - 16), null, Base64.insert("", 169 / 41), "", 200, this.transcoder.getStreamName());

			if (destination.getAudio() != null && destination.getAudio().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.insert("", 25 * 3) + destination.getName() + Base64.insert("", 415 / 120), null, Base64.insert("", 791 / 188), "", 200, this.transcoder.getStreamName());
		}
	}

	/**
	 * Resets every session destination; an exception is logged and does not reach the caller.
	 */
	public void resetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.insert("", 983 / 181) + this.transcoder.getAppInstance().getContextStr() + "" + this.transcoder.getStreamName() + "");

		try
		{
			resetDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 23 * 61) + e.toString());
		}
	}

	/**
	 * Closes the session destinations only; the workers, the sorter and the native instance keep
	 * running until shutdown.
	 */
	public void close(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.insert("", 119 + 122) + this.transcoder.getAppInstance().getContextStr() + "" + this.transcoder.getStreamName() + "");

		try
		{
			closeDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", -20 - 31) + e.toString());
		}
	}

	/**
	 * Tear-down order: log stop events, stop the sorter, force-stop the workers, destroy the
	 * native instance, then shut down the destinations. Each of the middle steps catches and logs
	 * its own failure so later steps still run; shutdownDestinations has no try block, so its
	 * exceptions reach the caller.
	 */
	public void shutdown(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.insert("", 1096 / 163) + this.transcoder.getAppInstance().getContextStr() + "" + this.transcoder.getStreamName() + "");

		logStopped();

		try
		{
			stopPacketSorter();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", -32 - 57) + e.toString());
		}

		try
		{
			shutdownWorkers(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(84 + 85, "") + e.toString());
		}

		try
		{
			if (this.nativeObj != 0)
				this.nativeSession.destroyInstance(nativeObj);
			nativeObj = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(63 - 31, "") + e.toString());
		}

		shutdownDestinations();
	}

	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}

	/**
	 * The encoder worker and destination accessors synchronize on the map they touch, not on the
	 * session lock.
	 */
	public void putVideoEncoderWorker(String encodeName, TranscoderWorkerVideoEncoder videoWorker)
	{
		synchronized (videoEncoderWorkers)
		{
			videoEncoderWorkers.put(encodeName, videoWorker);
		}
	}

	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String encodeName)
	{
		synchronized (videoEncoderWorkers)
		{
			return videoEncoderWorkers.get(encodeName);
		}
	}

	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String encodeName)
	{
		synchronized (videoEncoderWorkers)
		{
			return videoEncoderWorkers.remove(encodeName);
		}
	}

	/**
	 * Returns a copy of the names, so callers can iterate without holding the map monitor.
	 */
	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized (videoEncoderWorkers)
		{
			names.addAll(videoEncoderWorkers.keySet());
		}
		return names;
	}

	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> workers = new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized (videoEncoderWorkers)
		{
			workers.addAll(videoEncoderWorkers.values());
		}
		return workers;
	}

	/**
	 * Looks the worker up under the map monitor; returns null when no data encoder exists for the
	 * name.
	 */
	@SuppressWarnings("unused")
	public TranscoderWorkerDataEncoder getDataEncoderWorker(String name)
	{
		TranscoderWorkerDataEncoder response = null;
		synchronized (dataEncoderWorkers)
		{
			response = dataEncoderWorkers.get(name);
		}
		return response;
	}

	@SuppressWarnings("unused")
	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> workers = new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized (dataEncoderWorkers)
		{
			workers.addAll(dataEncoderWorkers.values());
		}
		return workers;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> workers = new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized (audioEncoderWorkers)
		{
			workers.addAll(audioEncoderWorkers.values());
		}
		return workers;
	}

	public TranscoderSessionDestination getSessionDestination(String name)
	{
		synchronized (sessionDestinations)
		{
			return sessionDestinations.get(name);
		}
	}

	public TranscoderSessionDestination removeSessionDestination(String name)
	{
		synchronized (sessionDestinations)
		{
			return sessionDestinations.remove(name);
		}
	}

	public Set<String> getSessionDestinationNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized (sessionDestinations)
		{
			names.addAll(sessionDestinations.keySet());
		}
		return names;
	}

	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> workers = new ArrayList<TranscoderSessionDestination>();
		synchronized (sessionDestinations)
		{
			workers.addAll(sessionDestinations.values());
		}
		return workers;
	}

	/**
	 * Returns 0 when no native instance was created or after shutdown has destroyed it.
	 */
	public long getNativeObj()
	{
		return nativeObj;
	}

	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}

	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}

	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}

	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}

	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}

	/**
	 * The source getters read under the shared lock so they see the values handlePacket writes on
	 * the packet thread.
	 */
	public long getSourceVideoBitrate()
	{
		synchronized (lock)
		{
			return sourceVideoBitrate;
		}
	}

	public long getSourceAudioBitrate()
	{
		synchronized (lock)
		{
			return sourceAudioBitrate;
		}
	}

	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized (lock)
		{
			return sourceVideoBitrateAvailable;
		}
	}

	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized (lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}

	public int getSourceAudioCodec()
	{
		synchronized (lock)
		{
			return sourceAudioCodec;
		}
	}

	public int getSourceVideoCodec()
	{
		synchronized (lock)
		{
			return sourceVideoCodec;
		}
	}
	
	/**
	 * The key should use the same form doNativeLogging builds, contextType followed by
	 * contextIndex as text; the value is appended to the log context of matching native
	 * statements.
	 */
	public void addLogContextMap(String key, String value)
	{
		synchronized (this.logContextMap)
		{
			this.logContextMap.put(key, value);
		}
	}
	
	public long getMediaPacketsAudioProcessed()
	{
		synchronized (lock)
		{
			return mediaPacketsAudioProcessed;
		}
	}
	/**
	 * Returns the count after the increment, read under the same lock as the update.
	 */
	public long incMediaPacketsAudioProcessed()
	{
		synchronized (lock)
		{
			mediaPacketsAudioProcessed++;
			return mediaPacketsAudioProcessed;
		}
	}
	
	public void setMediaPacketsAudioProcessed(long value)
	{
		synchronized (lock)
		{
			this.mediaPacketsAudioProcessed = value;
		}
	}
	
	public long getMediaPacketsVideoProcessed()
	{
		synchronized (lock)
		{
			return mediaPacketsVideoProcessed;
		}
	}
	public long incMediaPacketsVideoProcessed()
	{
		synchronized (lock)
		{
			mediaPacketsVideoProcessed++;
			return mediaPacketsVideoProcessed;
		}
	}
	public void setMediaPacketsVideoProcessed(long value)
	{
		synchronized (lock)
		{
			this.mediaPacketsVideoProcessed = value;
		}
	}
	
	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}
	
	/**
	 * Records the time given, in system milliseconds, that isSessionActive compares against.
	 */
	public void touchMediaPacketsReceived(long systemTimeMillis)
	{
		synchronized (lock)
		{
			this.mediaPacketsLastReceivedTimecode = systemTimeMillis;
		}
	}
	
	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized (lock)
		{
			return this.mediaPacketsLastReceivedTimecode;
		}
	}
	
	public void setMediaPacketsLastReceivedTimecode(long value)
	{
		synchronized (lock)
		{
			this.mediaPacketsLastReceivedTimecode = value;
		}
	}
	
	/**
	 * True only if a packet reached a decoder within sessionActiveTimeout ms. For example, with
	 * the last receipt at 10000 and a timeout of 500, a call at 10500 returns true, since 500 is
	 * not more than 500, and a call at 10501 returns false.
	 */
	public boolean isSessionActive(long currentTimeMillis)
	{
		synchronized (lock)
		{
			if (this.mediaPacketsLastReceivedTimecode < 0)
				return false;
			
			if (currentTimeMillis - this.mediaPacketsLastReceivedTimecode > this.sessionActiveTimeout)
				return false;
			
			return true;
		}
	}

	public long getSessionActiveTimeout() {
		synchronized (lock)
		{
			return sessionActiveTimeout;
		}
	}

	public void setSessionActiveTimeout(long sessionActiveTimeout) {
		synchronized (lock)
		{
			this.sessionActiveTimeout = sessionActiveTimeout;
		}
	}
	
	/**
	 * Counts the session destinations currently registered, including those created in init and
	 * not since removed.
	 */
	public int getDestinationCount()
	{
		synchronized (sessionDestinations)
		{
			return sessionDestinations.size();
		}
	}
	
	/**
	 * Takes the destination names, then checks whether each name's audio and video encoder workers
	 * report the encoder in use. Names with both in use count as AUDIOVIDEO, names with one count
	 * as AUDIO or VIDEO, and names with neither are not counted. For example, A (both in use), B
	 * (video only) and C (none) give [0, 1, 1].
	 */
	public int[] getEncoderCounts()
	{
		int[] activeTranscoderCounts = new int[TRANSCODERCOUNT_TOTAL];
    	
		List<String> encoderNames = new ArrayList<String>();
    	synchronized (sessionDestinations)
    	{
    		encoderNames.addAll(sessionDestinations.keySet());
    	}
    	
    	for (String encoderName : encoderNames)
    	{
    		Object audioEncoder = null;
    		Object videoEncoder = null;
    		
    		synchronized (sessionDestinations)
        	{
    			audioEncoder = this.audioEncoderWorkers.get(encoderName);
    			videoEncoder = this.videoEncoderWorkers.get(encoderName);
        	}
    		
    		boolean isAudioEncoding = false;
    		if (audioEncoder != null)
    			isAudioEncoding = ((ITranscoderWorker)audioEncoder).isEncoderInUse();
    		
    		boolean isVideoEncoding = false;
    		if (videoEncoder != null)
    			isVideoEncoding = ((ITranscoderWorker)videoEncoder).isEncoderInUse();
    		
    		if (isAudioEncoding && isVideoEncoding)
    		{
    			activeTranscoderCounts[TRANSCODERCOUNT_AUDIOVIDEO]++;
    		}
    		else if (isAudioEncoding)
    		{
    			activeTranscoderCounts[TRANSCODERCOUNT_AUDIO]++;
    		}
    		else if (isVideoEncoding)
    		{
    			activeTranscoderCounts[TRANSCODERCOUNT_VIDEO]++;
    		}
    	}
		return activeTranscoderCounts;
	}
}
