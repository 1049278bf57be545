/*
 * Keeps the server-side state of one connected client and drives its traffic. Incoming data is
 * queued as RequestData under the ClientWorker monitor, and the first queued item starts the
 * worker on the virtual host's thread pool. Outgoing messages, calls and pings are queued as
 * ResponseFunction objects in respFunctions. Each play stream gets a three-slot group of AMFObj
 * response channels in respAMFObjs, found through streamRespIndexes. shutdownClientInternal tears
 * the client down in a fixed order: it stops the worker, releases media caster subscriptions,
 * stops the RTP stream, closes streams and shared objects, notifies the application instance, then
 * detaches from the IoSession.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * Most state is plain fields with no locking. Only the lists and flags that are read across
 * threads have a dedicated monitor: the worker queue, the play, publish and registered stream
 * lists, shared objects, touch, send, immediate idle and subscription state.
 */
public class Client implements IClient {

	/**
	 * Byte step by which nextConfirmBytesReceived moves forward. It starts at 625500 and reaches
	 * 1251000 after one incrementNextConfirmBytesReceived call.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;

	/**
	 * Last-resort default for getValidationFrequency, used only when neither an application
	 * instance nor a virtual host is set.
	 */
	public static final int VALIDATIONFREQUENCY = 8000;
	/**
	 * Last-resort default for getMaximumPendingWriteBytes when no application instance or virtual
	 * host is available.
	 */
	public static final int MAXIMUMPENDINGWRITEBYTES = 0;
	/**
	 * Last-resort pending-read limit of 512 * 1024 = 524288 bytes, returned by
	 * getMaximumPendingReadBytes only without an application instance or virtual host.
	 */
	public static final int MAXIMUMPENDINGREADBYTES = 512 * 1024;
	/**
	 * Last-resort default for getMaximumSetBufferTime, used when no application instance or
	 * virtual host is available.
	 */
	public static final int MAXIMUMSETBUFFERTIME = 0;

	/**
	 * Candidate send chunk sizes; sendChunkSize starts at SMALLCHUNKSIZE until setSendChunkSize
	 * changes it.
	 */
	public static final int SMALLCHUNKSIZE = 512;
	public static final int LARGECHUNKSIZE = 4096;

	/**
	 * Version string reported by the client; testFlashVersion and isFlashMediaLiveEncoder parse it
	 * lazily and cache what they derive.
	 */
	private String flashVer = Base64.insert("", 387 / 77);
	/**
	 * Counter handed out by incResponseIndex, which returns the value before incrementing.
	 */
	private int responseIndex = 0;
	private int lastRequestType = 0;

	/**
	 * Streams this client plays. Guarded by the list's own monitor, which addPlayStreams,
	 * removePlayStreams and getPlayResponse take.
	 */
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	/**
	 * Streams this client publishes, guarded by the list's own monitor in the add, remove and
	 * send-direct-messages methods.
	 */
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	/**
	 * sendLock guards sendingData, which canSendData and doneSendData use as a try-acquire flag.
	 */
	private Object sendLock = new Object();
	private boolean sendingData = false;
	private IVHost vHost = null;

	// accept
	private boolean acceptConnection = true;
	/**
	 * Reply payload for the connect result. acceptConnection always overwrites it; the reject and
	 * redirect methods overwrite it only with a non-null value.
	 */
	private AMFData acceptConnectionObj = null;
	/**
	 * Extra connect-result object, created lazily by redirectConnection to hold the redirect URL
	 * and code.
	 */
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionExRedirect = false;
	private String acceptConnectionDescription = null;
	/**
	 * Arbitrary extra attributes added through addAcceptConnectionAttribute, exposed as a live
	 * map.
	 */
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();

	/**
	 * Stream type name used by fcSubscribe and fcUnSubscribe to look up a stream definition
	 * whenever it is non-null.
	 */
	private String streamType = Base64.insert("", 176 / 44);
	private String ip = FileChunk.getChars(9 * 21, "");

	private long connectTime = 0;

	private long pingRoundTripTime = 0;

	/**
	 * The four capability fields form a tri-state cache: 0 means not yet evaluated, a positive
	 * value means true, a negative value means false.
	 */
	private int flashVersionH264Capability = 0;
	private int flashVersion90115Capability = 0;
	private int flashVersion10Capability = 0;
	private int flashMediaLiveEncoderState = 0;
	/**
	 * Same tri-state scheme for isLiveRepeater, which evaluates the referrer only once.
	 */
	private int liveRepeaterState = 0;

	private int handshake;
	private int debugDumpData = 0;
	/**
	 * Bytes left over from a previous read, kept as a private copy made by setLeftOverData.
	 * leftOverMissing is stored alongside and reset to 0 on clear.
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;

	/**
	 * Request-side AMF objects indexed by channel number. The constructor fills slots 0 through 4
	 * with null.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Chunk size for parsing incoming data; starts at 128 until setReceiveChunkSize changes it.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = SMALLCHUNKSIZE;

	/**
	 * Functions still being assembled, keyed by chunk id. setPartialFunctions merges into this map
	 * rather than replacing it.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();

	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();
	/**
	 * Response channel objects indexed by channel number. Slots 0 to 4 are reserved; from slot 5
	 * on, each play stream owns a consecutive group of three (data, audio, video). The list length
	 * therefore stays 5 plus a multiple of 3.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps a play stream to the first index of its three-slot group in respAMFObjs.
	 */
	private Map<IMediaStream, Integer> streamRespIndexes = new HashMap<IMediaStream, Integer>();
	/**
	 * Channel 5 object whose encoding setObjectEncoding keeps in step with the client's object
	 * encoding.
	 */
	private AMFObj infoAMFObj = new AMFObj(5, 0);
	private byte lastHandshakeByte = 0;
	private IOPerformanceCounter totalIOPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Snapshots of the total counter taken at the previous addIOPerformance and addIOPerformance2
	 * calls. Each of the two methods has its own baseline, so each reports only growth since its
	 * own last call.
	 */
	private IOPerformanceCounter totalIOCounterBaseline = null;
	private IOPerformanceCounter totalIOCounterBaseline2 = null;
	private IOPerformanceCounter mediaIOPerformanceCounter = new IOPerformanceCounter();

	/**
	 * Byte threshold for the next receive confirmation, advanced in steps of
	 * CONFIRM_BYTESRECEIVED.
	 */
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;

	private IApplicationInstance appInstance = null;

	/**
	 * Last activity time in milliseconds, read and written only under touchLock.
	 */
	private long touchTime = 0;
	private Object touchLock = new Object();

	private boolean connected = false;
	/**
	 * FIFO of incoming RequestData. Every access synchronizes on clientWorker, the same monitor
	 * that guards the worker's running flag.
	 */
	private List<RequestData> requestDataList = null;
	private ClientWorker clientWorker = null;
	private int clientId = -1;
	private WMSProperties properties = new WMSProperties();

	private int lastStreamId = 0;

	/**
	 * Pending callbacks for outbound calls; callInternal uses the id it returns as the message's
	 * call id.
	 */
	private ClientCallResults callResults = new ClientCallResults();
	/**
	 * Pending pings keyed by ping id, filled by ping and checked by handlePingResult and
	 * checkPingTimeout.
	 */
	private ClientPingResults pingResults = new ClientPingResults();

	/**
	 * Shared objects this client is attached to, kept without duplicates under the list's monitor.
	 */
	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
	/**
	 * Every stream opened for this client. removeOpenStreams closes them from a snapshot of this
	 * list.
	 */
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();

	private FastPlaySettings fastPlaySettings = null;

	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	/**
	 * Set by setShutdownClient; setting it to true also forces an idle pass right away.
	 */
	private boolean shutdown = false;
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);

	private ElapsedTimer elapsedTime = new ElapsedTimer();

	private int bufferTime = 0;
	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = "";

	/**
	 * Protocol code. updateLoggingValues picks a different set of security labels when it equals
	 * 3.
	 */
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;

	private HostPort serverHostPort = null;
	/*
	 * client idle data
	 */
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
	private IoSession ioSession = null;
	/**
	 * Idle interval taken from the virtual host in the constructor and again in reparentClient;
	 * 500 applies only until then.
	 */
	private int idleFrequency = 500;

	// client permissions
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";

	private ClientWriteListener writeListener = new ClientWriteListener(this);

	private long timebase = 0;

	/**
	 * Counter of outstanding I/O waits; isWaitingForIO reports any nonzero value.
	 */
	private int waitingForIOCount = 0;

	private String repeaterOriginUrl = null;
	private int objectEncoding = 0;

	/**
	 * RTP stream tied to this client. Held in an AtomicReference so stopRTPStream can read it and
	 * clear it without other locking.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);

	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;

	/**
	 * Id of the last ping write, with -1 meaning none has been recorded.
	 */
	private long lastPingWriteId = -1;

	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;

	private int liveRepeaterCapabilities = 0;

	/**
	 * Subscription record for one stream name. Each successful fcSubscribe increments refCount and
	 * appends the acquired item. Each fcUnSubscribe decrements refCount and releases the oldest
	 * item.
	 */
	class FCSubscribeHolder {
		String streamName = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}

	/**
	 * fcSubscribeLock guards fcSubscribeHolders, which fcSubscribe creates on first use, so the
	 * map stays null until then.
	 */
	private Object fcSubscribeLock = new Object();
	private Map<String, FCSubscribeHolder> fcSubscribeHolders = null;

	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();

	// validate FMLE stream 'keys' on connection
	private boolean validateFMLEConnections = false;

	/**
	 * Running count of request chunks, advanced by incAndGetLastReqChunkCounter.
	 */
	private long lastReqChunkCounter = 0;

	private Object requestLock = new Object();
	/**
	 * Pending holders keyed by sequence number. The map is created on first getRequestPending
	 * call; the sequence counter starts at 1.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	private long requestRTMPTSequence = 1;

	/**
	 * Wires the client to its virtual host and a dedicated ClientWorker, and records the connect
	 * time that ping ids are measured from. It fills five null slots in both AMF object lists,
	 * then fixes channels 3 and 4 with the current object encoding, which is 0 at this point.
	 * Stream groups are therefore allocated from slot 5.
	 */
	public Client(IVHost vHost, int clientId) {
		this.vHost = vHost;
		this.clientId = clientId;

		requestDataList = new ArrayList<RequestData>();
		clientWorker = new ClientWorker(vHost, this);

		this.connectTime = System.currentTimeMillis();

		idleFrequency = vHost.getClientIdleFrequency();

		connectionHolder.setConnectionType(0);

		for (int i = 0; i <= 4; i++) {
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}

	/**
	 * Moves the client to another virtual host and refreshes only the idle interval. The
	 * ClientWorker built in the constructor is not rebuilt here.
	 */
	public void reparentClient(IVHost vHost) {
		this.vHost = vHost;
		idleFrequency = vHost.getClientIdleFrequency();
	}

	@NoMBean
	public void init(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
		((ApplicationInstance) appInstance).initClient(this);
	}

	/**
	 * @return the clientId
	 */
	public int getClientId() {
		return clientId;
	}

	/**
	 * Waits for the worker to finish, polling every 100 ms. A worker flagged running but with no
	 * thread yet is still waiting in the pool, so clearing the flag is enough. Otherwise, after
	 * more than 100 polls (about ten seconds) it logs the worker thread's stack, interrupts it and
	 * stops waiting.
	 */
	private final void stopClientWorker() {
		if (clientWorker == null)
			return;

		Thread thread = null;
		boolean running = false;

		synchronized (clientWorker) {
			running = clientWorker.isRunning();

			thread = clientWorker.getThread();
			if (running && thread == null) {
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.insert("", 119 - 8) + getClientId());
				clientWorker.setRunning(false);
				return;
			}
		}

		int loopcnt = 0;

		// The running flag is read here without the clientWorker monitor. An exception from sleep
		// is logged and the loop keeps polling.
		while (clientWorker.isRunning()) {
			try {
				Thread.currentThread();
				Thread.sleep(100);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", 43 * 39) + e.toString());
			}

			// The 101st poll triggers the forced path. It runs once, because the break below ends
			// the wait whether or not a thread was found.
			if (++loopcnt > 100) {
				thread = clientWorker.getThread();
				if (thread != null) {
					WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.getChars(6 + 6, "") + getClientId());
					StackTraceElement[] elems = thread.getStackTrace();
					if (elems != null) {
						for (int i = 0; i < elems.length; i++) {
							WMSLoggerFactory.getLogger(Client.class).debug(Base64.insert("", -31 - 26) + elems[i].getClassName() + "" + elems[i].getMethodName() + Base64.insert("", 50 + 24) + elems[i].getLineNumber());
						}
					}
					try {
						thread.interrupt();
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", 19 * 39) + e.toString());
					}
				} else {
					WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.getChars(1359 / 197, "") + getClientId());
				}

				break;
			}
		}

	}

	@NoMBean
	public int getRequestDataSize() {
		int size = 0;

		synchronized (clientWorker) {
			size = requestDataList.size();
		}

		return size;
	}

	@NoMBean
	public void addRequestData(ByteBuffer buf, int offset1, int offset2, List msgQueue) {
		synchronized (clientWorker) {
			requestDataList.add(new RequestData(buf, offset1, offset2, msgQueue));

			if (!clientWorker.isRunning()) {
				ThreadPool tp = vHost.getThreadPool();
				clientWorker.setRunning(true);
				tp.execute(clientWorker);
			}
		}
	}

	@NoMBean
	public RequestData getNextRequestData() {
		RequestData reqData = null;

		synchronized (clientWorker) {
			if (requestDataList.size() > 0) {
				reqData = requestDataList.remove(0);
			}
		}

		return reqData;
	}

	@NoMBean
	public List getRespAMFObjs() {
		return respAMFObjs;
	}
	
	@NoMBean
	public int getRespAFMIndex(IMediaStream ms) {
		int mdi = -1;
		try {
			Integer mdiObj = streamRespIndexes.get(ms);
			if (mdiObj != null)
				mdi = (mdiObj).intValue();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", -40 - -9) + e.toString());
		}

		return mdi;
	}

	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream ms) {
		AMFObj aobj = null;

		try {
			int idx = getRespAFMIndex(ms);
			if (idx >= 0)
				aobj = respAMFObjs.get(idx + 1);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(-33 - 9, "") + e.toString());
		}

		return aobj;

	}

	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream ms) {
		AMFObj vobj = null;

		try {
			int idx = getRespAFMIndex(ms);
			if (idx >= 0)
				vobj = respAMFObjs.get(idx + 2);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", 37 * 39) + e.toString());
		}

		return vobj;

	}

	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream ms) {
		AMFObj dobj = null;

		try {
			int idx = getRespAFMIndex(ms);
			if (idx >= 0)
				dobj = respAMFObjs.get(idx + 0);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", 49 - 18) + e.toString());
		}

		return dobj;

	}

	/**
	 * @return flashVer
	 */
	public String getFlashVer() {
		return flashVer;
	}

	/**
	 * @param flashVer
	 */
	public void setFlashVer(String flashVer) {
		this.flashVer = flashVer;
	}

	/**
	 * @return the handshake
	 */
	@NoMBean
	public int getHandshake() {
		return handshake;
	}

	/**
	 * @param handshake
	 */
	@NoMBean
	public void setHandshake(int handshake) {
		this.handshake = handshake;
	}

	@NoMBean
	public ResponseFunctions getRespFunctions() {
		return respFunctions;
	}

	@NoMBean
	public void setRespFunctions(ResponseFunctions functions) {
		respFunctions = functions;
	}

	@NoMBean
	public int getDebugDumpData() {
		return debugDumpData;
	}

	@NoMBean
	public void setDebugDumpData(int debugDumpData) {
		this.debugDumpData = debugDumpData;
	}

	@NoMBean
	public byte getLastHandshakeByte() {
		return lastHandshakeByte;
	}

	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte) {
		this.lastHandshakeByte = lastHandshakeByte;
	}

	@NoMBean
	public int getResponseIndex() {
		return responseIndex;
	}

	@NoMBean
	public int incResponseIndex() {
		int currentResponseIndex = responseIndex;
		responseIndex++;
		return currentResponseIndex;
	}

	@NoMBean
	public void resetResponseIndex() {
		this.responseIndex = 0;
	}

	@NoMBean
	public void setResponseIndex(int responseIndex) {
		this.responseIndex = responseIndex;
	}

	@NoMBean
	public int getLastRequestType() {
		return this.lastRequestType;
	}

	@NoMBean
	public void setLastRequestType(int lastRequestType) {
		this.lastRequestType = lastRequestType;
	}

	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioc) {
		IOPerformanceCounter totaliopc = totalIOPerformanceCounter.clone();
		ioc.addDifference(totaliopc, totalIOCounterBaseline);
		totalIOCounterBaseline = totaliopc;
		return totalIOPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter ioc) {
		IOPerformanceCounter totaliopc = totalIOPerformanceCounter.clone();
		ioc.addDifference(totaliopc, totalIOCounterBaseline2);
		totalIOCounterBaseline2 = totaliopc;
		return totalIOPerformanceCounter;
	}

	public long getTotalInBytes() {
		return totalIOPerformanceCounter.getMessagesInBytes();
	}

	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter() {
		return totalIOPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter() {
		return mediaIOPerformanceCounter;
	}

	@NoMBean
	public long incrementTotalInBytes(long size) {
		return totalIOPerformanceCounter.incrementMessagesIn(size);
	}

	@NoMBean
	public long incrementTotalOutBytes(long size) {
		return totalIOPerformanceCounter.incrementMessagesOut(size);
	}

	@NoMBean
	public long incrementMediaOutBytes(long messagesOutBytes, long messagesDroppedFromQueue) {
		return mediaIOPerformanceCounter.incrementMessagesOut(messagesOutBytes, messagesDroppedFromQueue);
	}

	@NoMBean
	public long incrementMediaLossBytes(long messagesOutBytes, long messagesDroppedFromQueue) {
		return mediaIOPerformanceCounter.incrementMessagesLoss(messagesOutBytes, messagesDroppedFromQueue);
	}

	@NoMBean
	public long incrementTotalLossBytes(long messagesOutBytes, long messagesDroppedFromQueue) {
		return totalIOPerformanceCounter.incrementMessagesLoss(messagesOutBytes, messagesDroppedFromQueue);
	}

	@NoMBean
	public long incrementMediaInBytes(long size) {
		return mediaIOPerformanceCounter.incrementMessagesIn(size);
	}

	@NoMBean
	public long getNextConfirmBytesReceived() {
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived) {
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	@NoMBean
	public long incrementNextConfirmBytesReceived() {
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	@NoMBean
	public IApplication getApplication() {
		return appInstance.getApplication();
	}

	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	/**
	 * Gives a stream its three-slot group, doing nothing if it already has one. It scans group
	 * starts 5, 8, 11 and so on, and reuses the first group whose first slot is null. Otherwise it
	 * appends three slots at the old end. For example, with the list at length 5 the loop does not
	 * run, idx stays 5 and slots 5 to 7 are appended. A second stream ends the scan at 8 and gets
	 * 8 to 10.
	 */
	private final void addRespAMFObjs(IMediaStream ms) {
		boolean found = false;
		int idx = 0;

		if (streamRespIndexes.containsKey(ms))
			return;

		for (idx = 5; idx <= respAMFObjs.size() - 3; idx += 3) {
			if (respAMFObjs.get(idx) == null) {
				found = true;
				break;
			}
		}

		if (!found) {
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}

		streamRespIndexes.put(ms, new Integer(idx));

		// Each AMFObj is given its own list index as its channel number and the client's current
		// object encoding.
		respAMFObjs.set(idx + 0, new AMFObj(idx + 0, objectEncoding));
		respAMFObjs.set(idx + 1, new AMFObj(idx + 1, objectEncoding));
		respAMFObjs.set(idx + 2, new AMFObj(idx + 2, objectEncoding));
	}

	/**
	 * Frees the stream's group by nulling its slots instead of removing them, so other streams'
	 * base indexes stay valid and the group can be reused by addRespAMFObjs.
	 */
	private final void removeRespAMFObjs(IMediaStream ms) {
		try {
			int idx = getRespAFMIndex(ms);
			if (idx >= 0) {
				respAMFObjs.set(idx + 0, null);
				respAMFObjs.set(idx + 1, null);
				respAMFObjs.set(idx + 2, null);
			}

			streamRespIndexes.remove(ms);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(45 * 45, "") + e.toString());
		}
	}

	@NoMBean
	public void addPlayStreams(IMediaStream inStream) {
		synchronized (playStreams) {
			playStreams.add(inStream);
			addRespAMFObjs(inStream);
		}
	}

	@NoMBean
	public void getStreamSendDirectMessages() {
		synchronized (publishStreams) {
			if (publishStreams.size() > 0) {
				Iterator<IMediaStream> streamIterator = publishStreams.iterator();
				while (streamIterator.hasNext()) {
					MediaStream stream = (MediaStream) streamIterator.next();
					stream.processSendDirectMessages();
				}
			}
		}
	}

	@NoMBean
	public int getPlayResponse() {
		int respCnt = 0;
		synchronized (playStreams) {
			if (playStreams.size() > 0) {
				synchronized (playStreams) {
					Iterator<IMediaStream> outStreams = playStreams.iterator();
					while (outStreams.hasNext()) {
						IMediaStream outs = outStreams.next();

						IMediaStreamPlay player = outs.getPlayer();

						boolean ok = false;

						if (player != null)
							ok = player.play();

						if (ok) {
							respStreams.addStreamResponse(outs);
						}
					}
				}
			}
		}

		return respCnt;
	}

	@NoMBean
	public void removePlayStreams(IMediaStream inStream) {
		try {
			synchronized (playStreams) {
				int idx = playStreams.indexOf(inStream);
				if (idx >= 0)
					playStreams.remove(idx);

				removeRespAMFObjs(inStream);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(59 * 17, "") + e.toString());
		}

	}

	@NoMBean
	public List getPlayStreams() {
		return playStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream rms) {
		synchronized (publishStreams) {
			publishStreams.add(rms);
		}
	}

	@NoMBean
	public void removePublishStreams(IMediaStream rms) {
		try {
			synchronized (publishStreams) {
				publishStreams.remove(rms);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", 70 + 84) + e.toString());
		}

	}

	@NoMBean
	public List getPublishStreams() {
		return publishStreams;
	}

	@NoMBean
	public ResponseStreams getRespStreams() {
		return respStreams;
	}

	@NoMBean
	public void setRespStreams(ResponseStreams respStreams) {
		this.respStreams = respStreams;
	}

	@NoMBean
	public Map getPartialFunctions() {
		return partialFunctions;
	}

	@NoMBean
	public void setPartialFunctions(Map partialFunctions) {
		this.partialFunctions.putAll(partialFunctions);
	}

	@NoMBean
	public void clearPartialFunctions() {
		this.partialFunctions.clear();
	}

	@NoMBean
	public void addPartialFunction(Integer chunkId, RequestFunction function) {
		this.partialFunctions.put(chunkId, function);
	}

	private final void stopRTPStream() {
		// Shuts the RTP stream down while holding its stream lock, passing a fresh status object,
		// and then clears the reference. A second call finds null and does nothing.
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null) {
			synchronized (rtpStream.getStreamLock()) {
				RTPRequestStatus pendingReq = new RTPRequestStatus();
				rtpStream.shutdown(pendingReq);
			}
			setRTPStream(null);
		}
	}

	public void shutdownClientInternal() {

		stopClientWorker();
		fcUnSubscribeAll();
		stopRTPStream();

		removeOpenStreams();

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.insert("", 595 / 110), "", 200, getClientId() + "");

		removeSharedObjects();

		IApplicationInstance appi = getAppInstance();
		if (appi != null)
			appi.shutdownClient(this);

		setIsConnected(false);
		respFunctions.clear();

		if (ioSession != null)
			WriteListenerFilter.clearWriteListeners(ioSession);

		ioSession = null;
	}

	public void shutdownClient() {
		// Only queues a ResponseFunction with an empty byte payload behind any earlier responses;
		// no teardown happens in this method itself.
		byte[] data = {};
		
		ResponseFunction function = new ResponseFunction(this);
		function.addBytes(data);
		getRespFunctions().add(function);
	}

	@NoMBean
	public void touch() {
		synchronized (touchLock) {
			touchTime = System.currentTimeMillis();
		}
	}

	@NoMBean
	public long getTouch() {
		long t = 0;

		synchronized (touchLock) {
			t = touchTime;
		}

		return t;
	}

	@NoMBean
	public void setIsConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isConnected() {
		return connected;
	}

	public void doneSendData() {
		synchronized (sendLock) {
			sendingData = false;
		}
	}

	public boolean canSendData() {
		// Test-and-set on sendingData: only the first caller gets true until doneSendData resets
		// the flag, so every true result must be paired with a doneSendData call.
		boolean termVal = false;

		synchronized (sendLock) {
			if (!sendingData) {
				sendingData = true;
				termVal = true;
			}
		}

		return termVal;
	}

	@NoMBean
	public byte[] getLeftOverData() {
		return leftOverData;
	}

	@NoMBean
	public int getLeftOverMissing() {
		return leftOverMissing;
	}

	@NoMBean
	public void setLeftOverData(byte[] data, int start, int size) {
		setLeftOverData(data, start, size, 0);
	}

	@NoMBean
	public void setLeftOverData(byte[] data, int start, int size, int missing) {
		leftOverData = new byte[size];
		leftOverMissing = missing;
		System.arraycopy(data, start, leftOverData, 0, size);

	}

	@NoMBean
	public void clearLeftOverData() {
		leftOverData = null;
		leftOverMissing = 0;
	}

	@NoMBean
	public boolean isLeftOverData() {
		// Only checks for null, so a zero-length leftover array still counts as leftover data.
		return leftOverData != null;
	}

	@NoMBean
	public List getReqAMFObjs() {
		return reqAMFObjs;
	}

	public int getReceiveChunkSize() {
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize) {
		this.receiveChunkSize = receiveChunkSize;
	}

	/**
	 * @return sendChunkSize
	 */
	public int getSendChunkSize() {
		return sendChunkSize;
	}

	/**
	 * @param sendChunkSize
	 */
	@NoMBean
	public void setSendChunkSize(int sendChunkSize) {
		this.sendChunkSize = sendChunkSize;
	}

	@NoMBean
	public WMSProperties getProperties() {
		return properties;
	}

	/**
	 * @return the streamType
	 */
	public String getStreamType() {
		return streamType;
	}

	/**
	 * @param streamType
	 *            the streamType to set
	 */
	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	/**
	 * @return the acceptConnection
	 */
	public boolean isAcceptConnection() {
		return acceptConnection;
	}

	/**
	 * @param acceptConnection
	 *            the acceptConnection to set
	 */
	@NoMBean
	public void setAcceptConnection(boolean acceptConnection) {
		this.acceptConnection = acceptConnection;
	}

	@NoMBean
	public void acceptConnection() {
		acceptConnection((AMFData) null);
	}

	@NoMBean
	public void acceptConnection(String description) {
		acceptConnection(new AMFDataItem(description));
	}

	@NoMBean
	public void acceptConnection(AMFData description) {
		acceptConnection = true;
		acceptConnectionObj = description;
	}

	@NoMBean
	public void rejectConnection() {
		rejectConnection(null, (AMFData) null);
	}

	@NoMBean
	public void rejectConnection(String description) {
		rejectConnection(null, new AMFDataItem(description));
	}

	@NoMBean
	public void rejectConnection(AMFData description) {
		rejectConnection(null, description);
	}

	@NoMBean
	public void rejectConnection(String description, String customData) {
		rejectConnection(description, new AMFDataItem(customData));
	}

	@NoMBean
	public void rejectConnection(String description, AMFData customData) {
		acceptConnection = false;
		if (customData != null)
			acceptConnectionObj = customData;
		if (description != null)
			acceptConnectionDescription = description;
	}

	@NoMBean
	public void redirectConnection(String redirectURL) {
		redirectConnection(redirectURL, null, (AMFData) null);
	}

	@NoMBean
	public void redirectConnection(String redirectURL, String description) {
		redirectConnection(redirectURL, description, (AMFData) null);
	}

	@NoMBean
	public void redirectConnection(String redirectURL, String description, String customData) {
		redirectConnection(redirectURL, description, new AMFDataItem(customData));
	}

	@NoMBean
	public void redirectConnection(String redirectURL, String description, AMFData customData) {
		acceptConnection = false;
		if (customData != null)
			acceptConnectionObj = customData;
		if (description != null)
			acceptConnectionDescription = description;

		if (acceptConnectionExObj == null)
			acceptConnectionExObj = new AMFDataObj();

		acceptConnectionExObj.put(Base64.insert("", 15 * 63), new AMFDataItem(redirectURL));
		acceptConnectionExObj.put(FileChunk.getChars(33 * 19, ""), new AMFDataItem(302));

		acceptConnectionExRedirect = true;
	}

	@NoMBean
	public boolean isAcceptConnectionExIsRedirect() {
		return acceptConnectionExRedirect;
	}

	@NoMBean
	public IVHost getVHost() {
		return vHost;
	}

	public int getLastStreamId() {
		return lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int lastStreamId) {
		this.lastStreamId = lastStreamId;
	}

	@NoMBean
	public void call(String methodName, IModuleCallResult callResult, Object... params) {
		AMFData[] aparams = AMFUtils.convertParams(params);
		callInternal(methodName, callResult, aparams);
	}

	public void call(String methodName) {
		callInternal(methodName, (IModuleCallResult) null, (AMFData[]) null);
	}

	@NoMBean
	public void callInternal(String methodName, IModuleCallResult callResult, AMFData[] params) {
		double callId = 0;

		if (callResult != null)
			callId = (double) callResults.add(callResult);
		
		ResponseFunction cresp = new ResponseFunction(this);
		cresp.createDefaultMessage(methodName, callId);
		cresp.setRetAMFNumber(4);
		cresp.setSrc(0);
		cresp.setTimecode(0);
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				cresp.addBody(params[i]);
			}
		}

		getRespFunctions().add(cresp);
	}

	@NoMBean
	public ClientCallResults getCallResults() {
		return callResults;
	}

	@NoMBean
	public void registerStream(IMediaStream stream) {
		synchronized (registeredStreams) {
			registeredStreams.add(stream);
		}
	}

	@NoMBean
	public void unregisterStream(IMediaStream stream) {
		synchronized (registeredStreams) {
			registeredStreams.remove(stream);
		}
	}

	public void closeOpenStream(IMediaStream stream) {

		if (stream == null)
			return;

		MediaStreamMap mediaStreams = stream.getStreams();
		if (mediaStreams == null)
			return;

		synchronized (stream) {
			final boolean streamIsOpen = stream.isOpen();
			if (streamIsOpen) {
				stream.close();

				if (stream.isPlay() == false) {
					// must be a publisher
					ResponseFunction cresp;
					ResponseFunctions fresp;

					// The id is sent as a double because AMFDataItem carries it as a number.
					double clientId = getClientId();

					fresp = getRespFunctions();

					// Each stop notification is queued at most once, because its flag is cleared
					// right after the message is queued.
					if (stream.isSendRecordStopLogEvent()) {
						cresp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						cresp.createDefaultMessage(FileChunk.getChars(3 * 39, ""), 0);
						cresp.setSrc(stream.getSrc());

						AMFDataObj params = new AMFDataObj();
						params.put(Base64.insert("", 50 + 111), new AMFDataItem(Base64.insert("", 745 / 136)));
						params.put(FileChunk.getChars(43 * 59, ""), new AMFDataItem(FileChunk.getChars(1507 / 241, "")));
						params.put(FileChunk.getChars(9 - 28, ""), new AMFDataItem(Base64.insert("", 9 * 37) + stream.getName() + ""));
						params.put(FileChunk.getChars(3 * 5, ""), new AMFDataItem(clientId));
						cresp.addBody(params);

						fresp.add(cresp);

						stream.setSendRecordStopLogEvent(false);
					}

					if (stream.isSendPublishStopLogEvent()) {
						cresp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						cresp.createDefaultMessage(Base64.insert("", 62 + 46), 0);
						cresp.setSrc(stream.getSrc());

						AMFDataObj params = new AMFDataObj();
						params.put(FileChunk.getChars(51 - -61, ""), new AMFDataItem(FileChunk.getChars(95 - 25, "")));
						params.put(FileChunk.getChars(827 / 157, ""), new AMFDataItem(Base64.insert("", 49 - -30)));
						params.put(FileChunk.getChars(17 * 47, ""), new AMFDataItem(stream.getName() + FileChunk.getChars(1417 / 251, "")));
						params.put(Base64.insert("", 1221 / 250), new AMFDataItem(clientId));
						cresp.addBody(params);

						fresp.add(cresp);

						// Players of this published stream are told it stopped publishing, after
						// the publish-stop message has been queued.
						mediaStreams.notifyPlayUnpublish(stream);

						stream.setSendPublishStopLogEvent(false);
					}

					// publish followed by stopPublishing ends the publisher's state after both
					// notifications have been queued.
					stream.publish();
					stream.stopPublishing();
				} else {
					// must be play
					IApplicationInstance appInstance = getAppInstance();
					// A player stream is removed from the application instance by name; without an
					// application instance this step is skipped.
					if (appInstance != null)
						appInstance.removePlayStreamByName(stream);
				}

				if (stream.isPlay()) {
					// The play-stop logging and actions run once per stream, guarded and then
					// cleared by the play-stop flag.
					if (stream.isSendPlayStopLogEvent()) {
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(24 + 100, ""), "", 200, stream.getName());

						stream.setSendPlayStopLogEvent(false);

						stream.notifyActionStop();
						stream.sendPlayStop(0, stream.getName());
					}
				} else {
					// The publisher's name is released from the stream map before the unpublish is
					// logged and the unpublish action, with record and append flags, is notified.
					mediaStreams.clearStreamName(stream.getName(), stream);

					if (stream.isRecord()) {
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 38 - -12), "", 200, stream.getName());
					}
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(37 - 3, ""), "", 200, stream.getName());

					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());

				}

			}
		}
	}

	@NoMBean
	public void removeOpenStreams() {

		List copyRegisteredStream = new ArrayList();

		synchronized (registeredStreams) {
			copyRegisteredStream.addAll(registeredStreams);
		}

		Iterator i = copyRegisteredStream.iterator();

		while (i.hasNext()) {
			IMediaStream stream = (IMediaStream) i.next();
			if (stream == null)
				continue;

			closeOpenStream(stream);

			if (appInstance != null)
				appInstance.getStreams().removeStream(this, stream.getSrc());
		}
	}

	@NoMBean
	public void registerSharedObject(ISharedObject sharedObject) {
		synchronized (sharedObjects) {
			if (!sharedObjects.contains(sharedObject))
				sharedObjects.add(sharedObject);
		}
	}

	@NoMBean
	public void unregisterSharedObject(ISharedObject sharedObject) {
		synchronized (sharedObjects) {
			if (sharedObjects.contains(sharedObject))
				sharedObjects.remove(sharedObject);
		}
	}

	private final void removeSharedObjects() {

		List copySharedObjects = new ArrayList();

		synchronized (sharedObjects) {
			copySharedObjects.addAll(sharedObjects);
		}

		Iterator i = copySharedObjects.iterator();
		while (i.hasNext()) {
			ISharedObject sharedObject = (ISharedObject) i.next();
			sharedObject.removeClient(this);
		}
	}

	@NoMBean
	public void getSharedObjectUpdates() {

		Iterator i;

		synchronized (sharedObjects) {
			i = sharedObjects.iterator();
			while (i.hasNext()) {
				SharedObject sharedObject = (SharedObject) i.next();
				sharedObject.getClientUpdates(this);
			}
		}
	}

	/**
	 * @return the ip
	 */
	public String getIp() {
		return ip;
	}

	/**
	 * @param ip
	 *            the ip to set
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}

	@NoMBean
	public FastPlaySettings getFastPlaySettings() {
		return fastPlaySettings;
	}

	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings) {
		this.fastPlaySettings = fastPlaySettings;
	}

	@NoMBean
	public void clearFastPlaySettings() {
		this.fastPlaySettings = null;
	}

	@NoMBean
	public void updateLoggingDuration() {
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-20 - 29, ""), new Double(elapsedTime.getTime() / 1000.0));
	}

	@NoMBean
	public void clearLoggingValues() {
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(60 - 34, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 33 - -49));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 284 / 89));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(25 + 91, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(943 / 182, ""));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(21 * 9, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(21 * 5, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(57 * 61, ""));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(37 + 79, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 49 + 109));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(25 * 5, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-8 - -60, ""));

	}

	@NoMBean
	public void updateLoggingValues() {
		if (appInstance != null) {
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 11 * 7), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 10 + 107), appInstance.getName());
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 23 * 35), getVHost().getName());

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(104 - 83, ""), getIp());

		if (protocol == 3) {
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -15 - 40), ssl ? Base64.insert("", 861 / 187) : encrypted ? FileChunk.getChars(392 / 61, "") : Base64.insert("", 400 / 110));
		} else {
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1109 / 242, ""), ssl ? FileChunk.getChars(59 * 43, "") : encrypted ? Base64.insert("", 21 + 82) : FileChunk.getChars(17 * 41, ""));
		}

		String uri = getUri();

		String queryStr = getQueryStr();
		if (queryStr.length() > 0)
			uri += "" + queryStr;

		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";

		referrer.replace("", Base64.insert("", -45 - 30));

		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 11 * 35), uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-9 - -38, ""), getUri());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(73 - 7, ""), queryStr);

		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 39 + 122), referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 13 * 27), getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(27 - -33, ""), new Integer(getClientId()));

		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(695 / 184, ""), getServerHostPort() == null ? null : getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -38 - 11), getServerHostPort() == null ? null : new Integer(getServerHostPort().getPort()));

		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 3 * 61), new Long(totalIOPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -29 - 26), new Long(totalIOPerformanceCounter.getMessagesInBytes()));
	}

	@NoMBean
	public void setThreadContext() {
		if (Thread.currentThread() instanceof VHostWorkerThread) {
			((VHostWorkerThread) Thread.currentThread()).setClient(this);
		}
	}

	@NoMBean
	public int ping(IModulePingResult callback) {
		long pingTimestamp = System.currentTimeMillis() - connectTime;
		int pingId = (int) (pingTimestamp % 0x100000000L);
		while (pingResults.exists(pingId)) {
			pingId = (int) ((++pingTimestamp) % 0x100000000L);
		}

		ResponseFunction cresp = new ResponseFunction(this);
		cresp.addBytes(new byte[] {});

		getRespFunctions().add(cresp);

		pingResults.add(pingTimestamp, pingId, callback);

		return pingId;
	}

	@NoMBean
	public void handlePingResult(int pingId, boolean error) {
		pingResults.handleResult(this, pingId, error);
	}

	@NoMBean
	public void checkPingTimeout() {

		long msgBytesWaiting = ioSession == null ? 0 : ioSession.getScheduledWriteBytes();
		if (msgBytesWaiting != 0)
			return;

		long pingTimestamp = System.currentTimeMillis() - connectTime;
		pingResults.checkPingTimeout(this, pingTimestamp);
	}

	/**
	 * @return the lastValidateTime
	 */
	public long getLastValidateTime() {
		return lastValidateTime;
	}

	/**
	 * @param lastValidateTime
	 */
	public void setLastValidateTime(long lastValidateTime) {
		this.lastValidateTime = lastValidateTime;
	}

	/**
	 * @return the validatingConnection
	 */
	public boolean isValidatingConnection() {
		return validatingConnection;
	}

	/**
	 * @param validatingConnection
	 *            the validatingConnection to set
	 */
	@NoMBean
	public void setValidatingConnection(boolean validatingConnection) {
		this.validatingConnection = validatingConnection;
	}

	/**
	 * @return the shutdown
	 */
	public boolean isShutdownClient() {
		return shutdown;
	}

	/**
	 * @param shutdown
	 *            the shutdown to set
	 */
	public void setShutdownClient(boolean shutdown) {
		// Setting true forces an idle pass at once through doIdle; setting false only clears the
		// flag.
		this.shutdown = shutdown;
		if (this.shutdown) {
			doIdle();
		}
	}

	/**
	 * @return the connectTime
	 */
	public long getConnectTime() {
		return connectTime;
	}

	/**
	 * @return the pingRoundTripTime
	 */
	public long getPingRoundTripTime() {
		return pingRoundTripTime;
	}

	/**
	 * @param pingRoundTripTime
	 *            the pingRoundTripTime to set
	 */
	public void setPingRoundTripTime(long pingRoundTripTime) {
		this.pingRoundTripTime = pingRoundTripTime;
	}

	@NoMBean
	public void setCallResultsStartIndex(int resultIndex) {
		callResults.setResultIndex(resultIndex);
	}

	@NoMBean
	public ConnectionHolder getConnectionHolder() {
		return connectionHolder;
	}

	public String getDateStarted() {
		return elapsedTime.getDateString();
	}

	public String getTimeRunning() {
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds() {
		return elapsedTime.getTimeSeconds();
	}

	/**
	 * Returns a file with the given name in the stream storage directory
	 * 
	 * @param name
	 *            file name
	 * @return File object
	 */
	public File getStreamFile(String name) {
		// Uses a fixed default extension and never creates directories.
		return getStreamFile(name, Base64.insert("", 32 + 71), false);
	}

	public File getStreamFile(String name, String extension) {
		return getStreamFile(name, extension, false);
	}

	/**
	 * Resolves a file under the application instance's stream storage path, so an application
	 * instance must be set. When createDirs is on and the name has several parts, each missing
	 * directory level is created in turn; the loop stops at the first level that resolves outside
	 * storage, and mkdir failures are ignored. It returns null when the final path is not inside
	 * the storage directory.
	 */
	public File getStreamFile(String name, String extension, boolean createDirs) {
		name = name.replace("", "");
		// if name has a path to it as well, split it up
		String parts[] = name.split(Base64.insert("", 90 - 4));
		File storageDir = new File(getAppInstance().getStreamStoragePath() + File.separatorChar);
		if (createDirs && parts.length > 1) {
			String dir = getAppInstance().getStreamStoragePath();
			for (int i = 0; i < parts.length - 1; i++) {
				dir = dir + File.separatorChar + parts[i];
				File f = new File(dir);
				if (!isInsideDirectory(storageDir, f))
					break;
				if (!f.exists()) {
					try {
						f.mkdir();
					} catch (Exception e) {
					}
				}
			}
		}

		String fileName = getAppInstance().getStreamStoragePath() + File.separatorChar + name + "" + extension;
		File file = new File(fileName);
		if (!isInsideDirectory(storageDir, file))
			return null;

		return file;
	}

	/**
	 * Compares canonical paths, so dot segments and links are resolved before the prefix test. The
	 * trailing separator keeps a sibling such as /srv/content2 from passing as inside
	 * /srv/content, and the second clause accepts the base directory itself. For example,
	 * /srv/content/../etc/x resolves to /srv/etc/x and is rejected. Any IOException yields false.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath) || (filePath + File.separator).equals(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	public int getBufferTime() {
		return bufferTime;
	}

	public void setBufferTime(int bufferTime) {
		this.bufferTime = bufferTime;
	}

	@NoMBean
	public AMFObj getResponseAMFObj(int index) {
		return respAMFObjs.get(index);
	}

	public String getQueryStr() {
		return queryStr;
	}

	public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public int getProtocol() {
		return protocol;
	}

	public void setProtocol(int protocol) {
		this.protocol = protocol;
	}

	@NoMBean
	public HostPort getServerHostPort() {
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort) {
		this.serverHostPort = serverHostPort;
	}

	public boolean isSecure() {
		// True when either SSL or the encryption flag is set.
		return ssl || encrypted;
	}

	public boolean isSSL() {
		return ssl;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

	public boolean isImmediateIdle() {
		boolean bi = false;

		synchronized (immediateIdleLock) {
			bi = immediateIdle;
		}
		return bi;
	}

	public void setImmediateIdle(boolean idle) {
		synchronized (immediateIdleLock) {
			this.immediateIdle = idle;
		}
	}

	@NoMBean
	public boolean clearImmediateIdle() {
		int wr = 0;
		boolean bi = true;

		synchronized (immediateIdleLock) {
			bi = immediateIdle;
			immediateIdle = false;
		}
		return bi;
	}

	@NoMBean
	public IoSession getIoSession() {
		return ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession session) {
		this.ioSession = session;
	}

	@NoMBean
	public void doIdle() {

		IoSession session = ioSession;
		if (session != null) {
			touch();

			Object sessionAttr = session.getAttribute(Base64.insert("", 76 + 23));

			boolean idle = true;

			RtmpSessionInfo sessionInfo = null;
			if (sessionAttr != null) {
				sessionInfo = (RtmpSessionInfo) sessionAttr;
			}

			if (sessionInfo != null) {
				synchronized (session) {
					if (sessionInfo.getInHandler() > 0) {
						sessionInfo.addMessageQueue(null);
						idle = false;
					}
				}
			}

			// force idle
			if (idle)
				session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);

			((BaseIoSession) session).increaseIdleCount(IdleStatus.BOTH_IDLE);

			touch();

		}
	}

	public int getIdleFrequency() {
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency) {
		this.idleFrequency = idleFrequency;
	}

	public String getSharedObjectReadAccess() {
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess) {
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess() {
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess) {
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	public String getStreamVideoSampleAccess() {
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess) {
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess() {
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess) {
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess() {
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess) {
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess() {
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess) {
		this.streamWriteAccess = streamWriteAccess;
	}

	@NoMBean
	public ClientWriteListener getWriteListener() {
		return writeListener;
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String key, AMFDataObj params) {
		acceptConnectionAttributes.put(key, params);
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String key, String value) {
		acceptConnectionAttributes.put(key, new AMFDataItem(value));
	}

	public Map getAcceptConnectionAttributes() {
		return acceptConnectionAttributes;
	}

	public long getTimebase() {
		return timebase;
	}

	public void setTimebase(long timebase) {
		this.timebase = timebase;
	}

	public void incWaitingForIOCount() {
		waitingForIOCount++;
	}

	public void decWaitingForIOCount() {
		waitingForIOCount--;
	}

	public boolean isWaitingForIO() {
		return waitingForIOCount != 0;
	}

	public String getRepeaterOriginUrl() {
		// The client's own value wins; otherwise the application instance's value is used, and
		// null is returned when neither exists.
		String url = this.repeaterOriginUrl;
		if (url == null && appInstance != null) {
			url = appInstance.getRepeaterOriginUrl();
		}
		return url;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl) {
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public int getPingTimeout() {

		if (appInstance != null)
			return appInstance.getPingTimeout();
		if (vHost != null)
			return vHost.getPingTimeout();

		return 12000;
	}

	public int getValidationFrequency() {

		if (appInstance != null)
			return appInstance.getValidationFrequency();
		if (vHost != null)
			return vHost.getValidationFrequency();

		return VALIDATIONFREQUENCY;
	}

	public int getMaximumPendingWriteBytes() {

		if (appInstance != null)
			return appInstance.getMaximumPendingWriteBytes();
		if (vHost != null)
			return vHost.getMaximumPendingWriteBytes();

		return MAXIMUMPENDINGWRITEBYTES;
	}

	public int getMaximumPendingReadBytes() {

		if (appInstance != null)
			return appInstance.getMaximumPendingReadBytes();
		if (vHost != null)
			return vHost.getMaximumPendingReadBytes();

		return MAXIMUMPENDINGREADBYTES;
	}

	public int getMaximumSetBufferTime() {

		if (appInstance != null)
			return appInstance.getMaximumSetBufferTime();
		if (vHost != null)
			return vHost.getMaximumSetBufferTime();

		return MAXIMUMSETBUFFERTIME;
	}

	public boolean isLiveRepeater() {
		// Evaluated once: the state becomes -1, then 1 if the referrer equals a fixed value. Later
		// referrer changes are ignored, and the referrer must be non-null on the first call.
		if (liveRepeaterState == 0) {
			liveRepeaterState = -1;
			if (referrer.equals(Base64.insert("", 51 * 63))) {
				liveRepeaterState = 1;
			}
		}

		return liveRepeaterState > 0;
	}

	public boolean isFlashVersionH264Capable() {
		// A result of -1 from testFlashVersion means not capable, while 0 is turned into 1 so an
		// equal version counts as capable. The value is cached after the first call, and the next
		// two methods follow the same pattern.
		if (flashVersionH264Capability == 0) {
			flashVersionH264Capability = testFlashVersion(new int[] {});
			if (flashVersionH264Capability == 0)
				flashVersionH264Capability = 1;
		}

		return flashVersionH264Capability > 0;
	}

	public boolean isFlashVersion90115() {
		if (flashVersion90115Capability == 0) {
			flashVersion90115Capability = testFlashVersion(new int[] {});
			if (flashVersion90115Capability == 0)
				flashVersion90115Capability = 1;
		}

		return flashVersion90115Capability > 0;
	}

	public boolean isFlashVersion10() {
		if (flashVersion10Capability == 0) {
			flashVersion10Capability = testFlashVersion(new int[] {});
			if (flashVersion10Capability == 0)
				flashVersion10Capability = 1;
		}

		return flashVersion10Capability > 0;
	}

	public boolean isFlashMediaLiveEncoder() {
		// A null version string, or one equal to a particular value, returns false without
		// caching, so a later setFlashVer is still evaluated. Any other string caches 1 if it
		// starts with either fixed prefix, otherwise -1.
		if (flashMediaLiveEncoderState == 0) {
			String flashver = getFlashVer();

			if (flashver != null) {
				if (flashver.equals(Base64.insert("", 63 - -38)))
					return false;

				flashMediaLiveEncoderState = -1;
				if (flashver.startsWith(FileChunk.getChars(29 * 31, "")) || flashver.startsWith(Base64.insert("", 103 + 59)))
					flashMediaLiveEncoderState = 1;
			}
		}

		return flashMediaLiveEncoderState > 0;
	}

	/**
	 * Takes the second space-separated token of the version string, splits it into components and
	 * compares them with iVersions, stopping at the shorter length. It returns -1 when there is no
	 * such token or at the first lower component, and 1 at the first higher one. It returns 0 when
	 * all compared components match. Components that are not numbers are skipped. For example,
	 * components 10 and 0 against {9, 0, 115} give 1 at the first step, while 9 and 0 against the
	 * same give 0.
	 */
	public int testFlashVersion(int iVersions[]) {
		int result = -1; // <
		String flashVersion = getFlashVer();
		if (flashVersion != null) {
			flashVersion = flashVersion.trim();
			if (flashVersion.length() > 0) {
				String osVersionSplit[] = flashVersion.split(" ");
				if (osVersionSplit.length >= 2) {
					String flashVersionStr = osVersionSplit[1].trim();
					if (flashVersionStr.length() > 0) {
						String flashVersionSplit[] = flashVersionStr.split(Base64.insert("", 73 - 10));
						result = 0; // ==
						for (int i = 0; i < Math.min(iVersions.length, flashVersionSplit.length); i++) {
							try {
								int clientVersion = Integer.parseInt(flashVersionSplit[i]);
								if (clientVersion < iVersions[i]) {
									result = -1; // <
									break;
								}
								if (clientVersion > iVersions[i]) {
									result = 1; // >
									break;
								}
							} catch (Exception e) {
							}
						}
					}
				}
			}
		}

		return result;
	}

	public boolean isObjectEncodingAMF3() {
		// Any nonzero encoding counts as AMF3; only 0 counts as AMF0.
		return objectEncoding != 0;
	}

	public boolean isObjectEncodingAMF0() {
		return objectEncoding == 0;
	}

	/**
	 * Pushes the new encoding to the info channel and every allocated response channel, skipping
	 * freed slots. Groups allocated later take the field's value in addRespAMFObjs.
	 */
	public void setObjectEncoding(int objectEncoding) {
		this.objectEncoding = objectEncoding;
		
		infoAMFObj.setObjectEncoding(objectEncoding);
		
		Iterator<AMFObj> i = respAMFObjs.iterator();
		while(i.hasNext()) {
			AMFObj obj = i.next();
			if(obj==null)
				continue;
			
			obj.setObjectEncoding(objectEncoding);
		}
	}

	public int getObjectEncoding() {
		return objectEncoding;
	}

	public RTPStream getRTPStream() {
		return rtpStream.get();
	}

	public void setRTPStream(RTPStream rtpStream) {
		this.rtpStream.set(rtpStream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn() {
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn) {
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut() {
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut) {
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public long getLastPingWriteId() {
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId) {
		this.lastPingWriteId = lastPingWriteId;
	}

	@NoMBean
	public AMFData getAcceptConnectionObj() {
		return acceptConnectionObj;
	}

	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj) {
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj() {
		return acceptConnectionExObj;
	}

	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj) {
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	public String getAcceptConnectionDescription() {
		return acceptConnectionDescription;
	}

	public void setAcceptConnectionDescription(String acceptConnectionDescription) {
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	public String getLiveStreamPacketizerList() {
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList) {
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList() {
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList) {
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ElapsedTimer getElapsedTime() {
		return elapsedTime;
	}

	public int getLiveRepeaterCapabilities() {
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities) {
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public void fcSubscribe(String streamName) {
		fcSubscribe(streamName, null);
	}

	/**
	 * The stream type defaults to a fixed name, replaced by the client's type when set. When no
	 * caster name is given, it is read from the stream definition and then possibly overridden by
	 * the application instance's stream properties. A boolean property of the definition decides
	 * whether the stream name is mapped. An application instance must be set.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName) {
		String streamType = FileChunk.getChars(722 / 130, "");

		String propType = getStreamType();
		if (propType != null)
			streamType = propType;

		boolean useMediaCaster = false;
		StreamItem streamDefItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDefItem != null) {
			if (mediaCasterName == null) {
				mediaCasterName = streamDefItem.getProperties().getPropertyStr(FileChunk.getChars(84 + 80, ""), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.insert("", 45 * 39), mediaCasterName);
			}

			useMediaCaster = streamDefItem.getProperties().getPropertyBoolean(FileChunk.getChars(15 * 21, ""), useMediaCaster);
		}

		fcSubscribe(streamName, mediaCasterName, useMediaCaster);
	}

	/**
	 * Acquires the caster item under the caster stream map's write lock. An unknown caster type or
	 * an exception leaves nothing recorded, and the exception is logged. On success the item is
	 * stored under the possibly mapped stream name, which fcUnSubscribe must map the same way to
	 * find it.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName, boolean mapMediaCasterName) {

		if (mapMediaCasterName)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);

		MediaCasterStreamItem mediaCasterItem = null;

		if (mediaCasterName != null) {
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreamMap.getLock();
			lock.writeLock().lock();
			try {
				MediaCasterItem mediaCasterType = vHost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCasterType != null) {
					mediaCasterItem = mediaCasterStreamMap.acquire(streamName, mediaCasterType);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", 9 + 83) + e.toString());
			} finally {
				lock.writeLock().unlock();
			}
		}

		if (mediaCasterItem != null) {
			synchronized (fcSubscribeLock) {
				// The holder is created on first subscription and keeps the caster name from that
				// call; later calls only add items and raise refCount.
				if (fcSubscribeHolders == null)
					fcSubscribeHolders = new HashMap<String, FCSubscribeHolder>();

				FCSubscribeHolder fcSubscribeHolder = fcSubscribeHolders.get(streamName);
				if (fcSubscribeHolder == null) {
					fcSubscribeHolder = new FCSubscribeHolder();
					fcSubscribeHolder.streamName = streamName;
					fcSubscribeHolder.mediaCasterName = mediaCasterName;
					fcSubscribeHolders.put(fcSubscribeHolder.streamName, fcSubscribeHolder);
				}

				fcSubscribeHolder.refCount++;
				fcSubscribeHolder.items.add(mediaCasterItem);
			}
		}
	}

	/**
	 * Empties all holders under fcSubscribeLock, then releases the collected items under the
	 * caster map's write lock, so the two locks are never held at once here. An exception from one
	 * release ends the loop and is logged, and the write lock is always unlocked.
	 */
	public void fcUnSubscribeAll() {
		List toRelease = new ArrayList();

		synchronized (fcSubscribeLock) {
			if (fcSubscribeHolders != null) {
				Iterator<FCSubscribeHolder> i = fcSubscribeHolders.values().iterator();
				while (i.hasNext()) {
					FCSubscribeHolder fcSubscribeHolder = i.next();
					toRelease.addAll(fcSubscribeHolder.items);
					fcSubscribeHolder.items.clear();
				}
				fcSubscribeHolders.clear();
			}
		}

		if (toRelease.size() > 0) {
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreamMap.getLock();
			lock.writeLock().lock();
			try {
				Iterator<MediaCasterStreamItem> i = toRelease.iterator();
				while (i.hasNext()) {
					MediaCasterStreamItem mediaCasterItem = i.next();
					mediaCasterItem.release();
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(330 / 48, "") + e.toString());
				e.printStackTrace();
			} finally {
				lock.writeLock().unlock();
			}
		}
	}

	/**
	 * Resolves the stream type as fcSubscribe does, but only to read whether the stream name
	 * should be mapped.
	 */
	public void fcUnSubscribe(String streamName) {
		String streamType = Base64.insert("", 1105 / 216);

		String propType = getStreamType();
		if (propType != null) {
			streamType = propType;
		}

		boolean useMediaCaster = false;
		StreamItem streamDefItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDefItem != null) {
			useMediaCaster = streamDefItem.getProperties().getPropertyBoolean(FileChunk.getChars(33 - -32, ""), useMediaCaster);
		}

		fcUnSubscribe(streamName, useMediaCaster);
	}

	/**
	 * Decrements the holder's count and takes its oldest item under fcSubscribeLock, then releases
	 * that item under the caster map's write lock. An unknown name changes nothing. The holder
	 * stays in the map even when its count reaches zero.
	 */
	public void fcUnSubscribe(String streamName, boolean mapMediaCasterName) {

		if (mapMediaCasterName)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);

		MediaCasterStreamItem mediaCasterItem = null;

		synchronized (fcSubscribeLock) {
			if (fcSubscribeHolders != null) {
				FCSubscribeHolder fcSubscribeHolder = fcSubscribeHolders.get(streamName);
				if (fcSubscribeHolder != null) {
					fcSubscribeHolder.refCount--;

					if (fcSubscribeHolder.items.size() > 0)
						mediaCasterItem = fcSubscribeHolder.items.remove(0);
				}
			}
		}

		if (mediaCasterItem != null) {
			MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreamMap.getLock();
			lock.writeLock().lock();
			try {
				mediaCasterItem.release();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", -10 - 27) + e.toString());
			} finally {
				lock.writeLock().unlock();
			}
		}
	}

	public Map<Long, IMediaStream> getStreamCache() {
		return streamCache;
	}

	public boolean isValidateFMLEConnections() {
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections) {
		this.validateFMLEConnections = validateFMLEConnections;
	}

	/**
	 * Pre-increment: starting from 0, the first call returns 1.
	 */
	public long incAndGetLastReqChunkCounter() {
		return ++lastReqChunkCounter;
	}

	public long getLastReqChunkCounter() {
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter) {
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	public Object getRequestLock() {
		return requestLock;
	}

	/**
	 * Creates the pending map on first use; later calls return the same instance.
	 */
	public Map<Long, RequestRTMPTHolder> getRequestPending() {
		if (requestPending == null)
			requestPending = new HashMap<Long, RequestRTMPTHolder>();

		return requestPending;
	}

	public long getRequestRTMPTSequence() {
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long requestRTMPTSequence) {
		this.requestRTMPTSequence = requestRTMPTSequence;
	}

}
