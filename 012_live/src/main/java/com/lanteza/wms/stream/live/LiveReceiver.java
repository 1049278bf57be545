/*
 * LiveReceiver turns the chunked audio, video and data input of one published stream into complete
 * AMFPackets, stamps each with timecodes and a sequence number, and publishes them in batches to a
 * play list that readers fetch through getPlayPackets. Each add method appends bytes to the packet
 * being built for its type. Once the packet is complete it is analysed for codec id and codec
 * config, and H.264 and metadata payloads may be rewritten. The packet is then queued directly or
 * through a packet sorter and handed to the packetizer, transcoder and DVR runners. Last,
 * maybeFlush decides under timecodeLock whether to publish a new list. Codec config packets live
 * in timecode-keyed sorted maps, so a lookup returns the config in force at a given timecode. init
 * must run before any other call, and the runners are created lazily on the first packet, metadata
 * or reset.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * One instance serves the single stream passed to init, acting both as the live receiver and as
 * the metadata provider that hands stored metadata to new players.
 */
public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver {
	private IMediaStream stream = null;
	/**
	 * Used only when sorting is disabled; flushPackets moves its contents to the play list and
	 * clears it.
	 */
	private List packets = new ArrayList();				// packets received since the last flush
	private AMFPacket keyFrame = null;					// last key frame received since the last flush
	private AMFPacket videoPacket = null;				// current video packet
	private AMFPacket audioPacket = null;				// current audio packet
	private AMFPacket dataPacket = null;				// current data packet
	/**
	 * Incremented for every queued audio, video and data packet; it becomes the packet's sequence
	 * number on the unsorted path and drives the maxTC refresh rule.
	 */
	private long packetSeq = 0;							// number of packets received (and queued)
	/**
	 * Separate counter for packets released by the sorter, so sequence numbers follow sorted order
	 * rather than arrival order.
	 */
	private long sortedSeq = 0;							// number of sorted packets processed
	/**
	 * Milliseconds of stream time; trim drops packets whose timecode is more than this below the
	 * newest packet in the list.
	 */
	private int maxLatency = 8000;						// maximum latency kept in the play list
	/**
	 * With the defaults the cap applied in trim is 200 * 8000 / 1000 = 1600 packets; zero or less
	 * disables the cap.
	 */
	private int maxPacketsPerSecond = 200;				// used to cap the packet count when trimming
	/**
	 * Passed as the source id to every AMFPacket this class creates.
	 */
	private int src = 0;
	/**
	 * Added to incoming audio timecodes; videoOffset does the same for video, and data timecodes
	 * get no offset.
	 */
	private int audioOffset = 0;
	private int videoOffset = 0;
	/**
	 * Absolute timecode of the last queued packet of each type, -1 until one arrives; also the
	 * base for each type's per-packet delta.
	 */
	private long lastAudioTC = -1;
	private long lastVideoTC = -1;
	private long lastDataTC = -1;
	/**
	 * Snapshot of the flush timecodes taken whenever a reader calls getPlayPackets.
	 */
	private long sentAudioTC = -1;
	private long sentVideoTC = -1;
	private long sentDataTC = -1;
	/**
	 * The lastXTC values captured at each flush, i.e. the newest timecode of each type in the
	 * published list.
	 */
	private long flushAudioTC = -1;
	private long flushVideoTC = -1;
	private long flushDataTC = -1;
	private ThreadPool threadPool = null;				// used to get threads to notify subscribers of new packets
	/**
	 * When true, each flush queues a ThreadedNotify pass that wakes players of this stream.
	 */
	private boolean notifyOnFlush = false;
	/**
	 * Read from properties in init; when true, packets go through packetSorter and are released in
	 * windows of sortWindow.
	 */
	private boolean sortEnabled = false;
	private int sortWindow = 250;
	private LiveReceiverPacketSorter packetSorter = null;
	private int flushIntervalMs = 50;					// minimum time between playback flush
	/**
	 * Highest timecode seen by a non-forced maybeFlush; together with lastFlushTC it drives the
	 * timecode-based flush trigger.
	 */
	private long currentTC = -1;
	private long lastFlushTC = -1;
	/**
	 * Wall-clock milliseconds of the last non-forced maybeFlush; lastFlushMs is the wall-clock
	 * time of the last triggered flush.
	 */
	private long nowMs = -1;
	private long lastFlushMs = -1;
	private boolean debugEnabled = false;		// set from logging framework
	/**
	 * Wall-clock time and currentTC recorded at the first flush; later flushes measure drift
	 * against this pair.
	 */
	private long baseLastTC = -1;
	private long baseTC = -1;
	private long lastFlushTime = -1;
	private long lastNotifyMs = -1;
	private boolean debugTimecodes = false;
	/**
	 * Difference between elapsed wall-clock time and elapsed stream time since the first flush,
	 * recomputed on every flush.
	 */
	private long timecodeOffset = 0;
	/**
	 * Counts consecutive trims that removed nothing from the head; at 3 the deeper trim pass runs.
	 */
	private int trimStreak = 0;
	private boolean trimmed = false;
	/**
	 * Besides rising with timecodes, it is reset to the current timecode when more than 10 packets
	 * have passed since its last update.
	 */
	private AtomicLong maxTC = new AtomicLong(-1);		// maximum timecode for all packets received
	private AtomicLong maxSeq = new AtomicLong(-1);
	/**
	 * Each flush installs a new list rather than changing the current one, so a list handed to a
	 * reader is not changed by this class afterwards.
	 */
	private AtomicReference<List> packetList = new AtomicReference<List>(new ArrayList());		// list of packets to be played
	/**
	 * Only reset by close.
	 */
	private AtomicReference<List> packetListSpare = new AtomicReference<List>(new ArrayList());
	/**
	 * Newest key frame in the play list as of the last flush that contained one.
	 */
	private AtomicReference<AMFPacket> lastKeyFramePacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Latest merged metadata packet, replayed to new players by onStreamStart.
	 */
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);
	private boolean videoSeqStart = false;				// should the next frame be dropped (sequence start for AVC)
	private boolean videoSeqEnd = false;				// sequence end received for AVC
	/**
	 * Keyed by absolute timecode; a null value marks a span with no config after a codec switch.
	 * The map also serves as the lock for audioCodecId.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	/**
	 * Copy of the map size so trim can test it without locking.
	 */
	private int audioConfigCount = 0;
	/**
	 * Set until the first codec-info notification for each type, so codecs without config packets
	 * still get notified once.
	 */
	private boolean audioNotifyPending = true;
	private boolean videoNotifyPending = true;
	private AtomicReference<AMFPacket> lastAudioConfig = new AtomicReference<AMFPacket>(null);
	/**
	 * Same layout as audioCodecConfigs: keyed by timecode, with null marking a span without
	 * config; also the lock for videoCodecId in the getter and addVideoData.
	 */
	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoConfig = new AtomicReference<AMFPacket>(null);

	/**
	 * Created on first use by initPacketizers; each stays null when the stream lists nothing
	 * usable for it.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	/**
	 * Each flag makes its init method run at most once; it is cleared even when nothing was
	 * created.
	 */
	private boolean needPacketizers = true;
	private boolean needDvr = true;
	private boolean needTranscoders = true;

	/**
	 * Last codec id seen in the tag header, -1 before any packet.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	/**
	 * When true, every queued video key frame logs its timecode and its composition-adjusted
	 * timecode at info level.
	 */
	private boolean logAbsTimecode = false;

	private ThreadedNotify threadedNotify = null;

	/**
	 * Set from properties in init; they enable rewriting of the H.264 frame type nibble and of
	 * mixed start-code and length framing, the latter looking at nalMixWindow.
	 */
	private boolean fixFrameType = false;
	private boolean fixNalMix = false;
	private int nalMixWindow = 3;

	/**
	 * When true, H.264 frames get a type 9 NAL inserted if missing, and key frames get SPS and PPS
	 * from the stored config.
	 */
	private boolean injectConfig = false;

	/**
	 * Obtained once by whichever add method sees the first packet; when it is non-null and
	 * invalid, all later input is dropped.
	 */
	private LicenseHolder licenseHolder = null;
	/**
	 * Guarded by licenseLock so only one thread performs the first-packet license step.
	 */
	private boolean firstPacket = true;					// is this the first packet
	private Object licenseLock = new Object();

	/**
	 * Serializes maybeFlush and therefore all flushes, since audio, video and data may arrive on
	 * different threads.
	 */
	private Object timecodeLock = new Object();
	/**
	 * Non-null only when packet debugging or debug timecodes are enabled; holds reference points
	 * for timing logs.
	 */
	private PacketTimecodeDebug timecodeDebug = null;

	/**
	 * mergeMeta keeps the original packet of a wrapped metadata call flowing; rewriteMeta replaces
	 * the data packet with the merged metadata.
	 */
	private boolean mergeMeta = false;
	private boolean rewriteMeta = false;

	/**
	 * Runnable that drains notifyQueue; each entry causes one pass that idles the clients of all
	 * play streams with this stream's name and the RTP sessions playing it.
	 */
	class ThreadedNotify implements Runnable {
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		/**
		 * Entries carry no data; only their count matters, each one meaning one more notification
		 * pass.
		 */
		public List notifyQueue = new ArrayList();
		/**
		 * True when no run is in progress; read and written only under the notifyQueue lock.
		 */
		public boolean processingCompleted = true;

		/**
		 * The application instance is looked up once here, so the stream must already belong to a
		 * stream collection.
		 */
		ThreadedNotify(IMediaStream stream) {
			this.stream = stream;
			this.appInstance = this.stream.getStreams().getAppInstance();
		}

		@Override
		public void run() {
			while (true) {
				synchronized (notifyQueue) {
					// Setting processingCompleted under the same lock processNotifyQueue uses
					// means an entry added after this check sees true and schedules a new run, so
					// no entry is left unprocessed.
					if (notifyQueue.size() == 0) {
						processingCompleted = true;
						return;
					}
					// Entries are consumed one per pass; five queued entries give five passes
					// unless the queue is emptied first.
					notifyQueue.remove(0);
				}

				// notify play streams
				List playStreams = appInstance.getPlayStreamsByName(stream.getName());
				// The lookup may return null when nobody plays the stream.
				if (playStreams != null) {
					for (Iterator<IMediaStream> iter = playStreams.iterator(); iter.hasNext();) {
						// Shadows the outer stream field; this is the player's stream, whose
						// client is idled.
						IMediaStream stream = iter.next();
						((Client) stream.getClient()).doIdle();
					}
				}

				// RTSP/RTP actions
				List rtpSessions = appInstance.getRTPSessions();
				// Scans every RTP session of the application and idles only those whose RTSP
				// stream is in play mode with the same name.
				int rtpSessionCount = rtpSessions.size();
				if (rtpSessionCount > 0) {
					String streamName = stream.getName();
					Iterator iter = rtpSessions.iterator();
					while (iter.hasNext()) {
						RTPSession session = (RTPSession) iter.next();
						RTPStream rtpStream = session.getRTSPStream();
						if (rtpStream != null && rtpStream.isModePlay()) {
							String rtpStreamName = rtpStream.getStreamName();
							if (rtpStreamName != null && rtpStreamName.equals(streamName)) {
								session.doIdle();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Splits the stream's transcoder list into names and creates one transcoder for each name that
	 * the control allows and the vhost defines, when transcoding is available. Each created
	 * transcoder that has a license holder is counted, registered with the server and stored both
	 * on the stream and in a local map. A runner is built only when at least one was added.
	 */
	private final void initTranscoderRunner() {
		int transcodersAdded = 0;
		IVHost vhost = null;
		Map transcoders = new HashMap();
		ILiveStreamTranscoder liveStreamTranscoder = null;
		String transcoderList = stream.getLiveStreamTranscoderList();
		// Null or empty list means no transcoder runner at all.
		if (transcoderList != null && transcoderList.length() > 0) {
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null) {
				appInstance.getStreams();
				String streamName = stream.getName();
				vhost = appInstance.getVHost();

				LiveStreamTranscoderList transcoderDefs = vhost.getLiveStreamTranscoderList();
				transcoderList = transcoderList.replace("", "").replace("", "");
				// Names are separated by the string produced by FileChunk.getChars; empty pieces
				// after trimming are skipped.
				String[] transcoderNames = transcoderList.split(FileChunk.getChars(344 / 83, ""));
				for (int i = 0; i < transcoderNames.length; i++) {
					String transcoderName = transcoderNames[i].trim();
					if (transcoderName.length() > 0) {
						// Each name must pass the application's transcoder control for this stream
						// before its definition is looked up.
						if (appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderName, stream)) {
							LiveStreamTranscoderItem transcoderDef = transcoderDefs.getLiveStreamTranscoderDef(transcoderName);
							if (transcoderDef != null) {
								if (LiveStreamTranscoder.isTranscoderAvailable()) {
									// The factory may return null, in which case the name is
									// skipped.
									liveStreamTranscoder = LiveStreamTranscoderFactory.createInstance(stream, transcoderDef);
									if (liveStreamTranscoder != null) {
										LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
										if (licenseHolder != null) {
											// License counting is done only when the template is
											// loaded; the registration below runs either way.
											if (liveStreamTranscoder.isTemplateLoaded()) {
												try {
													int licenseType = 1;
													// Two copies of ModuleConnect.lc are made; only the
													// second is XORed with the first sinfo value, byte j
													// taking byte (j + 11) mod length, so with a 4-byte
													// value element 0 uses byte 3.
													BigInteger bigInt1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 7 + 41));
													BigInteger bigInt2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(63 * 5, ""));
													byte[] b1 = bigInt1.toByteArray();
													byte[] b2 = bigInt2.toByteArray();
													byte[] lc2 = new byte[ModuleConnect.lc.length];
													byte[] lc3 = new byte[ModuleConnect.lc.length];
													System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);
													System.arraycopy(ModuleConnect.lc, 0, lc3, 0, ModuleConnect.lc.length);
													for (int j = 0; j < lc3.length; j++) {
														lc3[j] ^= b1[(j + 11) % b1.length];
													}

													// Counters come from the server and the application
													// instance for licenseType 1; the server counter is
													// the lock.
													boolean accepted = false;
													LicenseCounter lcAppInstance = Server.getInstance().getLicenseCounter(licenseType);
													LicenseCounter lcStreamName = ((ApplicationInstance) appInstance).getLicenseCounter(licenseType);
													// Holding the server-wide counter makes validate and
													// then accept or reject one step with respect to
													// other streams doing the same.
													synchronized (lcAppInstance) {
														accepted = lcStreamName.validateNewConnection(licenseHolder, lc2);
														if (accepted)
															lcStreamName.acceptConnection(licenseHolder, lc3);
														else
															lcStreamName.rejectConnection(licenseHolder, 0, lc3);
													}

													// The expected bytes are recomputed from
													// ModuleConnect.lc and the two sinfo values and
													// compared with lc2 after validation; any difference
													// logs an error and exits the process with status 1.
													if (lc2 != null) {
														byte[] check1 = new byte[ModuleConnect.lc.length];
														System.arraycopy(ModuleConnect.lc, 0, check1, 0, ModuleConnect.lc.length);
														for (int j = 0; j < ModuleConnect.lc.length; j++) {
															check1[j] ^= b2[(j + 3) % b2.length];
															check1[j] ^= b1[(j + 8) % b1.length];
															check1[j] ^= b2[(j + 2) % b2.length];
															check1[j] ^= b1[(j + 1) % b1.length];
															if (check1[j] != lc2[j]) {
																WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.insert("", 61 * 31) + lc2[j] + "" + check1[j]);
																System.exit(1);
															}
														}
													}
													// Same pattern for lc3, comparing against
													// ModuleConnect.lc XORed with both sinfo values
													// after acceptConnection or rejectConnection.
													if (lc3 != null) {
														byte[] check2 = new byte[ModuleConnect.lc.length];
														System.arraycopy(ModuleConnect.lc, 0, check2, 0, ModuleConnect.lc.length);
														for (int j = 0; j < ModuleConnect.lc.length; j++) {
															byte o1 = check2[j];
															check2[j] ^= b1[(j + 11) % b1.length];
															byte o2 = check2[j];
															check2[j] ^= b2[(j + 8) % b2.length];
															if (lc3[j] != check2[j]) {
																WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(108 - 89, "") + j + FileChunk.getChars(442 / 69, "") + lc3[j] + Base64.insert("", -62 - -38) + check2[j] + Base64.insert("", 1514 / 253) + o1 + "" + o2 + "" + check2[j] + "" + Base64.insert("", 816 / 246) + b1.length + "" + b2.length + Base64.insert("", 27 + 15) + lc3.length + "" + ModuleConnect.lc.length + "" + check2.length
																		+ "");
																System.exit(1);
															}
														}
													}
													// A rejected connection only logs a warning with the
													// context and stream name substituted; the
													// transcoder is still added below.
													if (!accepted) {
														WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(FileChunk.getChars(757 / 160, ""), appInstance.getContextStr() + "" + streamName));
													}
												} catch (Exception e) {
												}

											}
											// Exceptions in the counting block above are
											// swallowed, so execution always reaches this
											// registration block.
											try {
												BigInteger bigInt1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(607 / 133, ""));
												BigInteger bigInt2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 6 + 79));
												byte[] b1 = bigInt1.toByteArray();
												byte[] b2 = bigInt2.toByteArray();
												byte[] lc1 = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
												for (int j = 0; j < lc1.length; j++) {
													lc1[j] ^= b1[(j + 11) % b1.length];
												}

												// The server registration receives an array derived
												// the same way as lc3, and is then compared with a
												// second derivation; a mismatch exits the process.
												Server.getInstance().registerLiveStreamTranscoder(liveStreamTranscoder, lc1);
												if (lc1 != null) {
													byte[] check1 = new byte[ModuleConnect.lc.length];
													System.arraycopy(ModuleConnect.lc, 0, check1, 0, ModuleConnect.lc.length);
													for (int j = 0; j < ModuleConnect.lc.length; j++) {
														check1[j] ^= b1[(j + 11) % b1.length];
														check1[j] ^= b2[(j + 13) % b2.length];
														if (check1[j] != lc1[j]) {
															WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.getChars(41 * 61, "") + lc1[j] + "" + check1[j]);
															System.exit(1);
														}
													}
												}
											} catch (Exception e) {
											}
											// Reached only for transcoders with a license holder,
											// so those without one are not stored.
											stream.putLiveStreamTranscoder(transcoderName, liveStreamTranscoder);
											transcoders.put(transcoderName, liveStreamTranscoder);
											transcodersAdded++;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// vhost is set whenever a transcoder was added, so the runner gets the vhost's handler
		// pool.
		if (transcodersAdded > 0) {
			transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(transcoders);
		}
	}

	/**
	 * Collects packetizer names from the stream's list that the control allows and the vhost
	 * defines, and starts a runner when any remain. Only names are recorded here; each map value
	 * is null.
	 */
	private final void initPacketizerRunner() {
		int packetizersAdded = 0;
		IVHost vhost = null;
		Map packetizers = new HashMap();
		String packetizerList = stream.getLiveStreamPacketizerList();
		if (packetizerList != null && packetizerList.length() > 0) {
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null) {
				appInstance.getStreams();
				stream.getName();
				vhost = appInstance.getVHost();

				LiveStreamPacketizerList packetizerDefs = vhost.getLiveStreamPacketizerList();
				packetizerList = packetizerList.replace("", "").replace("", "");
				// Split on the separator from FileChunk.getChars, as in the other init methods.
				String[] packetizerNames = packetizerList.split(FileChunk.getChars(49 * 15, ""));
				for (int i = 0; i < packetizerNames.length; i++) {
					String packetizerName = packetizerNames[i].trim();
					if (packetizerName.length() > 0) {
						if (appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, stream)) {
							LiveStreamPacketizerItem packetizerDef = packetizerDefs.getLiveStreamPacketizerDef(packetizerName);
							if (packetizerDef != null) {
								// Repeater definitions, and those whose named property is true,
								// are skipped.
								if (packetizerDef.isRepeater() || packetizerDef.getProperties().getPropertyBoolean(Base64.insert("", -11 - -35), false)) {
									continue;
								}
								packetizers.put(packetizerName, null);
								packetizersAdded++;
							}
						}
					}
				}
			}
		}

		// No runner is created when every name was filtered out.
		if (packetizersAdded > 0) {
			packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(packetizers);
		}
	}

	/**
	 * Like initTranscoderRunner but for DVR recorders under licenseType 3. It returns at once if a
	 * required class cannot be loaded. There is no try block, so an exception propagates to the
	 * add method's own handler.
	 */
	private final void initDvrRunner() {
		int dvrsAdded = 0;
		IVHost vhost = null;

		// If loading the class named by Base64.insert fails, no DVR runner is ever created for
		// this receiver.
		try {
			Class.forName(Base64.insert("", 72 + 2));
		} catch (ClassNotFoundException e) {
			return;
		}

		Map dvrs = new HashMap();
		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;
		// Null or empty list leaves dvrRunner null.
		String dvrRecorderList = stream.getDvrRecorderList();
		if (dvrRecorderList != null && dvrRecorderList.length() > 0) {
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null) {
				String streamName = stream.getName();
				vhost = appInstance.getVHost();

				DvrRecorderList recorderDefs = vhost.getDvrRecorderList();
				dvrRecorderList = dvrRecorderList.replace("", "").replace("", "");
				String[] dvrNames = dvrRecorderList.split(FileChunk.getChars(60 - -59, ""));
				for (int i = 0; i < dvrNames.length; i++) {
					String dvrName = dvrNames[i].trim();
					// A name is used only when non-empty and the recorder control approves DVR for
					// this stream.
					if (dvrName.length() > 0 && appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrName, stream)) {
						if (recorderDefs.getDvrRecorderDef(dvrName) != null) {
							// The last argument true asks the stream collection to create the
							// recorder when it does not exist.
							liveStreamDvrRecorder = stream.getStreams().getDvrRecorder(stream.getName(), dvrName, true);
							if (liveStreamDvrRecorder != null) {
								LicenseHolder licenseHolder = liveStreamDvrRecorder.getLicenseHolder();
								// Recorders without a license holder are neither counted nor
								// stored.
								if (licenseHolder != null) {
									int licenseType = 3;
									BigInteger bigInt1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", -39 - 39));
									BigInteger bigInt2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", -35 - -36));
									byte[] b1 = bigInt1.toByteArray();
									byte[] b2 = bigInt2.toByteArray();
									byte[] lc2 = new byte[ModuleConnect.lc.length];
									byte[] lc3 = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);
									System.arraycopy(ModuleConnect.lc, 0, lc3, 0, ModuleConnect.lc.length);
									for (int j = 0; j < lc3.length; j++) {
										lc3[j] ^= b1[(j + 11) % b1.length];
									}

									boolean accepted = false;
									LicenseCounter lcAppInstance = Server.getInstance().getLicenseCounter(licenseType);
									LicenseCounter lcStreamName = ((ApplicationInstance) appInstance).getLicenseCounter(licenseType);
									// Validate and then accept or reject under the server counter
									// lock, followed by the same byte comparisons as for
									// transcoders, each exiting the process on mismatch.
									synchronized (lcAppInstance) {
										accepted = lcStreamName.validateNewConnection(licenseHolder, lc2);
										if (accepted)
											lcStreamName.acceptConnection(licenseHolder, lc3);
										else
											lcStreamName.rejectConnection(licenseHolder, 0, lc3);
									}

									if (lc2 != null) {
										byte[] check1 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, check1, 0, ModuleConnect.lc.length);
										for (int j = 0; j < ModuleConnect.lc.length; j++) {
											check1[j] ^= b2[(j + 3) % b2.length];
											check1[j] ^= b1[(j + 8) % b1.length];
											check1[j] ^= b2[(j + 2) % b2.length];
											check1[j] ^= b1[(j + 1) % b1.length];
											if (check1[j] != lc2[j]) {
												WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.getChars(82 - 62, "") + lc2[j] + "" + check1[j]);
												System.exit(1);
											}
										}
									}
									if (lc3 != null) {
										byte[] check2 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, check2, 0, ModuleConnect.lc.length);
										for (int j = 0; j < ModuleConnect.lc.length; j++) {
											byte o1 = check2[j];
											check2[j] ^= b1[(j + 11) % b1.length];
											byte o2 = check2[j];
											check2[j] ^= b2[(j + 8) % b2.length];
											if (lc3[j] != check2[j]) {
												WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(53 * 55, "") + j + FileChunk.getChars(30 + 126, "") + lc3[j] + FileChunk.getChars(520 / 99, "") + check2[j] + FileChunk.getChars(754 / 131, "") + o1 + "" + o2 + "" + check2[j] + "" + FileChunk.getChars(586 / 133, "") + b1.length + "" + b2.length + FileChunk.getChars(63 - -62, "") + lc3.length + "" + ModuleConnect.lc.length + "" + check2.length
														+ "");
												System.exit(1);
											}
										}
									}
									if (!accepted) {
										WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.insert("", 719 / 117), appInstance.getContextStr() + "" + streamName));
									}

									// Added even when the license counter rejected it; rejection
									// only logs a warning.
									stream.putDvrRecorder(dvrName, liveStreamDvrRecorder);
									dvrs.put(dvrName, liveStreamDvrRecorder);
									dvrsAdded++;
								}
							}
						}
					}
				}
			}
		}

		if (dvrsAdded > 0) {
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(dvrs);
		}
	}

	/**
	 * Queues one notification and starts ThreadedNotify on the pool only when no run is active, so
	 * at most one task drains the queue at a time.
	 */
	private final void processNotifyQueue() {
		boolean processPackets = false;
		synchronized (threadedNotify.notifyQueue) {
			// add event to queue
			threadedNotify.notifyQueue.add(null);
			// The flag flips under the queue lock, which pairs with the check in
			// ThreadedNotify.run.
			if (threadedNotify.processingCompleted) {
				threadedNotify.processingCompleted = false;
				processPackets = true;
			}
		}

		if (processPackets)
			threadPool.execute(threadedNotify);

		if (debugEnabled) {
			long now = System.currentTimeMillis();
			// First notification reports a delta of 0; later ones report milliseconds since the
			// previous call.
			long delta = lastNotifyMs == -1 ? 0 : now - lastNotifyMs;
			lastNotifyMs = now;
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(43 * 35, "") + stream.getContextStr() + Base64.insert("", 15 * 43) + packetList.get().size() + Base64.insert("", -49 - -34) + delta);
		}

	}

	/**
	 * Must be called before any other method: it binds the stream, the notifier and the vhost
	 * thread pool, then overrides defaults from the stream properties. Each property read uses the
	 * current field value as its default, so a null property set keeps all defaults. Sorting is
	 * set up only here.
	 */
	@Override
	public void init(IMediaStream stream) {
		this.stream = stream;
		this.threadedNotify = new ThreadedNotify(this.stream);
		this.threadPool = this.stream.getStreams().getVHost().getThreadPool();

		// Cached once; later changes to the logger level are not picked up.
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();

		WMSProperties props = this.stream.getProperties();
		if (props != null) {
			notifyOnFlush = props.getPropertyBoolean(Base64.insert("", 42 + 102), notifyOnFlush);
			flushIntervalMs = props.getPropertyInt(FileChunk.getChars(-6 - 59, ""), flushIntervalMs);
			debugTimecodes = props.getPropertyBoolean(FileChunk.getChars(-40 - 16, ""), debugTimecodes);
			sortEnabled = props.getPropertyBoolean(FileChunk.getChars(-23 + 35, ""), sortEnabled);
			sortWindow = props.getPropertyInt(Base64.insert("", 1071 / 190), sortWindow);
			audioOffset = props.getPropertyInt(Base64.insert("", 89 - 40), audioOffset);
			videoOffset = props.getPropertyInt(Base64.insert("", 593 / 143), videoOffset);

			logAbsTimecode = props.getPropertyBoolean(Base64.insert("", 422 / 88), logAbsTimecode);
			fixFrameType = props.getPropertyBoolean(Base64.insert("", 1099 / 239), fixFrameType);
			fixNalMix = props.getPropertyBoolean(FileChunk.getChars(41 * 13, ""), fixNalMix);
			nalMixWindow = props.getPropertyInt(Base64.insert("", 629 / 205), nalMixWindow);

			injectConfig = props.getPropertyBoolean(Base64.insert("", -54 - 38), injectConfig);

			mergeMeta = props.getPropertyBoolean(Base64.insert("", 36 - 8), mergeMeta);
			rewriteMeta = props.getPropertyBoolean(FileChunk.getChars(1 - 30, ""), rewriteMeta);

			boolean debugPacketEnabled = props.getPropertyBoolean(FileChunk.getChars(64 - 3, ""), false);
			// Timing debug is on when its own property is set, or when both class debug logging
			// and debugTimecodes are on.
			if (debugPacketEnabled || (debugEnabled && debugTimecodes))
				timecodeDebug = new PacketTimecodeDebug();

			// Non-zero offsets are logged once at info level with the stream source.
			if (audioOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.insert("", -32 - -41) + this.stream.getSrc() + FileChunk.getChars(84 + 77, "") + audioOffset);
			if (videoOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.getChars(11 * 55, "") + this.stream.getSrc() + FileChunk.getChars(17 * 3, "") + videoOffset);
			// packetSorter exists only when sorting is enabled, which the add methods rely on when
			// sortEnabled is true.
			if (sortEnabled) {
				packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.insert("", 29 * 9) + this.stream.getSrc() + Base64.insert("", 49 - -1) + sortWindow);
			}
		}

		if (debugEnabled) {
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.insert("", 729 / 188) + stream.getContextStr() + Base64.insert("", 120 + 43) + notifyOnFlush);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.insert("", 745 / 114) + stream.getContextStr() + Base64.insert("", 114 + 20) + flushIntervalMs);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.insert("", 837 / 249) + stream.getContextStr() + FileChunk.getChars(-4 + 91, "") + debugTimecodes);
		}

	}

	/**
	 * Runs the three init methods at most once each, in the order packetizers, DVR, transcoders.
	 * Every feeding method calls it first, so the runners exist before any packet reaches them. A
	 * list set on the stream after the first call is not picked up.
	 */
	protected void initPacketizers() {
		if (needPacketizers) {
			initPacketizerRunner();
			needPacketizers = false;
		}

		if (needDvr) {
			initDvrRunner();
			needDvr = false;
		}

		if (needTranscoders) {
			initTranscoderRunner();
			needTranscoders = false;
		}
	}

	/**
	 * Only the transcoder runner receives metadata; packetizers and DVR get the data packet
	 * through newPacket when it is forwarded.
	 */
	protected void newOnMetadata(AMFPacket metaDataPacket, long baseTC, boolean reset) {
		initPacketizers();
		if (transcoderRunner != null)
			transcoderRunner.handleOnMetadata(metaDataPacket, baseTC, reset);
	}

	/**
	 * Every queued packet goes to each existing runner in the same order, before maybeFlush
	 * decides whether to publish it.
	 */
	protected void newPacket(AMFPacket packet) {
		initPacketizers();
		if (packetizerRunner != null)
			packetizerRunner.handlePacket(packet);
		if (transcoderRunner != null)
			transcoderRunner.handlePacket(packet);
		if (dvrRunner != null)
			dvrRunner.handlePacket(packet);
	}

	/**
	 * Asks every existing runner to reset its timecodes.
	 */
	protected void resetTimecodePacketizer() {
		initPacketizers();
		if (packetizerRunner != null)
			packetizerRunner.resetTimecodes();
		if (transcoderRunner != null)
			transcoderRunner.resetTimecodes();
		if (dvrRunner != null)
			dvrRunner.resetTimecodes();
	}

	/**
	 * Publishes pending packets with a forced flush, then discards all buffered state: the play
	 * list, key frames, codec configs, timecode markers and the sorter. packetSeq and sortedSeq
	 * keep counting. Because flushPackets may queue a notification, players can briefly see the
	 * last batch before the empty list is installed.
	 */
	@Override
	public void resetTimecodes() {
		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(21 - 40, "") + stream.getContextStr() + FileChunk.getChars(70 + 35, ""));

		maybeFlush(0, true);
		packets.clear();

		// A fresh sorter drops any packets still held in the sort window; it is created even when
		// sorting is disabled.
		packetSorter = new LiveReceiverPacketSorter();

		keyFrame = null;
		currentTC = -1;
		lastFlushTC = -1;
		nowMs = -1;
		lastFlushMs = -1;
		lastFlushTime = -1;
		lastNotifyMs = -1;
		lastAudioTC = -1;
		lastVideoTC = -1;
		lastDataTC = -1;
		sentAudioTC = -1;
		sentVideoTC = -1;
		sentDataTC = -1;
		flushAudioTC = -1;
		flushVideoTC = -1;
		flushDataTC = -1;
		timecodeOffset = 0;

		maxTC.set(-1);
		maxSeq.set(-1);
		trimStreak = 0;
		trimmed = false;

		videoSeqStart = false;
		videoSeqEnd = false;
		videoCodecId = -1;
		audioCodecId = -1;

		baseLastTC = -1;
		baseTC = -1;

		packetList.set(new ArrayList());
		lastKeyFramePacket.set(null);
		metadataPacket.set(null);

		videoCodecConfigs.clear();
		videoConfigCount = 0;
		lastVideoConfig.set(null);

		audioCodecConfigs.clear();
		audioConfigCount = 0;
		lastAudioConfig.set(null);
		audioNotifyPending = true;
		videoNotifyPending = true;

		// The debug reference points start over, so the next 30 packets of each type log nothing.
		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();

		// May create the runners if no packet has arrived yet.
		resetTimecodePacketizer();
	}

	/**
	 * Returns getMissing of the video packet being assembled, or defaultValue when no video packet
	 * is in progress.
	 */
	@Override
	public int getVideoMissing(int defaultValue) {
		if (videoPacket != null)
			return videoPacket.getMissing();
		return defaultValue;
	}

	@Override
	public int getDataMissing(int defaultValue) {
		if (dataPacket != null)
			return dataPacket.getMissing();
		return defaultValue;
	}

	@Override
	public int getAudioMissing(int defaultValue) {
		if (audioPacket != null)
			return audioPacket.getMissing();
		return defaultValue;
	}

	/**
	 * Type 8 is the RTMP audio message type (video uses 9); an existing partial packet is reused,
	 * so packetSize counts only on the first chunk.
	 */
	private final void createAudioPacket(int packetSize) {
		if (audioPacket == null) {
			audioPacket = new AMFPacket(8, src, packetSize);
		}
	}

	private final void createVideoPacket(int packetSize) {
		if (videoPacket == null) {
			videoPacket = new AMFPacket(9, src, packetSize);
		}
	}

	/**
	 * The data packet type comes from the stream instead of a fixed constant.
	 */
	private final void createDataPacket(int packetSize) {
		if (dataPacket == null) {
			dataPacket = new AMFPacket(stream.getDataType(), src, packetSize);
		}
	}

	/**
	 * Any partially assembled video packet is dropped with a warning, so the next chunk starts a
	 * new packet.
	 */
	@Override
	public void startVideoPacket() {
		if (videoPacket != null) {
			WMSLoggerFactory.getLogger(null).warn(Base64.insert("", -65 - -7) + stream.getContextStr() + Base64.insert("", 48 - -64));
			videoPacket = null;
		}
	}

	/**
	 * Appends a chunk to the current video packet and, once it is complete, reads the codec id
	 * from the FLV tag byte and handles AVC sequence start and end markers. H.264 payloads may be
	 * reframed and repaired, and config packets are stored by timecode. Unless a sequence start is
	 * active, the packet is stamped, queued, handed to the runners and offered to maybeFlush.
	 */
	@Override
	public void addVideoData(byte[] data, int offset, int length, int packetSize, long timecode) {

		boolean checkLicense = false;
		// The firstPacket flag is shared by all three add methods, so the license step runs once
		// per receiver whichever type arrives first.
		synchronized (licenseLock) {
			if (firstPacket) {
				checkLicense = true;
				firstPacket = false;
			}
		}

		if (checkLicense) {
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			int validShift = 0;
			// For transcoder output, a string made from the extension, the name, the hex of the
			// sinfo value and a suffix is hashed. A match with the stream's getTss value passes
			// validShift 8 to addLicense instead of 0.
			if (this.stream.isTranscodeResult()) {
				BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get("");
				byte[] bb = bi.toByteArray();
				String tc1 = this.stream.getExt() + "" + this.stream.getName() + "" + BufferUtils.encodeHexString(bb) + FileChunk.getChars(30 - 51, "");

				byte[] key = tc1.getBytes();

				int hash = Integer.MAX_VALUE;
				// Each step multiplies by 16777619 (1 + 2 + 16 + 128 + 256 + 2^24, the 32-bit FNV
				// prime) with int overflow, then XORs in the byte; the seed is Integer.MAX_VALUE.
				for (int i = 0; i < key.length; i++) {
					int s = (hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24);
					hash += s;
					hash = hash ^ key[i];
				}
				// Clearing the sign bit keeps the result non-negative before comparing it with
				// getTss.
				hash = hash & 0x7fffffff;
				if (hash == ((MediaStream) this.stream).getTss())
					validShift = 8;
			}

			licenseHolder = stream.getStreams().addLicense(stream, validShift);
			if (licenseHolder != null) {
				boolean valid = licenseHolder.isValid();
				if (!valid) {
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.getChars(55 + 42, ""), appInstance.getContextStr() + "" + stream.getName()));
				}
			}
		}
		// A null holder lets data through; an invalid holder drops every later chunk of every
		// type.
		if (licenseHolder != null && !licenseHolder.isValid())
			return;

		// get the current video packet
		createVideoPacket(packetSize);

		// Work starts only when addData returns 0; otherwise the chunk stays buffered until a
		// later call supplies more bytes.
		if (videoPacket.addData(data, offset, length) == 0) {
			try {
				// videoOffset shifts all video timecodes, including the keys under which configs
				// are stored.
				long absTimecode = timecode + videoOffset;
				int codecId = -1;
				boolean checkIgnoreFirstSequence = true;
				boolean isH264SequenceHeader = false;
				boolean IsH264SequenceStart = false;
				boolean IsH264SequenceEnd = false;

				int b1 = 0;
				int b2 = 0;

				// Per FLV the low nibble of the first byte is the codec id (7 is AVC) and the high
				// nibble is the frame type.
				if (packetSize >= 1) {
					b1 = videoPacket.getFirstByte();
					codecId = b1 & 0x0f;
				}

				if (packetSize >= 2) {
					b2 = videoPacket.getSecondByte();
				}

				// A 2-byte packet whose first byte has bits 0x50 set and whose second byte is 0 or
				// 1 is a sequence marker; 0x57 passes the mask, while 0x17 gives 0x10 and does
				// not.
				if (packetSize == 2 && ((b1 & 0x50) == 0x50) && (b2 == 0x0 || b2 == 0x1)) {
					IsH264SequenceStart = (b2 == 0x0);
					IsH264SequenceEnd = (b2 == 0x1);
					isH264SequenceHeader = IsH264SequenceStart || IsH264SequenceEnd;
					// A start sets videoSeqStart and clears videoSeqEnd, and an end sets
					// videoSeqEnd.
					if (IsH264SequenceStart) {
						videoSeqStart = true;
						videoSeqEnd = false;
					} else if (IsH264SequenceEnd)
						videoSeqEnd = true;
				}

				if (videoSeqStart)
					checkIgnoreFirstSequence = false;
				if (videoSeqEnd)
					videoSeqStart = false;

				// Written under the videoCodecConfigs lock to match getVideoCodecId.
				if (codecId != -1) {
					synchronized (videoCodecConfigs) {
						videoCodecId = codecId;
					}
				}

				if (packetSize >= 2 && codecId != -1) {
					switch (codecId) {
					case 7:
						// NAL length width from the config in force at this timecode, 4 when there
						// is none.
						int nalUnitSize = getNALUnitSizeLength(absTimecode);
						// For NAL units (second byte 1) longer than 13 bytes; the FLV AVC header
						// is 5 bytes: tag byte, packet type and 3-byte composition time.
						if (!isH264SequenceHeader && b2 == 1 && packetSize > 13) {
							byte[] bb = videoPacket.getData();

							// convert to using 4 byte length
							int hOffset = 5;
							int nalLen = BufferUtils.byteArrayToInt(bb, hOffset, nalUnitSize);
							hOffset += nalUnitSize;

							// A first length that spans the whole rest of the packet, followed by
							// a 00 00 00 01 start code, means start-code framed data wrapped in a
							// single length field.
							if (nalLen == packetSize - hOffset) {
								// check for known bad frames
								if (bb[hOffset + 0] == 0x0 && bb[hOffset + 1] == 0x0 && bb[hOffset + 2] == 0x0 && bb[hOffset + 3] == 0x1) {
									// The outer length field is dropped: the 5-byte header is kept
									// and the payload moved to offset 5, shrinking the packet by
									// nalUnitSize bytes.
									byte[] newData = new byte[packetSize - nalUnitSize];
									System.arraycopy(bb, 0, newData, 0, 5);
									System.arraycopy(bb, hOffset, newData, 5, packetSize - hOffset);

									videoPacket.setDataBuffer(newData);

									int i2 = 5;
									for (int i = 9; i < newData.length - 4; i++) {
										if (newData[i + 0] == 0x0 && newData[i + 1] == 0x0 && newData[i + 2] == 0x0 && newData[i + 3] == 0x1) {
											BufferUtils.intToByteArray(i - i2 - 4, newData, i2, 4);
											i2 = i;
										}
									}
									BufferUtils.intToByteArray(newData.length - i2 - 4, newData, i2, 4);

								}
							}

							int videoDataOffset = 5;
							int videoDataSize = videoPacket.getSize();

							// fix start code/NAL length mixture
							if (nalUnitSize == 4 && this.fixNalMix && videoDataSize > videoDataOffset) {
								// Runs only for 4-byte lengths when fixNalMix is on; a failure is
								// logged and the packet keeps its previous data.
								try {
									byte[] newData = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), videoDataOffset, videoPacket.getSize() - videoDataOffset, this.nalMixWindow);
									videoPacket.setDataBuffer(newData);
								} catch (Exception e) {
									WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-62 - 33, "") + e.toString());
								}
								// The size is reread because the call may have changed the buffer
								// length.
								videoDataSize = videoPacket.getSize();
							}

							// When fixFrameType is on, the frame type parsed from the NAL data
							// replaces the tag's high nibble. Both values must lie in 1 to 3, so
							// 0x27 on a key frame becomes 0x17.
							if (this.fixFrameType && videoDataSize > videoDataOffset) {
								int frameType = -1;
								try {
									frameType = H264Utils.extractFrameType(videoPacket.getData(), videoDataOffset, videoPacket.getSize() - videoDataOffset, nalUnitSize);
								} catch (Exception e) {
									WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(19 * 55, "") + e.toString());
								}

								int oft = FLVUtils.getFrameType(b1);
								if (oft != frameType && oft >= 1 && oft <= 3 && frameType >= 1 && frameType <= 3) {
									byte[] frameData = videoPacket.getData();
									frameData[0] = (byte) ((frameData[0] & 0x0f) | (frameType << 4));
									// b1 is updated so the injectConfig step below sees the
									// corrected frame type.
									b1 = frameData[0];
								}
							}

							// insert a missing access unit delimiter and, for key frames, missing SPS/PPS
							if (this.injectConfig && videoDataSize > videoDataOffset) {
								// Walks the length-prefixed NALs and records where types 9, 7 and
								// 8 occur (in H.264 the access unit delimiter, SPS and PPS). Each
								// NAL is kept as a pointer into the existing buffer, so nothing is
								// copied unless something is inserted.
								int frameType = FLVUtils.getFrameType(b1);
								int seiIndex = -1;
								int spsIndex = -1;
								int ppsIndex = -1;

								// Local holder of buffer, offset and length, covering a NAL
								// together with its length prefix.
								class NalPtr {
									byte[] data = null;
									int offset = 0;
									int length = 0;

									public NalPtr(byte[] data, int offset, int length) {
										this.data = data;
										this.offset = offset;
										this.length = length;
									}
								}
								List nals = new ArrayList();

								byte nalTypes = 0;
								boolean repair = false;
								bb = videoPacket.getData();
								hOffset = 5;
								// The loop needs at least a length field plus one header byte, and
								// stops once the offset reaches the packet size.
								while (hOffset + nalUnitSize + 1 <= videoDataSize) {
									nalLen = BufferUtils.byteArrayToInt(bb, hOffset, nalUnitSize);
									// The NAL type is the low 5 bits of the byte after the length.
									nalTypes = (byte) (bb[hOffset + nalUnitSize] & 0x1F);
									if (nalTypes == 9)
										seiIndex = hOffset;
									else if (nalTypes == 7)
										spsIndex = hOffset;
									else if (nalTypes == 8)
										ppsIndex = hOffset;
									nals.add(new NalPtr(bb, hOffset, nalLen + nalUnitSize));
									hOffset += nalUnitSize + nalLen;
									if (hOffset >= videoDataSize)
										break;
								}

								int totalLen = 0;
								// Without a type 9 NAL, a 2-byte one is built: the last byte of
								// the big-endian length is 2 and the body is type 9 plus one
								// payload byte.
								if (seiIndex < 0) {
									byte[] seiData = new byte[nalUnitSize + 2];
									seiData[nalUnitSize - 1] = (byte) 2;
									seiData[nalUnitSize + 0] = (byte) 9;
									// In H.264 the payload's top three bits are primary_pic_type
									// followed by the stop bit: 0x10 gives 0 for key frames, 0x50
									// gives 2 for frame type 3, and 0x30 gives 1 otherwise.
									seiData[nalUnitSize + 1] = 0x30;
									if (frameType == 1)
										seiData[nalUnitSize + 1] = 0x10;
									else if (frameType == 3)
										seiData[nalUnitSize + 1] = 0x50;
									// Inserted at the front so it comes first in the frame.
									nals.add(0, new NalPtr(seiData, 0, seiData.length));
									repair = true;
								}

								// Key frames lacking an SPS or a PPS get them from the avcC config
								// stored for this timecode, each with a length prefix of
								// nalUnitSize bytes.
								if (frameType == 1 && (spsIndex < 0 || ppsIndex < 0)) {
									AMFPacket videoCodecConfigPacket = getVideoCodecConfigPacket(absTimecode);
									if (videoCodecConfigPacket != null) {
										byte[] ccData = videoCodecConfigPacket.getData();
										if (ccData != null) {
											int ccDataSize = videoCodecConfigPacket.getSize();
											if (ccDataSize > 5) {
												H264CodecConfigParts h264ConfigParts = H264Utils.breakApartAVCC(ccData, 5, ccDataSize - 5);
												if (h264ConfigParts.sps != null && h264ConfigParts.ppss != null) {
													if (spsIndex < 0) {
														byte[] spsData = h264ConfigParts.sps;
														byte[] spsData2 = new byte[spsData.length + nalUnitSize];
														BufferUtils.intToByteArray(spsData.length, spsData2, 0, nalUnitSize);
														spsData2[nalUnitSize] = (byte) 7;
														System.arraycopy(spsData, 0, spsData2, nalUnitSize, spsData.length);
														// Fixed insertion indices put the SPS after the
														// first entry and the PPS after that, giving
														// delimiter, SPS, PPS when the delimiter was
														// inserted too.
														nals.add(1, new NalPtr(spsData2, 0, spsData2.length));
														repair = true;
													}
													if (ppsIndex < 0) {
														// Only the first PPS from the config is inserted.
														byte[] ppsData = h264ConfigParts.ppss.get(0);
														byte[] ppsData2 = new byte[ppsData.length + nalUnitSize];
														BufferUtils.intToByteArray(ppsData.length, ppsData2, 0, nalUnitSize);
														ppsData2[nalUnitSize] = (byte) 8;
														System.arraycopy(ppsData, 0, ppsData2, nalUnitSize, ppsData.length);
														nals.add(2, new NalPtr(ppsData2, 0, ppsData2.length));
														repair = true;
													}
												}
											}
										}
									}
								}

								// A new buffer of the 5-byte header plus all NAL lengths is filled
								// in list order; the header comes from bb, which still refers to
								// the previous buffer.
								if (repair) {
									Iterator i2 = nals.iterator();
									while (i2.hasNext()) {
										NalPtr np = (NalPtr) i2.next();
										totalLen += np.length;
									}

									byte[] dest = new byte[totalLen + 5];
									videoPacket.setDataBuffer(dest);
									videoDataSize = videoPacket.getSize();

									// copy first 5 bytes
									videoDataOffset = 0;
									System.arraycopy(bb, 0, dest, videoDataOffset, 5);
									videoDataOffset += 5;
									Iterator i3 = nals.iterator();
									while (i3.hasNext()) {
										NalPtr np = (NalPtr) i3.next();
										System.arraycopy(np.data, np.offset, dest, videoDataOffset, np.length);
										videoDataOffset += np.length;
									}
								}
							}

							// SEI listeners get the parsed messages first, and any changes they
							// make are written back into the packet.
							if (!this.stream.isVideoH264SEIListenerEmpty()) {
								H264SEIMessages h264SEIMessages = H264SEIMessages.extractSEIMessages(this.videoPacket, nalUnitSize);
								if (h264SEIMessages != null) {
									this.stream.notifyVideoH264Packet(videoPacket, h264SEIMessages);
									if (h264SEIMessages.isModified())
										h264SEIMessages.injectSEIMessages(videoPacket, nalUnitSize);
								}
							}
						}

						// Second byte 0 is a config packet. It is stored under its timecode,
						// replacing any entry with the same key, becomes lastVideoConfig and
						// triggers a codec-info notification.
						if (!isH264SequenceHeader && b2 == 0) {
							synchronized (videoCodecConfigs) {
								videoCodecConfigs.put(new Long(absTimecode), videoPacket);
								lastVideoConfig.set(videoPacket);
								videoConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(codecId, videoPacket);
						}
						break;
					// Codecs 11, 8 and 10 store their config packets the same way as H.264.
					case 11:
						if (!isH264SequenceHeader && b2 == 0) {
							synchronized (videoCodecConfigs) {
								videoCodecConfigs.put(new Long(absTimecode), videoPacket);
								lastVideoConfig.set(videoPacket);
								videoConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(codecId, videoPacket);
						}
						break;
					case 8:
						if (!isH264SequenceHeader && b2 == 0) {
							synchronized (videoCodecConfigs) {
								videoCodecConfigs.put(new Long(absTimecode), videoPacket);
								lastVideoConfig.set(videoPacket);
								videoConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(codecId, videoPacket);
						}
						break;
					case 10:
						if (!isH264SequenceHeader && b2 == 0) {
							synchronized (videoCodecConfigs) {
								videoCodecConfigs.put(new Long(absTimecode), videoPacket);
								lastVideoConfig.set(videoPacket);
								videoConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(codecId, videoPacket);
						}
						break;
					default:
						// add null config
						if (lastVideoConfig.get() != null) {
							// For codecs without config packets, a null entry is added only when
							// the last config was non-null, so lookups after a codec switch return
							// null rather than a stale config.
							synchronized (videoCodecConfigs) {
								videoCodecConfigs.put(new Long(absTimecode), null);
								lastVideoConfig.set(null);
								videoConfigCount = videoCodecConfigs.size();
							}
						}
						// Such codecs notify codec info only once, until a reset sets the flag
						// again.
						if (videoNotifyPending) {
							notifyCodecInfoVideo(codecId, videoPacket);
							videoNotifyPending = false;
						}
						break;
					}
				}

				// Delta to the previous queued video packet, 0 for the first; lastVideoTC is
				// updated only for queued packets.
				long lClientTC = 0;
				if (lastVideoTC != -1)
					lClientTC = absTimecode - lastVideoTC;

				if (checkIgnoreFirstSequence) {
					packetSeq++;
					lastVideoTC = absTimecode;

					// maintain max timecode
					if (packetSeq - maxSeq.get() > 10 || absTimecode > maxTC.get()) {
						// Besides rising, maxTC is reset after more than 10 packets without an
						// update. If it was 50000 at sequence 100 and the stream restarts at 0, it
						// follows the new timecode by sequence 111.
						maxTC.set(absTimecode);
						maxSeq.set(packetSeq);
					}

					// Sets the delta and absolute timecodes on the packet.
					videoPacket.setTimecodes(lClientTC, absTimecode);

					if (timecodeDebug != null) {
						long nowTime = System.currentTimeMillis();
						// The first 30 packets only move the reference point, so it ends at the
						// 30th; from then on each packet logs its lead over the wall clock.
						if (timecodeDebug.videoCount < 30) {
							timecodeDebug.videoStartTime = nowTime;
							timecodeDebug.videoStartTC = absTimecode;
							timecodeDebug.videoCount++;
						} else {
							String type = StringUtils.intToHexStr(videoPacket.getFirstByte() & 0xFF, 2);
							String len = StringUtils.intToStr(packetSize, 5);
							// Expected arrival minus actual arrival. With a reference of wall time
							// 1000 and timecode 0, a packet with timecode 2000 arriving at 2900
							// gives 100, meaning 100 ms early.
							long delta = (timecodeDebug.videoStartTime + (absTimecode - timecodeDebug.videoStartTC)) - nowTime;
							String deltaStr = delta + "";
							if (delta > 0)
								deltaStr = " " + delta;
							String tst = FileChunk.getChars(29 * 53, "") + stream.getContextStr() + Base64.insert("", -16 - -24) + type + Base64.insert("", 44 - -28) + len + FileChunk.getChars(727 / 240, "") + absTimecode + "" + lClientTC + FileChunk.getChars(5 * 3, "") + nowTime + "" + deltaStr;
							if (debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(tst);
							else
								WMSLoggerFactory.getLogger(null).info(tst);
						}
					}

					// Sorted packets get their sequence number later, in flushPackets.
					if (sortEnabled) {
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					} else {
						videoPacket.setSeq(packetSeq);
						packets.add(videoPacket);
					}

					// The key frame is remembered so the next unsorted flush can publish it as
					// lastKeyFramePacket.
					if (FLVUtils.isVideoKeyFrame(videoPacket)) {
						keyFrame = videoPacket;

						if (logAbsTimecode) {
							long keyFrameTC = videoPacket.getAbsTimecode();
							long composedTC = keyFrameTC;
							// For AVC, bytes 2 to 4 hold the composition time offset, added to
							// give the presentation timecode in the log.
							if (codecId == 7 && packetSize >= 5) {
								// add the composition time offset
								composedTC += BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
							}
							WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(7 + 79, "") + stream.getContextStr() + Base64.insert("", 11 - -48) + keyFrameTC + Base64.insert("", 47 * 55) + composedTC);
						}
					}

					// send to packetizers
					newPacket(videoPacket);

					// The runners already got the packet above, so they see it before it may be
					// published; a non-forced flush publishes only when the interval has elapsed.
					maybeFlush(absTimecode, false);
				}
			} catch (Exception e) {
				// Any exception during analysis is logged only at debug level, and the packet is
				// discarded.
				WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 1306 / 251) + stream.getContextStr() + FileChunk.getChars(-65 - -31, "") + e.toString());
			}
			// Always cleared, even after an exception, so the next chunk starts a new packet.
			videoPacket = null;
		}
	}

	/**
	 * Builds a MediaCodecInfoAudio from the packet for codec ids 2 and 10 (MP3 and AAC in FLV) and
	 * 9 (a WebM track), and for other ids with the codec id only. A parse failure leaves it null,
	 * so no notification is sent.
	 */
	@Override
	public void notifyCodecInfoAudio(int codecId, AMFPacket audioPacket) {
		MediaCodecInfoAudio audioInfo = null;

		switch (codecId) {
		case 2:
			try {
				byte[] bb = audioPacket.getData();
				// Needs the tag byte plus a 4-byte MPEG audio frame header, which is copied from
				// offset 1.
				if (bb.length > 1 + 4) {
					byte[] bb2 = new byte[4];
					MP3HeaderData headerData = new MP3HeaderData();

					System.arraycopy(bb, 1, bb2, 0, 4);

					// A zero result means no frame header was found there, and no info is
					// produced.
					int header = MP3BufferedDecoder.syncHeader((byte) 0, bb2, headerData);
					if (header != 0) {
						MP3BufferedDecoder.decodeHeader(header, 0, headerData);
						int channels = 2;
						// MPEG audio mode 3 is single channel; the other modes count as 2
						// channels.
						switch (headerData.h_mode) {
						case 0:
							channels = 2;
							break;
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
						audioInfo = new MediaCodecInfoAudio();
						audioInfo.setCodecId(codecId);
						audioInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
						audioInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
						audioInfo.setAudioChannels(channels);
						audioInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-2 - 8, "") + stream.getContextStr() + FileChunk.getChars(105 + 69, "") + e.toString());
			}
			break;
		case 10:
			try {
				AACFrame frameInfo = null;
				byte[] bb = audioPacket.getData();
				int offset = 2;

				// The AAC config starts after the tag byte and the AAC packet type byte.
				frameInfo = AACUtils.decodeAACCodecConfig(bb, offset);
				if (frameInfo != null) {
					// The raw config bytes from offset 2 to the end go into the info as codec
					// config.
					byte[] dataConfig = new byte[bb.length - offset];
					System.arraycopy(bb, offset, dataConfig, 0, dataConfig.length);
					audioInfo = new MediaCodecInfoAudio();
					audioInfo.setCodecId(codecId);
					audioInfo.setAudioObjectType(frameInfo.getProfileObjectType());
					audioInfo.setAudioSamplesPerFrame(frameInfo.getSampleCount());
					audioInfo.setAudioChannels(frameInfo.getChannels());
					audioInfo.setAudioSampleFrequency(frameInfo.getSampleRate());
					audioInfo.setCodecConfig(dataConfig);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(11 * 9, "") + stream.getContextStr() + Base64.insert("", 15 * 51) + e.toString());
			}
			break;
		case 9:
			try {
				byte[] bb = audioPacket.getData();
				int offset = 2;
				audioInfo = WebMUtils.webmTrackToAudioCodecConfig(bb, offset, bb.length - offset);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(25 - -41, "") + stream.getContextStr() + FileChunk.getChars(1469 / 237, "") + e.toString());
			}
			break;
		default:
			audioInfo = new MediaCodecInfoAudio();
			audioInfo.setCodecId(codecId);
			break;
		}

		// Exceptions from the stream's listeners are caught and logged so packet handling goes on.
		if (audioInfo != null) {
			try {
				stream.notifyActionOnCodecInfoAudio(audioInfo);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(7 - 31, "") + stream.getContextStr() + Base64.insert("", 45 + 101) + e.toString());
			}
		}
	}

	/**
	 * Builds a MediaCodecInfoVideo from a config packet: codec 7 is decoded as avcC, 10 as MPEG-4
	 * config, 11 as MPEG-2 config and 8 as a WebM track, all starting after the 5-byte header.
	 * Other ids carry only the codec id. A parse failure skips the notification.
	 */
	@Override
	public void notifyCodecInfoVideo(int codecId, AMFPacket videoPacket) {
		MediaCodecInfoVideo videoInfo = null;
		switch (codecId) {
		case 7:
			try {
				byte[] bb = videoPacket.getData();
				int avcOffset = 5;
				// Null from the decoder leaves videoInfo null, so listeners are not told.
				H264CodecConfigInfo avcInfo = H264Utils.decodeAVCC(bb, avcOffset);
				if (avcInfo != null) {
					videoInfo = new MediaCodecInfoVideo();
					// The whole avcC record after the header is kept as codec config.
					byte[] avcData = new byte[bb.length - 5];
					System.arraycopy(bb, 5, avcData, 0, avcData.length);
					videoInfo.setCodecId(codecId);
					videoInfo.setVideoLevel(avcInfo.levelIDC);
					videoInfo.setVideoProfile(avcInfo.profileIDC);
					videoInfo.setVideoWidth(avcInfo.width);
					videoInfo.setVideoHeight(avcInfo.height);
					videoInfo.setDisplayWidth(avcInfo.displayWidth);
					videoInfo.setDisplayHeight(avcInfo.displayHeight);
					videoInfo.setFrameRate(avcInfo.frameRate);
					videoInfo.setCodecConfig(avcData);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(80 - 24, "") + stream.getContextStr() + Base64.insert("", 5 * 21) + e.toString());
			}
			break;
		case 10:
			try {
				int offset = 5;
				byte[] bb = videoPacket.getData();
				int dataSize = bb.length - offset;
				MPEG4CodecConfigInfo mpeg4Info = MPEG4Utils.decodeConfigBytes(bb, offset, dataSize);
				if (mpeg4Info != null) {
					videoInfo = new MediaCodecInfoVideo();
					byte[] mpeg4Data = new byte[bb.length - offset];
					System.arraycopy(bb, offset, mpeg4Data, 0, mpeg4Data.length);
					videoInfo.setCodecId(codecId);
					videoInfo.setVideoLevel(mpeg4Info.level);
					videoInfo.setVideoProfile(mpeg4Info.profile);
					videoInfo.setVideoWidth(mpeg4Info.frameWidth);
					videoInfo.setVideoHeight(mpeg4Info.frameHeight);
					videoInfo.setDisplayWidth(mpeg4Info.displayWidth);
					videoInfo.setDisplayHeight(mpeg4Info.displayHeight);
					videoInfo.setFrameRate(mpeg4Info.frameRate);
					videoInfo.setCodecConfig(mpeg4Data);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 783 / 201) + stream.getContextStr() + FileChunk.getChars(11 * 59, "") + e.toString());
			}
			break;
		case 11:
			try {
				int offset = 5;
				byte[] bb = videoPacket.getData();
				int dataSize = bb.length - offset;
				MPEG2CodecConfigInfo mpeg2Info = MPEG2Utils.decodeConfigBytes(bb, offset, dataSize);
				if (mpeg2Info != null) {
					videoInfo = new MediaCodecInfoVideo();
					byte[] mpeg2Data = new byte[bb.length - offset];
					System.arraycopy(bb, offset, mpeg2Data, 0, mpeg2Data.length);
					videoInfo.setCodecId(codecId);
					videoInfo.setVideoLevel(mpeg2Info.level);
					videoInfo.setVideoProfile(mpeg2Info.profile);
					videoInfo.setVideoWidth(mpeg2Info.frameWidth);
					videoInfo.setVideoHeight(mpeg2Info.frameHeight);
					videoInfo.setDisplayWidth(mpeg2Info.displayWidth);
					videoInfo.setDisplayHeight(mpeg2Info.displayHeight);
					videoInfo.setFrameRate(mpeg2Info.frameRate);
					videoInfo.setCodecConfig(mpeg2Data);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 280 / 42) + stream.getContextStr() + Base64.insert("", 17 - 37) + e.toString());
			}
			break;
		case 8:
			try {
				int offset = 5;
				byte[] bb = videoPacket.getData();
				videoInfo = WebMUtils.webmTrackToVideoCodecConfig(bb, offset, bb.length - offset);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(803 / 142, "") + stream.getContextStr() + FileChunk.getChars(16 - 53, "") + e.toString());
			}
			break;
		default:
			// Unknown codecs still produce a notification carrying only their id.
			videoInfo = new MediaCodecInfoVideo();
			videoInfo.setCodecId(codecId);
			break;
		}

		if (videoInfo != null) {
			try {
				stream.notifyActionOnCodecInfoVideo(videoInfo);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 31 * 49) + stream.getContextStr() + FileChunk.getChars(401 / 66, "") + e.toString());
			}
		}

	}

	@Override
	public void startDataPacket() {
		// Any partially assembled data packet is dropped with a warning.
		if (dataPacket != null) {
			WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 4 - -2) + stream.getContextStr() + Base64.insert("", 19 * 61));
			dataPacket = null;
		}
	}

	/**
	 * Assembles a data packet and, when complete, parses it as an AMF list. A metadata call is
	 * merged with the previously stored metadata, published to listeners and the transcoder
	 * runner, and kept for new players. The packet is then stamped with its unshifted timecode,
	 * queued and force-flushed unless it was withheld.
	 */
	@Override
	public void addDataData(byte[] data, int offset, int length, int packetSize, long timecode) {

		boolean checkLicense = false;
		synchronized (licenseLock) {
			if (firstPacket) {
				checkLicense = true;
				firstPacket = false;
			}
		}
		if (checkLicense) {
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int validShift = 0;
			if (this.stream.isTranscodeResult()) {
				BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get("");
				byte[] bb = bi.toByteArray();
				String tc1 = this.stream.getExt() + "" + this.stream.getName() + "" + BufferUtils.encodeHexString(bb) + Base64.insert("", 47 * 43);

				byte[] key = tc1.getBytes();

				int hash = Integer.MAX_VALUE;
				for (int i = 0; i < key.length; i++) {
					int s = (hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24);
					hash += s;
					hash = hash ^ key[i];
				}
				hash = hash & 0x7fffffff;
				if (hash == ((MediaStream) this.stream).getTss())
					validShift = 8;

			}

			licenseHolder = stream.getStreams().addLicense(stream, validShift);
			if (licenseHolder != null) {
				boolean valid = licenseHolder.isValid();
				if (!valid) {
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.insert("", 10 - -30), appInstance.getContextStr() + "" + stream.getName()));
				}
			}
		}
		if (licenseHolder != null && !licenseHolder.isValid())
			return;

		// get the current data packet
		createDataPacket(packetSize);

		// As with video, only a complete packet is processed.
		if (dataPacket.addData(data, offset, length) == 0) {
			boolean onMetadata = false;
			boolean sendPacket = true;

			try {
				data = dataPacket.getData();
				if (data != null && data.length > 0) {
					int amfOffset = 0;
					// A single leading zero byte is skipped before AMF parsing.
					if (data[0] == ((byte) 0x00))
						amfOffset++;
					AMFDataList amfDataList = new AMFDataList(data, amfOffset, data.length - amfOffset);
					// Handled only when there are at least two items and the first is an AMF0
					// string (type 2).
					if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2) {
						String functionName = amfDataList.getString(0);
						// The stream's merge flag decides whether a direct metadata call is merged
						// with earlier metadata.
						boolean isOnMetaData = stream.isMergeOnMetadata();
						// A call whose first string equals this name is a wrapper: the name is
						// removed, merging is forced and, unless mergeMeta is set, the original
						// packet is not forwarded.
						if (functionName.equals(FileChunk.getChars(460 / 85, ""))) {
							isOnMetaData = true;
							onMetadata = true;
							amfDataList.remove(0);
							if (!this.mergeMeta)
								sendPacket = false;
						}

						// The metadata name is compared case-insensitively, and its argument must
						// be an AMF0 object (3) or ECMA array (8).
						if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2
								&& amfDataList.getString(0).equalsIgnoreCase(FileChunk.getChars(31 + 54, ""))) {
							int dataType = amfDataList.get(1).getType();
							if (dataType == 3 || (dataType == 8)) {
								AMFDataObj amfData = new AMFDataObj();
								// When merging, keys from the stored metadata are copied first so
								// the new packet's keys overwrite them.
								if (isOnMetaData) {
									AMFPacket md = metadataPacket.get();
									if (md != null) {
										AMFDataList amfDataList2 = null;
										try {
											// A stored packet that fails to parse is ignored, and
											// only the new keys are used.
											amfDataList2 = new AMFDataList(md.getData());
										} catch (Exception e) {
										}

										if (amfDataList2 != null && amfDataList2.size() > 1) {
											int dataType2 = amfDataList2.get(1).getType();
											if (dataType2 == 3) {
												AMFDataObj amfData2 = (AMFDataObj) amfDataList2.get(1);
												for (Iterator<String> j = amfData2.getKeys().iterator(); j.hasNext();) {
													String key = j.next();
													amfData.put(key, amfData2.get(key));
												}
											} else if (dataType2 == 8) {
												AMFDataMixedArray amfData2 = (AMFDataMixedArray) amfDataList2.get(1);
												for (Iterator<String> j = amfData2.getKeys().iterator(); j.hasNext();) {
													String key = j.next();
													amfData.put(key, amfData2.get(key));
												}
											}
										}
									}
								}

								if (dataType == 3) {
									AMFDataObj amfData2 = (AMFDataObj) amfDataList.get(1);
									for (Iterator<String> j = amfData2.getKeys().iterator(); j.hasNext();) {
										String key = j.next();
										amfData.put(key, amfData2.get(key));
									}
								} else if (dataType == 8) {
									AMFDataMixedArray amfData2 = (AMFDataMixedArray) amfDataList.get(1);
									for (Iterator<String> j = amfData2.getKeys().iterator(); j.hasNext();) {
										String key = j.next();
										amfData.put(key, amfData2.get(key));
									}
								}

								// The result is always an object under the name from
								// Base64.insert, whatever the input format was.
								AMFDataList amfData2 = new AMFDataList();
								amfData2.add(new AMFDataItem(Base64.insert("", 17 - 8)));
								amfData2.add(amfData);

								byte[] ss = amfData2.serialize();
								// Type 18 is the RTMP AMF0 data message type; the new packet has
								// source id 0 and no timecode set.
								AMFPacket packet = new AMFPacket(18, 0, ss.length);
								packet.addData(ss, 0, ss.length);

								stream.notifyActionOnMetaData(packet);

								// The reset flag is true only for wrapped calls.
								newOnMetadata(packet, timecode, onMetadata);

								// Replacing the stored packet means the next merge starts from
								// this merged set.
								metadataPacket.set(packet);

								// With rewriteMeta, the forwarded packet carries the merged
								// metadata, even when the wrapper would have withheld it.
								if (rewriteMeta) {
									dataPacket.setDataBuffer(ss);
									sendPacket = true;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// A parse failure is logged and the packet keeps its sendPacket state, which is
				// usually true.
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(FileChunk.getChars(55 * 55, "") + e.toString());
			}

			try {
				// Data packets use the raw timecode with no offset and do not update maxTC.
				if (sendPacket) {
					long lClientTC = 0;
					if (lastDataTC != -1)
						lClientTC = timecode - lastDataTC;
					lastDataTC = timecode;

					packetSeq++;

					dataPacket.setTimecodes(lClientTC, timecode);

					if (sortEnabled) {
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					} else {
						dataPacket.setSeq(packetSeq);
						packets.add(dataPacket);
					}

					// send to packetizers
					newPacket(dataPacket);

					// Every forwarded data packet forces a flush, so it reaches the play list at
					// once.
					maybeFlush(timecode, true);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 51 * 27) + stream.getContextStr() + FileChunk.getChars(108 + 116, "") + e.toString());
			}
			// Cleared whether or not the packet was forwarded.
			dataPacket = null;
		}
	}

	public boolean isAAC(int codecId) {
		// Tests the high nibble of a full tag byte, so 0xAF gives true and 0x2F gives false.
		return (codecId & 0xF0) == 0xA0;
	}

	public boolean isH264(int codecId) {
		// Tests the low nibble of a full tag byte, so 0x17 and 0x27 give true.
		return (codecId & 0x0F) == 7;
	}

	@Override
	public void startAudioPacket() {
		if (audioPacket != null) {
			WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 1300 / 254) + stream.getContextStr() + Base64.insert("", 774 / 153));
			audioPacket = null;
		}
	}

	/**
	 * Same flow as addAudioData's video counterpart, without sequence markers: the codec id is the
	 * high nibble. Config packets (second byte 0) of codecs 10 and 9 are stored by shifted
	 * timecode, and other codecs record a null entry and notify once. Every complete packet is
	 * queued.
	 */
	@Override
	public void addAudioData(byte[] data, int offset, int length, int packetSize, long timecode) {

		boolean checkLicense = false;
		synchronized (licenseLock) {
			if (firstPacket) {
				checkLicense = true;
				firstPacket = false;
			}
		}

		if (checkLicense) {
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int validShift = 0;
			if (this.stream.isTranscodeResult()) {
				BigInteger bi = (BigInteger) MediaStreamBase.sinfo.get("");
				byte[] bb = bi.toByteArray();
				String tc1 = this.stream.getExt() + "" + this.stream.getName() + "" + BufferUtils.encodeHexString(bb) + FileChunk.getChars(95 + 100, "");

				byte[] key = tc1.getBytes();

				int hash = Integer.MAX_VALUE;
				for (int i = 0; i < key.length; i++) {
					int s = (hash << 1) + (hash << 4) + (hash << 7) + (hash << 8) + (hash << 24);
					hash += s;
					hash = hash ^ key[i];
				}
				hash = hash & 0x7fffffff;
				if (hash == ((MediaStream) this.stream).getTss())
					validShift = 8;

			}

			licenseHolder = stream.getStreams().addLicense(stream, validShift);
			if (licenseHolder != null) {
				boolean valid = licenseHolder.isValid();
				if (!valid) {
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.insert("", 88 + 31), appInstance.getContextStr() + "" + stream.getName()));
				}
			}
		}
		if (licenseHolder != null && !licenseHolder.isValid())
			return;

		// get the current audio packet
		createAudioPacket(packetSize);

		if (audioPacket.addData(data, offset, length) == 0) {
			try {

				long absTimecode = timecode + audioOffset;

				int codecId = -1;
				// Always true for audio; no audio packet is held back.
				boolean checkIgnoreFirstSequence = true;

				int b1 = 0;
				if (packetSize >= 1) {
					b1 = audioPacket.getFirstByte();
					// Per FLV the high nibble of the first audio byte is the sound format, 10
					// being AAC.
					codecId = (b1 >> 4) & 0x0F;
				}

				int b2 = 0;
				if (packetSize >= 2) {
					b2 = audioPacket.getSecondByte();
				}

				if (codecId != -1) {
					synchronized (audioCodecConfigs) {
						audioCodecId = codecId;
					}
				}

				if (packetSize >= 2 && codecId != -1) {
					switch (codecId) {
					// An AAC packet type of 0 is the AudioSpecificConfig; it is stored and
					// notified, and clears the pending flag.
					case 10:
						if (b2 == 0) {
							synchronized (audioCodecConfigs) {
								audioCodecConfigs.put(new Long(absTimecode), audioPacket);
								lastAudioConfig.set(audioPacket);
								audioConfigCount = audioCodecConfigs.size();
							}
							notifyCodecInfoAudio(codecId, audioPacket);
							audioNotifyPending = false;
						}
						break;
					case 9: {
						if (b2 == 0) {
							synchronized (audioCodecConfigs) {
								audioCodecConfigs.put(new Long(absTimecode), audioPacket);
								lastAudioConfig.set(audioPacket);
								audioConfigCount = audioCodecConfigs.size();
							}
							notifyCodecInfoAudio(codecId, audioPacket);
							audioNotifyPending = false;
						}

					}
						break;
					default:
						// add null config
						if (lastAudioConfig.get() != null) {
							// A null entry is added only when the previous config was non-null, so
							// repeated packets add no duplicates.
							synchronized (audioCodecConfigs) {
								audioCodecConfigs.put(new Long(absTimecode), null);
								lastAudioConfig.set(null);
								audioConfigCount = audioCodecConfigs.size();
							}
						}

						// Codecs without config notify once, until a reset sets the flag again.
						if (audioNotifyPending) {
							notifyCodecInfoAudio(codecId, audioPacket);
							audioNotifyPending = false;
						}
						break;
					}
				}

				long lClientTC = 0;
				if (lastAudioTC != -1)
					lClientTC = absTimecode - lastAudioTC;

				if (checkIgnoreFirstSequence) {
					packetSeq++;
					lastAudioTC = absTimecode;

					// maintain max timecode
					if (packetSeq - maxSeq.get() > 10 || absTimecode > maxTC.get()) {
						// The same max-timecode rule as for video, shared through packetSeq, so
						// audio and video both advance it.
						maxTC.set(absTimecode);
						maxSeq.set(packetSeq);
					}

					audioPacket.setTimecodes(lClientTC, absTimecode);

					if (timecodeDebug != null) {
						long nowTime = System.currentTimeMillis();
						if (timecodeDebug.audioCount < 30) {
							timecodeDebug.audioStartTime = nowTime;
							timecodeDebug.audioStartTC = absTimecode;
							timecodeDebug.audioCount++;
						} else {
							String type = StringUtils.intToHexStr(audioPacket.getFirstByte() & 0xFF, 2);
							String len = StringUtils.intToStr(packetSize, 5);
							long delta = (timecodeDebug.audioStartTime + (absTimecode - timecodeDebug.audioStartTC)) - nowTime;
							String deltaStr = delta + "";
							if (delta > 0)
								deltaStr = " " + delta;
							String tst = Base64.insert("", 111 + 64) + stream.getContextStr() + FileChunk.getChars(27 * 61, "") + type + Base64.insert("", 6 - -64) + len + FileChunk.getChars(23 * 21, "") + absTimecode + "" + lClientTC + FileChunk.getChars(42 - -6, "") + nowTime + "" + deltaStr;
							if (debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(tst);
							else
								WMSLoggerFactory.getLogger(null).info(tst);
						}
					}

					// On the sorted path the packet gets its sequence number when the sorter
					// releases it.
					if (sortEnabled) {
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					} else {
						audioPacket.setSeq(packetSeq);
						packets.add(audioPacket);
					}

					// send to packetizers
					newPacket(audioPacket);

					// Non-forced, so the packet may wait for the next interval before it is
					// published.
					maybeFlush(absTimecode, false);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 16 - 19) + stream.getContextStr() + Base64.insert("", 122 + 87) + e.toString());
			}
			audioPacket = null;
		}
	}

	/**
	 * Size of the currently published list, not counting packets waiting for the next flush.
	 */
	@Override
	public int getPacketCount() {
		return packetList.get().size();
	}

	/**
	 * Timecode of the newest published packet, or -1 when the list is empty.
	 */
	@Override
	public long getLastPacketTC() {
		long lastTC = -1;
		List packets = packetList.get();
		int len = packets.size();
		if (len > 0) {
			AMFPacket packet = (AMFPacket) packets.get(len - 1);
			lastTC = packet.getAbsTimecode();
		}
		return lastTC;
	}

	/**
	 * Timecode of the oldest published packet, or -1 when empty.
	 */
	@Override
	public long getFirstPacketTC() {
		long firstTC = -1;
		List packets = packetList.get();
		if (packets.size() > 0) {
			AMFPacket packet = (AMFPacket) packets.get(0);
			firstTC = packet.getAbsTimecode();
		}
		return firstTC;
	}

	public AMFPacket getLastPacket() {
		AMFPacket lastPacket = null;
		List packets = packetList.get();
		int len = packets.size();
		if (len > 0) {
			lastPacket = (AMFPacket) packets.get(len - 1);
		}
		return lastPacket;
	}

	/**
	 * Records the flush timecodes as sent and returns the published list; this class does not
	 * change that list afterwards, because each flush installs a new one.
	 */
	@Override
	public List<AMFPacket> getPlayPackets() {
		sentAudioTC = flushAudioTC;
		sentVideoTC = flushVideoTC;
		sentDataTC = flushDataTC;
		return packetList.get();
	}

	/**
	 * Builds the next play list by copying the current one, appending newly released packets,
	 * trimming, and publishing it atomically. It may then queue a notification and recompute
	 * timecodeOffset. The timecode and notify arguments are not read here.
	 */
	private final void flushPackets(long timecode, boolean notify, long now) {
		List packetsNew = new ArrayList();
		packetsNew.addAll(packetList.get());

		int packetCount = 0;

		if (sortEnabled) {
			// The sorter releases the packets it is ready to give out for the current time and
			// window, and each gets the next sortedSeq.
			List sortedPackets = packetSorter.getPackets(now, sortWindow);
			AMFPacket lastKeyFrame = null;
			Iterator iter = sortedPackets.iterator();
			while (iter.hasNext()) {
				AMFPacket sortedPacket = (AMFPacket) iter.next();
				sortedSeq++;
				sortedPacket.setSeq(sortedSeq);
				if (FLVUtils.isVideoKeyFrame(sortedPacket)) {
					lastKeyFrame = sortedPacket;
				}
				packetsNew.add(sortedPacket);
				packetCount++;
			}

			// lastKeyFramePacket changes only when this batch contains a key frame.
			if (lastKeyFrame != null) {
				lastKeyFramePacket.set(lastKeyFrame);
			}
		} else {
			// On the unsorted path the queued packets already have their sequence numbers and are
			// moved over in arrival order.
			packetsNew.addAll(packets);
			packetCount = packets.size();
			packets.clear();

			if (keyFrame != null) {
				lastKeyFramePacket.set(keyFrame);
				keyFrame = null;
			}
		}

		// Trimming happens before publishing, so readers never see packets beyond the latency
		// window.
		trim(packetsNew);

		int plen = packetsNew.size();

		flushAudioTC = lastAudioTC;
		flushVideoTC = lastVideoTC;
		flushDataTC = lastDataTC;

		// Readers holding the previous list keep it unchanged; new calls see this one.
		packetList.set(packetsNew);

		if (notifyOnFlush)
			processNotifyQueue();

		long to = 0;

		// The first flush fixes the reference. Later, if the first flush was at wall time 10000
		// with currentTC 5000 and this one is at 12000 with currentTC 6900, the offset is 2000 -
		// 1900 = 100.
		if (baseTC == -1) {
			baseTC = now;
			baseLastTC = currentTC;
		} else {
			to = now - baseTC - (currentTC - baseLastTC);
		}
		timecodeOffset = to;

		if (timecodeDebug != null) {
			long seq = 0;
			int size = packetsNew.size();
			if (packetsNew.size() > 0) {
				AMFPacket lastPacket = (AMFPacket) packetsNew.get(size - 1);
				seq = lastPacket.getSeq();
			}

			long delta = 0;
			if (timecodeDebug.lastFlushNow >= 0)
				delta = now - timecodeDebug.lastFlushNow;
			timecodeDebug.lastFlushNow = now;
			// The timing log shows the batch size, list size, offset, wall time, time since the
			// previous flush and the newest sequence number.
			String tst = Base64.insert("", 833 / 243) + stream.getContextStr() + FileChunk.getChars(470 / 68, "") + notifyOnFlush + Base64.insert("", 43 - -20) + packetCount + FileChunk.getChars(17 * 45, "") + plen + Base64.insert("", -7 - -14) + to + FileChunk.getChars(804 / 185, "") + now + "" + delta + Base64.insert("", 2 + 13) + seq;
			if (debugEnabled)
				WMSLoggerFactory.getLogger(null).debug(tst);
			else
				WMSLoggerFactory.getLogger(null).info(tst);
		}
	}

	/**
	 * A forced call flushes at once and leaves the interval markers untouched. Otherwise the
	 * highest timecode is tracked, and a flush happens once stream time or wall time has moved
	 * flushIntervalMs past the last flush. Everything runs under timecodeLock, so flushes from
	 * different threads never overlap.
	 */
	private final void maybeFlush(long timecode, boolean force) {
		boolean doFlush = force;
		long now = System.currentTimeMillis();

		synchronized (timecodeLock) {

			if (!doFlush) {
				// currentTC only rises, so out-of-order packets do not move the trigger back.
				currentTC = timecode > currentTC ? timecode : currentTC;
				lastFlushTC = lastFlushTC == -1 ? currentTC : lastFlushTC;
				nowMs = now;
				lastFlushMs = lastFlushMs == -1 ? nowMs : lastFlushMs;
				// With a 50 ms interval and a last flush at timecode 1000, a packet at 1040
				// arriving 30 ms later does not flush, while one at 1050 does.
				doFlush = currentTC >= (lastFlushTC + flushIntervalMs) || nowMs >= (lastFlushMs + flushIntervalMs);

				if (debugEnabled)
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -17 - -32) + stream.getContextStr() + FileChunk.getChars(54 - 44, "") + doFlush + "" + notifyOnFlush + "" + flushIntervalMs + FileChunk.getChars(57 * 15, "") + currentTC + "" + (lastFlushTC + flushIntervalMs) + FileChunk.getChars(26 + 6, "") + nowMs + "" + (lastFlushMs + flushIntervalMs));

				// The markers move only on a triggered flush, so the interval counts from the last
				// actual flush.
				if (doFlush) {
					lastFlushTC = currentTC;
					lastFlushMs = nowMs;
				}
			}

			// move packets to play list
			if (doFlush)
				flushPackets(timecode, force, now);
		}
	}

	@Override
	public AMFPacket getLastKeyFrame() {
		return lastKeyFramePacket.get();
	}

	/**
	 * Trims a play list in place. Packets at the head older than the newest timecode minus
	 * maxLatency are removed. After three calls that remove nothing, a deeper pass removes
	 * everything up to the latest packet below that cutoff and caps the count. Old codec configs
	 * are also pruned when more than 10 are stored.
	 */
	@Override
	public void trim(List<AMFPacket> packetList) {
		int i = 0;

		int len = packetList.size();
		if (len == 0)
			return;

		int trimCount = 0;

		// Local cutoff that shadows the field maxTC. With a newest timecode of 20000 and a latency
		// of 8000, head packets below 12000 are removed, stopping at the first one not below it.
		long maxTC = packetList.get(len - 1).getAbsTimecode() - maxLatency;
		while (len > 0) {
			AMFPacket packet = packetList.get(0);
			if (packet.getAbsTimecode() < maxTC) {
				packetList.remove(0);
				len--;
				trimCount++;
			} else {
				break;
			}
		}

		// A streak builds only while nothing is removed from the head, which happens when an older
		// packet sits behind a newer one.
		if (trimCount == 0) {
			trimStreak++;
		} else {
			trimStreak = 0;
			trimmed = true;
		}

		// after several flushes without trimming, trim again and cap the packet count
		if (trimStreak >= 3 && len > 0) {
			// find the latest packet that should be trimmed and remove all the ones before it
			i = len - 1;
			while (i >= 0) {
				AMFPacket packet = packetList.get(i);
				if (packet.getAbsTimecode() < maxTC)
					break;
				i--;
			}

			trimCount = 0;
			for (int i2 = 0; i2 <= i; i2++) {
				packetList.remove(0);
				len--;
				trimCount++;
			}

			if (maxPacketsPerSecond > 0) {
				// Caps the list at maxPacketsPerSecond * maxLatency / 1000 packets, 1600 with the
				// defaults, removing from the head.
				int maxCount = (maxPacketsPerSecond * maxLatency) / 1000;
				if (len > maxCount) {
					while (len > maxCount) {
						packetList.remove(0);
						len--;
						trimCount++;
					}
				}
			}

			trimStreak = 0;
		}

		// Counts the configs keyed before the first remaining packet and removes all but 2 of
		// them. With 15 configs, 12 of them older, 10 are removed, leaving 5, so lookups for early
		// packets still find a config.
		if (audioConfigCount > 10) {
			try {
				if (packetList.size() > 0) {
					AMFPacket p = packetList.get(0);
					long tc = p.getAbsTimecode();
					int removeCount = 0;
					synchronized (audioCodecConfigs) {
						Iterator iter = audioCodecConfigs.keySet().iterator();
						while (iter.hasNext()) {
							Long t = (Long) iter.next();
							if (t < tc)
								removeCount++;
							else
								break;
						}
						removeCount -= 2;
						if (removeCount > 0) {
							for (int j = 0; j < removeCount; j++) {
								Long t = audioCodecConfigs.firstKey();
								audioCodecConfigs.remove(t);
								if (audioCodecConfigs.size() <= 0)
									break;
							}
						}
						audioConfigCount = audioCodecConfigs.size();
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 827 / 142) + e.toString());
			}
		}

		// Same pruning for video configs, keeping the two newest entries older than the first
		// packet.
		if (videoConfigCount > 10) {
			try {
				if (packetList.size() > 0) {
					AMFPacket p = packetList.get(0);
					long tc = p.getAbsTimecode();
					int removeCount = 0;
					synchronized (videoCodecConfigs) {
						Iterator iter = videoCodecConfigs.keySet().iterator();
						while (iter.hasNext()) {
							Long t = (Long) iter.next();
							if (t < tc)
								removeCount++;
							else
								break;
						}

						removeCount -= 2;
						if (removeCount > 0) {
							for (int j = 0; j < removeCount; j++) {
								Long t = videoCodecConfigs.firstKey();
								videoCodecConfigs.remove(t);
								if (videoCodecConfigs.size() <= 0)
									break;
							}
						}
						videoConfigCount = videoCodecConfigs.size();
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(152 / 37, "") + e.toString());
			}
		}
	}

	@Override
	public void trim() {
	}

	@Override
	public int getMaximumLiveLatency() {
		return this.maxLatency;
	}

	/**
	 * Takes effect at the next trim, both for the cutoff and for the packet cap.
	 */
	@Override
	public void setMaximumLiveLatency(int maxLatency) {
		this.maxLatency = maxLatency;
	}

	@Override
	public int getSrc() {
		return this.src;
	}

	@Override
	public void setSrc(int src) {
		this.src = src;
	}

	/**
	 * Only the transcoder runner is shut down; the packetizer and DVR runners are left as they
	 * are.
	 */
	@Override
	public void shutdown() {
		if (transcoderRunner != null)
			transcoderRunner.shutdown();
	}

	/**
	 * Closes the transcoder runner, publishes any pending packets with a forced flush, then clears
	 * the lists, configs and counters. Unlike resetTimecodes it also resets packetSeq and
	 * sortedSeq. The codec ids, runner flags and license state are kept.
	 */
	@Override
	public void close() {
		if (transcoderRunner != null)
			transcoderRunner.close();
		maybeFlush(0, true);
		packetList.set(new ArrayList());
		packetListSpare.set(new ArrayList());
		lastKeyFramePacket.set(null);
		metadataPacket.set(null);

		videoCodecConfigs.clear();
		videoConfigCount = 0;
		lastVideoConfig.set(null);

		audioCodecConfigs.clear();
		audioConfigCount = 0;
		lastAudioConfig.set(null);

		keyFrame = null;
		packets.clear();
		packetSeq = 0;
		sortedSeq = 0;
		lastAudioTC = -1;
		lastVideoTC = -1;
		lastDataTC = -1;
		sentAudioTC = -1;
		sentVideoTC = -1;
		sentDataTC = -1;
		flushAudioTC = -1;
		flushVideoTC = -1;
		flushDataTC = -1;
		videoSeqStart = false;
		videoSeqEnd = false;
		baseLastTC = -1;
		baseTC = -1;
		lastFlushTime = -1;
		lastNotifyMs = -1;
		currentTC = -1;
		lastFlushTC = -1;
		timecodeOffset = 0;

		maxTC.set(-1);
		maxSeq.set(-1);
		trimStreak = 0;
		trimmed = false;

		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
	}

	@Override
	public long getMaxTimecode() {
		return maxTC.get();
	}

	@Override
	public long getTimecodeOffset() {
		return timecodeOffset;
	}

	/**
	 * Stores the largest last-received timecode, clamped to 0, as a global log value, but only
	 * when that value is not already set.
	 */
	@Override
	public void updateLoggingValues() {
		long bufferedDuration = Math.max(this.lastAudioTC, Math.max(this.lastVideoTC, this.lastDataTC));
		if (bufferedDuration < 0)
			bufferedDuration = 0;

		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.insert("", 33 * 43)))
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(27 * 33, ""), new Long(bufferedDuration));
	}

	@Override
	public long getLastReceivedAudioTC() {
		return lastAudioTC;
	}

	@Override
	public long getLastReceivedVideoTC() {
		return lastVideoTC;
	}

	@Override
	public long getLastReceivedDataTC() {
		return lastDataTC;
	}

	@Override
	public long getLastSentAudioTC() {
		return sentAudioTC;
	}

	@Override
	public long getLastSentVideoTC() {
		return sentVideoTC;
	}

	@Override
	public long getLastSentDataTC() {
		return sentDataTC;
	}

	@Override
	public long getLastFlushAudioTC() {
		return flushAudioTC;
	}

	@Override
	public long getLastFlushVideoTC() {
		return flushVideoTC;
	}

	@Override
	public long getLastFlushDataTC() {
		return flushDataTC;
	}

	@Override
	public long getLastFlushTimecode() {
		return lastFlushTC;
	}

	/**
	 * Wall-clock milliseconds of the last triggered non-forced flush, -1 before one.
	 */
	@Override
	public long getLastFlushRTTimecode() {
		return lastFlushMs;
	}

	@Override
	public long getLastFlushTime() {
		return lastFlushTime;
	}

	/**
	 * Returns the config stored at exactly this timecode, otherwise the latest one before it,
	 * otherwise the earliest one stored. With keys 0, 10000 and 20000, a query for 15000 gives the
	 * one at 10000 and a query for -5 the one at 0. The result is null when the chosen entry is a
	 * null marker or the map is empty.
	 */
	@Override
	public AMFPacket getAudioCodecConfigPacket(long absTimecode) {
		AMFPacket configPacket = null;

		Long ct = new Long(absTimecode);
		synchronized (audioCodecConfigs) {
			if (audioCodecConfigs.size() > 0) {
				SortedMap stm = audioCodecConfigs.tailMap(ct);
				if (stm.size() > 0) {
					Long ct1 = (Long) stm.firstKey();
					if (ct1.longValue() == absTimecode) {
						configPacket = (AMFPacket) stm.get(ct1);
					} else {
						stm = audioCodecConfigs.headMap(ct);
						if (stm.size() > 0)
							configPacket = (AMFPacket) stm.get(stm.lastKey());
						else
							configPacket = audioCodecConfigs.get(audioCodecConfigs.firstKey());
					}
				} else {
					stm = audioCodecConfigs.headMap(ct);
					if (stm.size() > 0)
						configPacket = (AMFPacket) stm.get(stm.lastKey());
					else
						configPacket = audioCodecConfigs.get(audioCodecConfigs.firstKey());
				}
			}
		}

		return configPacket;
	}

	@Override
	public void addAudioCodecConfigPacket(long absTimecode, AMFPacket configPacket) {
		// A packet added here becomes the latest config and replaces any entry with the same
		// timecode.
		synchronized (audioCodecConfigs) {
			audioCodecConfigs.put(new Long(absTimecode), configPacket);
			lastAudioConfig.set(configPacket);
			audioConfigCount = audioCodecConfigs.size();
		}
	}

	/**
	 * Returns the NAL length width from the avcC config in force at the timecode, or 4 when there
	 * is no config or it does not decode.
	 */
	@Override
	public int getNALUnitSizeLength(long absTimecode) {
		int nalUnitSize = 4;

		AMFPacket config = getVideoCodecConfigPacket(absTimecode);
		if (config != null) {
			byte[] bb = config.getData();
			int size = config.getSize();
			if (bb != null && size > 5) {
				H264CodecConfigInfo avcInfo = H264Utils.decodeAVCC(bb, 5);
				if (avcInfo != null)
					nalUnitSize = avcInfo.nalUnitLen;
			}
		}

		return nalUnitSize;
	}

	/**
	 * Same lookup rule as getAudioCodecConfigPacket: exact match, else the latest earlier entry,
	 * else the earliest entry.
	 */
	@Override
	public AMFPacket getVideoCodecConfigPacket(long absTimecode) {
		AMFPacket packet = null;
		Long ct = new Long(absTimecode);
		synchronized (videoCodecConfigs) {
			if (videoCodecConfigs.size() > 0) {
				SortedMap stm = videoCodecConfigs.tailMap(ct);
				if (stm.size() > 0) {
					Long ct1 = (Long) stm.firstKey();
					if (ct1.longValue() == absTimecode) {
						packet = (AMFPacket) stm.get(ct1);
					} else {
						stm = videoCodecConfigs.headMap(ct);
						if (stm.size() > 0)
							packet = (AMFPacket) stm.get(stm.lastKey());
						else
							packet = videoCodecConfigs.get(videoCodecConfigs.firstKey());
					}
				} else {
					stm = videoCodecConfigs.headMap(ct);
					if (stm.size() > 0)
						packet = (AMFPacket) stm.get(stm.lastKey());
					else
						packet = videoCodecConfigs.get(videoCodecConfigs.firstKey());
				}
			}
		}
		return packet;
	}

	@Override
	public void addVideoCodecConfigPacket(long absTimecode, AMFPacket configPacket) {
		synchronized (videoCodecConfigs) {
			videoCodecConfigs.put(new Long(absTimecode), configPacket);
			lastVideoConfig.set(configPacket);
			videoConfigCount = videoCodecConfigs.size();
		}
	}

	/**
	 * New players get the last merged metadata packet ahead of other packets; the offset is not
	 * used.
	 */
	@Override
	public void onStreamStart(List initPackets, long offsetTimecode) {
		AMFPacket sdmp = metadataPacket.get();
		if (sdmp != null)
			initPackets.add(sdmp);
	}

	/**
	 * Looks only at the unsorted queue, so with sorting enabled this never flushes.
	 */
	@Override
	public void flush() {
		if (packets.size() > 0)
			maybeFlush(0, true);
	}

	@Override
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name) {
		// The last argument false only looks up an existing packetizer and does not create one.
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, false);
	}

	public int getVideoCodecId() {
		synchronized (videoCodecConfigs) {
			return videoCodecId;
		}
	}

	public int getAudioCodecId() {
		synchronized (audioCodecConfigs) {
			return audioCodecId;
		}
	}

	@Override
	public void setVideoCodecId(int videoCodecId) {
		synchronized (audioCodecConfigs) {
			this.videoCodecId = videoCodecId;
		}
	}

	@Override
	public void setAudioCodecId(int audioCodecId) {
		synchronized (audioCodecConfigs) {
			this.audioCodecId = audioCodecId;
		}
	}

	/**
	 * A stream counts as ready unless a waited-for type has no codec id yet, or is AAC (10) or
	 * H.264 (7) with no config entry. Null markers count as entries, so video with codec 7 but no
	 * sequence header yet gives false.
	 */
	@Override
	public boolean isPublishStreamReady(boolean waitForAudio, boolean waitForVideo) {
		boolean isStreamReady = true;

		if (waitForAudio) {
			int acid = getAudioCodecId();
			if (acid == -1)
				isStreamReady = false;
			else {
				switch (acid) {
				case 10:
					int configCount = 0;
					synchronized (audioCodecConfigs) {
						configCount = audioCodecConfigs.size();
					}
					if (configCount <= 0)
						isStreamReady = false;
					break;
				default:
					break;
				}
			}
		}

		if (waitForVideo) {
			int vcid = getVideoCodecId();
			if (vcid == -1)
				isStreamReady = false;
			else {
				switch (vcid) {
				case 7:
					int configCount = 0;
					synchronized (videoCodecConfigs) {
						configCount = videoCodecConfigs.size();
					}
					if (configCount <= 0)
						isStreamReady = false;
					break;
				default:
					break;
				}
			}
		}

		return isStreamReady;
	}

	@Override
	public int getMaximumPacketsPerSecond() {
		return maxPacketsPerSecond;
	}

	/**
	 * Zero or less disables the count cap in trim.
	 */
	@Override
	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond) {
		this.maxPacketsPerSecond = maxPacketsPerSecond;
	}

	/**
	 * Reference points for the timing logs of each type and the time of the last flush; a new
	 * instance is made on reset and close.
	 */
	private class PacketTimecodeDebug {
		long videoStartTime = -1;
		long videoStartTC = -1;
		int videoCount = 0;
		long audioStartTime = -1;
		long audioStartTC = -1;
		int audioCount = 0;
		long lastFlushNow = -1;
	}

}
