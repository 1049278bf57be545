/*
 * Keeps one RTP session per client-supplied key, built from a parameter object sent by the client.
 * setupRTPChannel closes any session already open under the key. createSession then registers a
 * new RTPSession, decodes its stream, sets up and plays each listed track, records, and writes the
 * session id, ports and response status back into the parameter object. That object is returned to
 * the client. Three maps tie key to session id, client id to key and key to client id; they change
 * only under lock. Sessions end on teardown, client disconnect or app stop, and a separate
 * listener thread can be started and stopped on request.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("unused")
public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	/**
	 * Set in onAppStart; closeSession reaches the virtual host's RTP context through it, so no
	 * session can be closed before the app has started.
	 */
	private IApplicationInstance appInstance = null;
	private RTPSAPListener sapListener = null;
	/**
	 * Key present here means an open session exists for that client key; setup and teardown test
	 * this map.
	 */
	private Map<String, String> sessionIds = new HashMap<String, String>();
	/**
	 * Holds one key per client id, so a client that set up several keys is mapped only to the most
	 * recent one, and onDisconnect closes only that one.
	 */
	private Map<Integer, String> clientKeys = new HashMap<Integer, String>();
	/**
	 * Reverse of clientKeys, letting closeSession drop the client id entry when it is given only
	 * the key.
	 */
	private Map<String, Integer> clientIds = new HashMap<String, Integer>();
	/**
	 * Guards all three maps. closeSession and createSession lock it again while callers already
	 * hold it, which Java's reentrant monitors allow.
	 */
	Object lock = new Object();

	public ModuleRTPManager()
	{
		super();
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.getChars(75,""));

		this.appInstance = appInstance;
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.insert("",885));

		// quit only signals and closes the socket; the thread ends on its own. Dropping the
		// reference lets a later startSAPListener create a fresh thread.
		if (sapListener != null)
			sapListener.quit();

		sapListener = null;

		synchronized(lock)
		{
			// iterate over a copy since closeSession removes entries from sessionIds
			Iterator<String> iterator = new ArrayList<String>(sessionIds.keySet()).iterator();
			while(iterator.hasNext())
			{
				String clientKey = iterator.next();
				closeSession(clientKey);
			}
			sessionIds.clear();	
		}
	}

	/**
	 * The thread is a daemon so it does not keep the JVM alive; if one already exists this call
	 * only logs.
	 */
	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if (sapListener == null)
		{
			sapListener = new RTPSAPListener();
			sapListener.setDaemon(true);
			sapListener.start();
		}
		else
			getLogger().info(FileChunk.getChars(74,""));
	}

	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if (sapListener != null)
			sapListener.quit();

		sapListener = null;
	}

	public void onDisconnect(IClient client) 
	{
		synchronized(lock)
		{
			Integer clientId = new Integer(client.getClientId());
			if (clientKeys.containsKey(clientId))
			{
				String clientKey = clientKeys.get(clientId);
				closeSession(clientKey);
			}
		}
	}

	/**
	 * All three map entries are removed before any shutdown work, so the key is forgotten even if
	 * the shutdown below throws. An unknown key only logs a warning.
	 */
	private final void closeSession(String clientKey)
	{
		WMSLogger logger = getLogger();

		synchronized(lock)
		{
			try
			{
				String rtpSessionId = sessionIds.remove(clientKey);
				Integer clientId = clientIds.remove(clientKey);
				if (clientId != null)
					clientKeys.remove(clientId);

				if (rtpSessionId == null)
				{
					logger.warn(FileChunk.getChars(56,"")+clientKey);
				}
				else
				{
					RTPContext rtpContext = appInstance.getVHost().getRTPContext();
					RTPSessions rtpSessions = rtpContext.getSessions();
					RTPRequestStatus status = new RTPRequestStatus();
					RTPSession rtpSession = rtpSessions.getSession(rtpSessionId);

					// Destroy listeners are told only when the session is still found, but removal
					// from RTPSessions is attempted either way.
					if (rtpSession != null)
						rtpSessions.notifySessionDestroy(rtpSession.getAppInstance(),rtpSession);
					rtpSessions.removeSession(rtpSessionId);

					if (rtpSession == null)
					{
						logger.warn(FileChunk.getChars(187,"")+clientKey+FileChunk.getChars(4,"")+rtpSessionId);
					}
					else
					{
						logger.info(Base64.insert("",-19)+clientKey+Base64.insert("",81)+rtpSessionId);
						rtpSession.shutdown(status);
					}
				}	
			}
			catch (Exception e) 
			{
				logger.error(Base64.insert("",6)+e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * The maps are filled only as the last step, so if any step throws, the key stays unmapped and
	 * a later teardown for it does nothing.
	 */
	private final void createSession(IClient client, String clientKey, AMFDataObj params)
	{
		WMSLogger logger = getLogger();
		synchronized(lock)
		{
			try
			{
				RTPContext rtpContext = client.getVHost().getRTPContext();
				RTPSessions rtpSessions = rtpContext.getSessions();

				String rtpSessionId = rtpSessions.getNextSessionId();
				RTPSession rtpSession = new RTPSession(rtpSessionId);

				rtpSessions.addSession(rtpSession);
				// The new id goes into params because params is the object sendResult returns to
				// the client.
				params.put(Base64.insert("",125),rtpSessionId);

				String url = params.getString(Base64.insert("",-63));
				RTPUrl rtspUrl = new RTPUrl(url);

				RTPStream rtpStream = RTPUtils.decodeStreamInfo(rtpContext,rtspUrl.getUrlId(),params.getString(Base64.insert("",5)));
				rtpStream.setMode(2);

				rtpSession.addRTSPStream(rtpStream);

				// A host decoded from the stream description wins; the URL's host is only the
				// fallback.
				if (rtpStream.getHost() == null)
					rtpStream.setHost(rtspUrl.getHost());

				rtpStream.setAppName(rtspUrl.getAppName());
				rtpStream.setAppInstanceName(rtspUrl.getAppInstanceName());
				String streamQuery = rtspUrl.getQueryStr();
				String[] streamParts = ModuleUtils.decodeStreamExtension(rtspUrl.getStreamName(),Base64.insert("",1395));
				String streamName = streamParts[0];
				String extension = streamParts[1];
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(extension);
				rtpStream.setStreamQueryStr(streamQuery);

				rtpSessions.notifySessionCreate(client.getAppInstance(),rtpSession);

				RTPRequestStatus requestStatus = new RTPRequestStatus();
				rtpStream.announce(requestStatus);

				if (params.containsKey(Base64.insert("",6)))
					rtpStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(params.getString(Base64.insert("",123))));

				// Tracks arrive as a mixed array keyed by track name; a key with no matching track
				// in the stream is skipped.
				if (params.containsKey(FileChunk.getChars(74,"")))
				{
					AMFDataMixedArray tracks = (AMFDataMixedArray)params.get(Base64.insert("",1715));
					Iterator<String> iter = tracks.getKeys().iterator();
					while(iter.hasNext())
					{
						String trackKey = iter.next();
						AMFDataObj trackParams = tracks.getObject(trackKey);
						RTPTrack rtpTrack = rtpStream.getTrack(trackKey);
						if (rtpTrack == null)	// ignore request
							continue;
						
						// The stream is created lazily on the first matched track and only once.
						if (!rtpStream.streamExists())
							rtpStream.createStream(requestStatus);

						if (trackParams.containsKey(Base64.insert("",559)))
							rtpTrack.setSamplesPerFrame(Integer.parseInt(trackParams.getString(FileChunk.getChars(637,""))));
						if (trackParams.containsKey(FileChunk.getChars(14,"")))
							rtpTrack.setWaitForFirstEnd(Boolean.parseBoolean(trackParams.getString(Base64.insert("",-6))));
						
						// With an explicit host no local ports are acquired and the host is handed
						// to setup; otherwise a UDP port pair is reserved.
						String host = null;

						if (trackParams.containsKey(Base64.insert("",152)))
							host = trackParams.getString(Base64.insert("",-26));
						else
						{
							// -1 means no port was requested. A requested port, e.g. 5000, is
							// tried first; if that call returns a negative value, any free pair is
							// taken. RTCP always uses the RTP port plus one, e.g. 5000 and 5001.
							int rtpPort = -1;
							if (trackParams.containsKey(Base64.insert("",4)))
								rtpPort = trackParams.getInt(Base64.insert("",171));
							
							if (rtpPort >= 0)
								rtpPort = rtpContext.acquireUDPPortPair(rtpPort);

							if (rtpPort < 0)
								rtpPort = rtpContext.acquireUDPPortPair();

							rtpTrack.setRTPInPortNum(rtpPort);
							rtpTrack.setRTCPInPortNum(rtpPort+1);
						}

						rtpTrack.setup(requestStatus, host);
						rtpTrack.play(requestStatus, false);

						// The ports go back into trackParams, which sit inside params, so the
						// client learns them.
						trackParams.put(FileChunk.getChars(153,""),rtpTrack.getRTPInPortNum());
						trackParams.put(Base64.insert("",559),rtpTrack.getRTCPInPortNum());
					}
				}
				// Recording starts only after every listed track is set up and playing.
				rtpStream.record(requestStatus);

				params.put(Base64.insert("",1815),requestStatus.getResponseCode());
				params.put(Base64.insert("",-33),requestStatus.getResponseMessage());

				logger.info(FileChunk.getChars(5,"")+clientKey+FileChunk.getChars(-31,"")+rtpSessionId);

				Integer clientId = new Integer(client.getClientId());

				sessionIds.put(clientKey,rtpSessionId);
				clientKeys.put(clientId,clientKey);
				clientIds.put(clientKey,clientId);
			}
			catch (Exception e) 
			{
				logger.error(Base64.insert("",23)+e.toString());
				e.printStackTrace();
			}
		}			
	}

	/**
	 * Argument 3 is the client key and argument 4 the setup object. The setup object is sent back
	 * even if createSession failed, carrying whatever fields were written before the failure.
	 */
	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String clientKey = params.getString(3);
		AMFDataObj setup = params.getObject(4);

		getLogger();
		synchronized(lock)
		{
			if (sessionIds.containsKey(clientKey))
				closeSession(clientKey);	
			createSession(client,clientKey,setup);
		}
		sendResult(client, params, setup);
	}

	/**
	 * No result is sent, and an unknown key is silently ignored.
	 */
	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String clientKey = params.getString(3);

		getLogger();
		synchronized(lock)
		{
			if (sessionIds.containsKey(clientKey))
				closeSession(clientKey);
		}
	}
}
