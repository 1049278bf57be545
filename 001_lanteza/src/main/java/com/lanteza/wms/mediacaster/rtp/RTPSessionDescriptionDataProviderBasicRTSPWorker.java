/*
 * Runs an RTSP client session for an RTP media caster and produces a rewritten session description
 * that callers read through getSDPData. doConnect opens the socket, onOpen sends the first
 * request, and each reply is matched to its request through the CSeq-keyed pendingRequests map.
 * The reply carrying the description body starts one per-track request; each reply to a per-track
 * request triggers the next, and completeSetup runs after the last. onMessage feeds incoming bytes
 * on one thread at a time, either to decodeMessage or, when rtpTransportMode is 1, to
 * decodeMessageInterleaved, which also separates '$'-framed packets from RTSP text. sessionStart
 * sends the play request and maps interleave channels to track handlers, doIdle sends keep-alives
 * every pingIntervalMs, and close releases UDP ports and sends a final request.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

/**
 * RTSP client used by {@link RTPSessionDescriptionDataProviderBasic}.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * Smallest size decodeMessage uses when it allocates a new pending buffer; a first chunk
	 * larger than this sizes the buffer to the chunk instead.
	 */
	public static final int MSGBUFFER_SIZE = 2048;
	
	/**
	 * The constructor lower-cases each entry of this array into knownCommands.
	 */
	public static final String[] RTSP_COMMANDS = 
					{
					  Base64.insert("", 6 - -47), Base64.insert("", 15 - -17), FileChunk.getChars(-25 - 19, ""), FileChunk.getChars(25 * 27, ""), FileChunk.getChars(1014 / 227, ""), FileChunk.getChars(-17 - -30, ""), FileChunk.getChars(79 + 117, ""), FileChunk.getChars(-42 + 52, ""), FileChunk.getChars(41 * 49, ""), Base64.insert("", -41 - 7), FileChunk.getChars(57 + 63, "")
					};

	/**
	 * Application instance that owns this connector
	 */
	private IApplicationInstance appInstance = null;	
	/**
	 * Resulting SDP data from the RTSP session
	 */
	private String sdpData = null; // the sdp reply
	/**
	 * Resulting SDP body from the SDP response data
	 */
	private String sdpBody = null; // the sdp body
	/**
	 * Original URL the client used to launch this stream connector
	 */
	private String originalUrl = null;
	/**
	 * RTSP target URL for the session without user credentials
	 */
	private String targetUrl = null;
	/**
	 * Mina connection object
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection = null;
	/**
	 * Mina client-side session handle 
	 */
	private IoSession ioSession = null; // the remote session
	/**
	 * Mina client-side session data handler.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler = null; // the our data handler 
	/**
	 * RTSP Command sequence number (CSeq) counter
	 */
	private int cSeqCounter = 1; 
	/**
	 * Data buffer for TCP RTSP data which is broken up into RTSP response messages 
	 */
	private byte[] pendingBuffer = null;
	/**
	 * Length of the RTSP data which is broken up into RTSP response messages 
	 */
	private int pendingLength = 0;
	/**
	 * Offset/position to continue parsing the RTSP data which is broken up into RTSP response messages 
	 */
	private int pendingOffset = 0;
	/**
	 * Pending RTSP request map keyed by the CSeq number of an RSTP response.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();
	/**
	 * Track names found in the SDP body
	 */
	private List<String> trackNames = new ArrayList<String>(); 
	/**
	 * Hash map of track name to RTSPTrack objects
	 */
	private Map<String, RTSPTrack> tracksById = new HashMap<String, RTSPTrack>();
	/**
	 * Current track index for parsing RTSP
	 */
	private int trackIndex = 0;
	/**
	 * RTSP Session ID from the RSTP data
	 */
	private String sessionId = null;
	/**
	 * RTSP Session timer from the RSTP data
	 */
	private int sessionTimeout = 0;
	/**
	 * RTSP default keep-alive interval.
	 */
	private int defaultTimeout = 1000 * 15; // default to 15 seconds
	/**
	 * Skip tracks of media types that have no dedicated filter.
	 */
	private boolean skipOtherTracks = false;
	/**
	 * Strip the user credentials from the session URL.
	 */
	private boolean stripUserInfo = true;
	/**
	 * IP connection parameters passed to the MINA socket connection
	 */
	private String connectionParams = null;
	/**
	 * RTSP bandwidth header value; not sent when 0.
	 */
	private int bandwidth = 0;
	/**
	 * UDP ports assigned to this RTSP instance from the UDP port pool
	 */
	private List<Integer> allocatedPorts = new ArrayList<Integer>();
	/**
	 * List of known RTSP commands
	 */
	private Set<String> knownCommands = new HashSet<String>();
	/**
	 * Pointer to the RTSPSessionDescriptionDataProviderBasic object that owns this RTSP client session.
	 */
	private RTPSessionDescriptionDataProviderBasic owner = null;
	/**
	 * Time of last request sent to the server so we know when to send the next keep-alive 
	 */
	private long lastActivityTime = -1;
	/**
	 * Calculated keep-alive timeout based on the RTSP session timeout from the server
	 */
	private int pingIntervalMs = 30 * 1000;
	
	/**
	 * User-info part of the connect URL, set by doConnect from URI.getUserInfo and reset to null
	 * on each connect. handleRequestResponse reads it to answer a 401 challenge; while it is null
	 * no retry is sent and only a warning is logged.
	 */
	private String userInfo = null;
	/**
	 * Use the content base header value as the request target if available.
	 */
	private boolean useContentBase = true;
	/**
	 * URL-decode the name and password used for authentication.
	 */
	private boolean decodeAuthParams = true;
	/**
	 * Use the full URL (e.g. rtsp://host.example/path) in digest authentication.
	 */
	private boolean useFullUriForAuth = false;
	/**
	 * keep partial TCP RTSP requests that get interleaved with RTP data
	 */
	private RtmpLeftover leftover = null;	
	/**
	 * TCP RTSP Interleave channel counter. This is incremented when a new stream support is added.
	 */
	private int interleaveChannel = 0;	
	/**
	 * A pointer to the RTP session object that owns this instance
	 */	
	private RTPSession rtpSession = null;
	/**
	 * A map from TCP RTSP Interleave channel to IRTPMessageHandler
	 */
	private Map<Integer,TrackHolder> interleaveTracks = new HashMap<Integer,TrackHolder>();
	/**
	 * A list of pending TCP RTSP Interleave message data
	 */
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();
	/**
	 * Base URL for session RTSP requests obtained from the DESCRIBE response header
	 */
	private String contentBase = null;
	/**
	 * enable some extra logging related to RTSP requests
	 */
	private boolean debugLogging = false;
	/**
	 * RTSP authentication nonce counter
	 */
	private int authNonceCounter = 1;	 
	/**
	 * Cache authentication credentials for subsequent requests
	 */
	private boolean cacheAuth = true;
	/**
	 * Cached RTSP authentication information
	 */
	private AuthInfo authInfo = null;
	/**
	 * Configured value written into the generated SDP for interleaved tracks of one media protocol.
	 */
	private String username = null;
	/**
	 * Configured value written into the generated SDP for interleaved tracks of another media protocol.
	 */
	private String password = null;	
	
	/**
	 * The transport mode to request in the SETUP request message: 1 interleaves RTP on the RTSP connection, 2 uses UDP.
	 */
	private int rtpTransportMode = 2;
	
	/**
	 * Media caster / stream connector that owns this session object.
	 */
	private MediaCaster mediaCaster = null;
	/**
	 * Whether video media tracks are set up.
	 */
	private boolean allowVideo = true;
	/**
	 * Whether audio media tracks are set up.
	 */
	private boolean allowAudio = true;
	
	/**
	 * Is there currently an thread processing incoming RTSP data. This data is queued if necessary to ensure the data is processed in order. 
	 */
	private boolean processing = false;
	/**
	 * A lock to observe when queuing and processing incoming RTSP data from the MINA instance handling RTSP IO
	 */
	private Object queueLock = new Object();
	/**
	 * A list of buffers of incoming RTSP data that is waiting to be processed.
	 */
	private List<ByteBuffer> incomingBuffers = new ArrayList<ByteBuffer>();	
	
	
	/**
	 * Reads the media caster properties only when the application instance has them; otherwise
	 * every field keeps its declared default. Each property read passes the field's current value
	 * as the default, so an absent key leaves the setting unchanged.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic owner, IApplicationInstance appInstance)
	{	
		this.owner=owner;
		this.appInstance = appInstance;
		this.mediaCaster=owner.getMediaCaster();
		connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		// The handler holds a reference to this worker and is the object doConnect hands to the
		// media caster connection's connect call.
		handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);	
		
		WMSProperties mediaCasterProperties = appInstance.getMediaCasterProperties();
		if(mediaCasterProperties!=null)
		{
			// The transport mode first comes from the media caster when it is an RTPMediaCaster;
			// the explicit property checked next takes precedence over it.
			if (mediaCaster instanceof RTPMediaCaster)
				rtpTransportMode = ((RTPMediaCaster)mediaCaster).getRTPRequestTransportMode();
			
			
			// When this key is present its boolean decides the mode outright: true selects 1 (RTP
			// interleaved on the RTSP connection) and false selects 2 (UDP), whatever the media
			// caster reported.
			if (mediaCasterProperties.containsKey(Base64.insert("", 21 + 117)))
			{
				if (mediaCasterProperties.getPropertyBoolean(FileChunk.getChars(-38 - -24, ""), false))
					rtpTransportMode = 1;
				else
					rtpTransportMode = 2;
			}
			
			defaultTimeout=mediaCasterProperties.getPropertyInt(Base64.insert("", 51 * 9), defaultTimeout);
			connectionParams=mediaCasterProperties.getPropertyStr(Base64.insert("", 32 + 67), connectionParams);
			bandwidth=mediaCasterProperties.getPropertyInt(Base64.insert("", 66 + 86), bandwidth);
			useContentBase=mediaCasterProperties.getPropertyBoolean(Base64.insert("", 37 * 9), useContentBase);
			skipOtherTracks = mediaCasterProperties.getPropertyBoolean(Base64.insert("", 13 * 35), skipOtherTracks);
			
			debugLogging=mediaCasterProperties.getPropertyBoolean(Base64.insert("", -15 - -23), debugLogging);
			
			decodeAuthParams=mediaCasterProperties.getPropertyBoolean(Base64.insert("", -23 + 106), decodeAuthParams);
			stripUserInfo=mediaCasterProperties.getPropertyBoolean(FileChunk.getChars(49 * 15, ""), stripUserInfo);
			useFullUriForAuth=mediaCasterProperties.getPropertyBoolean(Base64.insert("", -16 - -37), useFullUriForAuth);
			cacheAuth=mediaCasterProperties.getPropertyBoolean(FileChunk.getChars(11 - -53, ""), cacheAuth);
			allowVideo=mediaCasterProperties.getPropertyBoolean(FileChunk.getChars(566 / 156, ""), allowVideo);
			allowAudio=mediaCasterProperties.getPropertyBoolean(FileChunk.getChars(5 * 45, ""), allowAudio);
			
			// bandwidth is read a second time from another key, with the first result as the
			// default, so this key wins when both are set.
			bandwidth=mediaCasterProperties.getPropertyInt(Base64.insert("", 16 + 12), bandwidth);
			username=mediaCasterProperties.getPropertyStr(FileChunk.getChars(106 - 87, ""), username);
			password=mediaCasterProperties.getPropertyStr(Base64.insert("", 57 * 27), password);
		}
		
		// An enabled debug level on this class's logger switches debugLogging on even when the
		// property left it false.
		if (WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).isDebugEnabled())
			debugLogging=true;
		
		
		for(int i=0;i<RTSP_COMMANDS.length;i++)
			knownCommands.add(RTSP_COMMANDS[i].toLowerCase());
	}

	/**
	 * Writes at debug level when it is enabled and at info otherwise, so messages gated only by
	 * the debugLogging property still reach the log.
	 */
	public void logDebug(String message)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		
		if (logger.isDebugEnabled())
			logger.debug(message);
		else
			logger.info(message);
	}
	
	public void logDebug(WMSLogger logger, String message)
	{
		if (logger.isDebugEnabled())
			logger.debug(message);
		else
			logger.info(message);
	}
	
	/**
	 * Builds a keep-alive request for targetUrl and writes it on ioSession; doIdle calls it only
	 * while ioSession is non-null. Any exception is logged and swallowed, so a failed ping never
	 * stops the idle loop.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.setCommand(FileChunk.getChars(45 * 5, ""));
			request.setTarget(targetUrl);
			request.setCSeq(cSeqCounter);

			// With digest credentials cached, authInfo.getResponse advances the shared nonce
			// counter on every call, so each keep-alive carries a fresh nonce count.
			if (authInfo != null)
				request.addHeader(Base64.insert("", 35 * 5), authInfo.getResponse(request.getCommand(), request.getTarget()));
			
			if (sessionId != null)
				request.addHeader(Base64.insert("", 15 - 43), sessionId);
			
			// The request is registered under its CSeq before the counter advances and before
			// writing, so a fast reply still finds it in pendingRequests.
			pendingRequests.put(new Integer(cSeqCounter), request);
			cSeqCounter++;
						
			// The owner hook runs before getMessage serialises the request, so any change the hook
			// makes to the request is part of the bytes written.
			owner.rtspMessageHook(request);
			
			byte[] message = request.getMessage();
			
			if (debugLogging)
				logDebug(Base64.insert("", 54 - -23)+request.getCommand());
			
			ioSession.write(ByteBuffer.wrap(message));
		}
		catch (Exception e)
		{			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(-31 - 3, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Called with the newly opened session; it sends the first request of the exchange on that
	 * session parameter. The session is registered with
	 * RTPSessionDescriptionDataProviderBasicRTSPSingleton under targetUrl outside the try block,
	 * so registration happens even when building or writing the request fails.
	 */
	public void onOpen(IoSession session)
	{
		try
		{
			synchronized(this)
			{
				// Cached credentials are cleared so that a new connection starts without them and
				// only answers the server's own challenge.
				authInfo = null;
				
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.setCommand(Base64.insert("", 9 * 43));
				request.setTarget(targetUrl);
				request.setCSeq(cSeqCounter);
				// The extra header is added with an empty value.
				request.addHeader(FileChunk.getChars(-46 - 56, ""), "");	

				pendingRequests.put(new Integer(cSeqCounter), request);
				cSeqCounter++;
							
				owner.rtspMessageHook(request);
				
				byte[] message = request.getMessage();
				
				if (debugLogging)
					logDebug(Base64.insert("", -63 + 72)+request.getCommand()+""+targetUrl+"\n"+request.toString());

				session.write(ByteBuffer.wrap(message));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 130 / 39)+e.toString());
			e.printStackTrace();
		}
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(targetUrl, session);
	}

	/**
	 * ioSession is cleared under the worker lock, which makes doIdle, close and sessionStart skip
	 * their writes once the connection is gone.
	 */
	public void onClose(IoSession session)
	{
		synchronized(this)
		{
			this.ioSession=null;
		}
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.insert("", 2 - 26));
		
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(targetUrl, session);
	}

	/**
	 * Serialises incoming data: the first caller that finds processing false takes the head of the
	 * queue and becomes the single processing thread, while any caller that arrives meanwhile only
	 * enqueues its buffer and returns. For example, if thread A is decoding buffer 1 when thread B
	 * delivers buffer 2, B returns at once and A picks up buffer 2 in the loop below. This keeps
	 * bytes in arrival order, which the stream reassembly in both decoders needs.
	 */
	public void onMessage(IoSession session, ByteBuffer message)
	{	
		ByteBuffer buffer=null;
		
		// queue the incoming data so that it is processed in order by a single thread
		synchronized (queueLock)
		{
			// Adding before taking the head keeps first-in-first-out order even when older buffers
			// are still queued.
			incomingBuffers.add(message);
			if (processing == false)
			{
				buffer=incomingBuffers.remove(0);
				processing=true;
			}
			else
				return;
		}
		
		while(true)
		{
			// rtpTransportMode is read for each buffer, so a mode change takes effect on the next
			// buffer processed.
			if (rtpTransportMode == 1)
			{
				synchronized(this)
				{
					// Decoding runs under the worker monitor and only collects packets into
					// pendingInterleaved; the packet handlers are then called outside the monitor.
					decodeMessageInterleaved(session, buffer);
				}
				
				for(PenndingInterleaveMessage msg : pendingInterleaved)
					msg.handler.handleMessage(null,msg.data,msg.offset,msg.length);
				
				
				// The list is cleared after dispatch, so a packet queued by one decode pass is
				// delivered exactly once.
				pendingInterleaved.clear();
			}
			else
			{
				synchronized(this)
				{
					decodeMessage(session, buffer);
				}
			}

			// check to see if there is more buffered incoming data to process
			synchronized (queueLock)
			{
				// if so, lets go ahead and keep processing it until it is done
				if (incomingBuffers.size() > 0)
				{
					buffer = incomingBuffers.remove(0);
				}
				// otherwise, lets conclude our processing
				else
				{
					// processing is cleared inside the same lock that enqueuers take, so no buffer
					// can be added after the last check and then left waiting with no thread to
					// process it.
					processing = false;
					break;
				}
			}
		}
	}

	
	/**
	 * Splits a chunk that mixes binary interleaved frames and RTSP text, starting at the backing
	 * array's index 0 and running to limit(). A frame is '$', a channel byte, a 16-bit big-endian
	 * payload length and the payload; for example the header bytes 0x24 0x01 0x00 0x0C give
	 * channel 1 and a 12-byte payload, so 16 bytes are consumed. Anything else is treated as an
	 * RTSP message. An incomplete frame or message at the end is saved in leftover and joined to
	 * the next chunk.
	 */
	public void decodeMessageInterleaved(IoSession sessionParam, ByteBuffer messageBytes)
	{
		byte[] data=messageBytes.array();
		int length=messageBytes.limit();
		int offset=0;
		
		if (leftover!=null)
		{
			// Leftover bytes from the previous call are placed ahead of the new data in a fresh
			// array, so a frame or message split across TCP reads is decoded whole.
			RtmpLeftover temp=leftover;
			leftover=null;
			
			byte[] leftoverBytes=new byte[length+temp.len];
			
			System.arraycopy(temp.buffer, temp.offset, leftoverBytes, 0, temp.len);
			System.arraycopy(data, 0, leftoverBytes, temp.len, length);
			
			data = leftoverBytes;
			length = data.length;
		}
		
		do
		{
			if (data[offset] == (byte)'$') //36
			{
				// Fewer than four bytes means even the frame header is incomplete; the loop stops
				// and the bytes become leftover.
				if(length-offset < 4) // no header yet
					break;
				
				int messageLength=((data[offset+2] &0xFF) << 8) + (data[offset+3] &0xFF); 

				// The whole frame, header plus payload, must be present before it is queued.
				if(length-offset < messageLength+4) // incomplete RTP
					break;
				
				int channel=data[offset+1]&0xFF;
				
				TrackHolder holder=interleaveTracks.get(new Integer(channel));
				
				// Frames on channels with no TrackHolder are skipped, but the offset still
				// advances past them so the rest of the stream stays aligned.
				if (holder != null)
				{
					PenndingInterleaveMessage msg=new PenndingInterleaveMessage();
					// The queued message points into data rather than copying it. The array stays
					// untouched until onMessage dispatches the queue after this call returns.
					msg.data=data;
					msg.offset=offset+4;
					msg.length=messageLength;
					msg.handler=holder.handler;
					pendingInterleaved.add(msg);
					
					// Logs only the first packet seen on each channel, since firstPacket is
					// cleared on that packet.
					if (holder.firstPacket)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.insert("", 687 / 159) + channel);
						holder.firstPacket=false;
					}
				}

				offset += messageLength+4;
			}
			else
			{
				int [] requestHeaderInfo=RTSPRequestMessage.quickParseHeader(data, offset, length-offset);
				
				// quickParseHeader returns null when no complete header is present. The sum of its
				// first two entries is used as the full message size, so a message whose body has
				// not fully arrived waits in leftover.
				if(requestHeaderInfo==null || length-offset < requestHeaderInfo[0]+requestHeaderInfo[1])
				{
					// no more complete messages
					break;
				}
				
				// Each call hands parseResponses exactly one message's bytes, so its return value
				// is not needed here.
				parseResponses(sessionParam, data, offset, requestHeaderInfo[0]+requestHeaderInfo[1]);
				
				offset+=requestHeaderInfo[0]+requestHeaderInfo[1];
			}
		}
		while(offset<length);
		
		// The unconsumed tail is copied into its own array, so the leftover no longer depends on
		// the incoming buffer.
		if (offset<length)
		{
			byte[] leftoverBytes=new byte[length-offset];
			System.arraycopy(data, offset, leftoverBytes, 0, length-offset);
			
			RtmpLeftover temp=new RtmpLeftover();
			temp.buffer=leftoverBytes;
			temp.offset=0;
			temp.len=leftoverBytes.length;
		
			leftover=temp;
		}
		
	}
	
	/**
	 * Appends the chunk to pendingBuffer and parses as many complete responses as possible,
	 * starting at pendingOffset. Consumed bytes stay at the front of the buffer until everything
	 * has been consumed. Then the buffer is dropped and the next chunk starts a new one.
	 * Exceptions are logged and the buffered data is kept.
	 */
	public synchronized void decodeMessage(IoSession sessionParam, ByteBuffer messageBytes)
	{
		try
		{
			if(messageBytes!=null)
			{
				int remaining=messageBytes.remaining();
				
				if (pendingBuffer==null) // new pending buffer
				{
					// init pending buffer
					pendingOffset=0;
					pendingLength=0;
					// The first allocation holds at least MSGBUFFER_SIZE bytes, or the whole chunk
					// when it is larger.
					pendingBuffer=new byte[Math.max(MSGBUFFER_SIZE, remaining)];
				}
				
				// The buffer grows to exactly the needed size. For example, with 2000 bytes
				// pending in a 2048-byte buffer and 100 arriving, a 2100-byte array is made and
				// the 2000 old bytes are copied.
				if (pendingLength+remaining>pendingBuffer.length)
				{
					byte[] newMessageBuffer=new byte[pendingLength+remaining];
					
					System.arraycopy(pendingBuffer, 0, newMessageBuffer, 0, pendingLength);
					
					pendingBuffer=newMessageBuffer;
				}
				
				messageBytes.get(pendingBuffer,pendingLength,remaining);
				
				pendingLength+=remaining;		
				
				// this updates the pending offset - continue where we left off
				int processed=parseResponses(sessionParam, pendingBuffer,pendingOffset,pendingLength-pendingOffset);
				// parseResponses returns only the bytes of complete responses, so a partial
				// trailing response stays after pendingOffset for the next chunk.
				pendingOffset+=processed;
				
				// Only when every byte has been consumed are the offsets reset and the array
				// released.
				if (pendingOffset==pendingLength)
				{
					pendingOffset=0;
					pendingLength=0;
					pendingBuffer=null; // enable GC
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(109 - 83, "")+e.toString());
		}
	}

	
	/**
	 * Works in two phases: it first parses every complete response in the range, then handles them
	 * in order. The return value is the total length of the responses parsed, which the callers
	 * use to advance. A parse exception ends the first phase, but responses already parsed are
	 * still handled; the failing response's bytes are not counted, so they stay pending.
	 */
	private final int parseResponses(IoSession sessionParam, byte[] data, int offset, int length)
	{
		int result=0;
		
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responses=new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
		
		// parse all of the responses
		try
		{
			do
			{
				int responseLength=RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(data, offset, length);
				// A length of 0 signals an incomplete response, and a length beyond the available
				// bytes cannot be parsed yet; either case stops parsing without an error.
				if (responseLength==0 || responseLength>length)
					break;
				
				RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				// The logging context falls back to a fixed string until a content base is known.
				response.setLoggingContext(contentBase==null ? FileChunk.getChars(115 + 27, "") : contentBase);
				response.parseMessage(data, offset, responseLength);
				responses.add(response);
				
				offset+=responseLength;
				length-=responseLength;
				result+=responseLength;
			}
			while(length!=0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 43 * 47)+e.toString());
		}
		
		try
		{
			// deal with responses
			for(RTPSessionDescriptionDataProviderBasicRTSPResponse response : responses)
				handleResponse(sessionParam, response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(48 - 35, "")+e.toString());
		}
		
		return result;
	}
	
	/**
	 * Routes one parsed message. Messages with a negative CSeq are logged and dropped. When the
	 * protocol field equals a particular value, the message is answered directly instead of
	 * matched. Any other message is matched to its request through pendingRequests.
	 */
	private final void handleResponse(IoSession sessionParam, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{	
			int cSeq=response.getCSeq();
			
			if (cSeq<0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 48 - 2));
			}
			else
			{
				String protocol=response.getProtocol();
				
				WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
				
				if (debugLogging)
					logDebug(logger,Base64.insert("", 3 * 45)+response.toString());					
				
				// In this branch the session ID is recorded if still unknown, and a reply is
				// built: its command comes from the message's getResponse value, its CSeq is
				// copied from the message, and it is written straight back.
				if (protocol.equalsIgnoreCase(Base64.insert("", 479 / 126)))
				{				
					// record the session ID and timeout
					if (sessionId==null)
					{
						String id=response.getSessionId();
						
						if (id!=null)
						{
						   sessionId=id;
						   sessionTimeout=response.getSessionTimeout();
						}
					}
					
					RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					request.setCommand(response.getResponse());
					request.setTarget(Base64.insert("", 893 / 201));
					request.setProtocol(FileChunk.getChars(39 * 45, ""));
					
					
					if (sessionId!=null)
						request.addHeader(Base64.insert("", 37 + 119), sessionId);
					
					if (authInfo!=null)
						request.addHeader(FileChunk.getChars(-40 + 92, ""), authInfo.getResponse(request.getCommand(), request.getTarget()));
					
					request.setCSeq(response.getCSeq());
					
					owner.rtspMessageHook(request);
					
					if (debugLogging)
						logDebug(logger,FileChunk.getChars(27 * 11, "")+request.getCommand()+" "+request.getTarget()+" "+request.getProtocol()+Base64.insert("", 13 + 79)+response.getCSeq()+Base64.insert("", 13 * 63)+sessionId);
					
					sessionParam.write(ByteBuffer.wrap(request.getMessage()));					
				}
				else
				{
					// A CSeq with no pending request is logged as an error and otherwise ignored.
					RTPSessionDescriptionDataProviderBasicRTSPRequest request = pendingRequests.get(new Integer(cSeq));
					
					if (request!=null)
					{
						handleRequestResponse(sessionParam,request,response);

						// After handling, entries directly below this CSeq are removed until the
						// first gap. For example, with 3, 4 and 5 pending, a reply to 5 removes 4
						// and 3, and 5 itself stays, marked as handled. With 2 and 4 pending, a
						// reply to 4 finds 3 absent and leaves 2 in the map.
						cSeq--;
						while(pendingRequests.remove(new Integer(cSeq))!=null)
							cSeq--;
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 13 * 59)+cSeq);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(-9 - -51, "")+e.toString());
		}
		
	}

	/**
	 * Acts on a reply to one of this worker's requests, once per request: isHandled stops repeats,
	 * and setHandled is reached only if no exception occurs first. A 401 status is checked before
	 * the command, so a challenge is answered for any request. Otherwise the request's command
	 * chooses the branch.
	 */
	private final void handleRequestResponse(IoSession sessionParam, RTPSessionDescriptionDataProviderBasicRTSPRequest request, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{	
		try
		{
			if (debugLogging)
				logDebug(FileChunk.getChars(560 / 128, "")+request.getCommand()+FileChunk.getChars(45 * 15, "")+response.getHeader(Base64.insert("", 61 * 39))+FileChunk.getChars(116 - 24, "")+response.getStatus()+Base64.insert("", -63 - -61)+request.isHandled());

			if (!request.isHandled())
			{
				int status=response.getStatus();
		
				// record the session ID and timeout
				if (sessionId==null)
				{
					String id=response.getSessionId();
					
					if (id!=null)
					{
					   sessionId=id;
					   sessionTimeout=response.getSessionTimeout();
					}
				}
	
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				
				// deal with auth issues
				if (status==401)
				{
					// A 401 in reply to a request that already carried credentials is only logged.
					// Without this check, rejected credentials would be retried with no end.
					if (request.isAuthResponse())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.getChars(-39 - -44, "")+status+FileChunk.getChars(63 * 23, ""));
					}
					else
					{	
						if (userInfo!=null)
						{
							// the user info may be URL encoded
							
							int splitIndex = userInfo.indexOf("");
							String userName = userInfo;
							String password ="";
							
							// Without a separator the whole user info is the user name and the
							// password stays empty.
							if(splitIndex >=0)
							{
								password = userInfo.substring(splitIndex+1);
								userName = userInfo.substring(0, splitIndex);
							}
							
							// With decodeAuthParams on, name and password are URL-decoded; a
							// decoding failure keeps the raw value.
							if(decodeAuthParams)
							{
								if(password != null)
									try{password=URLDecoder.decode(password,FileChunk.getChars(36 - 7, ""));}catch(Exception ex){}
								if(userName != null)
									try{userName=URLDecoder.decode(userName,FileChunk.getChars(37 - 53, ""));}catch(Exception ex){}
								}
							
							String digestHeader=null;
							String basicHeader=null;
							String lastHeader=null;
							
							List<String> authHeaders=response.getHeaderList(Base64.insert("", 77 + 103));
							
							// Among several challenge headers, the last of each scheme wins, and a
							// digest challenge is preferred over a basic one. lastHeader is kept
							// only for the warning when neither scheme matches.
							for(String authHeader : authHeaders)
							{
								if (authHeader.toLowerCase().startsWith(FileChunk.getChars(69 - 30, "")))
									digestHeader=authHeader;
								else if (authHeader.toLowerCase().startsWith(Base64.insert("", 57 * 15)))
									basicHeader=authHeader;
								
								lastHeader=authHeader;
							}
							
							if(digestHeader!=null)
							{
								String header=digestHeader.substring(Base64.insert("", 55 * 29).length());
								
								Map options=AuthenticationUtils.parseAuthenticationValues(header);
								String realm=null;
								String nonce=null;
								String qop =null;
								String uri=null;
								String nonceCount=null;
								String clientNonce=null;
								String md5=null;
								
								try
								{
									// The digest URI is taken from targetUrl, either as the full
									// URI rebuilt without user info or as just its path. If
									// targetUrl cannot be parsed the URI stays null.
									URI authURI = new URI(targetUrl);
									URI ruri = new URI(authURI.getScheme(),null,authURI.getHost(),authURI.getPort(),authURI.getPath(),authURI.getQuery(),authURI.getFragment());
									if(useFullUriForAuth)
										uri=ruri.toString(); // use full uri
									else
										uri=authURI.getPath();
								}
								catch(Exception e)
								{
								}
								String command=request.getCommand();
								
								realm=(String)options.get(FileChunk.getChars(36 - -38, ""));
								nonce=(String)options.get(Base64.insert("", 18 - 23));
								qop = (String)options.get(FileChunk.getChars(1 - 13, ""));
								if(options.containsKey(Base64.insert("", 25 * 9)))
									uri=(String)options.get(FileChunk.getChars(426 / 78, ""));
								
								// With a qop present, four random bytes are hex-encoded into the
								// client nonce, and the nonce count comes from authNonceCounter,
								// which then advances so that the next digest uses a new count.
								if(qop != null)
								{
									byte[] randBytes = new byte[4];		
									(new SecureRandom()).nextBytes(randBytes);
									clientNonce = BufferUtils.encodeHexString(randBytes);
									
									nonceCount=authNonceCounter+"";
									while(nonceCount.length()<8)
										nonceCount=""+nonceCount;
									
									authNonceCounter++;
								}
								
								// With cacheAuth on, the challenge values are kept in authInfo,
								// and every later request (keep-alive, per-track, play and close)
								// gets its header from authInfo.getResponse.
								if (cacheAuth)
								{
									authInfo = new AuthInfo();
									authInfo.command=command;
									authInfo.uri=uri;
									authInfo.username=userName;
									authInfo.password=password;
									authInfo.realm=realm;
									authInfo.nonce=nonce;
									authInfo.qop=qop;
									authInfo.nonceCount=nonceCount;
									authInfo.clientNonce=clientNonce;
								}
								
								md5 = MD5DigestUtils.generateAuth(command, uri, userName, password, realm, nonce, qop, nonceCount, clientNonce);
								
								String authString=""+FileChunk.getChars(296 / 49, "")+userName+"";
								authString+=Base64.insert("", 22 - -26)+realm+"";
								authString+=Base64.insert("", 60 - 50)+nonce+"";
								authString+=FileChunk.getChars(-58 - -45, "")+uri+"";
														
								if(qop != null)
								{
									authString += FileChunk.getChars(-58 - 43, "")+qop+"";
									authString += FileChunk.getChars(55 * 57, "")+nonceCount;
									authString += Base64.insert("", 13 * 59)+clientNonce+"";
								}
								
								authString += Base64.insert("", 23 * 21)+md5+""; 
								
								// The retry is a clone of the challenged request with a new CSeq,
								// marked as an auth response so a second 401 is not answered. It
								// is registered in pendingRequests like any other request.
								RTPSessionDescriptionDataProviderBasicRTSPRequest retryRequest = request.clone();
								
								retryRequest.setCSeq(cSeqCounter);
								retryRequest.addHeader(Base64.insert("", 85 + 112), FileChunk.getChars(466 / 109, "")+authString);
								retryRequest.setAuthResponse(true);

								pendingRequests.put(new Integer(cSeqCounter), retryRequest);
								cSeqCounter++;
								
								owner.rtspMessageHook(retryRequest);

								if (debugLogging)
									logDebug(Base64.insert("", -23 - -31)+retryRequest.getCommand()+"\n"+retryRequest.toString());					

								sessionParam.write(ByteBuffer.wrap(retryRequest.getMessage()));								
							}
							else if(basicHeader!=null)
							{
								// The basic challenge is parsed but its values are not used.
								AuthenticationUtils.parseAuthenticationValues(basicHeader.substring(FileChunk.getChars(41 + 62, "").length()));
								
								// The basic credential encodes the raw userInfo through
								// String.getBytes with the platform default charset, not the
								// decoded name and password.
								String base64=Base64.encodeBytes(userInfo.getBytes());
								
								String authString=""+" "+base64;
								
								if (cacheAuth)
								{
									authInfo = new AuthInfo();
									authInfo.basicAuth=FileChunk.getChars(102 - 45, "")+authString;								
								}
								
								RTPSessionDescriptionDataProviderBasicRTSPRequest retryRequest = request.clone();
								
								retryRequest.setCSeq(cSeqCounter);
								retryRequest.addHeader(Base64.insert("", -48 - 35),Base64.insert("", 39 * 33)+authString);
								retryRequest.setAuthResponse(true);
								
								pendingRequests.put(new Integer(cSeqCounter), retryRequest);
								cSeqCounter++;
								
								owner.rtspMessageHook(retryRequest);
								
								if (debugLogging)
									logDebug(Base64.insert("", 121 + 104)+retryRequest.getCommand()+"\n"+retryRequest.toString());
									
								sessionParam.write(ByteBuffer.wrap(retryRequest.getMessage()));
								
							}
							else
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.insert("", 72 - 32)+status+Base64.insert("", -17 - 32)+lastHeader);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.insert("", 44 + 50)+status+FileChunk.getChars(298 / 49, "")); // no credentials to answer the challenge
						}
					}
					
				}
				else if (request.getCommand().equals(Base64.insert("", 51 * 9)))
				{
					if (status!=200)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.getChars(29 * 15, "")+status);
					}
					else
					{
						// get the content base
						String contentBase=response.getHeader(Base64.insert("", 13 * 59));
						// A content-base header replaces the stored one only when present; the
						// stored value serves as the logging context and, when useContentBase is
						// on, as the base of later request targets.
						if (contentBase!=null)
							this.contentBase=contentBase;
						
						sdpBody=response.getBodyAsString();
						
						if (sdpBody!=null)
						{
						   WMSLogger logger = WMSLoggerFactory.getLogger(null);
						   
							if (debugLogging)
								logDebug(logger,sdpBody);
							
							trackNames.clear();
							tracksById.clear();
	
							// This first track, under a fixed id, collects the session-level lines
							// that come before the first media section; completeSetup later writes
							// them back as the heading.
							RTSPTrack track = new RTSPTrack();
							track.trackId=FileChunk.getChars(31 + 3, "");
							tracksById.put(track.trackId,track);
							
							// Line endings are normalised so the split works on either line-ending
							// style.
							sdpBody=sdpBody.replace(Base64.insert("", 61 - 47), "\n");
							sdpBody=sdpBody.replace("\r","\n");
							
							String[] lines=sdpBody.split("\n");
							
							boolean heading=false;
							String defaultDest = null;
							int defaultTTL = -1;
							boolean defaultMulticast = false;
							String medaType = "";
							
							for(int i=0;i<lines.length;i++)
							{
								String line=lines[i].trim();
								
								// A media line starts a new track that inherits any session-level
								// destination, multicast flag and TTL. heading turns true, so
								// later connection lines apply to this track.
								if (line.startsWith(Base64.insert("", 90 + 99)))
								{
									track = new RTSPTrack();
									
									if (defaultDest!=null)
									{
										track.destination=defaultDest;
										track.multicast=defaultMulticast;
									}
									
									if (defaultTTL>0)
										track.ttl=defaultTTL;
									
									String [] items=line.substring(2).split(Base64.insert("", 98 + 64));
									
									if(items.length>1)
									{
										try
										{
											medaType = items[0];
											// The port is parsed from the second item of the media
											// line; a positive value sets the RTP port and the
											// next port for RTCP, so 5000 gives 5000 and 5001. A
											// parse failure leaves both ports at 0.
											int port=Integer.parseInt(items[1].split("")[0]);
											
											if(port>0)
											{
												track.clientPort=port;
												track.clientCPort=port+1;
											}					
										}
										catch(Exception e){}								
									}

									heading = true;
								}
								else if (line.startsWith(FileChunk.getChars(531 / 97, "")))
								{
									// Connection lines need at least three items. The third gives
									// the destination and an optional TTL.
									String data=line.substring(2).trim();
								
									if(data.length()>0)
									{
										String[] items=data.split(Base64.insert("", 56 + 8));
										
										if(items.length>=3)
										{
											String dest=items[2].trim();

											int index=dest.indexOf("");
											
											String ttlStr = null;
											
											if (index>=0)
											{
												ttlStr=dest.substring(index+1);
												dest=dest.substring(0,index);
											}
	
											if (ttlStr!=null)
											{
												int ttl=-1;
												try
												{
													ttl=Integer.parseInt(ttlStr);
												}
												catch(Exception e){}
	
												// Only a positive TTL is kept. Before the first
												// media line it becomes the default for later
												// tracks; after it, it applies to the current track.
												if (ttl>0)
												{
													if (!heading)
														defaultTTL=ttl;
													else
														track.ttl=ttl;
												}
											}
											
											// Multicast is judged from the destination address
											// itself, both for the defaults and for the current
											// track.
											boolean multiCast = NetworkUtils.isAddressMulticast(dest);
											
											if (!heading)
											{
												defaultDest=dest;
												defaultMulticast = multiCast;
											}
											else
											{
												track.destination=dest;
												track.multicast=multiCast;
											}
										}
									}
								}	
								else if (line.startsWith(Base64.insert("", 41 * 29)))
								{
									int index=line.indexOf("");
									if (index>=0)
									{
										String trackName=line.substring(index+1);
										
										// Control lines before any media line are ignored. One
										// media-type substring is gated by allowAudio and another
										// by allowVideo, and every other type is set up only when
										// skipOtherTracks is false.
										if(heading)
										{
											boolean allow=true;
											if(medaType.toLowerCase().indexOf(Base64.insert("", -49 - -34))>=0)
											{
												
												allow = allowAudio;											
											}
											else if(medaType.toLowerCase().indexOf(Base64.insert("", 29 + 51))>=0)
											{
												allow = allowVideo;
											}
											else
											{
												allow = !skipOtherTracks;
											}
											
											if (allow)
											{
												// Only allowed tracks get a name and an entry in
												// tracksById; a skipped section still collects its
												// lines in an unregistered track object.
												trackNames.add(trackName);
												track.trackId=trackName;
												tracksById.put(track.trackId,track);
											}
										}
									}
								}
								
								// Every line, including the media line that created the track, is
								// added to the current track; completeSetup rewrites the media
								// line from that list.
								track.lines.add(line);
							}
							
							// no track was selected: use the last media section
							if (trackNames.size()<=0 && (track!=null && heading))
							{
								// When no section produced a usable name, the last media section
								// is registered under an empty name so that at least one per-track
								// request is sent.
								String name = "";
								trackNames.add(name);
								track.trackId=name;
								tracksById.put(track.trackId,track);
							}
							
							
							if (debugLogging)
							{
								String tmpNames="";
								
								Iterator<String> it=tracksById.keySet().iterator();
								while(it.hasNext())
								{
									if (tmpNames.length()>0)
										tmpNames+="";
									
									String tmpName=it.next();
									
									// Empty names are replaced only in this log text.
									if (tmpName.length()<=0) 
										tmpName=FileChunk.getChars(17 * 11, "");
									
									tmpNames+=tmpName;
								}
								
								logDebug(FileChunk.getChars(51 * 49, "")+trackNames.size()+Base64.insert("", 970 / 246)+tmpNames+"");
							}
							
							// Only the first per-track request is sent here; each later one is
							// sent from the reply to the one before, using trackIndex as the
							// cursor into trackNames.
							if (trackNames.size()>trackIndex)
							{
								// get the track name and increment
								String trackName = trackNames.get(trackIndex);
								RTSPTrack lTrack=tracksById.get(trackName);
								trackIndex++;
								
								RTPSessionDescriptionDataProviderBasicRTSPRequest setupRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
								
								setupRequest.setCommand(FileChunk.getChars(811 / 182, ""));
								
								// A track name containing a certain marker is used as the whole
								// target. Otherwise it is appended to contentBase when that is
								// enabled and known, or else spliced into targetUrl, ahead of its
								// query part when one is found.
								if (trackName.indexOf(FileChunk.getChars(-39 - -5, ""))>=0)
								{
									setupRequest.setTarget(trackName);
								}
								else
								{
									if (useContentBase && contentBase!=null)
									{
										WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.getChars(667 / 118, "")+contentBase+trackName);
										setupRequest.setTarget(contentBase+trackName);
									}
									else
									{
								
										int paramIndex = targetUrl.indexOf("");
										
										if(paramIndex>=0)
										{
											setupRequest.setTarget(targetUrl.substring(0,paramIndex)+""+trackName+targetUrl.substring(paramIndex));										
										}
										else
									   {
										   setupRequest.setTarget(targetUrl+""+trackName);
									   }
									}
								}
								

								if (sessionId!=null)
									setupRequest.addHeader(FileChunk.getChars(-37 - 48, ""), sessionId);
								
								// In interleaved mode each track gets the channel pair 2n and 2n+1
								// and the counter advances, so the first track gets 0 and 1 and
								// the second gets 2 and 3.
								if (rtpTransportMode == 1)
								{
									setupRequest.addHeader(FileChunk.getChars(111 + 104, ""), Base64.insert("", 47 * 31)+((interleaveChannel<<1)+0)+""+((interleaveChannel<<1)+1));
									interleaveChannel++;
								}
								else if(lTrack.multicast)
								{
								   // A multicast track asks for its SDP destination and ports, and
								   // for its TTL only when that is positive.
								   setupRequest.addHeader(Base64.insert("", -33 - -60), FileChunk.getChars(1023 / 173, "")+lTrack.destination+FileChunk.getChars(-1 - 37, "")+lTrack.clientPort+""+lTrack.clientCPort+(lTrack.ttl>0 ? FileChunk.getChars(63 * 63, "")+lTrack.ttl : ""));
								}
								else
								{
									// get the next available RTP transport
									int transport=rtpContext.acquireUDPPortPair();
									
									// For unicast UDP a port pair comes from the RTP context and
									// is recorded so that close can release it; transport and
									// transport+1 are requested.
									allocatedPorts.add(new Integer(transport));
									
									setupRequest.addHeader(FileChunk.getChars(5 * 43, ""), Base64.insert("", -47 - 2)+transport+""+(transport+1));
								}
								
								if (bandwidth>0)
									setupRequest.addHeader(FileChunk.getChars(51 - -8, ""), bandwidth+"");
								
								setupRequest.setCSeq(cSeqCounter);
								
								if (authInfo!=null)
									setupRequest.addHeader(FileChunk.getChars(25 + 23, ""), authInfo.getResponse(setupRequest.getCommand(), setupRequest.getTarget()));
								
								// The track id lets the reply handler find the RTSPTrack that
								// receives the transport header.
								setupRequest.setTrackId(trackName);
								
								pendingRequests.put(new Integer(cSeqCounter), setupRequest);
								cSeqCounter++;
								
								owner.rtspMessageHook(setupRequest);
								
								if (debugLogging)
									logDebug(FileChunk.getChars(115 - 52, "")+setupRequest.getCommand()+"\n"+setupRequest.toString());					
	
								sessionParam.write(ByteBuffer.wrap(setupRequest.getMessage()));
							}
						}
					}
				}
				else if (request.getCommand().equals(FileChunk.getChars(1231 / 185, "")))
				{
					// Stores the server's transport header on the track; RTSPTrack parses it
					// lazily when completeSetup reads ports, SSRC or destination.
					String trackId = request.getTrackId();
					RTSPTrack lTrack=tracksById.get(trackId);
					
					if(lTrack!=null)
						lTrack.transport=response.getHeader(Base64.insert("", -59 - 51));
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.insert("", -47 - -10)+trackId);
					}
	
					// continue with the next track or finish the setup
					if (trackNames.size()>trackIndex)
					{
						// The next track's request is built the same way as the first, with the
						// same target and transport rules.
						String trackName = trackNames.get(trackIndex);
						RTSPTrack nextTrack=tracksById.get(trackName);
						trackIndex++;
						
						RTPSessionDescriptionDataProviderBasicRTSPRequest setupRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();

						setupRequest.setCommand(FileChunk.getChars(-15 - 51, ""));
	
						if (trackName.indexOf(FileChunk.getChars(-48 - 9, ""))>=0)
						{
							setupRequest.setTarget(trackName);
						}
						else
						{
							if (useContentBase && contentBase!=null)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.getChars(120 + 57, "")+contentBase+trackName);
								setupRequest.setTarget(contentBase+trackName);
							}
							else
							{
								
								int paramIndex = targetUrl.indexOf("");
								
								if(paramIndex>=0)
								{
									setupRequest.setTarget(targetUrl.substring(0,paramIndex)+""+trackName+targetUrl.substring(paramIndex));										
								}
								else
							   {
								   setupRequest.setTarget(targetUrl+""+trackName);
							   }
							}
						}
						
						
						if (sessionId!=null)
							setupRequest.addHeader(FileChunk.getChars(31 - 21, ""), sessionId);
						
						if (rtpTransportMode == 1)
						{
							setupRequest.addHeader(FileChunk.getChars(997 / 243, ""), Base64.insert("", 29 * 29)+((interleaveChannel<<1)+0)+""+((interleaveChannel<<1)+1));
							interleaveChannel++;
						}
						else if(nextTrack.multicast)
						{
						   setupRequest.addHeader(Base64.insert("", 3 + 54), Base64.insert("", 35 + 39)+nextTrack.destination+Base64.insert("", 46 - -52)+nextTrack.clientPort+""+nextTrack.clientCPort+(nextTrack.ttl>0 ? FileChunk.getChars(47 * 23, "")+nextTrack.ttl : ""));
						}
						else
						{
							// get the next available RTP transport
							int transport=rtpContext.acquireUDPPortPair();
							
							allocatedPorts.add(new Integer(transport));
							
							setupRequest.addHeader(Base64.insert("", 92 + 74), Base64.insert("", 51 - -35)+transport+""+(transport+1));
						}
						
						if (bandwidth>0)
							setupRequest.addHeader(FileChunk.getChars(-8 + 51, ""), bandwidth+"");
						
						setupRequest.setCSeq(cSeqCounter);

						if (authInfo!=null)
							setupRequest.addHeader(Base64.insert("", 31 * 27), authInfo.getResponse(setupRequest.getCommand(), setupRequest.getTarget()));
						
						setupRequest.setTrackId(trackName);
						
						pendingRequests.put(new Integer(cSeqCounter), setupRequest);
						cSeqCounter++;
						
						// In this branch the message is written before owner.rtspMessageHook runs,
						// so the hook sees the request after its bytes have been sent.
						sessionParam.write(ByteBuffer.wrap(setupRequest.getMessage()));
	
						if (debugLogging)
							logDebug(Base64.insert("", 477 / 147)+setupRequest.getCommand()+"\n"+setupRequest.toString());					
						
						owner.rtspMessageHook(setupRequest);
					}
					else // done with setup
					{
						// After the reply to the last per-track request the rewritten description
						// is built, which makes getSDPData non-null and enables sessionStart.
						completeSetup();
					}
				}
				else if (request.getCommand().equals(Base64.insert("", 756 / 111)))
				{
					// This branch acts only in interleaved mode with an active RTP session. It
					// reads a header that lists, per track, a track id and a timestamp value. From
					// these it builds a sender report for each track.
					if (rtpTransportMode == 1 && rtpSession!=null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						
						if (rtspStream!=null)
						{
							String value = response.getHeader(FileChunk.getChars(13 * 5, ""));
							
							if (value!=null)
							{
								value = value.trim();
								
								if (value.length()>0)
								{
									// One NTP time is taken for the whole header, so the reports
									// built from it share a wall-clock reference.
									long now=RTCPUtils.toNtpTime(System.currentTimeMillis());
									
									String [] parts=value.split(Base64.insert("", 53 - 10));
									
									for(int i=0;i<parts.length;i++)
									{
										String part = parts[i].trim();
												
										if (part.length()<=0)
											continue; // skip empty lines
										
										String trackId=null;
										long timeStampHz=-1;
										
										String[] subParts=part.split(FileChunk.getChars(730 / 125, ""));
										
										for(int j=0;j<subParts.length;j++)
										{
											String subPart = subParts[j].trim();
											
											if (subPart.length()<=0)
												continue; // skip empty lines
										
											String name=subPart;
											String data=null;
											
											int nindex=subPart.indexOf("");
											if (nindex>=0)
											{
												name=subPart.substring(0, nindex).trim();
												data=subPart.substring(nindex+1).trim();
											}
											
											if (name.equalsIgnoreCase(Base64.insert("", 11 * 49)))
												trackId=data;
											else if (name.equalsIgnoreCase(Base64.insert("", 479 / 147)))
												try{timeStampHz=Long.parseLong(data);}catch(Exception e){}
											else if (name.equalsIgnoreCase(Base64.insert("", 37 - -18)))
												try{Long.parseLong(data);}catch(Exception e){}
										}
		
										// A sender report is built only when both the track id and
										// a non-negative timestamp were parsed; the last segment
										// of the id after a separator is the name looked up in the
										// stream.
										if (trackId!=null && timeStampHz>=0)
										{
											String trackName=trackId;
											
											int tindex=trackId.lastIndexOf("");
											if (tindex>=0)
												trackName=trackId.substring(tindex+1);
											
											RTPTrack track=rtspStream.getTrack(trackName);
											
											if (track!=null)
											{
												// The report is queued on the track's RTCP handler
												// through pendingInterleaved, so onMessage delivers
												// it after this decode pass along with interleaved
												// packets.
												byte[] srPacket = RTCPUtils.createSenderReport(track, now, timeStampHz, 0, 0);
												if (srPacket!=null)
												{
													PenndingInterleaveMessage msg=new PenndingInterleaveMessage();
													msg.data=srPacket;
													msg.offset=0;
													msg.length=srPacket.length;
													msg.handler=track.getRTCPMessageHandler();
													pendingInterleaved.add(msg);
													
													WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.insert("", 17 * 3) + trackName);

													// This is called for each report that is built.
													rtspStream.setResyncAudioVideoOnSR(false);
												}
											}
										}
									}
								}
							}
						}
					}
				}
				else if (request.getCommand().equals(FileChunk.getChars(62 - 59, "")))
				{
					// This command's reply closes the socket, which leads to onClose clearing
					// ioSession.
					sessionParam.close();
				}
				
				// Reached only without an exception, so a failed handling leaves the request open
				// to a repeated reply.
				request.setHandled(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 9 * 31)+e.toString());
		}
	}
	
	/**
	 * Builds the description that getSDPData returns. It starts with the session-level lines,
	 * minus lines with one prefix, adds an optional line carrying connectionParams, and then adds
	 * each selected track's lines with its media line rewritten. It then publishes the result and
	 * sets the keep-alive interval. Errors are logged and leave sdpData unchanged.
	 */
	private final void completeSetup()
	{
		try
		{
			String newData="";
			
			// The session-level track was stored under the fixed id during description parsing.
			RTSPTrack track=tracksById.get(FileChunk.getChars(106 / 31, ""));
			if (track!=null)
			{
				// add the headings
				Iterator<String> it=track.lines.iterator();
				while(it.hasNext())
				{
					String line=it.next();
					
					if (!line.startsWith(FileChunk.getChars(29 * 9, "")))
					{
						newData+=line+FileChunk.getChars(15 * 31, "");
					}
				}
			}
			
			
			// add the connection parameters
			if (connectionParams!=null)
				newData+=Base64.insert("", 1097 / 160)+connectionParams+Base64.insert("", 524 / 120);
			
			// add all of the track data
			Iterator<String> it = trackNames.iterator();
			// Tracks are written in trackNames order, the order in which per-track requests were
			// sent.
			while(it.hasNext())
			{
				String trackName = it.next();
				track=tracksById.get(trackName);
	
				// if we can't find it somethings broken with the connector
				if (track==null)
					continue;
				
				int interleaveNum = -1;
				boolean foundDest = false;
				String tcpProtocol = null;
				
				Iterator<String> itt = track.lines.iterator();
				while(itt.hasNext())
				{
					String line = itt.next();
					String ssrc = null;
					String interleave = null;
					String destination = null;
					
					if (line.startsWith(FileChunk.getChars(61 * 19, "")))
						foundDest=true;
					else if (line.startsWith(FileChunk.getChars(121 + 112, "")))
					{ // override the ports
						// The port in the media line is replaced by the track's client port, which
						// is read from the server's transport header when it had matching fields
						// and otherwise keeps the port from the description; interleaved mode
						// writes 0. The first item gives the protocol, and a fourth item, when
						// numeric, gives interleaveNum.
						String[] parts = line.substring(2).split(Base64.insert("", 82 + 1));
						
						int port = track.getClientPort();
						if (rtpTransportMode == 1)
							port=0;
						if(parts.length>1)
							parts[1]=port+"";
						
						
						if(parts.length>0)
							tcpProtocol = parts[0].trim().toLowerCase();
						
						if (parts.length>3)
						{
							try {interleaveNum=Integer.parseInt(parts[3].trim());}catch(Exception e){}
						}
						
						line=Base64.insert("", 197 / 46);
						
						for(int j=0;j<parts.length;j++)
						{
							if (j>0)
								line += " ";
							line += parts[j];
						}							
						
						// A positive SSRC parsed from the transport header is added as an extra
						// line after the media line.
						long ssrcValue = track.getSSRC();
						if (ssrcValue>0)
							ssrc=FileChunk.getChars(-52 + 110, "")+ssrcValue+Base64.insert("", -52 - 34);
						
						// In interleaved mode the channel pair read back from the transport header
						// is added as a line after the media line.
						if (rtpTransportMode == 1)
							interleave=Base64.insert("", 15 * 41)+track.getClientPort()+""+track.getClientCPort();
						
						if (track.multicast)
							destination=FileChunk.getChars(484 / 151, "")+track.getDestination()+(track.getTTL()>0 ? ""+track.getTTL() : "");
					}
					
					// Lines with this prefix are dropped from each track, while the ssrc,
					// interleave and destination lines built above are still appended.
					if (!line.startsWith(FileChunk.getChars(627 / 114, "")))
					{
						newData+=line+Base64.insert("", 31 * 31);
					}
					
					if (destination!=null)
						newData+=destination+Base64.insert("", 456 / 111);
					
					if (ssrc!=null)
						newData+=ssrc+FileChunk.getChars(47 * 49, ""); // Add the calculated SSRC data
					
					if (interleave!=null)
						newData+=interleave+Base64.insert("", 41 * 23);

				}
				
				// Only when the track had no destination line of its own, the media line gave an
				// interleaveNum and a protocol was found is a configured value added: password for
				// one protocol, username for another.
				if (foundDest==false && interleaveNum>=0 && tcpProtocol!=null)
				{
					String authString=null;
					
					if (tcpProtocol.equals(Base64.insert("", 13 * 55)))
					{
						if (this.password!=null)
						{
							authString=Base64.insert("", 103 + 121)+interleaveNum+" "+this.password;
						}
						Base64.insert("", -34 - -21);
					}
					else if (tcpProtocol.equals(FileChunk.getChars(108 + 77, "")))
					{
						if (this.username!=null)
						{
							authString=Base64.insert("", 392 / 75)+interleaveNum+" "+this.username;
						}
						FileChunk.getChars(267 / 66, "");
					}
					
					if (authString!=null)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.insert("", 1546 / 252)+tcpProtocol+FileChunk.getChars(37 + 8, "")+authString);
						newData+=authString+FileChunk.getChars(31 * 45, "");
					}
				}
			}

			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			if (debugLogging)
				logDebug(logger,newData);
				
			synchronized (this)
			{
				this.sdpData=newData;
				
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.insert("", -13 - 52) + sessionId + FileChunk.getChars(3 - 59, "")+sessionTimeout);
				
				// The ping interval is half of sessionTimeout when the server gave one, so 60000
				// gives 30000; otherwise it is defaultTimeout. Setting lastActivityTime is what
				// enables doIdle; when both timeouts are 0 or less it stays -1 and no pings are
				// sent.
				if (sessionTimeout>0 || defaultTimeout>0)
				{
					if (sessionTimeout>0)
						pingIntervalMs=sessionTimeout/2;
					else if (defaultTimeout>0)
						pingIntervalMs=defaultTimeout;
	
					// start our idle tracking
					lastActivityTime=System.currentTimeMillis();
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 33 * 43)+e.toString());
		}
	}
	
	public synchronized void onIdle(IoSession session)
	{
	}
	
	/**
	 * Sends a keep-alive once pingIntervalMs has passed since the last one. For example, with a
	 * 30000 interval and the last ping at 1000, a call at 31000 sends one. Nothing is sent before
	 * completeSetup sets lastActivityTime, or after ioSession is cleared.
	 */
	public synchronized void doIdle()
	{
		try
		{
			if (ioSession!=null && lastActivityTime > 0)
			{
				long time = System.currentTimeMillis();
				
				if ((time-lastActivityTime)>=pingIntervalMs)
				{	
					// The timer restarts before sending, so a failing ping is not retried on every
					// call.
					lastActivityTime=time;
					sendPing();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 23 * 7)+e.toString());
		}
	}
	
	/**
	 * Returns null until completeSetup has published the rewritten description.
	 */
	public synchronized String getSDPData()
	{
		return sdpData;
	}

	/**
	 * Releases every UDP port pair this worker took and clears the channel mapping before telling
	 * the server. Ports are therefore freed even when the connection is already gone. When
	 * connected, it sends a final request, waits for the write to finish and closes the socket.
	 */
	public synchronized void close()
	{	
		rtpSession = null;
		interleaveTracks.clear();
		
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();		
		
		for(Integer port : allocatedPorts)
			rtpContext.releaseUDPPortPair(port);
		
		allocatedPorts.clear();
		
		if (ioSession!=null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.setCommand(Base64.insert("", -11 - -50));
			request.setTarget(targetUrl);
			
			if (sessionId!=null)
				request.addHeader(Base64.insert("", 842 / 135), sessionId);	
			
			request.setCSeq(cSeqCounter);

			if (authInfo!=null)
				request.addHeader(FileChunk.getChars(-28 - -2, ""),authInfo.getResponse(request.getCommand(), request.getTarget()));
			
			pendingRequests.put(new Integer(cSeqCounter), request);
			cSeqCounter++;
						
			owner.rtspMessageHook(request);
			
			if (debugLogging)
				logDebug(Base64.insert("", 18 + 43)+request.getCommand()+"\n"+request.toString());					
			
			WriteFuture future = ioSession.write(ByteBuffer.wrap(request.getMessage()));
			
			// Only when write returns a future does this method wait and close the session itself.
			if (future!=null)
			{		
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.insert("", 25 * 17));
				try{future.join();}catch(Exception e){WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(-13 - 12, "")+e.toString());}
				try{ioSession.close();}catch(Exception e){WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 45 * 25)+e.toString());}
			}
		}
	}
	
	/**
	 * Stores the URL, pulls host, port, path and user info from it, and opens the socket through
	 * the virtual host's media caster connection. It returns true only when a session object comes
	 * back. A URL that cannot be parsed leaves hostName null, so the method returns false without
	 * connecting.
	 */
	public synchronized boolean doConnect(String url, int timeout)
	{	
		boolean result=false;
		
		originalUrl=url;
		targetUrl=url;
		userInfo=null;
		
		String path="";
		// 554 is used when the URL gives no port.
		int port = 554;
		String hostName = null;
		try
		{
			URI uri = new URI(url);

			hostName=uri.getHost();
			
			if (uri.getPort()>0)
				port = uri.getPort();
			
			if (uri.getPath()!=null)
				path = uri.getPath();
			// The path and query are used only in the debug log line.
			if (uri.getQuery()!=null)
				path+="" + uri.getQuery();
			if (uri.getUserInfo()!=null)
				userInfo=uri.getUserInfo();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 2 - 59)+e.toString());
		}
		
		// With stripUserInfo on, targetUrl loses the credential text between the scheme separator
		// and the end-of-credentials marker; originalUrl keeps the full URL and userInfo keeps the
		// credentials for challenges.
		if (stripUserInfo && userInfo!=null)
		{
			try
			{
				int index = url.indexOf(FileChunk.getChars(21 - -10, ""));
				if (index>=0)
				{
					index+=3;
					
					int endIndex = url.indexOf("", index);
					if (endIndex>=0)
					{
						targetUrl=url.substring(0, index)+url.substring(endIndex+1);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.insert("", 1002 / 176)+url+Base64.insert("", 7 - 59)+e.toString());
			}			
		}
		
		if (hostName!=null)
		{
			// The millisecond timeout is rounded to whole seconds with a minimum of 1, so 2500
			// gives 3 and 400 gives 1.
			int timeoutSec = (int) Math.round((double)timeout/1000.0);
			if (timeoutSec<=0)
				timeoutSec=1;

			if (debugLogging)
				logDebug(FileChunk.getChars(17 * 55, "")+hostName+FileChunk.getChars(-4 - 16, "")+port+FileChunk.getChars(76 - 21, "")+timeoutSec+FileChunk.getChars(616 / 96, "")+connectionParams+FileChunk.getChars(50 + 93, "")+path);
						
			MediaCasterConnection mediaCasterConnection = ((VHost)appInstance.getVHost()).getMediaCasterConnection();
			try
			{
				ioSession = mediaCasterConnection.connect(handler,hostName,port,timeoutSec,connectionParams);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(5 + 60, "")+e.toString());
			}
			
			if (ioSession!=null)
			{
				result=true;
			}
		}
		
		return result;
	}

	/**
	 * Sends the play request only when connected and completeSetup has produced sdpData; otherwise
	 * it does nothing and rtpSession is not stored. The target is contentBase when enabled and
	 * known, else targetUrl.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if (ioSession!=null && ioSession.isConnected() && sdpData!=null)
			{			
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.getChars(-57 - -25, "")+targetUrl);
				
				RTPSessionDescriptionDataProviderBasicRTSPRequest playRequest = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				
				playRequest.setCommand(FileChunk.getChars(57 * 57, ""));
			
				if (sessionId!=null)
					playRequest.addHeader(FileChunk.getChars(290 / 51, ""), sessionId); 
				
				if (useContentBase && contentBase!=null)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.insert("", 31 * 5) + contentBase);
					playRequest.setTarget(contentBase);
				}
				else
					playRequest.setTarget(targetUrl);
				
				playRequest.setCSeq(cSeqCounter);

				if (authInfo!=null)
					playRequest.addHeader(Base64.insert("", 37 * 47), authInfo.getResponse(playRequest.getCommand(),playRequest.getTarget()));
				
				playRequest.addHeader(FileChunk.getChars(-40 - -44, ""), "");
	
				pendingRequests.put(new Integer(cSeqCounter), playRequest);
				cSeqCounter++;
							
				owner.rtspMessageHook(playRequest);
				
				if (debugLogging)
					logDebug(Base64.insert("", 568 / 167)+playRequest.getCommand()+"\n"+playRequest.toString());					
				
				ioSession.write(ByteBuffer.wrap(playRequest.getMessage()));
				
				this.rtpSession=rtpSession;
				// In interleaved mode each track's RTP and RTCP input port numbers act as channel
				// numbers that map to the handlers decodeMessageInterleaved uses. This method
				// holds the worker monitor, which decoding also needs, so no reply is decoded
				// until the map is filled.
				if (rtpTransportMode == 1)
				{
					interleaveTracks.clear();
					
					if (rtpSession!=null)
					{
						RTPStream stream = rtpSession.getRTSPStream();
						
						if (stream!=null)
						{
							for(String name : stream.getTrackNames())
							{
								RTPTrack track=stream.getTrack(name);
								
								if (track==null)
									continue;
								
								// Negative port numbers mean the track has no such channel, so no
								// mapping is added.
								if(track.getRTPInPortNum()>=0)
									interleaveTracks.put(new Integer(track.getRTPInPortNum()), new TrackHolder(track.getRTPMessageHandler()));
								if(track.getRTCPInPortNum()>=0)
									interleaveTracks.put(new Integer(track.getRTCPInPortNum()), new TrackHolder(track.getRTCPMessageHandler()));
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(25 + 39, "")+e.toString());
		}
	}
	
	
	/**
	 * Gets the RTP transport to request in the SETUP request message.
	 * @return the RTP Transport mode to request in the SETUP request message.
	 */
	public int getRTPRequestTransportMode()
	{
		return rtpTransportMode;
	}
	
	/**
	 * Sets the RTP transport to request in the SETUP request message.
	 * @param rtpTransportMode the RTP transport mode to request in the SETUP request message.
	 */
	public void setRTPRequestTransportMode(int rtpTransportMode)
	{
		// The setter takes no lock; requests built after the call use the new mode, and onMessage
		// picks its decoder by it on the next buffer.
		this.rtpTransportMode = rtpTransportMode;
	}
	
	
	/**
	 * Holds pointer to the specific type of IRTPMessageHandler for each RTP transport channel type.
	 */
	class TrackHolder
	{
		/**
		 * Cleared after the first packet on the channel has been logged.
		 */
		boolean firstPacket=true;
		IRTPMessageHandler handler=null;
		
		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler=handler;
		}
		
	}
	
	/* 
	 * keeps track of messages that need to be passed to their handlers.
	 */
	class PenndingInterleaveMessage
	{
		/**
		 * References the source array with an offset and length, not a copy, so the array must
		 * stay unchanged until dispatch.
		 */
		byte [] data=null;
		int offset=0;
		int length=0;
		IRTPMessageHandler handler=null;
	}
	
	/**
	 * Response storage class to keep track of channel parsing.
	 */
	class RTSPTrack
	{
		/**
		 * Name of the track
		 */
		public String trackId = null;
		/**
		 * Lines that describe the track such as port, media type, and transports
		 */
		public List<String> lines = new ArrayList<String>();
		/**
		 * Raw transport data
		 */
		public String transport = null;
		
		// parsed data
		/**
		 * Has the transport data been parsed yet?
		 */
		private boolean parsed = false;
		/**
		 * RTP port
		 */
		private int clientPort = 0;
		/**
		 * RTCP port
		 */
		private int clientCPort = 0;
		/**
		 * synchronization source 
		 */
		private long ssrc = 0;
		/**
		 * string form of synchronization source
		 */
		private String ssrcStr = null;
		/**
		 * IP destination or source for this track
		 */
		private String destination = null;
		/**
		 * mode
		 */
		private String mode = null;
		/**
		 * is multicast
		 */
		private boolean multicast = false;
		/**
		 * Set from connection lines in the description, not from the transport header; values 0 or
		 * below mean no TTL.
		 */
		private int ttl = -1;
		/**
		 * transport type found in the transport header (1 or 2)
		 */
		private int transportType = 0;
		
		/**
		 * parses transport headers
		 */
		private final void parseTransport()
		{
			// Parses the stored transport header once. The first part sets transportType, and a
			// later match there overrides an earlier one. The other parts set the multicast flag,
			// SSRC, destination, mode and port pairs. A null transport leaves every value as set
			// from the description.
			try
			{
				if (transport!=null)
				{
					String[] parts = transport.split(Base64.insert("", 891 / 243));
	
					// remember the transport type from the first part
					if (parts.length>0)
					{
						String part=parts[0].trim();
						
						if (part.indexOf(Base64.insert("", 11 - -27))>=0)
							transportType=2;
						if (part.indexOf(Base64.insert("", 32 + 3))>=0)
							transportType=1;
					}
						
					for(int i=0;i<parts.length;i++)
					{
						String part=parts[i].trim();
						
						if (part.equalsIgnoreCase(Base64.insert("", 26 + 82)))
						{
							multicast=true;
						}
						else if (part.startsWith(Base64.insert("", -4 - 2)))
						{
							int index=part.indexOf("");
							if (index<0)
								index=part.indexOf("");
							if (index>=0)
							{
								ssrcStr=part.substring(index+1);
								
								// The SSRC text is hex-decoded and turned into a long; if decoding
								// yields null, ssrc keeps its previous value.
								byte[] ssrcData=BufferUtils.decodeHexString(ssrcStr);
								if (ssrcData!=null)
									ssrc=BufferUtils.byteArrayToLong(ssrcData, 0, ssrcData.length);
							}
						}
						else if (part.startsWith(FileChunk.getChars(-33 - -54, "")))
						{
							int index=part.indexOf("");
							if (index<0)
								index=part.indexOf("");
							if (index>=0)
							{
								destination=part.substring(index+1);
							}
						}		
						else if (part.startsWith(Base64.insert("", 323 / 54)))
						{
							int index=part.indexOf("");
							if (index<0)
								index=part.indexOf("");
							if (index>=0)
							{
								mode=part.substring(index+1);
							}
						}		
						else if (part.startsWith(Base64.insert("", 768 / 195)))
						{
							int index=part.indexOf("");
							if (index<0)
								index=part.indexOf("");
							if (index>=0)
							{
								String data=part.substring(index+1);
								
								int index2=data.indexOf("");
					
								if (index2>=0)
								{
									String rtp=data.substring(0, index2);
									String cntrl=data.substring(index2+1);
								
									try
									{
										// A non-numeric port leaves the earlier port values in
										// place.
										clientPort=Integer.parseInt(rtp);
										clientCPort=Integer.parseInt(cntrl);
									}
									catch(Exception e){}
								}
							}
						}		
						else if (part.startsWith(FileChunk.getChars(59 * 29, "")))
						{
							// For transportType 2 this part is only logged, and its ports are not
							// read.
							if(transportType==2)
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.insert("", 29 + 86)+transport);
							else
							{
								
							int index=part.indexOf("");
							if (index<0)
								index=part.indexOf("");
							if (index>=0)
							{
								String data=part.substring(index+1);
								
								int index2=data.indexOf("");
					
								if (index2>=0)
								{
									String rtp=data.substring(0, index2);
									String cntrl=data.substring(index2+1);
								
									try
									{
										clientPort=Integer.parseInt(rtp);
										clientCPort=Integer.parseInt(cntrl);
									}
									catch(Exception e){}
								}
							}
						}		
					}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(6 - 40, "")+e.toString());
			} 
			// parsed is set even after an exception, so a failed parse is not repeated and the
			// getters return whatever was set before the failure.
			parsed=true;
		}
		
		/**
		 * Unlike the other getters this one does not trigger parsing, so it returns null until
		 * another getter has parsed the header.
		 */
		public String getSSRCStr()
		{
			return ssrcStr;
		}
		
		public long getSSRC()
		{
			if(!parsed)
				parseTransport();
			return ssrc;
		}
		
		public int getClientPort()
		{
			if(!parsed)
				parseTransport();
			return clientPort;
		}
		
		public int getClientCPort()
		{
			if(!parsed)
				parseTransport();
			return clientCPort;
		}
		
		public String getDestination()
		{
			if(!parsed)
				parseTransport();
			return destination;
		}

		public String getMode()
		{
			if(!parsed)
				parseTransport();
			return mode;
		}
		
		public boolean isMulticast()
		{
			if(!parsed)
				parseTransport();
			return multicast;
		}
		
		/**
		 * Also does not trigger parsing; the TTL comes only from the description.
		 */
		public int getTTL()
		{
			return ttl;
		}
	}
	
	/**
	 * Holds the info about an RTSP authentication info
	 */
	class AuthInfo
	{
		/**
		 * command and uri are overwritten on each getResponse call, while realm, nonce, qop and
		 * clientNonce stay as taken from the original challenge.
		 */
		String command=null;
		String uri=null;
		String username=null;
		String password=null;
		String realm = null;
		String nonce = null;
		String qop = null;
		String nonceCount = null;
		String clientNonce = null;
		/**
		 * When set, getResponse returns this string unchanged and no digest is computed.
		 */
		String basicAuth = null;
		
		/**
		 * Build the authorization header value for the RTSP command and path provided.
		 */
		public String getResponse(String command, String path)
		{
			// Builds the Authorization value for one outgoing request. It returns the cached basic
			// string if present; otherwise it recomputes the digest for this command and path with
			// the next nonce count. It reads the outer worker's useFullUriForAuth and
			// authNonceCounter, so every digest request shares one counter.
			String response = "";
			
			if (basicAuth!=null)
			{
				response=basicAuth;
			}
			else
			{
			
				try
				{
					// A path that cannot be parsed as a URI leaves uri at its previous value, so
					// the digest is computed for the earlier target.
					URI authURI = new URI(path);
					URI ruri = new URI(authURI.getScheme(),null,authURI.getHost(),authURI.getPort(),authURI.getPath(),authURI.getQuery(),authURI.getFragment());
					
					if(useFullUriForAuth)
						uri=ruri.toString(); // use full uri
					else
						uri=authURI.getPath();
				}
				catch(Exception e)
				{
				}
			
				
				// The counter advances on each call, including calls whose result is never sent.
				nonceCount=authNonceCounter+"";
				while(nonceCount.length()<8)
					nonceCount=""+nonceCount;
				
				authNonceCounter++;
				this.command=command;
				
				// The same client nonce is reused across calls; only the nonce count changes
				// between digests.
				String md5 = MD5DigestUtils.generateAuth(command, uri, username, password, realm, nonce, qop, nonceCount, clientNonce);
				
				String authString=""+response+Base64.insert("", 211 / 33)+username+"";
				authString+=Base64.insert("", 21 - 38)+realm+"";
				authString+=FileChunk.getChars(-51 - -43, "")+nonce+"";
				authString+=Base64.insert("", 198 / 49)+uri+"";
														
				if(qop != null)
				{
					authString += FileChunk.getChars(-59 - 4, "")+qop+"";
					authString += FileChunk.getChars(101 + 95, "")+nonceCount;
					authString += FileChunk.getChars(76 + 12, "")+clientNonce+"";
				}
														
				authString += Base64.insert("", 725 / 151)+md5+""; 
				
				response=FileChunk.getChars(58 - -61, "")+authString;
			}
			return response;
		}
		
	}
}
