/*
 * Holds the per-client state of an HTTP streaming session: request details taken from HTTP
 * headers, the bound media stream and application instance, timeout bookkeeping, per-stream file
 * info and name parts, allowed stream-domain keys, user response headers and redirect settings.
 * The lock object guards the timeout, activity, validation, play-logged, user-header and file-info
 * state, while the stream-name-part map and the stream-domain set are each guarded by
 * synchronizing on the collection itself. extractHTTPRequestInfo fills the request fields, touch
 * and isTimeout track idleness, and shutdown tears the session down in a fixed order.
 * updateLoggingValues and clearLoggingValues are paired around log calls so the global log values
 * describe this session only for those calls.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
    public final static String DATEFORMAT = "";
	/**
	 * Formats dates in the GMT time zone with the default locale; getHTTPDate is its only user
	 * here.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.getChars(4 - 54, ""),SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	/**
	 * Guarded by lock; the setter is protected, so only this class and its subclasses can mark the
	 * session validated.
	 */
	private boolean validated = false;

	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	protected boolean timeoutSession = false;
	/**
	 * Compared against differences of the times passed to touch and isTimeout; it applies only
	 * while timeoutSession is true.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * -1 means touch has never been called; isTimeout then measures idleness from firstCheck
	 * instead.
	 */
	protected long lastRequest = -1;
	/**
	 * -1 until the first isTimeout call, which stores that call's time here.
	 */
	protected long firstCheck = -1;
	/**
	 * Monitor for the timeout, activity, validation, play-logged, user-header and file-info state,
	 * and for the stream and appInstance snapshot taken in shutdown.
	 */
	protected Object lock = new Object();

	protected boolean isActive = true;

	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	/**
	 * Snapshots of the stream's IO counter from the previous addIOPerformance and
	 * addIOPerformance2 calls; keeping two baselines lets two accumulators be fed on their own
	 * schedules without interfering.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;
	/**
	 * Synchronized on the map itself, not on lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	protected Map<String,String> userHTTPHeaders = new HashMap<String,String>();
	protected String cookieStr = null;
	protected Map<String, String> httpHeaders = new HashMap<String, String>();
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Holds keys built by getStreamDomainStr; synchronized on the set itself, not on lock.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Keyed by stream name and guarded by lock; updateLoggingValues reads the entry for the
	 * current streamName.
	 */
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();
	protected long playStart = 0;
	protected long playDuration = -1;
	protected boolean redirectSession = false;
	/**
	 * Response code doSessionRedirect sends; it stays 302 unless redirectSession(url, code) or
	 * setRedirectSessionCode changes it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	
	public String getStreamDomainStr(IApplicationInstance appInstance, String domain)
	{
		// Combines the vhost name, the application instance context and the domain, so the same
		// domain under another vhost or context yields a different key. appInstance and its vhost
		// must be non-null.
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + domain;
	}

	/**
	 * Locks are taken against this session's appInstance; shutdown releases them through
	 * unlockRepeaterStreams.
	 */
	public void lockRepeaterStreams(List<String> streamNames, String domain, String ipAddress, String userAgent)
	{
		mediaCasterStreamLock.lockRepeaterStreams(streamNames, appInstance, domain, ipAddress, userAgent);
	}
	
	private final void unlockRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Once a time is stored here, isTimeout measures from it rather than from firstCheck.
	 */
	public void touch(long reqTime)		
	{
		synchronized(lock)
		{
			lastRequest = reqTime;
		}
	}
	
	public long getLastRequest()		
	{
		return lastRequest;
	}	

	/**
	 * Example with timeoutSession true and sessionTimeout 20000: lastRequest 1000 and timeNow
	 * 21500 gives 20500 > 20000, so true; at timeNow 21000 the difference equals the limit and the
	 * result is false. With no touch yet, the first call sets firstCheck to timeNow, so with a
	 * non-negative timeout that call cannot report a timeout.
	 */
	public boolean isTimeout(long timeNow)		
	{
		boolean ret = false;
		synchronized(lock)
		{
			// firstCheck is recorded even while timeouts are disabled, so enabling them later
			// measures from the very first check.
			if (firstCheck == -1)
				firstCheck = timeNow;
			
			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					if ((timeNow - lastRequest) > sessionTimeout)
						ret = true;
				}
				else
				{
					if ((timeNow - firstCheck) > sessionTimeout)
						ret = true;						
				}
			}
		}
		return ret;
	}	

	public void setActive(boolean val)
	{
		synchronized(lock)
		{
			isActive = val;
		}
	}
	
	public boolean isActive()
	{
		synchronized(lock)
		{
			return isActive;
		}
	}
	
	/**
	 * Only a VHostWorkerThread carries an application instance; on any other thread this call does
	 * nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread vhostThread = (VHostWorkerThread)Thread.currentThread();
			vhostThread.setAppInstance(appInstance);			
		}		
	}
	
	public void shutdown()
	{
		IMediaStream stream = null;
		IApplicationInstance appInstance = null;
		MediaStreamMap streams = null;
		
		// Snapshot both references under lock, then release it so the adapter, logger and stream
		// calls below run without holding the session lock.
		synchronized(lock)
		{
			stream = this.stream;
			appInstance = this.appInstance;
		}		
		
		if (appInstance != null)
		{
			streams = appInstance.getStreams();
			// The thread context is set before the adapter is called, so that work runs with this
			// application instance attached to the worker thread.
			setThreadContext(appInstance);			
		}
		
		// Each cleanup step has its own try block, so a failure is logged and the later steps
		// still run.
		try
		{
			if (httpStreamerAdapter != null) 
				httpStreamerAdapter.shutdownSession(appInstance, this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", 54-1));
		}
		
		try
		{
			unlockRepeaterStreams();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", -6 - -47));
		}
		
		try
		{
			// The play-end entry is written only if a play was logged; setPlayLogged(false)
			// afterwards stops a repeated shutdown from writing a second entry.
			if (stream != null && isPlayLogged())
			{
				updateLoggingValues();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, Base64.insert("", 324 / 50), "", 200, stream.getName());
				clearLoggingValues();
				setPlayLogged(false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", 55*9));			
		}
		
		// Marking the session inactive and detaching the stream before closing it means getStream
		// and isActive report the ended state while the close is in progress.
		synchronized(lock)
		{
			isActive = false;
			this.stream = null;
		}		
		
		// Closing, removal from the application instance, removal from the stream map and
		// unlinking all run only when a stream was attached at snapshot time.
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", 53*49));	
			}
			
			if (appInstance != null)
			{
				try
				{
					appInstance.removeHTTPStreamerSession(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", -77 + 113));						
				}
			}
			
			if (streams != null)
			{
				try
				{
					// Values are put just before removeStream and cleared just after, scoping them
					// to that call.
					updateLoggingValues();
					streams.removeStream(stream.getSrc());
					clearLoggingValues();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.insert("", 11*41));
				}
			}
			
			// Clears the stream's back-reference to this session as the last step.
			stream.setHTTPStreamerSession(null);
		}
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isTimeoutSession()
	{
		synchronized(lock)
		{
			return timeoutSession;
		}		
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized(lock)
		{
			this.timeoutSession = timeoutSession;
		}			
	}

	public int getSessionTimeout()
	{
		synchronized(lock)
		{
			return sessionTimeout;
		}				
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized(lock)
		{
			this.sessionTimeout = sessionTimeout;
		}						
	}

	public boolean isValidated()
	{
		synchronized(lock)
		{
			return validated;
		}
	}

	protected void setValidated(boolean validated)
	{
		synchronized(lock)
		{
			this.validated = validated;
		}		
	}

	/**
	 * Reads and sets the flag in one locked step, so among concurrent callers only one sees false;
	 * later calls return true until setPlayLogged(false) resets it.
	 */
	public boolean checkAndSetPlayLogged() 
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = isPlayLogged;
			if (!isPlayLogged)
				isPlayLogged = true;
		}
		return ret;
	}

	public boolean isPlayLogged() 
	{
		synchronized(lock)
		{
			return isPlayLogged;
		}		
	}

	public void setPlayLogged(boolean isPlayLogged) 
	{
		synchronized(lock)
		{
			this.isPlayLogged = isPlayLogged;
		}		
	}
	
	/**
	 * Does nothing without a stream. The stream's counter is cloned so that its later growth
	 * cannot change the stored baseline; the clone and the previous baseline go to addDifference,
	 * and the clone becomes the next baseline.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounterTotal)	
	{
		if (stream != null)
		{
			IOPerformanceCounter current = stream.getMediaIOPerformance().clone();
			ioPerformanceCounterTotal.addDifference(current, totalIOPerformanceLast);
			totalIOPerformanceLast = current;
		}
	}
	
	/**
	 * Same as addIOPerformance but against its own baseline, so calling one does not shift the
	 * other's starting point.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounterTotal2)
	{
		if (stream != null)
		{
			IOPerformanceCounter current = stream.getMediaIOPerformance().clone();
			ioPerformanceCounterTotal2.addDifference(current, totalIOPerformance2Last);
			totalIOPerformance2Last = current;
		}
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * Publishes this session's identity, request, file, byte-count, elapsed-time and position
	 * values as global log values. getSessionId must parse as an int or NumberFormatException is
	 * thrown; appInstance, its application and getVHost must be non-null.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 11 - -52), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1328 / 192, ""), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 33 - 37), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 99 + 82), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(61 - 13, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(516 / 117, ""), getVHost().getName());
		
		// The query string is appended to the URI only when it is non-empty.
		String streamAndQuery = getUri();
		String queryStr = getQueryStr();
		if (queryStr != null && queryStr.length() > 0)
			streamAndQuery += "" + queryStr;
		String referer = getReferrer();
		if (referer == null)
			referer = "";
		referer.replace("", Base64.insert("", -33 - 53));
		
		// A prefix built from serverIp and serverPort is put in front of both the URI alone and
		// the URI with query.
		String streamAndQueryWithHost = Base64.insert("", 52 + 12)+serverIp+""+serverPort+"";
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(10 - 34, ""), streamAndQueryWithHost+streamAndQuery);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(52 - -5, ""), streamAndQueryWithHost+getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 3 * 39), streamAndQueryWithHost+streamAndQuery);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(19 + 45, ""), streamAndQueryWithHost+getUri());
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(30 + 30, ""), streamName);


		// With no query string its keys are removed, so values left by an earlier put do not
		// linger.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 30 + 118), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-1 - 55, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 29 * 23), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 16 - -3));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-10 - -31, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 695 / 214));
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -21 - -54), referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 1123 / 228), userAgent);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(11*23, ""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(57 + 72, ""), serverPort);
		
		// File keys are put only when file info was stored for the current streamName.
		HTTPStreamerFileInfo f = getFileInfo(streamName);
		if (f != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(86 + 99, ""), f.getFileName());
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 5 * 57), f.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(139 / 32, ""), new Long(f.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -7 - 61), new Double(f.getFileLength()));
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 86 + 52), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 85 - 31), new Long(ioPerformanceCounter.getMessagesInBytes()));
		
		// Divides by 1000.0, so an elapsed time of 2500 is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 21 - 6), new Double(elapsedTime.getTime()/1000.0));
		
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -50 - 11), new Long(streamPosition));
	}

	/**
	 * Removes a fixed set of global log keys; call it after updateLoggingValues once the log call
	 * that needs them is done.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 99 + 78));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(15 + 62, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(375 / 83, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(341 / 52, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(363 / 72, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 7 - 18));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(874 / 252, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 950 / 185));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(12 - -49, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 9 * 13));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(13 + 73, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(30 + 4, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(1145 / 219, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 198 / 44));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 1006 / 206));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(57 - -62, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(57 + 101, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(42 + 48, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 17*13));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 9*21));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 555 / 111));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(1269 / 206, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 45*63));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 41*9));
		WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", -45+81));
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	/**
	 * Only clears a flag; isAcceptSession reports it, and acceptSession or setAcceptSession set it
	 * again.
	 */
	public void rejectSession()
	{
		acceptSession = false;
	}
	
	public void acceptSession()
	{
		acceptSession = true;
	}

	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	public void extractHTTPRequestInfo(IHTTPRequest req)
	{
		setReferrer(req.getHeader(FileChunk.getChars(51*29, "")));
		// The host header may carry a port after a separator; the request's server port is the
		// default, and if the suffix does not parse, that default stays while the host part is
		// still cut at the separator.
		String serverIp = req.getHeader(FileChunk.getChars(-30 - -22, ""));
		int serverPort = req.getServerPort();
		if (serverIp != null)
		{
			int pos = serverIp.indexOf("");
			if (pos >= 0)
			{
				try{serverPort = Integer.parseInt(serverIp.substring(pos+1));}catch(Exception e){}
				serverIp = serverIp.substring(0, pos);
			}
		}
		setServerIp(serverIp);
		setServerPort(serverPort);

		// The value is URL-decoded first, then split at the separator only when it is found past
		// index 0; otherwise uri is kept whole and queryStr stays null.
		String uri = req.getHeader(Base64.insert("", 96 + 55));
		String queryStr = null;
		if (uri != null)
		{
			uri = HTTPStreamerUtils.urlDecode(uri);
			int pos = uri.indexOf("");
			if (pos > 0)
			{
				queryStr = uri.substring(pos+1);
				uri = uri.substring(0, pos);				
			}
		}
		setUri(uri);
		setQueryStr(queryStr);
		
		setUserAgent(req.getHeader(Base64.insert("", 13 * 49)));
		setCookieStr(req.getHeader(FileChunk.getChars(664 / 108, "")));

		setIpAddress(req.getRemoteAddr());		
		
		// Merges into the existing map, so headers from an earlier call on this session remain
		// unless the new request overwrites them.
		httpHeaders.putAll(req.getHeaderMap());
	}

	/**
	 * Applied under lock, so headers added concurrently through setUserHTTPHeader are not seen
	 * half-way.
	 */
	public void addUserHTTPHeaders(IHTTPResponse httpResp)
	{
		synchronized(lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				for(String key : userHTTPHeaders.keySet())
				{
					String val = userHTTPHeaders.get(key);
					httpResp.setHeader(key, val);
				}
			}
		}
	}
	
	public void setUserHTTPHeader(String key, String val)
	{
		synchronized(lock)
		{
			userHTTPHeaders.put(key, val);
		}		
	}
	
	/**
	 * Returns a copy made under lock, so callers can iterate it without holding the lock.
	 */
	public Map<String, String> getUserHTTPHeaders() 
	{
		Map<String, String> ret = null;
		synchronized(lock)
		{
			ret = new HashMap<String, String>();
			ret.putAll(userHTTPHeaders);
		}
		return ret;
	}	
	
	
	/**
	 * Returns a copy, so changes to the result leave this session's headers unchanged.
	 */
	public Map<String,String> getHTTPHeaderMap()
	{
		Map<String,String> ret = new HashMap<String,String>();
		ret.putAll(httpHeaders);
		return ret;
	}
	
	public String getHTTPHeader(String key)
	{
		return httpHeaders.get(key);
	}
	
	/**
	 * Unlike getHTTPHeader, the key is lowercased. A missing header, a non-numeric value or a null
	 * key all give 0; for example "42" gives 42 and "abc" gives 0.
	 */
	public int getHTTPIntHeader(String key)
	{
		try
		{
			String value = httpHeaders.get(key.toLowerCase());
			if (value == null)
				return 0;
			return Integer.parseInt(value);
		}
		catch(Exception e)
		{
			
		}
		return 0;
	}
	
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> ret = new HashSet<String>();
		ret.addAll(httpHeaders.keySet());
		return ret;
	}
	
	/**
	 * Returns null when no parts were stored under this name.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName)
	{
		HTTPStreamerStreamNameParts ret = null;
		
		synchronized(streamNamePartMap)
		{
			ret = streamNamePartMap.get(streamName);	
		}
		return ret;
	}
	
	public boolean containsStreamNameParts(String streamName)	
	{
		boolean ret;
		synchronized(streamNamePartMap)
		{
			ret = streamNamePartMap.containsKey(streamName);	
		}
		return ret;
	}

	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts)
	{
		synchronized(streamNamePartMap)
		{
			streamNamePartMap.put(streamName, streamNameParts);	
		}
	}
	
	public long getStreamPosition()
	{
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public HTTPStreamerFileInfo getFileInfo(String streamName)
	{
		HTTPStreamerFileInfo fileInfo = null;
		
		synchronized(lock)
		{
			fileInfo = fileInfoMap.get(streamName);
		}
		
		return fileInfo;
	}
	
	public void putFileInfo(String streamName, HTTPStreamerFileInfo fileInfo)
	{
		synchronized(lock)
		{
			fileInfoMap.put(streamName, fileInfo);
		}
	}
	
	public boolean isFileInfo(String streamName)
	{
		synchronized(lock)
		{
			return fileInfoMap.containsKey(streamName);
		}
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		boolean ret = false;
		
		synchronized(streamDomainStrSet)
		{
			ret = streamDomainStrSet.contains(streamDomainStr);
		}

		return ret;
	}
	
	/**
	 * Works on a copy taken under the set's monitor; the order follows HashSet iteration and is
	 * not stable between runs.
	 */
	public String validStreamDomainToString()
	{
		List<String> streamDomainStrList = new ArrayList<String>();
		
		synchronized(streamDomainStrSet)
		{
			streamDomainStrList.addAll(streamDomainStrSet);
		}
		
		String ret = "";
		for(String s : streamDomainStrList)
		{
			if (ret.length() > 0)
				ret += "";
			ret += s;
		}
		
		return ret;
	}	
	
	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}

	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);
		}
	}
	
	public List<String> getStreamDomainStrList()
	{
		List<String> ret = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			ret.addAll(streamDomainStrSet);
		}
		return ret;
	}
	
	/**
	 * The whole list is added while holding the set's monitor, so concurrent readers see either
	 * none or all of it; appInstance must be set, since each key is built by getStreamDomainStr.
	 */
	public void addStreamDomainStrs(List<String> streamDomainList)
	{
		synchronized(streamDomainStrSet)
		{
			for (String domain : streamDomainList)
			{
				String streamDomainStr = getStreamDomainStr(appInstance, domain);
				streamDomainStrSet.add(streamDomainStr);
			}
		}
	}

	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}	

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getUserQueryStr()
	{
		return userQueryStr;
	}
	
	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}
	
	private DvrSessionInfo dvrSessionInfo;
	
	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}
	
	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}
	
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}
	
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}
	
	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}
	
	public void setRedirectSessionCode(int code)
	{
		this.redirectSessionCode = code;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Leaves the current code in place, 302 unless changed.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;		
	}
	
	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;		
		this.redirectSessionCode = redirectSessionCode;
	}
	
	/**
	 * The current time in GMT from fastDateFormat, followed by a fixed suffix.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date())+FileChunk.getChars(59*27, "");
	}

	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}

	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}

	/**
	 * Sets the location and content type when present, then user headers, then the date, then the
	 * code from getRedirectSessionCode, and writes the body only if one was set. Any exception is
	 * logged and ends the method, so the response may be only partly filled.
	 */
	public void doSessionRedirect(IHTTPResponse resp)
	{
		try
		{
			String redirectobj = getRedirectSessionURL();
			if (redirectobj != null)
				resp.setHeader(Base64.insert("", 1105/248), redirectobj);

			String contentType = getRedirectSessionContentType();
			if (contentType != null)
				resp.setHeader(FileChunk.getChars(380/82, ""), contentType);

			// User headers are applied after the location and content type headers and before the
			// date header.
			addUserHTTPHeaders(resp);
			resp.setHeader(FileChunk.getChars(63*11, ""), getHTTPDate());
			resp.setResponseCode(getRedirectSessionCode());
			if (redirectSessionBody != null)
				resp.getOutputStream().write(redirectSessionBody);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.getChars(5*51, "") + e.toString());
		}
	}	
}
