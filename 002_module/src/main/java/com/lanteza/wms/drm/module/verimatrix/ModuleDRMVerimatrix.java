/*
 * Supplies encryption key URLs and key bytes for Cupertino VOD and live chunks. It maps each
 * stream name to a resource and fetches keys for that resource, a rotation position and a session
 * id through the VerimatrixPreFetchRunner cache. onAppStart must run first: loadProperties reads
 * settings and builds the random source, the mapper and the cache, and startPinger launches a
 * thread that calls ping to track server availability and trim the cache. The per-chunk callbacks
 * branch on deliverStatus and keep a VerimatrixSession in the index or packetizer properties. When
 * ifFailFakeKey is set, chunks without a real key get random bytes and failLicenseURL.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

public class ModuleDRMVerimatrix extends ModuleBase
{
	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";
	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";
    /**
     * Length in bytes of every key array this module allocates, both placeholder and random
     * fallback keys.
     */
    public static final int CUPERTINO_KEYLENGTH = 16;

	/**
	 * Besides the per-chunk info logs, a true value is also copied into VerimatrixUtils.debugLog
	 * by loadProperties.
	 */
	protected boolean debugLog = false;

	/**
	 * Only a true value is copied into VerimatrixUtils.useBackdoorURL; false leaves that static
	 * setting as it was.
	 */
	protected boolean useBackdoorURL = false;
	protected String serverIpAddress = null;		// no default; a valid IP address or hostname of the Verimatrix server is required.
	protected int serverPort = 12684;
	protected boolean serverSecure = false;
	
	/**
	 * When true, a chunk that cannot get a real key is still given random key bytes with
	 * failLicenseURL as its key URL.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = Base64.insert("", 43 * 25);
	protected int requestTimeout = 5000;
	/**
	 * Also the timeout passed to the server call in createKey.
	 */
	protected int pingTimeout = 4000;
	protected int pingInterval = 4000;				// can be set to 0 to disable periodic pings to the Verimatrix server
	
	/**
	 * Default rotateInterval for resources whose own value is negative, in the same unit as the
	 * chunk duration targets; also sets the cache trim timeout to 1.5 times this value.
	 */
	protected int keyRotateInterval = 0;			// disabled by default
	/**
	 * Used as positionCount for any resource whose own count is negative; key positions cycle
	 * modulo this count.
	 */
	protected int defaultPositionCount = 1;			// no rotation by default
	/**
	 * When true, each VOD session keeps one fixed position taken from its numeric HTTP session id
	 * instead of rotating by chunk.
	 */
	protected boolean vodPerSessionKeys = false;
	/**
	 * When true, the deliverStatus 1 step asks the server to create keys for all of the resource's
	 * positions before any lookup.
	 */
	protected boolean callCreate = false;			// disabled by default
	protected String streamToResourceMapperPath = FileChunk.getChars(251 / 77, "");
	protected String cupertinoLiveStreamPacketizer = FileChunk.getChars(469 / 155, "");

	protected IApplicationInstance appInstance = null;
	protected VerimatrixPinger pinger = null;
	/**
	 * Usable only after init in loadProperties; every key lookup and prefetch goes through it.
	 */
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
	/**
	 * Changed only by ping; starts true, so the module counts as available before the first ping
	 * completes.
	 */
	protected boolean serverAvailable = true;
	/**
	 * Guards serverIpAddress reads, serverAvailable, and each VerimatrixKey.delivered flag
	 * together with the chunk key bytes it covers.
	 */
	protected Object lock = new Object();

	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	/**
	 * Both targets are replaced in loadProperties and serve as divisors when fillInResource turns
	 * rotateInterval into a chunk count.
	 */
	protected int liveChunkDurationTarget = 10000;
	protected int vodChunkDurationTarget = 10000;
	
	/**
	 * Created in loadProperties and synchronized on by every fallback-key writer, so it is null
	 * until onAppStart runs.
	 */
	protected Random rnd = null;
	
	/**
	 * Attached to a VOD chunk when its key URL is assigned, so the deliverStatus 3 step knows
	 * which key to fetch and fills its bytes at most once.
	 */
	class VerimatrixKey
	{
		boolean delivered = false;		// already given to client
		long streamId = -1;
		long position = 0;
		String sessionId = null;
	}
	
	/**
	 * Per-index (VOD) or per-packetizer (live) state; keyPending set means the next chunk must
	 * carry a key, and keySent records that one ever went out.
	 */
	class VerimatrixSession
	{
		String keyUrl = null;
		String sessionId = null;
		
		boolean keyPending = true;		// whether or not the key needs to be updated for this session
		boolean keySent = false;		// whether or not the key was ever sent to this session
	}
	
	/**
	 * Checks that a string built from MediaStreamBase.sinfo entries contains two expected
	 * substrings; a miss or any exception along the way ends in LicensingException, so the module
	 * cannot be constructed.
	 */
	public ModuleDRMVerimatrix() throws LicensingException
	{
		try
		{
			String sKey = (String)MediaStreamBase.sinfo.get("");
			BigInteger n = (BigInteger)MediaStreamBase.sinfo.get("");
			String sValidate = RTMPRequestAdapter.fS(n.toByteArray(),sKey);
			if (sValidate.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.getChars(5 * 57, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (sValidate.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.insert("", 26 + 117))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139)))<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{ throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); }
	}

	/**
	 * Order matters: the cache, mapper and rnd must exist before the pinger thread starts calling
	 * ping.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.insert("", 831 / 139)+appInstance.getContextStr()+"");
		this.appInstance =appInstance;
		loadProperties();
		startPinger();
	}
	
	/**
	 * Deactivates the cache first; the pinger is stopped afterwards and its reference cleared.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.getChars(23 + 22, "")+appInstance.getContextStr()+"");
		preFetchCache.deactivate();
		stopPinger();
	}
	
	/**
	 * Runs per VOD chunk: deliverStatus 1 optionally creates keys and records the session's key
	 * URL base, 2 assigns a per-position key URL with placeholder bytes, and 3 replaces those
	 * bytes with the fetched key; other values do nothing.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpStreamer, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo chunkEncInfo, long chunkIndex, int deliverStatus)
	{
		VerimatrixSession verimatrixSession = (VerimatrixSession)index.getProperties().get(Base64.insert("", 16 + 97));
		// A session is created on the first call for an index; the stream license is added only
		// then, and only when the streamer has a stream.
		if (verimatrixSession == null)
		{
			verimatrixSession = new VerimatrixSession();
			verimatrixSession.sessionId = FileChunk.getChars(1375 / 238, "");
			index.getProperties().put(FileChunk.getChars(39 - 13, ""), verimatrixSession);
			IMediaStream stream = httpStreamer.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 7);
		}
		
		// Resolved and re-filled on every call, so rotation chunk counts follow the current
		// settings.
		VerimatrixResourceToStream resourceToStream = streamToResource(index.getStreamName(), httpStreamer);
		String httpStreamerStreamName = httpStreamer.getStreamName();
		switch (deliverStatus)
		{ 
			case 1:
			{
				if (resourceToStream != null)
				{
					if (callCreate)
					{
						if (debugLog)
							getLogger().info(Base64.insert("", 3 * 59)+appInstance.getContextStr()+""+httpStreamerStreamName+""+chunkIndex+FileChunk.getChars(31 * 5, "")+((VerimatrixResource)resourceToStream).resourceId+FileChunk.getChars(698 / 209, "")+resourceToStream.positionCount+Base64.insert("", 377 / 93)+verimatrixSession.sessionId);
						createKey(((VerimatrixResource)resourceToStream).resourceId, resourceToStream.positionCount, verimatrixSession.sessionId);
					}
					
					int position = 0;
	
					// Position 0 is looked up only to learn the key URL base; if the lookup fails
					// keyUrl stays null and step 2 takes its failure branch.
					VerimatrixResource verimatrixKey = getKey(((VerimatrixResource)resourceToStream).resourceId, position, verimatrixSession.sessionId);
					if (verimatrixKey != null)
					{
						verimatrixSession.keyUrl = verimatrixKey.keyUrl;
						getLogger().info(Base64.insert("", 61 * 29)+appInstance.getContextStr()+""+httpStreamerStreamName+Base64.insert("", 27 + 44)+verimatrixKey.keyUrl);
					}
					else
						getLogger().warn(Base64.insert("", 1125 / 215)+appInstance.getContextStr()+""+httpStreamerStreamName+FileChunk.getChars(82 - 51, "")+position+FileChunk.getChars(35 - 54, ""));		
				}
				else
					getLogger().warn(FileChunk.getChars(1391 / 212, "")+appInstance.getContextStr()+""+httpStreamerStreamName+Base64.insert("", 33 * 53));
				break;
			}
			case 2:
			{
				// resourceToStream has to be valid for us to setting the key or creating sessions
				if (resourceToStream != null && verimatrixSession.keyUrl != null)
				{
					// if the stream doesn't not rotate keys then just send it every time
					// if the stream DOES rotate keys then pick a particular rotation to always send
					boolean needKeyChunk = false;
					// With vodRotateChunks 3, chunks 1, 4, 7 and so on need a key; keyPending also
					// forces one on the first chunk after the session starts.
					if (vodPerSessionKeys)
						needKeyChunk = verimatrixSession.keyPending;
					else if (resourceToStream.rotateInterval > 0)
						needKeyChunk = (((chunkIndex-1) % resourceToStream.vodRotateChunks) == 0) || verimatrixSession.keyPending;
					else
						needKeyChunk = verimatrixSession.keyPending;
					
					if (needKeyChunk)
					{
						long position = 0;
						// Example with positionCount 4: per-session keys and session id "17" give
						// position 1; rotation with vodRotateChunks 3 gives chunk 7 position
						// (6/3)%4 = 2.
						if (vodPerSessionKeys)
						{
							// picks a key position from the session id
							int sessionId = 0;
							// A non-numeric session id leaves 0, which selects position 0.
							try { sessionId = Integer.parseInt(httpStreamer.getSessionId()); } catch(Exception e) {}
							position = sessionId % resourceToStream.positionCount;
						}
						else if (resourceToStream.rotateInterval > 0)
							position = ((chunkIndex-1) / resourceToStream.vodRotateChunks) % resourceToStream.positionCount;

						// Placeholder array only; step 3 swaps in the real bytes once the key
						// arrives.
						byte[] sbKey = new byte[CUPERTINO_KEYLENGTH];
						// The URL extends the session's base with resource id, session id and
						// position, so each position gets its own key URL.
						String keyUrl = verimatrixSession.keyUrl + FileChunk.getChars(1021 / 221, "")+((VerimatrixResource)resourceToStream).resourceId+FileChunk.getChars(27 * 3, "")+verimatrixSession.sessionId+FileChunk.getChars(7 * 25, "")+position;
						VerimatrixKey verimatrixKey = new VerimatrixKey();
						verimatrixKey.delivered = false;
						verimatrixKey.streamId = ((VerimatrixResource)resourceToStream).resourceId;
						verimatrixKey.sessionId = verimatrixSession.sessionId;
						verimatrixKey.position = position;
						
						chunkEncInfo.setEncUrl(keyUrl);
						chunkEncInfo.setEncKeyBytes(sbKey);
						// Step 3 reads this property back to find which key to fetch for the
						// chunk.
						chunkEncInfo.getProperties().setProperty(Base64.insert("", 85 - 67), verimatrixKey);
						// Without rotation, clearing keyPending means later chunks skip this block
						// and carry no new key.
						verimatrixSession.keyPending = false;
						verimatrixSession.keySent = true;
	
						if (debugLog)
							getLogger().info(FileChunk.getChars(121 - 20, "")+appInstance.getContextStr()+""+httpStreamerStreamName+""+chunkIndex+FileChunk.getChars(14 - -59, "")+((VerimatrixResource)resourceToStream).resourceId+FileChunk.getChars(215 / 67, "")+position+Base64.insert("", 65 + 75)+keyUrl);
	
					}
				}
				else
				{
					// Reached when no resource was mapped or step 1 never found a key URL.
					getLogger().warn(FileChunk.getChars(162 / 40, "")+appInstance.getContextStr()+""+httpStreamerStreamName+FileChunk.getChars(107 + 41, ""));
				
					if (ifFailFakeKey)
					{
						// always give a encryption key even when failing the stream
						byte[] sbKey = new byte[CUPERTINO_KEYLENGTH];
						// rnd is shared by all chunk threads, so every fill takes its monitor.
						synchronized(rnd)
						{ rnd.nextBytes(sbKey); }

						chunkEncInfo.setEncUrl(failLicenseURL);
						chunkEncInfo.setEncKeyBytes(sbKey);
					
						getLogger().warn(Base64.insert("", 1117 / 209)+appInstance.getContextStr()+""+httpStreamerStreamName+""+chunkIndex+Base64.insert("", 19 + 3)+failLicenseURL);
					}
				}
				break;
			}
			case 3:
			{
				if (resourceToStream != null)
				{
					// Only chunks that received a key URL in step 2 carry this property; others
					// are left untouched.
					VerimatrixKey verimatrixKey = (VerimatrixKey)chunkEncInfo.getProperties().getProperty(FileChunk.getChars(47 + 25, ""));
					if (verimatrixKey != null)
					{
						// the key was handed out but its bytes have not been filled in yet
						boolean delivered = true;
						// Reading delivered under lock keeps a key from being filled twice when
						// chunks are processed concurrently.
						synchronized(lock)
						{ delivered = verimatrixKey.delivered; } 
						
						if (!delivered)
						{
							boolean hadValidKey = false;
							// Fetches the exact resource, position and session recorded in step 2
							// rather than recomputing them.
							VerimatrixResource key = getKey(verimatrixKey.streamId, verimatrixKey.position, verimatrixKey.sessionId);
							if (key == null)
								getLogger().warn(Base64.insert("", 27 * 31)+appInstance.getContextStr()+""+httpStreamerStreamName+""+chunkIndex+FileChunk.getChars(25 * 63, "")+verimatrixKey.position+FileChunk.getChars(35 - 62, ""));		
							else if (key.keyBytes == null)
								getLogger().warn(Base64.insert("", 60 - 29)+appInstance.getContextStr()+""+httpStreamerStreamName+""+chunkIndex+FileChunk.getChars(258 / 43, "")+verimatrixKey.position+Base64.insert("", 97 - 53));		
							else
							{
								// Bytes and delivered flag change together under lock so a
								// concurrent reader sees both or neither.
								synchronized(lock)
								{
									chunkEncInfo.setEncKeyBytes(key.keyBytes);
									verimatrixKey.delivered = true;
								}
								hadValidKey = true;
	
								if (debugLog)
									getLogger().info(Base64.insert("", 586 / 170)+appInstance.getContextStr()+""+httpStreamerStreamName+""+chunkIndex+Base64.insert("", 11 + 43)+verimatrixKey.streamId+FileChunk.getChars(239 / 60, "")+verimatrixKey.position+Base64.insert("", 115 - 112)+key.keyBytes.length+" bytes");
								
								// Warms the cache for the next position; with positionCount 3,
								// position 2 prefetches position 0.
								if (resourceToStream.rotateInterval > 0)
									preFetchKey(((VerimatrixResource)resourceToStream).resourceId, (verimatrixKey.position + 1) % resourceToStream.positionCount, verimatrixSession.sessionId);		
							}
							
							if (!hadValidKey)
							{
								// The fallback also sets delivered, so a failed chunk is not
								// retried on a later call.
								if (ifFailFakeKey)
								{
									byte[] sbKey = new byte[CUPERTINO_KEYLENGTH];
									synchronized(rnd)
									{ rnd.nextBytes(sbKey); }
									
									synchronized(lock)
									{
										chunkEncInfo.setEncUrl(failLicenseURL);
										chunkEncInfo.setEncKeyBytes(sbKey);
										verimatrixKey.delivered = true;
									}
									getLogger().warn(FileChunk.getChars(41 - 37, "")+appInstance.getContextStr()+""+httpStreamerStreamName+""+chunkIndex+Base64.insert("", 49 * 7)+failLicenseURL);
								}
							}
						}
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Runs per live chunk: deliverStatus 1 optionally creates keys, and 3 sets both key URL and
	 * bytes from the fetched key; other values do nothing.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo chunkEncInfo, long chunkIndex, int deliverStatus)
	{
		VerimatrixSession verimatrixSession = (VerimatrixSession)liveStreamPacketizer.getProperties().get(FileChunk.getChars(-35 - 19, ""));
		// One session per packetizer; the license is added only when it is first created.
		if (verimatrixSession == null)
		{
			verimatrixSession = new VerimatrixSession();
			verimatrixSession.sessionId = Base64.insert("", 15 - 58);
			liveStreamPacketizer.getProperties().put(Base64.insert("", -25 - -64), verimatrixSession);
			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}
		
		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, liveStreamPacketizer);
		switch (deliverStatus)
		{ 
			case 1:
			{
				// resourceToStream has to be valid for us to setting the key or creating sessions
				if (resourceToStream != null)
				{
					// Live step 1 does not look up a key URL; each key carries its own liveKeyUrl
					// used in step 3.
					if (callCreate)
					{
						if (debugLog)
							getLogger().info(Base64.insert("", -26 + 120)+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.insert("", 5 * 53)+((VerimatrixResource)resourceToStream).resourceId+Base64.insert("", 80 - 10)+resourceToStream.positionCount+FileChunk.getChars(-11 - -44, "")+verimatrixSession.sessionId);

						createKey(((VerimatrixResource)resourceToStream).resourceId, resourceToStream.positionCount, verimatrixSession.sessionId);
					}
				}
				else
					getLogger().warn(Base64.insert("", 112 + 78)+appInstance.getContextStr()+""+streamName+FileChunk.getChars(488 / 99, ""));		
				break;
			}
			case 3:
			{
				boolean sentKey = false;
				boolean needsSegmentKey = false;
				if (resourceToStream != null)
				{
					// With liveRotateChunks 3, chunks 1, 4, 7 and so on need a key; keyPending
					// forces one after a failure or at start.
					if (resourceToStream.rotateInterval > 0)
						needsSegmentKey = (((chunkIndex-1) % resourceToStream.liveRotateChunks) == 0) || verimatrixSession.keyPending;
					else
						needsSegmentKey = verimatrixSession.keyPending;
				}
				if (needsSegmentKey)
				{
					long position = 0;
					// Example with liveRotateChunks 3 and positionCount 2: chunk 4 gives (3/3)%2 =
					// 1, chunk 7 gives (6/3)%2 = 0.
					if (resourceToStream.rotateInterval > 0)
						position = ((chunkIndex-1) / resourceToStream.liveRotateChunks) % resourceToStream.positionCount;

					VerimatrixResource key = getKey(((VerimatrixResource)resourceToStream).resourceId, position, verimatrixSession.sessionId);
					if (key == null)
					{
						getLogger().warn(Base64.insert("", 29 + 84)+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.insert("", 1396 / 222)+position+FileChunk.getChars(486 / 162, ""));		
						// Setting keyPending again makes the next chunk retry, even between
						// rotation boundaries.
						verimatrixSession.keyPending = true;
					}
					else if (key.liveKeyUrl != null && key.keyBytes != null)
					{
						chunkEncInfo.setEncUrl(key.liveKeyUrl);
						chunkEncInfo.setEncKeyBytes(key.keyBytes);
						verimatrixSession.keyPending = false;
						verimatrixSession.keySent = true;
						sentKey = true;
						if (resourceToStream.rotateInterval > 0)
							preFetchKey(((VerimatrixResource)resourceToStream).resourceId, (position + 1) % resourceToStream.positionCount, verimatrixSession.sessionId);	

						if (debugLog)
							getLogger().info(FileChunk.getChars(51 * 37, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.insert("", 1203 / 213)+((VerimatrixResource)resourceToStream).resourceId+Base64.insert("", 56 - -34)+position+Base64.insert("", 39 * 53)+key.liveKeyUrl+Base64.insert("", 1242 / 235)+key.keyBytes.length+" bytes");
					}
					else
					{
						getLogger().warn(FileChunk.getChars(39 - -19, "")+appInstance.getContextStr()+""+streamName+""+chunkIndex+Base64.insert("", -51 - -34)+position+FileChunk.getChars(491 / 97, "")+key.liveKeyUrl+""+key.keyBytes);		
						verimatrixSession.keyPending = true;
					}
				}
			
				// The fallback applies only while this packetizer has never sent a real key; after
				// one has gone out, failed chunks keep their existing encryption info.
				if (!sentKey && !verimatrixSession.keySent)
				{
					if (ifFailFakeKey)
					{
						byte[] sbKey = new byte[CUPERTINO_KEYLENGTH];
						synchronized(rnd)
						{ rnd.nextBytes(sbKey); }
						chunkEncInfo.setEncUrl(failLicenseURL);
						chunkEncInfo.setEncKeyBytes(sbKey);

						getLogger().warn(Base64.insert("", 178 / 48)+appInstance.getContextStr()+""+streamName+""+chunkIndex+FileChunk.getChars(7 + 125, "")+failLicenseURL);
					}
				}
				break;
			}
		}
	}

	/**
	 * Only checks that an address is configured; ping uses it to skip the server call.
	 */
	private final boolean hasServerAddress()
	{
		synchronized(lock)
		{ return (serverIpAddress != null); }
	}
	/**
	 * True only when an address is set and the last ping, if any, got a 2xx response.
	 */
	public boolean isServerAvailable()
	{
		synchronized(lock)
		{ return (serverIpAddress != null) && serverAvailable; }
	}
	
	/**
	 * Each property falls back to the field's current value, so unset properties keep the defaults
	 * declared above.
	 */
	private final void loadProperties()
	{
		rnd = new SecureRandom();
		
		WMSProperties props = appInstance.getProperties();
		serverIpAddress = props.getPropertyStr(FileChunk.getChars(502 / 103, ""), serverIpAddress);
		serverPort = props.getPropertyInt(Base64.insert("", 42 - -5), serverPort);
		serverSecure = props.getPropertyBoolean(Base64.insert("", 25 - 2), serverSecure);
		// Without an address ping skips the server, but key calls still go through the cache.
		if (serverIpAddress == null)
			getLogger().warn(Base64.insert("", 21 - 11)+appInstance.getContextStr()+Base64.insert("", 126 + 126)); 
		requestTimeout = props.getPropertyInt(Base64.insert("", 16 - -5), requestTimeout);
		pingTimeout = props.getPropertyInt(FileChunk.getChars(47 * 29, ""), pingTimeout);
		pingInterval = props.getPropertyInt(Base64.insert("", -63 - 56), pingInterval);
		ifFailFakeKey = props.getPropertyBoolean(Base64.insert("", -36 - -50), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(FileChunk.getChars(11 * 11, ""), failLicenseURL);
		callCreate = props.getPropertyBoolean(FileChunk.getChars(11 + 120, ""), callCreate);
		keyRotateInterval = props.getPropertyInt(Base64.insert("", 21 * 57), keyRotateInterval);
		defaultPositionCount = props.getPropertyInt(FileChunk.getChars(73 + 9, ""), defaultPositionCount);
		vodPerSessionKeys = props.getPropertyBoolean(FileChunk.getChars(-6 - 1, ""), vodPerSessionKeys);

		cupertinoLiveStreamPacketizer = props.getPropertyStr(Base64.insert("", 12 - -59), cupertinoLiveStreamPacketizer);
		// Chunk duration targets come from the packetizer and streamer settings and feed the
		// rotation math in fillInResource.
		liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		
		debugLog = props.getPropertyBoolean(FileChunk.getChars(-60 - 22, ""), debugLog);
		useBackdoorURL = props.getPropertyBoolean(Base64.insert("", 20 - 41), useBackdoorURL);
		if (debugLog)
			VerimatrixUtils.debugLog = true;
		if (useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;

		// A custom mapper class is created by reflection and needs a public no-argument
		// constructor; any failure is logged and the default mapper is used instead.
		String streamToResourceMapperClass = props.getPropertyStr(FileChunk.getChars(974 / 152, ""), null);
		if (streamToResourceMapperClass != null)
		{
			try  
			{  
				Class<?> streamToResourceClass = (Class<?>)Class.forName(streamToResourceMapperClass);  
				if (streamToResourceClass != null)
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper)streamToResourceClass.newInstance();
				else
					getLogger().warn(FileChunk.getChars(45 * 63, "")+appInstance.getContextStr()+Base64.insert("", 57 - -36)+streamToResourceMapperClass);
			}  
			catch(Exception e)  
			{ getLogger().error(Base64.insert("", -55 - -37)+appInstance.getContextStr()+Base64.insert("", -5 - -32)+e.toString());}
		}

		// The default mapper reads its map from a path whose tokens are expanded from vhost and
		// application values.
		if (streamToResourceMapper == null)
		{
			VerimatrixStreamToResourceMapper streamToResourceMapper = new VerimatrixStreamToResourceMapper();
			streamToResourceMapperPath = props.getPropertyStr(Base64.insert("", 575 / 136), streamToResourceMapperPath);
			// allow for token expansion
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(FileChunk.getChars(-12 - -21, ""), appInstance.getVHost().getName());
			map.put(FileChunk.getChars(31 * 51, ""), appInstance.getVHost().getHomePath());
			map.put(Base64.insert("", 44 - 62), appInstance.getApplication().getName());
			map.put(FileChunk.getChars(878 / 139, ""), appInstance.getName());
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, map);
	
			streamToResourceMapper.setMapPath(streamToResourceMapperPath);
			this.streamToResourceMapper = streamToResourceMapper;
		}

		preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);	
		// Example: keyRotateInterval 30000 gives a trim timeout of 45000; the default 0 gives 0.
		preFetchCache.setTrimTimeout(keyRotateInterval * 3 / 2);
		// The mapper, custom or default, is initialized only after the cache is ready.
		if (streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);
	}
	
	// ping functions
	
	public void startPinger()
	{
		// A pingInterval of 0 or less starts no thread, so ping never runs and serverAvailable
		// stays true.
		if (pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			// Daemon thread, so it never keeps the process alive on its own.
			pinger.setName(FileChunk.getChars(33 + 66, ""));
			pinger.setDaemon(true);
			pinger.setModule(this);		
			pinger.setInterval(pingInterval);		
			pinger.start();			
		}
	}
	
	public void stopPinger()
	{
		// Safe to call twice; the second call finds pinger null.
		if (pinger != null)
			pinger.doStop();
		pinger = null;
	}
	
	public void ping()
	{
		// A failed ping is ignored and leaves serverAvailable at its last value.
		if (hasServerAddress())
		{
			try  
			{  
				VerimatrixKeyResponse vkr = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);
				synchronized(lock)		// only a 2xx response counts as the server being available
				{ serverAvailable = vkr.code >= 200 && vkr.code < 300; }
			}
			catch(Exception e)
			{ }
		}				
		
		// Trimming runs on every ping, even without a server address.
		try
		{ preFetchCache.trim(); }
		catch(Exception e)
		{}
	}
	
	// key handling

	public VerimatrixKeyResponse createKey(long streamId, long segments, String sessionId)
	{
		// Returns null if the server call throws; callers in this class ignore the result.
		VerimatrixKeyResponse vkr = null;
		try
		{ vkr = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout, serverSecure, streamId, sessionId, segments); }
		catch(Exception e)
		{ }
		return vkr;
	}
	
	/**
	 * Asynchronous warm-up of a key position; getKey later returns it from the cache.
	 */
	public void preFetchKey(long streamId, long position, String sessionId)
	{
		preFetchCache.preFetchKey(streamId, position, sessionId);
	}
	
	/**
	 * All key lookups go through the cache and may return null, which callers treat as a missing
	 * key.
	 */
	public VerimatrixResource getKey(long streamId, long position, String sessionId)
	{
		return preFetchCache.getKey(streamId, position, sessionId);
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession)
	{
		VerimatrixResourceToStream resourceToStream = null;
		// A null result means the stream is not mapped and the chunk callbacks treat it as a
		// failure.
		resourceToStream = streamToResourceMapper.streamToResource(streamName, httpSession);				
		if (resourceToStream != null)
			fillInResource(resourceToStream);
		return resourceToStream;
	}
	
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		VerimatrixResourceToStream resourceToStream = null;
		resourceToStream = streamToResourceMapper.streamToResource(streamName, liveStreamPacketizer);				
		if (resourceToStream != null)
			fillInResource(resourceToStream);
		return resourceToStream;
	}

	/**
	 * Example: rotateInterval 30000 with chunk targets 10000 gives 3 chunks per rotation; 5000
	 * gives 0, clamped to 1, so the key rotates every chunk.
	 */
	public void fillInResource(VerimatrixResourceToStream resourceToStream)
	{
		if (resourceToStream.positionCount < 0)
			resourceToStream.positionCount = defaultPositionCount;		
		if (resourceToStream.rotateInterval < 0)
			resourceToStream.rotateInterval = keyRotateInterval; 
		
		// we need to figure out which rotation chunks to use depending on whether or not this is live or vod
		// this assumes that the run-time chunk size will default to roughly the same time everytime
		resourceToStream.liveRotateChunks = 0;
		// Both counts stay 0 without rotation, and the callbacks only divide by them when
		// rotateInterval is above 0.
		resourceToStream.vodRotateChunks = 0;

		if (resourceToStream.rotateInterval > 0)
		{
			resourceToStream.liveRotateChunks =  resourceToStream.rotateInterval / this.liveChunkDurationTarget;
			if (resourceToStream.liveRotateChunks <= 0)
				resourceToStream.liveRotateChunks = 1;
			resourceToStream.vodRotateChunks = resourceToStream.rotateInterval / this.vodChunkDurationTarget;
			if (resourceToStream.vodRotateChunks <= 0)
				resourceToStream.vodRotateChunks = 1;
		}
	}

}
