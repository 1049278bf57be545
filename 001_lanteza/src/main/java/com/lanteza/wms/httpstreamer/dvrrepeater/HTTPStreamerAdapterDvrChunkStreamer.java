/*
 * Serves ranges of stored DVR chunks over HTTP for a repeater-style client, on top of the shared
 * HTTP streamer adapter base. Requests arrive through service(), which either replays a buffered
 * request or runs idle and stall checks on the connection, or passes the message to serviceMsg()
 * and then onDvrChunk(). onDvrChunk() resolves the application context and reuses one HTTP
 * streamer session per application instance through sessionIdMap. It then applies validation,
 * domain, accept and redirect checks, gathers chunks per index and track from the DVR stream store
 * and writes them serialized into the response. The RtmpSessionInfo stored on the IoSession
 * carries the close-on-idle flag, the pending request and write-stall bookkeeping from one call to
 * the next.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase
{
	
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> logClass = HTTPStreamerAdapterDvrChunkStreamer.class;
    /**
     * Cached once in init() from the logger's debug level, so a later level change is not picked
     * up; it gates every info-level trace in this class.
     */
    protected boolean debugLog = false;
    
	public final static int CROSSDOMAIN_READ_FREQUENCY = 5000;   
    
	/**
	 * Milliseconds; a replayed pending request that is still pending after servicing and is older
	 * than this is dropped with a 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Milliseconds of idle time after which a connection flagged close-on-idle is closed when
	 * nothing is queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Milliseconds used twice: as the idle limit for connections not flagged close-on-idle, and as
	 * the limit for how long an unchanged queued-write byte count may persist before the
	 * connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
		
	/**
	 * Default value sent in a response header with every chunk payload; init() may replace it from
	 * the adapter properties.
	 */
	protected String chunkMimeType = Base64.insert("", 344 / 86);

	/**
	 * Maps an application instance context string to an HTTP streamer session id, so all chunk
	 * requests for the same application instance share one session; every access is synchronized
	 * on the map itself.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();
	
    public HTTPStreamerAdapterDvrChunkStreamer()
    {
        super();
    }

    @Override
    public void init()
    {
        // The base initialisation runs first; each property read below passes the current field
        // value as the default, so an absent property keeps the built-in value.
        super.init();
        
    	chunkMimeType = getProperties().getPropertyStr(FileChunk.getChars(1058 / 180, ""), chunkMimeType);  
        requestTimeout = getProperties().getPropertyInt(FileChunk.getChars(24 + 107, ""), requestTimeout);
        tcpTimeToLive = getProperties().getPropertyInt(FileChunk.getChars(27 * 15, ""), tcpTimeToLive);
        tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.insert("", -56 - 12), tcpKeepAliveTimeout);
         
        if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
        {
        	debugLog = true;
        }
    }

    @Override
    public boolean canHandle(String path)
    {
    	int pathLen = path.indexOf("");
    	if (pathLen >= 0)
    		path = path.substring(0, pathLen);
    	
        // Paths the base adapter rejects are still accepted when they contain a fixed marker
        // string.
        boolean ret = super.canHandle(path);
        if (!ret)
        	ret = (path.indexOf(Base64.insert("", 811 / 118)) >= 0);
        
        if (debugLog)
        	WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 442 / 108) + path + Base64.insert("", 17 * 27) + ret);

        return ret;
    }

    /**
     * Requests of type 3 never carry a new chunk request here: they either replay a buffered
     * request or act as a housekeeping pass over the connection, and every other type goes
     * straight to serviceMsg().
     */
    public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {
    	// One timestamp is taken per call and passed down, so all timeout comparisons and session
    	// touches in this call use the same clock value.
    	long currentTimeMillis = System.currentTimeMillis();
    	
    	if (request.getType() == 3)
    	{
	    	// If there is a buffered HTTP message read it and process it    		
	    	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 486 / 116));
	    	
	    	// Clearing before servicing means the buffered request is handled at most once per
	    	// pass; if servicing buffers it again and it is older than requestTimeout, it is
	    	// discarded. Example: created at 1000, now 9500, age 8500 > 8000, so 404.
	    	RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
	    	if (pendingRequest != null)
	    	{
	    		serviceMsg(currentTimeMillis,session, pendingRequest, response);
	    		if (rtmpSessionInfo.isPendingRequest())
	    		{
		    		if (((currentTimeMillis-pendingRequest.getCreateTime()) > requestTimeout)) 
		    		{
		    			WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 737 / 208) + requestTimeout);
		    			rtmpSessionInfo.getAndClearPendingRequest();
		    			response.setResponseCode(404);
		    		}    			
	    		}
	    	}
	    	else 
	    	{
	    		// Despite the name this is a millisecond difference, compared directly against the
	    		// millisecond timeouts.
	    		long secondsSinceLastIo = currentTimeMillis - session.getLastIoTime();

				boolean isDisconnected = false;
		    	long bytesToWriteBytes = session.getScheduledWriteBytes();
		    	// Nothing queued to write: the stall record is reset to -1 so the next non-empty
		    	// queue starts a fresh measurement.
		    	if (bytesToWriteBytes <= 0)
		    	{
		    		rtmpSessionInfo.setLastBytesToWriteBytes(-1L);
		    		
		    		if (rtmpSessionInfo.isCloseOnIdle())
		    		{
			    		// Close-on-idle connections use the shorter limit (500 ms by default); in
			    		// this branch isDisconnected stays false, so the HTTP sessions below are
			    		// still touched.
			    		if (secondsSinceLastIo >= tcpTimeToLive)
			    		{
			    			session.close();
			    		}
		    		}
		    		else if (secondsSinceLastIo >= tcpKeepAliveTimeout)
		    		{
		    			session.close();
		    			isDisconnected = true;
		    		}
		    	}
		    	else 
		    	{
		    		long prevBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
		    		long prevBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
		    		// Stall detection: a new or changed queued byte count restarts the clock,
		    		// while an identical count measures time since it was first seen. Example:
		    		// 2000 bytes seen at 10000 and still 2000 at 15001 gives 5001 > 5000, so the
		    		// connection is closed.
		    		if (prevBytesToWriteBytes == -1 || prevBytesToWriteBytes != bytesToWriteBytes)
		    		{
		    			rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
		    			rtmpSessionInfo.setLastBytesToWriteTimecode(currentTimeMillis);
		    		}
		    		else
		    		{
		    			long secondsSinceLastIoWithWrite = currentTimeMillis - prevBytesToWriteTimecode;
		    			if (secondsSinceLastIoWithWrite > tcpKeepAliveTimeout)
		    			{
		    				session.close();
		    				isDisconnected = true;
		    			}
		    		}
		    	}
		    	
		    	// Touching keeps every HTTP session attached to a still-open connection active
		    	// between chunk requests.
		    	if (!isDisconnected)
		    	{
			    	for(IHTTPStreamerSession httpSession : rtmpSessionInfo.getHTTPSession())
			    	{
			    		httpSession.touch(currentTimeMillis);	    		
			    	}
		    	}
	    	}
    	}
	    else
	    {
	    	serviceMsg(currentTimeMillis,session, request, response);
	    }
    }
    
    /**
     * Prepares the request and records the close-on-idle flag later read by service(); only paths
     * ending in a fixed suffix reach onDvrChunk(). Exceptions are logged and swallowed, leaving
     * the response untouched.
     */
    public void serviceMsg(long currentTimeMillis, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {
		try
		{
			
	    	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", -59 - -53));
	    	
	    	String path = request.getPath();
	    	// A single trailing marker character is stripped before matching.
	    	if (path.endsWith(Base64.insert("", 15 * 19)))
	    		path = path.substring(0, path.length()-1);
	    	
	        if (debugLog)
	        	WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 89 + 50) + path);

	        // The wrappers are passed on to onDvrChunk(); its retry branch casts the request back
	        // to HTTPStreamerRequest to recover the underlying message.
	        HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(request);
	        HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(response);

	        IVHost vhost = request.getVHost();
	 
	        String connectionHeader = httpStreamerRequest.getHeader(Base64.insert("", -45 - 27));
	        boolean closeOnIdle = false;
	        // A case-insensitive match of one request header against a fixed value decides the
	        // flag; a missing header means false.
	        if (connectionHeader != null && connectionHeader.equalsIgnoreCase(Base64.insert("", 997 / 207)))
	        	closeOnIdle = true;
	        
	        // Stored on the connection for the idle checks in service(), so the latest request
	        // decides how the connection idles.
	        rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
	        
	        
	    	int indexOfQ = path.indexOf("");
	    	if (indexOfQ >= 0)
	    		path = path.substring(0, indexOfQ);


	    	// Paths without the suffix get no response code set here.
	    	if (path.endsWith(FileChunk.getChars(29 - -31, "")))
	    	{
	    		onDvrChunk(currentTimeMillis, session, vhost, httpStreamerRequest, httpStreamerResponse);
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 37 * 5) + e.toString());
			e.printStackTrace();
		}
		
    }

    /**
     * Builds a fresh HTTPStreamerSessionDvrChunk from request headers and registers it through the
     * base createSession overload; sessionId is null when sessionIdMap had no entry for this
     * application instance.
     */
    protected IHTTPStreamerSession createSession(IHTTPRequest req, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
    {
		IHTTPStreamerSession httpSession  = new HTTPStreamerSessionDvrChunk();

		httpSession.setReferrer(req.getHeader(Base64.insert("", 988 / 252)));
		
        String serverIp = req.getHeader(FileChunk.getChars(55 - 15, ""));
        int serverPort = req.getServerPort();
		if (serverIp != null)
		{
			int pos = serverIp.indexOf("");
			// When a separator is found, the text after it is parsed as the port, silently keeping
			// the request's own port if parsing fails, and the text before it becomes the IP.
			if (pos >= 0)
			{
				try{serverPort = Integer.parseInt(serverIp.substring(pos+1));} catch(Exception e) {}
				serverIp = serverIp.substring(0, pos);
			}
		}
		httpSession.setServerIp(serverIp);
		httpSession.setServerPort(serverPort);
		
		String uri = req.getHeader(Base64.insert("", 825 / 203));
	    String queryStr = null;
	    if (uri != null)
	    {
	    	uri = HTTPStreamerUtils.urlDecode(uri);
		    int pos = uri.indexOf("");
		    // The split needs pos > 0, so a separator in the first position leaves the whole
		    // decoded value as the URI with no query string.
		    if (pos > 0)
		    {
		    	queryStr = uri.substring(pos+1);
		    	uri = uri.substring(0, pos);
		    }
	    }

	    httpSession.setUri(uri);
	    httpSession.setQueryStr(queryStr);
	    
		httpSession.setUserAgent(req.getHeader(Base64.insert("", -11 - 51)));
		httpSession.setCookieStr(req.getHeader(FileChunk.getChars(-56 - 60, "")));

    	httpSession.setIpAddress(req.getRemoteAddr());
        httpSession.addStreamDomainStr(streamDomainStr);

        createSession(httpSession, appInstance, sessionId);

        return httpSession;
    }
    
    
	/**
	 * Answers one chunk request; every outcome sets isHandled, and anything left unhandled,
	 * including exceptions and a missing application context, falls through to the block at the
	 * end.
	 */
	public void onDvrChunk(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean isHandled = false;
		boolean isRetry = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(1104 / 206, ""));
		int bytesWritten = 0;

		try
		{
			// The chunk path comes from a request header rather than the request line, and is
			// URL-decoded before parsing.
			String path = req.getHeader(FileChunk.getChars(459 / 74, ""));
			if (path != null)
			{
				path = HTTPStreamerUtils.urlDecode(path);

		        if(debugLog)
		        	WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(104 + 27, ""), Base64.insert("", 36 - -16), path));

				DvrStreamingURL streamingURL = new DvrStreamingURL(path, 2);
				String appName 				= streamingURL.getAppName();
				String appInstanceName		= streamingURL.getAppInstanceName();
				String streamName			= streamingURL.getStreamName();
				
				// The unversioned name drives domain and name resolution, while the versioned name
				// is still used to look up the stream manager and collect chunks.
				String streamNameNoVersion = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
				
				
				String queryStr	= streamingURL.getQueryStr();

				String adapterName = getAdapterName();
				
				IHTTPStreamerApplicationContext appContext = this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);
				// A missing context is only logged; isHandled stays false, so the request ends as
				// 404.
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(40 - 63, ""), FileChunk.getChars(-21 - 53, ""), path, adapterName));
				}
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					
					// Set before the domain, repeater and session calls that follow.
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, streamNameNoVersion);
					
					boolean mediaCasterType = true;
					boolean isRepeater = isRepeater(appInstance);
					String recorderName = determineDvrId(mediaCasterType, isRepeater);
					
					DvrChunkFragmentId fragmentId = DvrChunkFragmentId.parseURL(path);
					
					HTTPStreamerContext httpSessionContext = vhost.getHTTPStreamerContext();
					IHTTPStreamerSession httpSession = null;
					boolean isNewSession = false;
					// Lookup and creation happen under one lock, so concurrent first requests for
					// the same application instance do not each create a session; if the mapped
					// session no longer exists, a new one replaces the map entry.
					synchronized (sessionIdMap)
					{
						String sessionId = sessionIdMap.get(appInstance.getContextStr());
						if (sessionId != null)
						{
							httpSession = httpSessionContext.getSessions().getSession(sessionId);
						}
								
						if (httpSession == null)
						{
							httpSession = createSession(req, appInstance, sessionId, streamDomainStr);
							sessionIdMap.put(appInstance.getContextStr(), httpSession.getSessionId());
							isNewSession = true;
						}
					}
					
					
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, isRepeater, streamNameNoVersion);

					// Holds isActive() despite its name; only an active session goes on to be
					// served.
					boolean isTimedOut = true;
					if (httpSession != null)
					{
						// Validation runs once per session; markSessionValid decides whether the
						// check below passes.
						if (!httpSession.isValidated())
							markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, Base64.insert("", 108 + 127), httpSession, req.getRemoteAddr());
						
						httpSession.touch(currentTimeMillis);
						
						isTimedOut = httpSession.isActive();
						
						// Registering the session on the connection lets the housekeeping pass in
						// service() keep touching it.
						rtmpSessionInfo.addHTTPSession(httpSession);
					}

					if (!httpSession.isValidated())
					{	
						WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 45 * 37));
						resp.setResponseCode(403);
						isHandled = true;
					}
					else
					{
						if (isNewSession)
		                	notifySessionCreate(httpSession, appInstance);
						
		                // check domain  
						if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(-36 - 31, ""), Base64.insert("", 322 / 85), path, streamDomainStr));
							resp.setResponseCode(403);
							isHandled = true;
						}
						else if (isTimedOut)
						{
							if (httpSession != null && !httpSession.isAcceptSession())
							{
								if (debugLog)
									WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(29 + 62, ""), FileChunk.getChars(3 - 4, ""), path));
								
								resp.setResponseCode(403);
								isHandled = true;
							}
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(logClass).info(Base64.insert("", 411 / 86) + path + FileChunk.getChars(55 * 61, "") + httpSession.getSessionId() + FileChunk.getChars(9 * 53, "") +  httpSession.getRedirectSessionURL());	
								// The redirect is written into the response by the session itself
								// and counts as handled.
								httpSession.doSessionRedirect(resp);
								isHandled = true;
							}
							else
							{
								IDvrStreamManager streamManager = getDvrStreamManager(appInstance, recorderName, streamName);

								if (streamManager == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 7 * 21), FileChunk.getChars(-19 - -47, ""), path, streamName));
									resp.setResponseCode(403);
									isHandled = true;
								}
								else
								{
									// The fragment id supplies the track ids and an inclusive
									// chunk index range.
									ArrayList<Integer> trackIdList = fragmentId.getTypes();
									int startIndex = fragmentId.getStartIndex();
									int endIndex = fragmentId.getEndIndex();
	
									// Rejects a missing store, or an encrypted store without a
									// repeater shared secret, before any chunk is read.
									if (!canRepeat(streamManager, streamName, trackIdList, startIndex, endIndex))
									{
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 37 * 27), Base64.insert("", 53 - 29), path, streamName));
										resp.setResponseCode(403);
										isHandled = true;									
									}
									else
									{
										DvrRawChunksHolder chunksHolder = collectChunks(streamManager, streamName, trackIdList, startIndex, endIndex);
						                // A null holder or one with no chunks is answered with
						                // 403, not 404.
						                if (chunksHolder == null || chunksHolder.getNumberChunks() <= 0) 
						                {
											WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(25 * 51, ""), Base64.insert("", -53 - 5), path, streamName, Integer.valueOf(startIndex), Integer.valueOf(endIndex)));
							                resp.setResponseCode(403);
							                isHandled = true;
						                }
						                else
						                {	
											// The play event is logged only the first time per
											// session.
											if (!httpSession.checkAndSetPlayLogged())
											{
												WMSLoggerFactory.getLogger(logClass).info((String)null, httpSession.getStream(), Base64.insert("", 11 + 66), "", 200, httpSession.getStreamName());
											}
				        		        	
				        		            resp.setHeader(Base64.insert("", 33 * 41), chunkMimeType);
	
				        		            // Assumes the context belongs to this adapter; any
				        		            // other type raises ClassCastException, caught below,
				        		            // and the request ends as 404.
				        		            HTTPStreamerApplicationContextDvrChunkStreamer httpContext = (HTTPStreamerApplicationContextDvrChunkStreamer)appContext;
				        		        	String cacheControl = httpContext.getCacheControl();
	
				        		        	resp.setHeader(Base64.insert("", 43 * 19), cacheControl);
				        		        	resp.setHeader(Base64.insert("", 39 * 41), getHTTPDate());
				        		                   		                

				        		            OutputStream out = resp.getOutputStream(); 
				        		            
					        		        IFasterByteArrayWriteReference refArray = null;
					        		        // Streams exposing IFasterByteArrayWriteReference take
					        		        // the buffer through their own write method; others
					        		        // use the plain OutputStream write.
					        		        if (out instanceof IFasterByteArrayWriteReference)
					        		        	refArray = (IFasterByteArrayWriteReference)out;
					        		        
											byte[] buffer = chunksHolder.serialize();
				
											if (buffer != null)
											{
												if (refArray != null)
													refArray.write(buffer, 0, buffer.length, true);
												else
													out.write(buffer, 0, buffer.length);
												// The stream counter gets payload bytes only, while
												// the session counter also adds header size.
												// Example: 1000-byte buffer with 200 header bytes
												// gives 1000 and 1200.
												bytesWritten += buffer.length;
												if (httpSession != null)
												{
													IMediaStream stream = httpSession.getStream();
													if (stream != null)
														stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1L);
													httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten+resp.getHeaderSize(), 1L);
												}
												isHandled = true;
											}
											else
											{
												WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 369 / 88), FileChunk.getChars(51 * 13, ""), path, streamName, Integer.valueOf(startIndex), Integer.valueOf(endIndex)));
								                resp.setResponseCode(403);
								                isHandled = true;
							                }
						                }
	
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(36 - 23, "") + e.toString());
			e.printStackTrace();
		}
		
		// Unhandled requests are either buffered on the connection as pending, for service() to
		// replay, or answered with 404.
		if (!isHandled)
		{
			if (isRetry)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
	}
     
    @Override
    public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
    {
    	// The stream name is ignored, so every stream of an application instance shares one domain
    	// string, built from the vhost name and the context string.
    	return appInstance.getVHost().getName() + "" + appInstance.getContextStr();
    }
    
    /**
     * Returns false for a null manager, a missing store, or an encrypted store with an empty
     * shared secret; the track list and indices are only used for logging.
     */
    protected boolean canRepeat(IDvrStreamManager streamManager, String streamNameNoVersion, ArrayList<Integer> keyTrackIdList, int startIndex, int endIndex) 
    {
		if (streamManager == null)
		{
			return false;
		}
		
    	if (debugLog)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 973 / 198), FileChunk.getChars(15 * 35, ""), streamManager.getContextStr() + "" + streamNameNoVersion, Integer.valueOf(startIndex), Integer.valueOf(endIndex)));
    	
    	IDvrStreamStore store = streamManager.getStreamStore(streamNameNoVersion);	
    	if (store == null)
    	{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 1223 / 222), FileChunk.getChars(-24 - 19, ""), streamManager.getContextStr() + "" + streamNameNoVersion));
    		return false;
    	}
 
    	if (store.hasEncryption())
    	{
    		String secret = streamManager.getEncryptionRepeaterSharedSecret();
    		if (StringUtils.isEmpty(secret))
    		{
    			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 415 / 65), Base64.insert("", 47 * 11), store.getContextStr()));	
    			return false;
    		}
    		
    	}
    
    	return true;
    }
    
	/**
	 * Collect a list of chunks from stream into a holder
	 * 
	 * @param streamManager  	IDvrStreamManager instance
	 * @param streamNameNoVersion	Name of the stream
	 * @param trackIdList		List of track ids to collect
	 * @param startIndex	Index of first chunk
	 * @param endIndex		Index of last chunk
	 * @return DvrRawChunksHolder instance, or null if there is no manager or store
	 */
	private final DvrRawChunksHolder collectChunks(IDvrStreamManager streamManager, String streamNameNoVersion, ArrayList<Integer> trackIdList, int startIndex, int endIndex)
	{

		// A null manager yields null, which the caller treats like an empty result.
		if (streamManager == null)
		{
			return null;
		}
		
		DvrRawChunksHolder chunksHolder=null;
    	
    	if (debugLog)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(352 / 63, ""), Base64.insert("", 68 + 35), streamManager.getContextStr() + "" + streamNameNoVersion, Integer.valueOf(startIndex), Integer.valueOf(endIndex)));

		IDvrStreamStore store = streamManager.getStreamStore(streamNameNoVersion);
		if (store == null)
		{
    		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 476 / 132), Base64.insert("", 10 + 50), streamManager.getContextStr() + "" + streamNameNoVersion));
			return null;
		}
		
		// A store was found, so from here the method returns a holder, possibly empty, rather than
		// null.
		chunksHolder = new DvrRawChunksHolder();
    	try 
    	{
			// The index range is inclusive, with index as the outer loop and track as the inner
			// one, so blocks are added index by index. Example: start 3, end 4, tracks [1,2] gives
			// (1,3),(2,3),(1,4),(2,4); start > end adds nothing.
			for (int chunkIndex=startIndex; chunkIndex <= endIndex; chunkIndex++)
			{
				// Collect all the chunks for this index
				for (int trackId : trackIdList)
				{
					DvrChunk chunk = store.getDvrChunkByIndex(trackId, chunkIndex);
					// Missing chunks are logged and skipped, so a partial holder can still be
					// served.
					if (chunk != null)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", -48 - 46), Base64.insert("", 812 / 221), Integer.valueOf(trackId), Integer.valueOf(chunkIndex)));
						addChunkToHolder(chunksHolder, trackId, chunkIndex, chunk);
					}
					else
						WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(569 / 169, ""), FileChunk.getChars(61 + 24, ""), store.getContextStr(), Integer.valueOf(trackId), Integer.valueOf(chunkIndex)));
				}
			}
		} 
    	catch (Exception e) 
		{
    		// An exception stops collection but the chunks already added are kept and returned.
    		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 14 - 51), Base64.insert("", 685 / 146), store.getContextStr(), e.getMessage()), e);
			e.printStackTrace();
		}
    	
    	if (debugLog)
    		WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(97 - 92, "") + chunksHolder + FileChunk.getChars(572 / 147, "") + chunksHolder.getNumberChunks());

		return chunksHolder;
	}    
	
	
	private final IDvrStreamManager getDvrStreamManager(IApplicationInstance appInstance, String recorderName, String streamName)
	{
    	if (debugLog)
    		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 769 / 138), FileChunk.getChars(433 / 143, ""), appInstance.getContextStr() + "" + streamName));
    	
    	// Delegates to DvrStreamManagerUtils with the recorder id from determineDvrId and true as
    	// the final argument; a null result is answered with 403 by the caller.
    	return DvrStreamManagerUtils.getStreamManager(appInstance, recorderName, streamName, true);
	}
	

	/**
	 * Add a chunk's block to a holder
	 * 
	 * @param chunksHolder	Instance of holder
	 * @param trackId		Track id of the chunk
	 * @param chunkIndex	Index of the chunk
	 * @param chunk			Instance of chunk
	 */
	private final void addChunkToHolder(DvrRawChunksHolder chunksHolder, int trackId, int chunkIndex, DvrChunk chunk)
	{
		// Create a new chunk block from the chunk 
		DvrRawChunkBlock chunkBlock = new DvrRawChunkBlock(trackId, chunkIndex, chunk);
		// Add it to the chunk holder
		chunksHolder.addChunk(chunkBlock);
	}
}
