/*
 * Holds the live state of one application instance: its clients, RTP sessions, HTTP streamer
 * sessions and publishers, its configuration and limits, and the listener sets for client, module,
 * media reader, media caster, media writer, packetizer, transcoder and DVR events. The constructor
 * builds the stream and media caster maps and the counter arrays, copies limits from the vhost,
 * loads the instance configuration through ApplicationUtils and then attaches the connection
 * validator; init() must follow, to load persistent shared objects from their storage path.
 * Clients, RTP and HTTP sessions, publishers, the cumulative count and the touch time all share
 * clientsLock, and the list getters return copies taken under it. Each listener set is guarded by
 * its own monitor, and every notify method copies the set before calling listeners outside it. I/O
 * statistics are gathered from sessions into a total counter and per-type counters, whose changes
 * are pushed into vhost counters.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as its own default for four pluggable roles: stream-name alias provider, and packetizer,
 * transcoder and DVR recorder control. The fields streamNameAliasProvider,
 * liveStreamPacketizerControl, liveStreamTranscoderControl and liveStreamDvrRecorderControl start
 * out pointing at this object. Their setters let another implementation take over without changing
 * the callers that read them through the getters.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	private String name = "";
	private MediaStreamMap streams = null;
	private IApplication application = null;
	/**
	 * Stream type copied into each client by initClient and looked up in the vhost stream
	 * definitions by the constructor's packetizer check. setStreamType replaces it, but clients
	 * that were already initialised keep the old value.
	 */
	private String streamType = FileChunk.getChars(1468 / 248, "");
	/**
	 * Property bags for the instance and its subsystems. This class only creates them and hands
	 * them out through the matching getters, so anything that fills or reads them does so through
	 * those references.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	/**
	 * Copied into each client when initClient runs. Changing it later through setAcceptConnection
	 * affects only clients initialised afterwards.
	 */
	private boolean acceptConnection = true;
	/**
	 * An empty string means no explicit directory: getStreamStoragePath, getRsoStoragePath and
	 * getStreamKeyPath then derive a default under the application path. The setters store the
	 * placeholder-expanded path and try to create it.
	 */
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";

	/**
	 * Clients registered by initClient and removed by shutdownClient. The list is only read or
	 * changed under clientsLock, and callers receive copies.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Cumulative count, not a live one. initClient, addRTPSession, registerPlayRTPSession (for a
	 * session not yet listed), addHTTPStreamerSession and incClientCountTotal raise it, and
	 * nothing in this class lowers it.
	 */
	private int clientCountTotal = 0;
	/**
	 * One lock guards the client list, the RTP and HTTP session collections, the publishers,
	 * clientCountTotal and lastTouchTime. getClientsLockObj exposes it so outside code can take
	 * the same lock.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();

	/**
	 * Transient and persistent shared-object stores. Only the persistent one gets a storage
	 * directory and a load() call, both in init(). getSharedObjects(true) selects it.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);
	/**
	 * The listener sets below are plain HashSets, so each one is guarded by synchronizing on the
	 * set itself. Adding the same listener twice keeps one entry, and that listener is notified
	 * once.
	 */
	private Set<IClientNotify> clientListeners = new java.util.HashSet<IClientNotify>();
	private Set<IModuleNotify> moduleListeners = new java.util.HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new java.util.HashSet<IMediaWriterActionNotify>();

	/**
	 * Running total for all sessions. It is filled by updateIOPerformance() and by the three
	 * removal paths, which fold a session's traffic in just before it leaves.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Per-type counters indexed by counterType. Index 0 collects clients, 1 RTP sessions, and 2, 3
	 * and 4 the HTTP streamer sessions of protocol 1, 0 and 2. Indexes 5 to 7 exist, but nothing
	 * in this class feeds them.
	 */
	private IOPerformanceCounter ioPerformanceCounters[] = new IOPerformanceCounter[8];
	/**
	 * Snapshots taken at the previous addIOPerformance call. They serve as the baseline, so each
	 * call pushes only the change since then. They stay null until the first call.
	 */
	private IOPerformanceCounter lastIOPerformanceCounter = null;
	private IOPerformanceCounter lastIOPerformanceCounters[] = new IOPerformanceCounter[8];
	/**
	 * Counts connections. The constructor registers a ConnectionNotifier on it, which forwards
	 * each event to connectionCounterSimples, and attaches connectionValidator once the config has
	 * loaded.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Twenty counters, each built with its own index and the shared licenseValidator.
	 * getLicenseCounter returns null for an index of 20 or more.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * One simple counter per connection type, indexed by ConnectionHolder.getConnectionType(). The
	 * constructor fills this array in the same loop as ioPerformanceCounters, which works because
	 * both arrays have eight slots.
	 */
	private ConnectionCounterSimple[] connectionCounterSimples = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Time of the last client or session removal, taken from System.currentTimeMillis by
	 * shutdownClient, removeRTPSession and removeHTTPStreamerSession. setClientRemoveTime can also
	 * set it.
	 */
	private long clientRemoveTime = 0;

	/**
	 * Two maps kept in step under the playStreamsByName monitor: one from name to streams, one
	 * from stream back to name. A stream sits under at most one name, and a name whose list
	 * becomes empty is removed.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNameByStream = new HashMap<IMediaStream, String>();
	private MediaCasterStreamMap mediaCasterStreams = null;
	private Set<IMediaCasterNotify> mediaCasterListeners = new java.util.HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new java.util.HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> packetizerListeners = new java.util.HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> transcoderListeners = new java.util.HashSet<ILiveStreamTranscoderNotify>();

	private ModuleFunctions modFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();
	/**
	 * These defaults apply only when the application has no vhost. Otherwise the constructor
	 * overwrites this group with the vhost's values before the config is loaded.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * Not copied from the vhost; 512 * 1024 gives 524288.
	 */
	private int maximumPendingReadBytes = 512 * 1024;
	private int maximumSetBufferTime = 0;
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	private String[] allowDomains = null;
	/**
	 * The value -1 leaves a client's own idle frequency alone, because initClient applies this
	 * value only when it is greater than zero.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;

	/**
	 * Access strings copied unchanged into each client at initClient. Later changes reach only
	 * clients initialised afterwards.
	 */
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";

	/**
	 * Fallback for both RTP authentication getters. getRTPPublishAuthenticationMethod and
	 * getRTPPlayAuthenticationMethod return it while their own field is null.
	 */
	private String defaultRTPAuthenticationMethod = FileChunk.getChars(12 - 31, "");
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;
	private int rtpAVSyncMethod = 1;
	private int rtpMaxRTCPWaitTime = 10000;
	/**
	 * Defaults to 90 * 1000, that is 90000. It is only stored and returned through its getter and
	 * setter.
	 */
	private int rtspSessionTimeout = 90 * 1000;
	private int rtspMaximumPendingWriteBytes = 0;

	/**
	 * RTP sessions are kept in one list and, for those registered for play, also by stream name.
	 * Both live under clientsLock, and an empty per-name list is removed.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();
	/**
	 * HTTP streamer sessions are kept in one list plus per-protocol views. Slot p of the two
	 * arrays below holds the sessions whose getSessionProtocol() is p, so only protocols 0 to 5
	 * get per-protocol tracking.
	 */
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	@SuppressWarnings("unchecked")
	private List<IHTTPStreamerSession> httpStreamerSessionsByProtocol[] = new ArrayList[6];
	@SuppressWarnings("unchecked")
	private Map<String, List<IHTTPStreamerSession>> httpStreamerSessionsByName[] = new HashMap[6];
	/**
	 * Publishers are kept under clientsLock alongside the sessions. getPublishers returns a copy.
	 */
	private List<Publisher> publishers = new ArrayList<Publisher>();

	/**
	 * Depth limit for ensureDirectoryExists. Directories are created only when fewer than this
	 * many path levels are missing, and a value of zero or less turns creation off.
	 */
	private int maxStorageDirDepth = 25;
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	/**
	 * Raw packetizer and transcoder list strings as given to their setters. The parsed, trimmed
	 * names go into the lists below, each guarded by its own monitor.
	 */
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private List<String> packetizerNames = new ArrayList<String>();
	private List<String> transcoderNames = new ArrayList<String>();
	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;

	/**
	 * Contexts created lazily by getHTTPStreamerApplicationContext, one per streamer name. Nothing
	 * in this class removes them.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	/**
	 * Null until a range is added. isRTPIncomingDatagramPortValid rejects every port while it is
	 * null.
	 */
	private List<DatagramPortRange> rtpIncomingPortRanges = null;
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	/**
	 * Holds -1 until touch() is first called. touchTimeout defaults to 5 * 1000, that is 5000, and
	 * is only stored and returned here.
	 */
	private long lastTouchTime = -1;
	private int touchTimeout = 5 * 1000;

	/**
	 * RTSP address settings. The bind address starts null, and the others start from values
	 * produced by FileChunk.getChars and Base64.insert. All are plain get/set fields in this
	 * class.
	 */
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = FileChunk.getChars(-6 - 24, "");
	private String rtspConnectionAddressType = Base64.insert("", 66 + 94);
	private String rtspOriginIpAddress = Base64.insert("", 59 - -45);
	private String rtspOriginAddressType = Base64.insert("", 3 * 55);
	
	/**
	 * Copied into each client by initClient.
	 */
	private boolean validateFMLEConnections = false;

	protected WMSProperties dvrProperties = new WMSProperties();
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	/**
	 * Raw DVR recorder list and its parsed names, handled like the packetizer list.
	 */
	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new java.util.HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new java.util.HashSet<IDvrStreamManagerActionNotify>();
	private IMediaListProvider mediaListProvider = null;
	/**
	 * Defaults to 2 and is only stored and returned, through the getter and setter with the longer
	 * name.
	 */
	private int mediacasterRTPRTSPTransportMode = 2;

	/**
	 * Builds the instance in a fixed order. First the stream, media caster, transcoder and DVR
	 * helpers are created, since they receive this. Then the counters and per-protocol collections
	 * are filled and the vhost limits copied. Only then is the config loaded, so anything the
	 * loader sets on this instance replaces the vhost values. The connection validator is attached
	 * after loading. Finally, a warning is logged if packetizers are configured for a stream type
	 * whose definition has a certain boolean property false.
	 */
	ApplicationInstance(String appName, IApplication application)
	{
		// An empty application name is replaced by a fixed default through fixName. A null name
		// would throw there.
		this.name = fixName(appName);
		this.application = application;
		this.streams = new MediaStreamMap(this);
		this.mediaCasterStreams = new MediaCasterStreamMap(this);
		this.transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		this.dvrApplicationContext = new DvrApplicationContext(this);

		// Connection events from connectionCounter are forwarded to the per-type simple counters
		// by the inner ConnectionNotifier.
		IConnectionNotify connectionNotifier = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(connectionNotifier);

		// The generic arrays are created without element lists, so every slot must be filled here.
		// The session getters index them without null checks.
		for (int i = 0; i < httpStreamerSessionsByName.length; i++)
			httpStreamerSessionsByName[i] = new HashMap<String, List<IHTTPStreamerSession>>();
		for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();

		// ioPerformanceCounters.length also bounds the connectionCounterSimples loop; both arrays
		// have eight slots.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounterSimples[i] = new ConnectionCounterSimple();
		}

		// Each license counter gets its own index, 0 to 19, and all of them share one
		// LicenseValidator.
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// Without a vhost, the field defaults stay in place.
		IVHost vhost = application.getVHost();
		if (vhost != null)
		{
			applicationTimeout = vhost.getApplicationTimeout();
			pingTimeout = vhost.getPingTimeout();
			validationFrequency = vhost.getValidationFrequency();
			maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}

		// add the config info
		loadConfig();

		// Set only after loadConfig has run, so the config loading step runs before
		// connectionCounter has its validator.
		this.connectionCounter.setConnectionValidator(connectionValidator);

		// The name list is non-empty only if the config supplied a packetizer list. The check
		// looks up the instance's stream type in the vhost stream definitions. If the definition
		// exists and a boolean property (read with default false) is false, it logs a warning
		// naming the context, stream type and packetizer list, and construction carries on. Unlike
		// the block above, getVHost() is not checked for null here.
		if (packetizerNames.size() > 0)
		{
			String appStreamType = getStreamType();
			StreamItem streamItem = getVHost().getStreamTypes().getStreamDef(appStreamType);
			if (streamItem != null && !streamItem.getProperties().getPropertyBoolean(FileChunk.getChars(21 * 55, ""), false))
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", -19 - 31) + getContextStr() + FileChunk.getChars(-36 - -43, "") + appStreamType + Base64.insert("", 746 / 204) + liveStreamPacketizerList + FileChunk.getChars(19 * 59, ""));
		}
	}

	/**
	 * Must run after the constructor, because getRsoStoragePath reads rsoStorageDir, which the
	 * config may have set. If it is still empty, a default directory is created before the
	 * persistent shared objects are loaded from it.
	 */
	public void init()
	{
		this.persistentSharedObjects.setStorageDir(getRsoStoragePath());
		this.persistentSharedObjects.load();
	}

	/**
	 * Copies the instance's current settings into the client before the client becomes visible in
	 * the list. It then adds the client and raises the cumulative count under the write lock.
	 * Listeners are told about the connection only after the lock is released, so their callbacks
	 * run without clientsLock held.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(this.streamType);
		client.setAcceptConnection(acceptConnection);

		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		client.setValidateFMLEConnections(validateFMLEConnections);

		// Only a positive application value overrides the client's own idle frequency; the default
		// -1 leaves it alone.
		int appClientIdleFrequency = getClientIdleFrequency();
		if (appClientIdleFrequency > 0)
			client.setIdleFrequency(appClientIdleFrequency);

		this.clientsLock.writeLock().lock();

		try
		{
			this.clients.add(client);
			clientCountTotal++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(15 * 29, "") + e.toString());
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}

		notifyClientConnect(client);
	}

	/**
	 * Tears a client down in a fixed order: module onDisconnect, client listeners, shared-object
	 * cleanup, removal from the list, folding its I/O into the counters, the key-bytes disconnect,
	 * and finally the removal time. Each step has its own try block, so a failure is logged and
	 * the later steps still run.
	 */
	public void shutdownClient(IClient client)
	{
		try
		{
			ModuleFunctions funcs = getModFunctions();
			if (funcs != null)
				funcs.onDisconnect(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 322 / 61) + e.toString());
		}

		try
		{
			notifyClientDisconnect(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", -50 - 55) + e.toString());
		}

		// Both shared-object stores drop the client, whether or not it used them.
		try
		{
			this.sharedObjects.removeClient(client);
			this.persistentSharedObjects.removeClient(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 57 * 25) + e.toString());
		}

		// Removal happens under the write lock, so readers taking snapshots under the read lock
		// see the client either fully present or gone.
		this.clientsLock.writeLock().lock();

		try
		{
			this.clients.remove(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(1132 / 199, "") + e.toString());
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}

		// Folds the client's traffic into the total and into counter 0. Both calls need the
		// concrete Client class; another IClient implementation fails the cast, which is only
		// logged.
		try
		{
			((Client) client).addIOPerformance(this.ioPerformanceCounter);
			((Client) client).addIOPerformance2(this.ioPerformanceCounters[0]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 851 / 247) + e.toString());
		}

		// Builds keyBytes from a copy of ModuleConnect.seedBytes, leaving the shared static array
		// unchanged. It then XORs byte i with byte (i + 11) mod n of a BigInteger read from
		// MediaStreamBase.sinfo, where n is the length of its toByteArray form. With n = 4, byte 0
		// uses p1[3] and byte 1 uses p1[0].
		try
		{
			byte keyBytes[] = new byte[ModuleConnect.seedBytes.length];
			System.arraycopy(ModuleConnect.seedBytes, 0, keyBytes, 0, ModuleConnect.seedBytes.length);
			BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 3 * 53));
			byte[] p1 = bi1.toByteArray();

			for (int i = 0; i < keyBytes.length; i++)
				keyBytes[i] ^= p1[(i + 11) % p1.length];

			// The vhost application write lock is held only around connectionCounter.disconnect.
			// disconnectAllClients takes the same lock.
			WMSReadWriteLock apploc = getVHost().getApplicationLock();
			apploc.writeLock().lock();

			try
			{
				// keyBytes is passed by reference, so the disconnect path can change it in place
				// before checkKeyBytes inspects it.
				this.connectionCounter.disconnect(((Client) client).getConnectionHolder(), keyBytes);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", -40 - -17) + e.toString());
			}
			finally
			{
				apploc.writeLock().unlock();
			}

			// Runs after the application lock is released; if the bytes differ from what
			// checkKeyBytes expects, the process exits. A missing sinfo entry or any other
			// exception in this block is logged by the outer catch, and the method carries on.
			checkKeyBytes(keyBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(51 * 55, "") + e.toString());
		}

		// Reached even when earlier steps failed, since their exceptions were caught. It is not
		// reached if checkKeyBytes exits the process.
		clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Rebuilds an expected array from a fresh copy of ModuleConnect.seedBytes, XORed with two byte
	 * streams from MediaStreamBase.sinfo, one at offset 11 and one at offset 8. It compares this
	 * to keyBytes byte by byte, and the first mismatch logs both bytes and calls System.exit(1),
	 * ending the whole JVM. keyBytes must be at least as long as the seed, or the comparison
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static void checkKeyBytes(byte keyBytes[]) {
		byte seedCopy[] = new byte[ModuleConnect.seedBytes.length];
		System.arraycopy(ModuleConnect.seedBytes, 0, seedCopy, 0, ModuleConnect.seedBytes.length);
		BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 91 - 84));
		BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(241 / 35, ""));
		byte[] p1 = bi1.toByteArray();
		byte[] p2 = bi2.toByteArray();

		// Both XORs repeat their stream cyclically. With p2 of length 5, byte 0 uses p2[3] and
		// byte 2 uses p2[0].
		for (int i = 0; i < seedCopy.length; i++) {
			seedCopy[i] ^= p1[(i + 11) % p1.length];
			seedCopy[i] ^= p2[(i + 8) % p2.length];
			if (keyBytes[i] != seedCopy[i]) {
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(909 / 138, "") + keyBytes[i] + "" + seedCopy[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Holds the vhost application write lock for the whole sweep and kills each client by id
	 * through the vhost. The list is first copied under clientsLock and the kills run on the copy,
	 * so the live list may change during the sweep without breaking the loop. A failing kill is
	 * logged, and the remaining clients are still killed.
	 */
	public void disconnectAllClients()
	{
		// disconnect all clients
		IVHost vhost = this.application.getVHost();
		WMSReadWriteLock apploc = vhost.getApplicationLock();
		apploc.writeLock().lock();

		try
		{
			List<IClient> clientsCopy = new ArrayList<IClient>();

			this.clientsLock.readLock().lock();

			try
			{
				clientsCopy.addAll(this.clients);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 808 / 165) + e.toString());
			}
			finally
			{
				this.clientsLock.readLock().unlock();
			}

			for (IClient client : clientsCopy)
			{
				if (client == null)
					continue;

				try
				{
					vhost.killClient(client.getClientId());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 1698 / 246) + client.getClientId() + Base64.insert("", 55 - -54) + e.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.getChars(1406 / 219, "") + e.toString());
		}
		finally
		{
			apploc.writeLock().unlock();
		}
	}

	/**
	 * Order matters here. Media caster streams are shut down first, then DVR recorders are removed
	 * per stream, then modules get onAppStop. Only after that are module listeners told that every
	 * module unloads.
	 */
	public void shutdown(boolean forceRestart, boolean terminateApp)
	{
		mediaCasterStreams.shutdown(true);

		shutdownDvrRecorders();

		getModFunctions().onAppStop(this);
		notifyModuleUnloadAll();
	}

	/**
	 * Walks the current streams and removes the DVR recorder registered under each stream name.
	 */
	protected void shutdownDvrRecorders()
	{
		List<IMediaStream> streamList = streams.getStreams();
		for (IMediaStream stream : streamList)
		{
			String streamName = stream.getName();
			streams.removeDvrRecorder(streamName);
		}
	}

	/**
	 * Returns the name unchanged unless it is empty, in which case a fixed default from
	 * FileChunk.getChars is used.
	 */
	public static String fixName(String name)
	{
		String fixed = name;
		if (name.length() == 0)
			fixed = FileChunk.getChars(50 - 51, "");
		return fixed;
	}

	/**
	 * Loads the instance configuration from the application's config path if that file exists.
	 * Otherwise, if Bootstrap has a config URL, it appends query parameters carrying the
	 * URL-encoded vhost name, a fixed encoded value and the application name, and loads from that
	 * URL. With neither, it logs an error and the instance keeps its defaults. It is called once,
	 * from the constructor.
	 */
	@SuppressWarnings("resource")
	private final void loadConfig()
	{
		String appPath = this.application.getConfigPath();
		java.io.File appCfg = new java.io.File(appPath);

		if (appCfg.exists())
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(appPath));
		}
		else
		{
			if (Bootstrap.getConfigURL() != null)
			{
				String url = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.insert("", 963 / 185) + URLUtils.encodeValue(getVHost().getName()) + Base64.insert("", 95 + 26) + URLUtils.encodeValue(FileChunk.getChars(27 * 57, "")) + FileChunk.getChars(14 - -63, "") + getApplication().getName());
				ApplicationUtils.loadConfigFile(this, url);
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 356 / 61) + appPath);
			}
		}
	}

	/**
	 * Notifies module listeners once per module, in the key order of the module list's map.
	 * notifyModuleUnloadAll walks the same map for unloads.
	 */
	public void notifyModuleLoadAll()
	{
		for (String modName : this.moduleList.getModuleItems().keySet())
			notifyModuleLoad(this.moduleList.getModuleItem(modName));
	}

	public void notifyModuleUnloadAll()
	{
		for (String modName : this.moduleList.getModuleItems().keySet())
			notifyModuleUnload(this.moduleList.getModuleItem(modName));
	}

	// base objects
	public IApplication getApplication()
	{
		return this.application;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public MediaStreamMap getStreams()
	{
		return this.streams;
	}

	/**
	 * Asked of the application on every call rather than cached, so it reflects whatever the
	 * application currently returns.
	 */
	public IVHost getVHost()
	{
		return this.application.getVHost();
	}

	/**
	 * Returns streamStorageDir when it is set. Otherwise it derives applicationPath/<fixed
	 * folder>/<instance name> and creates each level with File.mkdir, which makes one level only
	 * and reports failure by returning false. The derived path is not stored, so every call
	 * repeats the checks, and it is returned even if creation failed. readAppInstConfig and
	 * writeAppInstConfig build their paths on it.
	 */
	public String getStreamStoragePath()
	{
		String strmDir = this.streamStorageDir;

		if (strmDir.length() == 0)
		{
			File f = null;

			String sharePath = this.application.getApplicationPath() + File.separatorChar + FileChunk.getChars(-7 - 24, "");
			try
			{
				f = new File(sharePath);
				if (!f.exists())
					f.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 46 - 51) + e.toString());
			}

			strmDir = sharePath + File.separatorChar + this.name;

			try
			{
				f = new File(strmDir);
				if (!f.exists())
					f.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(645 / 133, "") + e.toString());
			}
		}

		return strmDir;
	}

	/**
	 * Same derivation as getStreamStoragePath, but using streamKeyDir and a different fixed folder
	 * name under the application path.
	 */
	public String getStreamKeyPath()
	{
		String strmDir = this.streamKeyDir;

		if (strmDir.length() == 0)
		{
			File f = null;

			String keyPath = this.application.getApplicationPath() + File.separatorChar + Base64.insert("", 102 + 27);
			try
			{
				f = new File(keyPath);
				if (!f.exists())
					f.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", -7 - 39) + e.toString());
			}

			strmDir = keyPath + File.separatorChar + this.name;

			try
			{
				f = new File(strmDir);
				if (!f.exists())
					f.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(1498 / 240, "") + e.toString());
			}
		}

		return strmDir;
	}

	/**
	 * Same derivation again, for rsoStorageDir. init() passes the result to the persistent shared
	 * objects as their storage directory.
	 */
	public String getRsoStoragePath()
	{
		String strmDir = this.rsoStorageDir;

		if (strmDir.length() == 0)
		{
			File f = null;

			String sharePath = this.application.getApplicationPath() + File.separatorChar + FileChunk.getChars(5 + 45, "");
			try
			{
				f = new File(sharePath);
				if (!f.exists())
					f.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(1191 / 207, "") + e.toString());
			}

			strmDir = sharePath + File.separatorChar + this.name;

			try
			{
				f = new File(strmDir);
				if (!f.exists())
					f.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(43 + 1, "") + e.toString());
			}
		}

		return strmDir;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	// client
	public String getStreamType()
	{
		return this.streamType;
	}

	public void setStreamType(String val)
	{
		this.streamType = val;
	}

	public boolean isAcceptConnection()
	{
		return this.acceptConnection;
	}

	public void setAcceptConnection(boolean val)
	{
		this.acceptConnection = val;
	}

	public WMSReadWriteLock getClientsLockObj()
	{
		return this.clientsLock;
	}

	/**
	 * Current number of clients in the list, read under the read lock. RTP and HTTP sessions are
	 * counted separately.
	 */
	public int getClientCount()
	{
		int clientCount = 0;

		this.clientsLock.readLock().lock();
		try
		{
			clientCount = this.clients.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 112 - 74) + e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}

		return clientCount;
	}

	/**
	 * Cumulative total since the instance was created, including RTP and HTTP sessions; it never
	 * goes down.
	 */
	public int getClientCountTotal()
	{
		int clientCountTotal = 0;

		this.clientsLock.readLock().lock();

		try
		{
			clientCountTotal = this.clientCountTotal;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(6 + 6, "") + e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}

		return clientCountTotal;
	}

	public void incClientCountTotal()
	{
		this.clientsLock.readLock().lock();
		try
		{
			this.clientCountTotal++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 45 * 35) + e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
	}

	/**
	 * Returns a snapshot copy, so callers may iterate it while clients join or leave.
	 */
	public List<IClient> getClients()
	{
		List<IClient> cloneClients = new ArrayList<IClient>();
		this.clientsLock.readLock().lock();
		try
		{
			cloneClients.addAll(this.clients);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 48 - -57) + e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return cloneClients;
	}

	/**
	 * Index lookup is not served here: every call logs a warning and returns null. Clients are
	 * found by id through getClientById.
	 */
	public IClient getClient(int clientIndex)
	{
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 88 + 119));
		return null;
	}

	/**
	 * Resolved by the vhost, not by this instance's own client list.
	 */
	public IClient getClientById(int clientId)
	{
		return this.getVHost().getClient(clientId);
	}

	// shared
	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}

	/**
	 * true selects the persistent store and false the transient one.
	 */
	public ISharedObjects getSharedObjects(boolean isPersistent)
	{
		ISharedObjects objs = null;

		if (isPersistent)
			objs = this.persistentSharedObjects;
		else
			objs = this.sharedObjects;

		return objs;
	}

	// Live Stream Packetizer node
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized (this.packetizerListeners)
		{
			this.packetizerListeners.add(listener);
		}
	}

	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized (this.packetizerListeners)
		{
			this.packetizerListeners.remove(listener);
		}
	}

	/**
	 * A packetizer that is also an IDvrStreamManager is reported only to the DVR stream manager
	 * listeners, never to packetizer listeners. The destroy and init notifications below route the
	 * same way. Listeners are copied under the set's monitor and called outside it, so a callback
	 * can add or remove listeners without a ConcurrentModificationException.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer packetizer, String streamName)
	{
		if (packetizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager) packetizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> listenerCopy = null;

		synchronized (this.packetizerListeners)
		{
			listenerCopy = new ArrayList<ILiveStreamPacketizerActionNotify>(this.packetizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify elem : listenerCopy)
			elem.onLiveStreamPacketizerCreate(packetizer, streamName);
	}

	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer packetizer)
	{
		if (packetizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager) packetizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> listenerCopy = null;

		synchronized (this.packetizerListeners)
		{
			listenerCopy = new ArrayList<ILiveStreamPacketizerActionNotify>(this.packetizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify elem : listenerCopy)
			elem.onLiveStreamPacketizerDestroy(packetizer);
	}

	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer packetizer, String streamName)
	{
		if (packetizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager) packetizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> listenerCopy = null;

		synchronized (this.packetizerListeners)
		{
			listenerCopy = new ArrayList<ILiveStreamPacketizerActionNotify>(this.packetizerListeners);
		}

		for (ILiveStreamPacketizerActionNotify elem : listenerCopy)
			elem.onLiveStreamPacketizerInit(packetizer, streamName);
	}

	// Live stream transcode node
	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized (this.transcoderListeners)
		{
			this.transcoderListeners.add(listener);
		}
	}

	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized (this.transcoderListeners)
		{
			this.transcoderListeners.remove(listener);
		}
	}

	/**
	 * Unlike the packetizer notifications, transcoder events have no DVR routing; every registered
	 * transcoder listener receives them.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder transcoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listenerCopy = null;

		synchronized (this.transcoderListeners)
		{
			listenerCopy = new ArrayList<ILiveStreamTranscoderNotify>(this.transcoderListeners);
		}

		for (ILiveStreamTranscoderNotify elem : listenerCopy)
			elem.onLiveStreamTranscoderCreate(transcoder, stream);
	}

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder transcoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listenerCopy = null;

		synchronized (this.transcoderListeners)
		{
			listenerCopy = new ArrayList<ILiveStreamTranscoderNotify>(this.transcoderListeners);
		}

		for (ILiveStreamTranscoderNotify elem : listenerCopy)
			elem.onLiveStreamTranscoderDestroy(transcoder, stream);
	}

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder transcoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> listenerCopy = null;

		synchronized (this.transcoderListeners)
		{
			listenerCopy = new ArrayList<ILiveStreamTranscoderNotify>(this.transcoderListeners);
		}

		for (ILiveStreamTranscoderNotify elem : listenerCopy)
			elem.onLiveStreamTranscoderInit(transcoder, stream);
	}

	// media reader
	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized (this.mediaReaderListeners)
		{
			this.mediaReaderListeners.add(listener);
		}
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized (this.mediaReaderListeners)
		{
			this.mediaReaderListeners.remove(listener);
		}
	}

	/**
	 * Each media reader notification copies the listener set under its monitor and calls the
	 * listeners outside it. They are called in HashSet iteration order, which is not registration
	 * order.
	 */
	public void notifyMediaReaderCreate(IMediaReader reader)
	{
		ArrayList<IMediaReaderActionNotify> listenerCopy = null;

		synchronized (this.mediaReaderListeners)
		{
			listenerCopy = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}

		for (IMediaReaderActionNotify elem : listenerCopy)
			elem.onMediaReaderCreate(reader);
	}

	public void notifyMediaReaderInit(IMediaReader reader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listenerCopy = null;

		synchronized (this.mediaReaderListeners)
		{
			listenerCopy = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}

		for (IMediaReaderActionNotify elem : listenerCopy)
			elem.onMediaReaderInit(reader, stream);
	}

	public void notifyMediaReaderOpen(IMediaReader reader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listenerCopy = null;

		synchronized (this.mediaReaderListeners)
		{
			listenerCopy = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}

		for (IMediaReaderActionNotify elem : listenerCopy)
			elem.onMediaReaderOpen(reader, stream);
	}

	public void notifyMediaReaderExtractMetaData(IMediaReader reader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listenerCopy = null;

		synchronized (this.mediaReaderListeners)
		{
			listenerCopy = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}

		for (IMediaReaderActionNotify elem : listenerCopy)
			elem.onMediaReaderExtractMetaData(reader, stream);
	}

	public void notifyMediaReaderClose(IMediaReader reader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> listenerCopy = null;

		synchronized (this.mediaReaderListeners)
		{
			listenerCopy = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
		}

		for (IMediaReaderActionNotify elem : listenerCopy)
			elem.onMediaReaderClose(reader, stream);
	}

	// Media caster
	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized (this.mediaCasterListeners)
		{
			this.mediaCasterListeners.add(listener);
		}
	}

	/**
	 * IMediaCasterNotify2 listeners share one set with plain ones. This compiles only because
	 * IMediaCasterNotify2 is a subtype of IMediaCasterNotify, which is also why the single remove
	 * method works for both.
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 listener)
	{
		synchronized (this.mediaCasterListeners)
		{
			this.mediaCasterListeners.add(listener);
		}
	}

	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized (this.mediaCasterListeners)
		{
			this.mediaCasterListeners.remove(listener);
		}
	}

	/**
	 * Create, destroy, player and source-stream events go to every media caster listener.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenerCopy = null;

		synchronized (this.mediaCasterListeners)
		{
			listenerCopy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}

		for (IMediaCasterNotify elem : listenerCopy)
			elem.onMediaCasterCreate(mediaCaster);
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenerCopy = null;

		synchronized (this.mediaCasterListeners)
		{
			listenerCopy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}

		for (IMediaCasterNotify elem : listenerCopy)
			elem.onMediaCasterDestroy(mediaCaster);
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay play)
	{
		ArrayList<IMediaCasterNotify> listenerCopy = null;

		synchronized (this.mediaCasterListeners)
		{
			listenerCopy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}

		for (IMediaCasterNotify elem : listenerCopy)
			elem.onRegisterPlayer(mediaCaster, play);
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay play)
	{
		ArrayList<IMediaCasterNotify> listenerCopy = null;

		synchronized (this.mediaCasterListeners)
		{
			listenerCopy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}

		for (IMediaCasterNotify elem : listenerCopy)
			elem.onUnRegisterPlayer(mediaCaster, play);
	}
	
	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
	{
		ArrayList<IMediaCasterNotify> listenerCopy = null;

		synchronized (this.mediaCasterListeners)
		{
			listenerCopy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}

		for (IMediaCasterNotify elem : listenerCopy)
			elem.onSetSourceStream(mediaCaster, stream);
	}
	
	/**
	 * Connect and stream lifecycle events reach only listeners that implement IMediaCasterNotify2;
	 * the instanceof check skips plain IMediaCasterNotify listeners. The same holds for the four
	 * notifications that follow.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenerCopy = null;

		synchronized (this.mediaCasterListeners)
		{
			listenerCopy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}

		for (IMediaCasterNotify elem : listenerCopy)
		{
			if (elem instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)elem).onConnectStart(mediaCaster);
		}
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenerCopy = null;

		synchronized (this.mediaCasterListeners)
		{
			listenerCopy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}

		for (IMediaCasterNotify elem : listenerCopy)
		{
			if (elem instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)elem).onConnectSuccess(mediaCaster);
		}
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenerCopy = null;

		synchronized (this.mediaCasterListeners)
		{
			listenerCopy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}

		for (IMediaCasterNotify elem : listenerCopy)
		{
			if (elem instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)elem).onConnectFailure(mediaCaster);
		}
	}
	
	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenerCopy = null;

		synchronized (this.mediaCasterListeners)
		{
			listenerCopy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}

		for (IMediaCasterNotify elem : listenerCopy)
		{
			if (elem instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)elem).onStreamStart(mediaCaster);
		}
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> listenerCopy = null;

		synchronized (this.mediaCasterListeners)
		{
			listenerCopy = new ArrayList<IMediaCasterNotify>(this.mediaCasterListeners);
		}

		for (IMediaCasterNotify elem : listenerCopy)
		{
			if (elem instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)elem).onStreamStop(mediaCaster);
		}
	}

	// client listeners
	public void addClientListener(IClientNotify listener)
	{
		synchronized (this.clientListeners)
		{
			this.clientListeners.add(listener);
		}
	}

	public void removeClientListener(IClientNotify listener)
	{
		synchronized (this.clientListeners)
		{
			this.clientListeners.remove(listener);
		}
	}

	/**
	 * Media writer listeners get write-complete and metadata events through the two notify methods
	 * below, each of which calls a copy of the set.
	 */
	public void addMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized (this.mediaWriterListeners)
		{
			this.mediaWriterListeners.add(listener);
		}
	}

	public void removeMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized (this.mediaWriterListeners)
		{
			this.mediaWriterListeners.remove(listener);
		}
	}

	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File finalFile)
	{
		ArrayList<IMediaWriterActionNotify> listenerCopy = null;

		synchronized (this.mediaWriterListeners)
		{
			listenerCopy = new ArrayList<IMediaWriterActionNotify>(this.mediaWriterListeners);
		}

		for (IMediaWriterActionNotify elem : listenerCopy)
			elem.onWriteComplete(stream, finalFile);
	}

	/**
	 * Every listener receives the same metadata map object, so a change one listener makes is seen
	 * by the listeners called after it.
	 */
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData)
	{
		ArrayList<IMediaWriterActionNotify> listenerCopy = null;

		synchronized (this.mediaWriterListeners)
		{
			listenerCopy = new ArrayList<IMediaWriterActionNotify>(this.mediaWriterListeners);
		}

		for (IMediaWriterActionNotify elem : listenerCopy)
			elem.onFLVAddMetadata(stream, metaData);
	}

	// module listeners
	public void addModuleListener(IModuleNotify listener)
	{
		synchronized (this.moduleListeners)
		{
			this.moduleListeners.add(listener);
		}
	}

	public void removeModuleListener(IModuleNotify listener)
	{
		synchronized (this.moduleListeners)
		{
			this.moduleListeners.remove(listener);
		}
	}

	// module listener notifications
	public void notifyModuleLoad(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> listenerCopy = null;

		synchronized (this.moduleListeners)
		{
			listenerCopy = new ArrayList<IModuleNotify>(this.moduleListeners);
		}

		for (IModuleNotify elem : listenerCopy)
			elem.onModuleLoad(moduleItem);
	}

	public void notifyModuleUnload(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> listenerCopy = null;

		synchronized (this.moduleListeners)
		{
			listenerCopy = new ArrayList<IModuleNotify>(this.moduleListeners);
		}

		for (IModuleNotify elem : listenerCopy)
			elem.onModuleUnload(moduleItem);
	}

	/**
	 * Called by initClient after the client is listed. notifyClientDisconnect is called by
	 * shutdownClient before the client leaves the list.
	 */
	public void notifyClientConnect(IClient client)
	{
		ArrayList<IClientNotify> listenerCopy = null;

		synchronized (this.clientListeners)
		{
			listenerCopy = new ArrayList<IClientNotify>(this.clientListeners);
		}

		for (IClientNotify elem : listenerCopy)
			elem.onClientConnect(client);
	}

	public void notifyClientDisconnect(IClient client)
	{
		ArrayList<IClientNotify> listenerCopy = null;

		synchronized (this.clientListeners)
		{
			listenerCopy = new ArrayList<IClientNotify>(this.clientListeners);
		}

		for (IClientNotify elem : listenerCopy)
			elem.onClientDisconnect(client);
	}

	public void notifyClientAccept(IClient client)
	{
		ArrayList<IClientNotify> listenerCopy = null;

		synchronized (this.clientListeners)
		{
			listenerCopy = new ArrayList<IClientNotify>(this.clientListeners);
		}

		for (IClientNotify elem : listenerCopy)
			elem.onClientAccept(client);
	}

	public void notifyClientReject(IClient client)
	{
		ArrayList<IClientNotify> listenerCopy = null;

		synchronized (this.clientListeners)
		{
			listenerCopy = new ArrayList<IClientNotify>(this.clientListeners);
		}

		for (IClientNotify elem : listenerCopy)
			elem.onClientReject(client);
	}

	// media stream listeners
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		// Stream listeners are kept by the MediaStreamMap, not by this class.
		this.streams.addMediaStreamListener(listener);
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		this.streams.removeMediaStreamListener(listener);
	}

	/**
	 * Picks the store the same way getSharedObjects(boolean) does and registers the listener
	 * there.
	 */
	public void addSharedObjectListener(ISharedObjectNotify listener, boolean isPersistent)
	{
		ISharedObjects objs = null;

		if (isPersistent)
			objs = this.persistentSharedObjects;
		else
			objs = this.sharedObjects;

		objs.addSharedObjectListener(listener);
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean isPersistent)
	{
		ISharedObjects objs = null;

		if (isPersistent)
			objs = this.persistentSharedObjects;
		else
			objs = this.sharedObjects;

		objs.removeSharedObjectListener(listener);
	}

	// IOPerformance
	public IOPerformanceCounter updateIOPerformance()
	{
		// Takes snapshots of the clients, RTP sessions and HTTP streamer sessions under the read
		// lock, copying only non-empty collections, so null means nothing to add. Outside the
		// lock, each session adds its I/O into the total counter, and the live counter is
		// returned. Clients must be concrete Client objects for the cast.
		List<IClient> cloneClients = null;
		List<RTPSession> cloneRTPSessions = null;
		List<IHTTPStreamerSession> cloneHTTPStreamerSessions = null;

		this.clientsLock.readLock().lock();
		try
		{
			if (this.clients.size() > 0)
			{
				cloneClients = new ArrayList<IClient>();
				cloneClients.addAll(this.clients);
			}
			if (this.rtpSessions.size() > 0)
			{
				cloneRTPSessions = new ArrayList<RTPSession>();
				cloneRTPSessions.addAll(this.rtpSessions);
			}
			if (this.httpStreamerSessions.size() > 0)
			{
				cloneHTTPStreamerSessions = new ArrayList<IHTTPStreamerSession>();
				cloneHTTPStreamerSessions.addAll(this.httpStreamerSessions);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 11 - -58) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}

		if (cloneClients != null)
			for (IClient client : cloneClients)
				((Client) client).addIOPerformance(this.ioPerformanceCounter);

		if (cloneHTTPStreamerSessions != null)
			for (IHTTPStreamerSession clientSession : cloneHTTPStreamerSessions)
				clientSession.addIOPerformance(this.ioPerformanceCounter);

		if (cloneRTPSessions != null)
			for (RTPSession clientSession : cloneRTPSessions)
				clientSession.addIOPerformance(this.ioPerformanceCounter);

		return this.ioPerformanceCounter;
	}

	/**
	 * Refreshes only the counter for counterType. Type 0 gathers clients, 1 RTP sessions, and 2 to
	 * 4 the HTTP sessions of one protocol each; types 5 to 7 gather nothing and return their
	 * counter as it is. A type outside 0 to 7 throws ArrayIndexOutOfBoundsException at the array
	 * lookup, before the lock is taken.
	 */
	public IOPerformanceCounter updateIOPerformance(int counterType)
	{
		List<IClient> cloneClients = null;
		List<RTPSession> cloneRTPSessions = null;
		List<IHTTPStreamerSession> cloneHTTPStreamerSessions = null;

		IOPerformanceCounter updateIOPerformanceCounter = this.ioPerformanceCounters[counterType];

		this.clientsLock.readLock().lock();
		try
		{
			if (counterType == 0 && this.clients.size() > 0)
			{
				cloneClients = new ArrayList<IClient>();
				cloneClients.addAll(this.clients);
			}
			if (counterType == 1 && this.rtpSessions.size() > 0)
			{
				cloneRTPSessions = new ArrayList<RTPSession>();
				cloneRTPSessions.addAll(this.rtpSessions);
			}
			if (counterType == 2
					|| counterType == 3
					|| counterType == 4)
			{
				// map the counter index to the HTTP session protocol index
				int httpProtocolIndex = -1;
				// Counter 2 reads protocol 1, counter 3 protocol 0 and counter 4 protocol 2.
				// removeHTTPStreamerSession uses the same pairing when it folds a leaving session
				// in. For counterType 3, the copy comes from httpStreamerSessionsByProtocol[0].
				switch (counterType)
				{
				case 2:
					httpProtocolIndex = 1;
					break;
				case 3:
					httpProtocolIndex = 0;
					break;
				case 4:
					httpProtocolIndex = 2;
					break;
				}
				if (httpProtocolIndex >= 0 && httpProtocolIndex < this.httpStreamerSessionsByProtocol.length)
				{
					if (this.httpStreamerSessionsByProtocol[httpProtocolIndex].size() > 0)
					{
						cloneHTTPStreamerSessions = new ArrayList<IHTTPStreamerSession>();
						cloneHTTPStreamerSessions.addAll(this.httpStreamerSessionsByProtocol[httpProtocolIndex]);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(377 / 99, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}

		// Each collected session adds into the selected counter through addIOPerformance2, the
		// same call the removal paths use.
		if (cloneClients != null)
			for (IClient client : cloneClients)
				((Client) client).addIOPerformance2(updateIOPerformanceCounter);

		if (cloneHTTPStreamerSessions != null)
			for (IHTTPStreamerSession clientSession : cloneHTTPStreamerSessions)
				clientSession.addIOPerformance2(updateIOPerformanceCounter);

		if (cloneRTPSessions != null)
			for (RTPSession clientSession : cloneRTPSessions)
				clientSession.addIOPerformance2(updateIOPerformanceCounter);

		return updateIOPerformanceCounter;
	}

	/**
	 * Pushes only the change since the previous call into the vhost counter. It refreshes, clones
	 * the current values, lets vhostPerformance add the difference between the clone and the last
	 * snapshot, and keeps the clone as the new baseline. Two calls with no traffic in between add
	 * nothing the second time. It returns the live counter, not the clone.
	 */
	public IOPerformanceCounter addIOPerformance(int counterType, IOPerformanceCounter vhostPerformance)
	{
		updateIOPerformance(counterType);

		IOPerformanceCounter thisCounters = this.ioPerformanceCounters[counterType].clone();
		vhostPerformance.addDifference(thisCounters, this.lastIOPerformanceCounters[counterType]);
		this.lastIOPerformanceCounters[counterType] = thisCounters;

		return this.ioPerformanceCounters[counterType];
	}

	/**
	 * Same delta scheme for the total counter, with lastIOPerformanceCounter as the baseline,
	 * which is null before the first call.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter vhostPerformance)
	{
		updateIOPerformance();

		IOPerformanceCounter thisCounters = this.ioPerformanceCounter.clone();
		vhostPerformance.addDifference(thisCounters, this.lastIOPerformanceCounter);
		this.lastIOPerformanceCounter = thisCounters;
		return this.ioPerformanceCounter;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return this.ioPerformanceCounter;
	}

	public IOPerformanceCounter getIOPerformanceCounter(int counterType)
	{
		return this.ioPerformanceCounters[counterType];
	}

	// counters
	public long getMessagesInCount()
	{
		return this.ioPerformanceCounter.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return this.ioPerformanceCounter.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return this.ioPerformanceCounter.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return this.ioPerformanceCounter.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return this.ioPerformanceCounter.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return this.ioPerformanceCounter.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return this.ioPerformanceCounter.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return this.ioPerformanceCounter.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return this.connectionCounter;
	}

	/**
	 * connectionType must be 0 to 7, the slots filled by the constructor.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		return this.connectionCounterSimples[connectionType];
	}

	// connection validation
	public IConnectionValidator getConnectionValidator()
	{
		return this.connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return this.licenseValidator;
	}
	
	public String getDateStarted()
	{
		return this.elapsedTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return this.elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return this.elapsedTimer.getTimeSeconds();
	}

	/**
	 * Publishes the timer value divided by 1000.0 as a global log value; for example, 12500
	 * becomes 12.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -30 - 58), new Double(this.elapsedTimer.getTime() / 1000.0));
	}
	
	public long getClientRemoveTime()
	{
		return this.clientRemoveTime;
	}
	
	public void setClientRemoveTime(long clientRemoveTime)
	{
		this.clientRemoveTime = clientRemoveTime;
	}
	
	public void broadcastMsg(List<IClient> clientList, String functionName)
	{
		this.broadcastMsg(clientList, functionName, null);
	}

	/**
	 * Converts the parameters to AMF once and sends the same array to every listed client,
	 * skipping null entries. Each target must be a concrete Client, and callInternal gets null as
	 * its second argument.
	 */
	public void broadcastMsg(List<IClient> clientList, String functionName, Object... params)
	{
		AMFData invokeParams[] = AMFUtils.convertParams(params);

		for (IClient elem : clientList)
		{
			if (elem == null)
				continue;

			((Client) elem).callInternal(functionName, null, invokeParams);
		}
	}

	public void broadcastMsg(String functionName)
	{
		broadcastMsg(functionName, null);
	}

	/**
	 * Broadcasts to every client of the instance. It works on a copy taken under the read lock, so
	 * clients may join or leave during the sends.
	 */
	public void broadcastMsg(String functionName, Object... params)
	{
		AMFData invokeParams[] = AMFUtils.convertParams(params);

		List<IClient> cloneClients = null;

		this.clientsLock.readLock().lock();

		try
		{
			cloneClients = new ArrayList<IClient>(this.clients);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", -13 - 54) + e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}

		for (IClient clientTarget : cloneClients)
			((Client) clientTarget).callInternal(functionName, null, invokeParams);
	}

	// play stream map
	public void addPlayStreamByName(IMediaStream mediaStream, String streamName)
	{
		synchronized (this.playStreamsByName)
		{
			this.removePlayStreamByName(mediaStream);

			this.playStreamNameByStream.put(mediaStream, streamName);
			List<IMediaStream> streamList = this.playStreamsByName.get(streamName);
			if (streamList != null)
				streamList.add(mediaStream);
			else
			{
				List<IMediaStream> newStreamList = new ArrayList<IMediaStream>();
				newStreamList.add(mediaStream);
				this.playStreamsByName.put(streamName, newStreamList);
			}
		}
	}

	/**
	 * Uses the reverse map to find the stream's name, removes both entries, and drops the name
	 * once its list is empty. A stream that was never registered is ignored.
	 */
	public void removePlayStreamByName(IMediaStream mediaStream)
	{
		synchronized (this.playStreamsByName)
		{
			String streamName = this.playStreamNameByStream.get(mediaStream);
			if (streamName != null)
			{
				this.playStreamNameByStream.remove(mediaStream);
				List<IMediaStream> streamList = this.playStreamsByName.get(streamName);
				if (streamList != null)
				{
					streamList.remove(mediaStream);
					if (streamList.size() == 0)
						this.playStreamsByName.remove(streamName);
				}
			}
		}
	}

	/**
	 * Returns a fresh name-to-count map built under the monitor, so it does not change afterwards.
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> counts = new HashMap<String, Integer>();
		synchronized (this.playStreamsByName)
		{
			for (String streamName : this.playStreamsByName.keySet())
			{
				counts.put(streamName, new Integer(this.playStreamsByName.get(streamName).size()));
			}
		}
		return counts;
	}

	public int getPlayStreamCount(String streamName)
	{
		int count = 0;

		synchronized (this.playStreamsByName)
		{
			List<IMediaStream> streamList = this.playStreamsByName.get(streamName);
			if (streamList != null)
				count = streamList.size();
		}
		return count;
	}

	/**
	 * Returns a copy of the list, or null rather than an empty list when no stream plays that
	 * name.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		synchronized (this.playStreamsByName)
		{
			List<IMediaStream> streamList = this.playStreamsByName.get(streamName);

			if (streamList != null)
				return new ArrayList<IMediaStream>(streamList);
			else
				return null;
		}
	}

	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return this.mediaCasterStreams;
	}

	public void doWatchdog()
	{
		this.mediaCasterStreams.doWatchdog();
	}

	public int getStreamCount()
	{
		return this.streams.getCount();
	}

	public ModuleFunctions getModFunctions()
	{
		return this.modFunctions;
	}

	public ModuleList getModuleList()
	{
		return this.moduleList;
	}

	/**
	 * Null when no module of that name is listed; otherwise whatever the item's getInstance
	 * returns.
	 */
	public Object getModuleInstance(String name)
	{
		Object modInstance = null;
		ModuleItem mi = this.moduleList.getModuleItem(name);
		if (mi != null)
			modInstance = mi.getInstance();

		return modInstance;
	}

	// Streams
	public int getPublishStreamIdByName(String streamName)
	{
		IMediaStream mediaStream = this.streams.getStream(streamName);
		if (mediaStream == null)
			return -1;
		else
			return mediaStream.getSrc();
	}

	// limits
	public int getApplicationTimeout()
	{
		return this.applicationTimeout;
	}

	public void setApplicationTimeout(int val)
	{
		this.applicationTimeout = val;
	}

	public int getPingTimeout()
	{
		return this.pingTimeout;
	}

	public void setPingTimeout(int val)
	{
		this.pingTimeout = val;
	}

	public int getValidationFrequency()
	{
		return this.validationFrequency;
	}

	public void setValidationFrequency(int val)
	{
		this.validationFrequency = val;
	}

	public int getMaximumPendingWriteBytes()
	{
		return this.maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int val)
	{
		this.maximumPendingWriteBytes = val;
	}

	public int getMaximumSetBufferTime()
	{
		return this.maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int val)
	{
		this.maximumSetBufferTime = val;
	}

	// repeater
	public String getRepeaterOriginUrl()
	{
		return this.repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String val)
	{
		this.repeaterOriginUrl = val;
	}

	public String getRepeaterQueryString()
	{
		return this.repeaterQueryString;
	}

	public void setRepeaterQueryString(String val)
	{
		this.repeaterQueryString = val;
	}

	// Security
	public String[] getAllowDomains()
	{
		return this.allowDomains;
	}

	public void setAllowDomains(String[] val)
	{
		this.allowDomains = val;
	}

	/**
	 * Null input clears the list. Otherwise the string is split on a separator from
	 * FileChunk.getChars, each part is trimmed, and blank parts are dropped. Three parts of which
	 * one is blank give a two-element array; if every part is blank, allowDomains stays null
	 * rather than becoming an empty array.
	 */
	public void parseAllowDomains(String domains)
	{
		if (domains == null)
		{
			this.allowDomains = null;
			return;
		}

		this.allowDomains = null;
		List<String> domainList = new ArrayList<String>();
		String[] parts = domains.split(FileChunk.getChars(3 + 109, ""));
		for (int i = 0; i < parts.length; i++)
		{
			String dom = parts[i].trim();
			if (dom.length() > 0)
				domainList.add(dom);
		}

		if (domainList.size() > 0)
			this.allowDomains = domainList.toArray(new String[0]);
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	/**
	 * Builds a placeholder map holding the vhost name and home path (only when there is a vhost),
	 * the application name and the instance name. It expands the path with
	 * SystemUtils.expandEnvironmentVariables and logs the input and result at debug level. The
	 * storage-directory setters store its result.
	 */
	public String decodeStorageDir(String path)
	{
		Map<String, String> patternMap = new HashMap<String, String>();

		if (this.getVHost() != null)
		{
			patternMap.put(Base64.insert("", 33 * 9), this.getVHost().getName());
			patternMap.put(FileChunk.getChars(22 - -48, ""), this.getVHost().getHomePath());
		}

		patternMap.put(FileChunk.getChars(37 - 33, ""), this.getApplication().getName());

		if (this != null)
			patternMap.put(FileChunk.getChars(39 * 21, ""), this.getName());

		String result = SystemUtils.expandEnvironmentVariables(path, patternMap);
		WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 60 - -16) + path + "" + result);
		return result;
	}

	/**
	 * Creates the missing directories of storageDir one level at a time. It returns without
	 * creating anything when maxStorageDirDepth is zero or less, or when the path starts with a
	 * certain prefix. Otherwise it walks up to the nearest existing ancestor and creates the
	 * missing levels top down.
	 */
	private final void ensureDirectoryExists(String storageDir)
	{
		if (this.maxStorageDirDepth <= 0)
			return;

		ArrayList<String> pathElements = new ArrayList<String>();
		String dirPath = storageDir;

		dirPath = dirPath.replace("", "");
		File dirs = new File(dirPath);

		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(204 / 44, "") + dirs);
		int maxDepth = 0;
		if (dirPath.startsWith(FileChunk.getChars(3 + 77, "")))
			return;

		// walk up to the first existing parent, remembering the missing path parts
		while (!dirs.exists())
		{
			String testParent = dirs.getParent();
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(99 - 19, "") + testParent);
			if (testParent == null)
				break;

			// Each element keeps its leading separator, so appending the elements in order
			// rebuilds the path. For /data/a/b/c with only /data present, the list becomes /a, /b,
			// /c with depth 3. Creation then makes /data/a, /data/a/b and /data/a/b/c.
			String element = dirs.toString().substring(testParent.length(), dirs.toString().length());
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 51 * 31) + element);
			pathElements.add(0, element);
			dirs = new File(testParent);
			maxDepth++;
			if (maxDepth >= this.maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 23 * 29) + this.maxStorageDirDepth + FileChunk.getChars(1167 / 196, "") + storageDir);
				break;
			}
		}

		// The walk breaks as soon as the depth reaches the limit. A path missing exactly
		// maxStorageDirDepth levels, or more, is therefore left uncreated.
		if (maxDepth >= this.maxStorageDirDepth)
			return;

		String path = dirs.getAbsolutePath();
		for (String newDir : pathElements)
		{
			path += newDir;
			dirs = new File(path);
			try
			{
				WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(8 + 28, "") + dirs);
				// File.mkdir reports failure by returning false, so only a thrown exception, such
				// as a SecurityException, stops the loop early.
				dirs.mkdir();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 663 / 100) + path + Base64.insert("", 658 / 111) + e.toString());
				break;
			}
		}
	}

	public String getStreamStorageDir()
	{
		return this.streamStorageDir;
	}

	/**
	 * Stores the expanded path, not the raw one, then tries to create it. The other two directory
	 * setters follow the same pattern.
	 */
	public void setStreamStorageDir(String storageDir)
	{
		this.streamStorageDir = decodeStorageDir(storageDir);
		ensureDirectoryExists(this.streamStorageDir);
	}

	public String getStreamKeyDir()
	{
		return this.streamKeyDir;
	}

	public void setStreamKeyDir(String storageDir)
	{
		this.streamKeyDir = decodeStorageDir(storageDir);
		ensureDirectoryExists(this.streamKeyDir);
	}

	public String getRsoStorageDir()
	{
		return this.rsoStorageDir;
	}

	public void setRsoStorageDir(String storageDir)
	{
		this.rsoStorageDir = decodeStorageDir(storageDir);
		ensureDirectoryExists(this.rsoStorageDir);
	}

	public String getStreamVideoSampleAccess()
	{
		return this.streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String val)
	{
		this.streamVideoSampleAccess = val;
	}

	public String getStreamAudioSampleAccess()
	{
		return this.streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String val)
	{
		this.streamAudioSampleAccess = val;
	}

	public String getStreamReadAccess()
	{
		return this.streamReadAccess;
	}

	public void setStreamReadAccess(String val)
	{
		this.streamReadAccess = val;
	}

	public String getStreamWriteAccess()
	{
		return this.streamWriteAccess;
	}

	public void setStreamWriteAccess(String val)
	{
		this.streamWriteAccess = val;
	}

	public String getSharedObjectReadAccess()
	{
		return this.sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String val)
	{
		this.sharedObjectReadAccess = val;
	}

	public String getSharedObjectWriteAccess()
	{
		return this.sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String val)
	{
		this.sharedObjectWriteAccess = val;
	}

	// RTP
	public String getRTPPublishAuthenticationMethod()
	{
		// Null means not set, so the shared default is returned instead. The play getter below
		// falls back the same way.
		return this.rtpPublishAuthenticationMethod != null ? this.rtpPublishAuthenticationMethod : defaultRTPAuthenticationMethod;
	}

	public void setRTPPublishAuthenticationMethod(String authMethod)
	{
		this.rtpPublishAuthenticationMethod = authMethod;
	}

	public String getRTPPlayAuthenticationMethod()
	{
		return this.rtpPlayAuthenticationMethod != null ? this.rtpPlayAuthenticationMethod : defaultRTPAuthenticationMethod;
	}

	public void setRTPPlayAuthenticationMethod(String authMethod)
	{
		this.rtpPlayAuthenticationMethod = authMethod;
	}

	public int getRTPMaxRTCPWaitTime()
	{
		return this.rtpMaxRTCPWaitTime;
	}

	public void setRTPMaxRTCPWaitTime(int val)
	{
		this.rtpMaxRTCPWaitTime = val;
	}

	public int getRTPAVSyncMethod()
	{
		return this.rtpAVSyncMethod;
	}

	public void setRTPAVSyncMethod(int val)
	{
		this.rtpAVSyncMethod = val;
	}

	/**
	 * Returns a copy of the sessions registered for play under this stream name, or an empty list
	 * if there are none. Only registerPlayRTPSession fills this map.
	 */
	public List<RTPSession> getRTPSessions(String streamName)
	{
		List<RTPSession> cloneRTPSessions = new ArrayList<RTPSession>();

		this.clientsLock.readLock().lock();

		try
		{
			List<RTPSession> rtpSessionsByStream = this.rtpSessionsByName.get(streamName);
			if (rtpSessionsByStream != null)
				cloneRTPSessions.addAll(rtpSessionsByStream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(43 * 21, "") + e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}

		return cloneRTPSessions;
	}

	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> cloneRTPSession = new ArrayList<RTPSession>();

		this.clientsLock.readLock().lock();

		try
		{
			cloneRTPSession.addAll(this.rtpSessions);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(59 * 59, "") + e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}

		return cloneRTPSession;
	}

	/**
	 * Name-to-count snapshot built under the read lock.
	 */
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> counts = new HashMap<String, Integer>();

		this.clientsLock.readLock().lock();

		try
		{
			for (String streamName : this.rtpSessionsByName.keySet())
			{
				counts.put(streamName, new Integer(this.rtpSessionsByName.get(streamName).size()));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(49 * 43, "") + e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}

		return counts;
	}

	public int getRTPSessionCount(String streamName)
	{
		int count = 0;
		this.clientsLock.readLock().lock();

		try
		{
			List<RTPSession> rtpSessionsByStream = this.rtpSessionsByName.get(streamName);
			if (rtpSessionsByStream != null)
				count = rtpSessionsByStream.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(251 / 40, "") + e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}

		return count;
	}

	public int getRTPSessionCount()
	{
		int count = 0;
		this.clientsLock.readLock().lock();
		try
		{
			count = this.rtpSessions.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 28 - 58) + e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Adds to the main list and raises the cumulative count, with no duplicate check and without
	 * touching the per-name map. A later registerPlayRTPSession for the same session finds it
	 * already listed and does not count it again.
	 */
	public void addRTPSession(RTPSession rtpSession)
	{
		this.clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			this.rtpSessions.add(rtpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(7 * 37, "") + e.toString());
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Files the session under its RTSP stream's name when both the stream and the name are
	 * non-null, skipping duplicates. It adds the session to the main list and the cumulative count
	 * only when it is not already listed.
	 */
	public void registerPlayRTPSession(RTPSession rtpSession)
	{
		this.clientsLock.writeLock().lock();
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> rtpSessions = this.rtpSessionsByName.get(streamName);
					if (rtpSessions == null)
					{
						rtpSessions = new ArrayList<RTPSession>();
						this.rtpSessionsByName.put(streamName, rtpSessions);
					}
					if (!rtpSessions.contains(rtpSession))
						rtpSessions.add(rtpSession);
				}
			}

			if (!this.rtpSessions.contains(rtpSession))
			{
				clientCountTotal++;
				this.rtpSessions.add(rtpSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(-27 - 55, "") + e.toString());
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Folds the session's traffic into the total and into counter 1 before taking the lock. It
	 * then removes the session from its per-name list, drops that list when empty, stamps the
	 * removal time and removes the session from the main list. The name is read from the session's
	 * current RTSP stream.
	 */
	public void removeRTPSession(RTPSession rtpSession)
	{
		rtpSession.addIOPerformance(this.ioPerformanceCounter);
		rtpSession.addIOPerformance2(this.ioPerformanceCounters[1]);

		this.clientsLock.writeLock().lock();
		try
		{
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				String streamName = rtpStream.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> rtpSessions = this.rtpSessionsByName.get(streamName);
					if (rtpSessions != null)
					{
						rtpSessions.remove(rtpSession);
						if (rtpSessions.size() <= 0)
						{
							this.rtpSessionsByName.remove(streamName);
						}
					}
				}
			}
			this.clientRemoveTime = System.currentTimeMillis();
			this.rtpSessions.remove(rtpSession);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 4 + 99) + e.toString());
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}
	}

	// HTTP 
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int sessionProtocol)
	{
		List<IHTTPStreamerSession> cloneHTTPStreamerSessions = new ArrayList<IHTTPStreamerSession>();

		this.clientsLock.readLock().lock();

		try
		{
			if (sessionProtocol >= 0 && sessionProtocol < this.httpStreamerSessionsByProtocol.length)
				cloneHTTPStreamerSessions.addAll(this.httpStreamerSessionsByProtocol[sessionProtocol]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(47 + 98, "") + e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}

		return cloneHTTPStreamerSessions;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> cloneHTTPStreamerSessions = new ArrayList<IHTTPStreamerSession>();

		this.clientsLock.readLock().lock();

		try
		{
			cloneHTTPStreamerSessions.addAll(this.httpStreamerSessions);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(7 * 23, "") + e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}

		return cloneHTTPStreamerSessions;
	}

	/**
	 * The bound is checked against the per-protocol array but used on the per-name array; this
	 * works because both have six slots.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int sessionProtocol, String streamName)
	{
		List<IHTTPStreamerSession> cloneHTTPStreamerSessions = new ArrayList<IHTTPStreamerSession>();

		this.clientsLock.readLock().lock();

		try
		{
			if (sessionProtocol >= 0 && sessionProtocol < this.httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> httpStreamerSessionsByStream = this.httpStreamerSessionsByName[sessionProtocol].get(streamName);
				if (httpStreamerSessionsByStream != null)
					cloneHTTPStreamerSessions.addAll(httpStreamerSessionsByStream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", -88 + 117) + e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}

		return cloneHTTPStreamerSessions;
	}

	/**
	 * Collects the sessions for this name across all six protocols into one copy.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> cloneHTTPStreamerSessions = new ArrayList<IHTTPStreamerSession>();

		this.clientsLock.readLock().lock();

		try
		{
			for (int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
			{
				List<IHTTPStreamerSession> httpStreamerSessionsByStream = this.httpStreamerSessionsByName[i].get(streamName);
				if (httpStreamerSessionsByStream != null)
					cloneHTTPStreamerSessions.addAll(httpStreamerSessionsByStream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 13 * 53) + e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}

		return cloneHTTPStreamerSessions;
	}

	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int sessionProtocol)
	{
		Map<String, Integer> counts = new HashMap<String, Integer>();

		this.clientsLock.readLock().lock();

		try
		{
			if (sessionProtocol >= 0 && sessionProtocol < this.httpStreamerSessionsByName.length)
			{
				for (String streamName : this.httpStreamerSessionsByName[sessionProtocol].keySet())
				{
					counts.put(streamName, new Integer(this.httpStreamerSessionsByName[sessionProtocol].get(streamName).size()));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(521 / 88, "") + e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}

		return counts;
	}

	/**
	 * Sums the per-name lists across protocols: two sessions under protocol 0 and one under
	 * protocol 2 give 3.
	 */
	public int getHTTPStreamerSessionCount(String streamName)
	{
		int count = 0;
		this.clientsLock.readLock().lock();

		try
		{
			for (int i = 0; i < httpStreamerSessionsByName.length; i++)
			{
				List<IHTTPStreamerSession> httpStreamerSessionsByStream = this.httpStreamerSessionsByName[i].get(streamName);
				if (httpStreamerSessionsByStream != null)
					count += httpStreamerSessionsByStream.size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 378 / 62) + e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}

		return count;
	}

	public int getHTTPStreamerSessionCount(int sessionProtocol, String streamName)
	{
		int count = 0;
		this.clientsLock.readLock().lock();

		try
		{
			if (sessionProtocol >= 0 && sessionProtocol < this.httpStreamerSessionsByName.length)
			{
				List<IHTTPStreamerSession> httpStreamerSessionsByStream = this.httpStreamerSessionsByName[sessionProtocol].get(streamName);
				if (httpStreamerSessionsByStream != null)
					count = httpStreamerSessionsByStream.size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(20 + 94, "") + e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}

		return count;
	}

	/**
	 * Counts the protocol's full list, including sessions without a stream name. It can therefore
	 * exceed the sum of the per-name counts.
	 */
	public int getHTTPStreamerSessionCount(int sessionProtocol)
	{
		int count = 0;
		this.clientsLock.readLock().lock();
		try
		{
			if (sessionProtocol >= 0 && sessionProtocol < this.httpStreamerSessionsByName.length)
				count = this.httpStreamerSessionsByProtocol[sessionProtocol].size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 43 * 7) + e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return count;
	}

	public int getHTTPStreamerSessionCount()
	{
		int count = 0;
		this.clientsLock.readLock().lock();
		try
		{
			count = this.httpStreamerSessions.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(17 * 41, "") + e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Every session goes into the main list and raises the cumulative count. A session whose
	 * protocol is 0 to 5 also goes into that protocol's list. If it also has a stream name, it
	 * goes into that protocol's per-name list, where duplicates are skipped; the per-protocol list
	 * has no duplicate check.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.clientsLock.writeLock().lock();
		try
		{
			this.clientCountTotal++;
			this.httpStreamerSessions.add(httpStreamerSession);
			int httpProtocol = httpStreamerSession.getSessionProtocol();
			if (httpProtocol >= 0 && httpProtocol < this.httpStreamerSessionsByProtocol.length)
			{
				this.httpStreamerSessionsByProtocol[httpProtocol].add(httpStreamerSession);
				String streamName = httpStreamerSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> httpStreamSessions = this.httpStreamerSessionsByName[httpProtocol].get(streamName);
					if (httpStreamSessions == null)
					{
						httpStreamSessions = new ArrayList<IHTTPStreamerSession>();
						this.httpStreamerSessionsByName[httpProtocol].put(streamName, httpStreamSessions);
					}
					if (!httpStreamSessions.contains(httpStreamerSession))
						httpStreamSessions.add(httpStreamerSession);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(457 / 104, "") + e.toString());
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Folds the session's traffic into the total, and also into counter 3, 2 or 4 for protocol 0,
	 * 1 or 2; other protocols reach only the total. Then, under the write lock, it stamps the
	 * removal time and removes the session from the main list, its protocol list and its per-name
	 * list, dropping that per-name list when it becomes empty.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		httpStreamerSession.addIOPerformance(this.ioPerformanceCounter);
		int httpProtocol = httpStreamerSession.getSessionProtocol();
		if (httpProtocol == 0)
			httpStreamerSession.addIOPerformance2(this.ioPerformanceCounters[3]);
		else if (httpProtocol == 1)
			httpStreamerSession.addIOPerformance2(this.ioPerformanceCounters[2]);
		else if (httpProtocol == 2)
			httpStreamerSession.addIOPerformance2(this.ioPerformanceCounters[4]);

		this.clientsLock.writeLock().lock();
		try
		{
			this.clientRemoveTime = System.currentTimeMillis();
			this.httpStreamerSessions.remove(httpStreamerSession);
			int httpProtocol2 = httpStreamerSession.getSessionProtocol();
			if (httpProtocol2 >= 0 && httpProtocol2 < this.httpStreamerSessionsByProtocol.length)
			{
				this.httpStreamerSessionsByProtocol[httpProtocol2].remove(httpStreamerSession);
				String streamName = httpStreamerSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> httpSessions = this.httpStreamerSessionsByName[httpProtocol2].get(streamName);
					if (httpSessions != null)
					{
						httpSessions.remove(httpStreamerSession);
						if (httpSessions.size() <= 0)
						{
							this.httpStreamerSessionsByName[httpProtocol2].remove(streamName);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(38 - 31, "") + e.toString());
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}
	}

	// Publishers
	public List<Publisher> getPublishers()
	{
		List<Publisher> clonePublishers = new ArrayList<Publisher>();

		this.clientsLock.readLock().lock();

		try
		{
			clonePublishers.addAll(this.publishers);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(1347 / 199, "") + e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}

		return clonePublishers;
	}

	public int getPublisherCount()
	{
		int count = 0;
		this.clientsLock.readLock().lock();
		try
		{
			count = this.publishers.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(48 - 61, "") + e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Publishers share clientsLock with the session collections, so adding or removing one briefly
	 * blocks session readers.
	 */
	public void addPublisher(Publisher publisher)
	{
		this.clientsLock.writeLock().lock();
		try
		{
			this.publishers.add(publisher);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 678 / 204) + e.toString());
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher publisher)
	{
		this.clientsLock.writeLock().lock();
		try
		{
			this.publishers.remove(publisher);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(373 / 56, "") + e.toString());
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}
	}

	// stream properties
	public WMSProperties getStreamProperties()
	{
		return this.streamProperties;
	}

	// MediaCaster properties
	public WMSProperties getMediaCasterProperties()
	{
		return this.mediaCasterProperties;
	}

	// MediaReader properties
	public WMSProperties getMediaReaderProperties()
	{
		return this.mediaReaderProperties;
	}

	// MediaWriter properties
	public WMSProperties getMediaWriterProperties()
	{
		return this.mediaWriterProperties;
	}

	// RTP properties
	public WMSProperties getRTPProperties()
	{
		return this.rtpProperties;
	}

	// LiveStreamPacketizer properties
	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return this.liveStreamPacketizerProperties;
	}

	// Transcoder properties
	public WMSProperties getTranscoderProperties()
	{
		return this.transcoderProperties;
	}

	// HTTPStreamer properties
	public WMSProperties getHTTPStreamerProperties()
	{
		return this.httpStreamerProperties;
	}

	// DVR properties
	public WMSProperties getDvrProperties()
	{
		return this.dvrProperties;
	}

	public int getMaxStorageDirDepth()
	{
		return this.maxStorageDirDepth;
	}

	public void setMaxStorageDirDepth(int val)
	{
		this.maxStorageDirDepth = val;
	}

	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return this.streamFileMapper;
	}

	public void setStreamFileMapper(IMediaStreamFileMapper val)
	{
		this.streamFileMapper = val;
	}

	public String getLiveStreamPacketizerList()
	{
		return this.liveStreamPacketizerList;
	}

	/**
	 * Stores the raw string, then rebuilds the name list under its monitor. The string is split on
	 * a separator from FileChunk.getChars, each part is trimmed, and blank parts are skipped.
	 * Names with no vhost definition are still kept, with a warning, and a null string leaves the
	 * list empty. Clearing and refilling happen in one synchronized block, so
	 * containsLiveStreamPacketizer sees either the old list or the new one, never a half-built
	 * one.
	 */
	public void setLiveStreamPacketizerList(String packetizerList)
	{
		this.liveStreamPacketizerList = packetizerList;
		String[] names = null;
		if (this.liveStreamPacketizerList != null)
			names = this.liveStreamPacketizerList.replace("", "").replace("", "").split(FileChunk.getChars(23 + 71, ""));

		IVHost vhost = getVHost();
		LiveStreamPacketizerList packetizers = null;
		if (vhost != null)
			packetizers = vhost.getLiveStreamPacketizerList();

		synchronized (this.packetizerNames)
		{
			this.packetizerNames.clear();
			if (names != null)
				for (int i = 0; i < names.length; i++)
				{
					String packetizerName = names[i].trim();
					if (packetizerName.length() > 0)
					{
						if (packetizers != null)
						{
							if (!packetizers.containsLiveStreamPacketizerDef(packetizerName))
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 573 / 144) + getApplication().getName() + "" + getName() + FileChunk.getChars(49 * 7, "") + packetizerName);
							}
						}
						this.packetizerNames.add(packetizerName);
					}
				}
		}

	}

	public String getLiveStreamTranscoderList()
	{
		return this.liveStreamTranscoderList;
	}

	/**
	 * Same parsing and warning rules as setLiveStreamPacketizerList, checked against the vhost
	 * transcoder definitions.
	 */
	public void setLiveStreamTranscoderList(String transcoderList)
	{
		this.liveStreamTranscoderList = transcoderList;
		String[] names = null;
		if (this.liveStreamTranscoderList != null)
			names = this.liveStreamTranscoderList.replace("", "").replace("", "").split(Base64.insert("", 345 / 99));

		IVHost vhost = getVHost();
		LiveStreamTranscoderList transcoders = null;
		if (vhost != null)
			transcoders = vhost.getLiveStreamTranscoderList();

		synchronized (this.transcoderNames)
		{
			this.transcoderNames.clear();
			if (names != null)
				for (int i = 0; i < names.length; i++)
				{
					String transcoderName = names[i].trim();
					if (transcoderName.length() > 0)
					{
						if (transcoders != null)
						{
							if (!transcoders.containsLiveStreamTranscoderDef(transcoderName))
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 597 / 143) + getApplication().getName() + "" + getName() + Base64.insert("", 661 / 198) + transcoderName);
							}
						}
						this.transcoderNames.add(transcoderName);
					}
				}
		}

	}

	public String getHTTPStreamerList()
	{
		return this.httpStreamerList;
	}

	/**
	 * Same parsing and warning rules again, checked against the vhost HTTP streamer definitions.
	 */
	public void setHTTPStreamerList(String httpStreamerList)
	{
		this.httpStreamerList = httpStreamerList;
		String[] names = null;
		if (this.httpStreamerList != null)
			names = this.httpStreamerList.replace("", "").replace("", "").split(FileChunk.getChars(52 - 55, ""));

		IVHost vhost = getVHost();
		HTTPStreamerList httpStreamers = null;
		if (vhost != null)
			httpStreamers = vhost.getHTTPStreamerList();

		synchronized (this.httpStreamerNames)
		{
			this.httpStreamerNames.clear();
			if (names != null)
				for (int i = 0; i < names.length; i++)
				{
					String streamerName = names[i].trim();
					if (streamerName.length() > 0)
					{
						if (httpStreamers != null)
						{
							if (!httpStreamers.containsHTTPStreamerDef(streamerName))
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(1196 / 234, "") + getApplication().getName() + "" + getName() + Base64.insert("", -65 - -25) + streamerName);
							}
						}
						this.httpStreamerNames.add(streamerName);
					}
				}
		}

	}

	/**
	 * Exact, case-sensitive match against the trimmed names from the last setHTTPStreamerList
	 * call. The three methods below work the same way for their own lists.
	 */
	public boolean containsHTTPStreamer(String name)
	{
		synchronized (this.httpStreamerNames)
		{
			return this.httpStreamerNames.contains(name);
		}
	}

	public boolean containsLiveStreamPacketizer(String name)
	{
		synchronized (this.packetizerNames)
		{
			return this.packetizerNames.contains(name);
		}
	}

	public boolean containsDvrRecorder(String name)
	{
		synchronized (this.dvrRecorderNames)
		{
			return this.dvrRecorderNames.contains(name);
		}
	}
	
	public boolean containsLiveStreamTranscoder(String name)
	{
		synchronized (this.transcoderNames)
		{
			return this.transcoderNames.contains(name);
		}
	}

	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return this.streamNameAliasProvider;
	}

	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider val)
	{
		this.streamNameAliasProvider = val;
	}

	/**
	 * Returns the cached context for the streamer name. When there is none and autoCreate is true,
	 * it finds the streamer definition on the vhost, loads the named context class with
	 * Class.forName, instantiates it, calls init(this, item) and caches it. Each missing piece
	 * logs a warning and yields null. Failures are not cached, so a later call tries again. Lookup
	 * and creation run under one monitor, so two threads cannot create two contexts for the same
	 * name.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean autoCreate)
	{
		IHTTPStreamerApplicationContext ctx = null;

		synchronized (this.httpStreamerContexts)
		{
			ctx = this.httpStreamerContexts.get(name);
			if (ctx == null && autoCreate)
			{
				IVHost vhost = getVHost();
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(1183 / 192, ""));
				}
				else
				{
					HTTPStreamerList streamerList = vhost.getHTTPStreamerList();
					if (streamerList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 1417 / 244));
					}
					else
					{
						HTTPStreamerItem streamerItem = streamerList.getHTTPStreamerDef(name);
						if (streamerItem == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 798 / 201) + name);
						}
						else
						{
							String contextClassName = streamerItem.getApplicationContextClass();
							if (contextClassName == null)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", -23 - 45) + name);
							}
							else
							{
								try
								{
									@SuppressWarnings("unchecked")
									Class<IHTTPStreamerApplicationContext> cls = (Class<IHTTPStreamerApplicationContext>) Class.forName(contextClassName);
									if (cls != null)
									{
										// Class.newInstance needs an accessible no-argument
										// constructor. Any exception while loading, creating or
										// initialising is logged by the catch below.
										ctx = cls.newInstance();
										ctx.init(this, streamerItem);
									}
									else
									{
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 739 / 111) + name + Base64.insert("", 574 / 156));
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 1278 / 224) + name + Base64.insert("", 573 / 117) + e.toString());
								}

								if (ctx != null)
									this.httpStreamerContexts.put(name, ctx);
							}
						}
					}
				}
			}
		}

		return ctx;
	}

	/**
	 * Creates the range list on first use. Ranges accumulate, and nothing here removes them.
	 */
	public void addRTPIncomingDatagramPortRange(int startPort, int endPort)
	{
		if (this.rtpIncomingPortRanges == null)
			this.rtpIncomingPortRanges = new ArrayList<DatagramPortRange>();

		this.rtpIncomingPortRanges.add(new DatagramPortRange(startPort, endPort));
	}

	public void addRTPIncomingDatagramPortAll()
	{
		if (this.rtpIncomingPortRanges == null)
			this.rtpIncomingPortRanges = new ArrayList<DatagramPortRange>();

		this.rtpIncomingPortRanges.add(DatagramPortRange.createAllPorts());
	}

	/**
	 * With no ranges configured, no port is valid. A single range is checked directly; otherwise
	 * the port is valid if any range accepts it.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if (this.rtpIncomingPortRanges == null)
			return false;

		if (this.rtpIncomingPortRanges.size() == 1)
			return this.rtpIncomingPortRanges.get(0).isValid(port);

		boolean valid = false;
		for (DatagramPortRange rtpIncomingPortRange : this.rtpIncomingPortRanges)
		{
			if (rtpIncomingPortRange.isValid(port))
			{
				valid = true;
				break;
			}
		}

		return valid;
	}

	/**
	 * The file is resolved under the stream storage path, so reading may create the default
	 * storage directories as a side effect.
	 */
	public String readAppInstConfig(String fileName)
	{
		String configPath = this.getStreamStoragePath() + "" + fileName;
		return Server.readXMLConfig(configPath);
	}

	public boolean writeAppInstConfig(String fileName, String xmlContent)
	{
		String configPath = this.getStreamStoragePath() + "" + fileName;
		return Server.writeXMLConfig(configPath, xmlContent);
	}

	/**
	 * Default answers used while liveStreamPacketizerControl and liveStreamTranscoderControl still
	 * point at this instance. A control supplied through the setters decides instead.
	 */
	public boolean isLiveStreamPacketize(String streamName, IMediaStream mediastream)
	{
		return true; // by default, allow all streams
	}

	public boolean isLiveStreamTranscode(String streamName, IMediaStream mediastream)
	{
		// by default, allow all streams except the result of a transcode
		return (!mediastream.isTranscodeResult());
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return this.liveStreamPacketizerControl;
	}

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl val)
	{
		this.liveStreamPacketizerControl = val;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return this.liveStreamTranscoderControl;
	}

	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl val)
	{
		this.liveStreamTranscoderControl = val;
	}

	/**
	 * Uses a fixed default media caster name from FileChunk.getChars.
	 */
	public boolean resetMediaCasterStream(String streamName)
	{
		return resetMediaCasterStream(streamName, FileChunk.getChars(331 / 50, ""));
	}

	/**
	 * Collects the media caster item names to reset, then calls forceReset on each one found in
	 * the media caster stream map; items with no caster are only logged. When the reader content
	 * type for mediacasterName is 2, the names come from the first segment of the parsed media
	 * list, and those renditions are also registered as a name group. Otherwise there is one item,
	 * built from mediacasterName and streamName. The result is true on every path, and per-item
	 * outcomes show only in the log.
	 */
	public boolean resetMediaCasterStream(String streamName, String mediacasterName) 
	{
		boolean ret = true;
		IApplicationInstance appInstance = this;

		try
		{
			List<String> streamNameList = new ArrayList<String>();

			if (appInstance.getMediaReaderContentType(mediacasterName) == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, mediacasterName, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 61 * 19) + appInstance.getContextStr() + Base64.insert("", 7 * 33));
					}
					else
					{
						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
						if (mediaListSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(-48 - -2, "") + appInstance.getContextStr() + FileChunk.getChars(65 + 83, ""));

						}
						else
						{
							List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
							if (mediaListRenditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(55 * 3, "") + appInstance.getContextStr() + FileChunk.getChars(13 * 5, ""));
							}
							else
							{
								MediaStreamMapGroup streamNames = new MediaStreamMapGroup();
								streamNames.setName(streamName);
								streamNames.setMediaList(mediaList);

								for (MediaListRendition mediaListRendition : mediaListRenditions)
								{
									String itemPath = mediaListRendition.getName();

									// Only renditions of type 9 that are not audio-only are taken,
									// and duplicate names are skipped, so three renditions sharing
									// one name give one item.
									if (mediaListRendition.getType() == 9 && !mediaListRendition.isWowzaAudioOnly())
									{
										if (!streamNameList.contains(itemPath))
										{
											streamNameList.add(itemPath);
											streamNames.add(itemPath);
										}
									}
								}
								this.streams.addNameGroup(streamNames);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(311 / 58, "") + appInstance.getContextStr() + Base64.insert("", 5 * 17) + e.toString());
				}
			}
			else
			{
				String item = mediacasterName + "" + streamName;
				streamNameList.add(item);
			}

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			ret = true;

			for (String mediaCasterItem : streamNameList)
			{
				MediaCasterStreamItem mediaCasterStream = mediaCasterStreams.getMediaCaster(mediaCasterItem);
				if (mediaCasterStream != null)
				{
					mediaCasterStream.getMediaCaster().forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.getChars(11 * 9, "") + appInstance.getContextStr() + FileChunk.getChars(5 * 63, "") + mediaCasterItem);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.getChars(39 + 4, "") + appInstance.getContextStr() + FileChunk.getChars(731 / 219, "") + mediaCasterItem);

				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(114 - 22, "") + appInstance.getContextStr() + Base64.insert("", 17 * 29) + e.toString());
		}
		return ret;
	}

	public boolean startMediaCasterStream(String approot, String localStreamName)
	{
		boolean ret = false;
		String defaultStreamName = FileChunk.getChars(1 - -3, "");
		String mediacasterName = "";

		// decodeStreamExtension returns a pair, with defaultStreamName passed as its second
		// argument. Element 0 is used as the stream name and element 1 as the alias.
		String[] tempStreamNameAlias = ModuleUtils.decodeStreamExtension(approot, defaultStreamName);
		String streamName = tempStreamNameAlias[0];
		String streamNameAlias = tempStreamNameAlias[1];

		boolean encodedStreamName = streamName.indexOf(Base64.insert("", 659 / 148)) >= 0;
		int mcSep = streamName.indexOf("");
		if (!encodedStreamName && mcSep >= 0)
		{
			mediacasterName = streamName.substring(mcSep + 1);
			streamName = streamName.substring(0, mcSep);
		}

		ret = this.startMediaCasterStream(streamName, streamNameAlias, localStreamName);
		return ret;
	}

	/**
	 * Builds the same item list as resetMediaCasterStream, keyed on the alias, then starts each
	 * item through the stream manager with localStreamName, which must name a media caster
	 * definition on the vhost. Without that definition nothing starts and the method returns
	 * false. Otherwise the result is true unless some start returns false. Items after a failure
	 * are still tried: with three items where the second fails, the first and third start and the
	 * result is false.
	 */
	public boolean startMediaCasterStream(String externalStreamName, String streamNameAlias, String localStreamName)
	{
		boolean ret = false;
		IApplicationInstance appInstance = this;

		try
		{
			List<String> streamNameList = new ArrayList<String>();

			if (appInstance.getMediaReaderContentType(streamNameAlias) == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, externalStreamName, streamNameAlias, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 49 - 2) + appInstance.getContextStr() + FileChunk.getChars(203 / 35, ""));
					}
					else
					{
						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
						if (mediaListSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(29 * 61, "") + appInstance.getContextStr() + Base64.insert("", -89 + 90));

						}
						else
						{
							List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
							if (mediaListRenditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(31 * 31, "") + appInstance.getContextStr() + FileChunk.getChars(-58 - 55, ""));
							}
							else
							{
								MediaStreamMapGroup streamNames = new MediaStreamMapGroup();
								streamNames.setName(externalStreamName);
								streamNames.setMediaList(mediaList);

								for (MediaListRendition mediaListRendition : mediaListRenditions)
								{
									if (mediaListRendition.getType() == 9 && !mediaListRendition.isWowzaAudioOnly())
									{
										String itemPath = mediaListRendition.getName();

										if (!streamNameList.contains(itemPath))
										{
											streamNameList.add(itemPath);
											streamNames.add(itemPath);
										}
									}
								}
								this.streams.addNameGroup(streamNames);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 35 * 3) + appInstance.getContextStr() + FileChunk.getChars(41 * 55, "") + e.toString());
				}
			}
			else
			{
				streamNameList.add(streamNameAlias + "" + externalStreamName);
			}

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreams.getStreamManager();
			if (vhost.getMediaCasterList().getMediaCasterDef(localStreamName) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.getChars(-44 - 52, "") + appInstance.getContextStr() + Base64.insert("", 18 + 125) + localStreamName);

			}
			else
			{
				ret = true;

				try
				{
					for (String item : streamNameList)
					{
						if (mediaCasterStreamManager.startStream(item, localStreamName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.insert("", -48 - -25) + appInstance.getContextStr() + FileChunk.getChars(43 - 25, "") + item);
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 13 - 12) + appInstance.getContextStr() + Base64.insert("", 56 + 86) + item);
							ret = false;
						}
					}
				}
				catch (Exception e)
				{
					// An exception inside the start loop is logged here. ret keeps the value it
					// had, and the remaining items are not tried.
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.getChars(337 / 63, "") + appInstance.getContextStr() + FileChunk.getChars(41 * 7, "") + e.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(1457 / 216, "") + appInstance.getContextStr() + FileChunk.getChars(19 * 43, "") + e.toString());
		}
		return ret;
	}

	/**
	 * Stops by external name and reports the outcome only through the log.
	 */
	public void stopMediaCasterStream(String externalStreamName)
	{
		try
		{
			MediaCasterStreamMap mediaCasterStreams = this.getMediaCasterStreams();
			MediaCasterStreamManager mediaCasterStreamManager = mediaCasterStreams.getStreamManager();
			if (mediaCasterStreamManager.stopStream(externalStreamName))
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.getChars(-57 - 2, "") + externalStreamName);
			else
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 29 * 31) + externalStreamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.getChars(7 * 37, "") + e.toString());
		}
	}

	/**
	 * Application name followed by the instance name, used as a prefix in log messages.
	 */
	public String getContextStr()
	{
		return this.application.getName() + "" + this.getName();
	}

	public List<String> getPublishStreamNames()
	{
		return this.streams.getPublishStreamNames();
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return this.mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster val)
	{
		this.mediaCasterValidator = val;
	}

	/**
	 * Updates the touch time under the write lock. getLastTouchTime returns -1 until the first
	 * touch.
	 */
	public void touch()
	{
		this.clientsLock.writeLock().lock();

		try
		{
			this.lastTouchTime = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 59 * 27) + e.toString());
		}
		finally
		{
			this.clientsLock.writeLock().unlock();
		}
	}

	public long getLastTouchTime()
	{
		long touchTime = 0;

		this.clientsLock.readLock().lock();

		try
		{
			touchTime = this.lastTouchTime;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 1087 / 209) + e.toString());
		}
		finally
		{
			this.clientsLock.readLock().unlock();
		}

		return touchTime;
	}

	public int getApplicationInstanceTouchTimeout()
	{
		return this.touchTimeout;
	}

	public void setApplicationInstanceTouchTimeout(int timeoutInMs)
	{
		this.touchTimeout = timeoutInMs;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes() {
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes) {
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	public String getRTSPBindIpAddress()
	{
		return this.rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String val)
	{
		this.rtspBindIpAddress = val;
	}
	
	public String getRTSPConnectionIpAddress()
	{
		return this.rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String val)
	{
		this.rtspConnectionIpAddress = val;
	}

	public String getRTSPConnectionAddressType()
	{
		return this.rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String val)
	{
		this.rtspConnectionAddressType = val;
	}

	public String getRTSPOriginIpAddress()
	{
		return this.rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String val)
	{
		this.rtspOriginIpAddress = val;
	}

	public String getRTSPOriginAddressType()
	{
		return this.rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String val)
	{
		this.rtspOriginAddressType = val;
	}

	/**
	 * This class's own alias-provider behaviour, used while streamNameAliasProvider still points
	 * at this object. Both kinds of resolution are handed to MediaCasterUtils.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String aliasFilePath)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, aliasFilePath);
	}

	public String resolveStreamAlias(IApplicationInstance appInstance, String aliasFilePath)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, aliasFilePath);
	}
	
	public String internalResolvePlayAlias(String aliasFilePath)
	{
		return this.streamNameAliasProvider.resolvePlayAlias(this, aliasFilePath);
	}
	
	/**
	 * Routes through the current alias provider. A provider that implements
	 * IMediaStreamNameAliasProvider2 gets the overload that carries the client, and any other
	 * provider gets the two-argument call. The overloads below do the same for HTTP sessions, RTP
	 * sessions, packetizers and media casters.
	 */
	public String internalResolvePlayAlias(String aliasFilePath, IClient client)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, aliasFilePath, client);
		else
			return this.streamNameAliasProvider.resolvePlayAlias(this, aliasFilePath);
	}

	public String internalResolvePlayAlias(String aliasFilePath, IHTTPStreamerSession httpSession)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, aliasFilePath, httpSession);
		else
			return this.streamNameAliasProvider.resolvePlayAlias(this, aliasFilePath);
	}

	public String internalResolvePlayAlias(String aliasFilePath, RTPSession rtpSession)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, aliasFilePath, rtpSession);
		else
			return this.streamNameAliasProvider.resolvePlayAlias(this, aliasFilePath);
	}

	public String internalResolvePlayAlias(String aliasFilePath, ILiveStreamPacketizer packetizer)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolvePlayAlias(this, aliasFilePath, packetizer);
		else
			return this.streamNameAliasProvider.resolvePlayAlias(this, aliasFilePath);
	}

	public String internalResolveStreamAlias(String aliasFilePath)
	{
		return this.streamNameAliasProvider.resolveStreamAlias(this, aliasFilePath);
	}

	public String internalResolveStreamAlias(String aliasFilePath, IMediaCaster mediaCaster)
	{
		if (this.streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)this.streamNameAliasProvider).resolveStreamAlias(this, aliasFilePath, mediaCaster);
		else
			return this.streamNameAliasProvider.resolveStreamAlias(this, aliasFilePath);
	}
	
	public boolean isValidateFMLEConnections() 
	{
		return this.validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections) 
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return this.transcoderApplicationContext;
	}

	public DvrApplicationContext getDvrApplicationContext()
	{
		return this.dvrApplicationContext;
	}

	/**
	 * Default answer while liveStreamDvrRecorderControl points at this instance: every stream is
	 * recorded.
	 */
	public boolean shouldDvrRecord(String streamName, IMediaStream mediastream)
	{
		return true;
	}

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return this.liveStreamDvrRecorderControl;
	}

	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl val)
	{
		this.liveStreamDvrRecorderControl = val;
	}

	public String getDvrRecorderList()
	{
		return this.dvrRecorderList;
	}

	/**
	 * Same parsing and warning rules as setLiveStreamPacketizerList, checked against the vhost DVR
	 * recorder definitions.
	 */
	public void setDvrRecorderList(String recorderList)
	{
		this.dvrRecorderList = recorderList;
		String[] names = null;
		if (this.dvrRecorderList != null)
			names = this.dvrRecorderList.replace("", "").replace("", "").split(FileChunk.getChars(-32 - -10, ""));

		IVHost vhost = getVHost();
		DvrRecorderList recorderDefs = null;
		if (vhost != null)
			recorderDefs = vhost.getDvrRecorderList();

		synchronized (this.dvrRecorderNames)
		{
			this.dvrRecorderNames.clear();
			if (names != null)
				for (int i = 0; i < names.length; i++)
				{
					String recorderName = names[i].trim();
					if (recorderName.length() > 0)
					{
						if (recorderDefs != null)
						{
							if (!recorderDefs.containsDvrRecorderDef(recorderName))
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.insert("", 93 + 74) + getApplication().getName() + "" + getName() + FileChunk.getChars(97 + 12, "") + recorderName);
							}
						}
						this.dvrRecorderNames.add(recorderName);
					}
				}
		}

	}

	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized (this.dvrRecorderListeners)
		{
			this.dvrRecorderListeners.add(listener);
		}
	}

	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized (this.dvrRecorderListeners)
		{
			this.dvrRecorderListeners.remove(listener);
		}
	}

	/**
	 * DVR recorder notifications follow the same copy-then-call pattern as the other listener
	 * sets.
	 */
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder recorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listenerCopy = null;

		synchronized (this.dvrRecorderListeners)
		{
			listenerCopy = new ArrayList<ILiveStreamDvrRecorderActionNotify>(this.dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify elem : listenerCopy)
			elem.onLiveStreamDvrRecorderCreate(recorder, streamName);
	}

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder recorder)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listenerCopy = null;

		synchronized (this.dvrRecorderListeners)
		{
			listenerCopy = new ArrayList<ILiveStreamDvrRecorderActionNotify>(this.dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify elem : listenerCopy)
			elem.onLiveStreamDvrRecorderDestroy(recorder);
	}

	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder recorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> listenerCopy = null;

		synchronized (this.dvrRecorderListeners)
		{
			listenerCopy = new ArrayList<ILiveStreamDvrRecorderActionNotify>(this.dvrRecorderListeners);
		}

		for (ILiveStreamDvrRecorderActionNotify elem : listenerCopy)
			elem.onLiveStreamDvrRecorderInit(recorder, streamName);
	}

	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized (this.dvrStreamManagerListeners)
		{
			this.dvrStreamManagerListeners.add(listener);
		}
	}

	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener)
	{
		synchronized (this.dvrStreamManagerListeners)
		{
			this.dvrStreamManagerListeners.remove(listener);
		}
	}

	/**
	 * Also reached through notifyLiveStreamPacketizerCreate when the packetizer is a DVR stream
	 * manager. Init and destroy are routed the same way.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager manager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listenerCopy = null;

		synchronized (this.dvrStreamManagerListeners)
		{
			listenerCopy = new ArrayList<IDvrStreamManagerActionNotify>(this.dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify elem : listenerCopy)
			elem.onDvrStreamManagerCreate(manager);
	}

	public void notifyDvrStreamManagerInit(IDvrStreamManager manager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listenerCopy = null;

		synchronized (this.dvrStreamManagerListeners)
		{
			listenerCopy = new ArrayList<IDvrStreamManagerActionNotify>(this.dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify elem : listenerCopy)
			elem.onDvrStreamManagerInit(manager);
	}

	public void notifyDvrStreamManagerDestroy(IDvrStreamManager manager)
	{
		ArrayList<IDvrStreamManagerActionNotify> listenerCopy = null;

		synchronized (this.dvrStreamManagerListeners)
		{
			listenerCopy = new ArrayList<IDvrStreamManagerActionNotify>(this.dvrStreamManagerListeners);
		}

		for (IDvrStreamManagerActionNotify elem : listenerCopy)
			elem.onDvrStreamManagerDestroy(manager);
	}

	/**
	 * Delegates to the vhost. The media caster methods above treat a result of 2 as the case that
	 * needs a media list parsed.
	 */
	public int getMediaReaderContentType(String fileName)
	{
		return this.application.getVHost().getMediaReaderContentType(fileName);
	}
	
	/**
	 * An index of 20 or more returns null. A negative index throws, since only the upper bound is
	 * checked.
	 */
	public LicenseCounter getLicenseCounter(int index)
	{
		LicenseCounter licenseCounter = null;
		if (index < this.licenseCounters.length)
			licenseCounter = this.licenseCounters[index];
		
		return licenseCounter;
	}

	public IMediaListProvider getMediaListProvider()
	{
		return this.mediaListProvider;
	}

	public void setMediaListProvider(IMediaListProvider val)
	{
		this.mediaListProvider = val;
	}

	public int getMaximumPendingReadBytes() {
		return this.maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes) {
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return this.mediacasterRTPRTSPTransportMode;
	}

	public void setMediacasterRTPRTSPRTPTransportMode(int val)
	{
		this.mediacasterRTPRTSPTransportMode = val;
	}

	/**
	 * Returns eleven flags, each set when at least one live connection of a given kind exists.
	 */
	public boolean[] getProtocolUsage() 
	{
	    boolean[] protocolFlags = new boolean[11];
	    this.getProtocolUsage(protocolFlags);
		return protocolFlags;
	}

	/**
	 * Only ever sets flags to true, never back to false, so a caller's array ends up as an OR with
	 * what it already held; it needs at least eleven slots. Client protocol 1 sets flag 2 for SSL,
	 * else 4 for encrypted, else 0. Protocol 3 maps the same way to 3, 5 and 1, so an SSL
	 * connection that is also encrypted sets only the SSL flag. Any RTP session sets flag 6, and
	 * HTTP protocols 0 to 3 set flags 8, 7, 9 and 10.
	 */
	public void getProtocolUsage(boolean[] protocolFlags) 
	{
		try
		{
			// getClients already returns a copy, so this loop needs no lock. Exceptions in this
			// part are dropped silently, and any flags already set remain.
			List<IClient> clients = this.getClients();
			for (IClient client : clients)
		    {
		        if (client == null)
		        	continue;
		        
		        int protocol = client.getProtocol();
		        boolean connectionIsEncrypted = client.isEncrypted();
		        boolean connectionIsSSL = client.isSSL();
		                    
		        if (protocol == 1)
		    	{
		        	if (connectionIsSSL)
		        		protocolFlags[2] = true;
		        	else if (connectionIsEncrypted)
		        		protocolFlags[4] = true;
		        	else
		        		protocolFlags[0] = true;
		    	}
		        else if (protocol == 3)
		        {
		        	if (connectionIsSSL)
		        		protocolFlags[3] = true;
		        	else if (connectionIsEncrypted)
		        		protocolFlags[5] = true;
		        	else
		        		protocolFlags[1] = true;
		       }
		    }
		}
		catch (Exception e)
		{}

		try
		{
			this.clientsLock.readLock().lock();

			try
			{
		        if (rtpSessions.size() > 0)
		            protocolFlags[6] = true;
		        
		        // HTTP protocols 4 and 5 fall through the switch and set no flag.
		        for (int i = 0; i < this.httpStreamerSessionsByProtocol.length; i++)
		        {
		            if (this.httpStreamerSessionsByProtocol[i] != null && this.httpStreamerSessionsByProtocol[i].size() > 0)
		            {
		            	switch (i)
		            	{
		            	case 0: protocolFlags[8] = true;
		            		break;
		            	case 1: protocolFlags[7] = true;
		            		break;
		            	case 2: protocolFlags[9] = true;
		            		break;
		            	case 3: protocolFlags[10] = true;
		            		break;
		            	}
		            }
		        }
		    }
		    catch (Exception e)
		    {
		    	WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.insert("", 551 / 81) + e.toString());
		    }
		    finally
		    {
		    	this.clientsLock.readLock().unlock();
		    }		
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * Forwards accept, reject and disconnect events to the simple counter for the connection's
	 * type. A type outside 0 to 7 throws ArrayIndexOutOfBoundsException.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance applicationInstance = null;

		public ConnectionNotifier(ApplicationInstance applicationInstance)
		{
			this.applicationInstance = applicationInstance;
		}

		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date connectedDate, long acceptTime)
		{
			ApplicationInstance.this.connectionCounterSimples[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, connectedDate, acceptTime);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int rejectReason, Date connectedDate, long acceptTime)
		{
			ApplicationInstance.this.connectionCounterSimples[connectionHolder.getConnectionType()].incrementReject(connectionHolder, rejectReason, connectedDate, acceptTime);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean allowReconnect, Date connectedDate, long acceptTime)
		{
			ApplicationInstance.this.connectionCounterSimples[connectionHolder.getConnectionType()].decrement(connectionHolder, allowReconnect, connectedDate, acceptTime);
		}
	}

	/**
	 * Transforms the passed key in place, XORing byte i with byte (i + 3) mod n of a BigInteger
	 * from MediaStreamBase.sinfo; with n = 6, byte 4 uses p[1]. It then delegates to the
	 * application's validator. The caller's array is changed, and the application must be the
	 * concrete Application class for the cast.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance applicationInstance = null;

		public ConnectionValidator(ApplicationInstance applicationInstance)
		{
			this.applicationInstance = applicationInstance;
		}

		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] keyPassed)
		{
			BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(704 / 119, ""));
			byte[] p = bi.toByteArray();	
			
			for (int i = 0; i < keyPassed.length; i++)
				keyPassed[i] ^= p[(i+3)%p.length];
			
			return ((Application)this.applicationInstance.application).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, keyPassed);
		}
	}

	/**
	 * Same in-place transformation as ConnectionValidator, using a byte stream read under its own
	 * sinfo key, before delegating to the application's license validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance applicationInstance = null;

		public LicenseValidator(ApplicationInstance applicationInstance)
		{
			this.applicationInstance = applicationInstance;
		}

		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] keyPassed)
		{
			BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 20 - 35));
			byte[] p = bi.toByteArray();	
			
			for (int i = 0; i < keyPassed.length; i++)
				keyPassed[i] ^= p[(i+3)%p.length];
			
			return ((Application)this.applicationInstance.application).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, keyPassed);
		}
	}
}
