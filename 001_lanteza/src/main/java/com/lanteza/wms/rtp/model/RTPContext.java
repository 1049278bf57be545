/*
 * Per-virtual-host RTP state: the session registry, cached RTPStream objects keyed by stream id,
 * the de-packetizer list, default packetizers per audio, video and stream codec, and
 * RTSP-over-HTTP tunneling sessions. UDP port and socket address calls go to the UDPPortManager
 * taken from the Server singleton at construction. The stream and tunneling maps are guarded by
 * synchronizing on the maps themselves. The packetizer maps have no locking. Each doWatchdog call
 * shuts down and removes tunneling sessions that were closed more than ten seconds earlier.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	/**
	 * Built in the constructor for the same vHost.
	 */
	private RTPSessions sessions = null;
	private IVHost vHost = null;
	private Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	private UDPPortManager udpPortManager = null;
	
	/**
	 * Keyed by codec id. The get methods check the application's RTP properties first and use
	 * these maps only as a fallback.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();

	// for RTSP over HTTP tunneling
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
	
	public RTPContext(IVHost vHost)
	{
		this.vHost = vHost;
		this.sessions = new RTPSessions(this.vHost);
		
		// The Server instance must already exist, or construction fails with a
		// NullPointerException.
		this.udpPortManager = Server.getInstance().getUDPPortManager();
		
		// Default entries. A later put with the same codec id replaces them.
		putAudioPacketizerItem(10, new RTPPacketizerItem(FileChunk.getChars(21 * 43, "")));
		putAudioPacketizerItem(2, new RTPPacketizerItem(Base64.insert("", 906 / 157)));
		putAudioPacketizerItem(11, new RTPPacketizerItem(FileChunk.getChars(106 - 77, "")));
		putVideoPacketizerItem(7, new RTPPacketizerItem(Base64.insert("", 41 * 35)));
		putVideoPacketizerItem(2, new RTPPacketizerItem(FileChunk.getChars(17 * 51, "")));
		putStreamPacketizerItem(0, new RTPPacketizerItem(FileChunk.getChars(1303 / 214, "")));
	}
	
	public void doWatchdog()
	{
		// Copies a snapshot under the lock so that session.shutdown() runs without holding the map
		// monitor.
		List<RTSPTunnelingSession> sessionList = null;
		
		synchronized(rtspTunnelingSessions)
		{
			if (rtspTunnelingSessions.size() > 0)
			{
				sessionList = new ArrayList<RTSPTunnelingSession>();
				sessionList.addAll(rtspTunnelingSessions.values());
			}
		}
		
		if (sessionList == null)
			return;
		
		long currentTime = System.currentTimeMillis();

		for(RTSPTunnelingSession session : sessionList)
		{
			long closeTime = session.getCloseTime();
			// A negative close time means the session is still open. Example: a session closed at
			// 1000 and checked at 11000 has a difference of 10000, so it stays until a check after
			// 11000.
			if (closeTime < 0  || (currentTime - closeTime) <= 10000)
				continue;
			
			String rtspTunnelingSessionId = session.getRTSPTunnelingSessionId();
			session.shutdown();
			
			synchronized(rtspTunnelingSessions)
			{
				// Removal goes by id, after shutdown and outside the earlier lock.
				rtspTunnelingSessions.remove(rtspTunnelingSessionId);
			}
		}

	}

	public void init()
	{
	}
	
	public void shutdown()
	{
	}
	
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int audioCodec)
	{
		// The property key is a fixed prefix plus the codec's name. A configured value wins and
		// yields a new item on each call. Otherwise the default item is returned, or null when
		// none is registered.
		String audioPacketizer = appInstance.getRTPProperties().getPropertyStr(FileChunk.getChars(27 * 5, "")+FLVUtils.audioCodecToString(audioCodec), null);	
		if (audioPacketizer != null)
		{
			return new RTPPacketizerItem(audioPacketizer);
		}
		return audioPacketizerItems.get(new Integer(audioCodec));
	}

	public void putAudioPacketizerItem(int audioCodec, RTPPacketizerItem audioPacketizerItem)
	{
		audioPacketizerItems.put(new Integer(audioCodec), audioPacketizerItem);
	}
	
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int videoCodec)
	{
		// Same lookup order as the audio case: the property first, then the video map, then null.
		String videoPacketizer = appInstance.getRTPProperties().getPropertyStr(FileChunk.getChars(2 - -21, "")+FLVUtils.videoCodecToString(videoCodec), null);	
		if (videoPacketizer != null)
		{
			return new RTPPacketizerItem(videoPacketizer);
		}
		return videoPacketizerItems.get(new Integer(videoCodec));
	}
	
	public void putVideoPacketizerItem(int videoCodec, RTPPacketizerItem videoPacketizerItem)
	{
		videoPacketizerItems.put(new Integer(videoCodec), videoPacketizerItem);
	}	

	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int streamCodec)
	{
		// Same lookup order again, using the stream codec's name and the stream map.
		String streamPacketizer = appInstance.getRTPProperties().getPropertyStr(FileChunk.getChars(49 - -52, "")+FLVUtils.streamCodecToString(streamCodec), null);	
		if (streamPacketizer != null)
		{
			return new RTPPacketizerItem(streamPacketizer);
		}
		return streamPacketizerItems.get(new Integer(streamCodec));
	}

	public void putStreamPacketizerItem(int streamCodec, RTPPacketizerItem streamPacketizerItem)
	{
		streamPacketizerItems.put(new Integer(streamCodec), streamPacketizerItem);
	}	
	
	public RTPSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return vHost.getUDPTransportManager();
	}
	
	/**
	 * Hands back the port manager's lock, which is shared by every caller of that manager rather
	 * than owned by this context.
	 */
	public Object getLock()
	{
		return udpPortManager.getLock();
	}
	
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.acquireSocketAddress(socketAddress);
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.releaseSocketAddress(socketAddress);
	}
	
	public int acquireUDPPortPair(int port)
	{		
		return udpPortManager.acquireUDPPortPair(port);
	}
	
	public int[] expandToPortPair(int streamPort)
	{
		return udpPortManager.expandToPortPair(streamPort);
	}
	
	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}
	
	public void releaseUDPPortPair(int port)
	{
		udpPortManager.releaseUDPPortPair(port);		
	}
	
	public void cacheRTPStream(RTPStream rtpStream)
	{
		// A stream with an id already cached replaces the earlier entry.
		synchronized(streams)
		{
			streams.put(rtpStream.getStreamId(), rtpStream);			
		}		
	}
	
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream rtpStream = null;
		
		synchronized(streams)
		{
			// Returns null when no stream is cached under that id.
			rtpStream = streams.remove(streamId);			
		}		
		
		return rtpStream;
	}

	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}

	public String getDePacketizerName(RTPTrack track) 
	{
		String dePacketizerName = null;
		
		// Picks the first item, in the list's name order, whose instance accepts the track. Items
		// whose instance is null are skipped. Returns null if no item matches.
		for(String itemName : dePacketizerList.getDePacketizerItemNames())
		{
			IRTPDePacketizer dePacketizer = dePacketizerList.getDePacketizerItem(itemName).getInstance();
			if (dePacketizer == null)
				continue;
			
			if (dePacketizer.canHandle(track))
			{
				dePacketizerName = itemName;
				break;
			}
		}
		
		return dePacketizerName;
	}
	
	public Object getRTSPTunnelingLock()
	{
		// Returns the map itself, which is the monitor every tunneling method here synchronizes
		// on. Outside code that locks it excludes those methods.
		return rtspTunnelingSessions ;
	}

	public RTSPTunnelingSession getRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSession = rtspTunnelingSessions.get(rtspTunnelingSessionId);			
		}		
		
		return rtspTunnelingSession;
	}	
	
	public RTSPTunnelingSession removeRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSession = rtspTunnelingSessions.remove(rtspTunnelingSessionId);			
		}		
		
		return rtspTunnelingSession;
	}	
	
	public boolean existsRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		synchronized(rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.containsKey(rtspTunnelingSessionId);			
		}
	}
	
	public void putRTSPTunnelingSession(String rtspTunnelingSessionId, RTSPTunnelingSession rtspTunnelingSession)
	{
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(rtspTunnelingSessionId, rtspTunnelingSession);			
		}		
	}

	public void shutdownRTPSession(RTPSession rtpSession)
	{
		// Steps run in order: notify, shut down, unregister, then log the disconnect. If any step
		// throws, the later ones are skipped and only an error with the session id is logged.
		String sessionId = rtpSession.getSessionId();

		try
		{
			RTPSessions sessions = getSessions();
							
			sessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
			
			// shutdown the RTP session
			rtpSession.shutdown();
			// cleanup as if it closed on its own
			sessions.removeSession(rtpSession);
							
			// The connect flag is cleared after logging, so a repeated call does not log a second
			// disconnect.
			if (rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, FileChunk.getChars(530 / 145, ""), "", 200, sessionId);
				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-63 - 27, "")+sessionId+Base64.insert("", 52 + 100)+e.toString());			
		}		
		
	}

	
}
