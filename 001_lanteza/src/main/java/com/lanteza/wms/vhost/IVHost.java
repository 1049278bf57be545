/*
 * Declares the contract of a virtual host: numeric ids for license counters, connection counters,
 * codecs, file formats and message content types, plus the operations callers use to reach
 * clients, applications, thread pools, timeouts, streaming lists and host ports. The interface
 * holds no state itself, and each getter and setter pair describes a value an implementation
 * keeps. init takes a home path and shutdown takes nothing. The interface does not enforce their
 * order, and isShuttingDown, suspendAllHostPorts and unbindAllHostPorts cover the stopping phase.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IVHost
{
	public static final String VHOST_DEFAULT = "_defaultVHost_";
	
	/**
	 * License counter ids run densely from 0 to 19 with no gaps or repeats, so each one can index
	 * an array of length LICENSECOUNTER_TOTAL.
	 */
	public static final int LICENSECOUNTER_PUBLISHER = 0;
	public static final int LICENSECOUNTER_TRANSCODE_DECODE = 1;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODE = 2;
	public static final int LICENSECOUNTER_NDVR = 3;
	public static final int LICENSECOUNTER_DRM_EZDRM_LIVE = 4;
	public static final int LICENSECOUNTER_DRM_EZDRM_VOD = 5;
	public static final int LICENSECOUNTER_DRM_VERIMATRIX_LIVE = 6;
	public static final int LICENSECOUNTER_DRM_VERIMATRIX_VOD = 7;
	public static final int LICENSECOUNTER_PUBLISHERTRANSCODER = 8;
	public static final int LICENSECOUNTER_DRM_BUYDRM_LIVE = 9;
	public static final int LICENSECOUNTER_DRM_BUYDRM_VOD = 10;
	public static final int LICENSECOUNTER_TRANSCODE_DECODEPOLLING = 11;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODEPOLLING = 12;
	public static final int LICENSECOUNTER_TRANSCODE_STREAMNAMES = 13;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIO = 14;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTVIDEO = 15;
	public static final int LICENSECOUNTER_TRANSCODE_DECODECOUNTAUDIOVIDEO = 16;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIO = 17;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTVIDEO= 18;
	public static final int LICENSECOUNTER_TRANSCODE_ENCODECOUNTAUDIOVIDEO = 19;
	/**
	 * Equals the number of license counter ids above: 20, for ids 0 through 19. A new id must take
	 * the value 20 and this total must move to 21, or arrays sized by it will be one slot short.
	 */
	public static final int LICENSECOUNTER_TOTAL = 20;

	/**
	 * Connection counter ids are dense from 0 to 7, one per transport or HTTP streaming format
	 * named, so COUNTER_TOTAL can size a per-counter array.
	 */
	public static final int COUNTER_RTMP = 0;
	public static final int COUNTER_RTP = 1;
	public static final int COUNTER_HTTPCUPERTINO = 2;
	public static final int COUNTER_HTTPSMOOTH = 3;
	public static final int COUNTER_HTTPSANJOSE = 4;
	public static final int COUNTER_HTTPWEBM = 5;
	public static final int COUNTER_HTTPMPEGDASH = 6;
	public static final int COUNTER_HTTPDVRCHUNKS = 7;
	/**
	 * Count of the connection counter ids above: 8, for ids 0 through 7. Keep it one past the
	 * highest id.
	 */
	public static final int COUNTER_TOTAL = 8;

	// video
	public static final int CODEC_VIDEO_UNKNOWN = -1;
	/**
	 * Video codec ids start at 2, and no constant takes 0 or 1. The value -1 marks an unknown
	 * codec.
	 */
	public static final int CODEC_VIDEO_SPARK = 2;
	public static final int CODEC_VIDEO_SCREEN = 3;
	public static final int CODEC_VIDEO_VP6 = 4;
	public static final int CODEC_VIDEO_VP6A = 5;
	public static final int CODEC_VIDEO_SCREEN2 = 6;
	public static final int CODEC_VIDEO_H264 = 7;
	public static final int CODEC_VIDEO_VP8 = 8;
	public static final int CODEC_VIDEO_H263 = 9;
	public static final int CODEC_VIDEO_MPEG4 = 10;
	public static final int CODEC_VIDEO_MPEG2 = 11;

	// audio
	public static final int CODEC_AUDIO_UNKNOWN = -1;
	/**
	 * Audio codec values are not all distinct. RESERVED and VORBIS both hold 9, so the value 9
	 * maps back to either name. Values 12 to 14 have no constant before MP3_8 at 15.
	 */
	public static final int CODEC_AUDIO_PCM_BE = 0;
	public static final int CODEC_AUDIO_PCM_SWF = 1;
	public static final int CODEC_AUDIO_MP3 = 2;
	public static final int CODEC_AUDIO_PCM_LE = 3;
	public static final int CODEC_AUDIO_NELLYMOSER_16MONO = 4;
	public static final int CODEC_AUDIO_NELLYMOSER_8MONO = 5;
	public static final int CODEC_AUDIO_NELLYMOSER = 6;
	public static final int CODEC_AUDIO_G711_ALAW = 7;
	public static final int CODEC_AUDIO_G711_MULAW = 8;
	public static final int CODEC_AUDIO_RESERVED = 9;
	public static final int CODEC_AUDIO_VORBIS = 9;
	public static final int CODEC_AUDIO_AAC = 10;
	public static final int CODEC_AUDIO_SPEEX = 11;
	public static final int CODEC_AUDIO_MP3_8 = 15;

	//stream types
	public static final int CODEC_STREAM_UNKNOWN = -1;
	/**
	 * Only one stream type, MP2T at 0, sits beside the -1 unknown value.
	 */
	public static final int CODEC_STREAM_MP2T = 0;
	
	// file formats
	public static final int FILEFORMAT_UNKNOWN = -1;
	/**
	 * FLV is 1 and MP4 is 2, with -1 for unknown and no format at 0.
	 */
	public static final int FILEFORMAT_FLV = 1;
	public static final int FILEFORMAT_MP4 = 2;
	
	// rtmp message types
	public static final byte CONTENTTYPE_UKNOWN = 0x00;
	/**
	 * The content type bytes 0x02, 0x07 and 0x0e have no constant. Every value lies within 0x00 to
	 * 0x7f, so each fits a signed byte without a cast.
	 */
	public static final byte CONTENTTYPE_SETCHUNKSIZE = 0x01;
	public static final byte CONTENTTYPE_WATCHDOG = 0x03;
	public static final byte CONTENTTYPE_BUFFERSIZE = 0x04;
	public static final byte CONTENTTYPE_ACKBANDWIDTH = 0x05;
	public static final byte CONTENTTYPE_SETBANDWIDTH = 0x06;
	public static final byte CONTENTTYPE_AUDIO = 0x08;
	public static final byte CONTENTTYPE_VIDEO = 0x09;
	public static final byte CONTENTTYPE_DATA = 0x12;	// 18
	/**
	 * DATA and DATA0 are one value, as are SHAREDOBJECTS with SHAREDOBJECTS0 and FUNCTION with
	 * FUNCTION0, so either name matches the same byte. The "3" variants use separate values: 0x0f,
	 * 0x10 and 0x11.
	 */
	public static final byte CONTENTTYPE_DATA0 = 0x12;
	public static final byte CONTENTTYPE_DATA3 = 0x0f;	// 15
	public static final byte CONTENTTYPE_SHAREDOBJECTS = 0x13;	// 19
	public static final byte CONTENTTYPE_SHAREDOBJECTS0 = 0x13;
	public static final byte CONTENTTYPE_SHAREDOBJECTS3 = 0x10;	// 16
	public static final byte CONTENTTYPE_FUNCTION = 0x14;	// 20
	public static final byte CONTENTTYPE_FUNCTION0 = 0x14;
	public static final byte CONTENTTYPE_MEDIACHUNK = 0x16;
	public static final byte CONTENTTYPE_FUNCTION3 = 0x11;
	public static final byte CONTENTTYPE_PLAYCALLBACK = 0x7f;	// for play callbacks
	
	// accepts connection client types
	public static final String ACCEPTORS_ACCEPTOR = "acceptor";
	public static final String ACCEPTORS_HANDLERADAPTER = "handlerAdapter";
	
	public void init(String vhostHome);
	public void shutdown();
	
	public StreamList getStreamTypes();
	
	public String getProperty(String name);
	public int getClientTimeout();
	
	/**
	 * Returns an int id for a new net connection. The signature gives no range, so callers should
	 * not assume the ids start at 0.
	 */
	public int getNextNetConnectionId();
	
	/**
	 * The two-argument overload adds a boolean condition named onlyIfSourceIdMatches; the
	 * one-argument form takes only the id.
	 */
	public IClient getClient(int clientId);
	public IClient getClient(int clientId, boolean onlyIfSourceIdMatches);
	public void removeClient(int clientId);
	public void killClient(int clientId);
	
	public void killRTSPSession(String sessionId);
	
	public IApplication getApplication(String name);
	public boolean isApplicationLoaded(String appName);

	public String getHomePath();
	
	public WMSProperties getProperties();
	
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int coreTransportPoolSize);

	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);

	public int getFileIOPoolSize();
	public void setFileIOPoolSize(int fileIOPoolSize);
	public void setClientTimeout(int value);
	
	public HostPortList getHostPortsList();
	/**
	 * All three pools are ThreadPool objects. Their execute does nothing until init has run, and
	 * their count getters need init first.
	 */
	public @NoMBean ThreadPool getThreadPool();
	public @NoMBean ThreadPool getTransportThreadPool();
	public @NoMBean ThreadPool getHandlerThreadPool();
	public String getName();
	public void setAdminInterfaceHostPort(HostPort hostPort);

	public int getClientCount();
	public int getNetConnectionProcessorCount();
	public void setNetConnectionProcessorCount(int netConnectionProcessorCount);
	
	public void addApplicationListener(IApplicationNotify applicationNotify);
	public void removeApplicationListener(IApplicationNotify applicationNotify);
	
	public void addAcceptorListener(IAcceptorNotify acceptorNotify);
	public void removeAcceptorListener(IAcceptorNotify acceptorNotify);

	public IOScheduler getIOScheduler();
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int offset);
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int counterId);
	
	public String getDateStarted();
	public String getTimeRunning();
	public double getTimeRunningSeconds();

	public int getConnectionLimit();
	
	public MediaReaderList getMediaReaders();
	public MediaWriterList getMediaWriters();
	
	/**
	 * Raw Map and raw List return types, here and in getApplicationNames and
	 * getApplicationFolderNames, carry no element types, so callers cast the entries themselves.
	 */
	public Map getMp3TagMap();
	
	public void updateLoggingDuration();
	
	public int getApplicationTimeout();
	public void setApplicationTimeout(int applicationTimeout);
	
	public int getPingTimeout();
	public void setPingTimeout(int pingTimeout);
	
	public int getValidationFrequency();
	public void setValidationFrequency(int validationFrequency);
	
	public int getMaximumPendingWriteBytes();
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);

	public int getMaximumPendingReadBytes();
	public void setMaximumPendingReadBytes(int maximumPendingReadBytes);

	public int getMaximumSetBufferTime();
	public void setMaximumSetBufferTime(int maximumSetBufferTime);

	/**
	 * One read-write lock is shared by every caller of this method. Code that takes it must
	 * release it on every path, including exceptions.
	 */
	public WMSReadWriteLock getApplicationLock();
	
	public int getClientIdleFrequency();
	public void setClientIdleFrequency(int clientIdleFrequency);

	public int getRTPIdleFrequency();
	public void setRTPIdleFrequency(int rtpIdleFrequency);
	public int getNetConnectionIdleFrequency();
	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency);
	
	public int getIdleCheckFrequency();
	public void setIdleCheckFrequency(int idleCheckFrequency);
	public int getIdleWorkerCount();
	public void setIdleWorkerCount(int idleWorkerCount);
	public int getKeepAliveTimeout();
	public void setKeepAliveTimeout(int keepAliveTimeout);

	public void addIdleWorkerListener(IIdleWorkerNotify aIdleWorkerNotify);
	public void removeIdleWorkerListener(IIdleWorkerNotify aIdleWorkerNotify);
	
	public HostPortConfig getNetConnectionHostPortConfig();
	
	public MediaCasterSettings getMediaCasterSettings();
	public MediaCasterList getMediaCasterList();
	
	public List getApplicationNames();

	public List getApplicationFolderNames();
	public boolean applicationExists(String applicationName);
	
	public RTPContext getRTPContext();
	public HTTPStreamerContext getHTTPStreamerContext();

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming();
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();

	public AuthenticationList getAuthenticationList();
	
	public int getIdleMinimumWaitTime();
	public void setIdleMinimumWaitTime(int idleMinimumWaitTime);
	
	public IdleWorkersUtil getIdleWorkers();
	
	public boolean isShuttingDown();
	public void setShuttingDown(boolean shuttingDown);

	public void reparentClient(IClient client);
	
	public Properties getDynamicLogProperties();
	public void setDynamicLogProperties(Properties dynamicLogProperties);
	public void shutdownApplication(String applicationName);
	
	
	public void unbindAllHostPorts();
	public void suspendAllHostPorts();
	public void closeHostPort(HostPort hostPort, boolean shuttingDown);
	public boolean isSuspended();
	
	/**
	 * Touch and start each have a form with only the application name and a form that adds an
	 * instance name. All four report a boolean outcome.
	 */
	public boolean touchApplicationInstance(String appName);
	public boolean touchApplicationInstance(String appName, String instanceName);

	public boolean startApplicationInstance(String appName);
	public boolean startApplicationInstance(String appName, String instanceName);

	public UDPTransportManager getUDPTransportManager();
	
	public HTTPStreamerList getHTTPStreamerList();
	/**
	 * Adapters are stored and fetched by a String id, and getHTTPStreamerAdapterIDs returns those
	 * ids as a list of strings.
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String id);
	public void putHTTPStreamerAdapter(String id, IHTTPStreamerAdapter httpProviderConfig);
	public List<String> getHTTPStreamerAdapterIDs();
	
	public LiveStreamPacketizerList getLiveStreamPacketizerList();
	public LiveStreamTranscoderList getLiveStreamTranscoderList();
	
	public List<StartupStream> getStartupStreams();
	public void addStartupStream(StartupStream startupStream);
	/**
	 * The is/set pair for startup streams is spelled isStartStarupStreams and
	 * setStartStarupStreams, and callers must match that spelling exactly.
	 */
	public boolean isStartStarupStreams();
	public void setStartStarupStreams(boolean startStarupStreams);
	public void startStartupStreams();
	public void stopStartupStreams();
	
	/**
	 * Takes the application name, a template folder name and a config string, and reports its
	 * outcome as a boolean, as removeApplication also does.
	 */
	public boolean createApplication(String applicationName, String templateFolderName, String configStr);
	public boolean removeApplication(String applicationName);
	/**
	 * Reads and writes virtual-host configuration selected by an extension string. The read
	 * returns a String and the write returns a boolean.
	 */
	public String readVHostConfig(String extension);
	public boolean writeVHostConfig(String extension, String configStr);
	public DvrRecorderList getDvrRecorderList();
	public DvrStoreList getDvrStoreList();
	
	public int getMediaReaderContentType(String contentType);
	
	/**
	 * Returns nothing, so results come back only through the caller's boolean array. The caller
	 * must allocate that array with the length the implementation expects.
	 */
	public void getProtocolUsage(boolean[] protocolUsage);
}
