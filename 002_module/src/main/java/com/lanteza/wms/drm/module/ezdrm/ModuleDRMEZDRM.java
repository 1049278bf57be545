/*
 * Supplies DRM key material to HTTP streaming sessions, fetched from a remote key service via
 * EZDRMUtils.keyRequest. The constructor runs a licensing check and throws LicensingException if
 * it fails. onAppStart loads settings with init and then requests a key at once. The VOD and live
 * callbacks copy the cached key into the info object the server passes in, and ask for a new key
 * when none is cached. playReadyKeyInfo is shared between these paths and guarded by lock;
 * lastKeyRequestTimecode throttles repeat requests.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase {
	public static final String EZDRM_SERVICEURL = "";
	/**
	 * Default service URL; init replaces it only when the application defines the matching
	 * property.
	 */
	protected String serviceUrl = Base64.insert("", -12 - 35);
	protected String username = null;
	protected String password = null;
	/**
	 * When true, a callback that has no cached key fills the caller's info with random key
	 * material instead of leaving it untouched.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = Base64.insert("", 11 * 19);
	/**
	 * Passed unchanged to EZDRMUtils.keyRequest on each request.
	 */
	protected int requestTimeout = 5000;
	/**
	 * Milliseconds, since it is compared against differences of System.currentTimeMillis values.
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;

	protected IApplicationInstance appInstance = null;
	
	/**
	 * Guards reads and writes of playReadyKeyInfo so callbacks see either null or a fully built
	 * key object.
	 */
	protected Object lock = new Object();
	/**
	 * Stays null until a response passes every field check; nothing in this class resets it to
	 * null.
	 */
	protected PlayReadyKeyInfo		playReadyKeyInfo = null;
	/**
	 * A value of -1 means no request has been made, so the first call skips the retry throttle.
	 */
	protected long lastKeyRequestTimecode = -1;

	public ModuleDRMEZDRM() throws LicensingException
	{
		try
		{
			// The constructor passes only if s3, built from values in MediaStreamBase.sinfo,
			// contains both composed strings.
			String s1 = (String)MediaStreamBase.sinfo.get("");
			byte keyBytes[] = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String s3 = RTMPRequestAdapter.fS(keyBytes, s1);
			if(s3.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.getChars(9 - 11, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if(s3.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.insert("", 94 - 71)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception exception)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
		
    public void onAppStart(IApplicationInstance appInstance) 
    {
		getLogger().info(FileChunk.getChars(55 * 9, "") + appInstance.getContextStr() + "");
		this.appInstance = appInstance;
		// init must run before the key request, because the request reads the URL and credentials
		// that init loads.
		init(appInstance);
		// Requesting at startup lets the first stream usually find a cached key rather than wait
		// on the network.
		getPlayReadyLicense();
    }
    
    /**
     * Each property falls back to the field's current value, so absent properties keep the
     * defaults. Missing credentials or URL only log a warning; getPlayReadyLicense then skips the
     * network request.
     */
    public void init(IApplicationInstance appInstance)
    {
		WMSProperties props = appInstance.getProperties();
		
		serviceUrl = props.getPropertyStr(FileChunk.getChars(35 - 32, ""), this.serviceUrl);
		username = props.getPropertyStr(FileChunk.getChars(5 - -28, ""), this.username);
		password = props.getPropertyStr(FileChunk.getChars(31 * 47, ""), this.password);
		
		ifFailFakeKey = props.getPropertyBoolean(Base64.insert("", 98 + 3), this.ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.insert("", 42 - -7), this.failLicenseURL);

		requestTimeout = props.getPropertyInt(Base64.insert("", 44 - 34), this.requestTimeout);
		retryTimeout = props.getPropertyInt(FileChunk.getChars(10 - 2, ""), this.retryTimeout);
		debugLog = props.getPropertyBoolean(FileChunk.getChars(32 - 28, ""), this.debugLog);
		
		if (this.username == null || this.password == null)
		{
			 getLogger().warn(Base64.insert("", -36 - 26) + appInstance.getContextStr() + FileChunk.getChars(124 - 19, ""));
		}
		if (this.serviceUrl == null)
		{
			 getLogger().warn(Base64.insert("", 768 / 217) + appInstance.getContextStr() + FileChunk.getChars(40 - -44, ""));
		}
    }
    
	/**
	 * Requests a key at most once per retryTimeout window. Example with retryTimeout 5000 and a
	 * last request at 10000: a call at 13000 returns at once (3000 < 5000), while a call at 15000
	 * proceeds.
	 */
	public void getPlayReadyLicense() 
	{
		try
		{
			long timeNow = System.currentTimeMillis();
			
			synchronized(lock)
			{
				if (lastKeyRequestTimecode >= 0 && (timeNow - lastKeyRequestTimecode) < this.retryTimeout)
					return;
			}
			
			// The timestamp is set before the request, so a failed request also starts the retry
			// window.
			lastKeyRequestTimecode = timeNow;
			
			if (this.username == null || this.password == null || this.serviceUrl == null)
			{
				if (debugLog)
					getLogger().warn(FileChunk.getChars(19 * 55, "") + appInstance.getContextStr() + FileChunk.getChars(27 + 39, ""));
			}
			else
			{
				EZDRMKeyResponse netResponse = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
				if (netResponse == null)
				{
					if (debugLog)
						 getLogger().warn(Base64.insert("", 60 - 36) + appInstance.getContextStr() + Base64.insert("", 1121 / 167));
				}
				else
				{
					// Each field is checked in turn: content key (Base64), key id (hex), checksum
					// (Base64), then license URL. The first missing or undecodable field logs a
					// warning and leaves the cached key unchanged.
					byte[] contentKey = null;
					if (netResponse.contentKey == null)
					{
						getLogger().warn(FileChunk.getChars(45 * 59, "") + appInstance.getContextStr() + FileChunk.getChars(1299 / 206, ""));
					}
					else
					{
						contentKey = Base64.decode(netResponse.contentKey);
						if (contentKey == null)
						{
							 getLogger().warn(FileChunk.getChars(66 + 14, "") + appInstance.getContextStr() + Base64.insert("", 51 * 47));
						}
						else
						{
							byte[] keyId = null;
							if (netResponse.keyId == null)
							{
								getLogger().warn(FileChunk.getChars(59 * 13, "") + appInstance.getContextStr() + Base64.insert("", 19 * 47));
							}
							else
							{
								keyId = BufferUtils.decodeHexString(netResponse.keyId.replace("", ""));
								if (keyId == null)
								{
									getLogger().warn(FileChunk.getChars(29 + 13, "") + appInstance.getContextStr() + FileChunk.getChars(84 - 12, ""));
								}
								else
								{
									byte[] checksum = null;
									if (netResponse.keyChecksum == null)
									{
										getLogger().warn(Base64.insert("", -23 + 69) + appInstance.getContextStr() + FileChunk.getChars(93 + 71, ""));
									}
									else
									{
										checksum = Base64.decode(netResponse.keyChecksum);
										if (checksum == null)
										{
											 getLogger().warn(FileChunk.getChars(225 / 66, "") + appInstance.getContextStr() + Base64.insert("", 453 / 117));
										}
										else if (netResponse.licenseURL == null)
										{
											getLogger().warn(Base64.insert("", 43 * 15) + appInstance.getContextStr() + FileChunk.getChars(802 / 179, ""));
										}
										else
										{
											// A new object is built completely and then swapped in
											// under lock, so readers never see a half-filled key.
											PlayReadyKeyInfo	info = new PlayReadyKeyInfo();
											info.setKeyId(keyId);
											info.setContentKey(contentKey);
											info.setChecksum(checksum);
											info.setLicenseURL(netResponse.licenseURL);
											
											synchronized(lock)
											{
												this.playReadyKeyInfo = info; 
											}
											
											if (debugLog)
												getLogger().info(Base64.insert("", 24 - 51) + appInstance.getContextStr() + FileChunk.getChars(45 * 37, "") + username + FileChunk.getChars(41 * 27, "") + info.getKeyIdAsString());

											System.out.println(info.toString());
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Failures during the request are only logged; the cached key and the throttle
			// timestamp stay as they are.
			getLogger().warn(Base64.insert("", 220 / 44) + appInstance.getContextStr() + FileChunk.getChars(-58 - 19, "") + ex.toString());    			
		}
	}   
	
	/**
	 * Draws a fresh random 16-byte key id, 16-byte content key and 8-byte checksum on each call,
	 * so separate sessions get different fake keys; the license URL is failLicenseURL.
	 */
	protected void setFakeKey(PlayReadyKeyInfo info)
	{
		SecureRandom random = new SecureRandom();
		
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);
		
		info.setKeyId(keyId);
		info.setContentKey(contentKey);
		info.setChecksum(checksum);
		info.setLicenseURL(failLicenseURL);    					
	}

	/**
	 * Copies each of the four fields through the setters; src is not modified.
	 */
	protected void transferKey(PlayReadyKeyInfo src, PlayReadyKeyInfo dest)
	{
		dest.setKeyId(src.getKeyId());
		dest.setContentKey(src.getContentKey());
		dest.setChecksum(src.getChecksum());
		dest.setLicenseURL(src.getLicenseURL());        			
	}
	
	/**
	 * VOD path: reads the cache under lock; if it is empty, calls getPlayReadyLicense
	 * synchronously and reads it again. Example: the startup request failed at 0 and a session
	 * arrives at 2000 with retryTimeout 5000. No new request is sent, keyInfo stays null, and the
	 * fail path runs.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo info)
	{
		String streamName = httpSession.getStreamName();
		
		IMediaStream stream = httpSession.getStream();
		
		// The registration is skipped when the session has no stream, but key handling below still
		// runs.
		if (stream != null)
			stream.getStreams().addLicense(stream, 5);

		try
		{
			// Stays true unless a cached key was copied into info.
			boolean failKey = true;
			
			PlayReadyKeyInfo keyInfo = null;
			synchronized(lock)
			{
				keyInfo = this.playReadyKeyInfo;
			}
			
			if (keyInfo == null)
			{
				getPlayReadyLicense();

				synchronized(lock)
				{
					keyInfo = this.playReadyKeyInfo;
				}				
			}

			if (keyInfo != null)
			{
				if (debugLog)
					 getLogger().info(Base64.insert("", 215 / 69) + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(18 - -41, "") + keyInfo.getKeyIdAsString());
				transferKey(keyInfo, info);
				failKey = false;
			}
			
			if (failKey)
			{
				if (debugLog)
				{
					 getLogger().warn(FileChunk.getChars(16 - 52, "") + appInstance.getContextStr() + "" + streamName + Base64.insert("", 70 + 34) + ifFailFakeKey);
				}

				// With ifFailFakeKey false, info is returned to the caller exactly as it was
				// supplied.
				if (ifFailFakeKey)
				{
					setFakeKey(info);
				}
			}
		}
		catch (Exception ex)
		{
			 // Exceptions are logged with the stream name and not rethrown, so the session
			 // proceeds with whatever info holds.
			 getLogger().warn(FileChunk.getChars(7 * 3, "") + appInstance.getContextStr() + "" + streamName + Base64.insert("", 33 * 25) + ex.toString());    			
		}
	}

	/**
	 * Live path: the same logic as the VOD callback, but the stream is looked up by name in the
	 * given application instance, and a different value is passed to addLicense.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo info)
	{
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		
		if (stream != null)
			stream.getStreams().addLicense(stream, 4);
		
		try
		{
			boolean failKey = true;
			
			PlayReadyKeyInfo keyInfo = null;
			synchronized(lock)
			{
				keyInfo = this.playReadyKeyInfo;
			}
			
			if (keyInfo == null)
			{
				// This can trigger a network request on the caller's thread when the throttle
				// window has passed.
				getPlayReadyLicense();

				synchronized(lock)
				{
					keyInfo = this.playReadyKeyInfo;
				}				
			}
			
			if (keyInfo != null)
			{
				if (debugLog)
					getLogger().info(Base64.insert("", 895 / 215) + appInstance.getContextStr() + "" + streamName + Base64.insert("", 95 + 111) + keyInfo.getKeyIdAsString());
				transferKey(keyInfo, info);
				failKey = false;
			}
			
			if (failKey)
			{
				if (debugLog)
				{
					 getLogger().warn(Base64.insert("", 41 + 113) + appInstance.getContextStr() + "" + streamName + Base64.insert("", 17 + 119) + ifFailFakeKey);
				}
				
				// The fake key uses failLicenseURL, so players are sent to that URL instead of the
				// service's license URL.
				if (ifFailFakeKey)
				{
					setFakeKey(info);
				}
			}
		}
		catch (Exception ex)
		{
			getLogger().warn(Base64.insert("", 39 * 17) + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(897 / 175, "") + ex.toString());    			
		}
	}

}
