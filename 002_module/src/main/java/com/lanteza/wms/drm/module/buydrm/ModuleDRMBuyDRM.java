/*
 * Supplies PlayReady key information for Smooth Streaming sessions, with one callback for
 * on-demand sessions and one for live streams. The constructor throws unless a license check over
 * stored server info passes. onAppStart reads settings from application properties and picks the
 * key source: a pluggable stream-name-to-key-info class, or else a stream map file. It then builds
 * a key cache and starts a daemon worker that trims the cache through doWork. Each create callback
 * looks the stream up in the cache and acts on the returned status. On a hit it copies the key
 * into the caller's PlayReadyKeyInfo, notifies listeners and adds a license to the stream; on
 * failure it logs and may fill in random key material.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The key cache and the worker are both built with a reference to this module, so state read in
 * onAppStart is shared with them.
 */
public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String BUYDRM_SERVICEURL = "";

	public static final String CR = "\n";

	/**
	 * Replaced in onAppStart when the matching property is set; the current value is the fallback.
	 */
	private String serviceUrl = Base64.insert(BUYDRM_SERVICEURL, 66+107); 
	/**
	 * Stays null unless a property or setUserKey supplies it, and isSetupGood is false while it is
	 * null.
	 */
	private String userKey = null;
	
	private String serverKey = Base64.insert("", 53*7);

	/**
	 * Prepended to the MD5 input in keyIdGenSharedSecret; if it is null, string concatenation
	 * inserts the text "null".
	 */
	private String keyIdGenSharedSecret = null;
	
	private IApplicationInstance appInstance = null;
    /**
     * Filled in onAppStart; getEnvMap returns this live map, while copyEnvMap returns a separate
     * copy.
     */
    private Map<String, String> envMap = new HashMap<String, String>();
	/**
	 * Set only when no key-info class property exists and a map file name property is present.
	 */
	private File streamMapFile = null;
	private boolean debugLog = false;
	private String pathDelimiter = "";
	private String nameDelimiter = "";
	
	/**
	 * Handed out by getLock so other parts can synchronize on the same monitor; isServerAvailable
	 * enters it.
	 */
	private Object lock = new Object();
	private BuyDRMWorker worker = null;
	private int workInterval = 250;
	
	private int cacheTimeout = 1800000; // 30 minutes in ms 

	private BuyDRMKeyCache keyCache = null;
	/**
	 * When true, cache statuses 3 and 5 make the callbacks fill the caller's key info through
	 * setFakeKey.
	 */
	private boolean ifFailFakeKey = false;
	/**
	 * Becomes the license URL of any fake key set by setFakeKey.
	 */
	private String failLicenseURL = FileChunk.getChars(1-50, "");
	private int requestTimeout = 5000;
	private int serverTimeout = 5000;

	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	/**
	 * Created in the constructor after the license check and used only by keyIdGenRandom.
	 */
	private Random random = null;

	/**
	 * A set, so registering the same listener object twice keeps one entry. All access
	 * synchronizes on the set itself.
	 */
	private Set<IBuyDRMStreamActionNotify> actionNotifiers = new HashSet<IBuyDRMStreamActionNotify> ();
	
	/**
	 * Defaults to true, so a cache hit logs a key summary unless the property turns it off.
	 */
	private boolean verboseLog = true;
	
	/**
	 * Builds two expected strings from stored server info and requires both to occur in the
	 * decoded base data. Otherwise the constructor throws LicensingException and no module
	 * instance exists.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
		super();

		/* Please do not modify this code */
		boolean isLicenseOK = false;
		
		// Any exception in these steps, for example from a failed cast or a null value, is
		// swallowed and leaves isLicenseOK false, so the constructor throws.
		try
		{
			/* Validate the Licensing Information */
			String basekey = (String)MediaStreamBase.sinfo.get("");
			String basedata = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), basekey);
			String key1 = "" + (String)MediaStreamBase.sinfo.get(Base64.insert("", 39*33)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133));
			String key2 = "" + (String)MediaStreamBase.sinfo.get(FileChunk.getChars(36+52, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139));
			// Both substrings must be present; finding only one still fails the check.
			if (basedata.indexOf(key1) >= 0)
			{
				if (basedata.indexOf(key2) >= 0)
				{
					isLicenseOK = true;
				}
			}
		}
		catch(Exception e) {}
		
		if (!isLicenseOK)
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		
		random = new SecureRandom();
	}
	
	/* onAppStart */
	public void onAppStart(IApplicationInstance appInstance) 
	{
		// Must run before either create callback, because it assigns appInstance, the key source
		// and keyCache, which the callbacks use.
		WMSProperties props = null;

		// Stored first so later log lines and addActionListener can print the context string.
		this.appInstance = appInstance;
		
		getLogger().info(FileChunk.getChars(14-3, "") + appInstance.getContextStr() + ""); 

		// get props 
		props = appInstance.getProperties();

		// The first group of settings are read from the application properties.
		
		// BuyDRM settings
		{
			// Each getter returns the current field value when its property is absent, so the
			// field initializers act as defaults.
			serviceUrl = props.getPropertyStr(FileChunk.getChars(109+45, ""), serviceUrl);
			userKey = props.getPropertyStr(FileChunk.getChars(15+61, ""), userKey);
			serverKey = props.getPropertyStr(FileChunk.getChars(61*51, ""), serverKey);
			debugLog = props.getPropertyBoolean(FileChunk.getChars(870/162, ""), debugLog);
			verboseLog = props.getPropertyBoolean(Base64.insert("", 92-14), verboseLog);

			pathDelimiter = props.getPropertyStr(FileChunk.getChars(45*59, ""), pathDelimiter);
			nameDelimiter = props.getPropertyStr(FileChunk.getChars(89-31, ""), nameDelimiter);
			workInterval = props.getPropertyInt(FileChunk.getChars(660/141, ""), workInterval);
			cacheTimeout = props.getPropertyInt(Base64.insert("", 76+26), cacheTimeout);
			ifFailFakeKey = props.getPropertyBoolean(Base64.insert("", 61*5), ifFailFakeKey);
			failLicenseURL = props.getPropertyStr(FileChunk.getChars(47*41, ""), failLicenseURL);
			requestTimeout = props.getPropertyInt(FileChunk.getChars(55-19, ""), requestTimeout);
			serverTimeout = props.getPropertyInt(Base64.insert("", 19*5), serverTimeout);
			keyIdGenSharedSecret = props.getPropertyStr(FileChunk.getChars(17*25, ""), keyIdGenSharedSecret);

			// The list is split, each item trimmed, and blank items skipped. Each remaining name
			// is loaded as a listener class through addActionListener(String).
			String actionListenerNames = props.getPropertyStr(Base64.insert("", 11-46), null);
			if (actionListenerNames != null){
				String[] items = actionListenerNames.split("");
				for (int i=0 ; i<items.length ; i++){
					String listenerName = items[i].trim();
					if (listenerName.length() > 0)
						addActionListener(listenerName);
				}
			}
		}

		// The second group of settings require special handling after reading props.
		
		// sets nameDelimiter
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// A missing user key is only logged. The module keeps running, but isSetupGood stays
		// false, so both callbacks return before any lookup.
		if (userKey == null)
			getLogger().error(FileChunk.getChars(37*55, ""));
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

	    // Used only to expand variables in the map file name, and filled from the virtual host,
	    // application and instance.
	    Map env = new HashMap();
	    env.put(FileChunk.getChars(7*55, ""), appInstance.getVHost().getName());
	    env.put(Base64.insert("", 54-14), appInstance.getVHost().getHomePath());
	    env.put(Base64.insert("", 72+61), appInstance.getApplication().getName());
	    env.put(FileChunk.getChars(794/184, ""), appInstance.getName());
        
	    // stream name to key info class has priority
	    String streamNameToKeyInfoClassStr = props.getPropertyStr(FileChunk.getChars(-23-(-25), ""));
	    // The key-info class takes priority; the map file property is read only when the class
	    // property is absent.
	    if (streamNameToKeyInfoClassStr != null){
	    	try{
		    	// Loading needs a public no-argument constructor and a type that implements
		    	// IBuyDRMStreamNameToKeyInfo. Any failure is caught and logged, leaving
		    	// streamNameToKeyInfo null.
		    	Class clazz = Class.forName(streamNameToKeyInfoClassStr);
		    	if (clazz != null){
		    		streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)clazz.newInstance();
		    		if (streamNameToKeyInfo != null){
		    			// The instance gets the application instance before any key lookup can
		    			// reach it.
		    			streamNameToKeyInfo.init(appInstance);
		    		}
		    	}
		    	else{
		    		getLogger().warn(FileChunk.getChars(57*55, "") + streamNameToKeyInfoClassStr);
		    	}
	    	}
	    	catch (Exception ex){
	    		getLogger().error(FileChunk.getChars(-32-42, "") + ex.toString());
	    	}
	    }
	    else{

	    	// if stream name map class not set then use map file 
	    	String fileName = props.getPropertyStr(FileChunk.getChars(10-(-13), ""));
	    	// With no file name, neither key source is set, so isSetupGood returns false.
	    	if (fileName == null)
	    		getLogger().warn(FileChunk.getChars(345/104, ""));
	    	else
	    	{
	    		// Variables in the configured name are expanded from env before the File is
	    		// created.
	    		String streamMapFileName = SystemUtils.expandEnvironmentVariables(fileName, env);
	    		streamMapFile = new File(streamMapFileName);
	    		if (debugLog)
	    			getLogger().info(Base64.insert("", 17*31) + streamMapFile.getAbsolutePath());
	    	}
	    }
	    
	    // Hands the file to the shared BuyDRMStreamNameMapFiles instance whenever the map-file
	    // path was taken.
	    if (streamMapFile != null)
	    	BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFile);
	    
		// Variables used to do expanding of strings.
		envMap.put(Base64.insert("", 29*29), appInstance.getVHost().getName());
		envMap.put(FileChunk.getChars(-32-(-25), ""), appInstance.getApplication().getName());
		envMap.put(FileChunk.getChars(433/103, ""), appInstance.getName());
		envMap.put(Base64.insert("", 36-(-24)), appInstance.getName());

		// Create key cache for BuyDRM
		keyCache = new BuyDRMKeyCache(this);

		// to clean the key cache periodically
		worker = new BuyDRMWorker(this);
		// Runs as a daemon so it cannot keep the JVM alive. onAppStop stops it, and each interval
		// it calls doWork.
		worker.setInterval(workInterval);
		worker.setDaemon(true);
		worker.setName(FileChunk.getChars(767/159, ""));
		worker.start();
		
	}
	
	// derives a 16 byte key id from an MD5 hash of the shared secret, vhost, context and stream name
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName){
		// Identical secret, virtual host, context and stream name always give the same key id. The
		// copy takes the first 16 bytes of the digest and throws if fewer come back.
		byte[] retv = null;
		retv = MD5DigestUtils.generateHashBytes(this.getKeyIdGenSharedSecret() + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" +streamName);
		byte[] newKey = new byte[16];
		System.arraycopy(retv, 0, newKey, 0, newKey.length);
		retv = newKey;
		return retv;
	}

	/**
	 * Returns 16 fresh random bytes on each call. The arguments do not affect the result, so two
	 * calls for the same stream give different ids.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName){
		byte[] newKey = new byte[16];
		this.random.nextBytes(newKey);
		return newKey;
	}

	/* isSetupGood */
	public boolean isSetupGood()
	{
		// All three strings must be non-null and at least one key source, a map file or a key-info
		// class, must be set.
		return (serviceUrl != null && userKey != null && serverKey != null && 
			(streamMapFile != null || streamNameToKeyInfo != null));
	}
	
	/* copyEnvMap */
	public Map<String, String> copyEnvMap()
	{
		// Callers may add entries to the returned map without changing the module's own map.
		Map<String, String> retMap = new HashMap<String, String>();
		retMap.putAll(envMap);
		return retMap;
	}

	/* onHTTPSmoothStreamingPlayReadyCreateVOD - used to lookup the value */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer smoothSession, PlayReadyKeyInfo keyInfo)
	{
		String urlStreamName = null;
		BuyDRMKeyCacheResponse response = null;

		// A session without a stream name returns at once and leaves keyInfo untouched.
		urlStreamName = smoothSession.getStreamName();
		if (urlStreamName == null)
			return;
		
		if (!isSetupGood())
		{
			getLogger().warn(FileChunk.getChars(50-30, "") + appInstance.getContextStr() + "" + urlStreamName + Base64.insert("", -33-26));
			return;
		}

		// Look up the key in the BuyDRM key cache
		response = keyCache.lookupKey(appInstance, urlStreamName, smoothSession, Base64.insert("", -60-37));
		if (response == null)
		{
			getLogger().warn(FileChunk.getChars(1344/241, "") + appInstance.getContextStr() + "" + urlStreamName + FileChunk.getChars(41*17, ""));
			return;
		}
		
		// Dispatch request based on the status of the cache
		boolean addLicense = false;
		// Only status 1 copies the key and adds a license. Statuses 3 and 5 log and may set a fake
		// key, 0 and 2 only log, and any other value does nothing.
		switch (response.getStatus())
		{
		// No key is available to be used for this stream.
		case 0:
			getLogger().warn(FileChunk.getChars(59*5, "") + appInstance.getContextStr() + "" + urlStreamName + Base64.insert("", 11*59));
			break;
		// The result was found from the cache
		case 1:
			if (debugLog)
				getLogger().info(FileChunk.getChars(-28-(-56), "") + appInstance.getContextStr() + "" + urlStreamName + Base64.insert("", 68+124));
			{
				// Built from the string form of the key id plus the content and media ids. The
				// verbose log and listeners see this object rather than the cache's key info.
				BuyDRMKeyInfo keyInfo2 = new BuyDRMKeyInfo(
						response.getKeyInfo().getKeyIdAsString(), 
						response.getContentId(), 
						response.getMediaId());
				
				if (this.verboseLog){
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.insert("", 19*37));
					sb.append(Base64.insert("", 31+113) + appInstance.getVHost().getName() + Base64.insert("", 681/165));
					sb.append(FileChunk.getChars(37+118, "") + appInstance.getContextStr() + FileChunk.getChars(43*29, ""));
					sb.append(FileChunk.getChars(11*35, "") + urlStreamName + FileChunk.getChars(19*23, ""));
					sb.append(Base64.insert("", 694/225) + smoothSession.getSessionId() + FileChunk.getChars(202/64, ""));
					sb.append(FileChunk.getChars(11*63, "") + keyInfo2.getKeyId() + FileChunk.getChars(-7-(-23), ""));
					sb.append(FileChunk.getChars(55*3, "") + keyInfo2.getContentId() + FileChunk.getChars(-30-13, ""));
					sb.append(FileChunk.getChars(33*41, "") + keyInfo2.getMediaId() + "");
					sb.append("");
					getLogger().info(sb.toString());											
				}
				
				// fire HTTPStreamAction listeners
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, smoothSession, keyInfo2);
			}

			// Copy the information from the cache to the PlayReadyKeyInfo instance
			copyKeyInfo(keyInfo, response);
			// set flag to add buydrm license to stream
			addLicense = true;
			break;
		// A key is not yet available.
		case 2:
			if (debugLog)
				getLogger().info(FileChunk.getChars(199/50, "") + appInstance.getContextStr() + "" + urlStreamName + FileChunk.getChars(641/144, ""));
			break;
		// A key is not yet available.
		case 3:
			getLogger().warn(FileChunk.getChars(47*63, "") + appInstance.getContextStr() + "" + urlStreamName + FileChunk.getChars(110+74, "") + response.getStatusStr());
			// A fake key does not set addLicense, so no license is added to the stream on this
			// path.
			if (ifFailFakeKey)
				setFakeKey(keyInfo);
			break;
		// Failure: log the status and optionally use a fake key.
		case 5:
			getLogger().warn(Base64.insert("", 24-(-7)) + appInstance.getContextStr() + "" + urlStreamName + FileChunk.getChars(9*9, "") + response.getStatusStr());
			if (ifFailFakeKey)
				setFakeKey(keyInfo);
			break;
		default:
			// Probably should not reach this code.
			break;
		}
		// add license to stream if valid key info
		if (addLicense){
			// The stream comes from the session; if it is null, the key info is filled but no
			// license is added.
			IMediaStream stream = smoothSession.getStream();
			if(stream != null) {
				stream.getStreams().addLicense(stream, 10);
			}
		}
	}

	// cache has PlayReadyKeyInfo interface so copy info to it
	private final void copyKeyInfo(PlayReadyKeyInfo keyInfo, BuyDRMKeyCacheResponse response)
	{
		// Copies checksum, key id, content key, license URL, WRMDSID and custom attributes from
		// the cached key info into the caller's object.
		keyInfo.setChecksum(response.getKeyInfo().getChecksum());
		keyInfo.setKeyId(response.getKeyInfo().getKeyId());
		keyInfo.setContentKey(response.getKeyInfo().getContentKey());
		keyInfo.setLicenseURL(response.getKeyInfo().getLicenseURL());
		keyInfo.setWRMDSID(response.getKeyInfo().getWRMDSID());
		keyInfo.addWRMCustomAttributes(response.getKeyInfo().getWRMCustomAttributes());
	}
	
	/* onHTTPSmoothStreamingPlayReadyCreateLive - used to lookup the value */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{		
		BuyDRMKeyCacheResponse response = null;
		
		// Unlike the VOD path, there is no null check on the stream name, and the application
		// instance comes from the parameter.
		if (!isSetupGood())
		{
			getLogger().warn(Base64.insert("", -35 - (-58)) + appInstance.getContextStr() + "" + streamName + Base64.insert("", 1009/154));
			return;
		}
		
		// No session exists for live streams, so null is passed where the VOD path passes the
		// session.
		response = keyCache.lookupKey(appInstance, streamName, null, FileChunk.getChars(41*61, ""));
		if (response == null)
		{
			getLogger().warn(FileChunk.getChars(21*11, "") + appInstance.getContextStr() + "" + streamName + Base64.insert("", 22+(-16)));
			return;
		}
		
		// Dispatch request based on the status of the cache
		boolean addLicense = false;
		switch (response.getStatus())
		{
		// No key is available to be used for this stream.
		case 0:
			getLogger().warn(FileChunk.getChars(-15-(-20), "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(63-54, ""));
			break;
		// The result was found from the cache
		case 1:
			if (debugLog)
				getLogger().info(Base64.insert("", 27-(-57)) + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(-13-57, ""));
			{
				BuyDRMKeyInfo keyInfo2 = new BuyDRMKeyInfo(
						response.getKeyInfo().getKeyIdAsString(), 
						response.getContentId(), 
						response.getMediaId());
				
				if (this.verboseLog){
					StringBuffer sb = new StringBuffer();
					sb.append(FileChunk.getChars(-38-13, ""));
					sb.append(FileChunk.getChars(39+55, "") + appInstance.getVHost().getName() + Base64.insert("", 45-1));
					sb.append(Base64.insert("", -32-40) + appInstance.getContextStr() + FileChunk.getChars(1311/251, ""));
					sb.append(FileChunk.getChars(57*7, "") + streamName + Base64.insert("", 60+48));
					sb.append(Base64.insert("", 601/154) + keyInfo2.getKeyId() + Base64.insert("", 41+106));
					sb.append(FileChunk.getChars(381/73, "") + keyInfo2.getContentId() + Base64.insert("", 353/87));
					sb.append(FileChunk.getChars(1066/226, "") + keyInfo2.getMediaId() + "");
					sb.append("");
					getLogger().info(sb.toString());											
				}
				
				// fire HTTPStreamAction listeners
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo2);
			}
			// Copy the returned info to the PlayReadyKeyInfo instance
			copyKeyInfo(keyInfo, response);
			// set flag to add buydrm license to stream
			addLicense = true;
			break;
		// A key is not yet available.
		case 2:
			if (debugLog)
				getLogger().info(FileChunk.getChars(-40-(-27), "") + appInstance.getContextStr() + "" + streamName + Base64.insert("", 28+26));
			break;
		// A key is not yet available.
		case 3:
			getLogger().warn(FileChunk.getChars(81+(-73), "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(95+13, "") + response.getStatusStr());
			if (ifFailFakeKey)
				setFakeKey(keyInfo);
			break;
		// Failure: log the status and optionally use a fake key.
		case 5:
			getLogger().warn(FileChunk.getChars(23*23, "") + appInstance.getContextStr() + "" + streamName + Base64.insert("", 959/253) + response.getStatusStr());
			if (ifFailFakeKey)
				setFakeKey(keyInfo);
			break;
		default:
			// Probably should not reach this code.
			break;
		}
		// add buydrm license to stream if valid key info
		if (addLicense){
			// The stream is found by name in the application instance. If no stream has that name,
			// the key info is still filled but no license is added.
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if(stream != null) {
				stream.getStreams().addLicense(stream, 9);
			}
		}
	}

	// sets fake key if BuyDRM error
	protected void setFakeKey(PlayReadyKeyInfo keyInfo)
	{
		// Makes a new SecureRandom on each call. Fills a 16-byte key id, a 16-byte content key and
		// an 8-byte checksum; WRMDSID and custom attributes keep their values.
		Random rnd = new SecureRandom();
		byte[] newKeyId = new byte[16];
		byte[] newContentKey = new byte[16];
		byte[] newChecksum = new byte[8];
	    rnd.nextBytes(newKeyId);
	    rnd.nextBytes(newContentKey);
	    rnd.nextBytes(newChecksum);
	    keyInfo.setKeyId(newKeyId);
	    keyInfo.setContentKey(newContentKey);
	    keyInfo.setChecksum(newChecksum);
	    keyInfo.setLicenseURL(failLicenseURL);
	}
	
	/* Timer worker method */
	public void doWork()
	{
		// Called by the worker each interval to trim the key cache.
		keyCache.trim();
	}
	
	public void clearKeyCache(){
		// Clears the cache on demand, separate from the periodic trim.
		keyCache.clearCache();
	}

	/* onAppStop */
	public void onAppStop(IApplicationInstance appInstance) 
	{
		// Stops the worker and drops the reference, so a second call does nothing. The key cache
		// object is left in place.
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}

	/* isServerAvailable */
	public boolean isServerAvailable()
	{
		// Waits until the shared lock is free, then returns true.
		synchronized(lock)
		{
			return true;
		}
	}
	
	/* getLock */
	public Object getLock() 
	{
		return lock;
	}

	/* getServiceUrl */
	public String getServiceUrl()
	{
		return serviceUrl;
	}

	/* setServiceUrl */
	public void setServiceUrl(String serviceUrl) 
	{
		this.serviceUrl = serviceUrl;
	}

	public String getServerKey()
	{
		return serverKey;
	}
	
	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}
	
	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter()
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter()
	{
		return nameDelimiter;
	}

	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}

	public int getWorkInterval()
	{
		return workInterval;
	}

	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}
	
	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}

	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}
	
	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}

	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Returns the live map, so changes by the caller affect the module; use copyEnvMap for a copy.
	 */
	public Map<String, String> getEnvMap()
	{
		return envMap;
	}
	
	/**
	 * Null when the key-info class path was taken or no map file name was set.
	 */
	public File getStreamMapFilePtr() 
	{
		return streamMapFile;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}

	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}

	public void setStreamNameToKeyInfo(
			IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Loads the named class, which needs a public no-argument constructor, and casts it to
	 * IBuyDRMStreamActionNotify. Failures are logged, not thrown. The log lines read appInstance,
	 * which onAppStart sets before it reads the listener list.
	 */
	public void addActionListener(String listenerClassName){
		try{
	    	Class cls = Class.forName(listenerClassName);
	    	if (cls != null){
	    		IBuyDRMStreamActionNotify actionNotifier = (IBuyDRMStreamActionNotify)cls.newInstance();
	    		if (actionNotifier != null){
	    			addActionListener(actionNotifier);
	    		}
	    	}
	    	else{
	    		getLogger().warn(Base64.insert("", 764/179) + appInstance.getContextStr() + FileChunk.getChars(55+27, "") + listenerClassName);
	    	}
    	}
    	catch (Exception ex){
    		getLogger().error(Base64.insert("", 962/168) + appInstance.getContextStr() + Base64.insert("", 23*37) + listenerClassName + Base64.insert("", 200/31) + ex.toString());
    	}
	}
	
	public void addActionListener(IBuyDRMStreamActionNotify actionListener){
		// Adding an object that is already registered leaves the set unchanged.
		synchronized (actionNotifiers) {
			actionNotifiers.add(actionListener);
		}
	}
	
	/**
	 * Removing an object that was never added does nothing.
	 */
	public void removeActionListener(IBuyDRMStreamActionNotify actionListener){
		synchronized (actionNotifiers) {
			actionNotifiers.remove(actionListener);
		}
	}
	
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, HTTPStreamerSessionSmoothStreamer smoothSession, BuyDRMKeyInfo buydrmKeyInfo){
        
		// Listeners are copied under the lock and called outside it. They can add or remove
		// listeners during dispatch, and a slow listener does not block registration.
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		
        synchronized (this.actionNotifiers) {
            list.addAll(this.actionNotifiers);
        }
        
        for (IBuyDRMStreamActionNotify actionNotify : list) {
            // An exception from one listener is swallowed, so the rest of the listeners still run.
            try {
                actionNotify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, smoothSession, buydrmKeyInfo);
            }
            catch (Exception ex) {

            }
        }
		
	}
	
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo buydrmKeyInfo){

		// Uses the same snapshot-then-dispatch pattern as the VOD notifier, so listener changes
		// during dispatch take effect on the next call.
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		
        synchronized (this.actionNotifiers) {
            list.addAll(this.actionNotifiers);
        }
        
        for (IBuyDRMStreamActionNotify actionNotify : list) {
            // Exceptions are swallowed here too, so one failing listener does not stop the others
            // or the live callback.
            try {
                actionNotify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, buydrmKeyInfo);
            }
            catch (Exception ex) {

            }
        }
	}

	
}
